package com.callazo.green.popup.protocol;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

/**
 * Server-generated message sent to the client that a critical alarm has been generated or that a normal alarm
 * has transitioned to the 'to-normal' state. The text represents the human-displayable message. The ackRequired
 * flag is set for critical messages and cleared for normal alarms.
 */
public class AlarmNotification extends AlarmMessage {
    private String text;
    private String url;
    private boolean isCritical;
    private boolean ackRequired;
    private Date generationTime;

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public boolean isCritical() {
        return isCritical;
    }

    public boolean ackRequired() {
        return ackRequired;
    }

    public Date getGenerationTime() {
        return generationTime;
    }

    protected AlarmNotification() { //no-arg constructor for decode
    }

    public AlarmNotification(String id, String text, String url, boolean crit, boolean ack, Date genTime) {
        super(id);
        this.text = text;
        this.url = url;
        isCritical = crit;
        ackRequired = ack;
        this.generationTime = genTime;
    }

    public String getType() {
        return TYPE_NOTIFICATION;
    }

    /**
     * Order: text, url, critical flag, ack flag, then time as epoch millis. text, url and
     * generationTime must be non-null or writing fails.
     */
    void encode(ObjectOutputStream os, int targetRev) throws IOException {
        os.writeUTF(text);
        os.writeUTF(url);
        os.writeBoolean(isCritical);
        os.writeBoolean(ackRequired);
        os.writeLong(generationTime.getTime());
    }

    void decode(ObjectInputStream is, int targetRev) throws IOException {
        text = is.readUTF();
        url = is.readUTF();
        isCritical = is.readBoolean();
        ackRequired = is.readBoolean();
        // Only epoch millis travel on the wire; the Date is rebuilt from them.
        long millis = is.readLong();
        generationTime = new Date(millis);
    }

    public String toString() {
        return getText();
    }

    /**
     * Clears only the critical flag; ackRequired is left as it was.
     */
    public void markToNormal() {
        isCritical = false;
    }
}
