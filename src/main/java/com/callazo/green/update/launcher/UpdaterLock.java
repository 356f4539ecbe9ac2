/*
 * Guards an update run with an exclusive operating system lock on a file in the working directory.
 * lockForUpdate creates and opens the file and tries the lock without waiting. If another process
 * holds the lock or opening fails, it logs the error and the JVM exits with status 2.
 * unlockForUpdate then releases the lock, closes the stream and deletes the file.
 */
package com.callazo.green.update.launcher;

import com.callazo.green.update.wrapper.WrapperManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

class UpdaterLock {
	private FileLock lock = null;
	private File file;
	private FileOutputStream fos;
	
	private static final String LOCK_RELEASE_FAIL_MESSAGE = 
		"Failure to release the lock.  This may cause problems with subsequent runs.";
	
    private static final String UPDATE_IN_PROGRESS_MESSAGE = "System is being updated.  " +
            "Please wait until updates are complete before starting new processes.";
 
    private static final String LOCK_ATTEMPT_FAILED_MESSAGE = "Unable to establish a process lock.  Shutting down.";
 
	UpdaterLock(String filename) {
		file = new File(filename);
	}
	
	private void setFileLock() {
        try {
        	if (!file.exists()) {
        		file.createNewFile();
        	}
	    	fos = new FileOutputStream(file);
	    	FileChannel channel = fos.getChannel();
	    	// tryLock returns null instead of blocking when another process already holds a lock
	    	// on this file.
	    	lock = channel.tryLock();
		} catch (IOException e) {
            WrapperManager.getInstance().getMonitoredLauncherWrapper().logError(LOCK_ATTEMPT_FAILED_MESSAGE, e);
            exitOnError();
        }
	}
	
	void lockForUpdate() {
		setFileLock();
        if (lock == null) {
            WrapperManager.getInstance().getMonitoredLauncherWrapper().logError(UPDATE_IN_PROGRESS_MESSAGE);
            exitOnError();
        }
	}
	
	void unlockForUpdate() {
        if (lock != null) {
        	try	{
        		lock.release();
        	}
        	catch (IOException e) {
        		WrapperManager.getInstance().getMonitoredLauncherWrapper().logError(LOCK_RELEASE_FAIL_MESSAGE, e);
        	} finally {
        		closeQuiet(fos);
        		file.delete();
        	}
        }
        else {
        	WrapperManager.getInstance().getMonitoredLauncherWrapper().logError(LOCK_RELEASE_FAIL_MESSAGE);
        }	
	}
	
	void exitOnError() {
        closeQuiet(fos);
        // The stream is closed first, which also releases any lock taken through its channel.
        System.exit(2);
	}
	
    void closeQuiet(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        }
        catch (IOException ignored) {}
    }
}
