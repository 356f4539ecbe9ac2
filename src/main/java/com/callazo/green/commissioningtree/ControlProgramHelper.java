/*
 * Builds the control program (equipment definition) choices offered in a session and finds the
 * equipment that uses a given program. getAvailableControlPrograms merges the definition names
 * from CoreEquipmentNode.getAvailableDefinitions with the phantom entries under /defs/equipment.
 * Phantom entries are flagged and tagged BACnet, and the merged list is then sorted.
 * getCurrentDefinitionName reads a node's DEFINITION attribute. The two getControlProgramUsageList
 * overloads resolve a definition node and return its instances, or an empty list when nothing can
 * be resolved.
 */
package com.callazo.green.commissioningtree;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.ToStringWithNumbersComparator;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ControlProgramHelper {

    public enum EquipmentType {BACnet, CMnet, CCN, Unknown}

    /**
     * Returns the definition's display name, or its reference name when the display name is null
     * or empty. Returns null when the attribute is absent, when it resolves to null, or when the
     * lookup throws CoreNotFoundException, in which case the stack trace is printed.
     */
    public static String getCurrentDefinitionName(CoreNode definitionedNode) {
        try {
            if (!definitionedNode.hasAttribute(CoreNodeConstants.DEFINITION)) return null;
            CoreNode definitionCoreNode = definitionedNode.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
            if (definitionCoreNode == null) return null;
            String controlProgramName = definitionCoreNode.getDisplayName();
            if (controlProgramName == null || controlProgramName.equals("")) controlProgramName = definitionCoreNode.getReferenceName();
            return controlProgramName;
        } catch (CoreNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List<ControlProgramInfo> getAvailableControlPrograms(CoreDataSession session) {
        // The filter accepts every file, so no available definition is excluded.
        return getAvailableControlPrograms(session, new FileFilter() {
            public boolean accept(File pathname) {
                return true;
            }
        });

    }

    public static List<ControlProgramInfo> getAvailableControlPrograms(CoreDataSession session, FileFilter fileFilter) {
        List<ControlProgramInfo> controlProgramChoices = new ArrayList<ControlProgramInfo>();
        // This is a raw list; each element is cast to String in the loop below.
        List definitionNames = CoreEquipmentNode.getAvailableDefinitions(fileFilter);
        List phantomEquipment = getPhantomEquipment(session);
        for (Iterator iterator1 = definitionNames.iterator(); iterator1.hasNext(); ) {
            String definitionName = (String) iterator1.next();

            // Names that are also phantom are skipped here and added once, as phantom, by the
            // second loop. For example, definitions [A, B] and phantoms [B, C] give A as
            // non-phantom and B and C as phantom.
            if (!phantomEquipment.contains(definitionName)) {
                controlProgramChoices.add(new ControlProgramInfo(definitionName, false, EquipmentType.Unknown));
            }
        }
        for (Iterator iterator1 = phantomEquipment.iterator(); iterator1.hasNext(); ) {
            String definitionName = (String) iterator1.next();
            controlProgramChoices.add(new ControlProgramInfo(definitionName, true, EquipmentType.BACnet));

        }

        // toString returns definitionName, so the comparator sees only the names, with the system
        // locale rather than the operator's.
        Collections.sort(controlProgramChoices, new ToStringWithNumbersComparator(LanguageManager.getSystemLocale()));
        return controlProgramChoices;

    }

    /**
     * Mutable holder for one choice; the constructor is package-private, so only code in this
     * package creates instances.
     */
    public static class ControlProgramInfo {
        public String definitionName;
        public boolean isPhantom;
        public EquipmentType equipmentType;

        ControlProgramInfo(String definitionName, boolean phantom, EquipmentType e) {
            this.definitionName = definitionName;
            isPhantom = phantom;
            equipmentType = e;
        }

        public String toString() {
            return definitionName;
        }
    }

    /**
     * Collects, in child order, the reference names of direct children of /defs/equipment whose
     * isPhantom is true. Each child is cast to CoreEquipmentNode, so a child of any other class
     * raises ClassCastException.
     */
    public static List<String> getPhantomEquipment(CoreDataSession session) {
        CoreNode equipmentDefNode = session.getExpectedNode("/defs/equipment");

        List<String> resultingPhantomEquipment = new ArrayList<String>();

        List<CoreNode> definitions = equipmentDefNode.getChildren();
        for (CoreNode node : definitions) {
            CoreEquipmentNode eqNode = (CoreEquipmentNode) node;
            if (eqNode.isPhantom()) {
                resultingPhantomEquipment.add(eqNode.getReferenceName());
            }
        }
        return resultingPhantomEquipment;
    }

    /**
     * Returns the instances of the named child of the equipment definition base. A null name
     * yields an immutable empty list, and so does a CoreNotFoundException, which is logged with
     * code 1002.
     */
    public static List<CoreEquipmentNode> getControlProgramUsageList(CoreDataSession session, String controlProgram) {
        if (controlProgram != null) {
            try {
                CoreNode eqDefBase = EquipmentDefinitionBuilder.getEquipmentDefinitionBase(session);
                CoreNode eqDefNode = eqDefBase.getChild(controlProgram);
                return CoreEquipmentNode.getEquipmentInstances(eqDefNode);
            } catch (CoreNotFoundException e) {
                String msg = "Cannot find expected control program for \"" + controlProgram + "\"";
                session.logError(1002, msg);
            }
        }

        return Collections.emptyList();
    }

    public static List<CoreEquipmentNode> getControlProgramUsageList(CoreDataSession session, CoreEquipmentNode controlProgram) {
        if (controlProgram != null) {
            try {
                CoreNode eqDefNode;
                // Nodes in category 2105344 are resolved by their definition name under the
                // definition base; any other node is itself used as the definition.
                if (controlProgram.isInCategory(2105344)) {
                    CoreNode eqDefBase = EquipmentDefinitionBuilder.getEquipmentDefinitionBase(session);
                    eqDefNode = eqDefBase.getChild(controlProgram.getDefinitionName());
                } else {
                    eqDefNode = controlProgram;
                }
                return CoreEquipmentNode.getEquipmentInstances(eqDefNode);
            } catch (CoreNotFoundException e) {
                String msg = "Cannot find expected control program for \"" + controlProgram + "\"";
                session.logError(1002, msg);
            }
        }

        return Collections.emptyList();
    }
}
