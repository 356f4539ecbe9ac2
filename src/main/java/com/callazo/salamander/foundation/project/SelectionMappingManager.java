/*
 * Looks up SelectionMapping lists by exact, case-sensitive name in the map given at construction.
 * HashMap.get returns null when the name is unknown.
 */
package com.callazo.salamander.foundation.project;

import java.util.HashMap;
import java.util.List;

public class SelectionMappingManager {
    private HashMap<String,List<SelectionMapping>> selectionMappingMap;

    public SelectionMappingManager(HashMap<String, List<SelectionMapping>> selectionMappingMap) {
        this.selectionMappingMap = selectionMappingMap;
    }

    public List<SelectionMapping> findByName(String name){
        return selectionMappingMap.get(name);
    }
}
