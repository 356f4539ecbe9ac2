package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.util.ReportsLogoUtility;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Handles the report logo requests. The "method" request parameter selects
 * deleting the logo, getting the logo as JSON, or (for any other value)
 * uploading a new logo.
 */
public class ReportsLogoServlet extends ServletBase 
{
	private static final CJTrace trace = new CJTrace(ReportsLogoServlet.class);
	
	public static final String DELETE_LOGO = "deleteReportLogo";
	
	public static final String GET_LOGO = "getLogo";
	
	public static final String REQ_TYPE = "method";
	
	
	
	public void doGet(HttpServletRequest req, HttpServletResponse resp) 
	throws ServletException, IOException 
	{
		
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) 
		throws ServletException, IOException 
	{
		try 
		{
			ReportsLogoUtility reportsLogoUtility = new ReportsLogoUtility();
			
			String method = req.getParameter(REQ_TYPE);
			if (method == null) method = "";
			
			// A missing or unrecognised "method" parameter uploads a logo.
			if (method.equalsIgnoreCase(DELETE_LOGO))
			{
				reportsLogoUtility.deleteReportsLogo();
			}
			else if(method.equalsIgnoreCase(GET_LOGO))
			{
				JSONObject fileObject = reportsLogoUtility.getReportsLogo();
				resp.setContentType("application/json");			
				
				resp.getWriter().write(fileObject.toString());
			}
			else
			{
				reportsLogoUtility.uploadReportsLogo(req,resp);
			}
			
		} 
		catch (Exception e) 
		{
			// Errors are logged and the client gets an error status.
			trace.error("Error in uploading in logo/deleting logo /get logo: " + e);
			if (!resp.isCommitted())
			{
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
		
	}


}
