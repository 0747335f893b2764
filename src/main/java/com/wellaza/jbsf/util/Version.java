/*
 * Reads the build version from the PDFPS-Version main attribute of the first manifest that has it
 * on the context class loader. If the system property com.wellaza.jbsf.info.local is true, the
 * built-in fallback version is used instead of throwing or returning null.
 */
package com.wellaza.jbsf.util;

import com.wellaza.jbsf.errors.JbsfException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Manifest;

public final class Version {

  public static final String VERSION_HEADER = "PDFPS-Version";
  private static final String BUILD_VERSION = "1.3.0-SNAPSHOT_BUILD";
  private static final boolean LOCAL_MODE = Boolean.parseBoolean(System.getProperty("com.wellaza.jbsf.info.local", "false"));

  private Version() {
  }

  public static String getVersion() {
    try {
      // All visible manifests are scanned in resource order, so when several jars carry the header
      // the first one wins.
      Enumeration<URL> resources = Thread.currentThread().getContextClassLoader().getResources("META-INF/MANIFEST.MF");
      while (resources.hasMoreElements()) {
        try (InputStream inputStream = resources.nextElement().openStream()) {
          if (inputStream != null) {
            Manifest manifest = new Manifest(inputStream);
            String version = manifest.getMainAttributes().getValue(VERSION_HEADER);
            if (version != null) {
              return version;
            }
          }
        }
      }
    } catch (IOException e) {
      if (LOCAL_MODE) {
        return BUILD_VERSION;
      }
      throw new JbsfException("ManifestVersionError", JbsfException.SERVER_ERROR_NUMBER, e.getMessage());
    }
    // Reached when no manifest has the header: null unless local mode is on.
    return LOCAL_MODE ? BUILD_VERSION : null;
  }

}
