/*
 * Builds the fixed list of alternatives for a BACnet choice type (one boolean, many enumerations,
 * two unsigned values and one signed integer), each created with its own context tag, and hands
 * that list to the inherited choice handling through setChoices. Both constructors run the parent
 * constructor first and then initialize, so each instance gets its own freshly built set of
 * element objects. Each typed getter reads one slot of getChoices() at a hard-coded array position
 * and casts it. Tags 29, 35 and 59 to 62 have no entry, so array position and context tag match
 * only for the first 29 entries, and every getter depends on the exact order of the array.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.objects.primitives.BACnetBoolean;
import com.callazo.green.comm.objects.primitives.BACnetChoice;
import com.callazo.green.comm.objects.primitives.BACnetEnum;
import com.callazo.green.comm.objects.primitives.BACnetInt;
import com.callazo.green.comm.objects.primitives.BACnetUnsigned;
import com.callazo.green.comm.objects.primitives.Encodable;

/**
 * Subclass of BACnetChoice that adds only the alternative list and typed accessors; it defines no
 * encoding or decoding of its own.
 */
public class BACnetPropertyStates extends BACnetChoice {
/**
 * Calls the parent's no-argument constructor, then installs the alternatives so the getters have
 * slots to read.
 */
public BACnetPropertyStates()
	{
	super();
	initialize();
	}

/**
 * Passes the outer context tag and flag to BACnetChoice; initialize must still follow so the
 * choice list exists before any getter runs.
 */
public BACnetPropertyStates(int context, boolean can_be_context)
	{
	super(context, can_be_context);
	initialize();
	}

//-------------------------------------------------------------------------------
private void initialize()
	{
	// Array order is the contract for every getter below. Position i holds tag i for i from 0 to
	// 28. Positions 29 to 33 hold tag i+1, because tag 29 is absent. Positions 34 to 56 hold tag
	// i+2, because tag 35 is also absent. Position 57 holds tag 63. Only the tag-0 boolean passes
	// true as its second argument; all others pass false. Inserting or removing an entry shifts
	// every later getter onto the wrong element, and a type mismatch then shows up as a
	// ClassCastException in the cast.
	Encodable[] choices =
		{
		new BACnetBoolean(0, true),
		new BACnetEnum(1, false),
		new BACnetEnum(2, false),
		new BACnetEnum(3, false),
		new BACnetEnum(4, false),
		new BACnetEnum(5, false),
		new BACnetEnum(6, false),
		new BACnetEnum(7, false),
		new BACnetEnum(8, false),
		new BACnetEnum(9, false),
		new BACnetEnum(10, false),
		new BACnetUnsigned(11, false),
		new BACnetEnum(12, false),
		new BACnetEnum(13, false),
		new BACnetEnum(14, false),
		new BACnetEnum(15, false),
		new BACnetEnum(16, false),
		new BACnetEnum(17, false),
		new BACnetEnum(18, false),
		new BACnetEnum(19, false),
		new BACnetEnum(20, false),
		new BACnetEnum(21, false),
		new BACnetEnum(22, false),
		new BACnetEnum(23, false),
		new BACnetEnum(24, false),
		new BACnetEnum(25, false),
		new BACnetEnum(26, false),
		new BACnetEnum(27, false),
		new BACnetEnum(28, false),
		new BACnetEnum(30, false),
		new BACnetEnum(31, false),
		new BACnetEnum(32, false),
		new BACnetEnum(33, false),
		new BACnetEnum(34, false),
		new BACnetEnum(36, false),
		new BACnetEnum(37, false),
		new BACnetEnum(38, false),
		new BACnetEnum(39, false),
		new BACnetEnum(40, false),
		new BACnetInt(41, false),
		new BACnetEnum(42, false),
		new BACnetEnum(43, false),
		new BACnetEnum(44, false),
		new BACnetEnum(45, false),
		new BACnetEnum(46, false),
		new BACnetEnum(47, false),
		new BACnetEnum(48, false),
		new BACnetEnum(49, false),
		new BACnetEnum(50, false),
		new BACnetEnum(51, false),
		new BACnetEnum(52, false),
		new BACnetEnum(53, false),
		new BACnetEnum(54, false),
		new BACnetEnum(55, false),
		new BACnetEnum(56, false),
		new BACnetEnum(57, false),
		new BACnetEnum(58, false),
		new BACnetUnsigned(63, false)
		};
	// After this call the getters index into whatever getChoices() returns, so the positions they
	// use refer to this ordering.
	setChoices(choices);
	}

//-------------------------------------------------------------------------------
public BACnetBoolean getBooleanValue()
	{
	// Position 0, tag 0, is the only boolean alternative. Like every getter here, it reads the
	// slot directly and does not check which alternative is selected.
	return (BACnetBoolean) getChoices()[0];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getBinaryValue()
	{
	// Positions 1 to 10 are all enumerations whose index equals their tag.
	return (BACnetEnum) getChoices()[1];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getEventType()
	{
	return (BACnetEnum) getChoices()[2];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getPolarity()
	{
	return (BACnetEnum) getChoices()[3];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getProgramChange()
	{
	return (BACnetEnum) getChoices()[4];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getProgramState()
	{
	return (BACnetEnum) getChoices()[5];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getReasonForHalt()
	{
	return (BACnetEnum) getChoices()[6];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getReliability()
	{
	return (BACnetEnum) getChoices()[7];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getState()
	{
	return (BACnetEnum) getChoices()[8];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getSystemStatus()
	{
	return (BACnetEnum) getChoices()[9];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getUnits()
	{
	return (BACnetEnum) getChoices()[10];
	}
//-------------------------------------------------------------------------------
public BACnetUnsigned getUnsignedValue()
	{
	// Position 11 holds tag 11, the first of the two unsigned alternatives, so the cast is to
	// BACnetUnsigned rather than BACnetEnum.
	return (BACnetUnsigned) getChoices()[11];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getLifeSafetyMode()
	{
	return (BACnetEnum) getChoices()[12];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getLifeSafetyState()
	{
	return (BACnetEnum) getChoices()[13];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getRestartReason()
	{
	return (BACnetEnum) getChoices()[14];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getDoorAlarmState()
	{
	return (BACnetEnum) getChoices()[15];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getAction()
	{
	return (BACnetEnum) getChoices()[16];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getDoorSecuredStatus()
	{
	return (BACnetEnum) getChoices()[17];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getDoorStatus()
	{
	return (BACnetEnum) getChoices()[18];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getDoorValue()
	{
	return (BACnetEnum) getChoices()[19];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getFileAccessMethod()
	{
	return (BACnetEnum) getChoices()[20];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getLockStatus()
	{
	return (BACnetEnum) getChoices()[21];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getLifeSafetyOperation()
	{
	return (BACnetEnum) getChoices()[22];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getMaintenance()
	{
	return (BACnetEnum) getChoices()[23];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getNodeType()
	{
	return (BACnetEnum) getChoices()[24];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getNotifyType()
	{
	return (BACnetEnum) getChoices()[25];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getSecurityLevel()
	{
	return (BACnetEnum) getChoices()[26];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getShedState()
	{
	return (BACnetEnum) getChoices()[27];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getSilencedState()
	{
	// Position 28 is the last slot whose index equals its tag.
	return (BACnetEnum) getChoices()[28];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getAccessEvent()
	{
	// Position 29 holds tag 30, not 29, because tag 29 has no entry in the array; from here to
	// position 33 the index is one below the tag.
	return (BACnetEnum) getChoices()[29];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getZoneOccupancyState()
	{
	return (BACnetEnum) getChoices()[30];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getAccessCredentialDisableReason()
	{
	return (BACnetEnum) getChoices()[31];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getAccessCredentialDisable()
	{
	return (BACnetEnum) getChoices()[32];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getAuthenticationStatus()
	{
	// Position 33 holds tag 34, the last entry before the second gap.
	return (BACnetEnum) getChoices()[33];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getBackupState()
	{
	// Position 34 holds tag 36 because tag 35 is also absent; from here to position 56 the index
	// is two below the tag.
	return (BACnetEnum) getChoices()[34];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getWriteStatus()
	{
	return (BACnetEnum) getChoices()[35];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getLightingInProgress()
	{
	return (BACnetEnum) getChoices()[36];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getLightingOperation()
	{
	return (BACnetEnum) getChoices()[37];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getLightingTransition()
	{
	return (BACnetEnum) getChoices()[38];
	}
//-------------------------------------------------------------------------------
public BACnetInt getIntegerValue()
	{
	// Position 39 holds tag 41, the only signed-integer alternative, hence the BACnetInt cast;
	// casting this slot to BACnetEnum would fail.
	return (BACnetInt) getChoices()[39];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getBinaryLightingState()
	{
	return (BACnetEnum) getChoices()[40];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getTimerState()
	{
	return (BACnetEnum) getChoices()[41];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getTimerTransition()
	{
	// Position 42 holds tag 44, keeping the index-plus-two offset.
	return (BACnetEnum) getChoices()[42];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getBacnetIpMode()
	{
	return (BACnetEnum) getChoices()[43];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getNetworkPortCommand()
	{
	return (BACnetEnum) getChoices()[44];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getNetworkType()
	{
	return (BACnetEnum) getChoices()[45];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getNetworkNumberQuality()
	{
	return (BACnetEnum) getChoices()[46];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getEscalatorOperationDirection()
	{
	return (BACnetEnum) getChoices()[47];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getEscalatorFault()
	{
	return (BACnetEnum) getChoices()[48];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getEscalatorMode()
	{
	return (BACnetEnum) getChoices()[49];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getLiftCarDirection()
	{
	return (BACnetEnum) getChoices()[50];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getLiftCarDoorCommand()
	{
	return (BACnetEnum) getChoices()[51];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getLiftCarDriveStatus()
	{
	return (BACnetEnum) getChoices()[52];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getLiftCarMode()
	{
	return (BACnetEnum) getChoices()[53];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getLiftGroupMode()
	{
	return (BACnetEnum) getChoices()[54];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getLiftFault()
	{
	return (BACnetEnum) getChoices()[55];
	}
//-------------------------------------------------------------------------------
public BACnetEnum getProtocolLevel()
	{
	// Position 56 holds tag 58, the last enumerated alternative.
	return (BACnetEnum) getChoices()[56];
	}
//-------------------------------------------------------------------------------
public BACnetUnsigned getExtendedValue()
	{
	// Position 57 is the final slot and holds tag 63. Tags 59 to 62 have no entry, so this is the
	// one getter whose index and tag differ by six.
	return (BACnetUnsigned) getChoices()[57];
	}

//-------------------------------------------------------------------------------
}
