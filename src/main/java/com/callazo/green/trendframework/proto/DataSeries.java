/*
 * Defines immutable wire-format message classes for a range of data series samples, together with
 * their builders, parsers and the reflection metadata they rely on. A DataSeriesRange carries
 * three required header fields, three optional ones and a repeated list of DataSeriesSample
 * entries; each sample may hold a SampleValue of eighteen optional typed fields and an optional
 * TypeValueMismatchInfo. Data enters either through a PARSER, whose private stream constructor
 * reads tags until the input ends, or through a Builder, whose buildPartial copies values and
 * presence bits into a new message. Every message records field presence in a private bitField0_
 * and memoizes its initialized state and serialized size, which holds only because a built message
 * is never changed afterwards. The static block at the end builds the file descriptor and fills
 * the descriptor and accessor-table statics that each getDescriptor and
 * internalGetFieldAccessorTable reads.
 */
package com.callazo.green.trendframework.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.RepeatedFieldBuilder;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holder class whose private constructor prevents instances; it only nests the message types and
 * owns the static descriptors that their getDescriptor and internalGetFieldAccessorTable methods
 * read.
 */
public final class DataSeries {
  private DataSeries() {}
  /**
   * Left empty because no type in this file declares an extension, so the registry passed in is
   * not touched.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
  }
  /**
   * Read-only view implemented by both DataSeriesRange and its Builder, so code that only reads
   * can accept either. Each has method reports a presence bit and each get method returns the
   * stored value or the field's default, so scalar and enum getters never return null.
   */
  public interface DataSeriesRangeOrBuilder
      extends MessageOrBuilder {

    // required uint64 lastSampleTime = 1;
    boolean hasLastSampleTime();
    /**
     * The field is unsigned 64-bit on the wire but held in a signed long, so values of 2^63 and
     * above come back negative; the largest uint64 value, for example, reads as -1.
     */
    long getLastSampleTime();

    // required .datalog.DataSeriesRange.SampleType defaultSampleType = 2;
    boolean hasDefaultSampleType();
    /**
     * Never null: an absent field yields SampleType.UNKNOWN, the default set by initFields and by
     * the Builder's field initializer.
     */
    DataSeriesRange.SampleType getDefaultSampleType();

    // required uint32 sysSeqNumber = 3;
    boolean hasSysSeqNumber();
    /**
     * Unsigned 32-bit on the wire but a signed int here, so 4294967295 is returned as -1; widen
     * with Integer.toUnsignedLong when the full range matters.
     */
    int getSysSeqNumber();

    // optional uint32 interval = 4;
    boolean hasInterval();
    int getInterval();

    // optional uint32 defaultStatusFlags = 5;
    boolean hasDefaultStatusFlags();
    /**
     * Also a uint32 held in an int; the bit pattern is kept as read, so a flag in the top bit
     * makes the value negative while mask tests still work.
     */
    int getDefaultStatusFlags();

    // repeated .datalog.DataSeriesRange.DataSeriesSample dataSeriesStream = 6;
    List<DataSeriesRange.DataSeriesSample> 
        getDataSeriesStreamList();
    /**
     * The index must lie in 0 to getDataSeriesStreamCount() - 1; the message defers to List.get,
     * which throws IndexOutOfBoundsException for anything else.
     */
    DataSeriesRange.DataSeriesSample getDataSeriesStream(int index);
    int getDataSeriesStreamCount();
    /**
     * The OrBuilder forms let a Builder hand out entries that may still be under edit through
     * nested builders, while the message simply returns its own immutable samples.
     */
    List<? extends DataSeriesRange.DataSeriesSampleOrBuilder> 
        getDataSeriesStreamOrBuilderList();
    DataSeriesRange.DataSeriesSampleOrBuilder getDataSeriesStreamOrBuilder(
        int index);

    // optional uint64 lastSampleTimeFromBaseDelta = 7;
    boolean hasLastSampleTimeFromBaseDelta();
    /**
     * Another uint64 held in a long, with the same sign wrap as lastSampleTime; the message and
     * its Builder track its presence with different bits.
     */
    long getLastSampleTimeFromBaseDelta();
  }
  /**
   * Immutable top-level message. Its bitField0_ uses 0x01 to 0x10 for fields 1 to 5 and 0x20 for
   * field 7; the repeated field 6 has no presence bit because an empty list already means absent.
   * Instances come only from the stream constructor, from Builder.buildPartial, or as the shared
   * default instance.
   */
  public static final class DataSeriesRange extends
      GeneratedMessage
      implements DataSeriesRangeOrBuilder {
    // Use DataSeriesRange.newBuilder() to construct.
    private DataSeriesRange(GeneratedMessage.Builder<?> builder) {
      super(builder);
      // Unknown fields collected by the builder, for instance from merging bytes with tags this
      // type does not declare, move into the message so writeTo re-emits them unchanged.
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Used only by the static initializer to create the default instance; it skips field setup,
     * which initFields then performs, and gives the instance an empty unknown-field set.
     */
    private DataSeriesRange(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }
    
    /**
     * Single shared empty message, assigned in this class's static block; Builder.mergeFrom
     * compares against it by identity to return early.
     */
    private static final DataSeriesRange defaultInstance;
    public static DataSeriesRange getDefaultInstance() {
      return defaultInstance;
    }
    
    public DataSeriesRange getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    /**
     * Assigned once on each construction path, which keeps the memoized serialized size, itself
     * including these fields, from going stale.
     */
    private final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Stream-parsing constructor used by PARSER. Each known tag is the field number shifted left
     * by three, or-ed with the wire type: 8 is field 1 as a varint, 16 is field 2, 50 is field 6
     * as a length-delimited message and 56 is field 7. The loop runs until readTag reports the end
     * or parseUnknownField reports an end-group tag.
     */
    private DataSeriesRange(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Defaults are set first so every field missing from the input keeps its declared default
      // instead of a Java null, in particular the shared empty list for field 6.
      initFields();
      // Local flag for whether field 6 already owns a fresh ArrayList; it is kept apart from
      // bitField0_ because bit 0x20 there marks field 7.
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            // readTag returns 0 when the input, or the current length limit of an enclosing
            // message, is exhausted, which ends the loop normally.
            case 0:
              done = true;
              break;
            default: {
              // Tags not listed here are stored in the unknown-field builder so that writing the
              // message again reproduces them; a false return means an end-group tag closed this
              // message.
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            // Tag 8 is field 1 as a varint; readUInt64 returns the raw 64 bits, so large unsigned
            // values land as negative longs.
            case 8: {
              bitField0_ |= 0x00000001;
              lastSampleTime_ = input.readUInt64();
              break;
            }
            // Tag 16 is field 2 as a varint. A number SampleType.valueOf does not know, such as
            // 21, is kept as an unknown varint under field 2 and the presence bit stays clear, so
            // isInitialized later reports the required field as missing.
            case 16: {
              int rawValue = input.readEnum();
              SampleType value = SampleType.valueOf(rawValue);
              if (value == null) {
                unknownFields.mergeVarintField(2, rawValue);
              } else {
                bitField0_ |= 0x00000002;
                defaultSampleType_ = value;
              }
              break;
            }
            // Tag 24 is field 3; a repeated occurrence simply overwrites the earlier value, so the
            // last one on the wire wins.
            case 24: {
              bitField0_ |= 0x00000004;
              sysSeqNumber_ = input.readUInt32();
              break;
            }
            // Tag 32 is field 4, read as uint32 into a signed int, setting bit 0x08.
            case 32: {
              bitField0_ |= 0x00000008;
              interval_ = input.readUInt32();
              break;
            }
            // Tag 40 is field 5, same treatment as field 4 but with bit 0x10.
            case 40: {
              bitField0_ |= 0x00000010;
              defaultStatusFlags_ = input.readUInt32();
              break;
            }
            // Tag 50 is field 6. The first occurrence swaps the shared empty list for a private
            // ArrayList, and each occurrence appends one sample, so wire order becomes list order.
            case 50: {
              if (!((mutable_bitField0_ & 0x00000020) == 0x00000020)) {
                dataSeriesStream_ = new ArrayList<DataSeriesSample>();
                mutable_bitField0_ |= 0x00000020;
              }
              // Each sample is parsed as its own length-delimited message through
              // DataSeriesSample.PARSER, which does not require any of its fields.
              dataSeriesStream_.add(input.readMessage(DataSeriesSample.PARSER, extensionRegistry));
              break;
            }
            // Tag 56 is field 7. In the message its presence bit is 0x20, while the Builder keeps
            // it at 0x40 and buildPartial moves it across.
            case 56: {
              bitField0_ |= 0x00000020;
              lastSampleTimeFromBaseDelta_ = input.readUInt64();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Attaching this partly filled message lets a caller such as Builder.mergeFrom keep
        // whatever was read before the error.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        // Any other I/O failure is converted so callers only need to handle
        // InvalidProtocolBufferException, again with the partial message attached.
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // The finally block runs on success and on failure alike, so even a partial message hands
        // out an unmodifiable list and a completed unknown-field set.
        if (((mutable_bitField0_ & 0x00000020) == 0x00000020)) {
          dataSeriesStream_ = Collections.unmodifiableList(dataSeriesStream_);
        }
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    /**
     * Returns the descriptor that the outer static initializer stores, the first message type of
     * the file.
     */
    public static final Descriptors.Descriptor getDescriptor() {
      return com.callazo.green.trendframework.proto.DataSeries.internal_static_datalog_DataSeriesRange_descriptor;
    }
    
    /**
     * Binds reflective field access to this class and its Builder on first use; the accessor names
     * come from the table built in the outer static block.
     */
    protected FieldAccessorTable internalGetFieldAccessorTable() {
      return com.callazo.green.trendframework.proto.DataSeries.internal_static_datalog_DataSeriesRange_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              DataSeriesRange.class, Builder.class);
    }
    
    /**
     * Shared parser. parsePartialFrom builds the message without checking required fields; the
     * library's parseFrom methods then check isInitialized and throw when a required field is
     * missing.
     */
    public static Parser<DataSeriesRange> PARSER =
        new AbstractParser<DataSeriesRange>() {
      public DataSeriesRange parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new DataSeriesRange(input, extensionRegistry);
      }
    };
    
    @Override
    public Parser<DataSeriesRange> getParserForType() {
      return PARSER;
    }
    
    /**
     * Enum whose constructor takes two numbers: the position in the descriptor's value list and
     * the number sent on the wire. They differ by one throughout, e.g. LOGSTATUS sits at position
     * 1 but is sent as 0, because UNKNOWN takes position 0 with wire number -1.
     */
    public enum SampleType
        implements ProtocolMessageEnum {
      /**
       * Default for every SampleType field here. As a negative enum value it is encoded
       * sign-extended, taking ten bytes on the wire.
       */
      UNKNOWN(0, -1),
      LOGSTATUS(1, 0),
      BOOLEAN(2, 1),
      REAL(3, 2),
      ENUMERATED(4, 3),
      UNSIGNED(5, 4),
      INTEGER(6, 5),
      BITSTRING(7, 6),
      NULL(8, 7),
      FAILURE(9, 8),
      TIMECHANGE(10, 9),
      ANY(11, 10),
      ALC_STATUS(12, 11),
      EVENT(13, 12),
      LIST(14, 13),
      COMPLEX(15, 14),
      DOUBLE(16, 15),
      OCTETSTRING(17, 16),
      STRING(18, 17),
      DATE(19, 18),
      TIME(20, 19),
      OBJID(21, 20),
      ;
      
      /**
       * Wire numbers as compile-time constants, usable in switch statements over raw numbers read
       * elsewhere.
       */
      public static final int UNKNOWN_VALUE = -1;
      public static final int LOGSTATUS_VALUE = 0;
      public static final int BOOLEAN_VALUE = 1;
      public static final int REAL_VALUE = 2;
      public static final int ENUMERATED_VALUE = 3;
      public static final int UNSIGNED_VALUE = 4;
      public static final int INTEGER_VALUE = 5;
      public static final int BITSTRING_VALUE = 6;
      public static final int NULL_VALUE = 7;
      public static final int FAILURE_VALUE = 8;
      public static final int TIMECHANGE_VALUE = 9;
      public static final int ANY_VALUE = 10;
      public static final int ALC_STATUS_VALUE = 11;
      public static final int EVENT_VALUE = 12;
      public static final int LIST_VALUE = 13;
      public static final int COMPLEX_VALUE = 14;
      public static final int DOUBLE_VALUE = 15;
      public static final int OCTETSTRING_VALUE = 16;
      public static final int STRING_VALUE = 17;
      public static final int DATE_VALUE = 18;
      public static final int TIME_VALUE = 19;
      public static final int OBJID_VALUE = 20;
      
      
      /**
       * Returns the wire number, not the position; this is what writeEnum and computeEnumSize
       * receive.
       */
      public final int getNumber() { return value; }
      
      /**
       * Lookup by wire number, the inverse of getNumber: valueOf(0) is LOGSTATUS and valueOf(-1)
       * is UNKNOWN.
       */
      public static SampleType valueOf(int value) {
        switch (value) {
          case -1: return UNKNOWN;
          case 0: return LOGSTATUS;
          case 1: return BOOLEAN;
          case 2: return REAL;
          case 3: return ENUMERATED;
          case 4: return UNSIGNED;
          case 5: return INTEGER;
          case 6: return BITSTRING;
          case 7: return NULL;
          case 8: return FAILURE;
          case 9: return TIMECHANGE;
          case 10: return ANY;
          case 11: return ALC_STATUS;
          case 12: return EVENT;
          case 13: return LIST;
          case 14: return COMPLEX;
          case 15: return DOUBLE;
          case 16: return OCTETSTRING;
          case 17: return STRING;
          case 18: return DATE;
          case 19: return TIME;
          case 20: return OBJID;
          // Any other number, such as 21 or -2, yields null rather than an exception; the parsing
          // constructors test for null to divert the value into unknown fields.
          default: return null;
        }
      }
      
      /**
       * Gives the library a number-to-constant lookup, backed by the same switch as valueOf(int).
       */
      public static Internal.EnumLiteMap<SampleType>
          internalGetValueMap() {
        return internalValueMap;
      }
      private static Internal.EnumLiteMap<SampleType>
          internalValueMap =
            new Internal.EnumLiteMap<SampleType>() {
              public SampleType findValueByNumber(int number) {
                return SampleType.valueOf(number);
              }
            };
      
      /**
       * Uses the position, not the wire number, to pick the descriptor value: OBJID is at position
       * 21 although its wire number is 20.
       */
      public final Descriptors.EnumValueDescriptor
          getValueDescriptor() {
        return getDescriptor().getValues().get(index);
      }
      public final Descriptors.EnumDescriptor
          getDescriptorForType() {
        return getDescriptor();
      }
      /**
       * The first enum type nested in DataSeriesRange's descriptor, so its availability depends on
       * the outer static initializer.
       */
      public static final Descriptors.EnumDescriptor
          getDescriptor() {
        return com.callazo.green.trendframework.proto.DataSeries.DataSeriesRange.getDescriptor().getEnumTypes().get(0);
      }
      
      /**
       * values() returns a new array on every call, so it is copied once; it is indexed by
       * descriptor position, which relies on the constants being declared in descriptor order.
       */
      private static final SampleType[] VALUES = values();
      
      /**
       * Accepts only value descriptors of this enum, throwing IllegalArgumentException for any
       * other enum type, then maps position to constant.
       */
      public static SampleType valueOf(
          Descriptors.EnumValueDescriptor desc) {
        if (desc.getType() != getDescriptor()) {
          throw new IllegalArgumentException(
            "EnumValueDescriptor is not for this type.");
        }
        return VALUES[desc.getIndex()];
      }
      
      /**
       * Position in the descriptor's value list, used by getValueDescriptor and matching VALUES
       * order.
       */
      private final int index;
      /**
       * Wire number, returned by getNumber.
       */
      private final int value;
      
      private SampleType(int index, int value) {
        this.index = index;
        this.value = value;
      }
      
    }
    
    /**
     * Read view over a text value and an int32 type code, shared by the message and its Builder.
     */
    public interface TypeValueMismatchInfoOrBuilder
        extends MessageOrBuilder {

      // optional string mismatchedValue = 1;
      boolean hasMismatchedValue();
      String getMismatchedValue();
      ByteString
          getMismatchedValueBytes();

      // optional int32 mismatchedType = 2;
      boolean hasMismatchedType();
      /**
       * Signed int32; negative values are valid and, as plain varints, take ten bytes on the wire.
       */
      int getMismatchedType();
    }
    /**
     * Immutable nested message with two optional fields and no required ones, so its isInitialized
     * always succeeds. The text field is held as an Object that is either a String or a ByteString
     * and is converted lazily in whichever direction a getter needs.
     */
    public static final class TypeValueMismatchInfo extends
        GeneratedMessage
        implements TypeValueMismatchInfoOrBuilder {
      // Use TypeValueMismatchInfo.newBuilder() to construct.
      private TypeValueMismatchInfo(GeneratedMessage.Builder<?> builder) {
        super(builder);
        this.unknownFields = builder.getUnknownFields();
      }
      /**
       * Creates the default instance only, leaving fields for initFields and using an empty
       * unknown-field set.
       */
      private TypeValueMismatchInfo(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }
      
      /**
       * Shared empty instance; Builder.mergeFrom returns at once when handed this exact object.
       */
      private static final TypeValueMismatchInfo defaultInstance;
      public static TypeValueMismatchInfo getDefaultInstance() {
        return defaultInstance;
      }
      
      public TypeValueMismatchInfo getDefaultInstanceForType() {
        return defaultInstance;
      }
      
      private final UnknownFieldSet unknownFields;
      @Override
      public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
      }
      /**
       * Stream-parsing constructor: tag 10 is field 1 as length-delimited bytes and tag 16 is
       * field 2 as a varint; all other tags go to unknown fields.
       */
      private TypeValueMismatchInfo(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        initFields();
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields =
            UnknownFieldSet.newBuilder();
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              default: {
                if (!parseUnknownField(input, unknownFields,
                                       extensionRegistry, tag)) {
                  done = true;
                }
                break;
              }
              // The raw bytes are stored without a UTF-8 check; decoding waits until
              // getMismatchedValue is called.
              case 10: {
                bitField0_ |= 0x00000001;
                mismatchedValue_ = input.readBytes();
                break;
              }
              // readInt32 reads the full varint and keeps the low 32 bits, so a sign-extended
              // negative comes back as the same int.
              case 16: {
                bitField0_ |= 0x00000002;
                mismatchedType_ = input.readInt32();
                break;
              }
            }
          }
        } catch (InvalidProtocolBufferException e) {
          // Hands the partially read message to the caller inside the exception.
          throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
          throw new InvalidProtocolBufferException(
              e.getMessage()).setUnfinishedMessage(this);
        } finally {
          // Runs even after an error so the partial message has a finished unknown-field set.
          this.unknownFields = unknownFields.build();
          makeExtensionsImmutable();
        }
      }
      public static final Descriptors.Descriptor getDescriptor() {
        return com.callazo.green.trendframework.proto.DataSeries.internal_static_datalog_DataSeriesRange_TypeValueMismatchInfo_descriptor;
      }
      
      protected FieldAccessorTable internalGetFieldAccessorTable() {
        return com.callazo.green.trendframework.proto.DataSeries.internal_static_datalog_DataSeriesRange_TypeValueMismatchInfo_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                TypeValueMismatchInfo.class, Builder.class);
      }
      
      /**
       * Shared parser; since the type has no required fields, the checked parseFrom methods fail
       * only on malformed input.
       */
      public static Parser<TypeValueMismatchInfo> PARSER =
          new AbstractParser<TypeValueMismatchInfo>() {
        public TypeValueMismatchInfo parsePartialFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          return new TypeValueMismatchInfo(input, extensionRegistry);
        }
      };
      
      @Override
      public Parser<TypeValueMismatchInfo> getParserForType() {
        return PARSER;
      }
      
      /**
       * Presence bits: 0x01 for mismatchedValue, 0x02 for mismatchedType.
       */
      private int bitField0_;
      // optional string mismatchedValue = 1;
      public static final int MISMATCHEDVALUE_FIELD_NUMBER = 1;
      /**
       * Holds a String or a ByteString; the getters below replace one form with the other as a
       * cache.
       */
      private Object mismatchedValue_;
      public boolean hasMismatchedValue() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * Decodes stored bytes as UTF-8 and caches the String only when the bytes are valid UTF-8;
       * invalid bytes are decoded again on each call, with replacement characters, while the
       * original bytes stay in place for writeTo.
       */
      public String getMismatchedValue() {
        Object ref = mismatchedValue_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = 
              (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            mismatchedValue_ = s;
          }
          return s;
        }
      }
      /**
       * Encodes a stored String as UTF-8 and caches the ByteString, so writeTo and
       * getSerializedSize do not encode twice; a later getMismatchedValue decodes again.
       */
      public ByteString
          getMismatchedValueBytes() {
        Object ref = mismatchedValue_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8((String) ref);
          mismatchedValue_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      
      // optional int32 mismatchedType = 2;
      public static final int MISMATCHEDTYPE_FIELD_NUMBER = 2;
      private int mismatchedType_;
      public boolean hasMismatchedType() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public int getMismatchedType() {
        return mismatchedType_;
      }
      
      /**
       * Default values of an absent field: an empty string and 0; the presence bits stay clear.
       */
      private void initFields() {
        mismatchedValue_ = "";
        mismatchedType_ = 0;
      }
      /**
       * Tri-state cache: -1 not computed yet, 0 false, 1 true.
       */
      private byte memoizedIsInitialized = -1;
      /**
       * No field is required, so after the first call this always returns true from the cache.
       */
      public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized != -1) return isInitialized == 1;
        
        memoizedIsInitialized = 1;
        return true;
      }
      
      /**
       * Writes only fields whose presence bit is set, in field-number order, followed by the
       * unknown fields; a field explicitly set to its default is still written.
       */
      public void writeTo(CodedOutputStream output)
                          throws IOException {
        // Fills the size cache before writing; the result itself is not needed here.
        getSerializedSize();
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          output.writeBytes(1, getMismatchedValueBytes());
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          output.writeInt32(2, mismatchedType_);
        }
        getUnknownFields().writeTo(output);
      }
      
      private int memoizedSerializedSize = -1;
      /**
       * Sums tag plus payload for each present field and caches the total. For example,
       * mismatchedType 5 alone costs one tag byte and one value byte, 2 bytes in all.
       */
      public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) return size;
      
        size = 0;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          size += CodedOutputStream.computeBytesSize(1, getMismatchedValueBytes());
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          size += CodedOutputStream.computeInt32Size(2, mismatchedType_);
        }
        size += getUnknownFields().getSerializedSize();
        memoizedSerializedSize = size;
        return size;
      }
      
      private static final long serialVersionUID = 0L;
      /**
       * Defers to GeneratedMessage, which replaces the object with a byte-array form for Java
       * serialization.
       */
      @Override
      protected Object writeReplace()
          throws ObjectStreamException {
        return super.writeReplace();
      }
      
      /**
       * Each parseFrom overload delegates to PARSER, throwing InvalidProtocolBufferException on
       * malformed data.
       */
      public static TypeValueMismatchInfo parseFrom(
          ByteString data)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static TypeValueMismatchInfo parseFrom(
          ByteString data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      public static TypeValueMismatchInfo parseFrom(byte[] data)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static TypeValueMismatchInfo parseFrom(
          byte[] data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      public static TypeValueMismatchInfo parseFrom(InputStream input)
          throws IOException {
        return PARSER.parseFrom(input);
      }
      public static TypeValueMismatchInfo parseFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return PARSER.parseFrom(input, extensionRegistry);
      }
      /**
       * Reads a varint length prefix first, then exactly that many bytes; at a clean end of stream
       * it returns null instead of throwing.
       */
      public static TypeValueMismatchInfo parseDelimitedFrom(InputStream input)
          throws IOException {
        return PARSER.parseDelimitedFrom(input);
      }
      public static TypeValueMismatchInfo parseDelimitedFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return PARSER.parseDelimitedFrom(input, extensionRegistry);
      }
      public static TypeValueMismatchInfo parseFrom(
          CodedInputStream input)
          throws IOException {
        return PARSER.parseFrom(input);
      }
      public static TypeValueMismatchInfo parseFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return PARSER.parseFrom(input, extensionRegistry);
      }
      
      /**
       * Fresh builder with every field absent.
       */
      public static Builder newBuilder() { return Builder.create(); }
      public Builder newBuilderForType() { return newBuilder(); }
      /**
       * Copies the prototype by merging it into a fresh builder, so set fields and unknown fields
       * carry over.
       */
      public static Builder newBuilder(TypeValueMismatchInfo prototype) {
        return newBuilder().mergeFrom(prototype);
      }
      public Builder toBuilder() { return newBuilder(this); }
      
      /**
       * Builder attached to a parent builder, which it notifies through onChanged when edited.
       */
      @Override
      protected Builder newBuilderForType(
          BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
      }
      /**
       * Mutable builder with its own bitField0_, laid out like the message's. buildPartial copies
       * values and bits into a new message, so editing the builder afterwards does not change
       * messages already built.
       */
      public static final class Builder extends
          GeneratedMessage.Builder<Builder>
          implements TypeValueMismatchInfoOrBuilder {
        public static final Descriptors.Descriptor
            getDescriptor() {
          return com.callazo.green.trendframework.proto.DataSeries.internal_static_datalog_DataSeriesRange_TypeValueMismatchInfo_descriptor;
        }
        
        protected FieldAccessorTable
            internalGetFieldAccessorTable() {
          return com.callazo.green.trendframework.proto.DataSeries.internal_static_datalog_DataSeriesRange_TypeValueMismatchInfo_fieldAccessorTable
              .ensureFieldAccessorsInitialized(
                  TypeValueMismatchInfo.class, Builder.class);
        }
        
        // Construct using com.callazo.green.trendframework.proto.DataSeries.DataSeriesRange.TypeValueMismatchInfo.newBuilder()
        private Builder() {
          maybeForceBuilderInitialization();
        }
        
        private Builder(
            BuilderParent parent) {
          super(parent);
          maybeForceBuilderInitialization();
        }
        /**
         * Nothing is pre-created because this type has no message-typed fields.
         */
        private void maybeForceBuilderInitialization() {
          if (GeneratedMessage.alwaysUseFieldBuilders) {
          }
        }
        private static Builder create() {
          return new Builder();
        }
        
        /**
         * Resets each field to its default and clears its presence bit, after the superclass
         * clears unknown fields.
         */
        @Override
        public Builder clear() {
          super.clear();
          mismatchedValue_ = "";
          bitField0_ = (bitField0_ & ~0x00000001);
          mismatchedType_ = 0;
          bitField0_ = (bitField0_ & ~0x00000002);
          return this;
        }
        
        /**
         * Copies through an intermediate message, which carries values, presence bits and unknown
         * fields into the new builder.
         */
        public Builder clone() {
          return create().mergeFrom(buildPartial());
        }
        
        public Descriptors.Descriptor getDescriptorForType() {
          return com.callazo.green.trendframework.proto.DataSeries.internal_static_datalog_DataSeriesRange_TypeValueMismatchInfo_descriptor;
        }
        
        public TypeValueMismatchInfo getDefaultInstanceForType() {
          return TypeValueMismatchInfo.getDefaultInstance();
        }
        
        /**
         * Never throws for this type, as isInitialized always holds; kept for the common builder
         * contract.
         */
        public TypeValueMismatchInfo build() {
          TypeValueMismatchInfo result = buildPartial();
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
          }
          return result;
        }
        
        /**
         * Copies each presence bit only if set, but copies every value unconditionally, so absent
         * fields carry their defaults into the message.
         */
        public TypeValueMismatchInfo buildPartial() {
          TypeValueMismatchInfo result = new TypeValueMismatchInfo(this);
          int from_bitField0_ = bitField0_;
          int to_bitField0_ = 0;
          if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
            to_bitField0_ |= 0x00000001;
          }
          result.mismatchedValue_ = mismatchedValue_;
          if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
            to_bitField0_ |= 0x00000002;
          }
          result.mismatchedType_ = mismatchedType_;
          result.bitField0_ = to_bitField0_;
          onBuilt();
          return result;
        }
        
        /**
         * A message of this exact type takes the field-by-field path; anything else goes through
         * the superclass's descriptor-based merge.
         */
        public Builder mergeFrom(Message other) {
          if (other instanceof TypeValueMismatchInfo) {
            return mergeFrom((TypeValueMismatchInfo)other);
          } else {
            super.mergeFrom(other);
            return this;
          }
        }
        
        /**
         * Fields set in other overwrite this builder's values, fields absent in other leave them
         * alone: merging {type 3} into {value "x", type 1} gives {value "x", type 3}.
         */
        public Builder mergeFrom(TypeValueMismatchInfo other) {
          if (other == TypeValueMismatchInfo.getDefaultInstance()) return this;
          // Copies the stored Object directly, so whichever of String or ByteString the source
          // holds is shared without conversion.
          if (other.hasMismatchedValue()) {
            bitField0_ |= 0x00000001;
            mismatchedValue_ = other.mismatchedValue_;
            onChanged();
          }
          if (other.hasMismatchedType()) {
            setMismatchedType(other.getMismatchedType());
          }
          this.mergeUnknownFields(other.getUnknownFields());
          return this;
        }
        
        public final boolean isInitialized() {
          return true;
        }
        
        /**
         * On a parse error the partial message is still merged before the exception is rethrown,
         * so the builder keeps what was read.
         */
        public Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
          TypeValueMismatchInfo parsedMessage = null;
          try {
            parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
          } catch (InvalidProtocolBufferException e) {
            parsedMessage = (TypeValueMismatchInfo) e.getUnfinishedMessage();
            throw e;
          } finally {
            if (parsedMessage != null) {
              mergeFrom(parsedMessage);
            }
          }
          return this;
        }
        /**
         * Presence bits for the builder's own copies of the fields, same layout as the message.
         */
        private int bitField0_;
        
        // optional string mismatchedValue = 1;
        private Object mismatchedValue_ = "";
        public boolean hasMismatchedValue() {
          return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        /**
         * Unlike the message getter, this caches the decoded String even when the bytes are not
         * valid UTF-8, losing the original bytes.
         */
        public String getMismatchedValue() {
          Object ref = mismatchedValue_;
          if (!(ref instanceof String)) {
            String s = ((ByteString) ref).toStringUtf8();
            mismatchedValue_ = s;
            return s;
          } else {
            return (String) ref;
          }
        }
        public ByteString
            getMismatchedValueBytes() {
          Object ref = mismatchedValue_;
          if (ref instanceof String) {
            ByteString b = 
                ByteString.copyFromUtf8((String) ref);
            mismatchedValue_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        /**
         * Null is rejected with NullPointerException before any state changes, so a failed call
         * leaves the builder as it was.
         */
        public Builder setMismatchedValue(
            String value) {
          if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
          mismatchedValue_ = value;
          onChanged();
          return this;
        }
        /**
         * Restores the default from the default instance and clears the presence bit, so the field
         * is no longer written.
         */
        public Builder clearMismatchedValue() {
          bitField0_ = (bitField0_ & ~0x00000001);
          mismatchedValue_ = getDefaultInstance().getMismatchedValue();
          onChanged();
          return this;
        }
        /**
         * Stores the bytes as given without a UTF-8 check; they are decoded only if
         * getMismatchedValue is called.
         */
        public Builder setMismatchedValueBytes(
            ByteString value) {
          if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        mismatchedValue_ = value;
          onChanged();
          return this;
        }
        
        // optional int32 mismatchedType = 2;
        private int mismatchedType_;
        public boolean hasMismatchedType() {
          return ((bitField0_ & 0x00000002) == 0x00000002);
        }
        public int getMismatchedType() {
          return mismatchedType_;
        }
        /**
         * Any int is accepted, including negatives, and marks the field present.
         */
        public Builder setMismatchedType(int value) {
          bitField0_ |= 0x00000002;
          mismatchedType_ = value;
          onChanged();
          return this;
        }
        public Builder clearMismatchedType() {
          bitField0_ = (bitField0_ & ~0x00000002);
          mismatchedType_ = 0;
          onChanged();
          return this;
        }
        
        // @@protoc_insertion_point(builder_scope:datalog.DataSeriesRange.TypeValueMismatchInfo)
      }
      
      static {
        // Builds the shared default instance once, when the class is loaded, and gives its fields
        // their defaults.
        defaultInstance = new TypeValueMismatchInfo(true);
        defaultInstance.initFields();
      }
      
      // @@protoc_insertion_point(class_scope:datalog.DataSeriesRange.TypeValueMismatchInfo)
    }
    
    /**
     * Read view over eighteen optional value fields numbered 2 to 19, shared by SampleValue and
     * its Builder.
     */
    public interface SampleValueOrBuilder
        extends MessageOrBuilder {

      // optional bytes complexValue = 2;
      boolean hasComplexValue();
      /**
       * Raw bytes with no text conversion; an absent field returns ByteString.EMPTY.
       */
      ByteString getComplexValue();

      // optional bool boolValue = 3;
      boolean hasBoolValue();
      boolean getBoolValue();

      // optional string bitstringValue = 4;
      boolean hasBitstringValue();
      String getBitstringValue();
      ByteString
          getBitstringValueBytes();

      // optional int64 unsignedValue = 5;
      boolean hasUnsignedValue();
      /**
       * Sent as a plain signed int64 varint, so the long returned is used as read with no unsigned
       * reinterpretation.
       */
      long getUnsignedValue();

      // optional sint64 integerValue = 6;
      boolean hasIntegerValue();
      /**
       * Sent as a zigzag-encoded sint64, which keeps small negatives short: -1 encodes as 1 and
       * takes one byte.
       */
      long getIntegerValue();

      // optional float realValue = 7;
      boolean hasRealValue();
      /**
       * Sent as a fixed 4-byte float.
       */
      float getRealValue();

      // optional double doubleValue = 8;
      boolean hasDoubleValue();
      /**
       * Sent as a fixed 8-byte double.
       */
      double getDoubleValue();

      // optional string octetstringValue = 9;
      boolean hasOctetstringValue();
      String getOctetstringValue();
      ByteString
          getOctetstringValueBytes();

      // optional string stringValue = 10;
      boolean hasStringValue();
      String getStringValue();
      ByteString
          getStringValueBytes();

      // optional int32 enumValue = 11;
      boolean hasEnumValue();
      int getEnumValue();

      // optional int64 dateValue = 12;
      boolean hasDateValue();
      long getDateValue();

      // optional int64 timeValue = 13;
      boolean hasTimeValue();
      long getTimeValue();

      // optional string objidValue = 14;
      boolean hasObjidValue();
      String getObjidValue();
      ByteString
          getObjidValueBytes();

      // optional float timechangeValue = 15;
      boolean hasTimechangeValue();
      float getTimechangeValue();

      // optional int32 failure = 16;
      boolean hasFailure();
      int getFailure();

      // optional int32 logStatus = 17;
      boolean hasLogStatus();
      int getLogStatus();

      // optional int32 alcStatus = 18;
      boolean hasAlcStatus();
      int getAlcStatus();

      // optional string nullValue = 19;
      boolean hasNullValue();
      String getNullValue();
      ByteString
          getNullValueBytes();
    }
    /**
     * Immutable nested message of eighteen optional fields, each with its own presence bit: the
     * bit for field n is 1 shifted left by n - 2, from 0x00001 for complexValue to 0x20000 for
     * nullValue. Any combination of fields may be present at once; nothing in this class restricts
     * that.
     */
    public static final class SampleValue extends
        GeneratedMessage
        implements SampleValueOrBuilder {
      // Use SampleValue.newBuilder() to construct.
      private SampleValue(GeneratedMessage.Builder<?> builder) {
        super(builder);
        this.unknownFields = builder.getUnknownFields();
      }
      /**
       * Creates the default instance only; initFields supplies the field defaults afterwards.
       */
      private SampleValue(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }
      
      private static final SampleValue defaultInstance;
      public static SampleValue getDefaultInstance() {
        return defaultInstance;
      }
      
      public SampleValue getDefaultInstanceForType() {
        return defaultInstance;
      }
      
      private final UnknownFieldSet unknownFields;
      @Override
      public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
      }
      /**
       * Stream-parsing constructor. Wire types show in the tags: 61 is field 7 as fixed32, 65 is
       * field 8 as fixed64, 128 is field 16 as a varint and needs two tag bytes because the field
       * number exceeds 15.
       */
      private SampleValue(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        initFields();
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields =
            UnknownFieldSet.newBuilder();
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              default: {
                if (!parseUnknownField(input, unknownFields,
                                       extensionRegistry, tag)) {
                  done = true;
                }
                break;
              }
              // Tag 18 is field 2, kept as raw bytes.
              case 18: {
                bitField0_ |= 0x00000001;
                complexValue_ = input.readBytes();
                break;
              }
              case 24: {
                bitField0_ |= 0x00000002;
                boolValue_ = input.readBool();
                break;
              }
              // Tag 34 is field 4; like every string field here it is stored as bytes and decoded
              // only when read as a String.
              case 34: {
                bitField0_ |= 0x00000004;
                bitstringValue_ = input.readBytes();
                break;
              }
              case 40: {
                bitField0_ |= 0x00000008;
                // Read as a signed 64-bit varint, matching writeInt64 in writeTo.
                unsignedValue_ = input.readInt64();
                break;
              }
              case 48: {
                bitField0_ |= 0x00000010;
                // Zigzag decoding turns wire value 1 back into -1 and 2 into 1.
                integerValue_ = input.readSInt64();
                break;
              }
              // Tag 61 is 7 shifted by three, or-ed with wire type 5 for a fixed 4-byte value.
              case 61: {
                bitField0_ |= 0x00000020;
                realValue_ = input.readFloat();
                break;
              }
              // Tag 65 is 8 shifted by three, or-ed with wire type 1 for a fixed 8-byte value.
              case 65: {
                bitField0_ |= 0x00000040;
                doubleValue_ = input.readDouble();
                break;
              }
              case 74: {
                bitField0_ |= 0x00000080;
                octetstringValue_ = input.readBytes();
                break;
              }
              case 82: {
                bitField0_ |= 0x00000100;
                stringValue_ = input.readBytes();
                break;
              }
              case 88: {
                bitField0_ |= 0x00000200;
                enumValue_ = input.readInt32();
                break;
              }
              case 96: {
                bitField0_ |= 0x00000400;
                dateValue_ = input.readInt64();
                break;
              }
              case 104: {
                bitField0_ |= 0x00000800;
                timeValue_ = input.readInt64();
                break;
              }
              case 114: {
                bitField0_ |= 0x00001000;
                objidValue_ = input.readBytes();
                break;
              }
              // Tag 125 is field 15 with wire type 5, another 4-byte float.
              case 125: {
                bitField0_ |= 0x00002000;
                timechangeValue_ = input.readFloat();
                break;
              }
              // Tag 128 is field 16 as a varint; from here on each tag occupies two bytes.
              case 128: {
                bitField0_ |= 0x00004000;
                failure_ = input.readInt32();
                break;
              }
              case 136: {
                bitField0_ |= 0x00008000;
                logStatus_ = input.readInt32();
                break;
              }
              case 144: {
                bitField0_ |= 0x00010000;
                alcStatus_ = input.readInt32();
                break;
              }
              // Tag 154 is field 19 as length-delimited bytes.
              case 154: {
                bitField0_ |= 0x00020000;
                nullValue_ = input.readBytes();
                break;
              }
            }
          }
        } catch (InvalidProtocolBufferException e) {
          // Partial results travel with the exception so a builder can merge them.
          throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
          throw new InvalidProtocolBufferException(
              e.getMessage()).setUnfinishedMessage(this);
        } finally {
          this.unknownFields = unknownFields.build();
          makeExtensionsImmutable();
        }
      }
      public static final Descriptors.Descriptor getDescriptor() {
        return com.callazo.green.trendframework.proto.DataSeries.internal_static_datalog_DataSeriesRange_SampleValue_descriptor;
      }
      
      protected FieldAccessorTable internalGetFieldAccessorTable() {
        return com.callazo.green.trendframework.proto.DataSeries.internal_static_datalog_DataSeriesRange_SampleValue_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                SampleValue.class, Builder.class);
      }
      
      /**
       * Shared parser; SampleValue has no required fields, so checked parsing fails only on
       * malformed input.
       */
      public static Parser<SampleValue> PARSER =
          new AbstractParser<SampleValue>() {
        public SampleValue parsePartialFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          return new SampleValue(input, extensionRegistry);
        }
      };
      
      @Override
      public Parser<SampleValue> getParserForType() {
        return PARSER;
      }
      
      /**
       * One presence bit per field, 0x00001 through 0x20000, in field-number order.
       */
      private int bitField0_;
      // optional bytes complexValue = 2;
      public static final int COMPLEXVALUE_FIELD_NUMBER = 2;
      /**
       * Always a ByteString, never converted to text.
       */
      private ByteString complexValue_;
      public boolean hasComplexValue() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public ByteString getComplexValue() {
        return complexValue_;
      }
      
      // optional bool boolValue = 3;
      public static final int BOOLVALUE_FIELD_NUMBER = 3;
      private boolean boolValue_;
      public boolean hasBoolValue() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public boolean getBoolValue() {
        return boolValue_;
      }
      
      // optional string bitstringValue = 4;
      public static final int BITSTRINGVALUE_FIELD_NUMBER = 4;
      private Object bitstringValue_;
      public boolean hasBitstringValue() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      /**
       * Decodes and caches like the other string getters, caching only valid UTF-8 so invalid
       * bytes survive for re-serialization.
       */
      public String getBitstringValue() {
        Object ref = bitstringValue_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = 
              (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            bitstringValue_ = s;
          }
          return s;
        }
      }
      /**
       * Converts a cached String back to bytes and caches them; used by writeTo and
       * getSerializedSize.
       */
      public ByteString
          getBitstringValueBytes() {
        Object ref = bitstringValue_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8((String) ref);
          bitstringValue_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      
      // optional int64 unsignedValue = 5;
      public static final int UNSIGNEDVALUE_FIELD_NUMBER = 5;
      private long unsignedValue_;
      public boolean hasUnsignedValue() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public long getUnsignedValue() {
        return unsignedValue_;
      }
      
      // optional sint64 integerValue = 6;
      public static final int INTEGERVALUE_FIELD_NUMBER = 6;
      private long integerValue_;
      public boolean hasIntegerValue() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      public long getIntegerValue() {
        return integerValue_;
      }
      
      // optional float realValue = 7;
      public static final int REALVALUE_FIELD_NUMBER = 7;
      private float realValue_;
      public boolean hasRealValue() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
      }
      public float getRealValue() {
        return realValue_;
      }
      
      // optional double doubleValue = 8;
      public static final int DOUBLEVALUE_FIELD_NUMBER = 8;
      private double doubleValue_;
      public boolean hasDoubleValue() {
        return ((bitField0_ & 0x00000040) == 0x00000040);
      }
      public double getDoubleValue() {
        return doubleValue_;
      }
      
      // optional string octetstringValue = 9;
      public static final int OCTETSTRINGVALUE_FIELD_NUMBER = 9;
      private Object octetstringValue_;
      public boolean hasOctetstringValue() {
        return ((bitField0_ & 0x00000080) == 0x00000080);
      }
      /**
       * Field 9 is declared as a string, so its bytes are decoded as UTF-8 here, with the same
       * cache-if-valid rule.
       */
      public String getOctetstringValue() {
        Object ref = octetstringValue_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = 
              (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            octetstringValue_ = s;
          }
          return s;
        }
      }
      public ByteString
          getOctetstringValueBytes() {
        Object ref = octetstringValue_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8((String) ref);
          octetstringValue_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      
      // optional string stringValue = 10;
      public static final int STRINGVALUE_FIELD_NUMBER = 10;
      private Object stringValue_;
      public boolean hasStringValue() {
        return ((bitField0_ & 0x00000100) == 0x00000100);
      }
      /**
       * Same lazy decode for field 10; an absent field returns the empty string set by initFields.
       */
      public String getStringValue() {
        Object ref = stringValue_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = 
              (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            stringValue_ = s;
          }
          return s;
        }
      }
      public ByteString
          getStringValueBytes() {
        Object ref = stringValue_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8((String) ref);
          stringValue_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      
      // optional int32 enumValue = 11;
      public static final int ENUMVALUE_FIELD_NUMBER = 11;
      private int enumValue_;
      public boolean hasEnumValue() {
        return ((bitField0_ & 0x00000200) == 0x00000200);
      }
      public int getEnumValue() {
        return enumValue_;
      }
      
      // optional int64 dateValue = 12;
      public static final int DATEVALUE_FIELD_NUMBER = 12;
      private long dateValue_;
      public boolean hasDateValue() {
        return ((bitField0_ & 0x00000400) == 0x00000400);
      }
      public long getDateValue() {
        return dateValue_;
      }
      
      // optional int64 timeValue = 13;
      public static final int TIMEVALUE_FIELD_NUMBER = 13;
      private long timeValue_;
      public boolean hasTimeValue() {
        return ((bitField0_ & 0x00000800) == 0x00000800);
      }
      public long getTimeValue() {
        return timeValue_;
      }
      
      // optional string objidValue = 14;
      public static final int OBJIDVALUE_FIELD_NUMBER = 14;
      private Object objidValue_;
      public boolean hasObjidValue() {
        return ((bitField0_ & 0x00001000) == 0x00001000);
      }
      /**
       * Same lazy decode for field 14.
       */
      public String getObjidValue() {
        Object ref = objidValue_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = 
              (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            objidValue_ = s;
          }
          return s;
        }
      }
      public ByteString
          getObjidValueBytes() {
        Object ref = objidValue_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8((String) ref);
          objidValue_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      
      // optional float timechangeValue = 15;
      public static final int TIMECHANGEVALUE_FIELD_NUMBER = 15;
      private float timechangeValue_;
      public boolean hasTimechangeValue() {
        return ((bitField0_ & 0x00002000) == 0x00002000);
      }
      public float getTimechangeValue() {
        return timechangeValue_;
      }
      
      // optional int32 failure = 16;
      public static final int FAILURE_FIELD_NUMBER = 16;
      private int failure_;
      public boolean hasFailure() {
        return ((bitField0_ & 0x00004000) == 0x00004000);
      }
      public int getFailure() {
        return failure_;
      }
      
      // optional int32 logStatus = 17;
      public static final int LOGSTATUS_FIELD_NUMBER = 17;
      private int logStatus_;
      public boolean hasLogStatus() {
        return ((bitField0_ & 0x00008000) == 0x00008000);
      }
      public int getLogStatus() {
        return logStatus_;
      }
      
      // optional int32 alcStatus = 18;
      public static final int ALCSTATUS_FIELD_NUMBER = 18;
      private int alcStatus_;
      public boolean hasAlcStatus() {
        return ((bitField0_ & 0x00010000) == 0x00010000);
      }
      public int getAlcStatus() {
        return alcStatus_;
      }
      
      // optional string nullValue = 19;
      public static final int NULLVALUE_FIELD_NUMBER = 19;
      private Object nullValue_;
      public boolean hasNullValue() {
        return ((bitField0_ & 0x00020000) == 0x00020000);
      }
      /**
       * Field 19 is declared as a string with an empty default; presence is told apart from an
       * empty value only by hasNullValue.
       */
      public String getNullValue() {
        Object ref = nullValue_;
        if (ref instanceof String) {
          return (String) ref;
        } else {
          ByteString bs = 
              (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            nullValue_ = s;
          }
          return s;
        }
      }
      public ByteString
          getNullValueBytes() {
        Object ref = nullValue_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8((String) ref);
          nullValue_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      
      /**
       * Defaults for absent fields: ByteString.EMPTY, false, empty strings and zeros; presence
       * bits stay clear.
       */
      private void initFields() {
        complexValue_ = ByteString.EMPTY;
        boolValue_ = false;
        bitstringValue_ = "";
        unsignedValue_ = 0L;
        integerValue_ = 0L;
        realValue_ = 0F;
        doubleValue_ = 0D;
        octetstringValue_ = "";
        stringValue_ = "";
        enumValue_ = 0;
        dateValue_ = 0L;
        timeValue_ = 0L;
        objidValue_ = "";
        timechangeValue_ = 0F;
        failure_ = 0;
        logStatus_ = 0;
        alcStatus_ = 0;
        nullValue_ = "";
      }
      /**
       * Tri-state cache: -1 not computed, 0 false, 1 true.
       */
      private byte memoizedIsInitialized = -1;
      /**
       * No field is required, so this is always true.
       */
      public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized != -1) return isInitialized == 1;
        
        memoizedIsInitialized = 1;
        return true;
      }
      
      /**
       * Writes present fields in ascending field number, with string fields going through their
       * Bytes getters, then the unknown fields.
       */
      public void writeTo(CodedOutputStream output)
                          throws IOException {
        getSerializedSize();
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          output.writeBytes(2, complexValue_);
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          output.writeBool(3, boolValue_);
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
          output.writeBytes(4, getBitstringValueBytes());
        }
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
          output.writeInt64(5, unsignedValue_);
        }
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
          output.writeSInt64(6, integerValue_);
        }
        if (((bitField0_ & 0x00000020) == 0x00000020)) {
          output.writeFloat(7, realValue_);
        }
        if (((bitField0_ & 0x00000040) == 0x00000040)) {
          output.writeDouble(8, doubleValue_);
        }
        if (((bitField0_ & 0x00000080) == 0x00000080)) {
          output.writeBytes(9, getOctetstringValueBytes());
        }
        if (((bitField0_ & 0x00000100) == 0x00000100)) {
          output.writeBytes(10, getStringValueBytes());
        }
        if (((bitField0_ & 0x00000200) == 0x00000200)) {
          output.writeInt32(11, enumValue_);
        }
        if (((bitField0_ & 0x00000400) == 0x00000400)) {
          output.writeInt64(12, dateValue_);
        }
        if (((bitField0_ & 0x00000800) == 0x00000800)) {
          output.writeInt64(13, timeValue_);
        }
        if (((bitField0_ & 0x00001000) == 0x00001000)) {
          output.writeBytes(14, getObjidValueBytes());
        }
        if (((bitField0_ & 0x00002000) == 0x00002000)) {
          output.writeFloat(15, timechangeValue_);
        }
        if (((bitField0_ & 0x00004000) == 0x00004000)) {
          output.writeInt32(16, failure_);
        }
        if (((bitField0_ & 0x00008000) == 0x00008000)) {
          output.writeInt32(17, logStatus_);
        }
        if (((bitField0_ & 0x00010000) == 0x00010000)) {
          output.writeInt32(18, alcStatus_);
        }
        if (((bitField0_ & 0x00020000) == 0x00020000)) {
          output.writeBytes(19, getNullValueBytes());
        }
        getUnknownFields().writeTo(output);
      }
      
      private int memoizedSerializedSize = -1;
      /**
       * Sums tag and payload per present field and caches the total. Examples: realValue alone
       * costs 1 tag byte plus 4, so 5; doubleValue alone costs 9; failure 3 alone costs 2 tag
       * bytes plus 1, so 3.
       */
      public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) return size;
      
        size = 0;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          size += CodedOutputStream.computeBytesSize(2, complexValue_);
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          size += CodedOutputStream.computeBoolSize(3, boolValue_);
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
          size += CodedOutputStream.computeBytesSize(4, getBitstringValueBytes());
        }
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
          size += CodedOutputStream.computeInt64Size(5, unsignedValue_);
        }
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
          size += CodedOutputStream.computeSInt64Size(6, integerValue_);
        }
        if (((bitField0_ & 0x00000020) == 0x00000020)) {
          size += CodedOutputStream.computeFloatSize(7, realValue_);
        }
        if (((bitField0_ & 0x00000040) == 0x00000040)) {
          size += CodedOutputStream.computeDoubleSize(8, doubleValue_);
        }
        if (((bitField0_ & 0x00000080) == 0x00000080)) {
          size += CodedOutputStream.computeBytesSize(9, getOctetstringValueBytes());
        }
        if (((bitField0_ & 0x00000100) == 0x00000100)) {
          size += CodedOutputStream.computeBytesSize(10, getStringValueBytes());
        }
        if (((bitField0_ & 0x00000200) == 0x00000200)) {
          size += CodedOutputStream.computeInt32Size(11, enumValue_);
        }
        if (((bitField0_ & 0x00000400) == 0x00000400)) {
          size += CodedOutputStream.computeInt64Size(12, dateValue_);
        }
        if (((bitField0_ & 0x00000800) == 0x00000800)) {
          size += CodedOutputStream.computeInt64Size(13, timeValue_);
        }
        if (((bitField0_ & 0x00001000) == 0x00001000)) {
          size += CodedOutputStream.computeBytesSize(14, getObjidValueBytes());
        }
        if (((bitField0_ & 0x00002000) == 0x00002000)) {
          size += CodedOutputStream.computeFloatSize(15, timechangeValue_);
        }
        if (((bitField0_ & 0x00004000) == 0x00004000)) {
          size += CodedOutputStream.computeInt32Size(16, failure_);
        }
        if (((bitField0_ & 0x00008000) == 0x00008000)) {
          size += CodedOutputStream.computeInt32Size(17, logStatus_);
        }
        if (((bitField0_ & 0x00010000) == 0x00010000)) {
          size += CodedOutputStream.computeInt32Size(18, alcStatus_);
        }
        if (((bitField0_ & 0x00020000) == 0x00020000)) {
          size += CodedOutputStream.computeBytesSize(19, getNullValueBytes());
        }
        size += getUnknownFields().getSerializedSize();
        memoizedSerializedSize = size;
        return size;
      }
      
      private static final long serialVersionUID = 0L;
      @Override
      protected Object writeReplace()
          throws ObjectStreamException {
        // Defers to GeneratedMessage, which swaps in a byte-array form for Java serialization.
        return super.writeReplace();
      }
      
      public static SampleValue parseFrom(
          ByteString data)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static SampleValue parseFrom(
          ByteString data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      public static SampleValue parseFrom(byte[] data)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static SampleValue parseFrom(
          byte[] data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      public static SampleValue parseFrom(InputStream input)
          throws IOException {
        return PARSER.parseFrom(input);
      }
      public static SampleValue parseFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return PARSER.parseFrom(input, extensionRegistry);
      }
      /**
       * Reads one length-prefixed message; returns null if the stream ends before any byte is
       * read.
       */
      public static SampleValue parseDelimitedFrom(InputStream input)
          throws IOException {
        return PARSER.parseDelimitedFrom(input);
      }
      public static SampleValue parseDelimitedFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return PARSER.parseDelimitedFrom(input, extensionRegistry);
      }
      public static SampleValue parseFrom(
          CodedInputStream input)
          throws IOException {
        return PARSER.parseFrom(input);
      }
      public static SampleValue parseFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return PARSER.parseFrom(input, extensionRegistry);
      }
      
      public static Builder newBuilder() { return Builder.create(); }
      public Builder newBuilderForType() { return newBuilder(); }
      /**
       * Copies the prototype through mergeFrom, so only its set fields are marked present in the
       * builder.
       */
      public static Builder newBuilder(SampleValue prototype) {
        return newBuilder().mergeFrom(prototype);
      }
      public Builder toBuilder() { return newBuilder(this); }
      
      @Override
      protected Builder newBuilderForType(
          BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
      }
      /**
       * Mutable builder with its own bitField0_ of the same layout; each set and clear method
       * updates one bit and calls onChanged so a parent builder learns of the edit.
       */
      public static final class Builder extends
          GeneratedMessage.Builder<Builder>
          implements SampleValueOrBuilder {
        public static final Descriptors.Descriptor
            getDescriptor() {
          return com.callazo.green.trendframework.proto.DataSeries.internal_static_datalog_DataSeriesRange_SampleValue_descriptor;
        }
        
        protected FieldAccessorTable
            internalGetFieldAccessorTable() {
          return com.callazo.green.trendframework.proto.DataSeries.internal_static_datalog_DataSeriesRange_SampleValue_fieldAccessorTable
              .ensureFieldAccessorsInitialized(
                  SampleValue.class, Builder.class);
        }
        
        // Construct using com.callazo.green.trendframework.proto.DataSeries.DataSeriesRange.SampleValue.newBuilder()
        private Builder() {
          maybeForceBuilderInitialization();
        }
        
        private Builder(
            BuilderParent parent) {
          super(parent);
          maybeForceBuilderInitialization();
        }
        /**
         * Nothing is pre-created because SampleValue has no message-typed fields.
         */
        private void maybeForceBuilderInitialization() {
          if (GeneratedMessage.alwaysUseFieldBuilders) {
          }
        }
        private static Builder create() {
          return new Builder();
        }
        
        /**
         * Resets all eighteen fields to their defaults and clears every presence bit.
         */
        @Override
        public Builder clear() {
          super.clear();
          complexValue_ = ByteString.EMPTY;
          bitField0_ = (bitField0_ & ~0x00000001);
          boolValue_ = false;
          bitField0_ = (bitField0_ & ~0x00000002);
          bitstringValue_ = "";
          bitField0_ = (bitField0_ & ~0x00000004);
          unsignedValue_ = 0L;
          bitField0_ = (bitField0_ & ~0x00000008);
          integerValue_ = 0L;
          bitField0_ = (bitField0_ & ~0x00000010);
          realValue_ = 0F;
          bitField0_ = (bitField0_ & ~0x00000020);
          doubleValue_ = 0D;
          bitField0_ = (bitField0_ & ~0x00000040);
          octetstringValue_ = "";
          bitField0_ = (bitField0_ & ~0x00000080);
          stringValue_ = "";
          bitField0_ = (bitField0_ & ~0x00000100);
          enumValue_ = 0;
          bitField0_ = (bitField0_ & ~0x00000200);
          dateValue_ = 0L;
          bitField0_ = (bitField0_ & ~0x00000400);
          timeValue_ = 0L;
          bitField0_ = (bitField0_ & ~0x00000800);
          objidValue_ = "";
          bitField0_ = (bitField0_ & ~0x00001000);
          timechangeValue_ = 0F;
          bitField0_ = (bitField0_ & ~0x00002000);
          failure_ = 0;
          bitField0_ = (bitField0_ & ~0x00004000);
          logStatus_ = 0;
          bitField0_ = (bitField0_ & ~0x00008000);
          alcStatus_ = 0;
          bitField0_ = (bitField0_ & ~0x00010000);
          nullValue_ = "";
          bitField0_ = (bitField0_ & ~0x00020000);
          return this;
        }
        
        /**
         * Copies through an intermediate message, carrying values, bits and unknown fields.
         */
        public Builder clone() {
          return create().mergeFrom(buildPartial());
        }
        
        public Descriptors.Descriptor getDescriptorForType() {
          return com.callazo.green.trendframework.proto.DataSeries.internal_static_datalog_DataSeriesRange_SampleValue_descriptor;
        }
        
        public SampleValue getDefaultInstanceForType() {
          return SampleValue.getDefaultInstance();
        }
        
        public SampleValue build() {
          SampleValue result = buildPartial();
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
          }
          return result;
        }
        
        /**
         * Copies every value unconditionally and each presence bit only if set, then fires
         * onBuilt.
         */
        public SampleValue buildPartial() {
          SampleValue result = new SampleValue(this);
          int from_bitField0_ = bitField0_;
          int to_bitField0_ = 0;
          if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
            to_bitField0_ |= 0x00000001;
          }
          result.complexValue_ = complexValue_;
          if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
            to_bitField0_ |= 0x00000002;
          }
          result.boolValue_ = boolValue_;
          if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
            to_bitField0_ |= 0x00000004;
          }
          result.bitstringValue_ = bitstringValue_;
          if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
            to_bitField0_ |= 0x00000008;
          }
          result.unsignedValue_ = unsignedValue_;
          if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
            to_bitField0_ |= 0x00000010;
          }
          result.integerValue_ = integerValue_;
          if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
            to_bitField0_ |= 0x00000020;
          }
          result.realValue_ = realValue_;
          if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
            to_bitField0_ |= 0x00000040;
          }
          result.doubleValue_ = doubleValue_;
          if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
            to_bitField0_ |= 0x00000080;
          }
          result.octetstringValue_ = octetstringValue_;
          if (((from_bitField0_ & 0x00000100) == 0x00000100)) {
            to_bitField0_ |= 0x00000100;
          }
          result.stringValue_ = stringValue_;
          if (((from_bitField0_ & 0x00000200) == 0x00000200)) {
            to_bitField0_ |= 0x00000200;
          }
          result.enumValue_ = enumValue_;
          if (((from_bitField0_ & 0x00000400) == 0x00000400)) {
            to_bitField0_ |= 0x00000400;
          }
          result.dateValue_ = dateValue_;
          if (((from_bitField0_ & 0x00000800) == 0x00000800)) {
            to_bitField0_ |= 0x00000800;
          }
          result.timeValue_ = timeValue_;
          if (((from_bitField0_ & 0x00001000) == 0x00001000)) {
            to_bitField0_ |= 0x00001000;
          }
          result.objidValue_ = objidValue_;
          if (((from_bitField0_ & 0x00002000) == 0x00002000)) {
            to_bitField0_ |= 0x00002000;
          }
          result.timechangeValue_ = timechangeValue_;
          if (((from_bitField0_ & 0x00004000) == 0x00004000)) {
            to_bitField0_ |= 0x00004000;
          }
          result.failure_ = failure_;
          if (((from_bitField0_ & 0x00008000) == 0x00008000)) {
            to_bitField0_ |= 0x00008000;
          }
          result.logStatus_ = logStatus_;
          if (((from_bitField0_ & 0x00010000) == 0x00010000)) {
            to_bitField0_ |= 0x00010000;
          }
          result.alcStatus_ = alcStatus_;
          if (((from_bitField0_ & 0x00020000) == 0x00020000)) {
            to_bitField0_ |= 0x00020000;
          }
          result.nullValue_ = nullValue_;
          result.bitField0_ = to_bitField0_;
          onBuilt();
          return result;
        }
        
        /**
         * Same-type messages take the typed merge; others use the superclass's descriptor-driven
         * merge.
         */
        public Builder mergeFrom(Message other) {
          if (other instanceof SampleValue) {
            return mergeFrom((SampleValue)other);
          } else {
            super.mergeFrom(other);
            return this;
          }
        }
        
        /**
         * Present fields of other overwrite this builder's values; string fields copy the stored
         * Object directly, the rest go through their setters, which also set the bit and call
         * onChanged.
         */
        public Builder mergeFrom(SampleValue other) {
          if (other == SampleValue.getDefaultInstance()) return this;
          if (other.hasComplexValue()) {
            setComplexValue(other.getComplexValue());
          }
          if (other.hasBoolValue()) {
            setBoolValue(other.getBoolValue());
          }
          if (other.hasBitstringValue()) {
            bitField0_ |= 0x00000004;
            bitstringValue_ = other.bitstringValue_;
            onChanged();
          }
          if (other.hasUnsignedValue()) {
            setUnsignedValue(other.getUnsignedValue());
          }
          if (other.hasIntegerValue()) {
            setIntegerValue(other.getIntegerValue());
          }
          if (other.hasRealValue()) {
            setRealValue(other.getRealValue());
          }
          if (other.hasDoubleValue()) {
            setDoubleValue(other.getDoubleValue());
          }
          if (other.hasOctetstringValue()) {
            bitField0_ |= 0x00000080;
            octetstringValue_ = other.octetstringValue_;
            onChanged();
          }
          if (other.hasStringValue()) {
            bitField0_ |= 0x00000100;
            stringValue_ = other.stringValue_;
            onChanged();
          }
          if (other.hasEnumValue()) {
            setEnumValue(other.getEnumValue());
          }
          if (other.hasDateValue()) {
            setDateValue(other.getDateValue());
          }
          if (other.hasTimeValue()) {
            setTimeValue(other.getTimeValue());
          }
          if (other.hasObjidValue()) {
            bitField0_ |= 0x00001000;
            objidValue_ = other.objidValue_;
            onChanged();
          }
          if (other.hasTimechangeValue()) {
            setTimechangeValue(other.getTimechangeValue());
          }
          if (other.hasFailure()) {
            setFailure(other.getFailure());
          }
          if (other.hasLogStatus()) {
            setLogStatus(other.getLogStatus());
          }
          if (other.hasAlcStatus()) {
            setAlcStatus(other.getAlcStatus());
          }
          if (other.hasNullValue()) {
            bitField0_ |= 0x00020000;
            nullValue_ = other.nullValue_;
            onChanged();
          }
          this.mergeUnknownFields(other.getUnknownFields());
          return this;
        }
        
        public final boolean isInitialized() {
          return true;
        }
        
        /**
         * Merges whatever was parsed before an error, then rethrows it.
         */
        public Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
          SampleValue parsedMessage = null;
          try {
            parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
          } catch (InvalidProtocolBufferException e) {
            parsedMessage = (SampleValue) e.getUnfinishedMessage();
            throw e;
          } finally {
            if (parsedMessage != null) {
              mergeFrom(parsedMessage);
            }
          }
          return this;
        }
        private int bitField0_;
        
        // optional bytes complexValue = 2;
        private ByteString complexValue_ = ByteString.EMPTY;
        public boolean hasComplexValue() {
          return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        public ByteString getComplexValue() {
          return complexValue_;
        }
        /**
         * Rejects null before touching state; any ByteString, even empty, marks the field present.
         */
        public Builder setComplexValue(ByteString value) {
          if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
          complexValue_ = value;
          onChanged();
          return this;
        }
        /**
         * Restores ByteString.EMPTY from the default instance and clears the bit.
         */
        public Builder clearComplexValue() {
          bitField0_ = (bitField0_ & ~0x00000001);
          complexValue_ = getDefaultInstance().getComplexValue();
          onChanged();
          return this;
        }
        
        // optional bool boolValue = 3;
        private boolean boolValue_;
        public boolean hasBoolValue() {
          return ((bitField0_ & 0x00000002) == 0x00000002);
        }
        public boolean getBoolValue() {
          return boolValue_;
        }
        public Builder setBoolValue(boolean value) {
          bitField0_ |= 0x00000002;
          boolValue_ = value;
          onChanged();
          return this;
        }
        public Builder clearBoolValue() {
          bitField0_ = (bitField0_ & ~0x00000002);
          boolValue_ = false;
          onChanged();
          return this;
        }
        
        // optional string bitstringValue = 4;
        private Object bitstringValue_ = "";
        public boolean hasBitstringValue() {
          return ((bitField0_ & 0x00000004) == 0x00000004);
        }
        /**
         * Caches the decoded String unconditionally, so bytes that are not valid UTF-8 are
         * replaced by their decoded text.
         */
        public String getBitstringValue() {
          Object ref = bitstringValue_;
          if (!(ref instanceof String)) {
            String s = ((ByteString) ref).toStringUtf8();
            bitstringValue_ = s;
            return s;
          } else {
            return (String) ref;
          }
        }
        public ByteString
            getBitstringValueBytes() {
          Object ref = bitstringValue_;
          if (ref instanceof String) {
            ByteString b = 
                ByteString.copyFromUtf8((String) ref);
            bitstringValue_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        /**
         * Null is rejected; the String is stored as given and encoded only when bytes are needed.
         */
        public Builder setBitstringValue(
            String value) {
          if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
          bitstringValue_ = value;
          onChanged();
          return this;
        }
        public Builder clearBitstringValue() {
          bitField0_ = (bitField0_ & ~0x00000004);
          bitstringValue_ = getDefaultInstance().getBitstringValue();
          onChanged();
          return this;
        }
        /**
         * Stores bytes without a UTF-8 check.
         */
        public Builder setBitstringValueBytes(
            ByteString value) {
          if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
        bitstringValue_ = value;
          onChanged();
          return this;
        }
        
        // optional int64 unsignedValue = 5;
        private long unsignedValue_;
        public boolean hasUnsignedValue() {
          return ((bitField0_ & 0x00000008) == 0x00000008);
        }
        public long getUnsignedValue() {
          return unsignedValue_;
        }
        /**
         * Any long is accepted; it is written as a signed int64 varint, so negatives take ten
         * bytes.
         */
        public Builder setUnsignedValue(long value) {
          bitField0_ |= 0x00000008;
          unsignedValue_ = value;
          onChanged();
          return this;
        }
        public Builder clearUnsignedValue() {
          bitField0_ = (bitField0_ & ~0x00000008);
          unsignedValue_ = 0L;
          onChanged();
          return this;
        }
        
        // optional sint64 integerValue = 6;
        private long integerValue_;
        public boolean hasIntegerValue() {
          return ((bitField0_ & 0x00000010) == 0x00000010);
        }
        public long getIntegerValue() {
          return integerValue_;
        }
        /**
         * Any long is accepted; zigzag encoding keeps values near zero short whether positive or
         * negative.
         */
        public Builder setIntegerValue(long value) {
          bitField0_ |= 0x00000010;
          integerValue_ = value;
          onChanged();
          return this;
        }
        public Builder clearIntegerValue() {
          bitField0_ = (bitField0_ & ~0x00000010);
          integerValue_ = 0L;
          onChanged();
          return this;
        }
        
        // optional float realValue = 7;
        private float realValue_;
        public boolean hasRealValue() {
          return ((bitField0_ & 0x00000020) == 0x00000020);
        }
        public float getRealValue() {
          return realValue_;
        }
        /**
         * NaN and infinities are stored as given and written as their 4-byte float bits.
         */
        public Builder setRealValue(float value) {
          bitField0_ |= 0x00000020;
          realValue_ = value;
          onChanged();
          return this;
        }
        public Builder clearRealValue() {
          bitField0_ = (bitField0_ & ~0x00000020);
          realValue_ = 0F;
          onChanged();
          return this;
        }
        
        // optional double doubleValue = 8;
        private double doubleValue_;
        public boolean hasDoubleValue() {
          return ((bitField0_ & 0x00000040) == 0x00000040);
        }
        public double getDoubleValue() {
          return doubleValue_;
        }
        public Builder setDoubleValue(double value) {
          bitField0_ |= 0x00000040;
          doubleValue_ = value;
          onChanged();
          return this;
        }
        public Builder clearDoubleValue() {
          bitField0_ = (bitField0_ & ~0x00000040);
          doubleValue_ = 0D;
          onChanged();
          return this;
        }
        
        // optional string octetstringValue = 9;
        private Object octetstringValue_ = "";
        public boolean hasOctetstringValue() {
          return ((bitField0_ & 0x00000080) == 0x00000080);
        }
        public String getOctetstringValue() {
          Object ref = octetstringValue_;
          if (!(ref instanceof String)) {
            String s = ((ByteString) ref).toStringUtf8();
            octetstringValue_ = s;
            return s;
          } else {
            return (String) ref;
          }
        }
        public ByteString
            getOctetstringValueBytes() {
          Object ref = octetstringValue_;
          if (ref instanceof String) {
            ByteString b = 
                ByteString.copyFromUtf8((String) ref);
            octetstringValue_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        /**
         * Same null check and storage as the other string setters, for field 9.
         */
        public Builder setOctetstringValue(
            String value) {
          if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000080;
          octetstringValue_ = value;
          onChanged();
          return this;
        }
        public Builder clearOctetstringValue() {
          bitField0_ = (bitField0_ & ~0x00000080);
          octetstringValue_ = getDefaultInstance().getOctetstringValue();
          onChanged();
          return this;
        }
        public Builder setOctetstringValueBytes(
            ByteString value) {
          if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000080;
        octetstringValue_ = value;
          onChanged();
          return this;
        }
        
        // optional string stringValue = 10;
        private Object stringValue_ = "";
        public boolean hasStringValue() {
          return ((bitField0_ & 0x00000100) == 0x00000100);
        }
        public String getStringValue() {
          Object ref = stringValue_;
          if (!(ref instanceof String)) {
            String s = ((ByteString) ref).toStringUtf8();
            stringValue_ = s;
            return s;
          } else {
            return (String) ref;
          }
        }
        public ByteString
            getStringValueBytes() {
          Object ref = stringValue_;
          if (ref instanceof String) {
            ByteString b = 
                ByteString.copyFromUtf8((String) ref);
            stringValue_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        /**
         * Same pattern for field 10.
         */
        public Builder setStringValue(
            String value) {
          if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000100;
          stringValue_ = value;
          onChanged();
          return this;
        }
        public Builder clearStringValue() {
          bitField0_ = (bitField0_ & ~0x00000100);
          stringValue_ = getDefaultInstance().getStringValue();
          onChanged();
          return this;
        }
        public Builder setStringValueBytes(
            ByteString value) {
          if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000100;
        stringValue_ = value;
          onChanged();
          return this;
        }
        
        // optional int32 enumValue = 11;
        private int enumValue_;
        public boolean hasEnumValue() {
          return ((bitField0_ & 0x00000200) == 0x00000200);
        }
        public int getEnumValue() {
          return enumValue_;
        }
        /**
         * Any int is accepted; no check against SampleType or any other enum happens here.
         */
        public Builder setEnumValue(int value) {
          bitField0_ |= 0x00000200;
          enumValue_ = value;
          onChanged();
          return this;
        }
        public Builder clearEnumValue() {
          bitField0_ = (bitField0_ & ~0x00000200);
          enumValue_ = 0;
          onChanged();
          return this;
        }
        
        // optional int64 dateValue = 12;
        private long dateValue_;
        public boolean hasDateValue() {
          return ((bitField0_ & 0x00000400) == 0x00000400);
        }
        public long getDateValue() {
          return dateValue_;
        }
        public Builder setDateValue(long value) {
          bitField0_ |= 0x00000400;
          dateValue_ = value;
          onChanged();
          return this;
        }
        public Builder clearDateValue() {
          bitField0_ = (bitField0_ & ~0x00000400);
          dateValue_ = 0L;
          onChanged();
          return this;
        }
        
        // optional int64 timeValue = 13;
        private long timeValue_;
        public boolean hasTimeValue() {
          return ((bitField0_ & 0x00000800) == 0x00000800);
        }
        public long getTimeValue() {
          return timeValue_;
        }
        public Builder setTimeValue(long value) {
          bitField0_ |= 0x00000800;
          timeValue_ = value;
          onChanged();
          return this;
        }
        public Builder clearTimeValue() {
          bitField0_ = (bitField0_ & ~0x00000800);
          timeValue_ = 0L;
          onChanged();
          return this;
        }
        
        // optional string objidValue = 14;
        private Object objidValue_ = "";
        public boolean hasObjidValue() {
          return ((bitField0_ & 0x00001000) == 0x00001000);
        }
        public String getObjidValue() {
          Object ref = objidValue_;
          if (!(ref instanceof String)) {
            String s = ((ByteString) ref).toStringUtf8();
            objidValue_ = s;
            return s;
          } else {
            return (String) ref;
          }
        }
        public ByteString
            getObjidValueBytes() {
          Object ref = objidValue_;
          if (ref instanceof String) {
            ByteString b = 
                ByteString.copyFromUtf8((String) ref);
            objidValue_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        /**
         * Same pattern for field 14.
         */
        public Builder setObjidValue(
            String value) {
          if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00001000;
          objidValue_ = value;
          onChanged();
          return this;
        }
        public Builder clearObjidValue() {
          bitField0_ = (bitField0_ & ~0x00001000);
          objidValue_ = getDefaultInstance().getObjidValue();
          onChanged();
          return this;
        }
        public Builder setObjidValueBytes(
            ByteString value) {
          if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00001000;
        objidValue_ = value;
          onChanged();
          return this;
        }
        
        // optional float timechangeValue = 15;
        private float timechangeValue_;
        public boolean hasTimechangeValue() {
          return ((bitField0_ & 0x00002000) == 0x00002000);
        }
        public float getTimechangeValue() {
          return timechangeValue_;
        }
        public Builder setTimechangeValue(float value) {
          bitField0_ |= 0x00002000;
          timechangeValue_ = value;
          onChanged();
          return this;
        }
        public Builder clearTimechangeValue() {
          bitField0_ = (bitField0_ & ~0x00002000);
          timechangeValue_ = 0F;
          onChanged();
          return this;
        }
        
        // optional int32 failure = 16;
        private int failure_;
        public boolean hasFailure() {
          return ((bitField0_ & 0x00004000) == 0x00004000);
        }
        public int getFailure() {
          return failure_;
        }
        /**
         * Any int is accepted; negatives take ten bytes as int32 varints.
         */
        public Builder setFailure(int value) {
          bitField0_ |= 0x00004000;
          failure_ = value;
          onChanged();
          return this;
        }
        public Builder clearFailure() {
          bitField0_ = (bitField0_ & ~0x00004000);
          failure_ = 0;
          onChanged();
          return this;
        }
        
        // optional int32 logStatus = 17;
        private int logStatus_;
        public boolean hasLogStatus() {
          return ((bitField0_ & 0x00008000) == 0x00008000);
        }
        public int getLogStatus() {
          return logStatus_;
        }
        public Builder setLogStatus(int value) {
          bitField0_ |= 0x00008000;
          logStatus_ = value;
          onChanged();
          return this;
        }
        public Builder clearLogStatus() {
          bitField0_ = (bitField0_ & ~0x00008000);
          logStatus_ = 0;
          onChanged();
          return this;
        }
        
        // optional int32 alcStatus = 18;
        private int alcStatus_;
        public boolean hasAlcStatus() {
          return ((bitField0_ & 0x00010000) == 0x00010000);
        }
        public int getAlcStatus() {
          return alcStatus_;
        }
        public Builder setAlcStatus(int value) {
          bitField0_ |= 0x00010000;
          alcStatus_ = value;
          onChanged();
          return this;
        }
        public Builder clearAlcStatus() {
          bitField0_ = (bitField0_ & ~0x00010000);
          alcStatus_ = 0;
          onChanged();
          return this;
        }
        
        // optional string nullValue = 19;
        private Object nullValue_ = "";
        public boolean hasNullValue() {
          return ((bitField0_ & 0x00020000) == 0x00020000);
        }
        public String getNullValue() {
          Object ref = nullValue_;
          if (!(ref instanceof String)) {
            String s = ((ByteString) ref).toStringUtf8();
            nullValue_ = s;
            return s;
          } else {
            return (String) ref;
          }
        }
        public ByteString
            getNullValueBytes() {
          Object ref = nullValue_;
          if (ref instanceof String) {
            ByteString b = 
                ByteString.copyFromUtf8((String) ref);
            nullValue_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        /**
         * Same pattern for field 19; setting an empty string still marks the field present.
         */
        public Builder setNullValue(
            String value) {
          if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00020000;
          nullValue_ = value;
          onChanged();
          return this;
        }
        public Builder clearNullValue() {
          bitField0_ = (bitField0_ & ~0x00020000);
          nullValue_ = getDefaultInstance().getNullValue();
          onChanged();
          return this;
        }
        public Builder setNullValueBytes(
            ByteString value) {
          if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00020000;
        nullValue_ = value;
          onChanged();
          return this;
        }
        
        // @@protoc_insertion_point(builder_scope:datalog.DataSeriesRange.SampleValue)
      }
      
      static {
        // Builds the shared default instance once when the class loads.
        defaultInstance = new SampleValue(true);
        defaultInstance.initFields();
      }
      
      // @@protoc_insertion_point(class_scope:datalog.DataSeriesRange.SampleValue)
    }
    
    /**
     * Read view over one entry of the sample list, shared by DataSeriesSample and its Builder.
     */
    public interface DataSeriesSampleOrBuilder
        extends MessageOrBuilder {

      // optional int64 sampleTime = 1;
      boolean hasSampleTime();
      long getSampleTime();

      // optional .datalog.DataSeriesRange.SampleValue sampleValue = 2;
      boolean hasSampleValue();
      SampleValue getSampleValue();
      /**
       * On the message this returns the stored SampleValue itself; on the Builder it may be a live
       * nested builder.
       */
      SampleValueOrBuilder getSampleValueOrBuilder();

      // optional int32 statusFlags = 3;
      boolean hasStatusFlags();
      int getStatusFlags();

      // optional int32 srcSeqNumber = 4;
      boolean hasSrcSeqNumber();
      int getSrcSeqNumber();

      // optional .datalog.DataSeriesRange.SampleType sampleType = 5;
      boolean hasSampleType();
      SampleType getSampleType();

      // optional .datalog.DataSeriesRange.TypeValueMismatchInfo sourceMismatchInfo = 100;
      boolean hasSourceMismatchInfo();
      /**
       * Never null: when absent, the default TypeValueMismatchInfo is returned.
       */
      TypeValueMismatchInfo getSourceMismatchInfo();
      TypeValueMismatchInfoOrBuilder getSourceMismatchInfoOrBuilder();
    }
    /**
     * Immutable nested message for one entry of DataSeriesRange's sample list. Presence bits 0x01
     * to 0x20 follow declaration order: fields 1 to 5, then field 100 for the mismatch info, whose
     * tag 802 needs two bytes.
     */
    public static final class DataSeriesSample extends
        GeneratedMessage
        implements DataSeriesSampleOrBuilder {
      // Use DataSeriesSample.newBuilder() to construct.
      private DataSeriesSample(GeneratedMessage.Builder<?> builder) {
        super(builder);
        this.unknownFields = builder.getUnknownFields();
      }
      private DataSeriesSample(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }
      
      private static final DataSeriesSample defaultInstance;
      public static DataSeriesSample getDefaultInstance() {
        return defaultInstance;
      }
      
      public DataSeriesSample getDefaultInstanceForType() {
        return defaultInstance;
      }
      
      private final UnknownFieldSet unknownFields;
      @Override
      public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
      }
      /**
       * Stream-parsing constructor; tags are 8, 18, 24, 32, 40 for fields 1 to 5 and 802, which is
       * 100 shifted by three or-ed with wire type 2.
       */
      private DataSeriesSample(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        initFields();
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields =
            UnknownFieldSet.newBuilder();
        try {
          boolean done = false;
          while (!done) {
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              default: {
                if (!parseUnknownField(input, unknownFields,
                                       extensionRegistry, tag)) {
                  done = true;
                }
                break;
              }
              case 8: {
                bitField0_ |= 0x00000001;
                sampleTime_ = input.readInt64();
                break;
              }
              // A repeated occurrence of field 2 is merged into the earlier value rather than
              // replacing it: if the first sets boolValue and the second realValue, the result
              // holds both.
              case 18: {
                SampleValue.Builder subBuilder = null;
                if (((bitField0_ & 0x00000002) == 0x00000002)) {
                  subBuilder = sampleValue_.toBuilder();
                }
                sampleValue_ = input.readMessage(SampleValue.PARSER, extensionRegistry);
                if (subBuilder != null) {
                  subBuilder.mergeFrom(sampleValue_);
                  sampleValue_ = subBuilder.buildPartial();
                }
                bitField0_ |= 0x00000002;
                break;
              }
              case 24: {
                bitField0_ |= 0x00000004;
                statusFlags_ = input.readInt32();
                break;
              }
              case 32: {
                bitField0_ |= 0x00000008;
                srcSeqNumber_ = input.readInt32();
                break;
              }
              // An enum number SampleType does not know is stored under field 5 in unknown fields,
              // while sampleType stays UNKNOWN and hasSampleType stays false.
              case 40: {
                int rawValue = input.readEnum();
                SampleType value = SampleType.valueOf(rawValue);
                if (value == null) {
                  unknownFields.mergeVarintField(5, rawValue);
                } else {
                  bitField0_ |= 0x00000010;
                  sampleType_ = value;
                }
                break;
              }
              // Field 100 follows the same merge-on-repeat rule as field 2.
              case 802: {
                TypeValueMismatchInfo.Builder subBuilder = null;
                if (((bitField0_ & 0x00000020) == 0x00000020)) {
                  subBuilder = sourceMismatchInfo_.toBuilder();
                }
                sourceMismatchInfo_ = input.readMessage(TypeValueMismatchInfo.PARSER, extensionRegistry);
                if (subBuilder != null) {
                  subBuilder.mergeFrom(sourceMismatchInfo_);
                  sourceMismatchInfo_ = subBuilder.buildPartial();
                }
                bitField0_ |= 0x00000020;
                break;
              }
            }
          }
        } catch (InvalidProtocolBufferException e) {
          // Partial results travel with the exception.
          throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
          throw new InvalidProtocolBufferException(
              e.getMessage()).setUnfinishedMessage(this);
        } finally {
          this.unknownFields = unknownFields.build();
          makeExtensionsImmutable();
        }
      }
      public static final Descriptors.Descriptor getDescriptor() {
        return com.callazo.green.trendframework.proto.DataSeries.internal_static_datalog_DataSeriesRange_DataSeriesSample_descriptor;
      }
      
      protected FieldAccessorTable internalGetFieldAccessorTable() {
        return com.callazo.green.trendframework.proto.DataSeries.internal_static_datalog_DataSeriesRange_DataSeriesSample_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                DataSeriesSample.class, Builder.class);
      }
      
      /**
       * Shared parser; no field here or in nested types is required, so checked parsing fails only
       * on malformed input.
       */
      public static Parser<DataSeriesSample> PARSER =
          new AbstractParser<DataSeriesSample>() {
        public DataSeriesSample parsePartialFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          return new DataSeriesSample(input, extensionRegistry);
        }
      };
      
      @Override
      public Parser<DataSeriesSample> getParserForType() {
        return PARSER;
      }
      
      /**
       * Presence bits: 0x01 sampleTime, 0x02 sampleValue, 0x04 statusFlags, 0x08 srcSeqNumber,
       * 0x10 sampleType, 0x20 sourceMismatchInfo.
       */
      private int bitField0_;
      // optional int64 sampleTime = 1;
      public static final int SAMPLETIME_FIELD_NUMBER = 1;
      private long sampleTime_;
      public boolean hasSampleTime() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public long getSampleTime() {
        return sampleTime_;
      }
      
      // optional .datalog.DataSeriesRange.SampleValue sampleValue = 2;
      public static final int SAMPLEVALUE_FIELD_NUMBER = 2;
      /**
       * Never null after construction: initFields sets the default instance, and the parser or
       * builder replaces it only with a real message.
       */
      private SampleValue sampleValue_;
      public boolean hasSampleValue() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public SampleValue getSampleValue() {
        return sampleValue_;
      }
      public SampleValueOrBuilder getSampleValueOrBuilder() {
        return sampleValue_;
      }
      
      // optional int32 statusFlags = 3;
      public static final int STATUSFLAGS_FIELD_NUMBER = 3;
      private int statusFlags_;
      public boolean hasStatusFlags() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public int getStatusFlags() {
        return statusFlags_;
      }
      
      // optional int32 srcSeqNumber = 4;
      public static final int SRCSEQNUMBER_FIELD_NUMBER = 4;
      private int srcSeqNumber_;
      public boolean hasSrcSeqNumber() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public int getSrcSeqNumber() {
        return srcSeqNumber_;
      }
      
      // optional .datalog.DataSeriesRange.SampleType sampleType = 5;
      public static final int SAMPLETYPE_FIELD_NUMBER = 5;
      private SampleType sampleType_;
      public boolean hasSampleType() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      public SampleType getSampleType() {
        return sampleType_;
      }
      
      // optional .datalog.DataSeriesRange.TypeValueMismatchInfo sourceMismatchInfo = 100;
      public static final int SOURCEMISMATCHINFO_FIELD_NUMBER = 100;
      private TypeValueMismatchInfo sourceMismatchInfo_;
      public boolean hasSourceMismatchInfo() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
      }
      public TypeValueMismatchInfo getSourceMismatchInfo() {
        return sourceMismatchInfo_;
      }
      public TypeValueMismatchInfoOrBuilder getSourceMismatchInfoOrBuilder() {
        return sourceMismatchInfo_;
      }
      
      /**
       * Message fields start as their types' default instances and sampleType as UNKNOWN.
       */
      private void initFields() {
        sampleTime_ = 0L;
        sampleValue_ = SampleValue.getDefaultInstance();
        statusFlags_ = 0;
        srcSeqNumber_ = 0;
        sampleType_ = SampleType.UNKNOWN;
        sourceMismatchInfo_ = TypeValueMismatchInfo.getDefaultInstance();
      }
      private byte memoizedIsInitialized = -1;
      /**
       * No field is required and nested types require nothing either, so this is always true.
       */
      public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized != -1) return isInitialized == 1;
        
        memoizedIsInitialized = 1;
        return true;
      }
      
      /**
       * Nested messages are written with a length prefix; the enum is written by getNumber, so
       * UNKNOWN goes out as -1.
       */
      public void writeTo(CodedOutputStream output)
                          throws IOException {
        getSerializedSize();
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          output.writeInt64(1, sampleTime_);
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          output.writeMessage(2, sampleValue_);
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
          output.writeInt32(3, statusFlags_);
        }
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
          output.writeInt32(4, srcSeqNumber_);
        }
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
          output.writeEnum(5, sampleType_.getNumber());
        }
        if (((bitField0_ & 0x00000020) == 0x00000020)) {
          output.writeMessage(100, sourceMismatchInfo_);
        }
        getUnknownFields().writeTo(output);
      }
      
      private int memoizedSerializedSize = -1;
      /**
       * Example: sampleTime 1000 alone costs 1 tag byte plus 2 varint bytes, 3 in all; an empty
       * sourceMismatchInfo marked present costs 2 tag bytes plus a 1-byte zero length.
       */
      public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) return size;
      
        size = 0;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
          size += CodedOutputStream.computeInt64Size(1, sampleTime_);
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          size += CodedOutputStream.computeMessageSize(2, sampleValue_);
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
          size += CodedOutputStream.computeInt32Size(3, statusFlags_);
        }
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
          size += CodedOutputStream.computeInt32Size(4, srcSeqNumber_);
        }
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
          size += CodedOutputStream.computeEnumSize(5, sampleType_.getNumber());
        }
        if (((bitField0_ & 0x00000020) == 0x00000020)) {
          size += CodedOutputStream.computeMessageSize(100, sourceMismatchInfo_);
        }
        size += getUnknownFields().getSerializedSize();
        memoizedSerializedSize = size;
        return size;
      }
      
      private static final long serialVersionUID = 0L;
      @Override
      protected Object writeReplace()
          throws ObjectStreamException {
        return super.writeReplace();
      }
      
      public static DataSeriesSample parseFrom(
          ByteString data)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static DataSeriesSample parseFrom(
          ByteString data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      public static DataSeriesSample parseFrom(byte[] data)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
      }
      public static DataSeriesSample parseFrom(
          byte[] data,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
      }
      public static DataSeriesSample parseFrom(InputStream input)
          throws IOException {
        return PARSER.parseFrom(input);
      }
      public static DataSeriesSample parseFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return PARSER.parseFrom(input, extensionRegistry);
      }
      public static DataSeriesSample parseDelimitedFrom(InputStream input)
          throws IOException {
        return PARSER.parseDelimitedFrom(input);
      }
      public static DataSeriesSample parseDelimitedFrom(
          InputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return PARSER.parseDelimitedFrom(input, extensionRegistry);
      }
      public static DataSeriesSample parseFrom(
          CodedInputStream input)
          throws IOException {
        return PARSER.parseFrom(input);
      }
      public static DataSeriesSample parseFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        return PARSER.parseFrom(input, extensionRegistry);
      }
      
      public static Builder newBuilder() { return Builder.create(); }
      public Builder newBuilderForType() { return newBuilder(); }
      /**
       * Copies the prototype via mergeFrom, so its nested messages are merged in rather than
       * rebuilt.
       */
      public static Builder newBuilder(DataSeriesSample prototype) {
        return newBuilder().mergeFrom(prototype);
      }
      public Builder toBuilder() { return newBuilder(this); }
      
      @Override
      protected Builder newBuilderForType(
          BuilderParent parent) {
        Builder builder = new Builder(parent);
        return builder;
      }
      /**
       * Mutable builder. Each message field has two states: a plain value field, or a lazily
       * created field builder that then owns the value while the plain field is set to null; every
       * accessor branches on which state is active.
       */
      public static final class Builder extends
          GeneratedMessage.Builder<Builder>
          implements DataSeriesSampleOrBuilder {
        public static final Descriptors.Descriptor
            getDescriptor() {
          return com.callazo.green.trendframework.proto.DataSeries.internal_static_datalog_DataSeriesRange_DataSeriesSample_descriptor;
        }
        
        protected FieldAccessorTable
            internalGetFieldAccessorTable() {
          return com.callazo.green.trendframework.proto.DataSeries.internal_static_datalog_DataSeriesRange_DataSeriesSample_fieldAccessorTable
              .ensureFieldAccessorsInitialized(
                  DataSeriesSample.class, Builder.class);
        }
        
        // Construct using com.callazo.green.trendframework.proto.DataSeries.DataSeriesRange.DataSeriesSample.newBuilder()
        private Builder() {
          maybeForceBuilderInitialization();
        }
        
        private Builder(
            BuilderParent parent) {
          super(parent);
          maybeForceBuilderInitialization();
        }
        /**
         * When the library flag asks for it, both field builders are created up front, which
         * switches those fields to builder mode immediately.
         */
        private void maybeForceBuilderInitialization() {
          if (GeneratedMessage.alwaysUseFieldBuilders) {
            getSampleValueFieldBuilder();
            getSourceMismatchInfoFieldBuilder();
          }
        }
        private static Builder create() {
          return new Builder();
        }
        
        /**
         * A field in builder mode is cleared through its field builder, which stays in place,
         * instead of being reset to the default instance.
         */
        @Override
        public Builder clear() {
          super.clear();
          sampleTime_ = 0L;
          bitField0_ = (bitField0_ & ~0x00000001);
          if (sampleValueBuilder_ == null) {
            sampleValue_ = SampleValue.getDefaultInstance();
          } else {
            sampleValueBuilder_.clear();
          }
          bitField0_ = (bitField0_ & ~0x00000002);
          statusFlags_ = 0;
          bitField0_ = (bitField0_ & ~0x00000004);
          srcSeqNumber_ = 0;
          bitField0_ = (bitField0_ & ~0x00000008);
          sampleType_ = SampleType.UNKNOWN;
          bitField0_ = (bitField0_ & ~0x00000010);
          if (sourceMismatchInfoBuilder_ == null) {
            sourceMismatchInfo_ = TypeValueMismatchInfo.getDefaultInstance();
          } else {
            sourceMismatchInfoBuilder_.clear();
          }
          bitField0_ = (bitField0_ & ~0x00000020);
          return this;
        }
        
        public Builder clone() {
          return create().mergeFrom(buildPartial());
        }
        
        public Descriptors.Descriptor getDescriptorForType() {
          return com.callazo.green.trendframework.proto.DataSeries.internal_static_datalog_DataSeriesRange_DataSeriesSample_descriptor;
        }
        
        public DataSeriesSample getDefaultInstanceForType() {
          return DataSeriesSample.getDefaultInstance();
        }
        
        public DataSeriesSample build() {
          DataSeriesSample result = buildPartial();
          if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
          }
          return result;
        }
        
        /**
         * A field in builder mode is built from its field builder; otherwise the stored message is
         * copied as is. Presence bits copy only if set.
         */
        public DataSeriesSample buildPartial() {
          DataSeriesSample result = new DataSeriesSample(this);
          int from_bitField0_ = bitField0_;
          int to_bitField0_ = 0;
          if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
            to_bitField0_ |= 0x00000001;
          }
          result.sampleTime_ = sampleTime_;
          if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
            to_bitField0_ |= 0x00000002;
          }
          if (sampleValueBuilder_ == null) {
            result.sampleValue_ = sampleValue_;
          } else {
            result.sampleValue_ = sampleValueBuilder_.build();
          }
          if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
            to_bitField0_ |= 0x00000004;
          }
          result.statusFlags_ = statusFlags_;
          if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
            to_bitField0_ |= 0x00000008;
          }
          result.srcSeqNumber_ = srcSeqNumber_;
          if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
            to_bitField0_ |= 0x00000010;
          }
          result.sampleType_ = sampleType_;
          if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
            to_bitField0_ |= 0x00000020;
          }
          if (sourceMismatchInfoBuilder_ == null) {
            result.sourceMismatchInfo_ = sourceMismatchInfo_;
          } else {
            result.sourceMismatchInfo_ = sourceMismatchInfoBuilder_.build();
          }
          result.bitField0_ = to_bitField0_;
          onBuilt();
          return result;
        }
        
        public Builder mergeFrom(Message other) {
          if (other instanceof DataSeriesSample) {
            return mergeFrom((DataSeriesSample)other);
          } else {
            super.mergeFrom(other);
            return this;
          }
        }
        
        /**
         * Scalar fields in other overwrite; the two message fields are merged field by field
         * through mergeSampleValue and mergeSourceMismatchInfo.
         */
        public Builder mergeFrom(DataSeriesSample other) {
          if (other == DataSeriesSample.getDefaultInstance()) return this;
          if (other.hasSampleTime()) {
            setSampleTime(other.getSampleTime());
          }
          if (other.hasSampleValue()) {
            mergeSampleValue(other.getSampleValue());
          }
          if (other.hasStatusFlags()) {
            setStatusFlags(other.getStatusFlags());
          }
          if (other.hasSrcSeqNumber()) {
            setSrcSeqNumber(other.getSrcSeqNumber());
          }
          if (other.hasSampleType()) {
            setSampleType(other.getSampleType());
          }
          if (other.hasSourceMismatchInfo()) {
            mergeSourceMismatchInfo(other.getSourceMismatchInfo());
          }
          this.mergeUnknownFields(other.getUnknownFields());
          return this;
        }
        
        public final boolean isInitialized() {
          return true;
        }
        
        /**
         * Merges whatever was parsed before an error, then rethrows it.
         */
        public Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
          DataSeriesSample parsedMessage = null;
          try {
            parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
          } catch (InvalidProtocolBufferException e) {
            parsedMessage = (DataSeriesSample) e.getUnfinishedMessage();
            throw e;
          } finally {
            if (parsedMessage != null) {
              mergeFrom(parsedMessage);
            }
          }
          return this;
        }
        private int bitField0_;
        
        // optional int64 sampleTime = 1;
        private long sampleTime_;
        public boolean hasSampleTime() {
          return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        public long getSampleTime() {
          return sampleTime_;
        }
        public Builder setSampleTime(long value) {
          bitField0_ |= 0x00000001;
          sampleTime_ = value;
          onChanged();
          return this;
        }
        public Builder clearSampleTime() {
          bitField0_ = (bitField0_ & ~0x00000001);
          sampleTime_ = 0L;
          onChanged();
          return this;
        }
        
        // optional .datalog.DataSeriesRange.SampleValue sampleValue = 2;
        private SampleValue sampleValue_ = SampleValue.getDefaultInstance();
        /**
         * Null until a nested builder is first requested; from then on it holds the value and
         * sampleValue_ is null.
         */
        private SingleFieldBuilder<
            SampleValue, SampleValue.Builder, SampleValueOrBuilder> sampleValueBuilder_;
        public boolean hasSampleValue() {
          return ((bitField0_ & 0x00000002) == 0x00000002);
        }
        /**
         * Reads from whichever of the two storage states is active.
         */
        public SampleValue getSampleValue() {
          if (sampleValueBuilder_ == null) {
            return sampleValue_;
          } else {
            return sampleValueBuilder_.getMessage();
          }
        }
        /**
         * On the plain path null is rejected before any change; the presence bit is set on both
         * paths.
         */
        public Builder setSampleValue(SampleValue value) {
          if (sampleValueBuilder_ == null) {
            if (value == null) {
              throw new NullPointerException();
            }
            sampleValue_ = value;
            onChanged();
          } else {
            sampleValueBuilder_.setMessage(value);
          }
          bitField0_ |= 0x00000002;
          return this;
        }
        /**
         * The given builder is built right away, so later edits to it are not seen here.
         */
        public Builder setSampleValue(
            SampleValue.Builder builderForValue) {
          if (sampleValueBuilder_ == null) {
            sampleValue_ = builderForValue.build();
            onChanged();
          } else {
            sampleValueBuilder_.setMessage(builderForValue.build());
          }
          bitField0_ |= 0x00000002;
          return this;
        }
        /**
         * If a non-default value is already present, other's set fields are merged into it;
         * otherwise other simply replaces it. For example, merging {realValue 2} into {boolValue
         * true} gives both fields.
         */
        public Builder mergeSampleValue(SampleValue value) {
          if (sampleValueBuilder_ == null) {
            if (((bitField0_ & 0x00000002) == 0x00000002) &&
                sampleValue_ != SampleValue.getDefaultInstance()) {
              sampleValue_ =
                SampleValue.newBuilder(sampleValue_).mergeFrom(value).buildPartial();
            } else {
              sampleValue_ = value;
            }
            onChanged();
          } else {
            sampleValueBuilder_.mergeFrom(value);
          }
          bitField0_ |= 0x00000002;
          return this;
        }
        /**
         * Clears the presence bit and resets the value through whichever storage state is active.
         */
        public Builder clearSampleValue() {
          if (sampleValueBuilder_ == null) {
            sampleValue_ = SampleValue.getDefaultInstance();
            onChanged();
          } else {
            sampleValueBuilder_.clear();
          }
          bitField0_ = (bitField0_ & ~0x00000002);
          return this;
        }
        /**
         * Sets the presence bit at once, so even an untouched nested builder makes writeTo emit an
         * empty SampleValue.
         */
        public SampleValue.Builder getSampleValueBuilder() {
          bitField0_ |= 0x00000002;
          onChanged();
          return getSampleValueFieldBuilder().getBuilder();
        }
        /**
         * Returns a live view in builder mode, otherwise the stored message.
         */
        public SampleValueOrBuilder getSampleValueOrBuilder() {
          if (sampleValueBuilder_ != null) {
            return sampleValueBuilder_.getMessageOrBuilder();
          } else {
            return sampleValue_;
          }
        }
        /**
         * Creates the field builder once, handing it the current value, this builder as parent for
         * change notices, and the clean flag; the plain field is then nulled.
         */
        private SingleFieldBuilder<
            SampleValue, SampleValue.Builder, SampleValueOrBuilder> 
            getSampleValueFieldBuilder() {
          if (sampleValueBuilder_ == null) {
            sampleValueBuilder_ = new SingleFieldBuilder<
                SampleValue, SampleValue.Builder, SampleValueOrBuilder>(
                    sampleValue_,
                    getParentForChildren(),
                    isClean());
            sampleValue_ = null;
          }
          return sampleValueBuilder_;
        }
        
        // optional int32 statusFlags = 3;
        private int statusFlags_;
        public boolean hasStatusFlags() {
          return ((bitField0_ & 0x00000004) == 0x00000004);
        }
        public int getStatusFlags() {
          return statusFlags_;
        }
        public Builder setStatusFlags(int value) {
          bitField0_ |= 0x00000004;
          statusFlags_ = value;
          onChanged();
          return this;
        }
        public Builder clearStatusFlags() {
          bitField0_ = (bitField0_ & ~0x00000004);
          statusFlags_ = 0;
          onChanged();
          return this;
        }
        
        // optional int32 srcSeqNumber = 4;
        private int srcSeqNumber_;
        public boolean hasSrcSeqNumber() {
          return ((bitField0_ & 0x00000008) == 0x00000008);
        }
        public int getSrcSeqNumber() {
          return srcSeqNumber_;
        }
        public Builder setSrcSeqNumber(int value) {
          bitField0_ |= 0x00000008;
          srcSeqNumber_ = value;
          onChanged();
          return this;
        }
        public Builder clearSrcSeqNumber() {
          bitField0_ = (bitField0_ & ~0x00000008);
          srcSeqNumber_ = 0;
          onChanged();
          return this;
        }
        
        // optional .datalog.DataSeriesRange.SampleType sampleType = 5;
        private SampleType sampleType_ = SampleType.UNKNOWN;
        public boolean hasSampleType() {
          return ((bitField0_ & 0x00000010) == 0x00000010);
        }
        public SampleType getSampleType() {
          return sampleType_;
        }
        /**
         * Null is rejected; any SampleType constant, including UNKNOWN, marks the field present.
         */
        public Builder setSampleType(SampleType value) {
          if (value == null) {
            throw new NullPointerException();
          }
          bitField0_ |= 0x00000010;
          sampleType_ = value;
          onChanged();
          return this;
        }
        /**
         * Restores UNKNOWN and clears the presence bit.
         */
        public Builder clearSampleType() {
          bitField0_ = (bitField0_ & ~0x00000010);
          sampleType_ = SampleType.UNKNOWN;
          onChanged();
          return this;
        }
        
        // optional .datalog.DataSeriesRange.TypeValueMismatchInfo sourceMismatchInfo = 100;
        private TypeValueMismatchInfo sourceMismatchInfo_ = TypeValueMismatchInfo.getDefaultInstance();
        private SingleFieldBuilder<
            TypeValueMismatchInfo, TypeValueMismatchInfo.Builder, TypeValueMismatchInfoOrBuilder> sourceMismatchInfoBuilder_;
        public boolean hasSourceMismatchInfo() {
          return ((bitField0_ & 0x00000020) == 0x00000020);
        }
        /**
         * Reads from whichever storage state is active.
         */
        public TypeValueMismatchInfo getSourceMismatchInfo() {
          if (sourceMismatchInfoBuilder_ == null) {
            return sourceMismatchInfo_;
          } else {
            return sourceMismatchInfoBuilder_.getMessage();
          }
        }
        public Builder setSourceMismatchInfo(TypeValueMismatchInfo value) {
          if (sourceMismatchInfoBuilder_ == null) {
            if (value == null) {
              throw new NullPointerException();
            }
            sourceMismatchInfo_ = value;
            onChanged();
          } else {
            sourceMismatchInfoBuilder_.setMessage(value);
          }
          bitField0_ |= 0x00000020;
          return this;
        }
        public Builder setSourceMismatchInfo(
            TypeValueMismatchInfo.Builder builderForValue) {
          if (sourceMismatchInfoBuilder_ == null) {
            sourceMismatchInfo_ = builderForValue.build();
            onChanged();
          } else {
            sourceMismatchInfoBuilder_.setMessage(builderForValue.build());
          }
          bitField0_ |= 0x00000020;
          return this;
        }
        /**
         * Same rule as mergeSampleValue: field-by-field merge into an existing non-default value,
         * otherwise replacement.
         */
        public Builder mergeSourceMismatchInfo(TypeValueMismatchInfo value) {
          if (sourceMismatchInfoBuilder_ == null) {
            if (((bitField0_ & 0x00000020) == 0x00000020) &&
                sourceMismatchInfo_ != TypeValueMismatchInfo.getDefaultInstance()) {
              sourceMismatchInfo_ =
                TypeValueMismatchInfo.newBuilder(sourceMismatchInfo_).mergeFrom(value).buildPartial();
            } else {
              sourceMismatchInfo_ = value;
            }
            onChanged();
          } else {
            sourceMismatchInfoBuilder_.mergeFrom(value);
          }
          bitField0_ |= 0x00000020;
          return this;
        }
        public Builder clearSourceMismatchInfo() {
          if (sourceMismatchInfoBuilder_ == null) {
            sourceMismatchInfo_ = TypeValueMismatchInfo.getDefaultInstance();
            onChanged();
          } else {
            sourceMismatchInfoBuilder_.clear();
          }
          bitField0_ = (bitField0_ & ~0x00000020);
          return this;
        }
        /**
         * Marks the field present immediately and switches it to builder mode for good.
         */
        public TypeValueMismatchInfo.Builder getSourceMismatchInfoBuilder() {
          bitField0_ |= 0x00000020;
          onChanged();
          return getSourceMismatchInfoFieldBuilder().getBuilder();
        }
        public TypeValueMismatchInfoOrBuilder getSourceMismatchInfoOrBuilder() {
          if (sourceMismatchInfoBuilder_ != null) {
            return sourceMismatchInfoBuilder_.getMessageOrBuilder();
          } else {
            return sourceMismatchInfo_;
          }
        }
        /**
         * Creates the field builder once and moves ownership of the value into it.
         */
        private SingleFieldBuilder<
            TypeValueMismatchInfo, TypeValueMismatchInfo.Builder, TypeValueMismatchInfoOrBuilder> 
            getSourceMismatchInfoFieldBuilder() {
          if (sourceMismatchInfoBuilder_ == null) {
            sourceMismatchInfoBuilder_ = new SingleFieldBuilder<
                TypeValueMismatchInfo, TypeValueMismatchInfo.Builder, TypeValueMismatchInfoOrBuilder>(
                    sourceMismatchInfo_,
                    getParentForChildren(),
                    isClean());
            sourceMismatchInfo_ = null;
          }
          return sourceMismatchInfoBuilder_;
        }
        
        // @@protoc_insertion_point(builder_scope:datalog.DataSeriesRange.DataSeriesSample)
      }
      
      static {
        // Builds the shared default instance once when the class loads.
        defaultInstance = new DataSeriesSample(true);
        defaultInstance.initFields();
      }
      
      // @@protoc_insertion_point(class_scope:datalog.DataSeriesRange.DataSeriesSample)
    }
    
    /**
     * Presence bits: 0x01 to 0x10 for fields 1 to 5 and 0x20 for field 7; the Builder's layout
     * differs for bit 0x20.
     */
    private int bitField0_;
    // required uint64 lastSampleTime = 1;
    public static final int LASTSAMPLETIME_FIELD_NUMBER = 1;
    private long lastSampleTime_;
    public boolean hasLastSampleTime() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public long getLastSampleTime() {
      return lastSampleTime_;
    }
    
    // required .datalog.DataSeriesRange.SampleType defaultSampleType = 2;
    public static final int DEFAULTSAMPLETYPE_FIELD_NUMBER = 2;
    private SampleType defaultSampleType_;
    public boolean hasDefaultSampleType() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public SampleType getDefaultSampleType() {
      return defaultSampleType_;
    }
    
    // required uint32 sysSeqNumber = 3;
    public static final int SYSSEQNUMBER_FIELD_NUMBER = 3;
    private int sysSeqNumber_;
    public boolean hasSysSeqNumber() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public int getSysSeqNumber() {
      return sysSeqNumber_;
    }
    
    // optional uint32 interval = 4;
    public static final int INTERVAL_FIELD_NUMBER = 4;
    private int interval_;
    public boolean hasInterval() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public int getInterval() {
      return interval_;
    }
    
    // optional uint32 defaultStatusFlags = 5;
    public static final int DEFAULTSTATUSFLAGS_FIELD_NUMBER = 5;
    private int defaultStatusFlags_;
    public boolean hasDefaultStatusFlags() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    public int getDefaultStatusFlags() {
      return defaultStatusFlags_;
    }
    
    // repeated .datalog.DataSeriesRange.DataSeriesSample dataSeriesStream = 6;
    public static final int DATASERIESSTREAM_FIELD_NUMBER = 6;
    /**
     * Expected to be unmodifiable: the parsing constructor and buildPartial wrap or replace it
     * before the message is handed out.
     */
    private List<DataSeriesSample> dataSeriesStream_;
    /**
     * Returns the stored list itself; nothing is copied here.
     */
    public List<DataSeriesSample> getDataSeriesStreamList() {
      return dataSeriesStream_;
    }
    public List<? extends DataSeriesSampleOrBuilder> 
        getDataSeriesStreamOrBuilderList() {
      return dataSeriesStream_;
    }
    /**
     * Zero when no samples were parsed or added, since the empty list stands in for an absent
     * field.
     */
    public int getDataSeriesStreamCount() {
      return dataSeriesStream_.size();
    }
    public DataSeriesSample getDataSeriesStream(int index) {
      return dataSeriesStream_.get(index);
    }
    public DataSeriesSampleOrBuilder getDataSeriesStreamOrBuilder(
        int index) {
      return dataSeriesStream_.get(index);
    }
    
    // optional uint64 lastSampleTimeFromBaseDelta = 7;
    public static final int LASTSAMPLETIMEFROMBASEDELTA_FIELD_NUMBER = 7;
    private long lastSampleTimeFromBaseDelta_;
    public boolean hasLastSampleTimeFromBaseDelta() {
      return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    public long getLastSampleTimeFromBaseDelta() {
      return lastSampleTimeFromBaseDelta_;
    }
    
    /**
     * Required fields get defaults too, though their presence bits stay clear until set or parsed;
     * the list starts as the shared empty list.
     */
    private void initFields() {
      lastSampleTime_ = 0L;
      defaultSampleType_ = SampleType.UNKNOWN;
      sysSeqNumber_ = 0;
      interval_ = 0;
      defaultStatusFlags_ = 0;
      dataSeriesStream_ = Collections.emptyList();
      lastSampleTimeFromBaseDelta_ = 0L;
    }
    /**
     * Tri-state cache: -1 not computed, 0 false, 1 true.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * Checks only the three required header fields, in order, and caches the answer. Parsed bytes
     * lacking sysSeqNumber make this false, so PARSER.parseFrom throws while parsePartialFrom
     * still returns the message. Samples are not checked since they require nothing.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;
      
      if (!hasLastSampleTime()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasDefaultSampleType()) {
        memoizedIsInitialized = 0;
        return false;
      }
      if (!hasSysSeqNumber()) {
        memoizedIsInitialized = 0;
        return false;
      }
      memoizedIsInitialized = 1;
      return true;
    }
    
    /**
     * Writes fields in number order with no initialization check, so a partial message can still
     * be written; each sample becomes its own length-delimited record under field 6.
     */
    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Fills the size cache before writing; the value itself is not used here.
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeUInt64(1, lastSampleTime_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeEnum(2, defaultSampleType_.getNumber());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeUInt32(3, sysSeqNumber_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeUInt32(4, interval_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeUInt32(5, defaultStatusFlags_);
      }
      for (int i = 0; i < dataSeriesStream_.size(); i++) {
        output.writeMessage(6, dataSeriesStream_.get(i));
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        output.writeUInt64(7, lastSampleTimeFromBaseDelta_);
      }
      getUnknownFields().writeTo(output);
    }
    
    private int memoizedSerializedSize = -1;
    /**
     * Example: lastSampleTime 1, defaultSampleType LOGSTATUS and sysSeqNumber 1 cost 2 bytes each,
     * 6 in all; with UNKNOWN instead, field 2 costs 1 tag byte plus 10 value bytes, giving 15.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream.computeUInt64Size(1, lastSampleTime_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream.computeEnumSize(2, defaultSampleType_.getNumber());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += CodedOutputStream.computeUInt32Size(3, sysSeqNumber_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += CodedOutputStream.computeUInt32Size(4, interval_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += CodedOutputStream.computeUInt32Size(5, defaultStatusFlags_);
      }
      // Each sample adds its tag, its length prefix and its own memoized size.
      for (int i = 0; i < dataSeriesStream_.size(); i++) {
        size += CodedOutputStream.computeMessageSize(6, dataSeriesStream_.get(i));
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        size += CodedOutputStream.computeUInt64Size(7, lastSampleTimeFromBaseDelta_);
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }
    
    private static final long serialVersionUID = 0L;
    @Override
    protected Object writeReplace()
        throws ObjectStreamException {
      return super.writeReplace();
    }
    
    public static DataSeriesRange parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      // Throws InvalidProtocolBufferException if the bytes are malformed or any of the three
      // required fields is missing.
      return PARSER.parseFrom(data);
    }
    public static DataSeriesRange parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static DataSeriesRange parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static DataSeriesRange parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static DataSeriesRange parseFrom(InputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static DataSeriesRange parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    /**
     * Reads one length-prefixed message; returns null at a clean end of stream and throws if
     * required fields are missing.
     */
    public static DataSeriesRange parseDelimitedFrom(InputStream input)
        throws IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static DataSeriesRange parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static DataSeriesRange parseFrom(
        CodedInputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static DataSeriesRange parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Copies the prototype through mergeFrom; its sample list may be shared rather than copied, as
     * mergeFrom explains.
     */
    public static Builder newBuilder(DataSeriesRange prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Mutable builder whose bitField0_ differs from the message's: 0x01 to 0x10 are fields 1 to 5,
     * 0x20 means the builder owns a private mutable sample list, and 0x40 marks field 7.
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
        implements DataSeriesRangeOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return com.callazo.green.trendframework.proto.DataSeries.internal_static_datalog_DataSeriesRange_descriptor;
      }
      
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return com.callazo.green.trendframework.proto.DataSeries.internal_static_datalog_DataSeriesRange_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                DataSeriesRange.class, Builder.class);
      }
      
      // Construct using com.callazo.green.trendframework.proto.DataSeries.DataSeriesRange.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }
      
      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * When the library flag asks for it, the sample list is switched to field-builder mode
       * immediately.
       */
      private void maybeForceBuilderInitialization() {
        if (GeneratedMessage.alwaysUseFieldBuilders) {
          getDataSeriesStreamFieldBuilder();
        }
      }
      private static Builder create() {
        return new Builder();
      }
      
      /**
       * Resets each field and its presence bit; a list in field-builder mode is cleared through
       * that builder, which stays in place.
       */
      @Override
      public Builder clear() {
        super.clear();
        lastSampleTime_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000001);
        defaultSampleType_ = SampleType.UNKNOWN;
        bitField0_ = (bitField0_ & ~0x00000002);
        sysSeqNumber_ = 0;
        bitField0_ = (bitField0_ & ~0x00000004);
        interval_ = 0;
        bitField0_ = (bitField0_ & ~0x00000008);
        defaultStatusFlags_ = 0;
        bitField0_ = (bitField0_ & ~0x00000010);
        if (dataSeriesStreamBuilder_ == null) {
          dataSeriesStream_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000020);
        } else {
          dataSeriesStreamBuilder_.clear();
        }
        lastSampleTimeFromBaseDelta_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000040);
        return this;
      }
      
      /**
       * Copies through an intermediate message, which carries values, bits, samples and unknown
       * fields.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }
      
      public Descriptors.Descriptor getDescriptorForType() {
        return com.callazo.green.trendframework.proto.DataSeries.internal_static_datalog_DataSeriesRange_descriptor;
      }
      
      public DataSeriesRange getDefaultInstanceForType() {
        return DataSeriesRange.getDefaultInstance();
      }
      
      /**
       * Throws UninitializedMessageException when any of lastSampleTime, defaultSampleType or
       * sysSeqNumber is missing.
       */
      public DataSeriesRange build() {
        DataSeriesRange result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      
      /**
       * Copies header fields and maps presence bits into the message layout; values copy even when
       * absent, bringing their defaults along.
       */
      public DataSeriesRange buildPartial() {
        DataSeriesRange result = new DataSeriesRange(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.lastSampleTime_ = lastSampleTime_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.defaultSampleType_ = defaultSampleType_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.sysSeqNumber_ = sysSeqNumber_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.interval_ = interval_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.defaultStatusFlags_ = defaultStatusFlags_;
        // On the plain path a privately owned list is wrapped as unmodifiable and the ownership
        // bit cleared, so message and builder then share one list; a later edit in the builder
        // copies it first through ensureDataSeriesStreamIsMutable, leaving the built message
        // unchanged.
        if (dataSeriesStreamBuilder_ == null) {
          if (((bitField0_ & 0x00000020) == 0x00000020)) {
            dataSeriesStream_ = Collections.unmodifiableList(dataSeriesStream_);
            bitField0_ = (bitField0_ & ~0x00000020);
          }
          result.dataSeriesStream_ = dataSeriesStream_;
        } else {
          result.dataSeriesStream_ = dataSeriesStreamBuilder_.build();
        }
        // Builder bit 0x40 for field 7 becomes message bit 0x20.
        if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
          to_bitField0_ |= 0x00000020;
        }
        result.lastSampleTimeFromBaseDelta_ = lastSampleTimeFromBaseDelta_;
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }
      
      public Builder mergeFrom(Message other) {
        if (other instanceof DataSeriesRange) {
          return mergeFrom((DataSeriesRange)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }
      
      /**
       * Set header fields in other overwrite through the setters. Samples are appended after this
       * builder's own: 2 existing plus 3 from other gives 5, in that order.
       */
      public Builder mergeFrom(DataSeriesRange other) {
        if (other == DataSeriesRange.getDefaultInstance()) return this;
        if (other.hasLastSampleTime()) {
          setLastSampleTime(other.getLastSampleTime());
        }
        if (other.hasDefaultSampleType()) {
          setDefaultSampleType(other.getDefaultSampleType());
        }
        if (other.hasSysSeqNumber()) {
          setSysSeqNumber(other.getSysSeqNumber());
        }
        if (other.hasInterval()) {
          setInterval(other.getInterval());
        }
        if (other.hasDefaultStatusFlags()) {
          setDefaultStatusFlags(other.getDefaultStatusFlags());
        }
        if (dataSeriesStreamBuilder_ == null) {
          if (!other.dataSeriesStream_.isEmpty()) {
            // If this builder has no samples yet, it adopts other's immutable list by reference
            // and clears the ownership bit, so the first later edit copies it.
            if (dataSeriesStream_.isEmpty()) {
              dataSeriesStream_ = other.dataSeriesStream_;
              bitField0_ = (bitField0_ & ~0x00000020);
            } else {
              ensureDataSeriesStreamIsMutable();
              dataSeriesStream_.addAll(other.dataSeriesStream_);
            }
            onChanged();
          }
        } else {
          if (!other.dataSeriesStream_.isEmpty()) {
            // In field-builder mode with no entries, the field builder is dropped and other's list
            // adopted; a new field builder is created only when the library flag demands it.
            if (dataSeriesStreamBuilder_.isEmpty()) {
              dataSeriesStreamBuilder_.dispose();
              dataSeriesStreamBuilder_ = null;
              dataSeriesStream_ = other.dataSeriesStream_;
              bitField0_ = (bitField0_ & ~0x00000020);
              dataSeriesStreamBuilder_ = 
                GeneratedMessage.alwaysUseFieldBuilders ?
                   getDataSeriesStreamFieldBuilder() : null;
            } else {
              dataSeriesStreamBuilder_.addAllMessages(other.dataSeriesStream_);
            }
          }
        }
        if (other.hasLastSampleTimeFromBaseDelta()) {
          setLastSampleTimeFromBaseDelta(other.getLastSampleTimeFromBaseDelta());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }
      
      /**
       * Same three required checks as the message, but not cached, since the builder can still
       * change.
       */
      public final boolean isInitialized() {
        if (!hasLastSampleTime()) {
          
          return false;
        }
        if (!hasDefaultSampleType()) {
          
          return false;
        }
        if (!hasSysSeqNumber()) {
          
          return false;
        }
        return true;
      }
      
      /**
       * Merges whatever was parsed before an error, then rethrows it; the partial message may lack
       * required fields.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        DataSeriesRange parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (DataSeriesRange) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Layout differs from the message for bits 0x20 and 0x40; see the class comment.
       */
      private int bitField0_;
      
      // required uint64 lastSampleTime = 1;
      private long lastSampleTime_;
      public boolean hasLastSampleTime() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      public long getLastSampleTime() {
        return lastSampleTime_;
      }
      /**
       * Any long is accepted; since the field is a uint64, a negative long is written as a value
       * of 2^63 or more and takes ten bytes.
       */
      public Builder setLastSampleTime(long value) {
        bitField0_ |= 0x00000001;
        lastSampleTime_ = value;
        onChanged();
        return this;
      }
      public Builder clearLastSampleTime() {
        bitField0_ = (bitField0_ & ~0x00000001);
        lastSampleTime_ = 0L;
        onChanged();
        return this;
      }
      
      // required .datalog.DataSeriesRange.SampleType defaultSampleType = 2;
      private SampleType defaultSampleType_ = SampleType.UNKNOWN;
      public boolean hasDefaultSampleType() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      public SampleType getDefaultSampleType() {
        return defaultSampleType_;
      }
      /**
       * Null is rejected; setting UNKNOWN still counts as present for isInitialized.
       */
      public Builder setDefaultSampleType(SampleType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000002;
        defaultSampleType_ = value;
        onChanged();
        return this;
      }
      public Builder clearDefaultSampleType() {
        bitField0_ = (bitField0_ & ~0x00000002);
        defaultSampleType_ = SampleType.UNKNOWN;
        onChanged();
        return this;
      }
      
      // required uint32 sysSeqNumber = 3;
      private int sysSeqNumber_;
      public boolean hasSysSeqNumber() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      public int getSysSeqNumber() {
        return sysSeqNumber_;
      }
      /**
       * Any int is accepted; as a uint32, -1 is written as 4294967295 in five bytes.
       */
      public Builder setSysSeqNumber(int value) {
        bitField0_ |= 0x00000004;
        sysSeqNumber_ = value;
        onChanged();
        return this;
      }
      public Builder clearSysSeqNumber() {
        bitField0_ = (bitField0_ & ~0x00000004);
        sysSeqNumber_ = 0;
        onChanged();
        return this;
      }
      
      // optional uint32 interval = 4;
      private int interval_;
      public boolean hasInterval() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      public int getInterval() {
        return interval_;
      }
      /**
       * Any int is accepted and written as uint32, with the same treatment of negatives as
       * sysSeqNumber.
       */
      public Builder setInterval(int value) {
        bitField0_ |= 0x00000008;
        interval_ = value;
        onChanged();
        return this;
      }
      public Builder clearInterval() {
        bitField0_ = (bitField0_ & ~0x00000008);
        interval_ = 0;
        onChanged();
        return this;
      }
      
      // optional uint32 defaultStatusFlags = 5;
      private int defaultStatusFlags_;
      public boolean hasDefaultStatusFlags() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      public int getDefaultStatusFlags() {
        return defaultStatusFlags_;
      }
      /**
       * Same uint32 handling as interval.
       */
      public Builder setDefaultStatusFlags(int value) {
        bitField0_ |= 0x00000010;
        defaultStatusFlags_ = value;
        onChanged();
        return this;
      }
      public Builder clearDefaultStatusFlags() {
        bitField0_ = (bitField0_ & ~0x00000010);
        defaultStatusFlags_ = 0;
        onChanged();
        return this;
      }
      
      // repeated .datalog.DataSeriesRange.DataSeriesSample dataSeriesStream = 6;
      private List<DataSeriesSample> dataSeriesStream_ =
        Collections.emptyList();
      /**
       * Copy-on-write step: when bit 0x20 is clear the current list may be shared or immutable, so
       * it is copied into a new ArrayList and the bit set; when already owned, nothing happens.
       */
      private void ensureDataSeriesStreamIsMutable() {
        if (!((bitField0_ & 0x00000020) == 0x00000020)) {
          dataSeriesStream_ = new ArrayList<DataSeriesSample>(dataSeriesStream_);
          bitField0_ |= 0x00000020;
         }
      }
      
      /**
       * Null until a nested sample builder is requested; from then on it owns the samples and
       * dataSeriesStream_ is null.
       */
      private RepeatedFieldBuilder<
          DataSeriesSample, DataSeriesSample.Builder, DataSeriesSampleOrBuilder> dataSeriesStreamBuilder_;
      
      /**
       * On the plain path this is a read-only view of the list current at the call: later edits to
       * an owned list show through, but if an edit first copies the list, the view keeps showing
       * the old one.
       */
      public List<DataSeriesSample> getDataSeriesStreamList() {
        if (dataSeriesStreamBuilder_ == null) {
          return Collections.unmodifiableList(dataSeriesStream_);
        } else {
          return dataSeriesStreamBuilder_.getMessageList();
        }
      }
      /**
       * Reads the count from whichever storage state is active.
       */
      public int getDataSeriesStreamCount() {
        if (dataSeriesStreamBuilder_ == null) {
          return dataSeriesStream_.size();
        } else {
          return dataSeriesStreamBuilder_.getCount();
        }
      }
      public DataSeriesSample getDataSeriesStream(int index) {
        if (dataSeriesStreamBuilder_ == null) {
          return dataSeriesStream_.get(index);
        } else {
          return dataSeriesStreamBuilder_.getMessage(index);
        }
      }
      /**
       * Replaces the sample at index, which must be in 0 to count - 1; null is rejected on the
       * plain path before the list is copied.
       */
      public Builder setDataSeriesStream(
          int index, DataSeriesSample value) {
        if (dataSeriesStreamBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureDataSeriesStreamIsMutable();
          dataSeriesStream_.set(index, value);
          onChanged();
        } else {
          dataSeriesStreamBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * The given builder is built right away, so later edits to it are not seen.
       */
      public Builder setDataSeriesStream(
          int index, DataSeriesSample.Builder builderForValue) {
        if (dataSeriesStreamBuilder_ == null) {
          ensureDataSeriesStreamIsMutable();
          dataSeriesStream_.set(index, builderForValue.build());
          onChanged();
        } else {
          dataSeriesStreamBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * Appends after any existing samples; null is rejected on the plain path before the list is
       * made mutable.
       */
      public Builder addDataSeriesStream(DataSeriesSample value) {
        if (dataSeriesStreamBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureDataSeriesStreamIsMutable();
          dataSeriesStream_.add(value);
          onChanged();
        } else {
          dataSeriesStreamBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * Inserts at index, shifting later samples up by one; index may equal the count to append.
       */
      public Builder addDataSeriesStream(
          int index, DataSeriesSample value) {
        if (dataSeriesStreamBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureDataSeriesStreamIsMutable();
          dataSeriesStream_.add(index, value);
          onChanged();
        } else {
          dataSeriesStreamBuilder_.addMessage(index, value);
        }
        return this;
      }
      public Builder addDataSeriesStream(
          DataSeriesSample.Builder builderForValue) {
        if (dataSeriesStreamBuilder_ == null) {
          ensureDataSeriesStreamIsMutable();
          dataSeriesStream_.add(builderForValue.build());
          onChanged();
        } else {
          dataSeriesStreamBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      public Builder addDataSeriesStream(
          int index, DataSeriesSample.Builder builderForValue) {
        if (dataSeriesStreamBuilder_ == null) {
          ensureDataSeriesStreamIsMutable();
          dataSeriesStream_.add(index, builderForValue.build());
          onChanged();
        } else {
          dataSeriesStreamBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * Makes the list mutable, then appends each element of values in iteration order through the
       * library helper.
       */
      public Builder addAllDataSeriesStream(
          Iterable<? extends DataSeriesSample> values) {
        if (dataSeriesStreamBuilder_ == null) {
          ensureDataSeriesStreamIsMutable();
          GeneratedMessage.Builder.addAll(
              values, dataSeriesStream_);
          onChanged();
        } else {
          dataSeriesStreamBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * On the plain path, returns to the shared empty list and clears the ownership bit so the
       * next edit allocates anew.
       */
      public Builder clearDataSeriesStream() {
        if (dataSeriesStreamBuilder_ == null) {
          dataSeriesStream_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000020);
          onChanged();
        } else {
          dataSeriesStreamBuilder_.clear();
        }
        return this;
      }
      /**
       * Removes the sample at index and shifts later samples down by one.
       */
      public Builder removeDataSeriesStream(int index) {
        if (dataSeriesStreamBuilder_ == null) {
          ensureDataSeriesStreamIsMutable();
          dataSeriesStream_.remove(index);
          onChanged();
        } else {
          dataSeriesStreamBuilder_.remove(index);
        }
        return this;
      }
      /**
       * Switches the list to field-builder mode for the rest of this builder's life and returns a
       * live builder for one entry.
       */
      public DataSeriesSample.Builder getDataSeriesStreamBuilder(
          int index) {
        return getDataSeriesStreamFieldBuilder().getBuilder(index);
      }
      /**
       * Reads from whichever storage state is active; the index must be in 0 to count - 1.
       */
      public DataSeriesSampleOrBuilder getDataSeriesStreamOrBuilder(
          int index) {
        if (dataSeriesStreamBuilder_ == null) {
          return dataSeriesStream_.get(index);  } else {
          return dataSeriesStreamBuilder_.getMessageOrBuilder(index);
        }
      }
      public List<? extends DataSeriesSampleOrBuilder> 
           getDataSeriesStreamOrBuilderList() {
        if (dataSeriesStreamBuilder_ != null) {
          return dataSeriesStreamBuilder_.getMessageOrBuilderList();
        } else {
          return Collections.unmodifiableList(dataSeriesStream_);
        }
      }
      /**
       * Appends a default sample in field-builder mode and returns its live builder; edits to it
       * reach this builder.
       */
      public DataSeriesSample.Builder addDataSeriesStreamBuilder() {
        return getDataSeriesStreamFieldBuilder().addBuilder(
            DataSeriesSample.getDefaultInstance());
      }
      public DataSeriesSample.Builder addDataSeriesStreamBuilder(
          int index) {
        return getDataSeriesStreamFieldBuilder().addBuilder(
            index, DataSeriesSample.getDefaultInstance());
      }
      /**
       * Switches to field-builder mode and returns builders for all entries.
       */
      public List<DataSeriesSample.Builder> 
           getDataSeriesStreamBuilderList() {
        return getDataSeriesStreamFieldBuilder().getBuilderList();
      }
      /**
       * Creates the field builder once, passing the current list, whether this builder owns it
       * (bit 0x20) so a shared list is copied before any change, the parent for change notices and
       * the clean flag; the plain list is then nulled.
       */
      private RepeatedFieldBuilder<
          DataSeriesSample, DataSeriesSample.Builder, DataSeriesSampleOrBuilder> 
          getDataSeriesStreamFieldBuilder() {
        if (dataSeriesStreamBuilder_ == null) {
          dataSeriesStreamBuilder_ = new RepeatedFieldBuilder<
              DataSeriesSample, DataSeriesSample.Builder, DataSeriesSampleOrBuilder>(
                  dataSeriesStream_,
                  ((bitField0_ & 0x00000020) == 0x00000020),
                  getParentForChildren(),
                  isClean());
          dataSeriesStream_ = null;
        }
        return dataSeriesStreamBuilder_;
      }
      
      // optional uint64 lastSampleTimeFromBaseDelta = 7;
      private long lastSampleTimeFromBaseDelta_;
      public boolean hasLastSampleTimeFromBaseDelta() {
        return ((bitField0_ & 0x00000040) == 0x00000040);
      }
      public long getLastSampleTimeFromBaseDelta() {
        return lastSampleTimeFromBaseDelta_;
      }
      /**
       * Sets builder bit 0x40, which buildPartial turns into message bit 0x20.
       */
      public Builder setLastSampleTimeFromBaseDelta(long value) {
        bitField0_ |= 0x00000040;
        lastSampleTimeFromBaseDelta_ = value;
        onChanged();
        return this;
      }
      /**
       * Clears builder bit 0x40 and restores 0.
       */
      public Builder clearLastSampleTimeFromBaseDelta() {
        bitField0_ = (bitField0_ & ~0x00000040);
        lastSampleTimeFromBaseDelta_ = 0L;
        onChanged();
        return this;
      }
      
      // @@protoc_insertion_point(builder_scope:datalog.DataSeriesRange)
    }
    
    static {
      // Builds the shared default instance once when the class loads.
      defaultInstance = new DataSeriesRange(true);
      defaultInstance.initFields();
    }
    
    // @@protoc_insertion_point(class_scope:datalog.DataSeriesRange)
  }
  
  /**
   * Descriptor and accessor-table statics, null until the assigner in the static block below fills
   * them; every getDescriptor and internalGetFieldAccessorTable in this file reads them.
   */
  private static Descriptors.Descriptor
    internal_static_datalog_DataSeriesRange_descriptor;
  private static 
    GeneratedMessage.FieldAccessorTable internal_static_datalog_DataSeriesRange_fieldAccessorTable;
  private static Descriptors.Descriptor
    internal_static_datalog_DataSeriesRange_TypeValueMismatchInfo_descriptor;
  private static 
    GeneratedMessage.FieldAccessorTable internal_static_datalog_DataSeriesRange_TypeValueMismatchInfo_fieldAccessorTable;
  private static Descriptors.Descriptor
    internal_static_datalog_DataSeriesRange_SampleValue_descriptor;
  private static 
    GeneratedMessage.FieldAccessorTable internal_static_datalog_DataSeriesRange_SampleValue_fieldAccessorTable;
  private static Descriptors.Descriptor
    internal_static_datalog_DataSeriesRange_DataSeriesSample_descriptor;
  private static 
    GeneratedMessage.FieldAccessorTable internal_static_datalog_DataSeriesRange_DataSeriesSample_fieldAccessorTable;
  
  /**
   * The descriptor for the whole file, assigned once by the static block below.
   */
  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized descriptor of the whole file, split into chunks joined by +. The library parses
    // it, so it has to stay consistent with the field numbers, types and nested-type order the
    // classes above use.
    String[] descriptorData = {
      "\n=com/callazo/green/trendframework/proto/" +
      "dataseriesrange.proto\022\007datalog\"\251\n\n\017DataSe" +
      "riesRange\022\026\n\016lastSampleTime\030\001 \002(\004\022>\n\021def" +
      "aultSampleType\030\002 \002(\0162#.datalog.DataSeries" +
      "Range.SampleType\022\024\n\014sysSeqNumber\030\003 \002(\r\022\020" +
      "\n\010interval\030\004 \001(\r\022\032\n\022defaultStatusFlags\030\005" +
      " \001(\r\022C\n\020dataSeriesStream\030\006 \003(\0132).datalog" +
      ".DataSeriesRange.DataSeriesSample\022#\n\033las" +
      "tSampleTimeFromBaseDelta\030\007 \001(\004\032H\n\025TypeVa" +
      "lueMismatchInfo\022\027\n\017mismatchedValue\030\001 \001(\t" +
      "\022\026\n\016mismatchedType\030\002 \001(\005\032\202\003\n\013SampleValue" +
      "\022\024\n\014complexValue\030\002 \001(\f\022\021\n\tboolValue\030\003 \001(" +
      "\b\022\026\n\016bitstringValue\030\004 \001(\t\022\025\n\runsignedVal" +
      "ue\030\005 \001(\003\022\024\n\014integerValue\030\006 \001(\022\022\021\n\trealVa" +
      "lue\030\007 \001(\002\022\023\n\013doubleValue\030\010 \001(\001\022\030\n\020octets" +
      "tringValue\030\t \001(\t\022\023\n\013stringValue\030\n \001(\t\022\021\n" +
      "\tenumValue\030\013 \001(\005\022\021\n\tdateValue\030\014 \001(\003\022\021\n\tt" +
      "imeValue\030\r \001(\003\022\022\n\nobjidValue\030\016 \001(\t\022\027\n\017ti" +
      "mechangeValue\030\017 \001(\002\022\017\n\007failure\030\020 \001(\005\022\021\n\t" +
      "logStatus\030\021 \001(\005\022\021\n\talcStatus\030\022 \001(\005\022\021\n\tnu" +
      "llValue\030\023 \001(\t\032\221\002\n\020DataSeriesSample\022\022\n\nsa" +
      "mpleTime\030\001 \001(\003\0229\n\013sampleValue\030\002 \001(\0132$.da" +
      "talog.DataSeriesRange.SampleValue\022\023\n\013sta" +
      "tusFlags\030\003 \001(\005\022\024\n\014srcSeqNumber\030\004 \001(\005\0227\n\n" +
      "sampleType\030\005 \001(\0162#.datalog.DataSeriesRan" +
      "ge.SampleType\022J\n\022sourceMismatchInfo\030d \001(" +
      "\0132..datalog.DataSeriesRange.TypeValueMis" +
      "matchInfo\"\254\002\n\nSampleType\022\024\n\007UNKNOWN\020\377\377\377" +
      "\377\377\377\377\377\377\001\022\r\n\tLOGSTATUS\020\000\022\013\n\007BOOLEAN\020\001\022\010\n\004R" +
      "EAL\020\002\022\016\n\nENUMERATED\020\003\022\014\n\010UNSIGNED\020\004\022\013\n\007" +
      "INTEGER\020\005\022\r\n\tBITSTRING\020\006\022\010\n\004NULL\020\007\022\013\n\007F" +
      "AILURE\020\010\022\016\n\nTIMECHANGE\020\t\022\007\n\003ANY\020\n\022\016\n\nAL" +
      "C_STATUS\020\013\022\t\n\005EVENT\020\014\022\010\n\004LIST\020\r\022\013\n\007COMPL" +
      "EX\020\016\022\n\n\006DOUBLE\020\017\022\017\n\013OCTETSTRING\020\020\022\n\n\006STR" +
      "ING\020\021\022\010\n\004DATE\020\022\022\010\n\004TIME\020\023\022\t\n\005OBJID\020\024B5\n'" +
      "com.callazo.green.trendframework.protoB\nDataSeries"
    };
    // Callback the library invokes once with the built descriptor; it stores it, then looks up
    // each message descriptor and builds its accessor table in a fixed order.
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
      new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
        public ExtensionRegistry assignDescriptors(
            Descriptors.FileDescriptor root) {
          descriptor = root;
          // The file declares one top-level message, taken at index 0.
          internal_static_datalog_DataSeriesRange_descriptor =
            getDescriptor().getMessageTypes().get(0);
          // Accessor names in field-number order; the library derives method names from them
          // reflectively, e.g. SysSeqNumber maps to hasSysSeqNumber, getSysSeqNumber and
          // setSysSeqNumber.
          internal_static_datalog_DataSeriesRange_fieldAccessorTable = new
            GeneratedMessage.FieldAccessorTable(
              internal_static_datalog_DataSeriesRange_descriptor,
              new String[] { "LastSampleTime", "DefaultSampleType", "SysSeqNumber", "Interval", "DefaultStatusFlags", "DataSeriesStream", "LastSampleTimeFromBaseDelta", });
          // Nested types are taken by position: 0 is TypeValueMismatchInfo, 1 SampleValue and 2
          // DataSeriesSample, the order in which they appear in the descriptor.
          internal_static_datalog_DataSeriesRange_TypeValueMismatchInfo_descriptor =
            internal_static_datalog_DataSeriesRange_descriptor.getNestedTypes().get(0);
          internal_static_datalog_DataSeriesRange_TypeValueMismatchInfo_fieldAccessorTable = new
            GeneratedMessage.FieldAccessorTable(
              internal_static_datalog_DataSeriesRange_TypeValueMismatchInfo_descriptor,
              new String[] { "MismatchedValue", "MismatchedType", });
          internal_static_datalog_DataSeriesRange_SampleValue_descriptor =
            internal_static_datalog_DataSeriesRange_descriptor.getNestedTypes().get(1);
          internal_static_datalog_DataSeriesRange_SampleValue_fieldAccessorTable = new
            GeneratedMessage.FieldAccessorTable(
              internal_static_datalog_DataSeriesRange_SampleValue_descriptor,
              new String[] { "ComplexValue", "BoolValue", "BitstringValue", "UnsignedValue", "IntegerValue", "RealValue", "DoubleValue", "OctetstringValue", "StringValue", "EnumValue", "DateValue", "TimeValue", "ObjidValue", "TimechangeValue", "Failure", "LogStatus", "AlcStatus", "NullValue", });
          internal_static_datalog_DataSeriesRange_DataSeriesSample_descriptor =
            internal_static_datalog_DataSeriesRange_descriptor.getNestedTypes().get(2);
          internal_static_datalog_DataSeriesRange_DataSeriesSample_fieldAccessorTable = new
            GeneratedMessage.FieldAccessorTable(
              internal_static_datalog_DataSeriesRange_DataSeriesSample_descriptor,
              new String[] { "SampleTime", "SampleValue", "StatusFlags", "SrcSeqNumber", "SampleType", "SourceMismatchInfo", });
          // Null means there are no extensions to register.
          return null;
        }
      };
    // Builds the descriptor from the data with no dependency files, then hands it to the assigner.
    Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        }, assigner);
  }
  
  // @@protoc_insertion_point(outer_class_scope)
}
