/*
 * Keeps, for one location node, an in-memory list of action-set file infos and a map of default
 * views keyed by action and then UI type, and writes both back to that node's children on save.
 * The constructors load the file list from the sorted type-47 children of the file-set node and
 * the default views from the default-actions-views child. Callers then read or edit field values,
 * add or remove files, and call save or saveClean. Saving validates every view, deletes nodes for
 * files or views no longer held, rewrites the file nodes with SORT indexes, and syncs the
 * default-view nodes last. getValue, canEditValue, changeValue and validate(int, ActionInfo) all
 * dispatch on the same int field codes, and static helpers resolve category nodes, list attached
 * views and convert old action-set attributes into file nodes.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJParameterException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.common.RefName;
import com.callazo.green.common.StaticTextLookup;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.ActionSetHelper;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.ui.URLUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Changes made through an instance stay in memory in files and defaultViews until save or
 * saveClean writes them to the location node; constructing a second manager on the same node gives
 * an independent copy.
 */
public class ActionSetFileManager {
   private static final CJTrace trace = new CJTrace(ActionSetFileManager.class);

   /**
    * Field codes shared by getValue, canEditValue, changeValue and validate(int, ActionInfo); any
    * other int makes each of them throw IllegalArgumentException.
    */
   public static final int FILE_NAME = 0;
   public static final int ACTION = 1;
   public static final int ACTION_CATEGORY = 2;
   public static final int DISPLAY_NAME = 3;
   public static final int ACTION_INSTANCE = 4;
   public static final int FACET = 5;
   public static final int UI_TYPES = 6;
   public static final int IS_DEFAULT_VIEW_FOR_ACTION = 7;
   public static final int HAS_VERSION_MISMATCH = 8;
   

   /**
    * Codes checked for each view by the validate overloads that walk views, in this order, so the
    * first failing check decides which exception is thrown; FILE_NAME, ACTION, FACET and UI_TYPES
    * are absent because validate(int, ...) does nothing for them.
    */
   public static final int[] VALIDATED_FIELDS = {ACTION_CATEGORY, ACTION_INSTANCE, DISPLAY_NAME, IS_DEFAULT_VIEW_FOR_ACTION, HAS_VERSION_MISMATCH};

   // set during internal updates so that files are written to the node even when they cannot be removed
   boolean internalChange = false;
   
   /**
    * ActionSetFileInfo entries in order; that order becomes each written file node's SORT index on
    * save. The constructors replace this initial list with the one loaded from the node.
    */
   List files = new ArrayList();

   /**
    * Maps an action name to a map from UI type to DefaultViewActionInfo, so there is at most one
    * default view per action and UI type. The constructors replace it with the synchronized map
    * built by getDefaultViewsFromNode.
    */
   Map defaultViews = new HashMap();

   /**
    * Selects which file set of locationNode ActionSetHelper.getFileSetNode returns when loading
    * and saving; the one-argument constructor uses "action-set".
    */
   String actionType;
   CoreNode locationNode;


   /**
    * Loads the file list and the default views right away; if the file set cannot be read,
    * getFilesFromNode swallows the error and the manager starts with no files.
    */
   public ActionSetFileManager(CoreNode locationNode) {
      this.locationNode = locationNode;
      this.actionType = "action-set";
      files = getFilesFromNode();
      defaultViews = getDefaultViewsFromNode();
   }

   /**
    * Same as the one-argument constructor but for a different file set, such as the
    * "logic-popup-set" that convertDriverEventsTo25 reads.
    */
   public ActionSetFileManager(CoreNode locationNode, String actionType) {
      this.locationNode = locationNode;
      this.actionType = actionType;
      files = getFilesFromNode();
      defaultViews = getDefaultViewsFromNode();
   }

   public CoreNode getLocationCoreNode() {
      return locationNode;
   }

   /**
    * Renders one field of a view as a string; the two boolean fields come back as "true" or
    * "false", which changeValue and reloadFromFile compare case-insensitively.
    */
   public String getValue(int type, ActionInfo actionInfo) {
      switch (type) {
         case FILE_NAME:
            // The file path is returned in portable form, the same form getFileNodeFromFile parses
            // from node values when matching files to nodes.
            return PlatformUtility.makePortablePath(actionInfo.getFileInfo().getFile());
         case ACTION:
            return actionInfo.getAction();
         case ACTION_CATEGORY:
            return actionInfo.getActionCategory();
         case DISPLAY_NAME:
            return actionInfo.getDisplayName();
         case ACTION_INSTANCE:
            return actionInfo.getActionInstance();
         case FACET:
             return actionInfo.getFacet();
         case UI_TYPES:
             List uiTypes = actionInfo.getUiTypes();
             String uiTypesString = "";
             // Joins the UI types with commas and no spaces, e.g. a view with UI types lvl5 and
             // wap gives "lvl5,wap"; an empty UI type list gives an empty result.
             for (Iterator iterator = uiTypes.iterator(); iterator.hasNext();) {
                 uiTypesString += (String)iterator.next();
                 if (iterator.hasNext()) {
                     uiTypesString += ",";
                 }
             }
             return uiTypesString;
         case IS_DEFAULT_VIEW_FOR_ACTION:
            String action = actionInfo.getAction();
            // True when any one of the view's UI types has a stored default whose category,
            // instance and facet all equal this view's, compared case-sensitively; the action is
            // matched through the outer key. Example: a graphics view with UI types lvl5 and wap,
            // where only the wap slot holds an entry with its identity, yields "true".
            if (defaultViews.containsKey(action)) {
                Map actionMap = (Map)defaultViews.get(action);
                if (actionMap != null) {
                    Iterator iterator = actionInfo.getUiTypes().iterator();
                    while (iterator.hasNext()) {
                        String ui = (String)iterator.next();
                        if (actionMap.containsKey(ui)) {
                           DefaultViewActionInfo info = (DefaultViewActionInfo)actionMap.get(ui);
                           if (info != null && info.getActionCategory().equals(actionInfo.getActionCategory()) && info.getActionInstance().equals(actionInfo.getActionInstance()) &&
                                 info.getFacet().equals(actionInfo.getFacet())) {
                              return "true";
                        }
                      }
                   } 
                }
             }
             return "false";
         case HAS_VERSION_MISMATCH:
            return String.valueOf(actionInfo.hasVersionMismatch());
         default:
            throw new IllegalArgumentException("Unknown type " + type);
      }
   }

   /**
    * Tells an editor which fields it may change; the default-view flag is always editable because
    * changeValue keeps it in defaultViews rather than in the view itself.
    */
   public boolean canEditValue(int type, ActionInfo actionInfo) {
      switch (type) {
         case FILE_NAME:
            return false;
         case ACTION:
            return actionInfo.canEditAction();
         case ACTION_CATEGORY:
            return actionInfo.canEditActionCategory();
         case DISPLAY_NAME:
            return actionInfo.canEditDisplayName();
         case ACTION_INSTANCE:
            return actionInfo.canEditActionInstance();
         case FACET:
            return actionInfo.canEditFacet();
         case UI_TYPES:
            return actionInfo.canEditUiTypes();
         case IS_DEFAULT_VIEW_FOR_ACTION:
            return true;
         case HAS_VERSION_MISMATCH:
             return false;
         default:
            throw new IllegalArgumentException("Unknown type " + type);
      }
   }

   /**
    * Applies one edit in memory and reports whether it took effect; nothing is written to nodes
    * until save. FILE_NAME, ACTION, FACET, UI_TYPES and HAS_VERSION_MISMATCH always return false
    * here, whatever canEditValue says.
    */
   public boolean changeValue(String value, int type, ActionInfo actionInfo) {
      switch (type) {
         case FILE_NAME:
             return false;
         case ACTION:
            return false;
         case ACTION_CATEGORY:
            if (actionInfo.canEditActionCategory()) {
               // preserve the default view setting for the view
               boolean wasDefaultView = getValue(IS_DEFAULT_VIEW_FOR_ACTION, actionInfo).equalsIgnoreCase("true");
                // Stored defaults carry the view's category, so after the change getValue would no
                // longer match; the flag read above is re-applied, which overwrites the same
                // action and UI-type slots with the new identity so the old entry does not linger.
                actionInfo.setActionCategory(value);
                if (wasDefaultView) {
                   // preserve the default view setting for the view
                   changeValue("true", IS_DEFAULT_VIEW_FOR_ACTION, actionInfo);
                }
                return true;
            }
            return false;
         case DISPLAY_NAME:
            if (actionInfo.canEditDisplayName()) {
                actionInfo.setDisplayName(value);
                return true;
            } else {
               return false;
            }
         case ACTION_INSTANCE:
            if (actionInfo.canEditActionInstance()) {
               // preserve the default view setting for the view
               boolean wasDefaultView = getValue(IS_DEFAULT_VIEW_FOR_ACTION, actionInfo).equalsIgnoreCase("true");
                // Same read, change and re-apply sequence as ACTION_CATEGORY, because the stored
                // default also records the instance.
                actionInfo.setActionInstance(value);
                if (wasDefaultView) {
                   // preserve the default view setting for the view
                   changeValue("true", IS_DEFAULT_VIEW_FOR_ACTION, actionInfo);
                }
                return true;
            } else {
                return false;
            }
         case FACET:
             return false;
         case UI_TYPES:
             return false;
         case HAS_VERSION_MISMATCH:
             return false;
         case IS_DEFAULT_VIEW_FOR_ACTION:
            // "true" (any case) makes this view the default for each of its UI types, replacing
            // whatever view held those slots; any other non-null value removes its entries through
            // removeViewAsDefaultAction; null changes nothing and returns false.
            try {
                String action = actionInfo.getAction();
                
               if (value == null) {
                  return false;
               }
               if (value.equalsIgnoreCase("true")) {
                   Map actionMap = null;

                   // An existing per-action map is updated in place, so defaults stored for this
                   // action's other UI types survive.
                   if (defaultViews.containsKey(action)) {
                       actionMap = (Map)defaultViews.get(action);
                       if (actionMap != null) {
                           Iterator iterator = actionInfo.getUiTypes().iterator();
                           while (iterator.hasNext()) {
                               String ui = (String)iterator.next();
                               actionMap.put(ui, new DefaultViewActionInfo(actionInfo, ui));
                           }
                       }
                   } 
                   // Reached for an action with no map yet, or with a null map stored under it;
                   // the new inner map is synchronized like the ones getDefaultViewsFromNode
                   // builds.
                   if (actionMap == null) {
                          actionMap = Collections.synchronizedMap(new HashMap());

                          Iterator iterator = actionInfo.getUiTypes().iterator();
                          while (iterator.hasNext()) {
                            String ui = (String)iterator.next();
                            DefaultViewActionInfo actInfo = new DefaultViewActionInfo(actionInfo, ui);
                            actionMap.put(ui, actInfo);
                          }
                   }
                   // Put back even after an in-place update, which also replaces a null value
                   // stored under the action.
                   defaultViews.put(action, actionMap);
                   return true;
               } else {
                   //setting the default view to false
                   return removeViewAsDefaultAction(action, actionInfo);
               }
            } catch (CJException e) {
                // DefaultViewActionInfo rejects null identity fields with CJParameterException;
                // the edit then returns false, though UI types handled before the failure may
                // already hold the new entry.
                if (trace.detail) {
                   trace.error("Error while setting default view", e);
                }
                return false;
            }
         default:
            throw new IllegalArgumentException("Unknown type " + type);
      }
   }

   /**
    * Runs every validated field check on every view of every file and stops at the first failure.
    * The default-view check never throws; it prunes defaultViews and runs once per view.
    */
   public void validate() throws CJDuplicateInstanceException, CJInvalidReferenceNameException, CJInvalidDisplayNameException, CJMissingCategoryException, CJShowActionInfoVersionMismatchException
   {
      for (Iterator iterator = files.iterator(); iterator.hasNext();) {
         ActionSetFileInfo fileInfo = (ActionSetFileInfo) iterator.next();
         for (Iterator iter = fileInfo.getActionInfo().iterator(); iter.hasNext();) {
            ActionInfo actionInfo = (ActionInfo) iter.next();
            for (int i = 0; i < VALIDATED_FIELDS.length; i++) {
               validate(VALIDATED_FIELDS[i], actionInfo);
            }
         }
      }
   }
   /**
    * Same checks for one file's views only, but checkForDuplicateInstance still compares against
    * every file held in files.
    */
   public void validate(ActionSetFileInfo fileInfo) throws CJDuplicateInstanceException, CJInvalidReferenceNameException, 
                     CJInvalidDisplayNameException, CJMissingCategoryException, CJShowActionInfoVersionMismatchException
   {
      for (Iterator iter = fileInfo.getActionInfo().iterator(); iter.hasNext();) {
         ActionInfo actionInfo = (ActionInfo) iter.next();
         for (int i = 0; i < VALIDATED_FIELDS.length; i++) {
            validate(VALIDATED_FIELDS[i], actionInfo);
         }
      }
   }

   /**
    * save passes true, so removed downloadable files go through markForMemoryDownload and kept
    * files are written with updateFileNode; saveClean writes with updateFileNodeClean and marks
    * nothing.
    */
   public void save() throws CJDuplicateInstanceException, CJInvalidReferenceNameException, CJInvalidDisplayNameException, CJMissingCategoryException, CJShowActionInfoVersionMismatchException, CJInvalidFileException {
      save(true);
   }

   public void saveClean() throws CJDuplicateInstanceException, CJInvalidReferenceNameException, CJInvalidDisplayNameException, CJMissingCategoryException, CJShowActionInfoVersionMismatchException, CJInvalidFileException {
      save(false);
   }

   /**
    * Order matters: validation runs first so nothing is written for an invalid set, then stale
    * nodes are deleted, then current files are written with SORT indexes, then default views are
    * synced. A failure while adding a file throws after the deletions and earlier files are
    * already written.
    */
   private void save(boolean markForDownload) throws CJDuplicateInstanceException, CJInvalidReferenceNameException, CJInvalidDisplayNameException, CJMissingCategoryException, CJShowActionInfoVersionMismatchException, CJInvalidFileException {
      validate();
      CoreNode fileSetNode;
      try {  
         fileSetNode = ActionSetHelper.getFileSetNode(locationNode, actionType);
      } catch (CJException e) {
         throw new CJInvalidFileException("Failed to get fileset node when saving ActionSet ", e);
      }

      // A fresh load of what the node holds now, compared by File with the in-memory list to find
      // files dropped since this manager was built.
      List originalFileSet = getFilesFromNode();
      for (Iterator iterator = originalFileSet.iterator(); iterator.hasNext();) {
         ActionSetFileInfo fileInfo = (ActionSetFileInfo) iterator.next();
         if (findFileInfo(fileInfo.getFile()) == null) {
            // Download marking applies only when the caller asked for it and the file is
            // downloadable; removeFileNode itself skips files that cannot be removed.
            removeFileNode(fileInfo, markForDownload && fileInfo.isDownloadable());
         } else {
            // need to check that viewinfos were not removed from this file.
            if (!(fileInfo instanceof EquipmentFileInfo)) {
               for (Iterator actListIterator = fileInfo.getActionInfo().iterator(); actListIterator.hasNext();) {
                  ActionInfo actionInfo = (ActionInfo) actListIterator.next();
                  // isActionInfoInFileInfo matches by base URL within the in-memory file of the
                  // same File, so a stored view whose base URL is no longer present there has its
                  // node deleted.
                  if (!isActionInfoInFileInfo(actionInfo)) {
                     // need to remove viewInfo node becuause the viewInfo is no longer in the file.
                     removeViewInfoNode(actionInfo);
                  }
               }
            }
         }
      }
      // The index advances for every file whose addFileNode call returns, including files it
      // skipped as non-removable; e.g. with a non-removable file first and a removable one second,
      // the second is written with SORT 1 while the first keeps its stored SORT.
      int i = 0;
      for (Iterator iterator = files.iterator(); iterator.hasNext();) {
         ActionSetFileInfo fileInfo = (ActionSetFileInfo) iterator.next();
         try {
            // generateDisplay runs before the node is written, and its CJException aborts the save
            // the same way a node write failure does.
            fileInfo.generateDisplay();
            addFileNode(fileInfo, fileSetNode, i, markForDownload);
            i++;
         } catch (CJException e) {
            String msg = "Failed to add file to ActionSet: " + e.getMessage();
            trace.error(msg, e);
            throw new CJInvalidFileException(msg, e);
         }
      }
      // Reached only when every file was written; an exception above leaves the default-view nodes
      // as they were.
      updateDefaultViewsForNode();
   }

   /**
    * Finds the node already backing the file, or creates a type-47 child named from "file" when
    * the lookup throws CoreNotFoundException, then stamps its SORT and lets the file info fill it.
    */
   private void addFileNode(ActionSetFileInfo fileInfo, CoreNode fileSetNode, int index, boolean markForDownload) throws CJInvalidFileException {
      CoreNode fileNode = null;
      try {
         // Unless internalChange is set, a file that cannot be removed is not rewritten at all,
         // not even its SORT.
         if (!internalChange && !fileInfo.canRemove()) {
            return;     // skip anything that has to be in the node
         }
         fileNode = getBackingCoreNode(fileInfo);
      } catch (CoreNotFoundException e) {
         fileNode = fileSetNode.createChild((short) 47, fileSetNode.makeUniqueRefName("file"));
      }

      // A SORT write failure is traced only at verbose level and the file contents are still
      // written.
      try {
         fileNode.setAttribute(CoreNodeConstants.SORT, "" + index);
     } catch (CJDataValueException e) {
         if (trace.verbose) {
            trace.error(e.getMessage(), e);
         }
      }

      if (markForDownload) {
          fileInfo.updateFileNode(fileNode);
      } else {
          fileInfo.updateFileNodeClean(fileNode);
      }
      if (trace.detail) {
         trace.info("Added " + fileInfo.getFile().getPath());
      }
   }

   /**
    * Returns true only when the backing node was found and deleted; non-removable files, missing
    * nodes and database errors all return false without throwing, so save carries on past them.
    */
   private boolean removeFileNode(ActionSetFileInfo fileInfo, boolean markForDownload) {
      try {
        if (!fileInfo.canRemove()) {
           return false;     // skip anything that has to be in the node
        }
        if (trace.detail) {
           trace.info("Removing " + fileInfo.getFile().getPath());
        }
        CoreNode fileNode = getBackingCoreNode(fileInfo);
        if (markForDownload) {
            // Marking is done before delete because it is handed the node that is about to go.
            fileInfo.markForMemoryDownload(fileNode);
        }
        fileNode.delete();
        return true;
      } catch (CoreNotFoundException e) {
         return false;
      } catch (CoreDatabaseException e) {
         return false;
      }
   }

   /**
    * Drops every file from memory and deletes each backing node immediately rather than at save.
    */
   public void removeAll() {
       removeAllHelper(false);
   }
   /**
    * Like removeAll but keeps JSP files and view files that are WAP or not downloadable, both in
    * memory and in the node tree.
    */
   public void removeAllButJspAndWapAndNonDownloadable() {
       removeAllHelper(true);
   }
   private void removeAllHelper(boolean keepJspAndWapAndNotDownloadable) {
       for (Iterator it = files.iterator(); it.hasNext();) {
           ActionSetFileInfo fileInfo = (ActionSetFileInfo)it.next();
           ActionSetFileInfo.ProcessType type = fileInfo.getType();
           // Example: a TYPE_VIEW file that is downloadable and not WAP is removed; a TYPE_JSP
           // file is kept whatever its flags.
           if (keepJspAndWapAndNotDownloadable && (type == ActionSetFileInfo.TYPE_JSP || (type == ActionSetFileInfo.TYPE_VIEW && fileInfo.isWap()) || (type == ActionSetFileInfo.TYPE_VIEW && !fileInfo.isDownloadable()))) {
               continue;
           }
           // The result is not used: the entry leaves the list even when its node could not be
           // deleted.
           if (removeFileNode(fileInfo, false)) {
               // do nothing
           }
           it.remove();
       }

   }

   /**
    * Deletes the node of one view inside its file's node, found through
    * getBackingCoreNode(ActionInfo); the skip and failure rules are those of removeFileNode.
    */
   private boolean removeViewInfoNode(ActionInfo actionInfo) {
     try {
        if (!actionInfo.getFileInfo().canRemove()) {
           return false;     // skip anything that has to be in the node
        }
        if (trace.detail) {
           trace.info("Removing " + actionInfo.getBaseUrl() + " from " + actionInfo.getFileInfo().getFile().getPath());
        }
        CoreNode fileNode = getBackingCoreNode(actionInfo);
        fileNode.delete();
        return true;
     } catch (CoreNotFoundException e) {
        return false;
     } catch (CoreDatabaseException e) {
        return false;
     }
   }
   /**
    * Finds the in-memory file with the same File as the view's own file and looks for any view
    * there with an equal base URL; false when that file is no longer held.
    */
   private boolean isActionInfoInFileInfo(ActionInfo actionInfo) {
      ActionSetFileInfo fileInfo = findFileInfo(actionInfo.getFileInfo().getFile());
      if (fileInfo != null) {
         for (Iterator iterator = fileInfo.getActionInfo().iterator(); iterator.hasNext();) {
            ActionInfo actInfo = (ActionInfo) iterator.next();
            if (actInfo.getBaseUrl().equals(actionInfo.getBaseUrl())) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Each check throws its own exception type; ACTION_CATEGORY checks the name's form before the
    * category's existence, and ACTION_INSTANCE checks the form before looking for duplicates.
    */
   public void validate(int type, ActionInfo actionInfo) throws CJDuplicateInstanceException, CJInvalidReferenceNameException, CJInvalidDisplayNameException, CJMissingCategoryException, CJShowActionInfoVersionMismatchException
   {
      switch (type) {
         case FILE_NAME:
         case ACTION:
         case FACET:
         case UI_TYPES:
            break;
         case ACTION_CATEGORY:
             checkForInvalidReferenceName(actionInfo.getActionCategory());
             checkForMissingActionCategory(locationNode.getSession(), actionInfo.getAction(), actionInfo.getActionCategory());
            break;
         case DISPLAY_NAME:
             checkForInvalidDisplayName(actionInfo.getDisplayName());
            break;
         case ACTION_INSTANCE:
            checkForInvalidReferenceName(actionInfo.getActionInstance());
            checkForDuplicateInstance(actionInfo);
            break;
         case IS_DEFAULT_VIEW_FOR_ACTION:
            // Does not throw; it prunes malformed entries from defaultViews before save writes
            // them.
            checkForInvalidDefaultViews();
            break;
         case HAS_VERSION_MISMATCH:
             checkForVersionMismatch(actionInfo);
            break;
         default:
            throw new IllegalArgumentException("Unknown type " + type + "for " + actionInfo.toString());
      }
   }

   private void checkForVersionMismatch(ActionInfo actionInfo) throws CJShowActionInfoVersionMismatchException {
      // A mismatch fails validation only when the view also asks for the error to be shown; a
      // mismatch that is not to be shown passes.
      if (actionInfo.hasVersionMismatch() && actionInfo.showVersionMismatchError()) {
         throw new CJShowActionInfoVersionMismatchException();
      }
   }

   /**
    * Entries that are null, wrong-typed or empty are dropped. Entries are removed through the
    * key-set iterators, so iteration continues safely.
    */
   private void checkForInvalidDefaultViews() {
      // The empty-map check runs before the inner pruning, so an action map that the inner loop
      // empties stays in defaultViews until the next call.
      for (Iterator iterator = defaultViews.keySet().iterator(); iterator.hasNext();) {
         String action = (String)iterator.next();
         Object o = defaultViews.get(action);
         if (o == null || !((o) instanceof Map)) {
             iterator.remove();
         } else {
             Map actionMap = (Map)o;
             if (actionMap.size() == 0) {
                 iterator.remove();
             } else {
                 for (Iterator uiIter = actionMap.keySet().iterator(); uiIter.hasNext();) {
                     String ui = (String)uiIter.next();
                     Object viewInfo = actionMap.get(ui);
                     if (viewInfo == null || !(viewInfo instanceof DefaultViewActionInfo)) {
                         uiIter.remove();
                     }
                 }
                 // Putting an existing key only replaces its value, which does not disturb the
                 // key-set iteration in progress.
                 defaultViews.put(action, actionMap);
             }
         }
      }
      
   }
   /**
    * Two views clash when they are different objects with the same action, category, instance and
    * facet, compared case-insensitively, and share at least one UI type; e.g. the same identity
    * for lvl5 in two files clashes, while one for lvl5 and one for wap do not.
    */
   private void checkForDuplicateInstance(ActionInfo actionInfo) throws CJDuplicateInstanceException {
      for (Iterator iterator = files.iterator(); iterator.hasNext();) {
         ActionSetFileInfo fileInfo = (ActionSetFileInfo) iterator.next();
         for (Iterator iter = fileInfo.getActionInfo().iterator(); iter.hasNext();) {
            ActionInfo actInfo = (ActionInfo) iter.next();
            if (actionInfo != actInfo && actionInfo.getAction().equalsIgnoreCase(actInfo.getAction()) &&
                  actionInfo.getActionCategory().equalsIgnoreCase(actInfo.getActionCategory()) &&
                  actionInfo.getActionInstance().equalsIgnoreCase(actInfo.getActionInstance()) &&
                  actionInfo.getFacet().equalsIgnoreCase(actInfo.getFacet())) {
               for (Iterator it = actionInfo.getUiTypes().iterator(); it.hasNext();) {
                   String uiType = (String)it.next(); 
                   if (actInfo.hasUiType(uiType)) {
                      // Graphics duplicates get a localized message naming the instance; other
                      // actions get a message built from the view's toString.
                      if ("graphics".equals(actionInfo.getAction())) {
                         String msg = StaticTextLookup.lookup(getUserLocale(), "Graphics_refname_used", new Object[] {actionInfo.getActionInstance()});
                         throw new CJDuplicateInstanceException(msg);
                      } else {
                         throw new CJDuplicateInstanceException("Duplicate instance of \"" + actionInfo + "\"");
                      }
                   }
                }
            }
         }
      }
   }

   /**
    * Verifies that the category of a given view info node exists.
    * @param viewInfoNode the ViewInfos coreNode
    * @throws CJMissingCategoryException Is thrown if the category does not exist
    */
   public static void checkForMissingActionCategory(CoreNode viewInfoNode) throws CJMissingCategoryException {
      // Reads the node's ACTION and ACTION_CATEGORY attributes and checks them against that node's
      // own session, so no manager is needed.
      String actionCat = viewInfoNode.getAttribute(CoreNode.ACTION);
      String actionInst = viewInfoNode.getAttribute(CoreNode.ACTION_CATEGORY);
      checkForMissingActionCategory(viewInfoNode.getSession(), actionCat, actionInst);
   }

   private static void checkForMissingActionCategory(CoreDataSession session, String action, String actionCategory) throws CJMissingCategoryException {
      CoreNode categoriesNode = getCategoriesNodeHelper(session, action);
      // Passes when the action has no categories node, which is every action outside the six in
      // getCategoriesNodeHelper, or when the category exists as a child.
      if (categoriesNode == null || categoriesNode.hasChild(actionCategory)) {
         return;
      } else if (!("events".equalsIgnoreCase(action) || "schedules".equalsIgnoreCase(action)) || !"default".equalsIgnoreCase(actionCategory)) {
            // events and schedules may use the "default" category without it existing
            Locale locale = session.getOperator().getUserLocale();
            // The action is capitalized to form the lookup key, e.g. "trends" looks up "Trends" in
            // the "database" table, and that label goes into the message with the missing
            // category.
            String capAction = action.substring(0, 1).toUpperCase() + action.substring(1);
            String actionLabel = StaticTextLookup.lookup("database", locale, capAction);
            String msg = StaticTextLookup.lookup(locale, "Unknown_typed_category", new Object[]{actionLabel, actionCategory});
            throw new CJMissingCategoryException(msg);        }
   }

   /**
    * A null or empty name gets a dedicated localized message; any other name goes through
    * RefName.validate and its message is passed on.
    */
   private void checkForInvalidReferenceName(String name) throws CJInvalidReferenceNameException {
      if (name == null || name.length() == 0) {
         throw new CJInvalidReferenceNameException(StaticTextLookup.lookup(getUserLocale(), "Reference_name_field_cannot_be_empty"));
      }
      try {
         RefName.validate(name, getUserLocale());
      } catch (CJDataValueException e) {
          throw new CJInvalidReferenceNameException(e.getMessage());
      }
   }

   private Locale getUserLocale() {
       // Messages use the locale of the operator of the location node's session.
       return locationNode.getSession().getOperator().getUserLocale();
   }

   private void checkForInvalidDisplayName(String name) throws CJInvalidDisplayNameException {
      // A null display name passes; only an empty one fails.
      if (name != null && name.length() == 0) {
         throw new CJInvalidDisplayNameException(StaticTextLookup.lookup(getUserLocale(), "Display_name_field_cannot_be_empty"));
      }
   }

   /**
    * Linear search by File.equals, which compares abstract pathnames, so two different spellings
    * of the same file do not match.
    */
   public ActionSetFileInfo findFileInfo(File file) {
      for (Iterator iterator = files.iterator(); iterator.hasNext();) {
         ActionSetFileInfo fileInfo = (ActionSetFileInfo) iterator.next();
         if (fileInfo.getFile().equals(file)) {
           return fileInfo;
         }
      }
      return null;
   }
   public void reloadAllFromFiles() throws CJException {
       // Refreshes every file and collects per-file failures instead of stopping, then throws one
       // CJException listing each failed file's name and message.
       StringBuffer errors = new StringBuffer();
       for (Iterator iterator = getFiles().iterator(); iterator.hasNext();) {
           ActionSetFileInfo info = (ActionSetFileInfo)iterator.next();
           try {
               reloadFromFile(info);
           } catch (CJInvalidFileException ife) { 
               // add error to list and continue
               errors.append(info.getFile().getName() + " : " + ife.getMessage() + "\n");
           }
       }
       if (errors.length() > 0) {
           throw new CJException("Errors reload - (the following not reloaded): \n" + errors.toString());
       }
   }
   
   public void reloadFromFile(ActionSetFileInfo info) throws CJInvalidFileException {
       // Refresh replaces a view file's views, so the default flags are captured beforehand and
       // restored on new views with the same base URL. The snapshot covers the views of every file
       // held, not just this one.
       if (info instanceof ViewFileInfo) {
           // save old viewinfo, and reload. set isDefault to the reloaded action infos.
           List oldActionList = new ArrayList(info.getActionInfo().size());
           oldActionList.addAll(getActionInfo());
           boolean[] wasDefaults = new boolean[oldActionList.size()];
           boolean[] setDefaults = new boolean[oldActionList.size()];
           for(int i = 0; i < wasDefaults.length; i++) {
               // Taken before refresh, so the flags describe the old view objects.
               wasDefaults[i] = "true".equalsIgnoreCase(getValue(ActionSetFileManager.IS_DEFAULT_VIEW_FOR_ACTION, (ActionInfo)oldActionList.get(i))); 
               setDefaults[i] = false;
           }
           info.refresh();
           for (Iterator inner = info.getActionInfo().iterator(); inner.hasNext();) {
               ActionInfo next = (ActionInfo)inner.next();
               for(int j = 0; j < wasDefaults.length; j++) {
                   ActionInfo oldAction = (ActionInfo)oldActionList.get(j);
                   // Each new view takes the first flagged old view with the same base URL;
                   // setting j to the array length ends the inner loop after that one match.
                   if (((next.getBaseUrl() == null && oldAction.getBaseUrl() == null) || next.getBaseUrl().equals(oldAction.getBaseUrl()) )&& wasDefaults[j]) {
                       // match found in the original file, will set this as the default view
                       changeValue("true", ActionSetFileManager.IS_DEFAULT_VIEW_FOR_ACTION, next);
                       setDefaults[j] = true;
                       j = wasDefaults.length;
                   }
               }
           }
           // now, make sure all views were reset. if not, set back to false in memory.
           for(int k = 0; k < wasDefaults.length; k++) {
               // Flagged old views that no new view matched are cleared by calling changeValue
               // with false on the old object.
               if (wasDefaults[k] && !setDefaults[k]) {
                   // this view was changed. Set back to false.
                   changeValue("false", ActionSetFileManager.IS_DEFAULT_VIEW_FOR_ACTION, (ActionInfo)oldActionList.get(k)); 
               }
           }
       } else {
           info.refresh();
       }
   }

   /**
    * Builds a temporary manager and reloads, validates and regenerates the display of each file,
    * gathering errors; any error throws before save, so nothing is written unless every file
    * succeeded.
    */
   public static void refreshDisplaysForNode(CoreNode cNode) throws PageNotMadeException {
       StringBuffer errors = new StringBuffer();
       ActionSetFileManager fm = new ActionSetFileManager(cNode);
       for (Iterator iterator = fm.getFiles().iterator(); iterator.hasNext();) {
           ActionSetFileInfo info = (ActionSetFileInfo)iterator.next();
           try {
               fm.reloadFromFile(info);
               fm.validate(info);
               info.generateDisplay();
           } catch (CJException ex) { 
               // add error to list and continue
               errors.append(info.getFile().getName() + " : " + ex.getMessage() + "\n");
           }
       }
       if (errors.length() > 0) {
           throw new PageNotMadeException("Errors creating pages: \n" + errors);
       }
       // A save failure is reported through the same PageNotMadeException as the per-file errors.
       try {
           fm.save();
       } catch (CJException ex) {
           // add error to list and continue
           errors.append(ex.getMessage()+ "\n");
       }
       if (errors.length() > 0) {
           throw new PageNotMadeException("Errors creating pages: \n" + errors);
       }
   }
   
   /**
    * Refuses a File already held, builds the file info through ActionSetFileInfo.getFileInfo, and
    * refuses obsolete WAP files; the addition lives only in memory until save.
    */
   public ActionSetFileInfo add(File file) throws CJInvalidFileException, CJDuplicateFileException {
      ActionSetFileInfo fileInfo = findFileInfo(file);
      if (fileInfo != null) {
          throw new CJDuplicateFileException("Duplicate file '" + file.getName() + "' already exists");
      }

      ActionSetFileInfo newFileInfo = ActionSetFileInfo.getFileInfo(file);
      if (newFileInfo.isObsoleteWap()) {
         throw new CJInvalidFileException("'wap' file " + file.getName() + " is no longer supported");
      }
      files.add(newFileInfo);
      if (trace.detail) {
         trace.info("Added " + newFileInfo.getFile().getPath());
      }
      return newFileInfo;
   }
   
   /**
    * Same duplicate check for a ready-made file info; no WAP check is made on this path.
    */
   public void add(ActionSetFileInfo fileInfo) throws CJInvalidFileException, CJDuplicateFileException {
      ActionSetFileInfo oldFileInfo = findFileInfo(fileInfo.getFile());
      if (oldFileInfo != null) {
          throw new CJDuplicateFileException("Duplicate file '" + fileInfo.getFile().getName() + "' already exists");
      }

      files.add(fileInfo);
      if (trace.detail) {
         trace.info("Added " + fileInfo.getFile().getPath());
      }
   }

    /**
     * Adds each entry on its own; duplicates and other failures are traced and skipped, so the
     * remaining entries are still added.
     */
    public void addAll(List fileInfos) {
        for (Iterator it = fileInfos.iterator(); it.hasNext();) {
            ActionSetFileInfo info = (ActionSetFileInfo)it.next();
            try {
                add(info);
            } catch (CJException e) {
                trace.error("Failed to add fileInfo " + info.getNameRelativeToHomeDirectory(), e);
            }
        }
    }

    /**
     * Drops a removable file and clears default-view entries that point at its views; node
     * deletion waits for save. Returns true when the file was dropped and false when it is unknown
     * or cannot be removed.
     */
    public boolean remove(File file) {
      boolean result = false;
      ActionSetFileInfo fileInfo = findFileInfo(file);
      if (fileInfo != null && fileInfo.canRemove()) {
         if (fileInfo.getFile().equals(file)) {
            for (Iterator actSetIterator = fileInfo.getActionInfo().iterator(); actSetIterator.hasNext();) {
               ActionInfo actionInfo = (ActionInfo)actSetIterator.next();
               String action = actionInfo.getAction();
               result &= removeViewAsDefaultAction(action, actionInfo);
            }
            files.remove(fileInfo);
            result = true;
         }
      }
      return result;
   }

   /**
    * Clears this view's default entries and drops its whole file from memory, not just the one
    * view. When the file cannot be removed or is not held, nothing changes and true is returned.
    */
   public boolean remove(ActionInfo actionInfo) {
        boolean result = true;
         if (actionInfo.getFileInfo().canRemove() && files.contains(actionInfo.getFileInfo())) {
            String action = actionInfo.getAction();
            result &= removeViewAsDefaultAction(action, actionInfo);
            files.remove(actionInfo.getFileInfo());
         }
        return result;
    }

   public List getFiles() {
      // Returns the live list, so a caller's changes to it change what save writes.
      return files;
   }

   /**
    * Flattens the defaults of all actions into one list of DefaultViewActionInfo, one per action
    * and UI type.
    */
   public List getAllDefaultActionInfo() {
        List allInfo = new ArrayList();
        for (Iterator iterator = defaultViews.values().iterator(); iterator.hasNext();) {
            Map object = (Map)iterator.next();
            for (Iterator inner = object.values().iterator(); inner.hasNext();) {
                allInfo.add(inner.next());
            }
        }
        return allInfo;
    }
   
   /**
    * Returns the stored default for an action and UI type, or null; the result is a
    * DefaultViewActionInfo built from identity fields, not the view object held in files.
    */
   public ActionInfo getDefaultActionInfo(String action, String uiType) {
       ActionInfo info = null;
       Map actionMap = (Map)defaultViews.get(action);
       if (actionMap != null) {
           info = (DefaultViewActionInfo)actionMap.get(uiType);
       }
       return info;
   }

    /**
     * For each UI type of the view, removes the default entry whose category, instance and facet
     * equal the view's; entries held by other views stay. Example: {graphics: {lvl5: X, wap: Y}}
     * with X's view for lvl5 leaves {graphics: {wap: Y}}, and the action key is dropped once its
     * map is empty.
     */
    private boolean removeViewAsDefaultAction(String action, ActionInfo actionInfo) {
      boolean result = true;
      if (defaultViews.containsKey(action)) {
          Map actionMap = (Map)defaultViews.get(action);
          if (actionMap != null) {
                for (Iterator uiIterator = actionInfo.getUiTypes().iterator(); uiIterator.hasNext();) {
                     String ui = (String)uiIterator.next();
                     if (actionMap.containsKey(ui)) {
                        DefaultViewActionInfo dviewInfo = (DefaultViewActionInfo)actionMap.get(ui);
                        if (dviewInfo.getActionCategory().equals(actionInfo.getActionCategory())
                              && dviewInfo.getActionInstance().equals(actionInfo.getActionInstance())
                              && dviewInfo.getFacet().equals(actionInfo.getFacet())) {
                           actionMap.remove(ui);
                        }
                     }
                 }
                 Object o = null;
                 if (actionMap.size() == 0) {
                     o = defaultViews.remove(action);
                 } else {
                     o = defaultViews.put(action, actionMap);
                 }
                 // Returns false only when removing or re-putting the action reports no previous
                 // value for it.
                 if (o == null) {
                     result = false;
                 }
          }
      }
      return result;
    }

   /**
    * Builds file infos from the type-47 children in sorted order; any CJException, including a
    * missing file set, returns what was collected so far, possibly nothing.
    */
   private List getFilesFromNode() {
      List fileInfoList = new ArrayList();
      try {
         CoreNode fileSetNode = ActionSetHelper.getFileSetNode(locationNode, actionType);
         List fileNodeList = fileSetNode.getSortedChildren();
         if (trace.detail) {
            trace.info("Getting " + fileNodeList.size() + " files");
         }
         for (Iterator iter = fileNodeList.iterator(); iter.hasNext();) {
            CoreNode fileNode = (CoreNode) iter.next();
            // other node types are ignored
            if (fileNode.getNodeType() == 47) {
                fileInfoList.add(ActionSetFileInfo.getFileInfo(fileNode));
            }
         }
      } catch (CJException e) {
         // Do nothing
      }
      return fileInfoList;
   }

    /**
     * Makes the type-48 children of the default-actions-views node mirror defaultViews: first
     * deletes nodes whose action or UI type is no longer present, then updates or creates one node
     * per action and UI type. When that child is missing and defaults exist, it is cloned from its
     * definition under defs and core and filled instead.
     */
    private void updateDefaultViewsForNode() {
        try {
            CoreNode defViewsNode = locationNode.getChild(RefName.DEFAULT_ACTIONS_VIEWS);
            List deleteList = new ArrayList();
            for (Iterator iterator = defViewsNode.getChildrenByType((short) 48).iterator(); iterator.hasNext();) {
                CoreNode defViewNode = (CoreNode)iterator.next();
                String action = defViewNode.getAttribute(CoreNode.ACTION); 
                String uiType = defViewNode.getAttribute(CoreNode.UITYPE); 
                if (defaultViews.containsKey(action)) {
                    Map actionMap = (Map)defaultViews.get(action);
                    if (!actionMap.containsKey(uiType)) {
                        deleteList.add(defViewNode.getReferenceName());
                    }
                } else {
                    deleteList.add(defViewNode.getReferenceName());
                }
            }
            if (deleteList.size() > 0) {
                try {
                    // A deletion error is ignored and the update pass below still runs.
                    defViewsNode.removeFromNode(deleteList);
                } catch (CoreDatabaseException e) { }
            }
            
            for (Iterator iter = defaultViews.keySet().iterator(); iter.hasNext();) {
                String action = (String)iter.next();
                Map actionMap = (Map)defaultViews.get(action);
                for (Iterator inner = actionMap.keySet().iterator(); inner.hasNext();) {
                    try {
                        String ui = (String)inner.next();
                        DefaultViewActionInfo info = (DefaultViewActionInfo)actionMap.get(ui);
                        boolean matchFound = false;
                        // Nodes are matched by action and UI type; category, instance and facet
                        // are then overwritten, so a node keeps its slot while the chosen view
                        // changes.
                        for(Iterator viewIterator = defViewsNode.getChildrenByType((short) 48).iterator(); viewIterator.hasNext();) {
                            CoreNode viewNode = (CoreNode)viewIterator.next();
                            if (action.equals(viewNode.getAttribute(CoreNode.ACTION)) &&
                                ui.equals(viewNode.getAttribute(CoreNode.UITYPE))) {
                                // a match was found, need to update this view.
                                matchFound = true;
                                viewNode.setAttribute(CoreNode.ACTION_CATEGORY, info.getActionCategory());
                                viewNode.setAttribute(CoreNode.ACTION_INSTANCE, info.getActionInstance());
                                viewNode.setAttribute(CoreNode.FACET, info.getFacet());
                            }
                        }
                        if (!matchFound) {
                            CoreNode newViewNode = defViewsNode.createNewChild();
                            newViewNode.setAttribute(CoreNode.ACTION, action);
                            newViewNode.setAttribute(CoreNode.ACTION_CATEGORY, info.getActionCategory());
                            newViewNode.setAttribute(CoreNode.ACTION_INSTANCE, info.getActionInstance());
                            newViewNode.setAttribute(CoreNode.FACET, info.getFacet());
                            // The UI type written comes from the info's first UI type rather than
                            // from the map key.
                            newViewNode.setAttribute(CoreNode.UITYPE, (String)info.getUiTypes().get(0));
                        }
                    } catch (CJException e) { }
                }
            }
        } catch (CoreNotFoundException cnfe) {
            // Without defaults nothing is created, so a node that never had defaults gets no
            // default-views child.
            if (defaultViews.size() > 0) {
                // was not found, need to create the defaultViewNodes
                CoreNode defActionsViewsDefNode = locationNode.getSession().getRoot().getExpectedChild("defs").
                                                               getExpectedChild("core").getExpectedChild(RefName.DEFAULT_ACTIONS_VIEWS);
                // The definition node is cloned under locationNode, and the default entries become
                // children of that clone.
                CoreNode defActionsViewsNode = defActionsViewsDefNode.clone(locationNode);
                for (Iterator iterator = defaultViews.keySet().iterator(); iterator.hasNext();) {
                    String action = (String)iterator.next();
                    Map actionMap = (Map)defaultViews.get(action);
                    for (Iterator actionKeyIterator = actionMap.keySet().iterator(); actionKeyIterator.hasNext();) {
                        String ui = (String)actionKeyIterator.next();
                        DefaultViewActionInfo info = (DefaultViewActionInfo)actionMap.get(ui);
                        try {
                            CoreNode defaultViewNode = defActionsViewsNode.createNewChild();
                            defaultViewNode.setAttribute(CoreNode.ACTION, info.getAction());
                            defaultViewNode.setAttribute(CoreNode.ACTION_CATEGORY, info.getActionCategory());
                            defaultViewNode.setAttribute(CoreNode.ACTION_INSTANCE, info.getActionInstance());
                            defaultViewNode.setAttribute(CoreNode.FACET, info.getFacet());
                            defaultViewNode.setAttribute(CoreNode.UITYPE, (String)info.getUiTypes().get(0));
                        } catch (CJException e) { }
                    }
                }
            }
        }
    }

   /**
    * Groups the children of the default-views node by ACTION into maps keyed by UITYPE; when two
    * children share an action and UI type, the later one wins. Children with a null in any of the
    * five fields are skipped through CJParameterException, and a missing default-views node yields
    * an empty map.
    */
   private Map getDefaultViewsFromNode() {
      Map defViewsMap = new HashMap();
      try {
         CoreNode defViewsNode = locationNode.getChild(RefName.DEFAULT_ACTIONS_VIEWS);
         if (trace.detail) {
            trace.info("Getting default views for actions");
         }
         List defViewsChildren = defViewsNode.getChildren();
         for(Iterator iterator = defViewsChildren.iterator(); iterator.hasNext();) {
            CoreNode node = (CoreNode)iterator.next();
            try { 
               String action = node.getAttribute(CoreNode.ACTION);
               String uiType = node.getAttribute(CoreNode.UITYPE);

               DefaultViewActionInfo actInfo = new DefaultViewActionInfo(action, node.getAttribute(CoreNode.ACTION_CATEGORY), node.getAttribute(CoreNode.ACTION_INSTANCE),
                                                                         node.getAttribute(CoreNode.FACET),
                                                                         uiType);
               Map actionMap = null;
               if (defViewsMap.containsKey(action)) {
                   actionMap = (Map)defViewsMap.get(action);
                   if (actionMap != null) {
                       actionMap.put(uiType, actInfo);
                   }
               }
               if (actionMap == null) {
                   // New inner maps are synchronized, like the outer map returned below.
                   actionMap = Collections.synchronizedMap(new HashMap(4));
                   actionMap.put(uiType, actInfo);
               }
               defViewsMap.put(action, actionMap);
            } catch (CJParameterException pe){ 
               if (trace.detail) {
                  trace.error("Skipping invalid default view definition of " + node.getFullPath());
               }
            }
         }
      } catch (CJException e) {
         // Do nothing
      }

      // The outer map is synchronized too; getValue, changeValue and save all work on this same
      // map.
      return Collections.synchronizedMap(defViewsMap);
   }

   public List<ActionInfo> getActionInfo() {
      // Flattens all views of all files, in file order, into a new list holding the live view
      // objects.
      List actionInfoList = new ArrayList();
      for (Iterator iter = files.iterator(); iter.hasNext();) {
         ActionSetFileInfo fileInfo = (ActionSetFileInfo) iter.next();
         List list = fileInfo.getActionInfo();
         for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            ActionInfo actInfo = (ActionInfo) iterator.next();
            actionInfoList.add(actInfo);
         }
      }
      return actionInfoList;
   }

   public void addMissingActionCategory(String action, String actionCategory) throws CJException {
      addMissingActionCategory(locationNode.getSession(), action, actionCategory);
   }

   /**
    * Creates a missing category by cloning the "newcategory" child of the categories node's
    * DEFINITION node, using the category name as both reference and display name. Events and
    * schedules are refused, and an existing category is left untouched.
    */
   public static void addMissingActionCategory(CoreDataSession session, String action, String actionCategory) throws CJException {
       if (action.equalsIgnoreCase("events")) {
           throw new CJException("Event category's must be added through the browser interface");
       } else if (action.equalsIgnoreCase("schedules")) {
           throw new CJException("Schedule category's must be added through the browser interface");
       }
      CoreNode categoriesNode = getCategoriesNodeHelper(session, action);
      if (!categoriesNode.hasChild(actionCategory)) {
          CoreNode categoryClone = categoriesNode.getCoreNodeAttribute(CoreNode.DEFINITION).getChild("newcategory");
          CoreNode newCategory = CoreNode.cloneCoreNode(categoryClone, categoriesNode, actionCategory);
          newCategory.setDisplayName(actionCategory);
      }
   }
   public void addMissingActionCategory(ActionInfo actionInfo) throws CJException  {
      addMissingActionCategory(locationNode.getSession(), actionInfo.getAction(), actionInfo.getActionCategory());
   }
   
   public Map getActionCategories(ActionInfo actionInfo) {
      return createCategoriesMap(locationNode.getSession(), actionInfo.getAction());
   }

   /**
    * Maps each category's reference name to its display name; an action with no categories node is
    * traced as an error and yields an empty map. The returned map is unmodifiable.
    */
   public static Map createCategoriesMap(CoreDataSession session, String actionType) {
      Map result = new HashMap();
      CoreNode categoryNode = null;
      categoryNode = getCategoriesNodeHelper(session, actionType);
      if (categoryNode == null) {
         trace.error("No category defined for action type:" + actionType);
      } else {
         List children = categoryNode.getChildren();
         for (Iterator it = children.iterator(); it.hasNext();) {
            CoreNode node = (CoreNode)it.next();
            result.put(node.getReferenceName(), node.getDisplayName());
         }
      }

      return Collections.unmodifiableMap(result);
   }
   /**
    * Returns the first view in file order whose action, category, instance and facet equal the
    * arguments exactly and that supports the UI type, or null.
    */
   public ActionInfo getActionInfo(String uiType,
                                   String action,
                                   String category,
                                   String instance,
                                   String facet) {

      for (Iterator iterator = files.iterator(); iterator.hasNext();) {
         ActionSetFileInfo fileInfo = (ActionSetFileInfo) iterator.next();
         for (Iterator iter = fileInfo.getActionInfo().iterator(); iter.hasNext();) {
            ActionInfo actionInfo = (ActionInfo) iter.next();
            if (actionInfo.getAction().equals(action) &&
                actionInfo.getActionCategory().equals(category) &&
                actionInfo.getActionInstance().equals(instance) &&
                actionInfo.getFacet().equals(facet) &&
                actionInfo.hasUiType(uiType)) {
               return actionInfo;
            }
         }
      }
      return null;
   }

   /**
    * A null argument disables that filter; e.g. (null, "lvl5", "graphics", null) returns every
    * graphics view with UI type lvl5 from files of any type.
    */
   public List getFilteredActionInfo(ActionSetFileInfo.ProcessType type, String uiType, String action, String category) {
     List matchingActionInfo = new ArrayList();
     for (Iterator iterator = files.iterator(); iterator.hasNext();) {
        ActionSetFileInfo fileInfo = (ActionSetFileInfo) iterator.next();
        if ((type != null && fileInfo.getType() != type)) {
           // need to be the same type
           continue;
        }
        for (Iterator iter = fileInfo.getActionInfo().iterator(); iter.hasNext();) {
           ActionInfo actionInfo = (ActionInfo)iter.next();
           if ((action != null && !actionInfo.getAction().equals(action))
                 || (category != null && !actionInfo.getActionCategory().equals(category))
                 || (uiType != null && !actionInfo.hasUiType(uiType))) {
              continue;
           }
           matchingActionInfo.add(actionInfo);
        }
     }
      return matchingActionInfo;
   }

    private static boolean isMatch(ActionSetFileInfo fileInfo, ActionSetFileInfo.ProcessType type, String uiType, String action, String category) {
         // A file matches when its type fits and at least one of its views passes the view filter.
         if (type == null || fileInfo.getType() == type) {
            for (Iterator iter = fileInfo.getActionInfo().iterator(); iter.hasNext();) {
               ActionInfo actionInfo = (ActionInfo) iter.next();
               if (isMatch(actionInfo, uiType, action, category)) {
                  return true;
               }
            }
         }
         return false;
    }

    private static boolean isMatch(ActionInfo actionInfo, String uiType, String action, String category) {
        // Null filters match anything; the other comparisons are case-sensitive.
        return (action == null || actionInfo.getAction().equals(action)) &&
                                                             (category == null || actionInfo.getActionCategory().equals(category)) &&
                                                             (uiType == null || actionInfo.hasUiType(uiType));
    }

   public Set<ActionSetFileInfo> getDownloadableFiles()
   {
      // The LinkedHashSet keeps file order and drops any entry equal to one already added.
      Set<ActionSetFileInfo> filteredFiles = new LinkedHashSet<ActionSetFileInfo>();

      for (Iterator iterator = files.iterator(); iterator.hasNext();) {
         ActionSetFileInfo fileInfo = (ActionSetFileInfo) iterator.next();
         if(fileInfo.isDownloadable()) {
            filteredFiles.add(fileInfo);
         }
      }

      return filteredFiles;
   }


   public Set<ActionSetFileInfo> getFilteredFiles(ActionSetFileInfo.ProcessType type, String uiType, String action, String category) {
     // A file is included when any one of its views matches, so the set can hold files whose other
     // views do not.
     Set<ActionSetFileInfo> filteredFiles = new LinkedHashSet<ActionSetFileInfo>();
     for (Iterator iterator = files.iterator(); iterator.hasNext();) {
        ActionSetFileInfo fileInfo = (ActionSetFileInfo) iterator.next();
        if (isMatch(fileInfo, type, uiType, action, category)) {
           filteredFiles.add(fileInfo);
        }
     }
      return filteredFiles;
   }

   public static Set<ActionSetFileInfo> getAttachedViews(CoreNode locationNode, boolean includeWap) {
      // Reads file nodes straight from the "action-set" file set without building a manager,
      // keeping JSP and view files that have a graphics view for lvl5 or, with includeWap, a
      // properties view for wap. Errors return what was collected so far.
      Set fileInfoList = new LinkedHashSet();
      try {
         CoreNode fileSetNode = ActionSetHelper.getFileSetNode(locationNode, "action-set");
         List fileNodeList = fileSetNode.getSortedChildren();
         for (Iterator iter = fileNodeList.iterator(); iter.hasNext();) {
            CoreNode fileNode = (CoreNode) iter.next();
            if (fileNode.getNodeType() == 47) {
               String type = ActionSetFileInfo.getFileInfoType(fileNode);
               if (ActionSetFileInfo.TYPE_JSP.toString().equals(type) || ActionSetFileInfo.TYPE_VIEW.toString().equals(type)) {
                    ActionSetFileInfo info = ActionSetFileInfo.getFileInfo(fileNode);
                   if (isMatch(info, null, "lvl5", "graphics", null) ||
                       (includeWap && isMatch(info, null, "wap", "properties", null)) ) {
                       fileInfoList.add(info);
                   }

               }
            }
         }
         if (trace.detail) {
            trace.info("Getting " + fileInfoList.size() + " view files");
         }
      } catch (CJException e) {
          // Do nothing
      }
      return fileInfoList;
   }


    public static Set<ActionSetFileInfo> getDownloadableViews(CoreNode locationNode) {
        // Same files as getAttachedViews without WAP, minus those that are not downloadable.
        Set<ActionSetFileInfo> fileInfoList = getAttachedViews(locationNode, false); 
        for (Iterator<ActionSetFileInfo> iter = fileInfoList.iterator(); iter.hasNext();) {
            ActionSetFileInfo info = iter.next();
            if (!info.isDownloadable()) {
                iter.remove();
            }
        }
        return fileInfoList; 
    }

   public CoreNode getCategoriesNode(String action) {
      return getCategoriesNodeHelper(locationNode.getSession(), action);
   }

   public static CoreNode getCategoriesNodeHelper(CoreDataSession session, String action) {
      // Action names match case-insensitively; any action outside these six returns null, which
      // checkForMissingActionCategory treats as a pass and createCategoriesMap traces as an error.
      if (action.equalsIgnoreCase("graphics")) {
         return session.getExpectedNode(RefName.GRAPHICS_CATEGORIES);
      } else if (action.equalsIgnoreCase("properties")) {
         return session.getExpectedNode(RefName.PROPERTIES_CATEGORIES);
      } else if (action.equalsIgnoreCase("reports")) {
         return session.getExpectedNode(RefName.REPORT_CATEGORIES);
      } else if (action.equalsIgnoreCase("trends")) {
         return session.getExpectedNode(RefName.TREND_CATEGORIES);
      } else if (action.equalsIgnoreCase("schedules")) {
         return session.getExpectedNode(RefName.SCHEDULE_CATEGORIES);
      } else if (action.equalsIgnoreCase("events")) {
         return session.getExpectedNode(RefName.EVENT_CATEGORIES);
      } 
      return null;
   }

   public CoreNode getBackingCoreNode(ActionSetFileInfo fileInfo) throws CoreNotFoundException {
      // Resolves the stored node for a file by its File; see getFileNodeFromFile.
      return getFileNodeFromFile(fileInfo.getFile());
   }

   public CoreNode getBackingCoreNode(ActionInfo actionInfo) throws CoreNotFoundException {
      // Finds the file's node first, then lets the file info pick the child node for this view.
      ActionSetFileInfo fileInfo = actionInfo.getFileInfo();
      CoreNode fileNode = getBackingCoreNode(fileInfo); 
      return fileInfo.getBackingCoreNodeForActionInfo(actionInfo, fileNode); 
   }

   public CoreNode getFileNodeFromFile(File file) throws CoreNotFoundException {
      // Scans the type-47 children of the "action-set" file set and compares each node's value,
      // parsed from a portable path, with the File; nodes without a value are passed over. The
      // CoreNotFoundException thrown when none matches is what makes addFileNode create a node.
      CoreNode fileSetNode = ActionSetHelper.getFileSetNode(locationNode, "action-set");
      for (Iterator iterator = fileSetNode.getChildrenByType((short) 47).iterator();iterator.hasNext();) {
         CoreNode fileNode = (CoreNode) iterator.next();
         String valueString = fileNode.getValueString();
         if (valueString != null) {
            File corefile = PlatformUtility.getFileFromPortablePath(valueString);
            if (file.equals(corefile)) {
               return fileNode;
            }
         }
      }
      throw new CoreNotFoundException("Could not find the backing core node for the file " + file);
   }

    public static boolean convertActionSet19To20(CoreNode node, boolean forceConvert) {

      try {
         boolean isUIViewable = node.isInCategory(16)
               || node.isInCategory(32)
               || node.isInCategory(16777216)
               || node.isInCategory(33554432)
               || node.isInCategory(2048);

         // A missing ACTION_SET reference throws CoreNotFoundException here, which lets conversion
         // go ahead.
         if ((!forceConvert) && (!isUIViewable ||
             (node.getCoreNodeAttribute(CoreNode.ACTION_SET).getNodeType() == 46))) {
            return false;
         }
      } catch (CoreNotFoundException e) {
         // Do Nothing Just Continue, the attribute just wasn't there
      }

      // this is an equipment card when true
      boolean isEquipment = node.isInCategory(8192);

      String actionSet = node.getAttribute(CoreNode.ACTION_SET);
      if (actionSet != null) {
         // Old names are lowercased and mapped by kind of node; e.g. "geo" becomes "bequip" on an
         // equipment node, "tree" on a type 5 node, otherwise "area". Names not listed pass
         // through unchanged.
         actionSet = actionSet.toLowerCase();
         try {

            if (actionSet.equals("geo")) {
               if (isEquipment)
                  actionSet = "bequip";
               else if (node.getNodeType() == 5)
                  actionSet = "tree";
               else
                  actionSet = "area";
            } else if (actionSet.equals("geologic")) {
               actionSet = "bequip";
            } else if (actionSet.equals("geopoint") || actionSet.equals("geopointtrend")) {
               if (node.isInCategory(256))
                  actionSet = "bpoint";
               else
                  actionSet = "cpoint";
            } else if (actionSet.equals("net") || actionSet.equals("interop_net")) {
               // Chooses by node type; any unlisted type becomes "network", which later decides
               // whether driver events are converted.
               switch (node.getNodeType()) {
                  case 204:
                  case 222:
                  case 231:
                  case 233:
                  case 235:
                  case 237:
                  case 239:
                     actionSet = "bdevice";
                     break;
                  case 253:
                  case 255:
                     actionSet = "bdriver";
                     break;
                  case 301:
                  case 305:
                  case 312:
                     actionSet = "cdevice";
                     break;
                  case 306:
                  case 307:
                     actionSet = "cdriver";
                     break;
                  default:
                     actionSet = "network";
               }
            } else if (actionSet.equals("interop") || actionSet.equals("interopset") || actionSet.equals("interoplogic") || actionSet.equals("interoplogicset") ) {
               actionSet = "cequip";
            } else if ( actionSet.equals("reportgroup")) {
               if (node.getNodeType() == 5) {
                  actionSet = "properties";
               } else {
                  actionSet = "properties";
               }
            }

            CoreNode fileSetNode = null;
            try {
               // When no file set resolves, an existing ACTIONS child is reused and, if it has
               // type 46, recorded in ACTION_SET.
               fileSetNode = ActionSetHelper.getFileSetNode(node, "action-set");
            } catch (CoreNotFoundException e) {
               if (node.hasChild(RefName.ACTIONS)) { // fall back to an existing actions child
                  fileSetNode = node.getExpectedChild(RefName.ACTIONS);
                  if (fileSetNode.getNodeType() == 46) {
                     node.setAttribute(CoreNode.ACTION_SET, fileSetNode.getReferenceName());
                  }
               }
            }
            // Otherwise a fresh type-46 child is created whose DEFINITION names the mapped action
            // set, e.g. /defs/ui/actsets/bequip, and ACTION_SET points to it.
            if ((fileSetNode == null) || (fileSetNode.getNodeType() != 46)) {
               fileSetNode = node.createChild((short) 46, node.makeUniqueRefName(RefName.ACTIONS.toString()));
               fileSetNode.setAttribute(CoreNode.DEFINITION, "/defs/ui/actsets/" + actionSet);
                if (trace.verbose) {
                   trace.info("Created ACTSET node with definition: /defs/ui/actsets/" + actionSet);
                }
               node.setAttribute(CoreNode.ACTION_SET, fileSetNode.getReferenceName());
            }
            // Built after the file set exists, so its constructor loads from that node.
            ActionSetFileManager fileManager = new ActionSetFileManager(node);

            // Finally copy the attributes that signify files
            if (isEquipment || node.getNodeType() == 5 || node.getNodeType() == 9)  {
               convertAttributeToFileNode(fileManager, CoreNode.GRAPHICS);
               node.clearAttribute(CoreNode.PROPERTIES);
               node.clearAttribute(CoreNode.LOGIC);
               node.clearAttribute(CoreNode.PARAMETERS);
               node.clearAttribute(CoreNode.STATUS);
            }  else  {
               convertAttributeToFileNode(fileManager, CoreNode.GRAPHICS);
               convertAttributeToFileNode(fileManager, CoreNode.PROPERTIES);
               convertAttributeToFileNode(fileManager, CoreNode.MEMBERS);
               convertAttributeToFileNode(fileManager, CoreNode.TABLE);
            }

            node.clearAttribute(CoreNode.ACTIONS_DISABLED);
            // save validates and writes the added files; its exceptions are caught below as
            // CJException and the method then returns false.
            fileManager.save();
            // Type 268 nodes mapped to "network" also get their driver events converted.
            if (node.getNodeType() == 268 && actionSet.equals("network")) {
               convertDriverEventsTo25(node);
            }
            return true;
         } catch (CJException e) {
            trace.error("Failed to convert action set from 1.9 to 2.0", e);
            node.getSession().logError(1006,"Failed to convert action set from 1.9 to 2.0" + e.getMessage());
         }
      }
      return false;
   }

   private static void convertAttributeToFileNode(ActionSetFileManager fileManager, NodeAttribute attribute) {
      // Turns one path attribute into a file entry: builds a URL for lvl5 from the path, the
      // attribute key and the system directory name, adds that file, and gives its first view the
      // attribute key as its action. The attribute is cleared afterwards unless adding the file
      // failed.
      String filePath = fileManager.locationNode.getAttribute(attribute);
      if (filePath != null) {
         filePath = URLUtilities.buildURL(filePath, attribute.getKey(), "lvl5", Core.getSystemDirectory().getName(), ".jsp");
          File file = PlatformUtility.getFileFromPortablePath(filePath);
         ActionSetFileInfo fileInfo = null;
         try {
             fileInfo = fileManager.add(file);
         } catch (CJInvalidFileException e) {
            trace.error("Failed to convert " + attribute.getKey()+ " action from 1.9 to 2.0 ", e);
            fileManager.locationNode.getSession().logError(1006,"Failed to convert " + attribute.getKey()+ " action from 1.9 to 2.0 " + e.getMessage());
            return;
         }
         ActionInfo actionInfo = fileInfo.getActionInfo().get(0);
         actionInfo.setAction(attribute.getKey());
         // A validation failure caught here removes the file from memory again, so save does not
         // write it.
         try {
            fileManager.validate();
         } catch (CJDataValueException e) {
              trace.error("Failed to convert " + attribute.getKey()+ " action from 1.9 to 2.0 ", e);
              fileManager.locationNode.getSession().logError(1006,"Failed to convert " + attribute.getKey()+ " action from 1.9 to 2.0 " + e.getMessage());
              fileManager.remove(file);
         } catch (CJShowActionInfoVersionMismatchException e) {
            trace.error("Failed to convert view", e);
            fileManager.remove(file);
         }
         fileManager.locationNode.clearAttribute(attribute);
         if (trace.verbose) {
            trace.info(fileManager.locationNode.getFullPath() + " -- converted attribute " + attribute.getKey() + " to " + fileInfo.getActionInfo().get(0));
         }
      }
   }
   /**
    * @param eventNode the driver event node that need to be converted.
    * Gets the events fileset assigned to the driver, and changes the actionset to bpoint.
    * Gets the logic popup fileset from the driver's $dc/M$EVENTx1, and adds its files to the driver's fileset.
    * @throws CJException
    */

    public static void convertDriverEventsTo25(CoreNode eventNode) throws CJException {
        // Only type 268 nodes are converted, and a file set already defined as bpoint makes the
        // method return early, so repeated calls change nothing.
        if (eventNode.getNodeType() != 268) {
            return;
        }
        //change the events actionset
        CoreNode fileSetNode = ActionSetHelper.getFileSetNode(eventNode, "action-set");
        String actionsetPath = fileSetNode.getAttribute(CoreNode.DEFINITION);
        if (actionsetPath.equalsIgnoreCase("/defs/ui/actsets/bpoint")) {
            // already converted
            return;
        } 
        fileSetNode.setAttribute(CoreNode.DEFINITION, "/defs/ui/actsets/bpoint");
        // The manager is built after the definition change and before the popup files are added to
        // it.
        ActionSetFileManager fileManager = new ActionSetFileManager(eventNode);

        //add the logic popup files to the driver fileset
        CoreNode eventMBDefNode = eventNode.evalToNode("$dc/M$EVENTx1");
        // Reads the "logic-popup-set" file set of the node that the expression resolves to.
        ActionSetFileManager eventFileManager = new ActionSetFileManager(eventMBDefNode, "logic-popup-set");
        for (Iterator iterator = eventFileManager.getFiles().iterator(); iterator.hasNext();) {
            ActionSetFileInfo actionSetFileInfo = (ActionSetFileInfo)iterator.next();
            // only add this file if it has no properties action info
            boolean addFile = true;
            // A popup file with any properties view is skipped entirely.
            for (Iterator innerIter = actionSetFileInfo.getActionInfo().iterator();innerIter.hasNext();) {
                ActionInfo actionInfo = (ActionInfo)innerIter.next();
                if (actionInfo.getAction().equals("properties")) {
                    addFile = false;
                    break;
                }
            }
            if (addFile) {
                fileManager.add(actionSetFileInfo);
            }
        }

        // With internalChange set, addFileNode writes files even when canRemove is false; the flag
        // is cleared after save returns.
        fileManager.internalChange = true;                
        fileManager.save();
        fileManager.internalChange = false;
    }

    /**
     * Obtains all the view files for the action type view. The action type is constant from ActionSetFileInfo.
     * @param type The type of view to obtain.
     * @return The list of fileInfo.
     */
    public List getAllViews(Constant type) {
        // Collects the file of each view whose file type equals the given constant; a file with
        // several views appears once per view.
        List actionInfoList = getActionInfo();
        List result = new ArrayList();
        for (Iterator iterator = actionInfoList.iterator(); iterator.hasNext();) {
            ActionInfo action = (ActionInfo)iterator.next();
            ActionSetFileInfo info = action.getFileInfo();
            if (info.getType().equals(type)) {
                result.add(info);
            }
        }
        return result;
    }

    /**
     * Obtains all the view files for the action type view that are not phantoms for the type of view.
     * The action type is constant from ActionSetFileInfo.
     * @param type The type of view to obtain.
     * @return The list of fileInfo.
     */
    public List getAttachedViews(Constant type) {
        // Same per-view collection as getAllViews, keeping only files that are not phantoms; a
        // file appears once per view.
        List actionInfoList = getActionInfo();
        List result = new ArrayList();
        for (Iterator iterator = actionInfoList.iterator(); iterator.hasNext();) {
            ActionInfo action = (ActionInfo)iterator.next();
            ActionSetFileInfo info = action.getFileInfo();
            if (info.getType().equals(type) && !info.isPhantom()) {
                 result.add(info);
            }
        }
        return result;
    }

    /**
     * Obtains all the view files for the action type view that are a phantoms for the type of view.
     * The action type is constant from ActionSetFileInfo.
     * @param type The type of view to obtain.
     * @return The list of fileInfo.
     */
    public List getPhantomViews(Constant type) {
        // Same per-view collection as getAllViews, keeping only phantom files; a file appears once
        // per view.
        List actionInfoList = getActionInfo();
        List result = new ArrayList();
        for (Iterator iterator = actionInfoList.iterator(); iterator.hasNext();) {
            ActionInfo action = (ActionInfo)iterator.next();
            ActionSetFileInfo info = action.getFileInfo();
            if (info.getType().equals(type) && info.isPhantom()) {
                 result.add(info);
            }
        }
        return result;
    }

    /**
     * Holds only the identity of a default view for one UI type, so defaultViews compares views by
     * value; a view matches when category, instance and facet are equal, even after its file was
     * reloaded.
     */
    private static class DefaultViewActionInfo extends ActionInfo {
        private DefaultViewActionInfo(String action, String actionCategory, String actionInstance, String facet, String uitype) throws CJParameterException {
            // Any null field rejects the definition; getDefaultViewsFromNode relies on this to
            // skip broken nodes, and changeValue catches it.
            if (action == null || actionCategory == null || actionInstance == null || facet == null || uitype == null ) {
                throw new CJParameterException("Invalid definition of a default view.");
            }
            setAction(action);
            setActionCategory(actionCategory);
            setActionInstance(actionInstance);
            setFacet(facet);
            addUiType(uitype);
            setBaseUrl("");
        }
        
        private DefaultViewActionInfo(ActionInfo info, String uiType) throws CJParameterException {
            // Copies the identity of a real view but keeps only the one UI type given.
            this(info.getAction(), info.getActionCategory(), info.getActionInstance(), info.getFacet(), uiType);
        }
    }

    /**
     * Returns the held file info for the File, or else a new one from
     * ActionSetFileInfo.getFileInfo(file, false) that is not added to files.
     */
    public ActionSetFileInfo getActionSetFileInfo(File file) throws CJInvalidFileException {
        for (Object obj : files) {
            ActionSetFileInfo actionSetFileInfo = (ActionSetFileInfo)obj;
            if (actionSetFileInfo.getFile().equals(file)) {
                return actionSetFileInfo;
            }
        }
        return ActionSetFileInfo.getFileInfo(file, false);
    }
}
