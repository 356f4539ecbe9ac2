/*
 * Turns ASN.1-encoded BACnet notification parameters and event parameters, read from an ASNBuffer,
 * into child CoreNode trees under a parent node supplied by the caller. The two public entry
 * points switch on the event type and expect the matching context tag to open the choice. They
 * then read each field in tag order and hand shared shapes to private helpers: property states,
 * property values, status flags, any-typed values, bit strings and object property references.
 * Every helper reads from the same buffer cursor, so each must consume exactly the tags it opens
 * and close them innermost first before its caller continues. A context of -1 means the caller is
 * already positioned inside the enclosing construct, so no outer open or close tag is read.
 */
package com.callazo.green.core.event;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetAnyType;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreBitStringNode;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDoubleNode;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreObjIdNode;
import com.callazo.green.core.data.CoreRealNode;
import com.callazo.green.core.data.CoreUnsignedNode;

/**
 * Decodes ASN.1 encoded BACnet event data into CoreNode trees.
 */
public class BACnetBaseTypeDecoder {
	/**
	 * Shared tracer. Error messages are written only when its general flag is set, and decode
	 * exceptions are rethrown either way.
	 */
	private static final CJTrace trace = new CJTrace(BACnetBaseTypeDecoder.class);

	/**
	 * Reads one property-states choice. The next tag number selects which enumeration was sent,
	 * and that number is stored both as the parent's VALUE attribute and as the sort key of the
	 * single enumerated child. With a real context the choice is wrapped in an opening and closing
	 * tag of that number. With -1 the buffer must already sit at the choice tag, as in the list
	 * loop of decodeEventParameter.
	 */
	private static void decodePropertyStates (CoreNode parentNode, ASNBuffer buffer, int context) throws CommException
	{
		String		refString = null;
		CoreNode	sequence = null;

		if (context != -1) {
			buffer.decodeOpen(context);
		}

		// The tag number read here is passed on to decodeEnumerated below, so the value is decoded
		// under the same tag that selected the choice.
		int contextChoice = buffer.getContext();
		parentNode.setIntAttribute(CoreNode.VALUE, contextChoice);
		// Maps choice tags to child names. Numbers without a case, such as 29, 35, 59 to 62, or
		// anything above 63, fall to the default and are named from the number, so tag 29 becomes
		// "choice29".
		switch (contextChoice) {
			case 0: refString = "boolean_value"; break;
			case 1: refString = "binary_value"; break;
			case 2: refString = "event_type"; break;
			case 3: refString = "polarity"; break;
			case 4: refString = "program_change"; break;
			case 5: refString = "program_state"; break;
			case 6: refString = "reason_for_halt"; break;
			case 7: refString = "reliability"; break;
			case 8: refString = "state"; break;
			case 9: refString = "system_status"; break;
			case 10: refString = "units"; break;
			case 11: refString = "unsigned_value"; break;
			case 12: refString = "life_safety_mode"; break;
			case 13: refString = "life_safety_state"; break;
			case 14: refString = "restart_reason"; break;
			case 15: refString = "door_alarm_state"; break;
			case 16: refString = "action"; break;
			case 17: refString = "door_secured_status"; break;
			case 18: refString = "door_status"; break;
			case 19: refString = "door_value"; break;
			case 20: refString = "file_access_method"; break;
			case 21: refString = "lock_status"; break;
			case 22: refString = "life_safety_operation"; break;
			case 23: refString = "maintenance"; break;
			case 24: refString = "node_type"; break;
			case 25: refString = "notify_type"; break;
			case 26: refString = "security_level"; break;
			case 27: refString = "shed_state"; break;
			case 28: refString = "silenced_state"; break;
			case 30: refString = "access_event"; break;
			case 31: refString = "zone_occupancy_state"; break;
			case 32: refString = "access_credential_disable_reason"; break;
			case 33: refString = "access_credential_disable"; break;
			case 34: refString = "authentication_status"; break;
			case 36: refString = "backup_state"; break;
			case 37: refString = "write_status"; break;
			case 38: refString = "lighting_in_progress"; break;
			case 39: refString = "lighting_operation"; break;
			case 40: refString = "lighting_transition"; break;
			case 41: refString = "integer_value"; break;
			case 42: refString = "binary_lighting_value"; break;
			case 43: refString = "timer_state"; break;
			case 44: refString = "timer_transition"; break;
			case 45: refString = "bacnet_ip_mode"; break;
			case 46: refString = "network_port_command"; break;
			case 47: refString = "network_type"; break;
			case 48: refString = "network_number_quality"; break;
			case 49: refString = "escalator_operation_direction"; break;
			case 50: refString = "escalator_fault"; break;
			case 51: refString = "escalator_mode"; break;
			case 52: refString = "lift_car_direction"; break;
			case 53: refString = "lift_car_door_command"; break;
			case 54: refString = "lift_car_drive_status"; break;
			case 55: refString = "lift_car_mode"; break;
			case 56: refString = "lift_group_mode"; break;
			case 57: refString = "lift_fault"; break;
			case 58: refString = "protocol_level"; break;
			case 63: refString = "extended_value"; break;
			default: refString = "choice" + contextChoice; break;
		}

		// The child is created with type code 409 and then cast to CoreEnumeratedNode, so that
		// code must yield an enumerated node. Every choice, boolean_value included, is stored
		// through decodeEnumerated.
		sequence = parentNode.createChild((short) 409, refString);

		sequence.setSort(contextChoice);
		((CoreEnumeratedNode) sequence).setValue(buffer.decodeEnumerated(contextChoice));

		if (context != -1) {
			buffer.decodeClose(context);
		}
	}

	/**
	 * Reads one property value sequence straight into parentNode. It expects a required property
	 * identifier at tag 0, an optional array index at tag 1, a required any-typed value wrapped in
	 * tag 2 and an optional priority at tag 3. Optional fields are checked with isContext first,
	 * so an absent index or priority simply creates no child. The list loops pass -1 and rely on
	 * this method consuming the whole sequence so their close-tag test can advance.
	 */
	private static void decodePropertyValue (CoreNode parentNode, ASNBuffer buffer, int context) throws CommException
	{
		CoreNode node = null;

		if (context != -1) {
			buffer.decodeOpen(context);
		}

		node = parentNode.createChild((short) 409, "propertyidentifier");
		node.setSort(0);
		((CoreEnumeratedNode) node).setValue(buffer.decodeEnumerated(0));

		if (buffer.isContext(1)) {
			node = parentNode.createChild((short) 402, "propertyarrayindex");
			node.setSort(1);
			((CoreUnsignedNode) node).setValue(buffer.decodeUnsigned(1));
		}

		// decodeAnyType opens and closes tag 2 itself, so the value child gets sort key 2 and a
		// type code derived from the application tag found inside.
		decodeAnyType(parentNode, buffer, 2, "value");

		if (buffer.isContext(3)) {
			node = parentNode.createChild((short) 402, "priority");
			node.setSort(3);
			((CoreUnsignedNode) node).setValue(buffer.decodeUnsigned(3));
		}

		if (context != -1) {
			buffer.decodeClose(context);
		}
	}

	/**
	 * Decodes a status-flags bit string at the given tag into a status_flags child holding up to
	 * four boolean children, sorted 0 to 3 in bit order. The bits come back as a character string,
	 * and any character other than '0' counts as set. For example, "0100" gives in_alarm false,
	 * fault true, overridden false and out_of_service false. The string is read before its length
	 * is checked, so a shorter one is still consumed but leaves status_flags with no children.
	 * Characters past the fourth are ignored.
	 */
	private static void decodeStatusFlags (CoreNode parent, ASNBuffer buffer, int context) throws CommException
	{
		CoreNode statusFlagSequence = parent.createChild((short) 408, "status_flags");
		statusFlagSequence.setSort(context);

		String bitString = buffer.decodeBitStringIntoString(context);
		byte[] bitStringbytes = bitString.getBytes();
		
		// we should always have four bits, but just in case not... Need to have at least 4 though
		if(bitStringbytes.length >= 4)
		{		

			// get the value for any bit greater than 0
			boolean value = (bitStringbytes[0] != '0');
			CoreNode flag = statusFlagSequence.createChild((short) 401, "in_alarm");
			flag.setSort(0);
			((CoreBooleanNode) flag).setValue(value);

			value = (bitStringbytes[1] != '0');
			flag = statusFlagSequence.createChild((short) 401, "fault");
			flag.setSort(1);
			((CoreBooleanNode) flag).setValue(value);

			value = (bitStringbytes[2] != '0');
			flag = statusFlagSequence.createChild((short) 401, "overridden");
			flag.setSort(2);
			((CoreBooleanNode) flag).setValue(value);

			value = (bitStringbytes[3] != '0');
			flag = statusFlagSequence.createChild((short) 401, "out_of_service");
			flag.setSort(3);
			((CoreBooleanNode) flag).setValue(value);

		}
	}

	/**
	 * Decodes the notification-parameters choice for one event type under parentNode, and
	 * eventType must equal the context tag that opens the choice. Within each choice, fields are
	 * tested with isContext in ascending tag order and skipped when absent, so omitted optional
	 * fields do not stop decoding. Event types with no case of their own, such as 7, 12, 20 or
	 * above 22, fall to the default branch, which skips the whole tagged block. A CommException is
	 * logged and rethrown, and children added before the failure stay under parentNode.
	 */
	public static void decodeNotificationParameters (CoreNode parentNode, ASNBuffer buffer, int context, int eventType) throws CommException
	{
		CoreNode child = null;
		CoreNode changeEventType = null;

		try {
			// With -1 the caller is already inside the enclosing construct and closes it itself.
			// The same test guards the matching close after the switch.
			if (context != -1) {
				buffer.decodeOpen(context);
			}

			switch (eventType) {
				case 0:
					// Each case first checks that the next tag matches eventType. If a different
					// choice was sent, the case reads nothing and only the outer close, when
					// context is not -1, follows.
					if (buffer.isContext(0)) {
						buffer.decodeOpen(0);
						changeEventType = parentNode.createChild((short) 500, "change_of_bitString");
						changeEventType.setSort(0);

						// Inside the opened tag 0 the tag numbers restart, so tag 0 here is the
						// referenced bit string, not the outer choice.
						if (buffer.isContext(0)) {
							// Created with type 408 because decodeGenericBitString casts its
							// parent to CoreBitStringNode.
							CoreNode statusSequence = changeEventType.createChild((short) 408, "reference_bitstring");
							statusSequence.setSort(0);
							decodeGenericBitString(statusSequence, buffer, 0);
						}

						if (buffer.isContext(1)) {
							decodeStatusFlags(changeEventType, buffer, 1);
						}
						buffer.decodeClose(0);
					}
					break;

				case 1:
					if (buffer.isContext(1)) {
						buffer.decodeOpen(1);
						changeEventType = parentNode.createChild((short) 500, "change_of_state");
						changeEventType.setSort(1);

						if (buffer.isContext(0)) {
							CoreNode sequence = changeEventType.createChild((short) 501, "new_state");
							sequence.setSort(0);
							// decodePropertyStates opens tag 0 itself and records the chosen tag
							// in the VALUE attribute of new_state.
							decodePropertyStates(sequence, buffer, 0);
						}

						if (buffer.isContext(1)) {
							decodeStatusFlags(changeEventType, buffer, 1);
						}
						buffer.decodeClose(1);
					}
					break;

				case 2:
					if (buffer.isContext(2)) {
						buffer.decodeOpen(2);
						changeEventType = parentNode.createChild((short) 500, "change_of_value");
						changeEventType.setSort(2);

						// new_value is a choice inside opening tag 0. Inner tag 0 is a
						// changed-bits string and inner tag 1 is a real. The chosen tag is kept as
						// VALUE and as the child's sort key, and any other tag creates no child
						// before the close.
						if (buffer.isContext(0)) {
							int contextChoice;
							CoreNode sequence = changeEventType.createChild((short) 501, "new_value");
							sequence.setSort(0);

							buffer.decodeOpen(0);
							contextChoice = buffer.getContext();
							sequence.setIntAttribute(CoreNode.VALUE, contextChoice);
							if (buffer.isContext(0)) {
								child = sequence.createChild((short) 408, "changed_bits");
								child.setSort(contextChoice);
								decodeGenericBitString(child, buffer, 0);
							} else if (buffer.isContext(1)) {
								child = sequence.createChild((short) 404, "changed_value");
								child.setSort(contextChoice);
								((CoreRealNode) child).setValue(buffer.decodeReal(1));
							}
							buffer.decodeClose(0);
						}

						if (buffer.isContext(1)) {
							decodeStatusFlags(changeEventType, buffer, 1);
						}
						buffer.decodeClose(2);
					}
					break;

				case 3:
					if (buffer.isContext(3)) {
						buffer.decodeOpen(3);
						changeEventType = parentNode.createChild((short) 500, "command_failure");
						changeEventType.setSort(3);

						// command_value and feedback_value are any-typed, and decodeAnyType reads
						// their own open and close tags at 0 and 2.
						if (buffer.isContext(0)) {
							decodeAnyType(changeEventType, buffer, 0, "command_value");
						}

						if (buffer.isContext(1)) {
							decodeStatusFlags(changeEventType, buffer, 1);
						}

						if (buffer.isContext(2)) {
							decodeAnyType(changeEventType, buffer, 2, "feedback_value");
						}
						buffer.decodeClose(3);
					}
					break;

				case 4:
					if (buffer.isContext(4)) {
						buffer.decodeOpen(4);
						changeEventType = parentNode.createChild((short) 500, "floating_limit");
						// From here on the choice node's sort key comes from eventType, which
						// equals the tag just opened, so it matches the literal keys used in the
						// earlier cases.
						changeEventType.setSort(eventType);

						if (buffer.isContext(0)) {
							child = changeEventType.createChild((short) 404, "reference_value");
							child.setSort(0);
							((CoreRealNode) child).setValue(buffer.decodeReal(0));
						}

						if (buffer.isContext(1)) {
							decodeStatusFlags(changeEventType, buffer, 1);
						}

						if (buffer.isContext(2)) {
							child = changeEventType.createChild((short) 404, "setpoint_value");
							child.setSort(2);
							((CoreRealNode) child).setValue(buffer.decodeReal(2));
						}

						if (buffer.isContext(3)) {
							child = changeEventType.createChild((short) 404, "error_limit");
							child.setSort(3);
							((CoreRealNode) child).setValue(buffer.decodeReal(3));
						}
						buffer.decodeClose(4);
					}
					break;

				case 5:
					if (buffer.isContext(5)) {
						buffer.decodeOpen(5);
						changeEventType = parentNode.createChild((short) 500, "out_of_range");
						changeEventType.setSort(eventType);

						if (buffer.isContext(0)) {
							child = changeEventType.createChild((short) 404, "exceeding_value");
							child.setSort(0);
							((CoreRealNode) child).setValue(buffer.decodeReal(0));
						}

						if (buffer.isContext(1)) {
							decodeStatusFlags(changeEventType, buffer, 1);
						}

						if (buffer.isContext(2)) {
							child = changeEventType.createChild((short) 404, "deadband");
							child.setSort(2);
							((CoreRealNode) child).setValue(buffer.decodeReal(2));
						}

						if (buffer.isContext(3)) {
							child = changeEventType.createChild((short) 404, "exceeded_limit");
							child.setSort(3);
							((CoreRealNode) child).setValue(buffer.decodeReal(3));
						}
						buffer.decodeClose(5);
					}
					break;

				case 6:
					if (buffer.isContext(6)) {
						changeEventType = parentNode.createChild((short) 500, "complex_event_type");
						changeEventType.setSort(eventType);

						CoreNode sequence = null;
						String propRef;
						int prop = 0;

						buffer.decodeOpen(6);
						// Property values are read until closing tag 6 appears. They are named
						// PropertyValue_0, PropertyValue_1 and so on, with matching sort keys.
						// Each decodePropertyValue call must consume input for the loop to move
						// on, and an empty list leaves complex_event_type with no children.
						while (!buffer.isClose(6)) {
							propRef = "PropertyValue_" + prop;
							sequence = changeEventType.createChild((short) 500, propRef);
							sequence.setSort(prop);
							decodePropertyValue(sequence, buffer, -1);
							prop++;
						}
						buffer.decodeClose(6);
					}
					break;

				case 8:
					if (buffer.isContext(8)) {
						buffer.decodeOpen(8);
						changeEventType = parentNode.createChild((short) 500, "change_of_life_safety");
						changeEventType.setSort(eventType);

						if (buffer.isContext(0)) {
							child = changeEventType.createChild((short) 409, "new_state");
							child.setSort(0);
							((CoreEnumeratedNode) child).setValue(buffer.decodeEnumerated(0));
						}

						if (buffer.isContext(1)) {
							child = changeEventType.createChild((short) 409, "new_mode");
							child.setSort(1);
							((CoreEnumeratedNode) child).setValue(buffer.decodeEnumerated(1));
						}

						// Status flags sit at tag 2 in this choice because new_mode takes tag 1.
						if (buffer.isContext(2)) {
							decodeStatusFlags(changeEventType, buffer, 2);
						}

						if (buffer.isContext(3)) {
							child = changeEventType.createChild((short) 409, "operation_expected");
							child.setSort(3);
							((CoreEnumeratedNode) child).setValue(buffer.decodeEnumerated(3));
						}
						buffer.decodeClose(8);
					}
					break;

				case 9:
					if (buffer.isContext(9)) {
						buffer.decodeOpen(9);
						changeEventType = parentNode.createChild((short) 500, "extended");
						changeEventType.setSort(eventType);

						if (buffer.isContext(0)) {
							child = changeEventType.createChild((short) 402, "vendorid");
							child.asUnsigned().setValue(buffer.decodeUnsigned(0));
						}

						if (buffer.isContext(1)) {
							child = changeEventType.createChild((short) 402, "extendedeventtype");
							child.asUnsigned().setValue(buffer.decodeUnsigned(1));
						}

						// parameters are optional
						if (buffer.isContext(2)) {
							// The parameter list runs until its closing tag 2 or the end of the
							// buffer. Entries tagged 0 are skipped whole. Every other entry goes
							// to decodeAnyType under the shared name extended_event_type, so
							// several parameters give several same-named children. These children
							// get no sort key because -1 is passed.
							buffer.decodeOpen(2);
							while(buffer.hasMore() && !buffer.isClose(2)) {
								if (buffer.isContext(0)) {
									// continue re-tests the loop condition, so consecutive tag 0
									// entries are all skipped in turn.
									buffer.skipContext(0);
									continue;
								}
								decodeAnyType(changeEventType, buffer, -1, "extended_event_type");
							}
							buffer.decodeClose(2);
						}
						buffer.decodeClose(9);
					}
					break;

				case 10:
					if (buffer.isContext(10)) {
						buffer.decodeOpen(10);
						changeEventType = parentNode.createChild((short) 500, "buffer_ready");
						changeEventType.setSort(eventType);

						if (buffer.isContext(0)) {
							// The buffer_property child is created empty and the reference itself
							// is skipped, so only its presence is recorded.
							changeEventType.createChild((short) 500, "buffer_property");
							buffer.skipContext(0); // skip the buffer property reference
						}

						if (buffer.isContext(1)) {
							child = changeEventType.createChild((short) 402, "previous_notification");
							child.asUnsigned().setValue(buffer.decodeUnsigned(1));
						}

						if (buffer.isContext(2)) {
							child = changeEventType.createChild((short) 402, "current_notification");
							child.asUnsigned().setValue(buffer.decodeUnsigned(2));
						}
						buffer.decodeClose(10);
					}
					break;

				case 11:
					if (buffer.isContext(11)) {
						buffer.decodeOpen(11);
						changeEventType = parentNode.createChild((short) 500, "unsigned_range");
						changeEventType.setSort(eventType);

						if (buffer.isContext(0)) {
							child = changeEventType.createChild((short) 402, "exceeding_value");
							child.asUnsigned().setValue(buffer.decodeUnsigned(0));
						}

						if (buffer.isContext(1)) {
							decodeStatusFlags(changeEventType, buffer, 1);
						}

						if (buffer.isContext(2)) {
							child = changeEventType.createChild((short) 402, "exceeded_limit");
							child.asUnsigned().setValue(buffer.decodeUnsigned(2));
						}
						buffer.decodeClose(11);
					}
					break;

				case 13:
					if (buffer.isContext(13)) {
						buffer.decodeOpen(13);
						changeEventType = parentNode.createChild((short) 500, "access_event");
						changeEventType.setSort(eventType);

						if (buffer.isContext(0)) {

							child = changeEventType.createChild((short) 409, "access_event");
							((CoreEnumeratedNode) child).setValue(buffer.decodeEnumerated(0));
						}

						if (buffer.isContext(1)) {
							decodeStatusFlags(changeEventType, buffer, 1);
						}

						if (buffer.isContext(2)) {
							child = changeEventType.createChild((short) 402, "access_event_tag");
							child.asUnsigned().setValue(buffer.decodeUnsigned(2));
						}

						if (buffer.isContext(3)) {
							int contextChoice;
							CoreNode sequence = changeEventType.createChild((short) 501, "access_event_time");
							sequence.setSort(3);

							buffer.decodeOpen(3);
							// access_event_time is a choice: a time at inner tag 0, a sequence
							// number at tag 1 or a date-time at tag 2. Time and date-time values
							// are stored as the text from toString of the decoded value, and the
							// chosen tag becomes the VALUE attribute.
							contextChoice = buffer.getContext();
							sequence.setIntAttribute(CoreNode.VALUE, contextChoice);
							if (buffer.isContext(0)) {
								child = sequence.createChild((short) 411, "time");
								child.setValueString(buffer.decodeTime(0).toString());
							} else if (buffer.isContext(1)) {
								child = sequence.createChild((short) 402, "sequence_number");
								child.asUnsigned().setValue(buffer.decodeUnsigned(1));
							} else if (buffer.isContext(2)) {
								child = sequence.createChild((short) 500, "datetime");
								child.setValueString(buffer.decodeDateTime(2).toString());
							}
							buffer.decodeClose(3);
						}

						// A sequence of Constructed Data
						if (buffer.isContext(4)) {
							buffer.decodeOpen(4);

							CoreNode sequence = changeEventType.createChild((short) 500, "access_credential");
							sequence.setSort(4);

							// Repeats while the next tag is 0 or 1. Each pass reads a device
							// identifier if one is present, then an object identifier if one is
							// present, so both pairs and lone identifiers decode. Because the
							// condition ensures at least one branch reads a tag, every pass
							// advances the cursor.
							while(buffer.isContext(0) || buffer.isContext(1)) {
								if (buffer.isContext(0)) {
									child = sequence.createChild((short) 412, "device_identifier");
									child.setSort(0);
									// Here a conversion failure does not stop decoding: the
									// exception is printed, the child keeps no value and the loop
									// goes on.
									try {
										((CoreObjIdNode) child).setValue(buffer.decodeObjectId(0));
									} catch (CJDataValueException e) {
										e.printStackTrace();
									}
								}
								if (buffer.isContext(1)) {
									child = sequence.createChild((short) 412, "object_identifier");
									child.setSort(1);
									try {
										((CoreObjIdNode) child).setValue(buffer.decodeObjectId(1));
									} catch (CJDataValueException e) {
										e.printStackTrace();
									}
								}
							}

							buffer.decodeClose(4);
						}

						if (buffer.isContext(5)) {
							child = changeEventType.createChild((short) 409, "authentication_factor");
							((CoreEnumeratedNode) child).setValue(buffer.decodeEnumerated(5));
						}
						buffer.decodeClose(13);
					}
					break;

				case 14:
					if (buffer.isContext(14)) {
						buffer.decodeOpen(14);
						changeEventType = parentNode.createChild((short) 500, "double_out_of_range");
						changeEventType.setSort(eventType);

						if (buffer.isContext(0)) {
							// Type 405 children are cast to CoreDoubleNode and filled from
							// decodeDouble at the same tag.
							child = changeEventType.createChild((short) 405, "exceeding_value");
							child.setSort(0);
							((CoreDoubleNode) child).setValue(buffer.decodeDouble(0));
						}

						if (buffer.isContext(1)) {
							decodeStatusFlags(changeEventType, buffer, 1);
						}

						if (buffer.isContext(2)) {
							child = changeEventType.createChild((short) 405, "deadband");
							child.setSort(2);
							((CoreDoubleNode) child).setValue(buffer.decodeDouble(2));
						}

						if (buffer.isContext(3)) {
							child = changeEventType.createChild((short) 405, "exceeded_limit");
							child.setSort(3);
							((CoreDoubleNode) child).setValue(buffer.decodeDouble(3));
						}
						buffer.decodeClose(14);
					}
					break;

				case 15:
					if (buffer.isContext(15)) {
						buffer.decodeOpen(15);
						changeEventType = parentNode.createChild((short) 500, "signed_out_of_range");
						changeEventType.setSort(eventType);

						if (buffer.isContext(0)) {
							child = changeEventType.createChild((short) 403, "exceeding_value");
							child.setSort(0);
							child.asInteger().setValue(buffer.decodeInteger(0));
						}

						if (buffer.isContext(1)) {
							decodeStatusFlags(changeEventType, buffer, 1);
						}

						if (buffer.isContext(2)) {
							child = changeEventType.createChild((short) 403, "deadband");
							child.setSort(2);
							child.asInteger().setValue(buffer.decodeInteger(2));
						}

						if (buffer.isContext(3)) {
							child = changeEventType.createChild((short) 403, "exceeded_limit");
							child.setSort(3);
							child.asInteger().setValue(buffer.decodeInteger(3));
						}
						buffer.decodeClose(15);
					}
					break;

				case 16:
					if (buffer.isContext(16)) {
						buffer.decodeOpen(16);
						changeEventType = parentNode.createChild((short) 500, "unsigned_out_of_range");
						changeEventType.setSort(eventType);

						if (buffer.isContext(0)) {
							child = changeEventType.createChild((short) 402, "exceeding_value");
							child.setSort(0);
							child.asUnsigned().setValue(buffer.decodeUnsigned(0));
						}

						if (buffer.isContext(1)) {
							decodeStatusFlags(changeEventType, buffer, 1);
						}

						if (buffer.isContext(2)) {
							child = changeEventType.createChild((short) 402, "deadband");
							child.setSort(2);
							child.asUnsigned().setValue(buffer.decodeUnsigned(2));
						}

						if (buffer.isContext(3)) {
							child = changeEventType.createChild((short) 402, "exceeded_limit");
							child.setSort(3);
							child.asUnsigned().setValue(buffer.decodeUnsigned(3));
						}
						buffer.decodeClose(16);
					}
					break;

				case 17:
					if (buffer.isContext(17)) {
						buffer.decodeOpen(17);
						changeEventType = parentNode.createChild((short) 500, "change_of_characterstring");
						changeEventType.setSort(eventType);

						if (buffer.isContext(0)) {
							// Character strings are stored as the value string of type 407
							// children.
							child = changeEventType.createChild((short) 407, "changed_value");
							child.setSort(0);
							child.setValueString(buffer.decodeCharacterString(0));
						}

						if (buffer.isContext(1)) {
							decodeStatusFlags(changeEventType, buffer, 1);
						}

						if (buffer.isContext(2)) {
							child = changeEventType.createChild((short) 407, "alarm_value");
							child.setSort(2);
							child.setValueString(buffer.decodeCharacterString(2));
						}
						buffer.decodeClose(17);
					}
					break;

				case 18:
					if (buffer.isContext(18)) {
						buffer.decodeOpen(18);
						changeEventType = parentNode.createChild((short) 500, "change_of_status_flags");
						changeEventType.setSort(eventType);

						if (buffer.isContext(0)) {
							decodeAnyType(changeEventType, buffer, 0, "present_value");
						}

						if (buffer.isContext(1)) {
							decodeStatusFlags(changeEventType, buffer, 1);
						}
						buffer.decodeClose(18);
					}
					break;

				case 19:
					if (buffer.isContext(19)) {
						buffer.decodeOpen(19);
						changeEventType = parentNode.createChild((short) 500, "change_of_reliability");
						changeEventType.setSort(eventType);

						if (buffer.isContext(0)) {
							child = changeEventType.createChild((short) 409, "reliability");
							((CoreEnumeratedNode) child).setValue(buffer.decodeEnumerated(0));
						}

						if (buffer.isContext(1)) {
							decodeStatusFlags(changeEventType, buffer, 1);
						}

						if (buffer.isContext(2)) {
							CoreNode sequence = null;
							String propRef;
							int prop = 0;

							buffer.decodeOpen(2);
							// Uses the same loop shape as complex_event_type: PropertyValue_0
							// onward, each with a matching sort key, until closing tag 2.
							while (!buffer.isClose(2)) {
								propRef = "PropertyValue_" + prop;
								sequence = changeEventType.createChild((short) 500, propRef);
								sequence.setSort(prop);
								decodePropertyValue(sequence, buffer, -1);
								prop++;
							}
							buffer.decodeClose(2);
						}

						buffer.decodeClose(19);
					}
					break;

				case 21:
					if (buffer.isContext(21)) {
						buffer.decodeOpen(21);
						changeEventType = parentNode.createChild((short) 500, "change_of_discrete_value");
						changeEventType.setSort(eventType);

						if (buffer.isContext(0)) {
							buffer.decodeOpen(0);

							// The new value is a choice inside opening tag 0. Inner context tag 0
							// is a date-time stored as text, and anything else is decoded as an
							// any-typed value with no sort key.
							if (buffer.isContext(0)) {
								child = changeEventType.createChild((short) 500, "datetime");
								child.setValueString(buffer.decodeDateTime(0).toString());

							} else {
								decodeAnyType(changeEventType, buffer, -1, "discrete_new_value");
							}
							buffer.decodeClose(0);
						}

						if (buffer.isContext(1)) {
							decodeStatusFlags(changeEventType, buffer, 1);
						}
						buffer.decodeClose(21);
					}
					break;

				case 22:
					if (buffer.isContext(22)) {
						buffer.decodeOpen(22);
						changeEventType = parentNode.createChild((short) 500, "change_of_timer");
						changeEventType.setSort(eventType);

						if (buffer.isContext(0)) {
							child = changeEventType.createChild((short) 409, "new_value");
							((CoreEnumeratedNode) child).setValue(buffer.decodeEnumerated(0));
						}

						if (buffer.isContext(1)) {
							decodeStatusFlags(changeEventType, buffer, 1);
						}

						// Date-time fields are stored as the toString text of the decoded value on
						// type 500 children, like update_time and expiration_time here.
						if (buffer.isContext(2)) {
							child = changeEventType.createChild((short) 500, "update_time");
							child.setValueString(buffer.decodeDateTime(2).toString());
						}

						if (buffer.isContext(3)) {
							child = changeEventType.createChild((short) 409, "last_state_change");
							((CoreEnumeratedNode) child).setValue(buffer.decodeEnumerated( 3));
						}

						if (buffer.isContext(4)) {
							child = changeEventType.createChild((short) 402, "initial_timeout");
							child.asUnsigned().setValue(buffer.decodeUnsigned(4));
						}

						if (buffer.isContext(5)) {
							child = changeEventType.createChild((short) 500, "expiration_time");
							child.setValueString(buffer.decodeDateTime(5).toString());
						}
						buffer.decodeClose(22);
					}
					break;

				// Event types without a case still have their whole tagged block consumed by
				// skipContext, so the outer close tag can be read next. The placeholder child is
				// named from the number, for example unknown_event_type7.
				default: {
					if (buffer.isContext(eventType)) {
						changeEventType = parentNode.createChild((short) 500, "unknown_event_type" + eventType);
						changeEventType.setSort(eventType);
						buffer.skipContext(eventType);
					}
					break;
				}
			}

			if (context != -1)
				buffer.decodeClose(context);

		} catch (CommException ex) {
			// The log line does not include the exception, which is rethrown unchanged to the
			// caller.
			if (trace.general) trace.error("ASNBuffer decode error");
			throw ex;
		}
	}

	/**
	 * Opens the given tag, reads one application-tagged value and creates a child named refString
	 * whose type code is 400 plus the application tag number, for tags 0 to 12. For example, a tag
	 * 4 value becomes a type 404 node holding the value's string form. Tag 0 creates the child
	 * without setting a value, and any tag above 12 creates nothing and only logs. The context is
	 * passed to decodeOpen and decodeClose as given, including -1.
	 */
	private static void decodeAnyType (CoreNode parent, ASNBuffer buffer, int context, String refString) throws CommException
	{
		buffer.decodeOpen(context);
		BACnetAnyType anyValue = buffer.decodeAny (-1);
		// Both the text and the datatype come from the one decoded value, so each created node is
		// filled from the string form whatever its type code.
		String value = anyValue.getValueString();
		int tagType = anyValue.getDatatype();
		CoreNode node = null;

		switch (tagType) {
			case 0:
				node = parent.createChild((short) 400, refString);
				break;

			case 1:
				node = parent.createChild((short) 401, refString);
				node.setValueString(value);
				break;

			case 2:
				node = parent.createChild((short) 402, refString);
				node.setValueString(value);
				break;

			case 3:
				node = parent.createChild((short) 403, refString);
				node.setValueString(value);
				break;

			case 4:
				node = parent.createChild((short) 404, refString);
				node.setValueString(value);
				break;

			case 5:
				node = parent.createChild((short) 405, refString);
				node.setValueString(value);
				break;

			case 6:
				node = parent.createChild((short) 406, refString);
				node.setValueString(value);
				break;

			case 7:
				node = parent.createChild((short) 407, refString);
				node.setValueString(value);
				break;

			case 8:
				node = parent.createChild((short) 408, refString);
				node.setValueString(value);
				break;

			case 9:
				node = parent.createChild((short) 409, refString);
				node.setValueString(value);
				break;

			case 10:
				node = parent.createChild((short) 410, refString);
				node.setValueString(value);
				break;

			case 11:
				node = parent.createChild((short) 411, refString);
				node.setValueString(value);
				break;

			case 12:
				node = parent.createChild((short) 412, refString);
				node.setValueString(value);
				break;

			default:
				if (trace.general)
					trace.error("Application tag unrecognized no core node created");
				break;
		}

		// A sort key is set only for a real context and a node that was actually created, so
		// callers passing -1 get unsorted children.
		if (context != -1 && node != null) {
			node.setSort(context);
		}
		buffer.decodeClose(context);
	}

	/**
	 * Reads a bit string as characters and stores it on parent. parent must be a
	 * CoreBitStringNode, which every call site ensures by creating it with type 408; otherwise the
	 * cast throws ClassCastException.
	 */
	private static void decodeGenericBitString(CoreNode parent, ASNBuffer buffer, int context) throws CommException
	{
		String bits = buffer.decodeBitStringIntoString(context);
		((CoreBitStringNode) parent).setValue(bits);
	}



	/**
	 * Decodes the event-parameters choice for event types 0 to 5 under parentNode, mirroring
	 * decodeNotificationParameters but with fixed fields. Except for the property array index
	 * inside a property reference, fields are read without an isContext test, so they are required
	 * and must appear in tag order. For any other event type, nothing is read between the outer
	 * open and close tags. Both CommException and CJDataValueException are logged with their cause
	 * and rethrown.
	 */
	public static void decodeEventParameter (CoreNode parentNode, ASNBuffer buffer, int context, int eventType) throws CommException, CJDataValueException
	{
		CoreNode sequence = null;
		CoreNode changeEventType = null;
		CoreNode node = null;

		try {
			if (context != -1) {
				buffer.decodeOpen(context);
			}

			switch (eventType) {

			case 0:
				if (buffer.isContext(0)) {
					buffer.decodeOpen(0);
					changeEventType = parentNode.createChild((short) 500, "change_of_bitString");
					changeEventType.setSort(0);

					// time_delay is required at tag 0 in every handled case.
					node = changeEventType.createChild((short) 402, "time_delay");
					((CoreUnsignedNode) node).setValue(buffer.decodeUnsigned(0));
					node.setSort(0);

					node = changeEventType.createChild((short) 408, "bitmask");
					decodeGenericBitString(node, buffer, 1);
					node.setSort(1);

					// The bit-string list sits inside opening tag 2. Each element is read with
					// context -1 into its own bitstring child, with no sort key, until closing tag
					// 2.
					buffer.decodeOpen(2);
					sequence = changeEventType.createChild((short) 500, "list_of_bitstring_values");
					sequence.setSort(2);
					while (!buffer.isClose(2)) {
						node = sequence.createChild((short) 408, "bitstring");
						decodeGenericBitString(node, buffer, -1);
					}
					buffer.decodeClose(2);
					// Closes are read innermost first: the list's tag 2, then the choice's tag 0.
					buffer.decodeClose(0);
				}
				break;


			case 1:
				if (buffer.isContext(1)) {
					buffer.decodeOpen(1);
					// This choice node gets no sort key, unlike the other event-parameter cases.
					changeEventType = parentNode.createChild((short) 500, "change_of_state");

					node = changeEventType.createChild((short) 402, "time_delay");
					((CoreUnsignedNode) node).setValue(buffer.decodeUnsigned(0));
					node.setSort(0);

					// Each listed value is a property-states choice read with -1. All their
					// enumerated children land directly under list_of_values, each sorted by its
					// own choice tag. The list's VALUE attribute is rewritten for every element,
					// so it ends up holding the last choice read.
					sequence = changeEventType.createChild((short) 501, "list_of_values");  // Expect list
					sequence.setSort(1);
					buffer.decodeOpen(1);
					while(!buffer.isClose(1)) {
						decodePropertyStates(sequence, buffer, -1);
					}
					buffer.decodeClose(1);
					// Two closes of tag 1 are needed: the first ends the list, the second ends the
					// change_of_state choice, which uses the same tag number.
					buffer.decodeClose(1);
				}
				break;

			case 2:
				if (buffer.isContext(2)) {
					buffer.decodeOpen(2);
					changeEventType = parentNode.createChild((short) 500, "change_of_value");
					changeEventType.setSort(2);

					node = changeEventType.createChild((short) 402, "time_delay");
					((CoreUnsignedNode) node).setValue(buffer.decodeUnsigned(0));
					node.setSort(0);

					sequence = changeEventType.createChild((short) 501, "cov_criteria");
					sequence.setSort(1);
					buffer.decodeOpen(1);
					// cov_criteria is a choice. Inner tag 0 gives a bitmask string and tag 1 gives
					// a real named referenced_property_index. The tag is kept as VALUE, and any
					// other tag adds no child.
					int contextChoice = buffer.getContext();
					sequence.setIntAttribute(CoreNode.VALUE, contextChoice);
					if (buffer.isContext(0)) {
						node = sequence.createChild((short) 408, "bitmask");
						node.setSort(0);
						decodeGenericBitString(node, buffer, 0);
					} else if (buffer.isContext(1)) {
						node = sequence.createChild((short) 404, "referenced_property_index");
						node.setSort(1);
						((CoreRealNode) node).setValue(buffer.decodeReal(1));
					}
					buffer.decodeClose(1);
					buffer.decodeClose(2);
				}
				break;

			case 3:
				if (buffer.isContext(3)) {
					buffer.decodeOpen(3);
					changeEventType = parentNode.createChild((short) 500, "command_failure");
					changeEventType.setSort(3);

					node = changeEventType.createChild((short) 402, "time_delay");
					node.setSort(0);
					((CoreUnsignedNode) node).setValue(buffer.decodeUnsigned(0));

					node = changeEventType.createChild((short) 500, "feedback_property_reference");
					node.setSort(1);
					// decodeObjectPropertyReference opens tag 1 and writes its fields directly
					// into feedback_property_reference.
					decodeObjectPropertyReference(node, buffer, 1);

					buffer.decodeClose(3);
				}
				break;

			case 4:
				if (buffer.isContext(4)) {
					buffer.decodeOpen(4);
					// Here the choice node is held in sequence, and its fields are read strictly
					// in tag order 0 to 4.
					sequence = parentNode.createChild((short) 500, "floating_limit");
					sequence.setSort(4);

					node = sequence.createChild((short) 402, "time_delay");
					node.setSort(0);
					((CoreUnsignedNode) node).setValue(buffer.decodeUnsigned(0));

					node = sequence.createChild((short) 500, "setpoint_reference");
					node.setSort(1);
					decodeObjectPropertyReference(node, buffer, 1);

					node = sequence.createChild((short) 404, "low_diff_limit");
					node.setSort(2);
					((CoreRealNode) node).setValue(buffer.decodeReal(2));

					node = sequence.createChild((short) 404, "high_diff_limit");
					node.setSort(3);
					((CoreRealNode) node).setValue(buffer.decodeReal(3));

					node = sequence.createChild((short) 404, "deadband");
					node.setSort(4);
					((CoreRealNode) node).setValue(buffer.decodeReal(4));

					buffer.decodeClose(4);
				}
				break;

			case 5:
				if (buffer.isContext(5)) {
					buffer.decodeOpen(5);
					sequence = parentNode.createChild((short) 500, "out_of_range");
					sequence.setSort(5);

					node = sequence.createChild((short) 402, "time_delay");
					node.setSort(0);
					((CoreUnsignedNode) node).setValue(buffer.decodeUnsigned(0));

					node = sequence.createChild((short) 404, "low_limit");
					node.setSort(1);
					((CoreRealNode) node).setValue(buffer.decodeReal(1));

					node = sequence.createChild((short) 404, "high_limit");
					node.setSort(2);
					((CoreRealNode) node).setValue(buffer.decodeReal(2));

					node = sequence.createChild((short) 404, "deadband");
					node.setSort(3);
					((CoreRealNode) node).setValue(buffer.decodeReal(3));

					buffer.decodeClose(5);
				}
				break;

			// Unhandled event types create nothing, so only the outer close follows.
			default:
				break;
			}
			if (context != -1) {
				buffer.decodeClose(context);
			}
		} catch (CommException ex) {
			// Unlike decodeNotificationParameters, each catch logs with the exception attached
			// before rethrowing it unchanged.
			if (trace.general) trace.error("ASNBuffer decode error", ex);
			throw ex;
		} catch (CJDataValueException e) {
			if (trace.general) trace.error("Conversion from ASN to node failed", e);
			throw e;
		}
	}

	/**
	 * Reads an object identifier at tag 0 and a property identifier at tag 1, both required, then
	 * an optional array index at tag 2. Each becomes a child of parentNode with a sort key equal
	 * to its tag. A CJDataValueException from converting the object identifier is not caught here
	 * and reaches decodeEventParameter, which logs and rethrows it.
	 */
	private static void decodeObjectPropertyReference (CoreNode parentNode, ASNBuffer buffer, int context)
			throws CommException, CJDataValueException
	{
		if (context != -1) {
			buffer.decodeOpen(context);
		}

		CoreNode node = parentNode.createChild((short) 412, "objectidentifier");
		node.setSort(0);
		((CoreObjIdNode) node).setValue(buffer.decodeObjectId(0));

		node = parentNode.createChild((short) 409, "propertyidentifier");
		node.setSort(1);
		((CoreEnumeratedNode) node).setValue(buffer.decodeEnumerated(1));

		// Only the array index is optional, so it is the one field tested with isContext before
		// reading.
		if (buffer.isContext(2)) {
			CoreNode indexNode = parentNode.createChild((short) 402, "propertyarrayindex");
			indexNode.setSort(2);
			((CoreUnsignedNode) indexNode).setValue(buffer.decodeUnsigned(2));
		}

		if (context != -1) {
			buffer.decodeClose(context);
		}
	}
}
