package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.models.AppDataModel;

import java.util.HashMap;

/**
 * Keeps the components whose background install is running. A new gateway list replaces the
 * component models, so the running installs are tracked here by name through the models they
 * were started with.
 */
public class ComponentManager {

    private static volatile ComponentManager mInstance;

    private final HashMap<String, AppDataModel> mInstalling = new HashMap<String, AppDataModel>();

    private ComponentManager() {
    }

    public static ComponentManager getInstance() {
        if (mInstance == null) {
            synchronized (ComponentManager.class) {
                if (mInstance == null) {
                    mInstance = new ComponentManager();
                }
            }
        }
        return mInstance;
    }

    /** Records that an install of the component was started with this model. */
    public synchronized void installStarted(AppDataModel component) {
        mInstalling.put(component.name, component);
    }

    /** True while an install started through installStarted has not finished. */
    public synchronized boolean isInstalling(String name) {
        AppDataModel component = mInstalling.get(name);
        if (component != null && !component.installInProgress) {
            mInstalling.remove(name);
            return false;
        }
        return component != null;
    }

    /** Forgets every running install, e.g. after a wipe, so the components are installed again. */
    public synchronized void reset() {
        mInstalling.clear();
    }
}
