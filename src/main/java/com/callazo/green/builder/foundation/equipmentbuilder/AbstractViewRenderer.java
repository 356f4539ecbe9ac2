/*
 * Drives an editing foundation's active view for an outside caller. Each view operation looks up
 * an actuator by class from the foundation's actuators director and hands it a small interaction
 * object whose fixed or forwarded answers replace user prompts. Results come back as booleans or
 * created objects. initialize must run first, since the view operations read the foundation field
 * and symbol adding and view opening pass on the language info it stores. Most methods act on
 * whatever view the view director reports as active, so a view is normally created or opened
 * before sizing, control creation, permissions, alarms and saving. The zip helpers near the end
 * read entries from secure signed view files without opening a view.
 */
package com.callazo.green.builder.foundation.equipmentbuilder;

import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.GroupFacilitator;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.AddGraphicControlActuator;
import com.callazo.green.builder.foundation.actuators.AddSymbolActuator;
import com.callazo.green.builder.foundation.actuators.CloseViewActuator;
import com.callazo.green.builder.foundation.actuators.EditLinkActuator;
import com.callazo.green.builder.foundation.actuators.NewViewActuator;
import com.callazo.green.builder.foundation.actuators.OpenViewActuator;
import com.callazo.green.builder.foundation.actuators.SaveViewActuator;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.Group;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.ImageControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.InlineTextControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.SingleLineTextControl;
import com.callazo.green.builder.foundation.entities.traits.link.Link;
import com.callazo.green.builder.foundation.imports.bacview.ExternalBacviewXMLImportParser;
import com.callazo.green.builder.foundation.interaction.CloseViewInteraction;
import com.callazo.green.builder.foundation.interaction.ErrorsHolder;
import com.callazo.green.builder.foundation.interaction.NewViewInteraction;
import com.callazo.green.builder.foundation.interaction.SaveViewInteraction;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.view.EquipmentBuilderResourceContainer;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.foundation.view.bacview.BacviewView1;
import com.callazo.green.builder.foundation.view.bacview.BacviewView2;
import com.callazo.green.builder.foundation.view.express.ExpressAreaView;
import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.green.common.Dom4jHelper;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageFontRelation;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceKey;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.Permissions;
import com.callazo.green.common.foundation.permissions.PermissionsId;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.green.common.salamander.SalamanderUtility;
import com.callazo.green.common.salamander.service.PermissionsUtility;
import com.callazo.salamander.api.permissions.FilePermissions;
import com.callazo.salamander.api.permissions.FilePermissionsGroup;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.api.view.ViewCreatorInteraction;
import com.callazo.salamander.api.view.ViewEntity;
import com.callazo.salamander.api.view.ViewFileRendererGenerator;
import com.callazo.salamander.api.view.ViewRendererAPI;
import com.callazo.salamander.api.view.ViewSaveInteraction;
import com.callazo.salamander.api.view.ViewType;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipInputStream;

import org.dom4j.Element;

/**
 * Common base class for view renderers, including permissions handling, view sizing, and view operations.
 *
 */
public abstract class AbstractViewRenderer implements ViewRendererAPI {
    /**
     * Codes stored through View.setPredefinedScreenSize by the private setViewSize: small goes
     * with the navigation-tree sizes, large with the sizes without the tree, and custom with any
     * other dimension.
     */
    private static final int VIEW_SIZE_SMALL = 0;
    private static final int VIEW_SIZE_LARGE = 1;
    private static final int VIEW_SIZE_CUSTOM = 2;

    /**
     * Joined with the extension, this gives the preview entry name read from view files;
     * extractPreviewImage also puts a timestamp between the two parts for the output file name.
     */
    private static final String GRAPHIC_PREVIEW_FILENAME = "preview";
    private static final String GRAPHIC_PREVIEW_EXTENSION = ".png";

    /**
     * Set by initialize and null before it, so view operations called earlier fail with a
     * NullPointerException.
     */
    protected Foundation foundation;
    /**
     * Language captured once at initialize and passed to the symbol and open-view actuators; later
     * application language changes are not picked up.
     */
    private LanguageInfo languageInfo;

    protected AbstractViewRenderer() {}

    /**
     * Must be called before any view operation. The current application language is read from the
     * internationalization object at this moment only.
     */
    public void initialize(Foundation foundation, InternationalizationLord internationalizationLord) {
        this.foundation = foundation;
        this.languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
    }

    /**
     * Always reports false and changes no state.
     */
    public boolean stop() {
        return false;
    }

    /**
     * The locale is applied only after creation succeeds, because setLocale writes to the newly
     * active view; on failure the locale is ignored and false is returned.
     */
    public boolean createNewView(final ViewCreatorInteraction viewCreatorInteraction) {
        boolean result = false;
        if (createNewViewInternal(viewCreatorInteraction)) {
            setLocale(viewCreatorInteraction.getLocale());
            result = true;
        }
        return result;
    }

    /**
     * Runs the new-view actuator with an interaction that answers from the caller's request
     * instead of a dialog. Returns false at once if no such actuator is registered.
     */
    public boolean createNewViewInternal(final ViewCreatorInteraction viewCreatorInteraction) {
        NewViewActuator newViewActuator = (NewViewActuator) foundation.getActuatorsDirector().getActuator(NewViewActuator.class);

        if (newViewActuator == null)
            return false;

        // Single-element array so the anonymous interaction can record a refusal, since a captured
        // local cannot be assigned. It starts true, so if the actuator never asks for a view type
        // the method still reports success.
        final boolean[] viewTypeChosen = {true};

        newViewActuator.activate(new NewViewInteraction() {
            @Override
            public Class selectNewView(List<Class> viewTypes) {
                // Chooses a view class only if the actuator offers it. For example, a bacview1
                // request with a list lacking BacviewView1 breaks out of the switch and reaches
                // the refusal below; any request type not listed here does the same.
                switch (viewCreatorInteraction.requestedViewType()) {
                    case bacview2:
                        if (viewTypes.contains(BacviewView2.class))
                            return BacviewView2.class;
                        break;
                    case bacview1:
                        if (viewTypes.contains(BacviewView1.class))
                            return BacviewView1.class;
                        break;
                    case graphic:
                        if (viewTypes.contains(GraphicView.class))
                            return GraphicView.class;
                        break;
                    case expressArea:
                        if (viewTypes.contains(ExpressAreaView.class))
                            return ExpressAreaView.class;
                        break;
                }

                // Marks the request as refused so the outer method returns false; null tells the
                // actuator no class was chosen.
                viewTypeChosen[0] = false;
                return null;
            }

            @Override
            public boolean isForInternalUse() {
                return viewCreatorInteraction.isForInternalUse();
            }

            @Override
            public String getViewCreator() {
                return viewCreatorInteraction.getViewCreator();
            }

            @Override
            public boolean isViewLockedFromUser() {
                return viewCreatorInteraction.viewIsLockedFromUser();
            }

            // Keeps every offered type; the real choice is made in selectNewView.
            @Override
            public List<Class> filterViews(List<Class> viewTypes) {
                return viewTypes;
            }
        });

        // True means the actuator was found and activated without a view type being refused.
        return viewTypeChosen[0];
    }

    /**
     * The locale is ignored; the symbol uses the language info captured at initialize.
     */
    public boolean addSymbolToActiveView(InputStream symbolStream, Locale locale) {
        return addSymbolToActiveView(symbolStream);
    }

    /**
     * Places the symbol at 0,0 in the active view through the symbol actuator. Returns false only
     * when the actuator is missing, and true otherwise, whatever the actuator did.
     */
    public boolean addSymbolToActiveView(InputStream symbolStream) {
        AddSymbolActuator addSymbolActuator = (AddSymbolActuator) foundation.getActuatorsDirector().getActuator(AddSymbolActuator.class);

        if (addSymbolActuator == null)
            return false;

        ViewDirector viewDirector = foundation.getViewDirector();

        addSymbolActuator.actuate(symbolStream, 0, 0, viewDirector.getActiveView(), viewDirector, languageInfo, this);

        return true;
    }

    /**
     * Stamps the given name as both creator and last editor of the active view before saving. The
     * format version and tool lock change only when the builder UI is hidden, so a visible UI
     * keeps the view's own settings. The stamps stay even when the save actuator is missing and
     * false is returned.
     */
    public boolean saveView(ViewSaveInteraction viewSaveInteraction, boolean isToolsLocked, String createdBy, boolean saveAsPreFiveZeroVersion, boolean isViewBuilderUIVisible) {
        View activeView = foundation.getViewDirector().getActiveView();

        if (!isViewBuilderUIVisible) {
            // Pre-5.0 saving selects the format without permissions; otherwise the format with
            // permissions is used.
            activeView.getViewInfo().setFormatVersion(saveAsPreFiveZeroVersion ? FormatVersion.WithoutPermissions : FormatVersion.WithPermissions);
            activeView.setLockedFromUser(isToolsLocked);
        }
        activeView.setCreatedBy(createdBy);
        activeView.setLastEditedBy(createdBy);

        SaveViewActuator saveViewActuator = (SaveViewActuator) foundation.getActuatorsDirector().getActuator(SaveViewActuator.class);

        if (saveViewActuator == null)
            return false;

        // Returns the actuator's own result; APISaveInteraction answers its questions from the
        // caller's interaction.
        return saveViewActuator.activate(new APISaveInteraction(viewSaveInteraction));
    }

    /**
     * Closes through the close actuator and answers every save confirmation with 1 rather than
     * asking a user. Returns true once the actuator is found, whatever its outcome.
     */
    public boolean closeView() {
        CloseViewActuator closeViewActuator = (CloseViewActuator) foundation.getActuatorsDirector().getActuator(CloseViewActuator.class);

        if (closeViewActuator == null)
            return false;

        closeViewActuator.activate(new CloseViewInteraction() {
            @Override
            public int confirmSave(View view) {
                return 1;
            }

            @Override
            public int confirmSave(View view, boolean provideToAllOptions) {
                return 1;
            }
        }, null, false);

        return true;
    }

    public void embedEquipmentXml(Element equipment) {
        EquipmentBuilderResourceContainer container = foundation.getViewDirector().getActiveView();

        // Stores the element's XML text as a resource of the active view under a fixed key.
        // getBytes without a charset uses the platform default encoding.
        container.addResource(new ResourceKey("equipmentbuilder/equipment_selections.xml"), equipment.asXML().getBytes());
    }

    /**
     * Builds permissions from the defaults overlaid with the equipment's settings for the
     * generator's file type. These are then written, with the generator's vendors and permissions
     * id, into the active view's permissions marker under the Views process identity.
     */
    public void setPermissions(ViewFileRendererGenerator generator, FilePermissionsGroup equipmentPermissions) {
        Permissions permissions = handlePermissions(generator, equipmentPermissions);

        View activeView = foundation.getViewDirector().getActiveView();
        Marker marker = activeView.getPermissionsMarker();
        SupportedVendors supportedVendors = getSupportedVendors(generator.getSupportedVendorsString());
        PermissionsId permissionsId = getPermissionsId(generator.getPermissionsIdString());

        PermissionsUtility.setPermissions(marker, supportedVendors, permissionsId, permissions, ProcessIdentity.Views);
    }

    /**
     * Starts from PermissionsUtility's default permissions. When a group is given, its upload,
     * download, view-logic and edit flags for the generator's file type are copied over them; a
     * null group leaves the defaults unchanged.
     */
    private Permissions handlePermissions(ViewFileRendererGenerator generator, FilePermissionsGroup permissionsGroup) {
        Permissions permissions = PermissionsUtility.getPermissions();

        if (permissionsGroup != null) {
            FilePermissions graphicPermissionsFromSal = permissionsGroup.getPermissionsByFileType(generator.getPermissionsFileType());
            PermissionsUtility.applySettingsFromSal(permissions, graphicPermissionsFromSal.isPermitUpload(),
                    graphicPermissionsFromSal.isPermitDownload(), graphicPermissionsFromSal.isPermitViewLogic(), graphicPermissionsFromSal.isPermitEdit());
        }

        return permissions;
    }

    /**
     * Builds the vendors from the string and then sets every vendor named in that same string to
     * active.
     */
    private SupportedVendors getSupportedVendors(String supportedVendorsString) {
        SupportedVendors supportedVendors;
        supportedVendors = new SupportedVendors(supportedVendorsString);
        supportedVendors.setMultipleActiveState(supportedVendorsString, true);
        return supportedVendors;
    }

    /**
     * A null id string gives a null PermissionsId, which is passed on unchanged to
     * PermissionsUtility.
     */
    private PermissionsId getPermissionsId(String permissionsIdString) {
        PermissionsId permissionsId = null;

        if (permissionsIdString != null)
            permissionsId = new PermissionsId(permissionsIdString);

        return permissionsId;
    }

    /**
     * Instructs the view renderer to set the view size automatically with small graphic resolution.
     * This is to be used when the navigation tree is expected to be visible.
     * For express views, this method is designed to be invoked with ExpressViewType.
     * @param viewType The type of view being rendered.
     * @return True if successful. False otherwise.
     */
    @Override
    public boolean setViewSizeWithNavigationTree(ViewType viewType) {
        // Only express areas use the express small size; every other type, bacview included, gets
        // the small graphic resolution.
        if (viewType == ViewType.expressArea) {
            return setViewSize(
                    ExpressAreaView.EXPRESS_VIEW_SMALL_SIZE.width,
                    ExpressAreaView.EXPRESS_VIEW_SMALL_SIZE.height,
                    VIEW_SIZE_SMALL);

        }

        return setViewSize(GraphicView.SMALL_GRAPHIC_RESOLUTION.width,
                GraphicView.SMALL_GRAPHIC_RESOLUTION.height,
                VIEW_SIZE_SMALL);
    }

    /**
     * Instructs the view renderer to set the view size automatically with large graphic resolution.
     * This is to be used when the navigation tree is expected to be hidden.
     * For express views, this method is designed to be invoked with ExpressViewType.
     * @param viewType The type of view being rendered.
     * @return True if successful. False otherwise.
     */
    @Override
    public boolean setViewSizeWithoutNavigationTree(ViewType viewType) {
        // Same split as the navigation-tree variant, using the large sizes and the large code.
        if (viewType == ViewType.expressArea) {
            return setViewSize(
                    ExpressAreaView.EXPRESS_VIEW_LARGE_SIZE.width,
                    ExpressAreaView.EXPRESS_VIEW_LARGE_SIZE.height,
                    VIEW_SIZE_LARGE);
        }

        return setViewSize(GraphicView.LARGE_GRAPHIC_RESOLUTION.width,
                GraphicView.LARGE_GRAPHIC_RESOLUTION.height,
                VIEW_SIZE_LARGE);
    }

    /**
     * Instructs the view renderer to set the view size to the given dimensions.
     * @param viewType The type of view being rendered.
     * @param width How wide the view should be.
     * @param height How high the view should be.
     * @return True if successful. False otherwise.
     */
    public boolean setViewSize(ViewType viewType, int width, int height) {
        // Sizes equal to a predefined pair for the type are sent to the navigation-tree methods so
        // they are stored with the small or large code rather than custom. For example, a graphic
        // request equal to LARGE_GRAPHIC_RESOLUTION ends as VIEW_SIZE_LARGE. Any other size, or
        // any type other than express area and graphic, is stored as custom.
        Dimension requestedDimension = new Dimension(width, height);

        //Check that the size set is one of the predefined sizes.
        if (ViewType.expressArea == viewType) {
            if (ExpressAreaView.EXPRESS_VIEW_LARGE_SIZE.equals(requestedDimension)) {
                return setViewSizeWithoutNavigationTree(viewType);
            } else if (ExpressAreaView.EXPRESS_VIEW_SMALL_SIZE.equals(requestedDimension)) {
                return setViewSizeWithNavigationTree(viewType);
            }
        } else if (ViewType.graphic == viewType) {
            if (GraphicView.LARGE_GRAPHIC_RESOLUTION.equals(requestedDimension)) {
                return setViewSizeWithoutNavigationTree(viewType);
            } else if (GraphicView.SMALL_GRAPHIC_RESOLUTION.equals(requestedDimension)) {
                return setViewSizeWithNavigationTree(viewType);
            }
        }

        return setViewSize(width, height, VIEW_SIZE_CUSTOM);
    }

    /**
     * Adds an inline text control at the point and sets its text under the locale of the active
     * view's language font relation. The bounds are read after the text is set.
     */
    public Rectangle createTextControl(Point location, String text) {
        InlineTextControl inlineTextControl = (InlineTextControl) addControl(InlineTextControl.class, foundation.getViewDirector().getActiveView(), location);
        inlineTextControl.setValue(foundation.getViewDirector().getActiveView().getLanguageFontRelation().getLocale(), text);
        return inlineTextControl.getBounds();
    }

    public Rectangle createSingleLineTextControl(Point location, String microblockPath, String microblockProperty, String previewText) {
        SingleLineTextControl singleLineTextControl = createSingleLineTextControlInternal(location, microblockPath, microblockProperty, previewText);

        return singleLineTextControl.getBounds();
    }

    /**
     * The bounds are taken before the link is applied, so they describe the control as created;
     * the link scope is always "system".
     */
    public Rectangle createSingleLineTextControlWithLink(Point location, String microblockPath, String microblockProperty, String previewText, String linkPath, String linkAction) {
        SingleLineTextControl singleLineTextControl = createSingleLineTextControlInternal(location, microblockPath, microblockProperty, previewText);
        Rectangle bounds = singleLineTextControl.getBounds();

        applyLink(singleLineTextControl, "system", linkPath, linkAction);

        return bounds;
    }

    /**
     * Adds the control to the active view, then sets its microblock property, path and preview
     * text in that order.
     */
    private SingleLineTextControl createSingleLineTextControlInternal(Point location, String microblockPath, String microblockProperty, String previewText) {
        SingleLineTextControl singleLineTextControl = (SingleLineTextControl) addControl(SingleLineTextControl.class, foundation.getViewDirector().getActiveView(), location);

        singleLineTextControl.setProperty(microblockProperty);
        singleLineTextControl.setMicroblockPath(microblockPath);
        singleLineTextControl.setPreviewText(previewText);

        return singleLineTextControl;
    }

    /**
     * The location is passed as both point arguments of the add call, and the created control is
     * returned for the caller to configure.
     */
    public Control addControl(Class controlClass, View view, Point location) {
        AddGraphicControlActuator addGraphicControlActuator = (AddGraphicControlActuator) foundation.getActuatorsDirector().getActuator(AddGraphicControlActuator.class);
        return addGraphicControlActuator.add(controlClass, view, location, location, this);
    }

    /**
     * Wraps the control in a one-item list and builds a new Link from the scope, path and action.
     * The link actuator then assigns it; the interaction reads the active view at call time and
     * asks for the link to be underlined.
     */
    private void applyLink(Control control, String scope, String linkPath, String action) {
        List<Control> controls = new ArrayList<Control>();
        controls.add(control);
        Link link = new Link();
        link.setScopeValue(scope);
        link.setLinkValue(linkPath);
        link.setActionValue(action);
        EditLinkActuator actuator = (EditLinkActuator) foundation.getActuatorsDirector().getActuator(EditLinkActuator.class);
        actuator.assignLink(new EditLinkActuator.AssignLinkInteraction() {
            @Override
            public View getView() {
                return foundation.getViewDirector().getActiveView();
            }

            @Override
            public List getEntities() {
                return controls;
            }

            @Override
            public Link getLink() {
                return link;
            }

            @Override
            public boolean linkIsUnderlined() {
                return true;
            }
        }, this);

    }

    /**
     * Opens the file through the open actuator with an interaction that returns the given file
     * instead of prompting and asks for attachment info. Returns true when a view comes back. An
     * invalid-view report from serialization becomes a RuntimeException thrown by the interaction.
     */
    public boolean openView(final File file, String viewName, ViewType viewType) {
        OpenViewActuator openViewActuator = (OpenViewActuator) foundation.getActuatorsDirector().getActuator(OpenViewActuator.class);
        if (openViewActuator == null)
            return false;

        View view = openViewActuator.activate(new SerializeInInteraction() {
            @Override
            public File promptForFile() {
                return file;
            }

            @Override
            public boolean readAttachmentInfo() {
                return true;
            }
        }, languageInfo, viewName, viewType);

        return view != null;
    }

    /**
     * Default answers for reading a view with no user present: no file prompt, no attachment info,
     * no multiple copies or naming, and respectPermissionsOnFileOpen answers false. Version
     * mismatches, added entities and locked-view notices are ignored.
     */
    public static class SerializeInInteraction implements SerializationDirector.SerializeInInteraction {
        @Override
        public boolean isForInternalUse() {
            return false;
        }

        @Override
        public boolean allowMultipleCopiesOfViews() {
            return false;
        }

        @Override
        public boolean nameViewFile() {
            return false;
        }

        @Override
        public File promptForFile() {
            return null;
        }

        @Override
        public boolean readAttachmentInfo() {
            return false;
        }

        @Override
        public void informUserOfVersionMismatch(int versionMismatchType) {
        }

        @Override
        public void entityAdded(Entity entity) {
        }

        @Override
        public void informUserOfInvalidView(String message) {
            // With no user to inform, the invalid-view message becomes an exception carrying a
            // fixed prefix.
            throw new RuntimeException("AbstractViewRenderer serialization error: " + message);
        }

        @Override
        public void informUserOfLockedView(String message) {
        }

        @Override
        public boolean respectPermissionsOnFileOpen() {
            return false;
        }
    }

    /**
     * Add some XML content to a Bacview Render
     *
     * @param stream The stream of XML Content to render. This content should not contain Bacview Application level tags
     */
    public void addContentToBacview(InputStream stream) throws Exception {
        // A null stream is ignored silently. Otherwise a fresh parser bound to the foundation
        // parses the content, and any exception it throws reaches the caller.
        if (stream == null)
            return;

        ExternalBacviewXMLImportParser parser = new ExternalBacviewXMLImportParser(foundation);
        parser.parse(stream);
    }

    /**
     * Add an alarm to the currently active Bacview Render by providing a structure containing the needed values
     *
     * @param alarm The Bacview Alarm to add, in a Generic structure
     */
    public boolean addSingleAlarmToActiveBacview(ViewRendererAPI.GenericBacviewAlarm alarm) {
        // Only bacview views take alarms; any other active view, or none, gives false.
        if (foundation.getViewDirector().getActiveView() instanceof BacviewView) {
            ((BacviewView)foundation.getViewDirector().getActiveView()).addAlarm(alarm.getAlarmID(), alarm.getDescription(), alarm.useHorn());
            return true;
        }
        return false;
    }

    public boolean addListOfAlarmsToActiveBacview(List<ViewRendererAPI.GenericBacviewAlarm> listOfAlarms) {
        // Stops at the first alarm that cannot be added, so earlier alarms stay added and later
        // ones are skipped. An empty list gives true.
        for (ViewRendererAPI.GenericBacviewAlarm alarm : listOfAlarms) {
            if (!addSingleAlarmToActiveBacview(alarm))
                return false;
        }
        return true;
    }

    /**
     * Collect the image file paths of the image controls in the currently active view
     *
     * @return List of Strings Paths to images associated with the view
     */
    public List<String> getImagePaths() {
        // With no active view an empty list is returned. Only ImageControl entries add a path, in
        // the order the view lists its controls.
        List<String> imagePaths = new ArrayList<>();
        imagePaths.clear();

        View activeView = foundation.getViewDirector().getActiveView();

        if (activeView == null)
            return imagePaths;

        for (Object current : activeView.getControls()) {
            if (current instanceof ImageControl)
                imagePaths.add(((ImageControl) current).getImageFilePath());
        }
        return imagePaths;
    }

    /**
     * Get a list of all controls in the active view
     *
     * @return A List of HeadlessEntities that have been loaded into a view by the ViewRenderer
     */
    public List<ViewEntity> getViewEntities() {
        List<ViewEntity> viewEntities = new Vector<ViewEntity>();

        View activeView = foundation.getViewDirector().getActiveView();

        List<Control> entities = activeView.getControls();
        for (Control entity : entities) {
            // Each control is wrapped with the active view and its entity position there, in
            // control order.
            int position = activeView.getEntityPosition(entity);
            HeadlessEntity headlessEntity = new HeadlessEntity(activeView, entity, position);
            viewEntities.add(headlessEntity);
        }

        return viewEntities;
    }

    /**
     * Get the Size of the rendered view in a Dimension object
     *
     * @return Dimension containing initial view size
     */
    public Dimension getPageSize() {
        View view = foundation.getViewDirector().getActiveView();

        return view.getPageSize();
    }

    /**
     * Reads the source.cjv entry out of the given secure signed view file bytes.
     *
     * @param cjvBytes The bytes of the view file
     * @return The source.cjv entry as an InputStream
     * @throws Exception
     */
    public InputStream streamCjvEntry(byte[] cjvBytes) throws Exception {
        // The whole file is read from memory. The inputter is not closed here, so the returned
        // entry stream is left for the caller to read.
        ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(cjvBytes));
        SecureSignedZipStreamDataInputter dataInputter = new SecureSignedZipStreamDataInputter(zipInputStream, new SalamanderZipStreamInputterInteraction());

        return dataInputter.getInputStream("source.cjv").inputStream;
    }

    /**
     * Given an extracted view file, creates a new file of the preview.png that it contains.
     *
     * @param fromViewFile A cjv.view file or cjb.view file.
     * @param toFolder     The folder to extract the preview image to
     * @return The previewImage file.
     * @throws Exception
     */
    public File extractPreviewImage(File fromViewFile, File toFolder) throws Exception {
        // try-with-resources closes the preview stream and then the inputter after the bytes are
        // saved. The output name puts the current time in milliseconds between the base name and
        // extension, so repeated extractions into one folder get distinct names unless they fall
        // in the same millisecond.
        try (SecureSignedZipStreamDataInputter inputter = new SecureSignedZipStreamDataInputter(new ZipInputStream(new FileInputStream(fromViewFile)), new SalamanderZipStreamInputterInteraction())) {
            try (InputStream previewStream = inputter.getInputStream(GRAPHIC_PREVIEW_FILENAME + GRAPHIC_PREVIEW_EXTENSION).inputStream) {
                File previewImage = new File(toFolder, GRAPHIC_PREVIEW_FILENAME + Calendar.getInstance().getTimeInMillis() +
                        GRAPHIC_PREVIEW_EXTENSION);
                StringUtility.saveByteArray(StringUtility.getBytesFromInputStream(previewStream), previewImage);
                return previewImage;
            }
        }
    }

    /**
     * Get the target resolution of the view that will make the control.
     *
     * @param viewSymbol An InputStream of the cjb.symbol file.
     * @return A dimension with the target resolution of the viewSymbol cjb.symbol file.
     * @throws Exception
     */
    public Dimension getTargetResolution(InputStream viewSymbol) throws Exception {
        // This 746 by 626 default is kept when the source.cjv entry's stream is null.
        Dimension targetResolution = new Dimension(746, 626);
        try (SecureSignedZipStreamDataInputter inputter = new SecureSignedZipStreamDataInputter(new ZipInputStream(viewSymbol), new SalamanderZipStreamInputterInteraction())) {
            try (InputStream sourceCjvStream = inputter.getInputStream("source.cjv").inputStream) {
                if (sourceCjvStream != null) {
                    Element cjvRoot = SalamanderUtility.loadXMLDocument(sourceCjvStream);
                    // Uses the first target-resolution element in any namespace; a symbol without
                    // one makes get(0) throw. The attributes are parsed as integers, and setSize
                    // takes width before height.
                    List<Element> elements = getElementsIgnoreNamespace(cjvRoot, "target-resolution");
                    Element targetResolutionElement = elements.get(0);
                    int height = Integer.parseInt(targetResolutionElement.attributeValue("height"));
                    int width = Integer.parseInt(targetResolutionElement.attributeValue("width"));
                    targetResolution.setSize(width, height);
                }
            }
        }
        return targetResolution;
    }

    /**
     * Selects all elements with the given local name, whatever namespace they are in.
     *
     * @param root
     * @param tagName
     * @return List of the matching elements
     */
    private List<Element> getElementsIgnoreNamespace(Element root, String tagName) {
        String xpathExpression = "//*[local-name(.)='" + tagName + "']";
        return Dom4jHelper.selectElementNodes(root, xpathExpression);
    }

    /**
     * Returns false when no view is active or when either setter throws. The size is set before
     * the code, so a failure on the code leaves the new size in place.
     */
    private boolean setViewSize(int width, int height, int viewSize) {
        View view = foundation.getViewDirector().getActiveView();

        if (view == null)
            return false;

        try {
            view.setSize(new Dimension(width, height));
            view.setPredefinedScreenSize(viewSize);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Answers the save actuator for a save with no user present. The path, user notices and
     * last-edited flag are forwarded to the caller's interaction; the other questions get fixed
     * answers that allow overwrites, name the file, generate a preview, treat the save as save-as
     * and clean up unused resources.
     */
    private class APISaveInteraction implements SaveViewInteraction {

        private ViewSaveInteraction interaction;

        public APISaveInteraction(ViewSaveInteraction viewSaveInteraction) {
            this.interaction = viewSaveInteraction;
        }

        @Override
        public View getView() {
            return foundation.getViewDirector().getActiveView();
        }

        @Override
        public File promptForFile() {
            // An empty save path gives null, meaning no file is supplied.
            String path = interaction.getSavePath();

            if (path.length() > 0)
                return new File(path);

            return null;
        }

        @Override
        public boolean allowOverwriteOfLockedFile() {
            return true;
        }

        @Override
        public boolean isGeneratedByEquipmentBuilder() {
            return true;
        }

        @Override
        public boolean serializeOut(Entity entity) {
            return true;
        }

        /**
         * A group is written only if it is among the top-level entities of the active view's
         * controls. With no active view the answer is false; the active view is cast to
         * GraphicView.
         */
        @Override
        public boolean serializeOut(Group group) {
            List groups = null;

            GraphicView activeView = (GraphicView) foundation.getViewDirector().getActiveView();
            if (activeView != null)
                groups = GroupFacilitator.getHighestLevelEntities(activeView.getControls());

            if (groups != null)
                return groups.contains(group);

            return false;
        }

        @Override
        public void informUserDocumentIsAlreadyOpenCannotOverwrite(File file) {
            interaction.informUserDocumentIsAlreadyOpenCannotOverwrite(file);
        }

        /**
         * No action is taken; allowOverwriteOfLockedFile answers true for this save.
         */
        @Override
        public void informUserViewIsLockedCannotOverwrite(File file) {

        }

        @Override
        public void warnUserFileIsReadOnly(File file) {
            interaction.warnUserFileIsReadOnly(file);
        }

        @Override
        public void notifySaveFailed(File file) {
            interaction.notifySaveFailed(file);
        }

        @Override
        public boolean nameViewFile() {
            return true;
        }

        @Override
        public boolean generatePreview() {
            return true;
        }

        @Override
        public boolean isSaveAs() {
            return true;
        }

        @Override
        public boolean shouldOverwrite(File file) {
            return true;
        }

        @Override
        public boolean cleanupUnusedResources() {
            return true;
        }

        @Override
        public boolean isInternalSerializeOut() {
            return false;
        }

        @Override
        public String getLastEditedByFlag() {
            return interaction.getLastEditedByFlag();
        }

        @Override
        public void showErrors(ErrorsHolder errorsHolder) {

        }
    }

    /**
     * Allows a specific language preference for a view
     *
     * @param locale The locale selected by the EquipmentBuilder
     */
    public void setLocale(Locale locale) {
        // Looks up the foundation's font relation for the locale and attaches it to the active
        // view; createTextControl later reads its locale from there.
        LanguageFontRelation languageFontRelation = foundation.getLanguageFontRelations().getLanguageFontRelation(locale);
        foundation.getViewDirector().getActiveView().setLanguageFontRelation(languageFontRelation);
    }
}
