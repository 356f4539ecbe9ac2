/*
 * Handles a value whose primitive kind is only known at run time. Decoding reads the next tag type
 * and hands the read to the primitive property type for that kind. Encoding maps the value's exact
 * class to the same numbering through getDataType and dispatches to the matching encoder. The tag
 * numbers in decodePrimitive and the class numbers in getDataType line up one to one, from 0 for
 * null to 12 for an object identifier. Adding a kind therefore means changing both switches and
 * getDataType together.
 */
package com.callazo.green.addonsupport.bacnet.impl.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetBitString;
import com.callazo.green.addonsupport.bacnet.data.BACnetBoolean;
import com.callazo.green.addonsupport.bacnet.data.BACnetDate;
import com.callazo.green.addonsupport.bacnet.data.BACnetDouble;
import com.callazo.green.addonsupport.bacnet.data.BACnetEnumerated;
import com.callazo.green.addonsupport.bacnet.data.BACnetInteger;
import com.callazo.green.addonsupport.bacnet.data.BACnetNull;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetOctetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetReal;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetTime;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;
import com.callazo.green.addonsupport.bacnet.property.EncodeDecodeException;

public class AnyPrimitivePropertyType extends PrimitivePropertyType<BACnetAny>{
   public static final AnyPrimitivePropertyType instance = new AnyPrimitivePropertyType();

    private AnyPrimitivePropertyType(){}

    @Override
    public BACnetAny decodePrimitive(DecodingContext decode) throws EncodeDecodeException{
    	
    	// The tag type only selects which primitive decoder runs. The chosen delegate does the
    	// actual reading of the value.
    	int tagType = decode.getNextTagType();
    	
    	switch(tagType){
			case 0:{
				// A null has no content, so the null marker is consumed and the shared BACnetNull
				// instance is returned instead of a new object.
				decode.nil();
				return BACnetNull.instance;
			}
			case 1:{
				return BooleanPropertyType.instance.decodePrimitive(decode);
			}
			case 2:{
				return UnsignedPropertyType.instance.decodePrimitive(decode);
			}
			case 3:{
				return IntegerPropertyType.instance.decodePrimitive(decode);
			}
			case 4:{
				return RealPropertyType.instance.decodePrimitive(decode);
			}
			case 5:{
				 return DoublePropertyType.instance.decodePrimitive(decode);	
			}
			case 6:{
				 return OctetStringPropertyType.instance.decodePrimitive(decode);	
			}
			case 7:{
				return StringPropertyType.instance.decodePrimitive(decode);	
			}
			case 8:{
				return BitStringPropertyType.instance.decodePrimitive(decode);	
			}
			case 9:{
				 return EnumeratedPropertyType.instance.decodePrimitive(decode);	
			}
			case 10:{
				 return DatePropertyType.instance.decodePrimitive(decode);	
			}
			case 11:{
				 return TimePropertyType.instance.decodePrimitive(decode);	
			}
			case 12:{
				 return ObjectIdentifierPropertyType.instance.decodePrimitive(decode);	
			}
			
			// Any tag type outside 0 to 12 ends decoding with an exception that carries the
			// buffer's data.
			default: throw new EncodeDecodeException("Data is not of a primitive Type and therefore cannot be decoded.", decode.getBuffer().getData());    	
    	}
    }

    @Override
    public void encodePrimitive(EncodingContext encode, BACnetAny value) throws EncodeDecodeException {
    	
		// The number comes from the value's exact class. For example, a BACnetReal yields 4, is
		// cast below and is written by the real type.
		int dataType = getDataType(value);
		
		switch(dataType){
			case 0:{
				// A Java null and a BACnetNull both reach this case and are written as a null
				// marker.
				encode.nil();
				return;
			}
			case 1:{
				BooleanPropertyType.instance.encodePrimitive(encode,(BACnetBoolean) value);
				return;
			}
			case 2:{
				UnsignedPropertyType.instance.encodePrimitive(encode, (BACnetUnsigned) value);
				return;
			}
			case 3:{
				IntegerPropertyType.instance.encodePrimitive(encode, (BACnetInteger) value);
				return;
			}
			case 4:{
				RealPropertyType.instance.encodePrimitive(encode,(BACnetReal) value);
				return;
			}
			case 5:{
				 DoublePropertyType.instance.encodePrimitive(encode,(BACnetDouble) value);	
				 return;
			}
			case 6:{
				 OctetStringPropertyType.instance.encodePrimitive(encode,(BACnetOctetString) value);	
				 return;
			}
			case 7:{
				StringPropertyType.instance.encodePrimitive(encode,(BACnetString) value);	
				return;
			}
			case 8:{
				BitStringPropertyType.instance.encodePrimitive(encode, (BACnetBitString) value);	
				return;
			}
			case 9:{
				 EnumeratedPropertyType.instance.encodePrimitive(encode, (BACnetEnumerated) value);	
				 return;
			}
			case 10:{
				 DatePropertyType.instance.encodePrimitive(encode, (BACnetDate) value);	
				 return;
			}
			case 11:{
				 TimePropertyType.instance.encodePrimitive(encode,(BACnetTime) value);	
				 return;
			}
			case 12:{
				 ObjectIdentifierPropertyType.instance.encodePrimitive(encode, (BACnetObjectIdentifier) value);	
				 return;
			}
			
			// Reached when getDataType returned -1, meaning the value is none of the thirteen
			// recognised classes. Nothing has been written, and the buffer data is attached to the
			// exception.
			default: throw new EncodeDecodeException("Data is not of a primitive Type and therefore cannot be encoded.",encode.getBuffer().getData());    	
		}
    
    }
    
    /**
     * Compares the runtime class with equals rather than instanceof. As a result, a subclass of
     * any listed type gets -1 and encodePrimitive rejects it. A null value maps to 0, the same as
     * BACnetNull.
     */
    private int getDataType(BACnetAny value){
    	
    	if(value == null || value.getClass().equals(BACnetNull.class)){
    		return 0;
    	}else if(value.getClass().equals(BACnetBoolean.class)){
    		return 1;
    	}else if(value.getClass().equals(BACnetUnsigned.class)){
    		return 2;
    	}else if(value.getClass().equals(BACnetInteger.class)){
    		return 3;
    	}else if(value.getClass().equals(BACnetReal.class)){
    		return 4;
    	}else if(value.getClass().equals(BACnetDouble.class)){
    		return 5;
    	}else if(value.getClass().equals(BACnetOctetString.class)){
    		return 6;
    	}else if(value.getClass().equals(BACnetString.class)){
    		return 7;
    	}else if(value.getClass().equals(BACnetBitString.class)){
    		return 8;
    	}else if(value.getClass().equals(BACnetEnumerated.class)){
    		return 9;
    	}else if(value.getClass().equals(BACnetDate.class)){
    		return 10;
    	}else if(value.getClass().equals(BACnetTime.class)){
    		return 11;
    	}else if(value.getClass().equals(BACnetObjectIdentifier.class)){
    		return 12;
    	}else{
    		return -1;
    	}
    	
    }    
}
