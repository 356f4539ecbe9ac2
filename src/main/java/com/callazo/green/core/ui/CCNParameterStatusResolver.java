/*
 * Classifies a microblock node as parameter or status, custom, and alarm from the integer tag in
 * its tagged_data_type child. The constructor only stores the node; initialize must run before the
 * three getters, which otherwise all report false. Initialize picks the analog or binary rule set
 * from the node type. Each rule set throws ParameterStatusResolverException for a missing tag, an
 * unreadable tag or editable value, or a tag in the other kind's status or parameter range. Tags
 * outside every recognised range count as custom, and then the cs_editable boolean child decides
 * whether the block is a parameter.
 */
package com.callazo.green.core.ui;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreNode;

public class CCNParameterStatusResolver {
    public static final int ANALOG_STATUS_TAG_MINIMUM = 300;
	public static final int ANALOG_STATUS_TAG_MAXIMUM = 399;
	public static final int ANALOG_PARAMETER_TAG_MINIMUM = 400;
	public static final int ANALOG_PARAMETER_TAG_MAXIMUM = 499;
	public static final int ANALOG_CUSTOM_TAG_MINIMUM = 1300;
	public static final int ANALOG_CUSTOM_TAG_MAXIMUM = 1499;

	public static final int BINARY_STATUS_TAG_MINIMUM = 100;
	public static final int BINARY_STATUS_TAG_MAXIMUM = 199;
	public static final int BINARY_PARAMETER_TAG_MINIMUM = 800;
	public static final int BINARY_PARAMETER_TAG_MAXIMUM = 800;
	public static final int BINARY_ALARM_TAG_MINIMUM = 1024;
	public static final int BINARY_ALARM_TAG_MAXIMUM = 1070;
	public static final int BINARY_CUSTOM_TAG_MINIMUM = 1100;
	public static final int BINARY_CUSTOM_TAG_MAXIMUM = 1299;

	/**
	 * Tag 101 lies inside the binary status range but is excluded from it by the binary rules, so
	 * it falls through to the custom branch.
	 */
	public static final int BINARY_TAG_EXCEPTION = 101;


	private CoreNode mbNode;

	/**
	 * Result flags filled by initialize; each stays false unless a branch sets it.
	 */
	private boolean isParameterFlag = false;
	private boolean isCustomFlag = false;
	private boolean isAlarmFlag = false;

	public CCNParameterStatusResolver(CoreNode mbNode) {
		this.mbNode = mbNode;
	}

	public void initialize() throws ParameterStatusResolverException {
		// node type 609 is an analog microblock, 610 a binary one
		if (mbNode.getNodeType() == 609)
			resolveAnalogMicroblock();
		else if (mbNode.getNodeType() == 610)
			resolveBinaryMicroblock();
		else
			throw new ParameterStatusResolverException("invalid microblock");
	}

	public boolean isParameter() {
		return isParameterFlag;
	}

	public boolean isCustom() {
		return isCustomFlag;
	}

	public boolean isAlarm() {
		return isAlarmFlag;
	}

	private void resolveAnalogMicroblock() throws ParameterStatusResolverException {
		if (!mbNode.hasChild("tagged_data_type")) {
			throw new ParameterStatusResolverException("invalid microblock");
		}
		else {
			int tagValue;

			try {
				// The cast assumes the tagged_data_type child is an enumerated node; a
				// CJDataValueException from reading its value is rewrapped with its cause.
				tagValue = ((CoreEnumeratedNode)mbNode.getExpectedChild("tagged_data_type")).getValue();
			}
			catch (CJDataValueException ex) {
				throw new ParameterStatusResolverException("unable to get rnet tag value", ex);
			}

			if ((tagValue >= ANALOG_STATUS_TAG_MINIMUM) && (tagValue <= ANALOG_STATUS_TAG_MAXIMUM)) {
				isParameterFlag = false;
			}
			else if ((tagValue >= ANALOG_PARAMETER_TAG_MINIMUM) && (tagValue <= ANALOG_PARAMETER_TAG_MAXIMUM)) {
				isParameterFlag = true;
			}
			else if ((tagValue >= BINARY_STATUS_TAG_MINIMUM) && (tagValue <= BINARY_STATUS_TAG_MAXIMUM)) {
				throw new ParameterStatusResolverException("invalid microblock: got binary instead of analog");
			}
			else if ((tagValue >= BINARY_PARAMETER_TAG_MINIMUM) && (tagValue <= BINARY_PARAMETER_TAG_MAXIMUM)) {
				throw new ParameterStatusResolverException("invalid microblock: got binary instead of analog");
			}
			else {
				isCustomFlag = true;

				try {
					isParameterFlag = mbNode.getExpectedChild("cs_editable").asBoolean().getValue();
				}
				catch (CJDataValueException ex) {
					throw new ParameterStatusResolverException("unable to get rnet editable value", ex);
				}
			}
		}
	}

	private void resolveBinaryMicroblock() throws ParameterStatusResolverException {
		if (!mbNode.hasChild("tagged_data_type")) {
			throw new ParameterStatusResolverException("invalid microblock");
		}
		else {
			int tagValue;

			try {
				tagValue = ((CoreEnumeratedNode)mbNode.getExpectedChild("tagged_data_type")).getValue();
			}
			catch (CJDataValueException ex) {
				throw new ParameterStatusResolverException("unable to get rnet tag value", ex);
			}

			// Binary checks run status, then alarm, then the single parameter tag 800: tag 150
			// gives a status block, tag 1050 a non-parameter alarm, and tag 101 matches none of
			// them and is resolved as custom.
			if ((tagValue >= BINARY_STATUS_TAG_MINIMUM) && (tagValue <= BINARY_STATUS_TAG_MAXIMUM) && (tagValue != BINARY_TAG_EXCEPTION)) {
				isParameterFlag = false;
			}
			else if ((tagValue >= BINARY_ALARM_TAG_MINIMUM) && (tagValue <= BINARY_ALARM_TAG_MAXIMUM)) {
				isParameterFlag = false;
				isAlarmFlag = true;
			}
			else if ((tagValue >= BINARY_PARAMETER_TAG_MINIMUM) && (tagValue <= BINARY_PARAMETER_TAG_MAXIMUM)) {
				isParameterFlag = true;
			}
			else if ((tagValue >= ANALOG_STATUS_TAG_MINIMUM) && (tagValue <= ANALOG_STATUS_TAG_MAXIMUM)) {
				throw new ParameterStatusResolverException("invalid microblock: got analog instead of binary");
			}
			else if ((tagValue >= ANALOG_PARAMETER_TAG_MINIMUM) && (tagValue <= ANALOG_PARAMETER_TAG_MAXIMUM)) {
				throw new ParameterStatusResolverException("invalid microblock: got analog instead of binary");
			}
			else {
				isCustomFlag = true;

				try {
					isParameterFlag = mbNode.getExpectedChild("cs_editable").asBoolean().getValue();
				}
				catch (CJDataValueException ex) {
					throw new ParameterStatusResolverException("unable to get rnet editable value", ex);
				}
			}
		}
	}
}
