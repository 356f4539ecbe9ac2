/*
 * Handles one uploaded view file. The constructors resolve the target node from a dbid string,
 * falling back to copy-only mode when the dbid is null or names no node. They fix the destination
 * path under the views root and record whether that file already exists. validate checks the file;
 * determineAction must run before assign and postAssignFailureHandler, because it fills
 * deltaTargets and actions. It does so by counting nodes elsewhere in the geographic tree that
 * already reference the destination. assign then either only regenerates display data and audits
 * once, or attaches the view to every target node, audits each one and commits the session.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.CJInvalidFileException;
import com.callazo.green.core.pagebuilders.CjvActionInfo;
import com.callazo.green.core.pagebuilders.ViewFileInfo;
import com.callazo.green.core.pagebuilders.ViewInfoCache;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.utility.EquipmentNodeHelper;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jetbrains.annotations.NotNull;

public class ViewsUploadFileInfo extends UploadFileInfo
{
  private static final CJTrace trace = new CJTrace(ViewsUploadFileInfo.class);
  private ViewFileUpdateHelper.UiType uiType;
  /**
   * Nodes the upload will change; stays null until determineAction sets it, and the tree walk in
   * getExternalReferenceState reads it to leave these nodes out of the external count.
   */
  List<CoreNode> deltaTargets;

  ViewsUploadFileInfo(WebBrowserSession wbs, File temporaryUploadedFile, AffectState equipmentToAffect,
                      ConfirmState confirmState, String reason, String dbidString)
  {
    super(wbs);

    // A null dbid, or a numeric one that names no node, switches to copy-only mode so no node
    // receives the view; currentLocation then keeps its inherited value.
    if (dbidString != null) {
      long dbid;
      try {
        dbid = Long.parseLong(dbidString);
      }
      catch (NumberFormatException e) {
        // A non-numeric dbid is rejected outright instead of falling back to copy-only mode.
        throw new CJRuntimeException("Invalid dbid for location: " + dbidString);
      }
      try {
        currentLocation = currentLocation.getSession().getNode(dbid);
      } catch (CoreNotFoundException e) {
        copyOnly = true;
      }
    }
     else
    {
      copyOnly = true;
    }

    this.confirmState = confirmState;
    this.temporaryUploadedFile = temporaryUploadedFile;
    this.locationsToAffect = equipmentToAffect;
    this.uiType = ViewFileUpdateHelper.getUiType(temporaryUploadedFile);
    this.auditReason = reason;
    // The default destination is the views root plus the uploaded file's own name; the existence
    // flag is captured now, before anything is copied, and later feeds lookupActions.
    this.intendedDestinationFile = new File(ViewFileUpdateHelper.getViewsRootDir(), temporaryUploadedFile.getName());
    this.destinationFileExistenceState = (intendedDestinationFile.exists() ? DestFileState.EXISTS : DestFileState.ABSENT);
    this.filter = CJFileType.view.getHelper();
  }


  ViewsUploadFileInfo(WebBrowserSession wbs, File temporaryUploadedFile, AffectState equipmentToAffect,
                      ConfirmState confirmState, String reason, String dbidString, @NotNull String folder) {
    this(wbs, temporaryUploadedFile, equipmentToAffect, confirmState, reason, dbidString);

    // An empty folder keeps the root destination; otherwise the parent of the default destination
    // (the views root) bounds where the file may go, so a folder such as "a/../.." resolves above
    // it and throws.
    if (!folder.isEmpty())
    {
      File viewsRootDir = intendedDestinationFile.getAbsoluteFile().getParentFile();
      File destination = new File(ViewFileUpdateHelper.getViewsRootDir(), folder + "/" + temporaryUploadedFile.getName());
      if (!isInsideDirectory(viewsRootDir, destination))
        throw new CJRuntimeException("Invalid folder for view: " + folder);
      this.intendedDestinationFile = destination;
      // Recomputed because the chained constructor measured existence at the root path, not inside
      // the folder.
      this.destinationFileExistenceState = (intendedDestinationFile.exists() ? DestFileState.EXISTS : DestFileState.ABSENT);
    }
  }

  /**
   * Compares canonical paths, so ".." segments are resolved before the prefix test; appending the
   * separator keeps a sibling like "views2" from matching "views"; a null dir or any IOException
   * answers false.
   */
  private static boolean isInsideDirectory(File dir, File file)
  {
    if (dir == null)
      return false;
    try
    {
      String base = dir.getCanonicalPath();
      if (!base.endsWith(File.separator))
        base = base + File.separator;
      return file.getCanonicalPath().startsWith(base);
    }
    catch (IOException e)
    {
      return false;
    }
  }

  @Override
  public void validate(WebBrowserSession wbs) throws CJException
  {
    super.validate(wbs);
    // View-specific checks run only after the superclass checks pass.
    validateViewFile(temporaryUploadedFile, uiType);
  }


  /**
   * This method checks the validity of the view file.  It throw exceptions if the file is not valid.
   * @param viewFile The file to be tested.
   * @param expectedUiType The Ui buildtype expected (grpahic or lvl5).
   * @throws CJException Any relevant exception thrown durring checks.
   */
  private void validateViewFile(File viewFile, ViewFileUpdateHelper.UiType expectedUiType) throws CJException
  {
    // message for the assigning nodes for a system view.
    if (!ViewFileInfo.isViewReplaceable(intendedDestinationFile))
      throw new NotifyUserException("Fail_file_add_system_file_exists", new Object[]{intendedDestinationFile.getName()});

    // get out quickly if this has been edited by the wrong view tool
    if (!ViewFileInfo.isViewUploadable(temporaryUploadedFile))
      throw new CJInvalidFileException(intendedDestinationFile.getName()+" is not valid.  Must be edited with correct version of ViewBuilder.");

    if (!ViewFileInfo.isSignatureValid(temporaryUploadedFile))
      throw new CJInvalidFileException(intendedDestinationFile.getName()+" is not valid.  Missing or Invalid signature.");

    ActionSetFileInfo actSetFileInfo = ActionSetFileInfo.getFileInfo(viewFile);

    if (actSetFileInfo instanceof ViewFileInfo)
    {
      ViewFileInfo viewFileInfo = (ViewFileInfo)actSetFileInfo;

      // Only the first action info is inspected, and it must be a CjvActionInfo.
      CjvActionInfo actionInfo = (CjvActionInfo)viewFileInfo.getActionInfo().get(0);
      List uiTypes = actionInfo.getUiTypes();

      // Get the ui Types on the view and only move on if valid.
      // Just to be careful we make the method only return in the 'if' branch here.
      // The not move on with the validate, move to another exception.
      if (uiTypes != null && uiTypes.size() == 1 && uiTypes.contains(expectedUiType.toString()))
      {
        // Success needs exactly one declared UI type equal to expectedUiType.toString(); a file
        // declaring ["a","b"] fails even if one of them matches.
        return;
      }
      StringBuffer typesFound = new StringBuffer();
      if (uiTypes != null)
      {
        Iterator iter = uiTypes.iterator();
        while (iter.hasNext())
        {
          typesFound.append(iter.next());
          if (iter.hasNext())
            typesFound.append(",");
        }
      }

      // The view's ui type does not match the expected one.
      if (expectedUiType == ViewFileUpdateHelper.UiType.lvl5) {
        // The message key depends only on the expected type, not on what the file declared.
        throw new NotifyUserException("Wap_View_Type_Mismatch");
      } else {
        throw new NotifyUserException("Graphic_View_Type_Mismatch");
      }
    }
    else
    {
      throw new CJRuntimeException("Recieved the wrong ActionSetFileInfo subclass");
    }
  }


  /**
   * Walks from /trees/geographic and collects each node outside deltaTargets whose "~actions"
   * child holds a type-47 child with a type-48 child and a value resolving to the given file; the
   * break adds a node at most once. Only node types 5 and 9 are descended into, and once more than
   * one usage is found nodes are still checked but their children are not walked. Walk errors are
   * traced only when verbose and otherwise dropped, so the count covers whatever was reached,
   * possibly zero.
   */
  private ReferenceState getExternalReferenceState(File viewToCheckForUse)
  {
    final List<CoreNode> usages = new ArrayList<CoreNode>();
    TreeWalker treeWalker = new TreeWalker(true)
    {
      protected void process(CoreNode potentialViewUserCoreNode)
      {
        if (potentialViewUserCoreNode.hasChild("~actions") && !deltaTargets.contains(potentialViewUserCoreNode))
        {
          CoreNode fileSet = potentialViewUserCoreNode.getExpectedChild("~actions");
          List fileChildren = fileSet.getChildrenByType((short) 47);
          for (Iterator iterator = fileChildren.iterator(); iterator.hasNext();)
          {
            CoreNode fileChild = (CoreNode)iterator.next();
            if (fileChild.hasChildrenOfType((short) 48) && fileChild.hasAttribute(CoreNodeConstants.VALUE))
            {
              File compareFile = PlatformUtility.getFileFromPortablePath(fileChild.getValueString());
              if (viewToCheckForUse.equals(compareFile))
              {
                usages.add(potentialViewUserCoreNode);
                break;
              }
            }
          }
        }
        // short curcuit if greater than 1
        if (usages.size() > 1)
          return;

        // recurse if we can
        if ((potentialViewUserCoreNode.getNodeType() == 5) ||
                (potentialViewUserCoreNode.getNodeType() == 9) )
        {
          try
          {
            walkChildrenList(potentialViewUserCoreNode.getChildren());
          } catch (TreeWalkerException e)
          {
            if (trace.verbose)
              trace.error(e.getMessage(), e);
          }
        }
      }
    };

    try
    {
      treeWalker.start(currentLocation.evalToNode("/trees/geographic"));
    } catch (CJException e)
    {
      if (trace.verbose)
        trace.error(e.getMessage(), e);
    }

    return ReferenceState.mapReferenceState(usages.size());
  }

  public void determineAction() throws CJException
  {
    if (copyOnly)
    {
      deltaTargets = Collections.emptyList();
    } else
    {
      deltaTargets = getAffected(currentLocation, locationsToAffect);
    }
    // Internal references are simply the target count, e.g. PEERS matching three nodes maps from
    // 3, while copy-only mode maps from 0.
    ReferenceState internalReferenceState = ReferenceState.mapReferenceState(deltaTargets.size());
    ReferenceState externalReferenceState = getExternalReferenceState(intendedDestinationFile);
    actions = lookupActions(ChangeState.DIFF, locationsToAffect, internalReferenceState, externalReferenceState,
            destinationFileExistenceState, confirmState, copyOnly);

    if (trace.on) trace.info("Current view upload action state is : "+actions);
  }

  /**
   * Returns null on both paths; busyCheck runs before any node is modified.
   */
  protected String assign() throws CJException
  {
    String auditString = "Uploaded View File";

    // Copy-only mode audits once against currentLocation and makes no session commit.
    if (copyOnly)
    {
      ActionSetFileInfo info = ActionSetFileInfo.getFileInfo(intendedDestinationFile);
      info.generateDisplay();
      logAuditLogInfo(wbs.getOperator(),
              currentLocation,
              auditString,
              "Copied the view file" + intendedDestinationFile.getName()+ " to the server",
              auditReason);
      ViewInfoCache.tickleViewStructure();
      CJFileType.view.getHelper().notifyOfFileChange();
    } else
    {
      // With single view assignment the view replaces any existing view of the same UI type on
      // each target; otherwise it is added alongside existing views.
      if (CoreProduct.doesSingleViewAssignment())
      {
        String auditDetails = "Changed the view to "+intendedDestinationFile.getName();
        //check to see if action in prgress on nodes
        busyCheck(deltaTargets);	 
        ViewFileUpdateHelper.replaceSingleViewOfTypeForAll(deltaTargets, uiType, intendedDestinationFile);
        ViewInfoCache.tickleViewStructure();
        for (CoreNode equip : deltaTargets)
        {
          logAuditLogInfo(wbs.getOperator(),
                  equip,
                  auditString,
                  auditDetails,
                  auditReason);
        }
      } else
      {
        String auditDetails = "Added view "+intendedDestinationFile.getName();
        //check to see if action in prgress on nodes
        busyCheck(deltaTargets);	 
        ViewFileUpdateHelper.addViewTo(intendedDestinationFile, deltaTargets);

        for (CoreNode equip : deltaTargets)
        {
          logAuditLogInfo(wbs.getOperator(),
                  equip,
                  auditString,
                  auditDetails,
                  auditReason);
        }
      }
      // Committed only after every target has been changed and audited, so the display data below
      // is regenerated against the committed state.
      currentLocation.getSession().commit();

      ActionSetFileInfo info = ActionSetFileInfo.getFileInfo(intendedDestinationFile);
      info.generateDisplay();
      CJFileType.view.getHelper().notifyOfFileChange();
    }
    return null;
  }



  /**
   * A null reason is logged as an empty string.
   */
  private void logAuditLogInfo( Operator oper, CoreNode location, String auditString, String auditDetails, String reason)
  {
    if (reason == null) reason = "";
    AuditLog.logCommentWithDetails(oper,
            location,
            auditString,
            getDetailsList(auditDetails),
            reason);
  }


  /**
   * Splits details on "|"; StringTokenizer skips empty tokens, so "a||b" gives ["a","b"], and null
   * or "" gives an empty list. The details built in assign stay one element unless the file name
   * contains "|".
   */
  private List getDetailsList( String auditDetails)
  {
    List list = new Vector();
    if (auditDetails == null || auditDetails.equals(""))
       return list;
    StringTokenizer tokens = new StringTokenizer( auditDetails, "|" );
    try
    {
       int n = tokens.countTokens();     
       for (int i = 0; i < n; i++)
       {
           String str = tokens.nextToken();
           list.add(str);
       } 
    }
    catch ( NoSuchElementException ex)
    {
       if (trace.general) trace.error("String token not found! Exception: " + ex );
    }

    return list;
  }

  // Called in an exception handler, do not throw an exception here!
  public void postAssignFailureHandler()
  {
    // Needs actions from determineAction; only a file newly created under the same name is
    // removed, and delete's result is ignored so nothing is thrown here.
    if (actions.getNewFileAction() == UploadFileInfo.CopyAction.CREATE_NEW_SAME && intendedDestinationFile.exists())
      intendedDestinationFile.delete();
  }

  /**
   * A location outside category 2105344 yields only itself; for equipment, ALL and PEERS take the
   * helper's matches, and any other state yields just the location.
   */
  public static List<CoreNode> getAffected(CoreNode location, AffectState affects)
  {
    List<CoreNode> affected = new ArrayList<CoreNode>();
    if (!location.isInCategory(2105344))
    {
      // not an equipment so do nothing
      affected.add( location);
    }
    else // it is an equipment
    {
      // The cast relies on the category check above.
      EquipmentNodeHelper helper = new EquipmentNodeHelper((CoreEquipmentNode)location);
      if (affects == AffectState.ALL)
      {
        affected.addAll(helper.findEquipmentLikeMe());
      }
      else if (affects == AffectState.PEERS)
      {
        affected.addAll(helper.findEquipmentLikeMeInNetwork());
      }
      else // Base case just this one
      {
        affected.add(location);
      }
    }
    return affected;
  }
}
