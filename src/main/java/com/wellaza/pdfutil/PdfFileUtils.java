/*
 * Stateless static helpers shared by the PDF jobs: they normalise paths and text, decode base64,
 * handle temporary and target files, parse and format numbers, and close resources while logging
 * instead of throwing. Most failures either return a neutral value such as 0 or false, or are
 * wrapped in an unchecked RuntimeException. The exception is ensureDirectory, which only logs.
 */
package com.wellaza.pdfutil;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Small file, text and number helpers shared by the PDF jobs.
 */
public final class PdfFileUtils {

    private static final Logger LOGGER = LogManager.getLogger(PdfFileUtils.class);

    private PdfFileUtils() {
    }

    /**
     * The path with forward slashes as separators.
     */
    public static String toSlashPath(String path) {
        // Turns backslash separators into slashes, so C:\out\a.pdf becomes C:/out/a.pdf.
        return path.replace('\\', '/');
    }

    /**
     * The value, or an empty string for null.
     */
    public static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * A stream of the bytes the text holds in the given transfer encoding ("base64"; any other encoding
     * gives the text's own bytes).
     */
    public static InputStream decodeMimeStream(String data, String encoding) {
        // Characters outside US-ASCII are replaced by the encoder's substitute byte, so the text
        // must be plain ASCII, as base64 text is.
        InputStream raw = new ByteArrayInputStream(data.getBytes(StandardCharsets.US_ASCII));
        if ("base64".equalsIgnoreCase(encoding)) {
            return new Base64InputStream(raw);
        }
        return raw;
    }

    /**
     * Creates the folder of the given file when it does not exist.
     */
    public static void ensureDirectory(String file) {
        // The path is made absolute first, so a bare file name still has a parent folder: the
        // working directory.
        File parent = new File(file).getAbsoluteFile().getParentFile();
        // A failure is only logged; the caller finds out when writing the file fails.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            LOGGER.error("unable to create directory " + parent);
        }
    }

    /**
     * Whether the path names an existing regular file.
     */
    public static boolean isUsableFile(String file) {
        return file != null && new File(file).isFile();
    }

    /**
     * Deletes the file; true when it is gone afterwards.
     */
    public static boolean deleteFile(String file) {
        File f = new File(file);
        // Also true when there was nothing to delete.
        return f.delete() || !f.exists();
    }

    /**
     * Creates a new empty file in the temporary folder, named after the name part of the given path, and
     * returns its path.
     */
    public static String createTempFile(String name, String suffix) {
        String prefix = new File(name).getName();
        // The suffix is removed ignoring case, so "Report.PDF" with ".pdf" gives the prefix
        // "Report".
        if (prefix.toLowerCase(Locale.ROOT).endsWith(suffix.toLowerCase(Locale.ROOT))) {
            prefix = prefix.substring(0, prefix.length() - suffix.length());
        }
        // File.createTempFile rejects prefixes shorter than three characters, so "a" is padded to
        // "a__".
        while (prefix.length() < 3) {
            prefix += "_";
        }
        try {
            return File.createTempFile(prefix, suffix).getPath();
        } catch (IOException e) {
            throw new RuntimeException("unable to create a temporary file for " + name, e);
        }
    }

    /**
     * Moves the file to the target path, replacing it; works across file systems.
     */
    public static void renameFile(String from, String to) {
        File source = new File(from);
        File target = new File(to);
        // The target is removed first because moveFile refuses to overwrite an existing
        // destination.
        if (target.exists() && !target.delete()) {
            throw new RuntimeException("unable to replace " + to);
        }
        try {
            // moveFile falls back to copy and delete when a plain rename fails, for example across
            // file systems.
            FileUtils.moveFile(source, target);
        } catch (IOException e) {
            throw new RuntimeException("unable to move " + from + " to " + to, e);
        }
    }

    /**
     * Logs the exception with its stack trace.
     */
    public static void logException(Exception e) {
        LOGGER.error(e.getMessage(), e);
    }

    /**
     * The number the text holds, or 0 when it is missing or not a number.
     */
    public static double parseDouble(String value) {
        if (value == null) {
            return 0;
        }
        try {
            // Surrounding spaces are trimmed, so " 2.5 " gives 2.5; text such as "NaN" or
            // "Infinity" is also accepted by Double.parseDouble.
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The current date and time in the given SimpleDateFormat pattern.
     */
    public static String formatNow(String pattern) {
        // A new formatter is made on every call, so no instance is shared between threads.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /**
     * The value rounded to the given number of decimal places, all of them printed, with a dot as separator.
     */
    public static String formatDecimal(double value, int places) {
        // places 2 builds the pattern "0.00", so 3.14159 gives "3.14". places 0 or less builds
        // "0", and 2.5 then gives "2" under DecimalFormat's default half-even rounding.
        StringBuilder pattern = new StringBuilder("0");
        if (places > 0) {
            pattern.append('.');
            for (int i = 0; i < places; i++) {
                pattern.append('0');
            }
        }
        return new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /**
     * Closes the resource, ignoring null and any failure.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // Logged as a warning, so cleanup in a finally block never hides the first failure.
            LOGGER.warn("unable to close " + closeable, e);
        }
    }

    /**
     * Closes the document, ignoring null and any failure.
     */
    public static void closeDocument(PDDocument document) {
        if (document == null) {
            return;
        }
        try {
            document.close();
        } catch (IOException e) {
            LOGGER.warn("unable to close document", e);
        }
    }
}
