/*
 * Decides whether a named schematic layer should be dropped for one piece of equipment by checking
 * the layer's selection mappings against the equipment's ICEs and engineering options.
 * shouldRemoveLayer removes a layer only when every mapping calls for removal, and a mapping calls
 * for removal as soon as one of its references does. Each reference is resolved first as an ICE,
 * then as an option, and otherwise treated as missing. The CSB flag changes how ICEs with options,
 * options and missing names are handled.
 */
package com.callazo.salamander.renderer.services.schematic;

import com.callazo.salamander.foundation.project.EngineeringOption;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.foundation.project.SalReference;
import com.callazo.salamander.foundation.project.SelectionMapping;
import com.callazo.salamander.foundation.project.SelectionMappingManager;

import java.util.Iterator;
import java.util.List;

public class LayerEvaluator
{
    private Equipment equipment;
    private boolean isCSB;
    public LayerEvaluator(Equipment equipment, boolean isCSB)
    {
        this.equipment = equipment;
        this.isCSB = isCSB;
    }

    /**
     * Returns false when no mapping list is found and keeps the layer if any mapping keeps it; an
     * empty mapping list returns true because the loop never runs.
     */
    public boolean shouldRemoveLayer(String layerName) throws Exception
    {
        List<SelectionMapping> selectionMappings = getSalMappings(layerName);
        if (selectionMappings != null)
        {
            for (SelectionMapping selectionMapping : selectionMappings)
            {
                List<SalReference> salReferences = selectionMapping.getSalReferences();
                if (!shouldRemoveLayerBasedOnSalReferences(salReferences))
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private boolean shouldRemoveLayerBasedOnSalReferences(List<SalReference> salReferences)
    {
        boolean shouldRemoveLayer = false;
        Iterator<SalReference> referenceIterator = salReferences.iterator();
        // Stops at the first reference that calls for removal; an empty reference list keeps the
        // layer.
        while (referenceIterator.hasNext() && !shouldRemoveLayer)
        {
            SalReference salReference = referenceIterator.next();
            // notCondition is true when the reference expects its ICE or option to be unselected.
            boolean notCondition = !salReference.shouldBeSelected();
            ICE ice = equipment.getIce(salReference.getReferenceName());
            if (ice != null)
            {
                shouldRemoveLayer = shouldRemoveLayerBecauseOfIce(ice, notCondition);
            }
            else
            {
                EngineeringOption option = equipment.getOption(salReference.getReferenceName());
                if (option != null)
                {
                    shouldRemoveLayer = shouldRemoveLayerBecauseOfOption(equipment, option, notCondition);
                }
                else //(option == null)
                {
                    // An unknown name counts as unselected: a reference expecting it to be
                    // selected removes the layer, while a negated one keeps it.
                    shouldRemoveLayer = !notCondition;

                    if (!isCSB)
                    {
                        System.out.println("Schematic references an ICE or Option '" + salReference.getReferenceName() + "' that does not exist for equipment - " + equipment.getType());
                    }
                }
            }
        }
        return shouldRemoveLayer;

    }

    private boolean shouldRemoveLayerBecauseOfIce(ICE ice, boolean notCondition)
    {
        boolean shouldDeleteLayer = !isIceConditionTrue(ice, notCondition);
        // Outside CSB, a layer for an ICE that has engineering options and is
        // expected to be selected is always removed.
        if (!isCSB && ice.hasEngineeringOptions() && !notCondition)
        {
            shouldDeleteLayer = true;
        }
        return shouldDeleteLayer;
    }

    private boolean isIceConditionTrue(ICE ice, boolean notCondition)
    {
        // An ICE counts as active when it is selected or included, and the condition holds when
        // that matches the reference; for example, an active ICE gives true with notCondition
        // false and false with notCondition true.
        if ((ice.isSelected() || ice.isIncluded()) && !notCondition)
        {
            return true;
        }
        if (!(ice.isSelected() || ice.isIncluded()) && notCondition)
        {
            return true;
        }
        return false;
    }

    private boolean shouldRemoveLayerBecauseOfOption(Equipment equipment, EngineeringOption option, boolean notCondition)
    {
        boolean shouldDeleteLayer = !isOptionConditionTrue(equipment, option, notCondition);
        // In CSB mode any layer tied to an option is removed, whatever the option's state.
        if (isCSB)
        {
            shouldDeleteLayer = true;
        }
        return shouldDeleteLayer;
    }

    private boolean isOptionConditionTrue(Equipment equipment, EngineeringOption option, boolean notCondition)
    {
        // The option counts as selected only when its ICE is present and the option itself is
        // selected; a missing ICE makes isIceConditionTrue fail on null.
        ICE ice = equipment.getIce(option.getIceReferenceName());
        if (isIceConditionTrue(ice, false))
        {
            return option.isSelected() != notCondition;
        }
        // With the ICE inactive the option is treated as unselected, so only a negated reference
        // is satisfied; for example, notCondition false returns false and the layer is removed
        // outside CSB.
        return notCondition;
    }

    private List<SelectionMapping> getSalMappings(String layerName)
    {
        List<SelectionMapping> selectionMappings = null;
        SelectionMappingManager selectionMappingManager = equipment.getSelectionMappingManager();
        if (selectionMappingManager != null)
        {
            selectionMappings = selectionMappingManager.findByName(layerName);
        }
        return selectionMappings;
    }
}
