/*
 * Holds the ordered, process-wide list of definition fixups and hands out the ones that apply to a
 * given server revision. Fixups can be added later, at most one per exact class, either at the end
 * or ahead of a named fixup. The list order is the order returned to callers.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.util.CollectionAssistant;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class EquipmentDefinitionFixupFactory {
    private static final List<EquipmentDefinitionFixup> fixups = CollectionAssistant.list(
        new VerifyEquipmentDefinition(),
        new ResortDefinition(),
        new CMnetLogicPages(),
        new MakeEquipmentPages(),
        new DeviceIdPostHandlers(),
        new CMnetMomentary(),
        new CMnetParstampFlags(),
        new CMnetDriverAlerts(),
        new CMnetEquipmentAlerts(),
        new ExtractCMnetFB(),
        new EventParameters(),
        new BuildObjectNodesList(),
        new ModeledBinaryStateTextFixup(),
        new CategoriesAndTemplates(),
        new BuildSchedulableNodesList(),
        new FixOldDriverActionSets(),
        new CMnetEquipmentColorDefinition(),
        new ModeledProgramFixup(),
        new CMnetPointNames(),
        new CMnetAlarmTemplate(),
        new CpMetricSetting(),
        new CpAltIcon(),
        new InstanceOfProperty(),
        new MixedEquipmentMarkFixup(),
        new AddTildeDbTrends(),
        new ModeledEquipmentFixup(),
        new MarkColorTrends(),
        new FixNotificationClassDefaults(),
        new AddSyncParStampToDriver(),
        new SetAccessType(),
        new CentralValueAlarmFixup(),
        new MicroblockPgIds()
    );

    private EquipmentDefinitionFixupFactory() {
    }

    /**
     * Matching is on exact class, so a subclass of a listed fixup still counts as new.
     */
    private static boolean fixedAlreadyAdded(final EquipmentDefinitionFixup testFixup) {
        for (EquipmentDefinitionFixup fixup : fixups) {
            if (fixup.getClass().equals(testFixup.getClass()))
                return true;
        }
        return false;
    }

    public static void addFixup(final EquipmentDefinitionFixup fixup) {
        if (!fixedAlreadyAdded(fixup))
            fixups.add(fixup);
    }

    /**
     * A fixup whose class is already listed is ignored, even if the requested position differs.
     */
    public static void addFixupBefore(EquipmentDefinitionFixup fixup, Class<? extends EquipmentDefinitionFixup> beforeFixup) {
        if (fixedAlreadyAdded(fixup))
            return;

        ListIterator<EquipmentDefinitionFixup> iterator = fixups.listIterator();
        EquipmentDefinitionFixup next;
        while (iterator.hasNext()) {
            next = iterator.next();
            if (next.getClass().equals(beforeFixup)) {
                // next() has already passed the match; stepping back puts the cursor before it, so
                // add() inserts ahead of the match. If the named class is not listed, the fixup is
                // appended instead.
                iterator.previous();    // move back one
                iterator.add(fixup);
                return;
            }
        }
        fixups.add(fixup);
    }

    public static List<EquipmentDefinitionFixup> collectFixupsForServerRevision(int serverRevision) {
        List<EquipmentDefinitionFixup> results = new ArrayList<EquipmentDefinitionFixup>();
        // For example, revision 8 includes CMnetPointNames, which needs 8, but not
        // CpMetricSetting, which needs 9.
        for (EquipmentDefinitionFixup fixup: fixups) {
            if (fixup.isValid(serverRevision))
                results.add(fixup);
        }
        return results;
    }
}
