/*
 * Models one block placed on a logic page: it keeps a reference to its definition, its bounds,
 * input and output receptacle lists, property overrides keyed by value set, a cached rendered
 * image, meta microblock dependencies and a property group id. Painting normally goes through the
 * image cache, which is rebuilt lazily whenever the requested value set instance differs from the
 * one it was built for or after updateReceptaclesAndImageCache drops it. Hit-testing works from
 * the block's location plus each receptacle's offset, within a distance tolerance, and first
 * rejects points outside the bounds grown by that tolerance. setShapeInformation must run before
 * getCollisionRectangles, since shapeLayout is only assigned there. generateTestSetupCode emits
 * Java source text through MessageFormat patterns, one statement for the block and one for its
 * overrides.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.ImmutableProperty;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.TestSetupGenerator;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.services.TestGeneratorService;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.shape.ImageCache;
import com.callazo.logicbuilder.foundation.shape.ShapeInformation;
import com.callazo.logicbuilder.foundation.shape.ShapeLayout;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.valueset.BasicPropertyOverrides;
import com.callazo.logicbuilder.foundation.valueset.PropertyOverrides;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Default microblock; isMultiblock and isMetaMicroblock both report false here, and
 * areReceptaclesEqual and arePropertiesEqual are overridable hooks used by the equals overload.
 */
public class MicroblockInstance implements Microblock {
    /**
     * Shared definition that computes receptacles, paints, builds image caches and resolves
     * property paths and editors for this instance.
     */
    protected MicroblockDefinition microblockDefinition;
    /**
     * Stays null until setShapeInformation assigns it.
     */
    protected ShapeLayout shapeLayout;
    /**
     * Returned as the live list by getInputReceptacles; order matters because
     * compareReceptacleLists compares by position.
     */
    protected List<Receptacle> inputReceptacles = new ArrayList<Receptacle>();
    /**
     * Returned as the live list by getOutputReceptacles and searched after the input list in
     * hit-testing.
     */
    protected List<Receptacle> outputReceptacles = new ArrayList<Receptacle>();
    
    /*
     * By default, do not have any read only properties
     */
    private List<Path> readOnlyProperties = new ArrayList<Path>();
    
    /**
     * Starts as an 8x8 square at the origin; setShapeInformation replaces the size and setLocation
     * the origin. getBounds hands out this same object, so changes made through it move or resize
     * the block.
     */
    private Rectangle bounds = new Rectangle(0, 0, 8, 8);
    /**
     * Rendered image reused across paints until the value set changes or updateImageCache disposes
     * it.
     */
    private ImageCache imageCache;
    /**
     * Value set instance the cache was built for, compared by reference in ensureImageCacheExists.
     */
    private ValueSetIdentifier imageCacheValueSetIdentifier;
    /**
     * Overrides stored per value set; every property read and write on this block goes through it.
     */
    protected PropertyOverrides propertyOverrides;
    private String referenceName;
    /**
     * Reused buffer that getCollisionRectangles clears and refills on each call, so a previously
     * returned list changes on the next call.
     */
    private List<Rectangle> collisionRectangles = new ArrayList<Rectangle>(1);
    /**
     * Zero until setUniqueID is called.
     */
    private long uniqueID;

// Meta-Microblock
    private List<MetaMicroblockInstance> metaMicroblockList;

// Property Group
    private static final int UNITIALIZED_PROPERTY_GROUP_ID = -1; //initialization value
    /**
     * Holds -1 until set; isPropertyGroupIdInitialized treats any value above -1 as set.
     */
    private int    propertyGroupId = UNITIALIZED_PROPERTY_GROUP_ID;

    /**
     * Arguments: {0} variable name, {1} test foundation name, {2} definition name, {3} reference
     * name, {4} logic block name, {5} and {6} the x and y coordinates.
     */
    private static final String MICROBLOCK_FORMAT = "Microblock {0} = {1}.addMicroblock( \"{2}\", \"{3}\", {4}, controlProgram, new Point( {5}, {6} ) );\n";
    /**
     * Arguments: {0} test foundation name, {1} microblock variable name, {2} the joined
     * SetPropertyHolder entries.
     */
    private static final String PROPERTY_FORMAT = "{0}.setMicroblockProperty( {1}, controlProgram, controlProgram.getLogicBlock(), \n{2} );\n";
    /**
     * Arguments: {0} indent, {1} property path, {2} attribute, {3} escaped value, {4} value set
     * variable name; each entry ends with a comma and newline, which are trimmed from the last
     * entry.
     */
    private static final String SINGLE_PROPERTY_FORMAT = "{0}new SetPropertyHolder( \"{1}\", \"{2}\", \"{3}\", {4} ),\n";

    /**
     * The definition is cast to BasicPropertyOverrides.PropertyOwner, so a definition not
     * implementing it fails with ClassCastException; setDefaults comes last because it writes
     * through propertyOverrides.
     */
    MicroblockInstance(MicroblockDefinition microblockDefinition, ValueSetIdentifier defaultValueSetIdentifier) {
        this.microblockDefinition = microblockDefinition;
        propertyOverrides = new BasicPropertyOverrides(defaultValueSetIdentifier,
                (BasicPropertyOverrides.PropertyOwner) microblockDefinition);


// Meta-Microblock
        metaMicroblockList = new ArrayList<MetaMicroblockInstance>();

        setDefaults(defaultValueSetIdentifier);
    }

    private void setDefaults(ValueSetIdentifier defaultValueSetIdentifier) {
        // Only a metric default value set gets the metric defaults written as overrides; a
        // non-metric one leaves the overrides empty.
        if (defaultValueSetIdentifier.isMetric()) {
            Iterator<MetricProperty> iterator = microblockDefinition.getMetricProperties().iterator();
            while (iterator.hasNext()) {
                MetricProperty metricProperty = iterator.next();
                // The boolean result of setPropertyValue is ignored here, so a metric path the
                // overrides reject is silently skipped.
                propertyOverrides.setPropertyValue(defaultValueSetIdentifier,
                        metricProperty.getPropertyPath(), metricProperty.getMetricDefaultValue());
            }
        }
    }

    public static ImmutableProperty createDefaultProperty() {
        // Builds a fresh Property named "default" on each call.
        return new Property( "default" );
    }

    public Point getAnchorableLocation( Point point, double bias ) {
        // Returns the absolute receptacle point, or null when no receptacle lies within bias of
        // the point.
        ReceptacleJunctionInformation receptaclePlus = getReceptacleAt( point, bias );
        if( receptaclePlus == null )
            return null;
        return receptaclePlus.actualPoint;
    }

    @Override
    public String getReferenceName() {
        return referenceName;
    }

    @Override
    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    @Override
    public String getDisplayNameKey() { return microblockDefinition.getDisplayNameResourceKey(); }

    @Override
    public String getPropertyValue(Path path, ValueSetIdentifier valueSetIdentifier) {
        // Reads from propertyOverrides for the given value set.
        return propertyOverrides.getPropertyValue(valueSetIdentifier, path);
    }

    @Override
    public boolean isOverridden(Path path, ValueSetIdentifier valueSetIdentifier) {
        return propertyOverrides.isOverridden(valueSetIdentifier, path);
    }

    /**
     * Set the overridden value of the property described by the info passed in.
     *
     * @param propertyInfo Information about target of property set and set information
     * @return If error occurs, error explanation else null
     */
    @Override
    public DisplayedFieldError setPropertyValue(MicroblockInstanceDisplayedFieldEditor.SetPropertyInfo propertyInfo) {
        // A false result from the overrides is reported as an unknown path; success yields null,
        // matching the javadoc.
        if (!propertyOverrides.setPropertyValue(propertyInfo.getValueSetIdentifier(),
                propertyInfo.getPathToProperty(), propertyInfo.getValue())) {
            return new UnknownPropertyError(propertyInfo.getPathToProperty());
        }
        return null;
    }
        
    /**
     * Inner error type; its localized message is the language text for the key followed by the
     * path's string form.
     */
    public class UnknownPropertyError implements DisplayedFieldError {
        Path path;

        public UnknownPropertyError(Path path) {
            this.path = path;
        }

        @Override
        public String getMessage(LanguageInfo languageInfo) {
            return languageInfo.getText("unknown_property_for_path") + path;
        }

        @Override
        public String toString() {
            return "Unknown property: " + path;
        }
    }

    @Override
    public void setNonUserEditablePropertyValue(Path pathToProperty, String value,
                                                ValueSetIdentifier valueSetIdentifier) {
        // Same write as setPropertyValue but without error reporting: a rejected path is ignored.
        propertyOverrides.setPropertyValue(valueSetIdentifier, pathToProperty, value);
    }
        
    @Override
    public void visitOverrides(ValueSetIdentifier valueSetIdentifier, OverrideVisitor overrideVisitor) {
        propertyOverrides.visitOverrides(valueSetIdentifier, overrideVisitor);
    }

    @Override
    public void visitOverrides(OverrideVisitor overrideVisitor) {
        propertyOverrides.visitOverrides(overrideVisitor);
    }

    @Override
    public String getDefinitionName() {
        return microblockDefinition.getDefinitionName();
    }

    private void calculateReceptacles(ValueSetIdentifier valueSetIdentifier) {
        // The definition recalculates receptacles for this instance in the given value set.
        microblockDefinition.calculateReceptacles(this, valueSetIdentifier);
    }

    @Override
    public Point getLocation() {
        return bounds.getLocation();
    }

    @Override
    public void setLocation(Point location) {
        // Moving only changes the origin; the cached image is drawn at bounds.x and bounds.y on
        // each paint, so it need not be rebuilt.
        bounds.setLocation(location);
    }

    @Override
    public Rectangle getBounds() {
        // The returned rectangle is the live bounds, not a copy.
        return bounds;
    }

    @Override
    public Dimension getSize() {
        return bounds.getSize();
    }

    @Override
    public void paint(Graphics2D g, float zoomFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSetIdentifier) {
        // Builds the cache first if missing or built for another value set, then draws it at the
        // current origin.
        ensureImageCacheExists(valueSetIdentifier, PaintWhat.PAINT_NORMAL);
        imageCache.paint(g, bounds.x, bounds.y);
    }

    @Override
    public void paint(Graphics2D g, float zoomFactor, DirtyRegion dr, ValueSetIdentifier valueSetIdentifier, Evaluator evaluator, PaintWhat paintWhat) {
     // Paint the primary microblock only
        microblockDefinition.paint(g, this, valueSetIdentifier, evaluator, GlyphLordPlus.getInstance(), paintWhat);
    }

    @Override
    public void paint(Graphics2D g, Dimension actualZoomSize, ValueSetIdentifier valueSetIdentifier) {
        // Same cache check, then the cached image is drawn scaled to actualZoomSize.
        ensureImageCacheExists(valueSetIdentifier, PaintWhat.PAINT_NORMAL);
        imageCache.paint(g, bounds.x, bounds.y, actualZoomSize);
    }    
    
    private void ensureImageCacheExists( ValueSetIdentifier valueSetIdentifier, PaintWhat paintWhat) {
        // The identity comparison means an equal but different value set instance still forces a
        // rebuild; the old image is disposed before the new one is created.
        if( imageCache == null ||
            valueSetIdentifier != imageCacheValueSetIdentifier ) {
            updateImageCache();
            imageCache = microblockDefinition.createImageCache( this,
                    valueSetIdentifier, GlyphLordPlus.getInstance(), paintWhat);
            imageCacheValueSetIdentifier = valueSetIdentifier;
        }
    }

    public void updateImageCache() {
        // Disposes the image and nulls the field so the next paint rebuilds it; a second call
        // finds null and does nothing.
        if( imageCache != null )
            imageCache.dispose();
        imageCache = null;
    }
    
    @Override
    public void paintHandles(Graphics2D g, float zoomFactor, Color fillColor, LanguageInfo languageInfo) {
        // The layout definition's skin draws the handles around the current location and size.
        microblockDefinition.getLayoutDefinition().getMicroblockSkin().paintHandles(g, getLocation(),
                getSize(), fillColor);
    }

    @Override
    public void highlight( Graphics2D g, float zoomFactor, Color fillColor, ValueSetIdentifier valueSetIdentifier ) {
        // The highlight is drawn first, then the block is painted over it through the cached path
        // with no dirty region.
        microblockDefinition.getLayoutDefinition().getMicroblockSkin().highlight(g, getLocation(),
                getSize(), fillColor);
        paint( g, zoomFactor, null, valueSetIdentifier );
    }

    @Override
    public void strongerHighlight( Graphics2D g, float zoomFactor, Color fillColor, ValueSetIdentifier valueSetIdentifier ) {
        // Same order as highlight, using the skin's stronger highlight.
        microblockDefinition.getLayoutDefinition().getMicroblockSkin().strongerHighlight(g,
                getLocation(), getSize(), fillColor);
        paint( g, zoomFactor, null, valueSetIdentifier );
    }

    @Override
    public List<Receptacle> getInputReceptacles() {
        return inputReceptacles;
    }

    @Override
    public List<Receptacle> getOutputReceptacles() {
        return outputReceptacles;
    }

    @Override
    public ReceptacleJunctionInformation getReceptacleAt(Point atPoint, double allowableInexactness) {
    // Short circuit if we are too far away
        Rectangle rect = new Rectangle((int) (bounds.x - allowableInexactness),
                (int) (bounds.y - allowableInexactness), (int) (bounds.width + allowableInexactness * 2),
                (int) (bounds.height + allowableInexactness * 2));
        if(!rect.contains( atPoint ))
            return null;

        Point startingPoint = getLocation();
        ReceptacleJunctionInformation receptaclePlus =
                getReceptacleAt(startingPoint, getInputReceptacles(), atPoint, allowableInexactness);
        if (receptaclePlus != null)
            return receptaclePlus;
        return getReceptacleAt(startingPoint, getOutputReceptacles(), atPoint, allowableInexactness);
    }

    @Override
    public Receptacle getReceptacleAtIndex(boolean isInput, int index) {
        List receptacles;
        if (isInput) {
            receptacles = getInputReceptacles();
        } else {
            receptacles = getOutputReceptacles();
        }
        Receptacle receptacle = null;
        Iterator iter = receptacles.iterator();
        while (iter.hasNext() && (receptacle == null)) {
            receptacle = (Receptacle) iter.next();
            if (receptacle.getIndex() != index)
                receptacle = null;
        }
        return receptacle;
    }

    private ReceptacleJunctionInformation getReceptacleAt(Point startingPoint, List receptacles,
                                                          Point atPoint, double allowableInexactness) {
        double dist = 0;

        Receptacle receptacle = null;
        Point trueLocation = new Point();
        for (Iterator iter = receptacles.iterator(); iter.hasNext() && receptacle == null;) {
            receptacle = (Receptacle) iter.next();
            Point offset = receptacle.getOffset();
            trueLocation.setLocation(startingPoint.x + offset.x, startingPoint.y + offset.y);
            dist = trueLocation.distance(atPoint);
            if( dist > allowableInexactness )
                receptacle = null;
        }
        if (receptacle == null)
            return null;
        return new ReceptacleJunctionInformation( receptacle, trueLocation, dist );
    }

    @Override
    public void getReceptaclesClosestTo(List results, Point atPoint, double allowableInexactness) {
    // Short circuit if we are too far away
        Rectangle rect = new Rectangle((int) (bounds.x - allowableInexactness),
                (int) (bounds.y - allowableInexactness), (int) (bounds.width + allowableInexactness * 2),
                (int) (bounds.height + allowableInexactness * 2));
        if(!rect.contains( atPoint ))
            return;

        Point startingPoint = getLocation();
        getReceptaclesClosestTo(startingPoint, getInputReceptacles(), atPoint, allowableInexactness, results);
        getReceptaclesClosestTo(startingPoint, getOutputReceptacles(), atPoint, allowableInexactness, results);
    }

    private void getReceptaclesClosestTo(Point startingPoint, List receptacles, Point atPoint,
                                         double allowableInexactness, List results) {

        for (Iterator iter = receptacles.iterator(); iter.hasNext();) {
            Receptacle receptacle = (Receptacle) iter.next();
            Point offset = receptacle.getOffset();
            Point trueLocation = new Point(startingPoint.x + offset.x, startingPoint.y + offset.y);
            double dist = trueLocation.distance(atPoint);
            if( dist > allowableInexactness )
                continue;
            results.add(new ReceptacleJunctionInformation(receptacle, trueLocation, dist));
        }
    }

    @Override
    public String toString() {
        return "Microblock '" + getReferenceName() + "' (" + getDefinitionName() + ')';
    }

    @Override
    public String getDebugInfo() {
        StringBuilder builder = new StringBuilder();
        builder.append("Bounds: (").append(bounds.x).append(", ").append(bounds.y).append(", ").append(bounds.x+bounds.width);
        builder.append(", ").append(bounds.y+bounds.height).append(") [w=").append(bounds.width);
        builder.append(", h=").append(bounds.height).append("]\n");
        builder.append("Definition: ").append(getDefinitionName()).append("\n");
        builder.append("Unique ID: ").append(uniqueID).append('\n');
        builder.append("Property Group ID: ").append(propertyGroupId).append('\n');

        return builder.toString();
    }

 // Used by unit tests
    @Override
    public void generateTestSetupCode(String testFoundationName, String logicBlockName,
                                      TestSetupGenerator.GeneratorInteraction interaction,
                                      LogicBlock parentLogicBlock) {
        // Selected blocks get the base name selectedMicroblock, others microblock, followed by the
        // current index for that base, e.g. microblock2; the index is incremented afterwards so
        // the next block with the same base gets the next number.
        Point point = getLocation();
        String microblockVariableBaseName;
        if ( interaction.isSelected(this, parentLogicBlock) == true ) {
            microblockVariableBaseName = "selectedMicroblock";
        } else {
            microblockVariableBaseName = "microblock";
        }
        String microblockVariableName = microblockVariableBaseName +
                interaction.getVariableIndex(microblockVariableBaseName);
        Object args[] = {microblockVariableName, testFoundationName, getDefinitionName(),
                getReferenceName(), logicBlockName, Integer.toString(point.x),
                Integer.toString(point.y)};
        interaction.incrementVariableIndex(microblockVariableBaseName);
        String result = MessageFormat.format(MICROBLOCK_FORMAT, args);

        String properties = generateOverridePropertyTestSetupCode(testFoundationName, microblockVariableName,
                interaction);
        if( properties != null )
            result+=properties;

        // The indent is prefixed only to the start of the text, and the variable name is
        // registered so later generated code can refer to this block.
        result = interaction.getLineIndentionString() + result;

        interaction.addString(result);

        interaction.setVariableName(this, microblockVariableName);
    }

    private String generateOverridePropertyTestSetupCode(final String testFoundationName,
                                                         String microblockVariableName,
                                                         final TestSetupGenerator.GeneratorInteraction interaction) {
        interaction.incrememntIndentionLevel();
        final StringBuffer stringBuffer = new StringBuffer();
        
        // Visits the overrides of every value set, producing one SetPropertyHolder entry for each.
        visitOverrides(new OverrideVisitor() {
            @Override
            public void visitOverride(ValueSetIdentifier valueSetIdentifier, Path propertyPath, String value) {
                // The value is escaped using the current indent before it is placed in the entry.
                value = TestGeneratorService.escapePropertyString(value, interaction.getLineIndentionString());
                Object args[] = {interaction.getLineIndentionString(), propertyPath.getPath(),
                        propertyPath.getAttribute(), value, interaction.getVariableName(valueSetIdentifier)};
                
                String propertyString = MessageFormat.format(SINGLE_PROPERTY_FORMAT, args);
                stringBuffer.append(propertyString);
            }
        });

     // Remove ",\n" 
        if( stringBuffer.length() > 1 ) {
            // Deletes the newline and then the comma left by the last entry, so the argument list
            // ends cleanly.
            stringBuffer.deleteCharAt(stringBuffer.length()-1);
            stringBuffer.deleteCharAt(stringBuffer.length()-1);
        }

        interaction.decrememntIndentionLevel();
        // With no overrides an empty string is returned and the caller appends nothing.
        if( stringBuffer.length() == 0 )
            return "";
        Object args[] = {testFoundationName, microblockVariableName, stringBuffer.toString() ,
                interaction.getLineIndentionString()};
        String results = MessageFormat.format(PROPERTY_FORMAT,args);
        // The statement is prefixed with the indent restored by decrememntIndentionLevel.
        results = interaction.getLineIndentionString() + results;
        return results;
    }
    
    @Override
    public Definition getDefinition() {
        return microblockDefinition;
    }

    @Override
    public MicroblockDefinition getMicroblockDefinition() {
        return microblockDefinition;
    }

    @Override
    public ShapeLayout getShapeLayout() {
        return shapeLayout;
    }

    @Override
    public boolean isMultiblock() {
        // Plain instances always report false here.
        return false;
    }

// Meta-microblock
    @Override
    public boolean isMetaMicroblock() { return false; }

    @Override
    public boolean equals(Microblock microblock, boolean ignorePosition,
                          boolean ignoreReferenceName, boolean ignoreDefinitionIfMultiblock) {
        if (!microblock.getDefinitionName().equals(getDefinitionName())) {
         // Differing definitions are only tolerated for multiblocks when asked to ignore them
            if( microblock.isMultiblock() == false ||
                ignoreDefinitionIfMultiblock == false) {
                return false;
            }
        }
     
        if (microblock.isMultiblock() != isMultiblock()) {
            return false;
        } else if (microblock.isMetaMicroblock() != isMetaMicroblock()) {
            return false;
        }

        if( ignoreReferenceName == false &&
            !microblock.getReferenceName().equals( referenceName )) {
            return false;
        }
        
        if (ignorePosition == false &&
            !microblock.getLocation().equals(getLocation())) {
            return false;
        }
        
        // arePropertiesEqual here always returns true, so overrides affect the result only through
        // a subclass.
        if( arePropertiesEqual(microblock) == false)
            return false;
        
    // Receptacles
        return( compareReceptacleLists(inputReceptacles, microblock.getInputReceptacles()) &&
                compareReceptacleLists(outputReceptacles, microblock.getOutputReceptacles()));
    }

    @Override
    public Path getWellKnownPropertyXPath(WellKnownProperty wellKnownProperty) {
        // Casts the definition; the returned path can be null, which getReallyShortDescription
        // checks.
        return ((MicroblockDefinition) getDefinition()).getNamedPropertyXPath(wellKnownProperty);
    }

    private boolean compareReceptacleLists(List<Receptacle> receptacleListA,
                                           List<Receptacle> receptacleListB) {
        // Lists match only if they have the same size and the receptacles at each index are equal;
        // the loop stops at the first mismatch, and two empty lists match.
        if(receptacleListA.size() != receptacleListB.size())
            return false;
        int i = 0;
        boolean stillTheSame = true;
        while( i < receptacleListA.size() && stillTheSame ) {
            Receptacle receptacleA = receptacleListA.get(i);
            Receptacle receptacleB = receptacleListB.get(i);
            stillTheSame = areReceptaclesEqual(receptacleA, receptacleB);
            i++;
        }
        return stillTheSame;
    }
    
    protected boolean areReceptaclesEqual(Receptacle receptacle1, Receptacle receptacle2) {
        // Relies on Receptacle.equals; subclasses can override this to compare differently.
        return( receptacle1.equals( receptacle2 ));
    }
    
    public boolean arePropertiesEqual(Microblock microblock) {
        return true;
    }

    public void setShapeInformation(ShapeInformation shapeInfo) {
        // Sets the layout and the size only; the location is left unchanged.
        shapeLayout = shapeInfo.getShapeLayout();
        bounds.setSize(shapeInfo.getEntireSize());
    }

    @Override
    public List<Rectangle> getCollisionRectangles() {
        // Cleared first so rectangles from the previous call do not remain; the shape layout's
        // definition fills the list.
        collisionRectangles.clear();
        shapeLayout.getDefinition().buildCollisionRectangles(this, shapeLayout, collisionRectangles);
        return collisionRectangles;
    }

    @Override
    public int getCollidableType() {
        return 1;
    }
 
    // Some entities can dynamically generate a text string to be displayed.
    // Examples are Parameters & MicroblockInstances
    @Override
    public String evaluateTextValue(Path path, ValueSetIdentifier valueSetIdentifier) {
        return getPropertyValue(path, valueSetIdentifier);
    }

    @Override
    public void updateReceptaclesAndImageCache(ValueSetIdentifier valueSetIdentifier) {
        calculateReceptacles(valueSetIdentifier);
        updateImageCache();
    }

    @Override
    public String getShortDescription(ValueSetIdentifier valueSetIdentifier) {
        // The localized pattern receives {0} the really short description and {1} the reference
        // name.
        String pattern = valueSetIdentifier.getLanguageInfo().getText("Microblock_0_1");
        String reallyShortDescription = getReallyShortDescription(valueSetIdentifier);
        Object args[] = { reallyShortDescription, getReferenceName() };
        return MessageFormat.format(pattern, args);
    }

    @Override
    public String getReallyShortDescription(ValueSetIdentifier valueSetIdentifier) {
        // Uses the display-name property when the definition has a path for it and its value is
        // not empty; otherwise falls back to the reference name.
        String reallyShortDescription;
        Path displayNamePath = getWellKnownPropertyXPath(WellKnownPropertyConstants.DISPLAY_NAME);
        if (displayNamePath != null &&
             !(reallyShortDescription = getPropertyValue(displayNamePath, valueSetIdentifier)).equals("")) {
            return reallyShortDescription;
        } else {
            return referenceName;
        }
    }

    @Override
    public String getXData( ValueSetIdentifier valueSetIdentifier, boolean isMetric ) {
        // Returns null when the definition has no XData; otherwise the definition's XData builds
        // the text for this block.
        if( microblockDefinition.getXData() == null )
            return null;
        return microblockDefinition.getXData().getXData(this, valueSetIdentifier, isMetric);
    }

    /**
     * Inner error type whose message is fixed English text that ignores languageInfo.
     */
    public class MissingPropertyDisplayedFieldError implements DisplayedFieldError {
        private MicroblockInstanceDisplayedFieldEditor.SetPropertyInfo info;

        public MissingPropertyDisplayedFieldError(MicroblockInstanceDisplayedFieldEditor.SetPropertyInfo info) {
            this.info = info;
        }

        @Override
        public String getMessage(LanguageInfo languageInfo) {
            return "Could not find field '" + info.getPathToProperty() + "'";
        }
    }

    @Override
    public GQLProperty getGQLProperty(Path path, boolean isEditting) {
        // Delegates to the definition; this instance's overrides play no part.
        return microblockDefinition.getGQLProperty(path, isEditting);
    }

    @Override
    public EditorType getEditorType(String xPath) {
        return microblockDefinition.getEditorType(xPath);
    }

    @Override
    public Rectangle getLogicPageBounds() {
        // Grows the bounds by the definition's offsets: with offsets (-2, -3, 4, 6) and bounds
        // (10, 20, 30, 40), x1 is 8, y1 is 17, x2 is 42 and y2 is 63, giving (8, 17, 34, 46).
        Rectangle compiledBoundsOffsets = microblockDefinition.getCompiledBoundsOffsets();
        int x1 = compiledBoundsOffsets.x + bounds.x;
        int y1 = compiledBoundsOffsets.y + bounds.y;
        int x2 = compiledBoundsOffsets.width + bounds.width + x1;
        int y2 = compiledBoundsOffsets.height + bounds.height + y1;
        return new Rectangle(x1, y1, x2 - x1, y2-y1);
    }

    @Override
    public long getUniqueID() {
        return uniqueID;
    }

    @Override
    public void setUniqueID(long uniqueID) {
        this.uniqueID = uniqueID;
    }

    @Override
    public ValueSetIdentifier getDefaultValueSetIdentifier() {
        // The default value set passed to the constructor, as kept by the overrides.
        return propertyOverrides.getDefaultValueSetIdentifier();
    }

    @Override
    public void swapValueSetIdentifierInstances(ValueSetIdentifier existingValueSetIdentifier,
                                                ValueSetIdentifier newValueSetIdefIdentifier) {
        // The overrides re-key their values from the existing identifier instance to the new one.
        propertyOverrides.swapValueSetIdentifierInstances(existingValueSetIdentifier, newValueSetIdefIdentifier);
    }
    
    @Override
    public float getMinimumVersion() {
        // The definition's version info computes the minimum version from this instance.
        return ((MicroblockDefinition)getDefinition()).getDefinitionVersionInfo().evaluateMinimumLogicBuilderVersion(this);
    }

    /*
     * Returns read only property paths set at the microblock level.
     */
    @Override
    public List<Path> getReadOnlyPropertyPaths() {
        return readOnlyProperties;
    }

    @Override
    public void setReadOnlyPropertyPaths(List<Path> readOnlyProperties) {
        // Stores the given list itself, so the getter returns that same reference.
        this.readOnlyProperties = readOnlyProperties;
    }

// Meta Microblock
    /**
     * Add a meta microblock dependency to this microblock.
     * This method will make sure that only one instance of the MetaMicroblockInstance will be added to the
     * microblock's dependency list.
     * @param metaMicroblockInstance to be added if not already in list
     * @return true if the instance was added, else false
     */
    @Override
    public boolean addMetaMicroblock(MetaMicroblockInstance metaMicroblockInstance) {
        boolean isAdded = false;
        // contains uses equals, so an equal instance already present blocks the add; the parent is
        // set only when the instance is actually added.
        if (!metaMicroblockList.contains(metaMicroblockInstance)) {
            metaMicroblockInstance.setParent(this);
            isAdded = metaMicroblockList.add(metaMicroblockInstance);
        }
        return isAdded;
    }

    /**
     * Remove a specific instance of MetaMicroblockInstance from this microblock.
     * @param metaMicroblockInstance MetaMicroblockInstance to be removed
     * @return true if successfully removed, else false
     */
    @Override
    public boolean removeMetaMicroblock(MetaMicroblockInstance metaMicroblockInstance) {
        // The parent is cleared even when the instance is not in the list; only the first equal
        // element is removed.
        metaMicroblockInstance.setParent(null);
        return metaMicroblockList.remove(metaMicroblockInstance);
    }

    /**
     * Retrieve the complete MetaMicroblock list for this microblock
     * @return List of MetaMicroblockInstance objects
     */
    @Override
    public List<MetaMicroblockInstance> getMetaMicroblocks() {
        // Returns the live list rather than a copy.
        return metaMicroblockList;
    }

    /**
     * Retrieve all MetaMicroblockInstance objects associated with this microblock
     * which match the meta context id
     * @param metaContextID context id
     * @return List of matching instances
     */
    @Override
    public List<MetaMicroblockInstance> getMetaMicroblocks(MetaContextID metaContextID) {
        List<MetaMicroblockInstance> results = new ArrayList<MetaMicroblockInstance>();
        for (MetaMicroblockInstance metaMicroblockInstance : metaMicroblockList) {
            // Context ids are compared by reference, so only the same MetaContextID instance
            // matches.
            if (metaMicroblockInstance.getMetaContextID() == metaContextID) {
                results.add(metaMicroblockInstance);
            }
        }
        return results;
    }

    /**
     * Remove MetaMicroblockInstance objects with a matching MetaContextID.
     * @param metaContextID to be used for removal
     * @return true if successful removal
     */
    @Override
    public boolean clearMetaMicroblocks(MetaContextID metaContextID) {
        boolean results = false;
        // removeAll drops every element equal to one found, returning true if any was removed;
        // unlike removeMetaMicroblock, parents are not reset here.
        List<MetaMicroblockInstance> toBeRemoved = getMetaMicroblocks(metaContextID);
        results = metaMicroblockList.removeAll(toBeRemoved);
        return results;
    }

    /**
     * Property Group ID is uninitialized to begin with.
     *
     * @param propertyGroupId property group ID this microblock belongs.
     */
    @Override
    public void setPropertyGroupId(int propertyGroupId) {
        this.propertyGroupId = propertyGroupId;
    }

    /**
     * @return Property Group ID this microblock belongs.
     */
    @Override
    public int getPropertyGroupId() {
        return propertyGroupId;
    }

    /**
     * Reset property group id in order to delete a property group.
     */
    @Override
    public void resetPropertyGroupId() {
        // Restores the -1 value, so isPropertyGroupIdInitialized reports false again.
        propertyGroupId = UNITIALIZED_PROPERTY_GROUP_ID;
    }

    @Override
    public boolean isPropertyGroupIdInitialized() {
        // Ids of 0 and above count as set; -1 and any lower value count as unset.
        return propertyGroupId > UNITIALIZED_PROPERTY_GROUP_ID;
    }
}
