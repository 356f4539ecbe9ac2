/*
 * Holds the names the dataset XML uses, as typed constants, and builds once, when the class loads,
 * a DTD that describes how those elements nest. Each constant wraps its text in one of four small
 * Constant subclasses, so a method can demand an ActionConstant and be refused a tag name at
 * compile time. The static block turns the tag and attribute constants into dom4j element and
 * attribute declarations and stores them in the shared HDS_DTD. In the resulting structure a table
 * holds one clone list and one data list, each of rows, and a row holds values and further tables.
 */
package com.callazo.green.web.cjx.data;

import com.callazo.green.common.Constant;

import java.util.ArrayList;

import org.dom4j.dom.DOMDocumentType;
import org.dom4j.dtd.AttributeDecl;
import org.dom4j.dtd.ElementDecl;

/**
 * The XML dataset representation: tag names, attribute names, action and restriction
 * constants, and the DTD describing the dataset document structure.
 */
public class HierarchicalDatasetDescriptor {

    /**
     * This class and the three below it add nothing but a distinct type, so tag, attribute, action
     * and restriction names cannot be swapped where a parameter names the subclass.
     */
    public static class TagNameConstant extends Constant {
        public TagNameConstant(String s) {
            super(s);
        }
    }
    public static class AttributeConstant extends Constant {
        public AttributeConstant(String s) {
            super(s);
        }
    }
    public static class ActionConstant extends Constant {
        public ActionConstant(String s) {
            super(s);
        }
    }
    public static class RestrictionConstant extends Constant {
        public RestrictionConstant(String s) {
            super(s);
        }
    }

    /**
     * Element tag names used in the generated DTD/DOM.
     */
    public static final TagNameConstant DATA_ELEMENT = new TagNameConstant("DATA");
    /**
     * Sits beside DATA inside a table, and the DTD gives it the same rows-only content.
     */
    public static final TagNameConstant CLONE_ELEMENT = new TagNameConstant("CLONES");
    /**
     * The text differs from the constant name; the DTD below and the XPath lookups in the row
     * class build their names from this constant, so its text is what they match.
     */
    public static final TagNameConstant TABLE_ELEMENT = new TagNameConstant("XVALUE");
    /**
     * Rows get an optional id of DTD type ID, while values and tables get a required CDATA id.
     */
    public static final TagNameConstant ROW_ELEMENT = new TagNameConstant("NODE");
    /**
     * Declared below as a text-only leaf.
     */
    public static final TagNameConstant VALUE_ELEMENT = new TagNameConstant("VALUE");
    public static final TagNameConstant CHANGESET_ELEMENT = new TagNameConstant("CHANGES");

    // Note that "isnull" is only declared on VALUE_ELEMENTs.
    public static final AttributeConstant ID_ATTR = new AttributeConstant("id");
    /**
     * Declared only on rows.
     */
    public static final AttributeConstant CLONEID_ATTR = new AttributeConstant("cloneid");
    /**
     * Declared only on tables.
     */
    public static final AttributeConstant RECURSE_ATTR = new AttributeConstant("recurse");
    /**
     * Declared on both values and rows.
     */
    public static final AttributeConstant DELAYED_ATTR = new AttributeConstant("delayed");
    public static final AttributeConstant READONLY_ATTR = new AttributeConstant("readonly");
    public static final AttributeConstant EXPRESSION_ATTR = new AttributeConstant("expression");
    /**
     * Declared only on rows; the row class writes it only when the row is not selectable.
     */
    public static final AttributeConstant SELECTABLE_ATTR = new AttributeConstant("selectable");
    public static final AttributeConstant ISNULL_ATTR = new AttributeConstant("isnull");
    /**
     * Declared only on rows.
     */
    public static final AttributeConstant SIBLING_ATTR = new AttributeConstant("sibling");

    // Change tracking attributes and row actions
    public static final AttributeConstant CHANGED = new AttributeConstant("changed");
    /**
     * Declared only on rows; its value is the text of an ActionConstant.
     */
    public static final AttributeConstant ACTION = new AttributeConstant("action");
    /**
     * Only ADD and DELETE are ever stored by the row's setAction; it removes the attribute for the
     * others, and getAction reads an absent attribute as NONE.
     */
    public static final ActionConstant ADD = new ActionConstant("added");
    public static final ActionConstant DELETE = new ActionConstant("deleted");
    public static final ActionConstant CHANGEREASON = new ActionConstant("changereason");
    public static final ActionConstant NONE = new ActionConstant("none");

    /**
     * These are used as attribute names on value elements, all CDATA and #IMPLIED, so the DTD
     * checks neither their presence nor their content: any string passes.
     */
    public static final RestrictionConstant MINIMUM = new RestrictionConstant("minimum");
    public static final RestrictionConstant MAXIMUM = new RestrictionConstant("maximum");
    public static final RestrictionConstant RES_NUMERATOR = new RestrictionConstant("res_numerator");
    public static final RestrictionConstant RES_DENOMINATOR = new RestrictionConstant("res_denominator");
    public static final RestrictionConstant RES_TOLERANCE = new RestrictionConstant("res_tolerance");
    public static final RestrictionConstant PRECISION = new RestrictionConstant("precision");
    public static final RestrictionConstant MAXLENGTH = new RestrictionConstant("max_length");
    public static final RestrictionConstant CHARSET = new RestrictionConstant("charset");
    public static final RestrictionConstant ALLOWNULL = new RestrictionConstant("allow_null");

    /**
     * DTD describing the dataset document structure, named after the table element.
     */
    public static DOMDocumentType HDS_DTD = new DOMDocumentType();

    static {
        // The static block runs once during class initialisation, before any code can read
        // HDS_DTD; the list order is the order the declarations appear in the internal subset.
        ArrayList dtdDeclList;

        dtdDeclList = new ArrayList();

        // The string concatenation calls each constant's toString, so the content model follows
        // the constants' text. The alternation requires exactly one clone list and one data list
        // in either order, so a table missing either one fails validation.
        dtdDeclList.add(new ElementDecl(
                HierarchicalDatasetDescriptor.TABLE_ELEMENT.toString(),
                "((" + HierarchicalDatasetDescriptor.CLONE_ELEMENT + ", " + HierarchicalDatasetDescriptor.DATA_ELEMENT + ")" +
                "|(" + HierarchicalDatasetDescriptor.DATA_ELEMENT + ", " + HierarchicalDatasetDescriptor.CLONE_ELEMENT + "))"));
        // The star allows zero rows, so an empty clone list is valid.
        dtdDeclList.add(new ElementDecl(
                HierarchicalDatasetDescriptor.CLONE_ELEMENT.toString(),
                "(" + HierarchicalDatasetDescriptor.ROW_ELEMENT + "*)"));
        dtdDeclList.add(new ElementDecl(
                HierarchicalDatasetDescriptor.DATA_ELEMENT.toString(),
                "(" + HierarchicalDatasetDescriptor.ROW_ELEMENT + "*)"));
        // The starred choice allows values and tables interleaved in any order and number, and
        // since a table again holds rows, nesting depth has no limit.
        dtdDeclList.add(new ElementDecl(
                HierarchicalDatasetDescriptor.ROW_ELEMENT.toString(),
                "((" + HierarchicalDatasetDescriptor.VALUE_ELEMENT + "|" + HierarchicalDatasetDescriptor.TABLE_ELEMENT + ")*)"));
        // Values carry text only, no child elements.
        dtdDeclList.add(new ElementDecl(
                HierarchicalDatasetDescriptor.VALUE_ELEMENT.toString(),
                "(#PCDATA)"));

        // Every value must carry an id; the empty default string is there because a #REQUIRED
        // attribute takes no default.
        dtdDeclList.add(new AttributeDecl(
                HierarchicalDatasetDescriptor.VALUE_ELEMENT.toString(),
                HierarchicalDatasetDescriptor.ID_ATTR.toString(),
                "CDATA",
                "#REQUIRED",
                ""));

        // From here on the value attributes are optional CDATA, so a value may carry any subset of
        // them.
        dtdDeclList.add(new AttributeDecl(
                HierarchicalDatasetDescriptor.VALUE_ELEMENT.toString(),
                HierarchicalDatasetDescriptor.MINIMUM.toString(),
                "CDATA",
                "#IMPLIED",
                ""));
        dtdDeclList.add(new AttributeDecl(
                HierarchicalDatasetDescriptor.VALUE_ELEMENT.toString(),
                HierarchicalDatasetDescriptor.MAXIMUM.toString(),
                "CDATA",
                "#IMPLIED",
                ""));
        dtdDeclList.add(new AttributeDecl(
                HierarchicalDatasetDescriptor.VALUE_ELEMENT.toString(),
                HierarchicalDatasetDescriptor.RES_NUMERATOR.toString(),
                "CDATA",
                "#IMPLIED",
                ""));
        dtdDeclList.add(new AttributeDecl(
                HierarchicalDatasetDescriptor.VALUE_ELEMENT.toString(),
                HierarchicalDatasetDescriptor.RES_TOLERANCE.toString(),
                "CDATA",
                "#IMPLIED",
                ""));
        dtdDeclList.add(new AttributeDecl(
                HierarchicalDatasetDescriptor.VALUE_ELEMENT.toString(),
                HierarchicalDatasetDescriptor.PRECISION.toString(),
                "CDATA",
                "#IMPLIED",
                ""));
        dtdDeclList.add(new AttributeDecl(
                HierarchicalDatasetDescriptor.VALUE_ELEMENT.toString(),
                HierarchicalDatasetDescriptor.MAXLENGTH.toString(),
                "CDATA",
                "#IMPLIED",
                ""));
        dtdDeclList.add(new AttributeDecl(
                HierarchicalDatasetDescriptor.VALUE_ELEMENT.toString(),
                HierarchicalDatasetDescriptor.CHARSET.toString(),
                "CDATA",
                "#IMPLIED",
                ""));
        dtdDeclList.add(new AttributeDecl(
                HierarchicalDatasetDescriptor.VALUE_ELEMENT.toString(),
                HierarchicalDatasetDescriptor.ALLOWNULL.toString(),
                "CDATA",
                "#IMPLIED",
                ""));
        dtdDeclList.add(new AttributeDecl(
                HierarchicalDatasetDescriptor.VALUE_ELEMENT.toString(),
                HierarchicalDatasetDescriptor.READONLY_ATTR.toString(),
                "CDATA",
                "#IMPLIED",
                ""));
        dtdDeclList.add(new AttributeDecl(
                HierarchicalDatasetDescriptor.VALUE_ELEMENT.toString(),
                HierarchicalDatasetDescriptor.DELAYED_ATTR.toString(),
                "CDATA",
                "#IMPLIED",
                ""));
        dtdDeclList.add(new AttributeDecl(
                HierarchicalDatasetDescriptor.VALUE_ELEMENT.toString(),
                HierarchicalDatasetDescriptor.EXPRESSION_ATTR.toString(),
                "CDATA",
                "#IMPLIED",
                ""));
        dtdDeclList.add(new AttributeDecl(
                HierarchicalDatasetDescriptor.VALUE_ELEMENT.toString(),
                HierarchicalDatasetDescriptor.CHANGED.toString(),
                "CDATA",
                "#IMPLIED",
                ""));
        dtdDeclList.add(new AttributeDecl(
                HierarchicalDatasetDescriptor.VALUE_ELEMENT.toString(),
                HierarchicalDatasetDescriptor.ISNULL_ATTR.toString(),
                "CDATA",
                "#IMPLIED",
                ""));

        // Type ID means that, under validation, row ids must be unique across the whole document
        // and be XML names, so an id starting with a digit is invalid. #IMPLIED lets a row omit
        // it. Value and table ids are CDATA, so they are not checked for clashes with row ids.
        dtdDeclList.add(new AttributeDecl(
                HierarchicalDatasetDescriptor.ROW_ELEMENT.toString(),
                HierarchicalDatasetDescriptor.ID_ATTR.toString(),
                "ID",
                "#IMPLIED",
                ""));
        dtdDeclList.add(new AttributeDecl(
                HierarchicalDatasetDescriptor.ROW_ELEMENT.toString(),
                HierarchicalDatasetDescriptor.CLONEID_ATTR.toString(),
                "CDATA",
                "#IMPLIED",
                ""));
        dtdDeclList.add(new AttributeDecl(
                HierarchicalDatasetDescriptor.ROW_ELEMENT.toString(),
                HierarchicalDatasetDescriptor.DELAYED_ATTR.toString(),
                "CDATA",
                "#IMPLIED",
                ""));
        dtdDeclList.add(new AttributeDecl(
                HierarchicalDatasetDescriptor.ROW_ELEMENT.toString(),
                HierarchicalDatasetDescriptor.READONLY_ATTR.toString(),
                "CDATA",
                "#IMPLIED",
                ""));

        dtdDeclList.add(new AttributeDecl(
                HierarchicalDatasetDescriptor.ROW_ELEMENT.toString(),
                HierarchicalDatasetDescriptor.ACTION.toString(),
                "CDATA",
                "#IMPLIED",
                ""));
        dtdDeclList.add(new AttributeDecl(
                HierarchicalDatasetDescriptor.ROW_ELEMENT.toString(),
                HierarchicalDatasetDescriptor.CHANGED.toString(),
                "CDATA",
                "#IMPLIED",
                ""));
        dtdDeclList.add(new AttributeDecl(
                HierarchicalDatasetDescriptor.ROW_ELEMENT.toString(),
                HierarchicalDatasetDescriptor.SELECTABLE_ATTR.toString(),
                "CDATA",
                "#IMPLIED",
                ""));
        dtdDeclList.add(new AttributeDecl(
                HierarchicalDatasetDescriptor.ROW_ELEMENT.toString(),
                HierarchicalDatasetDescriptor.SIBLING_ATTR.toString(),
                "CDATA",
                "#IMPLIED",
                ""));

        // Every table must carry an id, which the row class's findNestedTable looks up.
        dtdDeclList.add(new AttributeDecl(
                HierarchicalDatasetDescriptor.TABLE_ELEMENT.toString(),
                HierarchicalDatasetDescriptor.ID_ATTR.toString(),
                "CDATA",
                "#REQUIRED",
                ""));
        // Declared only on tables.
        dtdDeclList.add(new AttributeDecl(
                HierarchicalDatasetDescriptor.TABLE_ELEMENT.toString(),
                HierarchicalDatasetDescriptor.RECURSE_ATTR.toString(),
                "CDATA",
                "#IMPLIED",
                ""));

        // HDS_DTD is public, static and not final, so code that reassigns it replaces the DTD for
        // every user.
        HDS_DTD.setInternalDeclarations(dtdDeclList);
        // A DTD's name must match the document's root element, so documents using this doctype
        // have the table element as their root.
        HDS_DTD.setName(HierarchicalDatasetDescriptor.TABLE_ELEMENT.toString());
    }

}
