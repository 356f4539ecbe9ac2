package com.callazo.green.report.engine.request;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.I18NListField;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.Request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Implementation of <code>Request</code> used to report on alarm message prefixes and alarm message details.
 *
 * This request accepts the following fields:
 * <table border=1 cellpadding=3 cellspacing=0>
 * <tr><td align="center"><b>Name</b></td><td><b>Description</b></td><td align="center"><b>Cost</b></td></tr>
 * <tr><td align="center">type</td><td>The type of message (<code>EVPREFIX_STRING</code> or <code>EVDETAIL_STRING</code>)</td><td align="center">MEDIUM</td></tr>
 * <tr><td align="center">prefix</td><td>The prefix text </td><td align="center">MEDIUM</td></tr>
 * <tr><td align="center">end-of-alarm</td><td>The end of alarm text </td><td align="center">MEDIUM</td></tr>
 * <tr><td align="center">end-of-return</td><td>The end of return text </td><td align="center">MEDIUM</td></tr>
 * <tr><td align="center">source-list</td><td>A list of values that restrict the message to particular sources (<code>String</code> values)</td><td align="center">MEDIUM</td></tr>
 * <tr><td align="center">category-list</td><td>A list of the category display names that restrict the message to particular alarm categories.
 * The test value holds the display names in the system locale.</td><td align="center">MEDIUM</td></tr>
 * </table>
 */
public class AlarmMessageRequest extends Request
{
    /**
     * Possible evaluation result value for the type field.
     */
	public static final String EVPREFIX_STRING = "Message Prefix";

    /**
     * Possible evaluation result value for the type field.
     */
	public static final String EVDETAIL_STRING = "Message Details";
	
	/**
	 * Construct the alarm message object and set up its fields.
	 */
	public AlarmMessageRequest()
	{
        createField("type", STRING, EvaluationCost.MEDIUM);
        createField("prefix", STRING, EvaluationCost.MEDIUM);
        createField("end-of-alarm", STRING, EvaluationCost.MEDIUM);
        createField("end-of-return", STRING, EvaluationCost.MEDIUM);
        createField("source-list", STRING_LIST, EvaluationCost.MEDIUM);
        createField("category-list", I18N_STRING_LIST, EvaluationCost.MEDIUM);
	}

	/**
	 * Walks the tree starting at <code>location</code> and writes output for every event note found.
	 * @param context           The context object that this request is running in, it is the parent context
	 * @param location          The location node where the walk starts
	 * @param targetObject      The target object (not used by this request)
	 * @throws SAXException if there was a problem with the SAX handler
	 * @throws MaxCountExceededException if the maximum count was exceeded
	 * @throws Exception if there was a problem while evaluating fields. 
	 */
	@Override
	public void doOutput(final Context context, CoreNode location, Object targetObject) throws SAXException, MaxCountExceededException, Exception
	{
		TreeWalker walker = new TreeWalker()
		{
            @Override
			protected void process(CoreNode node) throws Exception
			{
                if (node.hasChild(RefName.EVENT_NOTES))
                {
                    CoreNode note = node.getChild(RefName.EVENT_NOTES);
                    // Every child under the event-notes node is reported, whatever its type.
                    // getType returns null for children that are neither a prefix nor a details
                    // note.
                    for (Object obj : note.getSortedChildren())
                    {
                        CoreNode message = (CoreNode)obj;
                        testAndOutput(context, "alarm-message", node, message);
                    }

                }
				// Unless the node is in category 8192 or 1048576, walk down its category 6 children
				if (!node.isInCategory(8192) && !node.isInCategory(1048576))
					walkChildrenList(CoreNode.sort(node.getChildrenByCategory(6, true)));
			}
		};
		
		// Output order follows the walk, so a parent's messages come out before any of its
		// descendants' messages.
		walker.start(location);	// Primary entry point to tree-walker
	}
	
    /**
     * Return the class which this report recurses over
     * @return Return <code>CoreNode.class</code>.
     */
	@Override
	protected Class getTargetObjectClass()
	{
		return CoreNode.class;
	}

	/**
	 * Retrieve the type of the message.
	 * @param message       The current event note node
	 * @return <code>EVPREFIX_STRING</code>, <code>EVDETAIL_STRING</code> or <code>null</code> for any other node type.
	 */
	public String getType(CoreNode message)
	{
		short nodeType = message.getNodeType();
		// Node type 55 is reported as a prefix and 54 as details. getPrefix, getEndOfAlarm and
		// getEndOfReturn test the same numbers, so all four methods must change together.
		if (nodeType == 55)
			return EVPREFIX_STRING;
		if (nodeType == 54)
			return EVDETAIL_STRING;
		return null;
	}

	/**
	 * Get the prefix text of a prefix message.
	 * @param message    The current event note node
     * @return           The prefix text, or <code>null</code> if the node is not a prefix message
	 * @throws Exception if there was a problem reading the node
	 */
	public String getPrefix(CoreNode message) throws Exception
	{
		// Only prefix notes have EVENT_NOTE_PREFIX read. Other note types give null, so a details
		// row has a null prefix.
		if (message.getNodeType() == 55)
        {
            CoreNode prefix = message.getChild(RefName.EVENT_NOTE_PREFIX);
			return prefix.getValueString();
        }

        return null;
	}

	/**
	 * Get the end of alarm text of a details message.
	 * @param message    The current event note node
     * @return           The end of alarm text, or <code>null</code> if the node is not a details message
	 * @throws Exception if there was a problem reading the node
	 */
	public String getEndOfAlarm(CoreNode message) throws Exception
	{
		// End-of-alarm text exists only on details notes. Prefix notes give null.
		if (message.getNodeType() == 54)
        {
            CoreNode alarmText = message.getChild(RefName.EVENT_NOTE_ALARM);
			return alarmText.getValueString();
        }

        return null;
	}

	/**
	 * Get the end of return text of a details message.
	 * @param message    The current event note node
     * @return           The end of return text, or <code>null</code> if the node is not a details message
	 * @throws Exception if there was a problem reading the node
	 */
	public String getEndOfReturn(CoreNode message) throws Exception
	{
		// End-of-return text exists only on details notes. Prefix notes give null.
		if (message.getNodeType() == 54)
        {
            CoreNode returnText = message.getChild(RefName.EVENT_NOTE_RETURN);
			return returnText.getValueString();
        }

        return null;
	}

	/**
	 * Retrieve the value of the message's <code>LIMIT_TO_SOURCES</code> setting.
     * @param message    The current event note node
     * @return           A <code>List</code> containing zero or more <code>String</code> values which specify which sources the message is limited to.
     * If the limit is not used, an empty <code>List</code> is returned.
	 * @throws Exception    If there was a problem reading the node
	 */
	public List getSourceList(CoreNode message) throws Exception
	{
        // Here the limit settings are on the event note itself, unlike AlarmActionRequest, which
        // reads them from the parent.
        boolean useLimit = message.getChild(RefName.USE_LIMIT_TO_SOURCES).getBooleanAttribute(CoreNode.VALUE);
		// The immutable shared empty list is returned, so callers must not modify the result.
		if (!useLimit) return Collections.EMPTY_LIST;

		List limits = message.getChild(RefName.LIMIT_TO_SOURCES).getSortedChildren();
		List<String> result = new ArrayList<String>(limits.size());
		for (Object limit : limits)
		{
			CoreNode limitNode = (CoreNode)limit;
			result.add(limitNode.getValueString());
		}

		return result;
	}
	
	/**
	 * Retrieve the value of the message's <code>LIMIT_TO_TYPES</code>.
	 * @param message    The current event note node
     * @return           The display names of the categories the message is limited to; the test value holds
     * the display names in the system locale.
     * If the limit is not used, then an empty <code>List</code> is returned for both the main value and test value.
	 * @throws Exception if there was an error reading from the tree
	 */
	public I18NListField.Values getCategoryList(CoreNode message) throws Exception
	{
        I18NListField.Values holder = new I18NListField.Values();

        boolean useLimit = message.getChild(RefName.USE_LIMIT_TO_TYPES).getBooleanAttribute(CoreNode.VALUE);
        if (!useLimit)
        {
            // Both lists are set, even without a limit, so neither value nor testValue is ever
            // null.
            holder.value = Collections.EMPTY_LIST;
            holder.testValue = Collections.EMPTY_LIST;

            return holder;
        }

		List limits = message.getChild(RefName.LIMIT_TO_TYPES).getSortedChildren();
		holder.value = new ArrayList<String>(limits.size());
		holder.testValue = new ArrayList<String>(limits.size());
		for (Object limit : limits)
		{
			CoreNode limitNode = (CoreNode)limit;
			// Names come from the category node that each limit entry targets.
			CoreNode catNode = limitNode.getCoreNodeAttribute(CoreNode.TARGET);
			holder.value.add(catNode.getDisplayName());
            // The test list holds the same categories in the same order, but with names from the
            // system locale.
            holder.testValue.add(catNode.getDisplayName(LanguageManager.getSystemLocale()));
		}
		
		return holder;
	}
}
