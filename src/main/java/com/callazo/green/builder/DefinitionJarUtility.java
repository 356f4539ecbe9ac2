/*
 * Command-line tool that zips two resource folders under the working directory's
 * viewbuilder/resources. The folder documents/graphics becomes documents/graphics.documents, and
 * definitions/graphics becomes definitions/graphics.definitions. Each archive entry takes only the
 * file's name, so the archive is flat, and files named vssver.scc are left out.
 */
package com.callazo.green.builder;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DefinitionJarUtility {
    public static void main(String[] arguments) {
        File resourceDirectory = new File(System.getProperty("user.dir") + File.separator + "viewbuilder" + File.separator + "resources");
        File documentDirectory = new File(resourceDirectory, "documents");
        File entityDirectory = new File(resourceDirectory, "definitions");
        File documentsDirectory = new File(documentDirectory, "graphics");
        File documentsJar = new File(documentDirectory, "graphics.documents");
        File definitionDirectory = new File(entityDirectory, "graphics");
        File definitionJar = new File(entityDirectory, "graphics.definitions");

        jarDirectory(documentsDirectory, documentsJar);
        jarDirectory(definitionDirectory, definitionJar);
    }

    private static void jarDirectory(File directory, File destinationJar) {
        try {
            File files[] = directory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return !pathname.getName().equals("vssver.scc");
                }
            });

            // The old archive must be removed first, because the stream below opens in append mode
            // and would otherwise add new bytes after the old ones.
            if (destinationJar.exists()) destinationJar.delete();

            FileOutputStream fileOutputStream = new FileOutputStream(destinationJar, true);
            ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);

            int i = 0;

            for (i = 0; i < files.length; i++) {
                File file = files[i];

                System.out.println("   Jarring: " + file.getName());

                ZipEntry entry = new ZipEntry(file.getName());
                zipOutputStream.putNextEntry(entry);

                FileInputStream inputStream = new FileInputStream(file);
                // The buffer is sized to the whole file; for example, a 2048-byte file gets a
                // 2048-byte buffer.
                byte[] data = new byte[(int) file.length()];
                while (inputStream.read(data) > 0) {
                    zipOutputStream.write(data);
                }
                zipOutputStream.closeEntry();
            }

            zipOutputStream.close();
            System.out.println("Jar '" + destinationJar.getName() + "' complete.\n");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
