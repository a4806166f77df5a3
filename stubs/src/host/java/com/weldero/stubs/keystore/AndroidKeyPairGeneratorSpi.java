/*
 * Part of the stand-in for the device's "AndroidKeyStore" provider (see AndroidKeyStoreProvider): the
 * RSA KeyPairGenerator taking an android.security.KeyPairGeneratorSpec. It makes the pair with the
 * JDK's RSA generator, signs a self-signed X.509 certificate for it (subject, serial and validity from
 * the spec), and stores both in the key store under the spec's alias.
 */
package com.weldero.stubs.keystore;

import android.security.KeyPairGeneratorSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * KeyPairGenerator.RSA of the "AndroidKeyStore" stand-in. Needs a KeyPairGeneratorSpec; its key size
 * (2048 when unset) gives the modulus length.
 */
public final class AndroidKeyPairGeneratorSpi extends KeyPairGeneratorSpi {

    private static final int DEFAULT_KEY_SIZE = 2048;
    /** sha256WithRSAEncryption, 1.2.840.113549.1.1.11 */
    private static final byte[] SHA256_WITH_RSA = {0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b};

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
            Certificate certificate = selfSigned(pair);
            AndroidKeyStoreSpi.store(spec.getKeystoreAlias(),
                    new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{certificate}));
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

    /** A version 1 X.509 certificate for the pair, issuer = subject, signed with SHA256withRSA. */
    private Certificate selfSigned(KeyPair pair) throws GeneralSecurityException {
        byte[] name = spec.getSubjectDN().getEncoded();
        byte[] algorithm = der(0x30, SHA256_WITH_RSA, new byte[]{0x05, 0x00});
        byte[] tbs = der(0x30,
                der(0x02, spec.getSerialNumber().toByteArray()),
                algorithm,
                name,
                der(0x30, time(spec.getStartDate()), time(spec.getEndDate())),
                name,
                pair.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bitString = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bitString, 1, signature.length);
        byte[] encoded = der(0x30, tbs, algorithm, der(0x03, bitString));
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    }

    /** UTCTime for the years 1950-2049, GeneralizedTime otherwise (RFC 5280). */
    private static byte[] time(Date date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        boolean utc = year >= 1950 && year < 2050;
        SimpleDateFormat format = new SimpleDateFormat(utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(utc ? 0x17 : 0x18, format.format(date).getBytes(StandardCharsets.US_ASCII));
    }

    /** A DER value: tag, definite length, then the parts concatenated. */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.write(part, 0, part.length);
        }
        int length = content.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (length < 0x80) {
            out.write(length);
        } else {
            byte[] lengthBytes = BigInteger.valueOf(length).toByteArray();
            int skip = lengthBytes[0] == 0 ? 1 : 0;
            out.write(0x80 | (lengthBytes.length - skip));
            out.write(lengthBytes, skip, lengthBytes.length - skip);
        }
        byte[] body = content.toByteArray();
        out.write(body, 0, body.length);
        return out.toByteArray();
    }
}
