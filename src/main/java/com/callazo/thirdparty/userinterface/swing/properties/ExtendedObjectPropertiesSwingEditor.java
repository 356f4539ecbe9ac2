/*
 * Shows a discovered object and its device side by side, with Previous/Next buttons to move
 * through a sequence of objects. The constructor creates a child editor for each half: the object
 * half gets this editor itself and the device half gets its nested device editor. setupUI embeds
 * both child panels, and populateFields sends data to both. Navigation asks a caller-supplied
 * NextPreviousInteraction for the neighbouring editor, switches to it with the inherited
 * changeEditor, and then re-checks which buttons should be enabled. The buttons exist only after
 * setupUI has run, so enableAppropriately and aboutToBeDisplayed depend on setupUI being called
 * first.
 */
package com.callazo.thirdparty.userinterface.swing.properties;

import com.callazo.green.toolscommon.properties.swing.properties.AbstractPropertiesSwingEditor;
import com.callazo.thirdparty.foundation.DiscoveredObject;
import com.callazo.thirdparty.foundation.properties.ExtendedObjectPropertiesEditor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class ExtendedObjectPropertiesSwingEditor extends AbstractPropertiesSwingEditor<ExtendedObjectPropertiesEditor> {
    /**
     * Callback supplied by the owner of the object sequence. Every call in this class passes the
     * object currently shown, even though the parameter is named previous.
     */
    public interface NextPreviousInteraction {
        boolean hasNext(DiscoveredObject previous);

        boolean hasPrevious(DiscoveredObject previous);

        ExtendedObjectPropertiesEditor editNext(DiscoveredObject previous);

        ExtendedObjectPropertiesEditor editPrevious(DiscoveredObject previous);
    }

    /**
     * Action-map keys that link each Ctrl key stroke in the input map to its button's action.
     */
    private static final String EDIT_NEXT_MEMBER = "edit-next-member";
    private static final String EDIT_PREVOUS_MEMBER = "edit-prevous-member";

    private ObjectPropertiesSwingEditor objectPropertiesSwingEditor;
    private DevicePropertiesSwingEditor devicePropertiesSwingEditor;
    private JButton nextButton;
    private JButton previousButton;
    private NextPreviousInteraction interaction;

    public ExtendedObjectPropertiesSwingEditor(ExtendedObjectPropertiesEditor editor, NextPreviousInteraction interaction) {
        super(editor, getTitleText());
        this.interaction = interaction;

        // The extended editor is itself passed as an ObjectPropertiesEditor, so the object half
        // reads from this same editor and not from a nested one.
        objectPropertiesSwingEditor = new ObjectPropertiesSwingEditor(editor);
        devicePropertiesSwingEditor = new DevicePropertiesSwingEditor(editor.getDevicePropertiesEditor());
    }

    /**
     * Static because the constructor uses it inside super(...), where no instance method can be
     * called yet. changeEditor reuses it so the title does not change during navigation.
     */
    private static String getTitleText() {
        return "Discovered Object Extended Properties";
    }

    protected JComponent setupUI() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.X_AXIS));

        // Each half is wrapped so that, when one panel is shorter than the other in this
        // horizontal row, it stays at the top instead of being stretched or centred.
        innerPanel.add(topJustifyComponent(createObjectPropertiesPanel()));
        innerPanel.add(Box.createHorizontalStrut(10));
        innerPanel.add(topJustifyComponent(createDevicePropertiesPanel()));

        panel.add(innerPanel);

        // Glue between the content and the buttons pushes the button row to the bottom when the
        // window is taller than needed.
        panel.add(Box.createVerticalGlue());

        panel.add(createNextAndPreviousButtonPanel());

        return panel;
    }

    /**
     * Adding vertical glue below the component soaks up the extra height in the vertical box, so
     * the component stays at the top of the wrapper.
     */
    private Component topJustifyComponent(Component component) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(component);
        panel.add(Box.createVerticalGlue());
        return panel;
    }

    private Component createObjectPropertiesPanel() {
        // Calls the child editor's setupUI directly. The child is not shown on its own, so its
        // panel is placed inside this layout.
        JComponent component = objectPropertiesSwingEditor.setupUI();
        component.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Discovered Object Properties"),
                                                      BorderFactory.createEmptyBorder(0, 10, 10, 10)));
        return component;
    }

    private Component createDevicePropertiesPanel() {
        JComponent component = devicePropertiesSwingEditor.setupUI();
        component.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Discovered Device Properties"),
                                                      BorderFactory.createEmptyBorder(0, 10, 10, 10)));
        return component;
    }

    private Component createNextAndPreviousButtonPanel() {
        JPanel panel = new JPanel();

        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        nextButton = new JButton(new AbstractAction("Next") {
            public void actionPerformed(ActionEvent e) {
                goToNext();
            }
        });

        previousButton = new JButton(new AbstractAction("Previous") {
            public void actionPerformed(ActionEvent e) {
                goToPrevious();
            }
        });

        nextButton.setMnemonic('n');
        previousButton.setMnemonic('p');

        // WHEN_IN_FOCUSED_WINDOW makes Ctrl+N and Ctrl+P work wherever the focus is inside the
        // window, not only on the button. The mnemonics above give Alt-key access as well.
        nextButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK), EDIT_NEXT_MEMBER);
        previousButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK), EDIT_PREVOUS_MEMBER);

        // Reuses the button's own action, so a key stroke runs the same code as a click.
        nextButton.getActionMap().put(EDIT_NEXT_MEMBER, nextButton.getAction());
        previousButton.getActionMap().put(EDIT_PREVOUS_MEMBER, previousButton.getAction());

        // Glue on both sides centres the Previous/Next pair horizontally.
        panel.add(Box.createHorizontalGlue());
        panel.add(previousButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(nextButton);
        panel.add(Box.createHorizontalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));

        return panel;
    }

    /**
     * Refreshes the button states each time the editor is about to be shown, because the object's
     * position in the sequence may have changed since it was last displayed.
     */
    public void aboutToBeDisplayed() {
        super.aboutToBeDisplayed();

        enableAppropriately();
    }

    protected void populateFields(ExtendedObjectPropertiesEditor editor) {
        objectPropertiesSwingEditor.populateFields(editor);
        devicePropertiesSwingEditor.populateFields(editor.getDevicePropertiesEditor());
    }

    /**
     * The interaction returns the editor for the object after the current one. The result goes
     * straight to changeEditor without a null check.
     */
    private void goToNext() {
        ExtendedObjectPropertiesEditor newEditor = interaction.editNext(getEditor().getObject());
        changeEditor(newEditor);
    }

    private void goToPrevious() {
        ExtendedObjectPropertiesEditor newEditor = interaction.editPrevious(getEditor().getObject());
        changeEditor(newEditor);
    }

    /**
     * Button states are re-checked after the switch, so they reflect whichever object is current.
     * For example, after moving to the last object, Next becomes disabled.
     */
    private void changeEditor(ExtendedObjectPropertiesEditor newEditor) {
        changeEditor(newEditor, getTitleText());
        enableAppropriately();
    }

    /**
     * Requires setupUI to have run first. Before that both buttons are null and this throws a
     * NullPointerException.
     */
    private void enableAppropriately() {
        DiscoveredObject object = getEditor().getObject();
        nextButton.setEnabled(interaction.hasNext(object));
        previousButton.setEnabled(interaction.hasPrevious(object));
    }
}
