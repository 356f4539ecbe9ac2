/*
 * Mutable holder for the parameters of an event request: the target record or record id, operator,
 * system type, action time, location, category dbid, category list, event count, comments, and
 * whether critical and non-critical events are affected. Each setter stores its argument as given
 * with no checks, and each getter returns the stored value. The category list is kept and handed
 * back by reference.
 */
package com.callazo.green.core.event;

import com.callazo.green.core.data.Operator;

import java.util.List;

public class EventRequestContainer
{
    private CoreEventRecord record;
    private long recordID;
    private Operator operator;
    private int nSystemType;
    private long actionTime;
    private long locationDbid;
    /**
     * Read and written through getEventCategories and setEventCategories, so the field name and
     * the accessor names differ. It stays null until set.
     */
    private List alarmTypes;
    private long categoryDbid;
    private int eventCount;
    private boolean affectCritical; 
    private boolean affectNonCritical;

    private String comments;
    
    // by default a request affects both critical and non-critical events
    public EventRequestContainer() {
        // Both flags start true, so a request that never calls these setters applies to critical
        // and non-critical events alike.
        affectCritical = true;
        affectNonCritical = true;
    }

    public CoreEventRecord getEventRecord() {
        return record;
    }

    public long getRecordID() {
        return recordID;
    }
    
    public Operator getOperator() {
        return operator;
    }
    
    public int getSystemType() {
        return nSystemType;
    }
    
    public long getActionTime() {
        return actionTime;
    }
    
    public long getLocationDbid() {
        return locationDbid;
    }
    
    public long getCategoryDbid() {
        return categoryDbid;
    }
    
    public List getEventCategories() {
        return alarmTypes;
    }
    
    public int getEventCount() {
        return eventCount;
    }
    
    public boolean doesAffectCritical() {
        return affectCritical;
    }
    
    public boolean doesAffectNonCritical() {
        return affectNonCritical;
    }

    public void setEventRecord(CoreEventRecord record) {
        this.record = record;
    }
    
    public void setRecordID(long recordID) {
        this.recordID = recordID;
    }
    
    public void setOperator(Operator operator) {
        this.operator = operator;
    }
    
    public void setSystemType(int nSystemType) {
        this.nSystemType = nSystemType;
    }
    
    public void setActionTime(long newActionTime) {
        this.actionTime = newActionTime;
    }
    
    public void setLocationDbid(long locationDbid) {
        this.locationDbid = locationDbid;
    }
    
    public void setCategoryDbid(long catDbid) {
        this.categoryDbid = catDbid;
    }

    public void setEventCategories(List cats) {
        alarmTypes = cats;
    }
    
    public void setEventCount(int num) {
        eventCount = num;
    }
    
    public void setAffectCritical(boolean affectCritical) {
        this.affectCritical = affectCritical; 
    }
    
    public void setAffectNonCritical(boolean affectNonCritical) {
        this.affectNonCritical = affectNonCritical;
    }

    public void setComments(String comments) 
    { 
        this.comments = comments; 
    }


    public String getComments() 
    { 
        return comments; 
    }
}
