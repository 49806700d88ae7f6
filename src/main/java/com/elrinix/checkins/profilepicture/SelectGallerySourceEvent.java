package com.elrinix.checkins.profilepicture;

/**
 * Bus event: the user chose to pick the profile picture from the gallery.
 */
public class SelectGallerySourceEvent {
}
