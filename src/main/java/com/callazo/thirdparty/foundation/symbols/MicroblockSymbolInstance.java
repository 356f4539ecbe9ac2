/*
 * Maps a list of BACnet object types to one microblock definition, and places or re-addresses
 * microblocks of that definition in a control program. addToControlProgram finds or creates the
 * microblock by reference name, builds a properties editor, then writes description, display name,
 * object instance, device alias and, when enabled, network address from the discovered object.
 * setAddress reruns only the address-writing steps on an existing microblock and records its edits
 * in a compound memento. It renames that microblock only while its name still equals the
 * definition default. The two constructor flags decide whether the object instance and the network
 * address are written at all.
 */
package com.callazo.thirdparty.foundation.symbols;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.BACnetObjectType;
import com.callazo.logicbuilder.foundation.CollisionDetection;
import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.services.AddMicroblockEditor;
import com.callazo.logicbuilder.foundation.services.DeleteService;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.thirdparty.foundation.DiscoveredObject;
import com.callazo.thirdparty.foundation.GeneratorObjectInfo;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.List;

public class MicroblockSymbolInstance implements MicroblockSymbol {
    private MicroblockDefinition microblockDefinition;
    /**
     * When false, setAddressMicroblockProperties skips the network address entirely, even if the
     * definition has an address path.
     */
    private boolean hasBacnetAddressField;
    /**
     * When false, setObjectInstance returns at once, without checking OBJECT_ID paths or reporting
     * an error.
     */
    private boolean hasObjectInstanceField;
    private List<BACnetObjectType> objectTypes;

    public MicroblockSymbolInstance(MicroblockDefinition microblockDefinition, List<BACnetObjectType> objectTypes,  boolean hasBacnetAddressField, boolean hasObjectInstanceField) {
        this.microblockDefinition = microblockDefinition;
        // Read-only view: callers of getObjectTypes can't add or remove types, though the view
        // still reflects changes made through the list passed in. SymbolLord uses the first
        // element as this symbol's default key.
        this.objectTypes = Collections.unmodifiableList(objectTypes);
        this.hasBacnetAddressField = hasBacnetAddressField;
        this.hasObjectInstanceField = hasObjectInstanceField;
    }


    public List<BACnetObjectType> getObjectTypes() {
        return objectTypes;
    }

    public String getDisplayName(LanguageInfo languageInfo) {
        // Resolves the definition's display-name resource key through languageInfo, so the text
        // follows the caller's language.
        return languageInfo.getText(microblockDefinition.getDisplayNameResourceKey());
    }

    public String getMicroblockDefinitionName() {
        return microblockDefinition.getDefinitionName();
    }

    public MicroblockDefinition getMicroblockDefinition() {
        return microblockDefinition;
    }

    public String toString() {
        return objectTypes.toString() +" -> " +microblockDefinition.getDefinitionName();
    }

    /**
     * Placement sequence: reuse or create the microblock, stamp the reference name, then write
     * basic and address properties through one properties editor backed by undoList. On failure
     * the error is reported and an empty Rectangle (0,0 with zero size) is returned, so callers
     * get a non-null result either way.
     */
    public Rectangle addToControlProgram(GeneratorObjectInfo generatorObjectInfo, DiscoveredObject discoveredObject, Foundation foundation, ControlProgram controlProgram, UndoList undoList, int xPosition, int yPosition, DisplayedFieldEditorInfo displayedFieldEditorInfo, Foundation.ApplicationContext applicationContext, AddSymbolInteraction addSymbolInteraction) {
        Microblock microblock = createOrChangeMicroblock(generatorObjectInfo, foundation, controlProgram, xPosition, yPosition, displayedFieldEditorInfo, applicationContext);
        if (microblock == null) {
            addSymbolInteraction.reportError("Failed to add microblock " +generatorObjectInfo.getReferenceName());
            return new Rectangle();
        }
        // Set before the property writes so that error messages from setObjectInstance, which read
        // getReferenceName, name the right microblock; it also lets a later call with the same
        // reference name find and reuse this microblock.
        microblock.setReferenceName(generatorObjectInfo.getReferenceName());
        // Property edits go to the passed undoList, not to the control program's undo lord that
        // the add editor uses.
        PropertyDisplayedFieldEditor propertiesEditor = createPropertiesEditor(microblock, controlProgram.getLogicBlock(), controlProgram, undoList, foundation, displayedFieldEditorInfo);
        setBasicMicroblockProperties(generatorObjectInfo, discoveredObject, addSymbolInteraction, microblock, propertiesEditor);
        setAddressMicroblockProperties(discoveredObject, addSymbolInteraction, microblock, propertiesEditor);
        return microblock.getBounds();
   }

    /**
     * Looks up an existing microblock by the generator's reference name. If it has the same
     * definition (identity comparison), it is returned unchanged and keeps its position and
     * properties. If its definition differs, it is deleted and the new microblock is proposed at
     * the old one's top-left corner. If none exists, the caller's coordinates are proposed.
     * Returns null only when the definition yields no add editor.
     */
    private Microblock createOrChangeMicroblock(GeneratorObjectInfo generatorObjectInfo, Foundation foundation, ControlProgram controlProgram, int xPosition, int yPosition, DisplayedFieldEditorInfo displayedFieldEditorInfo, Foundation.ApplicationContext applicationContext) {
        int proposedXPosition = xPosition; // where we want to try to put the microblock
        int proposedYPosition = yPosition;
        Microblock microblock = controlProgram.getLogicBlock().getMicroblock(generatorObjectInfo.getReferenceName());
        if (microblock != null) { // already there
            if (microblock.getDefinition() == microblockDefinition) {
                return microblock;
            }
            // replace microblock
            proposedXPosition = microblock.getBounds().x;
            proposedYPosition = microblock.getBounds().y;
            DeleteService msDeleteService = foundation.getServiceDirector().getService(DeleteService.class);
            msDeleteService.delete(controlProgram, controlProgram.getLogicBlock(), microblock, displayedFieldEditorInfo);
        }

        // add the microblock
        AddMicroblockEditor addEditor = (AddMicroblockEditor)microblockDefinition.createAddEditor(
                foundation.getServiceDirector(),
                false,
                controlProgram.getUndoLord(),
                controlProgram.getLogicBlock(),
                displayedFieldEditorInfo,
                controlProgram,
                controlProgram.getValueSetLord().getDefaultValueSetIdentifier(),
                controlProgram.getResourceDirector(),
                controlProgram.getGraphicInfo(),
                applicationContext,
                controlProgram,
                controlProgram
        );
        // A definition whose createAddEditor returns null cannot be placed; returning null makes
        // addToControlProgram report the failure.
        if (addEditor == null) {
            return null;
        }
        // The proposed point is the replaced microblock's corner when one existed; otherwise it is
        // the caller's coordinates.
        Point wayPoint = new Point(proposedXPosition ,proposedYPosition);
        CollisionDetection.CollisionResults collisionResults = addEditor.setWayPoint(wayPoint);
        // A non-null collision result sends the point back to the caller's xPosition, yPosition.
        // For example, with an old block at (40, 80), a request for (200, 300) and a collision at
        // (40, 80), the microblock is added at (200, 300). Without a replacement, the two points
        // are equal and this changes nothing.
        if (collisionResults != null) {
            wayPoint.setLocation(xPosition, yPosition);
        }
        return addEditor.addMicroblockAtLocation(wayPoint);
    }

    /**
     * Runs only on the placement path, writing the description before the display name; setAddress
     * does not call it.
     */
    protected void setBasicMicroblockProperties(GeneratorObjectInfo generatorObjectInfo, DiscoveredObject discoveredObject, AddSymbolInteraction addSymbolInteraction, Microblock microblock, PropertyDisplayedFieldEditor propertiesEditor) {
        setDescription(propertiesEditor, microblock, discoveredObject, addSymbolInteraction);
        setDisplayName(propertiesEditor, microblock, generatorObjectInfo, discoveredObject, addSymbolInteraction);
    }

    /**
     * Shared by placement and setAddress. The order is object instance, then device alias, then
     * network address when hasBacnetAddressField is set. Each step skips or reports its own
     * failure, so later steps still run after an earlier one fails.
     */
    protected void setAddressMicroblockProperties(DiscoveredObject discoveredObject, AddSymbolInteraction addSymbolInteraction, Microblock microblock, PropertyDisplayedFieldEditor propertiesEditor) {
        setObjectInstance(propertiesEditor, microblock, discoveredObject, addSymbolInteraction);
        setDeviceAlias(propertiesEditor, microblock, discoveredObject, addSymbolInteraction);
        if (hasBacnetAddressField) {
            setNetworkAddress(propertiesEditor, microblock, discoveredObject, addSymbolInteraction);
        }
    }

    private static PropertyDisplayedFieldEditor createPropertiesEditor(
            Microblock microblock,
            LogicBlock logicBlock,
            ControlProgram controlProgram,
            UndoList undoList,
            Foundation foundation,
            DisplayedFieldEditorInfo displayedFieldEditorInfo) {
        // The editor comes from the microblock's own definition and targets the control program's
        // default value set; edits are recorded in the given undoList, which in setAddress is the
        // compound memento.
        PropertyDisplayedFieldEditor propertiesEditor = (PropertyDisplayedFieldEditor)microblock.getMicroblockDefinition().createDisplayedFieldEditor(
                displayedFieldEditorInfo,
                logicBlock.getLogicList(),
                microblock,
                undoList,
                foundation.getServiceDirector(),
                controlProgram.getValueSetLord().getDefaultValueSetIdentifier());
        return propertiesEditor;
    }


    private void setObjectInstance(PropertyDisplayedFieldEditor propertiesEditor, Microblock microblock, DiscoveredObject discoveredObject, AddSymbolInteraction addSymbolInteraction) {
        if (!hasObjectInstanceField) {
            return;
        }

        // Fetches every path registered under OBJECT_ID, not just one, so an ambiguous definition
        // can be detected.
        List<PathWithDisplayName> instance = microblock.getMicroblockDefinition().getWellKnownProperties().getAsList(WellKnownPropertyConstants.OBJECT_ID);
        // Exactly one path is required: zero paths, or two or more, report an error and leave the
        // instance unset.
        if (instance.isEmpty() || instance.size() > 1) {
            addSymbolInteraction.reportError("Failed to set object instance on microblock " + microblock.getReferenceName());
            return;
        }

        int objectInstance = discoveredObject.getInstanceNumber();
        Path path = instance.get(0);
        // Written as a decimal string; for example, instance 1001 becomes "1001".
        propertiesEditor.setPropertyValue(path, Integer.toString(objectInstance));
    }

    private void setDescription(PropertyDisplayedFieldEditor propertiesEditor, Microblock microblock, DiscoveredObject discoveredObject, AddSymbolInteraction addSymbolInteraction) {
        // Definitions without a DESCRIPTION well-known property get no description and no error.
        Path descPath = microblock.getMicroblockDefinition().getWellKnownProperties().get(WellKnownPropertyConstants.DESCRIPTION);
        if (descPath == null) {
            return;
        }

        String desc = discoveredObject.getDescription();
        // Worked example: a 250-character description keeps its first 197 characters plus "...",
        // exactly 200 in total; one of exactly 200 characters is left as is.
        if (desc.length() > 200) {
            // truncate to 200 characters including the trailing ellipsis
            desc = desc.substring(0, 197) + "...";
        }
        propertiesEditor.setPropertyValue(descPath, desc);
    }

    private void setDisplayName(PropertyDisplayedFieldEditor propertiesEditor, Microblock microblock,  GeneratorObjectInfo generatorObjectInfo, DiscoveredObject discoveredObject, AddSymbolInteraction addSymbolInteraction) {
        // Uses the generator's display name rather than the discovered object's, and overwrites
        // whatever value is present.
        Path nmPath = microblock.getMicroblockDefinition().getWellKnownProperties().get(WellKnownPropertyConstants.DISPLAY_NAME);
        if (nmPath == null) {
            return;
        }
        propertiesEditor.setPropertyValue(nmPath, generatorObjectInfo.getDisplayName());
    }

    /**
     * Used by setAddress: it renames only a microblock whose display name still equals the
     * definition's default. For example, with default "X" and current value "X", the name is
     * replaced; with current value "Boiler 1", it is left alone. With no default, the name is
     * never changed.
     */
    private void setDisplayNameIfDefault(PropertyDisplayedFieldEditor propertiesEditor, Microblock microblock, String name, DiscoveredObject discoveredObject, AddSymbolInteraction addSymbolInteraction) {
        Path nmPath = microblock.getMicroblockDefinition().getWellKnownProperties().get(WellKnownPropertyConstants.DISPLAY_NAME);
        if (nmPath == null) {
            return;
        }
        String defaultValue = microblock.getMicroblockDefinition().getDefaultValue(nmPath);
        if (defaultValue == null) {
            // no default so dont set
            return;
        }
        // Read in the editor's value set, so the comparison uses the same values the editor writes
        // to.
        String currentValue = microblock.getPropertyValue(nmPath, propertiesEditor.getValueSetIdentifier());
        if (defaultValue.equals(currentValue)) {
            propertiesEditor.setPropertyValue(nmPath, name);
        }
    }

    private void setNetworkAddress(PropertyDisplayedFieldEditor propertiesEditor, Microblock microblock, DiscoveredObject discoveredObject, AddSymbolInteraction addSymbolInteraction) {
        // "address" is tried first, and "primary/address" only if the definition has no "address"
        // path. At most one path is written; if neither exists, nothing is written and no error is
        // reported.
        if (setNetworkAddress("address", propertiesEditor, microblock, discoveredObject, addSymbolInteraction)) {
            return;
        }
        if (setNetworkAddress("primary/address", propertiesEditor, microblock, discoveredObject, addSymbolInteraction)) {
            return;
        }
    }

    private boolean setNetworkAddress(String addressGQL, PropertyDisplayedFieldEditor propertiesEditor, Microblock microblock, DiscoveredObject discoveredObject, AddSymbolInteraction addSymbolInteraction) {
        // A null path means the definition has no property at this GQL location.
        Path networkAddressPath = microblock.getMicroblockDefinition().getPathFromGQL(addressGQL);
        if (networkAddressPath == null) {
            return false;
        }

        String address = formatBacnetAddress(discoveredObject);
        propertiesEditor.setPropertyValue(networkAddressPath, address);
        return true;
    }

    private String formatBacnetAddress(DiscoveredObject discoveredObject)  {
        return "bacnet://" +discoveredObject.getDevice().getName() +"/" +discoveredObject.getName();
    }

    private void setDeviceAlias(PropertyDisplayedFieldEditor propertiesEditor, Microblock microblock, DiscoveredObject discoveredObject, AddSymbolInteraction addSymbolInteraction) {
        // Written only when the definition exposes a "device_alias" path; otherwise it is skipped
        // without an error.
        Path usePath = microblock.getMicroblockDefinition().getPathFromGQL("device_alias");
        if (usePath == null) {
            return ;
        }

        // The alias is the discovered device's id, not the device name that goes into the network
        // address.
        String alias = discoveredObject.getDevice().getId();
        propertiesEditor.setPropertyValue(usePath, alias);
    }


    public void setAddress(Microblock microblock, LogicBlock logicBlock, final DiscoveredObject discoveredObject, Foundation foundation, ControlProgram controlProgram, UndoList undoList, DisplayedFieldEditorInfo displayedFieldEditorInfo, AddSymbolInteraction addSymbolInteraction) {
        // Refuses microblocks of another definition; the comparison is by identity, so an equal
        // but distinct definition instance also throws.
        if (microblock.getDefinition() != microblockDefinition) {
            throw new RuntimeException("setAddress called for incorrect microblock. Called with " +microblock.getDefinitionName() +" on symbol for " +microblockDefinition +".");
        }
        // The address edits are recorded into this CompoundMemento, built on undoList with the
        // description "Set address info", instead of directly into undoList.
        CompoundMemento compoundMemento = new CompoundMemento(undoList, new CompoundMemento.Description() {
            public String getDescription(LanguageInfo languageInfo) {
                return "Set address info";
            }
        });
        PropertyDisplayedFieldEditor propertiesEditor = createPropertiesEditor(microblock, logicBlock, controlProgram, compoundMemento, foundation, displayedFieldEditorInfo);
        setAddressMicroblockProperties(discoveredObject, addSymbolInteraction, microblock, propertiesEditor);

        // when setting address we also change name but only if the user has not changed it from the
        // default
        setDisplayNameIfDefault(propertiesEditor, microblock, discoveredObject.getUsefulName(), discoveredObject, addSymbolInteraction);
    }


}
