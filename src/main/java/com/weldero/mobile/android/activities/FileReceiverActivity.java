/*
 * Copies a file opened with this app into the app download area and installs it once sign-in has
 * completed. onCreate starts StartupActivity for a result. onActivityResult then takes the uri
 * from the intent that launched this screen, not from the result data. It streams that content
 * into the download file for the derived app name and hands that name to
 * AppInstallController.installLocalApp. Whatever the install outcome, the callback opens the base
 * activity and finishes.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.appControllers.AppInstallController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Receives an app archive opened with this app: makes sure of sign-in through StartupActivity
 * (sender "fileReceiver"), then installs the archive as the app named by its file name and opens
 * the base activity.
 */
public class FileReceiverActivity extends Activity {

    private static final String TAG = FileReceiverActivity.class.getSimpleName();
    private static final int STARTUP_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, StartupActivity.class);
        intent.putExtra("sender", "fileReceiver");
        startActivityForResult(intent, STARTUP_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = getIntent().getData();
        // A non-OK result, such as leaving the sign-in, or a launch without data ends the screen
        // with nothing copied or installed.
        if (resultCode != RESULT_OK || uri == null) {
            finish();
            return;
        }
        // The match is case-insensitive and anchored at the end, so "Report.ZIP" becomes "Report"
        // while "app.zip.bak" stays unchanged.
        String name = getFileName(uri).replaceFirst("(?i)\\.zip$", "");
        // The installer unpacks the app from its download file.
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(AWContainerApp.mFileManager.getAppDownloadFile(name))) {
            // Only the count returned by each read is written, so the last partial chunk is not
            // padded; read returns -1 at the end of the stream.
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // A failed open or copy ends the screen without calling the installer.
            DebugLog.d(TAG, "Unable to read " + uri, e);
            finish();
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("name", name);
        new AppInstallController().installLocalApp(params, new AppInstallController.LocalFileInstallCompleteCallback() {
            @Override
            public void onComplete(boolean success) {
                // The callback runs on success and on failure alike, so only this log records the
                // outcome.
                DebugLog.d(TAG, "Installed " + name + " from a file: " + success);
                startActivity(new Intent(FileReceiverActivity.this, AWContainerApp.Application.getBaseActivityClass()));
                finish();
            }
        });
    }

    /**
     * Prefers the provider's display name and falls back to the uri's last path segment when the
     * query gives no cursor or no row.
     */
    private String getFileName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return uri.getLastPathSegment();
    }
}
