/*
 * Adapts an HttpServletRequest to SessionRequest. Port, scheme, parameter values and parameter
 * names are passed straight through to the wrapped request. getInternationalParameter also
 * round-trips a non-blank value through UTF-8 bytes and reads it back line by line, so every line
 * terminator becomes "\n".
 */
package com.callazo.green.web.coreaccess.primitive;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public class HttpSessionRequestImpl implements SessionRequest 
{
    private static final CJTrace trace = new CJTrace(HttpSessionRequestImpl.class);    
    /**
     * All calls delegate to this wrapped request.
     */
    private HttpServletRequest req;
    
    public HttpSessionRequestImpl(HttpServletRequest req) {
        super();
        this.req = req;
    }
    
    @Override
    public int getLocalPort() {
        return req.getLocalPort();
    }
    
    @Override
    public String getScheme() {
        return req.getScheme();
    }

    @Override
    public String getParameter(String name) { 
        return req.getParameter(name); 
    }
    
    @Override
    public String getInternationalParameter(String name) { 
        String value = null;
        String test = getParameter(name);
        
        /* Blank or null fields are returned without conversion
         */
        if (test == null || test.equals(""))
        {
            value = test;
        }
        else
        {
            try {
                // If conversion fails, the error is logged and null is returned instead of the raw
                // value.
                value = convertParameter(test);
            } catch (CJException e) {
                trace.error("Error converting text to UTF-8: ", e);
            }
        }
        
        return value; 
    }

	@Override
	public Enumeration<String> getParameterNames() {
		return req.getParameterNames();
	}	

	/*
	 * Reads the text back line by line from its UTF-8 bytes, joining the lines with "\n"
	 */
	private String convertParameter(String test) throws CJException {

		String value = null;
		BufferedReader br = null;
		try
		{
			// The bytes are decoded with UTF-8, the same charset they were encoded with.
			br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(test.getBytes("UTF-8")), "UTF-8"));
			String sCurrentLine = null;
			// readLine treats "\n", "\r" and "\r\n" all as terminators and drops a final one. For
			// example, "a\r\nb\r\n" reads as "a" then "b", giving "a\nb".
			value = br.readLine();
			while ((sCurrentLine = br.readLine()) != null)
			{
				value = value + "\n" + sCurrentLine;
			}
		}
		catch (Exception e)
		{
			// Only the message of the underlying exception is kept in the CJException.
			throw new CJException(e.getMessage());
		}
		finally
		{
			try {
				if (br != null)
				{
					br.close();
				}
			}
			catch (Exception e)
			{
				throw new CJException(e.getMessage());
			}
		}

		return value;

	}

}
