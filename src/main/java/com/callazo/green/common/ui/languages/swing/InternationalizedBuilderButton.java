/*
 * Builds the flat builder tool bar button on top of InternationalizedButton, showing hover and
 * press by swapping its own border and background from mouse events. The three-argument
 * constructor does all the styling and the other constructors delegate to it. The one-argument
 * form takes the language from the action when it is an InternationalizedAbstractAction, and shows
 * the icon only. Hover and press state live only in the border and background, which go back to
 * the background captured at construction.
 */
package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * The flat tool bar button of the builder tools: no border until the mouse is over it, a light
 * background while hovered and a darker one while pressed.
 */
public class InternationalizedBuilderButton extends InternationalizedButton
{
    /**
     * The 2-pixel empty inset equals the 1-pixel line plus the 1-pixel inset of the hover border,
     * so the content does not move when the borders swap.
     */
    public static final Border DEFAULT_BORDER = BorderFactory.createEmptyBorder(2, 2, 2, 2);
    public static final Border ON_MOUSEOVER_BORDER = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(49, 106, 197)), BorderFactory.createEmptyBorder(1, 1, 1, 1));
    public static final Color ON_MOUSE_OVER_BACKGROUND = new Color(193, 210, 238);
    public static final Color ON_BUTTON_PRESSED_BACKGROUND = new Color(152, 181, 226);

    public InternationalizedBuilderButton(Action action)
    {
        // For any other kind of action the language is null, so no font is set until
        // languageInfoChanged is called.
        this(action, action instanceof InternationalizedAbstractAction ? ((InternationalizedAbstractAction) action).getLanguageInfo() : null, SHOW_ICON);
    }

    /**
     * Set only by the four-argument constructor, otherwise null.
     */
    private Object actionObject;

    /**
     * @param actionObject an object the action works with (for example the drawing attributes of
     *        a drawing tool), handed back by getActionObject
     */
    public InternationalizedBuilderButton(Action action, LanguageInfo languageInfo, int display, Object actionObject)
    {
        // Delegating first means the styling and mouse listener exist before the object is stored.
        this(action, languageInfo, display);
        this.actionObject = actionObject;
    }

    public Object getActionObject()
    {
        return actionObject;
    }

    /**
     * @param display SHOW_TEXT, SHOW_ICON or SHOW_TEXT_AND_ICON
     */
    public InternationalizedBuilderButton(Action action, LanguageInfo languageInfo, int display)
    {
        super(action, languageInfo, display);
        setBorder(DEFAULT_BORDER);
        setFocusable(false);
        // With content-area filling off but the button opaque, only the plain background is
        // painted, so setBackground alone shows the hover and pressed states.
        setContentAreaFilled(false);
        setOpaque(true);
        // Captured after styling so every mouse state can return to it.
        final Color normalBackground = getBackground();
        addMouseListener(new MouseAdapter()
        {
            public void mouseEntered(MouseEvent event)
            {
                if (isEnabled())
                {
                    setBorder(ON_MOUSEOVER_BORDER);
                    setBackground(ON_MOUSE_OVER_BACKGROUND);
                }
            }

            public void mouseExited(MouseEvent event)
            {
                setBorder(DEFAULT_BORDER);
                setBackground(normalBackground);
            }

            public void mousePressed(MouseEvent event)
            {
                if (isEnabled())
                {
                    setBackground(ON_BUTTON_PRESSED_BACKGROUND);
                }
            }

            public void mouseReleased(MouseEvent event)
            {
                // A release still over an enabled button goes back to the hover look; a release
                // after dragging off it gives the normal background.
                setBackground(contains(event.getPoint()) && isEnabled() ? ON_MOUSE_OVER_BACKGROUND : normalBackground);
            }
        });
    }
}
