/*
 * Parses the parameters of one event request into a mutable context that response builders read.
 * Construction sets defaults, attaches the user session, copies request parameters over the
 * defaults, stores the response generator, builds text and formatting from the operator's locale,
 * and then derives a numeric service request type from the action type and view. Request and
 * response are attached after the delegated constructor returns. Most fields are public and can be
 * changed later, but serviceRequestType is not recomputed when they are.
 */
package com.callazo.green.web.events;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.LocaleSpecificInfo;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.util.AbstractResponseGenerator;
import com.callazo.green.web.util.SimpleConverter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EventContext
{
    public static final String ActTypeGet = "GET";
    public static final String ActTypeAck = "ACK";
    public static final String ActTypeReturn = "RTN";
    public static final String ActTypeDelete = "DEL";
    public static final String ActTypeDetail = "DET";
    public static final String ActTypeInstruction = "INS";
    public static final String ActTypeNote = "NOT";
    public static final String ActTypeClear = "CLR";
    public static final String ActTypeUpdate = "UPD";

    /**
     * EventResponseFactory gives a get response only for ClassRequest, and handleUserAction treats
     * Action and Request as user navigation.
     */
    public static final int ClassAction = 0;
    public static final int ClassRequest = 1;
    public static final int ClassUpdate = 3;

    public String requestType;
    public String    contentType;
    public long         locationDbid;
    public long         startID;
    public long         startTime;
    public long         endTime;
    public int          view;
    public boolean      after;
    public int          maxSize;
    private int         count;
    public String       notes;
    /**
     * Empty unless the cats parameter names specific types; after any constructor it is never
     * null.
     */
    private List        alarmTypes;
    public int          startToDo;
    public String       seq;
    public String       comments;
    public String       password;
    public long         startIncidentId;
    public int          dbidLevel;
    /**
     * The three flags keep these defaults when their parameter is absent; otherwise only the exact
     * string true sets them.
     */
    public boolean      critical = true;
    public boolean      noncritical = true;
    public boolean      notFound = false;
    private HttpServletRequest request;
    private HttpServletResponse response;

    private PlatformUserSession session;

    /**
     * -1 until mapServiceRequestType runs, so it stays -1 with the no-argument constructor.
     */
    private int serviceRequestType   = -1;
    private int eventClassification = -1;
    private PropertyResource pr = null;
    private LocaleSpecificInfo lsi = null;
    private AbstractResponseGenerator generator = null;

    /**
     * Only defaults are set: session, pr, lsi and generator stay null and serviceRequestType stays
     * -1.
     */
    public EventContext()
    {
        initializeObject();
    }

    public EventContext(HttpServletRequest request, HttpServletResponse response, int eventClassification)
            throws CJInvalidSessionException, ServletException, IOException, UnsupportedEncodingException
    {
        // The raw parameter map is passed unchanged; creating the generator and finding the
        // current session are what raise the checked exceptions.
        this(eventClassification, AbstractResponseGenerator.create(request, response), PlatformUserSession.findCurrentSession(request), request.getParameterMap());
        this.response = response;
        this.request = request;
    }

    public EventContext(int eventClassification, AbstractResponseGenerator generator, PlatformUserSession us, Map<String, String[]> attributeMap)
    {
        // Set before the parameters are read because handleUserAction checks it.
        this.eventClassification = eventClassification;
        initializeObject();
        // initializeObject sets session to null, so the session is assigned after it and before
        // initializeParameters, which may call navigated on it.
        this.session = us;
        initializeParameters(attributeMap);
        this.generator = generator;
        // The operator locale drives both the StaticText property resource and the
        // LocaleSpecificInfo date and time formats.
        Locale Operatorlocale = session.getOperator().getUserLocale();
        pr = new PropertyResource(Operatorlocale, "StaticText");
        lsi = new LocaleSpecificInfo(Operatorlocale, session.getDateFormat(), session.getTimeFormat());
		// Runs last because it depends on the type and view values just parsed.
		mapServiceRequestType();
    }

    /**
     * Records navigation only for browser sessions with an action or request classification;
     * update requests are not recorded.
     */
    private void handleUserAction()
    {
        if ((session instanceof WebBrowserSession)
            && ((eventClassification == ClassAction) || (eventClassification == ClassRequest)))
        {
            session.navigated();
        }
    }

    private void initializeParameters(Map map)
    {
        // Names are lowercased and only the first value of each parameter is kept, so Type and
        // type map to one key and the entry iterated last wins.
        Map<String, String> sanitizedMap = new HashMap<String, String>();
        Iterator attributeValueIterator = map.entrySet().iterator();

        while (attributeValueIterator.hasNext())
        {
            Map.Entry attrValuePair = (Map.Entry) attributeValueIterator.next();
            String[] paramValueArray = (String[]) attrValuePair.getValue();
            String paramName = ((String) attrValuePair.getKey()).toLowerCase();
            String paramValue = paramValueArray[0];
            sanitizedMap.put(paramName.toLowerCase(), paramValue);
        }

        String paramValue = getParameter("type", sanitizedMap);
        if (paramValue != null)
            requestType = paramValue;

        paramValue = getParameter("content", sanitizedMap);
        if (paramValue != null)
            contentType = paramValue;

        paramValue = getParameter("location", sanitizedMap);
        // Numeric parameters are parsed directly, so a non-numeric value throws
        // NumberFormatException out of the constructor.
        if (paramValue != null)
            locationDbid = Long.parseLong(paramValue);

        paramValue = getParameter("startid", sanitizedMap);
        if (paramValue != null)
            startID = Long.parseLong(paramValue);

        paramValue = getParameter("starttime", sanitizedMap);
        if (paramValue != null)
            startTime = Long.parseLong(paramValue);

        paramValue = getParameter("endtime", sanitizedMap);
        if (paramValue != null)
            endTime = Long.parseLong(paramValue);

        paramValue = getParameter("view", sanitizedMap);
        if (paramValue != null)
            view = Integer.parseInt(paramValue);

        // Any value other than exactly true sets after to false; for example after=TRUE gives
        // false.
        paramValue = getParameter("after", sanitizedMap);
        if (paramValue != null)
            after = paramValue.equals("true");

        paramValue = getParameter("count", sanitizedMap);
        if (paramValue != null)
            count = Integer.parseInt(paramValue);

        paramValue = getParameter("notes", sanitizedMap);
        if (paramValue != null)
            notes = paramValue;

        paramValue = getParameter("maxsize", sanitizedMap);
        if (paramValue != null)
            maxSize = Integer.parseInt(paramValue);

        paramValue = getParameter("cats", sanitizedMap);
        // ~all and ~allbutsystem keep the empty default list; otherwise the value is split on
        // commas, e.g. cats=a,b gives [a, b], and the list from Arrays.asList is fixed-size.
        if ((paramValue != null) && (!paramValue.equals("~all")) && (! paramValue.equals("~allbutsystem")))
        {
            String[] types = paramValue.split(",");
            alarmTypes = Arrays.asList((Object[]) types);
        }

        paramValue = getParameter("todo", sanitizedMap);
        if (paramValue != null)
            startToDo = Integer.parseInt(paramValue);

        paramValue = getParameter("incident", sanitizedMap);
        if (paramValue != null)
            startIncidentId = Long.parseLong(paramValue);

        paramValue = getParameter("seq", sanitizedMap);
        if (paramValue != null)
            seq = paramValue;

        paramValue = getParameter("notfound", sanitizedMap);
        if (paramValue != null)
            notFound = "true".equals(paramValue);

        paramValue = getParameter("critical", sanitizedMap);
        if (paramValue != null)
            critical = "true".equals(paramValue);

        paramValue = getParameter("noncritical", sanitizedMap);
        if (paramValue != null)
            noncritical = "true".equals(paramValue);

		paramValue = getParameter("comments", sanitizedMap);
		// The password is read only when comments are present; it is reverted through
		// SimpleConverter, or set empty when absent, and without comments both stay null.
		if (paramValue != null)
		{
			comments = paramValue;
			paramValue = getParameter("password", sanitizedMap);
			if(paramValue != null)
				password = new SimpleConverter().revert(paramValue);
			else
				password = "";
		}


        // Only the exact value true counts, and the check runs after all other fields are set.
        boolean userCreated = "true".equals(getParameter("usercreated", sanitizedMap));
        if (userCreated)
            handleUserAction();
    }

    private String getParameter(String name, Map<String, String> map)
    {
        return map.get(name);
    }

    /**
     * ACK gives 103 for view 0 and 111 otherwise; CLR gives 115, 109 or 112 for view 0, 1 or any
     * other; DEL gives 104; RTN gives 105; anything else, including GET, gives 0. With the default
     * view of -1, ACK maps to 111 and CLR to 112.
     */
    private void mapServiceRequestType()
    {
        // requestType is not null here in the constructor path: it defaults to GET and is
        // overwritten only by a non-null parameter.
        if (requestType.equals(ActTypeAck))
        {
            if (view == 0)
                serviceRequestType = 103;
            else
                serviceRequestType = 111;
        }
        else if (requestType.equals(ActTypeClear))
        {
            if (view == 0)
                serviceRequestType = 115;
            else if (view == 1)
                serviceRequestType = 109;
            else
                serviceRequestType = 112;
        }
        else if (requestType.equals(ActTypeDelete))
        {
            serviceRequestType = 104;
        }
        else if (requestType.equals(ActTypeReturn))
        {
            serviceRequestType = 105;
        }
        else
            serviceRequestType = 0;
    }
    
    /**
     * Defaults used when a parameter is absent; contentType, critical, noncritical, notFound,
     * comments, password and eventClassification keep their field initializers or earlier values.
     */
    private void initializeObject()
    {
        requestType = EventContext.ActTypeGet;
        startID = 0;
        startTime = 0;
        endTime = 0;
        locationDbid = 0;
        view = -1;
        after = true;
        maxSize = 2000;
        count = 1;
        notes = "";
        startToDo = 8;
        startIncidentId = 0;
        dbidLevel = 0;
        session = null;
        seq = null;

        alarmTypes = new ArrayList();
    }

    /**
     * Compares the session's UI type with lvl5, so a session must be attached.
     */
    public boolean isLvl5()
	{
        return session.getUIType().equals("lvl5");
    }


    public String getRequestType()
    {
        return requestType;
    }

    public int getView()
    {
        return view;
    }

    public int getStartToDo()
    {
        return startToDo;
    }

    public long getStartID()
    {
        return startID;
    }

    public long getStartTime()
    {
        return startTime;
    }

	public long getEndTime()
    {
        return endTime;
    }

	public long getStartIncidentId()
	{
		return startIncidentId;
	}

    public int getServiceRequestType()
    {
        return serviceRequestType;
    }

    public PlatformUserSession getSession()
    {
        return session;
    }

    public PropertyResource getPr()
    {
        return pr;
    }

    public LocaleSpecificInfo getLsi()
    {
        return lsi;
    }

    public String getSeq()
    {
        return seq;
    }

    public AbstractResponseGenerator getGenerator()
    {
        return generator;
    }

    public boolean isGet()
    {
        return requestType.equals(ActTypeGet);
    }

    public int getEventClassification()
    {
        return eventClassification;
    }

    public int getCount()
    {
        return count;
    }


    /**
     * True whenever a content parameter was given.
     */
    public boolean isContentType()
    {
        return (contentType != null);
    }
    /**
     * Never true together with isContentType, because a content parameter takes precedence over
     * the request type.
     */
    public boolean isRequestType()
    {
        return (contentType == null) && (requestType != null);
    }

    public List getAlarmTypes()
    {
        return alarmTypes;
    }


    public HttpServletRequest getRequest()
    {
        return request;
    }

    public void setRequest(HttpServletRequest request)
    {
        this.request = request;
    }

    public HttpServletResponse getResponse()
    {
        return response;
    }

    public void setResponse(HttpServletResponse response)
    {
        this.response = response;
    }

    public boolean isNoncritical()
    {
        return noncritical;
    }

    public void setNoncritical(boolean noncritical)
    {
        this.noncritical = noncritical;
    }

    public boolean isCritical()
    {
        return critical;
    }

    public void setCritical(boolean critical)
    {
        this.critical = critical;
    }

    public String getComments()
    {
        return comments;
    }

    public String getPassword()
    {
        return password;
    }
}
