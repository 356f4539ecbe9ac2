package com.callazo.green.builder.foundation.association;

import com.callazo.green.builder.foundation.LengthyOperationProgressUpdate;
import com.callazo.green.builder.foundation.association.interaction.AssociationInteraction;
import com.callazo.green.builder.foundation.association.interaction.MergeInteraction;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.view.GraphicView;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Replaces the image of a colour map with a new one and keeps its associations: each association
 * is made again at its original point in the new image. Where the new image has an ignored colour
 * the association is dropped; where two associations land on one region the user chooses which
 * one stays.
 */
public class AssociationImporter
{
    private final ImageAssociationOverlord overlord;
    private final Style associationDefaultStyle;

    public AssociationImporter(ImageAssociationOverlord overlord, Style associationDefaultStyle)
    {
        this.overlord = overlord;
        this.associationDefaultStyle = associationDefaultStyle;
    }

    /**
     * @return false when nothing was changed: the image is dithered and the user stops, or the
     *         user cancels a conflict (the associations made before stay with the new image)
     */
    public boolean mergeAssociations(File imageFile, ImageMap map, MergeInteraction interaction, GraphicView view,
                                     LengthyOperationProgressUpdate progress)
    {
        boolean dithered = ImageMap.isDitheredImage(imageFile);
        // The user's answer decides whether a dithered image is merged; stopping here leaves
        // everything unchanged.
        if (dithered && !interaction.informDitheredMergeDoesntWork(imageFile.getPath()))
            return false;

        // The associations are copied before clearImage so that they survive the clearing, and
        // they are remade in z-order, which sets the order in which conflicts are asked.
        List<ImageAssociation> previousAssociations = new ArrayList<ImageAssociation>(overlord.getAssociatedObjectsInZOrder());
        // One step per association, counted whether or not it is remade.
        progress.addToTotalNumberOfSteps(previousAssociations.size());

        String extractionKey = view.getResourceDirector().addResource(imageFile.getPath(), imageFile.getName(), false);
        BufferedImage image = view.getResourceDirector().getImageResource(extractionKey);
        // The old image and map are cleared before the new source is set and attached, so
        // getColorAt reads the new image.
        overlord.clearImage();
        map.clear();
        map.setSourceImage(image, view, extractionKey, imageFile.getName(), dithered);
        overlord.setImageMap(map);

        for (ImageAssociation association : previousAssociations)
        {
            boolean goOn = remake(association, interaction);
            progress.stepCompleted();
            if (!goOn)
            {
                // mergeComplete is called when the user cancels as well as on a normal finish.
                interaction.mergeComplete();
                return false;
            }
        }
        interaction.mergeComplete();
        return true;
    }

    /**
     * @return false when the user cancels
     */
    private boolean remake(ImageAssociation association, MergeInteraction interaction)
    {
        Point point = association.getOriginalPoint();
        // A missing point, or one outside the new image, is reported as IGNORED_COLOR with no
        // colour, and merging continues.
        if (point == null || !overlord.getOriginalImage().isInBounds(point))
        {
            interaction.associationNotMade(association, MergeInteraction.IGNORED_COLOR, null);
            return true;
        }
        // The colour comes from the new image at the association's old point.
        int color = overlord.getColorAt(point);
        if (overlord.getIgnoredColors().isIgnored(color))
        {
            interaction.associationNotMade(association, MergeInteraction.IGNORED_COLOR, new Color(color));
            return true;
        }
        ImageAssociation existing = overlord.getAssociationAtLocationForColor(point, color);
        if (existing != null)
        {
            int answer = interaction.associationAlreadyMadeAtRegion(existing, association);
            // CANCEL stops the whole merge, KEEP_PREVIOUS drops only this association, and any
            // other answer replaces the existing one.
            if (answer == MergeInteraction.CANCEL)
                return false;
            if (answer == MergeInteraction.KEEP_PREVIOUS)
            {
                interaction.associationNotMade(association, MergeInteraction.KEPT_PREVIOUS, existing);
                return true;
            }
            overlord.removeAssociation(existing);
            interaction.associationNotMade(existing, MergeInteraction.KEPT_NEW, association);
        }
        // The copy gets the same association types; CopyInteraction answers its questions without
        // asking the user.
        overlord.copyAssociation(association, association.getAssociations(),
                new CopyInteraction(association.getAssociations(), interaction.getLocale()), associationDefaultStyle);
        return true;
    }

    /**
     * Answers the questions of association making for a copy: conflicts were settled before the
     * copy, so another region of the same key is added and the region is taken over.
     */
    private static class CopyInteraction implements AssociationInteraction
    {
        private final int associationTypes;
        private final Locale locale;

        private CopyInteraction(int associationTypes, Locale locale)
        {
            this.associationTypes = associationTypes;
            this.locale = locale;
        }

        public int associationAlreadyExistsReplaceOrAppend(String existingAssociation, String newAssociation)
        {
            // APPEND keeps any other regions already under the same key.
            return APPEND;
        }

        public int regionAlreadyAssociatedReplaceOrCancel(String existingAssociation, String newAssociation)
        {
            // REPLACE lets the copy take over a region that is already associated.
            return REPLACE;
        }

        /**
         * Nothing is reported to the user while a copy is made.
         */
        public void ignoredColor(String imageName, String regionName, Color color, Point point)
        {
        }

        public void borderColor(String imageName, String regionName, Color color, Point point)
        {
        }

        public int getAssociationTypes(boolean automaticallyFigure)
        {
            return associationTypes;
        }

        public Locale getLocale()
        {
            return locale;
        }

        public boolean selectAfterCreation()
        {
            // Remade associations are not selected.
            return false;
        }

        public boolean isSchematicMode()
        {
            return false;
        }

        public void setSchematicMode(boolean mode)
        {
        }
    }
}
