/*
 * Keeps four process-wide alarm counts: critical ack pending, non-critical ack pending, return
 * pending and closed. getInfo creates one shared instance and seeds it from the database on first
 * use. After that the package-level hooks alarmAdded, alarmAcked, alarmReturnedToNormal and
 * alarmsDeleted adjust the counts in memory from record flags. When security domains are enabled,
 * the shared instance comes from LocationDependentEventInfo.getInfo() instead. A database-close
 * listener drops the instance so the next getInfo reloads it. assertEventInfoIsCorrect checks the
 * in-memory counts against a fresh database count.
 */
package com.callazo.green.core.event;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.data.CoreDatabaseListener;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.ui.UserSession;

import java.util.Iterator;
import java.util.List;

public class EventInfo {
   //unacknowledged critical alarms
   protected int criticalAckPend;
   //unacknowledged non-critical alarms
   protected int nonCriticalAckPend;
   //total return pending alarms (which could include unacknowledged)
   protected int totalReturnPend;
   //total closed alarms (which could include unacknowledged alarms)
   protected int totalClosed;

   static {
      // Registering here means a database close clears the cached instance, so counts are rebuilt
      // from the new database rather than carried over.
      CoreDatabaseServer.addListener(new CoreDatabaseListener() {
         public void databaseClose() {
            eventInfo = null;
         }
      });
   }

   protected void clear() {
      criticalAckPend = 0;
      nonCriticalAckPend = 0;
      totalReturnPend = 0;
      totalClosed = 0;
   }

   /**
    * Creation runs under the class lock. If loading the counts fails, the field is reset to null
    * before the exception is rethrown, so a later call retries instead of returning a partly
    * filled object.
    */
   public static synchronized EventInfo getInfo() {
   if (eventInfo == null) {
         try {
            if (!Operator.securityDomainsEnabled())
               eventInfo = new EventInfo();
            else
               eventInfo = LocationDependentEventInfo.getInfo();

            CoreEventRecordManager.setEventInfoCountsFromDb(eventInfo);
         }catch (CoreEventRecordException e) {
            eventInfo = null;
            CJProduct.logFault(e.getMessage(), e);
            throw new CJRuntimeException("Exception when setting event counts", e);
         }
      }
      return eventInfo;
   }

    public void setCriticalAckPending(int arg) {
       criticalAckPend = arg;
    }

    public void setNonCriticalAckPending(int arg) {
       nonCriticalAckPend = arg;
    }

   public void setTotalReturnPending(int arg) {
      totalReturnPend = arg;
   }

   public void setTotalClosed(int arg) {
      totalClosed = arg;
   }

    public int getCriticalAckPending() {
       return  criticalAckPend;
    }

    public int getNonCriticalAckPending() {
       return  nonCriticalAckPend;
    }

    public int getTotalReturnPending() {
       return  totalReturnPend;
    }

    /**
     * Sum of the two ack-pending buckets; for example, 3 critical and 5 non-critical give 8.
     */
    public int getTotalAckPending() {
       return  criticalAckPend + nonCriticalAckPend ;
    }

    public int getTotalClosed() {
       return  totalClosed;
    }
   
    /**
     * The session argument is unused in this class, so each of these overloads returns the same
     * global totals for every user.
     */
    public int getCriticalAckPending(UserSession userSession) {
       return  getCriticalAckPending();
    }

    public int getNonCriticalAckPending(UserSession userSession) {
       return  getNonCriticalAckPending();
    }

    public int getTotalReturnPending(UserSession userSession) {
       return  getTotalReturnPending();
    }

    public int getTotalAckPending(UserSession userSession) {
       return  getTotalAckPending();
    }

    public int getTotalClosed(UserSession userSession) {
       return  getTotalClosed();
    }

    protected void incrementCriticalAckPending() { criticalAckPend ++; }
    protected void incrementNonCriticalPending() { nonCriticalAckPend ++; }
    protected void incrementReturnPending() { totalReturnPend ++; }
    protected void incrementClosed() { totalClosed ++; }

   protected void decrementCriticalAckPending() { criticalAckPend --; }
   protected void decrementNonCriticalAckPending() { nonCriticalAckPend --; }
   protected void decrementReturnPending() { totalReturnPend --; }
   protected void decrementClosed() { totalClosed --; }

   static EventInfo eventInfo;

   /**
    * A closed record counts only as closed. For an open record the ack-pending and return-pending
    * checks are independent. For example, an open, critical, ack-pending, return-pending record
    * adds 1 to criticalAckPend and 1 to totalReturnPend.
    */
   void alarmAdded(CoreEventRecord addedRecord)
   {
      if(addedRecord.getClosed())
         incrementClosed();
      else
      {
         if(addedRecord.getAckPending())
         {
            if(addedRecord.getCritical())
               incrementCriticalAckPending();
            else
               incrementNonCriticalPending();
         }
         if(addedRecord.getReturnPending())
            incrementReturnPending();
      }
   }

   /**
    * The record before the ack decides which ack-pending bucket drops. The record after it decides
    * whether the closed count rises. The return-pending count is left unchanged.
    */
   void alarmAcked(CoreEventRecord unAckedRecord, CoreEventRecord ackedRecord)
   {
      if(unAckedRecord.getAckPending())
      {
         if(unAckedRecord.getCritical())
            decrementCriticalAckPending();
         else
            decrementNonCriticalAckPending();
      }
      if(ackedRecord.getClosed())
         incrementClosed();
   }

   /**
    * The pre-return record decides whether return pending drops, and the post-return record
    * decides whether closed rises.
    */
   void alarmReturnedToNormal(CoreEventRecord alarmRecord, CoreEventRecord rtnRecord)
   {
      if(alarmRecord.getReturnPending())
         decrementReturnPending();

      if(rtnRecord.getClosed())
         incrementClosed();
   }

   /**
    * Applies the reverse of alarmAdded to each record, so deleting a record whose flags are
    * unchanged since it was added restores the earlier totals.
    */
   void alarmsDeleted(List deletedRecords)
   {
      Iterator iterator = deletedRecords.iterator();
      while (iterator.hasNext()) {
         CoreEventRecord deletedRecord = (CoreEventRecord) iterator.next();
         if(deletedRecord.getClosed())
            decrementClosed();
         else
         {
            if(deletedRecord.getAckPending())
            {
               if(deletedRecord.getCritical())
                  decrementCriticalAckPending();
               else
                  decrementNonCriticalAckPending();
            }
            if(deletedRecord.getReturnPending())
               decrementReturnPending();
         }
      }
   }

   /**
    * Recounts the shared instance, not necessarily this one, from the database. On failure it
    * zeroes that instance, so the counts read 0 until a later reload.
    */
   void allAlarmsDeleted()
   {
      try
      {
         CoreEventRecordManager.setEventInfoCountsFromDb(eventInfo);
      }
      catch(CoreEventRecordException e)
      {
         CJProduct.logFault("Unable to obtain events counts from db. The in-memory counts have been cleared", e);
         eventInfo.clear();
      }
   }

   /**
    * On a first mismatch it waits one second and re-reads only the database counts, once, to allow
    * for changes still being written. A second mismatch throws.
    */
   void assertEventInfoIsCorrect()
   {
      try
      {
         EventInfo dbEventInfo = new EventInfo();
         CoreEventRecordManager.setEventInfoCountsFromDb(dbEventInfo);
         if(!equals(dbEventInfo))
         {
            System.out.println("In-memory EventInfo event counts donot match the database counts. In-memory counts: "+this+", database counts: "+dbEventInfo );
            try
            {
               Thread.sleep(1000);
            }
            catch(InterruptedException e)
            { //ignore;
            }
            CoreEventRecordManager.setEventInfoCountsFromDb(dbEventInfo);

         }
         if(!equals(dbEventInfo))
         {
            throw new CJRuntimeException("In-memory EventInfo event counts donot match the database counts. In-memory counts: "+this+", database counts: "+dbEventInfo );
         }
      }
      catch(CoreEventRecordException e)
      {
         throw new CJRuntimeException("Unable to get EventInfo counts from database", e);
      }

   }

   public String toString()
   {
      return "Critical Ack Pending: "+criticalAckPend+", Non-Critical Ack Pending: "+nonCriticalAckPend+", Total Return Pending: "+totalReturnPend+", Total Closed: "+totalClosed;
   }

   /**
    * Equality depends only on the four counts, so a subclass instance with the same numbers
    * compares equal.
    */
   public boolean equals(Object obj)
   {
      if(!(obj instanceof EventInfo))
         return false;

      EventInfo that = (EventInfo)obj;

      return criticalAckPend == that.criticalAckPend &&
      nonCriticalAckPend == that.nonCriticalAckPend &&
      totalReturnPend == that.totalReturnPend &&
      totalClosed == that.totalClosed;
   }
}
