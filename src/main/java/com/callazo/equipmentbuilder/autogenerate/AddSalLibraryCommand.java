package com.callazo.equipmentbuilder.autogenerate;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.salamander.equipmentbuilder.EquipmentBuilderDirectory;
import com.callazo.green.common.salamander.equipmentbuilder.autogenerate.EBServerLogger;
import com.callazo.salamander.common.SalFileUtility;
import com.callazo.salamander.common.sal.EquipmentBuilderSalConnection;
import com.callazo.salamander.common.sal.SalConnection;
import com.callazo.salamander.common.sal.SalPreferencesImpl;
import com.callazo.salamander.foundation.connection.ConnectionFactory;
import com.callazo.salamander.foundation.connection.FileConnection;
import com.callazo.salamander.foundation.connection.SalConnectionException;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Installs the Sal library file named by the client into the Sal directory, replacing conflicting
 * installed files unless one of them is newer.
 */
public class AddSalLibraryCommand {
    private EBServerLogger logger;

    public AddSalLibraryCommand(EBServerLogger logger) {
        this.logger = logger;
    }

    /**
     * The exchange is CONTINUE, then one XML request line is read, then CONTINUE and the result
     * are sent and the socket is closed. On any exception nothing more is sent and the failure is
     * only logged.
     */
    public synchronized void execute(SalConnection connection, EquipmentBuilderSocket socket){
        try {
            socket.sendString(EBServerConstants.CONTINUE_RESPONSE);   //CONTINUE to request the info.

            //Receive request information from client.
            String requestAsString = socket.readString();
            ServerSideLibraryRequest request = ServerSideLibraryRequest.loadRequestFromString(requestAsString);

            //Add the library.
            String response = addLibrary(connection, request);

            //Send response.
            socket.sendString(EBServerConstants.CONTINUE_RESPONSE);
            // The result is SUCCESS_RESPONSE, NOTHING_TO_DO_RESPONSE, or the null that addLibrary
            // returns.
            socket.sendString(response);
            socket.close();
        }
        catch (Exception e) {
            logger.logMessage("Error executing add library file.");
            CJProduct.logFault(e.getMessage(), e);
        }
    }


    /**
     * Returns null for a file that is not a valid Sal library, and for any failure during
     * installation.
     */
    private synchronized String addLibrary(SalConnection salConnection, ServerSideLibraryRequest request){
        //Load the Sal Preferences
        SalPreferencesImpl salPreferences = new SalPreferencesImpl(new EquipmentBuilderSalConnection.EquipmentBuilderLicense());

        //Get the path of the library to process
        File salFile = new File(request.getLibraryPath());
        boolean overrideLatestVersion = request.isOverrideLatestVersion();

        //Verify that the files is valid sal library.
        boolean isValid = SalFileUtility.isValidSalFile(salFile, salPreferences);
        if(!isValid)
            return null;

        FileConnection connection = null;
        boolean serverClosed = false;

        try {
            connection = ConnectionFactory.createDirectFileConnection(salFile, salPreferences);

            //Retrieve any existing sal library files for the be resource type we are checking
            List<File> files = SalFileUtility.getConflictingLibraryFiles(EquipmentBuilderDirectory.getSalsDirectory(), connection);

            //This has to occur here. If it is earlier SalOpen fails.
            //Disconnect the server so as to not lock the files
            serverClosed = true;
            // The flag is set before closing, so the finally block reopens the server connection
            // even when closing throws.
            try {
                salConnection.closeConnection();
            }
            catch(SalConnectionException ex){
                //We are done here.
            }

            //If the new file to install is older than one already installed, then don't install it.
            //unless the override version flag is enabled
            if(!files.isEmpty()) {
                // The finally block still reopens the server connection on this early return.
                boolean newerExistingVersion = newerVersionExists(overrideLatestVersion, files, salFile);
                if(newerExistingVersion)
                    return EBServerConstants.NOTHING_TO_DO_RESPONSE;

                //We need to delete any conflicting sal files
                deleteAllFilesExcept(files, null);
            }

            //Finally, Copy Sal file to the sal directory.
            File destination = new File(EquipmentBuilderDirectory.getSalsDirectory(),salFile.getName());
            // The conflicting files are already deleted at this point, so if this copy throws, no
            // library of this type remains installed.
            CJFileUtils.fileCopy(salFile, destination, true, true);

            //Set success response to be sent back to client
            return EBServerConstants.SUCCESS_RESPONSE;
        }
        catch(Exception e){
            logger.logMessage("Error executing add library file.");
            CJProduct.logFault(e.getMessage(),e);
        }
        finally {
            //Reconnect the server.
            if(serverClosed){
                // This runs on every exit after the close attempt, including the NOTHING_TO_DO
                // return and exceptions.
                try{
                    salConnection.openConnection();
                }
                catch(SalConnectionException se){
                    //We are done here.
                }
            }
            // The direct file connection is closed only after the server connection has been
            // reopened.
            if(connection != null){
                try {
                    connection.close();
                } catch (SalConnectionException e) {
                    //We are done here.
                }
            }
        }

        return null;
    }

    /**
     * Returns false whenever override is set. Otherwise it returns true only when the newest
     * installed file's version date is strictly after the new file's. If the installed file is
     * dated later, the result is true and the install is skipped. If the dates are equal, the
     * result is false and the same version is reinstalled.
     */
    private boolean newerVersionExists(boolean overrideLatestVersion, List<File> files, File salFile){
        if(overrideLatestVersion)
            return false;

        //The bad news: A sal file of the same type is already installed.

        //The good news - we get to compare their versions and potentially do nothing.
        File latestIntalled = SalFileUtility.whichIsLatestVersion(files);
        Date latestInstalledVersion = SalFileUtility.getSalVersion(latestIntalled);
        Date newSalVersion = SalFileUtility.getSalVersion(salFile);
        return latestInstalledVersion.after(newSalVersion);
    }

    /**
     * Deletes each listed file whose name differs, ignoring case, from the name of exception.
     */
    private void deleteAllFilesExcept(List<File> files, File exception){
        String exceptionName = (exception == null) ? "" : exception.getName();

        for(File file : files){
            if(file.getName().equalsIgnoreCase(exceptionName) == false) {
                file.delete();
            }
        }
    
    }


}
