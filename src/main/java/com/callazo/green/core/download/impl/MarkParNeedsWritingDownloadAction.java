package com.callazo.green.core.download.impl;

import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.api.DownloadAction;
import com.callazo.green.core.download.api.IllegalNetworkTaskException;

/**
 ** Download action for BACnet equipment that marks the PAR as needing writing
 **/
public class MarkParNeedsWritingDownloadAction extends DownloadAction
{
    DownloadAction download;

    public MarkParNeedsWritingDownloadAction(final DownloadAction download){
        this.download = download;
    }

    /**
     * perform the download action and if action performed and node is BAC Equipment set PAR_NEEDS_WRITING
     * @param node the node to act against
     * @return if the action was performed
     * @throws IllegalNetworkTaskException if the wrapped action fails
     */
    @Override
    public boolean performAction(final CoreNode node) throws IllegalNetworkTaskException{
        if(download.performAction(node)){
            // The flag is set only when the wrapped action succeeded, and only on BACnet
            // equipment; the result is still true for other nodes.
            if(node instanceof CoreBACnetEquipmentNode){
                    node.setParNeedsWriting(true);
            }
            return true;
        }
        return false;
    }

    @Override
    public void completedActions() throws IllegalNetworkTaskException{
        download.completedActions();
    }


}
