/*
 * Lists and creates data stores backed by files in one directory supplied by the caller. Each
 * DataStore is a SimpleDataStoreImpl addressed by a name relative to that directory. Obtaining a
 * store does not create its file, and the directory is created only when a watchable is requested
 * or a store opens a writer.
 */
package com.callazo.green.addonsupport.impl;

import com.callazo.green.addonsupport.GlobalDataStores;
import com.callazo.green.addonsupport.access.DataStore;
import com.callazo.green.common.CJFileUtils;

import java.io.File;
import java.nio.file.Watchable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GlobalDataStoresImpl implements GlobalDataStores {

    private File dataStoreDir;

    protected GlobalDataStoresImpl(File dataStoreDir) {
        this.dataStoreDir = dataStoreDir;
    }

    @NotNull
    public Watchable getWatchable() {
        File dir = getDataStoreDir();
        if(!dir.exists()){
            // The directory is created here so the returned path can be registered for watching.
            dir.mkdirs();
        }
        return dir.toPath();
    }

    @NotNull
    public DataStore getDataStore(@NotNull String name) {
        return createDataStore(name);
    }

    @NotNull
    public Collection<DataStore> getDataStores() {
        File dir = getDataStoreDir();
        // Only regular files become stores; each name is taken relative to the directory so the
        // store resolves back to the same file.
        List<File> files = CJFileUtils.findFiles(dir, ".*", false);
        ArrayList<DataStore> stores = new ArrayList<>(files.size());
        for (File file : files) {
            if(file.isFile()){
                String name = CJFileUtils.getRelativePath(dir,file);
                stores.add(createDataStore(name));
            }
        }
        // Drops the spare capacity reserved for entries skipped as non-files.
        stores.trimToSize();
        return stores;
    }

    private DataStore createDataStore(@NotNull String name){
        File dir = getDataStoreDir();
        return new SimpleDataStoreImpl(name,dir);
    }

    @NotNull
    private File getDataStoreDir() {
        return dataStoreDir;
    }
}
