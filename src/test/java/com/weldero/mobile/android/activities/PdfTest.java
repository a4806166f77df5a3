package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;

import com.weldero.mobile.android.HostTestBase;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.PdfController;
import com.weldero.mobile.android.models.DocumentPageModel;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** PdfController over scanned pages; PdfViewerActivity as its starter opens it. */
public class PdfTest extends HostTestBase {
    private File image;

    /** Pages as (angle, size) pairs of one image. */
    private File scan(int... pages) throws Exception {
        image = new File(app().getFilesDir(), "page.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<DocumentPageModel> models = new ArrayList<>();
        for (int i = 0; i < pages.length; i += 2) {
            models.add(new DocumentPageModel(pages[i], pages[i + 1], image));
        }
        return PdfController.createPDFDocument(models);
    }

    private PdfViewerActivity view(File file) {
        return Robolectric.buildActivity(PdfViewerActivity.class, new Intent().putExtra("document_filename", file.getPath())).setup().get();
    }

    @Test
    public void writesPagePerImageInOrientationAndSize() throws Exception {
        File pdf = scan(0, 0, 90, 0, 180, 1);
        assertEquals("scanned.pdf", pdf.getName());
        List<Integer> sizes = new ArrayList<>();
        PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY));
        for (int i = 0; i < renderer.getPageCount(); i++) {
            PdfRenderer.Page page = renderer.openPage(i);
            sizes.addAll(Arrays.asList(page.getWidth(), page.getHeight()));
            page.close();
        }
        assertEquals(Arrays.asList(1224, 1584, 1584, 1224, 1224, 1584), sizes);
        List<Integer> drawn = new ArrayList<>();
        Canvas page = new Canvas(Bitmap.createBitmap(1224, 1584, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.addAll(Arrays.asList(bitmap.getWidth(), bitmap.getHeight(), (int) left, (int) top));
            }
        };
        assertTrue(PdfController.writePageContents(new DocumentPageModel(180, 1, image), page));
        assertEquals(Arrays.asList(612, 792, 306, 396), drawn);
    }

    @Test
    public void viewerPagesClosesWithOkRefusesNonPdf() throws Exception {
        PdfViewerActivity viewer = view(scan(0, 0, 90, 0));
        View previous = viewer.findViewById(R.id.pdf_viewer_previous);
        View next = viewer.findViewById(R.id.pdf_viewer_next);
        ImageView shown = viewer.findViewById(R.id.pdf_viewer_image);
        assertEquals(1224, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        assertFalse(previous.isEnabled());
        assertTrue(next.isEnabled());
        next.performClick();
        assertTrue(previous.isEnabled());
        assertFalse(next.isEnabled());
        previous.performClick();
        assertFalse(previous.isEnabled());
        viewer.findViewById(R.id.pdf_viewer_close).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertTrue(viewer.isFinishing());
        PdfViewerActivity refused = view(image);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        assertTrue(refused.isFinishing());
    }
}
