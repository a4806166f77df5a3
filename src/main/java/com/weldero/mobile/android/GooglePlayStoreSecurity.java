package com.weldero.mobile.android;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

/**
 * Brings the device's security provider (TLS) up to date through Play services at every process
 * start. It gates nothing: a failure is only logged and counted in the SyncResult.
 */
public class GooglePlayStoreSecurity extends AbstractThreadedSyncAdapter {
    private static final String TAG = GooglePlayStoreSecurity.class.getSimpleName();

    public GooglePlayStoreSecurity(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        try {
            ProviderInstaller.installIfNeeded(getContext());
        } catch (GooglePlayServicesRepairableException e) {
            // Play services is out of date or disabled; the user could repair it.
            DebugLog.d(TAG, "Security provider not updated, Play services repairable: " + e.getConnectionStatusCode());
            syncResult.stats.numIoExceptions++;
        } catch (GooglePlayServicesNotAvailableException e) {
            // No Play services on this device: the platform's own provider stays in use.
            DebugLog.d(TAG, "Security provider not updated, Play services not available: " + e.errorCode);
            syncResult.stats.numAuthExceptions++;
        }
    }
}
