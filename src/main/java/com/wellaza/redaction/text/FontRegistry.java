/*
 * Keeps one process-wide map from lower-cased font names to font files. addFolder fills it from a
 * folder's TrueType and OpenType files, adding each file's name and, when AWT can read the file,
 * its family, font and PostScript names. getFontFile looks names up ignoring case. Entries are
 * only added or replaced, never removed.
 */
package com.wellaza.redaction.text;

import java.awt.Font;
import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Font files registered from font folders, found by file name (without extension), family name,
 * font name or PostScript name, ignoring case. One instance is shared by all requests.
 */
public class FontRegistry {

    private static final Logger logger = LogManager.getLogger(FontRegistry.class);

    private static final FontRegistry INSTANCE = new FontRegistry();

    /**
     * A concurrent map, so one request can add a folder while another looks up fonts; a later
     * registration of the same name replaces the earlier one.
     */
    private final Map<String, File> files = new ConcurrentHashMap<String, File>();

    public static FontRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the .ttf and .otf files directly in the folder. A null or missing folder adds
     * nothing. A file AWT cannot read is registered by its file name only.
     */
    public void addFolder(String path) {
        // listFiles gives null when the path is not a readable folder, which ends the call
        // quietly.
        File[] list = path == null ? null : new File(path).listFiles();
        if (list == null) {
            return;
        }
        for (File file : list) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
            if (!file.isFile() || !(ext.equals("ttf") || ext.equals("otf"))) {
                continue;
            }
            // dot is at least 0 here because the extension matched; "Arial Bold.ttf" registers the
            // key "arial bold".
            register(name.substring(0, dot), file);
            try {
                Font font = Font.createFont(Font.TRUETYPE_FONT, file);
                // A family keeps its first file unless a later one is the family's plain face,
                // whose font name equals the family name.
                if (getFontFile(font.getFamily(Locale.ROOT)) == null) {
                    register(font.getFamily(Locale.ROOT), file);
                }
                register(font.getFontName(Locale.ROOT), file);
                register(font.getPSName(), file);
            } catch (Exception e) {
                logger.warn("Font file not readable by AWT: " + file, e);
            }
        }
    }

    /**
     * Returns the file registered under the name, or null.
     */
    public File getFontFile(String name) {
        return name == null ? null : files.get(name.toLowerCase(Locale.ROOT));
    }

    private void register(String name, File file) {
        if (name != null && !name.isEmpty()) {
            files.put(name.toLowerCase(Locale.ROOT), file);
        }
    }
}
