/*
 * Applies the processors listed under the process child to each node, one after another in list
 * order. An optional onlyForProduct attribute holds comma-separated product family keys; if the
 * current family key is not among them, execute does nothing.
 */
package com.callazo.green.core.upgrade.common.task;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.AbstractTask;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.ProcessorFactory;
import com.callazo.green.core.upgrade.ProcessorList;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ProcessorTask extends AbstractTask {
    private boolean shouldExecute = true;
    private ProcessorList processors;

    public ProcessorTask(Element sourceElem) {
        super(sourceElem);
        // The processor list is checked before the product filter, so even a task that will be
        // skipped for this product must define at least one processor.
        processors = ProcessorFactory.createProcessorList(sourceElem.getChild("process"));
        if(processors.isEmpty())
            throw new UpgradeFailedException("ProcessorTask requires at least one processor.");
        
        String product = sourceElem.getAttributeValue("onlyForProduct");
        if (product != null) {
            // The split does not trim, so "a, b" yields "a" and " b", and a family key of "b" then
            // does not match.
            List<String> productKeys = Arrays.asList(product.split(","));
            if (!productKeys.contains(CJProduct.getFamilyKey())) {
                shouldExecute = false;
                return;
            }
        }
    }

    public void execute(CoreNode node) {
        if(!shouldExecute)
            return;
        // Every processor runs on the same node.
        Iterator it = processors.iterator();
        while (it.hasNext()) {
            Processor processor = (Processor) it.next();
            processor.execute(node);
        }
    }
}
