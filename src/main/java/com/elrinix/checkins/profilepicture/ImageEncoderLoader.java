/*
 * One-shot loader for a single image URI. onStartLoading forces a background load.
 * loadInBackground measures the image, decodes it with a power-of-two sample size, compresses it
 * to PNG and Base64-encodes it, and deliverResult records that a result exists. The loaded flag
 * links these steps, so later starts skip the work, and a reset clears it so the next start
 * encodes again. Every failure is logged and yields null instead of throwing.
 */
package com.elrinix.checkins.profilepicture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the image at a file URI (a camera photo) or content URI (a gallery pick), re-encodes it as
 * PNG and returns the PNG as Base64 text without line breaks. Returns null when the image cannot
 * be read or decoded. Large photos are decoded at a reduced size first.
 */
public class ImageEncoderLoader extends AsyncTaskLoader<String> {

    private static final String TAG = ImageEncoderLoader.class.getSimpleName();

    /**
     * Photos are subsampled by powers of two until their longer side is at most this many pixels.
     * Keeps a camera photo's bitmap and its Base64 text at a manageable size.
     */
    private static final int MAX_IMAGE_DIMENSION = 1024;

    private final Uri imageUri;

    /**
     * Set once a load has finished. The LoaderManager keeps the last result for its callbacks, so
     * a finished result is handed over once and not encoded or delivered again on each restart.
     */
    private boolean loaded;

    public ImageEncoderLoader(Context context, Uri imageUri) {
        super(context);
        this.imageUri = imageUri;
    }

    @Override
    protected void onStartLoading() {
        if (!loaded) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // A load cancelled here runs again on the next start.
        cancelLoad();
    }

    @Override
    public void deliverResult(String encodedImage) {
        if (isReset()) {
            return;
        }
        loaded = true;
        if (isStarted()) {
            super.deliverResult(encodedImage);
        }
    }

    @Override
    protected void onReset() {
        // Cancels any running load and clears the flag, so after a reset the loader behaves as if
        // new.
        onStopLoading();
        loaded = false;
    }

    @Override
    public String loadInBackground() {
        // Runs on the loader's background thread.
        if (imageUri == null) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The stream is read twice, first for bounds only and then for the real decode, and
            // each pass opens its own stream through decodeBitmap.
            options.inSampleSize = calculateInSampleSize();
            bitmap = decodeBitmap(options);
            if (bitmap == null) {
                Log.e(TAG, "Could not decode image " + imageUri);
                return null;
            }
            ByteArrayOutputStream pngStream = new ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, pngStream)) {
                Log.e(TAG, "Could not encode image " + imageUri + " as PNG");
                return null;
            }
            // NO_WRAP keeps the text on one line; the default flags would insert a newline every
            // 76 characters.
            return Base64.encodeToString(pngStream.toByteArray(), Base64.NO_WRAP);
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            Log.e(TAG, "Error encountered while encoding image " + imageUri + ": " + e.getMessage());
            return null;
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Reads only the image bounds and returns the power of two that brings the longer side down
     * to MAX_IMAGE_DIMENSION or less; 1 if the bounds cannot be read.
     */
    private int calculateInSampleSize() throws IOException {
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        decodeBitmap(boundsOptions);
        // If the bounds pass fails, outWidth and outHeight stay -1, so longerSide is -1 and the
        // loop leaves the sample size at 1.
        int longerSide = Math.max(boundsOptions.outWidth, boundsOptions.outHeight);
        int inSampleSize = 1;
        // Example: for a 4032x3024 photo, 4032 and then 2016 are too large and 4032/4 = 1008 fits,
        // so the sample size is 4 and the bitmap is about 1008x756.
        while (longerSide / inSampleSize > MAX_IMAGE_DIMENSION) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    private Bitmap decodeBitmap(BitmapFactory.Options options) throws IOException {
        InputStream inputStream = getContext().getContentResolver().openInputStream(imageUri);
        // openInputStream can return null; turning that into an IOException sends it to the catch
        // in loadInBackground, which returns null.
        if (inputStream == null) {
            throw new IOException("No stream for " + imageUri);
        }
        try {
            return BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            inputStream.close();
        }
    }
}
