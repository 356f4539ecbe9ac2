package com.callazo.green.common.foundation;

import com.callazo.green.builderutils.foundation.serialize.DataIOUtility;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.OverridingDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataOutputter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs one operation over many files: the given files, and the files inside given directories,
 * that the subclass accepts. Each file ends up successful, not processed or failed, as marked by
 * the subclass; the UIInteraction is told the progress and, at the end, the three lists.
 */
public abstract class BatchFileProcessor
{
    /**
     * How processing a file ended.
     */
    public static enum Result
    {
        Success, NotProcessed, Failure
    }

    /**
     * One processed file, its result and the optional text that explains it.
     */
    public static class ProccessedFileInfo
    {
        private final File file;
        private final String optionalInfo;
        private final Result result;

        public ProccessedFileInfo(File file, String optionalInfo, Result result)
        {
            this.file = file;
            this.optionalInfo = optionalInfo;
            this.result = result;
        }

        public File getFile()
        {
            return file;
        }

        public String getOptionalInfo()
        {
            return optionalInfo;
        }

        public Result getResult()
        {
            return result;
        }

        /**
         * @return the file, its result and the optional information, for reports
         */
        public String getFullText()
        {
            // Example: "a/b.dat (Failure): bad header"; without info, "a/b.dat (Success)".
            return file.getPath() + " (" + result + ")" + (optionalInfo == null || optionalInfo.length() == 0 ? "" : ": " + optionalInfo);
        }

        public String toString()
        {
            // Leaves out the result, e.g. "a/b.dat bad header".
            return optionalInfo == null || optionalInfo.length() == 0 ? file.getPath() : file.getPath() + " " + optionalInfo;
        }
    }

    /**
     * Receives the progress of a batch run; called on the thread that runs start.
     */
    public static interface UIInteraction
    {
        public void starting();

        public void fileCount(int fileCount);

        public void reportProgress(File currentlyProcessingFile, int percentageCompleteInt);

        public void processingFileComplete(File processedFile, String optionalInfo, Result result);

        public void complete(List<ProccessedFileInfo> successfullyProcessedFiles, List<ProccessedFileInfo> notProcessedFiles, List<ProccessedFileInfo> errors);
    }

    private final UIInteraction uiInteraction;
    /**
     * Replaced, not cleared, at each start, so lists handed to complete by an earlier run keep
     * their contents.
     */
    private List<ProccessedFileInfo> successfullyProcessedFiles = new ArrayList<ProccessedFileInfo>();
    private List<ProccessedFileInfo> notProcessedFiles = new ArrayList<ProccessedFileInfo>();
    private List<ProccessedFileInfo> errors = new ArrayList<ProccessedFileInfo>();
    private ProccessedFileInfo currentFileInfo;

    public BatchFileProcessor(UIInteraction uiInteraction)
    {
        this.uiInteraction = uiInteraction;
    }

    public UIInteraction getUIInteraction()
    {
        return uiInteraction;
    }

    /**
     * @return whether the file is one this processor works on
     */
    protected abstract boolean isPotentiallyProcessedFile(File file);

    /**
     * Processes one file; must mark it with markAsSuccessful, markAsNotProcessed or markAsFailure.
     * A file left unmarked counts as not processed.
     */
    protected abstract void processSingleFile(File file);

    protected abstract void processFileAsDataInputter(File file, DataInputter dataInputter);

    /**
     * Whether a copy of each file is kept (backupOriginal) before writeOutFile replaces it.
     */
    protected boolean backup = true;

    protected void turnBackupOff()
    {
        backup = false;
    }

    /**
     * Replaces the file by the entries of the inputter, written as a signed archive. The archive is
     * written beside the file first, so a failed write leaves the file as it was and throws an
     * unchecked exception, which start() records as the file's failure.
     */
    protected void writeOutFile(File originalFile, OverridingDataInputter overridingDataInputter)
    {
        try
        {
            // RuntimeExceptions pass unchanged and checked ones are wrapped below, so either kind
            // reaches the RuntimeException catch in start.
            writeOutFileChecked(originalFile, overridingDataInputter);
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot write " + originalFile + ": " + e.getMessage(), e);
        }
    }

    private void writeOutFileChecked(File originalFile, OverridingDataInputter overridingDataInputter) throws Exception
    {
        // getAbsoluteFile gives a bare name such as "a.dat" a parent directory; for the relative
        // File the parent would be null.
        File directory = originalFile.getAbsoluteFile().getParentFile();
        // Made in the file's own directory so the final move stays on the same file system as the
        // file it replaces.
        File temporary = File.createTempFile(originalFile.getName(), ".tmp", directory);
        try
        {
            // Both streams are closed, finishing the archive, before anything is moved; a failed
            // write skips the backup and the move.
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(temporary));
                 SecureSignedZipStreamDataOutputter dataOutputter = new SecureSignedZipStreamDataOutputter(zipOutputStream))
            {
                DataIOUtility.writeOut(overridingDataInputter, dataOutputter);
            }
            // The backup is taken only after the new archive is complete; if backupOriginal
            // throws, the original is not replaced.
            if (backup)
            {
                backupOriginal(originalFile);
            }
            Files.move(temporary.toPath(), originalFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        finally
        {
            // After a successful move the temporary file is gone; on any failure it is deleted
            // here, and a failed delete is ignored.
            if (temporary.exists())
            {
                temporary.delete();
            }
        }
    }

    /**
     * Hook for subclasses that keep a copy of a file before changing it. Does nothing here.
     */
    protected void backupOriginal(File originalFile)
    {
    }

    /**
     * Hook for subclasses that put back the copy made by backupOriginal. Does nothing here.
     */
    protected void restoreFromBackup(File originalFile)
    {
    }

    /**
     * Processes the files, and the accepted files found in the directories (searched
     * recursively), in order. Runs on the calling thread. An exception thrown while processing a
     * file marks that file failed and the run goes on.
     */
    public void start(File[] files)
    {
        successfullyProcessedFiles = new ArrayList<ProccessedFileInfo>();
        notProcessedFiles = new ArrayList<ProccessedFileInfo>();
        errors = new ArrayList<ProccessedFileInfo>();
        uiInteraction.starting();

        List<File> toProcess = new ArrayList<File>();
        // Directories are never offered to isPotentiallyProcessedFile; files it rejects are
        // skipped and appear in none of the three lists.
        collectFiles(Arrays.asList(files), toProcess);
        uiInteraction.fileCount(toProcess.size());

        for (int index = 0; index < toProcess.size(); index++)
        {
            File file = toProcess.get(index);
            // Reported before each file: with 4 files this gives 0, 25, 50 and 75, then 100 after
            // the loop. An empty run reports only 100.
            uiInteraction.reportProgress(file, index * 100 / toProcess.size());
            // Cleared so a mark left by the previous file is not counted for this one.
            currentFileInfo = null;
            try
            {
                processSingleFile(file);
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
                // Replaces any earlier success mark of this file; the message may be null, and the
                // report texts then omit it.
                markAsFailure(file, e.getMessage());
            }
            ProccessedFileInfo info = currentFileInfo != null ? currentFileInfo : new ProccessedFileInfo(file, null, Result.NotProcessed);
            listFor(info.getResult()).add(info);
            uiInteraction.processingFileComplete(file, info.getOptionalInfo(), info.getResult());
        }
        uiInteraction.reportProgress(null, 100);
        uiInteraction.complete(successfullyProcessedFiles, notProcessedFiles, errors);
    }

    private void collectFiles(List<File> files, List<File> toProcess)
    {
        for (File file : files)
        {
            if (file.isDirectory())
            {
                // listFiles gives null on an I/O error, and the directory is then skipped without
                // notice.
                File[] children = file.listFiles();
                if (children != null)
                {
                    // Sorted by path name so the order does not depend on the order listFiles
                    // returns.
                    Arrays.sort(children);
                    collectFiles(Arrays.asList(children), toProcess);
                }
            }
            else if (isPotentiallyProcessedFile(file))
            {
                toProcess.add(file);
            }
        }
    }

    private List<ProccessedFileInfo> listFor(Result result)
    {
        switch (result)
        {
            case Success:
                return successfullyProcessedFiles;
            case Failure:
                return errors;
            default:
                return notProcessedFiles;
        }
    }

    /**
     * Marks the file being processed. A later mark replaces an earlier one, except that a failure
     * is kept.
     */
    private void mark(File file, String optionalInfo, Result result)
    {
        // Example: success then failure gives failure; failure then success stays failure; a
        // second failure replaces the first.
        if (currentFileInfo != null && currentFileInfo.getResult() == Result.Failure && result != Result.Failure)
        {
            return;
        }
        currentFileInfo = new ProccessedFileInfo(file, optionalInfo, result);
    }

    protected void markAsSuccessful(File file)
    {
        markAsSuccessful(file, null);
    }

    protected void markAsSuccessful(File file, String optionalInfo)
    {
        mark(file, optionalInfo, Result.Success);
    }

    protected void markAsNotProcessed(File file, String optionalInfo)
    {
        mark(file, optionalInfo, Result.NotProcessed);
    }

    protected void markAsFailure(File file, String optionalInfo)
    {
        mark(file, optionalInfo, Result.Failure);
    }

    public List<ProccessedFileInfo> getSuccessfullyProcessedFiles()
    {
        return successfullyProcessedFiles;
    }

    public List<ProccessedFileInfo> getNotProcessedFiles()
    {
        return notProcessedFiles;
    }

    public List<ProccessedFileInfo> getErrors()
    {
        return errors;
    }
}
