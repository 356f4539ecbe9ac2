/*
 * Captures a snapshot of a Bacview view by copying the given screens into a fresh view of the same
 * class, then serializing that view to an XML document while it is being constructed. The second
 * constructor instead fills the fresh view from a zip archive through fromDisk. In both cases
 * snapshotView is ready when construction ends, so buildSnapshotView only hands it back. toDisk
 * and fromDisk share one entry name, the preface plus ".snapshot.xml". The two nested interaction
 * classes answer the serializer's questions without prompting anyone.
 */
package com.callazo.green.builder.foundation.undoredo.bacview;

import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.Group;
import com.callazo.green.builder.foundation.interaction.ErrorsHolder;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.serialization.Serializer;
import com.callazo.green.builder.foundation.undoredo.Snapshot;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.foundation.view.bacview.BacviewScreen;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.serialize.view.XMLOutputter2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;

public class BacviewViewSnapshot implements Snapshot {

    /**
     * Comes from the librarian by class rather than being the passed view, and receives either the
     * copied screens or the deserialized content.
     */
    private BacviewView snapshotView;

    public View getSnapshotView() {
        return snapshotView;
    }


    /**
     * Each screen is copied and added, and the copy records where its original sits in the source
     * view. Conditionals among the copies are then reconciled, view-level properties are copied,
     * and the result is serialized. If a copy or lookup throws, the exception is printed and the
     * loop moves to the next screen. A null screens list gives a snapshot with no screens.
     */
    public BacviewViewSnapshot(ViewLibrarian viewLibrarian, BacviewView bacviewView, List screens, Serializer csvSerializer) {
        snapshotView = (BacviewView) viewLibrarian.getViewInstance(bacviewView.getClass());

        if ( screens != null) {
            for (int i=0; i< screens.size(); i++) {

                try {
                    // get the original screen
                    BacviewScreen screen = (BacviewScreen) screens.get(i);
                    // make a copy
                    BacviewScreen copy = screen.copy();
                    // add the copy to the snapshot view
                    snapshotView.addScreen(copy);
                    // get the index of the original screen in the view
                    int index = bacviewView.getScreensIndex(screen.getName());
                    // set the index in the copy
                    copy.setLastKnownIndexPosition(index);

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        //then reconcile the conditional points of the copied screens
        BacviewView.reconcileScreenConditionals(snapshotView);


        // Runs after every copy is added and reconciled, and before generateCJV serializes
        // snapshotView, so the document reflects both screens and view properties.
        snapshotView.copyViewProperties(bacviewView);

        // The document is built once here, and toDisk writes clones of its root, so later changes
        // to snapshotView do not reach what toDisk writes.
        snapshotDocument = csvSerializer.generateCJV(snapshotView, new SerializeOutInteraction(snapshotView), true);

    }


    /**
     * If the archive lacks the named entry, the view stays as the librarian returned it and
     * snapshotDocument stays null.
     */
    public BacviewViewSnapshot(ViewLibrarian viewLibrarian, BacviewView bacviewView, ZipFile file, String serializedEntityFilePreface, Serializer csvSerializer) {
        snapshotView = (BacviewView) viewLibrarian.getViewInstance(bacviewView.getClass());
        fromDisk(file, serializedEntityFilePreface, csvSerializer);
    }


    @Override
    public View buildSnapshotView(ViewLibrarian viewFactory, View view) {
       // nothing much to build, the snapshot view was prepared up front during construction. We can simply
       // return it
        return snapshotView;
    }

    /**
     * Only a flag: no method in this class reads it, and freezing changes nothing else.
     */
    private boolean isSnapshotFrozen = false;

    @Override
    public void freezeSnapshot() {
        isSnapshotFrozen = true;
    }

    @Override
    public boolean isSnapshotFrozen() {
        return isSnapshotFrozen;
    }

    private Document snapshotDocument;



    private Element getSnapshotRoot() {
        return snapshotDocument.getRootElement();
    }

    /**
     * Writes one zip entry named from the preface; for preface "u7" it is "u7.snapshot.xml". The
     * root is cloned before output so the held document is not touched. An IOException is caught
     * and ignored.
     */
    @Override
    public void toDisk(ZipOutputStream zipOutputStream, String serializedEntityFilePreface) {
        //NB how the preface and the zip entry names interact.
        try {
            String filePreface = serializedEntityFilePreface + ".";

            XMLOutputter2 outputter = new XMLOutputter2();

            Format defaultFormat = outputter.getFormat();
            defaultFormat.setIndent("   ");

            Element saveClone = (Element) getSnapshotRoot().clone();

            ZipEntry ze = new ZipEntry(filePreface + "snapshot.xml");

            String out = outputter.outputString(saveClone);
            zipOutputStream.putNextEntry(ze);
            // The bytes are written as UTF-8, the encoding the XML parser assumes on the
            // reading side.
            zipOutputStream.write(out.getBytes(StandardCharsets.UTF_8));
            zipOutputStream.closeEntry();
        }
        catch (IOException e) {
        }
    }

    /**
     * Parses the entry toDisk wrote, with external entity resolution turned off, stores the
     * document and rebuilds snapshotView from its root through the serializer. A missing entry
     * changes nothing. Reports raised through SerializeInInteraction are thrown as
     * RuntimeException and pass through, since only IOException is caught here.
     */
    @Override
    public void fromDisk(ZipFile zipFile, String serializedEntityFilePreface, Serializer serializer) {
        try {

            String filePreface = serializedEntityFilePreface + ".";

            String xmlName = (filePreface + "snapshot.xml");

            ZipEntry snapshotZipEntry;

            // getEntry looks the entry up by name, and the equals test then requires the returned
            // entry's name to match exactly.
            if (((snapshotZipEntry = zipFile.getEntry(xmlName)) != null) && snapshotZipEntry.getName().equals(xmlName)) {

                // construct a new instance of SAXBuilder
                SAXBuilder builder = new SAXBuilder();
                // do not resolve external entities
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                Document doc = null;
                try(InputStream in = zipFile.getInputStream(snapshotZipEntry);){

                    // read it in from the inputstream
                    doc = builder.build(in);
                }
                catch (JDOMException e) {
                }

                snapshotDocument = doc;

                // The trailing true is the same flag generateCJV was given when the snapshot was
                // built from screens.
                serializer.initializeView(null, snapshotView, getSnapshotRoot(), new SerializeInInteraction(), true);
            }

        }
        catch (IOException e) {
        }
    }


    /**
     * Answers the serializer for an in-memory save. No file is prompted for or overwritten, no
     * preview is generated, and every entity and group is written. The save is marked internal
     * with the last-edited flag "End User", and it may take file ownership.
     */
    private static class SerializeOutInteraction implements SerializationDirector.SerializeOutInteraction{

        private View view;

        public SerializeOutInteraction(View view){
            this.view = view;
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
            return true;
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
            return true;
        }
    }

    /**
     * Answers the serializer while the snapshot is read back. It is for internal use, reads no
     * attachment info and allows no multiple copies of views. Any invalid-view or locked-view
     * report becomes a RuntimeException, so the load stops.
     */
    public static class SerializeInInteraction implements SerializationDirector.SerializeInInteraction{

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
            return false;
        }

        @Override
        public void informUserOfVersionMismatch(int fileVersion) {
        }

        @Override
        public void entityAdded(Entity makeControl) {
        }

        @Override
        public void informUserOfInvalidView(String message) {
            throw new RuntimeException("Bacview snapshot error: " + message);
        }

        @Override
        public void informUserOfLockedView(String message) {
            throw new RuntimeException("Bacview snapshot error: " + message);
        }

        @Override
        public boolean respectPermissionsOnFileOpen() {
            return true;
        }
    }

}
