/*
 * Stand-in for the device's "AndroidKeyStore" security provider, which the JVM host (Robolectric)
 * lacks. A device facility is not rebuilt: this plain JCA provider keeps key pairs in memory, with a
 * KeyStore (load / containsAlias / getEntry / deleteEntry) and an RSA KeyPairGenerator initialised with
 * android.security.KeyPairGeneratorSpec. The host installs it (install()) before the app starts, as a
 * device has it before any app runs.
 */
package com.weldero.stubs.keystore;

import java.security.Provider;
import java.security.Security;

/**
 * JCA provider named "AndroidKeyStore" offering KeyStore.AndroidKeyStore and KeyPairGenerator.RSA.
 */
public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    private static final long serialVersionUID = 1L;

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the device key store");
        put("KeyStore." + NAME, AndroidKeyStoreSpi.class.getName());
        put("KeyPairGenerator.RSA", AndroidKeyPairGeneratorSpi.class.getName());
    }

    /**
     * Adds the provider unless this very class is already installed. One left by another class loader
     * (an earlier Robolectric sandbox) is replaced, so the key store and the app see the same
     * android.security classes.
     */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present != null && present.getClass() == AndroidKeyStoreProvider.class) {
            return;
        }
        if (present != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }
}
