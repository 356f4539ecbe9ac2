/*
 * Builds and drives a Swing panel for editing the horizontal alignment, vertical alignment and
 * text wrapping of a FlowControlAttributes object through three groups of radio buttons.
 * getAlignmentTool must run first, because it creates the buttons that load, addListeners and
 * removeListeners use without null checks for the alignment rows. load detaches the listeners,
 * selects the buttons that match the given attributes and then reattaches the listeners, so later
 * user clicks write straight into that same attributes object. Wrapping buttons are created only
 * for the modes passed to getAlignmentTool, so every use of them is guarded by a null check.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.flow;

import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControlAttributes;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class AlignmentAttributesEditor extends JPanel
{
    /**
     * The object last passed to load, held by reference. The listeners write user choices directly
     * into it, so the caller's object is the one that changes. It stays null until the first load.
     */
    FlowControlAttributes attributes;
    /**
     * The six alignment buttons are assigned only in getAlignmentTool and are dereferenced
     * unguarded elsewhere, so they must exist before load is called.
     */
    private JRadioButton horizontalAlignmentLeftRadioButton;
    private JRadioButton horizontalAlignmentCenterRadioButton;
    private JRadioButton horizontalAlignmentRightRadioButton;
    private JRadioButton verticalAlignmentTopRadioButton;
    private JRadioButton verticalAlignmentCenterRadioButton;
    private JRadioButton verticalAlignmentBottomRadioButton;
    /**
     * Each of the four wrapping buttons stays null unless its mode is in the list passed to
     * getAlignmentTool.
     */
    private JRadioButton noWrapRadioButton;
    private JRadioButton textWrapRadioButton;
    private JRadioButton wordWrapRadioButton;
    private JRadioButton wordCharacterWrapRadioButton;
    
    /* =================================================================================================================
     *
     * Alignment and wrapping tool
     * 
     * =================================================================================================================
     */
    public Component getAlignmentTool(LanguageInfo languageInfo, List<FlowControlAttributes.Wrapping> supportedWrapping)
    {
        // Stacks the horizontal, vertical and optional wrapping rows top to bottom inside this
        // panel.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createTitledBorder(languageInfo.getText("flowcontrol.attributes")));

        JPanel horizontalAlignmentPanel = new JPanel();
        horizontalAlignmentPanel.setLayout(new BoxLayout(horizontalAlignmentPanel, BoxLayout.X_AXIS));
        horizontalAlignmentPanel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("flowcontrol.attributes.horizontal-alignment.name")));
        // The ButtonGroup keeps the three buttons mutually exclusive. The order they join the
        // group (right, center, left) has no effect on layout, which follows the order of the add
        // calls below.
        final ButtonGroup horizontalAlignmentButtonGroup = new ButtonGroup();
        horizontalAlignmentLeftRadioButton = new JRadioButton(languageInfo.getText("flowcontrol.attributes.horizontal-alignment.left.name"));
        horizontalAlignmentCenterRadioButton = new JRadioButton(languageInfo.getText("flowcontrol.attributes.horizontal-alignment.center.name"));
        horizontalAlignmentRightRadioButton = new JRadioButton(languageInfo.getText("flowcontrol.attributes.horizontal-alignment.right.name"));
        // This preselection only shows before the first load; load overrides it with the
        // attribute's value.
        horizontalAlignmentLeftRadioButton.setSelected(true);    // default
        horizontalAlignmentButtonGroup.add(horizontalAlignmentRightRadioButton);
        horizontalAlignmentButtonGroup.add(horizontalAlignmentCenterRadioButton);
        horizontalAlignmentButtonGroup.add(horizontalAlignmentLeftRadioButton);
        // Glue at both ends centres the row. The 10 px rigid areas pad the outer edges and the 5
        // px areas separate neighbouring buttons.
        horizontalAlignmentPanel.add(Box.createHorizontalGlue());
        horizontalAlignmentPanel.add(Box.createRigidArea(new Dimension(10, 0)));  // tab
        horizontalAlignmentPanel.add(horizontalAlignmentLeftRadioButton);
        horizontalAlignmentPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        horizontalAlignmentPanel.add(horizontalAlignmentCenterRadioButton);
        horizontalAlignmentPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        horizontalAlignmentPanel.add(horizontalAlignmentRightRadioButton);
        horizontalAlignmentPanel.add(Box.createRigidArea(new Dimension(10, 0)));  // tab
        horizontalAlignmentPanel.add(Box.createHorizontalGlue());
        
        JPanel verticalAlignmentPanel = new JPanel();
        verticalAlignmentPanel.setLayout(new BoxLayout(verticalAlignmentPanel, BoxLayout.X_AXIS));
        verticalAlignmentPanel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("flowcontrol.attributes.vertical-alignment.name")));
        final ButtonGroup verticalAlignmentButtonGroup = new ButtonGroup();
        verticalAlignmentTopRadioButton = new JRadioButton(languageInfo.getText("flowcontrol.attributes.vertical-alignment.top.name"));
        verticalAlignmentCenterRadioButton = new JRadioButton(languageInfo.getText("flowcontrol.attributes.vertical-alignment.center.name"));
        verticalAlignmentBottomRadioButton = new JRadioButton(languageInfo.getText("flowcontrol.attributes.vertical-alignment.bottom.name"));
        // Bottom is the preselected vertical choice until load sets the real value.
        verticalAlignmentBottomRadioButton.setSelected(true);    // default
        verticalAlignmentButtonGroup.add(verticalAlignmentTopRadioButton);
        verticalAlignmentButtonGroup.add(verticalAlignmentCenterRadioButton);
        verticalAlignmentButtonGroup.add(verticalAlignmentBottomRadioButton);
        verticalAlignmentPanel.add(Box.createHorizontalGlue());
        verticalAlignmentPanel.add(Box.createRigidArea(new Dimension(10, 0)));  // tab
        verticalAlignmentPanel.add(verticalAlignmentTopRadioButton);
        verticalAlignmentPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        verticalAlignmentPanel.add(verticalAlignmentCenterRadioButton);
        verticalAlignmentPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        verticalAlignmentPanel.add(verticalAlignmentBottomRadioButton);
        verticalAlignmentPanel.add(Box.createRigidArea(new Dimension(10, 0)));  // tab
        verticalAlignmentPanel.add(Box.createHorizontalGlue());
        
        JPanel wrappingPanel = null;
        // With an empty list no wrapping row is built, all four wrapping buttons stay null, and
        // load and the listener methods skip them.
        if (supportedWrapping.size() > 0)
        {
            wrappingPanel = new JPanel();
            wrappingPanel.setLayout(new BoxLayout(wrappingPanel, BoxLayout.X_AXIS));
            wrappingPanel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("flowcontrol.attributes.text-wrapping.name")));
            final ButtonGroup wrappingButtonGroup = new ButtonGroup();
            // The first pass creates each supported button and puts it in one group. If NoWrap is
            // missing from the list, no wrapping button starts selected until load picks one.
            if (supportedWrapping.contains(FlowControlAttributes.Wrapping.NoWrap))
            {
                noWrapRadioButton = new JRadioButton(languageInfo.getText("flowcontrol.attributes.text-wrapping.none.name"));
                noWrapRadioButton.setSelected(true);    // default
                wrappingButtonGroup.add(noWrapRadioButton);
            }
            if (supportedWrapping.contains(FlowControlAttributes.Wrapping.CharacterWrap))
            {
                textWrapRadioButton = new JRadioButton(languageInfo.getText("flowcontrol.attributes.text-wrapping.character.name"));
                wrappingButtonGroup.add(textWrapRadioButton);
            }
            if (supportedWrapping.contains(FlowControlAttributes.Wrapping.WordWrap))
            {
                wordWrapRadioButton = new JRadioButton(languageInfo.getText("flowcontrol.attributes.text-wrapping.word.name"));
                wrappingButtonGroup.add(wordWrapRadioButton);
            }
            if (supportedWrapping.contains(FlowControlAttributes.Wrapping.WordAndCharacterWrap))
            {
                wordCharacterWrapRadioButton = new JRadioButton(languageInfo.getText("flowcontrol.attributes.text-wrapping.word-character.name"));
                wrappingButtonGroup.add(wordCharacterWrapRadioButton);
            }
            // The second pass adds the created buttons in a fixed order: none, character, word,
            // word-and-character. The order of supportedWrapping does not matter; for example,
            // [WordWrap, NoWrap] shows none then word. Every button is followed by a 5 px gap.
            wrappingPanel.add(Box.createHorizontalGlue());
            wrappingPanel.add(Box.createRigidArea(new Dimension(10, 0)));  // tab
            if (supportedWrapping.contains(FlowControlAttributes.Wrapping.NoWrap))
            {
                wrappingPanel.add(noWrapRadioButton);
                wrappingPanel.add(Box.createRigidArea(new Dimension(5, 0)));
            }
            if (supportedWrapping.contains(FlowControlAttributes.Wrapping.CharacterWrap))
            {
                wrappingPanel.add(textWrapRadioButton);
                wrappingPanel.add(Box.createRigidArea(new Dimension(5, 0)));
            }
            if (supportedWrapping.contains(FlowControlAttributes.Wrapping.WordWrap))
            {
                wrappingPanel.add(wordWrapRadioButton);
                wrappingPanel.add(Box.createRigidArea(new Dimension(5, 0)));
            }
            if (supportedWrapping.contains(FlowControlAttributes.Wrapping.WordAndCharacterWrap))
            {
                wrappingPanel.add(wordCharacterWrapRadioButton);
                wrappingPanel.add(Box.createRigidArea(new Dimension(5, 0)));
            }
            // Together with the last button's own 5 px gap this makes 10 px of trailing space,
            // matching the 10 px leading space on the left.
            wrappingPanel.add(Box.createRigidArea(new Dimension(5, 0)));  // tab
            wrappingPanel.add(Box.createHorizontalGlue());
        }
        
        add(horizontalAlignmentPanel);
        // 2 px vertical spacers separate the stacked rows.
        add(Box.createRigidArea(new Dimension(0, 2)));
        add(verticalAlignmentPanel);
        add(Box.createRigidArea(new Dimension(0, 2)));
        if (wrappingPanel != null)
            add(wrappingPanel);
        
        // Vertical glue takes up any extra height so the rows stay packed at the top.
        add(Box.createVerticalGlue());
        
        // Returns this panel so the caller can place it in a container.
        return this;
    }


    /* =================================================================================================================
     *
     * Load the components from the supplied attributes.
     * 
     * =================================================================================================================
     */
    public void load(FlowControlAttributes attributes)
    {
        // Listeners come off before any selection changes, so setting the buttons from the
        // attributes writes nothing back into them. On the first load nothing is attached yet, and
        // Swing ignores removal of a listener that was never added.
        removeListeners();
        // If a getter returns a value that matches no branch below, such as null, the previous
        // selection in that group is left as it was. The same holds when the stored wrapping mode
        // has no button because it was not supported.
        this.attributes = attributes;
        
        // Set the horizontal alignment radio buttons
        
        if (attributes.getHorizontalAlignment() == FlowControlAttributes.HorizontalAlignment.Left)
            horizontalAlignmentLeftRadioButton.setSelected(true);
        else if (attributes.getHorizontalAlignment() == FlowControlAttributes.HorizontalAlignment.Center)
            horizontalAlignmentCenterRadioButton.setSelected(true);
        else if (attributes.getHorizontalAlignment() == FlowControlAttributes.HorizontalAlignment.Right)
            horizontalAlignmentRightRadioButton.setSelected(true);

        // Set the vertical alignment radio buttons
        
        if (attributes.getVerticalAlignment() == FlowControlAttributes.VerticalAlignment.Top)
            verticalAlignmentTopRadioButton.setSelected(true);
        else if (attributes.getVerticalAlignment() == FlowControlAttributes.VerticalAlignment.Center)
            verticalAlignmentCenterRadioButton.setSelected(true);
        else if (attributes.getVerticalAlignment() == FlowControlAttributes.VerticalAlignment.Bottom)
            verticalAlignmentBottomRadioButton.setSelected(true);

        // Set the text wrapping radio buttons
        
        if ((noWrapRadioButton != null) && (attributes.getWrapping() == FlowControlAttributes.Wrapping.NoWrap))
            noWrapRadioButton.setSelected(true);
        else if ((textWrapRadioButton != null) && (attributes.getWrapping() == FlowControlAttributes.Wrapping.CharacterWrap))
            textWrapRadioButton.setSelected(true);
        else if ((wordWrapRadioButton != null) && (attributes.getWrapping() == FlowControlAttributes.Wrapping.WordWrap))
            wordWrapRadioButton.setSelected(true);
        else if ((wordCharacterWrapRadioButton != null) && (attributes.getWrapping() == FlowControlAttributes.Wrapping.WordAndCharacterWrap))
            wordCharacterWrapRadioButton.setSelected(true);
        
        // Because each load removes the listeners before adding them back, every button carries
        // its listener once no matter how many times load runs.
        addListeners();
        // Requests a repaint so the new selections show at once.
        repaint();
    }

    /* =================================================================================================================
     *
     * Provide access to the current control attributes.
     * 
     * =================================================================================================================
     */
    public FlowControlAttributes getCurrentAttributes()
    {
        // Returns the same object passed to the last load, including any edits the user made
        // since. Returns null before any load.
        return attributes;
    }
    
    
    /* =================================================================================================================
    *
    * Listeners for each of the input components
    *
    * =================================================================================================================
    */
   /**
    * Add in all of the action listeners. This is done after loading in the
    * data, so that loading in data doesn't post a whole bunch of change events 
    */
   protected void addListeners()
   {
       // Each group shares one listener instance. The listener works out the new value from
       // whichever button is selected, not from the event source.
       horizontalAlignmentLeftRadioButton.addActionListener(horizontalAlignmentListener);
       horizontalAlignmentCenterRadioButton.addActionListener(horizontalAlignmentListener);
       horizontalAlignmentRightRadioButton.addActionListener(horizontalAlignmentListener);
       verticalAlignmentTopRadioButton.addActionListener(verticalAlignmentListener);
       verticalAlignmentCenterRadioButton.addActionListener(verticalAlignmentListener);
       verticalAlignmentBottomRadioButton.addActionListener(verticalAlignmentListener);
       // Null checks skip wrapping modes that getAlignmentTool did not create.
       if (noWrapRadioButton != null)
           noWrapRadioButton.addActionListener(wrappingListener);
       if (textWrapRadioButton != null)
           textWrapRadioButton.addActionListener(wrappingListener);
       if (wordWrapRadioButton != null)
           wordWrapRadioButton.addActionListener(wrappingListener);
       if (wordCharacterWrapRadioButton != null)
           wordCharacterWrapRadioButton.addActionListener(wrappingListener);
   }
   
   /**
    * Remove all of the action listeners. This is done when about to load in
    * control data. The added listeners cause the attributes to get updated and
    * are used when the user changes the value, not when the code loads the
    * values.
    */
   protected void removeListeners()
   {
       // Only the wrapping buttons are null-checked, so this fails if it runs before
       // getAlignmentTool has created the alignment buttons.
       horizontalAlignmentLeftRadioButton.removeActionListener(horizontalAlignmentListener);
       horizontalAlignmentCenterRadioButton.removeActionListener(horizontalAlignmentListener);
       horizontalAlignmentRightRadioButton.removeActionListener(horizontalAlignmentListener);
       verticalAlignmentTopRadioButton.removeActionListener(verticalAlignmentListener);
       verticalAlignmentCenterRadioButton.removeActionListener(verticalAlignmentListener);
       verticalAlignmentBottomRadioButton.removeActionListener(verticalAlignmentListener);
       if (noWrapRadioButton != null)
           noWrapRadioButton.removeActionListener(wrappingListener);
       if (textWrapRadioButton != null)
           textWrapRadioButton.removeActionListener(wrappingListener);
       if (wordWrapRadioButton != null)
           wordWrapRadioButton.removeActionListener(wrappingListener);
       if (wordCharacterWrapRadioButton != null)
           wordCharacterWrapRadioButton.removeActionListener(wrappingListener);
   }

    /** Listener for horizontal alignment radio buttons */
    private class HorizontalAlignmentListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The ButtonGroup leaves exactly one button selected after a click, so this chain
            // finds the chosen one. The listener is attached only by load, after the field is set,
            // so attributes is not null here.
            if (horizontalAlignmentLeftRadioButton.isSelected())
                attributes.setHorizontalAlignment(FlowControlAttributes.HorizontalAlignment.Left);
            else if (horizontalAlignmentCenterRadioButton.isSelected())
                attributes.setHorizontalAlignment(FlowControlAttributes.HorizontalAlignment.Center);
            else if (horizontalAlignmentRightRadioButton.isSelected())
                attributes.setHorizontalAlignment(FlowControlAttributes.HorizontalAlignment.Right);
        }   
    }

    /**
     * Instance initializers run during construction, so this listener exists before
     * getAlignmentTool or load first references it, even though it is declared below those
     * methods.
     */
    private ActionListener horizontalAlignmentListener = new HorizontalAlignmentListener();

    /** Listener for vertical alignment radio buttons */
    private class VerticalAlignmentListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Same pattern as the horizontal listener: it maps the selected button to its
            // VerticalAlignment constant and stores it in the loaded attributes.
            if (verticalAlignmentTopRadioButton.isSelected())
                attributes.setVerticalAlignment(FlowControlAttributes.VerticalAlignment.Top);
            else if (verticalAlignmentCenterRadioButton.isSelected())
                attributes.setVerticalAlignment(FlowControlAttributes.VerticalAlignment.Center);
            else if (verticalAlignmentBottomRadioButton.isSelected())
                attributes.setVerticalAlignment(FlowControlAttributes.VerticalAlignment.Bottom);
        }   
    }

    /**
     * Created at construction time, so removeListeners on the first load has a non-null listener
     * to pass.
     */
    private ActionListener verticalAlignmentListener = new VerticalAlignmentListener();

    /** Listener for text wrapping radio buttons */
    private class WrappingListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Each check is guarded against unsupported modes whose buttons were never created.
            // Only one wrapping button can be selected, so at most one branch applies.
            if ((noWrapRadioButton != null) && noWrapRadioButton.isSelected())
                attributes.setWrapping(FlowControlAttributes.Wrapping.NoWrap);
            else if ((textWrapRadioButton != null) && textWrapRadioButton.isSelected())
                attributes.setWrapping(FlowControlAttributes.Wrapping.CharacterWrap);
            else if ((wordWrapRadioButton != null) && wordWrapRadioButton.isSelected())
                attributes.setWrapping(FlowControlAttributes.Wrapping.WordWrap);
            else if ((wordCharacterWrapRadioButton != null) && wordCharacterWrapRadioButton.isSelected())
                attributes.setWrapping(FlowControlAttributes.Wrapping.WordAndCharacterWrap);
        }   
    }

    /**
     * Shared by every wrapping button that exists, and attached and detached with the others in
     * addListeners and removeListeners.
     */
    private ActionListener wrappingListener = new WrappingListener();
}
