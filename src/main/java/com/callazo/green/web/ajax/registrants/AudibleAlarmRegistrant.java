/*
 * Routes browser alarm messages by the name of the request payload's root element. Silence, snooze
 * and alarm requests go to an AudibleAlarmManager that holds the audible state. Alarm-view
 * requests become event responses that are rendered into text: the root's attributes are copied
 * into a parameter map, an EventContext is built with a numeric action (0 action, 1 get, 3
 * update), and any non-empty output is wrapped in a CDATA payload. All dispatch runs while holding
 * the manager's monitor. Failures are logged and the handler returns an empty list instead of an
 * error.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.Operator;
import com.callazo.green.web.ajax.foundation.Registrant;
import com.callazo.green.web.ajax.payload.AudibleResponse;
import com.callazo.green.web.ajax.payload.CdataElementResponse;
import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.ajax.payload.dom.MessagePayloadableInterface;
import com.callazo.green.web.events.AbstractEventResponse;
import com.callazo.green.web.events.EventContext;
import com.callazo.green.web.events.EventResponseFactory;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.util.AbstractErrorResponse;
import com.callazo.green.web.util.AudibleAlarmManager;
import com.callazo.green.web.util.lvl5.ResponseGeneratorLvl5;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;

public class AudibleAlarmRegistrant extends Registrant
{
    private static final CJTrace trace = new CJTrace(AudibleAlarmRegistrant.class);

    /**
     * Alarm state for this registrant. It is bound to the session in the constructor and serves as
     * the lock in process.
     */
    AudibleAlarmManager manager = new AudibleAlarmManager();


    public AudibleAlarmRegistrant(WebBrowserSession wbs)
    {
        super(wbs);
        // The manager needs the session before any request arrives, because
        // revalidatePasswordIfPresent reads the operator through it.
        manager.setSession(wbs);
    }

    public List process(MessagePayload requestPayload)
    {
        // Handles one request at a time on this registrant, including checkSilence and
        // checkSnooze, which change manager state.
        synchronized (manager)
            {
                // The root element's qualified name picks the handler. Names are matched exactly
                // and case-sensitively, and any other name yields an empty list.
                String requestType = requestPayload.getContentRoot().getQualifiedName();

                if (requestType.equals("REQALARM") || requestType.equals("SILENCE") || requestType.equals("SNOOZE"))
                    return handleAudibleAlarms(requestPayload);
                else if( requestType.equals("ALARM_VIEW_UPD") )
                {
                   return handleAlarmViewUpdate( requestPayload );
                }
                else if( requestType.equals("ALARM_VIEW_REQ") )
                {
                   return handleAlarmViewRequest( requestPayload );
                }
                else if( requestType.equals("ALARM_VIEW_CMD"))
                {
                    return handleAlarmViewCommand( requestPayload );
                }
                else
                    return new ArrayList<>();
            }
    }

   private List<CdataElementResponse> handleAlarmViewUpdate( MessagePayload requestPayload )
   {
      List<CdataElementResponse> messagePayloads = new ArrayList<CdataElementResponse>();
      try
      {
         // action 3: update request
         String message = getAlarmViewResponse( 3, createParameterMap( requestPayload ) );

         if( trace.verbose )
         {
            trace.info( "ViewUpdate: " + message );
         }

         // An empty rendered response adds no payload, so the caller gets an empty list.
         if( message.length() > 0 )
             messagePayloads.add(new CdataElementResponse( message ));
      }
      catch( Exception e )
      {
         logError("Failed to update the alarm view", e );
      }

      return messagePayloads;
   }

   private List<CdataElementResponse> handleAlarmViewRequest( MessagePayload requestPayload )
   {
      List<CdataElementResponse> messagePayloads = new ArrayList<CdataElementResponse>();
      try
      {
         // action 1: get request
         String message = getAlarmViewResponse( 1, createParameterMap( requestPayload ) );

         if( trace.verbose )
         {
            trace.info( "ViewRequest: " + message );
         }

         if( message.length() > 0 )
             messagePayloads.add(new CdataElementResponse( message ));
      }
      catch( Exception e )
      {
         logError("Failed to get the alarm view", e );
      }

      return messagePayloads;
   }

   private List<CdataElementResponse> handleAlarmViewCommand( MessagePayload requestPayload )
   {
      List<CdataElementResponse> messagePayloads = new ArrayList<CdataElementResponse>();
      try
      {
         // action 0: action request
         String message = getAlarmViewResponse(0, createParameterMap( requestPayload ) );

         if( trace.verbose )
         {
            trace.info( "ViewCommand: " + message );
         }

         if( message.length() > 0 )
             messagePayloads.add(new CdataElementResponse( message ));
      }
      catch( Exception e )
      {
         logError("Failed to execute command to the alarm view", e );
      }

      return messagePayloads;
   }

    /**
     * Renders an event response into an in-memory buffer and returns its text. The action picks
     * the send method; any other action value creates the response but sends nothing and returns
     * an empty string. The password check runs before the response is created, so a failed
     * validation throws and the caller logs it and returns nothing.
     */
    private String getAlarmViewResponse(int action, Map parameters) throws Exception {
        final StringWriter stringOut = new StringWriter();
        try {
            final PrintWriter writer = new PrintWriter(stringOut);
            final EventContext context = new EventContext(action, new ResponseGeneratorLvl5(writer, ""), wbs, parameters);

            revalidatePasswordIfPresent(context);

            final AbstractEventResponse response = EventResponseFactory.create(context);

            if (action == 3)
                response.sendUpdateRequest();
            else if (action == 0)
                response.sendActionRequest();
            else if (action == 1)
                response.sendGetRequest();

            return stringOut.toString();
        } finally {
            IOUtils.closeQuietly(stringOut);
        }
    }

    /**
     * A password is checked against the session operator's login name only when the request
     * carries one; a null password skips the check.
     */
    private void revalidatePasswordIfPresent(EventContext context) throws CJException {
        final String password = context.getPassword();
        if (password != null) {
            final Operator operator = manager.getSession().getOperator();
            Operator.validateOperator(operator.getLoginName(), password.toCharArray(), null);
        }
    }

    /**
     * Silence and snooze from the payload are applied before the state is read, so the reply
     * reflects them. Permission comes from any event root location when security domains are on,
     * and otherwise from location privilege 11 on the current tree location. Any Throwable during
     * the check yields an empty list.
     */
    private List<MessagePayloadableInterface> handleAudibleAlarms(MessagePayload requestPayload)
    {
        manager.checkSilence( requestPayload );
        manager.checkSnooze( requestPayload );

        List<MessagePayloadableInterface> messagePayloads = new ArrayList<MessagePayloadableInterface>();

        final boolean canViewAlarms;
        try
        {
            if (Operator.securityDomainsEnabled())
                canViewAlarms = !wbs.getAccessibilityMapper().getEventRootLocations().isEmpty();
            else
                canViewAlarms = wbs.getOperator().hasLocationPriv(wbs.getCurrentTreeLocation(), 11);
        }
        catch (Throwable e)
        {
            return messagePayloads;
        }

        if (canViewAlarms)
        {
            final AudibleResponse beanResponse = new AudibleResponse();

            beanResponse.setMenuState(manager.getState());
            beanResponse.setSoundUri(manager.getAudio());
            messagePayloads.add(beanResponse);
        }

        return messagePayloads;
    }

   /**
    * Each attribute becomes a one-element array, matching the shape of servlet request parameters.
    * For example, a root element with id="5" gives the map {"id" -> ["5"]}.
    */
   private Map createParameterMap(MessagePayload requestPayload)
   {
      Map<String, String[]> paramMap = new HashMap<String, String[]>();

      List<Attribute> attributes = requestPayload.getContentRoot().attributes();

      for (Attribute attrib : attributes)
      {
         paramMap.put(attrib.getName(), new String[] {attrib.getValue()});
      }

      return paramMap;
   }

    /**
     * Logs through the commons-logging logger for AbstractErrorResponse, and developer builds also
     * echo to stdout. When no logger is returned it falls back to CJProduct.logFault.
     */
    private void logError(String message, Exception e)
    {
        Log log = LogFactory.getLog(AbstractErrorResponse.class);
        if (log != null)
        {
            log.error(CJIO.logtext(message), e);
            if (CJProduct.isDeveloper())
            {
                System.out.println(CJIO.logtext(message));
                e.printStackTrace(System.out);
            }
        }
        else
            CJProduct.logFault(CJIO.logtext(message), e);
     }

    public void close()
    {
        // The manager is closed before the base registrant.
        manager.close();
        super.close();
    }
}
