/*
 * Holds the shared state and behaviour of an editable view: its ordered control list, selection,
 * resources, revision history, permissions format and authoring flags. Controls live in a
 * ReorderableList whose last element is treated as topmost, because hit testing scans from the
 * end. Selection calls are forwarded to a SelectionFacility, each passing this view along. An
 * UndoRedoDirector is built once in the constructor from the actuators. redrawControls,
 * getIntersectingControls and getUnitControlForThisViewType are trivial defaults here.
 */
package com.callazo.green.builder.foundation.view;

import com.callazo.green.builder.common.BuilderConstants;
import com.callazo.green.builder.foundation.SystemBaseInfo;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.ControlContainer;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControl;
import com.callazo.green.builder.foundation.entities.traits.TraitDirectorsDirector;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.selection.HandleInfo;
import com.callazo.green.builder.foundation.selection.SelectionFacility;
import com.callazo.green.builder.foundation.selection.SelectionHandleStrategy;
import com.callazo.green.builder.foundation.selection.SelectionObserver;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.undoredo.UndoRedoDirector;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.green.common.foundation.languages.LanguageFontRelation;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceKey;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.green.toolscommon.revision.Revision;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public abstract class AbstractView implements View {

    /**
     * set while the preview image is being painted.
     */
    private boolean isDrawingPreviewImage = false;


    /**
     * <p/>
     * This flag causes error conditions in controls, usually microblock paths, to be shown.
     */
    private boolean isShowErrors = false;

    /**
     * Read and written only through isModified and setModified; nothing in this class changes it
     * when controls are edited.
     */
    private boolean modified = false;

    protected VersionHelper version;
    private Marker marker = null;
    /**
     * Intended values for viewErrorFlag, which is a plain int, so setViewErrorFlag accepts any
     * number without checking it against these four.
     */
    public static final int NO_ERROR_OR_WARNING = 0;
    public static final int ERROR_LIVE = 1;
    public static final int WARNING_LIVE = 2;
    public static final int ERROR_WARNING_STALE = 3;
    public static final Integer DEFAULT_PREDEFINED_SCREEN_SIZE = 0;
    private int viewErrorFlag = NO_ERROR_OR_WARNING; // default


    /** aka location and name    */
    private File thisViewsFile;

    /**the folder of system or folder this view is in   */
    private File systemDirectory;

    /**
     * Newest revision comes first, since addRevision inserts at index 0.
     */
    protected List<Revision> revisionHistory = new ArrayList<Revision>();

    /** <p>the underlying list handles the ordering of controls</p>    */
    protected ReorderableList<Control> controls = new ReorderableList<Control>();

    /**<p>a container for dealing with selected controls, i.e, single and multiple selection</p> */
    protected SelectionFacility        selectionFacility = new SelectionFacility();

    /**resources for the view, keyed by resource key   */
    private HashMap<ResourceKey, byte[]> resourceMap = new HashMap<ResourceKey, byte[]>();

    /**
     * the UI target this view is meant to be shown in.
     */
    private String uiTarget;

    /**
     * Starts true, and only makeDirtyView changes it, setting it to false; nothing in this class
     * sets it back.
     */
    private boolean   isCleanlySignedView = true;
    private boolean   isLockedFromUser = false;
    private boolean   isUndoRedoEnabled = false;
    private boolean   isNamed;
    private boolean   hideAuthoringHints = false;
    private String    lastSavedFileName;
    /**
     * Both author-tracking names default to the literal text "End User" until a setter replaces
     * them.
     */
    private String    createdBy = "End User";
    private String    lastEditedBy = "End User";
    protected Style            defaultStyle = null;
    protected Integer predefinedScreenSize ;
    protected Dimension        size;
    protected LanguageFontRelation languageFontRelation;
    private   Color            backgroundColor = BuilderConstants.VIEW_DEFAULT_BACKGROUND_COLOR;
    protected LanguageInfo languageInfo;
    private String name = null;
    protected TraitDirectorsDirector traitDirectorsDirector;
    protected String   author;
    protected String   notes;
    /**
     * Created once in the constructor through initUndoRedoDirector and never replaced afterwards
     * in this class.
     */
    private UndoRedoDirector undoRedoDirector = null;
    private SystemBaseInfo systemBaseInfo     = null;

    /**
     * Inner, non-static class, so an instance can only be built through an enclosing view, e.g.
     * view.new InvalidReferenceNameException(msg).
     */
    public class InvalidReferenceNameException extends RuntimeException {
        /**Constructs an <code>InvalidReferenceNameException</code> with the
         * specified detail message.
         *
         * @param s   the detail message.
         */
        public  InvalidReferenceNameException ( String s ) {
            super( s );
        }
    }

    /**
     * Non-static like the class above; its message is DuplicateGroupNameMessage with the group
     * name placed into {0}.
     */
    public class DuplicateGroupNameException extends RuntimeException {

        /**Constructs a <code>DuplicateGroupNameException</code> for the
         * given group name.
         *
         * @param groupName   the reference name that has already been used.
         */
        public  DuplicateGroupNameException ( String groupName ) {
            super( MessageFormat.format( DuplicateGroupNameMessage, groupName ) );
        }
    }

    /**
     * Renames the entity only when needed: an existing id is kept if no sibling uses it, otherwise
     * a fresh name is built from the prefix. If the entity is itself among the siblings, its own
     * id counts as taken, so it gets renamed.
     */
    protected void setUniqueReferenceName(   Entity entity,  List siblings,  String referenceNamePrefix ) {

        /** keep the current reference name if unique ( siblings simply lack this name )   */
        if ( null != entity.getId() && false == hasReferenceName( entity.getId(), siblings ) ) {
            return;
        }

        // A null id also reaches this point; e.g. prefix "Button" with 3 siblings yields "Button4"
        // if that name is free.
        String referenceName = getUniqueReferenceName( referenceNamePrefix, siblings );
        entity.setId( referenceName );
    }

    /** gives the entity a reference name unique among the view's controls   */
    protected void setUniqueReferenceName(   Entity entity ) {
        List siblings = controls;
        // Hyphens become underscores, e.g. the name "text-box" gives the prefix "text_box".
        String referenceNamePrefix = entity.getName().replace( '-', '_' );
        setUniqueReferenceName( entity, siblings, referenceNamePrefix );
    }

    /**
     * Counts suffixes upward from siblings.size()+1 and returns the first prefix+suffix that no
     * sibling uses. With prefix "Label" and three siblings, it tries "Label4" first; if that is
     * taken it goes on to "Label5", and so on.
     */
    protected String getUniqueReferenceName(  String referenceNamePrefix, List siblings ) {
        String referenceName = null;
        int siblingsSize = siblings.size()+1;
        int startingSuffix = siblingsSize;

        boolean referenceNameNotUnique = true;
        for ( int suffix = startingSuffix; suffix < Integer.MAX_VALUE && referenceNameNotUnique; ++suffix ) {

            referenceName = referenceNamePrefix + suffix;
            referenceNameNotUnique = hasReferenceName( referenceName,  siblings );
        }
        return referenceName;
    }

    /**
     * Linear scan comparing ids with equals; each element is cast to Entity and must have a
     * non-null id, since getId() is dereferenced.
     */
    protected boolean hasReferenceName( String referenceName,  List entityList ) {

        for ( Object aEntityList : entityList ) {
            Entity entity = (Entity) aEntityList;
            if ( entity.getId().equals( referenceName ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Permissions state lives only in the view info's format version: true selects
     * WithPermissions, false selects WithoutPermissions. The argument is returned unchanged.
     */
    public boolean setPermissionsProtected( boolean isPermissionsProtected ) {

        if ( isPermissionsProtected ) {
            getViewInfo().setFormatVersion( FormatVersion.WithPermissions );
        }
        else {
            getViewInfo().setFormatVersion( FormatVersion.WithoutPermissions );
        }
        return isPermissionsProtected;
    }

    public boolean isPermissionsProtected() {
        // Derived from the current format version rather than from a stored flag.
        return getViewInfo().getFormatVersion().arePermissionsEnabled();
    }

    public boolean isCleanlySignedView() {
        return isCleanlySignedView;
    }

    public void makeDirtyView() {
        isCleanlySignedView = false;
    }

    public VersionHelper getVersion() {
        return version;
    }

    public LanguageInfo getLanguageInfo() {
        return languageInfo;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified( boolean modified ) {
        this.modified = modified;
    }

    public int getViewErrorFlag() {
        return viewErrorFlag;
    }

    public void setViewErrorFlag( int errorFlag ) {
        this.viewErrorFlag = errorFlag;
    }

    public void setLastSavedFileName( String lastSavedFileName ) {
        this.lastSavedFileName = lastSavedFileName;
    }

    public String getLastSavedFileName() {
        return lastSavedFileName;
    }

    public boolean isLockedFromUser() {
        return isLockedFromUser;
    }

    public void setLockedFromUser( boolean lockedFromUser ) {
        isLockedFromUser = lockedFromUser;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy( String createdBy ) {
        this.createdBy = createdBy;
    }

    public String getLastEditedBy() {
        return lastEditedBy;
    }

    public void setLastEditedBy( String lastEditedBy ) {
        this.lastEditedBy = lastEditedBy;
    }

    public LanguageFontRelation getLanguageFontRelation() {
        return languageFontRelation;
    }

    /**
     * The relation is stored first so that the later getLanguageFontRelation() calls read the new
     * font.
     */
    public void setLanguageFontRelation(LanguageFontRelation languageFontRelation) {
        this.languageFontRelation = languageFontRelation;
        /**
         * apply the new font relation ( update both the view's default style and
         * all controls )
         */
        if ( null != defaultStyle ) {
            // The default style is changed in place and then handed to the Style trait director;
            // whatever addTrait returns becomes the new default style, which may be a different
            // instance.
            defaultStyle.setFont( getLanguageFontRelation().getFont() );
            defaultStyle = (Style) traitDirectorsDirector.getTraitDirector(Style.class).addTrait( defaultStyle );
        }

        // Each control's existing style gets the new font; controls without a style are skipped.
        for ( Control control : controls ) {
            Style controlStyle = (Style) control.getTrait(Style.class);
            if ( null != controlStyle ) {
                controlStyle.setFont( getLanguageFontRelation().getFont() );
                // Only flow controls have the changed style set back through setTrait with this
                // view; other controls keep the mutated style object as is.
                if ( control instanceof FlowControl ) {
                    control.setTrait(Style.class,controlStyle,this);
                }
            }
        }
        // redrawControls is empty in this class, so nothing is repainted here unless a subclass
        // overrides it.
        redrawControls();
    }

    public Dimension getSize() {
        return size;
    }

    public void setSize( Dimension size ) {
        this.size = size;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor( Color backgroundColor ) {
        this.backgroundColor = backgroundColor;
    }

    public List<Revision> getRevisionHistory() {
        return revisionHistory;
    }

    public void addRevision(Revision revision ) {
        /** newer revision go to top of list   */
        revisionHistory.add(0,revision);
    }

    /**
     * A null list is ignored and the old history kept; a non-null list is stored as that same
     * object, so later addRevision calls also change the caller's list.
     */
    public void setRevisionHistory( List<Revision> revisions ) {
        if ( null != revisions ) {
            this.revisionHistory = revisions;
        }
    }

    public void clearRevisionHistory() {
        // Replaces the list instead of clearing it, so a list handed in earlier through
        // setRevisionHistory is left untouched.
        this.revisionHistory = new ArrayList<Revision>();
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor( String author ) {
        this.author = author;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes( String notes ) {
        this.notes = notes;
    }

    public Integer getPredefinedScreenSize() {
        return predefinedScreenSize;
    }

    public void setPredefinedScreenSize(Integer predefinedScreenSize ) {
        this.predefinedScreenSize = predefinedScreenSize;
    }

    public String getUITarget() {
        return uiTarget;
    }

    public void setUITarget( String uiTarget ) {
        this.uiTarget = uiTarget;
    }

    /**
     * After removal every remaining control's last-known index is renumbered; e.g. removing B from
     * [A, B, C] moves C's position from 2 to 1.
     */
    public void remove( Entity entity ) {
        controls.remove( entity );
        refreshLastKnownIndexPositions();
    }

    protected void refreshLastKnownIndexPositions() {
        for ( int index = 0; index < controls.size(); ++index ) {
            Entity entity = controls.get( index );
            entity.setLastKnownIndexPosition( index );
        }
    }

    public List<Control> getControls() {
        // Read-only wrapper over the live list: it reflects later changes but throws
        // UnsupportedOperationException on modification; getReorderableControls gives the mutable
        // list.
        return Collections.unmodifiableList(controls);
    }
    public ReorderableList<Control> getReorderableControls() {
        return controls;
    }
    public int getEntityPosition(Entity entity) {
        // Returns -1 when the entity is not one of this view's controls.
        return controls.indexOf( entity );
    }
    public int getEntityCount() {
        return controls.size();
    }


    /**
     * Picks the control under a point. A selection handle at the point wins first. Otherwise
     * controls are scanned from last (topmost) to first; a locked control counts only when
     * allowSelectOfLockedControl is true or canEdit allows it, and hidden controls never count.
     */
    public Control getControlForSelection(Point point, boolean allowSelectOfLockedControl ) {

        Control selectedControl = null;

        SelectionHandleStrategy selectedHandle = selectionFacility.getHandleAt( point );
        if ( null != selectedHandle && null != selectedHandle.getEntity() && selectedHandle.getEntity() instanceof Control ) {
            selectedControl = (Control) selectedHandle.getEntity();
        }

        // The scan stops as soon as selectedControl is non-null.
        for ( int index = controls.size() - 1; index >= 0 && null == selectedControl; --index ) {
            Control control = controls.get( index );
            if ( ( allowSelectOfLockedControl || canEdit(control) ) && control.canBeSelected( point ) && !control.isHidden()) {
                selectedControl = control;
            }
            // A visible container holding the point overrides the choice made in the same step
            // with its own inner pick; if that pick is null, the scan goes on to lower controls.
            // This check ignores locking.
            if ( control instanceof ControlContainer && !control.isHidden() ) {
                ControlContainer controlContainer = (ControlContainer) control;
                if ( controlContainer.isInContainer( point ) ) {
                    selectedControl = controlContainer.getSelectedControl( point );
                }
            }
        }
        return selectedControl;
    }

    public Control findControl( String referenceName ) {

        // Returns the first control whose id equals the name, or null if none matches; every
        // control needs a non-null id here.
        for ( Control control : controls ) {
            if ( control.getId().equals( referenceName ) ) {
                return control;
            }
        }
        return null;
    }

    /**
     * @return a list of existing controls not necessarily a complete list of the controls in reference names ( some controls may fail to be found )
     */
    public List<Control> findControls(List<String> referenceNames ) {

        // Keeps the order of referenceNames; names not found are skipped, and a repeated name adds
        // the same control twice.
        List<Control> foundControls = new ArrayList<Control>();
        for ( String referenceName : referenceNames ) {

            Control foundControl = findControl( referenceName );
            if ( null != foundControl ) {
                foundControls.add( foundControl );
            }
        }
        return foundControls;
    }

    public Class getUnitControlForThisViewType() {
        // Returns null in this class.
        return null;
    }

    public boolean canPaste( View pastedView ) {
        // Requires an exact runtime class match, so a subclass or superclass of this view's class
        // is rejected.
        return getClass() == pastedView.getClass();
    }

    /**
     * Returns the topmost editable ControlContainer whose getBounds() contains the point, or null.
     * Unlike selection, hidden state is not checked here.
     */
    public Control getContainerForDropTarget( Point point ) {
        Control control = null;

        // control is reset to null whenever a candidate fails, which keeps the loop running down
        // to lower controls.
        for ( int index = controls.size() - 1; index >= 0 && null == control; --index ) {
            control = controls.get( index );

            if ( !canEdit(control) || !( control instanceof ControlContainer ) ) {
                control = null;
            }
            else if ( !control.getBounds().contains( point ) ) {
                control = null;
            }
        }
        return control;
    }

    /**
     * The undo/redo director is built and initialised here with this view, before any subclass
     * constructor body has run.
     */
    public AbstractView( ViewLibrarian viewLibrarian, ViewDirector viewDirector, ActuatorsDirector actuatorsDirector, LanguageInfo languageInfo) {
        this.languageInfo = languageInfo;
        initUndoRedoDirector( viewLibrarian, actuatorsDirector, viewDirector );
    }

    public UndoRedoDirector getUndoRedoDirector() {
        return undoRedoDirector;
    }

    private void initUndoRedoDirector( ViewLibrarian viewLibrarian, ActuatorsDirector actuatorsDirector, ViewDirector viewDirector ) {

        // The TokenActuator is looked up by class from the actuators director and cast; the new
        // director then gets init(this, actuatorsDirector).
        this.undoRedoDirector = new UndoRedoDirector( viewLibrarian, viewDirector, (TokenActuator) actuatorsDirector.getActuator( TokenActuator.class ) );
        this.undoRedoDirector.init( this, actuatorsDirector );
    }

    /**
     * Only stores the flag; the director exists whether or not it is set.
     */
    public void setUndoRedoEnabled(boolean enableUndoRedo ) {
        this.isUndoRedoEnabled = enableUndoRedo;
    }

    public boolean isUndoRedoEnabled() {
        return isUndoRedoEnabled;
    }

    public void setSystemBaseInfo( SystemBaseInfo systemBaseInfo ) {
        this.systemBaseInfo = systemBaseInfo;
    }

    public SystemBaseInfo getSystemBaseInfo() {
        return systemBaseInfo;
    }

    public void setSelectionObserver( SelectionObserver selectionObserver ) {
        this.selectionFacility.setSelectionObserver( selectionObserver );
    }
    public void selectControl( Control control, boolean clearCurrentSelection ) {
        selectionFacility.selectControl( this, control, clearCurrentSelection );
    }
    public void selectControls( List controls, boolean clearCurrentSelection ) {
        selectionFacility.selectControls( this, controls, clearCurrentSelection );
    }
    public void setFocusedControl( Control control) {
        selectionFacility.setFocusedControl( this, control );
    }

    public void removeSelection( Control control ) {
        selectionFacility.remove( this, control );
    }
    public void removeSelection( List controls ) {
        selectionFacility.remove( this, controls );
    }
    public void clearSelection() {
        selectionFacility.clear( this );
    }

	public boolean isSelected(Entity entity) {
		return selectionFacility.isSelected(entity);
	}

    public List getSelectedEntities() {
        return selectionFacility.getSelectedControls();
    }

    public Control getFocusedControl() {
        return selectionFacility.getFocusedControl();
    }

    public Control getFocusedControl( boolean getContainer ) {
        return selectionFacility.getFocusedControl( getContainer );
    }

    public List getSelectedEntitiesForMoving() {
        return selectionFacility.getSelectedEntitiesForMoving( false );
    }

    public List getSelectedEntitiesForMoving( boolean containerCentric ) {
        return selectionFacility.getSelectedEntitiesForMoving( containerCentric );
    }

    public boolean supportsLayering() {
        return false;
    }

    /**
     * A control is editable exactly when it is not locked; selection, drop-target search and
     * selectedEntitiesLocked all rely on this.
     */
    public boolean canEdit( Control control ) {
        return ! control.isLocked();
    }

    /**
     * Empty hooks in this class.
     */
    public void entityCreated(Entity entityCreated, View view, Object createdBy ) {
    }
    public void entityRemoved( List removedEntities, Object removedBy, View view ) {
    }
    /**
     * Modifications hinted as JustRepaintControl stop here; all others go to the selection
     * facility. The list form below forwards every call unconditionally.
     */
    public void entityModified(Entity modifiedEntity, View view, Object modifiedBy, EntityModificationHint mod ) {
        if ( mod.isHintedAt( Hint.JustRepaintControl ) ) {
            return;
        }
        selectionFacility.entityModified( modifiedEntity, view, modifiedBy, mod );
    }
    public void entitiesModified(    List entityList, View view, Object movedBy, EntityModificationHint mod ) {
        selectionFacility.entitiesModified( entityList, view, movedBy, mod );
    }

    public HandleInfo getHandleInfoAt( Point point ) {
        return selectionFacility.getHandleInfoAt( point );
    }

    public Rectangle getSelectedEntitiesBoundingRectangle() {
        return getEntitiesBoundingRectangle( getSelectedEntities() );
    }
    /**
     * Passes each entity's bounds to a SmallestRectangle and returns the rectangle it has
     * accumulated; every element must be an Entity.
     */
    public Rectangle getEntitiesBoundingRectangle( List entities ) {

        SmallestRectangle boundingRectangle = new SmallestRectangle();
        for ( Object entity : entities ) {
            boundingRectangle.sizeToAccomodate( ( (Entity) entity ).getBounds() );
        }
        return boundingRectangle.getRectangle();
    }
    public void setFile(File thisViewsFile) {
        this.thisViewsFile = thisViewsFile;
    }

    public File getFile() {
        return thisViewsFile;
    }

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public void setNamedView( boolean isNamed ) {
        this.isNamed = isNamed;
    }

    public boolean isNamedView() {
        return isNamed;
    }

    public boolean hasErrors( View elementEntity ) {
        // Null or empty text from getErrorsWarningsText counts as no errors; the warning check
        // below differs only in the entry kind.
        String errors = getErrorsWarningsText( elementEntity, CJVSerializer.ERROR_ENTRY );
        return errors != null && errors.length() > 0;
    }
    public boolean hasWarnings( View elementEntity ) {
        String warnings = getErrorsWarningsText( elementEntity, CJVSerializer.WARNING_ENTRY );
        return warnings != null && warnings.length() > 0;
    }

    /**
     * MessageFormat pattern in which {0} is replaced by the duplicate group name.
     */
    private static String DuplicateGroupNameMessage = "GraphicView.addGroup( Group group, String referenceName ): Reference name given {0} has already been used!";

    public File  getSystemDirectory() {
        return systemDirectory;
    }

    public void  setSystemDirectory( File systemDirectory) {
        this.systemDirectory = systemDirectory;
    }

    public void focusedEntityChanged() {
        selectionFacility.focusedControlChanged( this );
    }

    /**
     * True as soon as one selected entity fails canEdit, which ends the scan; an empty selection
     * gives false. Elements are cast to Control.
     */
    public boolean selectedEntitiesLocked() {
        List selectedEntitiesList = getSelectedEntities();
        boolean controlLocked = false;
        for ( int index = 0; index < selectedEntitiesList.size() && !controlLocked; ++index  ) {
            controlLocked = !canEdit((Control) selectedEntitiesList.get(index));
        }
        return controlLocked;
    }

	public void setPermissionsMarker(Marker marker) {
		this.marker = marker;
	}

	public Marker getPermissionsMarker() {
		return this.marker;
	}

    /**
     * Raises the flag only for the duration of paint(g), so painting code can test
     * isDrawingPreviewImage.
     */
    public void paintPreviewImage( Graphics g ) {
        isDrawingPreviewImage = true;
        paint( g );
        isDrawingPreviewImage = false;
    }

    /**
     * Controls without microblock path support never count as empty; otherwise a null or
     * zero-length path does.
     */
    protected boolean hasEmptyMicroblockExpression( Control control ) {

        if ( !control.supportsMicroblockPath() ) {
            return false;
        }
        String microblockExpression = control.getMicroblockPath();
        return null == microblockExpression || microblockExpression.length() < 1;
    }

    public void hideAuthoringHints( boolean hide_authoring_hints) {
        this.hideAuthoringHints = hide_authoring_hints;
    }
    public boolean hideAuthoringHints() {
        return hideAuthoringHints;
    }

    public void setShowErrors(boolean show) {
        isShowErrors = show;
    }

    public boolean isShowErrors() {
        return isShowErrors;
    }

    public boolean isDrawingPreviewImage() {
        return isDrawingPreviewImage;
    }

    public void setDrawingPreviewImage(boolean drawingPreviewImage) {
        isDrawingPreviewImage = drawingPreviewImage;
    }

    public void redrawControls() {
    }

    public List getControlsOfType( Class controlType ) {

        // isInstance also matches subclasses; the result is a new list that keeps the control
        // order.
        ArrayList controlsOfType = new ArrayList();
        for ( Object control : controls ) {
            if ( controlType.isInstance( control ) ) {
                controlsOfType.add( control );
            }
        }
        return controlsOfType;
    }

    public List<Control> getIntersectingControls( Rectangle selectionRectangle ) {
        // Always a new empty list in this class.
        return new ArrayList<Control>();   
    }

    /**
     * Replaces rather than merges: the map is cleared first, so a null argument leaves the view
     * with no resources.
     */
    public void addResources(HashMap<ResourceKey, byte[]> additions ) {
        resourceMap.clear();
        if ( null != additions ) {
            resourceMap.putAll(additions);
        }
    }

    public void addResource( ResourceKey resourceKey, byte[] resource ) {
        // An existing entry for the same key is overwritten; the array is stored as given.
        resourceMap.put(resourceKey, resource);
    }

    public void removeResource( ResourceKey resourceKey ) {
        resourceMap.remove( resourceKey );
    }

    public byte[] findResource( ResourceKey resourceKey ) {
        return resourceMap.get(resourceKey);
    }

    /**
     * Key order follows HashMap iteration and is not fixed.
     */
    public ResourceKey[] getResourceKeys() {
        Set<ResourceKey> keys = resourceMap.keySet();
        ResourceKey[] keysArray = new ResourceKey[keys.size()];
        return keys.toArray( keysArray );
    }

    /**
     * Subtracts the origin offset; e.g. (120, 80) with offset (20, 30) gives (100, 50). The
     * compound assignments also change the caller's point in place, so it holds the same result.
     */
    public Point makePointRelativeToView( Point point ) {
        return new Point( point.x -= getOriginOffset().x, point.y -= getOriginOffset().y );
    }

    /**
     * Moves focus forward with wrap-around: with three controls, focus at index 2 moves to index
     * 0. If the focused control is not in the list, nextControl stays null, and that null is
     * passed to selection and focus.
     */
    public void changeFocusToNextControl() {
        Control focusedControl = getFocusedControl();
        if ( null != focusedControl ) {
            Control nextControl = null;
            int indexOfNextControl = controls.indexOf( focusedControl );
            if ( 0 <= indexOfNextControl && indexOfNextControl < controls.size()-1) {
                nextControl = controls.get( indexOfNextControl + 1 );
            }
            if ( indexOfNextControl == controls.size()-1  ) {
                nextControl = controls.get( 0 );
            }
            selectControl( nextControl, true );
            setFocusedControl( nextControl );
        }
    }

    /**
     * Mirror of the forward move: index 0 wraps to the last control, and a focused control that is
     * not in the list gives null.
     */
    public void changeFocusToPreviousControl() {
        Control focusedControl = getFocusedControl();
        if ( null != focusedControl ) {
            Control previousControl = null;
            int indexOfPreviousControl = controls.indexOf( focusedControl );
            if ( 0 < indexOfPreviousControl && indexOfPreviousControl < controls.size()) {
                previousControl = controls.get( indexOfPreviousControl - 1 );
            }
            if ( 0 == indexOfPreviousControl  ) {
                previousControl = controls.get( controls.size()-1 );
            }
            selectControl( previousControl, true );
            setFocusedControl( previousControl );
        }
    }

    /**
     * Starts as the immutable empty set; the setter stores the given set itself.
     */
    private Set<String> fixes = Collections.emptySet();
    public void setAppliedFixesIds(Set<String> fixes) {
        this.fixes = fixes;
    }

    public Set<String> getAppliedFixesIds() { return fixes; }
}
