package com.callazo.green.web.wizards.clipping;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.SwingWorker;
import com.callazo.green.controller.proxy.LibraryInfo;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNodeLockedException;
import com.callazo.green.core.proxy.PasteException;
import com.callazo.green.web.wizards.WebWizard;
import com.callazo.green.web.wizards.WebWizardStep;

import java.text.MessageFormat;

/**
 *  The Import step for the ClippingImport Wizard.
 */
public class ClippingImportStep extends WebWizardStep implements LongOperationInteractionInterface {

    /**
     * the clipping import wizard, kept as a typed copy of the wizard.
     */
    ClippingImportWebWizard clippingWizard;

	/**
	 * Progress counters are read by the progress page while the import worker updates them.
	 */
	private int total_steps = 0;
	private int current_step_number = 0;
    private String status;
    private long startTime = System.currentTimeMillis();

    SwingWorker worker = null;

    /**
     * public constructor
     * @param wiz the overall wizard we want to use.
     */
    public ClippingImportStep(WebWizard wiz) {
        super(wiz);
        clippingWizard = (ClippingImportWebWizard) wizard;
        // Registers this step as the library's progress and cancel callback for long operations.
        clippingWizard.libraryContainer.setFeedback(this);
        titleKey = "Import_Step";
    }

	public int getTotal_steps() {
		return total_steps;
	}

	public int getCurrent_step_number() {
		return current_step_number;
	}

    public long getStartTime() {
        return startTime;
    }

    public long getElapsedTime() {
        return (System.currentTimeMillis() - startTime) / 1000;
    }

	public String getStatus() {
		return status;
	}

    /**
     * {@inheritDoc}
     */
    public boolean start() {
        wizard.getWbs().navigated();

        // On a retry after a lock conflict, the earlier error is cleared so the import runs again
        // instead of skipping ahead.
        if (clippingWizard.isAllowRetry()) {
            clippingWizard.getLibraryContainer().clearError();
        }

        if (clippingWizard.libraryContainer.hasErrorOccurred()) {
            // library found an error, lets show it to the user
            clippingWizard.getStepManager().goNext();   // skip this step
            return true;
        }
        clippingWizard.showPreviousButton(false);
        clippingWizard.showNextButton(false);

        // don't do anything unless the clipping wizard is
        // actually advancing...
        if (!clippingWizard.getStepManager().isGoingForward()) {
            return true;
        }

        total_steps = 0;
        status = "starting";
        startTime = System.currentTimeMillis();

        return true;
    }


    public boolean finish() {
        return true;
    }


    /**
     * Since this page can get refreshed on us, we need to be able
     * to determine whether or not to even do anything.
     * 
     * @return true if we succeeded, false if we should give up.
     */
    public boolean displayed() {
        // The page can be refreshed or reached while going back; only a forward visit without an
        // error counts as an import display.
        if (!wizard.getStepManager().isGoingForward()) {
            return true;   // skip this step
        } else if (clippingWizard.libraryContainer.hasErrorOccurred()) {
            return true;   // skip this step we already have a error
        }

        // call the super and display the wizard
        boolean retVal = super.displayed(); // this request is show the thing

        if (wizard.getCurrentStep() != this) {
            wizard.changeStep(this);
        }

        status = "importing";

        return retVal;
    }

    public boolean previous() {
        return false;
    }

	@Override
	public String getHelpID() {
		return "import_clipping_import";
	}

    public Object getUI() {
        StringBuffer buff = new StringBuffer("/_common/lvl5/wizards/importclipping/importclipping_");
        buff.append("import.jsp?wbs=");
        buff.append(wizard.getWbs().getId());
        buff.append("&pageCount=");
        buff.append(wizard.getWbs().get("com.callazo.pageCount"));
        return buff.toString();
    }

    public void addSteps(int numberOfsteps)
    {
        // Resets progress, and adds the new step count to the current total. A non-positive sum
        // becomes 1 so the progress ratio never divides by zero, e.g. 0 + 0 gives 1.
        current_step_number = 0;
        numberOfsteps += total_steps;
        if (numberOfsteps <= 0)
        {
            total_steps = 1;
            return;
        }
        total_steps = numberOfsteps;
    }

    /**
     * This is how long operations report that they have "ended".
     * No implementation is needed for the web.
     */
    public void endingOperation() {
    }

    /**
     * Nothing is needed here for the web.
     */
    public void operationHasBeenCanceled() {
        // intentionally empty
        // this does nothing so we "never" cancel the step.
    }


    public boolean hasCancelled() {
        return false;
    }

    /**
     * Report that the current step was completed. This increments
     * the current_step_number counter.
     */
    public void stepComplete() {
        current_step_number++;
    }

    /**
     * Actually launch and execute the operation.
     */
    public void launchImport() {
        worker = new SwingWorker(this)
        {
            public Object construct() {
                try
                {
                    // short delay before starting the import
                    Thread.sleep(1000L);
                }
                catch (InterruptedException e1)
                {
                    Thread.currentThread().interrupt();
                    return Boolean.FALSE;
                }

                LibraryInfo libraryContainer = clippingWizard.getLibraryContainer();
                AuditLog log = null;
                try
                {
                    // The session is opened on the worker thread; closeSession in cancel or
                    // cleanup releases it.
                    clippingWizard.setSession(CoreDataSession.open(5));
                    log = AuditLog.beginTransaction(clippingWizard.getWbs().getOperator(), null, "performing import clipping from " + clippingWizard.getClippingFileName());
                    performImport(libraryContainer, log);
                    return Boolean.TRUE;
                }
                catch (CoreNodeLockedException ex)
                {
                    status = "error";
                    final PropertyResource pr = new PropertyResource(wizard.getWbs().getOperator().getUserLocale(), "StaticText");
                    libraryContainer.setError(pr.lookup("Another_user_is_trying"));
                    clippingWizard.setAllowRetry(true);
                    return Boolean.FALSE;
                }
                catch (CJException ex) {
                    status = "error";
                    libraryContainer.setError(ex.getMessage());
                    return Boolean.FALSE;
                }
                catch (CJRuntimeException ex)
                {
                    // If the browser session has gone, cleanup already closed and cancelled, so no
                    // error is recorded.
                    if (neededCleanup()) return Boolean.FALSE;

                    status = "error";
                    libraryContainer.setError(ex.getMessage());
                    return Boolean.FALSE;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();

                    status = "error";
                    libraryContainer.setError(ex.toString());
                    return Boolean.FALSE;
                }
                finally
                {
                    // The audit log is closed on every path; on error the library error is added
                    // as a detail first.
                    if (log != null)
                    {
                        if ("error".equalsIgnoreCase(status))
                        {
                            log.addDetail(libraryContainer.getError());
                            log.flush();
                        }
                        log.close();
                    }
                }
            }

            public void finished()
            {
                neededCleanup();
            }

            private boolean neededCleanup()
            {
                // when the browser session is no longer active, close the
                // session and cancel the wizard; returns true if that was done
                boolean retVal = (clippingWizard != null) && (clippingWizard.getWbs() != null) && (clippingWizard.getWbs().isActive());
                if (!retVal)
                {
                    try
                    {
                        clippingWizard.closeSession();
                        clippingWizard.componentStep.cancel();
                    }
                    catch (NullPointerException e1)
                    {
                        // ignore
                    }
                }
                return !retVal;

            }
        };

        worker.start();
    }

	private void performImport(LibraryInfo libraryContainer, AuditLog log) throws Exception
	{
		// The order is needed: definitions and alarm templates are resolved before field
		// communication stops and the clipping is pasted.
		if (libraryContainer.resolveFileConflicts(clippingWizard.getSession()))
		{
			log.addDetail("reloading updated definitions");
			log.flush();
		}

		try
		{
			if (libraryContainer.resolveEventTemplates(clippingWizard.getSession()))
			{
				log.addDetail("pasted alarm template list");
				log.flush();
			}
		}
		catch (PasteException pe)
		{
			String error = MessageFormat.format("Unable to import selected alarm templates (Reason: {0}).", pe.toString());
			libraryContainer.setError(error);
			log.addDetail(error);
			log.flush();
		}

		log.addDetail("begin paste of clipping");
		log.flush();

		clippingWizard.stopFieldCommunication();

		// Pasted without taking a lock; the surrounding step is relied on to serialise this.
		libraryContainer.applySystemClippingWithoutLock(clippingWizard.getSession());
		status = "finished";
		log.addDetail("paste of clipping finished");
		log.flush();
	}

    /**
     * {@inheritDoc}
     */
    public boolean cancel() {
        if (worker != null) {
            worker.interrupt();
        }

        clippingWizard.closeSession();

        // now cancel the component step
        return clippingWizard.componentStep.cancel();
    }

    /**
     * {@inheritDoc}
     */
    public void close() {
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }

        // Dropping the wizard reference makes a later cancel or cleanup on this step hit null.
        clippingWizard = null;
        super.closeStep();
    }
}
