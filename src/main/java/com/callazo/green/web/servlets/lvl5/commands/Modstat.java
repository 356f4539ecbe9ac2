/*
 * Fetches the module status text for the current tree location and shows it in a browser popup; a
 * failure becomes a message in the same popup instead of an error.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.comm.ModstatRequest;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import org.jetbrains.annotations.NotNull;

public class Modstat extends AbstractCommand
{
    public void execute()
    {
        CoreNode node = webBrowserSession.getCurrentTreeLocation();
        String result = doModstat(node);
        // CJIO.js escapes the text so it can sit inside the double-quoted JavaScript string.
        jScriptMessageList.addItem(new JscriptSimple("top.popup(\"" + CJIO.js(result) + "\")"));
    }

    @NotNull
    private String doModstat(CoreNode node)
    {
        String result;
        try {
            result = new ModstatRequest().handleModstatCommand("", node);
        } catch (Exception e) {
            // Any exception, including a runtime one, is turned into readable text such as "Failed
            // to get Module Status at <node>\n Reason: <message>".
            result = "Failed to get Module Status at " + node + "\n Reason: " + e.getMessage();
        }
        return result;
    }
}
