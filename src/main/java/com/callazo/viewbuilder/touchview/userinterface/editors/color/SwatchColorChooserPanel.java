/*
 * Lays out one radio-button swatch per supplied color provider in a grid eight columns wide, with
 * a button group allowing a single selection. Selecting a swatch writes its color into the
 * chooser's selection model and switches the swatch to the selected border. Hovering a swatch
 * shows a tooltip-style popup with the color's display name and RGB value; the popup closes when
 * the mouse leaves, when another popup opens, or when a one-shot four-second timer fires. The
 * constructor creates the timer and buildChooser creates the buttons, so the timer always exists
 * before any hover event.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.color;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.common.MultilineLabel;
import com.callazo.viewbuilder.touchview.foundation.view.color.ColorSwatchProvider;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.plaf.basic.BasicButtonListener;

/**
 * A SwatchColorChooserPanel displays and allows the user to select a list of specific color choices
 * in addition to transparent.
 */

public class SwatchColorChooserPanel extends AbstractColorChooserPanel
{
    /**
     * Icon shown for any swatch whose color has an alpha of zero, in place of a drawn color
     * square.
     */
    public static final VbImage TRANSPARENT_COLOR_IMAGE = new VbImage("/touchview/transparent_color.png");

    private List<ColorSwatchProvider> colors;
    private ButtonGroup colorSelectionButtonGroup;
    /**
     * Shared by every swatch, both as the drawn image size and as the button's fixed minimum,
     * maximum and preferred size.
     */
    private static final Dimension swatchSize = new Dimension(20, 20);
    private Border colorSelectionButtonBorder = BorderFactory.createLineBorder(Color.BLACK, 2);
    /**
     * Assigned only in buildChooser, because it copies the panel background at that moment; it
     * stays null before then.
     */
    private Border colorOutterButtonBorder;
    private Border colorInnerButtonBorder = BorderFactory.createLineBorder(Color.BLACK, 1);
    private Border colorUnselectedButtonBorder;
    /**
     * Selected and unselected borders are both three pixels wide, two outer plus one inner, so a
     * swatch does not shift when its selection changes; only the outer ring's color differs.
     */
    private Border colorSelectedButtonBorder = BorderFactory.createCompoundBorder(colorSelectionButtonBorder,colorInnerButtonBorder);

    /**
     * Constructs a SwatchColorChooser with a list of specific colors.
     * @param colors the list of color swatch providers (colors)
     */
    public SwatchColorChooserPanel(List<ColorSwatchProvider> colors)
    {
        setInheritsPopupMenu(true);
        this.colors = colors;
        // Non-repeating four-second timer that hides the popup through TimerAction; hideColorTip
        // uses it without a null check, so it must exist before any hover.
        popupTimer = new Timer(4000, new TimerAction());
        popupTimer.setRepeats(false);
    }

    /**
     * Builds the onscreen color chooser.
     */
    protected void buildChooser()
    {
        // colorOutterButtonBorder determines the background space the selection box occupies and should match the background color of the panel.
        colorOutterButtonBorder = BorderFactory.createLineBorder(getBackground(), 2);
        // Must be set before the loop below, because each ColorSelectionButton constructor applies
        // this border.
        colorUnselectedButtonBorder = BorderFactory.createCompoundBorder(colorOutterButtonBorder,colorInnerButtonBorder);

        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        colorSelectionButtonGroup = new ButtonGroup();
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        ColorSelectionModel model = getColorSelectionModel();
        Color selectedColor = null;
        if(model != null)
        {
            selectedColor = model.getSelectedColor();
        }
        ColorSelectionButton selectedColorSelectionButton = null;
        for(ColorSwatchProvider colorSwatchProvider : colors)
        {
            ColorSelectionButton colorSelectionButton = new ColorSelectionButton(colorSwatchProvider);
            // When the model is null or has no selection, equals(null) is false and nothing is
            // preselected. If several providers share the selected color, the last one wins.
            if(colorSwatchProvider.getColor().equals(selectedColor))
            {
                selectedColorSelectionButton = colorSelectionButton;
            }
            colorSelectionButtonGroup.add(colorSelectionButton);
            colorSelectionButton.addMouseListener(new ColorSelectionButtonListener(colorSelectionButton));
            add(colorSelectionButton, gridBagConstraints);
            // Wraps after column 7, giving eight columns; for example, the tenth swatch goes to
            // gridx 1, gridy 1.
            if (gridBagConstraints.gridx == 7)
            {
                gridBagConstraints.gridx = 0;
                gridBagConstraints.gridy++;
            }
            else
            {
                gridBagConstraints.gridx++;
            }
        }

        if(selectedColorSelectionButton != null)
        {
            // Selecting through the group runs ImageSelectionButtonModel.setSelected, which also
            // writes the color back to the model and applies the selected border.
            colorSelectionButtonGroup.setSelected(selectedColorSelectionButton.getModel(),true);
        }
    }

    //
    // Implementation for abstract class in AbstractColorChooserPanel
    //
    
    /**
     * {@inheritDoc}
     */
    public void updateChooser()
    {

    }

    /**
     * {@inheritDoc}
     */
    public String getDisplayName()
    {
        return "Choose Color";
    }

    /**
     * {@inheritDoc}
     */
    public Icon getSmallDisplayIcon()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public Icon getLargeDisplayIcon()
    {
        return null;
    }

    /**
     * A radio button that displays and represents the color swatch provider (color)
     */
    private class ColorSelectionButton extends JRadioButton
    {
        private ColorSwatchProvider colorSwatchProvider;
        private ColorSelectionButton(ColorSwatchProvider colorSwatchProvider)
        {
            this.colorSwatchProvider = colorSwatchProvider;
            ImageIcon imageIcon;
            // Only fully transparent colors use the shared image. Partly transparent colors are
            // drawn below.
            if(colorSwatchProvider.getColor().getAlpha() == 0)
            {
                imageIcon = TRANSPARENT_COLOR_IMAGE.getIcon();
            }
            else
            {
                // The image has no alpha channel, so the background fill followed by the swatch
                // fill blends any partial alpha into an opaque color.
                BufferedImage colorImage = new BufferedImage(swatchSize.width,swatchSize.height,BufferedImage.TYPE_INT_RGB);
                Graphics2D g2D = colorImage.createGraphics();
                g2D.setColor(getBackground());
                g2D.fillRect(0, 0, swatchSize.width, swatchSize.height);
                g2D.setColor(colorSwatchProvider.getColor());
                g2D.fillRect(0, 0, swatchSize.width, swatchSize.height);
                g2D.dispose();
                imageIcon = new ImageIcon(colorImage);
            }

            setIcon(imageIcon);
            init();
            setHorizontalAlignment(SwingConstants.CENTER);
            setVerticalAlignment(SwingConstants.CENTER);
            // The custom model is installed in the constructor, so the button group registers this
            // model when the button is added.
            setModel(new ImageSelectionButtonModel());
            setBorder(colorUnselectedButtonBorder);
            setBorderPainted(true);
        }

        private void init() {
            setMaximumSize(swatchSize);
            setMinimumSize(swatchSize);
            setPreferredSize(swatchSize);
        }
        private class ImageSelectionButtonModel extends JToggleButton.ToggleButtonModel
        {
            public void setSelected(boolean b)
            {
                // The superclass call comes first so isSelected reflects the new state. When the
                // group deselects the previous button, this method runs with false and restores
                // that button's unselected border.
                super.setSelected(b);
                if(isSelected())
                {
                    ColorSelectionModel model = getColorSelectionModel();
                    if(model != null)
                    {
                        model.setSelectedColor(colorSwatchProvider.getColor());
                    }
                    setBorder(colorSelectedButtonBorder);
                }
                else
                {
                    setBorder(colorUnselectedButtonBorder);
                }
            }
        }
    }

    /**
     * Popup state shared by popupColorTip, hideColorTip and the timer; at most one popup is
     * showing at a time.
     */
    protected JToolTip colorTip = null;
    protected Popup colorPopup = null;
    protected Timer popupTimer = null;
    protected static final Color COLOR_TIP_FOREGROUND_COLOR = new Color(27, 21, 255);

    /**
     * Sets up and displays a popup that contains the color's name and the associated RGB value of the object's associated colors.
     * @param colorSelectionButton the color selection button that contains the information to determine the popup contents
     */
    protected void popupColorTip(ColorSelectionButton colorSelectionButton)
    {
        // Closes any earlier popup and stops its timer first, so only one tip shows and the
        // four-second countdown restarts.
        hideColorTip();
        colorTip = colorSelectionButton.createToolTip();
        
        ColorSwatchProvider colorSwatchProvider = colorSelectionButton.colorSwatchProvider;
        String colorSwatchName = colorSwatchProvider.getDisplayName();
        Color swatchColor = colorSwatchProvider.getColor();
        // Alpha is not shown; for example, pure red yields "(255,0,0)".
        String rgbStringValue = "(" + swatchColor.getRed() + "," + swatchColor.getGreen() + "," + swatchColor.getBlue() + ")";
        // The newline separates the name from the RGB value before the text is formatted for the
        // tip.
        String compoundColorSwatchString = colorSwatchName + "\n" + rgbStringValue;
        String htmlColorSwatchToolTip = MultilineLabel.getHTMLFormattedString(compoundColorSwatchString, colorTip.getFont(), false, false, true);
        colorTip.setTipText(htmlColorSwatchToolTip);
        colorTip.setForeground(COLOR_TIP_FOREGROUND_COLOR);

        Point componentLocation = colorSelectionButton.getLocationOnScreen();
        int buttonHeight = colorSelectionButton.getHeight();
        int buttonWidth = colorSelectionButton.getWidth();
        // Places the popup at the button's horizontal center, four pixels below its bottom edge; a
        // 20 by 20 button at screen (100, 50) gives (110, 74).
        Point offsetFromComponent = new Point(componentLocation.x + buttonWidth / 2, componentLocation.y + buttonHeight + 4);
        PopupFactory popupFactory = PopupFactory.getSharedInstance();
        colorPopup = popupFactory.getPopup(colorSelectionButton, colorTip, offsetFromComponent.x, offsetFromComponent.y);
        colorPopup.show();
        // Starts the one-shot countdown that hides this popup if the mouse never leaves.
        popupTimer.start();
    }

    /**
     * Hides the color tip popup.
     */
    protected void hideColorTip()
    {
        if(colorPopup != null)
        {
            colorPopup.hide();
            // Clearing the reference makes a second hide call skip this block.
            colorPopup = null;
            if(colorTip != null)
            {
                // Uninstalls the UI delegate of the discarded tooltip, since a new tooltip is
                // created for every popup.
                colorTip.getUI().uninstallUI(colorTip);
            }
        }
        // Stops a pending countdown so it cannot hide a popup that opens later.
        if(popupTimer.isRunning())
        {
            popupTimer.stop();
        }
    }

    /**
     * Listener for the popup timer that hides the popup.
     */
    protected class TimerAction implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // Runs after the four-second delay on the event thread, as Swing timers do.
            hideColorTip();
        }
    }

    /**
     * Toggles the color tip popup on mouse in and out of the button
     */
    private class ColorSelectionButtonListener extends BasicButtonListener
    {
        public ColorSelectionButtonListener(ColorSelectionButton colorSelectionButton)
        {
            // Passes the button to BasicButtonListener, which this class extends to add the hover
            // popup behavior.
            super(colorSelectionButton);
        }

        public void mouseEntered(MouseEvent e)
        {
            // The cast holds because buildChooser registers this listener only on
            // ColorSelectionButton instances.
            popupColorTip((ColorSelectionButton)e.getSource());
        }

        public void mouseExited(MouseEvent e)
        {
            // Leaving a swatch closes its popup and cancels the timer.
            hideColorTip();
        }
    }
}
