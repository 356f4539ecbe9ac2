/*
 * Navigation link properties editor shown under the title "Hierarchical System" instead of
 * "Navigation Link", with the inherited fields, tabs and error label unchanged.
 */
package com.callazo.green.config.ui.properties.editors.hierarchical;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.config.foundation.properties.editors.hierarchical.NavigationLinkPropertiesEditor;

public class HierarchicalServerPropertiesSwingEditor extends NavigationLinkPropertiesSwingEditor
{
    public HierarchicalServerPropertiesSwingEditor(NavigationLinkPropertiesEditor editor, InternationalizationLord internationalizationLord)
    {
        super(editor, "Hierarchical System", internationalizationLord);
    }
}
