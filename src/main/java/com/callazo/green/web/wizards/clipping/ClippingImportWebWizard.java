/*
 * Runs the multi-step web wizard that imports a clipping. The constructor tries to take the
 * clipping lock, and doAction turns each request into an init, next, previous, cancel or status
 * action that it hands to the step manager. buildTransitions sets the forward order: browse,
 * upload, location, alarm templates, components, import, post-import, completed. The steps share
 * state through this object: the library info, the location table keyed by clipping root node id,
 * the file name, an optional data session and a post-import filter. close frees the steps in
 * reverse order, releases the session and the lock if it holds it, and restarts field
 * communication only if this wizard stopped it.
 */
package com.callazo.green.web.wizards.clipping;

import com.callazo.green.common.wizard.Step;
import com.callazo.green.common.wizard.StepManager;
import com.callazo.green.controller.proxy.EventTemplateListItem;
import com.callazo.green.controller.proxy.LibraryInfo;
import com.callazo.green.controller.proxy.LocationInfo;
import com.callazo.green.controller.proxy.ZipComponent;
import com.callazo.green.core.comm.FieldComm;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.main.SubsystemManager;
import com.callazo.green.core.proxy.ProxyManager;
import com.callazo.green.core.proxy.ProxyOperationInProgressException;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.wizards.WebWizard;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ClippingImportWebWizard extends WebWizard
{
    public static final String JSP_PATH_BASE = "/_common/lvl5/wizards/importclipping/importclipping_";
    LibraryInfo libraryContainer;

    ClippingBrowseStep browseStep;
    ClippingUploadStep uploadStep;
    ClippingLocationStep locationStep;
    ClippingAlarmTemplateStep alarmTemplateStep;
    ClippingComponentsStep componentStep;
    ClippingImportStep importStep;
    ClippingPostImportStep postImportStep;
    ClippingCompletedStep completedStep;
    /**
     * When true, the next action from the completed step returns once to the import step, and the
     * completed step does not count as the finish step.
     */
    private boolean allowRetry;

    public enum Actions
    {
        INIT,
        NEXT,
        PREV,
        CANCEL,
        STATUS
    }

    private String clippingFileName = "";

    
    // key is unique id for each clipping root node
    Hashtable<String, LocationInfo> locationsToServe;
    /**
     * Stays at -1 until setPostImportFilter is called.
     */
    int postImportFilter = -1;
    
    private Hashtable<Step, Step> nextHash;

    private CoreDataSession session = null;

    /**
     * These two flags record what this instance changed, so close undoes only that.
     */
    boolean clippingLockedByMe;
    boolean fieldCommunicationsStoppedByMe;

    /**
     * If another proxy operation holds the lock, the wizard is still built but clippingLockedByMe
     * stays false, and close will not unlock.
     */
    public ClippingImportWebWizard(WebBrowserSession wbs) {
        super(wbs);
        libraryContainer = new LibraryInfo(wbs.getOperator().getUserLocale());
        allowRetry = false;
        try {
            ProxyManager.lockClippings();
            clippingLockedByMe = true;
        } catch (ProxyOperationInProgressException e) {
            clippingLockedByMe = false;
        }
    }

    public boolean isClippingLockedByMe() {
        return clippingLockedByMe;
    }

    /**
     * Restarts the subsystem only if this wizard stopped it and it is not already running; the
     * flag is cleared only when a start actually happens.
     */
    private void startFieldCommunication() {
        if (fieldCommunicationsStoppedByMe) {
            SubsystemManager subsystemManager = CoreApp.getSubsystemManager();
            if (!subsystemManager.isSubsystemRunning(FieldComm.class)) {
                subsystemManager.startSubsystem(FieldComm.class);
                fieldCommunicationsStoppedByMe = false;
            }
        }
    }

    /**
     * Acts only for a clipping with trends and only while the subsystem runs; setting the flag is
     * what lets close restart it later.
     */
    public void stopFieldCommunication()
    {
        if (libraryContainer.isClippingWithTrends()) {
            SubsystemManager subsystemManager = CoreApp.getSubsystemManager();
            if (subsystemManager.isSubsystemRunning(FieldComm.class)) {
                subsystemManager.stopSubsystem(FieldComm.class);
                fieldCommunicationsStoppedByMe = true;
            }
        }
    }

    public LibraryInfo getLibraryContainer() {
        return libraryContainer;
    }

    public String getClippingFileName() {
        return clippingFileName;
    }

    public void setClippingFileName(String clippingFileName) {
        this.clippingFileName = clippingFileName;
    }

    public CoreDataSession getSession() {
        return session;
    }
    
    public void setSession(CoreDataSession session) {
        this.session = session;
    }
    
    /**
     * Setting the field to null makes a second call do nothing.
     */
    public void closeSession() {
        if (session != null) {
            session.close();
            session = null;
        }
    }

    public int getPostImportFilter() {
        return postImportFilter;
    }

    public void setPostImportFilter(int postImportFilter) {
        this.postImportFilter = postImportFilter;
    }

    public Hashtable<String, LocationInfo> getLocationsToServe() {
        return  locationsToServe;
    }

    /**
     * These three delegate to step objects that initialize creates and close sets to null, so a
     * call outside that window throws NullPointerException.
     */
    public List<EventTemplateListItem> getEventTemplatesList() {
        return alarmTemplateStep.getList();
    }

    public List<ZipComponent> getComponentsList() {
        return componentStep.getList();
    }

    public String getCompletionMessage() {
        return completedStep.getMessage();
    }

    final boolean isInUnitTest() {
        return isInTestMode();
    }

    final void setInUnitTest(boolean flag) {
        setInTestMode(flag);
    }

    boolean closeWindow() {
        return super.closeBrowser();
    }
    
    
    @Override
    public void doAction(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ServletException
    {
        // The request must be stored first, because getAction reads its parameter from the current
        // request.
        setCurrentRequest(req);
        setCurrentResponse(resp);
        // if this is a command to start, can just get to first step

        Actions action = getAction();

        if(Actions.INIT == action)
        {
            doInit();
        }
        else if(Actions.NEXT == action)
        {
            stepManager.goNext();
        }
        else if(Actions.PREV == action)
        {
            stepManager.goPrevious();
        }
        else if(Actions.CANCEL == action)
        {
            stepManager.goCancel();
        }
        else if(Actions.STATUS == action)
        {
            // Status shows the current step again without moving to another step.
            currentStep.displayed();
        }
    }

    /**
     * With no action parameter, the first request (no step manager yet) becomes INIT and later
     * ones become NEXT. An unknown value records "invalid action" on the library info and then
     * falls back in the same way.
     */
    private Actions getAction() {

        Actions newAction = null;

        // determine action to perform for this submittal
        String param = getCurrentRequest().getParameter("action");
        if (param == null) {
            if (stepManager == null)
                param = "init";
            else
                param = "next";
        }

        if ("next".equalsIgnoreCase(param))
            newAction = Actions.NEXT;
        else if ("prev".equalsIgnoreCase(param))
            newAction = Actions.PREV;
        else if ("init".equalsIgnoreCase(param))
            newAction = Actions.INIT;
        else if ("cancel".equalsIgnoreCase(param))
            newAction = Actions.CANCEL;
        else if ("status".equalsIgnoreCase(param))
            newAction = Actions.STATUS;
        else {
            // if got a garbage value, see if we are initializing or not
            libraryContainer.setError("invalid action");
            if (stepManager == null)
                newAction = Actions.INIT;
            else
                newAction = Actions.NEXT;
        }

        return newAction;
    }

    /**
     * The step manager and every step must exist before browseStep can become the current step.
     */
    @Override
    final protected void initialize() {
        createStepManager();
        initializeMembers();

        currentStep = browseStep;
        setupButtons();
    }

    private void createStepManager() {
        stepManager = new StepManager(this, null);
        stepManager.setWizardUI(this);
    }

    private void initializeMembers() {
        browseStep = new ClippingBrowseStep(this);
        uploadStep = new ClippingUploadStep(this);
        locationStep = new ClippingLocationStep(this);
        alarmTemplateStep = new ClippingAlarmTemplateStep(this);
        componentStep = new ClippingComponentsStep(this);
        importStep = new ClippingImportStep(this);
        postImportStep = new ClippingPostImportStep(this);
        completedStep = new ClippingCompletedStep(this);
      
        locationsToServe = new Hashtable<String,LocationInfo>();
    }

    private void setupButtons() {
        enableNextButton(true);
        enablePreviousButton(true);
        enableCancelButton(true);
    }

    /**
     * This reads the step fields, so it must run after initializeMembers. completedStep has no
     * entry, so a lookup for it returns null.
     */
    @Override
    final protected void buildTransitions() {
        nextHash = new Hashtable<Step, Step>();
        nextHash.put(browseStep, uploadStep);
        nextHash.put(uploadStep, locationStep);
        nextHash.put(locationStep, alarmTemplateStep);
        nextHash.put(alarmTemplateStep, componentStep);
        nextHash.put(componentStep, importStep);
        nextHash.put(importStep, postImportStep);
        nextHash.put(postImportStep, completedStep);
    }


    /**
     * The import is launched only while the import step reports the status "importing", compared
     * without regard to case.
     */
    public void startImport() {
        if ("importing".equalsIgnoreCase(importStep.getStatus()))
            importStep.launchImport();
    }


    /**
     * Each step is closed and set to null only if it is present, so a repeated close is harmless.
     * The lock is released before field communication restarts, and the superclass close runs
     * last.
     */
    @Override
    public void close() {

        if (completedStep != null) {
            completedStep.close();
            completedStep = null;
        }
        if (postImportStep != null) {
            postImportStep.close();
            postImportStep = null;
        }
        if (importStep != null) {
            importStep.close();
            importStep = null;
        }
        if (componentStep != null) {
            componentStep.close();
            componentStep = null;
        }
        if (alarmTemplateStep != null) {
            alarmTemplateStep.close();
            alarmTemplateStep = null;
        }
        if (locationStep != null) {
            locationStep.close();
            locationStep = null;
        }
        if (uploadStep != null) {
            uploadStep.close();
            uploadStep = null;
        }
        if (browseStep != null) {
            browseStep.close();
            browseStep = null;
        }

        nextHash = null;

        locationsToServe = null;

        if (session != null) {
            session.close();
            session = null;
        }

        clippingFileName = null;

        libraryContainer = null;

        if (isClippingLockedByMe()) {
            ProxyManager.unlockClippings();
            clippingLockedByMe = false;
        }
        startFieldCommunication();
        
        super.close();
    }


    /**
     * A null step starts the wizard at browseStep. From completedStep with retry allowed, the flag
     * is cleared and importStep is returned, so each setAllowRetry(true) grants exactly one
     * repeat. Otherwise the transition table decides.
     */
    @Override
    public Step getNextStep(Step thisStep)
    {
        Step nextStep;

        if (thisStep == null)
            nextStep = browseStep;
        else if (thisStep == completedStep && isAllowRetry()) {
            // if user went back from completed for some reason and chooses next a 2nd time, want to allow them
            // to repeat the import
            setAllowRetry(false);
            nextStep = importStep;
        }
        else
            nextStep = nextHash.get(thisStep);

        return(nextStep);
    }

    /**
     * While a retry is pending, completedStep is not treated as the end.
     */
    @Override
    public boolean isFinishStep(Step thisStep)
    {
        return(   (thisStep == completedStep) && !isAllowRetry()   );
    }

    public boolean isAllowRetry() {
        return allowRetry;
    }

    public void setAllowRetry(boolean allowRetry) {
        this.allowRetry = allowRetry;
    }
}
