/*
 * Rule definition that matches equipment locations whose equipment definition name fits a pattern
 * held in the rule's EquipDef parameter. The parameter may list several comma-separated patterns,
 * any one of which is enough, and each pattern is checked with the shared common-pattern matcher.
 */
package com.callazo.green.semantics.rules;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.impl.EquipmentImpl;
import com.callazo.green.semantics.SemanticsUtility;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

public class EquipmentDefinitionNameMatchesRuleDefinition extends SemanticRuleDefinitionBase {

    static final String KEY_EQUIP_DEF_NAME = "EquipDef";
    private final static String SEPARATOR = ",";

    public EquipmentDefinitionNameMatchesRuleDefinition() {
        super("Equipment_Def_Matches", "Equipment_Def_Matches_desc", new HashSet<>(Collections.singletonList(KEY_EQUIP_DEF_NAME)));
    }

    @Override
    public boolean doesApply(@NotNull SemanticRule rule, @NotNull Location location) {
        // Only equipment locations qualify; this check has to come before the cast below, which
        // would fail on other location types.
        if (location.getType() != LocationType.Equipment) {
            return false;
        }
        String eqDefParameter = rule.getRuleParameters().getParameters().get(KEY_EQUIP_DEF_NAME);
        String equipmentDefinitonName = ((EquipmentImpl) location).getEquipmentDefinitionName();
        // A rule without the parameter, or equipment without a definition name, never matches.
        if ((eqDefParameter == null) || (equipmentDefinitonName == null)) {
            return false;
        }

        // With EquipDef set to A,B the name is tested against A and then B, stopping at the first
        // hit; a space after a comma stays part of the next pattern because split does not trim.
        if (eqDefParameter.contains(SEPARATOR)) {
            return Arrays.stream(eqDefParameter.split(SEPARATOR)).anyMatch(s -> doesDefMatch(s, equipmentDefinitonName));
        } else {
            return doesDefMatch(eqDefParameter, equipmentDefinitonName);
        }
    }

    private boolean doesDefMatch(String eqDefParameter, String equipmentDefinitonName) {
        return SemanticsUtility.doesMatchCommonPattern(eqDefParameter, equipmentDefinitonName);
    }
}
