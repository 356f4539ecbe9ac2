/*
 * Dispatches a browser session's AJAX requests for page primitives and returns JavaScript to run
 * in the page, wrapped as CDATA responses. The requests are submits, updates, registrations,
 * parameters, actions and header updates, plus checking, committing or cancelling pending driver
 * changes. process serializes all requests for one registrant on a private mutex and picks a
 * handler by the root element's qualified name. The submit, update and header handlers first
 * rebind the user session and managers from the browser session, then delegate to
 * PrimitiveSubmitHandler or PrimitiveUpdateHandler. Runtime exceptions judged ignorable for
 * deleted nodes or dead sessions give no response instead of an error.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNodeDeletedException;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.ajax.foundation.Registrant;
import com.callazo.green.web.ajax.payload.CdataElementResponse;
import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.commonheader.CommonHeaderManager;
import com.callazo.green.web.commonheader.StatusUpdateManager;
import com.callazo.green.web.coreaccess.ContentSubmitManager;
import com.callazo.green.web.coreaccess.ContentUpdateManager;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.primitive.ActionHandler;
import com.callazo.green.web.coreaccess.primitive.ActionHandlerImpl;
import com.callazo.green.web.coreaccess.primitive.ParameterRequest;
import com.callazo.green.web.coreaccess.primitive.PrimitiveRegistrationHandler;
import com.callazo.green.web.coreaccess.primitive.PrimitiveSubmitHandler;
import com.callazo.green.web.coreaccess.primitive.PrimitiveUpdateHandler;
import com.callazo.green.web.coreaccess.primitive.SessionRequest;
import com.callazo.green.web.coreaccess.primitive.SessionRequestImpl;
import com.callazo.green.web.coreaccess.primitive.SubmitRequest;
import com.callazo.green.web.coreaccess.primitive.UpdateRequest;
import com.callazo.green.web.coreaccess.primitive.XmlPrimitiveParameters;
import com.callazo.green.web.coreaccess.primitive.XmlSubmitRequestImpl;
import com.callazo.green.web.coreaccess.primitive.XmlUpdateRequestImpl;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;

import java.util.ArrayList;
import java.util.List;

public class PrimitiveRegistrant extends Registrant {
    private static final CJTrace trace = new CJTrace(PrimitiveRegistrant.class);

    /**
     * Per-instance lock, so concurrent requests to the same registrant run one at a time while
     * other registrants are not blocked.
     */
    private Object mutex = new Object();
    UserSession us;
    ContentSubmitManager submitManager = null;
    ContentUpdateManager updateManager = null;
    StatusUpdateManager statusManager = null;
    ActionHandler actionHandler = new ActionHandlerImpl();
    PrimitiveRegistrationHandler registrationHandler = new PrimitiveRegistrationHandler();

    /**
     * When null, submits use PrimitiveSubmitHandler's own busy check. The package-private
     * constructor sets it to force a fixed answer.
     */
    private Boolean isBusy = null;

    public PrimitiveRegistrant(WebBrowserSession wbs)
    {
        super(wbs);
        // With a null browser session the managers and user session stay unset until the
        // package-private setupRegistrant overload is called. process reads us.getId() when
        // tracing is verbose, so us must be set before then.
        if (wbs != null) setupRegistrant(wbs);
    }

    PrimitiveRegistrant(WebBrowserSession wbs, Boolean isBusy) {
        this(wbs);
        this.isBusy = isBusy;
    }

    private void setupRegistrant(WebBrowserSession wbs)
    {
        // The session's binder serves as both submit manager and update manager. The header
        // manager is read from the session under COMMON_HEADER_MANAGER and cast to
        // CommonHeaderManager.
        setupRegistrant(wbs, wbs.getBinder(), wbs.getBinder(), (CommonHeaderManager)wbs.get("COMMON_HEADER_MANAGER"));
    }

    /**
     * Package-visible overload that lets a caller supply the user session and all three managers
     * directly, without going through a browser session.
     */
    @SuppressWarnings({"WeakerAccess"})
    void setupRegistrant(UserSession us, ContentSubmitManager submitManager, ContentUpdateManager updateManager, StatusUpdateManager headerManager)
    {
        if(trace.verbose) trace.info("Setting up PrimitiveRegistrant for wbs id=" + us.getId());
        this.us = us;
        this.submitManager = submitManager;
        this.updateManager = updateManager;
        this.statusManager = headerManager;
    }

    /**
     * Sets the handler used to process action requests.
     *
     * @param actionHandler the handler for action requests
     */
    @SuppressWarnings("WeakerAccess")
    public void setActionHandler(ActionHandler actionHandler)
    {
        this.actionHandler = actionHandler;
    }

    /**
     * Sets the handler used for primitive registration and parameter requests.
     * @param registrationHandler Any subclassed version of PrimitiveRegistrationHandler.
     */
    @SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
    public void setRegistrationHandler(PrimitiveRegistrationHandler registrationHandler) {
        this.registrationHandler = registrationHandler;
    }

    /**
     * Implemented Method.  This method takes the supplied payload message and processes it accordingly.
     *
     * @param requestPayload the MessagePayload to process
     * @return a List of response messages
     */
    @Override
    public List<CdataElementResponse> process(MessagePayload requestPayload)
    {
        synchronized (mutex) {
            if(trace.verbose) trace.info("In process() in PrimitiveRegistrant for wbs id=" + us.getId());
            CdataElementResponse jsBlock = null;
            List<CdataElementResponse> messagePayloads = new ArrayList<>();

            String rootName = requestPayload.getContentRoot().getQualifiedName();
            // A null root name returns an empty list, and an unrecognized name throws. A handler
            // that returns null adds nothing, so setting a parameter or an ignored exception
            // yields an empty list.
            if (rootName != null){
                if (rootName.equals("PRIMITIVE_SUBMIT")) {
                    jsBlock = handlePrimitiveSubmit(requestPayload);
                } else if (rootName.equals("PRIMITIVE_UPDATE")) {
                    jsBlock = handlePrimitiveUpdate(requestPayload);
                } else if (rootName.equals("PRIMITIVE_REGISTER")) {
                    jsBlock = handlePrimitiveRegistration(requestPayload);
                } else if (rootName.equals("ACTION_REQUEST")) {
                    jsBlock = handleActionRequest(requestPayload);
                } else if (rootName.equals("HEADER_UPDATE")) {
                    jsBlock = handleHeaderUpdate(requestPayload);
                } else if (rootName.equals("PRIMITIVE_SETPARAM")) {
                    jsBlock = handleSetParameter(requestPayload);
                } else if (rootName.equals("CHECK_CHANGES")) {
                    jsBlock = handleCheckChanges(requestPayload);
                } else if (rootName.equals("COMMIT_CHANGES")) {
                    jsBlock = handleCommitChanges(requestPayload);
                } else if (rootName.equals("CANCEL_CHANGES")) {
                    jsBlock = handleCancelChanges(requestPayload);
                } else {
                    throw new RuntimeException("invalid tag");
                }
                if (jsBlock != null) messagePayloads.add(jsBlock);
            }
            return messagePayloads;
        }
    }

    private CdataElementResponse handleCheckChanges(MessagePayload requestPayload) {
        String response = "";
        // Pending driver changes disable the action button (false). With no pending changes, the
        // button is enabled.
        if(wbs.isDriverChanged()) {
            response = "frameManager.setActionButtonState(false);";
        } else {
            response = "frameManager.setActionButtonState(true);";
        }
        return new CdataElementResponse(response);
    }

    private CdataElementResponse handleCommitChanges(MessagePayload requestPayload) {
        PrimitiveBinder binder = wbs.getBinder();
        // The commit runs before the changed flag is cleared, so if the commit throws, the flag
        // stays set. The returned script re-enables the button, clears the busy state and signals
        // completion.
        binder.getCoreDataSession().commit();
        wbs.clearDriverChanged();
        String response = "frameManager.setActionButtonState(true);\n" +
                    "frameManager.setActBusy(false);\n" +
                    "frameManager.postComplete();";
        return new CdataElementResponse(response);
    }

    private CdataElementResponse handleCancelChanges(MessagePayload requestPayload) {
        // Cancel calls updateBinders instead of committing, then clears the flag. Unlike commit,
        // its script does not call postComplete.
        wbs.updateBinders();
        wbs.clearDriverChanged();
        String response =
                "frameManager.setActionButtonState(true);\n" +
                "frameManager.setActBusy(false);\n";
        return new CdataElementResponse(response);
    }

    private CdataElementResponse handleSetParameter(MessagePayload requestPayload) {
        XmlPrimitiveParameters parameters = new XmlPrimitiveParameters(requestPayload.getContentRoot());
        String primid = parameters.getParameter("primid");
        String param = parameters.getParameter("param");
        // The handler is given the current binder, and no script is returned, so this request
        // produces no response entry.
        registrationHandler.setParameter(wbs.getBinder(), primid, param);
        return null;
    }

    private CdataElementResponse handlePrimitiveSubmit(MessagePayload requestPayload)
    {
        SubmitRequest req;
        PrimitiveSubmitHandler handler;
        if (trace.verbose) trace.info("Handling submit request in PrimitiveRegistrant for wbs id=" + us.getId());
        JscriptMsgList list = new JscriptMsgList();
        req = new XmlSubmitRequestImpl(requestPayload.getContentRoot());
        // With a forced busy value, an anonymous subclass overrides isTooBusyToAcceptChanges to
        // return it by unboxing the field. For example, isBusy = TRUE makes every submit through
        // this registrant report busy.
        if (isBusy == null) {
            handler = new PrimitiveSubmitHandler(req);
        } else {
            handler = new PrimitiveSubmitHandler(req) {
                @Override
                protected boolean isTooBusyToAcceptChanges() {
                    return PrimitiveRegistrant.this.isBusy;
                }
            };
        }
        // Rebinding on each submit keeps the managers tied to the binder the browser session
        // currently holds.
        if (wbs != null) {
            setupRegistrant(wbs);
        }
        // The session is marked as navigated before the values are submitted. The handler writes
        // its result messages into list, which becomes the returned script.
        us.navigated();
        handler.submitValues(submitManager, updateManager, us, list);
        return new CdataElementResponse(list.toString());
    }

    private CdataElementResponse handlePrimitiveUpdate(MessagePayload requestPayload)
    {
        if (trace.verbose) trace.info("Handling update request in PrimitiveRegistrant for wbs id=" + us.getId());
        UpdateRequest req;
        PrimitiveUpdateHandler handler;
        JscriptMsgList list = new JscriptMsgList();
        req = new XmlUpdateRequestImpl(requestPayload.getContentRoot());
        handler = new PrimitiveUpdateHandler(req);
        if (wbs != null) {
            setupRegistrant(wbs);
        }
        try {
            // The update handler supplies its own message list, which replaces the empty one
            // created above.
            list = handler.getUpdates(updateManager, statusManager);
        } catch (CJRuntimeException ex) {
            if (!handleIgnoredRuntimeExceptions(ex)) {
                throw ex;
            }
            else {
                return null;
            }
        }
        return new CdataElementResponse(list.toString());
    }

	private CdataElementResponse handleHeaderUpdate(MessagePayload requestPayload)
	{
		if (trace.verbose) trace.info("Handling header update request in PrimitiveRegistrant for wbs id=" + us.getId());
		UpdateRequest req = new XmlUpdateRequestImpl(requestPayload.getContentRoot());
		PrimitiveUpdateHandler handler = new PrimitiveUpdateHandler(req);
		if (wbs != null) {
			setupRegistrant(wbs);
		}
        try {
			// Same flow as a primitive update, except that only header updates are collected. An
			// ignorable exception yields null and therefore no response.
			JscriptMsgList list = handler.getHeaderUpdates(updateManager, statusManager);
			return new CdataElementResponse(list.toString());
		} catch (CJRuntimeException ex) {
			if (!handleIgnoredRuntimeExceptions(ex)) {
				throw ex;
			}
			else {
				return null;
			}
		}
	}

    private CdataElementResponse handlePrimitiveRegistration(MessagePayload requestPayload)
    {
        try {
            // Logs the browser session's id rather than the user session's, since this path never
            // rebinds us.
            if (trace.verbose) trace.info("Handling registration request in PrimitiveRegistrant for wbs id=" + wbs.getId());
            ParameterRequest req = new XmlPrimitiveParameters(requestPayload.getContentRoot());
            // The location and expression parameters are registered against the current binder,
            // and the handler's script is returned unchanged.
            String script = registrationHandler.registerExpression(req.getParameter("location"), req.getParameter("expression"), wbs.getBinder());
            return new CdataElementResponse(script);
        } catch (CJRuntimeException ex) {
            if (!handleIgnoredRuntimeExceptions(ex)) {
                throw ex;
            }
            else {
                return null;
            }
        }
    }

    /**
     * Returns true when the exception may be swallowed. CoreNodeDeletedException always qualifies.
     * ZombieException qualifies only when a browser session exists and its binder is missing or
     * reports that it is not healthy against the dead session. For example, a zombie whose binder
     * still reports healthy returns false and is rethrown. Every other exception also returns
     * false.
     */
    private boolean handleIgnoredRuntimeExceptions(CJRuntimeException ex) {
        if (ex instanceof CoreNodeDeletedException) {
            if (trace.verbose) trace.info("Handling CoreNodeDeletedException in PrimitiveRegistrant for wbs id=" + us.getId());
            return true;
        } else if (ex instanceof CoreDataSession.ZombieException && wbs != null) {
            PrimitiveBinder pb = wbs.getBinder();
            if (pb == null || !pb.isHealthy(((CoreDataSession.ZombieException) ex).getDeadSession())) {
                return true;
            }
        }
        return false;
    }
    private CdataElementResponse handleActionRequest(MessagePayload requestPayload)
    {
        if (trace.verbose) trace.info("Handling action request in PrimitiveRegistrant for wbs id=" + us.getId());
        SessionRequest req = new SessionRequestImpl(requestPayload.getContentRoot());
        // Restores the default handler if setActionHandler was given null, so every action request
        // has a handler to run.
        if (actionHandler == null) actionHandler = new ActionHandlerImpl();
        // The action handler receives the whole browser session, not the rebound user session or
        // managers.
        JscriptMsgList list = actionHandler.processAction(req, wbs);
        return new CdataElementResponse(list.toString());
    }
}
