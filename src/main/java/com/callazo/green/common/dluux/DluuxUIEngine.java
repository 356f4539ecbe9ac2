package com.callazo.green.common.dluux;

import com.callazo.green.common.dluux.element.DluuxContainer;
import com.callazo.green.common.dluux.element.DluuxElement;
import com.callazo.green.common.dluux.element.DluuxElementFactory;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Builds the Swing controls of a Dluux document: one Dluux element per known XML element, each
 * container's children added to it, in document order. Elements with an id can be found by it.
 */
public class DluuxUIEngine
{
    /**
     * Static, so every engine in the process shares it; the last setParentWindow wins.
     */
    private static Component parentWindow;

    private final DluuxInteraction interaction;
    private final List<DluuxElement> elements = new ArrayList<DluuxElement>();
    /**
     * Keeps build order. A later element with the same id replaces the earlier one here, while
     * both stay in elements.
     */
    private final Map<String, DluuxElement> elementsById = new LinkedHashMap<String, DluuxElement>();

    public DluuxUIEngine(DluuxInteraction interaction)
    {
        this.interaction = interaction;
    }

    /**
     * @return the window that message dialogs of the controls are shown over, may be null
     */
    public static Component getParentWindow()
    {
        return parentWindow;
    }

    public static void setParentWindow(Component window)
    {
        parentWindow = window;
    }

    /**
     * @return the id by which the element is tracked (its id attribute), or null if it has none
     */
    public static String trackIt(Element element)
    {
        String id = element.getAttributeValue("id");
        // An empty id attribute counts as no id.
        return id != null && id.length() > 0 ? id : null;
    }

    /**
     * Builds the controls of the element and of everything inside it, then finishes their
     * initialization.
     *
     * @return the element's Dluux element, or null if the element is not a Dluux control
     */
    public DluuxElement build(Element root)
    {
        DluuxElement result = buildElement(root);
        // finishInit runs only once the whole tree is built, so a control may depend on the
        // others. It runs over every element this engine holds, including ones from earlier build
        // calls.
        for (DluuxElement element : elements)
        {
            element.finishInit();
        }
        return result;
    }

    private DluuxElement buildElement(Element element)
    {
        DluuxElement dluuxElement = DluuxElementFactory.getDluuxElement(element, interaction);
        if (dluuxElement == null)
        {
            // An unknown element is skipped together with everything inside it; its children are
            // never built.
            return null;
        }
        elements.add(dluuxElement);
        String id = dluuxElement.getId();
        if (id != null)
        {
            elementsById.put(id, dluuxElement);
        }
        if (dluuxElement instanceof DluuxContainer)
        {
            // Loops over a copy, so changes to the JDOM children during building do not disturb
            // the loop.
            for (Object child : new ArrayList<Object>(element.getChildren()))
            {
                DluuxElement childElement = buildElement((Element) child);
                // A child without a component is still tracked and initialized, but not added to
                // its container.
                if (childElement != null && childElement.getComponent() != null)
                {
                    ((DluuxContainer) dluuxElement).addChild(childElement);
                }
            }
        }
        return dluuxElement;
    }

    /**
     * @return the control with the id, or null
     */
    public DluuxElement getElement(String id)
    {
        return elementsById.get(id);
    }

    public List<DluuxElement> getElements()
    {
        // A read-only view that still reflects later builds.
        return Collections.unmodifiableList(elements);
    }

    /**
     * Stores every control's current value in the properties.
     */
    public void extractProperties()
    {
        for (DluuxElement element : elements)
        {
            element.extractProperty();
        }
    }

    /**
     * @return whether every control holds a valid value
     */
    public boolean isValid()
    {
        for (DluuxElement element : elements)
        {
            if (!element.isValid())
            {
                return false;
            }
        }
        return true;
    }
}
