/*
 * Serves a PNG image that CharacterDisplayHelper generates from the "value" request parameter, for
 * GET and POST alike; the helper writes straight into the response stream, and the servlet closes
 * that stream afterwards.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.web.util.CharacterDisplayHelper;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The CharacterDisplayServlet outputs a PNG image generated from the "value" request parameter.
 */
public class CharacterDisplayServlet extends HttpServlet
{
    public void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException
	{
        final String password = req.getParameter("value");

        CharacterDisplayHelper helper = new CharacterDisplayHelper();
        // The content type is set before the output stream is taken, because headers can no longer
        // change once image bytes are committed.
        res.setContentType("image/png");

		OutputStream outStream = null;
		try {
            outStream = res.getOutputStream();
            helper.generateNewPNG(password, outStream);
		}
		finally
		{
			// Closing in finally means the stream is closed even if generateNewPNG throws; the
			// null check covers getOutputStream itself failing.
			if (outStream != null) outStream.close();
		}
    }

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		doGet(req, resp);
	}
}
