/*
 * Builds a flat toggle button for the builder tool bar that shows its selected state through the
 * background and border. An item listener does this, so it covers clicks and setSelected calls
 * alike. The mouse listener handles only the border while hovering. The display flags and the
 * language font are applied at construction and again on each language change, after the action's
 * own texts have been refreshed.
 */
package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JToggleButton;

/**
 * The flat tool bar toggle button of the builder tools, looking like InternationalizedBuilderButton
 * and keeping the pressed background while it is selected.
 */
public class InternationalizedBuilderToggleButton extends JToggleButton implements InternationalizationObserver
{
    /**
     * Bit flags from InternationalizedButton: 1 shows the text, 2 the icon.
     */
    private final int display;
    private final Color normalBackground;

    /**
     * @param display InternationalizedButton.SHOW_TEXT, SHOW_ICON or SHOW_TEXT_AND_ICON
     */
    public InternationalizedBuilderToggleButton(Action action, LanguageInfo languageInfo, int display)
    {
        super(action);
        this.display = display;
        // Runs before the border and background settings, and reads the name and icon the action
        // already holds.
        applyLanguage(languageInfo);
        setBorder(InternationalizedBuilderButton.DEFAULT_BORDER);
        setFocusable(false);
        setContentAreaFilled(false);
        setOpaque(true);
        // Captured only after setOpaque, so deselecting restores the background the button had
        // before any selection colour.
        normalBackground = getBackground();
        addMouseListener(new MouseAdapter()
        {
            public void mouseEntered(MouseEvent event)
            {
                if (isEnabled())
                    setBorder(InternationalizedBuilderButton.ON_MOUSEOVER_BORDER);
            }

            public void mouseExited(MouseEvent event)
            {
                // A selected button keeps the highlighted border after the mouse leaves, so the
                // selection stays visible.
                setBorder(isSelected() ? InternationalizedBuilderButton.ON_MOUSEOVER_BORDER : InternationalizedBuilderButton.DEFAULT_BORDER);
            }
        });
        // Also fires when setSelected is called in code, for example by a button group deselecting
        // this button.
        addItemListener(e -> showSelection(e.getStateChange() == ItemEvent.SELECTED));
    }

    private void showSelection(boolean selected)
    {
        setBackground(selected ? InternationalizedBuilderButton.ON_BUTTON_PRESSED_BACKGROUND : normalBackground);
        setBorder(selected ? InternationalizedBuilderButton.ON_MOUSEOVER_BORDER : InternationalizedBuilderButton.DEFAULT_BORDER);
    }

    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        // Refreshing the action first lets applyLanguage copy its new name, icon and tool tip.
        if (getAction() instanceof InternationalizedAbstractAction)
            ((InternationalizedAbstractAction) getAction()).languageInfoChanged(languageInfo);
        applyLanguage(languageInfo);
    }

    private void applyLanguage(LanguageInfo languageInfo)
    {
        // A null language still reapplies the display flags but leaves the font as it is.
        InternationalizedComponents.applyDisplay(this, display);
        if (languageInfo != null)
            setFont(languageInfo.getFont());
    }
}
