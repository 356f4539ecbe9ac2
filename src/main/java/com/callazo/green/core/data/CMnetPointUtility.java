package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers that turn CMnet microblock nodes into CMnetMicroblockAdapter alarm sources,
 * picking an adapter type from which children a block has.
 */
public class CMnetPointUtility
{
	private static final CJTrace trace = new CJTrace(CMnetPointUtility.class);
	/**
	 * Children of an airflow block that each become a type-10 adapter when present; absent names
	 * are skipped.
	 */
	private static final String[] airflowNames = new String[] {"fsp", "heat", "fan", "open", "clos"};

	private CMnetPointUtility()
	{
	}

	/**
	 * Gets a list of all points in the parameter object with enough
	 * information to be be potential alarm sources.
	 *
	 * @param eq    required equipment to find points for.
	 * @param mb    the microblock node whose parameter object is searched.
	 * @return list of possible point adapters
	 * @throws CoreIllegalOperationException if mb is not a direct child of an equipment
	 */
	public static List getAdapters(CoreCMnetEquipmentNode eq, CoreNode mb) throws CoreIllegalOperationException
	{
		// The parent must be in category 8192 (the equipment category used by
		// getPropertyBaseNode's walk); any deeper nesting is rejected before searching.
		if (!mb.getParent().isInCategory(8192)) {
			throw new CoreIllegalOperationException(mb.getFullPath() + " is not a direct child of an equipment, which is required");
		}
		List list = new ArrayList();
		try {
			// A block without a ~parameters node yields an empty list, not an exception.
			CoreNode paramNode = mb.evalToNode("~parameters");

			getAdaptersInternal(eq, paramNode, list);
		}
		catch (CoreExpressionException e) {
			if (trace.on) trace.error("Did not find parameter of node: " + mb.getFullPath(), e);
		}

		return list;
	}

	/**
	 * Find all points in a block with enough information to generate an
	 * object address and determine if the point is physical or software.
	 *  @param eq   required equipment for the points, if any
	 * @param mb   the microblock object
	 * @param list the list to add points to
	 */
	private static void getAdaptersInternal(CoreCMnetEquipmentNode eq, CoreNode mb, List list)
	{
		// Branch order matters: a block matching several tests takes only the first, so "flow"
		// wins over "open"/"clos" and "id" wins over "madj".
		if (mb.hasChild("flow")) // flow/ldam - multiple outputs
		{
			findAirflowPoints(mb, list);
		}
		else if (mb.hasChild("cmfb") && mb.hasChild("ovs")) // stat sensor point/update
		{
			int adapterType = getAdapterTypeForLANPoint(mb);
			createMbAdapterAndAddToList(adapterType, mb, list);
		}
		else if (mb.hasChild("id")) //lan point/COV/lan_output
		{
			// Node type 335 under "id" selects adapter type 6 directly, without searching for a
			// channel.
			if (mb.getExpectedChild("id").getNodeType() == 335) {
				// room humidity sensor point
				createMbAdapterAndAddToList(6, mb, list);
			}
			else {
				// Other "id" blocks and every unmatched block fall back to the channel search,
				// which adds at most one adapter.
				findPointWithChannel(new ChanFinder(), mb, list);
			}
		}
		else if (mb.hasChild("bgnd") && mb.hasChild("bgnt")) // S/W Pulse Generator
		{
			int adapterType = findWirelockType(eq, mb);
			createMbAdapterAndAddToList(adapterType, mb, list);
		}
		else if (mb.hasChild("madj")) // Timed On/Off Control
		{
			createMbAdapterAndAddToList(1, mb, list);
		}
		else if (mb.hasChild("idal")) // OA Averaging Algorithm
		{
			createMbAdapterAndAddToList(11, mb, list);
		}
		else if (mb.hasChild("open") || mb.hasChild("clos")) // floating motor
		{
			findFloatingMotorPoints(mb, list);
		}
		else {
			findPointWithChannel(new ChanFinder(), mb, list);
		}
	}


	/**
	 * Finds all points for an equipment that have enough information to be a potential alarm
	 * source.
	 *
	 * @param eq equipment node to find points in
	 * @return list of points to consider
	 */
	public static List findCMnetPointsAndAlerts(CoreCMnetEquipmentNode eq)
	{
		CoreNode tildePar;
		try {
			// Unlike getAdapters, this reads every child of legacy_fb/parameters and runs each one
			// through the same branch rules.
			tildePar = eq.evalToNode("legacy_fb/parameters");
		}
		catch (CoreExpressionException e) {
			CJProduct.logFault("Didn't find expected node ~parameters for equipment " + eq, e);
			// The shared immutable empty list is returned, so callers must not add to it.
			return Collections.EMPTY_LIST;
		}
		List points = new ArrayList(tildePar.getChildren().size());
		Iterator it = tildePar.getChildren().iterator();
		while (it.hasNext())
		{
			CoreNode mb = (CoreNode) it.next();
			getAdaptersInternal(eq, mb, points);
		}
		return points;
	}

	/**
	 * Find points in a floating motor object.
	 *
	 * @param mb     microblock object
	 * @param points list of points to add the valid points to
	 */
	private static void findFloatingMotorPoints(CoreNode mb, List points)
	{
		// "open" and "clos" are checked separately; each one present adds its own type-17 adapter,
		// so a block may give zero, one or two.
		if (mb.hasChild("open"))
		{
			createMbAdapterAndAddToList(17, mb.getExpectedChild("open"), points);
		}
		if (mb.hasChild("clos"))
		{
			createMbAdapterAndAddToList(17, mb.getExpectedChild("clos"), points);
		}
	}

	/**
	 * Find type of wireless point it is.
	 *
	 * @param equipment  wireless equipment
	 * @param mb node - top reference named mb_*
	 * @return alarm object type
	 */
	private static int findWirelockType(CoreEquipmentNode equipment, CoreNode mb)
	{
		// Defaults to type 8; type 9 is used only when the equipment's ospace has a child named
		// after this block whose "output1" has node type 330. A missing ospace, child or output1
		// keeps 8.
		CoreNode oSpace = getOSpaceNode(equipment);
		int adapterType = 8;
		if (oSpace != null) {
			try {
				CoreNode outputNode = oSpace.getChild(mb.getReferenceName()).getChild("output1");
				if (outputNode.getNodeType() == 330) {
					adapterType = 9;
				}
			}
			catch (CoreNotFoundException ignored) {
			}
		}
		return adapterType;
	}

	/**
	 * Creates an alarm source from a microblock and its points and adds it to
	 * a list.
	 *
	 * @param adapterType     alarm source's adapter type
	 * @param point     microblock point node
	 * @param adapters   list to add alarm source too
	 */
	private static void createMbAdapterAndAddToList(int adapterType, CoreNode point, List adapters)
	{
		MicroblockAdapter mbAdapter = new CMnetMicroblockAdapter(point, adapterType);
		adapters.add(mbAdapter);
	}

	/**
	 * Retrieve the adapter type for a LAN point.
	 *
	 * @param mb - the point object
	 * @return the alarm source type coded similar to object instance
	 */
	private static int getAdapterTypeForLANPoint(CoreNode mb)
	{
		// A "fail" child marks an input, and an "ovs" of node type 340 marks analog. That gives 2
		// for analog input, 4 for binary input, 3 for analog output and 5 for binary output.
		boolean isInput = false;
		boolean isAnalog = false;
		if (mb.hasChild("fail")) {
			isInput = true;
		}

		// The caller only reaches this when "ovs" exists, so getExpectedChild is used here.
		if (mb.getExpectedChild("ovs").getNodeType() == 340) {
			isAnalog = true;
		}

		int adapterType;
		if (isInput) {
			if (isAnalog) {
				adapterType = 2;
			}
			else {
				adapterType = 4;
			}
		}
		else {
			if (isAnalog) {
				adapterType = 3;
			}
			else {
				adapterType = 5;
			}
		}
		return adapterType;
	}

	/**
	 * Find points with a channel in the microblock and add them to the list.
	 *
	 * @param finder the finder to use
	 * @param mb     microblock object
	 * @param points list that points are added to
	 */
	private static void findPointWithChannel(ChanFinder finder, CoreNode mb,List points)
	{
		try {
			finder.start(mb);
			// The adapter is built on the block itself, with the found "chan" node, and only when
			// the walker marked it a point.
			if (finder.isPoint) {
				MicroblockAdapter mbAdapter = new CMnetMicroblockAdapter(mb, finder.chanNode);
				points.add(mbAdapter);
			}
		}
		catch (TreeWalkerException e) {
			// A walk failure is logged with its message only, and nothing is added for that block.
			CJProduct.logFault(e.getMessage()); //Log it but lets not trace out the stack.
		}
	}

	/**
	 * Find points the output of the microblock airflow objects that can act
	 * as alarm sources.
	 *
	 * @param mb        microblock node
	 * @param adapters - the list of adapters to add the points to
	 */
	private static void findAirflowPoints(CoreNode mb, List adapters)
	{
		for(int i=0; i< airflowNames.length; i++)
		{
			try {
				CoreNode myPoint = mb.getChild(airflowNames[i]);
				createMbAdapterAndAddToList(10, myPoint, adapters);
			} catch (CoreNotFoundException ignored) {
			}
		}
		// "ldam" is added as type 16 after the airflow names, so its adapter always follows theirs
		// in the list.
		if (mb.hasChild("ldam")) {
			createMbAdapterAndAddToList(16, mb.getExpectedChild("ldam"), adapters);
		}

	}

	/**
	 *  Gets the "legacy_fb/ospace" node of the equipment, or null if it does not exist.
	 *
	 * @param eq -equipment node.
	 * @return OSPACE node if it exists
	 */
	private static CoreNode getOSpaceNode(CoreEquipmentNode eq)
	{
		CoreNode oSpace;
		try {
			oSpace = eq.evalToNode("legacy_fb/ospace");
		}
		catch (CoreExpressionException e) {
			return null;
		}
		return oSpace;
	}

	/**
	 * Depth-first walker that stops at the first node named "chan". start resets all state, so one
	 * instance can be reused.
	 */
	private static class ChanFinder extends TreeWalker
	{
		private boolean isPoint;
		private boolean isDone;
		private CoreNode chanNode;

		public ChanFinder()
		{
			super(true);
		}

		public void start(CoreNode node) throws TreeWalkerException
		{
			isPoint = false;
			isDone = false;
			chanNode = null;
			super.start(node);
		}

		protected void process(CoreNode node) throws Exception
		{
			if (node.getReferenceName().equals("chan"))
			{
				chanNode = node;
                // Check the "expander address" number to see if we are a virtual point.
				if (getIntValue(node, 0) != 0)
                {
                    try
                    {
                        CoreNode expNode = node.getParent().getChild("xad0");
                        // A missing or unparsable xad0 defaults to 80, which fails this test. A
                        // chan with a bad xad0 sibling is therefore not a point, unlike one with
                        // no xad0 at all.
                        if (getIntValue(expNode, 80) < 80) // check for proxy ID 80 or above
                        {
                            isPoint = true; // ...this is a non-virtual CMnet IP point
                        }
                    }
                    catch (CoreNotFoundException ignore)
                    {
						isPoint = true;	// point "chan" is non-zero and has no "xad0" sibling
                    }
				}
				// The walk ends at the first "chan" whether or not it qualified, so later chan
				// nodes are never examined.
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
	 * Get a numeric value from a value node of any numeric type.
	 *
	 * @param node the node
	 * @param defaultVal the default value if node is not a numeric value or cannot be parsed
	 * @return the value of the node if it is a numeric value, defaultVal otherwise
	 */
	public static int getIntValue(CoreNode node, int defaultVal)
	{
		String val = node.getValueString();
		if (val == null)
			return defaultVal;
		try
		{
            // Octet-string nodes are read as hex, so "1A" gives 26. Any other node is read as
            // decimal, so "1A" there gives defaultVal.
            if (node instanceof CoreOctetStringNode)
            {
                return Integer.parseInt(val, 16);
            }
            return Integer.parseInt(val);
        }
		catch (NumberFormatException e)
		{
			return defaultVal;
		}
	}
}
