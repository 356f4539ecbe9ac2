/*
 * Carries one manual command invocation: the browser session, target node, data session and a
 * script message list that commands append to. It also holds the raw action text, which setAction
 * splits into a command word and an argument string.
 */
package com.callazo.green.web.command;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;

public class ManualCommandContext implements AbstractCommandContext {
    public WebBrowserSession wbs = null;
    public String command = null;
    public String args = null;
    public String id = null;
    public String action = null;
    public CoreNode node = null;
    public CoreDataSession session = null;
    public JscriptMsgList list = null;

    public ManualCommandContext(WebBrowserSession wbs, String id, String action, CoreNode node,
                                CoreDataSession session, JscriptMsgList list) {
        this.wbs = wbs;
        this.id = id;
        this.node = node;
        this.session = session;
        this.list = list;
        setAction(action);
    }

    /**
     * Copies every field, including command and args, directly rather than reparsing action; the
     * session, node and list references are shared with the source context.
     */
    public ManualCommandContext(ManualCommandContext mCtx) {
        wbs = mCtx.wbs;
        command = mCtx.command;
        args = mCtx.args;
        id = mCtx.id;
        action = mCtx.action;
        node = mCtx.node;
        session = mCtx.session;
        list = mCtx.list;
    }

    public final String getCommand() {
        return command;
    }

    public final String getArgs() { return args; }

    public void setAction(String action) {
        this.action = action;

        // Splits at the first space, so "reload -recurse" gives command "reload" and args
        // "-recurse", "rebuild" gives args "", and "go " gives args "". A null action throws
        // NullPointerException here, which also fails the first constructor.
        int pos = action.indexOf(' ');
        command = (pos == -1)? action : action.substring(0, pos);
        if (pos == -1 || pos+1 > action.length()) {
            args = "";
        }
        else {
            args = action.substring(pos+1);
        }
    }
}
