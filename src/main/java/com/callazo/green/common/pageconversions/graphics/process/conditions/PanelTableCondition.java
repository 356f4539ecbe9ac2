/*
 * Matches only a JDOM element whose extended name is "table", which TableUtilities sees as a panel
 * and whose middle panel cell holds an image child panel part; any other content fails.
 */
package com.callazo.green.common.pageconversions.graphics.process.conditions;

import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.tables.TableUtilities;

import org.jdom.Content;
import org.jdom.Element;

public class PanelTableCondition extends AbstractConversionCondition {
    public boolean isMet(Content sourceContent) {
        if (!(sourceContent instanceof Element)) {
            return false;
        } else {
            Element sourceElement = (Element) sourceContent;
            if (!"table".equals(InputElementUtilities.getExtendedElementName(sourceElement))) {
                return false;
            }
            TableUtilities util = new TableUtilities();
            boolean isPanel = util.isTablePanel(sourceElement);
            if (isPanel) {
                // The image check runs only for tables already found to be panels, so
                // getMiddlePanelCell is never asked for the middle cell of a non-panel table.
                isPanel = util.hasImageChildPanelPart(util.getMiddlePanelCell(sourceElement));
            }
            return isPanel;
        }
    }
}
