/*
 * Adds default polling-direction settings to LonWorks SNVT microblocks in a source document's XML.
 * Under the "meta-microblocks" element, each microblock with definition "m$lon_snvt" gets a
 * property for direction_poll0 with value "false" and one for direction_poll1 with value "true" in
 * its value-set, but only when that value-set has no property with the same target path yet.
 * Existing values are never overwritten, so running it twice adds nothing.
 */
package com.callazo.logicbuilder.foundation.fixers.sourcefixer;

import com.callazo.green.common.foundation.JDomUtility;

import java.util.List;

import org.jdom.Element;

public class LonWorksDirectionFixer implements SourceFixer {
    private final static LonWorksDirectionFixer SINGLETON = new LonWorksDirectionFixer();

    private final static String TARGET_PATH_POLL_0 =
            "DIR[@reference-name='core']/BLKD[@reference-name='m$lon_snvt']/DIR[@reference-name='data']/PGRP[@reference-name='structure']/DIR[@reference-name='lon_snvt']/DIR[@reference-name='context_body']/DIR[@reference-name='sltanvpars']/BOOLSET[@reference-name='user_config']/BIT[@reference-name='direction_poll0']";
    private final static String TARGET_PATH_POLL_1 =
            "DIR[@reference-name='core']/BLKD[@reference-name='m$lon_snvt']/DIR[@reference-name='data']/PGRP[@reference-name='structure']/DIR[@reference-name='lon_snvt']/DIR[@reference-name='context_body']/DIR[@reference-name='sltanvpars']/BOOLSET[@reference-name='user_config']/BIT[@reference-name='direction_poll1']";

    public static LonWorksDirectionFixer create() {
        return SINGLETON;
    }

    @Override
    public String id() {
        return "LonWorksDirectionFixer";
    }

    @Override
    public void fix(Element sourceRoot) {
        Element metaMicroblocksElement = JDomUtility.getChild(sourceRoot, "reference-name", "meta-microblocks");
        // No meta-microblocks element, or one with no children, means there is nothing to fix.
        if (metaMicroblocksElement == null || metaMicroblocksElement.getChildren().isEmpty()) {
            return;
        }

        List<Element> snvtList = JDomUtility.getChildren(metaMicroblocksElement, "definition", "m$lon_snvt");
        for (Element microblockElement : snvtList) {
            // Properties are matched and added by their target-path attribute inside this
            // value-set element.
            Element valueSetElement = microblockElement.getChild("value-set");

            Element directionPropertyElement = JDomUtility.getChild(valueSetElement, "target-path", TARGET_PATH_POLL_0);
            // Only a missing property is created; a present one keeps whatever value it already
            // has.
            if (directionPropertyElement == null) {
                Element propertyElement = JDomUtility.addElement(valueSetElement, "property", "target-path", TARGET_PATH_POLL_0);
                propertyElement.setAttribute("target-attribute", "value");
                propertyElement.setAttribute("value", "false");
            }

            directionPropertyElement = JDomUtility.getChild(valueSetElement, "target-path", TARGET_PATH_POLL_1);
            if (directionPropertyElement == null) {
                // poll1 defaults to "true" while poll0 above defaults to "false".
                Element propertyElement = JDomUtility.addElement(valueSetElement, "property", "target-path", TARGET_PATH_POLL_1);
                propertyElement.setAttribute("target-attribute", "value");
                propertyElement.setAttribute("value", "true");
            }
        }
    }
}
