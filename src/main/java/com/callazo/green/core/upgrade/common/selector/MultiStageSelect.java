package com.callazo.green.core.upgrade.common.selector;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.ProcessorFactory;
import com.callazo.green.core.upgrade.Selector;
import com.callazo.green.core.upgrade.SelectorList;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Allow selection of a set of children, and then a further selection among those children.
 * Can have as many stages as you wish.
 */
public class MultiStageSelect implements Selector
{
    /**
     * Stages run in order, and each stage's output becomes the next stage's input.
     */
    private List stageSelectors = new ArrayList();  // List<SelectorList>

    public MultiStageSelect(Element sourceElem)
    {
        // Stage elements must be numbered stage1, stage2, … with no gaps; scanning stops at the
        // first missing number, so stage1, stage2, stage4 reads only two stages.
        int i=1;
        while (true)
        {
            Element stageElem = sourceElem.getChild("stage" + i);
            if (stageElem == null)
                break;
            SelectorList selectors = ProcessorFactory.createSelectorList(stageElem);
            if (selectors.isEmpty())
                throw new UpgradeFailedException("Empty stage is not allowed");
            stageSelectors.add(selectors);
            i++;
        }
        // A single stage would be the same as a plain selector, so at least two are required.
        if (stageSelectors.size() < 2)
            throw new UpgradeFailedException("MultiStageSelect requires at least 2 stages.");
    }

    /**
     * Given a core node will exercise all of the stages specified in the xml to ultimately return a list of the nodes produced
     * @param node core node to test with the stages in the XML
     * @return list of nodes produced, empty if there are no nodes that satisfied all stages from the given core node
     */
    @Override
    public List selectNodes(CoreNode node)
    {
        // The starting node is the only input to the first stage.
        List inputList = Collections.singletonList(node);
        Iterator iterator = stageSelectors.iterator();
        while (iterator.hasNext())
        {
            SelectorList curStage = (SelectorList) iterator.next();
            // Once a stage returns an empty list, every later stage has no input and the result is
            // empty.
            inputList = processStage(curStage, inputList);
        }
        return inputList;
    }

    /**
     * Used by selectNodes to evaluate a stage, selecting the output of that stage from each input node, removing duplicates.
     * @param curStage current stage to select the children from
     * @param inputList input list of core nodes from the previous stage
     * @return return list of outputs from this stage
     */
    private List processStage(SelectorList curStage, List inputList)
    {
        List stageOutput = new ArrayList();
        Iterator nodeIter = inputList.iterator();
        while (nodeIter.hasNext())
        {
            CoreNode parent = (CoreNode) nodeIter.next();
            Iterator selectionIter = curStage.selectNodes(parent).iterator();
            while (selectionIter.hasNext())
            {
                CoreNode coreNode = (CoreNode) selectionIter.next();
                // A node reached from several parents is kept once, in first-seen order;
                // contains() is a linear scan, so large stages cost quadratic time.
                if (!stageOutput.contains(coreNode))
                    stageOutput.add(coreNode);
            }
        }
        return stageOutput;
    }
}
