/*
 * Keeps an editable set of discovered devices and their objects, adding a hidden list and a
 * modified flag on top of a DiscoveredObjectsLord. Device and object queries pass filters down to
 * the lord's devices and hand this editor in as the VisibilityLord, so filters can check what is
 * hidden. Adding or removing content in the lord, changing visibility, and saving a filter or
 * properties editor all set the modified flag. Modification observers hear only about real changes
 * of that flag, and visibility observers are told which items changed.
 */
package com.callazo.thirdparty.foundation;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.foundation.ObserverLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.properties.foundation.EditingCompleteObserver;
import com.callazo.green.toolscommon.properties.foundation.PropertiesEditor;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.thirdparty.foundation.filters.BasicFilter;
import com.callazo.thirdparty.foundation.filters.DeviceFilter;
import com.callazo.thirdparty.foundation.filters.FilterModifiedObserver;
import com.callazo.thirdparty.foundation.filters.ObjectFilter;
import com.callazo.thirdparty.foundation.filters.editor.BasicFilterEditor;
import com.callazo.thirdparty.foundation.generator.ControlProgramGenerator;
import com.callazo.thirdparty.foundation.properties.ExtendedObjectPropertiesEditor;
import com.callazo.thirdparty.foundation.symbols.SymbolLord;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DiscoveredObjectsEditor implements VisibilityLord
{
    protected Foundation foundation;
    private ObserverLord<VisibilityObserver> visibilityObserverLord = new ObserverLord<VisibilityObserver>();
    protected ObserverLord<FilterModifiedObserver> filterModifiedObserverLord = new ObserverLord<FilterModifiedObserver>();
    private ObserverLord<ModificationObserver> modifiedObserverLord = new ObserverLord<ModificationObserver>();
    /**
     * Every add or remove reported by this lord reaches the observer registered in the
     * constructor, which marks the editor modified.
     */
    protected DiscoveredObjectsLord discoveredObjectsLord = new DiscoveredObjectsLord();
    protected SymbolLord symbolLord;
    /**
     * An object counts as visible unless it is in this list, and lookups use List.contains/remove,
     * so equals decides membership; changeVisibility never adds an item that is already here.
     */
    private List<DiscoveredObject> hiddenObjects = new ArrayList<DiscoveredObject>();
    private List<DiscoveredDevice> hiddenDevices = new ArrayList<DiscoveredDevice>();
    private boolean isModified;

    public DiscoveredObjectsEditor(Foundation foundation) {
        this.foundation = foundation;
        symbolLord = new SymbolLord(foundation.getRootLibrarian());

        // Any add or remove of devices or objects in the lord sets the modified flag, whatever the
        // lists contain, including when they are empty.
        discoveredObjectsLord.addObjectObserver(new DiscoveredObjectsLord.ObjectObserver()
        {
            public void objectsRemoved(List<DiscoveredObject> removedObjects)
            {
                setModified();
            }

            public void devicesRemoved(List<DiscoveredDevice> removedDevices)
            {
                setModified();
            }

            public void objectsAdded(List<DiscoveredObject> addedObjects)
            {
                setModified();
            }

            public void devicesAdded(List<DiscoveredDevice> addedObjects)
            {
                setModified();
            }
        }, false);
    }

    /**
     * The lord is emptied first, then every hidden item is made visible again. Copies are passed
     * because changeVisibility removes from the very list it would otherwise be iterating. No
     * visibility observers are notified here. Clearing the flag last cancels the setModified calls
     * that the steps above trigger.
     */
    public void clear() {
        discoveredObjectsLord.clear();
        changeVisibility(hiddenObjects, new ArrayList<DiscoveredObject>(hiddenObjects), true);
        changeVisibility(hiddenDevices, new ArrayList<DiscoveredDevice>(hiddenDevices), true);
        clearModifiedInternal();
    }

    public SymbolLord getSymbolLord() {
        return symbolLord;
    }

    public void addVisibilityObserver(VisibilityObserver observer, boolean inEventQueue) {
        visibilityObserverLord.addObserver(observer, inEventQueue);
    }

    public void removeVisibilityObserver(VisibilityObserver observer) {
        visibilityObserverLord.removeObserver(observer);
    }

    public void addModificationObserver(ModificationObserver observer, boolean inEventQueue) {
        modifiedObserverLord.addObserver(observer, inEventQueue);
    }

    public void removeModificationObserver(ModificationObserver observer) {
        modifiedObserverLord.removeObserver(observer);
    }

    public void addFilterModifiedObserver(FilterModifiedObserver observer, boolean inEventQueue) {
        filterModifiedObserverLord.addObserver(observer, inEventQueue);
    }

    public void removeFilterModifiedObserver(FilterModifiedObserver observer) {
        filterModifiedObserverLord.removeObserver(observer);
    }

    public DiscoveredObjectsLord getDiscoveredObjectsLord() {
        return discoveredObjectsLord;
    }

    public List<DiscoveredDevice> getAllDevices() {
        return discoveredObjectsLord.getAllDevices();
    }

    /**
     * The filter gets this editor as its VisibilityLord, so it can test isVisible while matching.
     */
    public List<DiscoveredDevice> getDevices(final DeviceFilter deviceFilter) {
        return ListUtil.findAll(discoveredObjectsLord.getAllDevices(), new ListUtil.Criteria<DiscoveredDevice>()
        {
            public boolean matches(DiscoveredDevice object)
            {
                return deviceFilter.matches(object, DiscoveredObjectsEditor.this);
            }
        });
    }

    public DiscoveredObject findObjectByUniqueID(long uniqueID) {
        return discoveredObjectsLord.findObjectByUniqueID(uniqueID);
    }

    /**
     * Results come in device order, then in each device's own object order; an object returned by
     * two devices would appear twice.
     */
    public List<DiscoveredObject> getObjects(final DeviceFilter deviceFilter, final ObjectFilter objectFilter) {
        final List<DiscoveredObject> results = new ArrayList<DiscoveredObject>();
        ListUtil.forEach(getDevices(deviceFilter), new ListUtil.Operation<DiscoveredDevice>()
        {
            public void operate(DiscoveredDevice device)
            {
                results.addAll(device.getObjects(objectFilter, DiscoveredObjectsEditor.this));
            }
        });

        return results;
    }

    /**
     * A match-all filter is passed, so which objects each device returns is decided entirely by
     * the device's getObjects with this editor as VisibilityLord.
     */
    public List<DiscoveredObject> getAllObjects() {
        final List<DiscoveredObject> results = new ArrayList<DiscoveredObject>();
        ListUtil.forEach(getAllDevices(), new ListUtil.Operation<DiscoveredDevice>()
        {
            public void operate(DiscoveredDevice device)
            {
                results.addAll(device.getObjects(new ObjectFilter()
                {
                    public boolean matches(DiscoveredObject object, VisibilityLord visibilityLord)
                    {
                        return true;
                    }
                }, DiscoveredObjectsEditor.this));
            }
        });

        return results;
    }


    /**
     * Observers are notified only when at least one object actually changed, and they receive just
     * those objects, not the whole request.
     */
    public void setObjectVisibility(List<DiscoveredObject> objects, final boolean isVisible) {
        final List<DiscoveredObject> affectedObjects = changeVisibility(hiddenObjects, objects, isVisible);

        if (!affectedObjects.isEmpty())
            visibilityObserverLord.notifyObservers(new ObserverLord.ObserverNotification<VisibilityObserver>()
            {
                public void notify(VisibilityObserver observer)
                {
                    observer.objectVisibleChanged(affectedObjects, isVisible);
                }
            });
    }

    public void setDeviceVisibility(List<DiscoveredDevice> devices, final boolean isVisible) {
        final List<DiscoveredDevice> affectedDevices = changeVisibility(hiddenDevices, devices, isVisible);

        if (!affectedDevices.isEmpty())
            visibilityObserverLord.notifyObservers(new ObserverLord.ObserverNotification<VisibilityObserver>()
            {
                public void notify(VisibilityObserver observer)
                {
                    observer.deviceVisibleChanged(affectedDevices, isVisible);
                }
            });
    }


    // Updates the hidden list and returns only the items whose visibility actually changed.
    private <T> List<T> changeVisibility(final List<T> listToHiddenObjects, List<T> objectsToChangeVisibility, final boolean markVisible) {
        // Worked case: hidden is [A, B]. Marking [B, C] visible removes B and returns [B], while C
        // is ignored. Marking [A, C] hidden skips A, which is already present, appends C and
        // returns [C]. remove drops only the first equal entry.
        final List<T> affectedObjects = new ArrayList<T>();
        ListUtil.forEach(objectsToChangeVisibility, new ListUtil.Operation<T>()
        {
            public void operate(T object)
            {
                if (markVisible) {
                    if (listToHiddenObjects.remove(object))
                        affectedObjects.add(object);
                } else if (!listToHiddenObjects.contains(object)) {
                    listToHiddenObjects.add(object);
                    affectedObjects.add(object);
                }
            }
        });
        // The editor is marked modified only if the hidden list really changed, so a request that
        // changes nothing leaves the flag untouched.
        if (!affectedObjects.isEmpty())
            setModified();

        return affectedObjects;
    }

    public boolean isVisible(DiscoveredObject object) {
        return !hiddenObjects.contains(object);
    }

    public boolean isVisible(DiscoveredDevice device) {
        return !hiddenDevices.contains(device);
    }

    public List<DiscoveredObject> getHiddenObjects() {
        return Collections.unmodifiableList(hiddenObjects);
    }

    public List<DiscoveredDevice> getHiddenDevices() {
        return Collections.unmodifiableList(hiddenDevices);
    }

    /**
     * Used when restoring saved state: the lists are appended without a duplicate check and
     * without setting the modified flag. Observers are notified even if both lists are empty,
     * devices first and then objects, once per observer.
     */
    void addHiddenObjects(final List<DiscoveredObject> hiddenObjects, final List<DiscoveredDevice> hiddenDevices) {
        this.hiddenObjects.addAll(hiddenObjects);
        this.hiddenDevices.addAll(hiddenDevices);

        visibilityObserverLord.notifyObservers(new ObserverLord.ObserverNotification<VisibilityObserver>()
        {
            public void notify(VisibilityObserver observer)
            {
                observer.deviceVisibleChanged(hiddenDevices, false);
                observer.objectVisibleChanged(hiddenObjects, false);
            }
        });
    }

    /**
     * Receives only the items whose hidden state changed, plus the new state they all share.
     */
    public interface VisibilityObserver {
        void objectVisibleChanged(List<DiscoveredObject> objects, boolean isVisible);

        void deviceVisibleChanged(List<DiscoveredDevice> devices, boolean isVisible);
    }

    public interface ModificationObserver {
        void editorModified(DiscoveredObjectsEditor editor);
    }

    public ExtendedObjectPropertiesEditor createDiscoveredObjectEditor(DiscoveredObject object, LanguageInfo applicationLanguageInfo) {
        return new ExtendedObjectPropertiesEditor(object, applicationLanguageInfo);
    }

    /**
     * Adds the directory prompt, the overwrite confirmation for conflicting files, and error
     * reporting to the generator's interaction callbacks.
     */
    public interface GenerateControlProgramInteraction extends ControlProgramGenerator.Interaction {
        File promptForDirectory();

        boolean promptToConfirmOverwriteFiles(List<File> conflictingFiles);

        public void reportError(String errorMessage);
    }

    /**
     * Marks the editor modified only when an editor finished with savedSettings true; finishing
     * without saving leaves the flag as it was.
     */
    protected class ModifiedEditingCompleteObserver implements EditingCompleteObserver<PropertiesEditor>
    {
        public void editingSuccessfullyCompleted(PropertiesEditor editor, boolean savedSettings)
        {
            if (savedSettings)
                setModified();
        }
    }

    /**
     * The returned editor is already wired so that a saved edit marks this editor modified and
     * notifies filter observers about basicFilter.
     */
    public BasicFilterEditor editFilter(final BasicFilter basicFilter) {
        final BasicFilterEditor filterEditor = new BasicFilterEditor(basicFilter, this);

        setupFilterEditorEndEditObservers(basicFilter, filterEditor);

        return filterEditor;
    }

    protected void setupFilterEditorEndEditObservers(final BasicFilter basicFilter, BasicFilterEditor filterEditor)
    {
        filterEditor.addEditingCompleteObserver(new EditingCompleteObserver<PropertiesEditor>()
        {
            public void editingSuccessfullyCompleted(PropertiesEditor editor, boolean savedSettings)
            {
                // setModified runs before the filter notification, so filter observers already see
                // isModified() as true.
                if (savedSettings) {
                    setModified();
                    filterModifiedObserverLord.notifyObservers(new ObserverLord.ObserverNotification<FilterModifiedObserver>()
                    {
                        public void notify(FilterModifiedObserver observer)
                        {
                            observer.filterModified(basicFilter);
                        }
                    });
                }
            }
        });
    }

    public boolean isModified()
    {
        return isModified;
    }

    protected void setModified() {
        setModified(true);
    }

    /**
     * The early return means observers fire once per transition: a second setModified while
     * already modified, or a clear while already clean, sends no event.
     */
    private void setModified(boolean isModified)
    {
        if (this.isModified == isModified)
            return;

        this.isModified = isModified;

        modifiedObserverLord.notifyObservers(new ObserverLord.ObserverNotification<ModificationObserver>()
        {
            public void notify(ModificationObserver observer)
            {
                observer.editorModified(DiscoveredObjectsEditor.this);
            }
        });
    }

    /**
     * Public so the serializer can reset the flag after writing or reading; it notifies
     * modification observers if the flag was set.
     */
    public void clearModifiedInternal()
    {
        setModified(false);
    }
}
