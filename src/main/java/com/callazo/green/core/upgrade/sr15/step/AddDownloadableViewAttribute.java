/*
 * Upgrade step that marks the view file nodes of every equipment instance with a DOWNLOADABLE
 * attribute: "true" for equipment whose classification is in a fixed open list, and "false"
 * otherwise. execute walks all instances in one data session, asks getEquipmentViewFileNodes for
 * each one's view files and isCarrierOpen for the value, commits in batches, and wraps any
 * CJException in UpgradeFailedException.
 */
package com.callazo.green.core.upgrade.sr15.step;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.EquipmentClassification;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeContext;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AddDownloadableViewAttribute implements Step
{
	/**
	 * Classifications treated as open; isCarrierOpen matches against each entry by compareTo.
	 */
	private final EquipmentClassification openClassifications[] =
		{
	            EquipmentClassification.EQUIPMENT_CLASSIFICATION_VVT_OPEN,
	            EquipmentClassification.EQUIPMENT_CLASSIFICATION_VVT_BYPASS_OPEN,
	            EquipmentClassification.EQUIPMENT_CLASSIFICATION_IVU_OPEN_ROUTER,
	            EquipmentClassification.EQUIPMENT_CLASSIFICATION_RTU_M_OPEN,
	            EquipmentClassification.EQUIPMENT_CLASSIFICATION_UNIVERSAL_CONTROLLER_OPEN,                      
	            EquipmentClassification.EQUIPMENT_CLASSIFICATION_WATER_SOURCE_HEAT_PUMP_OPEN,                    
	            EquipmentClassification.EQUIPMENT_CLASSIFICATION_VAV_1BO,                
	            EquipmentClassification.EQUIPMENT_CLASSIFICATION_VAV_3BO,                
	            EquipmentClassification.EQUIPMENT_CLASSIFICATION_FAN_CONTROL_OPEN,                   
	            EquipmentClassification.EQUIPMENT_CLASSIFICATION_UNIT_VENT_OPEN,           
	            EquipmentClassification.EQUIPMENT_CLASSIFICATION_LINK_CONTROLLER
		};

    public void execute()
    {
        UpgradeContext uCtx = UpgradeUtility.getUpgradeContext();
        uCtx.getReporter().reportMessage("Adding 'downloadable' attribute to equipment view files");

        CoreEquipmentNode eqNode = null;
        CoreNode fileNode = null;
        CoreDataSession session = null;
        try
        {
            // One session serves the whole walk, and the finally block closes it on every exit,
            // including cancellation and failure.
            session = CoreDataSession.open(uCtx.getUserSession(), 1);
            List<CoreEquipmentNode> eqDefs = CoreEquipmentNode.getAllEquipmentInstances(session);
            int count = 0;
            Iterator it1 = eqDefs.listIterator();

            while (it1.hasNext())
            {
                // On cancellation the method returns before the final commit, so work done since
                // the last batch commit is not committed here.
                if (uCtx.upgradeCancelRequested()) return;

                eqNode = (CoreEquipmentNode) it1.next();

                // Computed once per equipment and applied to all of its view files.
                String alwaysDownloadViews = isCarrierOpen(eqNode)? "true" : "false";

                List<CoreNode> fileNodes = getEquipmentViewFileNodes(eqNode);

                Iterator it2 = fileNodes.listIterator();
                while (it2.hasNext())
                {
                    fileNode = (CoreNode) it2.next();
                    fileNode.setAttribute(CoreNode.DOWNLOADABLE, alwaysDownloadViews);
                }

                // The counter is compared before it is incremented, so the first commit happens
                // after 101 equipment and then after every further 101.
                uCtx.getReporter().reportProgress();

                // commit periodically in batches of equipment
                if (count++ == 100) { count = 0; session.commit(); }
            }

            // Waits on the upgrade context's executor before the last commit, which picks up the
            // final partial batch.
            uCtx.executorWait();
            session.commit();

        }
        catch (CJException e)
        {
            // eqNode and fileNode hold the last items reached, and either may still be null if the
            // failure came before them.
            throw new UpgradeFailedException("Error adding downloadable attribute to view file node of equipment: " +
                                             eqNode + " View file node: " + fileNode, e);
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    /**
     * Returns the type 47 children of the ~actions child whose PROCESS_TYPE is "view"; the list is
     * empty when ~actions or such children are absent.
     */
    private List<CoreNode> getEquipmentViewFileNodes(CoreEquipmentNode node) throws CoreNotFoundException
    {

        List<CoreNode> fileNodes = new ArrayList<CoreNode>();

        if (node.hasChild("~actions"))
        {
            CoreNode actionsNode = node.getChild("~actions");
            if (actionsNode.hasChildrenOfType((short) 47))
            {
                List<CoreNode> nodes = actionsNode.getChildrenByType((short) 47);
                Iterator it = nodes.listIterator();
                while (it.hasNext())
                {
                    CoreNode fileNode = (CoreNode)it.next();
                    if (fileNode.hasAttribute(CoreNode.PROCESS_TYPE) && fileNode.getAttribute(CoreNode.PROCESS_TYPE).equals("view"))
                    {
                        fileNodes.add(fileNode);
                    }
                }
            }
        }

        return fileNodes;
    }

    /**
     * Reads the classification with false as the argument and returns true on the first entry of
     * openClassifications that compares equal.
     */
    private boolean isCarrierOpen(CoreEquipmentNode node) throws CJException
    {
    	EquipmentClassification classification = node.getEquipmentClassification(false);
    	for (int i=0; i<openClassifications.length; i++)
    	{
    		if (classification.compareTo(openClassifications[i]) == 0)
    			return true;
    	}
        
        return false;
    }
}
