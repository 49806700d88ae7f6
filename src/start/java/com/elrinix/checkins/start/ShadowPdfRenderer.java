/*
 * Robolectric shadows for PdfRenderer and its Page. The renderer shadow loads the whole file into
 * a PDFBox document and answers the page count from it. openPage builds a real Page, and the
 * page's shadow uses that same document, drawing the page with PDFBox and copying the pixels into
 * the Android bitmap. Closing the renderer closes the document, so pages must be rendered before
 * that.
 */
package com.elrinix.checkins.start;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Host stand-in, not app code: Robolectric has no PdfRenderer (its native PDF library is missing),
 * so this shadow gives the members the app calls and hands the work to PDFBox. The page count and
 * each page's pixels come from the PDF itself. robolectric.properties registers it for the tests
 * and the start.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject
    private PdfRenderer realRenderer;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The descriptor stays open: the caller closes it.
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // The Page constructor is called by reflection with the renderer and the index, and
        // Robolectric routes the call to ShadowPage's constructor, which takes the same two
        // arguments.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }

    /** A page: rendered on white, scaled to the destination bitmap's width. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {

        private PDDocument document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            // Shadow.extract returns this renderer's shadow, so every page shares its document and
            // finds it closed once the renderer is closed.
            this.document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
            this.index = index;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // In PDFBox, scale 1 is one pixel per point. Example: a 612-point-wide page drawn into
            // a 1224-pixel-wide bitmap gives scale 2 and a 1224-pixel-wide image.
            float scale = destination.getWidth() / document.getPage(index).getCropBox().getWidth();
            BufferedImage image;
            try {
                image = new PDFRenderer(document).renderImage(index, scale, ImageType.RGB);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // The copy is clipped to both sizes, so a page taller than the bitmap is cut at the
            // bottom, and a shorter one leaves the bitmap's lower rows as they were.
            int width = Math.min(image.getWidth(), destination.getWidth());
            int height = Math.min(image.getHeight(), destination.getHeight());
            destination.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
        }

        @Implementation
        protected void close() {
        }
    }
}
