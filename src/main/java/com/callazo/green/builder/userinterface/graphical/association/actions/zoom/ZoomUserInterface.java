/*
 * Builds the zoom controls for the image association editor: three zoom actions at 0.5, 1 and 2,
 * plus a combo box and a group of radio menu items that both fire those actions. Both routes end
 * in zoom, which stops editing, sets the display scale and then calls synchronizeUI to read the
 * scale back and select the matching entry in both widgets. The constructor order matters: the
 * actions must exist before the combo box and menu items are built from them, and setupUI needs
 * the combo box.
 */
package com.callazo.green.builder.userinterface.graphical.association.actions.zoom;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;

public class ZoomUserInterface {

    private JComboBox comboBox;
    private NodeImageAssociationUI ui;
    /**
     * Sizes both arrays; initializeActions fills exactly indexes 0 to 2, so this count and that
     * method must change together.
     */
    private static int NUMBER_OF_ZOOM_LEVELS = 3;

    private ZoomBaseAction[] actions = new ZoomBaseAction[NUMBER_OF_ZOOM_LEVELS];
    private JRadioButtonMenuItem[] menuItems = new JRadioButtonMenuItem[NUMBER_OF_ZOOM_LEVELS];

    private JPanel mainPanel;

    public ZoomUserInterface(NodeImageAssociationUI ui, LanguageInfo textLookup) {
        this.ui = ui;

        initializeActions(textLookup);
        initializeComboBox();
        initializeMenuItems();
        setupUI();

        synchronizeUI();
    }

    public JPanel getComponent() {
        return mainPanel;
    }

    private void initializeActions(LanguageInfo textLookup) {
        actions[0] = new ZoomBaseAction(this, "image-association-view.zoom.fifty", .5, textLookup);
        actions[1] = new ZoomBaseAction(this, "image-association-view.zoom.one-hundred", 1d, textLookup);
        actions[2] = new ZoomBaseAction(this, "image-association-view.zoom.two-hundred", 2d, textLookup);
    }

    private void setupUI() {

        mainPanel = new JPanel();
        JPanel comboBoxPanel = new JPanel();
        comboBoxPanel.setLayout(new BoxLayout(comboBoxPanel, BoxLayout.Y_AXIS));
        JLabel label = new JLabel(VbImage.IMAGE_MAP_ZOOM.getIcon());
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

        mainPanel.add(label);
        mainPanel.add(comboBoxPanel);

        // Glue above and below the combo box centres it vertically beside the icon label.
        comboBoxPanel.add(Box.createVerticalGlue());
        comboBoxPanel.add(comboBox);
        comboBoxPanel.add(Box.createVerticalGlue());

        // Caps the panel at 100 by 40 pixels so that a BoxLayout parent does not stretch it.
        mainPanel.setMaximumSize(new Dimension(100, 40));

        mainPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        comboBoxPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        comboBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);

    }

    private void initializeComboBox() {
        comboBox = new ViewBuilderComboBox();

        comboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Runs the selected entry's action directly; the null event is unused, because
                // ZoomBaseAction only forwards to zoom.
                ZoomBaseAction action = (ZoomBaseAction) comboBox.getSelectedItem();
                action.actionPerformed(null);
            }
        });


        for (int i = 0; i < actions.length; i++) {
            ZoomBaseAction action = actions[i];
            comboBox.insertItemAt(action, i);
        }
    }

    private void initializeMenuItems() {

        ButtonGroup buttonGroup = new ButtonGroup();

        for (int i = 0; i < actions.length; i++) {
            ZoomBaseAction action = actions[i];

            JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(action);
            menuItems[i] = menuItem;

            // The shared group keeps at most one zoom item selected at a time.
            buttonGroup.add(menuItem);

        }
    }

    /**
     * Linear search by exact double equality: for example, a scale of 1.0 matches actions[1] and
     * returns 1, while a scale such as 1.5 returns -1.
     */
    private int getActionIndex(double scale) {
        int index = -1;
        {
            int i = 0;
            while (i < actions.length && index == -1) {

                ZoomBaseAction action = actions[i];
                if (action.getScaleFactor() == scale)
                    index = i;
                else
                    i++;
            }
        }
        return index;
    }

    public JRadioButtonMenuItem[] getMenuItems() {
        return menuItems;
    }

    public void zoom(ZoomBaseAction action) {
        // Editing is ended before the scale changes, and the widgets are resynchronised only after
        // the display holds the new scale.
        ui.stopEditing();
        ui.getImageAssociationDisplay().setDisplayScale(action.getScaleFactor());
        synchronizeUI();
    }

    private void synchronizeUI() {
        double scale = ui.getImageAssociationDisplay().getDisplayScale();

        int index = getActionIndex(scale);
        // A scale that matches no preset leaves both widgets showing their previous choice.
        if (index == -1)
            return;

        comboBox.setSelectedIndex(index);
        menuItems[index].setSelected(true);

    }

    /**
     * actions[1] holds the 1.0 factor, so this restores full size through the normal zoom path.
     */
    public void resetDefault() {
        zoom(actions[1]);
    }

}
