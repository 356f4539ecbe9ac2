/*
 * Loads an image file chosen through the select-image interaction into the association editor,
 * either replacing the current image or merging into it. Files that ImageIO cannot read are
 * dropped before any prompt. The user is asked to choose only when associations already exist;
 * otherwise the image replaces the current one. A replace runs on the calling thread and clears
 * the overlord, the map and the observers' records before loading. A merge runs in a SwingWorker
 * with a wait cursor and a progress entry. Either path tells the control interaction about the new
 * file; a merge does so only when mergeAssociations returns true.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions;

import com.callazo.green.builder.foundation.LengthyOperationProgressUpdate;
import com.callazo.green.builder.foundation.association.AssociationImporter;
import com.callazo.green.builder.foundation.association.ImageMap;
import com.callazo.green.builder.foundation.association.interaction.ImageAssociationControlInteraction;
import com.callazo.green.builder.foundation.association.interaction.SelectImageInteraction;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;
import com.callazo.green.common.SwingWorker;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImportImageAction extends AbstractBuilderAction {
    public ImportImageAction(NodeImageAssociationUI ui, SelectImageInteraction interaction, ImageAssociationControlInteraction controlInteraction) {
        super("image-association-file.import-image", ui.getTextLookup());

        this.ui = ui;
        this.interaction = interaction;
        this.controlInteraction = controlInteraction;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        openImage();
    }

    private void openImage() {
        File file = interaction.getImageFile();
        // A null file is treated as no choice, and nothing changes.
        if (file == null)
            return;

        // 2 replaces the current image, 0 cancels, anything else merges
        int merge = 2;
        if (!fileIsImage(file))
            return;
        // With no associated objects, merge stays 2, so the image replaces the current one without
        // a prompt.
        if (ui.getOverlord().getAssociatedObjectsInZOrder().size() != 0)
            merge = interaction.promptToMerge();
        if (merge == 0)
            return;

        // Any prompt result other than 0 or 2 leads to a merge.
        if (merge == 2) {
            noMerge(file);
        } else
            merge(file);
    }

    private void noMerge(File file) {
        // Assumes the active view is a GraphicView; the cast throws for any other view.
        GraphicView view = (GraphicView) ui.getViewDirector().getActiveView();
        // The old image, the map's contents and the observers' records are all cleared before the
        // new image is put into the same map object.
        ui.getOverlord().clearImage();
        ImageMap map = ui.getOverlord().getImageMap();
        map.clear();
        ui.getModificationObserverable().notifyRemovalOfAll(this);

        // The file is registered with the view's resource director. The key it returns is used
        // both to fetch the decoded image and to record the image's source in the map.
        String extractionKey = view.getResourceDirector().addResource(file.getPath(), file.getName(), false);
        BufferedImage image = view.getResourceDirector().getImageResource(extractionKey);
        map.setSourceImage(image, view, extractionKey, file.getName(), ImageMap.isDitheredImage(file));

        // The same map object, now holding the new image, is set back on the overlord.
        ui.getOverlord().setImageMap(map);
        controlInteraction.newImage(file);
        ui.repaintAllComponents();
    }

    /**
     * The merge runs in a SwingWorker off the calling thread; the wait cursor begun here is ended
     * in finished.
     */
    private void merge(final File file) {
        ui.beginWaitCursor();
        SwingWorker worker = new SwingWorker() {
            public Object construct() {
                Style viewsStyle = ui.getViewDirector().getActiveView().getViewsDefaultStyle();
                // The foreground color of the style returned by the active view is set to the
                // overlord's default label color before the importer receives the style.
                viewsStyle.setForegroundColor(ui.getOverlord().getDefaultLabelColor());
                AssociationImporter serializer = new AssociationImporter(ui.getOverlord(), viewsStyle);

                LengthyOperationProgressUpdate progress = ui.addProgress();
                // controlInteraction.newImage is called only when mergeAssociations returns true.
                if (serializer.mergeAssociations(file, ui.getOverlord().getImageMap(), interaction.getMergeInteraction(), (GraphicView) ui.getViewDirector().getActiveView(), progress))
                    controlInteraction.newImage(file);
                // The progress entry is completed after the merge returns, whether it returned
                // true or false.
                progress.operationComplete();
                return null;
            }

            // Runs after construct returns; it ends the wait cursor and repaints.
            public void finished() {
                ui.endWaitCursor();
                ui.repaintAllComponents();
            }
        };
        worker.start();
    }

    /**
     * ImageIO.read returns null when no registered reader accepts the file, and an IOException is
     * also counted as not an image. The decoded image is not kept.
     */
    private boolean fileIsImage(File file) {
        BufferedImage image;
        try {
            image = ImageIO.read(file);
        } catch (IOException e) {
            image = null;
        }
        return image != null;
    }


    private NodeImageAssociationUI ui;
    private SelectImageInteraction interaction;
    private ImageAssociationControlInteraction controlInteraction;
}
