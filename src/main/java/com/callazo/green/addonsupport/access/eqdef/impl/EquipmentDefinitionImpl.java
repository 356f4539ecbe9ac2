/*
 * Wraps the core node of one equipment definition and exposes its reference name, a file built
 * from that name, and the equipment instances attached to it. Every read of the node goes through
 * node(), which swaps the stored node for its counterpart in the context's current read session,
 * so each call needs an active read or write action. getAttachedInstances turns each instance node
 * into a location in a fresh GeoTree and asks the aspect registry for an AttachedEquipment aspect.
 */
package com.callazo.green.addonsupport.access.eqdef.impl;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.aspect.AttachedEquipment;
import com.callazo.green.addonsupport.access.eqdef.EquipmentDefinition;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.GeoTree;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.addonsupport.access.impl.LocationDefinition;
import com.callazo.green.addonsupport.access.impl.aspect.registry.RegistrySingleton;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.ui.CJFileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An implementation of an {@link EquipmentDefinition}
 *
 */
public class EquipmentDefinitionImpl implements EquipmentDefinition {

    @NotNull
    private Context context;

    /**
     * Reassigned by node() whenever the context's read session differs from the session this node
     * belongs to.
     */
    @NotNull
    private CoreNode node;

    public EquipmentDefinitionImpl(@NotNull Context context, @NotNull CoreNode node) {
        this.context = context;
        this.node = node;
    }

    @NotNull
    public List<AttachedEquipment> getAttachedInstances() {
        List<CoreEquipmentNode> instances = CoreEquipmentNode.getEquipmentInstances(node());

        // The capacity counts every instance, but the list can end up shorter because failing
        // instances are skipped.
        List<AttachedEquipment> results = new ArrayList<AttachedEquipment>(instances.size());

        for (CoreEquipmentNode equipmentNode : instances) {
            // An instance is left out when its location cannot be resolved, when a
            // NullPointerException is thrown, or when the registry returns null, so the result may
            // be empty even when instances exist.
            try {
                GeoTree geoTree = new GeoTree(context);
                Location location = LocationDefinition.toLocation(context, geoTree, equipmentNode, LocationDefinition.equipmentType);
                AttachedEquipment aspect = RegistrySingleton.getAspectRegistry().makeAspect(AttachedEquipment.class, context, (LocationBase)location);
                if (aspect != null)
                    results.add(aspect);
            } catch (UnresolvableException ignored) {
            } catch (NullPointerException ignored) {
            }
        }
        return results;
    }

    @NotNull
    public File getFile() {
        // The file is derived only from the reference name, through the helper's program file
        // creator.
        return new CJFileHelper.Program().createFileFromString(getName());
    }

    @NotNull
    public String getName() {
        return node().getReferenceName();
    }

    @NotNull
    private CoreNode node() {
        // ensureReadAndConvert throws IllegalStateException when no healthy session is active.
        // Storing the converted node lets later calls in the same session return it unchanged.
        node = context.ensureReadAndConvert(node);
        return node;
    }
}
