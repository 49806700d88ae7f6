/*
 * When printing fails for lack of the storage write permission, asks for that permission and then
 * starts the label printer service with the action to process queued jobs. If the system says a
 * rationale is due, a prebuilt dialog explains it first, and its positive button sends the same
 * request. onPause records whether that dialog was up, the record is saved in and restored from
 * the instance state, and the dialog is shown again on resume. A ScopedBus registered in onCreate
 * is told when the activity resumes and pauses.
 */
package com.elrinix.checkins;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.elrinix.checkins.application.ScopedBus;
import com.elrinix.checkins.labelprinting.LabelPrinterInterface;
import com.elrinix.checkins.labelprinting.LabelPrinterServiceClassFactory;
import com.elrinix.checkins.labelprinting.events.PermissionsNotCorrectForPrintingEvent;

public abstract class PrintingPermissionsAwareActivity extends AppCompatActivity {

    /**
     * Both request paths use this code, and onRequestPermissionsResult matches on it.
     */
    private static final int PERMISSIONS_REQUEST_FOR_PRINTING_REQUEST_CODE = 1;
    private static final String SAVED_PRINTING_PERMISSION_RATIONALE_DIALOG_SHOWING = "saved_printing_permission_rationale_dialog_showing";

    private final ScopedBus scopedBus = new ScopedBus();

    private AlertDialog printingPermissionRationaleDialog;

    /**
     * True when the rationale dialog should be shown again on the next resume; set in onPause and
     * restored from the saved state.
     */
    private boolean printingPermissionRationaleDialogShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once per activity instance; the negative button has no listener, so declining only
        // closes the dialog.
        printingPermissionRationaleDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.access_to_device_storage_for_printing_rationale_text)
                .setPositiveButton(R.string.access_to_device_storage_for_printing_rationale_positive_button_text,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(PrintingPermissionsAwareActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        PERMISSIONS_REQUEST_FOR_PRINTING_REQUEST_CODE);
                            }
                        })
                .setNegativeButton(R.string.access_to_device_storage_for_printing_rationale_negative_button_text, null)
                .create();

        if (savedInstanceState != null) {
            printingPermissionRationaleDialogShowing = savedInstanceState.getBoolean(SAVED_PRINTING_PERMISSION_RATIONALE_DIALOG_SHOWING);
        }
        scopedBus.register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        scopedBus.resumed();
        if (printingPermissionRationaleDialogShowing) {
            printingPermissionRationaleDialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        scopedBus.paused();
        // Dismisses a showing dialog while paused and remembers to show it again; otherwise the
        // flag is cleared, so a stale value does not bring it back.
        if (printingPermissionRationaleDialog != null && printingPermissionRationaleDialog.isShowing()) {
            printingPermissionRationaleDialogShowing = true;
            printingPermissionRationaleDialog.dismiss();
        } else {
            printingPermissionRationaleDialogShowing = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_PRINTING_PERMISSION_RATIONALE_DIALOG_SHOWING, printingPermissionRationaleDialogShowing);
    }

    /**
     * Without the permission, shows the rationale or requests the permission directly. With the
     * permission already granted, goes straight to processing the queue.
     */
    protected void onPermissionsNotCorrectForPrinting() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                printingPermissionRationaleDialog.show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_FOR_PRINTING_REQUEST_CODE);

            }
        } else {
            initiateJobQueueProcessing();
        }
    }

    private void initiateJobQueueProcessing() {
        // LabelPrinterServiceClassFactory picks the target service class, and the action tells
        // that service to work through its queue of jobs.
        Intent intent = new Intent(this, LabelPrinterServiceClassFactory.getLabelPrinterServiceClass());
        intent.setAction(LabelPrinterInterface.ACTION_PROCESS_JOBS_IN_QUEUE);
        startService(intent);
    }

    @SuppressWarnings("UnusedParameters")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so the first result decides; an empty array, as when
        // the request is cancelled, counts as not granted, and nothing happens.
        if (requestCode == PERMISSIONS_REQUEST_FOR_PRINTING_REQUEST_CODE && (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            initiateJobQueueProcessing();
        }
    }

    /**
     * Subclasses handle the event here; the no-argument overload above holds the shared permission
     * check they can call.
     */
    public abstract void onPermissionsNotCorrectForPrinting(PermissionsNotCorrectForPrintingEvent event);
}
