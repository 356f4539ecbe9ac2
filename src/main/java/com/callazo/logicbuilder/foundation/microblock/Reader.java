/*
 * Shared helpers that turn a comma-separated equipment classification list into allowed and
 * disallowed EquipmentClassification lists, where a leading ! marks an entry as disallowed.
 * splitEquipmentClassificationValues produces tokens in the shape that the two filters take.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class Reader {
    protected String[] splitEquipmentClassificationValues(String allowedEquipmentClassificationsText) {
        String[] values;
        // Null text yields an empty array. StringUtils.split drops empty tokens but does not trim,
        // so "X,,!Y" gives [X, !Y], while "X, !Y" gives [X,  !Y] and the second token, starting
        // with a space, is treated as an allowed entry.
        if(allowedEquipmentClassificationsText!=null) {
            // use apache commons StringUtils to split the comma delimited list in to a list of individual EquipmentClassification values
            values = StringUtils.split(allowedEquipmentClassificationsText,",");
        }
        else {
            values = new String[0];
        }
        return values;
    }

    protected List<EquipmentClassification> getAllowedEquipmentClassifications(String... values) {
        List<EquipmentClassification> allowed = new ArrayList<EquipmentClassification>();

        for(String s : values) {
            // ignore black listed !EquipmentClassification. values
            if(!StringUtils.isEmpty(s) && !s.startsWith("!")) {
                getEquipmentClassification(s, allowed);
            }
        }
        return allowed;
    }

    protected List<EquipmentClassification> getDisallowedEquipmentClassifications(String... values) {
        List<EquipmentClassification> disallowed = new ArrayList<EquipmentClassification>();

        for(String s : values) {
            // ignore white listed EquipmentClassification. values
            if(!StringUtils.isEmpty(s) && s.startsWith("!")) {
                // remove leading !
                getEquipmentClassification(s.substring(1), disallowed);
            }
        }
        return disallowed;
    }

    /**
     * Adds the classification matching s to the given list, which may be the allowed or the
     * disallowed one. Values with no match are dropped silently, and duplicates are kept.
     */
    protected  void getEquipmentClassification(String s, List<EquipmentClassification> allowed) {
        EquipmentClassification ec = EquipmentClassification.getEquipmentClassificationFromValue(s);
        if(ec !=null) {
            allowed.add(ec);
        }
    }
}
