package com.callazo.green.toolscommon.properties.swing.fields.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The panel of one editor field: a header label above the editing component and, below it, the
 * error message of the field's value when there is one.
 */
public class BasicEditableFieldPanel extends JPanel
{
    private final JLabel headerLabel;
    private final JLabel errorLabel;
    private final JComponent editingComponent;

    public BasicEditableFieldPanel(String header, JComponent editingComponent)
    {
        this(header, null, editingComponent);
    }

    /**
     * @param mnemonic key that moves the focus to the editing component, or null
     */
    public BasicEditableFieldPanel(String header, Character mnemonic, JComponent editingComponent)
    {
        // 2 px between header, editing component and error line.
        super(new BorderLayout(0, 2));
        this.editingComponent = editingComponent;
        headerLabel = new JLabel(header);
        if (mnemonic != null)
        {
            headerLabel.setDisplayedMnemonic(mnemonic);
            // Linking the label lets its mnemonic move the focus to the editing component.
            headerLabel.setLabelFor(editingComponent);
        }
        errorLabel = new JLabel();
        errorLabel.setForeground(Color.red);
        // Hidden until a non-empty message is set, so it takes no space.
        errorLabel.setVisible(false);
        errorLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));

        // A null or empty header leaves the label out of the panel; setHeader later changes its
        // text but never adds it.
        if (header != null && header.length() > 0)
            add(headerLabel, BorderLayout.NORTH);
        add(editingComponent, BorderLayout.CENTER);
        add(errorLabel, BorderLayout.SOUTH);
    }

    public JComponent getEditingComponent()
    {
        return editingComponent;
    }

    public void setHeader(String header)
    {
        headerLabel.setText(header);
    }

    public void setErrorMessage(String errorMessage)
    {
        errorLabel.setText(errorMessage);
        errorLabel.setToolTipText(errorMessage);
        // A null or empty message hides the line.
        errorLabel.setVisible(errorMessage != null && errorMessage.length() > 0);
        // Showing or hiding the line changes the panel's height, so the layout is redone.
        revalidate();
    }

    public void removeErrorMessage()
    {
        setErrorMessage(null);
    }

    public void setFont(Font font)
    {
        super.setFont(font);
        // also reached from the JPanel constructor, before the labels exist
        if (headerLabel != null)
        {
            headerLabel.setFont(font);
            errorLabel.setFont(font);
        }
    }
}
