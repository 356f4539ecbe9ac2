package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventAdapter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Class <code>WebServiceRARequestProcessor</code> executes a web-service action when enqueued.
 *
 */
public class WebServiceRARequestProcessor extends RARequestProcessorBase
{

    private static final CJTrace trace = new CJTrace(WebServiceRARequestProcessor.class);

    /**
     * The name for this service <code>WebServiceRA</code>
     */
    public static final String WS_NAME = "WebServiceRA";

    /**
     * Set by getConfigTextHelper() and read by execute(); execute() dereferences both, so it
     * depends on the helper having run first on this same instance.
     */
    EventAdapter adapter;
    CoreEventRecord eventRecord;

    /**
     * Connection and read timeouts in milliseconds, plus the request size limit in bytes; each is
     * overwritten from product properties just before use.
     */
    private int defaultConnectTimeout = 30000;
    private int defaultReadTimeout = 30000;
    private int payloadMaxLength = 60000;


    /**
     * Constructor
     *
     * @param queue the request queue associated with this processor.
     */
    public WebServiceRARequestProcessor(RAServiceRequestQ queue)
    {
        super(queue);
    }

    /**
     * Get the service type for this processor type - Web service.
     *
     * @return the service type value for Web service.
     */
    public int getType()
    {
        return 3;
    }

    /**
     * Returns the name for this service, "WebServiceRA".
     *
     * @return The name. The String "WebServiceRA" for this service.
     */
    public String getServiceName()
    {
        return WS_NAME;
    }

    /**
     * This nested class is used to extract the values from the config text.
     */
    public class ConfigExtractor
    {

        private String strURI = "";
        private String strRequestType = "";
        private String strContentType = "";
        private Map<String,Object> paramsMap;
        private boolean paramsInvalid = false;

        /**
         * Make the tokens from the specified config text.
         *
         * @param strConfigText The config text will be found in the format:
         * uri|request method|JSON parameters|content type
         */
        public ConfigExtractor(String strConfigText)
        {
            try
            {
                if (trace.general)
                {
                    trace.info("Extracting config string: " + strConfigText);
                }
                StringTokenizer tokens = new StringTokenizer(strConfigText, "|");
                strURI = tokens.nextToken();
                strRequestType = tokens.nextToken();

                String paramText = tokens.nextToken();
                strContentType = tokens.nextToken();

                //check empty value at the tokens and set to empty string
                if(strURI.equals("EMPTY")){
                    strURI = "";
                }

                if(strRequestType.equals("EMPTY")){
                    strRequestType = "";
                }

                if(strContentType.equals("EMPTY")){
                    strContentType = "";
                }

                // "EMPTY" stands for a field left blank; an empty parameter text leaves the map
                // null rather than an empty map.
                if(paramText.equals("EMPTY")){
                    paramText = "";
                }

                if(!paramText.equals("")){
                    paramsMap = new LinkedHashMap<String,Object>();
                    // The map built on the line above only provides the target class for Jackson;
                    // readValue returns a new map.
                    paramsMap = new ObjectMapper().readValue(paramText,paramsMap.getClass());
                }

            }
            catch (NoSuchElementException ex)
            {
                if (trace.general)
                {
                    trace.error("String token not found! Exception: " + ex);
                }
            }
            catch (Exception e)
            {
                if (trace.general)
                {
                    trace.error("Couldn't parse json:! Exception: " + e);
                }
                paramsInvalid = true;
            }
        }
    } // End of Nested Class


    /**
     * Helper for <code>getConfigText()</code>. Provides the configuration text
     * for the Web service processor. This return value can be saved with a
     * new <code>CoreRARecord</code>.
     * <p/>
     * This helper reads the web service parameters (uri, request method,
     * parameter text and content type) from the "parameters" child node and
     * formats them into a single string. It also keeps the alarm provider and
     * alarm values for use when the request is executed.
     *
     * @param notificationNode  A node of class <code>NotificationSenderClass</code>
     *                          with a child node named "parameters".
     * @param methodAdapter     The alarm provider
     * @param methosEventRecord The alarm values
     * @param eventValues the event values
     * @return A string conforming to the web service processor's configuration text format.
     */
    public String getConfigTextHelper(CoreNode notificationNode, EventAdapter methodAdapter, CoreEventRecord methosEventRecord,
                                         CoreNode eventValues)
    {
        // If reading the parameters fails, the fields stay "" and a config string made of empty
        // fields is still returned.
        String strApiUri = "";
        String strWebMethod = "";
        String paramText = "";
        String contentType = "";

        try
        {
            // Get the parameter node
            CoreNode node = notificationNode.getExpectedChild("parameters");
            strApiUri = getString(node, "api_uri");
            strWebMethod = getString(node, "webmethod");
            paramText = getString(node, "report_text");
            contentType = getString(node, "contenttype");

            // These are kept on the processor instance so execute() can report the alarm source
            // and category.
            adapter = methodAdapter;
            eventRecord = methosEventRecord;
        }
        catch (Exception ex)
        {
            trace.error("String tokens not found! Exception: " + ex);
        }

        return formatConfigText(strApiUri, strWebMethod, paramText,contentType);
    }

    /**
     * Formats the specified parameters into a single delimited string.
     *
     * @param strApiUri     The web service uri to send the request.
     * @param strWebMethod     The request method to use for sending request such as POST and GET.
     * @param paramText The request parameters as JSON text.
     * @param contentType The content type to use for sending request such as JSON and form-urlencoded.
     * @return The delimited string.
     */
    public static String formatConfigText(String strApiUri, String strWebMethod,String paramText,String contentType)
    {
        String strConfigText = "";

        try
        {
            // Field order must match the order ConfigExtractor reads: uri|method|params|content
            // type.
            strConfigText =
                getValidString(strApiUri) +
                "|" +
                    getValidString(strWebMethod) +
                "|" +
                    getValidString(paramText) +
                "|" +
                    getValidString(contentType);

        }
        catch (Exception ex)
        {
			trace.error("Unable to configure the text " + ex);
        }

        return strConfigText;
    }

    /**
     * Formats the specified <code>raTemplate</code> into a single delimited string.
     * Used to create the config text for the test vehicle (RATemplate).
     *
     * @param raTemplateDbid The database ID of RATemplate vehicle.
     * @return The fully delimited version of the config string.
     */
    public static String formatConfigText(int raTemplateDbid)
    {
        return RARequestProcessorBase.formatConfigText(raTemplateDbid, 3);
    }

    /**
     * Execute a Web service request associated with the specified <code>RAServiceRequest</code>.
     * Parse the configuration text into the uri, request method, parameters and content type.
     *
     * @param request The <code>RAServiceRequest</code> containing <code>CoreRARecord</code> arguments value
     * @throws CJException If an error occurs during execution of the request.
     */
    public void execute(RAServiceRequest request) throws CJException
    {
        //Update status of service request to executing.
        updateStatus(request, 2, "Send Webservice Request action is executing.");

        //From the service request, get the RARecord object which is really a
        //CoreRARecord subclass.
        CoreRARecord record = (CoreRARecord) request.getArgs();

        //If the CoreRecord object is null, log an error.
        if (record == null)
        {
            String strErr = "Send Webservice Request action failed: Service request record object is null.";
            if (trace.general)
            {
                trace.error(strErr);
            }
            updateStatus(request, 4, strErr);
            throw new RAFailedException(strErr);
        }

        //Check for an abort request?
        if (isAborted())
        {
            String msg = "Send Webservice Request action aborted by user.";
            updateStatus(request, 5, msg);
            throw new RAAbortedException(msg);
        }

        // The status object gathers URL, timing, code and message so a failure can be reported in
        // one detail string.
        AlarmWebServiceStatus serviceStatus = new AlarmWebServiceStatus();
        serviceStatus.setAlarmSource(adapter.getAlarmSource().getDisplayName());
        serviceStatus.setAlarmCategory(eventRecord.getCategory());
        //Get the web service parameters to build the request.
        ConfigExtractor extractor = new ConfigExtractor(record.getConfigText());

        //Build and send the web service request.
        try
        {
            // Read on every execution so a changed property takes effect without a restart.
            payloadMaxLength = CJProduct.getIntProperty("webservice.payload.size", payloadMaxLength);
            String uri = extractor.strURI;
            String webMethod = extractor.strRequestType;
            String contentType = extractor.strContentType;
            Map<String,Object> paramsMap = extractor.paramsMap;

            serviceStatus.setUrl(uri);
            serviceStatus.setRequestDateTime(new Date());

            if (extractor.paramsInvalid)
            {
                serviceStatus.setResponseStatus("Failure due to invalid parameters");
                throw new Exception("Failure due to invalid parameters");
            }

            // A parameter value containing "ERROR" blocks sending altogether; a null map counts as
            // valid.
            boolean isFieldCodeValid = isFieldCodeValid(paramsMap);

            if (Feature.WebServiceRA.isBool())
            {
                if(isFieldCodeValid)
                {
                    // Method "1" is GET and "2" is POST. Any other value sends nothing but still
                    // falls through to the success status.
                    if(webMethod.equals("1"))
                    {
                        sendGetWebServiceRequest(paramsMap, uri, serviceStatus);
                    }
                    else if(webMethod.equals("2"))
                    {
                        sendPostWebServiceRequest(paramsMap, uri, contentType, serviceStatus);
                    }
                    serviceStatus.setResponseDateTime(new Date());
                    serviceStatus.setResponseStatus("Success");

                    updateStatus(request, 3,"Web Service Request was sent successfully.");
                }
                else
                {
                    serviceStatus.setResponseStatus("Failure due to invalid field codes");
                    logWebServiceStatusOnFailure(serviceStatus, request);
                }
            }
            else
            {
                serviceStatus.setResponseStatus("Failure due to Advanced Alarming Package not available");
                logWebServiceStatusOnFailure(serviceStatus, request);
            }

        } //try

        catch (Exception e)
        {
            if (serviceStatus.getResponseStatus() == null)
            {
                serviceStatus.setResponseStatus("Failure");
            }
            logWebServiceStatusOnFailure(serviceStatus, request);
        }

    } // execute()

    private void sendGetWebServiceRequest(Map<String, Object> paramsMap, String uri,AlarmWebServiceStatus serviceStatus) throws Exception
    {
        HttpURLConnection conn = null;

        try
        {
            String queryString = getParameterQuery(paramsMap);
            if(!queryString.equals(""))
            {
                uri = uri + "?" + queryString;
            }

            // For GET, the limit applies to the byte length of the full URI including the query
            // string, using the platform's default charset.
            if (uri.getBytes().length < payloadMaxLength)
            {
                URL url = new URL(uri);

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");

                int responseCode = getRespondCode(conn, serviceStatus);
                serviceStatus.setResponseCode(responseCode);
            }
            else
            {
                serviceStatus.setResponseStatus("Failure due to max request length exceeded");

                throw new Exception("Failure due to max request length exceeded");
            }

        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }

    private void sendPostWebServiceRequest(Map<String, Object> paramsMap, String uri,String contentType, AlarmWebServiceStatus serviceStatus) throws Exception
    {
        HttpURLConnection conn = null;
        DataOutputStream dataOutputStream = null;

        String postData = "";

        try
        {
            URL url = new URL(uri);

            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            // Content type "1" sends the parameters as JSON and "2" sends them form-encoded; any
            // other value posts an empty body with no Content-Type header.
            if(contentType.equalsIgnoreCase("1"))
            {
                // JSON Request
                conn.setRequestProperty("Content-Type", "application/json");

                postData = new ObjectMapper().writeValueAsString(paramsMap);
            }
            else if(contentType.equalsIgnoreCase("2"))
            {
                // Form-encoded Request
                conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
                postData = getParameterQuery(paramsMap);
                conn.setRequestProperty( "Content-Length", Integer.toString( postData.getBytes().length ));
            }

            // For POST, the limit is the URI length plus the body length in bytes. Example: a
            // 40-byte URI and a 59,960-byte body give 60,000, which reaches the default limit of
            // 60000 and is rejected.
            int payloadLength = uri.getBytes().length + postData.getBytes().length;

            if (postData != null)
            {
                if (payloadLength < payloadMaxLength)
                {
                    dataOutputStream = new DataOutputStream(conn.getOutputStream());
                    // The body is written as UTF-8 bytes.
                    dataOutputStream.write(postData.getBytes("UTF-8"));
                    dataOutputStream.flush();
                    dataOutputStream.close();

                }
                else
                {
                    serviceStatus.setResponseStatus("Failure due to max request length exceeded");

                    throw new Exception("Failure due to max request length exceeded");
                }
            }

            int responseCode = getRespondCode(conn, serviceStatus);
            serviceStatus.setResponseCode(responseCode);
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }

    private boolean isFieldCodeValid(Map<String,Object> paramsMap)
    {
        boolean fieldCodeIsValid = true;

        if(paramsMap != null && !paramsMap.isEmpty())
        {
            Set<String> paramNameSet = paramsMap.keySet();
            for (String key : paramNameSet)
            {
                // A null value in the map would throw here; JSON nulls in the parameters can
                // produce one.
                if (paramsMap.get(key).toString().contains("ERROR"))
                {
                    fieldCodeIsValid = false;
                }
            }
        }

        return fieldCodeIsValid;
    }

    private int getRespondCode(HttpURLConnection conn, AlarmWebServiceStatus serviceStatus) throws Exception
    {
        int responseCode = 0;
        try
        {
            // Timeouts are read again before every connection so property changes apply to the
            // next request.
            defaultConnectTimeout = CJProduct.getIntProperty("webservice.connect.timeout", defaultConnectTimeout);
            defaultReadTimeout = CJProduct.getIntProperty("webservice.read.timeout", defaultReadTimeout);

            conn.setConnectTimeout(defaultConnectTimeout);
            conn.setReadTimeout(defaultReadTimeout);

            conn.connect();
            responseCode = conn.getResponseCode();

            // Only 2xx responses count as success; the code is saved on the status before the
            // exception so it appears in the failure message.
            if (responseCode < 200 || responseCode >= 300)
            {
                serviceStatus.setResponseCode(responseCode);
                serviceStatus.setResponseStatus("Failure");
                trace.error("Failed : HTTP error code : " + responseCode);

                throw new Exception("Failure due to connection failed");
            }
        }
        catch (Exception e)
        {
            // Timeout detection relies on the exception message text, which can be null.
            if (e.getMessage().contains("connect timed out"))
            {
                serviceStatus.setResponseStatus("Failure due to connection timed out.");
            }
            else if (e.getMessage().contains("Read timed out"))
            {
                serviceStatus.setResponseStatus("Failure due to response timed out.");
            }
            throw e;
        }

        return responseCode;
    }

    /**
     * Returns "" for a null or empty map. Keys and values are URL-encoded as UTF-8 and joined with
     * "&" in the map's order, which is insertion order for maps Jackson builds.
     */
    private String getParameterQuery(Map<String,Object> paramsMap) throws  Exception
    {
        StringBuilder parameterStr = new StringBuilder();

        if(paramsMap != null && !paramsMap.isEmpty())
        {
            try
            {
                boolean first = true;
                for(Map.Entry<String,Object> paramEntryMap : paramsMap.entrySet())
                {
                    if (first)
                    {
                        first = false;
                    }
                    else
                    {
                        parameterStr.append("&");
                    }

                    parameterStr.append(URLEncoder.encode(paramEntryMap.getKey(), "UTF-8"));
                    parameterStr.append("=");
                    parameterStr.append(URLEncoder.encode(paramEntryMap.getValue().toString(), "UTF-8"));
                }

            }
            catch (Exception e)
            {
                trace.error("get URL with parameters is Failed : " + e.getMessage());
                throw e;
            }
        }
        
        return parameterStr.toString();
    }

    /**
     * Always reports status 4. Without an alarm category, a fixed message is used in place of the
     * detail string.
     */
    private void logWebServiceStatusOnFailure(AlarmWebServiceStatus serviceStatus, RAServiceRequest request)
    {
        serviceStatus.setResponseDateTime(new Date());
        String webServiceStatus = getStatusMessage(serviceStatus);

        if (webServiceStatus != null)
        {
            updateStatus(request, 4, "Web Service Request action failed. Caused by: " + webServiceStatus);
        }
        else
        {
            updateStatus(request, 4, "Web Service Request action failed. Caused by: Alarm Category is missing");
        }
    }

    /**
     * Returns null when the alarm category is null; the caller relies on that to choose its
     * fallback message.
     */
    private String getStatusMessage(AlarmWebServiceStatus serviceStatus)
    {
        String alarmDetail = null;

        if (serviceStatus.getAlarmCategory() != null)
        {
            alarmDetail = " alarmWorkOrderStatus = { " +
                    "\"Destination Address : \"" + serviceStatus.getUrl() + "\", " +
                    "\"Alarm Source : \"" + serviceStatus.getAlarmSource() + "\", " +
                    "\"Alarm Category : \"" + serviceStatus.getAlarmCategory() + "\", " +
                    "\"Response Time : \"" + (serviceStatus.getResponseTime(serviceStatus.getRequestDateTime(), serviceStatus.getResponseDateTime())) + " sec\", " +
                    "\"Response Code : \"" + serviceStatus.getResponseCode() + "\", " +
                    "\"Response Message : \"" + serviceStatus.getResponseStatus() + "\"}";
        }

        return alarmDetail;
    }

} // class WebServiceRARequestProcessor
