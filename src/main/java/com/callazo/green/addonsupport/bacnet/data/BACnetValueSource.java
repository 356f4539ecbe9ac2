/*
 * Represents a value source that is empty, a device object reference or an address, tagged by a
 * choice that the chosen constructor sets. Only the field matching the tag is assigned and the
 * other stays null. The getters throw IllegalArgumentException when asked for a field the tag does
 * not select, and equality and hashing look only at the tagged field.
 */
package com.callazo.green.addonsupport.bacnet.data;

import java.util.Objects;

public class BACnetValueSource implements BACnetAny {
	
	public enum Choice { nullValue, object, address }
	
	
	public BACnetValueSource(BACnetDeviceObjectReference objectReference) {
		this.object = objectReference;
		this.choice = Choice.object;
	}
	
	public BACnetValueSource(BACnetAddress address) {
		this.address = address;
		this.choice = Choice.address;
	}
	
	public BACnetValueSource() {
		this.choice = Choice.nullValue;
	}
	
	public Choice getChoice(){
		return this.choice;
	}
	
	public BACnetAddress getAddress() throws IllegalArgumentException
	{
		if (this.choice == Choice.address) {
			return address;
		} else {
			throw new IllegalArgumentException("Type is not an address.");
		}
	}
	
	public BACnetDeviceObjectReference getObject() throws IllegalArgumentException
	{
		if (this.choice == Choice.object) {
			return object;
		} else {
			throw new IllegalArgumentException("Type is not an object.");
		}
	}
	
	@Override
	public String toString(){
		String value = "null";
		if(choice == Choice.address){
			value = address.toString();
		}
		if(choice == Choice.object){
			value = object.toString();
		}
		return "BACnetValueSource {" + value + "}";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		BACnetValueSource that = (BACnetValueSource) o;
		// The choices must be compared first, because the other instance's getters throw unless
		// its choice matches. They are reached only once both tags agree.
		if (choice == that.getChoice()) {
			switch(choice) {
				case address:
					return Objects.equals(address, that.getAddress());
				case object:
					return Objects.equals(object, that.getObject());
				case nullValue:
					return true;
				default:
					return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		switch(choice) {
			case address:
				return Objects.hash(address);
			case object:
				return Objects.hash(object);
			case nullValue:
				// A nullValue instance carries no data, so every such instance hashes to 0 and
				// equals any other nullValue instance.
				return 0;
			default:
				return 0;
		}
	}

	private BACnetDeviceObjectReference object;
	private BACnetAddress address;
	private final BACnetValueSource.Choice choice;
}
