/*
 * Holds the content provider authority that the label printing content URIs are built on.
 */
package com.elrinix.checkins.content;

public class ContentProviderAuthority {
    public static final String AUTHORITY = "com.elrinix.checkins.provider";
}
