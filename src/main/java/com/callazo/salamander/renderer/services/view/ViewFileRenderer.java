/*
 * Wraps one ViewRendererAPI and drives it through a create-or-open, fill, save and close sequence
 * for a view, calling back into a ViewFileRendererGenerator for content, interactions, permissions
 * and save options. Every public method is synchronized, so services sharing one renderer run
 * these sequences one at a time.
 */
package com.callazo.salamander.renderer.services.view;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.api.view.ViewFileRendererGenerator;
import com.callazo.salamander.api.view.ViewRendererAPI;
import com.callazo.salamander.api.view.ViewType;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.xml.writer.EquipmentWriter;
import com.callazo.salamander.renderer.RendererObserver;

import java.io.File;
import java.io.InputStream;

/**
 * Presents the interface to the Salamander Renderer to take the view specific items (such as images) and storing them
 * within a ControlJ file format.
 */
public class ViewFileRenderer {
    private ViewRendererAPI viewApi;
    /**
     * Set by start; stop calls viewApi.stop only after start has set it.
     */
    private boolean started = false;

    public ViewFileRenderer( ViewRendererAPI viewApi) {
        this.viewApi = viewApi;
    }

    public synchronized void start(RendererObserver observer) {
        if (!started) {
            started = true;
        }
    }

    public synchronized void stop(RendererObserver unused) {
        if (started) {
            viewApi.stop();
        }
    }

    /**
     * Exceptions are not caught here; they reach the calling service's run, which turns them into
     * a failed result.
     */
    public synchronized void createView(ViewFileRendererGenerator generator, Equipment equipment) throws Exception {
        viewApi.createNewView(generator.getCreatorInteraction());
        // Permissions come from the generator only when the view builder UI is hidden.
        if (!generator.isViewBuilderUIVisible()) {
            viewApi.setPermissions(generator, equipment.getPermissionsGroup());
        }

        // assembleViewScreen returns true if a valid View is set-up;
        // otherwise the view file is deleted.
        if (generator.assembleViewScreen(viewApi)) {
            viewApi.saveView(generator.getSaveInteraction(), generator.getCreatorInteraction().viewIsLockedFromUser(), generator.getCreatorInteraction().getViewCreator(), generator.shouldSaveAsPreFiveZeroVersion(), generator.isViewBuilderUIVisible());
        } else {
            generator.getViewFile().delete();
        }
        viewApi.closeView();
    }

    /**
     * The stream is read to its end into a temporary copy, which is opened, resaved and then
     * deleted; the caller still owns and closes the stream. viewName must be at least three
     * characters, as File.createTempFile requires of its prefix.
     */
    public synchronized void createViewFromExisting(InputStream inStream, String viewName, ViewType viewType, Equipment equipment, ViewFileRendererGenerator generator) throws Exception {
        byte[] filebytes = StringUtility.getBytesFromInputStream(inStream);
        File tempFile = File.createTempFile(viewName, "");
        StringUtility.saveByteArray(filebytes, tempFile);
        openAndResaveView(tempFile, viewName, viewType, equipment, generator);
        tempFile.delete();
    }

    /**
     * Unlike createView there is no assembly step: the opened view keeps its content and only
     * gains the equipment XML and, when the builder UI is hidden, permissions before it is saved
     * and closed.
     */
    public synchronized void openAndResaveView(File viewFile, String viewName, ViewType viewType, Equipment equipment, ViewFileRendererGenerator generator) {
        viewApi.openView(viewFile, viewName, viewType);
        EquipmentWriter equipmentWriter = new EquipmentWriter(equipment);
        viewApi.embedEquipmentXml(equipmentWriter.createEquipmentElement());
        if (!generator.isViewBuilderUIVisible()) {
            viewApi.setPermissions(generator, equipment.getPermissionsGroup());
        }
        viewApi.saveView(generator.getSaveInteraction(), generator.getCreatorInteraction().viewIsLockedFromUser(), generator.getCreatorInteraction().getViewCreator(), generator.shouldSaveAsPreFiveZeroVersion(), generator.isViewBuilderUIVisible());
        viewApi.closeView();
    }
}
