package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.models.AppDataModel;

import java.util.ArrayList;

/**
 * Installs, in the background, the live components of the current list that are new or have a
 * newer version on the gateway.
 */
public class ComponentInstallController {

    private static final String TAG = ComponentInstallController.class.getSimpleName();

    /**
     * Starts one install for each live "installable" or "updatable" component that is not being
     * installed already. There is no activity, so failures are not shown to the user.
     */
    public void updateComponents() {
        ComponentManager componentManager = ComponentManager.getInstance();

        for (String name : new ArrayList<String>(AWContainerApp.mComponentsListData.keySet())) {
            AppDataModel component = AWContainerApp.mComponentsListData.get(name);
            boolean needsInstall = "installable".equals(component.installStatus) || "updatable".equals(component.installStatus);

            if (component.isLiveComponent() && needsInstall && !component.installInProgress
                    && !componentManager.isInstalling(name)) {
                DebugLog.d(TAG, "Installing component " + name);
                componentManager.installStarted(component);
                new AppInstallController(null, name, "component").startInstall();
            }
        }
    }
}
