/*
 * Answers a click on a logic page by highlighting every label that carries the same text as the
 * label under the point. execute parses the x and y parameters, findLabelAtCoord finds the first
 * label of the session's control program whose extents contain that point, and highlightLabels
 * builds one JavaScript call per matching label. Both helpers walk cpInfo.getLabels() in its
 * iteration order, and all the calls are queued together as one script. Nothing is queued when the
 * session has no control program or no label lies under the point.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.controlprogram.ControlProgramInfo;
import com.callazo.green.web.controlprogram.Label;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.Iterator;

public class HighlightLogic extends AbstractCommand
{
    private static final CJTrace trace = new CJTrace(HighlightLogic.class);

    public void execute()
    {
        try
        {
            // Coordinates may arrive with a fraction, so they are parsed as double and cast, which
            // truncates toward zero: "12.7" becomes 12. A non-numeric value ends in the
            // NumberFormatException handler below.
            int x = (int) Double.parseDouble(request.getParameter("x"));
            int y = (int) Double.parseDouble(request.getParameter("y"));
            ControlProgramInfo cpInfo = ControlProgramInfo.getControlProgramInfoFromSession(webBrowserSession);
            if (cpInfo != null)
            {
                Label label = findLabelAtCoord(x, y, cpInfo);
                if (label != null)
                {
                    String code = highlightLabels(label, cpInfo);
                    jScriptMessageList.addItem(new JscriptSimple(code));
                }
            }
        } catch (NumberFormatException ex)
        {
            if (trace.general)
                trace.error("Unable to parse logic page coordinates.", ex);
        }
    }

    private Label findLabelAtCoord(int x, int y, ControlProgramInfo cpInfo)
    {
        Iterator iterator = cpInfo.getLabels().iterator();
        while (iterator.hasNext())
        {
            Label checkMe = (Label) iterator.next();
            // The first label found wins when extents overlap.
            if (checkMe.getExtents().contains(x, y))
                return checkMe;
        }
        return null;
    }

    private String highlightLabels(Label label, ControlProgramInfo cpInfo)
    {
        StringBuffer code = new StringBuffer();
        Iterator iterator = cpInfo.getLabels().iterator();
        while (iterator.hasNext())
        {
            Label checkMe = (Label) iterator.next();
            // The match is exact and case-sensitive, and the clicked label matches itself, so it
            // is always among the highlights.
            if (label.getText().equals(checkMe.getText()))
            {
                code.append(prefix_window).append("actionWindow.addLabelHighlight(");
                code.append(checkMe.getExtents().x).append(",");
                code.append(checkMe.getExtents().y).append(",");
                code.append(checkMe.getExtents().width).append(",");
                code.append(checkMe.getExtents().height).append(",");
                // A label at (10,20), 30 wide and 8 high, that is an input yields
                // "actionWindow.addLabelHighlight(10,20,30,8,true);".
                code.append(checkMe.isInput()).append(");\n");
            }
        }
        return code.toString();
    }
}
