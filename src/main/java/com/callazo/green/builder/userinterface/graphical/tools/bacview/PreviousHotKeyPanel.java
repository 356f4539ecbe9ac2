package com.callazo.green.builder.userinterface.graphical.tools.bacview;

import com.callazo.green.builder.foundation.actuators.BacviewViewActuator;
import com.callazo.green.builder.foundation.view.bacview.BacviewConstants;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.builder.userinterface.graphical.tools.ToolAssistant;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
* Holds all the methods, members and swing components required to display the panel
* that will let users change the previous hot key used by a Bacview view.
* This class holds that info as well as all
* necessary swing components to display, listen to and maintain that info.
*/
public class PreviousHotKeyPanel {


    //===========================================================
    //                          Members
    //===========================================================

    /**
    * Combo box holding choices for HOT_KEY values that can be set on the previous hot key.
    */
    private JComboBox prevousHotKey;

    /**
    * Currently loaded BacviewView
    */
    private BacviewView bacviewView;

    /**
    * Constructor argument.
    */
    private BacviewViewActuator bacviewViewActuator;

    /**
    * Constructor argument. Used to return focus after data has been changed.
    */
    private ToolAssistant toolAssistant;

    /**
    * <code>JPanel</code> holding all other components on this panel including labels.
    */
    private JPanel previousScreenHotKeyPanel;

    /**
    * Constructor argument. Used to reload the view when the user changes a value.
    */
    private ToolLoader loader;

    public Component getDisplay()
    {
        return previousScreenHotKeyPanel;
    }

    //===========================================================
    //                      Constructors
    //===========================================================

    /**
    * Class's only constructor.
    *
    * @param languageInfo           Retrieve text from language resource document.
    * @param bacviewViewActuator    Used to update the previous hot key.
    * @param toolAssistant          Used to return focus after data has been changed.
    * @param loader                 Used to reload the view when the user changes a value.
    */
    public PreviousHotKeyPanel(LanguageInfo languageInfo, BacviewViewActuator bacviewViewActuator, ToolAssistant toolAssistant, ToolLoader loader)
    {
        this.bacviewViewActuator = bacviewViewActuator;
        this.toolAssistant = toolAssistant;
        this.loader = loader;
        init(languageInfo);
    }

    //===========================================================
    //                      Private Methods
    //===========================================================

    /**
    * This method builds the label and combo box of this panel.
    *
    * @param languageInfo used for language information retrieval.
    */
    private void init(LanguageInfo languageInfo) {
        previousScreenHotKeyPanel = new JPanel();
        previousScreenHotKeyPanel.setLayout(new BoxLayout(previousScreenHotKeyPanel, BoxLayout.X_AXIS));

        final JLabel previousScreenHotKeyLabel = new JLabel(languageInfo.getText("tools.bacview-tool.previous-screen-hotkey"));
        // Label width is measured from the panel's font, so the label is fixed to exactly its text
        // width and never stretches or truncates in the box layout.
        final int maxLabelLength = previousScreenHotKeyPanel.getFontMetrics(previousScreenHotKeyPanel.getFont()).stringWidth(previousScreenHotKeyLabel.getText());
        previousScreenHotKeyLabel.setMaximumSize(new Dimension(maxLabelLength, 20));
        previousScreenHotKeyLabel.setMinimumSize(new Dimension(maxLabelLength, 20));
        previousScreenHotKeyLabel.setPreferredSize(new Dimension(maxLabelLength, 20));

        // The combo box starts empty; its items come only from load().
        prevousHotKey = new ViewBuilderComboBox<BacviewConstants.HOT_KEY>();
        prevousHotKey.setRenderer(new HotKeyComboBoxRenderer(languageInfo));
        prevousHotKey.addActionListener(previousHotKeyActionListener);
        // Fixed 70 by 20 size keeps the combo box from growing under BoxLayout, which honours
        // maximum sizes.
        prevousHotKey.setMaximumSize(new Dimension(70,20));
        prevousHotKey.setMinimumSize(new Dimension(70,20));
        prevousHotKey.setPreferredSize(new Dimension(70,20));

        // Leading glue pushes the label and combo box to the right edge; the trailing rigid area
        // leaves a 16 pixel right margin.
        previousScreenHotKeyPanel.add(Box.createHorizontalGlue());
        previousScreenHotKeyPanel.add(previousScreenHotKeyLabel);
        previousScreenHotKeyPanel.add(Box.createRigidArea(new Dimension(10,0)));
        previousScreenHotKeyPanel.add(prevousHotKey);
        previousScreenHotKeyPanel.add(Box.createRigidArea(new Dimension(16,0)));

    }

    /**
    * This method is used to load data about the Bacview view that this panel will deal with.
    *
    * @param view object holding the data, may be null
    */
    public void load(BacviewView view) {
        // A null view is stored but leaves the combo box showing whatever the previous view
        // loaded.
        bacviewView = view;
        if (bacviewView != null)
        {
            // The listener is detached while the model and selection are replaced, because
            // setSelectedItem fires an action event that would otherwise write the current value
            // back through the actuator and reload the view.
            prevousHotKey.removeActionListener(previousHotKeyActionListener);
            BacviewConstants.HOT_KEY[] availableHotKeys = bacviewView.getAvailableHotKeysForPreviousHotKey();
            prevousHotKey.setModel(new DefaultComboBoxModel<BacviewConstants.HOT_KEY>(availableHotKeys));
            prevousHotKey.setSelectedItem(bacviewView.getPreviousHotKey());
            prevousHotKey.addActionListener(previousHotKeyActionListener);
        }
    }

    /**
    * This class handles all action taken when the user changes the value of the previous hot key.
    */
    private class PreviousHotKeyActionListener implements ActionListener{

        @Override
        public void actionPerformed(ActionEvent event)
        {
            // The listener is only attached after a non-null view has been loaded, so bacviewView
            // is set whenever this runs.
            final BacviewConstants.HOT_KEY hotKeySelected = (BacviewConstants.HOT_KEY) prevousHotKey.getSelectedItem();
            bacviewViewActuator.setPreviousHotKey(bacviewView, hotKeySelected, this);
            // Reloading the whole tab lets other panels reflect choices that depend on the new
            // previous hot key; load() detaches this listener first, so the reload does not
            // trigger another update.
            loader.load(bacviewView); //reload this tab accordingly
            toolAssistant.requestFocus();
        }
    }

    /**
    * listens for previous hot key combo box actions. Usually indicates a change in value of that combo box.
    */
    private PreviousHotKeyActionListener previousHotKeyActionListener = new PreviousHotKeyActionListener();

}
