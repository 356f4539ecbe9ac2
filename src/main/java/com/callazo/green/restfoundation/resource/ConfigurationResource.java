/*
 * Reads and changes the level of the Logger stored in the application's properties under "LOGGER".
 * Both handlers first look up the logger through getLogger and raise CommandUnsupportedException
 * when none is configured. On success they answer with the level name as a 200 entity.
 */
package com.callazo.green.restfoundation.resource;

import com.callazo.green.restfoundation.exception.CommandUnsupportedException;
import com.callazo.green.restfoundation.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

public class ConfigurationResource extends BaseResource {

    @Context
    Application application;

    protected Logger loggerInstance;

    /**
     * The logger is looked up once and then cached. While the property is absent, the lookup is
     * repeated on every call.
     */
    protected Logger getLogger() {
        if(loggerInstance == null) {
            loggerInstance = (Logger) application.getProperties().get("LOGGER");
        }
        return loggerInstance;
    }

    public Response getLogging(@Context HttpServletRequest mockRequest) {
        if(getLogger()==null) {
            throw new CommandUnsupportedException("logging", "No Logger");
        }
        // The field is already set at this point, because getLogger has just returned it as
        // non-null.
        String logLevel = loggerInstance.getLevel().toString();
        return Response.status(Response.Status.OK).entity(logLevel).build();
    }


    public Response putLogging(@javax.ws.rs.core.Context HttpServletRequest mockRequest, @DefaultValue("") @QueryParam("level") String logLevelString) {
        if(getLogger()==null) {
            throw new CommandUnsupportedException("logging", "No Logger");
        }
        Logger.LogLevel logLevel;
        // An empty or missing level parameter means OFF.
        if("".equals(logLevelString)) {
            logLevel = Logger.LogLevel.OFF;
        } else {
            try {
                // valueOf needs the exact constant name, so "VERBOSE" is accepted while "verbose"
                // is rejected with CommandUnsupportedException.
                logLevel = Logger.LogLevel.valueOf(logLevelString);
            } catch (IllegalArgumentException e) {
                throw new CommandUnsupportedException("logging", logLevelString + " is not supported");
            }
        }
        // The one-hour duration means that in LoggerImpl a raised level such as DETAIL reverts to
        // ERRORS after an hour.
        loggerInstance.setLevel(logLevel, 1);
        return Response.status(Response.Status.OK).entity(logLevel.toString()).build();
    }

}
