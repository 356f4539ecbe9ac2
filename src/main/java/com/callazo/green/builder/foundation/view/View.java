package com.callazo.green.builder.foundation.view;

import com.callazo.green.builder.foundation.EntityModificationObserver;
import com.callazo.green.builder.foundation.SystemBaseInfo;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.selection.HandleInfo;
import com.callazo.green.builder.foundation.selection.SelectionObserver;
import com.callazo.green.builder.foundation.undoredo.UndoRedoDirector;
import com.callazo.green.builder.foundation.undoredo.UndoRedoToken;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.languages.LanguageFontRelation;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.Source;
import com.callazo.green.toolscommon.revision.Revision;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Primarily UI-oriented tools that can be placed in the design
 * area and receive user-input and pass that input on to the associated Entity.
 * Views should react to a mouse-click/press and should handle drawing Entity
 * with the proper colors for example so that the user knows if a control is
 * selected or if their associated action has been taken(Entity that's on/locked/etc).
 */
public interface View extends
	EntityModificationObserver,
	Source,
	EquipmentBuilderResourceContainer
{

 	/**
 	 * Default alarm values shared by every implementation through the interface constants.
 	 */
 	String DEFAULT_ALARM_ID = "alarm_id";
	String DEFAULT_ALARM_DESCRIPTION = "Default alarm description.";

	public String getName();
	public void setName(String newName);
	public Dimension getSize();
	public void setSize(Dimension d);
	public File getFile();
	/**
	 * The parameter is called directory, but the getter returns it as the view's file.
	 */
	public void setFile(File directory);
	public String getAuthor();
	public void setAuthor(String newAuthor);
	public String getCreatedBy();
	public void setCreatedBy(String newCreatedBy);
	public String getLastEditedBy();
	public void setLastEditedBy(String newLastEditedBy);
	public String getNotes();
	public void setNotes(String newNotes);
	/**
	 * Overloaded as a getter and a setter under one name.
	 */
	public boolean hideAuthoringHints();
	public void hideAuthoringHints(boolean hide);
	public boolean isShowErrors();
	public void setShowErrors(boolean showErrors);
	public boolean isModified();
	public ViewType viewType();

	/**
	 * The default reports never upgraded, and the default setter below ignores its argument. An
	 * implementation must override both to track upgrade state.
	 */
	public default boolean isUpgradedView() {
		return false;
	}

	public default void setUpgradedViewState(boolean isUpgradedView) {
	}

	public void addRevision(Revision revisionSnapshot);
	public List<Revision> getRevisionHistory();
	public void setRevisionHistory(List<Revision> revisionSnapshots);
	public void clearRevisionHistory();

	/**
	 * paint draws the editing view, while paintPreviewImage is what PreviewImageGenerator calls
	 * with a translated graphics.
	 */
	public void paint(Graphics g);
	public void paintPreviewImage(Graphics g);
	public void redrawControls();

	public boolean isPermissionsProtected();
	/**
	 * This method is called to set whether the view will be marked as permissions protected. In case view is not
	 * permissions protected, the marker FOR_ALL will be applied.
	 * @return true if the MARKER_GROUP_PROPERTY could be turned on.
	 */
	public boolean setPermissionsProtected(boolean permissionsProtected);

	public Marker getPermissionsMarker();
	public void setPermissionsMarker(Marker marker);

	/**
	 * PreviewImageGenerator walks this list and casts each element to Entity.
	 */
	public List<Control> getControls();
	public ReorderableList<Control> getReorderableControls();
	public Control findControl(String entityId);
	public List<Control> findControls(List<String> entityIds);
	public int getEntityPosition(Entity entity);
	public void remove(Entity entity);

	public boolean isSelected(Entity entity);
	public void setSelectionObserver(SelectionObserver selectionObserver);
	/**
	 * Raw lists, so callers must cast the elements.
	 */
	public List getSelectedEntities();
	public List getSelectedEntitiesForMoving();
	/**
	 * The flag controls whether locked entities are included. The no-argument form leaves the
	 * choice to the implementation.
	 */
	public List getSelectedEntitiesForMoving(boolean includeLocked);
	public void selectControl(Control control, boolean toggleSelect);
	public void selectControls(List controls, boolean shiftDown);
	public void removeSelection(Control control);
	public void removeSelection(List controlsToRemove);
	public void clearSelection();

	public Control getFocusedControl();
	public void setFocusedControl(Control control);
	/**
	 * The cycle argument controls whether the lookup may wrap around the controls.
	 */
	public Control getFocusedControl(boolean cycle);
	public boolean canEdit(Control control);

	public void recover(UndoRedoToken token);
	public UndoRedoDirector getUndoRedoDirector();
	public boolean isUndoRedoEnabled();
	public void setUndoRedoEnabled(boolean enable);
	/**
	 * Checked before merge. The simpleOnly flag limits which entities are merged.
	 */
	public boolean canPaste(View otherView);
	public List merge(View otherView, boolean simpleOnly);
	public String getLastSavedFileName();
	public void setLastSavedFileName(String lastSaveFileAbsolutePath);
	public boolean isLockedFromUser();
	public void setLockedFromUser(boolean lock);

	public boolean supportsLayering();

	public List<Control> getIntersectingControls(Rectangle rect);

	/**
	 * PreviewImageGenerator fills the preview background with this color, so it should not be
	 * null.
	 */
	public Color getBackgroundColor();
	public void setBackgroundColor(Color color);

	/**
	 * Holds a dimension resource key, not a size, and may be null.
	 */
	public Integer getPredefinedScreenSize();
	public void setPredefinedScreenSize(Integer dimensionResourceKey);

	/**
	 * Was the current view lading fully signed during validation
	 * @return true if the view is fully signed
	 */
	public boolean isCleanlySignedView();

	/**
	 * Mark the view as dirty - not fully signed.
	 */
	public void makeDirtyView();

	public VersionHelper getVersion();
	public LanguageInfo getLanguageInfo();

	//things needed on open
	public void setNamedView(boolean isNamed);
	/**
	 * An integer error code that getViewErrorFlag returns.
	 */
	public void setViewErrorFlag(int errorCode);
	public void setModified(boolean isModifed);
	public void setSystemDirectory(File systemDirectory);
	public void setLanguageFontRelation(LanguageFontRelation languageFontRelation);

	//things needed on dialog close
	public void focusedEntityChanged();

	public void setSystemBaseInfo(SystemBaseInfo systemBaseInfo);
	public Control getControlForSelection(Point p, boolean shiftButtonDown);
	public Control getContainerForDropTarget(Point p);
	public Class getUnitControlForThisViewType();
	public Rectangle getSelectedEntitiesBoundingRectangle();
	public Dimension getPageSize();
	public Dimension getWorkspaceSize();
	public Point getOriginOffset();
	public Point getInitialFocalPoint();
	public int getEntityCount();
	public boolean isNamedView();
	public int getViewErrorFlag();
	public File getSystemDirectory();
	public LanguageFontRelation getLanguageFontRelation();
	public Style getViewsDefaultStyle();
	public SystemBaseInfo getSystemBaseInfo();
	public boolean selectedEntitiesLocked();
	public HandleInfo getHandleInfoAt(Point p);
	public BufferedImage getImage();
	public String getTitleResourceKey();
	public String getToolTipResourceKey();
	public DragHelper getDragHelper(Control cc);

	/**
	 * The given separator joins the messages.
	 */
	public String getErrorsWarningsText(View controller, String carrageReturn);

	public boolean hasErrors(View v);
	public boolean hasWarnings(View v);
	public List getSnapshotObjects();
	public List getViewPropertiesEffectedSnapshotObjects();
	public List getSelectedObjects();
	public List getCopyableObjects();
	/**
	 * Supplies the file filters and format version used when saving.
	 */
	public ViewInfo getViewInfo();

	/**
	 * Converts a point into this view's coordinate space.
	 */
	public Point makePointRelativeToView(Point p);

	/**
	 * Convenience method to call InputControls and assorted sub-classes to handle the stupid action of trying
	 * to set focus programmatically and losing that focus since we don't use normal JComponents.
	 * First line of every method that calls this method should probably be.
	 * view.focusedEntityChanged();
	 */
	public void changeFocusToNextControl();
	public void changeFocusToPreviousControl();

	/**
	 * This relates to transaction tools ability to commit changes to views that it failed a signing on.
	 * @param appliedFixesIds
	 */
	public void setAppliedFixesIds(Set<String> appliedFixesIds);
	/**
	 * Ids of the fixes applied during validation.
	 */
	public Set<String> getAppliedFixesIds();
}
