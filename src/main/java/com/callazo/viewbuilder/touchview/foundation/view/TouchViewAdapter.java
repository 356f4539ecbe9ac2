/*
 * Wraps a TouchView model and exposes it through the builder's generic View contract so editor
 * tools can drive touch-screen layouts. Most accessors forward to the wrapped model, selection
 * calls go to a shared SelectionFacility, and painting shifts every coordinate by a fixed border
 * and the model's authoring-area origin. The adapter registers itself on the model in init and
 * passes screen, image-resource and UI-update events on to its own listeners, handing them this
 * adapter rather than the model. Switching screens or containers stores the current selection on
 * the outgoing container and restores the incoming one's, while recover rebuilds screens, alarms,
 * conditionals and language values from an undo/redo token's before-view. init must run before any
 * other call, because every collaborator field is set there.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import com.callazo.green.builder.common.ScreenChangeObservable;
import com.callazo.green.builder.common.UpdateUIListener;
import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.common.ViewScreensChangeListener;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.SystemBaseInfo;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlFactory;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.selection.HandleInfo;
import com.callazo.green.builder.foundation.selection.SelectionFacility;
import com.callazo.green.builder.foundation.selection.SelectionHandleStrategy;
import com.callazo.green.builder.foundation.selection.SelectionObserver;
import com.callazo.green.builder.foundation.undoredo.UndoRedoDirector;
import com.callazo.green.builder.foundation.undoredo.UndoRedoToken;
import com.callazo.green.builder.foundation.view.BoundedView;
import com.callazo.green.builder.foundation.view.DragHelper;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewInfo;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.foundation.view.specialized.InitForAuthoring;
import com.callazo.green.builderutils.foundation.serialize.SourceType;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.green.common.foundation.languages.LanguageFontRelation;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceKey;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.green.toolscommon.revision.Revision;
import com.callazo.viewbuilder.touchview.foundation.TouchViewSnapshot;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.Conditional;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalKey;
import com.callazo.viewbuilder.touchview.foundation.view.control.AggregateControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HeaderControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HorizontalAlignment;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.StyleUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.VerticalAlignment;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.ControlCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableScreen;
import com.callazo.viewbuilder.touchview.foundation.view.drag.NewControlTouchViewDragHelper;
import com.callazo.viewbuilder.touchview.foundation.view.drag.StandardTouchViewDragHelper;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValue;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.ScreenCopier;
import com.callazo.viewbuilder.touchview.foundation.view.screen.StandbyScreen;
import com.callazo.viewbuilder.touchview.foundation.view.style.FontSizeType;
import com.callazo.viewbuilder.touchview.foundation.view.style.StyleKey;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Adapter that bridges the builder's View interface and the TouchView model used by the TouchView builder.
 *
 * Path specific subclasses:
 * SystemTouchViewAdapter <----- Touchview adapter constructed with BACnet paths.
 * EquipmentTouchViewAdapter <------ Touchview adapter constructed with GQL paths.
 *
 * @see com.callazo.green.builder.foundation.view.View
 */

@Component("TouchViewAdapter")
@Scope("prototype")
public abstract class TouchViewAdapter implements View, ScreensChangeListener, ImageLibrarian.ImageResourcesChangeListener, InitForAuthoring,
        BoundedView, ScreenChangeObservable, TouchViewUpdateUIListener {

    /**
     * The wrapped model that nearly every accessor reads or changes; it stays null if only the
     * protected no-argument constructor ran and init was never called.
     */
    protected TouchView touchView;
    private ScreenCopier screenCopier;
    protected ControlCopier controlCopier;
    protected TouchViewControlFactory controlFactory;
    private SelectionFacility selectionFacility;
    private UndoRedoDirector undoRedoDirector;
    private Marker marker;
    private LanguageFontRelation languageFontRelation;
    private Boolean undoRedoEnabled = true;
    private String lastEditedBy = "End User";
    /**
     * Margin of 10 by 10 pixels around the drawing canvas. paint and paintControl translate by it,
     * getWorkspaceSize adds it on both sides, getAuthoringAreaBounds adds it once and
     * makePointRelativeToView subtracts it once, so changing it moves all of these together.
     */
    private Dimension borderDimension = new Dimension(10,10);
    private Boolean isModified = false;
    private boolean isLockedFromUser = false;
    private boolean isNamed = false;
    private File systemDirectory = null;
    /**
     * Starts true; makeDirtyView is the only code here that changes it, and it only ever sets it
     * to false.
     */
    private boolean isCleanlySignedView = true;
    private File viewFile;
    private Color backgroundColor = Color.BLACK;
    private int viewErrorFlag = 0;
    /**
     * True only while paintPreviewImage is running paint, so that paint leaves out selection
     * handles in preview images.
     */
    private boolean isDrawingPreviewImage = false;
    private boolean showErrors = false;
    private SystemBaseInfo systemBaseInfo;
    private boolean isUpgradedView = false;
    /**
     * Kept newest-first, because addRevision inserts at index 0.
     */
    private List<Revision> revisionHistory = new ArrayList<>();
    private List<ViewScreensChangeListener> screenChangeListeners = new ArrayList<>();
    /**
     * A single slot rather than a list: addUpdateUIListener replaces whatever listener was stored
     * before.
     */
    private UpdateUIListener updateUIListener = null;
    private List<TouchViewAdapterImageResourcesChangedListener> imageResourcesChangedListeners = new ArrayList<>();
    /**
     * Holds raw resource bytes by key; addResources replaces the whole content, while addResource
     * and removeResource change one entry at a time.
     */
    private HashMap<ResourceKey, byte[]> resourceMap = new HashMap<>();

    /**
     * Injected constructor that passes every collaborator, including the control factory, straight
     * to init.
     */
    @Autowired
    public TouchViewAdapter(TouchView touchView, ViewInfo viewInfo, SelectionFacility selectionFacility, ViewLibrarian viewLibrarian,
                            ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, ScreenCopier screenCopier, ControlCopier controlCopier,
                            TouchViewControlFactory controlFactory) {
        init(touchView, viewInfo, selectionFacility, viewLibrarian, actuatorsDirector, viewDirector, screenCopier, controlCopier, controlFactory);
    }

    /**
     * Same as the injected constructor but with no control factory, so controlFactory stays null
     * until setControlFactory is called; pasteControls passes that field on to the copier.
     */
    public TouchViewAdapter(TouchView touchView, ViewInfo viewInfo, SelectionFacility selectionFacility, ViewLibrarian viewLibrarian,
                            ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, ScreenCopier screenCopier, ControlCopier controlCopier) {
        init(touchView, viewInfo, selectionFacility, viewLibrarian, actuatorsDirector, viewDirector, screenCopier, controlCopier, null);
    }

    /**
     * Leaves every collaborator null, so a subclass using it must call init itself before the
     * adapter is used.
     */
    protected TouchViewAdapter() {
        //Empty Default Constructor
    }

    /**
     * Stores the collaborators, hooks this adapter onto the model's events, builds the undo/redo
     * director and finally derives the font relation. The font step needs touchView already
     * assigned and the model to report an active language.
     */
    protected void init(TouchView touchView, ViewInfo viewInfo, SelectionFacility selectionFacility, ViewLibrarian viewLibrarian,
                        ActuatorsDirector actuatorsDirector, ViewDirector viewDirector, ScreenCopier screenCopier, ControlCopier controlCopier,
                        TouchViewControlFactory controlFactory) {
        this.touchView = touchView;
        this.screenCopier = screenCopier;
        this.controlCopier = controlCopier;
        this.controlFactory = controlFactory;

        // Registering on the model is what lets screensChanged, updateUI and imageResourcesChanged
        // fire here and be passed on to this adapter's own listeners.
        this.touchView.addScreensChangeListener(this);
        this.touchView.addTouchViewUpdateUIListener(this);
        this.touchView.addImageResourcesChangeListener(this);

        this.selectionFacility = selectionFacility;
        // The director is built with the TokenActuator taken from the actuators director, then
        // given this adapter in init, so undo tokens later come back to recover with
        // TouchViewAdapter views.
        undoRedoDirector = new UndoRedoDirector(viewLibrarian, viewDirector, (TokenActuator)actuatorsDirector.getActuator(TokenActuator.class));
        undoRedoDirector.init(this, actuatorsDirector);
        // Sets languageFontRelation from the model's current active language;
        // activeLanguageChanged repeats this whenever the language switches.
        updateLanguageFontRelation();
    }

    public boolean isUpgradedView() {
        return isUpgradedView;
    }
    public void setUpgradedViewState(boolean isUpgradedView) {
        this.isUpgradedView = isUpgradedView;
    }

    /**
     * Passes the model's screen change on to this adapter's listeners, who receive the adapter
     * rather than the model.
     */
    @Override
    public void screensChanged(TouchView touchView) {
        notifyScreensChangeListeners();
    }

    /**
     * Passes the image librarian's change on to this adapter's image-resource listeners, who
     * receive the adapter.
     */
    @Override
    public void imageResourcesChanged(ImageLibrarian imageLibrarian) {
        notifyImageResourcesChangedListeners();
    }

    public TouchView getTouchView() {
        return this.touchView;
    }
    public Screen activeScreen() {
        return touchView.getActiveScreen();
    }

    public ControlContainer activeControlContainer() {
        return this.touchView.getActiveControlContainer();
    }


    /**
     * Order matters: the outgoing container first stores the facility's current selection, which
     * would already be empty if clear ran first. The outgoing container is then rendered, the
     * screen switched, and the incoming screen's stored selection reselected.
     */
    public void makeActiveScreen(Screen screen) {
        rememberSelectedScreenControls(activeControlContainer());
        selectionFacility.clear(this);
        if (this.activeControlContainer() != null) {
            this.activeControlContainer().renderScreen();
        }
        touchView.setActiveScreen(screen);
        restoreSelectedScreenControls(screen);
    }

    /**
     * Unlike makeActiveScreen this does not clear the facility first;
     * restoreSelectedContainerControls selects with the clear flag set to TRUE, which replaces the
     * old selection anyway when the new container is not null.
     */
    public void makeActiveControlContainer(ControlContainer controlContainer) {
        rememberSelectedScreenControls(activeControlContainer());
        if (this.activeControlContainer() != null) {
            this.activeControlContainer().renderScreen();
        }
        touchView.setActiveControlContainer(controlContainer);
        restoreSelectedContainerControls(controlContainer);
    }

    /**
     * Saves and clears the selection before the model creates an untitled screen; the active
     * screen is not changed here.
     */
    public Screen addScreen() {
        rememberSelectedScreenControls(activeControlContainer());
        selectionFacility.clear(this);
        return touchView.addUntitledScreen();
    }

    /**
     * Same save-and-clear sequence as addScreen, but the model creates a standby screen.
     */
    public StandbyScreen addStandbyScreen() {
        rememberSelectedScreenControls(activeControlContainer());
        selectionFacility.clear(this);
        return touchView.addStandbyScreen();
    }

    /**
     * The copier receives this adapter along with the screen, and the copy it returns is added to
     * the model after the selection has been saved and cleared.
     */
    public void copyScreen(Screen screen) {
        rememberSelectedScreenControls(activeControlContainer());
        selectionFacility.clear(this);
        touchView.addScreen(screenCopier.copy(screen, this));
    }

    /**
     * After removal, whatever screen the model now reports as active has its stored selection
     * reselected.
     */
    public void removeScreen(Screen screen) {
        this.touchView.removeScreen(screen);
        restoreSelectedScreenControls(this.activeScreen());
    }

    /**
     * Screens that are not ControlContainers have no stored selection, so the facility's selection
     * is left as it is.
     */
    private void restoreSelectedScreenControls(Screen screen) {
        if (screen instanceof ControlContainer) {
            restoreSelectedContainerControls((ControlContainer)screen);
        }
    }

    /**
     * A null container does nothing; otherwise its stored selection becomes the whole selection
     * because the clear flag is TRUE.
     */
    private void restoreSelectedContainerControls(ControlContainer controlContainer) {
        if (controlContainer != null) {
            selectionFacility.selectControls(this, controlContainer.selectedControls(), Boolean.TRUE);
        }
    }

    /**
     * Accepts any control container, not just screens; a null container, such as when nothing is
     * active, is skipped.
     */
    private void rememberSelectedScreenControls(ControlContainer screen) {
        if (screen != null) {
            screen.rememberSelectedControls(getSelectedTouchViewControlAdapters());
        }
    }

    public BufferedImage getImage() {
        return VbImage.IMAGE_TOUCHVIEW_VIEW.getImage();
    }

    public SourceType getSourceType() {
        return SourceType.Touchview;
    }

    public Marker getPermissionsMarker() {
        return this.marker;
    }

    public void setPermissionsMarker(Marker marker) {
        this.marker =  marker;
    }

    public boolean isUndoRedoEnabled() {
        return undoRedoEnabled;
    }

    public void setUndoRedoEnabled(boolean undoRedoEnabled) {
        this.undoRedoEnabled = undoRedoEnabled;
    }

    public String getName() {
        return this.touchView.getName();
    }

    public void setName(String name) {
        this.touchView.setName(name);
    }

    /**
     * The model's size object is converted through dimension() into an AWT Dimension.
     */
    public Dimension getSize() {
        return this.touchView.getSize().dimension();
    }

    public void setSize(Dimension size) {
        //TODO Implement TouchView Builder handling
        throw new NotImplementedException("Touchview View Decorator Method Not Yet Implemented.");
    }

    public File getFile() {
        return this.viewFile;
    }

    public void setFile(File viewFile) {
        this.viewFile = viewFile;
    }

    public String getAuthor() {
        return this.touchView.getAuthor();
    }

    public void setAuthor(String author) {
        this.touchView.setAuthor(author);
    }

    public String getCreatedBy() {
        return this.touchView.createdBy();
    }

    public void setCreatedBy(String createdBy) {
        this.touchView.createdBy(createdBy);

    }

    public String getLastEditedBy() {
        return this.lastEditedBy;
    }

    public void setLastEditedBy(String lastEditedBy) {
        this.lastEditedBy = lastEditedBy;
    }

    public String getNotes() {
        return this.touchView.getNotes();
    }

    public void setNotes(String notes) {
        this.touchView.setNotes(notes);
    }

    public boolean isShowErrors() {
        return showErrors;
    }

    public void setShowErrors(boolean showErrors) {
        this.showErrors = showErrors;
    }

    public boolean isModified() {
        return isModified;
    }

    public void setModified(boolean modified) {
        isModified = modified;
    }

    public List<Revision> getRevisionHistory() {
        return revisionHistory;
    }

    /**
     * Inserting at index 0 keeps the newest revision first in getRevisionHistory.
     */
    public void addRevision(Revision revision)  {
        this.revisionHistory.add(0, revision);
    }

    /**
     * Stores the given list itself, so later addRevision and clearRevisionHistory calls change
     * that same list object.
     */
    public void setRevisionHistory(List<Revision> history) {
        this.revisionHistory = history;
    }

    public void clearRevisionHistory() {
        this.revisionHistory.clear();
    }

    /**
     * Sets the preview flag for the duration of paint so that paint skips selection handles, then
     * clears it.
     */
    public void paintPreviewImage(Graphics g) {
        isDrawingPreviewImage = true;
        paint(g);
        isDrawingPreviewImage = false;
    }

    /**
     * Draws the whole authoring canvas. The Graphics must be a Graphics2D, and the border
     * translation is undone at the end so the caller's coordinate system is left as it was.
     */
    public void paint(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        /*
         * translate the x,y coords to draw between the "canvas" area and the borders
         */
        g2d.translate(borderDimension.width, borderDimension.height);

        // When an inner container of an aggregate control is active, that container is painted
        // with its owning adapter; otherwise the active screen is painted directly.
        ControlContainer activeControlContainer = touchView.getActiveControlContainer();
        Point authoringAreaOrigin = touchView.getAuthoringAreaOrigin();
        if (activeControlContainer != null) {
            // Linear search over every control in the view; it returns null when no aggregate
            // control owns the container.
            TouchViewControlAdapter controlContainerParent = findControlContainerParent(activeControlContainer);
            activeControlContainer.paint(controlContainerParent, g2d, this, authoringAreaOrigin, touchView, showErrors);
        } else {
            activeScreen().paint(g2d, this, authoringAreaOrigin, touchView, showErrors);
        }

        // Handles are left out in simulation mode (hideAuthoringHints) and while a preview image
        // is drawn.
        if (!hideAuthoringHints() && !isDrawingPreviewImage) {
            paintSelectionHandles(g2d, authoringAreaOrigin);
        }
        g2d.translate(-borderDimension.width, -borderDimension.height);
    }

    /**
     * Selection handles use container coordinates, so the authoring origin is added for them and
     * removed afterwards.
     */
    private void paintSelectionHandles(Graphics2D g2d, Point authoringAreaOrigin) {
        g2d.translate(authoringAreaOrigin.x, authoringAreaOrigin.y);
        selectionFacility.paintSelectionHandles(g2d, this);
        g2d.translate(-authoringAreaOrigin.x, -authoringAreaOrigin.y);
    }

    /**
     * Repaints one control and everything drawn above it without redrawing the whole canvas: the
     * control's area is filled with the view type's default background, then the overlapping
     * controls are painted in list order and their handles drawn. The entity must be a
     * TouchViewControlAdapter, and an active control container must exist.
     */
    public void paintControl(Graphics g, Entity entity) {
        Control primeControl = (Control)entity;
        Graphics2D g2d = (Graphics2D) g;
        /*
         * translate the x,y coords to draw between the "canvas" area and the borders
         */
        g2d.translate(borderDimension.width, borderDimension.height);
        // A copy, so that shifting it by the authoring origin leaves the control's own bounds
        // untouched. Example: bounds (20,30,100,40) with origin (50,60) give a fill at
        // (70,90,100,40), drawn at (80,100) once the border is added.
        Rectangle primeControlBounds = new Rectangle(primeControl.getBounds());
        primeControlBounds.x += touchView.getAuthoringAreaOrigin().x;
        primeControlBounds.y += touchView.getAuthoringAreaOrigin().y;

        paintAuthoringAreaBackground(g2d, primeControlBounds);
        List<TouchViewControlAdapter> affectedControls = getOverlappingControls(primeControl);
        ControlContainer activeControlContainer = touchView.getActiveControlContainer();
        activeControlContainer.paintControls(affectedControls, touchView.getAuthoringAreaOrigin(), touchView, g2d, this, showErrors);
        List<Entity> affectedEntities = new ArrayList<>(affectedControls);
        g2d.translate(touchView.getAuthoringAreaOrigin().x, touchView.getAuthoringAreaOrigin().y);
        selectionFacility.paintSelectionHandles(g2d, affectedEntities);
        g2d.translate(-(touchView.getAuthoringAreaOrigin().x), -(touchView.getAuthoringAreaOrigin().y));
        g2d.translate(-borderDimension.width, -borderDimension.height);
    }

    private void paintAuthoringAreaBackground(Graphics2D g2d, Rectangle bounds) {
        Color oldColor = g2d.getColor();
        g2d.setColor(touchView.getType().fetchDefaultBackgroundColor());
        g2d.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        g2d.setColor(oldColor);
    }

    /**
     * Collects the control plus every later control in the container's list that intersects it or
     * any control already collected, so overlap carries forward in chains. Example: prime A, B
     * overlapping A, C overlapping only B gives A, B, C; a control before A in the list is never
     * included. If A is not in the list, indexOf gives -1 and the scan starts at 0.
     */
    private List<TouchViewControlAdapter> getOverlappingControls(Control primeControl) {
        List<TouchViewControlAdapter> overlappedControls = new ArrayList<>();
        //We want the primary control first so that we can render the other controls at higher levels.
        //For this to work though, note that we need to reiterate the sorted control list.
        overlappedControls.add((TouchViewControlAdapter)primeControl);
        List<Control> controls = touchView.getActiveControlContainer().getAdaptedControls();
        int indexOfPrimaryControl = controls.indexOf(primeControl);
        boolean overlaps = false;
        for (int index = indexOfPrimaryControl + 1; index < controls.size(); index++) {
            Control control = controls.get(index);
            Rectangle bounds = control.getBounds();
            for (Control overlappedControl : overlappedControls) {
                overlaps = overlaps || overlappedControl.getBounds().intersects(bounds);
            }
            if (overlaps) {
                overlappedControls.add((TouchViewControlAdapter)control);
            }
            // Reset for each candidate so one match does not carry over to the next control.
            overlaps = false;
        }
        return overlappedControls;
    }

    @Override
    public void redrawControls() {
        // Redraws every control the model reports as selectable in the current container.
        redrawControls(touchView.collectSelectableContainerControls());
    }

    /**
     * Aggregate controls first redraw their inner content through their own redraw and then render
     * their preview; other controls only render their preview. Selection handles are updated after
     * every control, not once at the end.
     */
    public void redrawControls(List<Control> controls) {
        for (Control control : controls) {
            TouchViewControlAdapter adapter = (TouchViewControlAdapter)control;
            if (adapter.isAggregateControl()) {
                ((AggregateControl)adapter.getTouchViewControl()).redraw(this);
                adapter.renderPreview(this);
            } else {
                control.renderPreview(this);
            }
            selectionFacility.updateSelectionHandles();
        }
    }
    
    /**
     * Scans all controls in the view, not just the active container, and re-renders every screen
     * link whose target id equals screenId; recoverScreen uses it so links to a restored screen
     * repaint. screenId must not be null because equals is called on it.
     */
    public void redrawLinkControlsForScreenId(String screenId) {
        for (Control control : touchView.collectAllAdaptedControls()) {
            TouchViewControlAdapter adapter = (TouchViewControlAdapter)control;
            TouchViewControl touchViewControl = adapter.getTouchViewControl();
            if (touchViewControl.isScreenLink() && screenId.equals(((ScreenLink)touchViewControl).getLinkedScreenId())) {
                adapter.renderPreview(this);
            }
        }
    }


    /**
     * Protection is not stored as a flag but as the view-info format version; the argument is
     * returned unchanged, and isPermissionsProtected reads it back from that version.
     */
    public boolean setPermissionsProtected(boolean permissionsProtected) {
        if (permissionsProtected) {
            getViewInfo().setFormatVersion(FormatVersion.WithPermissions);
        } else {
            getViewInfo().setFormatVersion(FormatVersion.WithoutPermissions);
        }
        return permissionsProtected;
    }

    public boolean isPermissionsProtected() {
        return getViewInfo().getFormatVersion().arePermissionsEnabled();
    }

    public Boolean addControl(TouchViewControlAdapter control, Point location) {
        return touchView.addControl(control, location);
    }

    public List<Control> getControls() {
        return touchView.collectActiveContainerControls();
    }
    public List<Control> getAllControls() {
        return touchView.collectAllAdaptedControls();
    }
    public List<StyleUser> getAllStyleUsers() {
        return touchView.collectAllStyleUsers();
    }

    /**
     * The model's list is cast to a ReorderableList of Control without checking.
     */
    public ReorderableList<Control> getReorderableControls() {
        return (ReorderableList<Control>)touchView.getReorderableControls();
    }

    public Control findControl(String refname) {
        return touchView.findControl(refname);
    }

    public List<Control> findControls(List<String> referenceNames) {
        //TODO Implement Touchview Builder handling?
        throw new NotImplementedException("Touchview View Decorator Method Not Yet Implemented.");
    }

    public int getEntityPosition(Entity entity) {
        //TODO Implement Touchview Builder handling?
        throw new NotImplementedException("Touchview View Decorator Method Not Yet Implemented.");
    }

    /**
     * Removes from the active container only; the entity must be a TouchViewControlAdapter or the
     * cast fails.
     */
    public void remove(Entity entity) {
        TouchViewControlAdapter control = (TouchViewControlAdapter)entity;
        touchView.getActiveControlContainer().removeControl(control);
    }

    public boolean isSelected(Entity entity) {
        return selectionFacility.isSelected(entity);
    }

    public void setSelectionObserver(SelectionObserver selectionObserver) {
        selectionFacility.setSelectionObserver(selectionObserver);
    }


    public List<Entity> getSelectedEntities() {
        return selectionFacility.getSelectedControls();
    }

    /**
     * A new list, so callers can change it without touching the facility's own list; the elements
     * are not type-checked until they are used.
     */
    public List<TouchViewControlAdapter> getSelectedTouchViewControlAdapters() {
        return new ArrayList(selectionFacility.getSelectedControls());
    }

    /**
     * Passes false, so the facility's list for moving is built without container awareness.
     */
    public List<TouchViewControlAdapter> getSelectedTouchViewControlAdaptersThatCanMove() {
        return new ArrayList(selectionFacility.getSelectedEntitiesForMoving(false));
    }

    public List getSelectedEntitiesForMoving() {
        return selectionFacility.getSelectedEntitiesForMoving(Boolean.FALSE);
    }

    @Override
    public List getSelectedEntitiesForMoving(boolean containerAware) {
        return selectionFacility.getSelectedEntitiesForMoving(containerAware);
    }

    public void selectControl(Control control, boolean clearPreviousSelection) {
        selectionFacility.selectControl(this, control, clearPreviousSelection);
    }

    public void selectControls(List entities, boolean clearPreviousSelection) {
        selectionFacility.selectControls(this, entities, clearPreviousSelection);
    }

    public void removeSelection(Control control) {
        selectionFacility.remove(this, control);
    }

    public void removeSelection(List entities) {
        selectionFacility.remove(this, entities);
    }

    public void clearSelection() {
        selectionFacility.clear(this);
    }

    public void setFocusedControl(Control entity) {
        selectionFacility.setFocusedControl(this, entity);
    }

    /**
     * When nothing is focused but a viewPort or table container is active, the aggregate control
     * that owns that container counts as focused; otherwise the facility's answer, which may be
     * null, is returned.
     */
    public Control getFocusedControl() {
        Control focusedControl = selectionFacility.getFocusedControl();
        if (activeControlContainer() != null && focusedControl == null) {
            if (activeControlContainer().isType(ControlContainerType.viewPort) ||
                    activeControlContainer().isType(ControlContainerType.table)) {
                focusedControl = findControlContainerParent(activeControlContainer());
            }
        }
        return focusedControl;
    }

    /**
     * Passes containerCentric straight to the facility, without the owning-aggregate fallback of
     * the no-argument form.
     */
    public Control getFocusedControl(boolean containerCentric) {
        return selectionFacility.getFocusedControl(containerCentric);
    }

    public void focusedEntityChanged() {
        selectionFacility.focusedControlChanged(this);
    }

    /**
     * The font relation is rebuilt first so that the selection facility and the screen listeners
     * notified next already see the new language's font and locale.
     */
    public void activeLanguageChanged() {
        updateLanguageFontRelation();
        selectionFacility.activeLanguageChanged(this);
        notifyScreensChangeListeners();
    }

    /**
     * Builds a new relation from the active language's font and locale; the model must report a
     * non-null active language.
     */
    private void updateLanguageFontRelation() {
        SupportedLanguage activeLanguage = touchView.getActiveLanguage();
        this.languageFontRelation = new LanguageFontRelation(activeLanguage.getFont(), activeLanguage.getLocale());
    }

    /**
     * Turns this view back into a token's before-state. The selection is cleared, language values
     * and conditionals are taken from the before-view, after-view screens are removed and
     * before-view screens reinserted at their recorded indices, and then alarms, view properties,
     * revision history and the recorded selection are restored. Objects from the before-view are
     * inserted directly.
     */
    public void recover(UndoRedoToken undoRedoToken) {
        TouchViewSnapshot beforeSnapshot = (TouchViewSnapshot) undoRedoToken.getBeforeSnapshot();
        TouchViewAdapter beforeView = (TouchViewAdapter) undoRedoToken.getBeforeView();
        TouchView beforeTouchView = beforeView.getTouchView();
        TouchView afterTouchView = ((TouchViewAdapter) undoRedoToken.getAfterView()).getTouchView();

        // Cleared first so no selection handle still refers to controls on screens that are about
        // to be removed.
        clearSelection();

        touchView.setLanguageValueDirector(beforeTouchView.getLanguageValueDirector());
        recoverConditionals(beforeTouchView);
        recoverScreens(beforeTouchView, afterTouchView, beforeSnapshot);
        // Only when the snapshot recorded an active aggregate control is its inner container
        // reactivated and the recorded screen's stored selection rebuilt.
        if (beforeSnapshot.getPreservedActiveAggregateControlId() != null) {
            recoverAggregateControl(beforeSnapshot);
            recoverActiveScreenSelections(beforeSnapshot);
        }
        recoverAlarms(beforeTouchView, afterTouchView);
        touchView.copyViewProperties(beforeTouchView);
        setRevisionHistory(beforeView.getRevisionHistory());
        restoreSelectedControls(beforeSnapshot.getPreservedSelectedControls());
    }

    /**
     * Rebuilds the stored selection of the recorded active screen from control ids; ids with no
     * matching control are skipped. Only CustomScreen keeps such a list, so other screen types are
     * left alone.
     */
    private void recoverActiveScreenSelections(TouchViewSnapshot beforeSnapshot) {
        Screen previousActiveScreen = touchView.findScreenById(beforeSnapshot.getPreservedActiveScreenId());
        if (previousActiveScreen instanceof CustomScreen) {
            CustomScreen customScreen = (CustomScreen)previousActiveScreen;
            customScreen.selectedControls().clear();
            for (String controlId : beforeSnapshot.getPreservedSelectedScreenControls()) {
                TouchViewControlAdapter control = customScreen.findControl(controlId);
                if (control != null) {
                    customScreen.selectedControls().add(control);
                }
            }
        }
    }

    /**
     * Runs after recoverScreens, since the control with the recorded id has to be back in the
     * model; its absence would make the cast's result null and the next call fail. Table
     * containers also recollect their controls and re-create their buttons.
     */
    private void recoverAggregateControl(TouchViewSnapshot beforeSnapshot) {
        Control control = touchView.findControl(beforeSnapshot.getPreservedActiveAggregateControlId());
        TouchViewControl touchViewControl = ((TouchViewControlAdapter) control).getTouchViewControl();
        if (touchViewControl.isAggregateControl()) {
            ControlContainer container = ((AggregateControl)touchViewControl).fetchScreen();
            touchView.setActiveControlContainer(container);
            if (container.isType(ControlContainerType.table)) {
                ((TableScreen)container).recollectControls();
                ((TableScreen)container).initializeTableButtons(this);
            }
        }
    }

    /**
     * Selects the recorded controls with the clear flag set, so they replace anything still
     * selected.
     */
    private void restoreSelectedControls(List<String> preservedSelectedControls) {
        selectControls(findControlsById(preservedSelectedControls), true);
    }

    /**
     * Looks each name up through findControl and drops names with no match, so the restored
     * selection can be smaller than the recorded one.
     */
    private List<Control> findControlsById(List<String> preservedSelectedControls) {
        List<Control> controlsToSelect = new ArrayList<>();
        for (String controlName : preservedSelectedControls) {
            Control control = findControl(controlName);
            if (control != null) {
                controlsToSelect.add(control);
            }
        }
        return controlsToSelect;
    }

    /**
     * Screens from the after-view are removed before the before-view ones are reinserted, so a
     * screen with the same id is not present twice; the active screen is then looked up by the
     * recorded id.
     */
    private void recoverScreens(TouchView beforeTouchView, TouchView afterTouchView, TouchViewSnapshot beforeSnapshot) {
        removeAfterScreens(afterTouchView);
        restoreBeforeScreens(beforeTouchView, beforeSnapshot);
        this.touchView.setActiveScreen(touchView.findScreenById(beforeSnapshot.getPreservedActiveScreenId()));
    }

    /**
     * Each after-view screen is matched by id in the current view, since the current view holds
     * its own objects.
     */
    private void removeAfterScreens(TouchView afterTouchView) {
        List<Screen> afterScreens = afterTouchView.getScreens();
        for (Screen afterScreen: afterScreens) {
            removeScreenFromCurrentView(afterScreen);
        }
    }

    private void removeScreenFromCurrentView(Screen screen) {
        this.touchView.removeScreen(this.touchView.findScreenById(screen.getId()));
    }

    private void restoreBeforeScreens(TouchView beforeTouchView, TouchViewSnapshot beforeSnapshot) {
        // Copied so that sorting below does not reorder the before-view's own screen list.
        List<Screen> beforeScreens = new ArrayList<>(beforeTouchView.getScreens());
        // Reinserts in ascending order of recorded index, each at its recorded index, so every
        // earlier position is already filled when a screen is inserted at its own index.
        beforeScreens.sort(Comparator.comparing(screen -> beforeSnapshot.recoverIndex(screen.getId())));
        for (Screen beforeScreen : beforeScreens) {
            recoverScreen(beforeScreen, beforeSnapshot.recoverIndex(beforeScreen.getId()));
        }
    }

    /**
     * Inserts the screen at its recorded position, then re-renders its controls, any screen links
     * pointing at it, and the inner controls of its aggregate controls.
     */
    private void recoverScreen(Screen screen, int lastKnownIndexPosition) {
        touchView.addScreen(screen, lastKnownIndexPosition);
        redrawScreenControls(screen);
        redrawLinkControlsForScreenId(screen.getId());
        redrawAggregateControls(screen);
    }

    /**
     * Only CustomScreen holds controls, so other screen types need no re-rendering.
     */
    private void redrawScreenControls(Screen screen) {
        if (screen instanceof CustomScreen) {
            for (Control control : ((CustomScreen)screen).getAdaptedControls()) {
                control.renderPreview(this);
            }
        }
    }

    /**
     * Walks the screen's raw TouchViewControl list; for each aggregate it re-renders the inner
     * controls, and table containers recollect controls and re-create buttons as in
     * recoverAggregateControl.
     */
    private void redrawAggregateControls(Screen screen) {
        if (screen instanceof CustomScreen) {
            for (TouchViewControl control : ((CustomScreen)screen).getControls()){
                if (control.isAggregateControl()) {
                    AggregateControl aggregateControl = (AggregateControl)control;
                    renderPreviewOfAggregateControls(aggregateControl);
                    ControlContainer container = aggregateControl.fetchScreen();
                    if (container.isType(ControlContainerType.table)) {
                        ((TableScreen)container).recollectControls();
                        ((TableScreen)container).initializeTableButtons(this);
                    }
                }
            }
        }
    }

    /**
     * Renders a preview of every adapted control inside the aggregate's container.
     */
    private void renderPreviewOfAggregateControls(AggregateControl aggregateControl) {
        ControlContainer controlContainer = aggregateControl.fetchScreen();
        for (Control control : controlContainer.getAdaptedControls()) {
            control.renderPreview(this);
        }
    }

    /**
     * Alarms whose ids appear in the after-view are removed, then every before-view alarm is
     * appended. Current alarms whose ids are absent from the after-view stay, ahead of the
     * restored ones.
     */
    private void recoverAlarms(TouchView beforeTouchView, TouchView afterTouchView) {
        removeAfterAlarms(afterTouchView);
        restoreBeforeAlarms(beforeTouchView);
    }

    private void removeAfterAlarms(TouchView afterTouchView) {
        for (TouchViewAlarm afterAlarm : afterTouchView.getAlarms()) {
            TouchViewAlarm alarm = findAlarmById(afterAlarm.getAlarmId());
            if (alarm != null ) {
                touchView.removeAlarm(alarm);
            }
        }
    }

    /**
     * Returns the first alarm with a matching id in list order, or null; id must not be null since
     * equals is called on it.
     */
    public TouchViewAlarm findAlarmById(String id) {
        for (TouchViewAlarm alarm : touchView.getAlarms()) {
            if (id.equals(alarm.getAlarmId())) {
                return alarm;
            }
        }
        return null;
    }

    private void restoreBeforeAlarms(TouchView beforeTouchView) {
        for (TouchViewAlarm alarm : beforeTouchView.getAlarms()) {
            touchView.addAlarm(alarm);
        }
    }

    /**
     * Replaces the model's conditional librarian with the before-view's instance.
     */
    private void recoverConditionals(TouchView beforeTouchView) {
        touchView.setConditionalLibrarian(beforeTouchView.getConditionalLibrarian());
    }

    public UndoRedoDirector getUndoRedoDirector() {
        return undoRedoDirector;
    }

    public boolean canPaste(View view) {
        //TODO Implement Touchview Builder handling?
        throw new NotImplementedException("Touchview View Decorator Method Not Yet Implemented.");
    }

    public List merge(View view, boolean selectPastedObjects) {
        //TODO Implement Touchview Builder handling?
        throw new NotImplementedException("Touchview View Decorator Method Not Yet Implemented.");
    }

    public String getLastSavedFileName() {
        //TODO Implement Touchview Builder handling?
        throw new NotImplementedException("Touchview View Decorator Method Not Yet Implemented.");
    }

    public void setLastSavedFileName(String lastSavedFileName) {
        //TODO Implement Touchview Builder handling?
        throw new NotImplementedException("Touchview View Decorator Method Not Yet Implemented.");
    }

    public boolean isLockedFromUser() {
        return isLockedFromUser;
    }

    public void setLockedFromUser(boolean lockedFromUser) {
        this.isLockedFromUser = lockedFromUser;
    }

    public List<Control> getIntersectingControls(Rectangle ref) {
        //TODO Implement Touchview Builder handling?
        throw new NotImplementedException("Touchview View Decorator Method Not Yet Implemented.");
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Integer getPredefinedScreenSize() {
        //TODO Implement Touchview Builder handling?
        throw new NotImplementedException("Touchview View Decorator Method Not Yet Implemented.");
    }

    public void setPredefinedScreenSize(Integer predefinedScreenSize) {
        //TODO Implement Touchview Builder handling?
        throw new NotImplementedException("Touchview View Decorator Method Not Yet Implemented.");
    }

    public boolean isCleanlySignedView() {
        return isCleanlySignedView;
    }

    public void makeDirtyView() {
        this.isCleanlySignedView = false;
    }

    public VersionHelper getVersion() {
        //TODO Implement TouchView Builder handling?
        throw new NotImplementedException("Touchview View Decorator Method Not Yet Implemented.");
    }

    public LanguageInfo getLanguageInfo() {
        //TODO Implement TouchView Builder handling?
        throw new NotImplementedException("Touchview View Decorator Method Not Yet Implemented.");
    }

    public void setNamedView(boolean isNamed) {
        this.isNamed = isNamed;
    }

    public boolean isNamedView() {
        return isNamed;
    }

    public void setViewErrorFlag(int errorFlag) {
        viewErrorFlag = errorFlag;
    }

    public void setSystemDirectory(File systemDirectory) {
        //TODO Implement TouchView Builder Handling
        throw new NotImplementedException("Touchview View Decorator Method Not Yet Implemented.");
    }

    public void setSystemBaseInfo(SystemBaseInfo info) {
        this.systemBaseInfo = info;
    }

    /**
     * A selection handle under the point wins, so its owning control is returned even where
     * another control overlaps; otherwise the topmost selectable control at the point is searched.
     */
    public Control getControlForSelection(Point point, boolean controlLocked) {
        Control control = null;
        SelectionHandleStrategy handle = selectionFacility.getHandleAt(point);
        if (handle != null && handle.getEntity() != null && handle.getEntity() instanceof Control) {
            control = (Control)handle.getEntity();
        }
        if (control == null) {
            control = findSelectedControlAt(point, controlLocked);
        }

        return control;
    }

    /**
     * Scans from the end of the list, where later controls are painted over earlier ones, and
     * stops at the first hit. Locked controls are skipped unless controlLocked is true.
     */
    private Control findSelectedControlAt(Point point, boolean controlLocked) {
        Control foundControl = null;
        List<Control> controls = touchView.collectSelectableContainerControls();
        for (int index = controls.size() - 1; index >= 0 && foundControl == null; --index) {
            Control testControl = controls.get(index);
            if (controlLocked || !testControl.isLocked()) {
                if (testControl.canBeSelected(point)) {
                    foundControl = testControl;
                }
            }
        }
        return foundControl;
    }

    public Control getContainerForDropTarget(Point point) {
        return null;
    }

    public Class getUnitControlForThisViewType() {
        //TODO Implement TouchView Builder handling?
        throw new NotImplementedException("Touchview View Decorator Method Not Yet Implemented.");
    }

    public Rectangle getSelectedEntitiesBoundingRectangle() {
        return getEntitiesBoundingRectangle(getSelectedEntities());
    }

    /**
     * Each element is cast to Entity and its bounds folded into one SmallestRectangle, whose plain
     * rectangle is returned.
     */
    public Rectangle getEntitiesBoundingRectangle(List entities) {
        SmallestRectangle boundingRectangle = new SmallestRectangle();
        for (Object entity : entities) {
            boundingRectangle.sizeToAccomodate(((Entity)entity).getBounds());
        }
        return boundingRectangle.getPureRectangle();
    }

    public Dimension getPageSize() {
        return getSize();
    }

    /**
     * Adds the border on both sides of each axis; example: an 800x480 workspace becomes 820x500.
     */
    public Dimension getWorkspaceSize() {
        Dimension workspaceDimension = touchView.getWorkspaceSize();
        workspaceDimension.width += (2 * borderDimension.width);
        workspaceDimension.height += (2 * borderDimension.height);
        return workspaceDimension;
    }

    /**
     * Returns the field itself, the same object that painting and coordinate conversion read.
     */
    public Dimension getBorderSize() {
        return this.borderDimension;
    }

    /**
     *  Returns Origin of the view (0,0).
     */
    public Point getOriginOffset() {
        return new Point();
    }
    /**
     *  Returns where initial (0%) view focal point should be at.
     */
    public Point getInitialFocalPoint() {
        return new Point();
    }

    /**
     * Counts only the controls of the active container, not every control in the view.
     */
    public int getEntityCount() {
        return getControls().size();
    }

    public int getViewErrorFlag() {
        return viewErrorFlag;
    }

    public File getSystemDirectory() {
        return systemDirectory;
    }

    public Style getViewsDefaultStyle() {
        //TODO Implement TouchView Builder Handling?
        throw new NotImplementedException("Touchview View Decorator Method Not Yet Implemented.");
    }

    public SystemBaseInfo getSystemBaseInfo() {
        return systemBaseInfo;
    }


    /**
     * True as soon as one selected entity is locked; an empty selection gives false.
     */
    public boolean selectedEntitiesLocked() {
        List<Entity> selectedEntities = this.getSelectedEntities();
        for (Entity selectedEntity : selectedEntities) {
            if (selectedEntity.isLocked()) {
                return true;
            }
        }
        return false;
    }

    public HandleInfo getHandleInfoAt(Point userPoint) {
        return selectionFacility.getHandleInfoAt(userPoint);
    }

    public String getToolTipResourceKey() {
        //TODO Implement TouchView Builder handling?
        throw new NotImplementedException("Touchview View Decorator Method Not Yet Implemented.");
    }

    /**
     * A single control gets a new-control drag helper, while a list of selected controls with a
     * mouse location gets the standard helper in the overload below.
     */
    public DragHelper getDragHelper(Control draggedControl) {
            return new NewControlTouchViewDragHelper(this, (TouchViewControlAdapter)draggedControl);
    }

    public DragHelper getDragHelper(List<TouchViewControlAdapter> selectedControls, Point mouseLocation) {
        return new StandardTouchViewDragHelper(this, selectedControls, mouseLocation);
    }

    public String getErrorsWarningsText(View view, String entryType) {
        //TODO Implement TouchView Builder Handling
        throw new NotImplementedException("Touchview View Decorator Method Not Yet Implemented.");
    }

    public boolean hasErrors(View view) {
        //TODO Implement TouchView Builder Handling
        throw new NotImplementedException("Touchview View Decorator Method Not Yet Implemented.");
    }

    public boolean hasWarnings(View view) {
        //TODO Implement TouchView Builder Handling
        throw new NotImplementedException("Touchview View Decorator Method Not Yet Implemented.");
    }

    public boolean moveScreenUp(Screen screen) {
        return this.touchView.moveScreenUp(screen);
    }

    public boolean moveScreenDown(Screen screen) {
        return this.touchView.moveScreenDown(screen);
    }

    /**
     * The list holds exactly one object, the active screen; the view-properties variant returns
     * the same content.
     */
    public List getSnapshotObjects() {
        List<Screen> snapshotObjectOfInterest = new ArrayList<>(1);
        snapshotObjectOfInterest.add(touchView.getActiveScreen());
        return snapshotObjectOfInterest;
    }
    public List getViewPropertiesEffectedSnapshotObjects() {
        return getSnapshotObjects();
    }

    public List getSelectedObjects() {
        return this.selectionFacility.getSelectedControls();
    }

    /**
     * Every selected entity is cast to TouchViewControlAdapter, and those wrapping a HeaderControl
     * are left out of the copyable list.
     */
    public List getCopyableObjects() {
        List<Control> copyableControls = new ArrayList<>();
        List selectedControls = selectionFacility.getSelectedControls();
        for (Iterator itr = selectedControls.iterator(); itr.hasNext(); ) {
            TouchViewControlAdapter touchViewControlAdapter = (TouchViewControlAdapter) itr.next();
            if (!(touchViewControlAdapter.getTouchViewControl() instanceof HeaderControl) ) {
                copyableControls.add(touchViewControlAdapter);
            }
        }
        return copyableControls;
    }

    public ViewInfo getViewInfo() {
        return touchView.viewInfo();
    }

    public void entityCreated(Entity created, View view, Object creator) {
    }

    /**
     * Removed entities are dropped from the selection for the view passed in.
     */
    public void entityRemoved(List removed, Object remover, View view) {
        selectionFacility.remove(view, removed);

    }

    /**
     * A JustRepaintControl hint skips all of this. Otherwise a BoundaryChanged hint tells the
     * active container about the control's new bounds before the selection facility is updated;
     * the entity must be a TouchViewControlAdapter.
     */
    public void entityModified(Entity modified, View view, Object modifier, EntityModificationHint hint) {
        if (!hint.isHintedAt(Hint.JustRepaintControl)) {
            if (hint.areAnyOfTheseHintedAt(Hint.BoundaryChanged)) {
                activeControlContainer().controlBoundaryChanged((TouchViewControlAdapter)modified);
            }
            selectionFacility.entityModified(modified, view, modifier, hint);
        }
    }

    /**
     * Table cells are handled before the selection facility is told; unlike entityModified there
     * is no JustRepaintControl filter here.
     */
    public void entitiesModified(List modified, View view, Object modifier, EntityModificationHint hint) {
        checkTableControlModified(modified);
        selectionFacility.entitiesModified(modified, view, modifier, hint);
    }

    /**
     * For each modified entity, the first table whose inner container holds it is told of the
     * boundary change and marked. Afterwards each marked table is redrawn once, because the set
     * removes duplicates; example: two edited cells of one table lead to a single redraw. Entities
     * outside every table are ignored.
     */
    private void checkTableControlModified(List modified) {
        Set<TouchViewControlAdapter> controlsToRedraw = new HashSet<>();
        List<TouchViewControlAdapter> tables = touchView.collectAllTableControls();
        for (Object entity : modified) {
            for (TouchViewControlAdapter control : tables) {
                TableControl tableControl = (TableControl) control.getTouchViewControl();
                ControlContainer container = tableControl.fetchScreen();
                if (((ReorderableList)container.reorderableControls()).contains(entity)) {
                    container.controlBoundaryChanged((TouchViewControlAdapter)entity);
                    controlsToRedraw.add(control);
                    break;
                }
            }
        }
        for(TouchViewControlAdapter control : controlsToRedraw) {
            ((TableControl)control.getTouchViewControl()).redraw(this);
            control.renderPreview(this);
        }
    }

    /**
     * Clears first, so the map ends up holding exactly the given entries; a null argument leaves
     * it empty.
     */
    public void addResources(HashMap<ResourceKey, byte[]> resourceList) {
        resourceMap.clear();
        if (resourceList != null) {
            resourceMap.putAll(resourceList);
        }
    }

    public void addResource(ResourceKey key, byte[] resource) {
        resourceMap.put(key, resource);
    }

    public void removeResource(ResourceKey key) {
        resourceMap.remove(key);
    }

    public byte[] findResource(ResourceKey key) {
         return resourceMap.get(key);
    }

    /**
     * The array follows the HashMap's key order, which is unspecified.
     */
    public ResourceKey[] getResourceKeys() {
        Set<ResourceKey> keys = resourceMap.keySet();
        ResourceKey[] keysArray = new ResourceKey[keys.size()];
        return keys.toArray(keysArray);
    }

    public String getFactoryPassword() {
        return touchView.getFactoryPassword();
    }
    public void setFactoryPassword(String factoryPassword) {
        touchView.setFactoryPassword(factoryPassword);
    }
    public String getAdminPassword() {
        return touchView.getAdminPassword();
    }
    public void setAdminPassword(String adminPassword) {
        touchView.setAdminPassword(adminPassword);
    }
    public String getUserPassword() {
        return touchView.getUserPassword();
    }
    public void setUserPassword(String userPassword) {
        touchView.setUserPassword(userPassword);
    }

    /**
     * Hiding authoring hints is stored as the model's simulation flag, and paint reads it through
     * the getter below to leave out selection handles.
     */
    public void hideAuthoringHints(boolean supressHints) {
        this.getTouchView().assignInSimulation(supressHints);
    }

    public boolean hideAuthoringHints() {
        return this.getTouchView().inSimulation();
    }

    /**
     * The copier receives this adapter as the source view of the copied controls.
     */
    public void copyControls(List<TouchViewControlAdapter> controls) {
        controlCopier.copy(controls, this);
    }

    /**
     * A table container is pasted into through pasteIntoTable with its TableScreen; any other
     * container uses the plain paste. An active control container must exist or the type check
     * fails.
     */
    public void pasteControls(ModificationObservable modificationObservable) {
        if (activeControlContainer().isType(ControlContainerType.table)) {
            controlCopier.pasteIntoTable(modificationObservable, (TableScreen)activeControlContainer(), this, controlFactory);
        } else {
            controlCopier.paste(modificationObservable, this, controlFactory);
        }
    }

    /**
     * Same choice as the overload above, with the paste placed at the given point.
     */
    public void pasteControls(ModificationObservable modificationObservable, Point point) {
        if (activeControlContainer().isType(ControlContainerType.table)) {
            controlCopier.pasteIntoTable(modificationObservable, (TableScreen)activeControlContainer(), this, point, controlFactory);
        } else {
            controlCopier.paste(modificationObservable, this, point, controlFactory);
        }
    }

    public Boolean addCopiedControl(TouchViewControlAdapter control) {
        return touchView.addCopiedControl(control);
    }

    public TouchViewType getType() {
        return touchView.getType();
    }

    /**
     * The passed factory is not used; only the model's screens are initialized.
     */
    public void initForAuthoring(ControlFactory controlFactory) {
        touchView.initializeScreens();
    }

    public void addScreensChangeListener(ViewScreensChangeListener listener) {
        screenChangeListeners.add(listener);
    }

    public void removeScreensChangeListener(ViewScreensChangeListener listener) {
        screenChangeListeners.remove(listener);
    }

    /**
     * Listeners receive this adapter, not the wrapped model.
     */
    public void notifyScreensChangeListeners() {
        //Allow for screen change listeners that may add or remove listeners
        List<ViewScreensChangeListener> copyScreenChangeListeners = new ArrayList<>(screenChangeListeners);
        for(ViewScreensChangeListener listener : copyScreenChangeListeners) {
            listener.screensChanged(this);
        }
    }


    /**
     * Replaces any listener registered before, since only one is kept.
     */
    public void addUpdateUIListener(UpdateUIListener listener) {
        this.updateUIListener = listener;
    }

    public void removeUpdateUIListener(UpdateUIListener listener) {
        this.updateUIListener = null;
    }

    /**
     * Nothing happens when no listener is registered.
     */
    public void notifyUpdateUIListener() {
        if (updateUIListener != null) {
            updateUIListener.updateUI(this);
        }
    }

    public void addImageResourcesChangedListener(TouchViewAdapterImageResourcesChangedListener listener) {
        imageResourcesChangedListeners.add(listener);
    }

    public void removeImageResourcesChangedListener(TouchViewAdapterImageResourcesChangedListener listener) {
        imageResourcesChangedListeners.remove(listener);
    }

    public void notifyImageResourcesChangedListeners() {
        //Allow for image resources changed listeners that may add or remove listeners
        List<TouchViewAdapterImageResourcesChangedListener> copyImageResourcesChangedListeners = new ArrayList<>(imageResourcesChangedListeners);
        for(TouchViewAdapterImageResourcesChangedListener listener : copyImageResourcesChangedListeners) {
            listener.imageResourcesChanged(this);
        }
    }
    /**
     * Called by the model as a TouchViewUpdateUIListener and forwarded to the single UI listener.
     */
    public void updateUI() {
        notifyUpdateUIListener();
    }

    /**
     * Name and style come from the model's active font; only the size is fixed.
     */
    public Font activeFontForControls() {
        //For now, all controls regardless of which active language should draw at size 12.
        Font activeFont = touchView.activeFont();
        return new Font(activeFont.getName(), activeFont.getStyle(), 12);
    }

    public SupportedLanguage getActiveLanguage() {
        return touchView.getActiveLanguage();
    }

    public void setActiveLanguage(SupportedLanguage language) {
        touchView.setActiveLanguage(language);
    }

    public List<SupportedLanguage> getSupportedLanguages() {
        return touchView.getSupportedLanguages();
    }

    public void updateSupportedLanguages(List<SupportedLanguage> newSupportedLanguages) {
        touchView.updateSupportedLanguages(newSupportedLanguages);
    }

    /**
     * Compares with equals against each supported language and returns a boxed result.
     */
    public Boolean supportsLanguage(SupportedLanguage language) {
        for(SupportedLanguage supportedLanguage : touchView.getSupportedLanguages()) {
            if (supportedLanguage.equals(language)) {
               return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    public LanguageFontRelation getLanguageFontRelation() {
        return this.languageFontRelation;
    }

    public void setLanguageFontRelation(LanguageFontRelation languageFontRelation) {
        this.languageFontRelation = languageFontRelation;
    }

    /**
     * The returned key is what updateLanguageValue and retrieveLanguageValue take later; alarms
     * store such a key for their description.
     */
    public LanguageValueKey addNewValueToAllLanguages(String languageValue) {
        return touchView.addNewValueToAllLanguages(languageValue);
    }

    public void updateLanguageValue(LanguageValueKey languageValueKey, String value) {
        touchView.updateLanguageValue(languageValueKey, value);
    }


    public void updateLanguageValue(SupportedLanguage language, LanguageValueKey languageValueKey, String value) {
        touchView.updateLanguageValue(language, languageValueKey, value);
    }

    public LanguageValue retrieveLanguageValue(LanguageValueKey languageValueKey) {
        return touchView.retrieveLanguageValue(languageValueKey);
    }

    public StyleKey addStyle(FontSizeType fontSizeType, Color fontColor, HorizontalAlignment horizontalAlignment,
                             VerticalAlignment verticalAlignment) {
        return touchView.addStyle(fontSizeType, fontColor, horizontalAlignment, verticalAlignment);
    }

    /**
     * The model converts the point to active-container coordinates, then the border is subtracted;
     * example: if the model gives (60,40), the result is (50,30).
     */
    @Override
    public Point makePointRelativeToView(Point point) {
        Point relativePoint = touchView.makeLocationRelativeToActiveContainer(point);
        relativePoint.x -= borderDimension.width;
        relativePoint.y -= borderDimension.height;
        return relativePoint;
    }

    /**
     * Shifts the model's authoring rectangle by the border; example: (0,0,800,480) becomes
     * (10,10,800,480).
     */
    @Override
    public Rectangle getAuthoringAreaBounds() {
        Rectangle authoringAreaRectangle = touchView.authoringAreaBounds();
        authoringAreaRectangle.x += borderDimension.width;
        authoringAreaRectangle.y += borderDimension.height;
        return authoringAreaRectangle;
    }

    /**
     * The border added by getAuthoringAreaBounds is subtracted again in makePointRelativeToView,
     * so only the model's container conversion changes the location; the size is untouched.
     */
    @Override
    public Rectangle getRelativeAuthoringAreaBounds() {
        Rectangle relativeAuthoringAreaRectangle = getAuthoringAreaBounds();
        relativeAuthoringAreaRectangle.setLocation(makePointRelativeToView(relativeAuthoringAreaRectangle.getLocation()));
        return relativeAuthoringAreaRectangle;
    }

    public void setAdminPasswordReset(boolean passwordReset) {
        touchView.setAdminPasswordReset(passwordReset);
    }

    public boolean getAdminPasswordReset() {
        return touchView.getAdminPasswordReset();
    }

    public void setAllowPasswordManagementOnDevice(boolean allowPasswordManagement) {
        touchView.setAllowPasswordManagementOnDevice(allowPasswordManagement);
    }

    public boolean isAllowPasswordManagementOnDevice() {
        return touchView.isAllowPasswordManagementOnDevice();
    }

    public com.callazo.viewbuilder.touchview.foundation.view.style.Style retrieveControlStyle(StyleKey styleKey) {
        return touchView.retrieveStyle(styleKey);
    }

    public Conditional retrieveConditional(ConditionalKey conditionalKey) {
        return touchView.retrieveConditional(conditionalKey);
    }

    public Collection<Conditional> retrieveAllConditionals() {
        return touchView.fetchAllConditionals();
    }

    /**
     * Clears and refills the model's own list, so the list object itself is kept.
     */
    public void updateAlarms(List<TouchViewAlarm> alarms) {
        touchView.getAlarms().clear();
        touchView.getAlarms().addAll(alarms);
    }

    /**
     * Indexed access: an out-of-range index throws from List.get, and the new id is not made
     * unique as addAlarm does.
     */
    public void updateAlarmId(int alarmIndex, String id) {
        List<TouchViewAlarm> alarms = touchView.getAlarms();
        TouchViewAlarm touchViewAlarm = alarms.get(alarmIndex);
        touchViewAlarm.setAlarmId(id);
    }

    /**
     * The description is not stored on the alarm; it is written as the language value behind the
     * alarm's key.
     */
    public void updateAlarmDescription(int alarmIndex, String description) {
        List<TouchViewAlarm> alarms = touchView.getAlarms();
        TouchViewAlarm touchViewAlarm = alarms.get(alarmIndex);
        updateLanguageValue(touchViewAlarm.getLanguageValueKey(), description);
    }

    public void updateAlarmUseHorn(int alarmIndex, boolean useHorn) {
        List<TouchViewAlarm> alarms = touchView.getAlarms();
        TouchViewAlarm touchViewAlarm = alarms.get(alarmIndex);
        touchViewAlarm.setUseHorn(useHorn);
    }

    /**
     * Uses the fixed prefix, which getUniqueAlarmID extends with a counter suffix if taken.
     */
    public void createNewAlarm() {
        addAlarm("alarm_id");
    }

    /**
     * Creates a default description value in every language and adds the alarm with the horn off.
     */
    public TouchViewAlarm addAlarm(String alarmID) {
        LanguageValueKey languageKey = addNewValueToAllLanguages("Default alarm description.");
        return addAlarm(alarmID, languageKey, false);
    }

    /**
     * The id is made unique against existing alarms before the new alarm is appended to the
     * model's list.
     */
    public TouchViewAlarm addAlarm(String alarmID, LanguageValueKey languageKey, boolean useHorn) {
        TouchViewAlarm alarm = new TouchViewAlarm();
        alarm.setAlarmId(getUniqueAlarmID(alarmID));
        alarm.setLanguageValueKey(languageKey);
        alarm.setUseHorn(useHorn);
        List<TouchViewAlarm> alarms = touchView.getAlarms();
        alarms.add(alarm);
        return alarm;
    }

    /**
     * Appends to the existing alarms, unlike updateAlarms, which replaces them.
     */
    public void setAlarms(List<TouchViewAlarm> alarms) {
        List<TouchViewAlarm> touchViewAlarms = touchView.getAlarms();
        touchViewAlarms.addAll(alarms);
    }

    /**
     * Tries the prefix, then prefix_0, prefix_1 and so on, checking every candidate against every
     * alarm; the counter grows only on a clash. Example: with alarm_id and alarm_id_0 taken, the
     * result is alarm_id_1.
     */
    private String getUniqueAlarmID(String idPrefix) {
        int i = 0;

        String uniqueName = idPrefix;
        boolean nameUnique = false;
        List<TouchViewAlarm> alarms = touchView.getAlarms();
        while(!nameUnique) {
            nameUnique = true;
            for(TouchViewAlarm alarm : alarms) {
                nameUnique = nameUnique && !alarm.getAlarmId().equals(uniqueName);
            }
            if (!nameUnique) {
                uniqueName = idPrefix + "_" + i++;
            }
        }
        return uniqueName;
    }

    /**
     * The int overload of List.remove removes by position, not by value.
     */
    public void removeAlarm(int alarmIndex) {
        List<TouchViewAlarm> alarms = touchView.getAlarms();
        alarms.remove(alarmIndex);
    }

    /**
     * A new list, so adding or removing here does not change the model's list, though the alarm
     * objects are shared.
     */
    public List<TouchViewAlarm> getAlarms() {
        List<TouchViewAlarm> alarms = touchView.getAlarms();
        return new ArrayList<>(alarms);
    }

    /**
     * Returns the first aggregate control whose inner container equals the argument, or null, for
     * instance for an ordinary screen.
     */
    public TouchViewControlAdapter findControlContainerParent(ControlContainer controlContainer) {
        for (Control control : touchView.collectAllAdaptedControls()) {
            TouchViewControlAdapter adapter = (TouchViewControlAdapter) control;
            TouchViewControl touchViewControl = adapter.getTouchViewControl();
            if (touchViewControl.isAggregateControl() && ((AggregateControl)touchViewControl).fetchScreen().equals(controlContainer)) {
               return adapter;
            }
        }
        return null;
    }

    /**
     * Checks screen links across the whole view, not just the active container, comparing ids.
     */
    public Boolean doesControlLinkTo(Screen screen) {
        for (ScreenLink screenLink : touchView.collectAllScreenLinkControls()) {
            if (screen.getId().equals(screenLink.getLinkedScreenId())) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }


    /**
     * Moves to the next control and wraps to the first; with nothing focused indexOf gives -1,
     * which also picks the first. Example with three controls: index 2 goes to 0. An empty list
     * changes nothing.
     */
    public void changeFocusToNextControl() {
        Control nextControl = null;
        Control control = getFocusedControl();

        List<Control> controls = touchView.collectActiveContainerControls();
        int index = controls.indexOf(control);
        if (index >= 0 && index < controls.size() - 1) {
            nextControl = controls.get(index + 1);
        } else if (controls.size() > 0) {
            nextControl = controls.get(0);
        }

        if (nextControl != null) {
            selectControl(nextControl, true);
            setFocusedControl(nextControl);
        }
    }

    /**
     * Moves back one control and wraps from the first to the last; with nothing focused the index
     * is -1 and focus stays as it is. Example with three controls: index 0 goes to 2, index 2 to
     * 1.
     */
    public void changeFocusToPreviousControl() {
        Control previousControl = null;
        Control control = getFocusedControl();

        List<Control> controls = touchView.collectActiveContainerControls();
        int index = controls.indexOf(control);
        if (index > 0 && index < controls.size()) {
            previousControl = controls.get(index - 1);
        }
        if (index == 0) {
            previousControl = controls.get(controls.size() - 1);
        }

        if (previousControl != null) {
            selectControl(previousControl, true);
            setFocusedControl(previousControl);
        }
    }

    public boolean supportsLayering() {
        return false;
    }

    /**
     * Editable exactly when the control is not locked.
     */
    public boolean canEdit(Control control) {
        return !control.isLocked();
    }

    /**
     * Picks the adapter subclass from the model's path type: GQL gives EquipmentTouchViewAdapter
     * and BACnet gives SystemTouchViewAdapter. Any other path type, or a view of another kind,
     * returns the view's own runtime class; view must not be null.
     */
    public static Class getRequiredClass(View view) {
        if (view instanceof TouchViewAdapter) {
            TouchView touchView = ((TouchViewAdapter) view).getTouchView();

            Path.Type pathType = touchView.getPathType();
            if (pathType == Path.Type.GQL) {
                return EquipmentTouchViewAdapter.class;
            }
            if (pathType == Path.Type.BACnet) {
                return SystemTouchViewAdapter.class;
            }
        }
        return view.getClass();
    }

    /**
     * JsonIgnore keeps Jackson from treating the factory as a serialized property.
     */
    @JsonIgnore
    public void setControlFactory(TouchViewControlFactory touchViewControlFactory) {
        this.controlFactory = touchViewControlFactory;
    }

    /**
     * Does the same as initForAuthoring without needing a factory argument.
     */
    public void initializeViewScreens() {
        getTouchView().initializeScreens();
    }

    @Override
    public void setAppliedFixesIds(Set<String> fixIds) {
        // no fixes in touchview
    }

    /**
     * Collections.emptySet returns an immutable set.
     */
    @Override
    public Set<String> getAppliedFixesIds() {
        return Collections.emptySet();
    }

    public boolean getExcludedFromDownload(){
        return this.touchView.getExcludedFromDownload();
    }

    public void setExcludedFromDownload(boolean excludedFromDownload) {
        this.touchView.setExcludedFromDownload(excludedFromDownload);
    }
}
