/*
 * Specialises the TouchView device tree card for microblock properties. It supplies the path label
 * text and fills the property combo box from the stored values of the loaded path properties. It
 * also builds the EquipmentTouchTreeDeviceSelection whose path the base card shows and hands to
 * the session.
 */
package com.callazo.viewbuilder.touchview.userinterface.system;

import com.callazo.green.builder.common.BuilderUtilities;
import com.callazo.green.builder.foundation.system.EquipmentTouchTreeDeviceSelection;
import com.callazo.green.builder.foundation.system.TouchViewTreeDeviceSelection;
import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTreeNode;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.ArrayList;
import java.util.List;

public class EquipmentTouchDeviceTreeCard extends TouchViewDeviceTreeCard
{
    public EquipmentTouchDeviceTreeCard(SystemSession sessionInfo, LanguageInfo languageInfo)
    {
        super(sessionInfo, languageInfo);
    }

    protected void initPath(LanguageInfo languageInfo)
    {
        // Set before calling super.initPath. This method runs from the base-card constructor, and
        // setPathSelection later reads this text for the path label.
        microblockPathText = languageInfo.getText("editor.path-to-microblock-property");
        super.initPath(languageInfo);
    }

    protected List getPathPropertyComboBoxItems(LanguageInfo languageInfo)
    {
        List pathPropertyTypes = new ArrayList();
        // Only the stored value of each choice is listed, in load order.
        for (BuilderUtilities.ReferenceNameChoice rnc : BuilderUtilities.loadPathProperties(languageInfo))
        {
            pathPropertyTypes.add(rnc.getStoredValue());
        }
        return pathPropertyTypes;
    }

    protected TouchViewTreeDeviceSelection getTreeDeviceSelection(SystemTreeNode selectedNode, TouchViewDeviceTree selectedTree, String property)
    {
        return new EquipmentTouchTreeDeviceSelection(selectedNode, selectedTree, property);
    }
}
