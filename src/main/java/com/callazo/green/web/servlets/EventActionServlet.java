package com.callazo.green.web.servlets;

import com.callazo.green.web.events.AbstractEventResponse;
import com.callazo.green.web.events.EventContext;
import com.callazo.green.web.events.EventResponseFactory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The EventActionServlet handles javascript calls back to the server.
 *
 * The request is turned into an event context and the matching event response
 * sends the action request.
 *
 */
public class EventActionServlet  extends HttpServlet {

    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        try
        {
            // Any failure in building or sending the event response is wrapped as a
            // ServletException for the container.
            EventContext currentEventContext = new EventContext(req,resp,0);
            AbstractEventResponse currentEventResponse = EventResponseFactory.create(currentEventContext);
            currentEventResponse.sendActionRequest();
        } catch (Exception ex) {
            throw new ServletException(ex);
        }
    }

    /**
     * POST is handled the same way as GET.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        doGet(req, resp);
    }
}
