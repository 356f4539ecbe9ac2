/*
 * Captures a schedule category node as a portable snapshot and rebuilds it in another session.
 * copy reads the category, its allowed values and its priority levels from the node tree.
 * toXmlElement and fromXmlElement carry the same fields through XML. paste recreates the category
 * from a template under the session's schedule categories node. The nested AllowedValue and
 * PriorityLevel classes follow the same copy, paste and XML pattern for their own child nodes. The
 * default value is held as a reference to one of the AllowedValue objects rather than by name, so
 * it is resolved while that list is built.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;
import com.callazo.green.common.Constant;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.NumericConstant;
import com.callazo.green.core.data.CoreBitStringNode;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.sched.ScheduleCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ProxyScheduleCategory extends ProxyObject
{
    @Override
    public int getTreeType()
    {
        return 8;
    }

    private String referenceName;

    protected DisplayNames dispNames;
    private String valueType;
    private AllowedValue defaultValue;
    /**
     * AllowedValue entries in the node's sort order; defaultValue points at one of these objects
     * or stays null.
     */
    private List allowedValues;
    /**
     * PriorityLevel entries in sort order; on paste their creation order under the levels node
     * decides each level's priority.
     */
    private List levels;
    private boolean promoteInstances;
    private boolean showSingleInstances;

    @Override
    protected void copy(CopyContextImpl context, CoreNode targetNode) throws CopyException
    {
        this.referenceName = targetNode.getReferenceName();
        try
        {
            dispNames = DisplayNames.copy(context, targetNode);
            // The value type is stored on the node as a short node-type code and kept here as its
            // string name, so it can be written to XML and turned back with NodeType.toNodeType on
            // paste.
            final int valueTypeInt = targetNode.getChild("valuetype").getIntAttribute(CoreNode.VALUE);
            valueType = NodeType.toString((short)valueTypeInt);

            // The default value node is the TARGET of the defaultvalue child. It is matched by
            // object identity (==) against each allowed value node below, so defaultValue is set
            // only when the very same node object appears in that list.
            final CoreNode defValueNode = targetNode.getChild("defaultvalue").getCoreNodeAttribute(CoreNode.TARGET);
            final List allowedValuesList = targetNode.getChild("allowedvalues").getSortedChildren();
            allowedValues = new ArrayList(allowedValuesList.size());
            for (Object aAllowedValuesList : allowedValuesList)
            {
                final CoreNode node = (CoreNode)aAllowedValuesList;
                final AllowedValue av = new AllowedValue();
                av.copy(context, node);
                allowedValues.add(av);
                if (defValueNode == node)
                    defaultValue = av;
            }
            final List levelsList = targetNode.getChild("levels").getSortedChildren();
            levels = new ArrayList(levelsList.size());
            for (Object aLevelsList : levelsList)
            {
                final CoreNode node = (CoreNode)aLevelsList;
                final PriorityLevel pl = new PriorityLevel();
                pl.copy(context, node);
                levels.add(pl);
            }
            promoteInstances = targetNode.getChild("promote_instances").getBooleanAttribute(CoreNode.VALUE);
            showSingleInstances = targetNode.getChild("show_single_instances").getBooleanAttribute(CoreNode.VALUE);
        }
        catch (CoreNotFoundException e)
        {
            // A CoreNotFoundException from any lookup above ends the copy, rewrapped with the
            // category's reference name so the failing category can be identified.
            throw new CopyException("Error copying schedule category \"" + referenceName + "\".  Reason: " +
                                    e.getMessage(), e);
        }
    }

    @Override
    protected void paste(PasteContextImpl context, CoreNode parentNode) throws PasteException
    {
        // The given parent is replaced, so categories are always pasted under the session's
        // #schedulecategories node, wherever the paste was aimed.
        parentNode = parentNode.getSession().getExpectedNode("#schedulecategories");

        // -1 means no existing category is being replaced. Otherwise it holds the old node's sort,
        // so the rebuilt node takes the same place; for example, replacing a category at sort 3
        // gives the clone sort 3.
        int oldSort = -1;
        if (parentNode.hasChild(referenceName))
        {
            // With the add-if-new rule, an existing category of the same name is kept untouched
            // and nothing is pasted. Without it, the old node is deleted and rebuilt from scratch.
            if (context.getRules().hasRule(PasteRules.SCHEDCAT_ADDIFNEW))
                return;
            try
            {
                final CoreNode old = parentNode.getChild(referenceName);
                oldSort = old.getSort();
                old.delete();
            }
            catch (CoreDatabaseException e)
            {
                throw new PasteException(e.getMessage(), e);
            }
        }

        // The new category starts as a clone of the newcat template, which supplies the valuetype,
        // flag, allowedvalues, defaultvalue and levels children filled in below.
        final CoreNode master = parentNode.getSession().getExpectedNode("/defs/core/scheduleCategories/newcat");
        final CoreNode targetNode = master.clone(parentNode, referenceName);
        if (oldSort != -1)
            targetNode.setSort(oldSort);

        try
        {
            targetNode.setAttribute(CoreNode.KEY, referenceName);
            dispNames.paste(context, targetNode);
            // The short code is also passed to each allowed value's paste, which uses it to choose
            // the template for the value node.
            final short valueTypeInt = NodeType.toNodeType(valueType);
            targetNode.getChild("valuetype").setIntAttribute(CoreNode.VALUE, valueTypeInt);
            targetNode.getChild("promote_instances").setValueString(String.valueOf(promoteInstances));
            targetNode.getChild("show_single_instances").setValueString(String.valueOf(showSingleInstances));

            final CoreNode allowedValuesParent = targetNode.getChild("allowedvalues");
            for (Object allowedValue1 : allowedValues)
            {
                final AllowedValue av = (AllowedValue)allowedValue1;
                final CoreNode avNode = av.paste(context, allowedValuesParent, valueTypeInt);
                // The default is pointed at the freshly pasted allowed value node through a path
                // relative to the category, built from that node's reference name.
                if (defaultValue == av)
                    targetNode.getChild("defaultvalue").setAttribute(CoreNode.TARGET,
                                             "~parent/allowedValues/" + avNode.getReferenceName());
            }

            // The category wrapper is built only after the value type and allowed values are in
            // place, and before the levels are pasted, because each level applies its default
            // schedule transitions through it.
            final ScheduleCategory cat = new ScheduleCategory(targetNode);

            final CoreNode levelsParent = targetNode.getChild("levels");
            for (Object level : levels)
            {
                final PriorityLevel pl = (PriorityLevel)level;
                pl.paste(cat, context, levelsParent);
            }
        }
        catch (CJException e)
        {
            // Any CJException while filling in the clone becomes a PasteException; the cloned node
            // is not removed here.
            throw new PasteException("Error creating schedule category: " + e.getMessage(), e);
        }
    }

    /**
     * Element names this proxy is written under; getXmlElementName returns the first.
     */
    final static String[] xmlElementNames = {"SCHEDULE-CATEGORY"};
    protected String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    protected void toXmlElement(final Element baseElem)
    {
        super.toXmlElement(baseElem);
        baseElem.setAttribute("reference-name", referenceName);

        dispNames.toXmlElement(baseElem);
        JDomHelper.addChildWithText(baseElem, "VALUE-TYPE", valueType);
        // MERGE-WEEKLY is always written as true and is not read back by fromXmlElement.
        JDomHelper.addChildWithText(baseElem, "MERGE-WEEKLY", "true");
        JDomHelper.addChildWithText(baseElem, "PROMOTE-INSTANCES", String.valueOf(promoteInstances));
        JDomHelper.addChildWithText(baseElem, "SHOW-SINGLE-INSTANCES", String.valueOf(showSingleInstances));
        for (Object allowedValue1 : allowedValues)
        {
            final AllowedValue allowedValue = (AllowedValue)allowedValue1;
            final Element valueElem = new Element(AllowedValue.xmlElementName);
            allowedValue.toXmlElement(valueElem);
            baseElem.addContent(valueElem);
            // At most one allowed value is marked is-default, since defaultValue refers to a
            // single object.
            if (allowedValue == defaultValue)
                valueElem.setAttribute("is-default", "true");
        }
        for (Object level1 : levels)
        {
            final PriorityLevel priorityLevel = (PriorityLevel)level1;
            final Element levelElem = new Element(PriorityLevel.xmlElementName);
            priorityLevel.toXmlElement(levelElem);
            baseElem.addContent(levelElem);
        }
    }

    protected void fromXmlElement(final Element baseElem) throws XMLInputException
    {
        super.fromXmlElement(baseElem);
        referenceName = baseElem.getAttributeValue("reference-name");

        dispNames = DisplayNames.fromXmlElement(baseElem);
        valueType = baseElem.getChildTextTrim("VALUE-TYPE");
        // A missing flag element gives null text, which Boolean.valueOf turns into false.
        promoteInstances = Boolean.valueOf(baseElem.getChildTextTrim("PROMOTE-INSTANCES")).booleanValue();
        showSingleInstances = Boolean.valueOf(baseElem.getChildTextTrim("SHOW-SINGLE-INSTANCES")).booleanValue();

        final List allowedValueElems = baseElem.getChildren(AllowedValue.xmlElementName);
        allowedValues = new ArrayList(allowedValueElems.size());
        for (Object allowedValueElem : allowedValueElems)
        {
            final Element valueElem = (Element)allowedValueElem;
            final AllowedValue value = new AllowedValue();
            value.fromXmlElement(valueElem);
            allowedValues.add(value);
            // If several values carry is-default, the last one wins; if none do, defaultValue is
            // left as it was.
            if ("true".equals(valueElem.getAttributeValue("is-default")))
                defaultValue = value;
        }

        final List levelElems = baseElem.getChildren(PriorityLevel.xmlElementName);
        levels = new ArrayList(levelElems.size());
        for (Object levelElem : levelElems)
        {
            final Element levelElem1 = (Element)levelElem;
            final PriorityLevel level = new PriorityLevel();
            level.fromXmlElement(levelElem1);
            levels.add(level);
        }

    }

    /**
     * One allowed value of a category: its reference name, its value string, its display names and
     * a URL pattern.
     */
    private static class AllowedValue
    {
        final static String xmlElementName = "ALLOWED-SCHEDULE-VALUE";

        private String referenceName;
        private String value;
        protected DisplayNames dispNames;
        private String url;

        protected void copy(CopyContextImpl context, CoreNode target) throws CopyException
        {
            referenceName = target.getReferenceName();
            value = target.getValueString();
            dispNames = DisplayNames.copy(context, target);
            url = target.getAttribute(CoreNode.URL);
        }

        /**
         * The template for the new value node is reached through the parent's DEFINITION attribute
         * and chosen by the value type code, so that code must match a child of the definition.
         * The value string becomes both VALUE and KEY of the new node.
         */
        protected CoreNode paste(PasteContextImpl context, final CoreNode parent, final short valueType) throws CJException
        {
            final CoreNode cloneSourceLocation = parent.getCoreNodeAttribute(CoreNode.DEFINITION);
            final CoreNode master = cloneSourceLocation.getChildByType(valueType);
            final CoreNode avNode = master.clone(parent, referenceName);
            avNode.setAttribute(CoreNode.VALUE, value);
            avNode.setAttribute(CoreNode.KEY, value);
            dispNames.paste(context, avNode);
            avNode.setAttribute(CoreNode.URL, url);
            return avNode;
        }

        protected void toXmlElement(Element baseElem)
        {
            baseElem.setAttribute("reference-name", referenceName);
            JDomHelper.addChildWithText(baseElem, "VALUE", value);
            dispNames.toXmlElement(baseElem);
            // The URL attribute travels in XML as the PATTERN element and is read back from it.
            JDomHelper.addChildWithText(baseElem, "PATTERN", url);
        }

        protected void fromXmlElement(final Element baseElem) throws XMLInputException
        {
            referenceName = baseElem.getAttributeValue("reference-name");
            value = baseElem.getChildTextTrim("VALUE");
            dispNames = DisplayNames.fromXmlElement(baseElem);
            url = baseElem.getChildTextTrim("PATTERN");
        }
    }

    /**
     * One priority level of a category: its allowed schedule types by name, its color and the
     * transitions of its default schedule.
     */
    private static class PriorityLevel
    {
        final static String xmlElementName = "SCHEDULE-PRIORITY";

        private String referenceName;
        protected DisplayNames dispNames;
        /**
         * Starts empty and is only appended to, by copy or by fromXmlElement.
         */
        private List allowedTypes = new ArrayList();
        private String color;
        private List transitions;

        protected void copy(CopyContextImpl context, CoreNode target) throws CopyException, CoreNotFoundException
        {
            referenceName = target.getReferenceName();
            dispNames = DisplayNames.copy(context, target);
            final CoreBitStringNode bits = (CoreBitStringNode)target.getChild("bits");
            // Bit i of the bits node stands for CoreScheduleNode.ALL_TYPES[i], and each set bit is
            // stored as that type's name. For example, with bits 0 and 2 set, the list receives
            // the names of ALL_TYPES[0] and ALL_TYPES[2].
            for (int i = 0; i < CoreScheduleNode.ALL_TYPES.length; i++)
            {
                final NumericConstant type = CoreScheduleNode.ALL_TYPES[i];
                if (bits.getBit(i))
                    allowedTypes.add(type.toString());
            }
            color = target.getChild("color").getValueString();
            // Transitions of the level's default schedule, read in sort order.
            transitions = ProxyScheduleNode.copyTransitions(target.getChild("defaultschedule").getSortedChildren());
        }

        protected void paste(final ScheduleCategory cat, PasteContextImpl context, final CoreNode parent) throws CJException
        {
            final CoreNode levelNode = parent.createNewChild(referenceName);
            // The priority is set to the new node's sort position under levels, so priority
            // follows the order in which the levels are created.
            levelNode.setIntAttribute(CoreNode.PRIORITY, levelNode.getSort());
            dispNames.paste(context, levelNode);
            // paste allowed types into bit string node...
            final CoreBitStringNode bits = (CoreBitStringNode)levelNode.getChild("bits");
            final List allTypesList = Arrays.asList(CoreScheduleNode.ALL_TYPES);
            for (Object anAllowedTypes : allowedTypes)
            {
                final String typeStr = (String)anAllowedTypes;
                final NumericConstant type = Constant.findConstant(CoreScheduleNode.ALL_TYPES, typeStr);
                // Each name is mapped back to its constant and then to that constant's index in
                // ALL_TYPES, the reverse of the bit layout read in copy, so both sides rely on the
                // same ALL_TYPES order.
                bits.setBit(allTypesList.indexOf(type), true);
            }

            levelNode.getChild("color").setValueString(color);
            ProxyScheduleNode.applyTransitions(cat, levelNode.getChild("defaultschedule"), transitions);
        }

        protected void toXmlElement(Element baseElem)
        {
            // The reference-name attribute is written only when a name is known.
            if (referenceName != null)
                baseElem.setAttribute("reference-name", referenceName);
            dispNames.toXmlElement(baseElem);
            for (Object allowedType : allowedTypes)
            {
                final String type = (String)allowedType;
                JDomHelper.addChildWithText(baseElem, "ALLOW-SCHEDULE-TYPE", type);
            }
            JDomHelper.addChildWithText(baseElem, "COLOR", color);

            final Element defSchedElem = JDomHelper.addChild(baseElem, "DEFAULT-SCHEDULE");
            ProxyScheduleNode.toXmlTransitions(defSchedElem, transitions);
        }

        protected void fromXmlElement(final Element baseElem) throws XMLInputException
        {
            referenceName = baseElem.getAttributeValue("reference-name");
            dispNames = DisplayNames.fromXmlElement(baseElem);
            final List allowedTypeElems = baseElem.getChildren("ALLOW-SCHEDULE-TYPE");
            for (Object allowedTypeElem : allowedTypeElems)
            {
                final Element typeElem = (Element)allowedTypeElem;
                allowedTypes.add(typeElem.getTextTrim());
            }
            color = baseElem.getChildTextTrim("COLOR");
            final Element defSchedElem = baseElem.getChild("DEFAULT-SCHEDULE");
            // Transitions are read from the DEFAULT-SCHEDULE element, which toXmlElement always
            // writes.
            transitions = ProxyScheduleNode.fromXmlTransitions(defSchedElem);
        }
    }

}
