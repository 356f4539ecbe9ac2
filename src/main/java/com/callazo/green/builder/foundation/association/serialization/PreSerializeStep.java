/*
 * Prepares an ImageMap for saving. Outside a snapshot it regenerates the colour-map images; inside
 * one it returns the info saved last time. In both cases it then gives a shared link ID to
 * associations that share a key, and renames every association by its position in z-order. The
 * link-ID pass works on a copy of the association list and removes each key group from the copy as
 * it is handled.
 */
package com.callazo.green.builder.foundation.association.serialization;

import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageAssociationWithNode;
import com.callazo.green.builder.foundation.association.ImageMap;
import com.callazo.green.builder.foundation.association.features.ColorMapFeatures;
import com.callazo.green.builder.foundation.association.features.ColorMapFeaturesFactorySingleton;
import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.view.View;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class PreSerializeStep
{
    public GeneratedInfo preSerializeOut(ImageMap imageMap, View view, ResourceDirector resourceDirector, boolean areInSnapshot)
    {
        // Inside a snapshot this previously saved info is what gets returned, because image
        // generation below is skipped.
        GeneratedInfo generatedInfo = imageMap.getPreviouslySavedGeneratedInfo();

        ColorMapFeatures colorMapFeatures = ColorMapFeaturesFactorySingleton.getColorMapFeaturesFactory().create(view);
        ColorMapImageGenerator colorMapImageGenerator = new ColorMapImageGenerator(generatedInfo, resourceDirector, colorMapFeatures);

        if(!areInSnapshot)
            generatedInfo = colorMapImageGenerator.generateImages(imageMap, false, areInSnapshot);

        // Link IDs are set before the names are rewritten, and neither pass depends on the other's
        // result.
        setCommonLinkIDForAllAssociations(imageMap);

        cleanUpReferenceNames(imageMap);

        return generatedInfo;
    }

    /**
     * Names are numbered from 1 in z-order, so three associations in a map named "m" become
     * "m-region-1", "m-region-2" and "m-region-3", whatever names they had before.
     */
    private void cleanUpReferenceNames(ImageMap imageMap)
    {
        List associations = imageMap.getAssociationsInZOrder();
        Iterator associationsIterator = associations.iterator();
        int counter = 1;
        while(associationsIterator.hasNext()) {
            ImageAssociation association = (ImageAssociation) associationsIterator.next();
            association.setReferenceName(imageMap.getMapName() + "-region-" + counter);
            counter++;
        }
    }

    /**
     * Each pass takes the first remaining association and removes every association with its key,
     * so the loop always ends. For keys A, B, A, C in z-order, the two A's get ID 1 and B and C
     * use up indexes 2 and 3 unchanged.
     */
    private void setCommonLinkIDForAllAssociations(ImageMap imageMap)
    {
        int commonLinkIndex = 1;
        // The copy keeps the removals below from changing the map's own list.
        List allAssociations = new Vector(imageMap.getAssociationsInZOrder());

        while(!allAssociations.isEmpty()) {
            ImageAssociation association = (ImageAssociation) allAssociations.get(0);
            setCommonLinkIDFromKey(allAssociations, association.getKey(), commonLinkIndex);
            commonLinkIndex++;
        }
    }

    private void setCommonLinkIDFromKey(List allAssociations, String key, int commonLinkIndex)
    {
        List matchingAssociations = removeAllMatchingAssocations(key, allAssociations);
        // A key used by only one association gets no common link ID, but its index is still used
        // up by the caller.
        if(matchingAssociations.size() > 1)
            setCommonLinkID(matchingAssociations, commonLinkIndex);
    }

    private void setCommonLinkID(List matchingAssociations, int commonLinkIndex)
    {
        Iterator iterator = matchingAssociations.iterator();
        while(iterator.hasNext())
        {
            ImageAssociationWithNode association = (ImageAssociationWithNode) iterator.next();
            // An association that works independently is marked -1 even when it shares a key with
            // others.
            if(association.worksIndependently())
                association.setCommonLinkID(-1);
            else
                association.setCommonLinkID(commonLinkIndex);
        }
    }

    /**
     * Removes the matches from allAssociations in place and returns them in their original order.
     */
    private List removeAllMatchingAssocations(String key, List allAssociations)
    {
        int index = 0;
        List things = new Vector();
        while(index < allAssociations.size())
        {
            ImageAssociation assoc = (ImageAssociation) allAssociations.get(index);
            if(assoc.getKey().equals(key))
            {
                things.add(assoc);
                // The index is not advanced after a removal because the next element shifts into
                // this slot.
                allAssociations.remove(index);
            }
            else
                index++;
        }
        return things;
    }
}
