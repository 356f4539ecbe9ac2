/*
 * Classifies a CMnet microblock, or a component inside one, into one of the adapter-type codes
 * below. That code then decides which chan node it has and which node holds its parameters. The
 * constructor must compute the adapter type before initNodes runs, since initNodes switches on it.
 * For a whole microblock, the children of its parameters node decide the type, and channel points
 * are found by walking the tree with ChanFinder; for a component, its parent's children decide.
 * isEnabled and isPhysicalPoint then read the chan and xad0 values through getIntValue.
 */
package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.aspect.Microblock;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;

import org.jetbrains.annotations.NotNull;

public abstract class CMnetMicroblockBase extends AspectBase implements Microblock
{

	/**
	 * These are the adapter-type codes; adapterType stays -1 when no rule matches, and initNodes
	 * then sets no chan node.
	 */
	private static final int POINT_WITH_CHAN = 0;
	private static final int POINT_LSTAT = 1;
	private static final int POINT_LAN_AI = 2;
	private static final int POINT_LAN_AO = 3;
	private static final int POINT_LAN_DI = 4;
	private static final int POINT_LAN_DO = 5;
	private static final int CLIENT_READ_ADS_PROPERTY = 6;
	private static final int CLIENT_WRITE_ADS_PROPERTY = 7;
	private static final int ANALOG_WIRE_LOCK = 8;
	private static final int DIGITAL_WIRE_LOCK = 9;
	private static final int POINT_AIRFLOW = 10;
	private static final int ALERT = 11;
	private static final int POINT_AI = 12;
	private static final int POINT_AO = 13;
	private static final int POINT_DI = 14;
	private static final int POINT_DO = 15;
	private static final int POINT_AIRFLOW_DAMPER_POS = 16;
	private static final int POINT_FLOATING_MOTOR = 17;

	private boolean isSub = false;
	private CoreNode mbNode;						// node to operate on
	protected CoreNode chanNode = null;				// used only for certain microblocks
	/**
	 * For the channel-point codes this becomes the chan node's parent, which is where xad0 is
	 * looked up.
	 */
	protected CoreNode parameterInfoNode;			// mb node or chan node
	private int adapterType = -1;

	protected CMnetMicroblockBase()
	{
	}

	protected CMnetMicroblockBase(Context context, LocationBase location)
	{
		super(context, location);
		isSub = isMicroblockComponent();
		CoreNode node = location.getNode();
		if (!isSub) {
			// A whole microblock is described under the parameters child of its grandparent, keyed
			// by its own reference name, so that node replaces the location node before
			// classification.
			node = node.getParent().getParent().getExpectedChild("parameters").getExpectedChild(node.getReferenceName());
		}
		adapterType = getAdapterType(node);
		initNodes(node);
	}

	private int getAdapterType(CoreNode node)
	{
		try {
			if (isSub) {
				return getSubMbAdapterType(node);
			}
			else {
				return getMbAdapterType(node, node.findMyEquipment());
			}
		} catch (CoreNotFoundException e) {
			// A failure to find the equipment is rethrown unchecked, so construction fails rather
			// than leaving adapterType at -1.
			throw new RuntimeException(e);
		}
	}

	private void initNodes(CoreNode node)
	{
		mbNode = node;
		parameterInfoNode = mbNode;		// assume it's the mb node for now

		// For the channel-point codes a second ChanFinder walk locates chan, and parameters are
		// read from its parent. Airflow and floating-motor components hold chan as a direct child
		// and keep the microblock node for parameters. The damper-position code and every other
		// code leave chanNode null.
		switch (adapterType) {
			case POINT_WITH_CHAN:
			case POINT_AI:
			case POINT_AO:
			case POINT_DI:
			case POINT_DO:
				chanNode = findChanNode(mbNode);
				parameterInfoNode = chanNode.getParent();
				break;
			case POINT_AIRFLOW:
			case POINT_FLOATING_MOTOR:
				chanNode = mbNode.getExpectedChild("chan");
				break;
		}
	}

	/**
	 * Only microblock and microblock-component locations are accepted; any other type throws,
	 * which aborts construction.
	 */
	protected boolean isMicroblockComponent()
	{
		if (location.getType() == LocationType.Microblock) {
			return false;
		}
		else if (location.getType() == LocationType.MicroblockComponent) {
			return true;
		}
		else {
			throw new RuntimeException("Can't create PhysicalPoint aspect for location of type " + location.getType());
		}
	}

	@NotNull
	public Location getMicroblock() {
		try
		{
			return findMicroblock(location);
		}
		catch (UnresolvableException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Climbs parents until a Microblock location is reached, so a component resolves to its
	 * enclosing microblock. An unresolvable parent surfaces from getMicroblock as a
	 * RuntimeException.
	 */
	private Location findMicroblock(Location loc) throws UnresolvableException
	{
		if (loc.getType() == LocationType.Microblock) {
			return loc;
		}
		else {
			return findMicroblock(loc.getParent());
		}
	}

	/**
	 * A point with no chan node is never physical. With one, xad0 is read from the parameter node:
	 * a value of 12 gives true, while an octet-string xad0 of "50" parses as hex 0x50 = 80 and
	 * gives false. An absent xad0 counts as physical, but an unparseable one defaults to 80 and
	 * does not.
	 */
	protected boolean isPhysicalPoint() {
		if (chanNode != null) {
			try {
				CoreNode expNode = parameterInfoNode.getChild("xad0");
				if (getIntValue(expNode, 80) >= 80) return false;
			}
			catch (CoreNotFoundException ignore) {}
			return true;
		}
		return false;
	}

	/**
	 * Unlike isPhysicalPoint, this also requires a nonzero chan value, always accepts the LSTAT
	 * code and always rejects ALERT.
	 */
	private boolean isPoint()
	{
		if (adapterType == POINT_LSTAT) {
			return true;
		}
		else if (adapterType != ALERT && (chanNode != null)) {
			if (getIntValue(chanNode, 0) != 0) {
				try {
					CoreNode expNode = parameterInfoNode.getChild("xad0");
					if (getIntValue(expNode, 80) >= 80) return false;
				}
				catch (CoreNotFoundException ignore) {}
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * In the default case a missing chan node means enabled, while a chan value of 0, or one that
	 * does not parse, means disabled. The client ADS property codes read the boolean value of nabl
	 * and count as enabled when nabl is absent.
	 */
	public boolean isEnabled()
	{
		switch (adapterType) {
			case POINT_LSTAT:
				return true;
			case CLIENT_READ_ADS_PROPERTY:
			case CLIENT_WRITE_ADS_PROPERTY:
				if (parameterInfoNode.hasChild("nabl")) {
					CoreNode comEnabledNode = parameterInfoNode.getExpectedChild("nabl");
					return comEnabledNode.getBooleanAttribute(CoreNode.VALUE);
				}
				return true;
			default:
				return ((chanNode == null) || (getIntValue(chanNode, 0) != 0));
		}
	}

	/**
	 * Inside a microblock that has a flow child, a component named ldam is the damper position and
	 * any other component is airflow. Components of any other microblock are treated as floating
	 * motors.
	 */
	private int getSubMbAdapterType(CoreNode node)
	{
		String refName = node.getReferenceName();
		if (node.getParent().hasChild("flow")) {
			if (refName.equals("ldam")) {
				return POINT_AIRFLOW_DAMPER_POS;
			}
			return POINT_AIRFLOW;
		}
		else {
			return POINT_FLOATING_MOTOR;
		}
	}

	/**
	 * The checks run in this order and the first match wins, so a microblock with both cmfb/ovs
	 * and id is classified as a LAN point. Only an id child of type 335 gives the client-read
	 * code; any other id falls through to the channel search, which may yield -1.
	 */
	private int getMbAdapterType(CoreNode mb, CoreNode eq)
	{
		int mbAdapterType;
		if (mb.hasChild("cmfb") && mb.getExpectedChild("cmfb").hasChild("ovs")) {
			mbAdapterType = getAdapterTypeForLANPoint(mb);
		}
		else if (mb.hasChild("id")) {
			if (mb.getExpectedChild("id").getNodeType() == 335) {
				mbAdapterType = CLIENT_READ_ADS_PROPERTY;
			}
			else {
				return getAdapterTypeForPointWithChannel(mb);
			}
		}
		else if (mb.hasChild("bgnd") && mb.hasChild("bgnt")) {
			mbAdapterType = findWirelockType((CoreEquipmentNode) eq, mb);
		}
		else if (mb.hasChild("madj")) {
			mbAdapterType = POINT_LSTAT;
		}
		else if (mb.hasChild("idal")) {
			mbAdapterType = ALERT;
		}
		else {
			return getAdapterTypeForPointWithChannel(mb);
		}
		return mbAdapterType;
	}


	/**
	 * A fail child marks an input and an ovs child of type 340 marks analog. For example, fail
	 * plus a type-340 ovs gives POINT_LAN_AI, while neither gives POINT_LAN_DO.
	 */
	private static int getAdapterTypeForLANPoint(CoreNode mb)
	{
		boolean isInput = false;
		boolean isAnalog = false;
		int adapterType;
		if (mb.hasChild("fail")) {
			isInput = true;
		}
		if (mb.getExpectedChild("ovs").getNodeType() == 340) {
			isAnalog = true;
		}
		if (isInput) {
			if (isAnalog) {
				adapterType = POINT_LAN_AI;
			}
			else {
				adapterType = POINT_LAN_DI;
			}
		}
		else {
			if (isAnalog) {
				adapterType = POINT_LAN_AO;
			}
			else {
				adapterType = POINT_LAN_DO;
			}
		}
		return adapterType;
	}

	/**
	 * The wire lock is assumed analog and becomes digital only when the equipment's ospace holds a
	 * child named like the microblock whose output1 has type 330. A missing ospace or missing
	 * child leaves it analog.
	 */
	private static int findWirelockType(CoreEquipmentNode equipment, CoreNode mb)
	{
		CoreNode oSpace = getOSpaceNode(equipment);
		int adapterType = ANALOG_WIRE_LOCK;
		if (oSpace != null) {
			try {
				CoreNode outputNode = oSpace.getChild(mb.getReferenceName()).getChild("output1");
				if (outputNode.getNodeType() == 330) {
					adapterType = DIGITAL_WIRE_LOCK;
				}
			} catch (CoreNotFoundException ignore) {}
		}
		return adapterType;
	}

	private static CoreNode getOSpaceNode(CoreEquipmentNode eq)
	{
		try {
			// A failing expression yields null, which findWirelockType treats as analog.
			return eq.evalToNode("legacy_fb/ospace");
		} catch (CoreExpressionException e) {
			return null;
		}
	}

	/**
	 * Only the first character of the chan value is examined, so "3" and "37" both give POINT_AI.
	 * An empty value gives POINT_WITH_CHAN, and any other first character, or no point at all,
	 * gives -1.
	 */
	private int getAdapterTypeForPointWithChannel(CoreNode mb)
	{
		ChanFinder finder = new ChanFinder();

		if (isPointWithChannel(finder, mb)) {
			String chanVal = finder.chanNode.getValueString();
			if (chanVal.length() <= 0) {
				return POINT_WITH_CHAN;
			}
			switch (chanVal.charAt(0)) {
				case '1':
					return POINT_DO;
				case '2':
					return POINT_DI;
				case '3':
					return POINT_AI;
				case '4':
					return POINT_AO;
			}
		}
		return -1;
	}

	private CoreNode findChanNode(CoreNode mb)
	{
		ChanFinder finder = new ChanFinder();
		if (isPointWithChannel(finder, mb)) {
			return finder.chanNode;
		}
		return null;
	}

	/**
	 * Any walk failure is treated as not a point.
	 */
	private boolean isPointWithChannel(ChanFinder finder, CoreNode mb)
	{
		try {
			finder.start(mb);
			return finder.isPoint;
		} catch (TreeWalkerException e) {
			return false;
		}
	}
	/**
	 * Records the first node named chan it meets and then reports itself done through done(); the
	 * children of chan are not walked. The verdict is left in isPoint and chanNode for the caller
	 * to read.
	 */
	private static class ChanFinder extends TreeWalker
	{
		private boolean isPoint;
		private boolean isDone;
		private CoreNode chanNode;

		ChanFinder()
		{
			super(true);
		}

		@Override
		public void start(CoreNode node) throws TreeWalkerException
		{
			// Resetting here lets one finder run several walks without carrying over a previous
			// result.
			isPoint = false;
			isDone = false;
			chanNode = null;
			super.start(node);
		}

		protected void process(CoreNode node) throws Exception
		{
			if (node.getReferenceName().equals("chan")) {
				chanNode = node;
				// chanNode is kept even when its value is 0. isPoint is set only for a nonzero
				// chan whose sibling xad0 is missing or below 80, the same rule isPhysicalPoint
				// applies.
				if (getIntValue(node, 0) != 0) {
					try {
						CoreNode expNode = node.getParent().getChild("xad0");
						if (getIntValue(expNode, 80) < 80) {
							isPoint = true;
						}
					}
					catch (CoreNotFoundException ignore) {
						isPoint = true;
					}
				}
				isDone = true;
			}
			else {
				walkChildrenList(node.getChildren());
			}
		}

		protected boolean done()
		{
			return isDone;
		}
	}

	/**
	 * Octet-string nodes are parsed as hex, so "1A" gives 26, while the same text on any other
	 * node fails to parse and returns defaultVal. A null value also returns defaultVal.
	 */
	protected static int getIntValue(CoreNode node, int defaultVal)
	{
		String val = node.getValueString();
		if (val == null) return defaultVal;
		try {
			if (node instanceof CoreOctetStringNode) {
				return Integer.parseInt(val, 16);
			}
			return Integer.parseInt(val);
		} catch (NumberFormatException e) {
			return defaultVal;
		}
	}

	@NotNull
	protected String getMicroblockType()
	{
		// Follows the equipment's definition to ~logic_info/blocks/<this microblock's reference
		// name> and returns the reference name of that block's definition. If any step is missing,
		// the stack trace is printed and an empty string is returned.
		try {
			return mbNode.findMyEquipment().getCoreNodeAttribute(CoreNode.DEFINITION).getChild("~logic_info")
						.getChild("blocks").getChild(mbNode.getReferenceName())
						.getCoreNodeAttribute(CoreNode.DEFINITION).getReferenceName();
		} catch (CoreNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

}
