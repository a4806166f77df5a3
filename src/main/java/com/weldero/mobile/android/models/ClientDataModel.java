package com.weldero.mobile.android.models;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;

/**
 * This client as the gateway knows it. The runtime names the container build; the gateway lists
 * the apps made for it and keeps it in the client profile.
 */
public class ClientDataModel {

    public String runtime = AWContainerApp.Application.getString(R.string.general_build_properties_application_id);
}
