package com.callazo.green.config.utility.library.exporting;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.config.utility.library.AbstractProgressStep;
import com.callazo.green.config.utility.library.LibraryEntryOverlord;
import com.callazo.green.config.utility.wizard.StepManager;
import com.callazo.green.controller.proxy.LibraryInfo;

/**
 * A step for showing the user the progress of exporting a node to
 * a library.
 */
public class ExportProgressStep extends AbstractProgressStep {
    private LibraryEntryOverlord overlord;
    public ExportProgressStep(StepManager stepManager, LibraryEntryOverlord overlord, LibraryInfo libraryContainer)
    {
        super(stepManager, libraryContainer);
        // The overlord reports export progress back through this step, so it must be registered
        // before doIt starts the worker.
        this.overlord = overlord;
        overlord.setFeedback(this);
    }

    /**
     * Kicks up the thread which will perform the export.
     */
    protected void doIt() {
        // if there's no entry, we can't help...
        if(libraryContainer.getLibraryEntry() == null)
            return;

        SwingWorker worker = new SwingWorker(this) {
            public Object construct() {
                // Runs off the event thread; the Boolean result is never read here, since finished
                // always ends the step the same way.
                if(overlord.exportToLibrary(libraryContainer))
                    return Boolean.TRUE;
                else
                    return Boolean.FALSE;
            }

            public void finished() {
                // Called on completion whether the export succeeded or failed.
                realEndingOperation();
            }
        };

        worker.start();
    }

    /**
     * Notes that this operation has been cancelled, then calls super...
     */
    public boolean cancel()
    {
        // Marks the shared library info before the base cancel runs, so later steps can see the
        // export was cancelled.
        libraryContainer.setWasCanceled();
        return super.cancel();
    }

    
}
