/*
 * Builds JavaScript source text in one buffer, from raw fragments and from calls formed with
 * startMethod, the argument adders and endMethod. Besides the buffer, the only state is the
 * isFirstArg flag: each argument adder writes ", " first unless the flag is set, then clears it.
 * For example startMethod("f"), addArg(1), addQuotedArg("a"), endMethod(true) yields f( 1, "a"
 * );\n.
 */
package com.callazo.green.web.servlets.lvl5.util;

import com.callazo.green.common.CJIO;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.jsp.JspWriter;

public class JscriptSimple implements JscriptMsg
{
    private StringBuffer jscript;
    /**
     * Starts false, so an argument added before any startMethod or beginList is preceded by ", ".
     */
    private boolean isFirstArg = false;


    public JscriptSimple(String string)
    {
        jscript = new StringBuffer(string);
    }

    public JscriptSimple()
    {
        jscript = new StringBuffer();
    }

    public void encodeHtml(PrintWriter out)
    {
        out.println(jscript.toString());
    }

    public void encodeHtml(JspWriter out) throws IOException
    {
        out.println(jscript.toString());
    }

    public String getText()
    {
        return(jscript.toString());
    }
    public boolean hasInsertOrder()
    {
        return(false);      // simple text strings are simply added in order
    }

    public boolean insertBefore(Class clsCompare)
    {
        return(false);      // not used but necessary due to interface for ordered message
    }

    public void add(String args)
    {
        jscript.append(args);
    }

    /**
     * The text is passed through CJIO.js and then wrapped in double quotes; the separator rule is
     * the same as in addArg.
     */
    public void addQuotedArg(String args)
    {
        if (isFirstArg)
            isFirstArg = false;
        else
            jscript.append(", ");

        jscript.append('"');
        jscript.append(CJIO.js(args));
        jscript.append('"');
    }

    public void addQuotedArg(int value)
    {
        addQuotedArg(Integer.toString(value));
    }

    public void addQuotedArg(long value)
    {
        addQuotedArg(Long.toString(value));
    }

    public void addArg(String args)
    {
        if (isFirstArg)
            isFirstArg = false;
        else
            jscript.append(", ");

        jscript.append(args);
    }

    public void addArg(int value)
    {
        addArg(Integer.toString(value));
    }

    public void addArg(long value)
    {
        addArg(Long.toString(value));
    }

    public void addArg(boolean value)
    {
        addArg(value ? "true" : "false");
    }

    /**
     * After an argument this writes ",\n" and sets isFirstArg, so the next argument gets no second
     * comma; if no argument has been added since the flag was set, only the newline is written.
     */
    public void addNewline()
    {
        if (isFirstArg)
        {
            jscript.append('\n');
        }
        else
        {
            jscript.append(",\n");
            isFirstArg = true;
        }
    }

    public void addNewline(String nextPrefix)
    {
        addNewline();
        jscript.append(nextPrefix);
    }

    public void startMethod(String methodName)
    {
        jscript.append(methodName);
        jscript.append("( ");
        isFirstArg = true;
    }

    /**
     * With usesGreenSet the call ends as a statement, " );\n", and the next argument starts fresh.
     * Without it the call ends as " )" and isFirstArg is cleared, so an argument that follows in
     * an enclosing call gets its ", ".
     */
    public void endMethod(boolean usesGreenSet)
    {
        if (usesGreenSet)
            jscript.append(" );\n");
        else
            jscript.append(" )");
        isFirstArg = usesGreenSet;
    }

    public void beginList()
    {
        isFirstArg = true;
    }

    public String toString()
    {
        return(jscript.toString());
    }
}
