/*
 * Copies an equipment by writing it into a fresh equipment XML element and reading that element
 * back into a new equipment obtained from the source's connection. The string variant clones first
 * and then serializes the clone to XML. Errors are printed and swallowed, so cloneEquipment can
 * return null and cloneEquipmentToString can return an empty string.
 */
package com.callazo.salamander.foundation.datastore.factory;

import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.xml.reader.EquipmentReader;
import com.callazo.salamander.foundation.project.xml.writer.EquipmentWriter;
import com.callazo.salamander.foundation.types.PDDConstants;

import org.dom4j.Element;

public class CloneFactory implements PDDConstants {

	public static Equipment cloneEquipment(Equipment sourceEquipment) {
		Equipment retEquipment = null;
		
		try {

			Element clone = Dom4JUtility.createDocument("equipment");	
			EquipmentWriter ew = new EquipmentWriter(clone, sourceEquipment);
			ew.execute();
			
			SalConnection conn = sourceEquipment.getConnection();
			// The target comes from the source's connection for the same type, version and locale,
			// and the XML written above is then read into it.
			retEquipment = conn.getEquipment(sourceEquipment.getType(), new EquipmentVersion(sourceEquipment.getVersion()), sourceEquipment.getLocale());
			EquipmentReader er = new EquipmentReader(clone, retEquipment);
			er.execute();
			
			// Each clone gets the same unique reference name, equipment, whatever the source was
			// called.
			retEquipment.setUniqueReferenceName("equipment");
			Thread.sleep(100);
		}catch (Exception e) {
			System.out.println("Failure in CloneFactory method cloneEquipment().  " + e.getMessage());
		}

	    return retEquipment;
	}

	
	public static String cloneEquipmentToString(Equipment sourceEquipment) {
		String retXMLString = "";
		
		try {
			Equipment retEquipment = cloneEquipment(sourceEquipment);
			Element retElement = Dom4JUtility.createDocument("equipment");	
			EquipmentWriter ew = new EquipmentWriter(retElement, retEquipment);
			ew.execute();
	
		    // The XML is written from the clone, not the source, so it carries the reference name
		    // set during cloning.
		    retXMLString = retElement.asXML();
		}catch (Exception e) {
			System.out.println("Failure in CloneFactory method cloneEquipmentToString().  " + e.getMessage());
		}
		
	    return retXMLString;
	}

}
