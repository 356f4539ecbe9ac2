/*
 * Lists schematic file formats, each with its file extension and a flag saying whether it is a
 * source type; visio and dxf are, svg is not. Static helpers return all types, source types only,
 * or the source types an equipment definition has no schematic for, and look a type up by
 * extension.
 */
package com.callazo.salamander.foundation.types;

import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.SchematicDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum SchematicType {
    visio(".vdx",true),
    dxf(".dxf",true),
    svg(".svg",false);

    private String fileExtension;
    private boolean isSourceType;

    SchematicType(String fileExtension, boolean isSourceType) {
        this.fileExtension = fileExtension;
        this.isSourceType = isSourceType;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public boolean isSourceType() {
        return isSourceType;
    }

    /**
     * Arrays.asList gives a fixed-size list, so callers cannot add to or remove from it.
     */
    public static List<SchematicType> getAll() {
        return Arrays.asList(SchematicType.values());
    }


    /**
     * Removes each existing schematic's type from a fresh modifiable list of source types; an
     * equipment with one dxf schematic yields just visio.
     */
    public static List<SchematicType> getUnusedSourceTypes(EquipmentDef equipmentDef) {
        List<SchematicType> unusedSourceTypes = SchematicType.getAllSourceTypes();
        List<SchematicDef> schematics = equipmentDef.getSchematics();
        for(SchematicDef schematicDef : schematics){
            unusedSourceTypes.remove(schematicDef.getType());
        }
        return unusedSourceTypes;
    }

    public static List<SchematicType> getAllSourceTypes() {
        List<SchematicType> allSourceTypes = new ArrayList<>();
        List<SchematicType> allTypes = SchematicType.getAll();
        for(SchematicType schematicType : allTypes){
            if(schematicType.isSourceType())
                allSourceTypes.add(schematicType);
        }
        return allSourceTypes;
    }

    /**
     * Matching is exact and case-sensitive with the dot included, so .dxf finds dxf but .DXF
     * throws.
     */
    public static SchematicType findByFileExtension(String fileExtension) throws Exception {
        for(SchematicType schematicType: SchematicType.values()){
            if(schematicType.getFileExtension().equals(fileExtension))
                return schematicType;
        }
        throw new Exception("Schematic type for file extension " + fileExtension + " is not supported.");
    }
}
