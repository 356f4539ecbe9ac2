/*
 * Lets a developer or support-enabled session switch show-logic off with the argument off, or on
 * with on, an empty argument or no argument, ignoring case.
 */
package com.callazo.green.web.command;

public class ShowLogic extends AbstractCommand{

    public int execute() throws Exception {
        ManualCommandContext thisContext = (ManualCommandContext) commandContext;

        if(!thisContext.wbs.isDeveloper() && !thisContext.wbs.getIsSupportEnabledFlag()) {
            return FAILURE;
        }

        if ("off".equalsIgnoreCase(thisContext.getArgs())){
            thisContext.wbs.setShowLogic(false);

        } else if ("on".equalsIgnoreCase(thisContext.getArgs()) || "".equalsIgnoreCase(thisContext.getArgs()) || thisContext.getArgs() == null) {
            thisContext.wbs.setShowLogic(true);
        }

        // Any other argument leaves the setting unchanged and still returns SUCCESS.
        return SUCCESS;


    }
}
