/*
 * Wraps a Swing JDialog as a simple dialog: a padded BorderLayout panel holds content at the top,
 * optional custom content in the centre and a row of buttons at the bottom. Every way of closing
 * it goes through close, whether by a button, the window's close box or Escape. close records an
 * index (the button's position, or -1) before hiding and disposing the window. show positions the
 * dialog, queues focus onto the default button and makes it visible; for a modal dialog setVisible
 * blocks until close runs, so show then returns the recorded index. Content and buttons must be
 * added before show is called.
 */
package com.callazo.addonsupport.logicbuilder.impl.ui;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class BasicDialog {
    private JDialog dialog;
    private JPanel mainPanel;
    /**
     * Set by close just before the window hides and read by show after setVisible returns; holds
     * -1 when the dialog was dismissed without a button.
     */
    private int indexOfButtonThatClosedDialog;
    /**
     * Stays null unless addButtonPanel got an index inside its button list; show only requests
     * focus when it is set.
     */
    private JButton defaultButton;

    public BasicDialog(JDialog dialog) {
        this.dialog = dialog;
        // The close box reports -1, the same as Escape, so callers can tell a dismissal from any
        // button press.
        this.dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close(-1);
            }
        });
        equateEscapeWithClose(dialog);
        mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        dialog.getContentPane().add(mainPanel);
    }

    private void equateEscapeWithClose(JDialog dialog) {
        // Bound on the root pane with WHEN_IN_FOCUSED_WINDOW so Escape closes the dialog whichever
        // child component has focus.
        dialog.getRootPane().registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                close(-1);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    public void setContent(String message) {
        setContent(new JLabel(message));
    }

    /**
     * Uses the NORTH slot, the same one setContent(String) uses, so the two forms share a single
     * place in the layout.
     */
    public void setContent(JComponent component) {
        mainPanel.add(component, BorderLayout.NORTH);
    }

    /**
     * CENTER receives any extra space when the dialog is resized, unlike the NORTH content.
     */
    public void setCustomContent(JPanel panel) {
        mainPanel.add(panel, BorderLayout.CENTER);
    }

    public void setIcon(Image image) {
        dialog.setIconImage(image);
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    public void setSize(int width, int height) {
        dialog.setSize(width, height);
    }

    /**
     * Each button's index is its position in buttonNames, and show returns that index when the
     * button closes the dialog; with "OK", "Cancel", pressing Cancel yields 1.
     */
    public void addButtonPanel(int defaultButtonIndex, String... buttonNames) {
        JPanel buttonPanel = createButtonPanel();
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        List<JButton> buttons = createButtons(buttonNames);
        addButtonsToPanel(buttonPanel, buttons);
        setDefaultButton(defaultButtonIndex, buttons);
    }

    private JPanel createButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        return panel;
    }

    private List<JButton> createButtons(String[] buttonNames) {
        List<JButton> buttons = new ArrayList<JButton>();
        for (int index = 0; index < buttonNames.length; index++) {
            String buttonName = buttonNames[index];
            buttons.add(new JButton(new CloseAction(buttonName,index)));
        }
        return buttons;
    }

    private void addButtonsToPanel(JPanel buttonPanel, List<JButton> buttons) {
        // Glue at both ends centres the row, and a 10-pixel strut goes only between buttons, so
        // three buttons get two struts.
        buttonPanel.add(Box.createHorizontalGlue());
        for (Iterator<JButton> iterator = buttons.iterator(); iterator.hasNext(); ) {
            JButton button =  iterator.next();
            buttonPanel.add(button);
            if (iterator.hasNext())
                buttonPanel.add(Box.createHorizontalStrut(10));
        }
        buttonPanel.add(Box.createHorizontalGlue());
    }

    private void setDefaultButton(int defaultButtonIndex, List<JButton> buttons) {
        // An index outside the list, such as -1, or 2 with two buttons, leaves no default button,
        // so Enter triggers nothing and no focus is requested.
        if (defaultButtonIndex < 0 || defaultButtonIndex >= buttons.size()) return;
        defaultButton = buttons.get(defaultButtonIndex);
        // The root pane's default button is the one that Enter activates.
        dialog.getRootPane().setDefaultButton(defaultButton);
    }

    public void addWindowListener(WindowListener windowListener) {
        dialog.addWindowListener(windowListener);
    }

    /**
     * Ties one button to its position so pressing it closes the dialog with that index.
     */
    private class CloseAction extends AbstractAction {
        private int index;

        public CloseAction(String name, int index) {
            super(name);
            this.index = index;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            close(index);
        }
    }




    /**
     * A null location centres the dialog on its parent. The returned index reflects the closing
     * action only once close has run, which for a modal dialog happens before setVisible(true)
     * returns.
     */
    public int show(Point initialLocation) {
        moveToInitialLocation(initialLocation);
        setFocusOnDefaultButton();
        dialog.setVisible(true);
        return indexOfButtonThatClosedDialog;
    }

    private void setFocusOnDefaultButton() {
        if (defaultButton != null) {
            // Deferred to the event queue because the window is not showing yet and setVisible
            // blocks for a modal dialog; the queued request runs once the dialog is up.
            SwingUtilities.invokeLater(new Runnable() {
            @Override
                public void run() {
                    defaultButton.requestFocus();
                }
            });
        }
    }

    private void moveToInitialLocation(Point initialLocation) {
        if (initialLocation != null)
            dialog.setLocation(initialLocation);
        else
            dialog.setLocationRelativeTo(dialog.getParent());
    }

    public void close(int buttonIndex) {
        // Recorded before hiding, because setVisible(false) is what lets a blocked show return and
        // read this field.
        indexOfButtonThatClosedDialog = buttonIndex;
        dialog.setVisible(false);
        dialog.dispose();
    }

    @Override
    public boolean equals(Object that) {
        // Reflection-based, so it compares every field, including the wrapped dialog and panels.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }

}
