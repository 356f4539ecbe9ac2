/*
 * Shows a scrolling list of file paths whose value is one string with ';' between the paths. The
 * value is loaded at finishInit from the element and then from the properties element, and written
 * back by extractProperty.
 */
package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;

import java.awt.Component;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import org.jdom.Element;

/**
 * Dluux file-list element: a list of file paths. Its value is the paths joined by ';'.
 */
public class DluuxFileList extends DluuxElement
{
    private static final String SEPARATOR = ";";

    private final DefaultListModel listModel = new DefaultListModel();
    private final JList list = new JList(listModel);
    private final JScrollPane scrollPane = new JScrollPane(list);

    public DluuxFileList(Element element, DluuxInteraction interaction)
    {
        super(element, interaction);
        init();
    }

    public void finishInit()
    {
        setValue(element);
        setValue(getPropertiesElement());
    }

    protected void setValue(Element valueElement)
    {
        if (valueElement != null)
        {
            String value = getValue2(valueElement);
            if (value != null)
            {
                loadValue(value);
            }
        }
    }

    public void loadValue(String value)
    {
        // The list is cleared first, so a load replaces its entries, and a null value leaves it
        // empty.
        listModel.clear();
        if (value == null)
        {
            return;
        }
        // Pieces are trimmed and empty ones dropped; e.g. " a.txt ;;b.txt" gives "a.txt" and
        // "b.txt", which getValue joins back as "a.txt;b.txt".
        for (String path : value.split(SEPARATOR))
        {
            if (path.trim().length() > 0)
            {
                listModel.addElement(path.trim());
            }
        }
    }

    public void extractProperty()
    {
        setPropertiesValue(getValue());
    }

    protected String getValue()
    {
        StringBuilder value = new StringBuilder();
        for (int index = 0; index < listModel.size(); index++)
        {
            // The separator goes only between entries, so an empty list gives "" and one entry
            // gives just its path.
            if (index > 0)
            {
                value.append(SEPARATOR);
            }
            value.append(listModel.get(index));
        }
        return value.toString();
    }

    public Component getComponent()
    {
        return scrollPane;
    }
}
