/*
 * Translates between microblock definition names and short type names, and looks definitions up by
 * type. On the first lookup it builds two maps from the context's definitions: one for regular
 * microblocks and one for custom microblocks. Both maps are keyed by the type derived from each
 * definition's name. The maps are then kept for the life of the translator.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MicroblockDefinitionToTypeTranslator
{
    private final ControlProgramContext cpContext;
    private Map<String, MicroblockDefinition> typeToDefinitionMap;
    private Map<String, MicroblockDefinition> customMicroblockTypeToDefinitionMap;
	/**
	 * Case-insensitive. It matches "m$", then the shortest name, then either "x1" or "$" followed
	 * by anything. For example, "m$adderx1" and "m$adder$v2" both give "adder".
	 */
	private static final Pattern TYPE_REGEX = Pattern.compile("m\\$(.+?)(x1|\\$.+)", Pattern.CASE_INSENSITIVE);

    public MicroblockDefinitionToTypeTranslator(ControlProgramContext cpContext)
    {
        this.cpContext = cpContext;
    }

    /**
     * Synchronized, so concurrent first lookups build the maps only once. Unknown types return
     * null.
     */
    public synchronized MicroblockDefinition getDefinitionFromType(String type, boolean forCustomMicroblock)
    {
        populateDefinitionMaps();
        if(forCustomMicroblock)
            return customMicroblockTypeToDefinitionMap.get(type);
        else
            return typeToDefinitionMap.get(type);
    }

    private void populateDefinitionMaps()
    {
        // Only the regular map is checked, because both maps are always assigned together in this
        // block.
        if(typeToDefinitionMap == null)
        {
            typeToDefinitionMap = getPopulatedTypeDefinitionMap( false );
            customMicroblockTypeToDefinitionMap = getPopulatedTypeDefinitionMap( true );
        }
    }

    private Map<String, MicroblockDefinition> getPopulatedTypeDefinitionMap( boolean forCustomMicroblock )
    {
        Map<String, MicroblockDefinition> map = new HashMap<String, MicroblockDefinition>();
        for(MicroblockDefinition mbDefinition : cpContext.getAllMicroblockDefinitions( forCustomMicroblock ) )
        {
            String mbType = getMicroblockDefinitionType( mbDefinition );
            // If two definitions reduce to the same type, the later one replaces the earlier one.
            map.put(mbType, mbDefinition);
        }
        return map;
    }

    /**
     * Returns the microblock type represented by the given microblock definition.
     *
     * @param definition                     microblock definition
     * @return                               microblock type
     */
    public String getTypeFromDefinition(String definition)
    {
        // Pure string conversion that never consults the maps.
        return convertDefinitionToType(definition);
    }

    public static String getMicroblockDefinitionType(MicroblockDefinition mbDefinition)
    {
        String definition = mbDefinition.getDefinitionName();
        return convertDefinitionToType(definition);
    }

	private static String convertDefinitionToType(String definition)
	{
        String type;
        Matcher matcher = TYPE_REGEX.matcher( definition );
        // Definitions that fail the pattern keep their name apart from a lowercase "m$" prefix. So
        // "m$adder" gives "adder", while "M$adder" is returned as it is, because this check,
        // unlike the regex, is case-sensitive.
        if (matcher.matches()) {
            type = matcher.group(1);
        } else {
            // strip the "m$" prefix when the definition doesn't match the full pattern
            if (definition.startsWith("m$"))
            {
                type = definition.substring(2);
            }

            else
            {
                type = definition;
            }
        }
        return type;
	}
}
