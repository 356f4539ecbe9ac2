/*
 * Common base for network I/O status snapshots. The constructor reads the error code, the error
 * text and the seconds to the next refresh from named children of the status node. For inputs it
 * also reads the subscription flag and the seconds to the next subscription. All fields are final,
 * so a status reflects the node only as it was at construction. Subclasses read their own value
 * child and call checkForError before returning it.
 */
package com.callazo.green.addonsupport.access.network;

import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreNode;

import org.jetbrains.annotations.NotNull;

public abstract class NetworkIOStatusBase implements NetworkIOStatus {
    protected static final String RN_PRESENT_VAL = "present_value";
    protected static final String RN_CURRENT_VAL = "current_value";

    private static final String RN_NEXT_REFRESH = "next_refresh";
    private static final String RN_ERROR = "bp_error";
    private static final String RN_ERROR_STRING = "bp_error_string";
    private static final String RN_NEXT_SUBSCRIPTION = "next_subscription";
    private static final String RN_SUBSCRIPTION_ACTIVE = "subscription_active";

    private final NetworkIOAddress address;

    private final int errorCode;
    private final String errorString;
    private final boolean isSubscribedCOV;
    private final int secondsToNextRefresh;
    private final int secondsToNextSubscription;

    protected NetworkIOStatusBase(NetworkIOAddress associatedAddress, CoreNode statusNode, boolean isInput) throws InvalidValueException {
        address = associatedAddress;
        try {
            errorCode = statusNode.getExpectedChild(RN_ERROR).asUnsigned().getValue();
            errorString = statusNode.getExpectedChild(RN_ERROR_STRING).getValueString();
            secondsToNextRefresh = statusNode.getExpectedChild(RN_NEXT_REFRESH).asUnsigned().getValue();

            // Only inputs look up the subscription children; outputs skip them and get false and
            // 0.
            if (isInput) {
                isSubscribedCOV = statusNode.getExpectedChild(RN_SUBSCRIPTION_ACTIVE).asBoolean().getValue();
                secondsToNextSubscription = statusNode.getExpectedChild(RN_NEXT_SUBSCRIPTION).asUnsigned().getValue();
            } else {
                isSubscribedCOV = false;
                secondsToNextSubscription = 0;
            }
        } catch (CJDataValueException e) {
            // Any lookup or conversion failure rejects the whole status, so no partly filled
            // object is ever created.
            throw new InvalidValueException(e);
        }
    }

    protected void checkForError() throws NetworkIOStatusException {
        // Zero means no error. Any other code, for example 5, throws with that code and the stored
        // error string.
        if (errorCode != 0) {
            throw new NetworkIOStatusException(errorCode, errorString);
        }
    }


    public int getSecondsToNextRefresh() {
        return secondsToNextRefresh;
    }

    public boolean isSubscribedCOV() {
        return isSubscribedCOV;
    }

    public int getSecondsToNextSubscription() {
        return secondsToNextSubscription;
    }

    @NotNull
    public NetworkIOAddress getAddress() {
        return address;
    }
}
