package com.callazo.green.datatable.engine.serializer;

import com.callazo.green.datatable.SimpleTableReferenceContainer;
import com.callazo.green.datatable.TableReference;
import com.callazo.green.datatable.TableReferenceContainer;
import com.callazo.green.datatable.definition.TableDefinitionPersisted;
import com.callazo.green.datatable.engine.InvalidFileNameTableException;
import com.callazo.green.datatable.engine.TableException;
import com.callazo.green.datatable.engine.TableNotFoundException;
import com.callazo.green.datatable.engine.util.FileSystemAbstraction;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Maps table reference names to files named "<name>.table" in one directory, and keeps the
 * process-wide TableStoreCache in step with the files it writes and deletes.
 */
public class TableStore
{
    public static final String TABLE_FILE_EXTENSION        = ".table";
    
    @NotNull
    private File                   directory;
    @NotNull
    private FileSystemAbstraction  fileSystemAbstraction;
    @NotNull
    private TableSerializationFactory tableSerializationFactory;
    
    /**
     * Initialize table store.
     * 
     * @param directory directory in which all tables are stored.
     * @param fileSystemAbstraction abstraction for file system.  Allows simple
     * unit tests by avoiding the file system.
     * @param tableSerializationFactory factory for table serializers and
     * deserializers. Allows simple unit tests by avoiding the file system.
     */
    public TableStore(@NotNull File directory, @NotNull FileSystemAbstraction fileSystemAbstraction, @NotNull TableSerializationFactory tableSerializationFactory)
    {
        this.directory                   = directory;
        this.fileSystemAbstraction       = fileSystemAbstraction;
        this.tableSerializationFactory   = tableSerializationFactory;
    }

    /**
     * Gets the list of all available tables, sorted by reference name.  Useful for displaying controls to select tables.
     * 
     * @return list of all available tables.
     */
    @NotNull
    public TableReferenceContainer getTablesList()
    {
        // The cache is a single shared instance, so every TableStore sees the tables loaded by any
        // other store.
        TableStoreCache tableStoreCache = TableStoreCache.getTableStoreCache();
        // Only the first call after an invalidate reads the directory; later calls reuse the
        // cached set even if files changed on disk.
        tableStoreCache.loadAllIfEmpty( directory, this );
        
        List<TableReference> tablesList = tableStoreCache.getTablesList();
        
        // Sorting uses String.compareTo, so the order is case-sensitive by UTF-16 code unit; the
        // list is a fresh copy from the cache, so sorting it leaves the cache alone.
        Collections.sort( tablesList, (TableReference o1, TableReference o2) ->
        {
            return o1.getReferenceName().compareTo( o2.getReferenceName() );
        });
        
        return new SimpleTableReferenceContainer(tablesList, tableStoreCache.getCorruptTableList());
    }

    /**
     * Deletes the specified table.
     * 
     * @param name name of table to delete.
     * @throws TableException error deleting table.
     */
    public void deleteTable(String name) throws TableException
    {
        // Throws IllegalArgumentException before any file is touched, so an invalid name never
        // reaches the file system.
        validateTableName(name);
        // The cache entry is removed only after the file is deleted; if deletion throws, the
        // cached definition stays.
        deleteTableFile( name + TABLE_FILE_EXTENSION );
        
        TableStoreCache.getTableStoreCache().remove(name);
    }
    
    /**
     * Delete a table using the file name rather than the actual name.
     * @param fileNameToDelete file name of the table, including its extension.
     * @throws TableException when the file cannot be deleted.
     */
    public void deleteTableFile(String fileNameToDelete) throws TableException
    {
        // Resolves against the directory given to the constructor, and does not go through
        // fileSystemAbstraction.
        File file = new File(directory, fileNameToDelete);
        // File.delete returns false both when the file is missing and when it cannot be removed,
        // so both cases throw.
        if(file.delete() == false)
        {
            throw new TableException("Cannot delete table file '" + fileNameToDelete + "'");
        }
    }
    
    /**
     * Gets the specified table from the cache, loading it from disk if it is not cached yet.
     * 
     * @param referenceName the table reference name.
     * @return reference to the table definition.
     * @throws Exception error loading the table.
     */
    @NotNull
    public TableDefinitionPersisted createTable(@NotNull String referenceName) throws Exception
    {
        // A cache hit returns the shared cached instance, not a copy, so changes to it are seen by
        // every later caller.
        TableDefinitionPersisted def = TableStoreCache.getTableStoreCache().get(referenceName);
        if(def != null)
        {
            return def;
        }
        // Any failure to load propagates and nothing is cached, so the next call tries the disk
        // again.
        def = loadFromDisk(referenceName);
        TableStoreCache.getTableStoreCache().put(def);
        return def;
    }
    
    /**
     * Creates an instance of the specified table from file.
     * 
     * @param referenceName name of table creation reference.
     * @return reference to reloaded table definition.
     * @throws Exception TableNotFoundException when file is not found.
     */
    @NotNull
    TableDefinitionPersisted loadFromDisk(@NotNull String referenceName) throws Exception
    {
        {
            try
            {
                // Name checking comes first so that a name with path characters never forms a file
                // path.
                validateTableName(referenceName);
            }
            catch(Exception ex)
            {
                // Rethrown as InvalidFileNameTableException so the cache loader can record the
                // file as corrupt with the InvalidFileName state.
                throw new InvalidFileNameTableException("The report definition filename is not valid. Invalid characters.", ex);
            }
            
            File tableFile = fileSystemAbstraction.newFile(directory, referenceName + TABLE_FILE_EXTENSION);
            // Checked here so a missing file gives TableNotFoundException rather than an error
            // from the decoder.
            if(!tableFile.exists())
            {
                throw new TableNotFoundException("Table file does not exist: " + tableFile.getAbsolutePath() );
            }
            
            TableJsonDecoder tableJsonDecoder = tableSerializationFactory.createTableReader(this);
            // The decoded name is overwritten with the reference name so the cache key always
            // matches the file name.
            TableDefinitionPersisted def = tableJsonDecoder.serializeIn(tableFile);
            
            // set name of file
            def.name = referenceName;
            
            return def;
        }
    }

    /**
     * Saves a table to a file.  Replaces existing table of the same name
     * if it exists.
     * 
     * @param def the table to save.
     * @throws TableException when the table cannot be written.
     */
    public void createAndSaveTable(TableDefinitionPersisted def) throws TableException
    {
        // Validation happens outside the try, so an invalid name escapes as
        // IllegalArgumentException, not TableException.
        validateTableName(def.name);
        
        TableJsonEncoder tableJsonEncoder = tableSerializationFactory.createTableWriter();
        // Writes under the same directory this store reads from.
        File file = new File(directory, def.name + TableStore.TABLE_FILE_EXTENSION);
        try
        {
            tableJsonEncoder.writeTable(file, def);            
            // The cache is updated only after a successful write, so a failed write leaves the
            // previous cached definition in place.
            TableStoreCache.getTableStoreCache().put(def);
        }
        catch(Exception ex)
        {
            throw new TableException( "cannot write table", ex );
        }
    }

    /**
     * Validates TABLE name.
     * 
     * @param name table name to validate; never null.
     * @throws IllegalArgumentException when name is invalid.
     */
    public void validateTableName(@NotNull String name) throws IllegalArgumentException
    {
        // Names must start with a lowercase letter or underscore, followed by lowercase letters,
        // digits, underscores or hyphens; "a-1" passes, "A1" and "1a" fail, and the empty string
        // fails.
        if(!name.matches( "[a-z_][a-z0-9_-]*" ) )
        {
            throw new IllegalArgumentException( "Invalid table name '" + name + "'");
        }
    }
}
