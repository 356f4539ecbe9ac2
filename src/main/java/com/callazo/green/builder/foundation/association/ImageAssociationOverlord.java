package com.callazo.green.builder.foundation.association;

import com.callazo.green.builder.common.line.LabelLineGenerator;
import com.callazo.green.builder.foundation.Theme;
import com.callazo.green.builder.foundation.ViewPropertiesModifiedObserver;
import com.callazo.green.builder.foundation.association.detection.OutlineDetector;
import com.callazo.green.builder.foundation.association.detection.RegionDetector;
import com.callazo.green.builder.foundation.association.interaction.AssociationInteraction;
import com.callazo.green.builder.foundation.association.node.ImageAssociationFactory;
import com.callazo.green.builder.foundation.association.parts.PartType;
import com.callazo.green.builder.foundation.association.parts.navigation.NavigationRegionAssociationPart;
import com.callazo.green.builder.foundation.association.parts.variablecolor.VariableColorAssociationPart;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.common.foundation.color.ColorList;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Handle all interactions between the user and the association process.
 */
public class ImageAssociationOverlord implements SelectionObserver, ImageAssociationObserver, ViewPropertiesModifiedObserver {

    public static PreferencesContainer preferences;
    public static int currentRasterTolerance = 7;
    private AssociationImage originalImage = null;
    private BufferedImage variableColorBufferedImage = null;
    private Mask selectionMask = null;
    private AssociationImage workingImage = null;
    private ImageMap map = null;
    private UniqueColors colors = new UniqueColors();
    private IgnoredColors ignoredColors = new IgnoredColors();
    private ColorList borderColors = new BorderColors();
    private ZoneDetectionType zoneDetectionType = ZoneDetectionType.getDefaultType();
    private OutlineDetector outlineDetective = new OutlineDetector();
    private int variableColorRegionColor = Color.magenta.getRGB();
    private Color defaultLabelColor = Color.BLACK;
    private ImageAssociationSelectionOverlord selectedAssociations;
    private ImageAssociationModificationObservable modifiedObservable;
    private ObservableOverlord myObservable = new ObservableOverlord();
    private int currentVectorTolerance = 5; // slightly low tolerance
    private Component resultsDisplayComponent;
    private ImageAssociationFactory imageAssociationFactory;
    private LanguageInfo lookup;
    private Theme viewTheme = null;
    private ObservableOverlord zoneDetectionTypeObservers = new ObservableOverlord();

    public ImageAssociationOverlord(ImageAssociationFactory imageAssociationFactory, Theme viewTheme, LanguageInfo lookup) {
        this.imageAssociationFactory = imageAssociationFactory;
        this.viewTheme = viewTheme;
        this.lookup = lookup;
        selectedAssociations = new ImageAssociationSelectionOverlord();
        // clearImage runs before the selection observer is registered, so the initial clear does
        // not call selectionChanged on this object.
        clearImage(); // Initialized;
        selectedAssociations.addSelectionObserver(this, true);

        if (preferences != null) {
            int prop = preferences.getPropertyValueInteger("tool-properties-raster-tolerance");
            // Preference values below 4 keep the current raster tolerance (default 7) instead of
            // replacing it.
            if (prop >= 4) { //makes no sense to allow anything less than 4 to be the default
                currentRasterTolerance = prop;
            }
        }
    }

    /*-----------------------------------------------------------*/
    /* Data exchanges and image constraints between app layers   */
    /*-----------------------------------------------------------*/

    /**
     * Sets the class to create associations of the type specified by the factory.
     *
     * @param factory - an Custom Factory to Produce package specific associations objects.
     */
    public void setImageAssociationFactory(ImageAssociationFactory factory) {
        imageAssociationFactory = factory;
    }

    /**
     * Set the colors that are ignored when creating variable color associations.
     *
     * @param ignoredColors - the ignoredColors to set
     */
    public void setIgnoredColors(IgnoredColors ignoredColors) {
        this.ignoredColors = ignoredColors;
    }

    /**
     * Gets the unmodified image that the associations will use.
     */
    public AssociationImage getOriginalImage() {
        return originalImage;
    }

    /**
     * This is the working image will look like the associated objects are in
     * progress. It is for internal use only.
     */
    public AssociationImage getWorkingImage() {
        return workingImage;
    }

    /**
     * Get the ignoredColors used in association processing.
     */
    public IgnoredColors getIgnoredColors() {
        return ignoredColors;
    }

    /**
     * Get the color list used in "Zone Border Color" detection mode when creating
     * associations.
     *
     * @return the border colors
     */
    public ColorList getBorderColors() {
        return borderColors;
    }

    /**
     * Set the color list used in "Zone Border Color" detection mode when creating
     * associations.
     *
     * @param borderColors - colors to use as borders.
     */
    public void setBorderColors(ColorList borderColors) {
        this.borderColors = borderColors;
    }

    /**
     * Get the zone detection type the overlord is currently using.
     *
     * @return the current zone detection type
     */
    public ZoneDetectionType getZoneDetectionType() {
        return zoneDetectionType;
    }

    /**
     * Set the zone detection type the overlord is currently using.
     *
     * @param zoneDetectionType - the detection type to use
     */
    public void setZoneDetectionType(ZoneDetectionType zoneDetectionType) {
        this.zoneDetectionType = zoneDetectionType;
        notifyZoneDetectionTypeChanged();
    }

    private void notifyZoneDetectionTypeChanged() {
        zoneDetectionTypeObservers.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ((ZoneDetectionTypeListener) observer).zoneDetectionTypeChanged(getZoneDetectionType());

            }
        });
    }

    /**
     * Adds a listener to watch for changes to the zone detection type.
     *
     * @param observer      - listener to add.
     * @param inEventThread - should notifications happen in the swing event thread?
     */
    public void addZoneDetectionTypeListener(ZoneDetectionTypeListener observer, boolean inEventThread) {
        zoneDetectionTypeObservers.addObserver(observer, inEventThread);
    }

    /**
     * Removes listener changes to the zone detection type.
     *
     * @param observer - the listener to remove.
     */
    public void removeZoneDetectionTypeListener(ZoneDetectionTypeListener observer) {
        zoneDetectionTypeObservers.removeObserver(observer);
    }

    /**
     * Gets the currently active tolerance.
     *
     * @return the current raster tolerance.
     */
    public int getTolerance() {
        return currentRasterTolerance;
    }

    /*---------------------------------------------------------------*/
    /* Manage the UI for the display and interaction with the object */
    /*---------------------------------------------------------------*/
    public Theme getTheme() {
        return viewTheme;
    }

    public void setTheme(Theme theme) {
        viewTheme = theme;
    }

    /**
     * Set the associated object results display. It is used to generate repaint
     * events for the object which is used to display the results of the associated object processing.
     *
     * @param resultsDisplayComponent - the component to receive repaint events.
     */
    public void setResultsDisplayComponent(Component resultsDisplayComponent) {
        this.resultsDisplayComponent = resultsDisplayComponent;
    }

    /**
     * Set the image map for the overlord to work with.
     *
     * @return true if the image was set; false otherwise
     */
    public boolean setImageMap(ImageMap map) {
        // The map is stored before validation, so getImageMap returns it even when loading its
        // image fails.
        this.map = map; //always set the image on the map so it works in both success and fail cases
        if (map == null) {
            clearImage();
            return false;
        }

        boolean result = setImage(map);
        if (!result) {
            clearImage();
            return false;
        } else {
            // The selection overlord, label sizes, output image and observers are updated only
            // after setImage has rebuilt originalImage and workingImage, which these steps read.
            selectedAssociations.setImageMap(map, this);
            updateLabelRectangles();
            updateOutputBufferedImage();
            notifyObserversAssociationmapChanged();
            return true;
        }
    }

    public ImageMap getImageMap() {
        return map;
    }

    /**
     * Reset data in a new image, resets all associations.
     */
    public void clearImage() {
        selectedAssociations.clear(this);
        if (selectionMask != null) {
            selectionMask.set(false);
        }
        colors.reset();
    }

    /**
     * Sets and initializes the image to process.
     *
     * @param map - the map to process
     * @return true if the image was set
     */
    private boolean setImage(ImageMap map) {
        // With no source image the old originalImage, workingImage and mask stay as they were; the
        // caller then clears the selection.
        if (getOriginalBufferedImage() == null) {
            return false;
        }

        // re-make the working image because size and other attributes point to a new image
        if (variableColorBufferedImage != null) {
            // The old ARGB buffer is flushed before replacement; generateOutputImage below would
            // otherwise reuse a buffer of the wrong size.
            variableColorBufferedImage.flush();
        }
        variableColorBufferedImage = new BufferedImage(getOriginalBufferedImage().getWidth(), getOriginalBufferedImage().getHeight(),
                BufferedImage.TYPE_INT_ARGB);

        originalImage = new AssociationImage(getOriginalBufferedImage(), true);
        workingImage = new AssociationImage(getOriginalBufferedImage(), false);

        // The selection mask must be rebuilt at the new image size before updateHighlightMask
        // combines association masks into it.
        selectionMask = new Mask(originalImage, false);

        updateHighlightMask();
        updateOutputBufferedImage();

        if (resultsDisplayComponent != null) {
            resultsDisplayComponent.repaint();
        }

        notifyObserversImageChanged();

        return true;
    }

    /*------------------------------------------------------------------*/
    /* Create associations and calculate the bounds of their components */
    /*------------------------------------------------------------------*/

    private boolean supportsVariableColor(int associations) {
        // Bit 1 requests a variable color association and bit 2 a navigation region; both can be
        // set together, for example 3.
        return (associations & 1) != 0;
    }

    @SuppressWarnings("unused")
    private boolean supportsNavigationRegion(int associations) {
        return (associations & 2) != 0;
    }

    /**
     * Creates all the associations specified by the type at the specified point.
     *
     * @param labelText            - the label that will be on:
     *                             1. the generated association
     *                             2. the generated navigation region
     * @param key                  - the key of the object to associate to
     * @param originalPoint        - the location to create the label
     * @param associations         - the bit values for associations to create
     * @param interaction          - interaction with the user
     * @param associationDefaultStyle        - The style will be used if the overlord doesn't have a default for this object type
     * @param currentStyle         - The style the object wishes to apply to ALL associations of this type
     * @return the new variable color association if one is created; otherwise null
     */
    public ImageAssociation makeAssociations(String labelText, String key, Point originalPoint, int associations,
                                             AssociationInteraction interaction, Style associationDefaultStyle,
                                             Style currentStyle) {
        // Dithered source images never get associations; the pixel color at the click would not
        // mark a stable region, so nothing is created and null is returned.
        if (map.isSourceImageDithered()) {
            return null;
        }

        // The check uses ">" rather than ">=", so a point exactly at x == width or y == height
        // passes here and reaches originalImage.getColor; only negative coordinates or ones past
        // the edge by more than one are rejected.
        if (originalPoint.x > getOriginalBufferedImage().getWidth() || originalPoint.y > getOriginalBufferedImage().getHeight() || originalPoint.x < 0 || originalPoint.y < 0) {
            return null;
        }

        // The factory may add or drop association bits, so every later bit test must use the
        // corrected value, not the value the caller passed.
        associations = imageAssociationFactory.correctAssociations(associations);

        int colorOnOriginal = originalImage.getColor(originalPoint.x, originalPoint.y);

        if (supportsVariableColor(associations)) {
            // The ignored-color and border-color checks apply only when a variable color
            // association is requested, and each only in its own zone detection mode; a hit
            // reports to the interaction and creates nothing.
            if (getZoneDetectionType() == ZoneDetectionType.AlternatingZoneColors && ignoredColors.isIgnored(colorOnOriginal)) {
                interaction.ignoredColor(labelText, key, new Color(colorOnOriginal), originalPoint);
                return null;
            }

            if(getZoneDetectionType() == ZoneDetectionType.ZoneBorderColor && borderColors.contains(new Color(colorOnOriginal))) {
                interaction.borderColor(labelText, key, new Color(colorOnOriginal), originalPoint);
                return null;
            }
        }


        ImageAssociation imageAssociation = createAssociation(labelText, key, interaction, originalPoint,
                colorOnOriginal, /* rasterTolerance*/ currentRasterTolerance, /*vectorTolerance*/
                currentVectorTolerance, associations, associationDefaultStyle, currentStyle);

        if (imageAssociation == null) {
            return null;
        }

        // makeAssociation clears workingImage and uses it as scratch space for region and outline
        // detection, so any earlier contents of workingImage are lost.
        makeAssociation(imageAssociation);

        // Copies pass an interaction that returns false here, so copying never changes the current
        // selection.
        if (interaction.selectAfterCreation()) { //false when copying an association
            selectedAssociations.selectAllAssociations(imageAssociation, this);
        }
        return imageAssociation;
    }

    // variant of makeAssociations() without specifying Style currentStyle
    public ImageAssociation makeAssociations(String labelText, String key, Point originalPoint, int associations, AssociationInteraction interaction, Style associationDefaultStyle) {
        return makeAssociations(labelText, key, originalPoint, associations, interaction, associationDefaultStyle, null);
    }


    /**
     * Copy the passed association so the similar nodes share all the regular properties except for the location.
     *
     * @param sourceAssociation      - property source
     * @param associationType        - type of associations to create
     * @param associationInteraction - interaction to pass up the chain
     * @param associationDefaultStyle        - default style for objects with this key
     */
    public void copyAssociation(ImageAssociation sourceAssociation, int associationType, final AssociationInteraction associationInteraction, Style associationDefaultStyle) {
        // The label center is read before makeAssociations runs, because creation can remove
        // associations and reset labels; it is applied to the new association afterwards.
        Point labelCenter = sourceAssociation.getLabelCenterPoint();

        ImageAssociation newAssociation = makeAssociations(sourceAssociation.getLabelText(associationInteraction.getLocale()),
                sourceAssociation.getKey(),
                sourceAssociation.getOriginalPoint(),
                associationType,
                new AssociationInteraction() { // clone interaction changes certain actions ie a couple of states that need to be different
                    public boolean selectAfterCreation() {
                        return false; // do not select the copied color
                    } // End selectAfterCreation

                    public int associationAlreadyExistsReplaceOrAppend(String labelText, String key) {
                        return associationInteraction.associationAlreadyExistsReplaceOrAppend(labelText, key);
                    } // End associationAlreadyExistsReplaceOrAppend

                    public int regionAlreadyAssociatedReplaceOrCancel(String previousKey, String currentKey) {
                        return associationInteraction.regionAlreadyAssociatedReplaceOrCancel(previousKey, currentKey);
                    } // End regionAlreadyAssociatedReplaceOrCancel

                    public void ignoredColor(String labelText, String key, Color rgb, Point point) {
                    }

                    public void borderColor(String labelText, String key, Color rgb, Point point) {
                    }

                    public int getAssociationTypes(boolean canHaveColor) {
                        return associationInteraction.getAssociationTypes(canHaveColor);
                    }

                    public Locale getLocale() {
                        return associationInteraction.getLocale();
                    }

                    public boolean isSchematicMode() {
                        return associationInteraction.isSchematicMode();
                    }

                    public void setSchematicMode(boolean schematicMode) {
                    }
                },
                associationDefaultStyle,
                sourceAssociation.getStyle()); // end generic association

        if (newAssociation == null) {
            return;
        }

        // assign the non-generic properties to the newly created association
        newAssociation.setLabelPositionUsingCenterPoint(labelCenter);
        // Both casts assume every association in this map is an ImageAssociationWithNode; any
        // other type throws ClassCastException here.
        ImageAssociationWithNode newAssociationWithNode = (ImageAssociationWithNode) newAssociation;
        ImageAssociationWithNode sourceAssociationWithNode = (ImageAssociationWithNode) sourceAssociation;

        newAssociationWithNode.hasAutoLabelLine(sourceAssociationWithNode.hasAutoLabelLine());
        newAssociationWithNode.setLabelLineJoints(sourceAssociationWithNode.getLabelLineJoints());
        newAssociationWithNode.setLabelAlignment(sourceAssociationWithNode.getLabelAlignment());
        newAssociationWithNode.setHoverText(sourceAssociationWithNode.getHoverText(associationInteraction.getLocale()), associationInteraction.getLocale());
        newAssociationWithNode.setAction(sourceAssociationWithNode.getAction());
        newAssociationWithNode.setActionCategory(sourceAssociationWithNode.getActionCategory());
        newAssociationWithNode.setInstance(sourceAssociationWithNode.getInstance());
        newAssociationWithNode.setFacet(sourceAssociationWithNode.getFacet());
        newAssociationWithNode.workIndependently(sourceAssociationWithNode.worksIndependently());
        newAssociationWithNode.setVariableColorExpression(sourceAssociationWithNode.getVariableColorExpression());
    } // End copyAssociation

    private void makeAssociation(ImageAssociation association) {
        // The region detector writes the found region into workingImage, so it must start all zero
        // or pixels from the previous detection would join the new mask.
        workingImage.clear(0);
        if (association.hasVariableColor()) {
            // detect the region of the image that has a variable color
            RegionDetector regionDetector = getZoneDetectionType().getRegionDetector();
            regionDetector.findRegion(this, association);

            // save the mask in the association
            Mask mask = new Mask(workingImage, true);
            association.setMask(mask);
            // add variable color region to the selectionImage
            regionDetector.addColorRegionToImage(workingImage, variableColorBufferedImage, variableColorRegionColor);
        }

        if (association.hasNavigationRegion()) {
            // Edge following reads the same workingImage, so the navigation outline traces the
            // variable color region just found; with no variable color part, workingImage stays
            // cleared.
            addNavigationRegionToAssociationAssociation(association);
        }


        // The association is added only after the mask and navigation region are set, so creation
        // observers see a complete association.
        addAssociation(association);
    }


    private ImageAssociation createAssociation(String labelText, String key, AssociationInteraction interaction,
                                               Point originalPoint, int colorOnOriginal, int rasterTolerance, int vectorTolerance,
                                               int associations, Style associationDefaultStyle, Style currentStyle) {
        // When originalPoint is null (manual associations) this lookup returns null, so no replace
        // prompt is shown.
        ImageAssociation previousAssociation = getAssociationAtLocationForColor(originalPoint, colorOnOriginal);

        if (previousAssociation != null) {
            // A return of 0 from the interaction means cancel; any other value removes the old
            // association before the new one is created.
            if (interaction.regionAlreadyAssociatedReplaceOrCancel(previousAssociation.getKey(), key.toString()) == 0) {
                return null;
            }
            removeAssociation(previousAssociation);
        }

        // Create the associated object
        ImageAssociation assoc = getFirstAssociation(key);


        //Create Style for the new association
        Style styleToSet = currentStyle;
        if(styleToSet == null) {
            // create style for the new association
            styleToSet = (Style) associationDefaultStyle.copy();
            styleToSet.setForegroundColor(getDefaultLabelColor());
        }

        // duplicate style if the node is preexisting
        if (assoc != null) {

            if(currentStyle==null) {
                // An existing association with the same key supplies the style, overriding the
                // default just built, unless the caller passed an explicit currentStyle.
                styleToSet = (Style) assoc.getStyle().copy();
            }

            int result = interaction.associationAlreadyExistsReplaceOrAppend(labelText, key);
            // 2 replaces all associations with this key, 1 appends another one, and any other
            // answer cancels creation.
            switch (result) {
                case 2:
                    removeAllAssociations(key);
                    break;
                case 1:
                    break;
                default:
                    return null;
            }
        }

        // create an default association
        assoc = imageAssociationFactory.createDefault(labelText, key, originalPoint,
                colorOnOriginal, rasterTolerance, vectorTolerance,
                associations, interaction.getLocale(), styleToSet);

        return assoc;
    }

    /**
     * Create a new <b>detached</b> association that isn't automatically added to the map. This is the same
     * as calling {@link #createAssociation(String, String, AssociationInteraction, Point, int, int, int, int, Style, Style)}
     * with a null origination point. You will need to add it using {@link #addAssociation(ImageAssociation)} at some point to
     * actually make the association active
     *
     * @param labelText            - the label text for the associated object
     * @param key                  - the key for the associated object
     * @param interaction          - the interaction with the user
     * @param associationDefaultStyle        - the default style for the associated object
     * @return the association in question
     */
    public ImageAssociation createManualAssociation(String labelText, String key, AssociationInteraction interaction, Style associationDefaultStyle){
        // A null point and an association bit set of 0 mean no region is detected; the factory
        // still has to provide a NavigationRegion part, or the cast and call below fail.
        ImageAssociation assoc = createAssociation(labelText, key, interaction, null, 0, currentRasterTolerance, currentVectorTolerance, 0, associationDefaultStyle, null);

        // the navigation region is expected to be empty rather than null
        if(assoc != null) {
            NavigationRegionAssociationPart navPart = (NavigationRegionAssociationPart) assoc.getPart(PartType.NavigationRegion);
            navPart.setNavigationRegion(new ArrayList<>());
        }
        
        return assoc;
    }

    private void addNavigationRegionToAssociationAssociation(ImageAssociation association) {
        NavigationRegionAssociationPart part = (NavigationRegionAssociationPart) association.getPart(PartType.NavigationRegion);
        List joints = outlineDetective.followEdge(workingImage,
                part.getVectorTolerance());

        association.setNavigationRegionAndResetLabel(joints);
    }

    /**
     * Gets the user set raster tolerance
     *
     * @return the current user rasterTolerance
     */
    public int getUserRasterTolerance() {
        // The stored tolerance is one more than the user value; for example, user value 6 is
        // stored as 7, the default.
        return currentRasterTolerance - 1;  // accounts for the code's "off by one" difference from the user
    }

    /**
     * Sets the user set raster tolerance
     *
     * @param t - the new raster tolerance (0=exact match only, 1=one sigma grey scale difference)
     */
    public void setUserRasterTolerance(int t) {
        // Negative values are ignored and leave the tolerance unchanged; user value 0 is stored as
        // 1.
        if (t >= 0) {
            currentRasterTolerance = t + 1;
        }
    }

    /**
     * Gets the user set vector tolerance
     *
     * @return the current user vector tolerance
     */
    public int getUserVectorTolerance() {
        return currentVectorTolerance - 1;  // accounts for the code's "off by one" difference from the user
    }

    /**
     * Sets the user set vector tolerance
     *
     * @param t - the new vector tolerance (0=exact match, 1=one pixel error off start point)
     */
    public void setUserVectorTolerance(int t) {
        // Same offset as the raster tolerance: user value 4 is stored as the default 5; negative
        // values are ignored.
        if (t >= 0) {
            currentVectorTolerance = t + 1;
        }
    }

    /*-----------------------------------------------------------*/
    /* Manage the set of associations                            */
    /*-----------------------------------------------------------*/

    /**
     * Create the mask for the highlight.
     */
    private void updateHighlightMask() {
        if (selectionMask == null) {
            return;
        }

        selectionMask.set(false);
        Iterator iterator = selectedAssociations.iterator();
        while (iterator.hasNext()) {
            ImageAssociation imageAssociation = (ImageAssociation) iterator.next();
            selectionMask.combine(imageAssociation.getMask(), true);
        }

        if (resultsDisplayComponent != null) {
            resultsDisplayComponent.repaint();
        }
    }

    /**
     * Gets the first association with the specified key. If there is more than
     * one, it returns the first one.
     *
     * @param key - the key to get the association from.
     * @return null if there is none; otherwise the first one is returned.
     */
    public ImageAssociation getFirstAssociation(String key) {
        ImageAssociation assoc = null;
        Iterator iterator = map.iterator();
        // The loop stops at the first match, so map iteration order decides which association is
        // returned when several share a key.
        while (iterator.hasNext() && assoc == null) {
            assoc = (ImageAssociation) iterator.next();
            if (!assoc.getKey().equals(key)) {
                assoc = null;
            }
        }
        return assoc;
    }

    /**
     * Gets the combination of a color zone and the areas associated with it
     * at the specific point.
     *
     * @param point         - screen coordinate to search for
     * @param includeLabels - should this method return labels?
     *                      1. omitting labels make assumes the point will have a colored zone to return
     * @return null if there is none; otherwise, the zone at that point
     */
    public ImageAssociation getAssociationFromUsersPerspectiveAt(Point point, boolean includeLabels) {
        EnumSet<PartType> partsToExclude = EnumSet.noneOf(PartType.class);
        
        if (!includeLabels) {
            partsToExclude = EnumSet.of(PartType.Label);
        }

        return getAssociationByPartAt(point, partsToExclude);
    }

    private ImageAssociation getAssociationByPartAt(Point point, @NotNull EnumSet<PartType> partsToExclude) {

        // The first association in z-order whose part (other than excluded ones) contains the
        // point wins; an empty exclusion set also considers labels.
        return map.getAssociationsInZOrder().stream()
                .filter(association -> association.getPartAt(point, partsToExclude) != null)
                .findFirst().orElse(null);
    }

    /**
     * Gets the first associated point that contains the point and is
     * part of the set of associated objects that have variable color zones.
     *
     * @param point - a valid map coordinate
     * @return the zone of variable color associations that matches the point if it exists; otherwise null.
     */
    public ImageAssociation getVariableColorAssociationAt(Point point) {
        if (!originalImage.isInBounds(point))
            return null;
        int color = originalImage.getColor(point.x, point.y);
        return getAssociationAtLocationForColor(point, color);
    }

    /**
     * @return the first associated object for the passed color if it happens to exist
     */
    public ImageAssociation getAssociationAtLocationForColor(Point point, int color) {
        if (point == null) {
            return null;
        }

        Iterator iterator = map.iterator();
        while (iterator.hasNext()) {
            ImageAssociation imageAssociation = (ImageAssociation) iterator.next();
            // The cast assumes every association returns a VariableColorAssociationPart for this
            // type; a null part would throw on contains.
            VariableColorAssociationPart part = (VariableColorAssociationPart) imageAssociation.getPart(PartType.VariableColor);
            // An association matches only when the point is in its variable color region and the
            // color there differs from its original color; a same-colored hit is treated as no
            // match.
            if (part.contains(point) && color != imageAssociation.getOriginalColor()) {
                return imageAssociation;
            }
        }

        return null;
    }

    /**
     * Add an association. This will create the appropriate objects and notify system components
     *
     * @param association - object to add
     */
    public void addAssociation(ImageAssociation association) {
        map.add(association);
        modifiedObservable.notifyCreation(association, this);
    }

    /**
     * Remove all the associations from the map with the specified key.
     *
     * @param key - the key of the associations to remove.
     */
    public void removeAllAssociations(String key) {
        Iterator iterator = map.getAllAssocations(key).iterator();
        while (iterator.hasNext()) {
            ImageAssociation association = (ImageAssociation) iterator.next();
            // Masks and the output image are rebuilt only after the last removal, so removing n
            // associations redraws once instead of n times.
            removeAssociationInternal(association, !iterator.hasNext());
        }
    }

    /**
     * Remove the specified association from the associated map.
     *
     * @param assoc - the association to remove.
     */
    public void removeAssociation(ImageAssociation assoc) {
        removeAssociationInternal(assoc, true);
    }

    private void removeAssociationInternal(ImageAssociation assoc, boolean updateMasks) {
        if (assoc != null) {
            map.remove(assoc);
            selectedAssociations.remove(assoc, this);

            // if the point is null, we know it's not a color object
            if (updateMasks && assoc.getOriginalPoint() != null) {
                updateOutputBufferedImage();
                updateHighlightMask();
            }
            // Removal is reported with this as the source, and associationRemoved returns early
            // for it, so it does not recurse.
            modifiedObservable.notifyRemoval(assoc, this);
        }
    }

    /*----------------------------------*/
    /* Color and image data utilities   */
    /*----------------------------------*/

    /**
     * Get the color value in the associated image at the specific coordinate.
     *
     * @param p - the coordinates of the point, screen coordinate. (0,0)=top,left of image
     * @return -1 if there is no image or the point is out of bounds; otherwise, the color value
     */
    public int getColorAt(Point p) {
        if (originalImage == null) {
            return -1;
        }
        if (!originalImage.isInBounds(p))
            return -1;

        return originalImage.getColor(p.x, p.y);
    }

    /**
     * Make a copy of the current image.
     *
     * @return a deep copy of the current image.
     */
    public AssociationImage getCopyOfOriginalImage() {
        return new AssociationImage(getOriginalBufferedImage(), true);
    }

    /**
     * Gets all the associated objects in a z-orderd list
     *
     * @return a list of all the associated objects
     */
    public List<ImageAssociation> getAssociatedObjectsInZOrder() {
        return map.getAssociationsInZOrder();
    }

    /**
     * Regenerate the variable color BufferedImage.
     */
    private void updateOutputBufferedImage() {
        variableColorBufferedImage = generateOutputImage(variableColorBufferedImage, variableColorRegionColor);
    }

    /**
     * Generate the image with the variable color regions of all associations painted on it.
     *
     * @param oldImage a old image to be reused (if it has the same size)
     * @param color    - the color of regions that contain a variable color
     * @return the output image (if it can be generated)
     */
    public BufferedImage generateOutputImage(BufferedImage oldImage, int color) {
        if (getOriginalBufferedImage() == null) {
            return null;
        }

        // Draw each zones colors on the image
        Rectangle rect = new Rectangle(0, 0, originalImage.getWidth(), originalImage.getHeight());
        // workingImage is replaced by a new blank image of the original size; callers must not
        // hold the old one across this call.
        workingImage = new AssociationImage(rect.width,
                rect.height);

        BufferedImage outputImage;
        // The old buffer is reused only at the same size; otherwise it is flushed and a new ARGB
        // buffer is made.
        if (oldImage == null || oldImage.getWidth() != rect.width || oldImage.getHeight() != rect.height) {
            if (oldImage != null) {
                oldImage.flush();
            }
            outputImage = new BufferedImage(rect.width, rect.height,
                    BufferedImage.TYPE_INT_ARGB);
        } else {
            outputImage = oldImage;
        }

        // reset every pixel of the image
        for (int x = 0; x < outputImage.getWidth(); x++) {
            for (int y = 0; y < outputImage.getHeight(); y++) {
                // The value 3 has a zero alpha byte, so every pixel starts fully transparent
                // before masks are painted.
                outputImage.setRGB(x, y, 3);
            }
        }

        //paint each of the masks for the associations
        Iterator iterator = map.iterator();
        while (iterator.hasNext()) {
            ImageAssociation association = (ImageAssociation) iterator.next();
            // Associations without a mask, such as manual ones, add nothing to the output image.
            if (association.getMask() != null) {
                association.getMask().paint(outputImage, color, 0, 0);
            }
        }

        return outputImage;
    }

    /**
     * Updates the current state of the association - usually called by a window.
     */
    public void updateAssociation(ImageAssociation association) {
        updateHighlightMask();
    }

    public Dimension getCurrentImageSize() {
        return new Dimension(originalImage.getWidth(), originalImage.getHeight());
    }

    /**
     * Get the color that is used by default for the label. Set by the user.
     */
    public Color getDefaultLabelColor() {
        return defaultLabelColor;
    }

    /**
     * Set the color that is used by default for the label. Set by
     * the user.
     */
    public void setDefaultLabelColor(Color defaultLabelColor) {
        this.defaultLabelColor = defaultLabelColor;
    }

    /**
     * Get the original unmodified image.
     */
    public BufferedImage getOriginalBufferedImage() {
        return map.getSourceImage();
    }

    /**
     * Gets the buffered image which has all the visibly important regions on it.
     * It is the primary output mechanism for an Associator.
     */
    public BufferedImage getVariableColorBufferedImage() {
        return variableColorBufferedImage;
    }

    /**
     * The selection mask is use to mark, on an image, all the pixels
     * in the region of the association.
     */
    public Mask getSelectionMask() {
        return selectionMask;
    }

    /*-------------------------------------------------------*/
    /* Utility methods: enable selection Label interaction */
    /*-------------------------------------------------------*/

    /**
     * Gets the currently selected association - the assumption is that there is just one
     * associated object that has focus. Fail silently/return null if multiple associated
     * objects are selected.
     *
     * @return associated object if it exists; otherwise null
     */
    public ImageAssociation getFocusedAssociation() {
        return selectedAssociations.getFocusedAssociation();
    }

    /**
     * @param modifiedObservable - the observable notified when associations are created, changed or removed
     */
    public void setModifiedObservable(ImageAssociationModificationObservable modifiedObservable) {
        this.modifiedObservable = modifiedObservable;
    }

    /**
     * Update the dimensions of the label rectangles. This method is useful when the locale
     * changes as well as the font properties for the context.
     */
    public void updateLabelRectangles() {
        if (map == null) {
            return;
        }

        Iterator iterator = map.iterator();
        while (iterator.hasNext()) {
            ImageAssociationWithNode association = (ImageAssociationWithNode) iterator.next();
            // Every association in the map is cast to ImageAssociationWithNode; label sizes depend
            // on locale and theme, so they are recomputed after either changes.
            association.updateLabelRectangleSize(lookup.getLocale(), getTheme(), map);
        }
    }

    /**
     * Gets the selection overlord so others can listen for changes in the current selection state of the system
     *
     * @return the selection overlord for the associated object being manipulated
     */
    public ImageAssociationSelectionOverlord getSelectionOverlord() {
        return selectedAssociations;
    }

    /*------------------------------------------------------------*/
    /* Observers of our selection and modification chain of event */
    /*------------------------------------------------------------*/

    /**
     * Implements the selection observer: Repairs the selection masks.
     */
    public void selectionChanged(ImageAssociation newFocusedAssociation, Object changedBy) {
        updateHighlightMask();
    }


    public void associationCreated(ImageAssociation association,
                                   Object createdBy) {
        association.updateLabelRectangleSize(lookup.getLocale(), getTheme(), map);
    }

    public void associationRemoved(ImageAssociation association,
                                   Object removedBy) {
        // Removals this object started are already handled in removeAssociationInternal; without
        // this check the removal would repeat.
        if (removedBy == this) {
            return;
        } // end-if
        removeAssociation(association);

    } // end associationRemoved

    public void associationModified(ImageAssociation association,
                                    Object changedBy, ImageAssociationModificationHint modificationHint) {
        // Changes made by this object are ignored to avoid reacting to its own notifications.
        if (changedBy == this) {
            return;
        } // end-if

        ImageAssociationModificationHint hint = modificationHint;
        // if color or region has changed, update the BufferedImage
        if (hint.hasVariableColorRegionChanged()) {
            updateOutputBufferedImage();
        }

        // if the label text has changed, update the label rectangle
        if (hint.hasLabelTextChanged()) {
            association.updateLabelRectangleSize(lookup.getLocale(), getTheme(), map);
        }
        // if the association is selected, update the mask
        if (selectedAssociations.isSelected(association)) {
            updateHighlightMask();
        }

        // if there is a results display, repaint it
        if (resultsDisplayComponent != null) {
            resultsDisplayComponent.repaint();
        }

        //if the auto label line has been switched on, delete any lines present and create a new
        //auto label line
        ImageAssociationWithNode associationWithNode = (ImageAssociationWithNode) association;

        // The auto line is regenerated only when the flag has just changed and is now on; turning
        // it off leaves the existing joints in place.
        if (hint.hasUsesAutoLabelLineChanged() && associationWithNode.hasAutoLabelLine()) {
            createAutoLabelLine(associationWithNode);
        }


    } // end associationModified

    public void allAssociationsRemoved(Object removedBy) {
        if (removedBy == this) {
            return;
        } // end-if
        updateOutputBufferedImage();
        updateHighlightMask();

        if (resultsDisplayComponent != null) {
            resultsDisplayComponent.repaint();
        }
    } // end allAssociationsRemoved

    /**
     * Add a listener for general image related functions.
     *
     * @param observer      - the observer to add.
     * @param inEventThread - should the messages be in the swing event thread?
     */
    public void addObserver(ImageAssociationOverlordObserver observer, boolean inEventThread) {
        myObservable.addObserver(observer, inEventThread);
    }

    public void removeObserver(ImageAssociationOverlordObserver observer) {
        myObservable.removeObserver(observer);
    }

    public void notifyObserversImageChanged() {
        myObservable.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ((ImageAssociationOverlordObserver) observer).imageChanged();
            }
        });
    }

    public void notifyObserversAssociationmapChanged() {
        myObservable.notifyObservers(new ObserverNotification() {
            public void notify(Object observer) {
                ((ImageAssociationOverlordObserver) observer).associationMapChanged();
            }
        });
    }


    /**
     * Update the similar nodes so the all have similar labels.
     *
     * @param association  - node to copy properties from
     * @param localeToUpdate - the locale to apply updates to (the locale that changed that caused the update)
     */
    @SuppressWarnings("unused")
    private void updateSimilarNodesLabel(ImageAssociationWithNode association, Locale localeToUpdate) {
        // Independent associations neither send their label to similar nodes nor receive one.
        if (association.worksIndependently()) {
            return;
        }

        String newLabel = association.getLabelText(localeToUpdate);
        ImageAssociationModificationHint hint = new ImageAssociationModificationHint();
        hint.setLabelTextChanged(localeToUpdate);

        Iterator iterator = getImageMap().getAllAssocations(association.getKey()).iterator();
        while (iterator.hasNext()) {
            ImageAssociationWithNode otherAssociation = (ImageAssociationWithNode) iterator.next();
            if (otherAssociation == association) {
                continue;
            }
            if (otherAssociation.worksIndependently()) {
                continue;
            } // end-if
            otherAssociation.setLabelText(newLabel, localeToUpdate);
            otherAssociation.updateLabelRectangleSize(localeToUpdate, getTheme(), map);

            modifiedObservable.notifyChange(otherAssociation, this, hint);
        } // end-for each other association
    } // end updateSimilarNodesLabel

    /**
     * Create an auto label line for an association. Any existing label line joints are cleared first.
     *
     * @param association - association that is using auto label lines.
     */
    private void createAutoLabelLine(ImageAssociationWithNode association) {
        // Existing joints are cleared so the generator starts from an empty line instead of
        // appending to the old one.
        association.getLabelLineJoints().clear();

        LabelLineGenerator lineGenerator = new LabelLineGenerator();
        lineGenerator.generateLabelLine(association, true, false); //just use the simplest defaults
    } // end createAutoLabelLine

    /**
     * This listener listens for current view changes and regenerate the
     * labels where necessary.
     */
    public void viewPropertiesModified(View view) {
        // The view is assumed to be a GraphicView; the theme must be set before labels are resized
        // because sizing reads it.
        setTheme(((GraphicView) view).getTheme());
        updateLabelRectangles();
        if (map != null) {
            map.getImageEntity().renderPreview(view);
        } // end-if
    } // end viewPropertiesModified


    /*--------------------------------------------------------------------*/
    /* Utility methods to select the next or previous zone/association */
    /*--------------------------------------------------------------------*/

    /**
     * Select the previous association in the z-ordered list of selected associations. If the focused association is at
     * the start the last association is selected.
     */
    public void selectPreviousAssociation() {
        selectAssociation(PREVIOUS);
    } // end selectPreviousAssociation

    /**
     * Select the next zone in the z-orderd list of associated nodes. If the current node is the last in
     * the list, the first one is selected.
     */
    public void selectNextAssociation() {
        selectAssociation(NEXT);
    }

    private static int PREVIOUS = -1;
    private static int NEXT = 1;

    /**
     * Used by {@link #selectNextAssociation()} and {@link #selectPreviousAssociation()} to move through the selected
     * association list in one direction or another.
     *
     * @param direction +ve going forwards through the list, -ve going backwards
     */
    private void selectAssociation(int direction) {
        ImageAssociation selectedAssociation = selectedAssociations.getFirstAssociation();
        List<ImageAssociation> associationsList = map.getAssociationsInZOrder();
        // indexOf is -1 when nothing is selected or the selection is not in the z-ordered list.
        int indexOf = associationsList.indexOf(selectedAssociation);

        // a) assume the very first association
        int selectNextIndex = 0;

        // b) if you have more than one association selected moving the selection will do nothing
        if (selectedAssociations.getSelectedCount() > 1) {
            // With several selected, the first selected association becomes the only selection; if
            // it is not in the list, indexOf is -1 and get throws.
            selectNextIndex = indexOf;
        }
        // c) if you have exactly ONE association selected, select the next or previous
        else if (indexOf > -1) {
            // Wraps at both ends: with 5 associations, moving back from index 0 gives 4, and
            // forward from 4 gives 0.
            selectNextIndex = indexOf + direction;
            if (selectNextIndex < 0) {
                selectNextIndex = associationsList.size() - 1;  // moving backwards from the first object selects the last object
            } else if (selectNextIndex >= associationsList.size()) {
                selectNextIndex = 0; // moving forwards from the last object, returns to the first selection
            }
        } // end not selected or multiple selected

        // An empty association list makes get(0) throw IndexOutOfBoundsException.
        selectedAssociations.selectSingleAssociation(associationsList.get(selectNextIndex), this);
    } // end selectAssociation

    /**
     * Used to listen for changes to the zone detection type.
     */
    public interface ZoneDetectionTypeListener {
        void zoneDetectionTypeChanged(ZoneDetectionType detectionType);
    }
}
