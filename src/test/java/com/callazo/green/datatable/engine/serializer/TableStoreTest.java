package com.callazo.green.datatable.engine.serializer;

import com.callazo.green.datatable.definition.TableDefinitionPersisted;
import com.callazo.green.datatable.engine.util.FileSystemAbstraction;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A table store saves and deletes its tables in the directory it reads them from. */
class TableStoreTest {
    @TempDir
    File dir;

    @Test
    void tableIsSavedAndDeletedInTheStoresOwnDirectory() throws Exception {
        // the writer is replaced, as the constructor allows, so the test needs no table generators
        TableStore store = new TableStore(dir, new FileSystemAbstraction(), new TableSerializationFactory() {
            @Override
            public TableJsonEncoder createTableWriter() {
                return new TableJsonEncoder() {
                    @Override
                    public void writeTable(File file, TableDefinitionPersisted def) throws Exception {
                        Files.writeString(file.toPath(), def.displayName);
                    }
                };
            }
        });
        TableDefinitionPersisted def = new TableDefinitionPersisted();
        def.name = "rooms";
        def.displayName = "Rooms";
        store.createAndSaveTable(def);
        // The file name is the table name plus the store's extension, inside the directory given
        // to the constructor.
        File file = new File(dir, "rooms" + TableStore.TABLE_FILE_EXTENSION);
        assertTrue(file.exists());

        // Deleting by table name removes that same file.
        store.deleteTable("rooms");
        assertFalse(file.exists());
    }
}
