/*
 * Lets a user choose which view and graphics files are attached to a node's action set and edit
 * each attached view's properties. Available files are scanned from the system "views" and
 * "graphics/lvl5" folders and parsed through an ActionSetFileManager bound to the node. The
 * attached views it already lists are matched against them, and whatever remains forms the
 * unattached list. Attach, detach and property edits change only the in-memory lists, marking the
 * editor dirty. Save then adds and removes files in the manager and writes it, and may copy the
 * result to other equipment of the same definition. Each such copy runs in a temporary session
 * through a second editor.
 */
package com.callazo.green.config.foundation.services.graphics;

import com.callazo.green.commissioningtree.utility.ViewFileSetHelper;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.config.controller.ErrorLogBridge;
import com.callazo.green.config.foundation.services.ControlProgramService;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.pagebuilders.CJInvalidFileException;
import com.callazo.green.core.pagebuilders.CJMissingCategoryException;
import com.callazo.green.core.pagebuilders.ViewFileInfo;
import com.callazo.green.core.pagebuilders.ViewHelper;
import com.callazo.green.core.pagebuilders.ViewInfoCache;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.BasicPropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Properties editor that keeps two sorted lists, attached and unattached, drawn from one pool of
 * parsed files, and reports changes through an Interaction callback.
 */
public class ViewFieldEditor extends BasicPropertiesEditor {
    /**
     * Any file whose name contains this substring is skipped in addAvailableFiles before it is
     * parsed.
     */
    private static final String IGNORED_NAME = "vti_cnf";
    /**
     * Every parsed, non-obsolete file found on disk; unattachedViews holds the same instances, and
     * attached entries wrap them when their ViewInfo matches.
     */
    private List<ValidatedViewInfo> allAvailableViews = new ArrayList<ValidatedViewInfo>();
    /**
     * Kept sorted case-insensitively by view name, so the indices passed to attach and canAttach
     * refer to positions in this sorted order.
     */
    private List<ValidatedViewInfo> unattachedViews = new ArrayList<ValidatedViewInfo>();
    /**
     * In-memory attached state, also kept sorted; the manager only learns of it in saveInternal.
     */
    private List<EditableViewInfo> currentlyAttachedViews = new ArrayList<EditableViewInfo>();
    /**
     * Snapshot of the views the manager listed at initialize, compared with current settings when
     * deciding which other equipment differs.
     */
    private List<ViewInfo> originallyAttachedViews = new ArrayList<ViewInfo>();
    /**
     * Created anew by each initialize from the node; it parses files, lists the attached ones and
     * receives every change on save.
     */
    private ActionSetFileManager actionSetFileManager;

    private Interaction interaction;
    /**
     * Set by attach, detach, property saves and download marking; saveInternal does nothing while
     * false and clears it only after the manager saves successfully.
     */
    private boolean hasMadeChanges = false;
    /**
     * First error from the last addAttachedViewsForSave, or the synchronization result; its
     * previous presence decides whether observers are told of a status change.
     */
    private EditorFieldError error = null;
    private CoreNode coreNode;
    /**
     * True only when the node type equals 207; EditableViewInfo.supportsMarkingForDownload
     * requires it.
     */
    private boolean nodeSupportsMarkingForDownload;

    public ViewFieldEditor(boolean isEditable) {
        super(isEditable);
    }

    public List<ValidatedViewInfo> getUnattachedViews() {
        return unattachedViews;
    }

    public List<EditableViewInfo> getAttachedViews() {
        return currentlyAttachedViews;
    }

    public void setInteraction(Interaction interaction) {
        this.interaction = interaction;
    }

    /**
     * Order matters: the manager must exist before files are parsed, the available list must be
     * built before attached entries can reuse its instances, and the attached list must exist
     * before unattached is derived as available minus attached files.
     */
    public void initialize(CoreNode coreNode) {
        this.coreNode = coreNode;
        nodeSupportsMarkingForDownload = coreNode.getNodeType() == 207;
        hasMadeChanges = false;
        actionSetFileManager = new ActionSetFileManager(coreNode);
        populateAllAvailableViews();
        populateAttachedViews();
        populateUnattachedViews();
    }

    /**
     * Gives an editor bound to another node this editor's lists. Available and unattached entries
     * get copied ViewInfo objects, while attached copies are created here so that their save uses
     * this editor's manager. originallyAttachedViews is left null because saveInternal(false)
     * skips the prompt that reads it.
     */
    private void initialize(CoreNode coreNode, ViewFieldEditor otherEditor) {
        this.coreNode = coreNode;
        hasMadeChanges = false;
        actionSetFileManager = new ActionSetFileManager(coreNode);
        allAvailableViews = ListUtil.convert(otherEditor.allAvailableViews, new CopyValidatedViewInfoConverter());
        unattachedViews = ListUtil.convert(otherEditor.unattachedViews, new CopyValidatedViewInfoConverter());
        currentlyAttachedViews =
                ListUtil.convert(otherEditor.currentlyAttachedViews,
                        new ListUtil.Converter<EditableViewInfo,EditableViewInfo>() {
                            public EditableViewInfo convert(EditableViewInfo source) {
                                return new EditableViewInfo(source);
                            }
                        });

        originallyAttachedViews = null;
    }

    /**
     * Copies the ViewInfo but shares the validation error object of the source.
     */
    private class CopyValidatedViewInfoConverter implements ListUtil.Converter<ValidatedViewInfo,ValidatedViewInfo> {
        public ValidatedViewInfo convert(ValidatedViewInfo sourceViewInfo) {
            return new ValidatedViewInfo(sourceViewInfo);
        }
    }

    /**
     * Clears first, so a rescan replaces the pool instead of appending to it; views are scanned
     * before graphics, and the list itself is never sorted.
     */
    private void populateAllAvailableViews() {
        allAvailableViews.clear();

        // Get the view files
        File[] viewFiles = ViewInfoCache.getAvailableSystemFiles("views", new ViewFilenameFilter(), true);
        addAvailableFiles(viewFiles);

        File[] graphicsFiles =
                ViewInfoCache.getAvailableSystemFiles("graphics" + File.separator + "lvl5", new GraphicFilenameFilter());
        addAvailableFiles(graphicsFiles);
    }

    private class ViewFilenameFilter implements FileFilter {
        public boolean accept(File file) {
            return ViewHelper.isViewFile(file);
        }
    }

    private class GraphicFilenameFilter implements FileFilter {
        public boolean accept(File file) {
            return ViewHelper.isGraphicFile(file);
        }
    }

    /**
     * Null or empty input adds nothing. Each file is parsed by the manager, and obsolete WAP files
     * are dropped. An invalid file is reported to the user and skipped, so the remaining files are
     * still added.
     */
    private void addAvailableFiles(File[] files) {
        if ((files == null) || files.length == 0)
            return;

        for (File currentFile : files) {
            String currentFileName = currentFile.getName();
            if (currentFileName.contains(IGNORED_NAME))
                continue; // ignore internal-use files

            try {
                ActionSetFileInfo actionInfo = actionSetFileManager.getActionSetFileInfo(currentFile);
                if (!actionInfo.isObsoleteWap()) {
                    allAvailableViews.add(new ValidatedViewInfo(new ViewInfo(actionInfo, actionSetFileManager),
                            actionInfo,
                            actionSetFileManager));
                }
            } catch (CJInvalidFileException e) {
                ErrorLogBridge.INSTANCE.notifyUserOfError("Invalid View File: " + currentFileName);
                e.printStackTrace();
            }
        }
    }

    /**
     * Only entries that ViewFileSetHelper accepts as views are taken. Reusing the available
     * instance means a later detach returns that very object to the unattached list. A view absent
     * from disk is validated alone so its error is kept. When a match is found, the ViewInfo
     * recorded in originallyAttachedViews is a separate object from the edited one, so later
     * setters leave the snapshot unchanged.
     */
    private void populateAttachedViews() {
        List<ActionSetFileInfo> attachedViewInfoList = actionSetFileManager.getFiles();
        for (ActionSetFileInfo actionFileInfo: attachedViewInfoList) {
            if (isView(actionFileInfo)) {
                 ViewInfo viewInfo = new ViewInfo(actionFileInfo, actionSetFileManager);
                ValidatedViewInfo existingViewInfo = getExistingViewInfoFromAvailable(viewInfo);
                if (existingViewInfo == null) {
                    // Not among the available views, so validate it on its own to record the problem.
                    existingViewInfo = new ValidatedViewInfo(viewInfo, actionFileInfo, actionSetFileManager);
                }

                EditableViewInfo editableViewInfo = new EditableViewInfo(existingViewInfo);
                currentlyAttachedViews.add(editableViewInfo);

                originallyAttachedViews.add(viewInfo);
            }
        }

        Collections.sort(currentlyAttachedViews, new ViewInfoComparator());
    }

    /**
     * Matches by ViewInfo.equals and yields null when no available view matches.
     */
    private ValidatedViewInfo getExistingViewInfoFromAvailable(final ViewInfo soughtViewInfo) {
        return ListUtil.find(allAvailableViews,
                new ListUtil.Criteria<ValidatedViewInfo>() {
                    public boolean matches(ValidatedViewInfo validatedViewInfo) {
                        return soughtViewInfo.equals(validatedViewInfo.getViewInfo());
                    }
                });
    }

    public static boolean isView(ActionSetFileInfo actionFileInfo) {
        return ViewFileSetHelper.isView(actionFileInfo);
    }

    /**
     * Orders by ViewInfo.toString ignoring case, so "alpha" sorts before "Beta".
     */
    private static class ViewInfoComparator implements Comparator<ViewInfoContainer> {
        public int compare(ViewInfoContainer o1, ViewInfoContainer o2) {
            return o1.getViewInfo().toString().compareToIgnoreCase(o2.getViewInfo().toString());
        }
    }

    public static interface AddPhantomViewInteraction {
        boolean edit(ViewNameField viewNameField);
    }

    /**
     * Compares by File.equals, so the same file reached through two different path strings may not
     * match.
     */
    private boolean isInList(List<EditableViewInfo> listOfViewInfo, File file) {
        for (EditableViewInfo viewInfo: listOfViewInfo) {
            if (viewInfo.getViewInfo().getFile().equals(file))
                return true;
        }
        return false;
    }

    /**
     * Appends without clearing, so callers must start from an empty unattachedViews;
     * forceLoadFromDisk clears it first, and a fresh editor starts empty.
     */
    private void populateUnattachedViews() {
        for (ValidatedViewInfo viewInfo: allAvailableViews) {
            if (!isInList(currentlyAttachedViews, viewInfo.getViewInfo().getFile()))
                unattachedViews.add(viewInfo);
        }
        Collections.sort(unattachedViews, new ViewInfoComparator());
    }

    public boolean hasMadeChanges() {
        return hasMadeChanges;
    }

    /**
     * indexOf relies on equals, which ValidatedViewInfo does not override, so only the same
     * instance is found; an unknown view is ignored without notification.
     */
    public void attach(ValidatedViewInfo viewInfo) {
        int indexOfView = unattachedViews.indexOf(viewInfo);
        if (indexOfView != -1) {
            attach(new int[] { indexOfView });
        }
    }

    /**
     * Indices are sorted in place and handled from highest to lowest, so removing one entry never
     * shifts a later index. For [a,b,c,d] and {1,3}, d goes first, then index 1 is still b.
     * Sorting is deferred to one pass at the end. Out-of-range indices throw from get.
     */
    public void attach(int[] indicesOfViewsToAttach) {
        if (!isEnabled())
            return;

        if (indicesOfViewsToAttach == null || indicesOfViewsToAttach.length == 0)
            return;

        Arrays.sort(indicesOfViewsToAttach);

        for (int index = indicesOfViewsToAttach.length - 1; index >= 0; --index) {
            int indexOfViewToAttach = indicesOfViewsToAttach[index];
            ValidatedViewInfo viewInfo = unattachedViews.get(indexOfViewToAttach);
            attachInternal(viewInfo, false);
        }

        Collections.sort(unattachedViews, new ViewInfoComparator());
        Collections.sort(currentlyAttachedViews, new ViewInfoComparator());

        notifyViewInfoHasChanged();
    }

    /**
     * True as soon as one selected view lacks a fatal error, since attach skips only fatal ones;
     * any index must still be valid in unattachedViews.
     */
    public boolean canAttach(int[] indicesOfViewsToAttach) {
        if (!isEnabled())
            return false;

        if (indicesOfViewsToAttach == null || indicesOfViewsToAttach.length == 0)
            return false;

        for (int index = 0; index < indicesOfViewsToAttach.length; ++index) {
            int indexOfViewToAttach = indicesOfViewsToAttach[index];
            ValidatedViewInfo viewInfo = unattachedViews.get(indexOfViewToAttach);
            if (!viewInfo.hasFatalError())
                return true;
        }

        return false;
    }

    /**
     * Looks up by equals, which EditableViewInfo does not override, so only the same wrapper is
     * found.
     */
    public void detach(EditableViewInfo viewInfo) {
        int index = currentlyAttachedViews.indexOf(viewInfo);
        if (index != -1) {
            detach(new int[] { index });
        }
    }

    /**
     * Detaches from the highest index down for the same reason as attach. The removed view's
     * default flag is cleared on its shared ViewInfo. Only the underlying ValidatedViewInfo
     * returns to the unattached list, so the wrapper's download mark is dropped.
     */
    public void detach(int[] indicesOfViewsToDetach) {
        if (!isEnabled())
            return;

        if (indicesOfViewsToDetach == null || indicesOfViewsToDetach.length == 0)
            return;

        Arrays.sort(indicesOfViewsToDetach);

        for (int index = indicesOfViewsToDetach.length - 1; index >= 0; --index) {
            int indexOfViewToDetach = indicesOfViewsToDetach[index];
            EditableViewInfo viewInfo = currentlyAttachedViews.remove(indexOfViewToDetach);
            viewInfo.setDefault(false);
            unattachedViews.add(viewInfo.getValidatedViewInfo());
            hasMadeChanges = true;
        }
        Collections.sort(unattachedViews, new ViewInfoComparator());
        Collections.sort(currentlyAttachedViews, new ViewInfoComparator());

        notifyViewInfoHasChanged();
    }

    /**
     * A one-field editor is filled in by the callback. A cancelled or invalid entry returns
     * without notifying. The name is looked up among attached views first, then unattached ones,
     * and only when both fail is a new file entry created.
     */
    public void addPhantomView(AddPhantomViewInteraction addPhantomViewInteraction) {
        if (!isEnabled())
            return;

        BasicPropertiesEditor editor = new BasicPropertiesEditor(true);
        ViewNameField viewNameField = new ViewNameField(true);
        viewNameField.initialize("", editor);
        editor.add(viewNameField);
        boolean result = addPhantomViewInteraction.edit(viewNameField);
        if (!result)
            return;

        if (viewNameField.getError() != null)
            return;

        String userEnteredViewName = viewNameField.getValue();
        // Lookup compares against bare file names, so an entry that already carries the
        // "graphics/" prefix finds nothing here and falls through to file creation.
        ViewInfoContainer alreadyAttachedViewInfo =
                getExistingViewInfo(getCurrentlyAttachedViewsAsViewInfoContainerList(), userEnteredViewName);
        if (alreadyAttachedViewInfo != null)
            return; // view already attached

        ValidatedViewInfo existingViewInfo =
                (ValidatedViewInfo)getExistingViewInfo(convertToViewInfoContainerList(unattachedViews), userEnteredViewName);
        if (existingViewInfo != null) {
            // if you enter foo.view when foo.jsp is already attached, or vice versa,
            // do not attach the view.
            if (getAttachedView(existingViewInfo.getViewInfo()) != null)
                return; // view already attached

            attachInternal(existingViewInfo, true);
        }

        else {
            // not attached, not available, so create a file info object and attach.
            final String viewPrefix = "graphics/";
            if (!userEnteredViewName.startsWith(viewPrefix))
                userEnteredViewName = viewPrefix + userEnteredViewName;

            // if name has no extension, add .view to the end of the name
            String extension = getFileNameExtension(userEnteredViewName);
            if (extension == null)
                userEnteredViewName += ".view";

            // createViewFile picks the folder from the name's ending, and only the endings "jsp",
            // "view" and "equipment" yield a file.
            File file = createViewFile(userEnteredViewName);
            try {
                ViewFileInfo viewFileInfo = new ViewFileInfo(file);
                ViewInfo viewInfo = new ViewInfo(viewFileInfo, actionSetFileManager);
                ValidatedViewInfo validatedViewInfo =
                        new ValidatedViewInfo(viewInfo, viewFileInfo, actionSetFileManager);

                attachInternal(validatedViewInfo, true);
            } catch (CJInvalidFileException e) {
                e.printStackTrace();
                return;
            }
        }

        notifyViewInfoHasChanged();
    }

    /**
     * Views with a fatal error are refused silently. The first view added to an empty attached
     * list becomes the default. Batch callers pass false and sort once afterwards.
     */
    private void attachInternal(ValidatedViewInfo viewInfo, boolean sortViews) {
        if (viewInfo.hasFatalError())
            return;

        unattachedViews.remove(viewInfo);
        EditableViewInfo editableViewInfo = new EditableViewInfo(viewInfo);
        if (currentlyAttachedViews.isEmpty())
            editableViewInfo.setDefault(true);
        currentlyAttachedViews.add(editableViewInfo);
        hasMadeChanges = true;

        if (sortViews) {
            Collections.sort(unattachedViews, new ViewInfoComparator());
            Collections.sort(currentlyAttachedViews, new ViewInfoComparator());
        }
    }

    /**
     * Tries the exact name, then the base name with ".view", then with ".jsp", all ignoring case.
     * For example, "foo.jsp" with only "Foo.view" present fails exactly but matches on the ".view"
     * try.
     */
    private ViewInfoContainer getExistingViewInfo(List<ViewInfoContainer> viewInfoList, String userEnteredFileName) {
        ViewInfoContainer existingViewInfo = getViewInfoContainer(viewInfoList, userEnteredFileName);
        if (existingViewInfo == null) {
            String baseFileName = getFileNameMinusExtension(userEnteredFileName);
            existingViewInfo = getViewInfoContainer(viewInfoList, baseFileName + ".view");
            if (existingViewInfo == null)
                existingViewInfo = getViewInfoContainer(viewInfoList, baseFileName + ".jsp");
        }
        return existingViewInfo;
    }

    /**
     * Entries without a file are skipped, and names compare ignoring case.
     */
    private ViewInfoContainer getViewInfoContainer(List<ViewInfoContainer> viewInfoList, String soughtFileName) {
        for (ViewInfoContainer viewInfoContainer: viewInfoList) {
        	File file = viewInfoContainer.getViewInfo().getFile();
        	if (file != null) {
        		String fileName = file.getName();
        		if (fileName.equalsIgnoreCase(soughtFileName))
        			return viewInfoContainer;
        	}
        }
        return null;
    }

    /**
     * A dot at index 0 is not taken as an extension, so ".view" stays whole, while "a.b.view"
     * becomes "a.b".
     */
    public static String getFileNameMinusExtension(String fileName) {
        String result = fileName;
        int indexOfDot = fileName.lastIndexOf('.');
        if (indexOfDot > 0) {
            result = fileName.substring(0, indexOfDot);
        }
        return result;
    }

    /**
     * Returns the text after the last dot, or null when there is none or the only dot leads:
     * "foo.view" gives "view", and "foo" gives null.
     */
    public static String getFileNameExtension(String fileName) {
        // Assumes that there are no dots after the extension!
        int indexOfDot = fileName.lastIndexOf('.');
        String result;
        if (indexOfDot > 0) {
            result = fileName.substring(indexOfDot + 1, fileName.length());
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Endings are compared in lower case and without a dot, so "x.VIEW" and "xview" both land in
     * the views folder; any other ending yields null.
     */
    private File createViewFile(String viewFileName) {
        if (viewFileName.toLowerCase().endsWith("jsp"))
            return new File(Core.getSystemDirectory() + File.separator + "graphics" + File.separator + "lvl5" + File.separator + viewFileName);

        else if (viewFileName.toLowerCase().endsWith("view")) {
            return new File(Core.getSystemDirectory() + File.separator + "views" + File.separator + viewFileName);
        }

        else if (viewFileName.toLowerCase().endsWith("equipment"))
            return new File(Core.getSystemDirectory() + File.separator + "programs" + File.separator + viewFileName);

        else
            return null;
    }

    /**
     * Attached views are reloaded in place before the pool is rebuilt, because
     * populateUnattachedViews excludes files by the attached list. After the rebuild, attached
     * entries no longer share instances with the new available ones.
     */
    public void refreshViews() {
        forceLoadFromDisk(getCurrentlyAttachedViewsAsViewInfoContainerList(), true);
        forceLoadFromDisk(convertToViewInfoContainerList(unattachedViews), false);
        notifyViewInfoHasChanged();
    }

    /**
     * For unattached views the given list is not used; the whole pool is rescanned. For attached
     * ones only files already known to the manager are reloaded and revalidated, so views attached
     * since the last save are left as they are. Invalid files are printed and skipped.
     */
    private void forceLoadFromDisk(List<ViewInfoContainer> viewInfoToLoad, boolean isAttachedView) {
       if (!isAttachedView) {
           unattachedViews.clear();
           populateAllAvailableViews();
           populateUnattachedViews();
       }

       else {
           for (ViewInfoContainer viewInfo: viewInfoToLoad) {
                try {
                    ActionSetFileInfo actionInfo =
                            actionSetFileManager.findFileInfo(viewInfo.getViewInfo().getFile());
                    if (actionInfo != null) {
                        actionSetFileManager.reloadFromFile(actionInfo);
                        viewInfo.initializeFields(actionInfo, actionSetFileManager);
                    }
                } catch (CJInvalidFileException e) {
                    e.printStackTrace();
                }
           }
       }
    }

    /**
     * No-op until setInteraction has supplied a listener.
     */
    private void notifyViewInfoHasChanged() {
        if (interaction != null)
            interaction.viewInfoHasChanged();
    }

    /**
     * Inner editor for one attached view's properties; it is an inner class so that save can mark
     * the outer editor dirty.
     */
    public class ViewPropertiesEditor extends BasicPropertiesEditor {
        private ViewInstanceField viewInstanceField;
        private ViewDisplayNameField viewDisplayNameField;
        private ViewCategoryField viewCategoryField;
        private IsDefaultViewField isDefaultViewField;
        private ViewActionField viewActionField;
        private IsDownloadedField isDownloadedField;

        /**
         * Fields are added in display order and only then initialized, with this editor as their
         * owner; the download field is enabled according to the view's own support check.
         */
        private ViewPropertiesEditor(EditableViewInfo editableViewInfo, boolean isEditable) {
            super(isEditable);

            viewInstanceField = new ViewInstanceField(isEditable, editableViewInfo, ViewFieldEditor.this);
            viewDisplayNameField = new ViewDisplayNameField(isEditable);
            viewCategoryField = new ViewCategoryField(isEditable, editableViewInfo.getViewInfo(), ViewFieldEditor.this.actionSetFileManager);
            isDefaultViewField = new IsDefaultViewField(isEditable);
            viewActionField = new ViewActionField();
            isDownloadedField = new IsDownloadedField(isEditable, editableViewInfo.supportsMarkingForDownload());

            add(viewInstanceField);
            add(viewDisplayNameField);
            add(viewCategoryField);
            add(isDefaultViewField);
            add(viewActionField);
            add(isDownloadedField);
            initializeFields(editableViewInfo);
        }

        /**
         * All values come from the ViewInfo except the download mark, which is held on the
         * EditableViewInfo wrapper.
         */
        private void initializeFields(EditableViewInfo editableViewInfo) {
            ViewInfo viewInfo = editableViewInfo.getViewInfo();
            viewInstanceField.initialize(viewInfo.getInstance(), this);
            viewDisplayNameField.initialize(viewInfo.getDisplayName(), this);
            viewCategoryField.initializeFromInternalValue(viewInfo.getCategory(), this);
            isDefaultViewField.initialize(viewInfo.isDefault(), this);
            viewActionField.initialize(viewInfo.getAction(), this);
            isDownloadedField.initialize(editableViewInfo.isMarkedForDownload(), this);
        }

        public ViewInstanceField getViewInstanceField() {
            return viewInstanceField;
        }

        public ViewDisplayNameField getViewDisplayNameField() {
            return viewDisplayNameField;
        }

        public ViewCategoryField getViewCategoryField() {
            return viewCategoryField;
        }

        public IsDefaultViewField getDefaultViewField() {
            return isDefaultViewField;
        }

        public ViewActionField getViewActionField() {
            return viewActionField;
        }

        public IsDownloadedField getIsDownloadedField() {
            return isDownloadedField;
        }

        /**
         * Returns true when nothing changed, which ends the edit loop, and false when the instance
         * is not unique, which keeps it running. Values are written straight into the shared
         * ViewInfo, and the category only when a choice is selected.
         */
        public boolean save(EditableViewInfo saveToViewInfo, List<EditableViewInfo> allAttachedViews) {
            if (!hasMadeChanges())
                return true;

            EditorFieldError error = viewInstanceField.validateUniqueness();
            if (error != null)
                return false;

            saveToViewInfo.setInstance(viewInstanceField.getValue());
            saveToViewInfo.setDisplayName(viewDisplayNameField.getValue());
            saveToViewInfo.setDefault(isDefaultViewField.getValue());
            saveToViewInfo.setAction(viewActionField.getValue());

            ViewCategoryField.CategoryChoice choice =
                    viewCategoryField.getCurrentChoice();
            if (choice != null)
                saveToViewInfo.setCategory(choice.getValue());
            saveToViewInfo.setMarkedForDownload(isDownloadedField.getValue());

            ViewFieldEditor.this.hasMadeChanges = true;
            saveToViewInfo.hasMadeChangesToViewProperties = true;

            // if making this view default, unset all other default views.
            if (isDefaultViewField.getValue() && isDefaultViewField.hasMadeChanges()) {
                for (EditableViewInfo otherAttachedView: allAttachedViews) {
                    if (!otherAttachedView.equals(saveToViewInfo))
                        otherAttachedView.setDefault(false);
                }
            }

            return true;
        }
    }

    /**
     * editViewProperties returns false when the user cancels; refreshUi is called once editing
     * ends.
     */
    public static interface EditViewPropertiesInteraction {
        boolean editViewProperties(ViewPropertiesEditor editor);
        void refreshUi();
    }

    /**
     * Re-shows the same editor, keeping the entered values, until the user cancels, the outer
     * editor is disabled, or save succeeds. refreshUi runs afterwards even on cancel, but not for
     * a null view.
     */
    public void editViewProperties(EditableViewInfo viewInfoToEdit, EditViewPropertiesInteraction interaction) {
        if (viewInfoToEdit == null)
            return;

        ViewPropertiesEditor editor = new ViewPropertiesEditor(viewInfoToEdit, isEnabled());
        boolean keepEditing = true;
        while (keepEditing) {
            if (!interaction.editViewProperties(editor)) {
                keepEditing = false;
            }

            else {
                if (!isEnabled())
                    keepEditing = false;
                else {
                    keepEditing = !editor.save(viewInfoToEdit, currentlyAttachedViews);
                }
            }
        }

        interaction.refreshUi();
    }

    /**
     * Name lookup over the whole pool, including attached views.
     */
    public ValidatedViewInfo getAvailableView(String soughtName) {
        return (ValidatedViewInfo) getView(soughtName, convertToViewInfoContainerList(allAvailableViews));
    }

    public EditableViewInfo getAttachedView(String soughtName) {
        return (EditableViewInfo) getView(soughtName, getCurrentlyAttachedViewsAsViewInfoContainerList());
    }

    /**
     * Case-sensitive match on the full file name or the name without extension, so "foo" finds
     * "foo.view". The first match in list order wins, which matters when both "foo.view" and
     * "foo.jsp" are present.
     */
    private static ViewInfoContainer getView(String soughtName, List<ViewInfoContainer> sourceViewInfoList) {
        for (ViewInfoContainer viewInfo: sourceViewInfoList) {
            String name = viewInfo.getViewInfo().getFile().getName();
            if (name.equals(soughtName))
                return viewInfo;
            String baseName = getFileNameMinusExtension(name);
            if (baseName.equals(soughtName))
                return viewInfo;
        }
        return null;
    }

    /**
     * Matches by ViewInfo.equals and returns null when the view is not attached.
     */
    public EditableViewInfo getAttachedView(final ViewInfo viewInfo) {
        return ListUtil.find(currentlyAttachedViews,
                new ListUtil.Criteria<EditableViewInfo>() {
                    public boolean matches(EditableViewInfo editableViewInfo) {
                        return editableViewInfo.getViewInfo().equals(viewInfo);
                    }
                });
    }

    /**
     * Delegates with synchronization enabled, so the user may be asked about other equipment.
     */
    public EditorFieldError save(CoreNode saveToNode) {
        return saveInternal(true);
    }

    /**
     * The prompt runs before the manager is touched, while the original snapshot and current
     * settings can still be compared. An invalid file is logged under code 3049 and returned as a
     * warning, and the editor stays dirty. When synchronization runs, its result replaces any
     * attach error in the returned value.
     */
    private EditorFieldError saveInternal(boolean attemptToSynchronize) {
        if (!hasMadeChanges)
            return null;

        List<EquipmentViewInfo> equipmentToSynchronize = null;
        if (attemptToSynchronize && hasMadeChanges) {
            equipmentToSynchronize = promptToSynchronizeWithOtherEquipmentNodes();
        }

        addAttachedViewsForSave();
        removeDetachedViewsForSave();

        try {
            actionSetFileManager.save();
            hasMadeChanges = false;
        } catch (CJInvalidFileException e) {
            coreNode.getSession().logError(3049, e.getMessage());
            return new BasicEditorFieldError("Error while saving: " + e.getMessage(), ErrorLevel.Warning);
        } catch (Exception e) {
            e.printStackTrace();
            return new BasicEditorFieldError("Failed to save. Internal error");
        }

        if (equipmentToSynchronize != null)
            error = synchronizeViewsWithOtherEquipmentNodes(equipmentToSynchronize);
        return error;
    }

    /**
     * Stops after the first error, although the view that produced it is still saved. Views the
     * manager does not yet know are added and flagged so their properties get written, while known
     * ones only get their download flag. Observers hear only when error presence flips, clean to
     * failing or the reverse.
     */
    private EditorFieldError addAttachedViewsForSave() {
        boolean hadError = error != null;

        error = null;
        Iterator<EditableViewInfo> attachedIterator = currentlyAttachedViews.iterator();
        while (attachedIterator.hasNext() && (error == null)) {
            EditableViewInfo viewInfo = attachedIterator.next();
            ActionSetFileInfo setFileInfo =
                    actionSetFileManager.findFileInfo(viewInfo.getViewInfo().getFile());
            if (setFileInfo == null) {
                error = doInternalAttachForSave(viewInfo);
                viewInfo.hasMadeChangesToViewProperties = true;
            }
               else {
                   setFileInfo.setDownloadable(viewInfo.isMarkedForDownload);
               }
            viewInfo.save();
        }

        boolean hasError = error != null;
        if (hasError != hadError) {
            this.mostSevereError = hasError ? error.getErrorLevel() : null;
            notifyObserversOfErrorStatusChange();
        }
        return error; // only return first error
    }

    /**
     * A severe version mismatch removes the file again and returns an error, while a minor one
     * keeps it and returns a warning before validation. A missing category is added from the first
     * action and validated again. Invalid files yield null.
     */
    private EditorFieldError doInternalAttachForSave(EditableViewInfo viewInfo) {
        File viewFile = viewInfo.getViewInfo().getFile();
        ActionSetFileInfo fileInfo = null;
        boolean fileAdded = false;
        try {
            fileInfo = actionSetFileManager.add(viewFile);
            fileInfo.setDownloadable(viewInfo.isMarkedForDownload);
            fileAdded = true;
            if (fileInfo.hasVersionMismatch()) {
                if (fileInfo.showVersionMismatchError()) {
                    actionSetFileManager.remove(viewFile);
                    String message = "This file contains major features that are not supported in this release. These features keep the page from rendering correctly. Please contact the document author.";
                    return new BasicEditorFieldError(message);
                } else {
                    String message = "This file contains some features that are not supported in this release. These features will be ignored when the page is rendered. Please contact the document author";
                    return new BasicEditorFieldError(message, ErrorLevel.Warning);
                }
            }
            try {
                if (fileAdded)
                    actionSetFileManager.validate();
            } catch (CJMissingCategoryException e) {
                // add the missing category, then validate again
                actionSetFileManager.addMissingActionCategory(fileInfo.getActionInfo().get(0));
                actionSetFileManager.validate();
                fileAdded = true;
            }
        } catch (CJInvalidFileException e) {
            // invalid files are ignored here
        } catch (Exception e) {
            fileAdded = true;
            e.getMessage();
            return new BasicEditorFieldError("Internal Error. Failed to attach view '" + viewInfo.getViewInfo().getFile() + "'");
        }
        return null;
    }

    /**
     * Removes from the manager every unattached view it still lists; unattached views it never
     * knew are left alone.
     */
    private void removeDetachedViewsForSave() {
        Iterator<ValidatedViewInfo> unattachedIterator = unattachedViews.iterator();
        while(unattachedIterator.hasNext()) {
            ValidatedViewInfo viewInfo = unattachedIterator.next();
            if (actionSetFileManager.findFileInfo(viewInfo.getViewInfo().getFile()) != null)
                actionSetFileManager.remove(viewInfo.getViewInfo().getFile());
        }
    }

    /**
     * Returns null, meaning no synchronization, when no listener is set, the node is not
     * equipment, or its equipment or definition cannot be found. Otherwise the other users of the
     * definition are gathered, and the user is asked only if one of them differs. The list comes
     * back only on acceptance.
     */
    private List<EquipmentViewInfo> promptToSynchronizeWithOtherEquipmentNodes() {
        if (interaction == null)
            return null;

        if (!(coreNode instanceof CoreEquipmentNode))
            return null;

        CoreEquipmentNode myEquipmentNode;
        String definition;

        try {
            myEquipmentNode = (CoreEquipmentNode) coreNode.findMyEquipment();
            definition = null;
        } catch (CoreNotFoundException e) {
            return null;
        }
        try {
            definition = myEquipmentNode.getDefinitionName();
        } catch (Exception e) {
            return null;
        }

        List<CoreEquipmentNode> usages =
                ControlProgramService.getControlProgramUsageList(coreNode.getSession(), definition);
        usages.remove(coreNode);
        if (usages.size() > 0) {
            List<EquipmentViewInfo> equipmentViewInfoList = new ArrayList<EquipmentViewInfo>();
            boolean areDifferences = generateEquipmentViewInfoList(usages, equipmentViewInfoList);
            if (areDifferences)
                if (interaction.synchronizeWithOtherEquipment(coreNode, definition, equipmentViewInfoList))
                    return equipmentViewInfoList;
        }
        return null;
    }

    /**
     * Each node is compared with both the original snapshot and the current settings; only nodes
     * that are out of sync are collected, and the result is true if any was.
     */
    private boolean generateEquipmentViewInfoList(List<CoreEquipmentNode> nodes,
                                                  List<EquipmentViewInfo> equipmentViewInfoList) {
        boolean areDifferences = false;
        for (CoreEquipmentNode coreEquipmentNode: nodes) {
            EquipmentViewInfo equipmentViewInfo =
                    new EquipmentViewInfo(coreEquipmentNode, originallyAttachedViews, convertToViewInfoList());
            if (!equipmentViewInfo.isCurrentlySynchronizedWithMasterEquipment()) {
                equipmentViewInfoList.add(equipmentViewInfo);
                areDifferences = true;
            }
        }
        return areDifferences;
    }

    /**
     * Copies each ViewInfo with the wrapper's download mark applied, since the ViewInfo does not
     * carry it while editing.
     */
    private List<ViewInfo> convertToViewInfoList() {
        return ListUtil.convert(currentlyAttachedViews,
                new ListUtil.Converter<EditableViewInfo, ViewInfo>() {
                    public ViewInfo convert(EditableViewInfo source) {
                        return source.createViewInfoBasedOnCurrentSettings();
                    }
                });
    }

    /**
     * Unchecked view of the same list, not a copy; it holds because ValidatedViewInfo implements
     * ViewInfoContainer and these lists are only read through it.
     */
    private static List<ViewInfoContainer> convertToViewInfoContainerList(List<ValidatedViewInfo> editableViewInfoList) {
        //noinspection unchecked
        return (List<ViewInfoContainer>)(List<?>)editableViewInfoList;
    }

    private List<ViewInfoContainer> getCurrentlyAttachedViewsAsViewInfoContainerList() {
        //noinspection unchecked
        return (List<ViewInfoContainer>)(List<?>)currentlyAttachedViews;
    }

    /**
     * Only nodes the user chose via shouldSynchronize are written, and the loop stops at the first
     * failure.
     */
    private EditorFieldError synchronizeViewsWithOtherEquipmentNodes(List<EquipmentViewInfo> equipmentToSynchronize) {
        EditorFieldError error = null;
        Iterator<EquipmentViewInfo> iterator = equipmentToSynchronize.iterator();
        while (iterator.hasNext() && (error == null)) {
            EquipmentViewInfo equipmentViewInfo = iterator.next();
            if (equipmentViewInfo.shouldSynchronize())
                error = saveCurrentSettingsToOtherEquipmentNode(equipmentViewInfo.getCoreNode());
        }
        return error;
    }

    /**
     * A database failure becomes an error naming the node's path; otherwise the worker's own save
     * result is returned.
     */
    private EditorFieldError saveCurrentSettingsToOtherEquipmentNode(CoreNode otherNode) {
        SynchronizeInSessionWorker worker = new SynchronizeInSessionWorker();
        try {
            CoreDataSession.workInTempSession(otherNode, worker);
        } catch (CoreDatabaseException e) {
            e.printStackTrace();
            worker.error = new BasicEditorFieldError("Failed to synchronize graphics to '" + otherNode.getPath() + "'");
        }
        return worker.error;
    }

    /**
     * A fresh editor on the other node takes over this editor's lists and is forced dirty so
     * saveInternal proceeds. It passes false, so no new synchronization prompt starts from inside
     * the temporary session.
     */
    private class SynchronizeInSessionWorker implements CoreDataSession.TempSessionWorker {
        EditorFieldError error = null;

        public void doWork(CoreNode node) {
            ViewFieldEditor editor = new ViewFieldEditor(true);
            editor.initialize(node, ViewFieldEditor.this);
            editor.hasMadeChanges = true;
            error = editor.saveInternal(false);
        }
    }

    /**
     * viewInfoHasChanged follows every list change; synchronizeWithOtherEquipment returns true
     * when the user accepts copying.
     */
    public static interface Interaction {
        void viewInfoHasChanged();
        boolean synchronizeWithOtherEquipment(CoreNode coreNode, String definition, List<EquipmentViewInfo> equipmentViewInfos);
    }

    /**
     * Shared by both wrappers so name lookup, sorting and reloading work on either list.
     */
    public interface ViewInfoContainer {
        ViewInfo getViewInfo();
        void initializeFields(ActionSetFileInfo actionInfo, ActionSetFileManager actionSetFileManager);
    }

    public boolean supportsMarkingForDownload() {
        return nodeSupportsMarkingForDownload;
}

    /**
     * True if any attached view's wrapper is marked, whether or not marking is supported.
     */
    public boolean areAttachedViewMarkedForDownloadPresent() {
        for (EditableViewInfo currentlyAttachedView : currentlyAttachedViews) {
            if (currentlyAttachedView.isMarkedForDownload())
                return true;
        }
        return false;
    }

    /**
     * Pairs a ViewInfo with its validation result; only a Fatal result blocks attaching, and
     * warnings still allow it.
     */
    public class ValidatedViewInfo implements ViewInfoContainer {
        private EditorFieldError error;
        private ViewInfo viewInfo;

        public ValidatedViewInfo(ValidatedViewInfo validatedViewInfo) {
            this.viewInfo = new ViewInfo(validatedViewInfo.viewInfo);
            this.error = validatedViewInfo.error;
        }

        /**
         * Validation runs once here and again only through initializeFields after a reload.
         */
        public ValidatedViewInfo(ViewInfo viewInfo,
                                 ActionSetFileInfo actionSetFileInfo,
                                 ActionSetFileManager actionSetFileManager) {
            this.viewInfo = viewInfo;
            this.error = viewInfo.validate(actionSetFileInfo, actionSetFileManager);
        }

        /**
         * Recomputes the error after the manager has reloaded the file.
         */
        public void initializeFields(ActionSetFileInfo actionInfo,
                                     ActionSetFileManager actionSetFileManager) {
            error = viewInfo.validate(actionInfo, actionSetFileManager);
        }

        public ViewInfo getViewInfo() {
            return viewInfo;
        }

        public EditorFieldError getError() {
            return error;
        }

        public boolean hasFatalError() {
            if (error == null)
                return false;

            else
                return error.getErrorLevel() == ErrorLevel.Fatal;
        }

        public String toString() {
            return viewInfo.toString();
        }
    }

    /**
     * Attached-side wrapper: its setters write straight into the shared ViewInfo, while the
     * download mark and the property-change flag are held here.
     */
    public class EditableViewInfo implements ViewInfoContainer {
        private ValidatedViewInfo validatedViewInfo;
        private boolean hasMadeChangesToViewProperties = false;
        private boolean isMarkedForDownload;

        /**
         * Starts with the download state the ViewInfo read from the file.
         */
        private EditableViewInfo(ValidatedViewInfo validatedViewInfo) {
            this.validatedViewInfo = validatedViewInfo;
            this.isMarkedForDownload = validatedViewInfo.getViewInfo().isDownloaded();
        }

        /**
         * Shares the same ValidatedViewInfo as the source; only the download mark and change flag
         * are copied.
         */
        public EditableViewInfo(EditableViewInfo viewInfo) {
            this.validatedViewInfo = viewInfo.validatedViewInfo;
            this.isMarkedForDownload = viewInfo.isMarkedForDownload;
            this.hasMadeChangesToViewProperties = viewInfo.hasMadeChangesToViewProperties;
        }

        public ViewInfo getViewInfo() {
            return validatedViewInfo.getViewInfo();
        }

        public void setInstance(String instance) {
            getViewInfo().instance = instance;
        }

        public void setDisplayName(String displayName) {
            getViewInfo().displayName = displayName;
        }

        public void setDefault(boolean aDefault) {
            getViewInfo().isDefault = aDefault;
        }

        public void setCategory(String category) {
            getViewInfo().category = category;
        }

        public void setAction(String action) {
            getViewInfo().action = action;
        }

        public void initializeFields(ActionSetFileInfo actionInfo,
                                     ActionSetFileManager actionSetFileManager) {
            this.validatedViewInfo.initializeFields(actionInfo, actionSetFileManager);
        }

        public boolean isMarkedForDownload() {
            return isMarkedForDownload;
        }
        /**
         * Marks both this view and the outer editor dirty, so saveInternal does not return early.
         */
        public void setMarkedForDownload(boolean isDownloaded) {
            this.isMarkedForDownload = isDownloaded;
            this.hasMadeChangesToViewProperties = true;
            ViewFieldEditor.this.hasMadeChanges = true;
        }

        private ViewInfo createViewInfoBasedOnCurrentSettings() {
            ViewInfo viewInfo = new ViewInfo(getViewInfo());
            viewInfo.isDownloaded = isMarkedForDownload();
            return viewInfo;
        }

        /**
         * Runs when properties changed or the view has a fatal error, and only if the manager
         * already lists the file. Display name, category and instance go into the ActionInfo, and
         * the default flag is stored as "true" or "false". The download flag is written only when
         * supported.
         */
        private void save() {
            if (!hasMadeChangesToViewProperties && !hasFatalError())
                return;
        
            ViewInfo viewInfo = validatedViewInfo.getViewInfo();
            ActionSetFileInfo actionSetFileInfo =
                    actionSetFileManager.findFileInfo(viewInfo.getFile());
            if (actionSetFileInfo == null)
                return;
            ActionInfo actionInfo = viewInfo.obtainActionInfo(actionSetFileInfo);
            actionInfo.setDisplayName(viewInfo.getDisplayName());
            actionInfo.setActionCategory(viewInfo.getCategory());
            actionInfo.setActionInstance(viewInfo.getInstance());

            String defaultString = Boolean.toString(viewInfo.isDefault());
            actionSetFileManager.changeValue(defaultString, ActionSetFileManager.IS_DEFAULT_VIEW_FOR_ACTION, actionInfo);

            if (supportsMarkingForDownload()) {
                actionSetFileInfo.setDownloadable(isMarkedForDownload);
            }
        }

        public boolean hasFatalError() {
            return validatedViewInfo.hasFatalError();
        }

        /**
         * All four must hold: the node type allows it, the editor is enabled, the product does not
         * use single view assignment, and the view itself allows it.
         */
        public boolean supportsMarkingForDownload() {
            return nodeSupportsMarkingForDownload && isEnabled() && !CJProduct.doesSingleViewAssignment() &&
                   validatedViewInfo.getViewInfo().supportsMarkingForDownload();
        }

        public ValidatedViewInfo getValidatedViewInfo() {
            return validatedViewInfo;
        }

        public String toString() {
            return validatedViewInfo.toString() + " is downloaded: " + isMarkedForDownload;
        }
    }
}
