/*
 * Collects everything the composer needs for one gen5 download. That is the definition files keyed
 * by name, the instances in the order added, an optional touch view and an optional summary
 * marker. The marker is handed out encrypted.
 */
package com.callazo.green.core.download.impl.gen5;

import com.callazo.green.common.foundation.permissions.ForDownloadSummaryMarker;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.core.gcp.Gen5DownloadStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Download information for a gen5 download: equipment definition files, equipment instances, the touch view and
 * the summary marker.
 */
public class J5DownloadInfo {
    private int systemDeviceInstance;


    /**
     * Keyed by J5DefinitionFile.getName(), so adding a second definition with the same name
     * replaces the first.
     */
    private final Map<String, J5DefinitionFile> nameToEquipmentFileMap = new HashMap<>();

    /**
     * Kept in insertion order; the composer deploys and loads instances in this order.
     */
    private final List<J5InstanceInfo> equipmentInstances = new ArrayList<>();

    private ForDownloadSummaryMarker forDownloadSummaryMarker;
    /**
     * May be null; the composer checks for null before using it.
     */
    private J5TouchView touchView;


    public J5DownloadInfo() { }

    /**
     * @return the system device instance.
     */
    public int getSystemDeviceInstance() {
        return systemDeviceInstance;
    }

    /**
     * Package-private, so only classes in this package can change the device instance.
     */
    void setSystemDeviceInstance(int systemDeviceInstance) {
        this.systemDeviceInstance = systemDeviceInstance;
    }

    public Optional<J5DefinitionFile> getEquipmentDefinition(String definitionName) {
        return Optional.ofNullable(nameToEquipmentFileMap.get(definitionName));
    }

    public void addEquipmentDefinition(J5DefinitionFile equipmentFile) {
        this.nameToEquipmentFileMap.put(equipmentFile.getName(), equipmentFile);
    }

    /**
     * Returns a live view of the map values, with HashMap iteration order.
     */
    public Collection<J5DefinitionFile> getEquipmentDefinitions() {
        return nameToEquipmentFileMap.values();
    }

    public void addEquipmentInstance(J5InstanceInfo equipmentInfo) {
        this.equipmentInstances.add(equipmentInfo);
    }

    /**
     * Read-only view of the live list, so it also shows instances added later.
     */
    public List<J5InstanceInfo> getEquipmentInstances() {
        return Collections.unmodifiableList(equipmentInstances);
    }

    /**
     * Read from Gen5DownloadStatus on each call rather than stored here, and returned as its
     * decimal string form.
     */
    public String getDownloadStatusObjectInstance() {
        return String.valueOf(Gen5DownloadStatus.getDownloadStatusObjectInstance());
    }

    public void setForDownloadSummaryMarker(ForDownloadSummaryMarker forDownloadSummaryMarker) {
        this.forDownloadSummaryMarker = forDownloadSummaryMarker;
    }

    public ForDownloadSummaryMarker getForDownloadSummaryMarker() {
        return forDownloadSummaryMarker;
    }

    /**
     * Encrypts the marker through Manager on every call. Returns empty when no marker has been
     * set.
     */
    public Optional<String> getCipherdSummaryMarker() {
        if (this.forDownloadSummaryMarker != null) {
            return Optional.of( Manager.getForDownloadSummaryMarkerAsEncryptedString(forDownloadSummaryMarker));
        }
        return Optional.empty();
    }

    public void setTouchView(J5TouchView touchView) { this.touchView = touchView; }

    public J5TouchView getTouchView() { return touchView; }
}
