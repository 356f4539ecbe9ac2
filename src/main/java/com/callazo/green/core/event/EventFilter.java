package com.callazo.green.core.event;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds one field comparison plus location, alarm type, view, start position and date range
 * settings used to select events.
 */
public class EventFilter
{
   /**
    * Marks a filter with no comparison; the constructor falls back to it for any operation outside
    * EQUAL..GREATERTHAN.
    */
   private final static int NOP = -1;

   public final static int EQUAL = 0;
   public final static int NOTEQUAL = 1;
   public final static int LESSTHAN = 2;
   public final static int GREATERTHAN = 3;

   private int fieldID; //typically this is like the column index in a db table.
   private int operation;
   private String value;
   private int locationDbid;
   private boolean isOnGeoRoot;
   private List alarmTypes;
   private int viewType;
   private long startRecordId;
   private long startIncidentId;
   private int startToDo;
   private Date startDate;
   private Date endDate;


   private boolean directionTimeIncreasing = false;

   /**
    * The dates are cloned both in and out, because Date is mutable and a caller could otherwise
    * change this filter's range from outside.
    */
   public Date getStartDate() {
      return startDate ==  null? null : (Date)startDate.clone();
   }

   public void setStartDate(Date startDate) {
      this.startDate =  startDate ==  null? null : (Date)startDate.clone();
   }

   public Date getEndDate() {
      return endDate ==  null? null : (Date)endDate.clone();
   }

   public void setEndDate(Date endDate) {
      this.endDate =  endDate ==  null? null : (Date)endDate.clone();
   }

   /**
    * Simple constructor, creates an EventFilter with no restrictions.
    */
   public EventFilter()
   {
      this.fieldID = 0;
      this.operation = NOP;
      value = null;
      alarmTypes = new ArrayList();
      endDate = null;
      startDate = null;
   }

   /**
    * This creates an EventFilter that filters out only those events whose
    * fieldID matches the specifies fieldID, has the specified operation
    * and has the specified value.

    * @param fieldID
    * @param operation
    * @param value
    */
   public EventFilter(int fieldID, int operation, String value)
   {
      this.fieldID = fieldID;
      // An unknown operation code is stored as NOP rather than rejected, so the filter quietly
      // applies no comparison.
      if ((operation >= EQUAL) && (operation <= GREATERTHAN))
         this.operation = operation;
      else
         this.operation = NOP;

      this.value = value;
      alarmTypes = new ArrayList();
   }

   /**
    * Copy constructor.  Creates an EventFilter with the field, operation and value
    * of the given EventFilter.
    *
    * @param filter The EventFilter to copy.
    */
   public EventFilter(EventFilter filter)
   {
      fieldID = filter.fieldID;
      operation = filter.operation;
      value = filter.value;
   }

   /**
    * Set the list of alarm types that this filter filters
    * @param types The list of alarm types
    */
   public void setAlarmTypes(List types) {
      // The list is stored by reference, so later changes by the caller show up in this filter.
      alarmTypes = types;
   }

   /**
    * Set the location database ID that this filter filters for
    * @param dbid The dbid to filter on (0 means no location)
    */
   public void setLocationDbid(int dbid) {
         locationDbid = dbid;
   }

   /**
    * Set whether or not we should pick out just the top-level areas
    * @param val true if we should pick only from the top-most areas
    */
   public void setIsOnGeoRoot(boolean val) {
      isOnGeoRoot = val;
   }

   /**
    * Set the view type for the view that this filter is associated with.
    * @param val value of the type of view that this filter is intended for
    */
   public void setViewType(int val) {
      viewType = val;
   }

   /**
    * Retrieve a list of alarm types that this filter filters
    * @return The alarm types
    */
   public List getAlarmTypes() {
      return alarmTypes;
   }

   /**
    * Retrieve the location database id that this filter filters for
    * @return The location dbid (0 means no location filtering)
    */
   public int getLocationDbid() {
      return locationDbid;
   }

   /**
    * Retrieve whether or not we are using only the so-called top-level areas...
    * @return true if we are using only the top-most areas with the filter
    */
   public boolean getIsOnGeoRoot() {
      return isOnGeoRoot;
   }

   /**
    * Retrieve the type of view that this filter is associated with.
    * Currently this is a type int, but this might need to be changed
    * to something larger later on.  Certainly the int value will not
    * be sufficient to represent the type of View that the filter belongs
    * to, IF we allow users to create other types of views in the future.
    * Hardcoding the view types here will not be the best solution going
    * forward.
    * @return the type of view that this filter is intended for
    */
   public int getViewType() {
      return viewType;
   }

   public void setStartRecordId(long startRecordId) {
      this.startRecordId = startRecordId;
   }

   public long getStartRecordId() {
      return startRecordId;
   }

   public void setStartIncidentId(long startIncidentId) {
      this.startIncidentId = startIncidentId;
   }

   public long getStartIncidentId() {
      return startIncidentId;
   }

   public void setStartToDo(int startToDo) {
       this.startToDo = startToDo;
   }
   
   public int getStartToDo() {
      return startToDo;
   }

   public void setDirectionTimeIncreasing(boolean timeIncreasing) {
      this.directionTimeIncreasing = timeIncreasing;
   }

    public boolean isDirectionTimeIncreasing() {
      return directionTimeIncreasing;
   }

    public int getFieldID()
    {
        return fieldID;
    }

    public int getOperation()
    {
        return operation;
    }

    public String getValue()
    {
        return value;
    }


}
