/*
 * Compares two microblock definition XML trees held as JDOM elements and reports each difference
 * through a caller-supplied callback instead of stopping at the first one. compareExactMatch walks
 * the whole tree, pairing children by position, while compareForEquivalency visits each known
 * section under the root's first child with a rule for that section that tolerates certain
 * harmless differences. During one run, every compared element is recorded in a single
 * ComparedNodes instance, and a final sweep over both trees reports any element that no step
 * recorded. preComparisonCleanup is called on each root beforehand; it empties external link
 * destinations and drops the customizable-choices section. Malformed flag elements and
 * unresolvable external link paths throw RuntimeException rather than being reported.
 */
package com.callazo.logicbuilder.foundation.test.definitioncomparison;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.microblock.ExternalLink;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinitionReader;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownProperty;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.xpath.XPath;

/**
 * Compares microblock definition files.
 *
 * Supports strict equality, and also a less strict equivalency comparison.
 *
 * This class works with microblock definition documents.
 *
 */
public class CompareMicroblockDefinitions {
    /**
     * Default rule, used wherever no section-specific tolerance applies; the other mechanisms are
     * consulted only after the raw attribute values have already failed a plain equality test.
     */
    private static final ComparisonMechanism EXACT_MATCH_COMPARISON_MECHANISM = new IgnoredAttributesComparisonMechanism();
    /**
     * Applied to the properties section, where a value attribute is compared after trimming.
     */
    private static final ComparisonMechanism PROPERTY_COMPARISON_MECHANISM = new PropertyComparisonMechanism();
    /**
     * Applied to shape-definition, to tolerate one text-decoration attribute difference.
     */
    private static final ComparisonMechanism SHAPE_COMPARISON_MECHANISM = new ShapeIgnoredComparisonMechanism();
    /**
     * Applied to editor-definition, to tolerate the main-panel scroll setting and missing is-bold
     * values.
     */
    private static final ComparisonMechanism PROPERTY_EDITOR_COMPARISON_MECHANISM = new PropertyEditorComparisonMechanism();
    /**
     * Applied to version-info, so that minimum versions are compared as numbers.
     */
    private static final ComparisonMechanism VERSION_COMPARISON_MECHANISM = new VersionInfoComparisonMechanism();

    /**
     * Receives every difference found; either element passed to it may be null when only one side
     * has the node.
     */
    private ComparisonInteraction comparisonInteraction;

    /**
     * Callback contract: the comparison never stops on a difference, so an implementation sees
     * every mismatch of a run, each with the description of the section that produced it.
     */
    public interface ComparisonInteraction {
        void reportDifference(Element a, Element b, String comparisonDescription, String problem);
    }

    /**
     * The interaction is stored as given and used by every report; no null check is made here.
     */
    public CompareMicroblockDefinitions(ComparisonInteraction comparisonInteraction) {
        this.comparisonInteraction = comparisonInteraction;
    }

    /**
     * Starts from the two roots and compares the whole tree by position with the exact-match rule.
     * The record of compared nodes is built but never swept, so this mode reports only mismatches
     * and not unvisited elements.
     */
    public void compareExactMatch(Element rootElementA, Element rootElementB) {
        ComparedNodes comparedNodes = new ComparedNodes();
        compareChildrenWhereOrderIsImportant(rootElementA, rootElementB, "exact match required", EXACT_MATCH_COMPARISON_MECHANISM, comparedNodes);
    }

    /**
     * The roots and their first children are marked by hand because the section comparisons below
     * start one level down. If either root has no children, get(0) throws
     * IndexOutOfBoundsException.
     */
    public void compareForEquivalency(Element rootElementA, Element rootElementB) {
        ComparedNodes comparedNodes = new ComparedNodes();
        comparedNodes.checkElementsFromA.add(rootElementA);
        comparedNodes.checkElementsFromB.add(rootElementB);

        Element logicBuilderRootElementA = (Element) rootElementA.getChildren().get(0);
        Element logicBuilderRootElementB = (Element) rootElementB.getChildren().get(0);
        comparedNodes.checkElementsFromA.add(logicBuilderRootElementA);
        comparedNodes.checkElementsFromB.add(logicBuilderRootElementB);

        // Each section is found by its DIR tag and reference-name. A section missing from both
        // sides is skipped silently, and one missing from a single side is reported once.
        compareChildrenWhereOrderIsImportant(logicBuilderRootElementA, logicBuilderRootElementB, "DIR", "properties", PROPERTY_COMPARISON_MECHANISM, comparedNodes);
        compareChildrenWhereOrderIsImportant(logicBuilderRootElementA, logicBuilderRootElementB, "DIR", "shape-definition", SHAPE_COMPARISON_MECHANISM, comparedNodes);
        compareChildrenWhereOrderIsImportant(logicBuilderRootElementA, logicBuilderRootElementB, "DIR", "editor-definition", PROPERTY_EDITOR_COMPARISON_MECHANISM, comparedNodes);
        compareWellKnownProperties(logicBuilderRootElementA, logicBuilderRootElementB, comparedNodes);
        compareComparableProperties(logicBuilderRootElementA, logicBuilderRootElementB, comparedNodes);
        compareChildrenWhereOrderIsImportant(logicBuilderRootElementA, logicBuilderRootElementB, "DIR", "protocol-mappable-properties", EXACT_MATCH_COMPARISON_MECHANISM, comparedNodes);
        compareChildrenWhereOrderIsImportant(logicBuilderRootElementA, logicBuilderRootElementB, "DIR", "visible-properties", EXACT_MATCH_COMPARISON_MECHANISM, comparedNodes);
        compareFlags(logicBuilderRootElementA, logicBuilderRootElementB, comparedNodes);
        compareChildrenWhereOrderIsImportant(logicBuilderRootElementA, logicBuilderRootElementB, "DIR", "compiler", EXACT_MATCH_COMPARISON_MECHANISM, comparedNodes);
        compareChildrenWhereOrderIsImportant(logicBuilderRootElementA, logicBuilderRootElementB, "DIR", "version-info", VERSION_COMPARISON_MECHANISM, comparedNodes);
        compareChildrenWhereOrderIsImportant(logicBuilderRootElementA, logicBuilderRootElementB, "DIR", "path-translations", EXACT_MATCH_COMPARISON_MECHANISM, comparedNodes);
        compareChildrenWhereOrderIsImportant(logicBuilderRootElementA, logicBuilderRootElementB, "DIR", "property-associations", EXACT_MATCH_COMPARISON_MECHANISM, comparedNodes);
        compareChildrenWhereOrderIsImportant(logicBuilderRootElementA, logicBuilderRootElementB, "DIR", "edit-order-properties", EXACT_MATCH_COMPARISON_MECHANISM, comparedNodes);
        compareChildrenWhereOrderIsImportant(logicBuilderRootElementA, logicBuilderRootElementB, "DIR", "metric-properties", EXACT_MATCH_COMPARISON_MECHANISM, comparedNodes);
        // Duplicated editor properties are only marked as seen, never compared, so differences
        // inside them are not reported.
        handleDuplicatedEditorProperties(logicBuilderRootElementA, logicBuilderRootElementB, comparedNodes);
        compareType(logicBuilderRootElementA, logicBuilderRootElementB, comparedNodes);
        compareChildrenWhereOrderIsImportant(logicBuilderRootElementA, logicBuilderRootElementB, "DIR", "external-links", EXACT_MATCH_COMPARISON_MECHANISM, comparedNodes);

        // Runs after every section step because it relies on the marks those steps left. An
        // element that no step visited in either tree is reported here, with the other side left
        // null.
        makeSureWeCheckedAllNodes(rootElementA, comparedNodes.checkElementsFromA, true);
        makeSureWeCheckedAllNodes(rootElementB, comparedNodes.checkElementsFromB, false);
    }

    /*
     * Acts like a struct.
     *
     * Record elements while comparing them. We then compare all Nodes in the file and ensure we compared them all.
     */
    private class ComparedNodes {
        /**
         * Plain lists, so one element may be added more than once; the sweep only tests
         * membership, so duplicates do no harm.
         */
        private List<Element> checkElementsFromA = new ArrayList<Element>();
        private List<Element> checkElementsFromB = new ArrayList<Element>();
    }

    /**
     * When each parent element has children that must appear in a specific order, use this method.
     * @param referenceName the reference name attribute value.
     */
    private void compareChildrenWhereOrderIsImportant(Element parentElementA, Element parentElementB, String tag, String referenceName, ComparisonMechanism comparisonMechanism, ComparedNodes comparedNodes) {
        // Finds the single child of each parent that has the given tag and reference-name
        // attribute. The description built below, for example "DIR reference-name=properties",
        // tags every difference from this section.
        Element elementA = JDomUtility.getChild(parentElementA, tag, "reference-name", referenceName);
        Element elementB = JDomUtility.getChild(parentElementB, tag, "reference-name", referenceName);
        compareChildrenWhereOrderIsImportant(elementA, elementB, tag + " reference-name=" + referenceName, comparisonMechanism, comparedNodes);
    }

    /**
     * When each parent element has children that must appear in a specific order, use this method.
     */
    private void compareChildrenWhereOrderIsImportant(Element parentElementA, Element parentElementB, String comparisonDescription, ComparisonMechanism comparisonMechanism, ComparedNodes comparedNodes) {
        // When both parents are null nothing is compared. When only one is null, areEitherNull has
        // already reported it.
        if (areEitherNull(parentElementA, parentElementB, comparisonDescription)) {
            return;
        }

        // The parent pair is checked and marked before its children, so a parent is still marked
        // even when its children cannot be paired.
        compareElementsNameAndAttributes(parentElementA, parentElementB, comparisonDescription, comparisonMechanism, comparedNodes);

        final int size = parentElementA.getChildren().size();

        // Children are paired by index, so the counts must match; on a mismatch both child lists
        // are reported and the subtree is not descended, which leaves those children unmarked for
        // the final sweep.
        if (parentElementA.getChildren().size() != parentElementB.getChildren().size()) {
            reportChildSizeDifferences(parentElementA, parentElementB, comparisonDescription);
            return;
        }

        // Example: with A's children [x, y] and B's children [y, x], both index pairs report a
        // name difference, because position and not name decides the pairing.
        for (int index=0; index<size; ++index) {
            Element childA = (Element) parentElementA.getChildren().get(index);
            Element childB = (Element) parentElementB.getChildren().get(index);
            compareElementsNameAndAttributes(childA, childB, comparisonDescription, comparisonMechanism, comparedNodes);
        }

        // Recursion applies the same rule at each depth. The recursive call also checks the name
        // and attributes of each child pair again, as the parent of its own subtree.
        for (int index=0; index<size; ++index) {
            Element childA = (Element) parentElementA.getChildren().get(index);
            Element childB = (Element) parentElementB.getChildren().get(index);
            compareChildrenWhereOrderIsImportant(childA, childB, comparisonDescription, comparisonMechanism, comparedNodes);
        }
    }

    /**
     * Builds a report that lists the text of every child on both sides, so the mismatch can be
     * diagnosed without reopening the documents.
     */
    private void reportChildSizeDifferences(Element parentElementA, Element parentElementB, String comparisonDescription) {
        StringBuilder builder = new StringBuilder();
        builder.append("A element:\n");
        for (Object child : parentElementA.getChildren()) {
            Element element = (Element) child;
            builder.append(Utility.getElementText(element)).append('\n');
        }
        builder.append("B element:\n");
        for (Object child : parentElementB.getChildren()) {
            Element element = (Element) child;
            builder.append(Utility.getElementText(element)).append('\n');
        }
        reportDifference(parentElementA, parentElementB, comparisonDescription, "Child sizes are different. A has " + parentElementA.getChildren().size() + " children. B has " + parentElementB.getChildren().size() + " children.\n" + builder.toString());
    }

    private void reportDifference(Element a, Element b, String comparisonDescription, String problem) {
        comparisonInteraction.reportDifference(a, b, comparisonDescription, problem);
    }

    /**
     * Places a one-sided element in the A or B slot of the callback, leaving the other null.
     */
    private void reportDifference(Element element, boolean isA, String comparisonDescription, String problem) {
        if (isA) {
            reportDifference(element, null, comparisonDescription, problem);
        } else {
            reportDifference(null, element, comparisonDescription, problem);
        }
    }

    /**
     * Both elements are marked before any check, so a pair that differs still counts as visited
     * and is not reported again by the final sweep.
     */
    private void compareElementsNameAndAttributes(Element a, Element b, String comparisonDescription, ComparisonMechanism comparisonMechanism, ComparedNodes comparedNodes) {
        comparedNodes.checkElementsFromA.add(a);
        comparedNodes.checkElementsFromB.add(b);

        // A name mismatch ends the check for this pair, because comparing attributes of
        // differently named elements would only produce noise.
        if (!a.getName().equals(b.getName())) {
            reportDifference(a, b, comparisonDescription, "Names for elements are different. A's value is '" + a.getName() + "'. B's value is '" + b.getName() + "'");
            return;
        }

        // The union of both attribute sets is walked, so an attribute present on one side only
        // shows up as a value against null.
        List<String> attributes = getCombinedAttributes(a, b);

        for (String attributeName : attributes) {
            String valueA = a.getAttributeValue(attributeName);
            String valueB = b.getAttributeValue(attributeName);

            // For a nib, reaching the reference-name attribute ends the whole attribute loop, so
            // any attributes listed after it in the union are not compared either.
            if (a.getName().equals("nib") && attributeName.equals("reference-name")) {
                return;      // nib reference names are not compared; their position is what matters.
            }
            // The mechanism is asked only when the raw strings differ, which lets a mechanism
            // decide just the tolerated cases and return false for everything else.
            if (!areEqualOrBothNull(valueA, valueB) && !comparisonMechanism.areEqual(a.getName(), attributeName, valueA, valueB)) {
                reportDifference(a, b, comparisonDescription, "Value for attribute '" + attributeName + "' are different. A's value is '" + valueA + "'. B's value is '" + valueB + "'");
            }
        }
    }

    /*
     * We iterate through the attributes in the A element, then the B element and create a new List<String>
     * as we go.
     */
    private List<String> getCombinedAttributes(Element a, Element b) {
        // A's attribute names come first in document order, then names found only on B. Example: A
        // has x and y, B has y and z, and the result is [x, y, z].
        List<String> attributes = new ArrayList<String>();
        for (Object object : a.getAttributes()) {
            Attribute attribute = (Attribute) object;
            attributes.add(attribute.getName());
        }
        for (Object object : b.getAttributes()) {
            Attribute attribute = (Attribute) object;
            if (!attributes.contains(attribute.getName())) {
                attributes.add(attribute.getName());
            }
        }
        return attributes;
    }

    /**
     * If one is null, but the other is not, we report an error.
     *
     * @param a  element
     * @param b  other element
     * @return   returns true if either element is null. otherwise return false.
     */
    public boolean areEitherNull(Element a, Element b, String comparisonDescription) {
        // Exactly one null is reported as a difference; both null is treated as nothing to
        // compare. In both cases true tells the caller to skip the pair.
        if (a==null || b==null) {
            if (b!=a) {
                comparisonInteraction.reportDifference(a, b, comparisonDescription, "One is null, the other is not.");
            }
            return true;
        }
        return false;
    }

    private static class ShapeIgnoredComparisonMechanism extends IgnoredAttributesComparisonMechanism {

        /**
         * Registers text-decoration's is-displayed-on-logic-page-background with the values "true"
         * and null in the inherited ignore table.
         */
        public ShapeIgnoredComparisonMechanism() {
            addIngoredElementDifferences("text-decoration", "is-displayed-on-logic-page-background", "true", null);
        }

    }

    /*
     * A main panel with hide-scroll-panel set to 'false' is treated like one without it.
     *
     * A missing is-bold is treated as 'false'.
     */
    private static class PropertyEditorComparisonMechanism extends IgnoredAttributesComparisonMechanism {
        public PropertyEditorComparisonMechanism() {
            // Registers main-panel's hide-scroll-panel with the values "false" and null in the
            // inherited ignore table.
            addIngoredElementDifferences("main-panel", "hide-scroll-panel", "false", null);
        }

        @Override
        public boolean areEqual(String elementName, String attribute, String valueA, String valueB) {
            // Inherited ignore rules are tried first; the is-bold rule is a fallback on top of
            // them.
            if (super.areEqual(elementName, attribute, valueA, valueB)) {
                return true;
            }

            // Each side is parsed with Boolean.valueOf, which ignores case and reads anything
            // other than "true" as false. Example: "TRUE" against "true" is equal, and null
            // against "false" is equal, because null is taken as false.
            if ("is-bold".equals(attribute)) {
                boolean ourValueA = (valueA == null ? false : Boolean.valueOf(valueA));
                boolean ourValueB = (valueB == null ? false : Boolean.valueOf(valueB));
                return ourValueA==ourValueB;
            }

            return false;
        }
    }

    /*
     * For values that are '123' and '123 ' we will consider those values to be
     * the same since we trim all values. A missing value equals an empty one.
     */
    private static class PropertyComparisonMechanism implements ComparisonMechanism {
        @Override
        public boolean areEqual(String elementName, String attribute, String valueA, String valueB) {
            // Only the value attribute gets this tolerance. Example: "123 " and "123" both trim to
            // "123", and null becomes "", so a missing value equals an empty one.
            if (attribute.equals("value")) {
                String ourValueA = valueA == null ? "" : valueA.trim();
                String ourValueB = valueB == null ? "" : valueB.trim();
                return areEqualOrBothNull(ourValueA, ourValueB);
            }

            // Any other attribute difference in the properties section is reported.
            return false;
        }
    }

    /**
     * Null-tolerant string equality: two nulls are equal, and one null against a non-null value is
     * not.
     */
    private static boolean areEqualOrBothNull(String string1, String string2) {
        if (string1 == null || string2 == null) {
            return string2 == string1;
        }
        return string1.equals(string2);
    }

    private static class VersionInfoComparisonMechanism implements ComparisonMechanism {
        @Override
        public boolean areEqual(String elementName, String attribute, String valueA, String valueB) {

            // Only this element's attributes are compared numerically; for every other element in
            // version-info the raw difference is reported. A value that is not a number makes
            // parseFloat throw NumberFormatException.
            if (elementName.equals("minimum-logic-builder-version")) {
                Float valueAFloat = Float.parseFloat(valueA);
                Float valueBFloat = Float.parseFloat(valueB);
                return valueAFloat.equals(valueBFloat);        // compared as numbers, so 2.0 equals 2.
            }

            return false;
        }
    }

    /**
     * Iterates the fixed list of well-known property names instead of the document's children, so
     * any property element not in that list stays unmarked and is reported by the final sweep.
     */
    private void compareWellKnownProperties(Element logicBuilderRootElementA, Element logicBuilderRootElementB, ComparedNodes comparedNodes) {
        Element wellKnownPropertiesRootA = JDomUtility.getChild(logicBuilderRootElementA, "DIR", "reference-name", "well-known-properties");
        Element wellKnownPropertiesRootB = JDomUtility.getChild(logicBuilderRootElementB, "DIR", "reference-name", "well-known-properties");

        comparedNodes.checkElementsFromA.add(wellKnownPropertiesRootA);
        comparedNodes.checkElementsFromB.add(wellKnownPropertiesRootB);
        List<WellKnownProperty> list = WellKnownPropertyConstants.listAllWellKnownProperties();

        for (WellKnownProperty wellKnownProperty : list) {
            String name = wellKnownProperty.getName();
            Element elementA = JDomUtility.getChild(wellKnownPropertiesRootA, "property", "name", name);
            Element elementB = JDomUtility.getChild(wellKnownPropertiesRootB, "property", "name", name);
            // Each property is matched by name, so the order of properties in the section does not
            // matter, though the order of each property's own children still does.
            compareElementsAndOrderedChildren(elementA, elementB, "comparing well known property for '" + name + "'", EXACT_MATCH_COMPARISON_MECHANISM, comparedNodes);
        }
    }

    /**
     * A's children drive the loop and their partners in B are looked up by name. A property only
     * in A is reported as one-sided, and one only in B surfaces through the final sweep.
     */
    private void compareComparableProperties(Element logicBuilderRootElementA, Element logicBuilderRootElementB, ComparedNodes comparedNodes) {
        Element comparablePropertiesRootA = JDomUtility.getChild(logicBuilderRootElementA, "DIR", "reference-name", "comparable-properties");
        Element comparablePropertiesRootB = JDomUtility.getChild(logicBuilderRootElementB, "DIR", "reference-name", "comparable-properties");

        // If only one side has comparable properties, the difference is reported and the
        // section is skipped.
        if (areEitherNull(comparablePropertiesRootA, comparablePropertiesRootB, "comparable-properties")) {
            return;
        }

        comparedNodes.checkElementsFromA.add(comparablePropertiesRootA);
        comparedNodes.checkElementsFromB.add(comparablePropertiesRootB);

        for (Object child : comparablePropertiesRootA.getChildren()) {
            Element elementA = (Element) child;
            String name = elementA.getAttributeValue("name");
            Element elementB = JDomUtility.getChild(comparablePropertiesRootB, "property", "name", name);
            compareElementsAndOrderedChildren(elementA, elementB, "comparing comparable property for '" + name + "'", EXACT_MATCH_COMPARISON_MECHANISM, comparedNodes);
        }
    }

    /**
     * The pair is checked for null first, because the recursive comparison needs both elements and
     * a one-sided property is reported here.
     */
    private void compareElementsAndOrderedChildren(Element a, Element b, String comparisonDescription, ComparisonMechanism comparisonMechanism, ComparedNodes comparedNodes) {
        if (areEitherNull(a, b, comparisonDescription)) {
            return;
        }
        compareElementsNameAndAttributes(a, b, comparisonDescription, comparisonMechanism, comparedNodes);
        compareChildrenWhereOrderIsImportant(a, b, comparisonDescription, comparisonMechanism, comparedNodes);
    }

    /**
     * Each flag known to the comparison is checked by name, and any other element under the flags
     * directory stays unmarked for the final sweep.
     */
    private void compareFlags(Element logicBuilderRootElementA, Element logicBuilderRootElementB, ComparedNodes comparedNodes) {
        Element flagsRootA = JDomUtility.getChild(logicBuilderRootElementA, "DIR", "reference-name", "flags");
        Element flagsRootB = JDomUtility.getChild(logicBuilderRootElementB, "DIR", "reference-name", "flags");

        comparedNodes.checkElementsFromA.add(flagsRootA);
        comparedNodes.checkElementsFromB.add(flagsRootB);

        compareFlags(flagsRootA, flagsRootB, "confirmed-has-no-compiled-properties", comparedNodes);
        compareFlags(flagsRootA, flagsRootB, "confirmed-has-no-user-visible-properties", comparedNodes);
        compareFlags(flagsRootA, flagsRootB, "confirmed-has-no-edit-order-properties", comparedNodes);
        compareFlags(flagsRootA, flagsRootB, "confirmed-has-no-path-translations-properties", comparedNodes);
        compareFlags(flagsRootA, flagsRootB, "confirmed-has-no-metric-properties", comparedNodes);
        compareFlags(flagsRootA, flagsRootB, "shows-up-on-logic-page", comparedNodes);
        compareFlags(flagsRootA, flagsRootB, "shows-up-on-property-page", comparedNodes);
        compareFlags(flagsRootA, flagsRootB, "shows-up-in-geographic-tree", comparedNodes);
        compareFlags(flagsRootA, flagsRootB, "is-allowed-in-multiblock", comparedNodes);
        compareFlags(flagsRootA, flagsRootB, "has-own-display-name", comparedNodes);
        compareFlags(flagsRootA, flagsRootB, "has-own-core-properties", comparedNodes);
        compareFlags(flagsRootA, flagsRootB, "is-bacnet", comparedNodes);
        compareFlags(flagsRootA, flagsRootB, "write-out-preview-image", comparedNodes);

        // The category element's attributes are compared exactly, but its children are not
        // compared.
        Element categoryA = flagsRootA.getChild("category");
        Element categoryB = flagsRootB.getChild("category");
        compareElementsNameAndAttributes(categoryA, categoryB, "Category", EXACT_MATCH_COMPARISON_MECHANISM, comparedNodes);
    }

    /**
     * Flag values are compared as exact strings after a missing flag is defaulted to "false", so
     * "False" against "false" is reported as a difference.
     */
    private void compareFlags(Element flagsRootA, Element flagsRootB, String nodeName, ComparedNodes comparedNodes) {
        Element flagAElement = flagsRootA.getChild(nodeName);
        Element flagBElement = flagsRootB.getChild(nodeName);

        String valueA;
        if (flagAElement == null) {
            valueA = "false";   // a missing flag counts as false.
        } else {
            // Malformed flags throw instead of being reported, which stops the whole comparison.
            ensureFlagElementIsAsExpected(flagAElement);
            valueA = flagAElement.getAttributeValue("value");
            comparedNodes.checkElementsFromA.add(flagAElement);
        }

        String valueB;
        if (flagBElement == null) {
            valueB = "false";
        } else {
            ensureFlagElementIsAsExpected(flagBElement);
            valueB = flagBElement.getAttributeValue("value");
            comparedNodes.checkElementsFromB.add(flagBElement);
        }

        // Example: a flag that is absent in A and has the value "true" in B is reported with a
        // null element for A.
        if (!valueA.equals(valueB)) {
            reportDifference(flagAElement, flagBElement, "Comparing flags " + nodeName + ".", "A's value is '" + valueA + "' B's value is '" + valueB + "'");
        }
    }

    /*
     * Throws if the flag element is not as expected.
     * If the flag element is null, then we consider that to be false.
     * We do not use this method in that case.
     */
    private void ensureFlagElementIsAsExpected(Element element) {
        // A flag must carry a value attribute and nothing else; exactly one attribute, named
        // value, passes both checks.
        if (element.getAttribute("value")==null) {
            throw new RuntimeException("Either this comparison is flawed or the definition is seriously messed up. There is no value attribute for:\n" + Utility.getElementText(element));
        }
        if (element.getAttributes().size() > 1) {
            throw new RuntimeException("This comparison is possibly flawed! We are expecting no other attributes other than 'value', but we found some for:\n" + Utility.getElementText(element));
        }
    }

    /*
     * Walks tree to find all elements and reports errors for ones that were never compared.
     */
    private void makeSureWeCheckedAllNodes(Element rootElement, List<Element> checkedElements, boolean isA) {
        // Walks depth-first from the root. An unmarked element is reported on its own, and the
        // walk continues into its children, so each unmarked descendant produces a report as well.
        if (!checkedElements.contains(rootElement)) {
            reportDifference(rootElement, isA, "Ensuring all elements where compared", "Found an unchecked element:\n" + Utility.getElementText(rootElement));
        }

        for (Object child : rootElement.getChildren()) {
            Element element = (Element) child;
            makeSureWeCheckedAllNodes(element, checkedElements, isA);
        }
    }

    /**
     * Only the section element and its direct children are marked; the section is not compared.
     * Elements nested deeper are not marked here, so they remain for the final sweep.
     */
    private void handleDuplicatedEditorProperties(Element logicBuilderRootElementA, Element logicBuilderRootElementB, ComparedNodes comparedNodes) {
        Element elementA = JDomUtility.getChild(logicBuilderRootElementA, "DIR", "reference-name", "duplicated-editor-properties");
        Element elementB = JDomUtility.getChild(logicBuilderRootElementB, "DIR", "reference-name", "duplicated-editor-properties");

        if (elementA!=null) {
            comparedNodes.checkElementsFromA.add(elementA);
            addAllChildrenAsIgnored(elementA, comparedNodes.checkElementsFromA);
        }
        if (elementB!=null) {
            comparedNodes.checkElementsFromB.add(elementB);
            addAllChildrenAsIgnored(elementB, comparedNodes.checkElementsFromB);
        }
    }

    private void addAllChildrenAsIgnored(Element parentElemnent, List<Element> checkedElements) {
        for (Object child : parentElemnent.getChildren()) {
            Element childElement = (Element) child;
            checkedElements.add(childElement);
        }
    }

    /**
     * The type is a CHSTR element rather than a DIR. Only its name and attributes are compared,
     * and its children are not.
     */
    private void compareType(Element logicBuilderRootElementA, Element logicBuilderRootElementB, ComparedNodes comparedNodes) {
        Element typeA = JDomUtility.getChild(logicBuilderRootElementA, "CHSTR", "reference-name", "type");
        Element typeB = JDomUtility.getChild(logicBuilderRootElementB, "CHSTR", "reference-name", "type");

        if (areEitherNull(typeA, typeB, "Microblock Type")) {
            return;
        }

        compareElementsNameAndAttributes(typeA, typeB, "Microblock Type", EXACT_MATCH_COMPARISON_MECHANISM, comparedNodes);
    }

    /**
     * Before running one of the comparison methods, perform cleanup on the microblock definition root.
     *
     * Removes the external link destinations and the customizable choices directory.
     * @param logicBuilderDefinitionRoot
     */
    public void preComparisonCleanup(Element logicBuilderDefinitionRoot) {
        // Must run on each tree before compareForEquivalency, because removed content would
        // otherwise be swept up as unchecked or compared as a mismatch.
        Element logicBuilderDirectory = JDomUtility.getChild(logicBuilderDefinitionRoot, "DIR", "reference-name", "logic-builder");

        // External links are read from the logic-builder directory, but their destination paths
        // are resolved against the full definition root.
        removeExternalLinks(logicBuilderDefinitionRoot, logicBuilderDirectory);

        // The customizable-choices section is dropped entirely when present; a definition without
        // it is left unchanged.
        Element customizableChoices = JDomUtility.getChild(logicBuilderDirectory, "DIR", "reference-name", "customizable-choices");
        if (customizableChoices!=null) {
            logicBuilderDirectory.removeContent(customizableChoices);
        }
    }

    /*
     * This method does more than just clean up the external link.
     * Removing the external link here also removes the tree under the external link
     */
    private void removeExternalLinks(Element logicBuilderDefinitionRoot, Element logicBuilderDirectory) {
        // A null or empty list means there is nothing to remove.
        List<ExternalLink> externalLinks = MicroblockDefinitionReader.readExternalLinks(logicBuilderDirectory);
        if (externalLinks==null || externalLinks.isEmpty()) {
            return;
        }

        for (ExternalLink externalLink : externalLinks) {
            Element destinationElement = getTargetElement(logicBuilderDefinitionRoot, externalLink.getDestinationPath());
            // A destination with two or more children throws. With at most one child, that child
            // and its whole subtree are removed, so linked content is never compared.
            if (destinationElement.getChildren().size() > 1) {
                throw new RuntimeException("External links can not have any peers under the destination! Otherwise, we won't know which child to delete in MicroblockDefinitionWriter!");
            }
            destinationElement.removeContent();       // remove the contents of the external link destination.
        }
    }

    /**
     * The path is evaluated as an XPath expression against the given element. A compile error, a
     * selection error, or a result that is not an Element all end as a null target.
     */
    private Element getTargetElement(Element source, String targetPath) {
        Element target = null;
        try {
            XPath xPath = XPath.newInstance(targetPath);
            target = (Element) xPath.selectSingleNode(source);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every failure to resolve the path becomes one RuntimeException carrying the path, so
        // callers never receive null.
        if (target==null) {
            throw new RuntimeException("Failed to locate target node at '" + targetPath + "'");
        }

        return target;
    }
}
