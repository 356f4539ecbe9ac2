/*
 * Holds the details of one alarm web service call (destination, alarm source and category, request
 * and response times, response code and message) and renders them as a single log line.
 * getResponseTime computes a duration from the two dates it is given but does not store it. A
 * caller must pass that result to setResponseTime before toString will show it. Failures in the
 * calculation go to the class-wide trace logger.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJTrace;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmWebServiceStatus {

    private long id = 0;
    private String url;
    private Date requestDateTime = null;
    private Date responseDateTime = null;
    private String alarmSource;
    private String alarmCategory;
    private int responseCode;
    private String responseStatus;
    private long responseTime;

    private static final CJTrace trace = new CJTrace(AlarmWebServiceStatus.class);

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getRequestDateTime() {
        return requestDateTime;
    }

    public void setRequestDateTime(Date requestDateTime) {
        this.requestDateTime = requestDateTime;
    }

    public Date getResponseDateTime() {
        return responseDateTime;
    }

    public void setResponseDateTime(Date responseDateTime) {
        this.responseDateTime = responseDateTime;
    }

    public String getAlarmSource() {
        return alarmSource;
    }

    public void setAlarmSource(String alarmSource) {
        this.alarmSource = alarmSource;
    }

    public String getAlarmCategory() {
        return alarmCategory;
    }

    public void setAlarmCategory(String category) {
        this.alarmCategory = category;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(String responseStatus) {
        this.responseStatus = responseStatus;
    }

    /**
     * The argument is a boxed Long unboxed into a primitive, so passing null throws
     * NullPointerException.
     */
    public void setResponseTime(Long resposeTime) {
        this.responseTime = resposeTime;
    }

    /**
     * Both dates are formatted to whole seconds and parsed back, which drops milliseconds before
     * subtracting. For example, 10:00:00.900 and 10:00:02.100 become 10:00:00 and 10:00:02, giving
     * 2 rather than the 1 a raw millisecond difference would give. A response earlier than the
     * request gives a negative value.
     */
    public Long getResponseTime(Date requestDateTime, Date responseDateTime) {
        if (requestDateTime != null && responseDateTime != null) {
            try {
                String startDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(requestDateTime);
                String endDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(responseDateTime);

                SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

                Date d1 = format.parse(startDate);
                Date d2 = format.parse(endDate);

                // difference in whole seconds
                long result = ((d2.getTime() - d1.getTime()) / 1000);

                return result;
            }
            catch (Exception e) {
                trace.error("Unable to calculate Response Time! Exception: " + e);
            }
        }
        // A null date or a failed parse both return 0, the same value as a zero-second response.
        return 0L;
    }

    @Override
    public String toString() {
        // The leading timestamp is the time toString runs, not the request or response time.
        // Response Time is the stored field, not recomputed.
        String alarmDetail = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy").format(new Date())+" - alarmWorkOrderStatus = { \"Destination Address : \""+getUrl()+"\", "+
                "\"Alarm Source : \""+alarmSource+"\", "+
                "\"Alarm Category : \""+alarmCategory+"\", "+
                "\"Response Time : \""+responseTime+"\", "+
                "\"Response Code : \""+responseCode+"\", "+
                "\"Response Message : \""+responseStatus+"\"}";
        return alarmDetail;
    }
}
