/*
 * Handles POST requests for signature (PFX) files by dispatching on the case-insensitive "method"
 * parameter to DigitalSignatureUtility: delete, report whether a file exists, validate
 * certificates, or upload for any other value. Each branch catches every exception and only logs a
 * fixed message, so the client gets no error from these branches.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.util.DigitalSignatureUtility;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DigitalSignatureServlet extends ServletBase
{
	private static final CJTrace trace = new CJTrace(DigitalSignatureServlet.class);

	private static final String DELETE_SIGN ="deleteSign";
	private static final String GET_SIGN = "getPfxFile";
	private static final String VALIDATE_SIGN = "validateSign";

	/**
	 * Name of the request parameter whose value selects the operation.
	 */
	private static final String  REQ_TYPE  = "method";

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{

	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		DigitalSignatureUtility digitalSignatureUtility = new DigitalSignatureUtility();
		String method = req.getParameter(REQ_TYPE);
		// A missing parameter becomes empty, which matches none of the names and so falls through
		// to the upload branch.
		if (method == null) method = "";
		if (method.equalsIgnoreCase(DELETE_SIGN)) {
			try {
				digitalSignatureUtility.deleteSignatureFile(req);
			} catch (Exception e) {
				trace.error("Error in deleting PFX file");
			}
		}
		else if (method.equalsIgnoreCase(GET_SIGN)) {
			try {
				// Uses the static doesFileExists, which returns a JSON object; the response
				// carries it as JSON without its filePath entry.
				JSONObject fileExist = DigitalSignatureUtility.doesFileExists(req);
				fileExist.remove("filePath");  // do not send the file path to the client
				resp.setContentType("application/json");
				resp.getWriter().write(fileExist.toString());
			} catch (Exception e) {
				trace.error("Error in getting PFX file");
			}
		}
		else if(method.equalsIgnoreCase(VALIDATE_SIGN))
		{
			// The writer is taken before the try, so a failure in getWriter is not caught by this
			// branch; the JSON array from validateCertificates is written and then the writer is
			// closed.
			PrintWriter pw = resp.getWriter();
			try {
				String digitalSignaturePassword = req.getParameter("password");
				String fileId = req.getParameter("fileId");
				String clickedButtonId = req.getParameter("clickedButtonId");
				JSONArray flag = digitalSignatureUtility.validateCertificates(req, digitalSignaturePassword, fileId, clickedButtonId);
				pw.write(flag.toString());
				pw.close();
			} catch (Exception e) {
				trace.error("Error in validating PFX file");
			}

		}
		else {
			try {
				digitalSignatureUtility.uploadSignatureFile(req, resp);
			} catch (Exception e) {
				trace.error("Error in uploading in PFX file");
			}
		}
	}
}
