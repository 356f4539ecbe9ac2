package com.callazo.green.core.upgrade;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.upgrade.common.valuator.Text;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Builds the steps, tasks, processors, matchers, selectors and valuators of an upgrade document
 * from its XML elements.
 * <p>
 * An element names its class: either with a <code>class</code> attribute holding the full class
 * name, or by its element name, which is the simple class name (a hyphenated name such as
 * <code>walk-tree-step</code> is read as <code>WalkTreeStep</code>). A simple name is looked up
 * first in the package of the revision being upgraded
 * (<code>com.callazo.green.core.upgrade.&lt;code package&gt;.&lt;kind&gt;</code>, see
 * {@link #setCodePackage(String)}), then in <code>com.callazo.green.core.upgrade.common.&lt;kind&gt;</code>,
 * where kind is step, task, processor, matcher, selector or valuator. The class is made through a
 * public constructor taking the Element, or else a public no-argument constructor.
 */
public class ProcessorFactory
{
    private static final CJTrace trace = new CJTrace(ProcessorFactory.class);

    private static final String UPGRADE_PACKAGE = "com.callazo.green.core.upgrade.";
    private static final String COMMON_PACKAGE = "common";

    /**
     * Static and shared by every upgrade in the JVM. It is searched first, so a revision class
     * hides a common class of the same simple name.
     */
    private static String codePackage = COMMON_PACKAGE;

    private ProcessorFactory()
    {
    }

    /**
     * Sets the revision package ("sr10", "sr11", ...) searched before the common package.
     */
    public static synchronized void setCodePackage(String packageName)
    {
        // Null resets to "common", and findClass then searches the same package twice.
        codePackage = (packageName == null) ? COMMON_PACKAGE : packageName;
    }

    public static synchronized String getCodePackage()
    {
        return codePackage;
    }

    /**
     * Creates a step for each child of the element, except the children named in excludes.
     */
    public static StepList createStepList(Element parent, String[] excludes)
    {
        StepList result = new StepList();
        // Children are built in document order; the first failure throws, and no partial list is
        // returned.
        for (Element child : getChildren(parent, excludes))
            result.add(create(child, "step", Step.class));
        return result;
    }

    /**
     * Creates a task for each child of the element, except the children named in excludes.
     */
    public static TaskList createTaskList(Element parent, String[] excludes)
    {
        TaskList result = new TaskList();
        for (Element child : getChildren(parent, excludes))
            result.add(create(child, "task", Task.class));
        return result;
    }

    /**
     * Creates a processor for each child of the element; a null element gives an empty list.
     */
    public static ProcessorList createProcessorList(Element parent)
    {
        ProcessorList result = new ProcessorList();
        for (Element child : getChildren(parent, null))
            result.add(create(child, "processor", Processor.class));
        return result;
    }

    /**
     * Creates a matcher for each child of the element; a null element gives an empty list, which
     * matches every node.
     */
    public static MatcherList createMatcherList(Element parent)
    {
        MatcherList result = new MatcherList();
        for (Element child : getChildren(parent, null))
            result.add(create(child, "matcher", Matcher.class));
        return result;
    }

    /**
     * Creates a selector for each child of the element; a null element gives an empty list.
     */
    public static SelectorList createSelectorList(Element parent)
    {
        SelectorList result = new SelectorList();
        for (Element child : getChildren(parent, null))
            result.add(create(child, "selector", Selector.class));
        return result;
    }

    /**
     * Creates a valuator for each child of the element. An element without child elements gives
     * its own text as a fixed value.
     */
    public static ValuatorList createValuatorList(Element parent)
    {
        ValuatorList result = new ValuatorList();
        // A null parent gives an empty list, not a Text valuator.
        if (parent == null)
            return result;
        List<Element> children = getChildren(parent, null);
        // A leaf such as <value> 42 </value> gives one Text valuator. JDOM getText is not trimmed,
        // so the spaces are kept.
        if (children.isEmpty())
        {
            result.add(new Text(parent.getText()));
        }
        else
        {
            for (Element child : children)
                result.add(create(child, "valuator", Valuator.class));
        }
        return result;
    }

    /**
     * JDOM 1 getChildren returns a raw List, so the cast is unchecked.
     */
    @SuppressWarnings("unchecked")
    private static List<Element> getChildren(Element parent, String[] excludes)
    {
        List<Element> result = new java.util.ArrayList<Element>();
        if (parent == null)
            return result;
        // Excludes must equal the local element name exactly, without a namespace prefix.
        List<String> excluded = (excludes == null) ? java.util.Collections.<String>emptyList() : Arrays.asList(excludes);
        for (Iterator it = parent.getChildren().iterator(); it.hasNext();)
        {
            Element child = (Element) it.next();
            if (!excluded.contains(child.getName()))
                result.add(child);
        }
        return result;
    }

    private static <T> T create(Element elem, String kind, Class<T> type)
    {
        Class<?> cls = findClass(elem, kind);
        // Checked before construction, so a class of the wrong kind is never instantiated.
        if (!type.isAssignableFrom(cls))
            throw new UpgradeFailedException("Class " + cls.getName() + " named by <" + elem.getName() + "> is not a " + type.getSimpleName());

        Object obj;
        try
        {
            Constructor<?> ctor;
            try
            {
                // The Element constructor is preferred; the no-argument constructor is used only
                // when that one is missing.
                ctor = cls.getConstructor(Element.class);
                obj = ctor.newInstance(elem);
            }
            catch (NoSuchMethodException e)
            {
                // When neither constructor exists, this NoSuchMethodException goes to the outer
                // catch.
                ctor = cls.getConstructor();
                obj = ctor.newInstance();
            }
        }
        catch (InvocationTargetException e)
        {
            // A RuntimeException from the constructor passes through unchanged; other causes are
            // wrapped.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            throw new UpgradeFailedException("Cannot create " + cls.getName() + ": " + cause, cause);
        }
        catch (NoSuchMethodException | InstantiationException | IllegalAccessException e)
        {
            throw new UpgradeFailedException("Cannot create " + cls.getName() + " for <" + elem.getName() + ">: " + e, e);
        }

        // Timing is kept per object for documents that record element locations.
        if (elem.getDocument() instanceof LocationTrackingDocument)
            UpgradeUtility.registerObject(obj, elem);
        if (trace.detail)
            trace.info("Created " + kind + " " + cls.getName());
        // The cast cannot fail after the isAssignableFrom check.
        return type.cast(obj);
    }

    private static Class<?> findClass(Element elem, String kind)
    {
        // A class attribute wins: the name is used exactly, with no package search and no name
        // conversion.
        String className = elem.getAttributeValue("class");
        if (className != null)
        {
            try
            {
                return Class.forName(className);
            }
            catch (ClassNotFoundException e)
            {
                throw new UpgradeFailedException("Class " + className + " not found for <" + elem.getName() + ">", e);
            }
        }

        String simpleName = toClassName(elem.getName());
        // With code package "sr11", <walk-tree-step> as a step tries
        // com.callazo.green.core.upgrade.sr11.step.WalkTreeStep first, then
        // com.callazo.green.core.upgrade.common.step.WalkTreeStep.
        String[] packages = { getCodePackage(), COMMON_PACKAGE };
        for (String pkg : packages)
        {
            try
            {
                return Class.forName(UPGRADE_PACKAGE + pkg + "." + kind + "." + simpleName);
            }
            catch (ClassNotFoundException e)
            {
                // try the next package
            }
        }
        // Reached only when every package misses.
        throw new UpgradeFailedException("Unknown " + kind + " <" + elem.getName() + "> in upgrade data.");
    }

    /**
     * "walk-tree-step" becomes "WalkTreeStep"; a name without hyphens only gets its first letter
     * raised.
     */
    static String toClassName(String elemName)
    {
        StringBuilder buf = new StringBuilder(elemName.length());
        boolean upper = true;
        for (char c : elemName.toCharArray())
        {
            // Underscores split words like hyphens, and other letters keep their case.
            // "set_attr-value" gives "SetAttrValue". Leading or doubled separators are dropped,
            // and an empty name gives "".
            if (c == '-' || c == '_')
            {
                upper = true;
                continue;
            }
            buf.append(upper ? Character.toUpperCase(c) : c);
            upper = false;
        }
        return buf.toString();
    }
}
