/*
 * Tracks the views attached to one equipment node and whether they match a master equipment's
 * views. On construction it collects the node's action set files that ViewFieldEditor accepts as
 * views. It then compares them with two master view lists, one for the original state and one for
 * the current state, and records a flag for each. A separate shouldSynchronize flag starts false
 * and changes only through its setter. toString reports all three flags.
 */
package com.callazo.green.config.foundation.services.graphics;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;

import java.util.ArrayList;
import java.util.List;

public class EquipmentViewInfo {
    private CoreNode node;
    private boolean shouldSynchronize = false;
    /**
     * This list is returned directly by getAttachedViews, so callers share it rather than
     * receiving a copy.
     */
    private List<ViewInfo> attachedViews = new ArrayList<ViewInfo>();
    private boolean originallyUsedSameViewsAsMasterEquipment = false;
    private boolean currentlyUsesSameViewsAsMasterEquipment = false;

    public EquipmentViewInfo(CoreNode node,
                             List<ViewInfo> masterEquipmentsOriginallyAttachedViews,
                             List<ViewInfo> masterEquipmentsCurrentlyAttachedViews)
    {
        this.node = node;
        // The views must be built before the synchronized state is worked out, because both
        // comparisons read attachedViews.
        buildAttachedViews();
        determineSynchronizedState(masterEquipmentsOriginallyAttachedViews, masterEquipmentsCurrentlyAttachedViews);
    }

    public CoreNode getCoreNode() {
        return node;
    }

    public String toString()
    {
        return  node.getPath() +   " originally in synch: " +originallyUsedSameViewsAsMasterEquipment +
               " currently in synch: " +  currentlyUsesSameViewsAsMasterEquipment +
                " should synchronize: " + shouldSynchronize;
    }

    public boolean shouldSynchronize() {
        return shouldSynchronize;
    }

    public void setShouldSynchronize(boolean shouldSynchronize) {
        this.shouldSynchronize = shouldSynchronize;
    }

    /**
     * Appends to attachedViews without clearing it first, so calling this again after construction
     * adds each view a second time.
     */
    public void buildAttachedViews()
    {
        ActionSetFileManager actionSetFileManager = new ActionSetFileManager(node);
        List<ActionSetFileInfo> attachedViewInfoList = actionSetFileManager.getFiles();
        for(ActionSetFileInfo actionFileInfo: attachedViewInfoList)
            if(ViewFieldEditor.isView(actionFileInfo))
            {
                ViewInfo viewInfo = new ViewInfo(actionFileInfo, actionSetFileManager);
                attachedViews.add(viewInfo);
            }


    }

    public List<ViewInfo> getAttachedViews() {
        return attachedViews;
    }

    private void determineSynchronizedState(List<ViewInfo> masterEquipmentsOriginallyAttachedViews, List<ViewInfo> masterEquipmentsCurrentlyAttachedViews)
    {
        currentlyUsesSameViewsAsMasterEquipment = isSynchronizedWith(masterEquipmentsCurrentlyAttachedViews);
        originallyUsedSameViewsAsMasterEquipment = isSynchronizedWith(masterEquipmentsOriginallyAttachedViews);
    }

    /**
     * Two lists match when they have the same size and every attached view has an equivalent
     * master view (same declarative fields and file) with the same downloaded state. For example,
     * two attached views against two master views, one of which differs only in downloaded state,
     * gives false. Matches are not exclusive: attached [A, A] against master [A, B] returns true,
     * because both As find the same master A.
     */
    private boolean isSynchronizedWith(List<ViewInfo> masterEquipmentsViews) {
        // Check if the same number of views
        if (attachedViews.size() != masterEquipmentsViews.size())
            return false;

        // Check that each view has an equivalent master view with the same download state
        for (final ViewInfo viewInfo : attachedViews) {
            ViewInfo masterViewInfo = getEquivalentViewInfo(viewInfo, masterEquipmentsViews);
            if (masterViewInfo == null)
                return false;
            if (viewInfo.isDownloaded() != masterViewInfo.isDownloaded())
                return false;
        }
        return true;
    }

    /**
     * Searches viewsToSearch with isEquivalent, which ignores downloaded state; isSynchronizedWith
     * treats a null result as no match.
     */
    private ViewInfo getEquivalentViewInfo(final ViewInfo viewInfo, List<ViewInfo> viewsToSearch)
    {
        ViewInfo otherViewInfo = ListUtil.find(viewsToSearch, new ListUtil.Criteria<ViewInfo>() {
            @Override
            public boolean matches(ViewInfo otherViewInfo) {
                return otherViewInfo.isEquivalent(viewInfo);
            }
        });
        return otherViewInfo;
    }

    public boolean wasOriginallySynchronizedWithMasterEquipment() {
        return originallyUsedSameViewsAsMasterEquipment;
    }

    public boolean isCurrentlySynchronizedWithMasterEquipment() {
        return currentlyUsesSameViewsAsMasterEquipment;
    }
}
