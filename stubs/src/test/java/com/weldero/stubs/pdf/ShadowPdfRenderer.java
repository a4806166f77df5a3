/*
 * Stand-in for the device's PDF rendering engine behind android.graphics.pdf.PdfRenderer, which
 * fails under Robolectric (no native engine, FileDescriptor internals). A renderer is not rebuilt:
 * this plain Robolectric shadow reads the page count and each page's MediaBox size back from the
 * file (following the page tree from the trailer's /Root), and renders every page as plain white.
 */
package com.weldero.stubs.pdf;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shadow of {@link PdfRenderer}: PdfRenderer(ParcelFileDescriptor), getPageCount, openPage, close.
 * Pages are {@link ShadowPdfRendererPage}s.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    private static final String CORRUPT = "file not in PDF format or corrupted";
    private static final Pattern ROOT = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern PAGES_REF = Pattern.compile("/Pages\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern KIDS = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
    private static final Pattern PAGE_TYPE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final String NUMBER = "\\s*([-+]?[0-9]*\\.?[0-9]+)";
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[" + NUMBER + NUMBER + NUMBER + NUMBER + "\\s*\\]");

    @RealObject
    private PdfRenderer realRenderer;

    private ParcelFileDescriptor input;
    final List<int[]> pageSizes = new ArrayList<>();
    PdfRenderer.Page openPage;
    private boolean closed;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        if (input == null) {
            throw new NullPointerException("File descriptor cannot be null!");
        }
        // The file is searched with text patterns for the trailer's /Root, the page tree and each
        // /MediaBox, rather than parsed by a native engine as in the framework class. A file whose
        // catalog or page tree sits in a compressed object stream is therefore rejected here with
        // the corrupt-file IOException, although the framework opens it.
        String text = new String(read(input.getFileDescriptor()), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException(CORRUPT);
        }
        Matcher root = ROOT.matcher(text);
        if (!root.find()) {
            throw new IOException(CORRUPT);
        }
        Matcher pages = PAGES_REF.matcher(object(text, root.group(1)));
        if (!pages.find()) {
            throw new IOException(CORRUPT);
        }
        collectPages(text, pages.group(1), null, 0);
        this.input = input;
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return pageSizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfClosed();
        if (openPage != null) {
            throw new IllegalStateException("Current page not closed");
        }
        if (index < 0 || index >= pageSizes.size()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        openPage = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer),
                ClassParameter.from(int.class, index));
        return openPage;
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        closed = true;
        try {
            input.close();
        } catch (IOException e) {
            // Closed quietly, as the framework class does.
        }
    }

    private void throwIfClosed() {
        if (closed) {
            throw new IllegalStateException("Already closed");
        }
    }

    /** Walks a page-tree node: pages in /Kids order, /MediaBox inherited from the parents. */
    private void collectPages(String text, String number, int[] inherited, int depth) throws IOException {
        if (depth > 32) {
            throw new IOException(CORRUPT);
        }
        String node = object(text, number);
        int[] box = inherited;
        Matcher media = MEDIA_BOX.matcher(node);
        if (media.find()) {
            float x1 = Float.parseFloat(media.group(1));
            float y1 = Float.parseFloat(media.group(2));
            float x2 = Float.parseFloat(media.group(3));
            float y2 = Float.parseFloat(media.group(4));
            box = new int[]{Math.round(Math.abs(x2 - x1)), Math.round(Math.abs(y2 - y1))};
        }
        Matcher kids = KIDS.matcher(node);
        if (kids.find()) {
            Matcher ref = REF.matcher(kids.group(1));
            while (ref.find()) {
                collectPages(text, ref.group(1), box, depth + 1);
            }
        } else if (PAGE_TYPE.matcher(node).find()) {
            if (box == null) {
                throw new IOException(CORRUPT);
            }
            pageSizes.add(box);
        }
    }

    /** The text between "N 0 obj" and "endobj" (the last definition of N in the file). */
    private static String object(String text, String number) throws IOException {
        Matcher start = Pattern.compile("(?<![0-9])" + number + "\\s+\\d+\\s+obj").matcher(text);
        int from = -1;
        while (start.find()) {
            from = start.end();
        }
        int to = from < 0 ? -1 : text.indexOf("endobj", from);
        if (to < 0) {
            throw new IOException(CORRUPT);
        }
        return text.substring(from, to);
    }

    /** Reads the whole file without moving the descriptor's position and without closing it. */
    private static byte[] read(FileDescriptor fd) throws IOException {
        FileChannel channel = new FileInputStream(fd).getChannel();
        long size = channel.size();
        if (size > Integer.MAX_VALUE) {
            throw new IOException(CORRUPT);
        }
        ByteBuffer buffer = ByteBuffer.allocate((int) size);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, buffer.position()) < 0) {
                break;
            }
        }
        return buffer.array();
    }
}
