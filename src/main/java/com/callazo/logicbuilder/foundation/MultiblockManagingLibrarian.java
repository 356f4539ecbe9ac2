/*
 * Adds a separate store of multiblock definitions on top of a delegating librarian: lookups go to
 * the inherited path first and fall back to this class's map. New multiblock definitions are
 * parsed from a base template file in the resources directory. Each one is registered under either
 * a given name or a generated one made of its prefix plus the lowest free number. On mergeInto,
 * multiblock definitions are renamed away from any clash in the destination and added there, and
 * then the inherited merge runs.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class MultiblockManagingLibrarian extends DelegatingLibrarian
{
    private static final File MULTIBLOCK_DEFINITION_FILE = new File( Foundation.RESOURCES_DIRECTORY, "multiblock-base.xml" );
    /**
     * Keyed by definition name; instantiateNewMultiblockDefinition and addDefinitionManually
     * replace any entry already stored under the same name.
     */
    private HashMap<String, MultiblockDefinition> multiblockDefinitionsMap = new HashMap<String, MultiblockDefinition>();


    public MultiblockManagingLibrarian( Librarian parentLibrarian )
    {
        super( parentLibrarian );
    }

    public Librarian getRealLibrarian()
    {
        return realLibrarian;
    }

    @Override
    public Definition getDefinition( String referenceName )
    {
        // The inherited lookup wins, so a multiblock definition here is found only when that name
        // is not already known there.
        Definition definition = super.getDefinition( referenceName );
        if( definition == null )
        {
            definition = multiblockDefinitionsMap.get( referenceName );
        }
        return definition;
    }

    @Override
    public MultiblockDefinition instantiateNewMultiblockDefinition( String originalDefinition )
    {
        File multiblockDefinitionFile = MULTIBLOCK_DEFINITION_FILE;
        FileInputStream fileInputStream = null;
        BufferedInputStream bufferedInputStream = null;
        try
        {
            fileInputStream = new FileInputStream( multiblockDefinitionFile );
            bufferedInputStream = new BufferedInputStream( fileInputStream );
        }
        catch( Exception e )
        {
            e.printStackTrace();
            IOUtils.closeQuietly( bufferedInputStream );
            IOUtils.closeQuietly( fileInputStream );
            // A template that cannot be opened yields null after the stack trace is printed.
            return null;
        }

        // Each call reopens and parses the template file; the result is cast to
        // MultiblockDefinition, and a null result skips the naming step.
        MultiblockDefinition definition = (MultiblockDefinition) instantiateMicroblockDefinition( bufferedInputStream, multiblockDefinitionFile.getAbsolutePath(), new HashMap<>() );

        if( definition != null )
        {
            String uniqueDefinitionName;
            if( originalDefinition == null )
            {
                uniqueDefinitionName = generateUnqiueDefinitionName( this, definition.getDefinitionPrefix() );
            }
            else
            {
                // A given name is used as it is and replaces any map entry under that name, with
                // no uniqueness check.
                uniqueDefinitionName = originalDefinition;
            }
            definition.setDefinitionName( uniqueDefinitionName );
            multiblockDefinitionsMap.put( uniqueDefinitionName, definition );
        }

        IOUtils.closeQuietly( bufferedInputStream );
        IOUtils.closeQuietly( fileInputStream );
        return definition;
    }

    private static String generateUnqiueDefinitionName( Librarian librarian, String prefix )
    {
        // Counting starts at 1 on the lowercased prefix. With prefix "MB" and with "mb1" and "mb2"
        // already defined, the result is "mb3". Because the check goes through getDefinition, it
        // covers both inherited definitions and this map.
        int number = 1;
        prefix = prefix.toLowerCase();
        String proposedNewReferenceName = prefix + number;

        while( librarian.getDefinition( proposedNewReferenceName ) != null )
        {
            ++number;
            proposedNewReferenceName = prefix + number;
        }
        return proposedNewReferenceName;
    }

    public List<String> getDefinitionsForDebugPurposesOnly()
    {
        List<String> definitionNames = new ArrayList<String>( multiblockDefinitionsMap.keySet() );
        Collections.sort( definitionNames );
        return definitionNames;
    }

    @Override
    public void mergeInto( Librarian destinationLibrarian ) // DO NOT use 'addDefinition()' instead of 'addDefinitionManually()'
    {
        // The names are copied first because mergeDefinition may remove and re-add map keys while
        // renaming, which would break an iterator over the live key set.
        List<String> definitionNames = new ArrayList<String>( multiblockDefinitionsMap.keySet() );
        Iterator<String> iterator = definitionNames.iterator();
        while( iterator.hasNext() )
        {
            String multiblockDefinitionName = iterator.next();
            mergeDefinition( destinationLibrarian, multiblockDefinitionName );
        }

        super.mergeInto( destinationLibrarian );
    }

    private void mergeDefinition( Librarian destinationLibrarian, String multiblockDefinitionName )
    {
        MultiblockDefinition multiblockDefinition = multiblockDefinitionsMap.get( multiblockDefinitionName );
        // On a name clash the definition is renamed to a name free in the destination and in this
        // map, and this map is rekeyed to match before the add.
        if( destinationLibrarian.getDefinition( multiblockDefinitionName ) != null )
        {
            String originalName = multiblockDefinition.getDefinitionName();
            String prefix = multiblockDefinition.getDefinitionPrefix().toLowerCase();
            int number = 1;
            String newDefinitionName = prefix + number;
            // The new name must be free in the destination and also unused by any other definition
            // still in this map, so that a later merge of that definition cannot clash with it.
            // With "mb1" taken in the destination and "mb2" held here, a clashing definition
            // becomes "mb3".
            while( destinationLibrarian.getDefinition( newDefinitionName ) != null || multiblockDefinitionsMap.containsKey( newDefinitionName ) )
            {
                ++number;
                newDefinitionName = prefix + number;
            }
            multiblockDefinition.setDefinitionName( newDefinitionName );
            // Rekeying keeps this librarian able to find the definition under its new name.
            multiblockDefinitionsMap.remove( originalName );
            multiblockDefinitionsMap.put( newDefinitionName, multiblockDefinition );
        }
        destinationLibrarian.addDefinitionManually( multiblockDefinition );
    }

    @Override
    public void addDefinitionManually( MicroblockDefinition definition )
    {
        // Multiblock definitions stay in this librarian's map; every other definition goes to the
        // inherited handling.
        if( definition instanceof MultiblockDefinition  )
        {
            multiblockDefinitionsMap.put( definition.getDefinitionName(), (MultiblockDefinition) definition );
        }
        else
        {
            super.addDefinitionManually( definition );
        }
    }
}
