package com.callazo.green.core.download.impl;

import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.api.DownloadAction;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;

import java.util.ArrayList;
import java.util.List;

/**
 * Download action for BACnet equipment.
 * This action is passed a device for download.  It iterates
 * the equipment on the device call the downloadAction on each equipment.
 * Then saves the model.
 */
public class MarkParNeedsWritingExpandDeviceDownloadAction extends DownloadAction
{
    DownloadAction download;

    public MarkParNeedsWritingExpandDeviceDownloadAction(final DownloadAction download){
        this.download = download;
    }    

    /**
     * Calls download action to download equipment and then save the model
     * @param node the node to act against
     * @return if any of the action performed
     * @throws IllegalNetworkTaskException if the wrapped action fails
     */
    @Override
    public boolean performAction(final CoreNode node) throws IllegalNetworkTaskException{

        boolean retState = false;

        // A node that is neither a device nor equipment leaves the list empty, so the action
        // returns false and nothing is committed.
        List<CoreEquipmentNode> equips = new ArrayList<>();

        if (node instanceof CoreHWDevice){
            // Expands the device to its equipment; the device itself is never passed to the
            // wrapped action.
            equips = ((CoreHWDevice)node).getEquipment(true);
        }else if(node instanceof CoreEquipmentNode){
            equips.add((CoreEquipmentNode)node);
        }

        if(performActionOnEquipment(equips)){
            retState = true;
        }

        if (retState) {
            // The commit runs once per node, and only if at least one piece of equipment was acted
            // on, so the flags set below are saved.
            node.getSession().commit();
        }
        return retState;
    }

    @Override
    public void completedActions() throws IllegalNetworkTaskException{
        download.completedActions();
    }

    /**
     * call download action and on each BAC equipment mark parNeedsWriting
     * @param equips equipment to action
     * @return if any action performed
     */
    private boolean performActionOnEquipment(final List<CoreEquipmentNode> equips) throws IllegalNetworkTaskException {
        boolean retState = false;

        for(CoreEquipmentNode equ: equips){
            // Every piece of equipment is tried, even after one fails; the result is true if any
            // one succeeded.
            if(download.performAction(equ)){
                if(equ instanceof CoreBACnetEquipmentNode){
                    equ.setParNeedsWriting(true);
                }
                retState = true;
            }
        }

        return retState;

    }

}
