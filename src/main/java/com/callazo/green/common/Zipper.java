package com.callazo.green.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Zipper {
    // Private Properties
    private File destination = null;
    private List filePathsToZip = new Vector();
    private File infoFile = null;
    private boolean deleteFilesAfterwards = false;
    private boolean appendFilesToZipFile = false;
    private boolean includeStartingDir = true;
    private File startingDirectory = null;     // if specified, the zip entry (file) names will be relative to this directory

    /**
     * This program zips up a list of files into a single file.
     *
     * It also supplies methods for other programs to zip up files.
     *
     * Command line options:
     * -z <pathname of destination zip file>
     * To delete the zipped up files afterwards
     * -d
     * To append the files to the destination zip file if it already exists.
     * -a
     * To pass the arguments in a text file, one per line.
     * -f <pathname of file>
     * To make the entry names relative to a starting directory.
     * -s <pathname of directory>
     * Any other argument is the pathname of a file to zip; a single '*' wildcard is allowed.
     *
     * @param allArguments
     */
    public static void main(String[] allArguments) {
        Zipper zip = new Zipper();
        zip.parseArguments(allArguments);
        zip.startZip();
    }

    /**
     * Options that take a value read the next argument, so "-z", "-f" or "-s" as the last argument
     * throws ArrayIndexOutOfBoundsException. Matching is by prefix, so "-dx" also counts as "-d".
     */
    private void parseArguments(String[] allArguments) {
        // analyze arguments.
        for (int index = 0; index < allArguments.length; index++) {
            String argument = allArguments[index];
            argument = removeQuotes(argument);
            if (argument.startsWith("-f")) {
                // The info file is only read later in startZip(), so its lines are parsed after,
                // and can override, the command-line values.
                infoFile = new File(removeQuotes(allArguments[index + 1]));
                index++;

            } else if (argument.startsWith("-z")) {
                destination = new File(removeQuotes(allArguments[index + 1]));
                index++;

            } else if (argument.startsWith("-d")) {
                deleteFilesAfterwards = true;

            } else if (argument.startsWith("-a")) {
                appendFilesToZipFile = true;

            } else if(argument.startsWith("-s")) {
                startingDirectory = new File(removeQuotes(allArguments[index + 1]));
                index++;

            } else {
                filePathsToZip.add(argument);
            }
        }
    }

    private String removeQuotes(String quotedStuff) {
        // Quotes become spaces and are then trimmed, so only quotes at the ends disappear; an
        // inner quote leaves a space in the name.
        return quotedStuff.replace('"', ' ').trim();
    }

    private boolean isWildcardedFileName(String fileSpecification) {
        if (fileSpecification.indexOf('*')==-1)
            return false;
        
        return true;
    }
    

    private void startZip() {

        if (infoFile!=null) {
            readInfoFile();
        }

        List allFilesToZip = getFilesToZip();
        try {
            internalZip(destination, allFilesToZip);
            // Files are deleted only when internalZip did not throw. Per-entry failures are caught
            // inside internalZip, which drops a file that could not be added from the list, so it is kept.
            if (destination != null)
                deleteFiles(allFilesToZip);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Takes in a list of pathname strings and zips them up into one file.
     *
     * @param listOfFilePaths
     */
    public void zip(File myDestination, List listOfFilePaths) {
        destination = myDestination;
        filePathsToZip = listOfFilePaths;
        startZip();
    }

    public void zip(File myDestination, List listOfFilePaths, File startingDirectory) {
        destination = myDestination;
        filePathsToZip = listOfFilePaths;
        this.startingDirectory = startingDirectory;
        startZip();
    }

    public void zip(File myDestination, List listOfFilePaths, File startingDirectory, boolean includeStartingDir) {
        // This flag is set on the instance and stays in effect for later calls on the same Zipper.
        this.includeStartingDir = includeStartingDir;
        zip(myDestination, listOfFilePaths, startingDirectory);
    }

    /**
     * Given a directory, adds the paths of all files both directly within it and within any of its subdirectories
     * to the given list. If the given file is not a directory, its own path is added.
     *
     * @param file
     * @param listToStoreFilePaths
     */
    static public void getSubFoldersAndFilePaths(File file, List listToStoreFilePaths) {
        if (file.isDirectory()) {
            // listFiles() returns null for an unreadable directory, which would throw here.
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory())
                    getSubFoldersAndFilePaths(files[i], listToStoreFilePaths);
                else {
                    listToStoreFilePaths.add(files[i].getPath());
                }
            }
        } else {
            listToStoreFilePaths.add(file.getPath());
        }
    }

    protected void internalZip(File destinationFile, List zippingFiles) throws FileNotFoundException, IOException {
        // if no files to zip or no destination for the files, just quit.
        if (destinationFile == null || zippingFiles.size() == 0) return;

        boolean renameResult = true;
        File renameItTo = null;
        ZipOutputStream streamOut = null;
        // Append mode renames the old zip to ".bak", writes its surviving entries into a new file
        // of the same name, then adds the new files. If the rename fails, nothing is written.
        if (appendFilesToZipFile && destinationFile.exists()) {
            String destinationFileName = destinationFile.getName();
            renameItTo = new File(destinationFile.getParentFile(), destinationFileName + ".bak");
            renameResult = destinationFile.renameTo(renameItTo);
            if (renameResult && renameItTo != null) {
                // we have to re-assign a new destinationFile since the old one was just renamed.
                destinationFile = new File(destinationFile.getParentFile(), destinationFileName);
                streamOut = new ZipOutputStream(new FileOutputStream(destinationFile));
                appendFilesToZip(renameItTo, streamOut, zippingFiles);
            }
        } else {
            streamOut = new ZipOutputStream(new FileOutputStream(destinationFile));
        }

        if (streamOut == null || !renameResult)
            throw new IOException("Could not rename existing zip file " + destinationFile.getPath());

        byte[] data = new byte[4096];

        // add files to the zip file.
        Iterator iterator = zippingFiles.iterator();
        while (iterator.hasNext()) {

            // Associate a file input stream for the current file
            File fileToZip = (File) iterator.next();
            // The list holds File objects built by getFilesToZip, not the path strings the caller
            // passed in.
            if (fileToZip == null) continue;

            FileInputStream streamIn = new FileInputStream(fileToZip);

            // Add ZIP entry to output stream.
            try {

                ZipEntry entryName = new ZipEntry(getEntryName(fileToZip));
                streamOut.putNextEntry(entryName);

                // Transfer bytes from the file to the ZIP file
                int bytesRead;
                // A read or write failure is printed and the loop moves on, which can leave a
                // partly written entry.
                while ((bytesRead = streamIn.read(data)) != -1) {
                    streamOut.write(data, 0, bytesRead);
                }
            } catch (Exception e) {
                e.printStackTrace();
                iterator.remove();
            }
            // Complete the entry
            streamIn.close();

        }

        // Complete the ZIP file
        streamOut.close();

    }

    private String getEntryName(File fileToZip) {
        if(startingDirectory == null)
            return fileToZip.getName();

        // With includeStartingDir, names are made relative to the parent of the starting
        // directory, so they begin with its name. For example, starting dir /a/b and file
        // /a/b/c/d.txt give "b/c/d.txt"; without it, "c/d.txt".
        String startingPath = includeStartingDir ?
                startingDirectory.getAbsoluteFile().getParentFile().getAbsolutePath() : startingDirectory.getAbsolutePath();

        String zipDirectoryPath = fileToZip.getParentFile().getAbsolutePath();

        // Files outside the starting path fall back to the bare file name, so they can collide
        // with other names.
        if(!zipDirectoryPath.startsWith(startingPath))
            return fileToZip.getName();

        String subPath = zipDirectoryPath.substring(startingPath.length()) + File.separator + fileToZip.getName();
        if(subPath.startsWith(File.separator))
            subPath = subPath.substring(File.separator.length());

        // Force all entry names to have forward slashes.
        subPath = subPath.replace('\\', '/');

        return subPath;
    }

    private File getDestinationDirectory() {
        return destination.getAbsoluteFile().getParentFile();
    }

    private void appendFilesToZip(File renamedFile, ZipOutputStream streamOut, List zippedFiles) throws FileNotFoundException, IOException {
        if (renamedFile == null || streamOut == null) return;

        byte[] data = new byte[4096];

        ZipInputStream zipStreamIn = new ZipInputStream(new FileInputStream(renamedFile));
        ZipEntry zipEntry = null;
        boolean copiedAll = true;

        while ((zipEntry = zipStreamIn.getNextEntry()) != null) {
            try {
                // ignore files we've already included.
                if (hasThisFileAlreadyBeenIncluded(zipEntry.getName(), zippedFiles)) {
                    continue;
                }

                streamOut.putNextEntry(new ZipEntry(zipEntry.getName()));

                // Transfer bytes from the file to the ZIP file
                int bytesRead;
                // ZipInputStream returns -1 at the end of the current entry, so this copies one
                // entry at a time.
                while ((bytesRead = zipStreamIn.read(data, 0, 4096)) != -1) {
                    streamOut.write(data, 0, bytesRead);
                }
            } catch (Exception e) {
                e.printStackTrace();
                copiedAll = false;
            }
        }

        // Complete the input file to ZIP file appending and close up.
        zipStreamIn.close();
        // delete backup file once every old entry was copied
        if (copiedAll)
            renamedFile.delete();
    }

    private boolean hasThisFileAlreadyBeenIncluded(String fileName, List zippedFiles) {

        Iterator iterator = zippedFiles.iterator();
        while (iterator.hasNext()) {

            File fileToZip = (File) iterator.next();
            if (fileToZip == null) continue;

            if (fileName.equalsIgnoreCase(getEntryName(fileToZip)))
                return true;
        }
        return false;
    }

    private List getFilesToZip() {
        List files = new Vector();
        Iterator iterator = filePathsToZip.iterator();
        while (iterator.hasNext()) {
            String fileName = (String) iterator.next();
            if (isWildcardedFileName(fileName))
                files.addAll(getWildcardFiles(fileName));
            else {
                File obtainedFile = getFile(fileName);
                if (obtainedFile!=null)
                    files.add(obtainedFile);
            }
        }
        return files;
    }

    private List getWildcardFiles(String fileSpecification) {

        SimpleWildCardFileFilter filter = new SimpleWildCardFileFilter(fileSpecification);
        // Wildcards are resolved only in the destination zip's directory, and never recurse.
        File directory = getDestinationDirectory();
        List filesList = new Vector();
        File files[] = directory.listFiles(filter);
        for (int index=0; index<files.length; index++) {
            filesList.add(files[index]);
        }
        return filesList;
    }

    private File getFile(String fileName) {
        if (fileName == null || fileName.trim().equals("")) return null;

        // if we can't create the file from the pathway given (likely the fileName has no path)
        // try it with the destination zip path
        File file = new File(fileName);
        if (file.exists()) {
            return file;
        }

        // create the file from the destination zip directory.
        file = new File(getDestinationDirectory(), fileName);
        if (file.exists()) {
            return file;
        }

        return null;
    }

    private class SimpleWildCardFileFilter implements FileFilter {
        private String startingText = "";
        private String endingText = "";

        private SimpleWildCardFileFilter() {
            super();
        }

        public SimpleWildCardFileFilter(String fileSpecification) {
            breakIntoStartingAndEndingText(fileSpecification);
        }

        private void breakIntoStartingAndEndingText(String fileSpecification) {
            int indexOfWildcard = fileSpecification.indexOf('*');
            // With no "*" or more than one, both parts stay empty and the filter accepts every
            // file in the directory.
            if (indexOfWildcard==-1)
                return;
            if (fileSpecification.indexOf('*', indexOfWildcard+1)!=-1)
                return;

            // For "log*.txt", names must start with "log" and end with ".txt". The two parts may
            // overlap, so "log.txt" also matches "lo*og.txt".
            startingText = fileSpecification.substring(0, indexOfWildcard);
            endingText = fileSpecification.substring(indexOfWildcard+1);
        }

        @Override
        public boolean accept(File pathname) {
            if (pathname.getName().startsWith(startingText) &&
                pathname.getName().endsWith(endingText))
                return true;

            return false;
        }
    }

    private void readInfoFile() {
        // open up the info file and treat each line as one of the arguments passed in from the command line.
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(infoFile)));

            String singleLine;
            List arguments = new Vector();
            while ((singleLine=reader.readLine())!=null) {
                // cut off all the spaces and tabs either beginning or end of this line.
                singleLine = singleLine.trim();

                arguments.add(singleLine);

            }
            // Each line is one argument, so an option and its value go on separate lines; blank
            // lines become empty paths, which getFile ignores.
            parseArguments((String[])arguments.toArray(new String[0]));

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void deleteFiles(List zippedFiles) {
          if (deleteFilesAfterwards == false) return;

          Iterator iterator = zippedFiles.iterator();
          while (iterator.hasNext()) {

              File fileToDelete = (File) iterator.next();
              if (fileToDelete == null) continue;

              fileToDelete.delete();
          }
      }
}
