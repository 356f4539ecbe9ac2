package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsg;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ValidationDetails {
    /**
     * The shared success instance, the only one with both failed and invalid false; it has no
     * message and errorId is -1.
     */
    public static final ValidationDetails VALID = new ValidationDetails();

    /**
     * Every public constructor leaves failed true, so any instance other than VALID reports a
     * failure.
     */
    boolean failed=true;
    boolean invalid=true;
    String message;
    int errorId=-1;
    String[] params;
    List<JscriptMsg> actions=new ArrayList<JscriptMsg>();

    private ValidationDetails() {
        failed=false;
        invalid=false;
    }

    public ValidationDetails(String message, boolean invalid) {
        this(message, invalid, false);
    }

    /**
     * Generates details about a validation failure to be reported back to the UI.
     *
     * @param message a message describing the validation failure
     * @param invalid {@code true} if this is an actual validation failure or
     *                            {@code false} if there was some other problem (control problem, server error, etc)
     * @param clearActionButtons if {@code true} an action to reset the action buttons is added
     */
    public ValidationDetails(String message, boolean invalid, boolean clearActionButtons) {
        // The message is escaped by CJIO.js because it is embedded in a single-quoted JavaScript
        // string.
        JscriptMsg alert = new JscriptSimple("window.parent.alert('"+CJIO.js(message)+"');");
        // Arrays.asList returns a fixed-size list, so callers must not add actions to it.
        this.actions = Arrays.asList(alert);
        this.invalid = invalid;
        if(clearActionButtons) {
            JscriptMsg resetActionState = new JscriptSimple("top.setActionButtonState(true);");
            // The button reset is listed before the alert so the buttons are reset before the
            // blocking alert dialog appears.
            this.actions = Arrays.asList(resetActionState, alert);
        }
    }

    public ValidationDetails(String valueId, String value, String details) {
        // Error 3046 is looked up with parameters in the order valueId, value, details.
        errorId = 3046;
        this.params=new String[]{valueId, value, details};
    }

    public ValidationDetails(int errorId, String[] params) {
        this.errorId=errorId;
        this.params=params;
    }

    /**
     * Generate validation details for multiple failures.
     * @param actions the list of actions to perform
     */
    public ValidationDetails(List<JscriptMsg> actions) {
        this.actions=actions;
    }

    /**
     * Generate validation details for multiple failures.
     * @param actions the list of actions to perform
     * @param errorId the error id to use
     */
    public ValidationDetails(int errorId, String[] params, List<JscriptMsg> actions) {
        this.errorId=errorId;
        this.params=params;
        this.actions=actions;
    }

    public boolean isFailure() {
        return failed;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public boolean hasFailureMessage() {
        // An errorId of 0 or more counts as a message even when message is null.
        return errorId>=0 || message!=null;
    }

    public List<JscriptMsg> getFailureActions(UserSession wbs) {
        return actions;
    }

    public String createFailureMessage(UserSession wbs) {
        // A non-negative errorId takes precedence over the plain message. The lookup key is "e"
        // followed by the id, e.g. errorId 3046 gives "e3046".
        if(errorId>=0) {
            Locale locale = wbs.getOperator().getUserLocale();
            PropertyResource errorResource = new PropertyResource(locale, "MessageLanguageResource");
            if(errorResource.hasKey("e"+errorId)){
                return errorResource.lookup("e"+errorId, params);
            }
            else {
                // An id with no resource entry still yields a visible message rather than null.
                return "Unknown error code "+ errorId;
            }
        }
        else {
            return message;
        }
    }
}
