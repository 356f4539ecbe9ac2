/*
 * Replaces one entry inside an existing zip with a file taken from the zip's own directory, as a
 * command-line tool. Arguments are the zip path, an optional input file name and an optional entry
 * name; errors are printed to stderr, and the program returns without changing the zip.
 */
package com.callazo.green.apploader;

import com.callazo.green.common.ZippedFile;

import java.io.File;
import java.io.IOException;

public class ZipConfig {
    private static String CSV_FILE = "config.csv";
    public static void main(String[] args) {
        String inFileStr = CSV_FILE;
        // One to three arguments are accepted; any other count prints usage.
        if(args.length >= 1 && args.length <= 3) {
            String zipFile = args[0];
            if(args.length >= 2) {
                inFileStr = args[1];
            }
            // The entry name defaults to the input name, e.g. args a.zip x.csv read x.csv next to
            // a.zip and store it as x.csv.
            String outFileStr = inFileStr;
            if(args.length >= 3) {
                outFileStr = args[2];
            }
            File zfile = new File(zipFile);
            if(!zfile.exists()) {
                System.err.println("file \"" + zfile.getPath() + "\" does not exist");
                return;
            }
            // For a bare file name the parent is null, and new File(null, name) resolves the input
            // file against the working directory.
            File dir = zfile.getParentFile();
            File configFile = new File(dir, inFileStr);
            if(!configFile.exists()) {
                System.err.println("file \"" + configFile.getPath() + "\" does not exist");
                return;
            }

            try {
                ZippedFile zip = new ZippedFile(zfile.getPath());
                // Removing before adding makes the call a replace, and commit writes the change
                // before close.
                zip.removeEntry(outFileStr);
                zip.addEntry(outFileStr, configFile);
                zip.commit();
                zip.close();
            } catch(IOException e) {
                System.err.println("Failed to add " + inFileStr + " : " + e.getMessage());
            }
        } else {
            System.err.println("Must be at least one argument containing zip file name");
            System.err.println("Arguments: <zip file> [file to add] [full file path in zip]");
            System.err.println("Default is to add config.csv");
        }
    }
}
