/*
 * Part of the stand-in for the device's PDF rendering engine (see ShadowPdfRenderer): the shadow of
 * android.graphics.pdf.PdfRenderer.Page, with its index, its MediaBox size read by ShadowPdfRenderer,
 * plain white rendering, and close.
 */
package com.weldero.stubs.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;

/** Shadow of {@link PdfRenderer.Page}: its index, MediaBox size, white rendering, close. */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {

    private ShadowPdfRenderer owner;
    private int index;
    private boolean pageClosed;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.owner = Shadow.extract(renderer);
        this.index = index;
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return owner.pageSizes.get(index)[0];
    }

    @Implementation
    protected int getHeight() {
        return owner.pageSizes.get(index)[1];
    }

    /** Paints the page's area of the bitmap white (the page area follows the transform, or fills the clip). */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        throwIfPageClosed();
        if (destination.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("Unsupported pixel format");
        }
        if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                && renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT) {
            throw new IllegalArgumentException("Unsupported render mode");
        }
        RectF area;
        if (transform != null) {
            area = new RectF(0, 0, getWidth(), getHeight());
            transform.mapRect(area);
        } else {
            area = new RectF(0, 0, destination.getWidth(), destination.getHeight());
        }
        if (destClip != null && !area.intersect(new RectF(destClip))) {
            return;
        }
        // Written pixel by pixel, which works in both of Robolectric's graphics modes.
        Rect pixels = new Rect();
        area.roundOut(pixels);
        if (!pixels.intersect(0, 0, destination.getWidth(), destination.getHeight())) {
            return;
        }
        int[] row = new int[pixels.width()];
        Arrays.fill(row, Color.WHITE);
        for (int y = pixels.top; y < pixels.bottom; y++) {
            destination.setPixels(row, 0, row.length, pixels.left, y, row.length, 1);
        }
    }

    @Implementation
    protected void close() {
        throwIfPageClosed();
        pageClosed = true;
        owner.openPage = null;
    }

    private void throwIfPageClosed() {
        if (pageClosed) {
            throw new IllegalStateException("Already closed");
        }
    }
}
