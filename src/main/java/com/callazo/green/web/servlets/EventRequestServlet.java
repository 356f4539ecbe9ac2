/*
 * Handles GET and POST by building an event context from the request and response, letting the
 * factory pick a response object for that context, and telling it to send the get request. Any
 * exception is rethrown wrapped in a ServletException.
 */
package com.callazo.green.web.servlets;

import com.callazo.green.web.events.AbstractEventResponse;
import com.callazo.green.web.events.EventContext;
import com.callazo.green.web.events.EventResponseFactory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EventRequestServlet extends HttpServlet {

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            // The third argument is 1 here, while the update servlet passes 3 for the same
            // factory.
            EventContext currentEventContext = new EventContext(req, resp, 1);
            AbstractEventResponse currentEventResponse = EventResponseFactory.create(currentEventContext);
            currentEventResponse.sendGetRequest();
        } catch (Exception ex) {
            throw new ServletException(ex);
        }
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // POST takes exactly the GET path, so both verbs produce the same response.
        doGet(req, resp);
    }
}
