/*
 * Gives JavaScript running in a WebView one print call, which passes its two arguments unchanged
 * to the owning CheckInsActivity.
 */
package com.elrinix.checkins;

import android.webkit.JavascriptInterface;

public class CheckInsNativeInterface {

    private final CheckInsActivity delegate;

    public CheckInsNativeInterface(CheckInsActivity delegate) {
        this.delegate = delegate;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void print(String pdfContentAsBase64EncodedString, Object page_dimensions) {
        delegate.print(pdfContentAsBase64EncodedString, page_dimensions);
    }
}
