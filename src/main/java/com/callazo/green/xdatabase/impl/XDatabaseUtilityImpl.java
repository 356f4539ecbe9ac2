/*
 * Collects the saved connection settings files from every extension's data location and returns
 * them as an unmodifiable list, which is empty when no file is found.
 */
package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.AddOnInfoInternal;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.xdatabase.DatabaseConnectionInfoFile;
import com.callazo.green.xdatabase.XDatabaseUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class XDatabaseUtilityImpl extends XDatabaseUtility
{
    @Override @NotNull
    public List<DatabaseConnectionInfoFile> findAllDatabaseConnectionInfoFiles()
    {
        List<File> dataLocations = AddOnInfoInternal.getDataLocationsForAllExtensions();
        List<DatabaseConnectionInfoFile> infos =  new ArrayList<DatabaseConnectionInfoFile>();
        for (File dataLocation : dataLocations)
        {
            // Searches only each location's database subfolder, matching names that end in
            // .db.properties, the same suffix XDatabaseImpl writes.
            List<File> files = CJFileUtils.findFiles(new File(dataLocation, "database"), ".*\\.db\\.properties", false);
            for (File connFile : files)
            {
                // Wraps each file with a null environment, whereas XDatabaseImpl passes its own
                // environment.
                infos.add(new DatabaseConnectionInfoFileImpl(null, connFile));
            }
        }
        return Collections.unmodifiableList(infos);
    }
}
