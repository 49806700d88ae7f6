/*
 * Builds a two-item list dialog whose item order matches the index constants. A tap posts a bare
 * event on the shared bus and the dialog closes itself, leaving the subscribed activity to start
 * the chosen picker. The dialog keeps no state, so newInstance needs no arguments.
 */
package com.elrinix.checkins.profilepicture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.elrinix.checkins.R;
import com.elrinix.checkins.application.BusProvider;

/**
 * Asks where a new profile picture should come from. A pick posts SelectCameraSourceEvent or
 * SelectGallerySourceEvent on the bus and closes the dialog; the activity starts the matching
 * picker.
 */
public class ProfilePictureSourceSelectionDialogFragment extends DialogFragment {

    public static final String TAG = "ProfilePictureSourceSelectionDialogFragment";

    // Item positions in the dialog's list
    private static final int CAMERA_SOURCE_INDEX = 0;
    /**
     * These positions must follow the order of the sources array below; reordering one without the
     * other would post the wrong event.
     */
    private static final int GALLERY_SOURCE_INDEX = 1;

    public static ProfilePictureSourceSelectionDialogFragment newInstance() {
        return new ProfilePictureSourceSelectionDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence[] sources = new CharSequence[]{
                getString(R.string.profile_picture_source_camera),
                getString(R.string.profile_picture_source_gallery)
        };
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.profile_picture_source_dialog_title)
                .setItems(sources, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Posted on the main thread; a list item click also dismisses the dialog.
                        switch (which) {
                            case CAMERA_SOURCE_INDEX:
                                BusProvider.getInstance().post(new SelectCameraSourceEvent());
                                break;
                            case GALLERY_SOURCE_INDEX:
                                BusProvider.getInstance().post(new SelectGallerySourceEvent());
                                break;
                        }
                    }
                })
                .create();
    }
}
