/*
 * Represents one OCL block whose receptacles, title and value lists come from compiling its OCL
 * text rather than from its definition. Each instance owns a SimpleLayoutDefinition carrying a
 * title decorator. Setting the OCL text property runs OclCompiler, then refills the hex xData, the
 * input and output receptacle definitions, the title and the parameter and status lists. The
 * definition's calculateReceptacles then regenerates the shape from that layout. A failed compile
 * still rebuilds this state from a fresh results object and reports an InvalidOclTextError, and
 * the compiled title is also written back as the block's name property.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.gcp.NibDescriptor;
import com.callazo.green.gcp.OclCompiler;
import com.callazo.green.gcp.OclCompilerException;
import com.callazo.green.gcp.OclCompilerResults;
import com.callazo.green.gcp.OclCompilerResultsInstance;
import com.callazo.green.gcp.PropertyDescriptor;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.compiler.XData;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.shape.LayoutDefinition;
import com.callazo.logicbuilder.foundation.shape.SimpleLayoutDefinition;
import com.callazo.logicbuilder.foundation.shape.decorator.StaticTextDecorator;
import com.callazo.logicbuilder.foundation.shape.decorator.VariableTextDecorator;
import com.callazo.logicbuilder.foundation.shape.primitives.PrimitiveShapeConstants;
import com.callazo.logicbuilder.foundation.shape.skins.MicroblockReceptacleSkin;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.validation.displayedfields.OclTextRule2;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class definition of the OCL microblock.
 * Something of a special case in the LB view of the world.
 */
public class OclMicroblockInstance extends MicroblockInstance implements RestrictedMicroblock {
    private boolean restricted = false;
    /**
     * Always an OclXData, which compileAndRebuildReceptacles relies on when it casts this field to
     * store newly compiled bytes.
     */
    private XData xData;
    /**
     * Belongs to this instance, not the definition; its receptacle definitions, minimum width and
     * title origin change with every compile.
     */
    private SimpleLayoutDefinition layoutDefinition;
    private StaticTextDecorator nameDecorator = new StaticTextDecorator(GlyphLordPlus.getInstance());
    /**
     * parameters and statuses are cleared and refilled in place, so lists already returned by
     * their getters show later compiles.
     */
    private List<OclValue> parameters;
    private List<OclValue> statuses;
    /**
     * Trimmed and at most eight characters long; shown by nameDecorator and copied to the name
     * property.
     */
    private String title;
    /**
     * The xData returned until the OCL text is first compiled.
     */
    private static final String DEFAULT_XDATA = "0001000000000000000100";

    private static final Color OCL_GREY = new Color(0xa0, 0xa0, 0xa4);
    private static final Color OCL_TITLE = new Color(0x7b, 0x00, 0x00);
    private static final Color TEXT_COLOR = Color.BLACK;
    /**
     * Both values are passed to setMinimumWidth: MINIMUM_WIDTH when a compile yields no nibs,
     * MAXIMUM_WIDTH when it yields any.
     */
    private static final int MINIMUM_WIDTH = 16;
    private static final int MAXIMUM_WIDTH = 48;

    private static final Path NAME_PATH = new PathInstance("DIR[@reference-name='logic-builder']/CHRSTR[@reference-name='name']", "value");
    public static final Path OCL_TEXT_PATH = new PathInstance("DIR[@reference-name='logic-builder']/OCL[@reference-name='ocl-text']", "value");
    /**
     * Type codes read from PropertyDescriptor.getType; rebuildOclValueLists turns them into the
     * labels REAL, BOOL and UNS.
     */
    public static final int REAL = 1;
    public static final int BOOL = 2;
    public static final int UNSIGNED32 = 3;

    /**
     * Result of the last setPropertyValue call that got past the locked-group check; null means
     * that call succeeded.
     */
    private DisplayedFieldError displayedFieldError;

    OclMicroblockInstance(final MicroblockDefinition microblockDefinition, ValueSetIdentifier valueSetIdentifier) {
        super(microblockDefinition, valueSetIdentifier);

        // Set up the title text decoration.
        nameDecorator.setColor(OCL_TITLE);

        nameDecorator.setOrigin(8,5);  // Initial offset with no receptacles.

        nameDecorator.setGlyphSet(GlyphLordPlus.getInstance().getGlyphSet("wafer", 0, 5));

        nameDecorator.setHorizontalAlignment(VariableTextDecorator.CENTER);

        nameDecorator.setDisplayedOnLogicPageBackground(true);



        // Now set up the background.
        layoutDefinition = new SimpleLayoutDefinition(PrimitiveShapeConstants.MULTIBLOCK, MINIMUM_WIDTH, 16 /* Minimum height */,
                OCL_GREY, 0, 0, null, null);
        // The block has no receptacles until its OCL text compiles to at least one nib.
        layoutDefinition.setReceptacleDefinitions(Collections.<ReceptacleDefinition>emptyList(), Collections.<ReceptacleDefinition>emptyList());
        layoutDefinition.addDecoratorComponent(nameDecorator);

        xData = new OclXData(DEFAULT_XDATA);

        parameters = new ArrayList<>();
        statuses = new ArrayList<>();

        title = "";
    }

    /**
     * Compile failures reach the caller as OclCompilerException.
     */
    private OclCompilerResults compileOclText(Path path, ValueSetIdentifier valueSetIdentifier) throws OclCompilerException {
        String oclText = getPropertyValue(path, valueSetIdentifier);
        return OclCompiler.compile(oclText);
    }

    @Override
    public DisplayedFieldError setPropertyValue(MicroblockInstanceDisplayedFieldEditor.SetPropertyInfo info) {
        // Inside a group, OCL text is refused before anything is stored, and this error is not
        // kept in displayedFieldError.
        if (info.isInsideGroup(this) && OCL_TEXT_PATH.equals(info.getPathToProperty())) {
            return languageInfo -> "OCL Text inside a Locked Section cannot be edited.";
        }
        displayedFieldError = super.setPropertyValue(info);
        // Compiling happens only after the value was stored without error, and only for the OCL
        // text path; other properties go only through the superclass.
        if (displayedFieldError == null) {
            if (info.getPathToProperty().equals(OCL_TEXT_PATH)) {
                displayedFieldError = compileAndRebuildReceptacles(info);
                // The title is written to the name path even when compiling failed.
                propertyOverrides.setPropertyValue(info.getValueSetIdentifier(), NAME_PATH, title);
            }
        }
        return displayedFieldError;
    }

    public DisplayedFieldError getError() {
        return displayedFieldError;
    }

    public List<OclValue> getParameters() {
        return parameters;
    }

    public List<OclValue> getStatuses() {
        return statuses;
    }

    /**
     * On OclCompilerException a fresh OclCompilerResultsInstance is used, so the rebuild still
     * runs and the error is returned along with the rebuilt state. The steps go in order: xData,
     * receptacles, title, value lists, then updateReceptaclesAndImageCache.
     */
    private DisplayedFieldError compileAndRebuildReceptacles(MicroblockInstanceDisplayedFieldEditor.SetPropertyInfo info) {
        DisplayedFieldError error = null;
        Path path = info.getPathToProperty();
        ValueSetIdentifier valueSetIdentifier = info.getValueSetIdentifier();
        OclCompilerResults results;
        try {
            results = compileOclText(path, valueSetIdentifier);
        } catch (OclCompilerException e) {
            results = new OclCompilerResultsInstance();
            error = new OclTextRule2.InvalidOclTextError(e);
        }
        ((OclXData)xData).setXData(results.getXdata());
        NibDescriptor[] nibDescriptors = results.getNibDescriptors();
        // rebuildReceptacleDefinitions already recalculates the shape, and this happens before the
        // new title text is set.
        rebuildReceptacleDefinitions(nibDescriptors, info.getValueSetIdentifier());
        title = results.getTitle();
        // A null title becomes empty; titles are then trimmed and cut to eight characters, so "
        // Boiler Control " becomes "Boiler C".
        if (title == null) {
            title = "";
        }
        title = title.trim();
        if (title.length() > 8) {
            title = title.substring(0, 8);
        }
        nameDecorator.setText(title);
        rebuildOclValueLists(results);
        updateReceptaclesAndImageCache(valueSetIdentifier);
        return error;
    }

    /**
     * Descriptors with space 1 become parameters, and every other space value becomes a status.
     * Codes 1, 2 and 3 map to REAL, BOOL and UNS, and any other code to ???. OclValue turns null
     * fields into empty strings.
     */
    private void rebuildOclValueLists(final OclCompilerResults results) {
        parameters.clear();
        statuses.clear();
        PropertyDescriptor[] propertyDescriptors = results.getPropertyDescriptors();
        for (PropertyDescriptor descriptor : propertyDescriptors) {
            String name = descriptor.getPath();
            int type = descriptor.getType();
            String value = descriptor.getValue();
            String text = descriptor.getText();
            String typeString = type == REAL ? "REAL"
                    : type == BOOL ? "BOOL"
                    : type == UNSIGNED32 ? "UNS" : "???";
            OclValue oclValue = new OclValue(name, typeString, value, text);
            if (descriptor.getSpace() == 1) {
                parameters.add(oclValue);
            } else {
                statuses.add(oclValue);
            }
        }
    }

    /**
     * Outputs go to the output list and all other nibs to inputs; digital nibs get Type.BINARY,
     * others ANALOG. The label is the first four characters of the nib name, and the full name is
     * the description. With nibs the layout widens and the title moves to 24,5; with none it
     * returns to the constructor's width and 8,5. The definition then recalculates receptacles
     * from this layout, so these settings must be made first.
     */
    private void rebuildReceptacleDefinitions(final NibDescriptor[] nibDescriptors, ValueSetIdentifier valueSetIdentifier) {
        // The definition's layout is used here only for its receptacle skin.
        SimpleLayoutDefinition originalLayout = (SimpleLayoutDefinition) ((MicroblockDefinition) getDefinition()).getLayoutDefinition();
        if (nibDescriptors.length > 0) {
            List<ReceptacleDefinition> inputDefinitions = new ArrayList<>();
            List<ReceptacleDefinition> outputDefinitions = new ArrayList<>();

            GlyphSet glyphSet = GlyphLordPlus.getInstance().getGlyphSet("wafer", 0, 5);
            MicroblockReceptacleSkin skin = originalLayout.getMicroblockSkin().getMicroblockReceptacleSkin();

            for (NibDescriptor nibDescriptor : nibDescriptors) {
                final Type type = nibDescriptor.isDigital() ? Type.BINARY : Type.ANALOG;
                final String description = nibDescriptor.getName();
                final String name = getShortName(nibDescriptor.getName());
                ReceptacleDefinition receptacleDefinition = new ReceptacleDefinition(!nibDescriptor.isOutput(), nibDescriptor.getPosition(),
                        nibDescriptor.getPosition(), name, description, type, TEXT_COLOR, layoutDefinition.getBaseColor(),
                        true, glyphSet, skin, null, null, description);
                if (nibDescriptor.isOutput()) {
                    outputDefinitions.add(receptacleDefinition);
                } else {
                    inputDefinitions.add(receptacleDefinition);
                }
            }
            layoutDefinition.setReceptacleDefinitions(inputDefinitions, outputDefinitions);
            layoutDefinition.setMinimumWidth(MAXIMUM_WIDTH);
            nameDecorator.setOrigin(24,5);
        } else {
            layoutDefinition.setReceptacleDefinitions(Collections.<ReceptacleDefinition>emptyList(), Collections.<ReceptacleDefinition>emptyList());
            layoutDefinition.setMinimumWidth(MINIMUM_WIDTH);
            nameDecorator.setOrigin(8,5);
        }
        getMicroblockDefinition().calculateReceptacles(this, valueSetIdentifier);
    }

    /**
     * "Temperature" gives "Temp", while "On" stays "On".
     */
    private String getShortName(final String name) {
        return name.length() < 4 ? name : name.substring(0,4);
    }

    public LayoutDefinition getLayoutDefinition() {
        return layoutDefinition;
    }

    @Override
    public String getXData(final ValueSetIdentifier valueSetIdentifier, final boolean isMetric) {
        return xData.getXData(this, valueSetIdentifier, isMetric);
    }

    public String getTitle() {
        return title;
    }

    class OclXData implements XData {
        String xData;

        public OclXData(final String xData) {
            this.xData = xData;
        }

        /**
         * Each byte becomes two uppercase hex digits: byte -1 masks to 255 and gives FF, and byte
         * 10 gives a, which becomes 0A.
         */
        public void setXData(final byte[] data) {
            StringBuilder buffer = new StringBuilder();
            for (byte aData : data) {
                String digit = Integer.toHexString(aData & 0xFF).toUpperCase();   // Mask so the signed byte is treated as unsigned.
                if (digit.length() < 2) {
                    buffer.append("0").append(digit);
                } else {
                    buffer.append(digit);
                }
            }
            xData = buffer.toString();
        }

        @Override
        public String getXData(final Microblock microblock, final ValueSetIdentifier valueSetIdentifier, final boolean isMetric) {
            return xData;
        }
    }

    /**
     * OCL values (parameters and statuses) tracked for this Microblock Instance.
     */
    public class OclValue {
        String name;
        String type;
        String value;
        String text;

        public OclValue(final String name, final String type, final String value, final String text) {
            this.name = name != null ? name : "";
            this.type = type != null ? type : "";
            this.value = value != null ? value : "";
            this.text = text != null ? text : "";
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public String getText() {
            return text;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Receptacles count as equal when index, short name and type match; any other attributes are
     * not compared.
     */
    @Override
    protected boolean areReceptaclesEqual(final Receptacle receptacle1, final Receptacle receptacle2) {
        return receptacle1.getIndex() == receptacle2.getIndex()
                && receptacle1.getShortName().equals(receptacle2.getShortName())
                && receptacle1.getType() == receptacle2.getType();
    }

    @Override
    public void setRestriction(final boolean restricted) {
        this.restricted = restricted;
    }

    @Override
    public boolean isRestricted() {
        return restricted;
    }

    @Override
    public float getMinimumVersionForRestrictedMicroblock() {
        // A fixed value that does not depend on this block's state.
        return 8.0f;
    }
}
