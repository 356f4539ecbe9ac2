package com.callazo.green.core.integritycheck;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A panel of check boxes, one per choice (shown by its toString), used to let the user pick items
 * of a list while an integrity problem is fixed.
 */
@SuppressWarnings("serial")
public class SelectionPanel extends JPanel
{
    private final List choices;
    private final List<JCheckBox> boxes = new ArrayList<JCheckBox>();

    public SelectionPanel(List choices)
    {
        super(new BorderLayout());
        // Copied so that the i-th box always matches the i-th choice, even if the caller's list
        // changes.
        this.choices = new ArrayList(choices);
        JPanel list = new JPanel();
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        for (Object choice : this.choices)
        {
            // String.valueOf shows a null choice as "null" instead of failing.
            JCheckBox box = new JCheckBox(String.valueOf(choice));
            boxes.add(box);
            list.add(box);
        }
        add(new JScrollPane(list), BorderLayout.CENTER);
    }

    /**
     * @return the choices whose boxes are checked, in list order
     */
    public List getCheckedItems()
    {
        List result = new ArrayList();
        for (int i = 0; i < boxes.size(); i++)
        {
            // Boxes and choices share one index order.
            if (boxes.get(i).isSelected())
                result.add(choices.get(i));
        }
        return result;
    }
}
