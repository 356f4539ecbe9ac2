package com.callazo.green.common;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utilities to assist with file based activities
 * 
 */
public class CJFileUtils {
	
	/**
	 * 10 KB; also the divisor used to turn file lengths into progress steps.
	 */
	protected static final int COPY_BUFFER_SIZE = 10 * 1024;
	private CJFileUtils() {}
	
	public static enum PreserveTimestamp {YES,NO}
	
    /**
     * Check for files in a folder that match a pattern.  
     * <b>Only one</b>
     * file wildcard is supported ( "*" )
     * 
     * @param parentDirectory the directory with the files in it
     * @param pattern the pattern to match ( simple case * supported to full extent )
     * @return a simple string array of files ( could be zero length )
     */
    public static String[] getFilesMatchingPattern( File parentDirectory, String pattern ) {
    	String startPart;
    	String endPart;
    	
    	// Only the first "*" splits the pattern; any later "*" stays in endPart and is matched as
    	// a literal character. Without a "*", endPart is "", so any name that starts with the
    	// whole pattern matches.
    	int idx = pattern.indexOf("*");
    	if ( idx == -1 ) {
    		startPart = pattern;
    		endPart = "";
    	} 
    	else {
    		startPart =pattern.substring(0,idx);
    		endPart = pattern.substring(idx+1);    		    		
    	}
    	String [] files = parentDirectory.list( (dir, fileName) -> fileName.startsWith(startPart) && fileName.endsWith(endPart)  );    	
    	// File.list returns null when the directory does not exist or cannot be read; this is
    	// mapped to an empty array.
    	return files != null ? files : new String[0];
    }

    /**
     * Deletes a directory recursively
     */
	public static void deleteDirectory(File directoryToDelete) {
		deleteDirectory(directoryToDelete, file -> {});
	}

    /**
     * Deletes a directory recursively, while parsing through the files it calls the deletedItemConsumer for
     * each file/dir that it deletes
     */
	public static void deleteDirectory(File directoryToDelete, Consumer<File> deletedItemConsumer) {
        File[] filesInDir = directoryToDelete.listFiles();
        if (filesInDir != null) {
            int numFiles = filesInDir.length;
            for (int i = 0; i < numFiles; i++) {
                File aFile = filesInDir[i];
                if (aFile.isDirectory()) {
                    deleteDirectory(aFile, deletedItemConsumer);
                } else {
                    aFile.delete();
                }
                // The consumer is called whether or not the delete succeeded, and for a directory
                // only after all of its contents have been handled.
                deletedItemConsumer.accept(aFile);
            }
        }
        directoryToDelete.delete();
        deletedItemConsumer.accept(directoryToDelete);
    }

    public static void delete(File fileOrDirectory) throws IOException {
        // The contents go first because File.delete fails on a non-empty directory.
        if (fileOrDirectory.isDirectory()) delete(fileOrDirectory.listFiles());  // delete the contents first

        if (!fileOrDirectory.delete()) {
            // A failed delete of something that no longer exists counts as success, so a file that
            // is already gone does not cause an error.
            if (fileOrDirectory.exists()) {
                throw new IOException("Cannot delete " + (fileOrDirectory.isDirectory() ? "directory " : "file ") + fileOrDirectory.getAbsolutePath());
            }
        }
    }

    public static void delete(File... files) throws IOException {
        delete(Arrays.asList(files));
    }

    public static void delete(List<File> files) throws IOException {
        // A null list (listFiles on an unreadable directory gives null) is treated as nothing to
        // delete.
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }


    public static void deleteWithDeleteOnExitFallback(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) deleteWithDeleteOnExitFallback(fileOrDirectory.listFiles());  // delete the contents first

        if (!fileOrDirectory.delete()) {
            // A path that cannot be deleted now is registered for deletion when the JVM exits; no
            // error is reported.
            fileOrDirectory.deleteOnExit();
        }
    }

    public static void deleteWithDeleteOnExitFallback(File... files) {
        deleteWithDeleteOnExitFallback(Arrays.asList(files));
    }

    public static void deleteWithDeleteOnExitFallback(List<File> files) {
        if (files != null) {
            for (File file : files) {
                deleteWithDeleteOnExitFallback(file);
            }
        }
    }


    public static void renameTo(File from, File to) throws IOException {
        // Checked first because File.renameTo may replace an existing target on some platforms;
        // this makes the method refuse to overwrite everywhere.
        if (to.exists()) {
            throw new IOException("Cannot rename file \"" + from + "\" to \"" + to + "\" : destination file already exists");
        }
        if (!from.renameTo(to)) {
            String msg = "Cannot rename file \"" + from + "\" to \"" + to + "\"";
            if (!from.exists()) {
                msg += ": source file does not exist";
            }
            throw new IOException(msg);
        }
    }


	/**
	 * Create a new temp directory
	 * 
	 * @param baseDir base temp directory (ie. C:\temp )
	 * @param prefix prefix to be used on the directories
	 * @return the temp directory
	 * @throws CJRuntimeException on i/o error
	 */
	public static File createTempDirectory(final File baseDir, final String prefix) throws CJRuntimeException {
		
    	File [] currentTemps = null;
    	// A base directory that does not exist yet is allowed; mkdirs below creates it together
    	// with the new directory.
    	if(baseDir.exists()){
    		currentTemps = baseDir.listFiles(new FileFilter(){
				public boolean accept(File pathname) {
					return pathname.isDirectory() && pathname.getName().startsWith(prefix+"_");
				}});
    	}
    	else{
    		currentTemps = new File[0];
    	}

    	// listFiles gives null on an I/O error on an existing base directory. The list of existing
    	// temp directories is used only for this check.
    	if ( currentTemps == null ) {
    		throw new CJRuntimeException("i/o error occurred");
    	}

    	// The suffix is the current time in milliseconds written in base 36. Two calls in the same
    	// millisecond with the same prefix produce the same name, and the second call fails in
    	// mkdirs.
    	File temp = new File(baseDir, prefix+"_"+ Long.toString(new Date().getTime(), 36) );
    	if ( !temp.mkdirs() ) {
    		throw new CJRuntimeException("mkdir failed");
    	}
    	
    	return temp;
	}
	
	public static File createTempDirectory(String prefix) throws CJRuntimeException{
		String systemTemporaryDirectory = System.getProperty("java.io.tmpdir");
		
		File baseDirectory = new File(systemTemporaryDirectory);
		
		return CJFileUtils.createTempDirectory(baseDirectory, prefix);
	}

    /**
     * Check to see if both parameters are valid file/directories and also do a quick check to see if we can
     * write to the destination.
     * <p>
     * Will throw exceptions if bad parameters are detected but if the destination file already exists and may not
     * be written over it does nothing and returns true as there is no need to actually copy the files.  Otherwise
     * it creates directories as necessary and returns false as the files need to be copied
     *
     * @param source          The source file to be copied
     * @param destination     The destination for the copy
     * @param writeOver       true if you are allowed to copy over existing files.
     * @return true if no writing needs to take place ( ie. the destination file exists and writeOver is false )
     * @throws IOException if bad files are being passed
     */
    private static boolean checkCopy(File source, File destination, boolean writeOver) throws IOException {
        //Perform some quick checks for validity
        if (!source.exists()) {
            throw new IOException("Source file :" + source.getAbsolutePath() + " not found");
        }

        // An existing destination file is skipped unless writeOver is set, in which case it must be writeable
        if (destination.exists()) {
            // An existing directory destination never short-circuits here, even when writeOver is
            // false; its contents are then copied file by file, and existing files inside it are
            // skipped.
            if (destination.isFile() && !writeOver) {
                return true;
            } else {
                // The write permission check applies only when overwriting is allowed; without
                // writeOver an unwritable destination directory is let through.
                if (!destination.canWrite() && writeOver) {
                    throw new IOException("Destination file '" + destination.getAbsolutePath() + "' does not have write permission");
                }
            }
        } else {
            // Only the parent is created here; recursiveFileCopy creates the destination directory
            // itself when the source is a directory.
            File parentDir = destination.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    throw new IOException("Destination directory '" + parentDir.getAbsolutePath() + "' cannot be created");
                }
            }
        }
        return false;
    }

    private static void recursiveFileCopy(File source, File destination, PreserveTimestamp preserveTimestamp, boolean recurse, boolean writeOver, LongOperationInteractionInterface feedback, FilenameFilter includeOnTrueLambda) throws IOException {
        if (source.isDirectory()) {
            //Instead of copying the folder name use its destination file as concrete
            if (!destination.exists()) {
                // mkdir creates only the last path element, which relies on the parent already
                // existing from checkCopy or from the enclosing recursive call.
                destination.mkdir();
            }
            // Get the files and directories in the current folder.
            File[] filesToCopy = source.listFiles(includeOnTrueLambda);

            for (int i = 0; i < filesToCopy.length; i++) {
                File sourceFile = filesToCopy[i];
                File destFile = new File(destination, sourceFile.getName());

                // Without recurse, subdirectories are skipped while the plain files directly
                // inside source are still copied.
                if (!sourceFile.isDirectory() || recurse) {
                    recursiveFileCopy(sourceFile, destFile, preserveTimestamp, recurse, writeOver, feedback, includeOnTrueLambda);
                }
            }
            // The directory timestamp is set after its contents have been copied, because writing
            // files into the directory would change its modification time again.
            if (preserveTimestamp == PreserveTimestamp.YES) {
                destination.setLastModified(source.lastModified());
            }
        } else {
            if (destination.exists()) {
                if (writeOver == false) {
                    return; //user indicated they don't want to write over the file.
                }
            }
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(destination);) {
                CJIoUtils.streamCopy(in, out, feedback);
                // Set inside the try block before out is closed; the streams are closed when the
                // block ends, after this call.
                if (preserveTimestamp == PreserveTimestamp.YES) {
                    destination.setLastModified(source.lastModified());
                }
            }
        }
    }

    /**
     * Mirrors the walk of recursiveFileCopy (same filter, recurse and writeOver rules) so the step
     * total added to the feedback matches the work that the copy later reports.
     */
    private static int recursiveDetermineCopyAmount(File source, File destination, boolean recurse, boolean writeOver, FilenameFilter includeOnTrueLambda) {
        int size = 0;
        if (!source.isDirectory()) {
            if (destination.exists()) {
                if (writeOver == false) {
                    return 0; //user indicated they don't want to write over the file.
                }
            }
            // Progress steps per file are one per COPY_BUFFER_SIZE block plus one, so an empty
            // file still counts as one step; e.g. a 25,000 byte file gives 25000/10240 = 2, plus 1
            // = 3 steps.
            size = (int) (source.length() / (long) COPY_BUFFER_SIZE) + 1;
        } else {
            // Get the files and directories in the current folder.
            File[] filesToCopy = source.listFiles(includeOnTrueLambda);

            for (int i = 0; i < filesToCopy.length; i++) {
                File sourceFile = filesToCopy[i];
                File destFile = new File(destination, sourceFile.getName());

                if (!sourceFile.isDirectory() || recurse) {
                    size += recursiveDetermineCopyAmount(sourceFile, destFile, recurse, writeOver, includeOnTrueLambda);
                }
            }
        }
        return size;
    }


    /**
     * Perform a file copy from one source to another
     *
     * @param source    Copy from this location
     * @param destination    To this location
     * @param writeOver true if you are allowed to copy over existing files.
     * @param recurse true if you want to copy all files and sub directories.
     * @throws IOException thrown on outside improper file parameters
     */
    public static void fileCopy(File source, File destination, boolean writeOver, boolean recurse) throws IOException {
        fileCopy(source, destination, writeOver, recurse, (IndeterminateLongOperationInteractionInterface) null);
    }


    /**
     * Perform a file copy from one source to another
     *
     * @param source    Copy from this location
     * @param destination    To this location
     * @param writeOver true if you are allowed to copy over existing files.
     * @param recurse true if you want to copy all files and sub directories.
     * @param feedback Allow user to get reporting feedback or cancel in the middle of a copy
     * @throws IOException thrown on outside improper file parameters
     */
    public static void fileCopy(File source, File destination, boolean writeOver, boolean recurse, final IndeterminateLongOperationInteractionInterface feedback) throws IOException {
        // Returns early when an existing destination file must not be overwritten; in that case
        // the feedback is never used.
        if (checkCopy(source, destination, writeOver)) return;

        LongOperationInteractionInterface interactionAdapter = null;
        if (feedback != null) {
            // Adapts the indeterminate feedback to the step-based interface: step totals and the
            // end of the operation are dropped, and each completed step becomes one progress
            // report.
            interactionAdapter = new LongOperationInteractionInterface() {
                public void addSteps(int numberOfSteps) {
                    //No need to keep track of this...
                }

                public void stepComplete() {
                    feedback.reportProgress();
                }

                public void endingOperation() {
                    //Doesn't need to report this its an overall number
                }

                public boolean hasCancelled() {
                    return feedback.hasCancelled();
                }

                public void operationHasBeenCanceled() {
                    feedback.operationHasBeenCanceled();
                }
            };
        }
        // Calls recursiveFileCopy directly rather than the step-counting overload, because an
        // indeterminate feedback has no use for a step total, and the adapter may be null here.
        recursiveFileCopy(source, destination, PreserveTimestamp.NO, recurse, writeOver, interactionAdapter, (File dir, String name) -> true);
    }

    /**
     * Perform a recursive copy, writing over existing files, that gives the copies the timestamps of the sources.
     *
     * @param source    Copy from this location
     * @param destination    To this location
     * @param feedback Allow user to get reporting feedback or cancel in the middle of a copy
     * @throws IOException thrown on outside improper file parameters
     */
    public static void fileCopyRecursiveKeepTimestamp(File source, File destination, LongOperationInteractionInterface feedback) throws IOException {
        fileCopy(source, destination, PreserveTimestamp.YES, true, true, feedback, (File dir, String name) -> true);
    }


    public static void fileCopy(File source, File destination, boolean writeOver, boolean recurse, LongOperationInteractionInterface feedback) throws IOException {
        fileCopy(source, destination, writeOver, recurse, feedback, (File dir, String name) -> true);
    }

    /**
     * Perform a file copy from one source to another
     *
     * @param source    Copy from this location
     * @param destination    To this location
     * @param writeOver true if you are allowed to copy over existing files.
     * @param recurse true if you want to copy all files and sub directories.
     * @param feedback Allow user to get reporting feedback or cancel in the middle of a copy
     * @param includeOnTrueLambda A lambda that tells the function if a particular file/directory should be included in the disired file copy
     * @throws IOException thrown on outside improper file parameters
     */
    public static void fileCopy(File source, File destination, boolean writeOver, boolean recurse, LongOperationInteractionInterface feedback, FilenameFilter includeOnTrueLambda) throws IOException {
        fileCopy(source, destination, PreserveTimestamp.NO, writeOver, recurse, feedback, includeOnTrueLambda);
    }

    /**
     * Perform a file copy from one source to another
     *
     * @param source    Copy from this location
     * @param destination    To this location
     * @param preserveTimestamp whether the copies get the timestamps of the sources
     * @param writeOver true if you are allowed to copy over existing files.
     * @param recurse true if you want to copy all files and sub directories.
     * @param feedback Allow user to get reporting feedback or cancel in the middle of a copy
     * @param visitFileLambda A lambda that tells the function if a particular file/directory should be included in the disired file copy
     * @throws IOException thrown on outside improper file parameters
     */
    public static void fileCopy(File source, File destination, PreserveTimestamp preserveTimestamp, boolean writeOver, boolean recurse, LongOperationInteractionInterface feedback, FilenameFilter visitFileLambda) throws IOException {
        // checkCopy returns true only when the destination is an existing file and writeOver is
        // false, in which case nothing is copied and no steps are added.
        if (checkCopy(source, destination, writeOver)) return;

        // Steps are counted before copying so the feedback can be given the whole total up front;
        // this walks the tree a second time.
        int steps = recursiveDetermineCopyAmount(source, destination, recurse, writeOver, visitFileLambda);
        // feedback is dereferenced here without a null check, so this overload needs a non-null
        // feedback; the IndeterminateLongOperationInteractionInterface overload is the one that
        // accepts null.
        feedback.addSteps(steps);

        recursiveFileCopy(source, destination, preserveTimestamp, recurse, writeOver, feedback, visitFileLambda);
        feedback.endingOperation();
    }


    //Return true if testFile is parentDirectory itself or lies somewhere below it
    public static boolean isDescendantOfFile(File parentDirectory, File testFile) {
        try {
            String parentPath = parentDirectory.getCanonicalPath();
            String testPath = testFile.getCanonicalPath();
            // Canonical paths resolve "..", symbolic links and relative forms, so two names for
            // the same place compare equal.
            if (testPath.equals(parentPath)) return true;
            // compare whole path elements so that a sibling with a longer name is not taken for a child
            String parentPrefix = parentPath.endsWith(File.separator) ? parentPath : parentPath + File.separator;
            return testPath.startsWith(parentPrefix);
        } catch (IOException e) {
            // If either canonical path cannot be resolved, the file is treated as not being a
            // descendant.
            return false;
        }
    }

    //Get the relative path of the testFile in relation to the parentDirectory
    public static String getRelativePath(File parentDirectory, File testFile) {
        return getRelativePath(parentDirectory, testFile, File.separatorChar);
    }

    //Get the relative path of the testFile in relation to the parentDirectory
    public static String getRelativePath(File parentDirectory, File testFile, char separatorChar) {

        StringBuilder result = new StringBuilder();

        // Walks up from testFile, adding each name to the front, until parentDirectory is reached;
        // e.g. parent "a" and test "a/b/c" gives "b" + separatorChar + "c". The files are compared
        // with File.equals, which is a path comparison, so mixed relative and absolute forms never
        // meet, and the walk then goes on up to the root and returns the full path.
        do {
            if (testFile.equals(parentDirectory)) break;

            // The separator is inserted before the next name is added, so the result has no
            // leading or trailing separator; a test file equal to the parent gives "".
            if (result.length() > 0) result.insert(0, separatorChar);
            result.insert(0, testFile.getName());
            testFile = testFile.getParentFile();
        } while (testFile != null);

        return result.toString();
    }


    //Count recursively how many files are in a particular folder
    public static int getRecursiveFileCount(File parentDirectory, FileFilter filter) {
        // Also returns 0 for a plain file.
        if (parentDirectory.isDirectory() == false || parentDirectory.exists() == false) {
            return 0;
        }
        int count = 0;
        File[] files = parentDirectory.listFiles(filter);

        // Directories are not counted themselves, only the files below them, and a directory is
        // descended only if it passes the filter.
        for (int index = 0; index < files.length; index++) {
            count += files[index].isDirectory() ? getRecursiveFileCount(files[index], filter) : 1;
        }
        return count;
    }

    //Get a list of files in directory (can filter)
    public static List<File> getRecursiveFileList(@NotNull File parentDirectory, @Nullable FileFilter filter, boolean keepDirs) {
        List<File> results = new ArrayList<File>();
        if (parentDirectory.isDirectory() == false || parentDirectory.exists() == false) {
            return results;
        }
        File[] files = parentDirectory.listFiles(filter);
        // The filter decides which directories are descended into, as well as which entries are
        // kept.
        results.addAll(Arrays.asList(files));
        for (File file : files) {
            if (file.isDirectory()) {
                results.addAll(getRecursiveFileList(file, filter, keepDirs));
            }
        }
        // Directories are removed after the recursion has used them; the loop runs backwards so
        // removing an entry does not shift the ones still to be checked.
        for (int i = results.size() - 1; keepDirs == false && i >= 0; i--) {
            if (results.get(i).isDirectory()) {
                results.remove(i);
            }
        }
        return results;
    }

    //Get a list of files in directory (can filter)
    public static List<String> getRecursiveFileListAsStrings(@NotNull File parentDirectory, @Nullable FileFilter filter, boolean keepDirs) {
        List<String> results = new ArrayList<String>();
        for (File nextFile : getRecursiveFileList(parentDirectory, filter, keepDirs)) {
            results.add(nextFile.getPath());
        }
        return results;
    }


	/**
	 * Finds files in a directory whose names match a case insensitive pattern
     * 
     * @param parentDirectory File parent directory
     * @param pattern String the file name pattern to match
     * @param recurse boolean recurse sub directories
     * @return List<File> array of matched files
     */
	public static List<File> findFiles(File parentDirectory, String pattern, boolean recurse){
		return findFiles(parentDirectory, pattern, true, recurse);
	}


    /**
     * Finds files in a directory given a pattern and a boolean indicating
     * whether or not the files matched should match of not match the pattern
     * 
     * @param parentDirectory File parent directory
     * @param pattern String the file name pattern to match
     * @param matchPattern boolean match or not match pattern
     * @param recurse boolean recurse sub directories
     * @return List<File> array of matched files
     */
	public static List<File> findFiles(File parentDirectory, String pattern, boolean matchPattern, boolean recurse){
		FileListVisitor matchFilesVisitor = new FileListVisitor();
		findFilesHelper(parentDirectory, Pattern.compile(pattern, Pattern.CASE_INSENSITIVE), matchPattern, recurse, matchFilesVisitor);
		return matchFilesVisitor.getMatchedFilesList();		
	}
	
	/**
	 * Finds files in a directory whose names match a case insensitive pattern
     * 
     * @param parentDirectory File parent directory
     * @param pattern String the file name pattern to match
     * @param recurse boolean recurse sub directories
     * @return File array of matched files
	 */
	public static File[] findFileArray(File parentDirectory, String pattern, boolean recurse){
		List<File> matchedList = findFiles(parentDirectory, pattern, recurse);		
		return matchedList.toArray(new File[matchedList.size()]);
	}
	
	/**
	 * Finds files in several directories whose names match a case insensitive pattern
	 * 
	 * @param parentDirectories paths of the directories to search
	 * @param pattern String the file name pattern to match
	 * @param recurse boolean recurse sub directories
	 * @return List<File> of matched files
	 */
	public static List<File> findFiles(String [] parentDirectories, String pattern, boolean recurse){
		FileListVisitor matchFilesVisitor = new FileListVisitor();
		Pattern ptrn = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		for(String parentDirectory : parentDirectories){
			findFilesHelper(new File(parentDirectory), ptrn, true, recurse, matchFilesVisitor);
		}
		
		return matchFilesVisitor.getMatchedFilesList();
	}
	
	private interface FileHelperVisitor{
		public void visit(File visitMe);
	}
	
	private static class FileListVisitor implements FileHelperVisitor{
		private List<File> matchedFilesList = new ArrayList<File>();
		public void visit(File visitMe){
			matchedFilesList.add(visitMe);
		}		
		public List<File> getMatchedFilesList(){
			return matchedFilesList;
		}		
	}

	/**
	 * Passes every file of a directory whose name matches (or does not match) the pattern to the visitor
	 *
	 * @param parentDirectory the directory where the search is made
	 * @param pattern the regex the file names are tested against
	 * @param matchPattern true to visit matching files, false to visit non-matching files
	 * @param recurse recursively look in subfolders
	 * @param visitor receives each selected file
	 */
	private static void findFilesHelper(File parentDirectory, Pattern pattern, boolean matchPattern, boolean recurse, FileHelperVisitor visitor){
		File [] files = parentDirectory.listFiles();
		if(files != null){
			for(File file : files){
				// The pattern must match the whole file name (matches, not find), ignoring case;
				// directories are never visited but are always descended when recurse is set,
				// whatever the pattern.
				if(!file.isDirectory() && pattern.matcher(file.getName()).matches() == matchPattern){
					visitor.visit(file);
				}
			}
			if(recurse){
				for(File subDir : files){
					if(subDir.isDirectory()){
						findFilesHelper(subDir, pattern, matchPattern, recurse, visitor);
					}
				}
			}
		}
	}
	
	private static class FileSizeVisitor implements FileHelperVisitor{
		long sizeInBytes = 0;
		boolean includeDirectoriesInCalc = true;		
		public FileSizeVisitor(boolean includeDirectoriesInCalc) {
			this.includeDirectoriesInCalc = includeDirectoriesInCalc;
		}
		public void visit(File visitMe){
			// findFilesHelper never passes directories, so this check has no effect for the sizes
			// computed in this class.
			if(visitMe.isDirectory() && !includeDirectoriesInCalc){
				return;
			}			
			sizeInBytes += visitMe.length();
		}		
		public long getSizeInBytes() {
			return sizeInBytes;
		}
	}
	
	public static long sizeInBytes(String parentDirectory, String pattern, boolean recurse, boolean includeDirsInCalc){
		FileSizeVisitor sizeVisitor = new FileSizeVisitor(includeDirsInCalc);
		Pattern ptrn = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		findFilesHelper(new File(parentDirectory), ptrn, true, recurse, sizeVisitor);		
		return sizeVisitor.getSizeInBytes();
	}

	public static long sizeInBytes(String[] parentDirectories, String pattern, boolean recurse, boolean includeDirsInCalc){
		FileSizeVisitor sizeVisitor = new FileSizeVisitor(includeDirsInCalc);
		Pattern ptrn = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		for(String parentDirectory : parentDirectories){
			findFilesHelper(new File(parentDirectory), ptrn, true, recurse, sizeVisitor);
		}
		
		return sizeVisitor.getSizeInBytes();
	}
	
	public static String sizeInBytesPretty(String parentDirectory, String pattern, boolean recurse, boolean includeDirsInCalc){
		long size = sizeInBytes(parentDirectory, pattern, recurse, includeDirsInCalc);
		
		// Sizes of exactly 1 MB and below are shown in KB; both branches round down, e.g.
		// 1,500,000 bytes gives "1 MB" and 1,023 bytes gives "0 KB".
		if(size > (1024 * 1024)){
			return Long.toString(size/1024/1024) + " MB";
		}
		else{			
			return Long.toString(size/1024) + " KB";
		}
	}
	
	/**
	 * Closes a closeable, ignoring IO exceptions
	 * @param closable a closeable
	 */
    @Deprecated
    public static void closeQuiet(Closeable closable) {
		if (closable != null) {
			try {
				closable.close();
			} catch (IOException ex) {
				// do nothing
			}
		}
	}
	public static File canonicalize(File parent, String path) {
		File file = new File(parent, path);
		try {
			// If the canonical form cannot be resolved, the plain joined path is returned instead
			// of throwing.
			return file.getCanonicalFile();
		} catch (IOException ex) {
			return file;
		}
	}
}
