/*
 * Rewrites URL values stored under equipment nodes into the form produced by
 * FileCoder.translateStringToUrl. For each equipment node it opens its own data session, walks the
 * session's copy of the subtree depth first, writes back changed values and commits. The device
 * and list overloads fan out to the equipment overload. A database or walk failure is logged for
 * that equipment and the loop goes on.
 */
package com.callazo.green.core.bacnet.discovery;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.field.FileCoder;

import java.util.List;

public class UrlTranslator
{
    private static final CJTrace trace = new CJTrace(UrlTranslator.class);

    /**
     * Visits a node and then its children; count holds how many values changed.
     */
    private static class UrlWalker extends TreeWalker
    {
        protected int count = 0;

        @Override
        protected void process(CoreNode node) throws Exception
        {
            // Only node type 7 with a value string is considered. Other nodes still fall through
            // to the child walk below.
            if (7 == node.getNodeType() && node.getValueString() != null)
            {
                String originalUrl = node.getValueString();
                String translatedUrl = FileCoder.translateStringToUrl(node, originalUrl);

                // Writes only when translation changed the text, so the count and the trace
                // reflect actual rewrites.
                if (!originalUrl.equals(translatedUrl))
                {
                    node.setValueString(translatedUrl);
                    this.count++;
                    if (UrlTranslator.trace.verbose)
                        UrlTranslator.trace.info("Translated URL:: '" + originalUrl + "' turned into '" + translatedUrl + "'.");
                }
            }

            walkChildrenList(node.getChildren());
        }
    }

    public static void fixupUrls(CoreEquipmentNode eqNode)
    {
        if (null == eqNode)
            return;

        CoreDataSession session = null;
        try
        {
            // Opened with argument 37. Every change below is made on this session's copies, not on
            // eqNode itself.
            session = CoreDataSession.open(37);

            CoreEquipmentNode sessionEqNode = (CoreEquipmentNode) session.getCorrespondingCoreNode(eqNode);
            // Called on the session copy before any value is changed.
            sessionEqNode.dontSetParstamp();

            UrlWalker walker = new UrlWalker();

            try
            {
                walker.start(sessionEqNode);
                if (UrlTranslator.trace.verbose)
                    UrlTranslator.trace.info("Translated " + walker.count + " URLs for equipment: '" + sessionEqNode.getPath() + "'");
            }
            catch (TreeWalkerException e)
            {
                if (UrlTranslator.trace.on)
                    UrlTranslator.trace.error("Exception while translating URLs into database format for equipment: '" + sessionEqNode.getPath() + "'", e);
                CJProduct.logFault("Exception while translating URLs into database format for equipment: '" + sessionEqNode.getPath() + "'", e);
            }

            // Commits even after a TreeWalkerException, so URLs rewritten before the failure are
            // kept.
            session.commit();
        }
        catch (CoreDatabaseException e)
        {
            if (trace.on)
                trace.error("Failed to open database when attempting to translate URLs into database format for equipment: '" + eqNode.getPath() + "'", e);
            CJProduct.logFault("Failed to open database when attempting to translate URLs into database format for equipment: '" + eqNode.getPath() + "'", e);
        }
        finally
        {
            // Closes the session whether or not an exception occurred; if opening failed, session
            // is still null and this is skipped.
            if (session != null)
                session.close();
        }
    }

    public static void fixupUrls(CoreHWDevice deviceNode)
    {
        if (null == deviceNode)
            return;

        // Each equipment is handled with its own session and commit; the argument false is passed
        // through unchanged.
        List<CoreEquipmentNode> eqNodes = deviceNode.getEquipment(false);

        for (CoreEquipmentNode eq : eqNodes)
        {
            fixupUrls(eq);
        }
    }

    public static void fixupUrls(List<CoreHWDevice> deviceNodes)
    {
        if (null == deviceNodes)
            return;

        for (CoreHWDevice deviceNode : deviceNodes)
        {
            fixupUrls(deviceNode);
        }
    }
}
