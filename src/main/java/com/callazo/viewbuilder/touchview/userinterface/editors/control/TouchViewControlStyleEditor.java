/*
 * Edits the font size, color and horizontal and vertical alignment of the style a control uses.
 * initialize creates a combo box, a color swatch and six radio buttons once and hands them to a
 * TouchViewControlStylePanel, which lays them out. load fills these widgets from the Style that
 * the owning view resolves for the control's style key. save reads them back and pushes each of
 * the four values through the StyleActuator. Listeners are detached while load sets the widgets,
 * so filling them does not trigger a save, and with delayedSave set, edits wait until save is
 * called directly.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.control;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.StyleActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HorizontalAlignment;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.StyleUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.VerticalAlignment;
import com.callazo.viewbuilder.touchview.foundation.view.style.FontSizeType;
import com.callazo.viewbuilder.touchview.foundation.view.style.Style;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.ListCellRenderer;

/**
 * This class provides editing for the font size, color and alignment style elements of a control.
 */
public class TouchViewControlStyleEditor extends BasicEditorAbstract
{
    private TouchViewControlAdapter controlAdapter;
    private StyleUser styleUser;
    private TouchViewAdapter owningView;
    private TouchViewControlStylePanel controlStylePanel;
    private StyleActuator styleActuator;
    private JComboBox fontSizeBox;
    private ColorSwatchPanel styleColorPanel;
    private JComponent mainComponent;
    private JRadioButton leftAlignButton;
    private JRadioButton centerAlignButton;
    private JRadioButton rightAlignButton;
    private JRadioButton topAlignButton;
    private JRadioButton middleAlignButton;
    private JRadioButton bottomAlignButton;
    /**
     * When true, user edits change only the widgets; nothing reaches the actuator until a caller
     * invokes save.
     */
    private boolean delayedSave = false;

    public TouchViewControlStyleEditor(StyleActuator styleActuator, TouchViewControlStylePanel controlStylePanel
            , LanguageInfo languageInfo)
    {
		this(styleActuator, controlStylePanel, languageInfo, false);
    }

	public TouchViewControlStyleEditor(StyleActuator styleActuator, TouchViewControlStylePanel controlStylePanel
			, LanguageInfo languageInfo, boolean delayedSave)
	{
		super(languageInfo);
		this.styleActuator = styleActuator;
		this.controlStylePanel = controlStylePanel;
		this.delayedSave = delayedSave;
	}

	@Override
    public void initialize()
    {
        // Guarded so a repeated call keeps the existing widgets and panel; load needs this to have
        // run first, because it uses the widgets directly.
        if (!isInitialized())
        {
            fontSizeBox = new ViewBuilderComboBox();
            fontSizeBox.setRenderer(new FontSizeRenderer());
            styleColorPanel = new ColorSwatchPanel();
            leftAlignButton = new JRadioButton();
            centerAlignButton = new JRadioButton();
            rightAlignButton = new JRadioButton();
            topAlignButton = new JRadioButton();
            middleAlignButton = new JRadioButton();
            bottomAlignButton = new JRadioButton();

            mainComponent = controlStylePanel.createPanel(fontSizeBox, styleColorPanel, leftAlignButton, centerAlignButton
                    , rightAlignButton, topAlignButton, middleAlignButton, bottomAlignButton, getLanguageInfo());
            setInitialized();
        }
    }

    /**
     * Shows each FontSizeType by its translated display key rather than its toString, and uses the
     * list's selection colors for the selected row.
     */
    private class FontSizeRenderer extends JLabel implements ListCellRenderer
    {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected
                , boolean cellHasFocus)
        {
            final FontSizeType fontSizeType = (FontSizeType) value;
            setText(languageInfo.getText(fontSizeType.fetchDisplayKey()));
            Color background = list.getBackground();
            Color foreground = list.getForeground();
            if (isSelected)
            {
                background = list.getSelectionBackground();
                foreground = list.getSelectionForeground();
            }
            // Needed because a JLabel is transparent by default, so the background set below would
            // otherwise not be painted.
            setOpaque(true);

            setBackground(background);
            setForeground(foreground);
            return this;
        }
    }

    @Override
    public JComponent getInterface()
    {
        return mainComponent;
    }

    @Override
    public Class getEditClass()
    {
        return StyleUser.class;
    }

    @Override
    public Object getEditedObject()
    {
        return styleUser;
    }

    @Override
    public void valuesChanged(Object source)
    {
		if (!delayedSave)
			save();
    }

    @Override
    public void save()
    {
        // Sends all four values on every save, whichever widget changed; the color is read from
        // the swatch's background, which is where setColorLabelState stores it.
        styleActuator.updateControlStyleFontSize(getSelectedFontSize(), styleUser, controlAdapter, this, owningView);
        styleActuator.updateControlStyleColor(styleColorPanel.getBackground(), styleUser, controlAdapter, this, owningView);
        styleActuator.updateHorizontalAlignment(getHorizontalAlignmentFromButtonState(), styleUser, controlAdapter, this, owningView);
        styleActuator.updateVerticalAlignment(getVerticalAlignmentFromButtonState(), styleUser, controlAdapter, this, owningView);

    }

    @Override
    public boolean load(Object editClass, View owningView, BasicEditor rootEditor)
    {
        // The argument is cast to TouchViewControlAdapter without a check; a control that is not a
        // StyleUser gives false and leaves the editor's state as it was.
        final TouchViewControl touchViewControl = ((TouchViewControlAdapter) editClass).getTouchViewControl();

        if (touchViewControl instanceof StyleUser)
        {
            return load((StyleUser) touchViewControl, (TouchViewControlAdapter) editClass, owningView, rootEditor);
        } else
        {
            return false;
        }
    }

    public boolean load(StyleUser styleUser, TouchViewControlAdapter controlAdapter, View owningView
            , BasicEditor rootEditor)
    {
        // Detached first because selecting in the combo box fires action events and setBackground
        // on the swatch fires a property change; either would reach valuesChanged and save values
        // that are only half loaded.
        removeListeners();
        this.controlAdapter = controlAdapter;
        this.styleUser = styleUser;
        this.owningView = (TouchViewAdapter) owningView;

        // Refilling here also drops any Not_Applicable item added by an earlier load, so that item
        // never piles up across loads.
        initFontSizes();

        final Style style = ((TouchViewAdapter) owningView).retrieveControlStyle(styleUser.getStyleKey());
        final TouchView touchView = ((TouchViewAdapter) owningView).getTouchView();
        final boolean supportsFontSize = styleUser.fetchSupportedAspects(touchView).contains(StyleUser.StyleAspect.FontSize);
        this.fontSizeBox.setEnabled(supportsFontSize);
        this.fontSizeBox.setSelectedItem(style.getFontSizeType());
        // If font size is not supported, we'll add a Not_Applicable item and use that.
        if (!supportsFontSize)
        {
            // For example, a control without the FontSize aspect gets the filtered sizes plus
            // Not_Applicable, shown in a disabled box, and save then passes Not_Applicable to the
            // actuator.
            this.fontSizeBox.addItem(FontSizeType.Not_Applicable);
            this.fontSizeBox.setSelectedItem(FontSizeType.Not_Applicable);
        }
        setColorLabelState(style.getColor());
        // Alignment buttons are set even when their panels end up hidden, so save still sends a
        // value for each axis.
        setHorizontalAlignmentButtonState(style.getHorizontalAlignment());
        setVerticalAlignmentButtonState(style.getVerticalAlignment());
        final boolean shouldShowHorizontalAlignment = styleUser.fetchSupportedAspects(touchView).contains(StyleUser.StyleAspect.HorizontalAlignment);
        final boolean shouldShowVerticalAlignment = styleUser.fetchSupportedAspects(touchView).contains(StyleUser.StyleAspect.VerticalAlignment);
        controlStylePanel.showHorizontalAlignmentPanel(shouldShowHorizontalAlignment);
        controlStylePanel.showVerticalAlignmentPanel(shouldShowVerticalAlignment);

        // Re-attached only after every widget holds the loaded values.
        addListeners();
        return true;
    }

    private void initFontSizes()
    {
        fontSizeBox.removeAllItems();
        // Reads the owningView field, so it must run after load has set that field.
        final List<FontSizeType> fontSizeTypes = FontSizeType.filteredValues(owningView.getTouchView());
        for (FontSizeType fontSizeType : fontSizeTypes)
        {
            fontSizeBox.addItem(fontSizeType);
        }
    }

    private FontSizeType getSelectedFontSize()
    {
        return (FontSizeType) fontSizeBox.getSelectedItem();
    }

    private void setColorLabelState(Color color)
    {
        styleColorPanel.setBackground(color);
    }

    private void removeListeners()
    {
        // valueChangeListener is inherited; removing it while it is not attached, as on the first
        // load, does nothing.
        fontSizeBox.removeActionListener(valueChangeListener);
        styleColorPanel.removePropertyChangeListener(valueChangeListener);
        leftAlignButton.removeActionListener(valueChangeListener);
        rightAlignButton.removeActionListener(valueChangeListener);
        centerAlignButton.removeActionListener(valueChangeListener);
        topAlignButton.removeActionListener(valueChangeListener);
        bottomAlignButton.removeActionListener(valueChangeListener);
        middleAlignButton.removeActionListener(valueChangeListener);
    }

    private void addListeners()
    {
        fontSizeBox.addActionListener(valueChangeListener);
        styleColorPanel.addPropertyChangeListener(valueChangeListener);
        leftAlignButton.addActionListener(valueChangeListener);
        rightAlignButton.addActionListener(valueChangeListener);
        centerAlignButton.addActionListener(valueChangeListener);
        topAlignButton.addActionListener(valueChangeListener);
        bottomAlignButton.addActionListener(valueChangeListener);
        middleAlignButton.addActionListener(valueChangeListener);
    }

    private void setHorizontalAlignmentButtonState(HorizontalAlignment horizontalAlignment)
    {
        // Any value other than Center or Right, null included, selects Left; the button group
        // built by the style panel then clears the other two buttons.
        if (horizontalAlignment == HorizontalAlignment.Center)
        {
            centerAlignButton.setSelected(true);
        } else if (horizontalAlignment == HorizontalAlignment.Right)
        {
            rightAlignButton.setSelected(true);
        } else
        {
            leftAlignButton.setSelected(true);
        }
    }

    private void setVerticalAlignmentButtonState(VerticalAlignment verticalAlignment)
    {
        if (verticalAlignment == VerticalAlignment.Center)
        {
            middleAlignButton.setSelected(true);
        } else if (verticalAlignment == VerticalAlignment.Bottom)
        {
            bottomAlignButton.setSelected(true);
        } else
        {
            topAlignButton.setSelected(true);
        }
    }

    private HorizontalAlignment getHorizontalAlignmentFromButtonState()
    {
        // Mirrors the setter: with neither Center nor Right selected the result is Left, so a load
        // followed by a save keeps Center and Right and turns any other stored value into Left.
        if (centerAlignButton.isSelected())
        {
            return HorizontalAlignment.Center;
        } else if (rightAlignButton.isSelected())
        {
            return HorizontalAlignment.Right;
        } else
        {
            return HorizontalAlignment.Left;
        }
    }

    private VerticalAlignment getVerticalAlignmentFromButtonState()
    {
        // The middle button maps back to VerticalAlignment.Center, and with neither middle nor
        // bottom selected the result is Top, matching the setter's default.
        if (middleAlignButton.isSelected())
        {
            return VerticalAlignment.Center;
        } else if (bottomAlignButton.isSelected())
        {
            return VerticalAlignment.Bottom;
        } else
        {
            return VerticalAlignment.Top;
        }
    }

}
