/*
 * Holds one process-wide cache of table definitions keyed by table name, plus a separate map of
 * files that failed to load, each tagged with a failure state. TableStore reads and writes it
 * through the static accessor: createTable and createAndSaveTable put definitions, deleteTable
 * removes them, and getTablesList triggers loadAllIfEmpty. That method scans the directory and
 * calls back into TableStore.loadFromDisk for each file not yet cached. The loaded flag stops
 * further scans until invalidate resets it, so files added to the directory by other means stay
 * unseen until then.
 */
package com.callazo.green.datatable.engine.serializer;

import com.callazo.green.datatable.CorruptTableReference;
import com.callazo.green.datatable.CorruptTableReferenceState;
import com.callazo.green.datatable.SimpleCorruptTableReferece;
import com.callazo.green.datatable.SimpleTableReference;
import com.callazo.green.datatable.TableReference;
import com.callazo.green.datatable.definition.TableDefinitionPersisted;
import com.callazo.green.datatable.engine.InvalidFileNameTableException;
import com.callazo.green.datatable.engine.InvalidSignatureTableException;
import com.callazo.green.datatable.engine.InvalidSignatureVersionTableException;
import com.callazo.green.datatable.engine.InvalidVersionTableException;
import com.callazo.green.datatable.engine.JsonParseTableException;
import com.callazo.green.datatable.engine.MissingSignatureTableException;
import com.callazo.green.datatable.engine.ProviderNotFoundTableException;
import com.callazo.green.datatable.engine.TableException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Provides a thread-safe access to all tables that have been loaded or created.
 */
public class TableStoreCache
{
    /**
     * Definitions keyed by their name field, which for loaded files is the file name without the
     * extension.
     */
    private Map<String, TableDefinitionPersisted>     tableMap       = new HashMap<>();
    /**
     * Failed loads keyed by the full file name including the extension, so these keys differ from
     * those in tableMap.
     */
    private Map<String, CorruptTableReference>       corruptTableMap= new HashMap<>();
    /**
     * True once a directory scan or loadForTest has filled the cache; read and written under the
     * object lock like the maps.
     */
    private boolean                                  loaded          = false;
    
    /**
     * Eagerly created single instance; the private constructor keeps every caller on this one
     * cache.
     */
    private static TableStoreCache singleton = new TableStoreCache();

    private TableStoreCache()
    {
    }
    
    public static TableStoreCache getTableStoreCache()
    {
        return singleton;
    }
    
    /**
     * Empties both maps and clears the flag, so the next getTablesList call rescans the directory.
     */
    synchronized public void invalidate()
    {
        tableMap.clear();
        corruptTableMap.clear();
        loaded = false;
    }
    
    /**
     * Returns null when the name is not cached, which is how createTable decides to load from
     * disk.
     */
    synchronized TableDefinitionPersisted get( String name )
    {
        return tableMap.get(name);
    }
    
    synchronized void put( TableDefinitionPersisted t )
    {
        // A definition with the same name replaces the earlier one.
        tableMap.put(t.name, t);
    }
    
    private SimpleTableReference convertToReference(TableDefinitionPersisted def)
    {
        return new SimpleTableReference(def.name, def.displayName, def.category, def.dataOnly, def.tableDefinition.getWhereGenerator());
    }
    
    @NotNull
    synchronized List<TableReference> getTablesList()
    {        
        // Builds a new list on every call, so TableStore can sort it in place without changing the
        // cache; the order here follows the hash map.
        List<TableReference> tablesList = tableMap.entrySet().stream().map(Map.Entry::getValue).map(this::convertToReference).collect(Collectors.toList());
        return tablesList;
    }
    
    @NotNull
    public List<CorruptTableReference> getCorruptTableList()
    {
        // Returns a copy of the failed entries, so callers may change the list without touching
        // the cache.
        return new ArrayList<>(corruptTableMap.values());
    }
    
    synchronized void loadForTest( TableDefinitionPersisted ... defList )
    {
        // Clearing first means only the given definitions are cached, and setting loaded
        // afterwards stops loadAllIfEmpty from reading the disk.
        invalidate();           // clear cache
        
        for(TableDefinitionPersisted def : defList)
        {
            put(def);
        }
        
        loaded = true;
    }
    
    /**
     * This method ensure that all tables have been loaded.
     */
    synchronized void loadAllIfEmpty(File directory, TableStore tableStore)
    {
        if(!loaded)
        {
            String [] files = directory.list( (File dir, String name) ->
            {
                return name.endsWith(TableStore.TABLE_FILE_EXTENSION);
            } );
            
            // File.list returns null when the directory does not exist or cannot be read; the
            // cache is then still marked loaded, with no tables.
            if(files != null)
            {
                for(String file : files )
                {
                    loadFileIfNeeded( tableStore, file );
                }
            }
            loaded = true;
        }
    }

    private void loadFileIfNeeded(TableStore tableStore, String file)
    {
        // Strips the extension: for example "sales.table" gives the name "sales".
        String baseName = file.substring(0, file.length() - TableStore.TABLE_FILE_EXTENSION.length() );
        try
        {
            // Skips tables already put by createTable or createAndSaveTable, so a scan never
            // replaces a cached definition.
            if(!tableMap.containsKey( baseName ))
            {
                put( tableStore.loadFromDisk(baseName) );  // load and store
            }
        }
        catch(InvalidSignatureTableException ex)
        {
            // Each catch records the file under the state matching its exception type; the
            // specific types must stay above the final catch of Exception or they would never be
            // reached.
            corruptTableMap.put( file, new SimpleCorruptTableReferece( file, baseName, CorruptTableReferenceState.SignatureMismatch, ex ));
        }
        catch(MissingSignatureTableException ex)
        {
            corruptTableMap.put( file, new SimpleCorruptTableReferece( file, baseName, CorruptTableReferenceState.SignatureMissing, ex ));
        }
        catch(InvalidSignatureVersionTableException ex)
        {
            corruptTableMap.put( file, new SimpleCorruptTableReferece( file, baseName, CorruptTableReferenceState.SignatureVersionInvalid, ex ));
        }
        catch(InvalidVersionTableException ex)
        {
            corruptTableMap.put( file, new SimpleCorruptTableReferece( file, baseName, CorruptTableReferenceState.UnrecognizedVersion, ex ));
        }
        catch( JsonParseTableException ex)
        {
            corruptTableMap.put( file, new SimpleCorruptTableReferece( file, baseName, CorruptTableReferenceState.ParseError, ex ));
        }
        catch( InvalidFileNameTableException ex)
        {
            // Raised by loadFromDisk when the name fails validation: for example "Sales.table"
            // gives "Sales", which the lowercase pattern rejects.
            corruptTableMap.put( file, new SimpleCorruptTableReferece( file, baseName, CorruptTableReferenceState.InvalidFileName, ex ));
        }
        catch( ProviderNotFoundTableException ex)
        {
            corruptTableMap.put( file, new SimpleCorruptTableReferece( file, baseName, CorruptTableReferenceState.ProviderNotFound, ex ));
        }
        catch(Exception ex)
        {
            // Any other failure is wrapped in a TableException, so every corrupt entry carries
            // one.
            corruptTableMap.put( file, new SimpleCorruptTableReferece( file, baseName, CorruptTableReferenceState.UnrecognizedError, new TableException(ex.getMessage(),ex) ));
        }        
    }

    synchronized void remove( String name )
    {
        // Only the definitions map is touched; a corrupt entry for the same file stays listed.
        tableMap.remove(name);
    }
}
