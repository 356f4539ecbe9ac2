package com.callazo.salamander.common;

import com.callazo.salamander.api.service.SalamanderEquipmentGroup;
import com.callazo.salamander.common.filefilter.FileNameStartsWithFilter;
import com.callazo.salamander.foundation.connection.ConnectionFactory;
import com.callazo.salamander.foundation.connection.ConnectionInfo;
import com.callazo.salamander.foundation.connection.FileConnection;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.connection.SalConnectionException;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.logging.SalamanderLogger;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class SalFileUtility
{
    private static final SalamanderLogger trace = new SalamanderLogger(SalFileUtility.class);

    /**
     * Returns the latest version of each sal file found in the environment.  If the ability to differentiate
     * is found to not be possible, no connection is returned.
     *
     * @param salPath                   The path where the sal files reside whose connections are desired.  This directory
     *                                  is also searched.
     * @param salPreferences            The prefereces argument to pass to the connection factory.
     * @param onlyIncludeLatestVersions If only the latest versions of the sal files are desired.
     * @return A list of sal connections to live sal files.
     * @throws SalConnectionException If no sal files are found in the path.
     */
    public static List<SalConnection> getSupportedSalConnections(File salPath, SalPreferences salPreferences, boolean onlyIncludeLatestVersions) throws SalConnectionException
    {
        List<SalConnection> supportedConnections = new Vector<SalConnection>();

        // This list represents all of the connections which will be tested,
        //  and therefore must be closed in the end
        List<SalConnection> allConnections = getAllSalConnections(salPath, salPreferences);

        // Connections from getAllSalConnections that are not returned are closed here, so every
        // connection the caller receives is open and the caller owns it.
        synchronized (supportedConnections)
        {

            for (SalConnection salConnection : allConnections)
            {
                if (onlyIncludeLatestVersions)
                {
                    addConnectionIfLatest(salConnection, supportedConnections);
                }
                else
                {
                    supportedConnections.add(salConnection);
                }
            }

            // The only connections which aren't being returned, must be closed
            for (SalConnection connection : allConnections)
            {
                // contains() relies on connection equality; a connection left in the list is never
                // closed here.
                if (!supportedConnections.contains(connection))
                {
                    try
                    {
                        connection.close();
                    }
                    catch (SalConnectionException e)
                    {
                        if (trace.on)
                            trace.error(e.getMessage());
                    }
                }
            }
        }
        return supportedConnections;
    }

    /**
     * Compares by file set only: a file replaced under the same name with different content is not
     * reported as a change.
     */
    public static boolean salFilesChanged(File salPath, File[] cachedSalFiles)
    {
        File[] currentSalFiles = getAllSalFiles(salPath);

        // First check if the number of files are the same
        if (currentSalFiles.length != cachedSalFiles.length)
        {
            return true;
        }

        // Assume they can be the same count but might otherwise be different
        for (File cachedSalFile : cachedSalFiles)
        {
            boolean found = false;
            for (File currentSalFile : currentSalFiles)
            {
                if (currentSalFile.equals(cachedSalFile))
                {
                    found = true;
                }
            }
            if (!found)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps at most one connection per sal prefix. The candidate either replaces the first entry
     * with the same prefix when its version is strictly newer, or is dropped; an equal version
     * keeps the existing entry.
     */
    private static void addConnectionIfLatest(SalConnection candidateConnection, List<SalConnection> supportedConnections)
    {
        ConnectionInfo connectionInfo = candidateConnection.getConnectionInfo();

        FileConnection oldConnection = null; // Will remain null if instead a situation arises where we can't compare versions

        for (SalConnection supportedConnection : supportedConnections)
        {
            FileConnection connection = (FileConnection) supportedConnection;
            ConnectionInfo supportedConnectionInfo = connection.getConnectionInfo();

            if (!salFilePrefixesEqual(connectionInfo, supportedConnectionInfo))
            {
                // Different base names w/o date-time, so they don't compete
                continue;
            }

            // Now we've already removed anything but the matching Sal file base names

            if (connectionInfo.getVersion().after(supportedConnectionInfo.getVersion()))
            {
                // This would be true only if there is a legit time-stamp within the Sal file
                // The new candidate replaces the old
                oldConnection = connection;
                // Stops at the first matching prefix; the list holds one entry per prefix, so no
                // other match can follow.
                break;
            }
            else
            {
                // If not true, the candidate Connection is no good and is not added
                return;
            }
        }
        if (oldConnection != null)
        {
            // THe new one is good, and the old should be removed from the list and closed
            supportedConnections.remove(oldConnection);
            try
            {
                oldConnection.close();
            }
            catch (Exception e)
            {
                if (trace.on)
                    trace.error(e.getMessage());
            }
        }
        supportedConnections.add(candidateConnection);
    }

    private static boolean salFilePrefixesEqual(ConnectionInfo connectionInfo1, ConnectionInfo connectionInfo2)
    {
        String connectionID1 = getSalPrefix(connectionInfo1.getUniqueSalIdentifier());
        String connectionID2 = getSalPrefix(connectionInfo2.getUniqueSalIdentifier());
        return connectionID1.equalsIgnoreCase(connectionID2);
    }

    /**
     * Assumes every identifier ends in a 12-character date-time, e.g. "ABC202401311530" gives
     * "ABC". Identifiers shorter than 12 characters throw StringIndexOutOfBoundsException.
     */
    private static String getSalPrefix(String salIdentifier)
    {
        // Chop off the last 12 characters which should contain the 12 characters in any date-time portion of a legit Sal identifier
        //  This is the easiest way for separating the base sal name from possible date time
        return salIdentifier.substring(0, salIdentifier.length() - 12);
    }

    // This code goes through the Sal connection and returns all library sal files who will have
    // overwrite problems with the installed sal file.  If no problems, an empty list is returned.
    public static List<File> getConflictingLibraryFiles(File salDirectory, FileConnection connection)
    {
        List<File> conflicts = new ArrayList<File>();
        ConnectionInfo connectionInfo = connection.getConnectionInfo();

        // Only regular files ending in ".sal", compared case-insensitively.
        File[] files = salDirectory.listFiles(new FileFilter()
        {
            public boolean accept(File file)
            {
                return !file.isDirectory() && file.getName().toLowerCase().endsWith(".sal");
            }
        });

        for (File file : files)
        {
            FileConnection fileConnection = null;
            try
            {
                fileConnection = ConnectionFactory.createDirectFileConnection(file, connection.getSalPreferences());
                ConnectionInfo otherInfo = fileConnection.getConnectionInfo();
                // Any library file with the same prefix counts as a conflict, whatever its
                // version, including a file that is the installed one.
                if (salFilePrefixesEqual(connectionInfo, otherInfo))
                {
                    conflicts.add(file);
                }
            }
            catch (SalConnectionException e)
            {
                if (trace.on)
                    trace.error(e.getMessage());
            }
            finally
            {
                try
                {
                    fileConnection.close();
                }
                catch (Exception e)
                {
                    if (trace.on)
                        trace.error(e.getMessage());
                }
            }
        }
        return conflicts;
    }

    /**
     * @param salPath The path to parse for sal files.
     * @return Returns all of the sal connections found under the sal directory path.
     * @throws SalConnectionException
     */
    public static List<SalConnection> getAllSalConnections(File salPath, SalPreferences salPreferences) throws SalConnectionException
    {
        List<SalConnection> connections = new Vector<SalConnection>();
        synchronized (connections)
        {
            File[] salFiles = getAllSalFiles(salPath);
            // An empty or unreadable directory is an error here rather than an empty list.
            if (salFiles == null || salFiles.length == 0) throw new SalConnectionException("No SAL files found in path: " + salPath);
            for (File file : salFiles)
            {
                FileConnection fileConnection = null;
                try
                {
                    // A file that fails to open is skipped and the rest are still tried, so the
                    // result may hold fewer connections than there are files.
                    fileConnection = ConnectionFactory.createDirectFileConnection(file, salPreferences);
                    connections.add(fileConnection);
                }
                catch (SalConnectionException e)
                {
                    try
                    {
                        fileConnection.close();
                    }
                    catch (Exception e1)
                    {
                        if (trace.on)
                            trace.error(e1.getMessage());
                    }
                    System.out.println(e.getMessage());
                }
                catch (Exception e)
                {
                    try
                    {
                        fileConnection.close();
                    }
                    catch (Exception e1)
                    {
                        if (trace.on)
                            trace.error(e1.getMessage());
                    }
                    if (trace.on)
                        trace.error("Couldn't create a connection to: " + file);
                }
            }
        }
        return connections;
    }

    /**
     * @param salPath Directory path to search for sal files.
     * @return Returns an array of sal files found under the sal directory path
     */
    public static File[] getAllSalFiles(File salPath)
    {
        // Unlike getConflictingLibraryFiles this also accepts directories whose names end in
        // ".sal". Returns null if salPath is not a readable directory.
        return salPath.listFiles(new FileFilter()
        {
            public boolean accept(File pathname)
            {
                return pathname.getName().toLowerCase().endsWith(".sal");
            }
        });
    }

    /**
     * Finds a connection based on its file.  Since connections are all made from files,
     * they track their files by path, and a comparison of paths can be used to find the
     * connection whose file is pointed to by the given file.
     *
     * @param file        The file being sought a connection for.
     * @param connections The group of connections to search for the given file.
     * @return Returns found connection or <code>null</code> if no connection found.
     */
    public static SalConnection findSalConnectionByFile(File file, List<SalConnection> connections)
    {
        SalConnection myConnection = null;
        // Stops at the first connection whose data source path equals the file.
        for (Iterator iterator = connections.iterator(); iterator.hasNext() && myConnection == null; )
        {
            SalConnection connection = (SalConnection) iterator.next();
            if (file.equals(new File(connection.getDataSource())))
                myConnection = connection;
        }
        return myConnection;
    }

    public static SalConnection whichConnectionIsLatestVersion(List<SalConnection> connections)
    {
        SalConnection latestConnection = null;
        for (SalConnection connection : connections)
        {
            // Ties keep the earlier connection, since after() is strict.
            if (latestConnection == null || connection.getConnectionInfo().getVersion().after(latestConnection.getConnectionInfo().getVersion()))
            {
                latestConnection = connection;
            }
        }

        return latestConnection;
    }

    public static File whichIsLatestVersion(File[] salFiles)
    {
        File latestSalFile = null;
        for (File salFile : salFiles)
        {
            // The first file with a parseable version becomes the starting point; files before it
            // are passed through the two-file comparison with a null first file.
            if (latestSalFile == null && getSalVersion(salFile) != null)
            {
                latestSalFile = salFile;
            }
            else
            {
                latestSalFile = whichIsLatestVersion(latestSalFile, salFile);
            }
        }
        return latestSalFile;
    }

    public static File whichIsLatestVersion(List<File> salFiles)
    {
        File latestSalFile = null;
        for (File salFile : salFiles)
        {
            if (latestSalFile == null && getSalVersion(salFile) != null)
            {
                latestSalFile = salFile;
            }
            else
            {
                latestSalFile = whichIsLatestVersion(latestSalFile, salFile);
            }
        }
        return latestSalFile;
    }

    /**
     * Files with no parseable version lose to any dated file; if neither has a date the result is
     * null. On equal dates salFile1 wins.
     */
    public static File whichIsLatestVersion(File salFile1, File salFile2)
    {
        File latestSalFile = null;

        Date file1Date = salFile1 == null ? null : getSalVersion(salFile1);
        Date file2Date = getSalVersion(salFile2);

        if (file1Date != null && file2Date == null)
        {
            latestSalFile = salFile1;
        }
        else if (file1Date == null && file2Date != null)
        {
            latestSalFile = salFile2;
        }
        else if (file1Date != null)
        {
            if (file1Date.before(file2Date))
            {
                latestSalFile = salFile2;
            }
            else
            {
                latestSalFile = salFile1;
            }
        }

        return latestSalFile;
    }

    /**
     * The version is the text between the last '-' and the last '.', e.g. "name-20240131.sal"
     * gives 20240131. The yyyyMMdd form is tried first, then ddMMMyy such as "31Jan24"; null if
     * neither parses.
     */
    public static Date getSalVersion(File salFile)
    {
        Date salVersion = null;
        String fileName = salFile.getName();
        int versionBegin = fileName.lastIndexOf('-') + 1;
        int versionEnd = fileName.lastIndexOf('.');
        // Throws StringIndexOutOfBoundsException if the name has no '.', or if the last '-'
        // follows the last '.'.
        String versionString = fileName.substring(versionBegin, versionEnd);

        // SimpleDateFormat is lenient by default, so a numeric string that is not a real date may
        // still parse.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        try
        {
            salVersion = dateFormat.parse(versionString);
        }
        catch (ParseException e)
        {
            DateFormat oldDateFormat = new SimpleDateFormat("ddMMMyy", Locale.ENGLISH);
            try
            {
                salVersion = oldDateFormat.parse(versionString);
            }
            catch (ParseException e1)
            {
                if (trace.on)
                {
                    trace.error(e1.getMessage());
                }
            }
        }
        return salVersion;
    }

    /**
     * Deletes all sal files from a directory with the same name prefix except for the latest version.
     *
     * @param directory      The directory to check for files.
     * @param fileNamePrefix The prefix to targeting files.
     * @param latestFile     The specific file to keep.
     */
    public static void deleteOldSalFiles(File directory, String fileNamePrefix, File latestFile)
    {
        // The prefix match is done by FileNameStartsWithFilter; every match other than latestFile
        // is deleted and a failed delete is ignored.
        File[] files = directory.listFiles(new FileNameStartsWithFilter(fileNamePrefix));
        for (File file : files)
        {
            if (!file.equals(latestFile))
            {
                file.delete();
            }
        }
    }

    /**
     * Checks a Sal file to ensure that it is valid.
     *
     * @param salFile The sal file to validate.
     * @param salPreferences The preferences argument to pass to the connection factory.
     * @return True if the sal file is valid.  False, otherwise.
     */
    public static boolean isValidSalFile(File salFile, SalPreferences salPreferences)
    {
        FileConnection connection = null;
        try
        {
            connection = ConnectionFactory.createDirectFileConnection(salFile, salPreferences);
            ConnectionInfo fileInfo = connection.getConnectionInfo();
            Date timeStamp = fileInfo.getTimeStamp();
            if (timeStamp == null)
            {
                return false;
            }

            List<SalamanderEquipmentGroup> equipment = connection.getEquipmentGroups();     // Verify we can pull it's equipment.
            if (!equipment.isEmpty())
            {
                return true;
            }

        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            if (connection != null)
            {
                try
                {
                    connection.close();
                }
                catch (SalConnectionException e)
                {
                    if (trace.on)
                    {
                        trace.error(e.getMessage());
                    }
                }
            }
        }

        return false;
    }
}
