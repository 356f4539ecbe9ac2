/*
 * Reads and writes graphic views as namespaced XML documents built with JDOM, alongside a binary
 * data stream that carries resources, a marker, version text and an info block. On the way in,
 * createView checks the root namespace and version flags, then initializeView fills the view in a
 * fixed order: resources, view properties, traits, screen controls, layers, local variables and
 * groups. Layers and groups find controls by id, so the screen must be read before them, and
 * layers look up conditional traits that must already be loaded. On the way out, serializeOut
 * builds the document through generateCJV and writes resources, the info block and the file. Each
 * region written gets its z-position and id from the zOrderIndex counter, which is reset at the
 * start of every serializeOut.
 */
package com.callazo.green.builder.foundation.serialization.views;

import com.callazo.green.builder.foundation.ContainerFacility;
import com.callazo.green.builder.foundation.SystemBaseInfo;
import com.callazo.green.builder.foundation.ThemeLibrarian;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.GroupEntitiesActuator;
import com.callazo.green.builder.foundation.entities.BasicGroup;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.Group;
import com.callazo.green.builder.foundation.entities.Groupable;
import com.callazo.green.builder.foundation.entities.LocalVariable;
import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.VariantControl;
import com.callazo.green.builder.foundation.entities.traits.EntityTraitDirector;
import com.callazo.green.builder.foundation.entities.traits.TraitDirector;
import com.callazo.green.builder.foundation.entities.traits.conditional.Conditional;
import com.callazo.green.builder.foundation.entities.traits.conditional.EnableConditional;
import com.callazo.green.builder.foundation.entities.traits.conditional.VariableColor;
import com.callazo.green.builder.foundation.entities.traits.link.Link;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.InvalidViewException;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializerLibrarian;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.Grouping;
import com.callazo.green.builder.foundation.view.ResourceDependentView;
import com.callazo.green.builder.foundation.view.TraitableView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewInfoSupportsSymbols;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.foundation.view.layer.Layer;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.DataOutputterEx;
import com.callazo.green.common.BuilderVersion;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.foundation.languages.LanguageFontRelation;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;
import com.callazo.green.toolscommon.revision.Revision;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Serializer for graphic views. It relies on inherited state such as the interaction, the snapshot
 * flag, the version flags and the control serializer librarian, which the methods here set and
 * read.
 */
public class GraphicViewSerializer extends ViewSerializer
{
    /**
     * Looked up once in the constructor and reused whenever a view saved as a symbol must have all
     * its controls grouped before writing.
     */
    private GroupEntitiesActuator groupEntitiesActuator;
    /**
     * Next z-position and region number handed out by createRegionContainingSingleEntity. Only
     * serializeOut resets it, so addEntityToSerialization continues numbering from wherever the
     * last write stopped.
     */
    private int zOrderIndex;

    public GraphicViewSerializer(ViewLibrarian viewLibrarian, LanguageInfo lookup, LanguageFontRelations languageFontRelations,
                                 ActuatorsDirector actuatorsDirector, ControlSerializerLibrarian controlSerializerLibrarian)
    {
        super(viewLibrarian, lookup, languageFontRelations, actuatorsDirector, controlSerializerLibrarian);
        zOrderIndex = 0;
        // The actuator is fetched by its class key from the inherited actuators director, and the
        // cast assumes that key maps to a GroupEntitiesActuator.
        groupEntitiesActuator = (GroupEntitiesActuator) this.actuatorsDirector.getActuator(GroupEntitiesActuator.class);
    }

    @Override
    public boolean canSerializeIn(final File file) throws InvalidViewException
    {
        // The header info is read from the file first, so files whose info block cannot be read
        // are rejected without parsing any XML.
        final SerializedViewInfo info = new SerializedViewInfo();

        if( !info.readInfo(file) )
            return false;

        // Express area and express controller views are refused here even if their XML would match
        // the namespace checked below.
        if( info.internalViewType == SerializedViewInfo.ViewType.EXPRESSAREA ||
        info.internalViewType == SerializedViewInfo.ViewType.EXPRESSCONTROLLER)
            return false;

        // Final acceptance is left to the superclass check against the CJV namespace.
        return super.canSerializeIn(file, CJVSerializer.XMLNS);
    }

    /**
     * The order matters. Resources come first from the binary stream, and only when an inputter is
     * given. The interaction and snapshot flag are stored before any reading, because
     * readInScreens and readInChildElement report through the stored interaction.
     */
    @Override
    public void initializeView(DataInputter inputter, View view, Element rootElement,
                               SerializationDirector.SerializeInInteraction interaction, boolean forSnapshot)
    {
        //Resource Directors
        if( inputter!= null )
        {
            final ResourceDirector resourceDirector = ((ResourceDependentView)view).getResourceDirector();
            resourceDirector.serializeIn(inputter);
        }
        serializeInInteraction = interaction;
        this.forSnapshot = forSnapshot;
        // View properties, including the locale, are read only when the interaction asks for
        // attachment info; otherwise the view keeps its current properties.
        if( interaction.readAttachmentInfo() )
            readInViewProperties(rootElement, view);
        // Traits are read in the same split and order that generateCJV writes them: Style and Link
        // from static-traits, then VariableColor, Conditional and EnableConditional from
        // runtime-traits. They come before layers because serializeInLayers resolves layer
        // conditions by id through the Conditional director.
        if (view instanceof TraitableView)
        {
            TraitableView traitableView = (TraitableView) view;
            Element staticTraitsList = rootElement.getChild("static-traits", CJVSerializer.XMLNS);
            TraitDirector directorT = traitableView.getTraitDirector(Style.class);
            directorT.serializeIn(staticTraitsList);
            directorT = traitableView.getTraitDirector(Link.class);
            directorT.serializeIn(staticTraitsList);

            Element runtimeTraitsList = rootElement.getChild("runtime-traits", CJVSerializer.XMLNS);
            directorT = traitableView.getTraitDirector(VariableColor.class);
            directorT.serializeIn(runtimeTraitsList);
            directorT = traitableView.getTraitDirector(Conditional.class);
            directorT.serializeIn(runtimeTraitsList);
            directorT = traitableView.getTraitDirector(EnableConditional.class);
            directorT.serializeIn(runtimeTraitsList);
        }
        // Screens are read before layers and groups, because both of those find controls in the
        // view by id.
        readInScreens(rootElement, view);
        final GraphicView graphicsView = (GraphicView) view;
        readInLayers(rootElement, graphicsView);
        List<LocalVariable> localVariables = serializeInLocalVariables(rootElement);
        graphicsView.setLocalVariables(localVariables);
        readInGroups(rootElement, view);
        // Variant controls are checked against the shared font relation for the view's own locale,
        // which primeViewsLanguage set when attachment info was read.
        VariantControl.Variant.validateLanguage(view, languageFontRelations.getLanguageFontRelation(view.getLanguageFontRelation().getLocale()));

    }

    /**
     * Only the language code is taken from the file, with English as the default. The font is
     * always the default font, so a font chosen earlier for the view is replaced. The writer
     * stores just Locale.getLanguage(), so a locale such as fr_CA is saved as "fr" and comes back
     * as fr with no country.
     */
    protected void primeViewsLanguage(View view, Element attachmentInfoElement)
    {
        Element langElement = attachmentInfoElement.getChild("supported-locale", CJVSerializer.XMLNS);
        String language = CJVSerializer.getAttributeValue(langElement, "lang", Locale.ENGLISH.toString());
        Locale assignedLocale = LanguageManager.createLocaleFromString(language);

        LanguageFontRelation lfr = new LanguageFontRelation(LanguageFontRelations.FONT_DEFAULT , assignedLocale);
        view.setLanguageFontRelation(lfr);
    }

    /**
     * This method will read in the CJV information related to an Entity from the serialized xml.
     *
     * @param element           the serialized form of the Entity assuming that it is a CJV xml file
     * @param view              the view to read the Entity into
     * @param parentRegion      the region that is a container for the entity
     * @param addToView         can be set false so that the entity doesn't actually get added to the view
     * @return  the deserialized Control, otherwise null
     */
    @Override
    public Control readInControl(final Element element, final View view, final Rectangle parentRegion, final boolean addToView)
    {
        // The control is created by the librarian, placed at its enclosing region's origin,
        // optionally added under its old id, and then given a last known index.
        final GraphicView graphicView = (GraphicView) view;

        if( element == null )
            return null;

        //store off the label (referenceName) find in the CJV.
        final String oldReferenceName = CJVSerializer.getAttributeValue(element, "id");

        final Control newControl = controlSerializerLibrarian.serializeIn(element, parentRegion, view, this, lookup);
        // The writer wraps every control in its own region sized to the control, so the region's x
        // and y are the control's saved location.
        newControl.setLocation(parentRegion.x, parentRegion.y);
        if(addToView)
        {
            graphicView.add(newControl, oldReferenceName);
        }
        final String lastKnownIndexPositionString = CJVSerializer.getAttributeValue(element, "index");

        // The current position in the view is the fallback index. It is replaced by the "index"
        // attribute only when that parses as an int: index="3" gives 3, while a missing or
        // non-numeric value makes parseInt throw NumberFormatException and the fallback is kept.
        int lastKnownIndexPosition = view.getEntityPosition(newControl);

        try {
            lastKnownIndexPosition = Integer.parseInt(lastKnownIndexPositionString);
        } catch (NumberFormatException e) {
            //carry on
        }
        newControl.setLastKnownIndexPosition(lastKnownIndexPosition);

        return newControl;
    }

    /**
     * This method will read in the CJV information related to an Entity from the serialized xml.
     *
     * @param element           the serialized form of the Entity assuming that it is a CJV xml file
     * @param newControl        the entity to deserialize into
     * @param view              the view to read the Entity into
     * @param parentRegion      the region that is a container for the entity
     * @param addToView         can be set false so that the entity doesn't actually get added to the view
     * @return  the deserialized Control, otherwise null.
     */
    @Override
    public Control readInControl(final Element element, final Control newControl, final View view, final Rectangle parentRegion,
                                 final boolean addToView)
    {
        // Same flow as the other readInControl, except the caller supplies the control and the
        // librarian fills it in rather than creating a new one.
        final GraphicView graphicView = (GraphicView) view;

        if( element == null )
            return null;

        controlSerializerLibrarian.serializeControlIn(newControl, element, parentRegion, view, this, lookup);

        //store off the label (referenceName) find in the CJV.
        final String oldReferenceName = CJVSerializer.getAttributeValue(element, "id");

        newControl.setLocation(parentRegion.x, parentRegion.y);

        if(addToView)
        {
            graphicView.add(newControl, oldReferenceName);
        }
        final String lastKnownIndexPositionString = CJVSerializer.getAttributeValue(element, "index");

        int lastKnownIndexPosition = view.getEntityPosition(newControl);

        try {
            lastKnownIndexPosition = Integer.parseInt(lastKnownIndexPositionString);
        } catch (NumberFormatException e) {
            //carry on
        }
        newControl.setLastKnownIndexPosition(lastKnownIndexPosition);

        return newControl;
    }

    @Override
    protected View createView(Element rootElement, DataInputter inputter, SerializationDirector.SerializeInInteraction interaction)
    {
        // Only the CJV namespace produces a view. The older builder namespace gets its own
        // message, and anything else is reported as an invalid view file; both of those return
        // null.
        final Namespace ns = rootElement.getNamespace();
        if (ns.equals(CJVSerializer.XMLNS))
        {
            // getVersionFlags fills the inherited mustHaveVersion and versionSupportingAllFeatures
            // from the root. The checks below run only when both are present.
            getVersionFlags(rootElement);
            if (mustHaveVersion != null && versionSupportingAllFeatures != null)
            {
                // If the file's required version is newer than the running application, the
                // mismatch is reported with code 1 and nothing is opened. For example, a file
                // requiring 3.0 opened by 2.5 returns null here.
                if( mustHaveVersion.isGreaterThan(VersionHelper.getCurrentApplicationVersion()) )
                {
                    interaction.informUserOfVersionMismatch(1);
                    return null;
                }

                // If only the full-feature version is newer, the mismatch is reported with code 0
                // and the view still opens.
                if( versionSupportingAllFeatures.isGreaterThan(VersionHelper.getCurrentApplicationVersion()) )
                {
                    interaction.informUserOfVersionMismatch(0);
                }
            }
            // The concrete class comes from getViewInstanceClass, so subclasses can change the
            // view type without changing this method.
            View view = viewLibrarian.getViewInstance(getViewInstanceClass());

            // Undo/redo is only enabled when the view is not read in for internal use.
            if( ! interaction.isForInternalUse() )
                view.setUndoRedoEnabled(true);

            return view;
        }
        if (ns.equals(CJVSerializer.VIEW_BUILDER_10_NS))
        {
            interaction.informUserOfInvalidView("ViewBuilder currently does not open ViewBuilder for WAP views. Please use ViewBuilder for WAP to edit those.");
            return null;
        }
        interaction.informUserOfInvalidView("This is not a valid view file");
        return null;
    }

    /**
     * Hook used by createView; subclasses override it to have the librarian build their own view
     * class.
     */
    protected Class getViewInstanceClass()
    {
        return GraphicView.class;
    }

    /**
     * Reads the attachment-info children in the same layout writeOutViewProperties produces. It
     * expects attachment-info to be present, since every lookup goes through that element.
     */
    protected void readInViewProperties(Element rootElement, View view)
    {
        GraphicView graphicView = (GraphicView) view;
        Element attachmentInfoElement = rootElement.getChild("attachment-info", CJVSerializer.XMLNS);
        Element userElement = attachmentInfoElement.getChild("action", CJVSerializer.XMLNS);
        graphicView.setActionType(CJVSerializer.getAttributeValue(userElement, "type"));

        userElement = attachmentInfoElement.getChild("action-category", CJVSerializer.XMLNS);
        graphicView.setActionCategory(CJVSerializer.getAttributeValue(userElement, "type"));

        userElement = attachmentInfoElement.getChild("instance", CJVSerializer.XMLNS);
        graphicView.setInstance(CJVSerializer.getAttributeValue(userElement, "type"));

        userElement = attachmentInfoElement.getChild("facet", CJVSerializer.XMLNS);
        graphicView.setFacet(CJVSerializer.getAttributeValue(userElement, "type"));

        userElement = attachmentInfoElement.getChild("ui-target", CJVSerializer.XMLNS);
        graphicView.setUITarget(CJVSerializer.getAttributeValue(userElement, "type"));

        userElement = attachmentInfoElement.getChild("target-resolution", CJVSerializer.XMLNS);
        // Width and height fall back to the small graphic resolution, and the predefined size
        // falls back to the default, attribute by attribute.
        int width = CJVSerializer.getAttributeValue(userElement, "width", GraphicView.SMALL_GRAPHIC_RESOLUTION.width);
        int height = CJVSerializer.getAttributeValue(userElement, "height", GraphicView.SMALL_GRAPHIC_RESOLUTION.height);
        Integer predefinedScreenSize = CJVSerializer.getAttributeValue(userElement, "size", GraphicView.DEFAULT_PREDEFINED_SCREEN_SIZE.intValue());
        graphicView.setSize(new Dimension(width, height));
        graphicView.setPredefinedScreenSize(predefinedScreenSize);

        primeViewsLanguage(view, attachmentInfoElement);

        userElement = attachmentInfoElement.getChild("theme", CJVSerializer.XMLNS);
        // The theme is found by the stored name, and the default theme's name is used when no type
        // is given.
        graphicView.setTheme(ThemeLibrarian.getThemeBasedOnName(CJVSerializer.getAttributeValue(userElement, "type", GraphicView.getDefaultTheme().getThemeName())));

        userElement = attachmentInfoElement.getChild("background-color", CJVSerializer.XMLNS);
        final String colorValue = CJVSerializer.getAttributeValue(userElement, "value");
        graphicView.setBackgroundColor(Style.convertStringToColor(colorValue));

        userElement = attachmentInfoElement.getChild("author", CJVSerializer.XMLNS);
        graphicView.setAuthor(CJVSerializer.getText(userElement));

        userElement = attachmentInfoElement.getChild("notes", CJVSerializer.XMLNS);
        graphicView.setNotes(CJVSerializer.getText(userElement));

        // Revision history sits directly under the root, not under attachment-info.
        Element revisionHistoryElement = rootElement.getChild("revision-history", CJVSerializer.XMLNS);
        graphicView.setRevisionHistory(getRevisionHistory(revisionHistoryElement));

        //read in system base info
        view.setSystemBaseInfo(serializeInSystemBaseInfo(attachmentInfoElement));
    }
    
    /**
     * The list from serializeInLayers replaces the view's layers outright.
     */
    private void readInLayers(Element rootElement, GraphicView view)
    {
        view.setLayers(serializeInLayers(rootElement, view));
    }

    /**
     * Returns null when attachment-info has no system child, which matches
     * serializeOutSystemBaseInfo writing nothing for a null value. Note that the constructor takes
     * the name first and the base path second.
     */
    public SystemBaseInfo serializeInSystemBaseInfo(final Element attachmentInfoBranchElement)
    {
        Element systemElement = attachmentInfoBranchElement.getChild("system", CJVSerializer.XMLNS);
        if( systemElement != null )
        {
            Element basePathElement = systemElement.getChild("base-path", CJVSerializer.XMLNS);
            Element nameElement = systemElement.getChild("name", CJVSerializer.XMLNS);

            return new SystemBaseInfo( CJVSerializer.getAttributeValue(nameElement, "value"), CJVSerializer.getAttributeValue(basePathElement, "value"));
        }
        return null;
    }

    /**
     * Always returns a list, which is empty when there is no local-variables element.
     */
    public List<LocalVariable> serializeInLocalVariables(final Element graphicViewRoot)
    {
        List<LocalVariable> variables = new ArrayList<>();
        Element localVariablesElem = graphicViewRoot.getChild("local-variables", CJVSerializer.XMLNS);
        if( localVariablesElem != null )
        {
            List<Element> variableElements = localVariablesElem.getChildren("variable", CJVSerializer.XMLNS);
            for( Element variableElement: variableElements)
            {
                String name = CJVSerializer.getAttributeValue(variableElement, "name");
                String type = CJVSerializer.getAttributeValue(variableElement, "type");
                // A missing or empty type defaults to integer. Types are written in lower case and
                // upper-cased here, so type="integer" maps to INTEGER. An unknown name makes
                // Enum.valueOf throw IllegalArgumentException.
                if( type == null || type.length() == 0)
                    type = LocalVariable.Type.INTEGER.name().toLowerCase();
                LocalVariable localVariable = new LocalVariable(LocalVariable.Type.valueOf(type.toUpperCase()), name);
                variables.add(localVariable);
            }
        }
        return variables;
    }

    /**
     * Builds a fresh layer list from the file. When the layers element is missing, the view's
     * current layers are carried over into the new list.
     */
    public List<Layer> serializeInLayers(final Element graphicViewRoot, GraphicView view)
    {
        TraitDirector conditionalsDirector = view.getTraitDirector(Conditional.class);

        List<Layer> layers = new ArrayList<>();
        Element layersElement = graphicViewRoot.getChild("layers", CJVSerializer.XMLNS);
        if( layersElement != null )
        {
            List<Element> layerElements = layersElement.getChildren( "layer", CJVSerializer.XMLNS);
            for( Element layerElement: layerElements)
            {
                String name = CJVSerializer.getAttributeValue(layerElement, "name");
                Layer layer = new Layer(name, new EntityTraitDirector());
                // Boolean.parseBoolean treats anything other than "true", ignoring case, as false,
                // including a missing attribute.
                boolean isLocked = Boolean.parseBoolean(CJVSerializer.getAttributeValue(layerElement, "locked"));
                if( isLocked )
                    layer.lock();
                // A condition id that matches no loaded Conditional is ignored, and the layer is
                // left unconditioned.
                String conditionalRefId = CJVSerializer.getAttributeValue(layerElement, "conditional-idref", "");
                if( !conditionalRefId.isEmpty() )
                {
                    Conditional condition = (Conditional) conditionalsDirector.getTrait(conditionalRefId);
                    if( condition != null)
                        layer.setTrait(Conditional.class, condition, view);
                }
                // Controls are matched by id among those already read from the screen. An id with
                // no match is kept as an alias instead of being dropped.
                List<Element> controlElements = layerElement.getChildren("control", CJVSerializer.XMLNS);
                for( Element controlElement: controlElements)
                {
                    String controlId = CJVSerializer.getAttributeValue(controlElement, "id");
                    Control control = view.findControl(controlId);
                    if( control != null)
                        layer.add(control);
                    else
                        layer.addControlAlias(controlId);
                }
                layers.add(layer);
            }
        }
        else
            layers.addAll( view.getLayers() );
        return layers;
    }

    /**
     * A missing screen or body is reported through the interaction when there is one, and no
     * controls are read.
     */
    private void readInScreens(Element rootElement, View view)
    {
        Element screenElement = rootElement.getChild("screen", CJVSerializer.XMLNS);
        if( screenElement == null )
        {
            if( serializeInInteraction != null )
                serializeInInteraction.informUserOfInvalidView("Could not find screen element");
            return;
        }
        Element bodyElement = screenElement.getChild("body", CJVSerializer.XMLNS);
        if( bodyElement == null )
        {
            if( serializeInInteraction != null )
                serializeInInteraction.informUserOfInvalidView("Could not find body element");
            return;
        }
     	// The attribute is read without a namespace; a missing value parses as false. The flag is
     	// only ever set to true here, so false leaves the view's current setting.
     	boolean autoGenerateAffected = Boolean.parseBoolean(bodyElement.getAttributeValue("auto-generate-affected"));
     	if (autoGenerateAffected ) ((GraphicView)view).setIsAutoGenerateAffected(true);

        readInChildrenElements(bodyElement, null, view);
    }

    /**
     * Walks every child in document order, with no name or namespace filter.
     */
    private void readInChildrenElements(final Element parentElement, final Rectangle parentRegion, final View view)
    {
        final Iterator iterator = parentElement.getChildren().iterator();

        while (iterator.hasNext()) {
            final Element childElement = (Element) iterator.next();
            readInChildElement(childElement, parentRegion, view);
        }
    }

    private void readInChildElement(final Element element, final Rectangle parentRegion, final View view)
    {
        final String name = element.getName();

        // A region replaces the parent region for its own children. Coordinates are taken as
        // stored and are not offset by the outer region.
        if (name.equals("region")) {
            final Rectangle region = fillInRegion(element);
            readInChildrenElements(element, region, view);
        } else {
                // Any child that is not a region is handed to readInControl as a control and added
                // to the view. The interaction is told about each control that comes back.
                final Control control = readInControl(element, view, parentRegion, true);
                if( control != null && serializeInInteraction != null )
                    serializeInInteraction.entityAdded(control);
        }
    }

    /**
     * Each bound falls back independently to the matching field of GraphicView.DEFAULT_REGION when
     * its attribute is absent.
     */
    private Rectangle fillInRegion(final Element regionElement)
    {
        Rectangle region = new Rectangle();

        region.x = CJVSerializer.getAttributeValue(regionElement, "x-position", GraphicView.DEFAULT_REGION.x);
        region.y = CJVSerializer.getAttributeValue(regionElement, "y-position", GraphicView.DEFAULT_REGION.y);
        region.width = CJVSerializer.getAttributeValue(regionElement, "width", GraphicView.DEFAULT_REGION.width);
        region.height = CJVSerializer.getAttributeValue(regionElement, "height", GraphicView.DEFAULT_REGION.height);

        return region;
    }

    /**
     * Every child of group-list is treated as a top-level group; without a group-list nothing is
     * grouped.
     */
    private void readInGroups(Element rootElement, View view)
    {

        Element groupList = rootElement.getChild("group-list", CJVSerializer.XMLNS);
        if (groupList == null){
            return;
        }

        final Iterator iterator = groupList.getChildren().iterator();
        while (iterator.hasNext()) {
            final Element groupElement = (Element) iterator.next();
            readInGroupMembers(groupElement, view);
        }
    }

    /**
     * Members, including nested groups, are read before the existence check, so nested groups get
     * registered even when this group's id is already taken.
     */
    private Group readInGroupMembers(Element groupElement, View view)
    {
        final String oldReferenceName = CJVSerializer.getAttributeValue(groupElement, "id");

        //Only create a group if it doesn't exist yet and has more than one member
        final Iterator iterator = groupElement.getChildren().iterator();
        List members = new Vector<>();
        while (iterator.hasNext()) {
            final Element memberElement = (Element) iterator.next();

            final Groupable member = readInIndividualGroupMember(memberElement, view);
            // Unresolved idrefs and nested groups that were discarded come back as null and are
            // skipped, so they do not count toward the size check below.
            if(member != null)
               members.add(member);
        }

        //Check if the Group has already been created.
        if(!((GraphicView)view).isExistingGroup(oldReferenceName)) {

            BasicGroup group = new BasicGroup();
            group.setId(oldReferenceName);
                     group.setGroupables(members);

            // A group left with zero or one member is dropped. For example, members A and an
            // unknown id leave size 1, so null is returned and A stays ungrouped. The writer
            // applies the same rule, skipping groups with one child or fewer.
            if(group.size()<=1)
                return null;

            // The group is registered only on views that implement Grouping, but it is returned
            // either way, so a parent group can still hold it as a member.
            if(view instanceof Grouping) {
                ((Grouping)view).addGroup(group, oldReferenceName);
            }
            return group;
        } else {
            return null;
        }
    }

    /**
     * A "group" child recurses into a nested group; any other child is resolved by its idref,
     * whatever its element name.
     */
    private Groupable readInIndividualGroupMember(final Element memberElement, final View view)
    {
        if (memberElement.getName().equals("group")) {
            return readInGroupMembers(memberElement, view);
        }

        final String referenceName = CJVSerializer.getAttributeValue(memberElement, "idref");
        return view.findControl(referenceName);
    }

    @Override
    public boolean serializeOut(final File file, final SerializationDirector.SerializeOutInteraction interaction)
    {
        // A null file is refused before any state changes, including the z-order reset.
        if( file == null )
            return false;
    	zOrderIndex = 0; //This must reset the Z-Order position to 0 before writing out Regions

        final SerializedViewInfo info = new SerializedViewInfo();

        final View view = interaction.getView();
        // The system directory is derived from the target file before anything is written.
        view.setSystemDirectory(SerializationDirector.getSystemDirectory(file));

        final DataOutputterEx outputter;
        try {
        	// Any failure to open the outputter is rethrown unchecked, so the caller never gets
        	// false for that case.
        	outputter = getAppropriateDataOutputter(file, interaction);
        } catch( Exception e ){
        	throw new RuntimeException(e);
        }
        // The binary stream is written in this order: marker, version text, resources, then, after
        // the document is built, the resource director's output and the info block.
        writeMarker(view, outputter, interaction);

        writeOutVersionText(view, outputter, interaction);

        // Write out all EQ resources used in the view
        writeEquipmentBuilderResources(view, outputter);

        // Symbol saves group every control first, so the new group is included in the group-list
        // that generateCJV writes.
        if (((ViewInfoSupportsSymbols)view.getViewInfo()).savedAsSymbol())
        	groupAllEntitiesInView(view);


        // Revision history changes only for saves that are not internal. A Save As that does not
        // retain history clears it first, and the new revision is added before generation so it
        // appears in the document.
        if(!interaction.isInternalSerializeOut()) {
            if( interaction.isSaveAs() && !interaction.retainRevHistory())
                view.clearRevisionHistory();
            view.addRevision(new Revision());
        }

        final Document document = generateCJV(view, interaction, false);

        ((ResourceDependentView)view).getResourceDirector().serializeOut(outputter, document,
                interaction.cleanupUnusedResources(), view.isPermissionsProtected());

        final BufferedImage previewImage;
        // The preview uses the info block's offset, and the image is flushed after the file is
        // written.
        if(interaction.generatePreview())
        	previewImage = generatePreviewImage(view, info.offset);
        else
        	previewImage = null;

        setIsLockedFromUser(info, view, file, interaction);
        info.setCreatedBy(view.getCreatedBy());
        info.lastEditedBy = interaction.getLastEditedByFlag();
        info.setLastSavedFilename(file.getName());
        info.setFileFormatVersion(view.getViewInfo().getFormatVersion());
        // The info block records the version attribute of the generated root, so the header
        // matches the document just built.
        info.version = document.getRootElement().getAttributeValue("version");
        writeInternalViewTypeToInfo(info, view);
        info.writeInfo(outputter);

        // The view is renamed and bound to the file only when writing succeeded and the
        // interaction asks for it. A failed write leaves the view's file and name as they were,
        // and is thrown after the close below, so the director removes the partial file and tells
        // the user (a protected view is refused so: this build cannot encipher its source).
        final boolean written = writeOutFile(document, previewImage, outputter);
        if(written)
        {
        	if( interaction.nameViewFile() )
        	{
        		view.setFile(file);
        		view.setName(file.getName());
        		view.setNamedView(true);
        		view.setViewErrorFlag(0);
        	}
        }

        if(previewImage!=null)
            previewImage.flush();

        // If closing fails the method returns false at once. The exception for an unwritten source
        // is raised only after a successful close.
        try {
            outputter.close();
        } catch (IOException e) {
            return false;
        }
        if (!written)
            throw new IllegalStateException("The view source could not be written to " + file);
        return true;
    }

    /**
     * Views protected by permissions get the outputter from getDataOutputter; every other view
     * uses getPreFiveZeroDataOutputter.
     */
    protected DataOutputterEx getAppropriateDataOutputter(File file, SerializationDirector.SerializeOutInteraction interaction) throws Exception
    {
        DataOutputterEx outputter;
        if (interaction.getView().isPermissionsProtected())
            outputter = getDataOutputter(file);
        else
            outputter = getPreFiveZeroDataOutputter(file);
        return outputter;
    }

    @Override
    public void writeInternalViewTypeToInfo(final SerializedViewInfo info, View view)
    {
    	// The view type stored in the info block is what canSerializeIn checks later to turn away
    	// express views.
    	info.internalViewType = ((GraphicView)view).getViewType();
    }

    @Override
    public Document generateCJV(View view, SerializationDirector.SerializeOutInteraction interaction, boolean forSnapshot)
    {
    	// Both version flags start at 2.5 on every generation. Later steps pass higher versions
    	// through the setters, and writeOutVersionAttributes writes the result at the end.
    	this.forSnapshot = forSnapshot;
        // default version for all features
        versionSupportingAllFeatures = new BuilderVersion("2.5");
        mustHaveVersion = new BuilderVersion("2.5");

        Element root = new Element("view", CJVSerializer.XMLNS);
        Document document = new Document(root);

        // add namespaces attributes and schemaLocation
        writeOutRootInfo(document);

        // The root's children appear in call order: attachment-info, local-variables, layers and
        // revision history, then group-list, the two trait branches, and finally screen.
        writeOutViewProperties(document, view, interaction);

        writeOutGroups(document, view, interaction);


        // The trait branches are added before the screen so they come before it in the document,
        // but they are filled only after the screen has been written.
        Element staticTraitsList = addBranch(document, "static-traits", CJVSerializer.XMLNS);
        Element runtimeTraitsList = addBranch(document, "runtime-traits", CJVSerializer.XMLNS);

        writeOutScreens(document, interaction.getView(), interaction);
        if (view instanceof TraitableView) {
            TraitableView traitableView = (TraitableView) view;

            TraitDirector directorT = traitableView.getTraitDirector(Style.class);
            directorT.serializeOut(staticTraitsList, this, interaction);
            directorT = traitableView.getTraitDirector(Link.class);
            directorT.serializeOut(staticTraitsList, this, interaction);
            directorT = traitableView.getTraitDirector(VariableColor.class);
            directorT.serializeOut(runtimeTraitsList, this, interaction);
            directorT = traitableView.getTraitDirector(Conditional.class);
            directorT.serializeOut(runtimeTraitsList, this, interaction);
            directorT = traitableView.getTraitDirector(EnableConditional.class);
            directorT.serializeOut(runtimeTraitsList, this, interaction);
        }

        // The version attributes are written last so they reflect every version raised by
        // properties, groups and traits.
        writeOutVersionAttributes(root);
        writeOutFixers(view, root);

        return document;
    }

    @Override
    public Element writeOutEntity(Element parentElement, Control control, View view)
    {
        Element controlElement = controlSerializerLibrarian.serializeOut(parentElement, control, view, this);
        if (controlElement != null) {
            parentElement.addContent(controlElement);
        }
        return controlElement;
    }

    /**
     * Adds the control, wrapped in its own region, to the body of an already serialized view.
     */
    @Override
    public Element addEntityToSerialization(Document serializedView, Control control, View view)
    {
        // Returns null, changing nothing, when the document has no screen or body element.
        Element root = serializedView.getRootElement();
        Element screenElement = root.getChild("screen", CJVSerializer.XMLNS);
        if( screenElement == null )
            return null;
        Element bodyElement = screenElement.getChild("body", CJVSerializer.XMLNS);
        if( bodyElement == null )
            return null;
        // The region takes the next zOrderIndex value without a reset, continuing the numbering
        // from the last write.
        Element regionElement = createRegionContainingSingleEntity(control);
        bodyElement.addContent(regionElement);
        return writeOutEntity(regionElement, control, view);
    }

    private void groupAllEntitiesInView(View view)
    {
        // Passes every control in the view to the group actuator.
        groupEntitiesActuator.actuate(view.getControls(), view, false);
    }

    private void writeOutRootInfo(Document document)
    {
        // Declares the XML Schema instance namespace on the root and sets schemaLocation in it.
        // Document version 2.0 goes on the root separately from the builder version attributes.
        Element root = document.getRootElement();

        Namespace xsi = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

        root.addNamespaceDeclaration(xsi);
        root.setAttribute("schemaLocation", "http://www.callazo.com/cjv2.0 cjv2.0.xsd", xsi);

        // Version
        root.setAttribute("version", "2.0");
    }

    /**
     * Writes the elements that readInViewProperties expects, plus local-variables, layers and
     * revision history directly under the root.
     */
    private void writeOutViewProperties(Document document, View view, SerializationDirector.SerializeOutInteraction interaction)
    {
        final Element parent = document.getRootElement();
        if( parent == null )
            return;
        GraphicView graphicView = (GraphicView) view;

        Element attachmentInfo = new Element("attachment-info", CJVSerializer.XMLNS);
        parent.addContent(attachmentInfo);

        Element userElement = new Element("action", CJVSerializer.XMLNS);
        CJVSerializer.setAttributeValue(userElement, "type", graphicView.getActionType());
        attachmentInfo.addContent(userElement);

        userElement = new Element("action-category", CJVSerializer.XMLNS);
        CJVSerializer.setAttributeValue(userElement, "type", graphicView.getActionCategory());
        attachmentInfo.addContent(userElement);

        userElement = new Element("instance", CJVSerializer.XMLNS);
        CJVSerializer.setAttributeValue(userElement, "type", graphicView.getInstance());
        attachmentInfo.addContent(userElement);

        userElement = new Element("facet", CJVSerializer.XMLNS);
        CJVSerializer.setAttributeValue(userElement, "type", graphicView.getFacet());
        attachmentInfo.addContent(userElement);

        userElement = new Element("ui-target", CJVSerializer.XMLNS);
        CJVSerializer.setAttributeValue(userElement, "type", graphicView.getUITarget());
        attachmentInfo.addContent(userElement);

        userElement = new Element("target-resolution", CJVSerializer.XMLNS);
        CJVSerializer.setAttributeValue(userElement, "size", graphicView.getPredefinedScreenSize().intValue());
        CJVSerializer.setAttributeValue(userElement, "height", graphicView.getSize().height);
        CJVSerializer.setAttributeValue(userElement, "width", graphicView.getSize().width);
        attachmentInfo.addContent(userElement);

        userElement = new Element("supported-locale", CJVSerializer.XMLNS);
        LanguageFontRelation lfr = graphicView.getLanguageFontRelation();
        // Only the language code is stored, so country and variant parts of the locale are lost.
        CJVSerializer.setAttributeValue(userElement, "lang", lfr.getLocale().getLanguage());
        attachmentInfo.addContent(userElement);

        userElement = new Element("theme", CJVSerializer.XMLNS);
        CJVSerializer.setAttributeValue(userElement, "type", graphicView.getTheme().getThemeName());
        attachmentInfo.addContent(userElement);

        userElement = new Element("background-color", CJVSerializer.XMLNS);
        CJVSerializer.setAttributeValue(userElement, "value", Style.convertColorToString(graphicView.getBackgroundColor()));
        attachmentInfo.addContent(userElement);

        userElement = new Element("author", CJVSerializer.XMLNS);
        userElement.addContent(graphicView.getAuthor());
        attachmentInfo.addContent(userElement);

        userElement = new Element("notes", CJVSerializer.XMLNS);
        userElement.addContent(graphicView.getNotes());
        attachmentInfo.addContent(userElement);

        Element localVariableElement = new Element( "local-variables", CJVSerializer.XMLNS);
        serializeOutLocalVariables(localVariableElement, graphicView.getLocalVariables());
        parent.addContent(localVariableElement);

        // The layers element is written even when the interaction turns layers off. An empty
        // element then makes serializeInLayers return no layers rather than keeping the view's
        // current ones.
        Element layersElement = new Element( "layers", CJVSerializer.XMLNS);
        if( interaction.shouldWriteLayers() )
        {
            serializeOutLayers(layersElement, graphicView.getLayers());
        }
        parent.addContent(layersElement);

        serializeOutSystemBaseInfo(attachmentInfo, view.getSystemBaseInfo());

        setRevisionHistory(parent, graphicView.getRevisionHistory(), CJVSerializer.XMLNS);

        // The view's own version requirements are passed on for the final version attributes.
        setVersionSupportingAllFeatures(graphicView.getVersion().getVersion());
        setMinimumRequiredVersion(graphicView.getVersion().getMinimumRequiredVersion());
    }


    /**
     * Writes nothing when the info is null. Otherwise any existing system children are removed
     * first, so the branch holds exactly one.
     */
    public void serializeOutSystemBaseInfo(final Element attachmentInfoBranchElement, final SystemBaseInfo systemBaseInfo)
    {
        if( systemBaseInfo != null )
        {
            Element systemElement = new Element("system", CJVSerializer.XMLNS);
            Element basePathElement = new Element("base-path", CJVSerializer.XMLNS);
            Element nameElement = new Element("name", CJVSerializer.XMLNS);

            CJVSerializer.setAttributeValue(basePathElement, "value", systemBaseInfo.getBasePath());
            CJVSerializer.setAttributeValue(nameElement, "value", systemBaseInfo.getSystemName());

            systemElement.addContent(basePathElement);
            systemElement.addContent(nameElement);

            attachmentInfoBranchElement.removeChildren("system", CJVSerializer.XMLNS);

            attachmentInfoBranchElement.addContent(systemElement);
        }
    }

    /**
     * Writes nothing for a null or empty list, which the reader turns back into an empty list.
     * Types are written in lower case.
     */
    public void serializeOutLocalVariables(final Element localVariablesElement, final List<LocalVariable> variables)
    {
        if( variables != null && variables.size() > 0)
        {
            for( LocalVariable variable: variables )
            {
                Element variableElement = new Element( "variable", CJVSerializer.XMLNS );
                CJVSerializer.setAttributeValue(variableElement, "name", variable.getName());
                CJVSerializer.setAttributeValue(variableElement, "type", variable.getType().name().toLowerCase());
                localVariablesElement.addContent(variableElement);
            }
        }
    }

    /**
     * Each layer records its name, its lock state as "true" or "false", its condition id when it
     * has a condition, and one control element per control id.
     */
    public void serializeOutLayers(final Element layersElement, List<Layer> layers)
    {
        if( layers != null && layers.size() > 0)
        {
            for( Layer layer: layers )
            {
                Element layerElement = new Element( "layer", CJVSerializer.XMLNS );
                CJVSerializer.setAttributeValue(layerElement, "name", layer.getName());
                CJVSerializer.setAttributeValue(layerElement, "locked", Boolean.toString(layer.isLocked()));
                if( layer.hasCondition() )
                {
                    Conditional condition = layer.getCondition();
                    CJVSerializer.setAttributeValue(layerElement, "conditional-idref", condition.getId());
                }
                layersElement.addContent(layerElement);
                for( Control control: layer.getControls() )
                {
                    Element controlElement = new Element( "control", CJVSerializer.XMLNS );
                    CJVSerializer.setAttributeValue(controlElement, "id", control.getId());
                    layerElement.addContent(controlElement);
                }
            }
        }
    }

    /**
     * The group-list element is always added for Grouping views, even when empty. The group
     * version requirements are raised only when there is at least one root group.
     */
    private void writeOutGroups(Document document, View view, SerializationDirector.SerializeOutInteraction interaction)
    {
        //if View is of type Grouping write out Groups
        if(view instanceof Grouping){
            Element groupList = new Element("group-list", CJVSerializer.XMLNS);
            document.getRootElement().addContent(groupList);

            final List groups = getRootGroups((Grouping)view);
            if(!groups.isEmpty()) {
                final VersionHelper groupVersion = new VersionHelper(BasicGroup.GROUP_CURRENT_VERSION,
                                                                     BasicGroup.GROUP_MINIMUM_VERSION_REQUIRED);

                setVersionSupportingAllFeatures(groupVersion.getVersion());
                setMinimumRequiredVersion(groupVersion.getMinimumRequiredVersion());
            }

            // Only root groups are written here, each one only if the interaction accepts it;
            // nested groups are written inside their parents.
            for (Object groupObject : groups) {
                Group group = (Group) groupObject;
                if( interaction.serializeOut(group) )
                    writeOutGroupAndMembers(groupList, group);
            }
        }
    }

    /**
     * A group with no parent group counts as a root group.
     */
    private List getRootGroups(Grouping grouper)
    {
        final List<Group> rootGroups = new Vector<>();

        for (final Iterator iterator = grouper.getGroupsIterator(); iterator.hasNext();) {
            final Group group = (Group) iterator.next();

            if (group.getGroup() == null)
                rootGroups.add(group);
        }

        return rootGroups;
    }

    /**
     * The element is attached only when it has more than one child. A nested group that was
     * dropped lowers the count: a member plus a nested one-member group leaves one child, so the
     * outer group is dropped too.
     */
    private void writeOutGroupAndMembers(Element parentElement, Group group)
    {

        final Element groupElement = new Element("group", CJVSerializer.XMLNS);
        CJVSerializer.setAttributeValue(groupElement, "id", group.getId());

        for (Object o : group.getGroupables()) {
            Groupable member = (Groupable) o;

            writeOutIndividualGroupMember(groupElement, member);
        }
        if(groupElement.getChildren().size() > 1)
            parentElement.addContent(groupElement);
    }

    /**
     * Nested groups recurse into this group's element; every other member becomes a "member"
     * element carrying its id as idref.
     */
    private void writeOutIndividualGroupMember(Element parentElement, Groupable member)
    {
        if (member instanceof Group) {
            writeOutGroupAndMembers(parentElement, (Group) member);
        } else {
            Element memberElement = new Element("member", CJVSerializer.XMLNS);
            CJVSerializer.setAttributeValue(memberElement, "idref", member.getId());
            parentElement.addContent(memberElement);
        }
    }

    /**
     * Skips controls whose highest-level container is serialized out as well.
     */
    private void writeOutScreens(Document document, View view, SerializationDirector.SerializeOutInteraction interaction)
    {
        // One screen with the fixed id "main" holds every written control.
        Element screenElement = new Element("screen", CJVSerializer.XMLNS);
        CJVSerializer.setAttributeValue(screenElement, "id", "main");
        CJVSerializer.setAttributeValue(screenElement, "allow-absolute-position", "true");
        Element bodyElement = new Element("body", CJVSerializer.XMLNS);
        document.getRootElement().addContent(screenElement);
        screenElement.addContent(bodyElement);

        for(Iterator i = view.getControls().iterator(); i.hasNext(); ) {
            final Control control = (Control) i.next();

            final Entity container;
            // A control is written only if the interaction accepts it, and only if it has no
            // highest-level container or that container is not being written. For example, a
            // control inside accepted container C is skipped, but it is written at top level when
            // C is rejected.
            if( interaction.serializeOut(control) && ((container = ContainerFacility.getHighestLevelContainer(control)) == null || !interaction.serializeOut(container)) )
                writeOutEntityInsideRegion(bodyElement, control, view);
        }
    }

    /**
     * Wrapping each control in its own region lets the reader place it at the region's x and y.
     */
    private void writeOutEntityInsideRegion(Element bodyElement, Control control, View view)
    {
        //add a region to surround each entity
        Element region = createRegionContainingSingleEntity(control);
        bodyElement.addContent(region);

        writeOutEntity(region, control, view);
    }

    /**
     * The region takes the control's location and bounds size. Its layout is fixed as "reflow",
     * and its z-position and id suffix share one counter value.
     */
    private Element createRegionContainingSingleEntity(Control control)
    {
        Element region = new Element("region", CJVSerializer.XMLNS);
        final Point location = control.getLocation();
        final int width = control.getBounds().width;
        final int height = control.getBounds().height;
        CJVSerializer.setAttributeValue(region, "x-position", location.x);
        CJVSerializer.setAttributeValue(region, "y-position", location.y);
        CJVSerializer.setAttributeValue(region, "width", width);
        CJVSerializer.setAttributeValue(region, "height", height);
        CJVSerializer.setAttributeValue(region, "layout", "reflow");
        // Post-increment gives the first region after a reset z-position 0 and id "region0", the
        // next 1 and "region1".
        final int order = zOrderIndex++;
        CJVSerializer.setAttributeValue(region, "z-position", order);
        CJVSerializer.setAttributeValue(region, "id", "region" + order);
        return region;
    }
}
