package com.elrinix.checkins.profilepicture;

/**
 * Bus event: the user chose to take a new profile picture with the camera.
 */
public class SelectCameraSourceEvent {
}
