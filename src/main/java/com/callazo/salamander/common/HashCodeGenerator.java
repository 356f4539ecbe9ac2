/*
 * Walks every equipment definition in sorted order. For each ICE, and then for each of that ICE's
 * options, it stamps a CCN properties record that has non-empty data with a sequential hex code
 * and saves it. The counter restarts at zero for each equipment, so codes are unique only within
 * one equipment.
 */
package com.callazo.salamander.common;

import com.callazo.salamander.foundation.datastore.DatabaseUtility;
import com.callazo.salamander.foundation.datastore.definitions.CcnPropertiesDef;
import com.callazo.salamander.foundation.datastore.definitions.EquipmentDef;
import com.callazo.salamander.foundation.datastore.definitions.ICEDef;
import com.callazo.salamander.foundation.datastore.definitions.OptionDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.CCNPropertiesMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.Sal;

import java.util.List;

/**
 * Regenerates the hash codes of the CCN properties of the ICEs and their
 * options, taking the Sal database name from the second command line argument.
 */
public class HashCodeGenerator
{
	/**
	 * Opens the database for the given Sal, then runs the same pass as the other overload.
	 */
	public void run(Sal sal) throws Exception
	{
		SALCrossDatabase sal_db = DatabaseUtility.createSalDatabaseConnection(sal);
		run(sal_db);
	}

	public void run(SALCrossDatabase sal_db)
	{
		List<EquipmentDef> equipments = EquipmentMapper.findAllSorted(sal_db);

		for(EquipmentDef equipment: equipments) {
			// Restarts the shared ICE-and-option counter for each equipment.
			int index = 0;

			//Get the ICEs for this Equipment File
			List<ICEDef> iceDefs = equipment.getICEs();
			for(ICEDef iceDef: iceDefs) {

				CcnPropertiesDef ccnProperties = CCNPropertiesMapper.findByRelatedObject(sal_db, iceDef);
				if(ccnProperties != null) {

					String data = ccnProperties.getData();
					// Null or empty data is skipped and does not use up a code.
					if(data != null && !"".equalsIgnoreCase(data)) {
						String hashCodeString = generateHashCode(index);
						ccnProperties.setHashCode(hashCodeString);

						// Each record is saved as soon as it is stamped, so an exception partway
						// through leaves the earlier records updated.
						ccnProperties.save();
						index++;
					}
				}

				//Get the options for this ICE
				List<OptionDef> optionDefs = iceDef.getOptions();
				// Options continue the same counter after their ICE: ICE gets 00, its two options
				// 01 and 02, and the next ICE 03.
				for(OptionDef optionDef: optionDefs) {
					CcnPropertiesDef optionCcnProperties = CCNPropertiesMapper.findByRelatedObject(sal_db, optionDef);
					if(optionCcnProperties != null) {

						String data = optionCcnProperties.getData();
						if(data != null && !"".equalsIgnoreCase(data)) {
							String hashCode = generateHashCode(index);
							optionCcnProperties.setHashCode(hashCode);

							optionCcnProperties.save();
							index++;
						}
					}
				}
			}
		}
	}

	/**
	 * Uppercase hex padded to at least two characters: 0 gives "00", 10 gives "0A", 255 gives
	 * "FF", 256 gives "100".
	 */
	private String generateHashCode(int index)
	{
		String hashCodeString = Integer.toHexString(index).toUpperCase();
		if(hashCodeString.length() <= 1)
			hashCodeString = "0" + hashCodeString;
		return hashCodeString;
	}

	public static void main(String args[]) throws Exception
	{
		// Reads only the second argument; with fewer than two arguments, the array access throws.
		Sal sal = Sal.getSalFromDBName(args[1]);
		HashCodeGenerator hashCodeGenerator = new HashCodeGenerator();
		hashCodeGenerator.run(sal);
	}
}
