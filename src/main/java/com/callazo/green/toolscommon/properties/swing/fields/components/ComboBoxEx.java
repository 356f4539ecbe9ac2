/*
 * Builds a combo-box look from a read-only JTextField and an arrow button in one panel, with a
 * JPopupMenu that holds whatever component setMenuComponent gives it. Clicking the arrow or
 * left-clicking the enabled field toggles the drop down, and the down arrow key opens it; all
 * three go through setDropDownVisible. The DropDownInteraction is told just before the popup is
 * packed and shown. It is also told from the popup's listener whenever the popup is about to
 * become invisible.
 */
package com.callazo.green.toolscommon.properties.swing.fields.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A combo box whose drop down is any component: a read-only text field showing the current value
 * and an arrow button that opens the drop down component in a popup below it.
 */
public class ComboBoxEx
{
    /**
     * Told before the drop down is shown and hidden.
     */
    public interface DropDownInteraction
    {
        void dropDownAboutToBeDisplayed();

        void dropDownAboutToBeHidden();
    }

    /**
     * Must not be null: both the show path and the popup listener call it without a check.
     */
    private final DropDownInteraction interaction;
    private final JPanel panel;
    private final JTextField textField;
    private final JButton arrowButton;
    private final JPopupMenu popup;
    /**
     * Null until setMenuComponent is called, and again after dispose; opening the drop down does
     * nothing while it is null.
     */
    private JComponent menuComponent;

    public ComboBoxEx(DropDownInteraction interaction)
    {
        this.interaction = interaction;
        textField = new JTextField();
        // The field is not editable, so its text changes only through setText or through
        // getTextField.
        textField.setEditable(false);
        arrowButton = new BasicArrowButton(BasicArrowButton.SOUTH);
        arrowButton.addActionListener(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                setDropDownVisible(!isDropDownVisible());
            }
        });
        textField.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                if (textField.isEnabled() && SwingUtilities.isLeftMouseButton(e))
                    setDropDownVisible(!isDropDownVisible());
            }
        });
        textField.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_DOWN && textField.isEnabled())
                    setDropDownVisible(true);
            }
        });

        panel = new JPanel(new BorderLayout());
        panel.add(textField, BorderLayout.CENTER);
        panel.add(arrowButton, BorderLayout.EAST);
        panel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

        popup = new JPopupMenu();
        popup.setLayout(new BorderLayout());
        popup.setBorder(BorderFactory.createEmptyBorder());
        popup.setFocusable(true);
        popup.addPopupMenuListener(new PopupMenuListener()
        {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
                // Runs on every close, whether through setDropDownVisible(false), dispose or Swing
                // closing the popup itself.
                ComboBoxEx.this.interaction.dropDownAboutToBeHidden();
            }

            public void popupMenuCanceled(PopupMenuEvent e)
            {
            }
        });
    }

    /**
     * Sets the component shown in the drop down.
     */
    public void setMenuComponent(JComponent menuComponent)
    {
        // Clearing the popup first keeps only one component in it.
        popup.removeAll();
        this.menuComponent = menuComponent;
        popup.add(menuComponent, BorderLayout.CENTER);
    }

    public JComponent getComponent()
    {
        return panel;
    }

    public JTextField getTextField()
    {
        return textField;
    }

    public boolean isDropDownVisible()
    {
        return popup.isVisible();
    }

    public void setDropDownVisible(boolean visible)
    {
        // Asking for the state already in effect does nothing, so the interaction is not told
        // twice.
        if (visible == popup.isVisible())
            return;
        if (visible)
        {
            // The popup is placed relative to the panel on screen, so nothing opens unless the
            // panel is showing and a drop down component is set.
            if (menuComponent == null || !panel.isShowing())
                return;
            // Told before pack, so changes it makes to the drop down component are taken into the
            // popup's size.
            interaction.dropDownAboutToBeDisplayed();
            popup.pack();
            // Shown at the panel's left edge, just below its bottom: for a 24-pixel-high panel, at
            // x = 0 and y = 24.
            popup.show(panel, 0, panel.getHeight());
            menuComponent.requestFocusInWindow();
        }
        else
        {
            popup.setVisible(false);
        }
    }

    /**
     * @return true if the event's other component is part of this combo box (its field or button)
     */
    public boolean isInFocusEvent(FocusEvent e)
    {
        Component other = e.getOppositeComponent();
        // The panel counts as well, so focus moving among the field, the arrow and their panel can
        // be told apart from focus leaving the combo.
        return other != null && (other == textField || other == arrowButton || other == panel);
    }

    public void setText(String text)
    {
        textField.setText(text);
        // The caret goes to the start so that text wider than the field shows its beginning.
        textField.setCaretPosition(0);
    }

    public String getText()
    {
        return textField.getText();
    }

    public void setEnabled(boolean enabled)
    {
        textField.setEnabled(enabled);
        arrowButton.setEnabled(enabled);
        // Disabling the combo also closes an open drop down.
        if (!enabled)
            setDropDownVisible(false);
    }

    public boolean isEnabled()
    {
        return textField.isEnabled();
    }

    public Border getBorder()
    {
        return panel.getBorder();
    }

    public void setBorder(Border border)
    {
        panel.setBorder(border);
    }

    public Color getForeground()
    {
        return textField.getForeground();
    }

    public void setForeground(Color color)
    {
        textField.setForeground(color);
    }

    public void setToolTipText(String text)
    {
        textField.setToolTipText(text);
        arrowButton.setToolTipText(text);
    }

    public void setFont(Font font)
    {
        textField.setFont(font);
        // The drop down component gets the font only if it is already set; one set later keeps its
        // own font.
        if (menuComponent != null)
            menuComponent.setFont(font);
    }

    public void requestFocus()
    {
        textField.requestFocus();
    }

    /**
     * Hides the drop down and lets go of the drop down component.
     */
    public void dispose()
    {
        popup.setVisible(false);
        popup.removeAll();
        menuComponent = null;
    }
}
