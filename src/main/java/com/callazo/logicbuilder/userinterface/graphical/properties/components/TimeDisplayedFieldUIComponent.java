/*
 * Edits a time-valued displayed field with a SwingTimeControl placed in a bordered panel. The
 * isSeconds flag picks the conversion in both directions. setDisplayedField turns the field into a
 * number, either through TimeUtility or by parsing the value as an integer. save turns the
 * control's number back into a string the same way before storing it in the field. Edits are saved
 * when the control loses focus or when Enter is released; F1 opens help, and a right-button
 * release opens the popup. Definition mode disables the control and routes clicks to a selection
 * listener instead.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.SwingTimeControl;
import com.callazo.logicbuilder.foundation.TimeUtility;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.RendererConstants;
import com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Handles UI editing of Time displayed fields.
 */
public class TimeDisplayedFieldUIComponent extends AbstractDisplayedFieldUIComponent
{
    /**
     * Shared by every instance: the basic focus border sits outside, with an empty inset of 1 top,
     * 8 left, 0 bottom and 1 right between it and the time control.
     */
    private static final Border FOCUSED_EDITOR_BORDER_WITH_BUFFER =
                        BorderFactory.createCompoundBorder(RendererConstants.FOCUS_BORDER_BASIC,
                                                           BorderFactory.createEmptyBorder(1, 8, 0, 1));

    private JPanel mainPanel;
    private SwingTimeControl swingTimeControl;
    private MouseListener selectionMouseListener;
    private SwingTimeControl.TimeFormat timeFormat;
    /**
     * When true, the field's value is converted through TimeUtility; when false, it is stored as a
     * plain integer string.
     */
    private boolean isSeconds;

    /**
     * Constructs the TimeDisplayedFieldUIComponent.
     * @param applicationLanguageInfo The application LanguageInfo.
     * @param frameParentHTMLViewer The frame parent HTML viewer, allowing popping up HTML windows as needed.
     * @param timeFormat The time format.
     * @param isSeconds Indicates whether this field is seconds-based.
     */
    public TimeDisplayedFieldUIComponent(LanguageInfo applicationLanguageInfo, FrameParentHTMLViewer frameParentHTMLViewer,
                                         SwingTimeControl.TimeFormat timeFormat, boolean isSeconds,ExternalPopupAssistant externalPopupAssistant)
    {
        super(applicationLanguageInfo, frameParentHTMLViewer, externalPopupAssistant);
        this.timeFormat = timeFormat;
        this.isSeconds = isSeconds;
    }

    /**
     * @see AbstractDisplayedFieldUIComponent#setupUI()
     */
    protected void setupUI()
    {
        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

        swingTimeControl = new SwingTimeControl(timeFormat);
        // The control draws no border of its own; the panel's compound border supplies the focused
        // look.
        swingTimeControl.setBorder(null);

		mainPanel.setBackground (RendererConstants.FOCUSED_BACKGROUND_COLOR);
		mainPanel.setBorder(FOCUSED_EDITOR_BORDER_WITH_BUFFER);
		mainPanel.add (swingTimeControl);
		// Glue after the control takes up the spare width to its right.
		mainPanel.add (Box.createHorizontalGlue());

        // Losing focus commits the edit, so tabbing or clicking away saves without needing Enter.
        swingTimeControl.addFocusListener(new FocusAdapter()
		{
		    /**
		     * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
		     */
		    public void focusLost(FocusEvent focusEvent)
		    {
			    save();
		    }
		});

        swingTimeControl.addKeyListener(new KeyAdapter()
		{
		    /**
		     * @see KeyAdapter#keyReleased(java.awt.event.KeyEvent)
		     */
		    public void keyReleased(KeyEvent e)
		    {
		        // Checked on key release: Enter saves without moving focus, F1 shows help, and
		        // other keys are left to the control.
		        if (e.getKeyCode()==KeyEvent.VK_ENTER)
		            save();
		        else if (e.getKeyCode()==KeyEvent.VK_F1)
		            showHelp();
		    }
		});

        swingTimeControl.addMouseListener(new MouseAdapter()
        {
            /**
             * @see MouseAdapter#mouseReleased(MouseEvent)
             */
            public void mouseReleased(MouseEvent e)
            {
                if (e.getButton()== MouseEvent.BUTTON3)
                    showPopup(swingTimeControl, e.getPoint());
            }
        }
        );
    }

    /**
     * @see com.callazo.logicbuilder.userinterface.graphical.properties.components.AbstractDisplayedFieldUIComponent#getComponentToAugment()
     */
    protected JComponent getComponentToAugment()
    {
        // The base class augments the bordered panel, not the bare control.
        return mainPanel;
    }

    /**
     * @see AbstractDisplayedFieldUIComponent#setDisplayedField(com.callazo.logicbuilder.foundation.displayedfields.DisplayedField)
     */
    public void setDisplayedField(DisplayedField displayedField)
    {
        super.setDisplayedField(displayedField);
        int timeAsNumber;
        // With isSeconds false, a field value of "90" sets the control to 90; a value that is not
        // a decimal integer makes Integer.parseInt throw NumberFormatException out of this method.
        if (isSeconds)
        {
            timeAsNumber = TimeUtility.getTimeInSeconds(displayedField);
        }
        else
            timeAsNumber = Integer.parseInt(displayedField.getValue());
        swingTimeControl.setValue(timeAsNumber);
        // The font comes from the field's control program language, not the application language.
        swingTimeControl.setFont(displayedField.getControlProgramLanguageInfo().getFont());
    }

    /**
     * @see com.callazo.logicbuilder.userinterface.graphical.properties.components.AbstractDisplayedFieldUIComponent#getActualUIObject()
     */
    public Object getActualUIObject()
    {
        return getComponent();
    }

    /**
     * Saves the edited time to the displayed field.
     */
    private void save()
    {
        // Mirrors setDisplayedField: with isSeconds false, a control value of 90 is stored as
        // "90"; otherwise TimeUtility formats it.
        int timeAsNumber = swingTimeControl.getValue();
        String timeAsString;
        if (isSeconds)
        {
            timeAsString = TimeUtility.getTimeAsString(timeAsNumber);
        }
        else
            timeAsString = Integer.toString(timeAsNumber);
        displayedField.setValue(timeAsString);
    }

    /**
     * @see com.callazo.logicbuilder.userinterface.graphical.properties.components.AbstractDisplayedFieldUIComponent#finished()
     */
    public void finished()
    {
        // Removes only the definition-mode listener; the right-click listener added in setupUI
        // stays.
        swingTimeControl.removeMouseListener(selectionMouseListener);
    }

    /**
     * @see com.callazo.logicbuilder.userinterface.graphical.properties.components.AbstractDisplayedFieldUIComponent#setDefinitionMode(com.callazo.logicbuilder.userinterface.graphical.properties.SelectionListener)
     */
    public void setDefinitionMode(final SelectionListener selectionListener)
    {
        super.setDefinitionMode(selectionListener);
        swingTimeControl.setEnabled(false);
        // The previous selection listener is removed first so that repeated calls do not stack
        // listeners that each report the same click.
        swingTimeControl.removeMouseListener(selectionMouseListener);
        selectionMouseListener = new MouseAdapter()
        {
            /**
             * @see MouseAdapter#mouseClicked(MouseEvent)
             */
            public void mouseClicked(MouseEvent e)
            {
                // The last argument is true unless Control was held during the click.
                selectionListener.selected(displayedField, TimeDisplayedFieldUIComponent.this, !e.isControlDown());
            }
        };
        swingTimeControl.addMouseListener(selectionMouseListener);
    }

    /**
     * @see com.callazo.logicbuilder.userinterface.graphical.properties.components.AbstractDisplayedFieldUIComponent#highlight(boolean, java.awt.Color)
     */
    public void highlight(boolean isHighlighted, Color highlightColor)
    {
        RendererConstants.highlightBackground(getComponent(), isHighlighted, highlightColor);
    }

    /**
     * @see com.callazo.logicbuilder.userinterface.graphical.properties.components.AbstractDisplayedFieldUIComponent#setFocus()
     */
    public void setFocus()
    {
        EnumerationDisplayedFieldUIComponent.ensureParentTabPaneIsVisible(swingTimeControl);
        // Focus is requested later on the event queue, after events already queued behind the call
        // that makes the parent tab visible.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                swingTimeControl.requestFocus();
            }
        });
    }

    /**
     * @see AbstractDisplayedFieldUIComponent#setEditable(boolean)
     */
    public void setEditable(boolean editable)
    {
        super.setEditable(editable);
        // Enabled state tracks editability; a disabled control cannot take focus or key input, so
        // neither save trigger fires from the user.
        swingTimeControl.setEnabled(editable);
    }
}
