/*
 * Handles one uploaded file. The static create reads the request parameters, picks a subclass by
 * file type and passes it the temporary file, confirmation state and target location. validate
 * checks privilege, presence and the file filter, then runs the subclass's determineAction; a
 * NEEDS_CONFIRMATION copy action in the resulting actions becomes a ConfirmMessageException.
 * finish runs the subclass's assign and, on failure, runs postAssignFailureHandler before
 * rethrowing. lookupActions is a shared decision table that turns reference counts and flags into
 * a copy action and an apply action.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileNameUtils;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.handler.RemoteFileManagementEnablePostWriteHandler;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.Map;

public abstract class UploadFileInfo
{
	/**
	 * Used only by finish to log failures.
	 */
	private static final CJTrace trace = new CJTrace(UploadFileInfo.class);
	protected File intendedDestinationFile;
	protected File temporaryUploadedFile;
	
	// the originally intended file destination
	protected File originalIntendedFile;
	
	/**
	 * validate calls accept on this filter, so it has to be set before validate runs.
	 */
	protected FileFilter filter;
	protected WebBrowserSession wbs;
	protected CoreNode currentLocation;
    protected boolean copyOnly;

    protected AffectState locationsToAffect;
	protected ChangeState newAndExistingDefinitionNamesMatch;
	protected DestFileState destinationFileExistenceState;
	protected ConfirmState confirmState;
	protected String auditReason;
	/**
	 * validate reads this after determineAction. While it is null, no confirmation is raised.
	 */
	protected Actions actions;
	
	/**
	 * Pairs the file-copy decision with the apply decision. getNewFileAction returns copyAction
	 * and getCoreCreateAction returns applyAction.
	 */
	protected static class Actions
	{
		CopyAction copyAction;
		ApplyAction applyAction;
		public Actions(CopyAction copyAction, ApplyAction applyAction)
		{
			this.copyAction = copyAction;
			this.applyAction = applyAction;
		}
        public CopyAction getNewFileAction()
        {
            return copyAction;
        }

		public ApplyAction getCoreCreateAction()
		{
			return applyAction;
		}
	}
	
	protected enum CopyAction{OVERLAY_EXISTING, NEEDS_CONFIRMATION, CREATE_NEW_SAME, UNKNOWN};
	protected enum ApplyAction{CHANGE_ALL, CHANGE_PEERS, CHANGE_SAME, CHANGE_SAME_PEERS, CHANGE_CURRENT, RELOAD_ALL, NONE, UNKNOWN};
	
	protected enum ChangeState{SAME, DIFF, UNKNOWN};
	protected enum ConfirmState{CONFIRMED, UNCONFIRMED};
	protected enum ReferenceState {ZERO, SINGLE, MANY, UNKNOWN;
	/**
	 * Linear membership test by identity. An empty array gives false.
	 */
	public boolean in(ReferenceState[] set)
	{
		for(ReferenceState referenceState: set)
		{
			if (this == referenceState)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Joins the states with commas and no trailing separator, so {ZERO, MANY} gives "ZERO,MANY"
	 * and an empty array gives "".
	 */
	public static String toString(ReferenceState[] refStateArray)
	{
		StringBuffer retVal = new StringBuffer();
		for (int i = 0; i < refStateArray.length; i++)
		{
			ReferenceState referenceState = refStateArray[i];
			retVal.append(refStateArray[i] + (i == refStateArray.length-1 ? "" : ","));
		}
		return retVal.toString();
	}
	
	/**
	 * Counts at or below zero map to ZERO: 0 gives ZERO, 1 gives SINGLE, 5 gives MANY. UNKNOWN is
	 * never returned here.
	 */
	public static ReferenceState mapReferenceState(int count)
	{
		return count <= 0 ? ZERO : (count == 1 ? SINGLE : MANY);
	}}
	
	protected enum DestFileState {EXISTS, ABSENT, UNKNOWN};
	
	/**
	 * Uses the same tree-location fallback as create. extractCurrentLocation can later replace
	 * currentLocation.
	 */
	UploadFileInfo(WebBrowserSession wbs)
	{
		this.wbs = wbs;
		currentLocation = wbs.getCurrentLocation();

		// fall back to the current tree location when the current location is not in a tree
        if (currentLocation.getTreeType() == 0)
		{
			currentLocation = wbs.getCurrentTreeLocation();
		}
	}

	public File getFileDestination()
	{
		return intendedDestinationFile;
	}

	public File getTemporaryUploadedFile()
	{
		return temporaryUploadedFile;
	}

	/**
	 * Checks run in a fixed order: privilege first, so a user without it gets that message even
	 * when no file arrived. The extension check comes before determineAction, so subclass logic
	 * only sees accepted files.
	 */
	public void validate(WebBrowserSession session) throws CJException
	{
		if(!hasUploadPrivilege(session))
		{
			throw new NotifyUserException("Invalid_privileges_for_file_upload");
		}
        if(temporaryUploadedFile == null)
		{
			throw new NotifyUserException("File_not_found");
		}
		if(!filter.accept(temporaryUploadedFile))
		{
			throw new NotifyUserException("Unsupported_uploaded_file_extension", new Object[] {FileNameUtils.getExtension(temporaryUploadedFile)});
		}
		determineAction();
		if (actions != null)
		{
			if (actions.getNewFileAction() == CopyAction.NEEDS_CONFIRMATION)
			{
				// The request is thrown back rather than applied. When create later reads
				// "confirmed" as "true", it passes CONFIRMED, and lookupActions then skips both
				// confirmation branches.
				throw new ConfirmMessageException("Confirm_file_replace", new Object[]{intendedDestinationFile});
			}
		}
	}

    protected boolean hasUploadPrivilege(WebBrowserSession session)
	{
		// Privilege 214 is the same one isPermitted requires for most upload types.
		return session.getOperator().hasFunctionalPrivilege(214);
	}

	protected abstract void determineAction() throws CJException;
	
	/**
	 * Applies the upload and returns the result of assign().
	 * If assigning fails, the failure handler runs and the exception is rethrown.
	 */
    public String finish(WebBrowserSession wbs) throws CJException
	{
        try
		{
			return assign();
		}
		catch(CJException e)
		{
			// Checked and unchecked failures both run the failure handler first. An Error passes
			// through without it.
			postAssignFailureHandler();
			trace.error("failed to apply the new definition", e);
			throw e;
		}
		catch(RuntimeException e)
		{
			postAssignFailureHandler();
			trace.error("got runtime exception...", e);
			throw e;
		}
	}

	protected abstract String assign() throws CJException;

	public abstract void postAssignFailureHandler();

	/**
	 * Worked case: SAME, PEERS, internal MANY, external ZERO, EXISTS, UNCONFIRMED.
	 * affectsOutsideSelf is true, so the copy action is NEEDS_CONFIRMATION, and SAME without
	 * copyOnly gives RELOAD_ALL. The same inputs with CONFIRMED give OVERLAY_EXISTING and
	 * RELOAD_ALL.
	 */
	public Actions lookupActions(ChangeState changeState,
								 AffectState locationState,
								 ReferenceState internalState,
								 ReferenceState externalState,
								 DestFileState destFileState,
								 ConfirmState confirmState,
                                 boolean copyOnly)
	{
		// ZERO and UNKNOWN both count as not affecting external references.
		boolean  affectsExternal = (externalState == ReferenceState.SINGLE || externalState == ReferenceState.MANY);
		boolean affectsOutsideSelf =
				(changeState == ChangeState.SAME && internalState == ReferenceState.MANY) || affectsExternal;
		boolean isUnconfirmed = (confirmState == ConfirmState.UNCONFIRMED);
		CopyAction newFileAction;
		// An absent destination always yields CREATE_NEW_SAME, whatever the confirmation state. An
		// UNKNOWN destination falls through to the later branches.
		if (destFileState == DestFileState.ABSENT)
		{
			newFileAction = CopyAction.CREATE_NEW_SAME;
		}
		else if (locationState != AffectState.ALL && affectsOutsideSelf && isUnconfirmed)
		{
			newFileAction = CopyAction.NEEDS_CONFIRMATION;
		}
		else if(changeState == ChangeState.DIFF && affectsExternal && destFileState == DestFileState.EXISTS && isUnconfirmed)
		{
			newFileAction = CopyAction.NEEDS_CONFIRMATION;
		}
		else
		{
			newFileAction = CopyAction.OVERLAY_EXISTING;
		}
		
		ApplyAction applyAction;
		// Copy-only ignores changeState and locationState. ABSENT gives NONE, and EXISTS or
		// UNKNOWN gives RELOAD_ALL.
		if(copyOnly)
		{
			if (destFileState == DestFileState.ABSENT)
			{
				applyAction = ApplyAction.NONE;
			}
			else
			{
				applyAction = ApplyAction.RELOAD_ALL;
			}
		}
		else
		{
			if (changeState == ChangeState.SAME)
			{
				applyAction = ApplyAction.RELOAD_ALL;
			}
			else
			{
				if (locationState == AffectState.PEERS)
				{
					applyAction = ApplyAction.CHANGE_PEERS;
				}
				else if (locationState == AffectState.SAME)
				{
					applyAction = ApplyAction.CHANGE_SAME;
				}
				else if (locationState == AffectState.SAME_PEERS)
				{
					applyAction = ApplyAction.CHANGE_SAME_PEERS;
				}
				else if (locationState == AffectState.ALL)
				{
					applyAction = ApplyAction.CHANGE_ALL;
				}
				else
				{
					// Reached for any other AffectState value, including null.
					applyAction = ApplyAction.CHANGE_CURRENT;
				}
			}
		}
		return new Actions(newFileAction, applyAction);
	}

	/**
	 * Covers the same file types that create builds. linkedresource also needs the remote file
	 * management handler enabled, and any other type is refused.
	 */
	public static boolean isPermitted(WebBrowserSession wbs, CJFileType fileType)
	{
        switch(fileType)
		{
			case program:
			case view:
			case screenfile:
			case screenfiletouchonly:
			case screenfilebacviewonly:
			case driver:
			case archive:
			case erl:
			case calibration:
			case tzupdater:
			case library:
			case m68:
				return wbs.getOperator().hasFunctionalPrivilege(214);
			case permissionskey:
			case keystorecertificate:
				return wbs.getOperator().hasFunctionalPrivilege(105);
			case csrresponse:
				return wbs.getOperator().hasFunctionalPrivilege(200);
			case linkedresource:
				return RemoteFileManagementEnablePostWriteHandler.isEnabled() &&
					   wbs.getOperator().hasFunctionalPrivilege(217);

			default:
				// block unsupported file types here
				return false;
		}
	}

	/**
	 * Builds the subclass for the "filetype" parameter. Any type without a case throws
	 * CJRuntimeException.
	 */
	public static UploadFileInfo create(WebBrowserSession wbs, Map parameters, File temporaryUploadedFile) throws CJException
	{
		String type = (String) parameters.get("filetype");
        CJFileType fileType = CJFileType.getType(type);
        AffectState equipmentToAffect = AffectState.getState((String)parameters.get("affectall"));
		ConfirmState confirmed = "true".equalsIgnoreCase((String)parameters.get("confirmed"))? ConfirmState.CONFIRMED : ConfirmState.UNCONFIRMED;
        String changeReason = (String)parameters.get("changeReasonText");
        // Unless exactly "1" file is reported, the confirm state becomes null rather than
        // CONFIRMED or UNCONFIRMED.
        if(!"1".equals(parameters.get("numFiles")))
			confirmed = null;
		// A reason that trims to the literal text "null" becomes an empty string.
		if(changeReason != null && changeReason.trim().equals("null"))
			changeReason = "";

		String dbidString = (String)parameters.get("newdbid");
		CoreNode currentLocation = wbs.getCurrentLocation();
        if (currentLocation.getTreeType() == 0)
		{
			currentLocation = wbs.getCurrentTreeLocation();
		}
		// A missing or blank "newdbid" falls back to the DBID attribute of the current, or tree,
		// location.
		if(dbidString == null || dbidString.isBlank())
        {
            dbidString = currentLocation.getAttribute(CoreNode.DBID);
        }
        boolean copyonly = "true".equals(parameters.get("copyonly"));
		// Copy-only uploads pass a null dbid, so extractCurrentLocation leaves the location
		// unchanged.
		if(copyonly)
			dbidString = null;
		// Audit is turned off on the location's session before any subclass is built, and nothing
		// here turns it back on.
		currentLocation.getSession().setAuditEnabled(false);
		UploadFileInfo uploadInfo;
        Object folderParam = parameters.get("folder");
        String folder = folderParam == null ? "" : folderParam.toString();

        switch(fileType)
		{
			case program:
				uploadInfo = new ProgramUploadFileInfo(wbs, temporaryUploadedFile, equipmentToAffect, confirmed, changeReason, dbidString);
				break;
			case view:
				uploadInfo = new ViewsUploadFileInfo(wbs, temporaryUploadedFile, equipmentToAffect, confirmed, changeReason, dbidString, folder);
				break;
			case screenfile:
			case screenfiletouchonly:
			case screenfilebacviewonly:
                uploadInfo = new ScreenFileUploadFileInfo(fileType, wbs, temporaryUploadedFile, equipmentToAffect, confirmed, changeReason, copyonly, folder);
				break;
			case driver:
				// Only driver uploads read "stagedriver", and only the exact string "true" enables
				// it.
				boolean stageDriver = "true".equals(parameters.get("stagedriver"));
				uploadInfo = new DriverUploadFileInfo(wbs, temporaryUploadedFile, equipmentToAffect, confirmed, stageDriver, changeReason, copyonly);
				break;
			case archive:
				uploadInfo = new ArchiveUploadFileInfo(wbs, temporaryUploadedFile);
				break;
			case erl:
				uploadInfo = new ERLUploadFileInfo(wbs, temporaryUploadedFile, dbidString);
				break;
			case calibration:
				uploadInfo = new CalibrationUploadFileInfo(wbs, temporaryUploadedFile, dbidString, confirmed, changeReason);
				break;
			case tzupdater:
				uploadInfo = new TzupdaterUploadFileInfo(wbs, temporaryUploadedFile, confirmed);
				break;
			case library:
				uploadInfo = new LibraryUploadFileInfo(wbs, temporaryUploadedFile);
				break;
			case m68:
			    uploadInfo = new M68UploadFileInfo(wbs, confirmed, temporaryUploadedFile);
			    break;
			case permissionskey:
				uploadInfo = new PermissionsKeyUploadFileInfo(wbs, temporaryUploadedFile, confirmed);
				break;
			case keystorecertificate:
				uploadInfo = new KeystoreCertificateUploadFileInfo(wbs, temporaryUploadedFile);
				break;
			case csrresponse:
				uploadInfo = new CsrResponseUploadFileInfo(wbs, temporaryUploadedFile, dbidString);
				break;
			case linkedresource:
				uploadInfo = new LinkedResourceUploadFileInfo(wbs, confirmed, folder, temporaryUploadedFile);
				break;
			default:
				throw new CJRuntimeException("Invalid download type " + fileType.toString());
		}
		return uploadInfo;
	}


	/**
	 * Returns the same fixed page path for every upload type.
	 */
	public String getRedirectURL()
	{
		return "/_common/lvl5/util/uploadfile.jsp";
	}
	
	/**
	 * Delegates to NetworkStatus.isAnyBusy and turns a busy result into a user-facing message.
	 */
	protected void busyCheck(List locations)throws NotifyUserException
	{
		if (new NetworkStatus().isAnyBusy(locations))
		{
			throw new NotifyUserException("System_Changes_in_Progress_try_later");
		}
	}
	
	/**
	 * A null dbid keeps the current location. Otherwise the node is looked up in the current
	 * location's session. Non-numeric text such as "abc" throws CJRuntimeException("Invalid dbid
	 * for location: abc"), and an unknown id also throws CJRuntimeException. Both are unchecked.
	 */
	void extractCurrentLocation(String dbidString)
	{
		if (dbidString != null)
		{
			long dbid;
			try
			{
				dbid = Long.parseLong(dbidString);
			}
			catch (NumberFormatException e)
			{
				throw new CJRuntimeException("Invalid dbid for location: " + dbidString);
			}
			try
			{
				currentLocation = currentLocation.getSession().getNode(dbid);
			}
			catch (CoreNotFoundException e)
			{
				throw new CJRuntimeException("Unable to find location for dbid: " + dbidString);
			}
		}
	}

}
