/*
 * Checks that the text-block begin and end markers in a GCP definition's display list are properly
 * nested. The constructor resolves the GCP definition node once. validate() then gathers the
 * target node of each sorted display child and walks them in that order. A begin marker is pushed
 * on a stack. An end marker must match the begin on top of the stack. The list passes only if no
 * end marker mismatches and no begin marker is left open.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class TextMicroblockMatcherChecker
{
    /**
     * GCP definition node whose "display" child supplies the nodes to check; set once during
     * construction and not reassigned.
     */
    private CoreNode gcpNode;
    /**
     * Begin markers still waiting for their end marker, most recent on top; validateNodes clears
     * it first, so repeated validate() calls start fresh.
     */
    Stack<Beginning> beginnings = new Stack<Beginning>();

    public TextMicroblockMatcherChecker(CoreNode node)
    {
        try
        {
            initialize(node);
        }
        catch (CJException cje)
        {
            // Callers get an unchecked exception instead of CJException, so a node that resolves
            // to no GCP definition fails at construction rather than at validate().
            throw new CJRuntimeException("Construction of TextMicroblockMatcherChecker failed", cje);
        }
    }

    private void initialize(CoreNode node) throws CJException
    {
        // Equipment nodes delegate to their GCP definition; other nodes are accepted only when
        // their path contains "/defs/gcps" or "/tmp/", otherwise CJException is thrown.
        if (node instanceof CoreEquipmentNode)
            gcpNode = ((CoreEquipmentNode)node).getGCPDefinition();
        else if ((node.getPath().indexOf("/defs/gcps") >= 0) || (node.getPath().indexOf("/tmp/") >= 0))
            gcpNode = node;
        else
            throw new CJException("node not associated with GCP definition");

    }

    public boolean validate()
    {
        return validateNodes(getEditOrderNodes());
    }

    private List<CoreNode> getEditOrderNodes()
    {
        List<CoreNode> nodeList = new ArrayList<CoreNode>();
        // The sorted order of the display children is the order in which nesting is checked; a
        // display child without a TARGET attribute throws CoreNotFoundException and is skipped.
        for (CoreNode displayNode : gcpNode.getExpectedChild("display").getSortedChildren())
        {
            try
            {
                CoreNode targetNode = displayNode.getCoreNodeAttribute(CoreNode.TARGET);
                nodeList.add(targetNode);
            }
            catch (CoreNotFoundException e)
            {
            }
        }
        return nodeList;
    }

    private boolean validateNodes(List<CoreNode> nodes)
    {
        boolean retVal = true; // assume we'll succeed
        beginnings.clear();
        for (CoreNode node : nodes)
        {
            // Nodes whose type names no TextTag, including ones whose definition lacks "M$TEXT",
            // take no part in the nesting check.
            if (!TextTag.isTextTag(getTextTagType(node)))
                continue;
            TextTag textTag = TextTag.getTextTag(getTextTagType(node));
            if (textTag.isBegin)
                beginnings.push(new Beginning(textTag));
            else
            {
                Beginning beginning;
                try
                {
                    // Stack.pop on an empty stack throws EmptyStackException, caught here so that
                    // an end marker with nothing open is handled as a mismatch.
                    beginning = beginnings.pop();
                }
                catch (Exception e)
                {
                    beginning = null;
                }
                // Sequence 6,3,5,7: 5 closes ExpandableBeginClosed (match "5") and 7 closes
                // TableBegin (match "7"), so the check passes; sequence 6,5 pops TableBegin, "7"
                // differs from "5", so it fails at once.
                if (beginning == null || !beginning.beginTag.match.equals(textTag.value))
                {
                    retVal = false;
                    break;
                }
            }
        }
        // Begin markers left on the stack, such as the sequence 6,3,5, mean an unclosed block and
        // fail the check.
        return retVal && beginnings.isEmpty();
    }

    private String getTextTagType(CoreNode node)
    {
        String retVal = "";
        String defValue = node.getAttribute(CoreNode.DEFINITION);
        // A definition ending in "M$TEXT$7" yields "7", the text after the last "$".
        if (defValue.indexOf("M$TEXT") >= 0)
            retVal = defValue.substring(defValue.lastIndexOf("$") + 1);
        return retVal;
    }

    class Beginning
    {
        TextTag beginTag = null;

        Beginning(TextTag beginTag)
        {
            this.beginTag = beginTag;
        }
    }

    /**
     * Each begin tag's match names the numeric value of the end tag that closes it. End tags have
     * a null match and isBegin false.
     */
    enum TextTag
    {
        ExpandableBeginClosed("3", "5", true),
        ExpandableBeginOpen("4", "5", true),
        ExpandableEnd("5", null, false),
        TableBegin("6", "7", true),
        TableEnd("7", null, false),
        ConditionalHideBegin("8", "9", true),
        ConditionalHideEnd("9", null, false),
        ImportantBegin("10", "11", true),
        ImportantEnd("11", null, false);

        String value = "";
        String match = "";
        boolean isBegin = false;

        TextTag(String value, String match, boolean isBegin)
        {
            this.value = value;
            this.match = match;
            this.isBegin = isBegin;
        }

        /**
         * A numeric key such as "5" is compared with each tag's value, giving ExpandableEnd. Any
         * other key, such as "TableBegin", is compared with the constant name. Returns null when
         * nothing matches, which isTextTag lets callers check first.
         */
        static TextTag getTextTag(String value)
        {
            boolean isNumericKey = true;
            try
            {
                Integer.parseInt(value);
            }
            catch (NumberFormatException nfe)
            {
                isNumericKey = false;
            }
            for (TextTag textTag : values())
            {
                String compareValue = isNumericKey ? textTag.value : textTag.name();
                if (compareValue.equals(value))
                    return textTag;
            }
            return null;
        }

        static boolean isTextTag(String value)
        {
            boolean isNumericKey = true;
            try
            {
                Integer.parseInt(value);
            }
            catch (NumberFormatException nfe)
            {
                isNumericKey = false;
            }
            for (TextTag textTag : values())
            {
                String compareValue = isNumericKey ? textTag.value : textTag.name();
                if (compareValue.equals(value))
                    return true;
            }
            return false;
        }
    }

}
