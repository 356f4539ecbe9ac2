/*
 * Holds the fixed description of one kind of coded microblock: its names, resource keys, display
 * and placement flags, category, version info and an ordered list of properties. Properties enter
 * the list through addMicroblockProperty. They are then reached by visiting in order, by search
 * with a ListUtil criteria or converter, or by path or GQL text. Several public methods take
 * context arguments (an instance, a locale, a value set, a metric flag) but return stored values;
 * they are non-final, so a subclass may override them to use that context.
 */
package com.callazo.logicbuilder.foundation.microblock.code;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.DefinitionVersionInfo;
import com.callazo.logicbuilder.foundation.microblock.MicroblockCategory;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;
import com.callazo.logicbuilder.foundation.microblock.code.properties.MicroblockProperty;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A coded microblock definition instance.
 */
public class CodedMicroblockDefinitionInstance {
    /**
     * Every property, in the order added; the finders, the visitor and the converter below all
     * read this list.
     */
    private List<MicroblockProperty> allMicroblockProperties = new ArrayList<MicroblockProperty>();
    /**
     * Handed out as is by getPotentiallyCustomizedChoices, so callers share this list and can
     * change it.
     */
    private List<Path> potentiallyCustomizedChoices = new ArrayList<Path>();
    /**
     * Exposed only as a read-only view through getEditOrderProperties.
     */
    private List<MicroblockProperty> editOrderProperties = new ArrayList<MicroblockProperty>();

    private String definitionName;
    private String helpID;
    private String microblockType;
    private String displayNameResourceKey;
    private RestrictionLevel restrictionLevel;

    /**
     * Flag defaults: shown on the logic and property pages, not in the geographic tree, no preview
     * image written, not allowed in multiblocks, and not BACnet.
     */
    private boolean showsUpOnLogicPage = true;
    private boolean writeOutPreviewImage = false;
    private boolean showsUpOnPropertyPage = true;
    private boolean showsUpInGeographicTree = false;
    private boolean isAllowedInMultiblocks = false;
    private boolean isBACnet = false;

    /**
     * Starts at Unknown rather than null, so getMicroblockCategory returns Unknown until the field
     * is set.
     */
    private MicroblockCategory microblockCategory = MicroblockCategory.Unknown;

    private DefinitionVersionInfo definitionVersionInfo;

    private String xData;

    private String menuImageResourceKey;
    private String previewImageResourceKey;

    /**
     * Appends to the end of the property list with no duplicate or null check, so a property added
     * twice is also visited twice.
     */
    protected void addMicroblockProperty(final MicroblockProperty microblockProperty) {
        allMicroblockProperties.add(microblockProperty);

        System.out.println("Need to convert all the flags to enums and turn them into an enum set so it's more readable and less likely to get into trouble");

        System.out.println("Need to override hasPermissionToUse where appropriate");
        System.out.println("Need to override getDefaultReferenceName where appropriate");
    }

    public String getDefinitionName() {
        return definitionName;
    }

    /**
     * Fixed value in this class; the method is public and non-final, so a subclass may return
     * another prefix.
     */
    public String getReferenceNamePrefix() {
        return "m";
    }

    public String getHelpID() {
        return helpID;
    }

    public boolean isMetaMicroblock() {
        return false;
    }

    public String getMicroblockType() {
        return microblockType;
    }

    public String getDisplayNameResourceKey() {
        return displayNameResourceKey;
    }

    /**
     * Walks properties in insertion order and stops right after the first call that returns false;
     * that property has been visited and the rest are skipped. An empty list calls the visitor
     * zero times.
     */
    public void visitMicroblockProperties(final MicroblockPropertyVisitor visitor) {
        boolean continueVisiting = true;
        for (Iterator<MicroblockProperty> microblockPropertyIterator = allMicroblockProperties.iterator(); microblockPropertyIterator.hasNext() && continueVisiting; ) {
            final MicroblockProperty microblockProperty = microblockPropertyIterator.next();
            continueVisiting = visitor.visitProperty(microblockProperty);
        }
    }

    public List<MicroblockProperty> findAllMicroblockProperties(final ListUtil.Criteria<MicroblockProperty> criteria) {
        return ListUtil.findAll(allMicroblockProperties, criteria);
    }
    public MicroblockProperty findMicroblockProperty(final ListUtil.Criteria<MicroblockProperty> criteria) {
        return ListUtil.find(allMicroblockProperties, criteria);
    }
    /**
     * Matches by equals between each property's getXPath() result and the given path, so the Path
     * implementation's equals decides what counts as the same path.
     */
    public MicroblockProperty findMicroblockProperty(final Path path) {
        return ListUtil.find(allMicroblockProperties, new ListUtil.Criteria<MicroblockProperty>() {
            @Override
            public boolean matches(MicroblockProperty microblockProperty) {
                return microblockProperty.getXPath().equals(path);
            }
        });
    }
    /**
     * Maps each property through the converter via ListUtil.convert and returns the resulting
     * list.
     */
    public <B> List<B> convertProperties(final ListUtil.Converter<MicroblockProperty, B> converter) {
        return ListUtil.convert(allMicroblockProperties, converter);
    }

    /**
     * useCompiledPath picks which text is compared: true matches against getCompiledGQL() and
     * false against getPureGQL(). Both use exact, case-sensitive String.equals.
     */
    public MicroblockProperty getMicroblockProperty(final String gqlExpression, final boolean useCompiledPath) {
        ListUtil.Criteria<MicroblockProperty> criteria;
        if (useCompiledPath) {
            criteria =  new ListUtil.Criteria<MicroblockProperty>() {
                @Override
                public boolean matches(MicroblockProperty microblockProperty) {
                    return microblockProperty.getCompiledGQL().equals(gqlExpression);
                }
            };
        } else {
            criteria =  new ListUtil.Criteria<MicroblockProperty>() {
                @Override
                public boolean matches(MicroblockProperty microblockProperty) {
                    return microblockProperty.getPureGQL().equals(gqlExpression);
                }
            };
        }

        return ListUtil.find(allMicroblockProperties, criteria);
    }

    public RestrictionLevel getRestrictionLevel () {
        return restrictionLevel;
    }

    /**
     * Returns the field itself, so changes made by a caller alter this definition's list.
     */
    public List<Path> getPotentiallyCustomizedChoices() {
        return potentiallyCustomizedChoices;
    }

    /**
     * Grants use in every context in this class; the context argument is not read.
     */
    public boolean hasPermissionToUse(final Foundation.ApplicationContext applicationContext) {
        return true;
    }

    /**
     * Ignores its arguments and joins the prefix with the stored name; for example, a name of mx
     * gives /defs/cbs/mx. With no name set, string concatenation yields /defs/cbs/null.
     */
    public String getCompiledDefinition(final CodedMicroblockInstance codedMicroblockInstance, final Locale defaultLocale, final ValueSetIdentifier defaultValueSetIdentifier) {
        return getCompiledDefinitionPrefix() + definitionName;
    }

    /**
     * Returns the same stored text for every instance, value set and unit choice.
     */
    public String getXData(final CodedMicroblockInstance codedMicroblockInstance, final ValueSetIdentifier valueSetIdentifier, final boolean metric) {
        return xData;
    }

    /**
     * Protected, so a subclass can change the folder used by getCompiledDefinition without
     * overriding that method.
     */
    protected String getCompiledDefinitionPrefix() {
        return "/defs/cbs/";
    }

    public boolean showsUpOnLogicPage() {
        return showsUpOnLogicPage;
    }

    public boolean writeOutPreviewImage() {
        return writeOutPreviewImage;
    }

    public boolean showsUpOnPropertyPage() {
        return showsUpOnPropertyPage;
    }

    public boolean showsUpInGeographicTree() {
        return showsUpInGeographicTree;
    }

    public boolean isAllowedInMultiblocks() {
        return isAllowedInMultiblocks;
    }
    public boolean isBACnet() {
        return isBACnet;
    }

    public MicroblockCategory getMicroblockCategory() {
        return microblockCategory;
    }

    public DefinitionVersionInfo getDefinitionVersionInfo() {
        return definitionVersionInfo;
    }

    public String getMenuImageResourceKey() {
        return menuImageResourceKey;
    }

    public String getPreviewImageResourceKey() {
        return previewImageResourceKey;
    }

    /**
     * Callback for visitMicroblockProperties; returning false ends the walk after the current
     * property.
     */
    public interface MicroblockPropertyVisitor {
        boolean visitProperty(final MicroblockProperty microblockProperty);
    }

    /**
     * Read-only view of the live list: later changes to the list show through it, and any attempt
     * to modify the view throws UnsupportedOperationException.
     */
    public List<MicroblockProperty> getEditOrderProperties() {
        return Collections.unmodifiableList(editOrderProperties);
    }
}
