/*
 * Starts the PDF processing server from the command line after setting up file logging. Any "-h",
 * or a "-c" with no value after it, prints the usage text and exits. Otherwise the value after
 * "-c" becomes the configuration path.
 */
package com.wellaza.launcher;

import com.wellaza.jbsf.LoggerWrapper;
import com.wellaza.launcher.system.PDFProcessingServer;

/**
 * Driver application to run the processing service as a plain Java program.
 * 
 * 
 */
public class RunApp {

    private static final String USAGE = ("Service accepts command line arguments:"
            + "\n\t-h - application prints brief description of command line options and exits."
            + "\n\t-c <configuration file>. Specifies the path to configuration file. The path can contain"
            + "\n\t\tenvironment variable strings, such as %PROGRAMDATA% (currently on Windows only)."
            + "\n\t\tParameter is required.");

    public static void main(String... args) {
        LoggerWrapper.configureLogging(30, "logs/PDFProcessingService.log");
        
        String config = null;
        if (args.length > 0) {
            boolean printUsage = false;
            for (int i = 0; i < args.length; i++) {
                if ("-h".equals(args[i])) {
                    printUsage = true;
                }
                else if ("-c".equals(args[i])) {
                    // A trailing "-c" has no path after it, so usage is printed instead of reading
                    // past the array end.
                    if (i == args.length - 1) {
                        printUsage = true;
                        break;
                    }
                    // Consumes the path as well, so it is not scanned as an option; with several
                    // "-c" options the last one wins.
                    config = args[++i];
                }
            }
            if (printUsage) {
                System.out.println(USAGE);
                return;
            }
        }
        
        // Without a "-c" option, config is still null when the server is built.
        PDFProcessingServer server = new PDFProcessingServer(config);
        server.startServer();
    }
}
