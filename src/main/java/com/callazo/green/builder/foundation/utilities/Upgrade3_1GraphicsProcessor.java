/*
 * Batch-upgrades view and view-symbol files in place. For each file the batch base class passes to
 * processSingleFile, it reads the view with the legacy graphic serializer. It then turns color-map
 * image associations into equipment color controls with grouped text and label lines, replaces
 * setpoint controls with express setpoint controls and deletes interactive thermostat controls.
 * Finally it writes the view back over the same file with the express area serializer. The
 * Foundation and express control factory are built once in the constructor and shared by every
 * file, and an optional zone fill color makes a repainted standard color image replace the
 * original one.
 */
package com.callazo.green.builder.foundation.utilities;

import com.callazo.green.builder.common.PropertyHelper;
import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.FoundationObserver;
import com.callazo.green.builder.foundation.actuators.AddGraphicControlActuator;
import com.callazo.green.builder.foundation.actuators.DeleteActuator;
import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageAssociationWithNode;
import com.callazo.green.builder.foundation.association.ImageMap;
import com.callazo.green.builder.foundation.entities.BasicGroup;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.Group;
import com.callazo.green.builder.foundation.entities.Groupable;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.ImageControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.InlineTextControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.InteractiveThermostatControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.SetpointControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.LineDrawingControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.EquipmentColorControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.ExpressAreaControlFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.express.SetpointExpressControl;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.interaction.ErrorsHolder;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.serialization.Serializer;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.express.ExpressAreaView;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.foundation.BatchFileProcessor;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Upgrades Graphic Views from 3.0 and below format to 3.1 format.
 * <p/>
 * Processes each Graphic View received, as follows:
 * <p/>
 * 1. Opens each Graphic View with the old serializer.
 * <p/>
 * 2. Translates legacy Graphic View components into corresponding Express Area objects.
 * <p/>
 * 3. Saves each Graphic View with the standard (3.1) graphics serializer.
 */
public class Upgrade3_1GraphicsProcessor extends BatchFileProcessor implements BuilderUI, FoundationObserver {

    /**
     * The full path to the _common directory.
     */
    public static final File UNDERSCORE_COMMON_DIR = new File(PropertyHelper.getWebroot(), "_common");
    /**
     * Shared by every file processed; it supplies the serializers, the control librarians and the
     * actuators used during each upgrade.
     */
    private Foundation foundation;
    /**
     * Set by init() from the librarian registered for ExpressAreaView, and used to create styled
     * express controls (equipment color, inline text, setpoint) for the view being upgraded.
     */
    private ExpressAreaControlFactory expressAreaControlLibrarian;

//--------------
// Constructors
//--------------

    public Upgrade3_1GraphicsProcessor(UIInteraction uiInteraction) {
        super(uiInteraction);

        // Must run before the Foundation is built, because the Foundation constructor receives
        // internationalizationLord, which this call assigns.
        initializeLanguageResources();
        // The Foundation is limited to GraphicView and ExpressAreaView, the two view classes whose
        // serializers processUpgrade3_1View looks up.
        foundation = new Foundation(this, internationalizationLord,
                new Class[]{GraphicView.class, ExpressAreaView.class});

        // Must follow the foundation assignment, since init reads the control librarian from it.
        init();
    }

    /**
     * Reuses a caller-supplied Foundation but still builds its own language resources, which are
     * used when reading views and for version-mismatch messages.
     */
    public Upgrade3_1GraphicsProcessor(UIInteraction uiInteraction, Foundation foundation) {
        super(uiInteraction);

        initializeLanguageResources();
        this.foundation = foundation;

        init();
    }

    private void init() {
        // The cast assumes the ExpressAreaView librarian is an ExpressAreaControlFactory; any
        // other type throws ClassCastException and the constructor fails.
        expressAreaControlLibrarian = (ExpressAreaControlFactory) foundation.getControlLibrarianDirector().getControlLibrarian(ExpressAreaView.class);
    }

    /**
     * Assigned in initializeLanguageResources, which both constructors call before anything reads
     * this field.
     */
    private InternationalizationLord internationalizationLord;

    private boolean initializeLanguageResources() {
        internationalizationLord = new InternationalizationLord();

        // A failure while adding the resource directory is only printed; the hasResourcesLoaded
        // check below decides whether startup goes on.
        try {
            internationalizationLord.getResourceLord().addResourceDirectory(PropertyHelper.getViewBuilderResources());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!internationalizationLord.hasResourcesLoaded()) {
            // reportStartupError in this class throws a RuntimeException, so the constructor stops
            // here and the false return is reached only if that method is overridden to return
            // normally.
            reportStartupError("Failed to load language packs. Run the installer again.", FoundationObserver.ErrorType.UnableToLoadLanguagePacks);
            return false;
        }

        return true;
    }

//------------------------------------
// Batch Processor Filter
//------------------------------------

    public enum Upgrade {
        /**
         * All has a null extension; isPotentiallyProcessedFile tests for All before calling
         * getFileExtension, so the null is never passed to endsWith.
         */
        All(null),
        Views("view"),
        ViewSymbols("viewsymbol");

        Upgrade(String fileExtension) {
            this.fileExtension = fileExtension;
        }

        private String fileExtension = null;

        public String getFileExtension() {
            return fileExtension;
        }
    }

    /**
     * Defaults to All, which accepts both view and view-symbol files.
     */
    private Upgrade fileType = Upgrade.All;

    public void setFindEmbeddedImageInFileType(Upgrade fileType) {
        this.fileType = fileType;
    }

//---------------------------------------------------------------------------------------------

    /**
     * Specifies the Zone Fill Color for the Variable Color Zones that should be used when
     * creating the replacement for the Standard Color variant of the association's image.
     * <p/>
     * The replacement Standard Color Image will not be created if the Zone Fill Color (background)
     * is null.
     */
    private Color replacementZoneFillColor = null;

    /**
     * Passing null turns off creation of the repainted standard color image in
     * addRepaintedStandardColorImage.
     */
    public void setReplacementZoneFillColor(Color color) {
        replacementZoneFillColor = color;
    }

    public Color getReplacementZoneFillColor() {
        return replacementZoneFillColor;
    }

    /**
     * Only returns a suggested color; replacementZoneFillColor stays null until
     * setReplacementZoneFillColor is called.
     */
    public Color getDefaultReplacementFillColor() {
        return Color.LIGHT_GRAY;
    }

//---------------------------------------------------------------------------------------------

    public enum ViewType {
        ExpressArea("ExpressArea"),
        ExpressController("ExpressController"),
        Graphic("Graphic"),
        Bacview1("Bacview1"),
        Bacview2("Bacview2");

        ViewType(String viewTypeValue) {
            this.viewTypeValue = viewTypeValue;
        }

        private String viewTypeValue = null;

        public String getViewTypeValue() {
            return viewTypeValue;
        }

    }

    @SuppressWarnings("unused")
    private ViewType viewType = ViewType.Graphic;

    @SuppressWarnings("unused")
    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
    }

//------------------------------------
// Upgrade 3.1 Graphics Processor API
//------------------------------------

    private File fileReplacementDir = null;

    // Only directories below the _common directory are accepted.
    public void setFileReplacementDir(File fileReplacementDir) {
        // A directory outside _common is ignored without any report, and the previously set value
        // is kept.
        if (CJFileUtils.isDescendantOfFile(UNDERSCORE_COMMON_DIR, fileReplacementDir))
            this.fileReplacementDir = fileReplacementDir;
    }

    /**
     * Matching is a plain suffix test on the absolute path, with no dot. For example,
     * "/a/b.viewsymbol" ends with "viewsymbol" but not with "view", so it is rejected when the
     * filter is Views and accepted when the filter is ViewSymbols or All.
     */
    protected boolean isPotentiallyProcessedFile(File file) {
        if (fileType != Upgrade.All)
            return file.getAbsolutePath().endsWith(fileType.getFileExtension());
        else
            return file.getAbsolutePath().endsWith(Upgrade.Views.getFileExtension()) || file.getAbsolutePath().endsWith(Upgrade.ViewSymbols.getFileExtension());
    }

    /**
     * Called by the batch base class for each file; every file is routed through the full upgrade.
     */
    protected void processSingleFile(File file) {
        processUpgrade3_1View(file);
    }

    /**
     * Does nothing; this processor reads each file itself through its serializers in
     * processUpgrade3_1View.
     */
    protected void processFileAsDataInputter(File file, DataInputter dataInputter) {
    }

//-------------------------------------------------------------------------------------------------

    /**
     * Determines if a given file should undergo an upgrade.
     * The file is deemed eligible if it matches the processor's file type filter and its
     * serialized view info carries no internal view type.
     *
     * @param file the view file being tested for upgrade eligibility
     * @return true if the file should be processed during an upgrade matching the processor's behavior.
     */
    public boolean isFileEligibleForUpgrade(File file) {
        // The cheap suffix filter runs first, so view info is read only from files whose names
        // match.
        if (isPotentiallyProcessedFile(file)) {
            SerializedViewInfo svi = new SerializedViewInfo();
            // A file whose view info cannot be read is treated as not eligible.
            if (!svi.readInfo(file))
                return false;

            // Only views with no internal view type qualify; any other internal type is reported
            // as not eligible.
            return svi.internalViewType == SerializedViewInfo.ViewType.NONE;
        } else
            return false;
    }

//----------------------------------------------------

    protected void processUpgrade3_1View(File viewFile) {
        try {
            // The same lookup is called with two view classes: the GraphicView serializer reads
            // the legacy format, and the ExpressAreaView serializer below writes the upgraded one.
            Serializer oldGraphicSerializer = foundation.getSerializationDirector().getUpgrade3_1GraphicsSerializer(GraphicView.class);
            Serializer newGraphicSerializer = foundation.getSerializationDirector().getUpgrade3_1GraphicsSerializer(ExpressAreaView.class);

            // Files the legacy reader cannot read are marked as not processed, with no backup
            // taken and no change made to the file.
            if (!oldGraphicSerializer.canSerializeIn(viewFile)) {
                markAsNotProcessed(viewFile, "File doesn't need to be upgraded.");
                return;
            }

            OpenViewInteraction openViewInteraction = new OpenViewInteraction(viewFile);
            // Problems found while reading are reported through the OpenViewInteraction callbacks,
            // which mark the file as failed. A null result skips the rest of the steps, so such a
            // file gets no success mark.
            GraphicView graphicView = (GraphicView) oldGraphicSerializer.serializeIn(viewFile, openViewInteraction, null, internationalizationLord.getCurrentApplicationLanguageInfo());

            // Checked after reading but before any change, so a read-only file is marked failed
            // and left untouched.
            if (!viewFile.canWrite()) {
                markAsFailure(viewFile, "File is write protected!");
                return;
            }

            // Translate the old graphics components of the view into Express graphics.
            if (graphicView != null) {
                // Undo is turned off so the many edits made by upgradeView are not recorded as
                // undoable steps.
                graphicView.setUndoRedoEnabled(false);
                // Changes only the in-memory view; the file on disk is not touched until
                // serializeOut below.
                upgradeView(graphicView);

                // Checked before backupOriginal, so if this throws, the catch block finds no new
                // backup to restore.
                if (newGraphicSerializer == null)
                    throw new RuntimeException("Upgrade3_1GraphicsProcessor.processUpgrade3_1View: Fatal error - unable to find ExpressAreaView serializer!");

                // The backup is taken right before the overwrite, so restoreFromBackup in the
                // catch block has a copy of the untouched file if serializeOut fails.
                backupOriginal(viewFile);
                SaveViewInteraction saveViewInteraction = new SaveViewInteraction(viewFile, graphicView);
                // Writes to the same path that was read, replacing the legacy file with the
                // upgraded format.
                newGraphicSerializer.serializeOut(viewFile, saveViewInteraction);
                markAsSuccessful(viewFile, null);
            }
        } catch (Exception e) {
            // The upgrade failed, so restore the backup if there is one.
            restoreFromBackup(viewFile);
            e.printStackTrace();
            // Any exception from reading, upgrading or writing ends here; the file is marked
            // failed with the exception message.
            markAsFailure(viewFile, "Problem upgrading file: " + e.getMessage());
        }
    }

//---------------------------------------------------------------------------------------------

    /***
     * Identifies the individual components of the Graphics view and sorts the controls
     * into their different classes.  The task of upgrading is performed by the methods
     * associated with those classes, which operate on the WHOLE SET of controls of a given type.
     *
     * @param view the view being upgraded
     */
    private void upgradeView(GraphicView view) {
        // Raw list; each element is cast to Control in the loop below.
        List viewControls = view.getControls();

        ArrayList<ImageControl> colorMapControls = new ArrayList<>();
        ArrayList<SetpointControl> setpointControls = new ArrayList<>();
        ArrayList<InteractiveThermostatControl> interactiveThermostatControls = new ArrayList<>();

        // Walk all components in the view and sort them to be processed as a class.
        for (int ii = 0; ii < viewControls.size(); ii++) {
            Control control = (Control) viewControls.get(ii);

            // Image controls that are not color maps are left as they are.
            if (control instanceof ImageControl) {
                ImageControl imageControl = (ImageControl) control;
                // Only color-map images carry the associations that upgradeColorMaps converts.
                if (imageControl.isColorMap())
                    colorMapControls.add(imageControl);
            } else if (control instanceof InteractiveThermostatControl)
                interactiveThermostatControls.add((InteractiveThermostatControl) control);
            else if (control instanceof SetpointControl)
                setpointControls.add((SetpointControl) control);
        }

        // The three lists are built before any change, so controls added by upgradeColorMaps are
        // not picked up by the setpoint or thermostat steps. Setpoints are replaced before
        // thermostats are deleted.
        upgradeColorMaps(colorMapControls, view);
        upgradeSetpointControls(setpointControls, view);
        removeInteractiveThermostatControls(interactiveThermostatControls, view);
    }

//---------------------------------------------------------------------------------------------

    private static Dimension LABEL_CONVERSION_OFFSET = new Dimension(0, -1);

    /**
     * For each color-map image, this builds express controls from the variable-color associations,
     * positioning them relative to the image's top-left corner. It then repaints the image if
     * needed and clears the associations.
     */
    private void upgradeColorMaps(List<ImageControl> colorMapControls, GraphicView view) {

        for (ImageControl imageControl : colorMapControls) {
            ImageMap imageMap = imageControl.getImageMap();

            boolean repaintImage = false;

            // Z order here matches the order masks are painted in
            // createRepaintedStandardColorImage.
            List imageAssociations = imageMap.getAssociationsInZOrder();

            // Dimensions are reset before the location is read, because association coordinates
            // are relative to the image's top-left corner.
            imageControl.resetImageControlsDimensions();
            // A copy, so the offset passed to the create methods stays fixed for every association
            // of this image.
            Point upperLeftInViewCoords = new Point(imageControl.getLocation());

            for (int ii = 0; ii < imageAssociations.size(); ii++) {
                ImageAssociationWithNode association = (ImageAssociationWithNode) imageAssociations.get(ii);

                ArrayList<Groupable> associationGroupables = new ArrayList<Groupable>();

                // Associations without a variable color produce no controls and are simply dropped
                // by imageMap.clear() below.
                if (association.hasVariableColor()) {
                    repaintImage = true;

                    // Each variable-color association becomes one equipment color control centered
                    // on the association's area.
                    EquipmentColorControl eqControl = createEquipmentColorControl(association, view, upperLeftInViewCoords);
                    view.add(eqControl);

                    //Associations may or may not have labels...
                    if (association.hasLabel()) {
                        // Create groupables and add to group.
                        BasicGroup group = new BasicGroup();

                        // The group is set on each control before the group itself is registered
                        // with the view.
                        eqControl.setGroup(group);
                        associationGroupables.add(eqControl);

                        InlineTextControl inlineTextControl = createInlineTextControl(association, view, upperLeftInViewCoords);
                        view.add(inlineTextControl);
                        inlineTextControl.setGroup(group);
                        associationGroupables.add(inlineTextControl);

                        // Add a label line only if the association has one with joints.
                        if (association.hasAutoLabelLine() && !association.getLabelLineJoints().isEmpty()) {
                            LineDrawingControl labelLineControl = createLineDrawingControl(association, view, upperLeftInViewCoords);
                            view.add(labelLineControl);
                            labelLineControl.setGroup(group);
                            associationGroupables.add(labelLineControl);
                        }

                        //We only create a group if we have more than one groupable to put in it.
                        if (associationGroupables.size() > 1) {
                            // In this branch the equipment color and inline text controls are
                            // always added, so the list holds at least two entries and the group
                            // is always registered. Unlabeled associations get an ungrouped
                            // equipment color control.
                            group.setGroupables(associationGroupables);
                            view.addGroup(group);
                        }
                    }
                }
            }

            // Must run before imageMap.clear(), because the repaint reads each association's mask.
            if (repaintImage)
                addRepaintedStandardColorImage(imageMap, view);

            // Drop all of the old associations.
            imageMap.clear();

            // Re-renders the image control after its associations are removed.
            imageControl.renderPreview(view);
        }
    }

    /**
     * The control's location is set last, because setEquipmentColorControlLocation renders the
     * control to measure its size once the path is set.
     */
    public EquipmentColorControl createEquipmentColorControl(ImageAssociationWithNode association, GraphicView view, Point upperLeftInViewCoords) {
        EquipmentColorControl eqc = (EquipmentColorControl) expressAreaControlLibrarian.getStyledControlInstance(EquipmentColorControl.class, view);
        // May be null only for associations without a variable color, and upgradeColorMaps calls
        // this method only for associations that have one.
        String eqcPath = getEquipmentColorControlPath(association);
        eqc.setMicroblockPath(eqcPath);

        setEquipmentColorControlLocation(eqc, association, upperLeftInViewCoords, view);
        return eqc;
    }

    public InlineTextControl createInlineTextControl(ImageAssociationWithNode association, GraphicView view, Point upperLeftInViewCoords) {
        InlineTextControl inlineTextControl = (InlineTextControl) expressAreaControlLibrarian.getStyledControlInstance(InlineTextControl.class, view);

        // The label text is read in the view's own locale and stored under the same locale.
        inlineTextControl.setValue(view.getLanguageInfo().getLocale(), association.getLabelText().getText(view.getLanguageInfo().getLocale()));

        // The association's style is copied onto the new text control.
        inlineTextControl.setTrait(Style.class, association.getStyle(), view);

        //The locations of the label rectangles are relative to the image...
        Point inlineTextLocation = new Point(upperLeftInViewCoords.x + association.getLabelRectangle().getLocation().x + LABEL_CONVERSION_OFFSET.width,
                                             upperLeftInViewCoords.y + association.getLabelRectangle().getLocation().y + LABEL_CONVERSION_OFFSET.height);
        // Label rectangles are relative to the image, so the image's top-left corner and
        // LABEL_CONVERSION_OFFSET are added. Example: an image at (100, 50) with a label rectangle
        // at (10, 20) gives a text location of (110, 69).
        inlineTextControl.setLocation(inlineTextLocation.x, inlineTextLocation.y);

        return inlineTextControl;
    }

    public LineDrawingControl createLineDrawingControl(ImageAssociationWithNode association, GraphicView view, Point upperLeftInViewCoords) {
        // Created directly rather than through the styled factory, so the thickness and color set
        // below are its only drawing attributes.
        LineDrawingControl labelLineControl = new LineDrawingControl();

        //Set the drawing attributes...
        labelLineControl.getDrawingAttributes().setLineThickness(1);
        // Uses the association's label color, so the line matches the old label.
        labelLineControl.getDrawingAttributes().setLineColor(association.getLabelColor());

        //Set all of the points from the old association, but map them into view coordinates.
        //Those points were derived from the old image, and we know where the upper left corner
        //of that image ends up, so we apply the same offset to the label line that we applied
        //to the EqVariable and Text.
        List<Point> pointsList = association.getLabelLineJoints();
        // Each joint is shifted by the image's top-left corner. For example, a joint at (5, 5) on
        // an image at (100, 50) becomes (105, 55).
        for (Point point : pointsList)
            point.setLocation(upperLeftInViewCoords.x + point.x, upperLeftInViewCoords.y + point.y);
        labelLineControl.setPoints(pointsList);

        // Rendered here so the line is ready before upgradeColorMaps adds it to the view.
        labelLineControl.renderPreview(view);
        return labelLineControl;
    }

    /**
     * Returns the path between the first two '$' of the variable color expression, or the
     * association key when no such path exists. Associations without a variable color get null.
     */
    private String getEquipmentColorControlPath(ImageAssociationWithNode association) {
        if (association.hasVariableColor()) {

            if (association.getVariableColorExpression() != null) {

                String variableColorExpression = association.getVariableColorExpression();
                // Example:
                // $/B/BUILDING-A$//BACnet+Device$DEV1024_0000/AI 1$Present_Value$

                // Need to extract the path:
                // /B/BUILDING-A

                int firstIndexOfDollarSign = variableColorExpression.indexOf('$');
                // For the example, the first '$' is at 0 and the next is at 14, so substring(1,
                // 14) yields "/B/BUILDING-A".
                if (firstIndexOfDollarSign > -1) {
                    int nextIndexOfDollarSign = variableColorExpression.indexOf('$', firstIndexOfDollarSign + 1);
                    // Requiring the second '$' to be past first + 1 rejects "$$", which would give
                    // an empty path.
                    if (nextIndexOfDollarSign > firstIndexOfDollarSign + 1) {
                        String pathSubstring = variableColorExpression.substring(firstIndexOfDollarSign + 1, nextIndexOfDollarSign);
                        return pathSubstring;
                    }
                }
            }
            // Used when the expression is null, has no '$', has only one '$', or has an empty
            // segment between the first two.
            return association.getKey();
        } else
            return null;
    }

//---------------------------------------------------------------------------------------------

    /**
     * Applies the zone fill color to the old standard color image, and adds the repainted
     * standard color image to the view's embedded resource directory.
     * <p/>
     * Substitutes the repainted standard color image for the old standard color
     * image in the Image Control.
     *
     * @param imageMap The imageMap whose image should be repainted.
     */
    private void addRepaintedStandardColorImage(ImageMap imageMap, GraphicView view) {
        // With no fill color set, the image control keeps its original image.
        if (getReplacementZoneFillColor() != null) {
            ImageControl imageControl = imageMap.getImageEntity();

            String oldImageFile = imageControl.getImageFilePath();
            // The repainted copy is built from the view's loaded image resource for the control's
            // current file path.
            BufferedImage oldImage = view.getResourceDirector().getImageResource(oldImageFile);
            BufferedImage repaintedImage = createRepaintedStandardColorImage(imageMap, oldImage);

            File oldImageFileFile = new File(oldImageFile);
            String shortOldImageFileName = oldImageFileFile.getName();

            // Example: an old path ending in "ahu.png" gives "standardized_ahu.png" before it is
            // placed in the embedded resource path.
            String imageFileName = "standardized_" + shortOldImageFileName;
            imageFileName = view.getResourceDirector().getEmbeddedResourcePath(imageFileName);
            // Made unique so an existing resource with the same name is not overwritten.
            imageFileName = view.getResourceDirector().getUniqueName(imageFileName);
            // The returned name is the one actually stored, and it is what the image control is
            // pointed at below.
            String standardColorImageName = view.getResourceDirector().addResourceAsPNG(imageFileName, repaintedImage, imageControl.getImageFilePath(), false);

            imageControl.setImage(view, standardColorImageName, shortOldImageFileName);
            // Keeps the old image path recorded on the control after the image is swapped.
            imageControl.setPreservedlImageKey(oldImageFile);
        }
    }

//---------------------------------------------------------------------------------------------

    /**
     * Applies the Zone Fill Color as a background for the original Standard Color image,
     * bounded by variable color zone shapes.  Creates a duplicate image in
     * memory that the Standard Color image will be derived from.
     *
     * @param imageMap      The Image/Association map whose image should be converted to the
     *                      corresponding Standard Color image.
     * @param originalImage The original image of the Image/Map association.
     * @return the repainted image, or null if no Zone Fill Color is set.
     */
    private BufferedImage createRepaintedStandardColorImage(ImageMap imageMap, BufferedImage originalImage) {
        // The caller has already checked this, but returning null keeps the method consistent when
        // it is called on its own.
        if (getReplacementZoneFillColor() != null) {
            // A new ARGB image the same size as the original, so the masks can be painted without
            // altering the loaded resource.
            BufferedImage repaintedImage = new BufferedImage(originalImage.getWidth(), originalImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = (Graphics2D) repaintedImage.getGraphics();
            g2d.drawImage(originalImage, 0, 0, null);
            // The graphics context is released before the masks write straight into the image.
            g2d.dispose();

            // Masks are painted in z order, so where zones overlap, later associations paint over
            // earlier ones.
            List imageAssociations = imageMap.getAssociationsInZOrder();
            for (int ii = 0; ii < imageAssociations.size(); ii++) {
                ImageAssociation association = (ImageAssociation) imageAssociations.get(ii);
                if (association.hasVariableColor())
                    association.getMask().paint(repaintedImage, getReplacementZoneFillColor().getRGB(), 0, 0);
            }
            return repaintedImage;
        }
        return null;
    }

//---------------------------------------------------------------------------------------------

    private void upgradeSetpointControls(List<SetpointControl> setpointControls, GraphicView view) {
        // Looked up once and used for every setpoint that has no container.
        AddGraphicControlActuator addGraphicControlActuator = (AddGraphicControlActuator) foundation.getActuatorsDirector().getActuator(AddGraphicControlActuator.class);

        for (SetpointControl setpointControl : setpointControls) {
            Point location = setpointControl.getLocation();

            // The new control copies the old one's microblock path, editable flag, setpoint type
            // and location, so it keeps the old control's binding and position.
            SetpointExpressControl setpointExpressControl = (SetpointExpressControl) expressAreaControlLibrarian.getStyledControlInstance(SetpointExpressControl.class, view);
            setpointExpressControl.setMicroblockPath(setpointControl.getMicroblockPath());
            setpointExpressControl.setEditable(setpointControl.isEditable());
            setpointExpressControl.setSetpointType(setpointControl.getSetpointType());
            setpointExpressControl.setLocation(location.x, location.y);

            // Replace the old setpoint in its group
            if (setpointControl.getGroup() != null) {
                // The new control is added before the old one is removed, so the group keeps the
                // same set of members apart from the swap.
                setpointControl.getGroup().getGroupables().add(setpointExpressControl);
                setpointControl.getGroup().getGroupables().remove(setpointControl);
            }

            // If the control has a container, it must be swapped within that container
            if (setpointControl.getContainer() != null) {
                // A contained setpoint is swapped in place; otherwise the new control is added
                // through the actuator at the old location, given as both location arguments.
                setpointControl.getContainer().swapControls(setpointControl, setpointExpressControl);
            } else
                addGraphicControlActuator.add(setpointExpressControl, view, location, location, this);
        }

        // All old setpoints are deleted in one call, after every replacement is in place.
        DeleteActuator deleteActuator = foundation.getActuatorsDirector().getDeleteActuator(((Object) view).getClass());
        deleteActuator.delete(setpointControls, view, this, false);
    }

    private void removeInteractiveThermostatControls(ArrayList<InteractiveThermostatControl> interactiveThermostatControls, GraphicView view) {
        // Interactive thermostat controls get no replacement; they are only deleted.
        DeleteActuator deleteActuator = foundation.getActuatorsDirector().getDeleteActuator(((Object) view).getClass());
        deleteActuator.delete(interactiveThermostatControls, view, this, false);
    }

    /**
     * Centers the control on the association's center point, converted into view coordinates by
     * the image's top-left corner.
     */
    private void setEquipmentColorControlLocation(EquipmentColorControl equipmentColorControl, ImageAssociation association, Point upperLeftInViewCoords, GraphicView view) {
        Point centerPoint = association.calculateCenterPointOfAssociation();
        // The control is rendered first so getBounds reports its real size.
        equipmentColorControl.renderPreview(view);
        Dimension ecSize = equipmentColorControl.getBounds().getSize();
        // Half sizes round up for odd values. Example: size 15 x 10 gives halves 8 and 5, so with
        // center (40, 30) and image corner (100, 50) the location is (133, 76).
        int halfECWidth = ecSize.width / 2 + (ecSize.width % 2 > 0 ? 1 : 0);
        int halfECHeight = ecSize.height / 2 + (ecSize.height % 2 > 0 ? 1 : 0);

        int x = upperLeftInViewCoords.x + (centerPoint.x - halfECWidth + 1);
        int y = upperLeftInViewCoords.y + (centerPoint.y - halfECHeight + 1);

        equipmentColorControl.setLocation(x, y);
    }

//---------------------------------------------------------------------------------------------

    public Component getParent() {
        // No AWT parent component is supplied, since the processor runs without a window.
        return null;
    }

    public boolean shutdownInterface() {
        return false;
    }

    public void updateUI(Object obj) {
    }

    public Locale getDefaultLocale() {
        // Uses the JVM's default locale.
        return Locale.getDefault();
    }

//---------------------------------------------------------------------------------------------

    private class OpenViewInteraction implements SerializationDirector.SerializeInInteraction {
        protected File processFile;

        public OpenViewInteraction(File file) {
            this.processFile = file;
        }

        public File promptForFile() {
            // Returns the file being processed, so no file chooser is shown.
            return processFile;
        }

        public void informUserOfInvalidView(String message) {
            // The message may contain {0}, which is replaced with the file's absolute path.
            Object[] args = {processFile.getAbsoluteFile()};
            markAsFailure(processFile, MessageFormat.format(message, args));
        }

        public void informUserOfLockedView(String message) {
            // N/A
        }

        /**
         * Only a result of 1 marks the file as failed; any other comparison result is ignored.
         */
        public void informUserOfVersionMismatch(int comparisonResults) {
            // 1 means the file's version is older
            if (comparisonResults == 1) {
                Object[] args = {processFile.getAbsoluteFile(), internationalizationLord.getCurrentApplicationLanguageInfo().getText("file.old-view.error")};
                markAsFailure(processFile, MessageFormat.format("Invalid view ({0}). {1}", args));
            }
        }

        public boolean allowMultipleCopiesOfViews() {
            return false;
        }

        public boolean nameViewFile() {
            return true;
        }

        public void entityAdded(Entity parent) {
        }

        public boolean readAttachmentInfo() {
            return true;
        }

        public boolean isForInternalUse() {
            return false;
        }

        public boolean respectPermissionsOnFileOpen() {
            return true;
        }
    }

//---------------------------------------------------------------------------------------------

    private class SaveViewInteraction implements SerializationDirector.SerializeOutInteraction {
        protected File saveFile;
        protected View saveView;

        public SaveViewInteraction(File file, View view) {
            this.saveFile = file;
            this.saveView = view;
        }

        public File promptForFile() {
            // Returns the original path, so the upgrade overwrites the file it read.
            return saveFile;
        }

        @Override
        public boolean allowOverwriteOfLockedFile() {
            // Locked files are overwritten as well.
            return true;
        }

        public boolean isGeneratedByEquipmentBuilder() {
            return false;
        }

        public void showErrors(ErrorsHolder errors) {
            //N/A
        }

        public boolean cleanupUnusedResources() {
            return true;
        }

        public boolean generatePreview() {
            return true;
        }

        public String getLastEditedByFlag() {
            // Recorded in the saved view as the last editor.
            return "Upgrade 3.1 Graphics Process";
        }

        public View getView() {
            return saveView;
        }

        public boolean isInternalSerializeOut() {
            return false;
        }

        public boolean isSaveAs() {
            return false;
        }

        public boolean shouldModifyFileFormatVersion() {
            // Lets the serializer update the file's format version on save.
            return true;
        }

        public boolean nameViewFile() {
            return true;
        }

        public boolean serializeOut(Entity entity) {
            return true;
        }

        public boolean serializeOut(Group group) {
            return true;
        }

        public boolean shouldOverwrite(File f) {
            // Any existing file at the target path is overwritten without asking.
            return true;
        }

        public boolean shouldTakeFileOwnership(Marker currentMarker) {
            return true;
        }

        @Override
        public void notifySaveFailed(File targetFile) {
            // N/A
        }

        @Override
        public void informUserDocumentIsAlreadyOpenCannotOverwrite(File lockedFile) {
            // N/A
        }

        @Override
        public void informUserViewIsLockedCannotOverwrite(File lockedFile) {
            // N/A
        }

        @Override
        public void warnUserFileIsReadOnly(File readOnlyFile) {
            // N/A
        }
    }

//--------------

    public void reportStartupError(String errorMessage, ErrorType errorType) {
        // Always throws, so a startup error aborts construction of the processor.
        throw new RuntimeException("Error starting foundation: " + errorMessage);
    }

    public void startUpComplete() {
    }

    public void aboutToShutDown() {
    }

    public void shutdownComplete() {
    }

    //--------------------------------------------------------------------------------------------

    protected void backupOriginal(File originalFile) {
        // Acts only when the inherited backup flag is set. The copy sits beside the original with
        // ".backup" appended, so "ahu.view" becomes "ahu.view.backup".
        if (backup) {
            File backupFile = new File(originalFile.getParentFile(), originalFile.getName() + ".backup");

            if (!backupFile.getParentFile().exists())
                backupFile.getParentFile().mkdirs();

            try {
                CJFileUtils.fileCopy(originalFile, backupFile, true, false);
            } catch (Exception e) {
                e.printStackTrace();
                // A copy failure is recorded on the file.
                markAsFailure(originalFile, "Failed to backup file. " + e.getMessage());
            }
        }

    }

    //--------------------------

    protected void restoreFromBackup(File originalFile) {
        // Uses the same "<name>.backup" path as backupOriginal; when no backup exists, the file is
        // left as it is.
        if (backup) {
            File backupFile = new File(originalFile.getParentFile(), originalFile.getName() + ".backup");

            if (backupFile.exists()) {
                try {
                    // The original is overwritten by the backup copy, and a successful restore
                    // deletes the backup file afterward.
                    CJFileUtils.fileCopy(backupFile, originalFile, true, false);

                    // Remove the backup once it has been restored.
                    backupFile.delete();

                } catch (Exception e) {
                    e.printStackTrace();
                    markAsFailure(originalFile, "Failed to backup file. " + e.getMessage());
                }
            }

        }
    }


}
