/*
 * Rewrites path prefixes in a node's DEFINITION, TARGET and ACTION_INSTANCE attributes. Each
 * attribute is checked independently, and a value starting with "$dcc" has that prefix replaced by
 * "$dct". For DEFINITION only, a value starting with the literal BACnet datatypes path has that
 * path replaced by "$dbcd". Values that match neither prefix are left unchanged, and a rejected
 * write aborts the upgrade.
 */
package com.callazo.green.core.upgrade.sr8.processor;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

public class TrendXmlMove implements Processor
{
    private static final CJTrace trace = new CJTrace(TrendXmlMove.class);

    /**
     * Literal path prefix that is replaced by "$dbcd", in DEFINITION only.
     */
    private static final String DBCD = "/defs/BACnet/cjc/datatypes";

    @Override
    public void execute(CoreNode node)
    {
        try
        {

            if (node.hasAttribute(CoreNode.DEFINITION))
            {
                String value = node.getAttribute(CoreNode.DEFINITION);
                if (value.startsWith("$dcc"))
                {
                    // substring(4) drops exactly the four characters of "$dcc", so "$dcc/x/y"
                    // becomes "$dct/x/y".
                    value = "$dct" + value.substring(4);

                    if (trace.verbose)
                        trace.info("Changed definition attribute on " + node + " to " + value);

                    node.setAttribute(CoreNode.DEFINITION, value);
                }
                else if (value.startsWith(DBCD))
                {
                    // For example, "/defs/BACnet/cjc/datatypes/real" becomes "$dbcd/real". This is
                    // tested after "$dcc", so a value gets at most one rewrite.
                    value = "$dbcd" + value.substring(DBCD.length());
                    if (trace.verbose)
                        trace.info("Changed definition attribute on " + node + " to " + value);
                    node.setAttribute(CoreNode.DEFINITION, value);
                }
            }
            // TARGET and ACTION_INSTANCE get only the "$dcc" rewrite, not the datatypes one.
            if (node.hasAttribute(CoreNode.TARGET))
            {
                String value = node.getAttribute(CoreNode.TARGET);
                if (value.startsWith("$dcc"))
                {
                    value = "$dct" + value.substring(4);

                    if (trace.verbose)
                        trace.info("Changed target attribute on " + node + " to " + value);

                    node.setAttribute(CoreNode.TARGET, value);
                }
            }
            if (node.hasAttribute(CoreNode.ACTION_INSTANCE))
            {
                String value = node.getAttribute(CoreNode.ACTION_INSTANCE);
                if (value.startsWith("$dcc"))
                {
                    value = "$dct" + value.substring(4);

                    if (trace.verbose)
                        trace.info("Changed action_instance attribute on " + node + " to " + value);

                    node.setAttribute(CoreNode.ACTION_INSTANCE, value);
                }
            }
        }
        catch (CJDataValueException e)
        {
            // Any setAttribute that throws CJDataValueException ends the processor for this node,
            // with the cause attached.
            throw new UpgradeFailedException("Failed to set attribute on " + node, e);
        }
    }
}
