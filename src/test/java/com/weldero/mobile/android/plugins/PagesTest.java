/*
 * Drives the AWPages plugin from the installed app's page and checks the screens it starts: modal
 * app and component pages, external web pages, PDF creation from a scanned image, and the PDF
 * viewer. Each test opens the app first, then calls actions through the inherited call and await,
 * and uses attach to switch to a newly started screen when that screen's answers are the ones to
 * read. The fields image and panel hold files the helpers write, so tests can build expected paths
 * and URIs from them.
 */
package com.weldero.mobile.android.plugins;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.ModalAppWebviewActivity;
import com.weldero.mobile.android.activities.ModalExternalWebviewActivity;
import com.weldero.mobile.android.activities.PdfViewerActivity;
import com.weldero.mobile.android.activities.SettingsActivity;
import com.weldero.mobile.android.activities.StartupActivity;
import com.weldero.mobile.android.appControllers.PdfController;
import com.weldero.mobile.android.fcm.AWMessagingService;
import com.weldero.mobile.android.models.DocumentPageModel;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** AWPages called from an installed app's page: modal and external pages, PDF documents. */
public class PagesTest extends AppPageTestBase {
    private File image;
    private File panel;

    private void call(String action, String id, String args) {
        call("AWPages", action, id, args);
    }

    /**
     * Does not attach, so the external screen's own answers are not read; only the started
     * activity is returned.
     */
    private ModalExternalWebviewActivity external(String args) {
        call("openModalExternalWebView", "x0", args);
        await("S01 x0");
        return next(ModalExternalWebviewActivity.class);
    }

    /**
     * Takes the first child of the modal_webview container as the WebView; the cast throws if
     * another kind of view comes first.
     */
    private static WebView web(Activity page) {
        return (WebView) ((ViewGroup) page.findViewById(R.id.modal_webview)).getChildAt(0);
    }

    /** The live component uikit's page, opened by name from the page attached now, which it attaches to. */
    private ModalAppWebviewActivity component() throws Exception {
        // Writes a bare panel.html into the uikit component folder so that opening the page by
        // name finds a file, and keeps its path for the expected URI.
        AWContainerApp.mFileManager.createFoldersForApp("uikit", "component");
        panel = new File(AWContainerApp.mFileManager.getComponentContentsFolderPath("uikit"), "panel.html");
        Files.write(panel.toPath(), "<html/>".getBytes());
        // The fourth and fifth entries give the kind and the component's name; the refusal test
        // shows the same call failing without the fifth.
        call("openModalAppWebView", "c0", "[\"panel.html\",\"UI Kit\",null,\"component\",\"uikit\"]");
        await("S01 c0");
        return attach(next(ModalAppWebviewActivity.class));
    }

    /** A PDF made by the page from one scanned image, its pages given as (angle, size) pairs; answers its path. */
    private String pdf(int... pages) throws Exception {
        // The scan lives in the app's data folder at scans/page.png, the relative path the
        // createPdf entries use.
        image = AWContainerApp.mFileManager.getAppDataFile("weldlog", "scans/page.png");
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A blank 30 by 40 PNG, written at full quality.
            Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder list = new StringBuilder();
        // Pages come in pairs, so pdf(0, 0, 90, 0) gives two entries: angle 0 with size 0, and
        // angle 90 with size 0. The count must be even, or pages[i + 1] throws.
        for (int i = 0; i < pages.length; i += 2) {
            list.append(i == 0 ? "" : ",").append("{\"path\":\"scans/page.png\",\"angle\":").append(pages[i]).append(",\"size\":").append(pages[i + 1]).append("}");
        }
        // The expected answer is the absolute path of scanned.pdf in the app's files folder,
        // following S01 p0 and the s that marks a string answer.
        String path = new File(app().getFilesDir(), "scanned.pdf").getAbsolutePath();
        call("createPdf", "p0", "[[" + list + "]]");
        await("S01 p0 s" + path);
        return path;
    }

    @Test
    public void opensModalAppPageWithActionButtonAndClose() throws Exception {
        openApp();
        ModalAppWebviewActivity modal = modal("index.html?step=2", "Weld inspection checklist", "Done");
        // The query string is kept and appended to the file URI of the app's index.html.
        assertEquals(Uri.fromFile(index) + "?step=2", modal.getCurrentURL());
        // The 25-character title is shown as its first 18 characters plus three dots.
        assertEquals("Weld inspection ch...", ((TextView) modal.findViewById(R.id.modal_page_title)).getText().toString());
        assertEquals("Done", ((TextView) modal.findViewById(R.id.modal_close_button)).getText().toString());
        call("setActionButton", "a1", "[\"Save\"]");
        // The button becomes visible first, and the a1 answer is awaited only after it is clicked.
        idleUntil("the action button", () -> modal.getActionButton().getVisibility() == View.VISIBLE);
        assertEquals("Save", modal.getActionButton().getText().toString());
        modal.getActionButton().performClick();
        await("S01 a1");
        // A plugin started for a result through the modal gets onActivityResult with its own
        // request code, 7. The one-element array lets the anonymous class hand that code back.
        int[] answered = {0};
        Intent pick = new Intent(Intent.ACTION_PICK);
        modal.startActivityForResult(new CordovaPlugin() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                answered[0] = requestCode;
            }
        }, pick, 7);
        shadowOf(modal).receiveResult(pick, Activity.RESULT_OK, null);
        assertEquals(7, answered[0]);
        call("closeModalAppWebView", "a2", "[]");
        await("S01 a2");
        assertTrue(modal.isFinishing());
        // Switches back to the app view's queue, so component() opens the page from the app page
        // and not from the closed modal.
        attach(view);
        String opened = component().getCurrentURL();
        // Opening by component name resolves to panel.html in the component's contents folder,
        // with no query.
        assertEquals(Uri.fromFile(panel).toString(), opened);
    }

    @Test
    public void refusesPagesOutsideTheAppAndModalActionsInTheAppView() throws Exception {
        openApp();
        // Refused in turn: a path that climbs out of the contents folder, a null path,
        // setActionButton outside a modal, no URL, an image path outside the data folder, no PDF,
        // and a component page with no name.
        call("openModalAppWebView", "e1", "[\"../../weldlog/data/x.html\",\"t\",\"c\"]");
        call("openModalAppWebView", "e2", "[null]");
        call("setActionButton", "e3", "[\"Save\"]");
        call("openModalExternalWebView", "e4", "[]");
        call("createPdf", "e5", "[[{\"path\":\"../contents/index.html\"}]]");
        call("viewPdf", "e6", "[]");
        call("openModalAppWebView", "e7", "[\"panel.html\",\"t\",\"c\",\"component\"]");
        // Every answer is awaited after all seven calls; since await searches everything gathered,
        // the order of the answers does not matter.
        await("F09 e1 sInvalid page path.");
        await("F09 e2 sInvalid page path.");
        await("F09 e3 ssetActionButton can only be used in a modal app view");
        await("F09 e4 sNo url provided.");
        await("F09 e5 sInvalid image path: ../contents/index.html");
        await("F09 e6 sNo file provided.");
        await("F09 e7 sInvalid page path.");
        // None of the refused calls started a screen.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void opensExternalPageWithHeadersScrollsHeaderShowsImages() throws Exception {
        openApp();
        String url = gateway.url() + "/policy";
        // The fourth argument is a map of headers that is sent with the load.
        ModalExternalWebviewActivity page = external("[\"" + url + "\",\"Policy\",\"Done\",{\"otagtoken\":\"t1\"}]");
        assertEquals(url, shadowOf(web(page)).getLastLoadedUrl());
        assertEquals(Collections.singletonMap("otagtoken", "t1"), shadowOf(web(page)).getLastAdditionalHttpHeaders());
        assertEquals("Done", ((TextView) page.findViewById(R.id.modal_close_button)).getText().toString());
        ViewGroup.MarginLayoutParams header = (ViewGroup.MarginLayoutParams) page.findViewById(R.id.modal_header).getLayoutParams();
        // Scrolling 300 pixels moves the header up by its full height through a negative top
        // margin.
        web(page).scrollTo(0, 300);
        assertEquals(-header.height, header.topMargin);
        page.findViewById(R.id.modal_close_button).performClick();
        assertTrue(page.isFinishing());
        // A bare file URL of an image is not loaded directly; it is wrapped in HTML with an img
        // tag and loaded through loadDataWithBaseURL.
        ModalExternalWebviewActivity image = external("[\"file:///sdcard/scan.bmp\"]");
        assertTrue(shadowOf(web(image)).getLastLoadDataWithBaseURL().data.contains("<img src='file:///sdcard/scan.bmp'"));
    }

    @Test
    public void anonymousExternalPageOpensSettingsFollowsPushesSignsOff() throws Exception {
        openApp();
        // With an anonymous login, the close button is hidden and the settings button is used
        // instead.
        AWContainerApp.mSessionController.setLoginType("anonymous");
        ModalExternalWebviewActivity page = external("[\"" + gateway.url() + "/news\"]");
        assertEquals(View.GONE, page.findViewById(R.id.modal_close_button).getVisibility());
        page.findViewById(R.id.modal_settings_button).performClick();
        Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        Map<String, String> push = new HashMap<>();
        // A push aimed at anonymous_user whose message carries a url; the open external page loads
        // that url.
        push.put("seqNo", "7");
        push.put("target", "anonymous_user");
        push.put("message", "{\"url\":\"" + gateway.url() + "/alert\"}");
        Robolectric.setupService(AWMessagingService.class).onMessageReceived(new RemoteMessage(push));
        WebView shown = web(page);
        idleUntil("the pushed page", () -> (gateway.url() + "/alert").equals(shadowOf(shown).getLastLoadedUrl()));
        // A RESULT_OK from settings ends with StartupActivity started and this page finishing.
        shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(StartupActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
        // The finished page is destroyed before a second push is sent.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(page);
        push.put("seqNo", "8");
        Robolectric.setupService(AWMessagingService.class).onMessageReceived(new RemoteMessage(push));
        // Runs the queued main-looper work, so a push that did reach the page would already show
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("about:blank", shadowOf(shown).getLastLoadedUrl()); // the closed page follows no push
    }

    @Test
    public void makesPdfPagePerImageInOrientationAndSize() throws Exception {
        openApp();
        // Three pages: angle 0 with size 0, angle 90 with size 0, and angle 180 with size 1. Each
        // one adds one DocumentPageModel.
        String pdf = pdf(0, 0, 90, 0, 180, 1);
        assertEquals(3, AWContainerApp.mDocumentPageModels.size());
        List<Integer> sizes = new ArrayList<>();
        PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(new File(pdf), ParcelFileDescriptor.MODE_READ_ONLY));
        for (int i = 0; i < renderer.getPageCount(); i++) {
            PdfRenderer.Page page = renderer.openPage(i);
            sizes.addAll(Arrays.asList(page.getWidth(), page.getHeight()));
            page.close();
        }
        // The 90-degree page has its width and height swapped, while pages at angles 0 and 180
        // stay 1224 by 1584 whatever their size value.
        assertEquals(Arrays.asList(1224, 1584, 1584, 1224, 1224, 1584), sizes);
        List<Integer> drawn = new ArrayList<>();
        // A canvas that records the bitmap size and offset of each drawBitmap call instead of
        // drawing.
        Canvas page = new Canvas(Bitmap.createBitmap(1224, 1584, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.addAll(Arrays.asList(bitmap.getWidth(), bitmap.getHeight(), (int) left, (int) top));
            }
        };
        assertTrue(PdfController.writePageContents(new DocumentPageModel(180, 1, image), page));
        // With size 1, the image is drawn 612 by 792 at 306, 396, which centres it on the 1224 by
        // 1584 canvas: (1224 − 612) / 2 = 306 and (1584 − 792) / 2 = 396.
        assertEquals(Arrays.asList(612, 792, 306, 396), drawn);
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device's decoder does
        // Even with the scan no longer an image, createPdf answers success with the same path.
        Files.write(image.toPath(), "no image".getBytes());
        call("createPdf", "p1", "[[{\"path\":\"scans/page.png\"}]]");
        await("S01 p1 s" + pdf);
    }

    @Test
    public void viewsPdfPagesAnswersOkWhenClosedErrorWhenRefused() throws Exception {
        openApp();
        String pdf = pdf(0, 0, 90, 0);
        // The viewer opens on the first page, 1224 wide, with previous disabled. With two pages,
        // one click on next reaches the last page and disables next.
        call("viewPdf", "v1", "[\"" + pdf + "\"]");
        PdfViewerActivity viewer = next(PdfViewerActivity.class);
        View previous = viewer.findViewById(R.id.pdf_viewer_previous);
        View next = viewer.findViewById(R.id.pdf_viewer_next);
        ImageView shown = viewer.findViewById(R.id.pdf_viewer_image);
        assertEquals(1224, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        assertFalse(previous.isEnabled());
        next.performClick();
        assertTrue(previous.isEnabled());
        assertFalse(next.isEnabled());
        viewer.findViewById(R.id.pdf_viewer_close).performClick();
        // The v1 answer is awaited after the viewer's result has been returned to the app view.
        returnTo(view, viewer);
        await("S01 v1");
        // A PNG path given as the document makes the viewer finish at once, and the call fails
        // with the message shown.
        call("viewPdf", "v2", "[\"" + image.getPath() + "\"]");
        PdfViewerActivity refused = next(PdfViewerActivity.class);
        assertTrue(refused.isFinishing());
        returnTo(view, refused);
        await("F09 v2 sUnable to show the document.");
        // component() attaches to the modal, so v3's answer is read from the modal's queue and the
        // viewer returns there.
        ModalAppWebviewActivity modal = component();
        call("viewPdf", "v3", "[\"" + pdf + "\"]");
        PdfViewerActivity inModal = next(PdfViewerActivity.class);
        inModal.findViewById(R.id.pdf_viewer_close).performClick();
        returnTo(modal, inModal);
        await("S01 v3");
    }

    @Test
    public void pdfViewerKeepsItsPageOverReturnAndRotationAndSurvivesAFailedReopen() throws Exception {
        openApp();
        // The viewer is built directly with the file name extra rather than through viewPdf, so no
        // answer is awaited.
        File pdf = new File(pdf(0, 0, 90, 0));
        ActivityController<PdfViewerActivity> viewer = Robolectric.buildActivity(PdfViewerActivity.class,
                new Intent().putExtra(PdfViewerActivity.DOCUMENT_FILENAME, pdf.getPath())).setup();
        viewer.get().findViewById(R.id.pdf_viewer_next).performClick();
        // The page stays on the last one through a stop and restart, and again through recreate,
        // as next stays disabled.
        viewer.pause().stop().restart().resume();
        assertFalse(viewer.get().findViewById(R.id.pdf_viewer_next).isEnabled()); // still the last page
        viewer.recreate();
        assertFalse(viewer.get().findViewById(R.id.pdf_viewer_next).isEnabled());
        viewer.pause().stop();
        // The file is deleted while the viewer is stopped. The test passes if the restart, a click
        // on previous and a second stop all throw nothing.
        assertTrue(pdf.delete());
        viewer.restart().resume();
        viewer.get().findViewById(R.id.pdf_viewer_previous).performClick();
        viewer.pause().stop();
    }
}
