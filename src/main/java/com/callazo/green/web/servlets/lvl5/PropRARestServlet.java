/*
 * Accepts an alarm event posted as a JSON body and turns its "event" object into a PropServEvent.
 * It checks the alarm category with RefName.validate, then passes the event and the "pw" value to
 * PropServRA.eventReceived. Any exception on that path, from reading, casting, validation or
 * delivery, goes to generateInvalidResponse, which answers 400 with the exception message as text.
 * GET takes the same path as POST, and each request builds its own mapper and receiver unless the
 * test fields are set.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.RefName;
import com.callazo.green.core.event.PropServEvent;
import com.callazo.green.core.soap.PropServRA;
import com.callazo.green.core.utility.ErrorManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This REST API allows an external device to send alarm events to lvl5

 * NOTE:  The JSON request must contain a "pw" tag holding the password
 *        that is passed on for authentication together with the event.
 */
public class PropRARestServlet extends HttpServlet
{	
	// Only used by automated test	
	ObjectMapper testMapper;
	PropServRA testPropRA;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		try (final InputStream is = req.getInputStream())
        {
            ObjectMapper mapper = (testMapper != null) ? testMapper : new ObjectMapper();
            Map<String, Object> map = mapper.readValue(is, Map.class);
            
            String password = (String)map.get("pw");    
            // Jackson decodes a nested JSON object into a LinkedHashMap, so this cast holds for a
            // well-formed body; a missing "event" makes getEventFromMap throw, and the request is
            // answered with 400.
            LinkedHashMap<String, Object> eventMap = (LinkedHashMap<String, Object>)map.get("event");            
            PropServEvent event = getEventFromMap(eventMap);

			// Validate the alarm category as a refName
			try
			{
				RefName.validate(event.alarmCategory);
			}
			catch(CJDataValueException e)
			{
				// The validation detail is dropped; the client sees only this fixed text in the
				// 400 body.
				throw new CJException("alarmCategory name is invalid");
			}

            PropServRA propServRA = (testPropRA != null) ? testPropRA : new PropServRA();           
            propServRA.eventReceived(event, password);            
        }
        catch (Exception e)
        {
            generateInvalidResponse(resp, e.getMessage());
        }
	}

	private PropServEvent getEventFromMap(Map<String, Object> map) 
	{
		PropServEvent newEvent = new PropServEvent();
		newEvent.systemLocationPath = (String)map.get("systemLocationPath");
		// generationTime is read as milliseconds since the epoch, the unit that Date(long)
		// expects.
		newEvent.generationTime = new Date((Long)map.get("generationTime"));
		newEvent.alarmCategory = (String)map.get("alarmCategory");
		newEvent.fromState = (Integer)map.get("fromState");
		newEvent.toState = (Integer)map.get("toState");
		newEvent.critical = (Boolean)map.get("critical");
		newEvent.eventText = (String)map.get("eventText");		
		return newEvent;
	}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		try
		{
			doPost(req, resp);
		}
		catch(ServletException|IOException e)
		{			
			
		}
	}

	private void generateInvalidResponse(HttpServletResponse response, String messageArg)
	{
		// Exceptions such as NullPointerException can carry no message; the fixed text keeps the
		// body non-empty.
		String message = (messageArg == null) ? "NullPointerException" : messageArg;
		response.setContentType("application/text");
		response.setCharacterEncoding(StandardCharsets.UTF_8.toString());
		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		try
		{
			response.getWriter().write(message);
			response.flushBuffer();
		}
		catch (IOException e)
		{
			// The 400 status is already set when the write fails, so the failure is only logged.
			ErrorManager.logInfo(3000, "IOException writing servlet response: " + e.getMessage());
		}
	}
}
