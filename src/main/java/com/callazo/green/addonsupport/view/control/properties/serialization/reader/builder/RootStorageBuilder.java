package com.callazo.green.addonsupport.view.control.properties.serialization.reader.builder;

import com.callazo.green.addonsupport.view.control.properties.ControlStorage;
import com.callazo.green.addonsupport.view.control.properties.upgrade.StorageUpgradeProcess;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.NotNull;

/**
 * Collects the properties and resources read from the serialized XML of a control and, on
 * {@link #save(int)}, writes them into the control storage and brings them up to date with the
 * upgrade tasks of the control.
 */
public class RootStorageBuilder implements StorageBuilder {
    @NotNull
    private final ControlStorage controlStorage;
    @NotNull
    private final StorageUpgradeProcess storageUpgradeProcess;
    /**
     * LinkedHashMap keeps the order in which properties were read. A repeated name keeps its first
     * position but takes the last value.
     */
    private final Map<String, String> properties = new LinkedHashMap<>();
    private final List<Resource> resources = new ArrayList<>();

    public RootStorageBuilder(@NotNull ControlStorage controlStorage, @NotNull StorageUpgradeProcess storageUpgradeProcess) {
        this.controlStorage = controlStorage;
        this.storageUpgradeProcess = storageUpgradeProcess;
    }

    @Override
    public void addProperty(String name, String type, String value) {
        // The type is not kept. Only name and value reach the storage.
        properties.put(name, value);
    }

    @Override
    public void addResource(String id, byte[] data, String name) {
        // Resources are kept in a list, so repeated ids are all written, in read order.
        resources.add(new Resource(id, data, name));
    }

    /**
     * Writes what was read into the control storage, then runs the upgrade tasks from the version
     * the data was written with.
     *
     * @param readFileVersion the version of the file the data was read from
     * @return true if the storage was changed
     */
    public boolean save(int readFileVersion) {
        // Properties and resources are stored first so the upgrade tasks see the data read from
        // the file.
        for (Map.Entry<String, String> property : properties.entrySet()) {
            controlStorage.setProperty(property.getKey(), property.getValue());
        }
        for (Resource resource : resources) {
            controlStorage.setData(resource.id, resource.data, resource.name);
        }
        // This is called before the || below, so the upgrade always runs, even when nothing was
        // read.
        boolean upgraded = storageUpgradeProcess.handleUpgrade(controlStorage, readFileVersion);
        // Anything read counts as a change, even if it matches what the storage already held.
        return upgraded || !properties.isEmpty() || !resources.isEmpty();
    }

    private static final class Resource {
        private final String id;
        private final byte[] data;
        private final String name;

        Resource(String id, byte[] data, String name) {
            this.id = id;
            this.data = data;
            this.name = name;
        }
    }
}
