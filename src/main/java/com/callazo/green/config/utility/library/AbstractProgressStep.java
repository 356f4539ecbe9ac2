package com.callazo.green.config.utility.library;

import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.common.SwingWorker;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.config.utility.wizard.StepInterface;
import com.callazo.green.config.utility.wizard.StepManager;
import com.callazo.green.controller.proxy.LibraryInfo;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * This class implements StepInterface and can be used for any wizard step that needs to display a Progress bar.
 * An example of the use of this class is when a long-time operation needs to be performed during a Wizard step.
 *
 * Any such step that wants to display a Progress Bar should subclass this class and implement the
 * doIt() method. The doIt method performs your task and exits when complete.
 *
 *
 */
public abstract class AbstractProgressStep implements StepInterface, LongOperationInteractionInterface
{
    protected StepManager stepManager      = null;
    protected LibraryInfo libraryContainer = null;
    private JProgressBar  progressBar;

    public AbstractProgressStep(StepManager stepManager, LibraryInfo libraryContainer)
    {
        this.stepManager = stepManager;
        this.libraryContainer = libraryContainer;

        // The maximum starts at 1 so the bar is never zero-wide; addSteps then adds the real count
        // on top of it.
        progressBar = new JProgressBar(0, 1);
        progressBar.setStringPainted(true);
    } // end of ctor()

    public boolean start()
    {
        return true;
    } // end of start()

    public boolean displayed()
    {
        // Going back while doIt runs is blocked.
        stepManager.enablePreviousButton(false);

        if (libraryContainer.getLibraryEntry() == null)
        {
            // Returning false without calling doIt means realEndingOperation never fires, so the
            // wizard does not advance by itself.
            System.out.println("No entry specified");
            return false;
        } // end if

        doIt();
        return true;
    } // end of displayed()

    protected abstract void doIt();

    public boolean finish()
    {
        return true;
    } // end of finish()

    public JPanel getPanel()
    {
        JPanel mainPanel = new JPanel();
        mainPanel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        mainPanel.add(ComponentUtility.getComponentWithHeaderPanel(progressBar, "Progress:"));

        return mainPanel;
    } // end of getPanel()

    public SwingWorker getWorker()
    {
        return null;
    } // end of getWorker()

    public String getHelpID()
    {
        return HelpLinks.HELP_LINK_5.toString();
    } // end of getHelpID()

    public boolean isDynamicStep()
    {
        return true;
    } // end of isDynamicStep()

    public boolean isCancelable()
    {
        return true;
    } // end of isCancelable()

    public boolean cancel()
    {
        return true;
    } // end of cancel()

    public boolean hasCancelled()
    {
        return stepManager.hasCancelled();
    } // end of hasCancelled()

    public void operationHasBeenCanceled()
    {
        stepManager.operationHasBeenCanceled();
    } // end of operationHasBeenCanceled()

    public void addSteps(int i)
    {
        progressBar.setMinimum(0);
        // Steps accumulate across calls. The first call adds to the initial maximum of 1, so a
        // single call with 5 gives a maximum of 6. A total of 0 is forced to 1.
        i = i + progressBar.getMaximum();
        if (i == 0)
        {
            i = 1;
        } // end if

        progressBar.setMaximum(i);
    } // end of addSteps()

    public void stepComplete()
    {
        progressBar.setValue(progressBar.getValue() + 1);
    } // end of stepComplete()

    public void endingOperation()
    {
    } // end of endingOperation()

    public void realEndingOperation()
    {
        progressBar.setValue(progressBar.getMaximum());
        // The step advances only if it is still the current one, so a late completion after the
        // user moved on does not skip a step.
        if (stepManager.getCurrentStep() == this)
        {
            stepManager.goNext();
        } // end if
    } // end of realEndingOperation()
} // end of abstract class AbstractProgressStep
