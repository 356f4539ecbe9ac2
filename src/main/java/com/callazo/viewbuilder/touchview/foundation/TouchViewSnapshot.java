/*
 * Captures a touch view's undo/redo state. It takes a view instance of the current adapter's class
 * from the librarian, copies the current view's conditionals, screens, alarms and properties into
 * it, plus translations, theme and header buttons for custom views, and serializes it to one JSON
 * string through the transformer. Outside that JSON it keeps each screen's former index, the
 * active screen and aggregate control IDs, and the selected control IDs. toDisk writes these six
 * values as separate zip entries under a shared name prefix, fromDisk reads them back, and
 * buildSnapshotView turns the string into an adapter that matches the current view's kind.
 */
package com.callazo.viewbuilder.touchview.foundation;

import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.serialization.Serializer;
import com.callazo.green.builder.foundation.undoredo.Snapshot;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.TouchViewIOException;
import com.callazo.viewbuilder.touchview.foundation.serialization.transformer.TouchViewTransformer;
import com.callazo.viewbuilder.touchview.foundation.serialization.transformer.TouchViewUndoRedoTransformer;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainer;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainerType;
import com.callazo.viewbuilder.touchview.foundation.view.CustomHeaderButtonLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchView;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.EquipmentTouchPlusViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.EquipmentTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.SystemTouchPlusViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.SystemTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAlarm;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewType;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.Nullable;

/**
 * During an undoable modal operation, any state that will be altered will create a snapshot.
 * This snapshot stores all of the state information we need to fully undo/redo.
 * This includes: Screens(Add, Remove, Delete, Move), Conditional Displays(Add, Remove, Alter)
 */
public class TouchViewSnapshot implements Snapshot {
    /**
     * File name for storing indices of Touch View Screens
     */
    private static final String JSON_INDICES = "indices.json";
    /**
     * Zip entry names used by toDisk and fromDisk. Each is appended to the caller's prefix, so
     * both sides need the same prefix to find the same entries.
     */
    private static final String JSON_SELECTION = "selection.json";
    private static final String JSON_SCREEN_SELECTION = "screen.selection.json";
    private static final String JSON_SCREEN = "screen.json";
    private static final String JSON_AGGREGATE = "aggregate.json";

    /**
     * File name for storing state of the Touch View Object model
     */
    private static final String JSON_DATA = "data.json";

    /**
     * Converts the snapshot view to its JSON string here, and buildSnapshotView later uses it to
     * decode that string back into an adapter.
     */
    private TouchViewUndoRedoTransformer transformer;

    /**
     * Set only by freezeSnapshot and never cleared in this class.
     */
    private boolean isSnapshotFrozen = false;
    /**
     * Encodes the small side values, and wraps the view JSON as a JSON string literal for the zip.
     */
    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * The serialized snapshot view, set by the capturing constructor or replaced by fromDisk, and
     * read by buildSnapshotView and toDisk.
     */
    private String jsonStreamSnapshot;

    /**
     * Maps each captured screen ID to the index it had in the current view at capture time. A
     * repeated screen ID overwrites the earlier entry.
     */
    private Map<String, Integer> lastKnownIndices = new HashMap<>();
    /**
     * IDs of the adapter's selected entities, in the order the adapter returned them.
     */
    private List<String> preservedSelectedControls = new ArrayList<>();
    /**
     * IDs of controls selected inside the active custom screen, filled only when the active
     * container is not a screen.
     */
    private List<String> preservedSelectedScreenControls = new ArrayList<>();

    /**
     * ID of the current view's active screen at capture time.
     */
    private String preservedActiveScreenId;

    /**
     * Parent control ID of the active non-screen container. It is null when there is no active
     * container or the container is a screen, and a null survives the zip round trip as JSON null.
     */
    private String preservedActiveAggregateControlId;

    /**
     * Captures the state of the Touch View inside a JSON format ready to go back into a View Adapter.
     */
    public TouchViewSnapshot(ViewLibrarian viewLibrarian, TouchViewAdapter currentViewAdapter, List<Screen> screens, TouchViewUndoRedoTransformer touchViewUndoRedoTransformer) {
        // Kept so buildSnapshotView decodes with the transformer that produced the JSON.
        transformer = touchViewUndoRedoTransformer;

        // The librarian supplies a view instance of the current adapter's class, and the capture
        // steps below write into that instance's touch view rather than into currentViewAdapter's.
        final TouchViewAdapter snapshotViewAdapter = (TouchViewAdapter)viewLibrarian.getViewInstance(currentViewAdapter.getClass());
        TouchView snapshotTouchView = snapshotViewAdapter.getTouchView();

        snapshotTouchView = initializeSnapshotTouchView(snapshotTouchView, screens, currentViewAdapter);

        // Serializing in the constructor fixes the state as a string now, so later edits to the
        // live view do not alter jsonStreamSnapshot.
        createSnapshotJSON(transformer, snapshotTouchView);
    }

    /**
     * Recover the state of the Touch View from a snapshot.
     */
    public TouchViewSnapshot(ZipFile zipFile, String prefaceName, TouchViewUndoRedoTransformer transformer) {
        // Only the side values and the JSON string are restored here. No touch view exists until
        // buildSnapshotView decodes the string.
        this.transformer = transformer;
        // The serializer argument is passed as null; fromDisk does not read it.
        fromDisk(zipFile, prefaceName, null);
    }

    /**
     * Runs the capture steps and returns the same snapshot touch view it was given, now populated
     * from the current view and adapter.
     */
    private TouchView initializeSnapshotTouchView(TouchView snapshotTouchView, List<Screen> screens, TouchViewAdapter currentViewAdapter) {
        final TouchView currentTouchView = currentViewAdapter.getTouchView();

        captureConditionals(snapshotTouchView, currentTouchView.getConditionalLibrarian());
        captureScreens(snapshotTouchView, screens, currentTouchView);
        // Resets the aggregate control ID, then may set it and append the active custom screen's
        // selected control IDs.
        captureActiveControlContainer(currentTouchView);
        captureAlarms(snapshotTouchView, currentViewAdapter.getAlarms());
        captureSelectedControls(currentViewAdapter);

        // The language director is handed to the snapshot view by setter, not rebuilt; the
        // custom-only resources below are passed the same way.
        snapshotTouchView.setLanguageValueDirector(currentTouchView.getLanguageValueDirector());

        snapshotTouchView.copyViewProperties(currentTouchView);

        // Only custom views carry translations, theme and header buttons. The type check guards
        // both casts, which would fail for the other view types.
        if (currentTouchView.getType() == TouchViewType.CUSTOM) {
            CustomTouchView customSnapshotView = (CustomTouchView)snapshotTouchView;
            CustomTouchView customCurrentView = (CustomTouchView)currentTouchView;
            customSnapshotView.setTranslationResources(customCurrentView.getTranslationResources());
            customSnapshotView.setTheme(customCurrentView.getTheme());
            captureCustomButtonLibrarian(customSnapshotView, customCurrentView);
        }

        return snapshotTouchView;
    }

    /**
     * Appends rather than replaces, so a new snapshot starts from the empty list set at field
     * initialization.
     */
    private void captureSelectedControls(TouchViewAdapter currentView) {
        List<Entity> currentControls = currentView.getSelectedEntities();
        for (Entity control : currentControls) {
            preservedSelectedControls.add(control.getId());
        }
    }

    private void captureCustomButtonLibrarian(final CustomTouchView snapshotCustomTouchView, final CustomTouchView currentCustomTouchView) {
        CustomHeaderButtonLibrarian currentCustomHeaderButtonLibrarian = currentCustomTouchView.getCustomHeaderButtonLibrarian();
        snapshotCustomTouchView.setCustomHeaderButtonLibrarian(currentCustomHeaderButtonLibrarian);
    }

    /**
     * Needs the current view to have an active screen, because its ID is read without a null
     * check. A null screen list records no indices and adds no screens.
     */
    private void captureScreens(TouchView snapshotTouchView, List<Screen> screens, TouchView currentTouchView) {
        preservedActiveScreenId = currentTouchView.getActiveScreen().getId();
        if (screens != null) {
            for (Screen touchViewScreen : screens) {
                // The index comes from the current view, so recoverIndex later returns the
                // original position. For example, screens A at 4 and B at 1 record A→4 and B→1.
                lastKnownIndices.put(touchViewScreen.getId(), currentTouchView.indexOf(touchViewScreen));
                try {
                    // Every screen is added with position argument 0. Any failure stops the
                    // capture with an unchecked exception that carries the original message.
                    snapshotTouchView.addScreenTemporarily(touchViewScreen, 0);
                }
                catch (Exception e) {
                    throw new RuntimeException(e.getMessage());
                }

            }
        }
    }

    private void captureConditionals(TouchView snapshotTouchView, ConditionalLibrarian conditionalLibrarian) {
        snapshotTouchView.setConditionalLibrarian(conditionalLibrarian);
    }

    /**
     * Clearing the ID first means that no container, or a screen container, leaves it null.
     */
    private void captureActiveControlContainer(TouchView currentTouchView) {
        preservedActiveAggregateControlId = null;
        ControlContainer activeControlContainer = currentTouchView.getActiveControlContainer();
        if (activeControlContainer != null && !activeControlContainer.isType(ControlContainerType.screen)) {
            preservedActiveAggregateControlId = activeControlContainer.getParentControlId();
            // For a non-screen container, the current view is expected to return an active custom
            // screen here, since its selection is read without a null check.
            CustomScreen activeCustomScreen = currentTouchView.fetchActiveCustomScreen();
            for (Entity control : activeCustomScreen.selectedControls()) {
                preservedSelectedScreenControls.add(control.getId());
            }
        }
    }

    /**
     * A null alarm list leaves the snapshot view's alarms untouched. A failure in setAlarms
     * becomes an unchecked exception.
     */
    private void captureAlarms(TouchView snapshotTouchView, List<TouchViewAlarm> alarms) {
        if (alarms != null) {
            try {
                snapshotTouchView.setAlarms(alarms);
            }
            catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            }
        }
    }

    /**
     * Stores the transformer's string form of the snapshot view. An encoding failure is rethrown
     * unchecked with its cause attached.
     */
    private void createSnapshotJSON(TouchViewTransformer transformer, TouchView snapshotTouchView) {
        try {
            jsonStreamSnapshot = transformer.intoString(snapshotTouchView);
        }
        catch (TouchViewIOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public View buildSnapshotView(ViewLibrarian viewLibrarian, View currentView) {
        // Stays null when currentView matches none of the adapter classes below, so such views get
        // null back.
        TouchViewAdapter builtTouchViewAdapter = null;
        try {
            // The plain and Plus variants of equipment views share one decoder, as do the system
            // views. The choice follows the current view's class, not anything stored in the
            // snapshot.
            if (currentView instanceof EquipmentTouchViewAdapter || currentView instanceof EquipmentTouchPlusViewAdapter) {
                builtTouchViewAdapter = transformer.intoEquipmentTouchViewAdapter(jsonStreamSnapshot);
            }
            else if (currentView instanceof SystemTouchViewAdapter || currentView instanceof SystemTouchPlusViewAdapter) {
                builtTouchViewAdapter = transformer.intoSystemTouchViewAdapter(jsonStreamSnapshot);
            }
            else if (currentView instanceof CustomTouchViewAdapter) {
                builtTouchViewAdapter = transformer.intoCustomTouchViewAdapter(jsonStreamSnapshot);
            }
            return builtTouchViewAdapter;
        }
        catch (TouchViewIOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void freezeSnapshot() {
        // One-way flag; this class has no method that unfreezes.
        isSnapshotFrozen = true;
    }

    @Override
    public boolean isSnapshotFrozen() {
        return isSnapshotFrozen;
    }

    /**
     * Preserve the state of the Snapshot Touch View as JSON files inside an Undo Redo Token Zip File.
     */
    @Override
    public void toDisk(ZipOutputStream zipOutStream, String prefaceName) {
        try {
            // Each name is the prefix followed by a fixed file name with no separator added. For
            // example, prefix "u1/" gives "u1/indices.json".
            ZipEntry entry = new ZipEntry(prefaceName + JSON_INDICES);
            final String indices = objectMapper.writeValueAsString(lastKnownIndices);
            // putNextEntry closes any active entry first, so each write lands in the entry just
            // opened. The last entry is left open on the caller's stream.
            zipOutStream.putNextEntry(entry);
            zipOutStream.write(indices.getBytes());

            entry = new ZipEntry(prefaceName + JSON_SCREEN);
            final String screen = objectMapper.writeValueAsString(preservedActiveScreenId);
            zipOutStream.putNextEntry(entry);
            zipOutStream.write(screen.getBytes());

            entry = new ZipEntry(prefaceName + JSON_AGGREGATE);
            // A null aggregate control ID is written as the JSON literal null.
            final String viewPort = objectMapper.writeValueAsString(preservedActiveAggregateControlId);
            zipOutStream.putNextEntry(entry);
            zipOutStream.write(viewPort.getBytes());

            entry = new ZipEntry(prefaceName + JSON_SELECTION);
            final String selection = objectMapper.writeValueAsString(preservedSelectedControls);
            zipOutStream.putNextEntry(entry);
            zipOutStream.write(selection.getBytes());

            entry = new ZipEntry(prefaceName + JSON_SCREEN_SELECTION);
            final String screenSelection = objectMapper.writeValueAsString(preservedSelectedScreenControls);
            zipOutStream.putNextEntry(entry);
            zipOutStream.write(screenSelection.getBytes());

            entry = new ZipEntry(prefaceName + JSON_DATA);
            // The view JSON is encoded again as a JSON string, so it is stored quoted and escaped.
            // fromDisk reads it with String.class to unwrap it.
            String data = objectMapper.writeValueAsString(jsonStreamSnapshot);
            zipOutStream.putNextEntry(entry);
            // This entry is encoded as UTF-8 explicitly, while the earlier entries use the
            // platform default charset.
            zipOutStream.write(data.getBytes("UTF-8"));
        }
        catch (IOException e) {
            // Any write failure aborts with an unchecked exception that wraps the IOException.
            throw new RuntimeException("Undo Redo tokens are not writable!", e);
        }
    }

    /**
     * Load the snapshot state from the JSON files inside an Undo Redo Token Zip File.
     */
    @Override
    public void fromDisk(ZipFile zipFile, String prefaceName, @Nullable Serializer serializer) {
        // Entries are found by name, so reading in a different order from toDisk is fine. The
        // prefix has to match the one used when writing.
        try {
            ZipEntry currentEntry = zipFile.getEntry(prefaceName + JSON_DATA);
            // Unwraps the JSON string literal written by toDisk back into the raw view JSON.
            jsonStreamSnapshot = objectMapper.readValue(zipFile.getInputStream(currentEntry), String.class);

            currentEntry = zipFile.getEntry(prefaceName + JSON_SCREEN);
            preservedActiveScreenId = objectMapper.readValue(zipFile.getInputStream(currentEntry), String.class);

            currentEntry = zipFile.getEntry(prefaceName + JSON_AGGREGATE);
            preservedActiveAggregateControlId = objectMapper.readValue(zipFile.getInputStream(currentEntry), String.class);

            currentEntry = zipFile.getEntry(prefaceName + JSON_SELECTION);
            // The TypeReference carries the element type, so Jackson builds an ArrayList of
            // String.
            preservedSelectedControls = objectMapper.readValue(zipFile.getInputStream(currentEntry), new TypeReference<ArrayList<String>>() {
            });

            currentEntry = zipFile.getEntry(prefaceName + JSON_SCREEN_SELECTION);
            preservedSelectedScreenControls = objectMapper.readValue(zipFile.getInputStream(currentEntry), new TypeReference<ArrayList<String>>() {
            });

            currentEntry = zipFile.getEntry(prefaceName + JSON_INDICES);
            // Replaces the whole indices map, so any screen ID absent from the stored map yields
            // null from recoverIndex.
            lastKnownIndices = objectMapper.readValue(zipFile.getInputStream(currentEntry), new TypeReference<HashMap<String, Integer>>() {
            });
        }
        catch (IOException e) {
            // Any read failure is rethrown unchecked with its cause attached.
            throw new RuntimeException("Undo Redo tokens are unreadable!", e);
        }
    }

    /**
     * Returns the screen's index at capture time, or null when that screen ID was not captured.
     */
    public Integer recoverIndex(String screenId) {
        return lastKnownIndices.get(screenId);
    }

    public String getPreservedActiveScreenId() {
        return preservedActiveScreenId;
    }

    public String getPreservedActiveAggregateControlId() {
        return preservedActiveAggregateControlId;
    }

    /**
     * Returns the internal list itself, so a caller's changes alter this snapshot's stored
     * selection.
     */
    public List<String> getPreservedSelectedControls() {
        return preservedSelectedControls;
    }

    public List<String> getPreservedSelectedScreenControls() {
        return preservedSelectedScreenControls;
    }
}
