package com.callazo.green.addonsupport.web.impl;

import com.callazo.green.addonsupport.AddOnInfoInternal;
import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.web.WebAccess;
import com.callazo.green.webserver.NoSuchWebExtensionException;
import com.callazo.green.webserver.TomcatServer;
import com.callazo.green.webserver.TomcatServerSingleton;
import com.callazo.green.webserver.WebApp;
import com.callazo.green.webserver.WebExtension;

import org.jetbrains.annotations.NotNull;

/**
 * Web access for one add-on, bound to its web extension in the running Tomcat server.
 */
public class WebAccessImpl extends WebAccess {
    private static final String STARTUP_ERROR_ATTR = "com.callazo.green.startup_error";

    @NotNull
    private WebExtension webExtension;

    /**
     * Fails with SystemRuntimeException when the web server is not running or the add-on has no
     * web extension.
     */
    public WebAccessImpl(@NotNull AddOnInfoInternal addOnInfo) {
        TomcatServer tomcatServer = TomcatServerSingleton.get();
        if (tomcatServer == null){
            throw new SystemRuntimeException("Webserver engine not running");
        }
        try {
            webExtension = tomcatServer.getWebExtensionFor(addOnInfo.getExtension());
        } catch (NoSuchWebExtensionException e) {
            throw new SystemRuntimeException("Not called from web extension", e);
        }
    }

    public WebAccessImpl(@NotNull WebExtension webExtension){
        this.webExtension = webExtension;
    }

    @NotNull
    public String getContextPath(){
        return webExtension.getContextPath();
    }

    /**
     * Marks the Startup as failed. <br>
     * Only allowed while the web extension is in state {@link WebApp.State#STARTING};
     * the reason is handed to the web extension as its startup error message.
     *
     * @param failureReason The user facing reason the add-on failed.
     *
     * @throws java.lang.IllegalStateException If this method is called not during the STARTING state
     * @see WebApp#getState()
     */
    public void failStartup(String failureReason) throws IllegalStateException{
        WebApp.State state = webExtension.getState();
        if (state == WebApp.State.STARTING){
            webExtension.setStartupErrorMessage(failureReason);
        } else {
            throw new IllegalStateException("Cannot invoke when add-on is in state " + state);
        }
    }
}
