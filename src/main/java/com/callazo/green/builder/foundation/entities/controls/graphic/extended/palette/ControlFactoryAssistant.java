/*
 * Builds the list of control classes shown in one view type's palette. getOrderedControlClasses
 * fills an item collection with the hard-coded classes, chained in list order, then adds extension
 * controls that place themselves, and reads back the arranged order. getAllUnorderedControlClasses
 * just joins both sources. Failures from the extension side are printed and absorbed rather than
 * thrown.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.palette;

import com.callazo.green.builder.common.arrangement.ItemCollection;
import com.callazo.green.builder.common.arrangement.ItemCollectionFactory;
import com.callazo.green.builder.common.arrangement.ItemLocator;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionProvidedControlFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.ControlDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.PaletteLocation;
import com.callazo.green.builder.foundation.view.ViewType;
import com.callazo.viewbuilder.extension.ViewBuilderExtensionLord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ControlFactoryAssistant {
    private ViewBuilderExtensionLord viewBuilderExtensionLord;
    private ExtensionProvidedControlFactory extensionProvidedControlFactory;
    private ItemCollectionFactory<ControlPaletteItem> itemCollectionFactory;
    private List<Class> hardCodedControlClasses;
    private ViewType viewType;

    public ControlFactoryAssistant(ViewBuilderExtensionLord viewBuilderExtensionLord, ExtensionProvidedControlFactory extensionProvidedControlFactory, ItemCollectionFactory<ControlPaletteItem> itemCollectionFactory, List<Class> hardCodedControlClasses, ViewType viewType) {
        this.viewBuilderExtensionLord = viewBuilderExtensionLord;
        this.extensionProvidedControlFactory = extensionProvidedControlFactory;
        this.itemCollectionFactory = itemCollectionFactory;
        this.hardCodedControlClasses = hardCodedControlClasses;
        this.viewType = viewType;
    }

    /**
     * Any exception while building or arranging, including one from an extension's placement,
     * prints the stack trace and returns an empty list, so the built-ins are dropped as well.
     */
    public List<Class> getOrderedControlClasses() {
        try {
            ItemCollection<ControlPaletteItem> collection = itemCollectionFactory.create();
            // Built-ins go in first, so their groups already exist when each extension definition
            // places its item.
            addOrderedBuiltInControls(collection);
            // Extension definitions are requested for the viewType held by this object.
            addOrderedExtensionControls(collection, viewBuilderExtensionLord.getControlDefinitions(viewType));
            return convertToOrderedClasses(collection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Collections.emptyList();
    }

    /**
     * Keeps only each item's control class, in the collection's arranged order; keys and titles
     * are dropped.
     */
    private List<Class> convertToOrderedClasses(ItemCollection<ControlPaletteItem> collection) {
        List<Class> orderedClasses = new ArrayList<Class>();
        for (ControlPaletteItem entry : collection.getArrangedItems()) {
            orderedClasses.add(entry.getControlClass());
        }
        return orderedClasses;
    }

    private void addOrderedExtensionControls(ItemCollection<ControlPaletteItem> collection, List<ControlDefinition> controlDefinitions) {
        for (ControlDefinition def : controlDefinitions) {
            // The key joins the extension name and the definition ID with a colon, e.g. "ext" and
            // "gauge" give "ext:gauge". The same ID from two extensions therefore gives two
            // distinct keys.
            String key = def.getExtensionName() + ":" + def.getDefinitionID();
            ControlPaletteItem item = new ControlPaletteItem(key, def.getTitle(), def.getControlIdentifierClass());
            ItemLocator itemLocator = collection.addItem(item);
            PaletteLocation paletteLocation = def.getPaletteLocation();
            // Placement needs the locator that addItem returns, so it must follow addItem; the
            // definition, not this class, decides where the item lands.
            paletteLocation.place(itemLocator);
        }
    }

    private void addOrderedBuiltInControls(ItemCollection<ControlPaletteItem> collection) {
        String lastEntry = null;
        // each built-in control gets its own group, chained after the previous built-in group
        for (Class controlClass : hardCodedControlClasses) {
            // Example: for [Alarm, Trend] the groups are builtInsAlarm and builtInsTrend. Alarm
            // sits after builtInsAlarm, Trend after builtInsTrend, and builtInsTrend after
            // builtInsAlarm.
            String groupName = "builtIns" + controlClass.getSimpleName();
            ItemLocator builtIns = collection.addGroup(groupName);
            ControlPaletteItem item = new ControlPaletteItem(controlClass);
            ItemLocator itemLocator = collection.addItem(item);
            itemLocator.after(groupName);
            // The first class has no earlier group, so its group gets no ordering constraint.
            if (lastEntry != null)
                builtIns.after(lastEntry);
            lastEntry = groupName;
        }
    }

    public Control getExtensionControlInstance(Class controlClass) {
        return extensionProvidedControlFactory.createControl(controlClass);
    }

    /**
     * The copy keeps appends out of the held list. If the extension query throws, only the
     * built-ins are returned, and duplicates across the two sources are kept.
     */
    public List<Class> getAllUnorderedControlClasses() {
        List<Class> controlClasses = new ArrayList<Class>(hardCodedControlClasses);
        try {
            controlClasses.addAll(viewBuilderExtensionLord.getControlClassesForViewType(viewType));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return controlClasses;
    }
}
