/*
 * Works out, on each poll, which alarm sound a browser session should play, from the counts of
 * critical and non-critical events awaiting acknowledgement for that session. It keeps the counts
 * from the previous poll, so any rise counts as new alarms. It also records silence and snooze
 * start times when SILENCE or SNOOZE elements appear in request payloads. getAudio opens a data
 * session, refreshes the counts and returns a critical URL, a warning URL or an empty string,
 * based on operator preferences and whether alerting is active; choosing a sound clears silence
 * and snooze. Every count query uses the session given to setSession, which is null until that
 * call.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.OperatorPreferences;
import com.callazo.green.core.event.EventInfo;
import com.callazo.green.core.event.LocationDependentEventInfo;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.ajax.payload.MessagePayload;

import java.util.Date;

public class AudibleAlarmManager {
    static final String DEFAULT_WARNING_URL = "/_common/lvl5/sounds/normal_alarm.wav";
    static final String DEFAULT_CRITICAL_URL = "/_common/lvl5/sounds/critical_alarm.wav";
    /**
     * Snooze length in milliseconds, from the event.audible.snooze property given in minutes; the
     * default 5 gives 300000 ms.
     */
    static final int SILENCE_DURATION = CJProduct.getIntProperty("event.audible.snooze", 5) * 1000 * 60;

    /**
     * Counts seen on the previous getAudio call; a current count above these means new alarms.
     */
    private int currentCriticalAlarms = 0;
    private int currentWarningAlarms = 0;

    /**
     * Null means not silenced; set on the first SILENCE only, and cleared only when a sound is
     * chosen or on close.
     */
    private Date startOfSilence;
    /**
     * Null means not snoozing; keeps the first SNOOZE time until the snooze expires, a sound is
     * chosen, or close.
     */
    private Date startOfSnooze;

    EventInfo eventInfo;
    PlatformUserSession session;
    AudibleAlarmManagerHelper helper;

    public AudibleAlarmManager() {
        this(new AudibleAlarmManagerHelper());
    }

    AudibleAlarmManager(AudibleAlarmManagerHelper newHelper) {
        endSnooze();
        helper = newHelper;
        eventInfo = helper.getInfo();
        session = null;
    }

    public void setSession(PlatformUserSession session) {
        this.session = session;
        // The cast throws ClassCastException if the helper's info is not a
        // LocationDependentEventInfo.
        if (helper.securityDomainsEnabled()) {
            ((LocationDependentEventInfo) eventInfo).add(session, session.getAccessibilityMapper());
        }
    }

    public PlatformUserSession getSession() {
        return session;
    }

    public void checkSilence(MessagePayload requestPayload) {
        if (requestPayload.getBody().element("SILENCE") != null) {
            startSilence();
        }
        // Event info is fetched again on every check, so later counts use the helper's current
        // instance.
        eventInfo = helper.getInfo();
    }

    public void checkSnooze(MessagePayload requestPayload) {
        if (requestPayload.getBody().element("SNOOZE") != null) {
            startSnooze();
        }
        // Clears an expired snooze; when neither silence nor snooze is set, isActive is true and
        // clearing changes nothing.
        if (isActive()) {
            endSnooze();
        }
        eventInfo = helper.getInfo();
    }

    /**
     * Returns "2" if any critical event awaits acknowledgement, else "1" for any non-critical one,
     * else "0"; critical wins when both are pending.
     */
    public String getState() {
        String menuState;
        if (eventInfo.getCriticalAckPending(session) > 0) {
            menuState="2";
        } else if (eventInfo.getNonCriticalAckPending(session) > 0) {
            menuState="1";
        } else {
            menuState="0";
        }
        return menuState;
    }

    public String getAudio() {
        CoreDataSession cs = null;
        try {
            // Opened inside try so the finally block closes it even when a later step throws.
            cs = helper.getSession(session);

            // Both checks run on every call, so the stored counts are refreshed even when no sound
            // is returned.
            boolean newCriticalAlarms = checkNewCriticalAlarms();
            boolean newWarningAlarms = checkNewWarningAlarms();

            String soundURL = "";
            if (hasEvents()) {
                soundURL = getSoundURL(cs, newCriticalAlarms, newWarningAlarms);
            }

            return soundURL;
        } catch (Exception e) {
            // Any failure is logged and yields no sound instead of propagating.
            session.logError(3000, "cannot get audio: "+e.getMessage(), true);
            return "";
        } finally {
            if (cs != null) {
                cs.close();
            }
        }
    }

    private void startSilence() {
        if (startOfSilence == null) {
            startOfSilence = new Date();
        }
    }

    private void startSnooze() {
        if (startOfSnooze == null) {
            startOfSnooze = new Date();
        }
    }

    private void endSilence() {
        startOfSilence = null;
    }

    private void endSnooze() {
        startOfSnooze = null;
    }

    /**
     * Active when neither silence nor snooze is set, or when the snooze began more than
     * SILENCE_DURATION ago; a snooze started at time t with the default 300000 ms makes this true
     * after t+300000. A set silence keeps it inactive unless an expired snooze is also present.
     */
    public boolean isActive() {
        if (startOfSilence == null && startOfSnooze == null) {
            return true;
        }
        if (startOfSnooze != null && startOfSnooze.getTime() + SILENCE_DURATION < new Date().getTime()) {
            return true;
        }

        return false;
    }

    private boolean checkNewCriticalAlarms() {
        // Only a rise counts as new: stored 2 and now 3 gives true and stores 3, while 3 then 1
        // gives false and stores 1.
        boolean newCriticalEvents = eventInfo.getCriticalAckPending(session) > currentCriticalAlarms;
        currentCriticalAlarms = eventInfo.getCriticalAckPending(session);
        return newCriticalEvents;
    }

    private boolean checkNewWarningAlarms() {
        boolean alarms = eventInfo.getNonCriticalAckPending(session) > currentWarningAlarms;
        currentWarningAlarms = eventInfo.getNonCriticalAckPending(session);
        return alarms;
    }

    private boolean hasEvents() {
        return hasCriticalAlarms() || hasWarningAlarms();
    }

    private boolean hasCriticalAlarms() {
        return currentCriticalAlarms > 0;
    }

    private boolean hasWarningAlarms() {
        return currentWarningAlarms > 0;
    }

    private String getSoundURL(CoreDataSession cs, boolean newCriticalAlarms, boolean newWarningAlarms) {

        String url = "";
            OperatorPreferences prefs = cs.getOperator().getPreferences(cs);

            // New alarms always qualify, but existing ones only while active; in both cases the
            // operator preference must be on.
            boolean playCriticalAlarmAudio = (newCriticalAlarms || (hasCriticalAlarms() && isActive()))
                    && prefs.getBooleanValue("lvl5_critical_alarm");

            boolean playWarningAlarmAudio = (newWarningAlarms || (hasWarningAlarms() && isActive()))
                && prefs.getBooleanValue("lvl5_warning_alarm");

            if (playCriticalAlarmAudio || playWarningAlarmAudio) {
                // Critical takes precedence, so only one URL is returned even when both kinds
                // qualify.
                if (playCriticalAlarmAudio) {
                    url = getCriticalURL(prefs);
                } else {
                    url = getWarningURL(prefs);
                }
                // Playing any sound resets silence and snooze, so a later SILENCE or SNOOZE starts
                // a fresh period.
                startOfSilence = null;
                startOfSnooze = null;
            }

        return url;

    }

    private String getCriticalURL(OperatorPreferences prefs) {
        String criticalURL = prefs.getStringValue("lvl5_critical_alarm_url");
        // An unset or empty preference falls back to the built-in default sound.
        if (criticalURL == null || criticalURL.length() == 0) {
            criticalURL = DEFAULT_CRITICAL_URL;
        }

        return criticalURL;
        
    }

    private String getWarningURL(OperatorPreferences prefs) {
        String warningURL = prefs.getStringValue("lvl5_warning_alarm_url");
        if (warningURL == null || warningURL.length() == 0) {
            warningURL = DEFAULT_WARNING_URL;
        }

        return warningURL;
    }

    /**
     * Clears references and timers but keeps the stored counts.
     */
    public void close() {
        eventInfo = null;
        session = null;
        startOfSilence = null;
        startOfSnooze = null;
    }

    /**
     * Wraps static lookups so that a different helper can be passed through the package-private
     * constructor.
     */
    static class AudibleAlarmManagerHelper {
        EventInfo getInfo() {
            return EventInfo.getInfo();
        }

        CoreDataSession getSession(UserSession session) throws CoreDatabaseException {
            return CoreDataSession.open(session);
        }

        boolean securityDomainsEnabled() {
            return Operator.securityDomainsEnabled();
        }
    }
}
