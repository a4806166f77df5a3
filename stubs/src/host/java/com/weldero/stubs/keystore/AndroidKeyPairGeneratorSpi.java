/*
 * Part of the stand-in for the device's "AndroidKeyStore" provider (see AndroidKeyStoreProvider): the
 * RSA KeyPairGenerator taking an android.security.KeyPairGeneratorSpec. It makes the pair with the
 * JDK's RSA generator and stores it in the key store under the spec's alias, with a certificate that
 * holds only the public key (all the app reads of it).
 */
package com.weldero.stubs.keystore;

import android.security.KeyPairGeneratorSpec;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;

/**
 * KeyPairGenerator.RSA of the "AndroidKeyStore" stand-in. Needs a KeyPairGeneratorSpec; its key size
 * (2048 when unset) gives the modulus length.
 */
public final class AndroidKeyPairGeneratorSpi extends KeyPairGeneratorSpi {

    private static final int DEFAULT_KEY_SIZE = 2048;

    private KeyPairGeneratorSpec spec;
    private SecureRandom random;

    @Override
    public void initialize(int keysize, SecureRandom random) {
        // As on a device, the alias and certificate details must come with a spec.
        throw new InvalidParameterException("Cannot initialize without a KeyPairGeneratorSpec");
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyPairGeneratorSpec)) {
            throw new InvalidAlgorithmParameterException("Expected a KeyPairGeneratorSpec");
        }
        this.spec = (KeyPairGeneratorSpec) params;
        this.random = random;
    }

    @Override
    public KeyPair generateKeyPair() {
        if (spec == null) {
            throw new IllegalStateException("Must call initialize with a KeyPairGeneratorSpec first");
        }
        try {
            KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", rsaProvider());
            int keySize = spec.getKeySize() > 0 ? spec.getKeySize() : DEFAULT_KEY_SIZE;
            if (random != null) {
                rsa.initialize(keySize, random);
            } else {
                rsa.initialize(keySize);
            }
            KeyPair pair = rsa.generateKeyPair();
            AndroidKeyStoreSpi.store(spec.getKeystoreAlias(),
                    new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{certificate(pair.getPublic())}));
            return pair;
        } catch (GeneralSecurityException e) {
            throw new ProviderException("Failed to generate key pair", e);
        }
    }

    /** The first provider other than this stand-in offering an RSA generator (the JDK's). */
    private static Provider rsaProvider() throws GeneralSecurityException {
        Provider[] providers = Security.getProviders("KeyPairGenerator.RSA");
        if (providers != null) {
            for (Provider provider : providers) {
                if (!AndroidKeyStoreProvider.NAME.equals(provider.getName())) {
                    return provider;
                }
            }
        }
        throw new GeneralSecurityException("No RSA key pair generator available");
    }

    /** The smallest certificate the key store's entry takes: it holds the public key and nothing else. */
    private static Certificate certificate(PublicKey publicKey) {
        return new Certificate("X.509") {
            @Override
            public PublicKey getPublicKey() {
                return publicKey;
            }

            @Override
            public byte[] getEncoded() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void verify(PublicKey key) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void verify(PublicKey key, String sigProvider) {
                throw new UnsupportedOperationException();
            }

            @Override
            public String toString() {
                return "Certificate of " + publicKey;
            }
        };
    }
}
