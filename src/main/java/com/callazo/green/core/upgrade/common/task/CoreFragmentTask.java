/*
 * Replays the JDOM elements found under the task's fragment child as SAX events into a
 * CoreSaxHandler bound to the target node and its session. The fragment list is read once at
 * construction and the same elements are output again for each node the task executes on.
 */
package com.callazo.green.core.upgrade.common.task;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.AbstractTask;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.xml.CoreSaxHandler;

import java.util.HashMap;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.SAXOutputter;

public class CoreFragmentTask extends AbstractTask{
    private List fragmentElems;

    public CoreFragmentTask(Element sourceElem) {
        super(sourceElem);
        fragmentElems = sourceElem.getChild("fragment").getChildren();
        if (fragmentElems.isEmpty())
            throw new UpgradeFailedException("CoreFragmentTask requires at least one node fragment.");
    }

    public void execute(CoreNode node) {
        // A new handler with a fresh empty map is made for every node, so nothing carries over
        // from one node to the next.
        CoreSaxHandler handler = new CoreSaxHandler(CJProductDirectories.getBaseDir(), node.getSession(), node, new HashMap<>());

        SAXOutputter outputter = new SAXOutputter(handler.getContentHandler(), handler.getErrorHandler(), handler.getDTDHandler(), handler.getEntityResolver());
        try {
            // JDOM errors during output are turned into UpgradeFailedException.
            outputter.output(fragmentElems);
        } catch (JDOMException e) {
            throw new UpgradeFailedException("Error processing core fragment.", e);
        }
    }
}
