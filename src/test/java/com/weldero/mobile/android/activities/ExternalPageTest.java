package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.HostTestBase;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.fcm.AWMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** ModalExternalWebviewActivity with the extras its starters give. */
public class ExternalPageTest extends HostTestBase {
    private ModalExternalWebviewActivity open(Intent intent) {
        app();
        return Robolectric.buildActivity(ModalExternalWebviewActivity.class, intent).setup().get();
    }

    private static WebView web(Activity page) {
        return (WebView) ((ViewGroup) page.findViewById(R.id.modal_webview)).getChildAt(0);
    }

    @Test
    public void loadsWithHeadersScrollsHeaderShowsImages() {
        String url = gateway.url() + "/policy";
        ModalExternalWebviewActivity page = open(new Intent().putExtra("url", url).putExtra("headers", "{\"otagtoken\":\"t1\"}"));
        assertEquals(url, shadowOf(web(page)).getLastLoadedUrl());
        assertEquals(Collections.singletonMap("otagtoken", "t1"), shadowOf(web(page)).getLastAdditionalHttpHeaders());
        ViewGroup.MarginLayoutParams header = (ViewGroup.MarginLayoutParams) page.findViewById(R.id.modal_header).getLayoutParams();
        web(page).scrollTo(0, 300);
        assertEquals(-header.height, header.topMargin);
        page.findViewById(R.id.modal_close_button).performClick();
        assertTrue(page.isFinishing());
        ModalExternalWebviewActivity image = open(new Intent().putExtra("url", "file:///sdcard/scan.bmp"));
        assertTrue(shadowOf(web(image)).getLastLoadDataWithBaseURL().data.contains("<img src='file:///sdcard/scan.bmp'"));
    }

    @Test
    public void anonymousOpensSettingsFollowsPushesSignsOff() {
        app();
        AWContainerApp.mSessionController.setLoginType("anonymous");
        ModalExternalWebviewActivity page = open(new Intent().putExtra("url", gateway.url() + "/news"));
        assertEquals(View.GONE, page.findViewById(R.id.modal_close_button).getVisibility());
        page.findViewById(R.id.modal_settings_button).performClick();
        Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        Map<String, String> push = new HashMap<>();
        push.put("seqNo", "7");
        push.put("target", "anonymous_user");
        push.put("message", "{\"url\":\"" + gateway.url() + "/alert\"}");
        Robolectric.setupService(AWMessagingService.class).onMessageReceived(new RemoteMessage(push));
        idleUntil("the pushed page", () -> (gateway.url() + "/alert").equals(shadowOf(web(page)).getLastLoadedUrl()));
        shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(StartupActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }
}
