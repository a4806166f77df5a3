/*
 * Part of the stand-in for the gateway server (see GatewayServer): builds an app's mobile.zip from
 * its folder under gateway-data/apps and gives the archive's MD5, as the gateway serves app archives.
 */
package com.weldero.stubs.gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips an app folder (every file but its app.json, paths relative to the folder, in name order, with
 * the files' own modification times) so the same folder always gives the same bytes and checksum.
 */
final class AppArchive {

    /** The gateway's description of the app, kept beside its files. */
    static final String DESCRIPTOR = "app.json";

    private AppArchive() {
    }

    static byte[] zip(Path appDir) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(appDir)) {
            files = walk.filter(Files::isRegularFile)
                    .filter(p -> !p.getParent().equals(appDir) || !p.getFileName().toString().equals(DESCRIPTOR))
                    .sorted()
                    .collect(Collectors.toList());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                String name = appDir.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(Files.getLastModifiedTime(file).toMillis());
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Lower-case hex MD5 of the bytes, 32 digits. */
    static String md5(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 missing from the JDK", e);
        }
    }
}
