package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.event.PropServEvent;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.serviceframework.ServiceManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;

import org.jetbrains.annotations.NotNull;

/**
 *  Responsible for managing service forwarding to the parent server upon alarm event,
 *  handles retries to communication with server, updates status providing insight
 *  into the service.
 *
 */
public class PropServRARequestProcessor extends RARequestProcessorBase
{
    private static final CJTrace trace = new CJTrace(PropServRARequestProcessor.class);

    private static List pendingRecords = new ArrayList();

    private static boolean parentServerAvailable = true;

    private TimedEvent retryTimedEvent = new TimedEvent()
    {
        public void run()
        {
            synchronized(pendingRecords)
            {
                parentServerAvailable = true;

                if (pendingRecords.isEmpty())
                    return;

                RAServiceRequest request = (RAServiceRequest)pendingRecords.remove(0);
                boolean requestAdded = addRequestToServiceQueue(request);

                while (!requestAdded && !pendingRecords.isEmpty())
                {
                    // This is the case where service request was removed during this retry...
                    // iterate thru the pendingRecords until the list is empty or a valid
                    // service request is encountered
                    request = (RAServiceRequest)pendingRecords.remove(0);

                    requestAdded = addRequestToServiceQueue(request);
                }
            }// end synchronized block
        }

        public String getName()
        {
            return "Propagate To Server Retry";
        }
    };

    private int retryInterval = 60;

    private long maxRetryDuration = 24 * 60 * 60;

    private int  maxRetryQueueSize = 10000;

    PropServRARequestProcessorHelper helper = new PropServRARequestProcessorHelper();

    private static final String OPERATOR_LOGIN = Operator.getRootOperator().getLoginName();

    /**
     * This inner class hosts the configuration info required to be propagated
     * to the configured application server when the associated alarms occur.
     */
    private class PropServRAConfig
    {
        private PropServRAConfig(String strConfigText)
        {
            StringTokenizer tokens = new StringTokenizer(strConfigText, "|");

            systemLocPath = tokens.nextToken();
            generationTime = new Date(Long.parseLong(tokens.nextToken()));
            alarmCategory = tokens.nextToken();
            fromState = Integer.parseInt(tokens.nextToken());
            toState = Integer.parseInt(tokens.nextToken());
            critical = Boolean.valueOf(tokens.nextToken()).booleanValue();
        }

        private PropServRAConfig()
        {
        }// end default constructor

        public String toString()
        {
            StringBuffer buff = new StringBuffer(80);

            buff.append(systemLocPath);
            buff.append('|');
            buff.append(generationTime.getTime());
            buff.append('|');
            buff.append(alarmCategory);
            buff.append('|');
            buff.append(fromState);
            buff.append('|');
            buff.append(toState);
            buff.append('|');
            buff.append(critical);

            return buff.toString();
        }

        private String getSystemLocPath()
        {
            return systemLocPath;
        }

        private Date getGenerationTime()
        {
            return generationTime;
        }

        private String getAlarmCategory()
        {
            return alarmCategory;
        }

        private int getFromState()
        {
            return fromState;
        }

        private int getToState()
        {
            return toState;
        }

        private boolean isCritical()
        {
            return critical;
        }

        private void setSystemLocPath(String systemLocPath)
        {
            this.systemLocPath = systemLocPath;
        }

        private void setGenerationTime(Date generationTime)
        {
            this.generationTime = generationTime;
        }

        private void setAlarmCategory(String alarmCategory)
        {
            this.alarmCategory = alarmCategory;
        }

        private void setFromState(int fromState)
        {
            this.fromState = fromState;
        }

        private void setToState(int toState)
        {
            this.toState = toState;
        }

        private void setCritical(boolean critical)
        {
            this.critical = critical;
        }

        // ----- MEMBERS -----
        private String systemLocPath;
        private Date generationTime;
        private String alarmCategory;
        private int fromState;
        private int toState;
        private boolean critical;
    }// end class PropServRAConfig

    /**
     * Constructs the service requester and registers request type
     *
     * @param queue service request queue
     */
    public PropServRARequestProcessor(RAServiceRequestQ queue)
    {
        super(queue);
    }// end constructor

    public int getType()
    {
        return 11;
    }// end getType method

    /**
     * Convenience method that returns the service name
     *
     * @return the name of the service
     */
    public String getServiceName()
    {
        return "PropServRA";
    }// end getServiceName method

    /**
     * Initializes propagate to server parameters
     */
    public void initialize()
    {
        super.initialize();

        CoreDataSession tmpSession = null;

        try
        {
            tmpSession = CoreDataSession.open();

            //Get the retries info from the DB
            CoreNode ptsRetryParams = tmpSession.getExpectedNode("/trees/config/system/hierarchical_servers/pts_retry_parameters");
            /* Default retry interval in seconds */
            retryInterval = ptsRetryParams.getExpectedChild("retry_interval").getIntAttribute(CoreNode.VALUE);
            /* Maximum allowed retry duration in seconds */
            maxRetryDuration = ptsRetryParams.getExpectedChild("max_retry_duration").getIntAttribute(CoreNode.VALUE);
            /*Maximum allowed retry queue size*/
            maxRetryQueueSize = ptsRetryParams.getExpectedChild("max_retry_queue_size").getIntAttribute(CoreNode.VALUE);
        }
        catch (CoreDatabaseException e)
        {
            throw new CoreIntegrityException("Cannot create temporary data session", e);
        }
        finally
        {
            if (tmpSession != null)
                tmpSession.close();
        }// end try...catch...finally block
    }// end initialize method

    /**
     * {@inheritDoc}<br>
     * Builds up the configuration data that the execute method will operate on.
     */
    public String getConfigTextHelper(CoreNode notificationNode, EventAdapter adapter, CoreEventRecord eventRecord,
                                      CoreNode eventValues)
    {
        PropServRAConfig config = new PropServRAConfig();

        config.setSystemLocPath(notificationNode.getSession().getSystemLocation().getFullPath());
        config.setGenerationTime(eventRecord.getGenerationTime());
        config.setAlarmCategory(eventRecord.getCategory());
        config.setFromState(eventRecord.getFromState());
        config.setToState(eventRecord.getToState());
        config.setCritical(eventRecord.getCritical());

        return config.toString(); // builds up the text to be propagated to the parent when an alarm handling rule is triggered.
    }// end getConfigTextHelper method

    /**
     * Adds a pending request back to its service queue if its alarm action record still exists.
     *
     * @param request service request
     * @return true if service request successfully added to service queue, false if the record no longer
     *         exists or an error occurs.
     */
    private static boolean addRequestToServiceQueue(RAServiceRequest request)
    {
        boolean requestAdded = false;

        //Add the request to the queue
        try
        {
            CoreRARecord record = (CoreRARecord)request.getArgs();
            if (CoreRARecordManager.raExists(record.getRecordID()))
            {
                ServiceManager.lookup(record.getServiceName()).putAsyncRequest(request);
                requestAdded = true;
            }
        }
        catch (CJException e)
        {
            String msg = "Could not launch alarm action for service " + ((CoreRARecord)request.getArgs()).getServiceName() +
                    ": " + e.getMessage();
            CJProduct.logFault(msg, e);
        }
        return requestAdded;
    }//end addRequestToServiceQueue

    /**
     * Executes the propagate to parent server service request.
     * If the parent server is currently unavailable, the request is added to the pending retry queue.
     *
     * @param request service request
     * @throws CJException required for interface compliance
     */
    public void execute(RAServiceRequest request) throws CJException
    {
        updateStatus(request, 2, "Propagate to Server alarm action is executing.");

        CoreRARecord record = (CoreRARecord)request.getArgs();

        if (record == null)
        {
            String strErr = "Propagate to Server alarm action failed. Service request record object is null.";

            if (trace.general)
                trace.error(strErr);

            updateStatus(request, 4, strErr);

            throw new RAFailedException(strErr);
        }// end if...

        if (isAborted())
        {
            String msg = "Propagate to Server alarm action aborted by user.";

            updateStatus(request, 5, msg);
            throw new RAAbortedException(msg);
        }

        String parentIP = null, passwd = null;

        CoreDataSession tmpSession = null;

        synchronized (pendingRecords)
        {
            if (!parentServerAvailable)
            {
                if (pendingRecords.size() > maxRetryQueueSize)
                {
                    //Remove the oldest service request and change it's status to failed
                    RAServiceRequest requestToFail = (RAServiceRequest)pendingRecords.remove(0);
                    String errMsg = "\"Propagate to Server\" alarm action cannot be executed because the retry queue size has" +
                                    " exceeded " + maxRetryQueueSize;
                    updateStatus(requestToFail, 4, errMsg);
                }
                pendingRecords.add(request);
                return;// finished
            }// end if...
        }// end synchronized

        try
        { //Extract the generated event information
            tmpSession = CoreDataSession.open();
            //Get the parent server connection info
            parentIP = HSUtil.getParentServerIP(tmpSession);
            passwd = HSUtil.getPassword(tmpSession);
        } finally
        {
            if (tmpSession != null)
                tmpSession.close();
        }
        makeRequest(request, parentIP, passwd, buildPropServEvent(record));

    } // end execute method

    void makeRequest(RAServiceRequest request, String parentIP, String passwd, PropServEvent pse)
            throws RAFailedException
    {
        String errMsg = "";
        try
        {
            if (helper.doesSoap())
            {
                errMsg = makeRestRequest(request, parentIP, passwd, pse);

                if (errMsg.contains("Connection refused"))
                {
                    errMsg = handleRefusedConnection(request, parentIP);
                    if (!"".equalsIgnoreCase(errMsg))
                        throw new CJException("Handle refused connection failed");
                    else
                        return;
                }
                else if (!"".equalsIgnoreCase(errMsg))
                    throw new CJException(errMsg);
            } else
            {
                updateStatus(request, 3, "Propagate To Server alarm action processed but not executed " +
                                         "due to SOAP not being supported.");
            }// end if/else
            launchPendingRequests();
        } catch (Exception ex)
        {
            Throwable cause = ex.getCause();
            if (cause != null && cause.getMessage() != null && cause.getMessage().startsWith("Connection refused"))
            {
                errMsg = handleRefusedConnection(request, parentIP);
            } else
            {
                updateStatus(request, 4, errMsg);
                launchPendingRequests();
            }
            if (!"".equalsIgnoreCase(errMsg))
            {
                if (trace.general)
                    trace.error(errMsg, ex);
                throw new RAFailedException(errMsg, ex);
            }// end if...
        }
    }// end makeRequest method

    @NotNull
    private PropServEvent buildPropServEvent(CoreRARecord record)
    {
        PropServRAConfig extractor = new PropServRAConfig(record.getConfigText());
        PropServEvent pse = new PropServEvent();
        pse.systemLocationPath = extractor.getSystemLocPath();
        pse.generationTime = extractor.getGenerationTime();
        pse.alarmCategory = extractor.getAlarmCategory();
        pse.fromState = extractor.getFromState();
        pse.toState = extractor.getToState();
        pse.critical = extractor.isCritical();
        pse.eventText = record.getOutputText();

        return pse;
    }// end buildPropServEvent method

    private String makeRestRequest(RAServiceRequest request, String parentIP, String password, PropServEvent pse)
    {
        String errMsg = "";
        try
        {
            URL url = new URL("https://" + parentIP + "/_common/servlet/propra");
            HttpURLConnection urlConnection;

            try
            {
                urlConnection = helper.openConnection(url);
                setupConnection(urlConnection);
            } catch (IOException e)
            {
                throw new RemoteException("Connection failed", e);
            }

            writePayload(password, pse, urlConnection);
            errMsg = readResponse(request, errMsg, urlConnection);
        } catch (IOException e){
            errMsg = "Propagate to Server alarm action failed: " + e.getMessage();
        }
        return errMsg;
    }

    private void setupConnection(HttpURLConnection urlConnection) throws ProtocolException
    {
        if (urlConnection instanceof HttpsURLConnection)
        {
            ((HttpsURLConnection)urlConnection).setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
            ((HttpsURLConnection)urlConnection).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        }
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type","application/json; utf-8");
        urlConnection.setRequestProperty("Accept", "application/json");
        urlConnection.setDoOutput(true);
    }// end setupConnection method

    @NotNull
    private String handleRefusedConnection(RAServiceRequest request, String parentIP)
    {
        String errMsg = "";
        statusObserver.setStatus("Cannot access parent server on \"" + parentIP + "\"");

        // Has the maxRetryDuration been exceeded?
        if (request.getAge() < maxRetryDuration * 1000L)
        {
            updateStatus(request, 1, "Propagate to Server alarm action has been rescheduled.");
            retryLater(request);
        }// end if...
        else
        {
            errMsg = "\"Propagate to Server\" alarm action cannot be executed because server \"" + parentIP +
                     "\" has not been accessible for more than " +
                     request.getAge() / (60 * 60 * 1000) + " hours";

            updateStatus(request, 4, errMsg);
            launchPendingRequests();
        }// end if/else...

        return errMsg;
    }// end handleRefusedConnection method

    private void writePayload(String password, PropServEvent pse, HttpURLConnection urlConnection) throws IOException
    {
        Map<String, Object> map = new HashMap<>();

        map.put("pw", password);
        map.put("event", pse);
        
        ObjectMapper mapper = helper.getMapper();

        try(OutputStream os = urlConnection.getOutputStream())
        {
            mapper.writeValue(os, map);
        }// end try...
    }// end writePayload method

    private String readResponse(RAServiceRequest request, String errMsg, HttpURLConnection urlConnection) throws IOException
    {
        try(BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8")))
        {
            StringBuilder response = new StringBuilder();
            String responseLine = null;
            while ((responseLine = br.readLine()) != null)
            {
                response.append(responseLine.trim());
            }// end while...

            int responseCode = urlConnection.getResponseCode();

            if(404 == responseCode)
            {
                errMsg = "URL not found";
            }// end if...
            if(response.toString().contains("Exception"))
            {
                errMsg = response.toString();
            }// end if...
            else
            {
                updateStatus(request, 3, "Propagate To Server alarm action executed successfully.");
                launchPendingRequests();
            }// end else...
        }// end try over response

        return errMsg;
    }// end readResponse method

    private void launchPendingRequests()
    {
        if(!pendingRecords.isEmpty())
        {
            Iterator it = pendingRecords.iterator();

            while (it.hasNext())
            {
                RAServiceRequest request = (RAServiceRequest)it.next();
                addRequestToServiceQueue(request);
                it.remove();
            }
        }// end if...
    }// end launchPendingRequests method

    private void retryLater(RAServiceRequest request)
    {
        parentServerAvailable = false;
        pendingRecords.add(request);
        retryTimedEvent.schedule(retryInterval);
    }

    class PropServRARequestProcessorHelper {
        public boolean doesSoap()
        {
            return CoreProduct.doesSoap();
        }// end doesSoap method

        public HttpURLConnection openConnection(URL url) throws IOException
        {
            return (HttpURLConnection) url.openConnection();
        }// end openConnection method

        public ObjectMapper getMapper()
        {
            return new ObjectMapper();
        }// end getMapper
    }// end PropServRARequestProcessorHelper class

    public static final String NAME = "PropServRA";

}// end PropServRARequestProcessor class
