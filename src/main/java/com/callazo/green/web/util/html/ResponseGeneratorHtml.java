/*
 * Wraps the parent's script output in an HTML page. sendHeader writes the head, a stylesheet link,
 * the body and an opening script tag before the parent header, and sendFooter closes them after
 * the parent footer, so the two must be called as a pair. create sets up the response, includes
 * two JSP fragments ahead of the page, and builds the generator with the request's "seq"
 * parameter.
 */
package com.callazo.green.web.util.html;

import com.callazo.green.web.util.AbstractResponseGenerator;
import com.callazo.green.web.util.lvl5.ResponseGeneratorLvl5;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  Response generator for layout 5 pages wrapped in an HTML page.
 */

public class ResponseGeneratorHtml extends ResponseGeneratorLvl5
{

  public ResponseGeneratorHtml(PrintWriter out, String seq)
  {
    super(out, seq);
  }

  // writes the page header and opens the script block
  public void sendHeader()
  {

    out.println ("<HTML>");
    out.println("<head>");
    out.println("<meta name=\"cjpage\" content=\"ErrorServlet\"/>");
    out.println("<LINK ID=\"ctrlStyles\" REL=STYLESHEET TYPE=\"text/css\" HREF=\"/_common/lvl5/includes/properties_controlstyles_css.jsp\">"); 
    out.println("</head>");
    out.println("<BODY>");


    out.println("<SCRIPT LANGUAGE=\"JavaScript\">");

    // The parent header is written inside the script block, so its output is read as JavaScript.
    super.sendHeader();
  }

  public void sendFooter()
  {
    super.sendFooter();
    out.println("</SCRIPT>");
    out.println ("</BODY></HTML>");
  }


  private static void initializeHttp(HttpServletResponse resp)
  {
    resp.setContentType("text/html; charset=UTF-8");
    resp.setHeader("Cache-Control", "no-cache");
  }

  public static AbstractResponseGenerator create(HttpServletRequest req, HttpServletResponse resp) throws IOException, UnsupportedEncodingException
  {
    // Headers are set before the includes, whose output may already commit the response.
    initializeHttp(resp);

    try {
      // Only ServletException is swallowed; an IOException from either include propagates to the
      // caller.
      req.getRequestDispatcher("/_common/lvl5/includes/first.jsp").include(req, resp);
    } catch (ServletException e) {
      // optional include; failures are ignored
    }

    try {
      req.getRequestDispatcher("/_common/lvl5/skin/css/base_colors.jsp").include(req, resp);
    } catch (ServletException e) {
      // optional include; failures are ignored
    }


    // Null when the request has no "seq" parameter.
    String seq = req.getParameter("seq");

    return new ResponseGeneratorHtml(AbstractResponseGenerator.createWriter(resp), seq);
  }




}
