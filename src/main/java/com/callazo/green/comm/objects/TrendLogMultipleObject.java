/*
 * Exposes a trend-log-multiple object by reusing the trend log parent for most properties while
 * keeping its own object identifier, range behaviour and buffer handler. Type, identifier text and
 * log device object property are answered here; everything else falls through to the parent. Every
 * range query first passes the parent's buffer size and log interval to its handler's
 * fillLogBuffer and then delegates to its own ReadRangeBehaviorImpl, which loadProperties connects
 * to that handler.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.ReadRangeResult;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJTimeStamp;

import java.util.Properties;

public class TrendLogMultipleObject extends TrendObject implements ReadRangeBehavior {

      /**
       * Shadows the parent's objid; getObjid, setInstance and tsProperty here use this field, not
       * the parent's.
       */
      private int objid = BACnet.stringToInt("27:1");
      private final ReadRangeBehaviorImpl readRangeBehavior;
      TLMBufferHandler trendBufferHandler = new TLMBufferHandler();

      public TrendLogMultipleObject() {
        this(0);
    }

      public TrendLogMultipleObject(int instance) {
          super("TLM", instance);
        // Needed even though the parent constructor calls the overridden setInstance: that
        // assignment happens before this class's field initializers run, and the initializer above
        // then overwrites objid.
        objid = BACnet.makeObjid(BACnet.OBJECT_TREND_LOG_MULTIPLE, instance);
        readRangeBehavior = new ReadRangeBehaviorImpl();
      }

      @Override
      public int getObjid() {
        return objid;
      }

      @Override
      public void setInstance(int instance) {
        objid = BACnet.makeObjid(BACnet.OBJECT_TREND_LOG_MULTIPLE, instance);
      }

      @Override
      public void encodeProperty(BACnetPacket packet, int propid, int index) throws CommException {
        switch (propid){
          case BACnet.PROP_OBJECT_TYPE: // Object Type
            packet.encodeEnumerated(-1, BACnet.OBJECT_TREND_LOG_MULTIPLE);
            break;
          case BACnet.PROP_LOG_DEVICE_OBJECT_PROPERTY: // Log Device Object Property
            // Encodes no value and skips the parent's array index check.
            break;
          default:
            super.encodeProperty(packet, propid, index);
        }
      }

    public String tsProperty(int propid, int index) {
        switch(propid) {
            case BACnet.PROP_OBJECT_IDENTIFIER:
                return BACnetDebug.tsObjid(objid);
            case BACnet.PROP_OBJECT_TYPE:
                return "trend-log-multiple";
            default:
                return super.tsProperty(propid, index);
        }
    }

        /**
         * Does not call the parent version, so no data type is read from props; it only attaches
         * this class's handler to its own range behaviour.
         */
        public void loadProperties(Properties props){
          readRangeBehavior.setBufferHandler(trendBufferHandler);
        }

        /**
         * Each query passes the parent's current buffer size and interval to the handler before
         * delegating, so a change made through setBufferSize or setInterval applies to the next
         * query.
         */
        public ReadRangeResult getResultsByTime(final CJTimeStamp startTimeStamp, final int count) throws CommException {
          this.trendBufferHandler.fillLogBuffer(this.getBufferSize(), this.getInterval());
          return readRangeBehavior.getResultsByTime(startTimeStamp, count);
        }
        public ReadRangeResult getResultsBySequence(final int refindex, final int count) throws CommException {
          this.trendBufferHandler.fillLogBuffer(this.getBufferSize(), this.getInterval());
          return readRangeBehavior.getResultsBySequence(refindex, count);
        }
        public ReadRangeResult getResultsByRange(final CJTimeStamp startTimeStamp, final CJTimeStamp endTimeStamp)  throws CommException {
          this.trendBufferHandler.fillLogBuffer(this.getBufferSize(), this.getInterval());
          return readRangeBehavior.getResultsByRange(startTimeStamp, endTimeStamp);
        }
        public ReadRangeResult getResultsByPosition(final int refindex, final int count)  throws CommException {
          this.trendBufferHandler.fillLogBuffer(this.getBufferSize(), this.getInterval());
          return readRangeBehavior.getResultsByPosition(refindex, count);
        }

        public ReadRangeResult getResultsAll() throws CommException {
          this.trendBufferHandler.fillLogBuffer(this.getBufferSize(), this.getInterval());
          return readRangeBehavior.getResultsAll();
        }

        public ReadRangeResult getResultsUnknown() throws CommException {
          this.trendBufferHandler.fillLogBuffer(this.getBufferSize(), this.getInterval());
          return readRangeBehavior.getResultsUnknown();
        }

}
