package com.callazo.green.common.foundation;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;

import java.io.File;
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

        public String toString()
        {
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
        collectFiles(Arrays.asList(files), toProcess);
        uiInteraction.fileCount(toProcess.size());

        for (int index = 0; index < toProcess.size(); index++)
        {
            File file = toProcess.get(index);
            uiInteraction.reportProgress(file, index * 100 / toProcess.size());
            currentFileInfo = null;
            try
            {
                processSingleFile(file);
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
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
                File[] children = file.listFiles();
                if (children != null)
                {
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
