/*
 * Base for wizards run over HTTP: one wizard per browser session is kept under WIZARD_KEY, and it
 * records the Next, Previous and Cancel button states that a step page reads back. A subclass
 * handles each request in doAction, and doInit runs initialize, buildTransitions and then starts
 * the step manager, so one of the first two must set stepManager. The wizard is its own WizardUI:
 * changeStep stores the current step and the button setters only change fields. getInstance sets
 * the session's navigation timeout to 0 while a wizard exists, and removeInstance restores it from
 * the operator's preference.
 */
package com.callazo.green.web.wizards;

import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.wizard.Step;
import com.callazo.green.common.wizard.StepManager;
import com.callazo.green.common.wizard.StepOrderAssistant;
import com.callazo.green.common.wizard.WizardUI;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.wizards.clipping.ClippingImportWebWizard;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class WebWizard implements StepOrderAssistant, WizardUI
{
    public static final String WIZARD_KEY = "WEB_WIZARD";

    /**
     * Set by changeStep and cleared to null by close.
     */
    protected Step currentStep = null;

    protected StepManager stepManager;

    /**
     * Request and response of the call in progress; steps forward them to their page, so both must
     * be set before a step is displayed.
     */
    private HttpServletRequest currentRequest;

    private HttpServletResponse currentResponse;

    protected WebBrowserSession wbs;

    /**
     * Package-visible flag; when true, steps skip forwarding to their page.
     */
    boolean isInTestMode;

    // button properties
    protected boolean hidePreviousButton;

    protected boolean hideNextButton;

    protected boolean isPreviousButtonEnabled;

    protected boolean isNextButtonEnabled;

    protected boolean isCancelButtonEnabled;

    /**
     * Text keys for the buttons; the setters fall back to Next and Cancel when given null.
     */
    protected String nextButtonKey;

    protected String cancelButtonKey;

    protected WebWizard(WebBrowserSession wbs)
    {
        this.wbs = wbs;
        // set default button states
        hidePreviousButton = true;
        // Defaults: Previous hidden, Next shown, and all three buttons disabled until a step
        // enables them.
        hideNextButton = false;
        isPreviousButtonEnabled = false;
        isNextButtonEnabled = false;
        isCancelButtonEnabled = false;
        // set default button text
        nextButtonKey = "Next";
        cancelButtonKey = "Cancel";

        isInTestMode = false;
    }

    public StepManager getStepManager()
    {
        return stepManager;
    }

    protected void setStepManager(StepManager stepManager)
    {
        this.stepManager = stepManager;
    }

    public HttpServletRequest getCurrentRequest()
    {
        return currentRequest;
    }

    protected void setCurrentRequest(HttpServletRequest currentRequest)
    {
        this.currentRequest = currentRequest;
    }

    public HttpServletResponse getCurrentResponse()
    {
        return currentResponse;
    }

    protected void setCurrentResponse(HttpServletResponse currentResponse)
    {
        this.currentResponse = currentResponse;
    }

    public WebBrowserSession getWbs()
    {
        return wbs;
    }

    protected final boolean isInTestMode()
    {
        return isInTestMode;
    }

    protected final void setInTestMode(boolean inTestMode)
    {
        isInTestMode = inTestMode;
    }

    protected void doInit()
    {
        // Transitions are built after initialization and the manager starts only once both are
        // done; stepManager must be non-null by then, or start throws a NullPointerException.
        initialize();
        buildTransitions();
        stepManager.start();
    }

    public abstract void doAction(HttpServletRequest servReq, HttpServletResponse servResp)
        throws IOException, ServletException;

    protected abstract void initialize();

    protected abstract void buildTransitions();

    public static WebWizard getInstance(WebBrowserSession wbs)
    {
        // The cast assumes anything stored under WIZARD_KEY is a WebWizard.
        WebWizard wizard = (WebWizard) wbs.get(WIZARD_KEY);
        if (wizard == null)
        {
            // When none is stored, a ClippingImportWebWizard is created and registered; it is the
            // only concrete wizard this method makes.
            wizard = new ClippingImportWebWizard(wbs);
            wbs.put(WIZARD_KEY, wizard);
            wbs.put("com.callazo.pageCount", new Integer(1));
            // This timeout of 0 holds while the wizard lives; removeInstance replaces it with the
            // operator's lvl5_auto_logout preference.
            wbs.setNavigationTimeout(0);
        }
        return wizard;
    }

    public static void removeInstance(WebBrowserSession wbs)
    {
        WebWizard wizard = (WebWizard) wbs.get(WIZARD_KEY);
        if (wizard != null)
        {
            // The wizard is closed and unregistered before the database is used, so a failed
            // preference lookup still leaves it removed.
            wizard.close();
            wbs.remove(WIZARD_KEY);
            wizard = null;
            CoreDataSession cds = null;
            try
            {
                // The data session is opened only to read operator preferences and is closed in
                // finally even on failure; a CoreDatabaseException is reported to the user and the
                // timeout then stays at its previous value.
                cds = CoreDataSession.open(wbs);
                wbs.setNavigationTimeout(wbs.getOperator().getPreferences(cds).getIntValue("lvl5_auto_logout"));
            }
            catch (CoreDatabaseException ce)
            {
                wbs.notifyUserOfError(1, ce);
            }
            finally
            {
                if (cds != null)
                {
                    cds.close();
                }
            }
        }
    }

    public void close()
    {
        // Every reference field is set to null, so the wizard holds no request, response, step,
        // manager or session afterwards.
        currentRequest = null;
        currentResponse = null;
        currentStep = null;
        stepManager = null;
        wbs = null;
    }

    // NO ENTRY FOR THESE METHODS - StepOrder METHODS
    public void setCancelButtonAction(InternationalizedAbstractAction action)
    {
    }

    /**
     * No step ordering is supplied here: there is never a next step, and isFinishStep treats no
     * step as the finish step.
     */
    public Step getNextStep(Step currentStep)
    {
        return null;
    }

    public boolean isFinishStep(Step currentStep)
    {
        return false;
    }

    // WizardUI methods
    public void close(boolean wasCanceled, boolean restartOnExit)
    {
        // Both flags are ignored, so cancelling and finishing close the same way.
        close();
    }

    public void changeStep(Step step)
    {
        currentStep = step;
    }

    public void setNextButtonText(String text, int mnemonic)
    {
        setNextButtonText(text);
    }

    public void setNextButtonText(String text)
    {
        // A null text restores the default key rather than clearing it.
        if (text == null)
        {
            nextButtonKey = "Next";
        }
        else
        {
            nextButtonKey = text;
        }
    }

    public void enableNextButton(boolean enable)
    {
        isNextButtonEnabled = enable;
    }

    public void showPreviousButton(boolean show)
    {
        // Stored inverted, since the field records hidden rather than shown.
        hidePreviousButton = !show;
    }

    public void enablePreviousButton(boolean enable)
    {
        isPreviousButtonEnabled = enable;
    }

    public void setCancelButtonText(String text)
    {
        if (text == null)
        {
            cancelButtonKey = "Cancel";
        }
        else
        {
            cancelButtonKey = text;
        }
    }

    public void enableCancelButton(boolean enable)
    {
        isCancelButtonEnabled = enable;
    }

    public void enableHelpButton(boolean enable)
    {
        // does nothing, intentionally
    }

    public void showHelpButton(boolean show)
    {
        // does nothing, intentionally
    }

    public boolean isHideNextButton()
    {
        return hideNextButton;
    }
    
    public void showNextButton(boolean show)
    {
        hideNextButton = !show;
    }

    public boolean isHidePreviousButton()
    {
        return hidePreviousButton;
    }

    public boolean isPreviousButtonEnabled()
    {
        return isPreviousButtonEnabled;
    }

    public boolean isNextButtonEnabled()
    {
        return isNextButtonEnabled;
    }

    public boolean isCancelButtonEnabled()
    {
        return isCancelButtonEnabled;
    }

    public String getNextButtonKey()
    {
        return nextButtonKey;
    }

    public String getCamcelButtonKey()
    {
        return cancelButtonKey;
    }

    public Step getCurrentStep()
    {
        return currentStep;
    }

    protected boolean closeBrowser()
    {
        // Output is written only while the session is active; an inactive session returns true
        // without writing anything.
        if (wbs.isActive())
        {
            try
            {
                HttpServletResponse resp = getCurrentResponse();
                resp.setContentType("text/html; charset=UTF-8");
                resp.setHeader("Cache-Control", "no-cache");
                // Together with no-cache, an Expires date at the epoch marks the page as already
                // expired, so browsers do not reuse it.
                addExpiration(resp);
                // The UTF8 encoding matches the charset declared in the content type.
                PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF8"));

                stdHeader(out, getWbs());
                // The page's only work is this script, which asks the parent frame's frameManager
                // to handle the close.
                out.println("window.parent.frameManager.handleCloseButton();");
                stdFooter(out);
                out.close();
            }
            catch (IOException ioe)
            {
                // A write failure is reported to the user, and false tells the caller the close
                // page was not delivered.
                getWbs().notifyUserOfError(3000, ioe);
                return false;
            }
        }
        return true;
    }

    private void addExpiration(HttpServletResponse resp)
    {
        // Locale.US keeps day and month names in English whatever the server locale; the zone is
        // the formatter's default one.
        String RFC1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";

        DateFormat rfc1123Format = new SimpleDateFormat(RFC1123_PATTERN, Locale.US);
        resp.setHeader("Expires", rfc1123Format.format(new Date(0)));
    }

    private void stdHeader(PrintWriter out, UserSession us)
    {
        out.println("<HTML>");
        out.println("<BODY>");
        // Routes page script errors to the main frame's DisplayError handler when that handler
        // exists.
        out.println("<SCRIPT LANGUAGE=\"JavaScript\">if (parent.main.DisplayError) { window.onerror=parent.main.DisplayError.defaultUIError; }</SCRIPT>");
        // This SCRIPT element stays open; stdFooter closes it along with BODY and HTML, so the two
        // must bracket any script lines written between them.
        out.println("<SCRIPT LANGUAGE=\"JavaScript\">");
        // Serve time and session id go out as JavaScript comments inside the open script.
        out.println("// Time served is " + new Date());
        out.println("// web browser session id = " + us.getId());
    }

    private void stdFooter(PrintWriter out)
    {
        out.println("</SCRIPT></BODY></HTML>");
    }
}
