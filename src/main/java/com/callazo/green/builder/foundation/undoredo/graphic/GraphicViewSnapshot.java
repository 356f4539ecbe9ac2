/*
 * Captures part of a graphic view: the chosen controls, widened to top-level controls and the
 * top-level members of their groups, are serialized to an XML document. Alongside it the snapshot
 * keeps the ids of the entities selected at the time and the preview images of color-map image
 * controls. buildSnapshotView rebuilds those controls into a fresh view of the source's class,
 * merges resources from the given view, reattaches the preview images and reselects the recorded
 * entities. Until freezeSnapshot is called, addAdditionalEntities can append more controls to the
 * same document. toDisk and fromDisk move all three parts through a zip archive under one prefix.
 */
package com.callazo.green.builder.foundation.undoredo.graphic;

import com.callazo.green.builder.foundation.ContainerFacility;
import com.callazo.green.builder.foundation.GroupFacilitator;
import com.callazo.green.builder.foundation.entities.ControlContainer;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.Group;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.ImageControl;
import com.callazo.green.builder.foundation.interaction.ErrorsHolder;
import com.callazo.green.builder.foundation.serialization.OutSerializer;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.serialization.Serializer;
import com.callazo.green.builder.foundation.undoredo.Snapshot;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.ResourceDependentView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.serialize.view.XMLOutputter2;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;

public class GraphicViewSnapshot implements Snapshot {

    /**
     * Serialized controls, with the root's namespace stripped.
     */
    protected Document cjvSnapShot;
    /**
     * One reference-name child per selected entity, each carrying the id in its value attribute.
     * In memory it is kept apart from cjvSnapShot; toDisk appends it to the saved clone and
     * fromDisk detaches it again.
     */
    protected Element selectedEntitiesReferences;

    private Serializer serializer;

    public static final String SELECTED_ENTITIES_REFERENCES = "selected-entities-references";
    public static final String REFERENCE_NAME = "reference-name";

    //copies of the preview images of color map image controls, keyed by control id
    private Hashtable snapshotPreviewImageCollector = new Hashtable();

    private Map getPreviewImageCollection() {
        return snapshotPreviewImageCollector;
    }

    /**
     * Controls already in the snapshot, checked to skip duplicates in addAdditionalEntities.
     * Setting it to null is what marks the snapshot frozen.
     */
    private List<Entity> snapshotEntities = new Vector<Entity>();

    @Override
    public void freezeSnapshot() {
        snapshotEntities.clear();
        snapshotEntities = null;
    }

    @Override
    public boolean isSnapshotFrozen() {
        return snapshotEntities == null;
    }

    /**
     * snapshotControls is widened and its preview images gathered before generateCJV runs. The
     * same list is handed to the out interaction, which writes only the entities it contains,
     * while groups are always written.
     */
    public GraphicViewSnapshot(View sourceView, List controls, Serializer serializer) {

        this.serializer = serializer;

        List<Control> snapshotControls = ContainerFacility.getHighestLevelControls(controls);

        getGroupedControls(snapshotControls);

        snapshotEntities.addAll(snapshotControls);

        collectPreviewImages(snapshotEntities);

        selectedEntitiesReferences = preserveSelectedEntities(sourceView);

        cjvSnapShot = this.serializer.generateCJV(sourceView, new SerializeOutInteraction(snapshotControls, sourceView), true);

        cjvSnapShot.getRootElement().setNamespace(Namespace.getNamespace("")); //strip the namespace from the snapshot root
    }

    /**
     * Adds the top-level controls of the highest-level groups found among the list's entries, in
     * place, so controls reached through those groups are serialized too. Controls already present
     * are skipped, and a list with no groups is left unchanged.
     */
    private void getGroupedControls(List<Control> snapshotControls){
        List<Group> groups = GroupFacilitator.getHighestLevelGroups(snapshotControls);
        if (groups.size() > 0) {
            //get the controls out of the group(s)
            List<Control> groupControls = GroupFacilitator.getGroupedControls(groups);
            //reduce those controls to the 'top' level
            List<Control> topGroupContainedControls = ContainerFacility.getHighestLevelControls(groupControls);
            //add the unaccounted for controls to our list
            for(Control groupControl : topGroupContainedControls){
                if(!snapshotControls.contains(groupControl))
                    snapshotControls.add(groupControl);
            }
        }
    }


    /**
     * Selection references and preview images come from archive entries that share
     * archiveEntryPrefix.
     */
    public GraphicViewSnapshot(ZipFile dataArchive, String archiveEntryPrefix, Serializer serializer) {
        this.serializer = serializer;
        fromDisk(dataArchive, archiveEntryPrefix, serializer);
    }


    /**
     * The casts require view to be a ResourceDependentView and the factory to return a
     * GraphicView.
     */
    @Override
    public View buildSnapshotView(ViewLibrarian viewFactory, View view) {

        //get a view of the same type as the original view
        GraphicView snapshotView = (GraphicView) viewFactory.getViewInstance(view.getClass());

        //must merge the resources from the original view into the new view so all the resources used by the snapshot entities are accounted for
        snapshotView.getResourceDirector().merge(((ResourceDependentView) view).getResourceDirector());

        //now we can build the snapshot entities so they are available for re-applying to the view

        serializer.initializeView(null, snapshotView, cjvSnapShot.getRootElement(), new SerializeInInteraction(), true);

        //the serializer imports all of the entities, we need to reconnect the image maps with the snapshot (non-editable) versions
        restorePreviewImages(snapshotView.getControls(), snapshotView);

        // Looked up only after initializeView, because the stored ids refer to controls that exist
        // in snapshotView only once it is deserialized.
        List selectedControls = getSelectedEntities(snapshotView);

        snapshotView.selectControls(selectedControls, true);

        return snapshotView;
    }

    /**
     * Maps each stored reference id back to a control of snapshotView through findControl. Ids
     * with no matching control are dropped, so the result can be shorter than the recorded
     * selection.
     */
    public List getSelectedEntities(View snapshotView) {

        List referencedEntities = selectedEntitiesReferences.getChildren();

        List returnedEntities = new Vector();

        for (int i = 0; i < referencedEntities.size(); i++) {

            Element entityElement = (Element) referencedEntities.get(i);

            String entityID = entityElement.getAttributeValue("value");

            Entity entity = snapshotView.findControl(entityID);

            if (entity != null) returnedEntities.add(entity);
        }

        return returnedEntities;
    }

    /**
     * Walks entities depth first, descending into groups and control containers. It records the
     * preview image of each color-map image control under its id, and a later entry with the same
     * id replaces the earlier one. Other entities are ignored.
     */
    private void collectPreviewImages(List entities) {

        //loop over entities, if it is an image control that has a map
        for (int i = 0; i < entities.size(); i++) {

            Entity entity = (Entity) entities.get(i);

            if (entity instanceof Group) {
                collectPreviewImages(((Group) entity).getGroupables());
            } else if (entity instanceof ControlContainer) {   //containers
                collectPreviewImages(((ControlContainer) entity).containedControls());
            } else if (entity instanceof ImageControl) {

                ImageControl imageControl = (ImageControl) entity;

                if (imageControl.isColorMap()) {

                    snapshotPreviewImageCollector.put(entity.getId(), imageControl.getImageMap().getPreviewImage());

                }
            }
        }
    }


    /*
        Reattaches the collected preview images to the color map image controls and renders them.
     */

    public void restorePreviewImages(List entities, View view) {

        //loop over entities, if it is an image control that has a map
        for (int i = 0; i < entities.size(); i++) {

            Entity entity = (Entity) entities.get(i);

            if (entity instanceof Group) {
                restorePreviewImages(((Group) entity).getGroupables(), view);
            } else if (entity instanceof ControlContainer) {   //containers
                restorePreviewImages(((ControlContainer) entity).containedControls(), view);
            } else if (entity instanceof ImageControl) {

                ImageControl imageControl = (ImageControl) entity;

                if (imageControl.isColorMap()) {

                    // A control whose id was never collected gets null here, and that null is
                    // passed to setPreviewImage before rendering.
                    BufferedImage previewImage = (BufferedImage) snapshotPreviewImageCollector.get(entity.getId());

                    imageControl.getImageMap().setPreviewImage(previewImage);

                    //force the imagemap to render the preview image
                    imageControl.renderPreview(view);


                }
            }
        }
    }

    private Element getSnapshotRoot() {
        return cjvSnapShot.getRootElement();
    }


    /**
     * False when fromDisk found no snapshot entry or the XML failed to parse, since cjvSnapShot
     * then stays null.
     */
    public boolean isValid() {
        return cjvSnapShot != null;
    }

    /**
     * Wraps the one entity in a list so the same frozen check and duplicate rules apply.
     */
    public void addAdditionalEntity(Entity entity, View view) {
        Vector vect = new Vector();
        vect.add(entity);

        addAdditionalEntities(vect, view);
    }

    /**
     * Does nothing once frozen. The list is copied before getGroupedControls widens it, so the
     * caller's list is not changed, and every element must be a Control or the cast in the loop
     * throws. Each control not yet in snapshotEntities is appended to cjvSnapShot through the
     * serializer, which must be an OutSerializer. Preview images are gathered for the whole
     * widened list, so images of controls already present are replaced with their current ones.
     */
    public void addAdditionalEntities(List additionalEntities, View view) {
        if (!isSnapshotFrozen()) {
            //if the entity is not already in the snapshot entity collection, lets add it

            additionalEntities = new ArrayList(additionalEntities);
            getGroupedControls((List<Control>)additionalEntities);

            for (int i=0; i<additionalEntities.size(); i++) {


                Control entity = (Control) additionalEntities.get(i);

                if (!snapshotEntities.contains(entity)) {

                    snapshotEntities.add(entity);

                    ((OutSerializer) serializer).addEntityToSerialization(cjvSnapShot, entity, view);

                }
            }

            collectPreviewImages(additionalEntities);
        }
    }

    /**
     * Records the id of every entity selected in sourceView, in the order getSelectedEntities
     * returns them, in the same shape getSelectedEntities reads back.
     */
    private static Element preserveSelectedEntities(View sourceView) {
        List selectedEntities = sourceView.getSelectedEntities();

        Element selectedEntitiesReferences = new Element(SELECTED_ENTITIES_REFERENCES);

        for (int i = 0; i < selectedEntities.size(); i++) {

            Element childSelectedEntityReference = new Element(REFERENCE_NAME);

            childSelectedEntityReference.setAttribute("value", ((Entity) selectedEntities.get(i)).getId());

            selectedEntitiesReferences.addContent(childSelectedEntityReference);
        }

        // The empty namespace matches the stripped snapshot root, so once this element sits under
        // that root, fromDisk can find it with getChild and a plain name.
        selectedEntitiesReferences.setNamespace(Namespace.getNamespace(""));

        return selectedEntitiesReferences;
    }

    /**
     * Limits what generateCJV writes: an entity is written only if it is in the given list, while
     * every group is accepted. The other answers keep the save internal and free of prompts, files
     * and previews, and this interaction declines file ownership.
     */
    private static class SerializeOutInteraction implements SerializationDirector.SerializeOutInteraction {
        private View view;
        private List entities;

        public SerializeOutInteraction(List entities, View view) {
            this.view = view;
            this.entities = entities;
        }

        @Override
        public View getView() {
            return view;
        }

        @Override
        public File promptForFile() {
            return null;
        }

        @Override
        public void warnUserFileIsReadOnly(File file) {
        }

        public boolean shouldModifyFileFormatVersion() {
            return false;
        }

        @Override
        public boolean nameViewFile() {
            return false;
        }

        @Override
        public boolean generatePreview() {
            return false;
        }

        @Override
        public boolean shouldOverwrite(File file) {
            return false;
        }

        @Override
        public void notifySaveFailed(File file) {
        }

        @Override
        public void informUserDocumentIsAlreadyOpenCannotOverwrite(File file) {
        }

        @Override
        public void informUserViewIsLockedCannotOverwrite(File file) {
        }

        @Override
        public boolean cleanupUnusedResources() {
            return false;
        }

        @Override
        public boolean serializeOut(Entity entity) {
            return entities.contains(entity);
        }

        @Override
        public boolean serializeOut(Group group) {
            return true;
        }

        @Override
        public boolean isSaveAs() {
            return false;
        }

        @Override
        public boolean isInternalSerializeOut() {
            return true;
        }

        @Override
        public String getLastEditedByFlag() {
            return "End User";
        }

        @Override
        public boolean allowOverwriteOfLockedFile() {
            return true;
        }

        @Override
        public boolean isGeneratedByEquipmentBuilder() {
            return false;
        }

        @Override
        public void showErrors(ErrorsHolder errors) {
        }

        public boolean shouldTakeFileOwnership(Marker currentMarker) {
            return false;
        }
    }

    /**
     * Answers the serializer while buildSnapshotView deserializes: internal use, no prompts, and
     * attachment info is read. Any invalid-view or locked-view report is thrown as a
     * RuntimeException, which stops buildSnapshotView.
     */
    public static class SerializeInInteraction implements SerializationDirector.SerializeInInteraction {

        @Override
        public boolean isForInternalUse() {
            return true;
        }

        @Override
        public boolean allowMultipleCopiesOfViews() {
            return false;
        }

        @Override
        public boolean nameViewFile() {
            return false;
        }

        @Override
        public File promptForFile() {
            return null;
        }

        @Override
        public boolean readAttachmentInfo() {
            return true;
        }

        @Override
        public void informUserOfVersionMismatch(int fileVersion) {
        }

        @Override
        public void entityAdded(Entity makeControl) {
        }

        @Override
        public void informUserOfInvalidView(String message) {
            throw new RuntimeException("Graphic snapshot error: " + message);
        }

        @Override
        public void informUserOfLockedView(String message) {
            throw new RuntimeException("Graphic snapshot error: " + message);
        }

        @Override
        public boolean respectPermissionsOnFileOpen() {
            return true;
        }
    }


    /**
     * Writes the snapshot XML, then one PNG entry per collected preview image, all named from
     * archiveEntryPrefix plus a dot. With prefix "s1", the XML goes to "s1.snapshot.xml" and the
     * image for id "A4" to "s1.A4.png", the names fromDisk matches. An IOException is caught and
     * ignored, so entries after the failing one are not written.
     */
    @Override
    public void toDisk(ZipOutputStream zipOutputStream, String archiveEntryPrefix) {
        //NB how the preface and the zip entry names interact.
        try {
            String filePreface = archiveEntryPrefix + ".";

            XMLOutputter2 outputter = new XMLOutputter2();

            Format defaultFormat = outputter.getFormat();
            defaultFormat.setIndent("   ");

            Element saveClone = (Element) getSnapshotRoot().clone();

            // The element may still be attached to the clone from an earlier toDisk call, and JDOM
            // refuses content that already has a parent, so it is detached first. After this call
            // it stays attached to this clone.
            selectedEntitiesReferences.detach();

            saveClone.addContent(selectedEntitiesReferences);

            ZipEntry ze = new ZipEntry(filePreface + "snapshot.xml");

            String out = outputter.outputString(saveClone);
            zipOutputStream.putNextEntry(ze);
            zipOutputStream.write(out.getBytes(defaultFormat.getEncoding()));
            zipOutputStream.closeEntry();


            //output our preview images...
            Map m = getPreviewImageCollection();
            // Keys are cast to String, so every id stored in the collector must be a String.
            Iterator i = m.keySet().iterator();
            String fn = null;
            BufferedImage image = null;
            String previewImageFileName = null;
            while (i.hasNext()) {
                fn = (String) i.next();
                image = (BufferedImage) m.get(fn);

                previewImageFileName = filePreface + fn + ".png";

                zipOutputStream.putNextEntry(new ZipEntry(previewImageFileName));

                // ImageIO writes into the zip stream without closing it, so closeEntry can follow
                // and further entries can be added.
                ImageIO.write(image, "PNG", zipOutputStream);

                zipOutputStream.closeEntry();
            }

        }
        catch (IOException e) {
        }
    }


    /**
     * Scans every archive entry once. Prefixed .png entries fill the preview image table, and the
     * entry named prefix plus ".snapshot.xml" becomes cjvSnapShot, with its selection element
     * pulled back out. It also replaces the serializer that buildSnapshotView and
     * addAdditionalEntities use later. A JDOMException leaves cjvSnapShot null, and an IOException
     * stops the scan, keeping what was read before it.
     */
    @Override
    public void fromDisk(ZipFile zipFile, String serializedEntityFilePreface, Serializer serializer) {
        try {

            this.serializer = serializer;

            String filePreface = serializedEntityFilePreface + ".";

            String xmlName = (filePreface + "snapshot.xml");

            Enumeration entries = zipFile.entries();
            ZipEntry ze;

            String entryName = null;

            BufferedImage image = null;
            String entryShortName = null;
            while (entries.hasMoreElements()) {

                ze = (ZipEntry) entries.nextElement();

                // Only .png entries with this snapshot's prefix are read, and the key is cut
                // after the prefix. For example, "u3.C12.png" with prefix "u3." gives
                // the key "C12".
                if (ze.getName().startsWith(filePreface) && ze.getName().endsWith(".png")) {
                    //pull out the image and the key the map is listed under
                    try(InputStream in = zipFile.getInputStream(ze)){
                        image = ImageIO.read(in);

                        entryName = ze.getName();

                        entryShortName = entryName.substring(filePreface.length());

                        // indexOf finds the first ".png", so an id that itself contains ".png" is
                        // cut at that point.
                        String key = entryShortName.substring(0, entryShortName.indexOf(".png"));

                        snapshotPreviewImageCollector.put(key, image);
                    }
                }
                else if (ze.getName().equals(xmlName)) {
                    // construct a new instance of SAXBuilder
                    SAXBuilder builder = new SAXBuilder();
                    // do not resolve external entities
                    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    Document doc = null;
                    try(InputStream in = zipFile.getInputStream(ze)){

                        // read it in from the inputstream
                        doc = builder.build(in);
                    }
                    catch (JDOMException e) {
                    }

                    cjvSnapShot = doc;

                    /*
                    we need to pull the entityreference elements holding the ids of the entities that were selected at time of
                    the snapshot.
                    */

                    if (cjvSnapShot != null) {
                        Element myViewElement = cjvSnapShot.getRootElement();
                        selectedEntitiesReferences = myViewElement.getChild(SELECTED_ENTITIES_REFERENCES);
                        // Detaching leaves cjvSnapShot holding only the serialized controls, the
                        // same in-memory layout the first constructor produces. toDisk then
                        // reattaches the element to a clone.
                        selectedEntitiesReferences.detach();
                    }
                }
            }
        }
        catch (IOException e) {
        }
    }
}
