/*
 * Extends the scanner library's capture screen in two ways. It listens on the shared bus through a
 * scoped wrapper tied to onResume and onPause, and closes when asked. It also installs a preview
 * sizing strategy that puts the stored camera size first. The stored size is read once, while the
 * content is built, so a size stored later only applies to the next launch.
 */
package com.elrinix.checkins.barcodescanning;

import android.os.Bundle;

import com.elrinix.checkins.application.ScopedBus;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.CenterCropStrategy;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Scanner screen started through IntentIntegrator. It prefers the camera preview size stored by
 * BarCodeScanningInitializationService and closes without a result when a HideScannerEvent is
 * posted.
 */
public class BarCodeScannerActivity extends CaptureActivity {

    /**
     * Registered from onCreate; events arrive only between onResume and onPause.
     */
    private final ScopedBus scopedBus = new ScopedBus();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only handed to the scoped bus here; it joins the real bus from onResume, so a
        // HideScannerEvent posted before the screen resumes is not seen.
        scopedBus.register(this);
    }

    /**
     * Called from CaptureActivity.onCreate. The library chooses the preview size later, once the
     * view is laid out, so the strategy set here is the one it asks.
     */
    @Override
    protected DecoratedBarcodeView initializeContent() {
        DecoratedBarcodeView barcodeScannerView = super.initializeContent();
        BarCodeScanningUtils barCodeScanningUtils = BarCodeScanningUtils.getInstance();
        if (barCodeScanningUtils.isScanPreviewSizesInitialized(this)) {
            // Width and height are the values as the camera reported them, so this Size can be
            // compared for equality with the sizes the camera offers.
            Size storedPreviewSize = new Size(barCodeScanningUtils.getScanPreviewWidth(this),
                    barCodeScanningUtils.getScanPreviewHeight(this));
            barcodeScannerView.getBarcodeView().setPreviewScalingStrategy(new StoredPreviewSizeStrategy(storedPreviewSize));
        }
        return barcodeScannerView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        scopedBus.resumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scopedBus.paused();
    }

    @Subscribe
    public void onHideScanner(HideScannerEvent event) {
        // A cancelled result, so the caller gets no scan contents, the same as when the user backs
        // out.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * The library's default strategy for its default texture view (center crop), except that the
     * stored size goes first when the camera offers it. If it does not (for example another camera
     * is used now), the library's own order is kept.
     */
    private static class StoredPreviewSizeStrategy extends CenterCropStrategy {

        private final Size storedPreviewSize;

        StoredPreviewSizeStrategy(Size storedPreviewSize) {
            this.storedPreviewSize = storedPreviewSize;
        }

        @Override
        public List<Size> getBestPreviewOrder(List<Size> sizes, Size desired) {
            // Copied into a new list so the list returned by the parent strategy is never
            // modified.
            List<Size> ordered = new ArrayList<Size>(super.getBestPreviewOrder(sizes, desired));
            // remove returns true only when an equal size is present, and that size then moves to
            // index 0. Example: library order [1280x720, 1920x1080, 640x480] with stored 1920x1080
            // becomes [1920x1080, 1280x720, 640x480].
            if (ordered.remove(storedPreviewSize)) {
                ordered.add(0, storedPreviewSize);
            }
            return ordered;
        }
    }
}
