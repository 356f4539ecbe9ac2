/*
 * Specialises the TouchView device tree card for BACnet properties. It supplies the path label
 * text, fills the property combo box from the stored values of the loaded BACnet path properties,
 * and builds the SystemTouchTreeDeviceSelection whose path the base card shows and stores in the
 * session.
 */
package com.callazo.viewbuilder.touchview.userinterface.system;

import com.callazo.green.builder.common.BuilderUtilities;
import com.callazo.green.builder.foundation.system.SystemTouchTreeDeviceSelection;
import com.callazo.green.builder.foundation.system.TouchViewTreeDeviceSelection;
import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTreeNode;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.ArrayList;
import java.util.List;

public class SystemTouchDeviceTreeCard extends TouchViewDeviceTreeCard
{
    public SystemTouchDeviceTreeCard(SystemSession sessionInfo, LanguageInfo languageInfo)
    {
        super(sessionInfo, languageInfo);
    }

    protected void initPath(LanguageInfo languageInfo)
    {
        // This runs through the base-card constructor, so the label text is already set when
        // setPathSelection first labels the path.
        microblockPathText = languageInfo.getText("editor.path-to-bacnet-property");
        super.initPath(languageInfo);
    }

    protected List getPathPropertyComboBoxItems(LanguageInfo languageInfo)
    {
        List pathPropertyTypes = new ArrayList();
        // Only each choice's stored value goes into the list, in load order; the first one becomes
        // the initial selection.
        for (BuilderUtilities.ReferenceNameChoice rnc : BuilderUtilities.loadBACnetPathProperties(languageInfo))
        {
            pathPropertyTypes.add(rnc.getStoredValue());
        }
        return pathPropertyTypes;
    }

    protected TouchViewTreeDeviceSelection getTreeDeviceSelection(SystemTreeNode selectedNode, TouchViewDeviceTree selectedTree, String property)
    {
        return new SystemTouchTreeDeviceSelection(selectedNode, selectedTree, property);
    }
}
