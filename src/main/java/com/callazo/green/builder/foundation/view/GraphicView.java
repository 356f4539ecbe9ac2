/*
 * Holds a graphic page design: controls placed across an ordered list of layers, plus groups,
 * local variables, trait directors and image resources, with workspace sizing, painting and
 * undo/redo recovery built on top. Every `add` variant first settles a reference name, then goes
 * through `addInternal`, which puts the control both in the view's control list and in one layer.
 * `merge` folds another GraphicView into this one: resources first, then controls, traits, groups,
 * optionally layers, then local variables. `recover` rebuilds controls, groups, traits, resources
 * and layer visibility from an undo/redo token's before and after snapshots. `paint` draws
 * top-level controls, then selection handles, then the page border, with lock, error and
 * conditional icons drawn after all controls.
 */
package com.callazo.green.builder.foundation.view;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ContainerFacility;
import com.callazo.green.builder.foundation.Theme;
import com.callazo.green.builder.foundation.ThemeLibrarian;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.ViewBuilderTheme;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.LocalVariablesActuator;
import com.callazo.green.builder.foundation.entities.ControlContainer;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.Group;
import com.callazo.green.builder.foundation.entities.LocalVariable;
import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ResourceDependentControl;
import com.callazo.green.builder.foundation.entities.controls.VariantControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.DroplistControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.table.TableControl;
import com.callazo.green.builder.foundation.entities.traits.EntityTraitDirector;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.TraitDirector;
import com.callazo.green.builder.foundation.entities.traits.TraitDirectorsDirector;
import com.callazo.green.builder.foundation.entities.traits.Traitable;
import com.callazo.green.builder.foundation.entities.traits.conditional.Conditional;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.entities.traits.style.StyleDefaultsDirector;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.undoredo.UndoRedoToken;
import com.callazo.green.builder.foundation.view.layer.Layer;
import com.callazo.green.builder.foundation.view.merge.LayerMerger;
import com.callazo.green.builder.userinterface.graphical.ColorConstants;
import com.callazo.green.builderutils.foundation.serialize.SourceType;
import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.green.common.foundation.languages.LanguageFontRelation;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class GraphicView extends AbstractView implements Grouping, ResourceDependentView, TraitableView, ThemeableView, LayeredView {
    /**
     * Looked up once in the constructor from the actuators director; used only by `merge` to bring
     * the other view's local variables across.
     */
    private final LocalVariablesActuator localVariablesActuator;
    /**
     * Used to centre the padlock icons on a control's top-left corner: with integer division the
     * icon is drawn at x - 3, y - 5.
     */
    private static int LOCK_ICON_HEIGHT = 10;
    private static int LOCK_ICON_WIDTH = 7;
    /**
     * The error indicator is drawn twice this offset to the left of the control's corner and once
     * above it, so at x - 10, y - 5.
     */
    private static int SHOW_ERROR_INDICATOR_OFFSET = 5;
    /**
     * `init` gives a new view the small resolution as its size, so the first workspace calculation
     * starts from a 1666 x 898 page.
     */
    public final static Dimension SMALL_GRAPHIC_RESOLUTION = new Dimension( 1666, 898 );
    public final static Dimension LARGE_GRAPHIC_RESOLUTION = new Dimension( 1886, 898 );

    /**
     * Passed to the `VersionHelper` built in `init`, together with the minimum version and the CJV
     * 2.0 translation key.
     */
    private static String GRAPHIC_VIEW_CURRENT_VERSION = "2.5.009";
    private static String GRAPHIC_VIEW_MINIMUM_VERSION_REQUIRED = "2.5";

    public final static Class GRAPHIC_VIEW_UNIT_CONTROL = DroplistControl.class;
    public final static String DEFAULT_ACTION_TYPE = "graphics";
    public final static String DEFAULT_ACTION_CATEGORY = "default";
    public final static String DEFAULT_INSTANCE = "Default";
    public final static String DEFAULT_FACET = "view";
    public final static String DEFAULT_UI_TARGET = "lvl5";
    public static final Rectangle DEFAULT_REGION = new Rectangle( 0, 0, 50, 20 );

    /**
     * Passing null as the layer to skip means `isLayerNameUsed` checks every layer.
     */
    private static final Layer NO_IGNORED_LAYER = null;
    /**
     * Resolved once when the class loads, from the theme librarian; `getTheme` falls back to it
     * whenever no theme is set.
     */
    private static Theme DEFAULT_THEME = ThemeLibrarian.getTheme( ViewBuilderTheme.class );
    private static final SerializedViewInfo.ViewType NORMAL_VIEW_TYPE_FOR_THIS_VIEW = SerializedViewInfo.ViewType.GRAPHIC;

    /**
     * The margin added on each side of the page when sizing the workspace. With the default 1666 x
     * 898 page the minimum workspace is 1666 + 2 x 999 = 3664 wide and 898 + 2 x 999 = 2896 high.
     */
    public final static Point WORKSPACE_ORIGIN_OFFSET = new Point( 999, 999 );


    /**
     * The list is never empty after construction: the constructor seeds one layer, and `setLayers`
     * ignores an empty replacement.
     */
    private List<Layer> layers = new ArrayList<>();
    /**
     * Must refer to a layer in `layers` for `setActiveLayer` to accept it; the one-argument `add`
     * methods place new controls here.
     */
    private Layer activeLayer = null;

    /**
     * A single Dimension object that `calculateWorkspaceSize` resizes in place, so a caller
     * holding the object from `getWorkspaceSize` sees later changes.
     */
    private Dimension workspaceSize = new Dimension();

    /**
     * Reference names of these groups are checked by `isExistingGroup`, and `refreshGroups`
     * rebuilds the list from the controls' group chains after an undo or redo.
     */
    private List<Group> groups = new ArrayList<>();

    /**
     * Owns the view's images; `merge` and `recoverResources` combine it with another view's
     * director.
     */
    private ResourceDirector resourceDirector;

    private StyleDefaultsDirector styleDefaultsDirector;

    private List<LocalVariable> localVariables = new ArrayList<>();

    private String actionType = DEFAULT_ACTION_TYPE;
	private String actionCategory = DEFAULT_ACTION_CATEGORY;
    private String instance = DEFAULT_INSTANCE;
    private String facet = DEFAULT_FACET;

    /**
     * Plain flag that only the getter and setter below touch.
     */
    private boolean isAutoGenerateAffected = false;
    
    /**
     * When set, `getViewType` returns this instead of the GRAPHIC type.
     */
    protected SerializedViewInfo.ViewType overriddenViewType = null;
    /**
     * Created at the end of `init` and returned by `getViewInfo`.
     */
    protected GraphicViewInfo graphicViewInfo;
	/**
	 * `init` sets this to the default theme, so `getTheme` only falls back to the default when
	 * `setTheme(null)` has been called.
	 */
	protected Theme theme;

    /**
     * Convenience constructor that does not apply the application's default language a second time
     * in `initializeLocale`.
     */
    public GraphicView( ViewLibrarian viewLibrarian, StyleDefaultsDirector styleDefaultsDirector,
                        LanguageFontRelations languageFontRelations, ViewDirector viewDirector, ActuatorsDirector actuatorsDirector,
                        LanguageInfo languageInfo, FormatVersion formatVersion ) {
        this( viewLibrarian, styleDefaultsDirector, languageFontRelations, viewDirector, actuatorsDirector, languageInfo, false, formatVersion );
    }

    /**
     * Supplies a fresh `ResourceDirector`, so a view built this way starts with no shared images.
     */
    public GraphicView( ViewLibrarian viewLibrarian, StyleDefaultsDirector styleDefaultsDirector,
                        LanguageFontRelations languageFontRelations, ViewDirector viewDirector, ActuatorsDirector actuatorsDirector,
                        LanguageInfo languageInfo, boolean setDefaultLanguage, FormatVersion formatVersion ) {
        this(viewLibrarian, styleDefaultsDirector, languageFontRelations, viewDirector, actuatorsDirector, languageInfo, setDefaultLanguage, formatVersion, new ResourceDirector());
    }

    /**
     * Package-private so callers in the package can supply their own `ResourceDirector`.
     */
    GraphicView(ViewLibrarian viewLibrarian, StyleDefaultsDirector styleDefaultsDirector,
                LanguageFontRelations languageFontRelations, ViewDirector viewDirector,
                ActuatorsDirector actuatorsDirector, LanguageInfo languageInfo, boolean setDefaultLanguage, FormatVersion formatVersion,
                ResourceDirector resourceDirector) {
        super( viewLibrarian, viewDirector, actuatorsDirector, languageInfo );
        // The first layer is named from the localized "layers-default-name" text with " 1"
        // appended, and becomes both the only layer and the active layer before `init` runs.
        activeLayer = new Layer( languageInfo.getText( "layers-default-name" ) + " 1", new EntityTraitDirector() );
        layers.add( activeLayer );

        localVariablesActuator = (LocalVariablesActuator) actuatorsDirector.getActuator(LocalVariablesActuator.class);

        this.resourceDirector = resourceDirector;

        // Runs after the resource director is stored and the first layer exists, so anything
        // `init` triggers can already rely on both.
        init( styleDefaultsDirector, languageFontRelations, setDefaultLanguage, formatVersion );
    }

    /**
     * An override set through `overrideViewType` wins; otherwise the view reports the GRAPHIC
     * type.
     */
    public SerializedViewInfo.ViewType getViewType() {
        if(overriddenViewType != null){
            return overriddenViewType;
        }
        return NORMAL_VIEW_TYPE_FOR_THIS_VIEW;
    }

    public void overrideViewType(SerializedViewInfo.ViewType viewType) {
        this.overriddenViewType = viewType;
    }
    
    public Theme getTheme() {
    	if ( theme != null ) {
    		return theme;
    	}
        return DEFAULT_THEME;
    }
    
    public void setTheme(Theme theme) {
    	this.theme = theme;
    }

    public Class getUnitControlForThisViewType() {
        return GRAPHIC_VIEW_UNIT_CONTROL;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType( String actionType ) {
        this.actionType = actionType;
    }

	public String getActionCategory() {
		return actionCategory;
	}

	public void setActionCategory( String actionCategory ) {
		this.actionCategory = actionCategory;
	}

    public String getInstance() {
        return instance;
    }

    public void setInstance( String instance ) {
        this.instance = instance;
    }

    public String getFacet() {
        return facet;
    }

    public void setFacet( String facet ) {
        this.facet = facet;
    }

    public static Theme getDefaultTheme() {
        return DEFAULT_THEME;
    }

    @Override
    public String getTitleResourceKey() {
        return "document-definition.graphic";
    }

    @Override
    public BufferedImage getImage() {
        return VbImage.IMAGE_GRAPHIC_VIEW.getImage();
    }

    @Override
    public String getToolTipResourceKey() {
        return "";
    }

    /**
     * Both the property-change snapshot and the general snapshot are just the current selection.
     */
    @Override
    public List getViewPropertiesEffectedSnapshotObjects() {
        return getSnapshotObjects();
    }

    @Override
    public List getSnapshotObjects() {
        return getSelectedEntities();
    }

    public List getSelectedObjects() {
        return getSelectedEntities();
    }

    public List getCopyableObjects() {
        return getSelectedObjects();
    }

    public ResourceDirector getResourceDirector() {
        return resourceDirector;
    }

    public Style getViewsDefaultStyle() {
        return defaultStyle;
    }

    /**
     * Builds a fresh default style from the style defaults director, gives it the current
     * language's font, then registers it with the Style trait director. The value `addTrait`
     * returns replaces the local instance, so the view keeps whatever instance the director now
     * holds. Needs both `styleDefaultsDirector` and `traitDirectorsDirector` set, which is why
     * `init` calls it last.
     */
    public void initializeDefaultStyle() {
        defaultStyle = styleDefaultsDirector.createDefaultStyle();
        defaultStyle.setFont( getLanguageFontRelation().getFont() );
        defaultStyle = ( Style ) traitDirectorsDirector.getTraitDirector( Style.class ).addTrait( defaultStyle );
    }

    /**
     * Returns the live list, so changes by the caller change the view's variables.
     */
    public List<LocalVariable> getLocalVariables() {
        return localVariables;
    }

    /**
     * Returns a new list holding only the variables whose type equals the given type; editing it
     * does not change the view.
     */
    public List<LocalVariable> getLocalVariables( final LocalVariable.Type type ) {
        return localVariables.stream().filter( localVariable -> localVariable.getType().equals(type) ).collect( Collectors.toList() );
    }

    /**
     * Keeps the same list object and replaces its contents, so references obtained earlier from
     * `getLocalVariables()` stay current.
     */
    public void setLocalVariables( List<LocalVariable> localVariables ) {
        this.localVariables.clear();
        this.localVariables.addAll( localVariables );
    }

    public void addLocalVariable( LocalVariable variable ) {
        localVariables.add( variable );
    }

    public void deleteLocalVariable( LocalVariable variable ) {
        localVariables.remove( variable );
    }

    @Override
    public List<Layer> getLayers() {
        return layers;
    }

    /**
     * Replaces the contents of the existing list and makes the first new layer active. An empty
     * list leaves both the layers and the active layer unchanged.
     */
    @Override
    public void setLayers( List<Layer> newLayers ) {
        if( newLayers.isEmpty() == false ) {
            layers.clear();
            layers.addAll( newLayers );
            activeLayer = layers.get( 0 );
        }
    }

    /**
     * Returns null instead of throwing for an index outside 0 to size - 1.
     */
    @Override
    public Layer getLayer( int index ) {
        if( index > -1 && index < layers.size() ) {
            return layers.get( index );
        } else {
            return null;
        }
    }

    @Override
    public void addLayer( Layer layer ) {
        layers.add( layer );
    }

    @Override
    public void removeLayer( Layer layer ) {
        layers.remove( layer );
    }

    /**
     * Delegates entirely to the target layer; `fromLayer` is not taken out of `layers` here.
     */
    @Override
    public void mergeLayer( Layer fromLayer, Layer toLayer ) {
        toLayer.merge( fromLayer );
    }

    /**
     * Swaps the layer with the one before it, toward index 0. Index 0 or an out-of-range index
     * does nothing.
     */
    @Override
    public void moveLayerUp( int layerIndex ) {
        if( layerIndex > 0 && layerIndex < layers.size() ) {
            Collections.swap( layers, layerIndex, layerIndex - 1 );
        }
    }

    /**
     * Swaps the layer with the one after it; the last index or any out-of-range index does
     * nothing.
     */
    @Override
    public void moveLayerDown( int layerIndex ) {
        if( layerIndex >= 0 && layerIndex < layers.size() - 1 ) {
            Collections.swap( layers, layerIndex, layerIndex + 1 );
        }
    }

    /**
     * Each control is first taken out of every layer that holds it, so it ends up in exactly one
     * layer. The target layer then becomes active if it is in this view.
     */
    @Override
    public void moveControlsToLayer( List<Control> controls, Layer moveToLayer ) {
        for( Control control : controls ) {
            removeFromLayer( control );
            moveToLayer.add( control );
        }
        setActiveLayer( moveToLayer );
    }

    @Override
    public void setActiveLayer( Layer layer ) {
        if( layers.contains( layer ) ) {
            activeLayer = layer;
        }
    }

    @Override
    public Layer getActiveLayer() {
        return activeLayer;
    }

    @Override
    public boolean isActiveLayer( Layer layer ) {
        return ( activeLayer == layer );
    }

    /**
     * Returns the first layer in list order that holds the control, or null if none does.
     */
    @Override
    public Layer findLayerContaining( Control control ) {
        Layer associatedLayer = null;
        Iterator iterator = layers.iterator();
        while( iterator.hasNext() && associatedLayer == null ) {
            Layer layer = ( Layer ) iterator.next();
            if( layer.contains( control ) ) {
                associatedLayer = layer;
            }
        }
        return associatedLayer;
    }

    /**
     * A control that is in no layer counts as not locked.
     */
    @Override
    public boolean isControlLayerLocked( Control control ) {
        Layer layer = findLayerContaining( control );
        return layer != null ? layer.isLocked() : false;
    }

    @Override
    public boolean isControlLayerActive( Control control ) {
        Layer layer = findLayerContaining( control );
        return layer != null ? layer == activeLayer : false;
    }

    @Override
    public boolean isLayerNameUsed( String name ) {
        return isLayerNameUsed( name, NO_IGNORED_LAYER );
    }

    /**
     * Compares names ignoring case, so "Background" and "background" count as the same name. The
     * layer passed as `ignoreLayer` is compared by identity and skipped, so a layer can be renamed
     * to a different-case form of its own name.
     */
    @Override
    public boolean isLayerNameUsed( String name, Layer ignoreLayer ) {
        boolean inList = false;
        Iterator<Layer> iterator = layers.iterator();
        while( inList == false && iterator.hasNext() ) {
            Layer layer = iterator.next();
            if( layer != ignoreLayer ) {
                inList = layer.getName().equalsIgnoreCase( name );
            }
        }
        return inList;
    }

    public boolean supportsLayering() {
        return true;
    }

    /**
     * Unlike `isLayerNameUsed`, this matches names exactly, case included, and returns the first
     * match or null.
     */
    private Layer findLayer( String name ) {
        Layer associatedLayer = null;
        Iterator iterator = layers.iterator();
        while( iterator.hasNext() && associatedLayer == null ) {
            Layer layer = ( Layer ) iterator.next();
            if( layer.getName().equals( name ) ) {
                associatedLayer = layer;
            }
        }
        return associatedLayer;
    }

    /**
     * Checks every layer rather than stopping at the first match, so a control held by several
     * layers is removed from all of them.
     */
    private void removeFromLayer( Control control ) {
        for( Layer layer : layers ) {
            if( layer.contains( control ) ) {
                layer.remove( control );
            }
        }
    }

    /**
     * Both the control's own lock and the lock of the layer holding it must be off.
     */
    public boolean canEdit( Control control ) {
        return !control.isLocked() && !isControlLayerLocked( control );
    }

    /**
     * Variants are populated while `getLanguageFontRelation()` still returns the previous
     * relation. The superclass call that stores the new relation comes second, so both the old and
     * the new relation are available to the variant code.
     */
    public void setLanguageFontRelation( LanguageFontRelation languageFontRelation ) {
        VariantControl.Variant.populateLanguageVariants( languageFontRelation, getLanguageFontRelation(), this );
        super.setLanguageFontRelation( languageFontRelation );
    }

    /**
     * The steps depend on each other in order. `size` must be set before `calculateWorkspaceSize`
     * reads the page size. `styleDefaultsDirector` and `traitDirectorsDirector` must be set before
     * `initializeDefaultStyle` uses them. The language font relation is in place by then, so the
     * default style picks up its font.
     */
    private void init( StyleDefaultsDirector styleDefaultsDirector, LanguageFontRelations languageFontRelations, boolean setDefaultLanguage, FormatVersion formatVersion ) {
        version = new VersionHelper( GRAPHIC_VIEW_CURRENT_VERSION, GRAPHIC_VIEW_MINIMUM_VERSION_REQUIRED,
                new String[]{ CJVSerializer.CJV20_TRANSLATION } );
        theme = getDefaultTheme();
        size = SMALL_GRAPHIC_RESOLUTION;
        setPredefinedScreenSize( DEFAULT_PREDEFINED_SCREEN_SIZE );
        setUITarget( DEFAULT_UI_TARGET );
        // This applies the application's default language unconditionally; `initializeLocale`
        // below applies it again only when asked.
        setLanguageFontRelation( languageFontRelations.getDefaultLanguageFontRelationForApplication() );

        this.styleDefaultsDirector = styleDefaultsDirector;
        // Each view gets its own trait directors, built from the style defaults director.
        traitDirectorsDirector = new TraitDirectorsDirector( styleDefaultsDirector );

        calculateWorkspaceSize();
        initializeLocale( languageFontRelations, setDefaultLanguage );
        initializeDefaultStyle();

        // Built last, from the view's language info and the requested format version.
        graphicViewInfo = new GraphicViewInfo(languageInfo, formatVersion);

    }

    public void add( Control control ) {
        add( control, getActiveLayer() );
    }

    /**
     * Generates a unique reference name, then appends the control at the end of the control list.
     */
    public void add( Control control, Layer layer ) {
        setUniqueReferenceName( control );
        addInternal( controls.size(), control, layer );
    }

    public void add( Control control, String referenceName ) {
        add( control, referenceName, getActiveLayer() );
    }

    /**
     * Uses the caller's name as the control's id. It throws when the name is null or already used
     * among this view's controls, and no unique name is generated in that case.
     */
    public void add( Control control, String referenceName, Layer layer ) {
        if( referenceName == null ) {
            throw new InvalidReferenceNameException( "GraphicView.add( Entity entity, String referenceName ): Reference name can not be null!" );
        }

        if( hasReferenceName( referenceName, controls ) ) {
            throw new InvalidReferenceNameException( "GraphicView.add( Entity entity, String referenceName ): Reference name given '"
                    + referenceName + "' has already been used!" );
        }
        control.setId( referenceName );
        addInternal( controls.size(), control, layer );
    }

    public void add( int index, Control control ) {
        add( index, control, getActiveLayer() );
    }

	/**
	 * The control goes into the control list at `index`, or is appended if `index` is at or past
	 * the end. The control list's order is what `zOrderControls` follows.
	 */
	public void add( int index, Control control, Layer layer ) {
		setUniqueReferenceName( control );
		addInternal( index, control, layer );
	}

    /**
     * Besides the superclass removal, the entity is cast to Control and taken out of every layer,
     * so this override only accepts controls.
     */
    @Override
    public void remove( Entity entity ) {
        super.remove( entity );
        removeFromLayer( ( Control ) entity );
    }

    /**
     * Both branches put the control into the layer the same way; they differ only in the position
     * used in the control list. Stored index positions are refreshed unless the control landed at
     * `index` as the last element. For example, with 5 controls, an insert at 2 gives size 6,
     * which is not 3, so positions are refreshed; an append at 5 gives size 6 = 5 + 1, so no
     * refresh is done.
     */
    private void addInternal( int index, Control control, Layer layer ) {
        if( index < controls.size() ) {
            controls.add( index, control );
            layer.add( control );
        } else {
            controls.add( control );
            layer.add( control );
        }

        if( controls.size() != index + 1 ) {
            refreshLastKnownIndexPositions();
        }
    }

    /**
     * Applies the application's default language only when `setDefaultLanguage` is true; otherwise
     * the current relation is kept.
     */
    public void initializeLocale( LanguageFontRelations languageFontRelations, boolean setDefaultLanguage ) {
        if( setDefaultLanguage ) {
            setLanguageFontRelation( languageFontRelations.getDefaultLanguageFontRelationForApplication() );
        }
    }

    @Override
    public TraitDirector getTraitDirector( Class traitClass ) {
        return traitDirectorsDirector.getTraitDirector( traitClass );
    }

    public TraitDirectorsDirector getTraitDirectorsDirector() {
        return traitDirectorsDirector;
    }

    /**
     * Every size change also recalculates the workspace, so the workspace stays at least page size
     * plus the origin offset on each side.
     */
    @Override
    public void setSize( Dimension size ) {
        super.setSize( size );
        calculateWorkspaceSize();
    }

    public ViewType viewType() {
        return ViewType.graphic;
    }

    /**
     * A view with no size yet is treated as a 1000 x 800 page.
     */
    public Dimension getPageSize() {
        Dimension dimension = getSize();
        if( dimension == null ) {
            return new Dimension( 1000, 800 );
        } else {
            return dimension;
        }
    }

    public Dimension getWorkspaceSize() {
        return workspaceSize;
    }

    /**
     * Calculates the workspace such that it is a minimum size to accomodate the first page
     * plus the origin offset on each side, enlarged as needed to accomodate existing controls.
     */
    public void calculateWorkspaceSize() {
        // `pageRect` also covers every control's bounds, so controls placed far out enlarge the
        // workspace past the page-plus-margins minimum.
        Dimension pageSize = getPageSize();
        Rectangle pageRect = getSmallestPossiblePageRectangle();

        int minimumWorkspaceWidth = pageSize.width + WORKSPACE_ORIGIN_OFFSET.x * 2;
        int minimumWorkspaceHeight = pageSize.height + WORKSPACE_ORIGIN_OFFSET.y * 2;

        // The larger of the two widths, and below of the two heights, is kept. With a 1666-wide
        // page the minimum is 3664, so a control reaching x = 4000 makes the workspace 4000 wide.
        if( pageRect.width > minimumWorkspaceWidth ) {
            minimumWorkspaceWidth = pageRect.width;
        }
        if( pageRect.height > minimumWorkspaceHeight ) {
            minimumWorkspaceHeight = pageRect.height;
        }
        // Resizes the shared Dimension in place rather than replacing it.
        workspaceSize.setSize( minimumWorkspaceWidth, minimumWorkspaceHeight );
    }

    /**
     * Five pixels up and left of the origin offset, so (994, 994) with the default offset.
     */
    public Point getInitialFocalPoint() {
        return new Point( WORKSPACE_ORIGIN_OFFSET.x - 5, WORKSPACE_ORIGIN_OFFSET.y - 5 );
    }


    /**
     * Calculates the smallest rectangle starting at the origin that holds the page
     * and the bounds of all existing controls.
     */
    private Rectangle getSmallestPossiblePageRectangle() {
        SmallestRectangle smallestRect = new SmallestRectangle();
        Dimension pageSize = getPageSize();
        // Feeding the origin and then the page's far corner fixes the rectangle to start at 0,0
        // and cover at least the whole page before the controls are added.
        smallestRect.sizeToAccomodate( 0, 0 );  //originate the rect at 0, 0
        smallestRect.sizeToAccomodate( pageSize.width, pageSize.height );
        sizeRectToFitEntities( smallestRect );
        return smallestRect.getRectangle();
    }

    /**
     * Protected so a subclass can change which entities count toward the workspace; here every
     * control's bounds are included.
     */
    protected void sizeRectToFitEntities( SmallestRectangle smallestRect ) {
        for( Object control : getControls() ) {
            Entity entity = ( Entity ) control;
            smallestRect.sizeToAccomodate( entity.getBounds() );
        }
    }

    public List getSelectedGroups() {
        return selectionFacility.getSelectedGroups();
    }

    public void refreshSelectedGroups() {
        selectionFacility.refreshSelectedGroups();
    }

    /**
     * Group names are made unique within `groups` using the "group" prefix, see
     * `setUniqueReferenceName`.
     */
    @Override
    public void addGroup( Group group ) {
        setUniqueReferenceName( group );
        addGroupInternal( group );
    }

    /**
     * Throws on a null name, and throws `DuplicateGroupNameException` when a group already uses
     * the name; otherwise the name becomes the group's id as given.
     */
    @Override
    public void addGroup( Group group, String referenceName ) {
        if( referenceName == null ) {
            throw new InvalidReferenceNameException( "GraphicView.addGroup( Group group, String referenceName ): Reference name can not be null!" );
        }
        if( isExistingGroup( referenceName ) ) {
            throw new DuplicateGroupNameException( referenceName );
        }
        group.setId( referenceName );
        addGroupInternal( group );
    }

    public boolean isExistingGroup( String groupReferenceName ) {
        return hasReferenceName( groupReferenceName, groups );
    }

    private void addGroupInternal( Group group ) {
        groups.add( group );
    }

    @Override
    public void removeGroup( Group group ) {
        groups.remove( group );
    }

    @Override
    public Iterator<Group> getGroupsIterator() {
        return groups.iterator();
    }

    /**
     * Generates a unique id string for the provided object
     *
     * @param entity the provided id-able object
     */
    protected void setUniqueReferenceName( Entity entity ) {
        // Groups get names unique among the view's groups, with a "group" prefix; other entities
        // use the superclass's naming.
        if( entity instanceof Group ) {
            super.setUniqueReferenceName( entity, groups, "group" );
        } else {
            super.setUniqueReferenceName( entity );
        }
    }

    public Point getOriginOffset() {
        return WORKSPACE_ORIGIN_OFFSET;
    }

    /**
     * Perform a merge operation from the provided graphic view to this views.
     *
     * @param viewToMerge - the provided view to merge.
     * @param mergeLayers - true if the view layers are to be merged.
     * @return If successful the list of merged entities is returned.  Otherwise return null
     *         if the provided view is not a graphic view or has no controls.
     */
    public List merge( View viewToMerge, boolean mergeLayers ) {
        // `getEntitiesToMerge` is called with `false`, so all of the other view's controls are
        // merged, not just its selection.
        if( viewToMerge instanceof GraphicView ) {
            List<Control> entitiesToMerge = getEntitiesToMerge( ( GraphicView ) viewToMerge, false );
            if( entitiesToMerge.isEmpty() == false ) {
                GraphicView mergingView = ( GraphicView ) viewToMerge;
                // Resources are merged first because the returned map, from the other view's
                // images to the images now used here, is needed to repoint the merged controls.
                Map<BufferedImage, BufferedImage> swappedResources = resourceDirector.merge( mergingView.getResourceDirector() );
                // Each incoming control goes through the one-argument `add`, so it gets a
                // reference name unique in this view and lands in the active layer.
                List<Control> mergedEntities = mergeEntities( entitiesToMerge );
                resourceSwap( swappedResources, mergedEntities.iterator() );
                // Traits are merged after the controls, so `traitSwap` can repoint the incoming
                // controls and layers to this view's trait instances.
                mergeTraitDirectors( mergingView );
                mergeGroups( mergingView );
                if( mergeLayers ) {
                    // Layer merging runs only when asked; otherwise the incoming controls stay in
                    // the active layer where `add` put them.
                    new LayerMerger( mergingView, this, entitiesToMerge ).merge();
                }
                localVariablesActuator.merge( mergingView, this );
                return mergedEntities;
            }
        }
        return null;
    }

    /**
     * For each trait class in the other view, an existing director here merges the other's traits
     * and returns a map from trait id to the replacement trait. A trait class this view lacks is
     * adopted by taking over the other view's director whole, which adds nothing to the swap map.
     */
    private void mergeTraitDirectors( GraphicView viewToMerge ) {
        Hashtable swappedIdTraits = new Hashtable();
        Class[] keys = viewToMerge.getTraitDirectorsDirector().getClassKeys();
        for( Class classKey : keys ) {
            TraitDirector thisTraitDirector = getTraitDirector( classKey );
            TraitDirector traitDirectorToMerge = viewToMerge.getTraitDirector( classKey );
            if( thisTraitDirector != null ) {
                swappedIdTraits.putAll( thisTraitDirector.merge( traitDirectorToMerge ) );
            } else {
                traitDirectorsDirector.addTraitDirector( classKey, traitDirectorToMerge );
            }
        }

        // Both the other view's controls and its layers are swept, because layers also carry
        // assigned traits.
        traitSwap( swappedIdTraits, viewToMerge.getControls().iterator() );
        traitSwap( swappedIdTraits, viewToMerge.getLayers().iterator() );
    }

    /**
     * Stops early once no swaps remain, including when the map is empty from the start. A table
     * control's rows are swept first through the same method, then the table's own traits are
     * swapped. Each row is cast to Traitable, and traits are matched by id.
     */
    private void traitSwap( Map swappedIdTraits, Iterator entities ) {
        while( entities.hasNext() & swappedIdTraits.size() > 0 ) {
            Traitable traitable = ( Traitable ) entities.next();
            if( traitable instanceof TableControl ) {
                Iterator rows = ( ( TableControl ) traitable ).getTable().rowIterator();
                traitSwap( swappedIdTraits, rows );
            }
            Trait[] traits = traitable.getAssignedTraits();
            for( Trait trait : traits ) {
                String traitID = trait.getId();
                Trait swapForThisTrait = ( Trait ) swappedIdTraits.get( traitID );
                if( swapForThisTrait != null ) {
                    // The trait is set under the replacement's own class, with this view passed as
                    // the owner.
                    traitable.setTrait( swapForThisTrait.getClass(), swapForThisTrait, this );
                }
            }
        }
    }

    /**
     * Returns the controls in the order they were given, the same order in which they were added.
     */
    private List<Control> mergeEntities( List<Control> entitiesToMerge ) {
        List<Control> addedEntities = new ArrayList<>();
        Iterator<Control> entitiesToMergeIterator = entitiesToMerge.iterator();
        while( entitiesToMergeIterator.hasNext() ) {
            Control addedEntity = entitiesToMergeIterator.next();
            add( addedEntity );
            addedEntities.add( addedEntity );
        }
        return addedEntities;
    }

    private List<Control> getEntitiesToMerge( GraphicView viewToMerge, boolean selectedOnly ) {
        List<Control> entitiesToMerge;
        if( selectedOnly ) {
            entitiesToMerge = viewToMerge.getSelectedEntities();
        } else {
            entitiesToMerge = viewToMerge.getControls();
        }
        return entitiesToMerge;
    }

    /**
     * Each incoming group goes through `addGroup`, so a group whose name clashes here is renamed
     * rather than rejected.
     */
    private void mergeGroups( GraphicView viewToMerge ) {
        Iterator<Group> groupsToMerge = viewToMerge.getGroupsIterator();
        while( groupsToMerge.hasNext() ) {
            Group addedGroup = groupsToMerge.next();
            addGroup( addedGroup );
        }
    }

    /**
     * Keeps the resource director's system directory in step with the view's.
     */
    public void setSystemDirectory( File systemDirectory ) {
        super.setSystemDirectory( systemDirectory );
        resourceDirector.setSystemDirectory( systemDirectory );
    }

    /**
     * Looks up each of a control's images in the map from old to new images and reassigns those
     * found. Controls that are not resource dependent are skipped, and the loop ends early once
     * the map is empty.
     */
    private void resourceSwap( Map<BufferedImage, BufferedImage> swappedResources, Iterator controls ) {
        while( controls.hasNext() & swappedResources.size() > 0 ) {
            Control controlsWithPotentialSwap = ( Control ) controls.next();
            if( controlsWithPotentialSwap instanceof ResourceDependentControl ) {
                ResourceDependentControl resourceDependentControl = ( ResourceDependentControl ) controlsWithPotentialSwap;
                Image[] images = resourceDependentControl.getImages();
                for( Image image : images ) {
                    Image newImage = swappedResources.get( image );
                    if( newImage != null ) {
                        resourceDependentControl.reassignImage( image, newImage );
                    }
                }
            }
        }
    }

    /**
     * Recover the view objects associated with the provided UndoRedoToken
     *
     * @param undoRedoToken The undo/redo token to recover the view objects to
     */
    public void recover( UndoRedoToken undoRedoToken ) {
        // token type 4 carries view property changes
        if( undoRedoToken.getTokenType() == UndoRedoToken.TYPE_VIEW_PROPERTIES ) {
            recoverViewProperties( undoRedoToken );
        } else {
            // Entities are recovered before layers so that the controls are back in place when the
            // recovered layers repair their alias controls.
            recoverEntities( undoRedoToken );
            recoverLayers( undoRedoToken );
        }
    }

    /**
     * Works only when the before snapshot is a GraphicView. For each snapshot layer with a
     * same-named current layer, the snapshot layer takes the current layer's hidden state and
     * control-visibility state, so undo or redo keeps the present show and hide settings. Alias
     * controls are fixed for every snapshot layer, whether or not a name matched.
     */
    private void recoverLayers( UndoRedoToken undoRedoToken ) {
        View beforeView = undoRedoToken.getBeforeView();
        if( beforeView != null && beforeView instanceof GraphicView ) {
            List<Layer> recoveredLayers = ( ( GraphicView ) beforeView ).getLayers();
            Iterator iterator = recoveredLayers.iterator();
            while( iterator.hasNext() ) {
                Layer recoveredLayer = ( Layer ) iterator.next();
                Layer currentLayer = findLayer( recoveredLayer.getName() );
                if( currentLayer != null ) {
                    if( currentLayer.isHidden() ) {
                        recoveredLayer.hide();
                    } else {
                        recoveredLayer.show();
                    }
                    if( currentLayer.isShowingControls() ) {
                        recoveredLayer.showControls();
                    } else {
                        recoveredLayer.hideControls();
                    }
                }
                recoveredLayer.fixAliasControls( this );
            }
        }
    }

    /**
     * Restores the predefined screen size before the size. `setSize` copies the snapshot's
     * Dimension into a new object and also recalculates the workspace.
     */
    private void recoverViewProperties( UndoRedoToken undoRedoToken ) {
        setPredefinedScreenSize( undoRedoToken.getBeforeView().getPredefinedScreenSize() );
        setSize( new Dimension( undoRedoToken.getBeforeView().getSize() ) );
    }

    /**
     * The order matters. The selection is cleared before controls are swapped. Controls are
     * restored before groups are rebuilt from them. Trait directors are restored before the
     * controls' traits are rebound to them.
     */
    private void recoverEntities( UndoRedoToken undoRedoToken ) {
        clearSelection();
        swapAffectedControls( undoRedoToken );
        removeAddedControls( undoRedoToken );
        // Selects the controls the before snapshot had selected, so undo restores the selection as
        // well as the content.
        selectControls( undoRedoToken.getBeforeView().getSelectedEntities(), false );
        refreshGroups();
        recoverTraits( undoRedoToken );
        recoverResources( undoRedoToken );
    }

    /**
     * Only a GraphicView snapshot carries a resource director, so other snapshot views leave
     * resources unchanged.
     */
    private void recoverResources( UndoRedoToken undoRedoToken ) {
        if( undoRedoToken.getBeforeView() instanceof GraphicView ) {
            GraphicView beforeView = ( GraphicView ) undoRedoToken.getBeforeView();
            getResourceDirector().mergeResourceMap( beforeView.getResourceDirector() );
        }
    }

    /**
     * Sweeps the controls and replaces any affected controls
     * with the saved copy on the undo / redo token that is
     * scheduled for recovery.
     */
    public void swapAffectedControls( UndoRedoToken undoRedoToken ) {
        // For each control in the before snapshot, the control with the same id here is removed,
        // along with the controls inside its highest-level container. The snapshot control is then
        // inserted at its last known index. It goes into the layer whose name matches its layer in
        // the snapshot, or into the active layer when no layer of that name exists here.
        View beforeView = undoRedoToken.getBeforeView();
        List<Control> affectedControls = beforeView.getControls();
        for( Control control : affectedControls ) {
            // A snapshot control with no current match, for example one deleted since the
            // snapshot, is simply re-added.
            Control equivalentControl = findControl( control.getId() );
            if( equivalentControl != null ) {
                remove( equivalentControl );
                Control highestLevelControl = ContainerFacility.getHighestLevelControl( equivalentControl );
                if( highestLevelControl instanceof ControlContainer ) {
                    List controls = ( ( ControlContainer ) highestLevelControl ).containedControls();
                    for( Object containedControl : controls ) {
                        remove( ( Control ) containedControl );
                    }
                }
            }
            Layer layer = getActiveLayer();
            if( beforeView instanceof GraphicView ) {
                Layer beforeLayer = ( ( GraphicView ) beforeView ).findLayerContaining( control );
                Layer equivalentLayer = findLayer( beforeLayer.getName() );
                if( equivalentLayer != null ) {
                    layer = equivalentLayer;
                }
            }
            // Goes through the naming form of `add`, so the restored control's reference name is
            // resolved against the view's current names.
            add( control.getLastKnownIndexPosition(), control, layer );
        }
    }


    /**
     * Sweeps the after snapshot for controls that still
     * need to be removed as they were added since the
     * before snapshot.
     */
    public void removeAddedControls( UndoRedoToken undoRedoToken ) {
        // token type 2 records added controls
        if( undoRedoToken.getTokenType() == UndoRedoToken.TYPE_ADD ) {
            // For an add token, the controls that were added are the selection recorded in the
            // after snapshot.
            List<Control> addedControls = undoRedoToken.getAfterView().getSelectedEntities();
            for( Control control : addedControls ) {
                Control equivalentControl = findControl( control.getId() );
                if( equivalentControl != null ) {
                    remove( equivalentControl );
                    // Controls inside the highest-level container are removed too, so no contained
                    // controls are left behind.
                    ControlContainer container = ContainerFacility.getHighestLevelContainer( equivalentControl );
                    if( container != null ) {
                        List controls = container.containedControls();
                        for( Object containedControl : controls ) {
                            remove( ( Control ) containedControl );
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds `groups` from the controls' group chains. Each control's group, its parent group
     * and so on up are collected, and `contains` keeps each group from being added twice.
     */
    private void refreshGroups() {
        groups.clear();
        for( int index = 0; index < controls.size(); index++ ) {
            Control control = controls.get( index );
            Group group = control.getGroup();
            while( group != null ) {
                if( !groups.contains( group ) ) {
                    groups.add( group );
                }
                group = group.getGroup();
            }
        }

        //report duplicate group ids
        for( Group first : groups ) {
            // Duplicate ids are only reported, by printing a stack trace, and the method carries
            // on. Each clashing pair is printed twice, once in each loop order.
            for( Group second : groups ) {
                if( first != second && first.getId().equals( second.getId() ) ) {
                    new RuntimeException( "Duplicate group name ( " + first.getId() + " )!" ).printStackTrace();
                }
            }
        }
    }

    /**
     * Before-snapshot traits are restored for every token type except additions. Every control's
     * traits are then rebound to the directors' current instances.
     */
    private void recoverTraits( UndoRedoToken undoRedoToken ) {
        if( undoRedoToken.getTokenType() != UndoRedoToken.TYPE_ADD ) {
            addBeforeSnapshotTraits( undoRedoToken );
        }
        refreshTraits();
    }

    /**
     * The before view is cast to GraphicView without a check, so this relies on graphic tokens
     * carrying graphic snapshots.
     */
    private void addBeforeSnapshotTraits( UndoRedoToken undoRedoToken ) {
        Trait[] traits = getActiveTraits( ( GraphicView ) undoRedoToken.getBeforeView() );
        for( Trait trait : traits ) {
            traitDirectorsDirector.getTraitDirector( trait.getClass() ).recoverTrait( trait );
        }
    }

    /**
     * Collects every trait from every trait director of the given view into one array, grouped by
     * class key.
     */
    private Trait[] getActiveTraits( GraphicView view ) {
        ArrayList activeTraits = new ArrayList();
        Class[] keys = view.getTraitDirectorsDirector().getClassKeys();
        for( Class key : keys ) {
            Trait[] traits = view.getTraitDirectorsDirector().getTraitDirector( key ).getTraits();
            activeTraits.addAll( Arrays.asList( traits ) );
        }
        Trait[] traits = new Trait[ activeTraits.size() ];
        activeTraits.toArray( traits );
        return traits;
    }

    /**
     * Each assigned trait is looked up by class and id in this view's directors. A missing one is
     * removed from the entity; a found one replaces the entity's instance, so controls share the
     * directors' trait objects.
     */
    private void refreshTraits() {
        for( Object control : controls ) {
            Entity entity = ( Entity ) control;

            Trait[] traits = entity.getAssignedTraits();
            for( Trait trait : traits ) {
                Trait newTraitInstance = traitDirectorsDirector.getTraitDirector( trait.getClass() ).getTrait( trait.getId() );
                if( newTraitInstance == null ) {
                    entity.removeTrait( trait.getClass() );
                } else {
                    entity.setTrait( newTraitInstance.getClass(), newTraitInstance, this );
                }
            }
        }
    }

    /**
     * Reads one named entry from the zip archive at the view's file as text. Empty lines are
     * dropped and each kept line ends with '\n'. Returns null when the file is missing, the entry
     * is absent or any exception occurs. An entry with only empty lines gives "". The reader uses
     * the platform's default charset.
     */
    public String getErrorsWarningsText( View view, String zipEntry ) {
        File viewFile = view.getFile();
        if( viewFile != null && viewFile.exists() ) {
            try( ZipFile zipFile = new ZipFile( viewFile ) ) {
                StringBuilder sb = null;
                ZipEntry entry = zipFile.getEntry( zipEntry );
                if( entry != null ) {
                    InputStream stream = zipFile.getInputStream( entry );
                    if( stream != null ) {
                        sb = new StringBuilder();
                        try( BufferedReader in = new BufferedReader( new InputStreamReader( stream ) ) ) {
                            String line;
                            while( ( line = in.readLine() ) != null ) {
                                if( line.length() > 0 ) {
                                    sb.append( line );
                                    sb.append( '\n' );
                                }
                            }
                        }
                    }
                }
                return sb != null ? sb.toString() : null;
            } catch( Exception e ) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Order sets stacking: controls and their icons first, then selection handles above them, then
     * the page border on top.
     */
    public void paint( Graphics graphics ) {
        Graphics2D g2D = ( Graphics2D ) graphics;
        paintEntities( ( Graphics2D ) graphics );
        paintSelectionHandles( g2D );
        //paint the page border
        g2D.setColor( ColorConstants.PAGE_BORDER );
        // Subtracting 1 keeps the outline inside the page, because `drawRect` covers width + 1
        // pixels. A 1666 x 898 page is outlined from 0,0 to 1665,897.
        g2D.drawRect( 0, 0, getPageSize().width - 1, getPageSize().height - 1 );

    }

    /**
     * Handles are left out when authoring hints are hidden or a preview image is being drawn.
     */
    public void paintSelectionHandles( Graphics2D g2D ) {
        if( hideAuthoringHints() == false && isDrawingPreviewImage() == false ) {
            selectionFacility.paintSelectionHandles( g2D, this );
        }
    }

    /**
     * Icon positions are only collected during the control pass and drawn afterwards, so every
     * icon sits above every control. Hidden controls get neither painting nor icons.
     */
    private void paintEntities( Graphics2D g2 ) {
        List<Point> errorPoints = new ArrayList<>();
        List<Point> lockPoints = new ArrayList<>();
        List<Point> layerLockPoints = new ArrayList<>();
        List<Point> showHidePoints = new ArrayList<>();

        Iterator iterator = getControls().iterator();
        while( iterator.hasNext() ) {
            Control control = ( Control ) iterator.next();

            if( !control.isHidden() ) {
                // Only controls with no container are painted here.
                if( control.getContainer() == null ) {
                    control.paint( g2 );
                }
                if( hideAuthoringHints() == false ) {
                    // A layer lock takes precedence: a control that is locked both itself and
                    // through its layer shows only the blue layer padlock.
                    if( isControlLayerLocked( control ) ) {
                        layerLockPoints.add( control.getBounds().getLocation() );
                    } else if( control.isLocked() ) {
                        lockPoints.add( control.getBounds().getLocation() );
                    }
                }

                // An error marker is added only while errors are shown and the control has an
                // empty microblock expression.
                if( isShowErrors() && hasEmptyMicroblockExpression( control ) ) {
                    errorPoints.add( control.getBounds().getLocation() );
                }

                if( control.getTrait( Conditional.class ) != null ) {
                    // A table's conditional icon uses the table's own icon location instead of its
                    // top-left corner.
                    if( control instanceof TableControl ) {
                        showHidePoints.add( ( ( TableControl ) control ).getConditionalIconLocation() );
                        continue;
                    }

                    showHidePoints.add( control.getBounds().getLocation() );
                }
            }
        }

        paintLockIcons( g2, lockPoints );
        paintLayerLockIcons( g2, layerLockPoints );
        paintErrorIndicators( g2, errorPoints );
        paintShowHideIndicator( g2, showHidePoints );
    }

    private void paintLockIcons( Graphics2D g2, List<Point> lockPoints ) {
        for( Point point : lockPoints ) {
            g2.drawImage( VbImage.PADLOCK_LOCKED_GOLD_11.getImage(),
                    point.x - LOCK_ICON_WIDTH / 2, point.y - LOCK_ICON_HEIGHT / 2, null );
        }
    }

    private void paintLayerLockIcons( Graphics2D g2, List<Point> layerLockPoints ) {
        for( Point point : layerLockPoints ) {
            g2.drawImage( VbImage.PADLOCK_LOCKED_BLUE_11.getImage(),
                    point.x - LOCK_ICON_WIDTH / 2, point.y - LOCK_ICON_HEIGHT / 2, null );
        }
    }

    /**
     * With an offset of 5 the indicator is drawn 10 px left of and 5 px above the control's
     * corner.
     */
    private void paintErrorIndicators( Graphics2D g2, List<Point> errorPoints ) {
        for( Point point : errorPoints ) {
            g2.drawImage( VbImage.SHOW_ERROR_INDICATOR.getImage(),
                    point.x - SHOW_ERROR_INDICATOR_OFFSET * 2, point.y - SHOW_ERROR_INDICATOR_OFFSET, null );
        }
    }

    private void paintShowHideIndicator( Graphics2D g2, List<Point> showHidePoints ) {
        for( Point point : showHidePoints ) {
            // The conditional icon sits 12 px left of the corner and 2 px below it.
            g2.drawImage( VbImage.IMAGE_CONDITIONAL_SMALL.getImage(),
                    point.x - 12, point.y + 2, null );
        }
    }

    /**
     * Inner class, so each helper belongs to an enclosing GraphicView. It keeps the drop image
     * centred on the pointer while a control is dragged.
     */
    public class GraphicDragHelper implements DragHelper {
        private Control control;
        private Dimension dragOffset = new Dimension();
        private Point dropLocation = new Point();

        public Point getOffsetDropLocation() {
            return dropLocation;
        }

        /**
         * Holds the point last passed to `update` by reference, without a copy.
         */
        private Point dropPoint = new Point();

        public Point getActualDropLocation() {
            return dropPoint;
        }

        /**
         * The control is told it is about to be added and renders its preview before `init`
         * measures that preview, so the offset matches the image shown while dragging.
         */
        public GraphicDragHelper( GraphicView view, Control control ) {
            control.aboutToBeAddedToView();
            control.renderPreview( view );
            this.control = control;
            init();
        }

        private void init() {
            // calculates drag offset values
            Image dragImage = getDragImage( new DragHelperInfo() );
            // The offset is half the preview's size. For an 80 x 40 preview it is 40 x 20, and
            // `update` with pointer (200, 100) puts the image's top-left at (160, 80), centring it
            // on the pointer.
            int xDragLocation = dragImage.getWidth( null ) / 2;
            int yDragLocation = dragImage.getHeight( null ) / 2;
            dragOffset = new Dimension( xDragLocation, yDragLocation );
        }

        public Image getDragImage( DragHelperInfo dragHelperInfo ) {
            return control.getPreview();
        }

        public Dimension getDragOffset() {
            return dragOffset;
        }

        /**
         * `dropLocation` is changed in place, so `getOffsetDropLocation` always returns the same
         * Point object.
         */
        public void update( Point dragPoint ) {
            this.dropPoint = dragPoint;
            dropLocation.x = dropPoint.x - getDragOffset().width;
            dropLocation.y = dropPoint.y - getDragOffset().height;
        }

        public void drawDrag( Graphics graphics, DragHelperInfo dragHelperInfo ) {
            graphics.drawImage( getDragImage( dragHelperInfo ), getOffsetDropLocation().x, getOffsetDropLocation().y, null );
        }

        public boolean isLegalDrop() {
            return true;
        }

        public void drop( DragHelperInfo dragHelperInfo ) {
        }

        public void restore() {
        }

        public Control getControl() {
            return control;
        }
    }

    public DragHelper getDragHelper( Control control ) {
        return new GraphicDragHelper( this, control );
    }

    /**
     * Re-renders the preview of every control against this view.
     */
    public void redrawControls() {
        Iterator controlsIterator = getControls().iterator();
        while( controlsIterator.hasNext() ) {
            Control control = ( Control ) controlsIterator.next();
            control.renderPreview( this );
        }
    }

    /**
     * Returns the controls that `isIntersecting` accepts for the area, in the view's control
     * order.
     */
    public List<Control> getIntersectingControls( Rectangle intersectingArea ) {
        Iterator controlsIterator = getControls().iterator();
        ArrayList intersectingControls = new ArrayList();
        while( controlsIterator.hasNext() ) {
            Control entity = ( Control ) controlsIterator.next();
            if( isIntersecting( intersectingArea, entity.getBounds() ) ) {
                intersectingControls.add( entity );
            }
        }
        return intersectingControls;
    }

    /**
     * A control counts when its bounds contain the whole area, or when more than half of the area
     * lies inside its bounds. The half is found by integer division. For a 10 x 10 area, an
     * overlap of 6 x 10 = 60 is more than 50 and counts; an overlap of 5 x 10 = 50 does not.
     */
    private boolean isIntersecting( Rectangle intersectingArea, Rectangle targetArea ) {
        boolean retVal = false;
        if( targetArea.contains( intersectingArea ) ) {
            retVal = true;
        } else if( targetArea.intersects( intersectingArea ) == false ) {
            retVal = false;
        } else {
            //at least some of the area intersects with the intersecting area
            Rectangle intersection = targetArea.intersection( intersectingArea );
            int intersectingAreaSize = intersectingArea.height * intersectingArea.width;
            int intersectionSize = intersection.height * intersection.width;
            retVal = ( intersectionSize > ( intersectingAreaSize / 2 ) ) ? true : false;
        }
        return retVal;
    }

    public boolean isAutoGenerateAffected() {
        return isAutoGenerateAffected;
    }

    public void setIsAutoGenerateAffected( boolean isAutoGenerateAffected ) {
        this.isAutoGenerateAffected = isAutoGenerateAffected;
    }

    public SourceType getSourceType() {
        return SourceType.Graphic;
    }

    public ViewInfo getViewInfo() {
        return graphicViewInfo;
    }

    /**
     * Returns the given controls in this view's control order. Controls not in the view are
     * dropped, and a null list gives an empty result.
     */
    public List<Control> zOrderControls( List<Control> toBeOrderedcontrols ) {
        List<Control> zOrderedControls = new ArrayList<>();
        if( toBeOrderedcontrols != null ) {
            for( Control viewControl: getControls() ) {
                if( toBeOrderedcontrols.contains( viewControl ) ) {
                    zOrderedControls.add( viewControl );
                }
            }
        }
        return zOrderedControls;
    }

    /**
     * Accepts any view whose class is GraphicView or a subclass of it; any other view class is
     * refused.
     */
    @Override
    public boolean canPaste( View pastedView ) {
        Class viewClass = pastedView.getClass();
        if( this.getClass() == viewClass ) {
            return true;
        }
        if( GraphicView.class.isAssignableFrom( viewClass ) ) {
            return true;
        }
        return false;
    }
}
