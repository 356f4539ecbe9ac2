/*
 * Handles GET by building an event context from the request and response, letting the factory pick
 * a response object, and telling it to send the update request. Only GET is overridden, so other
 * verbs fall back to HttpServlet's default handling.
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

public class EventUpdateServlet extends HttpServlet {

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            // The same factory as the request servlet, but with 3 as the third argument.
            EventContext currentEventContext = new EventContext(req, resp, 3);
            AbstractEventResponse currentEventResponse = EventResponseFactory.create(currentEventContext);
            currentEventResponse.sendUpdateRequest();
        } catch (Exception ex) {
            // Checked and runtime failures alike leave as ServletException, with the original kept
            // as the cause.
            throw new ServletException(ex);
        }
    }
}
