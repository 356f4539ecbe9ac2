/*
 * Writes a response through a PrintWriter, collecting content in a JscriptMsgList tagged with the
 * request's seq parameter. sendContent runs header, optional comment, body and footer in that
 * order and then closes the writer, so one generator serves one response.
 */
package com.callazo.green.web.util.lvl5;

import com.callazo.green.web.servlets.lvl5.util.JscriptMsgList;
import com.callazo.green.web.util.AbstractResponseGenerator;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResponseGeneratorLvl5 extends AbstractResponseGenerator
{
    protected String seq = null;
    protected PrintWriter out = null;

    public ResponseGeneratorLvl5(PrintWriter out, String seq)
    {
        this.out = out;
        this.seq = seq;

        // The inherited list gets the seq value, which is null when the request has no seq
        // parameter.
        this.list = new JscriptMsgList(seq);
    }

    public void sendContent(String comment)
    {
        sendHeader();
        if (comment != null)
        {
            out.println(comment);
        }

        sendBody();
        sendFooter();

        // The writer is closed once output is done, so later writes through it are lost.
        out.close();
    }

    public void sendHeader()
    {
    }

    public void sendFooter()
    {
    }

    public void sendBody()
    {
        if (list != null)
        {
            list.write(out);
        }
    }

    public static AbstractResponseGenerator create(HttpServletRequest req, HttpServletResponse resp)
        throws IOException, UnsupportedEncodingException
    {
        String seq = req.getParameter("seq");
        return new ResponseGeneratorLvl5(AbstractResponseGenerator.createWriter(resp), seq);
    }

}
