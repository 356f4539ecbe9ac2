/*
 * Collects keyed progress messages and renders them as HTML. A caller opens an entry with
 * startMessage and closes it with endMessage or endMessageWithError under the same key;
 * singleMessage and errorMessage record a finished one-part entry. Each setter stamps the current
 * time, and toHtmlWithTimestamp prints every entry with those times, oldest first or newest first.
 */
package com.callazo.green.web.ccn.autodiscovery;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DiscoveryStatusMessageManager {
    /**
     * Insertion order is kept, so entries render in the order their keys were first added;
     * updating an existing key, even through put, leaves it in its original place.
     */
    private Map<Object, MessageEntry> messageMap = new LinkedHashMap<>();

    /**
     * Holds one message pair; the times are set only as a side effect of the two text setters.
     */
    private static class MessageEntry {
        String startMessage;
        String endMessage;
        long startTime;
        long endTime;
        boolean error;

        public String getStartMessage() {
            return startMessage;
        }

        public void setStartMessage(String startMessage) {
            this.startTime = new Date().getTime();
            this.startMessage = startMessage;
        }

        public String getEndMessage() {
            return endMessage;
        }

        public void setEndMessage(String endMessage) {
            this.endTime = new Date().getTime();
            this.endMessage = endMessage;
        }

        public boolean isError() {
            return error;
        }

        public void setError(boolean error) {
            this.error = error;
        }
    }


    /**
     * With reverse true, the newest entry is rendered first; an empty map yields just "<BR/>".
     */
    public String toHtmlWithTimestamp(boolean reverse) {
        Object[] messageArray = messageMap.entrySet().toArray();

        StringBuffer fullMessage = new StringBuffer("");

        int i = reverse ? messageArray.length-1 : 0;

        while (reverse ? i>=0 : i < messageArray.length )  {
            MessageEntry message = ((Map.Entry<Object, MessageEntry>)messageArray[i]).getValue();
            // The 12-hour pattern carries no AM or PM marker, so 01:05:00 and 13:05:00 print the
            // same.
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss");

            // A line break is added only before entries that have both a start and an end text.
            if (message.getStartMessage() != null && message.getEndMessage() != null)
                fullMessage.append("<BR/>");

            if(message.isError())
                fullMessage.append("<div class=\"error\">");
            else
                fullMessage.append("<div class=\"standard\">");

            if (message.startMessage != null) {
                // For example, startMessage("scan","Scanning") then endMessage("scan","Done")
                // renders "[hh:mm:ss] Scanning... [hh:mm:ss] Done" inside one div.
                String timestamp = "[" + formatter.format(new Date(message.startTime)) + "] ";
                fullMessage.append(timestamp);
                fullMessage.append(message.startMessage);
            }
            if (message.endMessage != null) {
                String timestamp = "[" + formatter.format(new Date(message.endTime)) + "] ";
                fullMessage.append(timestamp);
                fullMessage.append(message.endMessage);
            }

            fullMessage.append("</div>");

            i = reverse ? i-1 : i+1;
        }

        fullMessage.append("<BR/>");
        return fullMessage.toString();
    }

    public void startMessage(Object key, String value) {
        // The ellipsis marks the text as an operation still in progress; the end text is appended
        // after it.
        value = value + "... ";
        if (messageMap.get(key) != null)
            messageMap.get(key).setStartMessage(value);
        else {
            MessageEntry message = new MessageEntry();
            message.setStartMessage(value);
            messageMap.put(key, message);
        }
    }

    /**
     * If no start was recorded for the key, a new entry holds only the end text and time.
     */
    public void endMessage(Object key, String value) {
        if (messageMap.get(key) != null)
            messageMap.get(key).setEndMessage(value);
        else {
            MessageEntry message = new MessageEntry();
            message.setEndMessage(value);
            messageMap.put(key, message);
        }
    }

    public void endMessageWithError(Object key, String value){
        MessageEntry msg = messageMap.get(key);
        if(msg != null){
            msg.setEndMessage(value);
            msg.setError(true);
        } else {
            MessageEntry message = new MessageEntry();
            message.setEndMessage(value);
            message.setError(true);

            messageMap.put(key, message);
        }
    }

    /**
     * put replaces any existing entry for the key, discarding its end text and error flag.
     */
    public void singleMessage(String key, String value) {
        MessageEntry message = new MessageEntry();
        message.setStartMessage(value);

        messageMap.put(key, message);
    }

    public void errorMessage(String key, String value) {
        MessageEntry message = new MessageEntry();
        message.setStartMessage(value);
        message.setError(true);
        messageMap.put(key, message);
    }
}
