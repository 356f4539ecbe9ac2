package com.callazo.addonsupport.logicbuilder;

/**
 * Checked exception an add-on action throws when it cannot complete its work. Control program
 * and logic actions declare it; runAction passes it on to the add-on that started the action.
 */
public class ActionException extends Exception {
    public ActionException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so the add-on sees it along with the message.
     */
    public ActionException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActionException(Throwable cause) {
        super(cause);
    }
}
