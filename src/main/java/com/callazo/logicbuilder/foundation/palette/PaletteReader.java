/*
 * Parses a palette XML stream into palette section definitions. initializePalettes builds a JDOM
 * document and turns each palette child of the root into a section. The palette's attributes
 * supply the restriction, equipment classifications, conditional, name, image and mnemonic keys
 * and order. Each child element of a palette becomes a palette item descriptor chosen by its tag,
 * with definitions looked up by name in the supplied librarian. Subclasses override
 * processPaletteItem and addDefinition to change which descriptor wraps each definition.
 */
package com.callazo.logicbuilder.foundation.palette;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Reader;
import com.callazo.logicbuilder.foundation.microblock.RestrictionLevel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

@SuppressWarnings({"HardCodedStringLiteral"})
public class PaletteReader extends Reader
{
    @SuppressWarnings({"WeakerAccess"})
    static final String PALETTE_ROOT_TAG = "palettes";

    @SuppressWarnings({"WeakerAccess"})
    static final String PALETTE_TAG = "palette";

    @SuppressWarnings({"WeakerAccess"})
    static final String ITEM_TAG = "item";

    @SuppressWarnings({"WeakerAccess"})
    static final String SPACER_TAG = "spacer";

    @SuppressWarnings({"WeakerAccess"})
    static final String EXPANDABLE_GAP = "expandable-gap";

    @SuppressWarnings({"WeakerAccess"})
    static final String RESOURCE_KEY = "display-name-key";

    @SuppressWarnings({"WeakerAccess"})
    static final String IMAGE_KEY = "image-key";

    @SuppressWarnings({"WeakerAccess"})
    static final String MNEMONIC_KEY = "mnemonic-key";

    @SuppressWarnings({"WeakerAccess"})
    static final String DEFINITION = "definition";

    @SuppressWarnings({"WeakerAccess"})
    static final String CONDITIONAL = "conditional";

    @SuppressWarnings({"WeakerAccess"})
    static final String ORDER_ATTRIBUTE = "order";

    final static public String IMAGE_SUFFIX = ".png";

    // Used only by supports, to ask whether a restriction level is supported.
    private Foundation.ApplicationContext applicationContext;

    public PaletteReader(Foundation.ApplicationContext applicationContext)
    {
        this.applicationContext = applicationContext;
    }

    // Returns null when the stream cannot be parsed, after printing the exception. Otherwise it
    // returns a list with one section per palette element, which is empty when the root has no
    // palette children.
    public List<PaletteSectionDefinition> initializePalettes(Librarian librarian, InputStream paletteXMLStream, String libraryName)
    {
        SAXBuilder builder = new SAXBuilder();

        Document document;
        try
        {
            document = builder.build(paletteXMLStream);
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        List<PaletteSectionDefinition> sections = new ArrayList<PaletteSectionDefinition>();
        // Only direct children of the root named palette are read; any other root children are
        // ignored.
        for (Object paletteElement : document.getRootElement().getChildren(PALETTE_TAG))
        {
            PaletteSectionDefinition section = processPaletteDefinition(librarian, (Element) paletteElement, libraryName);
            // processPaletteDefinition in this class never returns null, but this check lets an
            // override skip a section by returning null.
            if (section != null)
            {
                sections.add(section);
            }
        }

        return sections;
    }

    @SuppressWarnings("unchecked")
    protected PaletteSectionDefinition processPaletteDefinition(Librarian librarian, Element paletteElement, String libraryName)
    {
        RestrictionLevel restrictionLevel = getRestrictionLevel(paletteElement);
        String allowedEquipmentClassificationsText = paletteElement.getAttributeValue("allowed-equipment-classifications");
        String[] equipmentClassificationValues = splitEquipmentClassificationValues(allowedEquipmentClassificationsText);
        List<EquipmentClassification> allowedEquipmentClassifications = getAllowedEquipmentClassifications(equipmentClassificationValues);
        List<EquipmentClassification> disallowedEquipmentClassifications = getDisallowedEquipmentClassifications(equipmentClassificationValues);
        String conditionalString = paletteElement.getAttributeValue(CONDITIONAL);
        String paletteNameKey = paletteElement.getAttributeValue(RESOURCE_KEY);
        // The suffix is appended unconditionally, so a missing image-key attribute yields the text
        // null.png, because Java string concatenation renders null as "null".
        String paletteImageKey = paletteElement.getAttributeValue(IMAGE_KEY) + IMAGE_SUFFIX;
        String mnemonicKey = paletteElement.getAttributeValue(MNEMONIC_KEY);
        // -1 is passed as the default for a missing order attribute.
        int order = JDomUtility.getAttributeAsInt(paletteElement, ORDER_ATTRIBUTE, -1);
        PaletteSectionDefinition.Conditional conditional = getConditional(conditionalString);
        List<PaletteItemDescriptor> items = new ArrayList<PaletteItemDescriptor>();

        // getChildren() with no name returns every child element in document order, so item order
        // in the section follows the XML.
        for (Object itemElement : paletteElement.getChildren())
        {
            processPaletteItem(librarian, (Element) itemElement, items);
        }

        return new PaletteSectionDefinition(paletteNameKey, paletteImageKey, mnemonicKey, items, order, conditional, libraryName, restrictionLevel, allowedEquipmentClassifications, disallowedEquipmentClassifications);
    }

    // Converts the restriction attribute text through RestrictionLevel; a missing or unrecognized
    // value that converts to null becomes None, so callers never receive null.
    protected RestrictionLevel getRestrictionLevel(Element element)
    {
        String restrictionLevelString = element.getAttributeValue("restriction");
        RestrictionLevel restrictionLevel = RestrictionLevel.getRestrictionLevelFromSerializationText(restrictionLevelString);
        if (restrictionLevel == null)
        {
            restrictionLevel = RestrictionLevel.None;
        }
        return restrictionLevel;
    }

    // Tries the Conditional constants in declaration order and returns the first whose isID
    // accepts the text; if none matches, Always is used.
    protected PaletteSectionDefinition.Conditional getConditional(String conditionalString)
    {
        PaletteSectionDefinition.Conditional[] conditionals = PaletteSectionDefinition.Conditional.values();
        for (PaletteSectionDefinition.Conditional conditional : conditionals)
        {
            if (conditional.isID(conditionalString)) return conditional;
        }

        return PaletteSectionDefinition.Conditional.Always;
    }

    @SuppressWarnings({"SimplifiableIfStatement", "BooleanMethodIsAlwaysInverted"})
    protected boolean supports(RestrictionLevel restrictionLevel)
    {
        // A null restriction level counts as supported without consulting the application context.
        if (restrictionLevel == null) return true;
        
        return applicationContext.supports(restrictionLevel);
    }

    // Tag names are matched exactly and case-sensitively; tags other than item, spacer and
    // expandable-gap add nothing to the list.
    protected void processPaletteItem(Librarian librarian, Element itemElement, List<PaletteItemDescriptor> items)
    {
        String itemName = itemElement.getName();
        if (itemName.equals(ITEM_TAG))
        {
            addDefinition(librarian, itemElement, items);
        } else if (itemName.equals(SPACER_TAG))
        {
            addSpacer(itemElement, items);
        } else if (itemName.equals(EXPANDABLE_GAP))
        {
            addExpandableGap(itemElement, items);
        }
    }

    // Microblock definitions get the microblock descriptor so that their own restriction level is
    // reported; other definitions get the generic descriptor, whose level is None. If the
    // librarian has no definition of that name, a message is printed and no item is added.
    protected void addDefinition(Librarian librarian, Element itemElement, List<PaletteItemDescriptor> items)
    {
        String definitionName = itemElement.getAttributeValue(DEFINITION);
        Definition definition = librarian.getDefinition(definitionName);
        if (definition != null)
        {
            PaletteItemDescriptor item;
            if (definition instanceof MicroblockDefinition)
            {
                item = new MicroblockDefinitionPaletteItemDescriptor((MicroblockDefinition) definition);
            } else
            {
                item = new DefinitionPaletteItemDescriptor(definition);
            }
            items.add(item);
        } else
        {
            System.out.println("Can't find microblock " + definitionName + " for palette (PaletteReader)");
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    protected void addSpacer(Element spacerElement, @SuppressWarnings("rawtypes") List items)
    {
        String displayNameResourceKey = spacerElement.getAttributeValue(RESOURCE_KEY);
        String imageKey = spacerElement.getAttributeValue(IMAGE_KEY);
        RestrictionLevel restrictionLevel = getRestrictionLevel(spacerElement);
        // The suffix is appended only when image-key is present, so a spacer without an image
        // keeps a null image key.
        if (imageKey != null)
        {
            imageKey += IMAGE_SUFFIX;
        }
        // Each spacer carries its own restriction attribute, defaulting to None through
        // getRestrictionLevel.
        items.add(new SpacerPaletteItemDescriptor(displayNameResourceKey, imageKey, restrictionLevel));
    }

    @SuppressWarnings({"UnusedDeclaration"})
    protected void addExpandableGap(Element itemElement, List<PaletteItemDescriptor> items)
    {
        // The element's attributes are not read, so every gap is a new descriptor identical to the
        // others.
        items.add(new ExpandableGapPaletteItemDescriptor());
    }
}
