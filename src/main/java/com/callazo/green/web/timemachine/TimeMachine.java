package com.callazo.green.web.timemachine;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.field.PercentProgressReporter;
import com.callazo.green.core.field.TrendDataSession;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Holds the time-machine view window, the selected time and the tick spacing, and pushes changes
 * to registered listeners and to a trend data session.
 */
public class TimeMachine implements Timeline {

    private long dataStartTime = 0; // the start time according to which data can be pulled
    private long viewStartTime = 0; // the start time viewed by the client
    private long dataEndTime = 0; // the end time according to which data can be pulled, capped at the server time

    private long viewEndTime  = 0; // the end viewed by the user
    private long serverTime  = 0;  // the server's current time, rounded to the interval and pushed one interval ahead
    private long currTime   = 0; // the selected time, adjusted to the precision
    private long interval   = 0; // distance between ticks, in milliseconds
    private long precision  = 0; // granularity that times are rounded down to, in milliseconds
    private boolean loop    = false;
    private int range       = 0;
    private boolean tmActive = false;
    PercentProgressReporter progressUpdater = new PercentProgressReporter();
    /**
     * Static and shared by every instance, so each constructor refills the same map; keys are
     * decimal strings of the range in hours.
     */
    private static final HashMap<String, int[]> intervalMap = new HashMap<>();



    public TimeMachine(){
        // Must run before setRange, which looks up this map, and setRange must run before
        // setServer, which divides by the interval it sets.
        loadIntervalMap();
        setRange(1);
        setServer();

    }

    public void loadIntervalMap(){
        /* the key is the range in hours; the value is an array where the first element
           is the tick interval for that range and the second is the precision that
           times are rounded down to

           both values are in minutes
           */

        intervalMap.put("168", new int[] {180, 5});
        intervalMap.put("48", new int[] {60, 5});
        intervalMap.put("24", new int[] {30, 5});
        intervalMap.put("12", new int[] {15, 5});
        intervalMap.put("8", new int[] {10, 5});
        intervalMap.put("4", new int[] {5, 1});
        intervalMap.put("1", new int[] {1, 1});
    }
    
    public long setTime(Date userTime){
        currTime = generateAdjustedTime(userTime);
        notifyTimeChanged();
        return currTime;
    } 

    private void setDataStart(){
        dataStartTime = viewStartTime;
    }

    public long setStart(Date startTime){
        viewStartTime = generateAdjustedTime(startTime);
        setDataStart();
        notifyRangeChanged();
        return viewStartTime;
    }

    private void setDataEnd(){
        if(viewEndTime > serverTime){
            dataEndTime = serverTime;
        }
        else{
            dataEndTime = viewEndTime;
        }
    }

    public long setEnd(Date endTime){
        viewEndTime = generateAdjustedTime(endTime);
        setDataEnd();
        notifyRangeChanged();
        return viewEndTime;
    }

    public long setServer(){ // set the time that the server considers the current time at a given moment
        // setting the server's version of the current time
        serverTime = generateAdjustedInterval(new Date()) + interval; //pushes the server time one interval forward-- serves as the max tick
        return serverTime;
    }

    /**
     * iRange must be one of the hour values keyed in intervalMap; any other value gives a null
     * lookup and a NullPointerException before range is changed.
     */
    public void setRange(int iRange){
        setInterval(iRange);
        setPrecision(iRange);
        // Stored in milliseconds, so 168 hours is 604800000, which still fits in an int.
        range = iRange*60*60*1000;
        notifyRangeChanged();
    }

    /**
     * Minutes to milliseconds, for example 180 minutes becomes 10800000 ms for the 168-hour range.
     */
    private void setInterval(long range){
        int[] interv = intervalMap.get(String.valueOf(range));
        interval = interv[0]*60*1000;
    }

    private void setPrecision(long range){
        int[] tmp = intervalMap.get(String.valueOf(range));
        precision = tmp[1]*60*1000;
    }

    private void setLoop(boolean userLoop){
        loop = userLoop;
    }

    @Override
    public long getTime(){return currTime;} // the current time as shown to the client. note: not the same as server

    @Override
    public long getStart(){return dataStartTime;} // the current start time as viewable by the client.

    public long getViewStart(){return viewStartTime;}

    @Override
    public long getEnd(){return dataEndTime;} // data end time, capped at the server time

    public long getViewEnd(){return viewEndTime;}

    @Override
    public int getRange(){return range;}

    @Override
    public long getInterval(){return interval;}

    public long getServer(){return serverTime;} // the time as seen from the server
    

    public float getProgress(){return progressUpdater.getFractionComplete();}
    public int getProgressCompleted(){return progressUpdater.getCompletedStepsInOperation();}
    public int getProgressTotal(){return progressUpdater.getTotalStepsInOperation();}


    /**
     * Precision must already be set, since dividing by zero throws ArithmeticException.
     */
    public long generateAdjustedTime(Date time) {
        /* <br>this function adjusts a Date to a time determined by the machine according
            to the given precision. The time that the user sets is not guaranteed
            to be the time the machine ends up with.</br>
        */
        Calendar currCalTime = Calendar.getInstance();
        currCalTime.setTime(time);
        currCalTime.set(Calendar.SECOND, 0);
        // Integer division floors the epoch millis to a multiple of precision; with 5-minute
        // precision, 10:07:00 becomes 10:05:00 in UTC-aligned steps.
        long preciseTime = currCalTime.getTimeInMillis() / precision;
        preciseTime *= precision;
        return preciseTime;
    }

    /**
     * Relies on interval being non-zero, which setRange guarantees once it has succeeded.
     */
    public long generateAdjustedInterval(Date time){
        /* differs from generateAdjustedTime() in that it generates a time according to the interval,
        * instead of the precision (for serverTime attributes)
         */
        Calendar currCalTime = Calendar.getInstance();
        currCalTime.setTime(time);
        currCalTime.set(Calendar.SECOND, 0);
        long preciseTime = currCalTime.getTimeInMillis() / interval;
        preciseTime *= interval;
        return preciseTime;
    }

    public void activate(){
        tmActive = true;
        notifyActiveStateChanged();

    }

    public void deactivate(){
        tmActive = false;
        notifyActiveStateChanged();
    }

    @Override
    public boolean isActivate(){return tmActive;}

    @Override
    public void setupSession(CoreDataSession session){
        // Without a trend data session nothing is registered and the session is left untouched.
        TrendDataSession tds = session.getTrendDataSession();
        if(tds != null){
            // Progress is cleared before registering so earlier fractions do not carry into the
            // new operation.
            progressUpdater.clearProgress();
            tds.registerProgressReporter(progressUpdater);
            // Passes true so the range and ticks are sent along with the time on first setup.
            updateSession(session, true);
        }

    }

    @Override
    public void releaseSession(CoreDataSession session){
       if(session != null){
           TrendDataSession tds = session.getTrendDataSession();
           if(tds != null){
               tds.unregisterProgressReporter(progressUpdater);
               progressUpdater.clearProgress();
           }
       }
    }

    @Override
    public void updateSession(CoreDataSession session, boolean rangeChanged){
        TrendDataSession tds = session.getTrendDataSession();
        if(tds!=null){
            if(rangeChanged){
                // Sends the data bounds, not the view bounds, so the end is capped at serverTime.
                tds.setRange(getStart(), getEnd());
                // The cast is lossless for every interval in the map; the largest is 10800000 ms.
                tds.setTicks((int)interval, TimeUnit.MILLISECONDS);
            }

            tds.setTime(getTime());
        }
    }

    /**
     * A set, so registering the same listener twice still gives it only one notification per
     * change.
     */
    Set<TimelineListener> listeners = new HashSet<>();
    @Override
    public void register(TimelineListener listener) {
        listeners.add(listener);

    }

    @Override
    public void unregister(TimelineListener listener) {
        listeners.remove(listener);
    }

    private void notifyActiveStateChanged(){
        for(TimelineListener listener : listeners){
            listener.activeStateChanged(this);
        }
        
    }

    private void notifyTimeChanged(){
        for(TimelineListener listener : listeners){
            listener.timeChanged(this);
        }
    }

    private void notifyRangeChanged(){
        for(TimelineListener listener : listeners){
            listener.rangeChanged(this);
        }
    }

}
