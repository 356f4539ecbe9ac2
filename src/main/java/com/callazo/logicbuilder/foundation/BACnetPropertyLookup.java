/*
 * Translates between BACnet property ids and the property names used in XML definitions. It checks
 * the BACnet identifier table first and the ALC table second. For some definitions, an alias map
 * keyed by definition name maps an XML name to the table's property name, and the reverse lookup
 * maps it back. An unknown id gives null and an unknown name gives -1.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.addonsupport.bacnet.api.property.ALCPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.PropertyIdentifier;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BACnetPropertyLookup
{
	public static String lookup(String definitionName, int value)
	{
		Object id = BACnetPropertyIdentifiers.lookup(value);
		if(id == null)
		{
			id = ALCPropertyIdentifiers.lookup(value);
		}
		// Example: under m$byp, the table name byp-damper comes back as damper-position. A
		// definition with no alias map gets the table name unchanged.
		return (id != null)? Aliases.getXMLDefinitionName(definitionName, ((PropertyIdentifier) id).getName()) : null;
	}

	public static int lookup(String definitionName, String name)
	{
		// Underscores become dashes before aliasing. Example: damper_position under m$baf becomes
		// damper-position, then damper.
		name = Aliases.getALCPropertyName(definitionName, name.replace('_', '-'));

		Object id = BACnetPropertyIdentifiers.lookup(name);
		if(id == null)
		{
			id = ALCPropertyIdentifiers.lookup(name);
		}

		return (id != null)? ((PropertyIdentifier) id).getId() : -1;
	}

	private static class Aliases
	{
		static Map<String, Map<String, String>> aliases = new HashMap<String, Map<String, String>>();  // first is definition, 2nd is [raw name to aliased name]

		static
		{
			Map<String, String> bafMap = new HashMap<String, String>();
			bafMap.put("actual-flow", "flow-actual");
			bafMap.put("aux-min", "min-aux-heat-flow");
			bafMap.put("max-cool", "max-cool-flow");
			bafMap.put("damper-position", "damper");
			bafMap.put("flow-setpoint", "flow-setpt");
			bafMap.put("max-heat", "max-heat-flow");
			bafMap.put("occ-min", "min-occ-flow");
			bafMap.put("unocc-min","min-unocc-flow");
			aliases.put("m$baf", bafMap);

			Map<String, String> bypMap = new HashMap<String, String>();
			bypMap.put("damper-position", "byp-damper");
			bypMap.put("duct-sp-setpoint", "byp-duct-sp-setpt");
			bypMap.put("duct-sp", "byp-duct-static");
			aliases.put("m$byp", bypMap);

			Map<String, String> pdMap = new HashMap<String, String>();
			pdMap.put("damper-position", "pd-damper");
			pdMap.put("max-cool", "pd-max-cool-position");
			pdMap.put("min-cool", "pd-min-cool-postion");
			pdMap.put("min-heat", "pd-min-heat-position");
			pdMap.put("max-heat", "pd-max-heat-position");
			pdMap.put("reheat-min", "pd-min-reheat-position");
			pdMap.put("vent", "pd-vent-position");
			aliases.put("m$bpd", pdMap);
		}


		private static String getALCPropertyName(String definition, String name)
		{
			String result = name;
			Map<String, String> map = aliases.get(definition);
			if(map != null)
			{
				String lookup = map.get(name);
				if(lookup != null)
				{
					result = lookup;
				}
			}
			return result;
		}

		private static String getXMLDefinitionName(String definition, String alcPropertyName)
		{
			String result = alcPropertyName;
			Map<String, String> map = aliases.get(definition);
			if(map != null)
			{
				Set<Map.Entry<String, String>> entries = map.entrySet();
				for(Map.Entry<String, String> entry : entries)
				{
					// There is no break, so if two XML names aliased the same table name, the last
					// one in HashMap order would win. The current maps have no repeated values.
					if(entry.getValue().equals(alcPropertyName))
					{
						result = entry.getKey();
					}
				}
			}
			return result;
		}
	}
}
