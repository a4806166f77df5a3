package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.HostTestBase;
import com.weldero.mobile.android.R;

import org.apache.cordova.CallbackContext;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

/** ModalAppWebviewActivity started as its plugin would, over an installed component. */
public class ModalAppPageTest extends HostTestBase {
    private File page;

    private ModalAppWebviewActivity open(String url) throws Exception {
        app();
        AWContainerApp.mFileManager.createFoldersForApp("uikit", "component");
        page = new File(AWContainerApp.mFileManager.getComponentContentsFolderPath("uikit"), "page.html");
        Files.write(page.toPath(), "<html/>".getBytes());
        return Robolectric.buildActivity(ModalAppWebviewActivity.class, new Intent().putExtra("url", url)
                .putExtra("title", "Weld inspection checklist").putExtra("closeTitle", "Done")
                .putExtra("appName", "uikit").putExtra("type", "component")).setup().get();
    }

    @Test
    public void showsPageWithHeaderActionAndClose() throws Exception {
        ModalAppWebviewActivity modal = open("page.html?step=2");
        assertEquals(Uri.fromFile(page) + "?step=2", modal.getCurrentURL());
        assertEquals("Weld inspection ch...", ((TextView) modal.findViewById(R.id.modal_page_title)).getText().toString());
        assertEquals("Done", ((TextView) modal.findViewById(R.id.modal_close_button)).getText().toString());
        assertArrayEquals(new int[]{AWContainerApp.appConfig.getHeaderStart(), AWContainerApp.appConfig.getHeaderEnd()},
                ((GradientDrawable) modal.findViewById(R.id.modal_header).getBackground()).getColors());
        CallbackContext tapped = new CallbackContext("a1", ReflectionHelpers.getField(modal, "mCordovaWebView"));
        modal.setActionButton("Save", tapped);
        assertEquals(View.VISIBLE, modal.getActionButton().getVisibility());
        assertFalse(tapped.isFinished());
        modal.getActionButton().performClick();
        assertTrue(tapped.isFinished());
        modal.findViewById(R.id.modal_close_button).performClick();
        assertTrue(modal.isFinishing());
    }

    @Test
    public void loadsNothingOutsideTheContentFolder() throws Exception {
        assertNull(open("../../../apps/weldlog/contents/index.html").getCurrentURL());
    }
}
