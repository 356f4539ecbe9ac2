package com.callazo.salamander.foundation.datastore.factory;

import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.common.XMLDocument;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.SchematicDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SchematicMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.foundation.types.identifier.SchematicIdentifier;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.dom4j.Document;

/**
 * Static loaders for base schematics. The class is abstract only so that it is never instantiated.
 */
public abstract class SchematicFactory
{
	/**
	 * Loads the base schematic of the specified equipment and schematic type
	 * @param equipmentReferenceName the equipment reference name to load
	 * @param type the schematic type to load
     * @return a new input stream, or null if no schematic is found
	 */
	public static InputStream loadAsStream(String equipmentReferenceName, String equipmentVersion, SchematicType type, SALCrossDatabase salCrossDatabase) throws Exception
	{
		ByteArrayInputStream drawingStream = null;
        EquipmentVersion versionHandler = new EquipmentVersion(equipmentVersion);
        // equipmentDef is used without a null check, so an unknown reference name or version fails
        // before the schematic lookup.
        EquipmentDef equipmentDef = EquipmentMapper.findByReferenceNameAndVersion(salCrossDatabase, equipmentReferenceName,versionHandler.getMajorVersion(), versionHandler.getMinorVersion());
        // Only the base schematic identifier is looked up, filtered by the requested type.
        SchematicDef sd = SchematicMapper.findByEquipmentIDAndSchematicIdentifierAndType(salCrossDatabase, equipmentDef.getID(), SchematicIdentifier.base, type);
        if ( sd != null )
	    {
	    	byte[] schematicBytes = sd.getData();
	    	// The bytes are decoded and re-encoded with the platform default charset both times,
	    	// so the stream holds the default-charset form of the stored data.
	    	String drawingAsString = new String(schematicBytes);
            drawingStream = new ByteArrayInputStream(drawingAsString.getBytes());
	    }

		return drawingStream;
	}

	/**
	 * Loads the base schematic of the specified equipment and schematic type as an XML document
	 * @param equipmentReferenceName the equipment reference name to load
	 * @param type the schematic type to load
	 * @return the schematic document
	 * @throws Exception if the schematic cannot be loaded
	 */
	public static Document loadAsXML(String equipmentReferenceName, String equipmentVersion, SchematicType type, SALCrossDatabase salCrossDatabase) throws Exception
	{
		// The stream can be null when no schematic exists. That null goes straight to
		// loadDocument.
		InputStream inputStream = loadAsStream(equipmentReferenceName, equipmentVersion, type, salCrossDatabase);
		XMLDocument xmlDoc = new XMLDocument();
		return xmlDoc.loadDocument(inputStream);
	}
}
