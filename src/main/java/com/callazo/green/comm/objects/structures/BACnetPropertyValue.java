/*
 * Holds one property entry (a property identifier, an optional array index, a value of any type
 * and an optional priority) and writes or reads it as context tags 0 to 3 through ASNBuffer. The
 * value -1 in array_index and priority marks that field as absent: encodeProperty then leaves out
 * tag 1 or tag 3, and decodeProperty overwrites those fields only when the matching tag comes next
 * in the buffer. Only the four-argument constructor checks the priority range.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetAnyType;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.comm.objects.primitives.AbstractEncodable;
import com.callazo.green.commbase.api.CommException;

public class BACnetPropertyValue extends AbstractEncodable
   {
   /**
    * Written as an enumerated value under tag 0; it stays 0 when never set.
    */
   int propid;
   int array_index = -1;
   /**
    * The only value field; encodeProperty emits it under tag 2 with no presence test, unlike tags
    * 1 and 3.
    */
   BACnetAnyType property_value;
   int priority = -1;
   public BACnetPropertyValue()
      {
      }
   //-------------------------------------------------------------------------------
   public BACnetPropertyValue(int context, boolean can_be_context)
      {
      super(context, can_be_context);
      }
   //-------------------------------------------------------------------------------
   public BACnetPropertyValue(int propid, int index, BACnetAnyType property_value)
      {
      this.propid = propid;
      array_index = index;
      this.property_value = property_value;
      }
   //-------------------------------------------------------------------------------
   public BACnetPropertyValue(int propid, int index, BACnetAnyType property_value, int priority) throws BACnetRejectException
      {
      this.propid = propid;
      array_index = index;
      this.property_value = property_value;
      // Accepts 1 to 16 inclusive. A value such as 0 or 17 raises a reject with the out-of-range
      // code, so no object is built with that priority.
      if (priority >= 1 && priority <= 16)
         this.priority = priority;
      else
         throw new BACnetRejectException(BACnetRejectException.REJECT_PARAMETER_OUT_OF_RANGE, "Prioirty value must be 1..16");
      }
   //-------------------------------------------------------------------------------
   public int getPropertyId()
      {
      return propid;
      }
   //-------------------------------------------------------------------------------
   public void setPropertyId(int propid)
      {
      this.propid = propid;
      }
   //-------------------------------------------------------------------------------
   public BACnetAnyType getPropertyValue()
      {
      return property_value;
      }
   //-------------------------------------------------------------------------------
   public void setPropertyValue(BACnetAnyType property_value)
      {
      this.property_value = property_value;
      }
   //-------------------------------------------------------------------------------
   public void encodeProperty(ASNBuffer buf) throws CommException
      {
      buf.encodeEnumerated(0, propid);
      if (array_index != -1)
         buf.encodeUnsigned(1, array_index);
      buf.encodeAny(2, property_value);
      if (priority != -1)
         buf.encodeUnsigned(3, priority);
      }
   //-------------------------------------------------------------------------------
   public void decodeProperty(ASNBuffer buf) throws CommException
      {
      // Tag 0 is read unconditionally; the other three are optional and are read only if their tag
      // is next in the buffer, in increasing order.
      propid = buf.decodeEnumerated(0);
      // When a tag is absent, the field keeps its prior value, so an instance reused for a second
      // decode can carry over an array index or priority from the first.
      if (buf.isContext(1))
         array_index = buf.decodeUnsigned(1);
      if (buf.isContext(2))
         property_value = buf.decodeAny(2);
      if (buf.isContext(3))
         priority = buf.decodeUnsigned(3);
      }
   }
