package com.callazo.green.web.servlets.lvl5.util;

import com.callazo.green.web.util.AbstractContentList;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

/**
 * Represents a list of JscriptMsg (JacScript messages)...  the list will be processed in order and
 * any JscriptMsg which implements the JscriptMsg.insertBefore method will be inserted in an appropriate
 * location within the list.
 *
 */
public class JscriptMsgList implements AbstractContentList
{
    private String seq;
    /**
     * Holds JscriptMsg items in output order; insertion position is decided in addItem.
     */
    private Vector items;

    /**
     * Allocates an empty list which will return the specified sequence
     * @param seq sequence number to return
     */
    public JscriptMsgList(String seq)
    {
        items = new Vector();
        this.seq = seq;
    }

    /**
     * Constructor with empty sequence
     */
    public JscriptMsgList() {
       this("");
    }

    /**
     * Return the sequence
     */
    public String getSequence() {
       return seq;
    }

    /**
     * Add elements to the list
     * @param obj should be a subclass of JscriptMsg
     */
    public void addItem(Object obj)
    {
        // Anything that is not a JscriptMsg fails here with a ClassCastException.
        JscriptMsg item = (JscriptMsg) obj;
        if (item.hasInsertOrder())
        {
            for (int i=0; i < items.size(); i++)
            {
                // Placed before the first existing item whose class it asks to precede; otherwise
                // appended.
                if (item.insertBefore(items.elementAt(i).getClass()))
                {
                    items.insertElementAt(item, i);
                    // Cleared so the append below is skipped after an insertion.
                    item = null;
                    break;
                }
            }
        }
        if (item != null) {
            items.addElement(item);
        }
    }

    /**
     * Write the list using a PrintWriter
     * Write each JacScript message out in sequence
     */
    public void write(PrintWriter out)
    {
        for (Enumeration en=items.elements(); en.hasMoreElements(); )
        {
            JscriptMsg j = (JscriptMsg) en.nextElement();
            j.encodeHtml(out);
        }
    }

    /**
     * Write the list using a JspWriter
     * Write each JacScript message out in sequence
     */
    public void jspWrite(JspWriter out)
    {
        for (Enumeration en = items.elements(); en.hasMoreElements(); ) {
            JscriptMsg j = (JscriptMsg) en.nextElement();
            try {
                j.encodeHtml(out);
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Write the list to a buffer
     * Write each JavaScript message one line at a time (in case of insertBefore)
     */
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        for (Enumeration en=items.elements(); en.hasMoreElements(); )
        {
            JscriptMsg j = (JscriptMsg) en.nextElement();
            // Only JscriptSimple messages have text; other kinds are left out of this string.
            if (j instanceof JscriptSimple)
            {
                JscriptSimple simple = (JscriptSimple) j;
                buff.append(simple.getText());
                buff.append('\n');
            }
        }
        return buff.toString();
    }
}
