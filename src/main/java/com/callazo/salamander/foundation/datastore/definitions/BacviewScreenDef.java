/*
 * Named screen of an equipment record with a system-screen flag and a sort order, exposing its
 * text entries as BacviewTextDef through getBacviewText. update sets name, flag and sort order in
 * one call, and copy takes the new equipment plus a force flag.
 */
package com.callazo.salamander.foundation.datastore.definitions;

import java.util.List;

public interface BacviewScreenDef extends EquipmentDescendant, Identifiable, Sortable {
    long getID();

    void update(String screenName, boolean systemScreen, long sortOrder);

    boolean delete();

    void save();

    BacviewScreenDef copy(EquipmentDef newEquipment, boolean force);

    List<BacviewTextDef> getBacviewText();

    String getScreenName();

    void setScreenName(String screenName);

    boolean isSystemScreen();

    void setSystemScreen(boolean systemScreen);

    long getSortOrder();

    void setSortOrder(long sortOrder);

    void setEquipment(EquipmentDef equipmentDef);

    void setEquipmentID(long equipmentID);

    long getEquipmentID();

    EquipmentDef getEquipment();

    void incrementEquipmentVersions();
}
