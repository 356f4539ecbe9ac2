package com.callazo.green.core.event;

/**
 * Carries a snapshot of one event record plus the kind of change; previousId and nextId start at 0
 * and are left for the caller to fill in.
 */
public class EventChangeNotification
{
   public static final int ADD = 0;
   public static final int DELETE = 1;
   public static final int FIELD_ACK = 2;
   /**
    * The values skip 3, so a type cannot be checked with a simple range test.
    */
   public static final int CLEAR = 4;
   public static final int DELETE_TO_NORMAL = 5;
   public static final int ADD_TO_NORMAL = 6; //The added event goes directly to return pending state
   public static final int DELETE_ACK = 7; 	 // Alarm was at ack pending state, it was field ack and deleted.
   public static final int ADD_ACK = 8;	//user has ack and the alarm was added.
   public static final int CLOSED = 9;

   public CoreEventRecordUnmodifiable record;
   public int type;
   public long previousId;
   public long nextId;

   public EventChangeNotification(CoreEventRecordUnmodifiable recSnapShot, int notificationType)
   {
      record = recSnapShot;
      type = notificationType;
      previousId = 0;
      nextId = 0;
   }


}
