package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileNameUtils;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.core.utility.EquipmentNodeHelper;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Captures the information on an inbound program file as well as the decisions about what
 * is to be done with this file.
 *
 * @suppress Eliminate from public documentation.
 * @noinspection JavaDoc
 */
public class ProgramUploadFileInfo extends UploadFileInfo {
    /**
     * Tracing is checked through trace.on so the action dump in determineAction is only built when
     * tracing is enabled.
     */
    private static final CJTrace trace = new CJTrace(ProgramUploadFileInfo.class);

    protected String newDefinitionName;

    /**
     * A null dbid, or one that names no node, makes this a copy-only import. A dbid that does not
     * parse as a long, or names a node outside category 8192 or not a CoreEquipmentNode, fails
     * with CJRuntimeException.
     */
    ProgramUploadFileInfo( WebBrowserSession wbs, final File temporaryUploadFile, final AffectState equipmentToAffect,
                           final ConfirmState confirmState, final String reason, final String dbidString
    ) throws CJException {
        super( wbs );

        if ( dbidString != null ) {
            long dbid;
            try {
                dbid = Long.parseLong( dbidString );
            }
            catch(NumberFormatException e) {
                throw new CJRuntimeException( "Invalid dbid for location: " + dbidString );
            }

            try {
                // The location already held supplies the session used to look up dbid; on success
                // it is replaced by the node found.
                currentLocation = currentLocation.getSession().getNode( dbid );
                // 8192 is the equipment node category
                if ( !currentLocation.isInCategory( 8192 ) ||
                        !( currentLocation instanceof CoreEquipmentNode ) )
                {
                    throw new CJRuntimeException( "Invalid location to be uploading control programs" );
                }
            }
            catch(CoreNotFoundException e) {
                // currentLocation keeps its earlier value here, so the audit and session calls in
                // assign still use it.
                copyOnly = true; // imports the program but doesn't apply it to anything
            }
        }
        else
            copyOnly = true;

        this.confirmState = confirmState;
        auditReason = reason;
        this.temporaryUploadedFile = temporaryUploadFile;
        // The destination is always <system dir>/programs/<uploaded file name>, whatever the drop
        // location.
        intendedDestinationFile = new File( Core.getSystemDirectory(), "programs" + File.separator + temporaryUploadFile.getName() );

        // the name of the definition is really just the filename, sans extension. This is the trick...
        newDefinitionName = FileNameUtils.removeExtension( temporaryUploadFile );

        // Stays null for copy-only uploads, and equals(null) is false, so those always compare as
        // DIFF below.
        String existingDefinitionName = null;
        if ( !copyOnly ) {
            existingDefinitionName = currentLocation.getCoreNodeAttribute( CoreNodeConstants.DEFINITION ).getReferenceName();
        }

        newAndExistingDefinitionNamesMatch = newDefinitionName.equals( existingDefinitionName ) ? ChangeState.SAME : ChangeState.DIFF;
        locationsToAffect = equipmentToAffect;

        // Checked once, at construction, so it reflects the programs folder before any copy takes
        // place.
        destinationFileExistenceState = DestFileState.ABSENT;
        if ( intendedDestinationFile.exists() )
            destinationFileExistenceState = DestFileState.EXISTS;

        filter = CJFileType.program.getHelper();
    }

    /**
     * Uses the validation API to determine if this is a valid program file, otherwise it raises an exception
     *
     * @throws CJException Normally the NotifyUserException which is for when we want a library resource string shown
     *                     to the user.
     */
    @Override
    public void validate( WebBrowserSession wbs ) throws CJException {
        // Copy-only uploads are checked for assignability in general; otherwise the check is made
        // against the drop location.
        super.validate( wbs );

        boolean allowed;
        if ( copyOnly ) {
            allowed = EquipmentNodeHelper.isUserAssignable( temporaryUploadedFile );
        }
        else {
            allowed = new EquipmentNodeHelper( ( CoreEquipmentNode ) currentLocation ).isUserAssignableHere( temporaryUploadedFile );
        }
        if( !allowed ) {
            throw new NotifyUserException( "Program_Is_Not_Valid", new String[] { intendedDestinationFile.getName() } );
        }

        // now check to make sure that this program is permitted to be downloaded
        boolean permitted = true;  // be a little more tolerant of problems
        // Any failure while reading or checking the marker leaves permitted true, so only an
        // explicit refusal blocks the upload.
        try {
            // if we can get the marker, make sure that runtime download is permitted
            Marker marker = Manager.getPermissionsMarkerFromFile( temporaryUploadedFile, ProcessIdentity.Equipment );
            permitted = Manager.isPermitted( PermissionsType.PermitDownload, marker );
        }
        catch( Exception ignore ) {
        }

        if( !permitted ) {
            // The message names the file and the author read from the same uploaded file.
            final String[] params = { temporaryUploadedFile.getName(), EquipmentNodeHelper.getEquipmentInfo( temporaryUploadedFile ).getAuthorName() };
            throw new NotifyUserException( "Add_ControlProgram_does_not_allow_downloads", params);
        }
    }

    /**
     * Fills in the {@link ApplyAction} based on various factors. These factors include where this
     * file was dropped, given the filename may result in files like the current file colliding,
     * and what actions the user was asked to confirm (etc...). This is where the collision
     * analysis is performed.
     */
    @Override
    protected void determineAction() throws CJException {
        // count the current program's instances.
        // this is going to be zero if it isn't a drop on an existing node
        ReferenceState defReferenceState = ReferenceState.ZERO;
        // Copy-only imports have no current program, so its reference count stays ZERO.
        if ( !copyOnly ) {
            int currentInstanceCount =
                    new EquipmentNodeHelper( ( CoreEquipmentNode ) currentLocation ).findEquipmentLikeMe().size();
            defReferenceState = ReferenceState.mapReferenceState( currentInstanceCount );
        }

        // the new control program may match an existing definition, so we
        // do the same count as if this was a reload, but it may be a checkpoint.
        // this is going to be zero unless the NewExistingFileState was DIFF
        ReferenceState newDefReferenceState = ReferenceState.ZERO;
        // With SAME the new definition is the current one, already counted above, so it is only
        // counted separately when the names differ.
        if ( newAndExistingDefinitionNamesMatch == ChangeState.DIFF ) {
            int newInstanceCount = EquipmentNodeHelper.findEquipmentLike( newDefinitionName, currentLocation.getSession() ).size();
            newDefReferenceState = ReferenceState.mapReferenceState( newInstanceCount );
        }

        // use the lookup table to explicitly determine the action
        actions = lookupActions(
                newAndExistingDefinitionNamesMatch, // either they match or not
                locationsToAffect,                  // the scope of the operation (self, all, network, etc.)
                defReferenceState,                  // the need for a checkpoint on the current control program
                newDefReferenceState,               // the need for a checkpoint on the new control program of the same name
                destinationFileExistenceState,      // the existence of a file to overlay
                confirmState,                       // the need to ask the user for confirmation if things go awry
                copyOnly                            // is this just an import (e.g. drop onto the tree)?
        );

        if ( trace.on ) {
            trace.info( "Current upload action state is : " + actions );
        }
    }

    @Override
    protected String assign() throws CJException {
        // Copy-only path: audit the copy, reload equipment already using this definition, notify
        // listeners, and apply nothing to the drop location.
        if ( copyOnly ) {
            // this is when we're uploading a file to the server that isn't yet applied to a piece of equipment
            AuditLog.logCommentWithDetails( wbs.getOperator(),
                    currentLocation,
                    "Uploaded Equipment File",
                    Arrays.asList( "Copied the equipment file " + intendedDestinationFile.getName() + " to the server" ),
                    auditReason == null ? "" : auditReason
            );

            // force the entire set like this to reload
            final String definition = CJFileType.program.getHelper().createStringFromFile( intendedDestinationFile );
            // An empty list means no equipment uses the definition yet, so nothing is reloaded.
            final List<CoreEquipmentNode> affected = EquipmentNodeHelper.findEquipmentLike( definition, currentLocation.getSession() );
            if ( !affected.isEmpty() )
                new EquipmentNodeHelper( affected.get( 0 ) ).reloadProgram();

            CJFileType.program.getHelper().notifyOfFileChange();
            return null;
        }

        // this is captured to reduce the typing when performing transactions
        final CoreDataSession session = currentLocation.getSession();

        // interpret the actions that need to be performed from this point
        final EquipmentNodeHelper helper = new EquipmentNodeHelper( ( CoreEquipmentNode ) currentLocation );

        helper.setAuditlogInfo( wbs.getOperator(), "Uploaded Control Program File", auditReason );

        List<CoreEquipmentNode> instances;
        boolean reloadOnly = false;

        // figure out which equipment instances need to be collected into the new import
        instances = new ArrayList<CoreEquipmentNode>();
        // CHANGE_ALL and CHANGE_PEERS replace the list; RELOAD_ALL reloads the current program
        // without changing any. Any other action throws CJException before anything is changed.
        switch ( actions.getCoreCreateAction() ) {
            case CHANGE_CURRENT:
                instances.add( ( CoreEquipmentNode ) currentLocation );
                break;
            case CHANGE_ALL:
                instances = helper.findEquipmentLikeMe();
                break;
            case CHANGE_PEERS:
                instances = helper.findEquipmentLikeMeInNetwork();
                break;
            case RELOAD_ALL:
                instances.add( ( CoreEquipmentNode ) currentLocation );
                reloadOnly = true;
                break;
            default:
                throw new CJException( "Illegal ApplyAction: " + actions.getCoreCreateAction().name() );
        }

        // Runs before any program change, so a failure here leaves every instance untouched.
        busyCheck( instances );

        // Order matters: change and commit, switch off auditing, then reload and commit again, so
        // the reload adds no second audit entry.
        if ( !reloadOnly ) {
            helper.changePrograms( instances, newDefinitionName );

            // must commit here, as changes are held in memory and are not rendered until there
            // is a reload of the affected equipment nodes
            session.commit();

            // ensure that there is never an audit generated when reloading, as they're logically implied
            // by the call above.
            helper.setAudit( false );
        }

        // reload the program that was just dropped
        helper.reloadProgram();

        // must commit here, as changes are held in memory and are not rendered until there
        // is a reload of the affected equipment nodes
        session.commit();

        CJFileType.program.getHelper().notifyOfFileChange();

        return null;
    }

    @Override
    public void postAssignFailureHandler() {
        // Any other file action leaves the destination file in place even after a failed assign.
        if ( actions.getNewFileAction() == CopyAction.CREATE_NEW_SAME
                && intendedDestinationFile.exists() ) {
            // remove the file if the import failed (assuming it wasn't an unrelated, existing file)
            intendedDestinationFile.delete();
        }
    }

    /**
     *
     * @param equipmentToBeChanged The node to apply the program change to
     * @param affects   the AffectsState that applies to this node
     * @return A list of equipment that would be changed.
     */
    public static List<CoreEquipmentNode> getAffected( final CoreEquipmentNode equipmentToBeChanged, final AffectState affects) {
        // ALL and PEERS widen the set; any other value, including null, affects only the given
        // node, returned as a fixed-size list.
        final EquipmentNodeHelper helper = new EquipmentNodeHelper( equipmentToBeChanged);
        if( affects == AffectState.ALL )
            return helper.findEquipmentLikeMe();

        if( affects == AffectState.PEERS )
            return helper.findEquipmentLikeMeInNetwork();

        return Arrays.asList(equipmentToBeChanged);
    }
}
