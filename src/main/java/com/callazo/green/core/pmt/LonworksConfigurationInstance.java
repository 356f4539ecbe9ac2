/*
 * Reads and writes a LonWorks program ID and self-documentation string, each stored under its own
 * context node next to a length value. Each getter reads the node live, and each maximum is the
 * stored length minus one. A setter first checks the new value against that maximum and writes
 * only if it fits. The context nodes can be swapped with the setters, and every later read and
 * write then goes to the new node.
 */
package com.callazo.green.core.pmt;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;

public class LonworksConfigurationInstance implements ILonworksConfiguration
{
	private CoreNode programIDContextNode;
	/**
	 * Relative paths, evaluated against the context nodes; lengthPath is used for both nodes.
	 */
	private String programIDPath = "program_id";
	private String lengthPath = "length";

	private CoreNode selfDocStrContextNode;
	/**
	 * This field shares its name with setSelfDocString's parameter, so that method must use
	 * this.selfDocString to get the path.
	 */
	private String selfDocString = "self_doc_str";

	/**
	 *
	 * Constructor
	 *
	 * @param programIDContextNode The CoreNode that the program ID aspects of the configuration is stored in.
	 * @param selfDocStrContextNode The CoreNode that the selfDocString aspects of the configuration is stored in.
	 */
	public LonworksConfigurationInstance(CoreNode programIDContextNode, CoreNode selfDocStrContextNode)
	{
		this.programIDContextNode = programIDContextNode;
		this.selfDocStrContextNode = selfDocStrContextNode;
	}

	/** {@inheritDoc} */
	@Override
	public String getProgramID()
	{
		return PMTUtility.getValue(programIDContextNode, programIDPath);
	}

	/** {@inheritDoc} */
	@Override
	public int getMaxProgramIDLength()
	{
		// A stored length of 9 gives a maximum of 8 characters.
		return PMTUtility.getIntValue(programIDContextNode, lengthPath) - 1;
	}

	/** {@inheritDoc} */
	@Override
	public void setProgramID(String programID) throws MaxLengthExceededException, CoreExpressionException
	{
		int length = getMaxProgramIDLength();
		// A value exactly at the maximum is accepted; a longer one throws before anything is
		// written, so the node is left unchanged.
		if (programID.length() > length)
			throw new MaxLengthExceededException("The programID value exceeds the maximum length of " + length + ".");
		programIDContextNode.evalToNode(programIDPath).setValueString(programID);
	}

	/** {@inheritDoc} */
	@Override
	public String getSelfDocString()
	{
		return PMTUtility.getValue(selfDocStrContextNode, selfDocString);
	}

	/** {@inheritDoc} */
	@Override
	public int getMaxSelfDocStringLength()
	{
		return PMTUtility.getIntValue(selfDocStrContextNode, lengthPath) - 1;
	}

	/** {@inheritDoc} */
	@Override
	public void setSelfDocString(String selfDocString) throws MaxLengthExceededException, CoreExpressionException
	{
		int length = getMaxSelfDocStringLength();
		if (selfDocString.length() > length)
			throw new MaxLengthExceededException("The selfDocString value exceeds the maximum length of " + length + ".");
		// The field is the path; the bare parameter is the value being written.
		selfDocStrContextNode.evalToNode(this.selfDocString).setValueString(selfDocString);
	}

	public CoreNode getProgramIDContextNode()
	{
		return programIDContextNode;
	}

	public void setProgramIDContextNode(CoreNode programIDContextNode)
	{
		this.programIDContextNode = programIDContextNode;
	}

	public CoreNode getSelfDocStrContextNode()
	{
		return selfDocStrContextNode;
	}

	public void setSelfDocStrContextNode(CoreNode selfDocStrContextNode)
	{
		this.selfDocStrContextNode = selfDocStrContextNode;
	}
}
