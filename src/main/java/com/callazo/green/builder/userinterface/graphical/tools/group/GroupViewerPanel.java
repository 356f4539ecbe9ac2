/*
 * Shows every control related to a group as a column of radio-button thumbnails with bold titles,
 * and turns a click on a row into a selection in the view. load empties the panel first. For a
 * graphic view and a non-null group, it collects the group's related controls, z-orders them and
 * reverses that order, then builds one row per control. The row holding the view's focused control
 * starts selected. All rows share one ButtonGroup, so at most one button is selected, and
 * getSelectedControlButton maps that group's selection model back to its button.
 */
package com.callazo.green.builder.userinterface.graphical.tools.group;

import com.callazo.green.builder.foundation.GroupFacilitator;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.SelectActuator;
import com.callazo.green.builder.foundation.entities.ControlContainer;
import com.callazo.green.builder.foundation.entities.Group;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControlAttributes;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.SpringLayoutUtilities;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageManipulationUtility;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class GroupViewerPanel extends JPanel
{
    /**
     * Fetched once in the constructor; the mouse listener uses it to push a clicked control into
     * the view's selection.
     */
    private transient SelectActuator selectActuator;

    private static final Dimension FixedButtonDimension = new Dimension(98, 98);
    private static final Dimension FixedImageDimension = new Dimension(86, 86);
    private static final int FIXED_IMAGE_DIMENSIONAL_BORDER = 6;
    /**
     * The preview is scaled to fit 80x80 (86 minus 6) and then centred in the 86x86 image, so a
     * full-size preview keeps a 3-pixel margin on each side: (86 - 80) / 2 = 3.
     */
    private static final Dimension BorderedImageDimension =
            new Dimension(FixedImageDimension.width - FIXED_IMAGE_DIMENSIONAL_BORDER,
                    FixedImageDimension.height - FIXED_IMAGE_DIMENSIONAL_BORDER);

    /**
     * Applied by ImageSelectionButtonModel to the selected button only; other buttons get no
     * border.
     */
    private transient Border imageSelectionButtonBorder = BorderFactory.createLineBorder(new Color(70, 152, 226), 5);


    /**
     * Replaced on every graphic-view load, so buttons from earlier loads never stay in the group
     * that getSelectedControlButton reads.
     */
    private ButtonGroup buttonGroup = new ButtonGroup();

    private LanguageInfo languageInfo;
    /**
     * Set only when load receives a GraphicView; the background colour lookup and the mouse
     * listener both read it.
     */
    private transient View view;

    public GroupViewerPanel(ActuatorsDirector actuatorsDirector, LanguageInfo languageInfo)
    {
        selectActuator = (SelectActuator) actuatorsDirector.getActuator(SelectActuator.class);
        this.languageInfo = languageInfo;
        init();
    }

    private void init()
    {
        setLayout(new SpringLayout());
    }

    public void load(Group group, View view)
    {
        // Cleared before the type check, so a non-graphic view or a null group leaves the panel
        // empty.
        removeAll();
        SpringLayoutUtilities.makeCompactGrid(SpringLayoutUtilities.ComponentDirection.StripeHorizontally,
                this, 0, 0, 0, 0, 0, 0);

        // For any other view type, the previous view and button group stay in place, but the panel
        // shows no rows.
        if (view instanceof GraphicView)
        {
            this.view = view;
            buttonGroup = new ButtonGroup();

            if (group != null)
            {
                List<Control> controls = GroupFacilitator.getAllRelatedControls(group);
                List<Control> zOrderedcontrols = ((GraphicView)this.view).zOrderControls(controls);
                // Rows are listed in the reverse of the order zOrderControls returns.
                Collections.reverse(zOrderedcontrols);

                // Decides which new button starts selected.
                Control focusedControl = this.view.getFocusedControl();

                for (Control control : zOrderedcontrols)
                {
                    ControlSelectionButton controlSelectionButton = buildControlSelectionButton(control, focusedControl);

                    JComponent controlPanel = buildControlPanel(controlSelectionButton);
                    add(controlPanel);
                }

                // Lays out one column with one row per control; for example, 3 related controls
                // give a 3 x 1 grid.
                SpringLayoutUtilities.makeCompactGrid(SpringLayoutUtilities.ComponentDirection.StripeHorizontally,
                        this, controls.size(), 1, 0, 0, 0, 0);
            }
        }

        revalidate();
        repaint();
    }

    private ControlSelectionButton buildControlSelectionButton(Control control, Control focusedControl)
    {
        ControlSelectionButton controlSelectionButton = new ControlSelectionButton(control);
        // Added to the shared group before setSelected, so selecting this button clears any other
        // selected button in the group.
        buttonGroup.add(controlSelectionButton);
        if (control.equals(focusedControl))
        {
            controlSelectionButton.setSelected(true);
        }
        return controlSelectionButton;
    }

    private JComponent buildControlPanel(final ControlSelectionButton controlSelectionButton)
    {
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));

        Control control = controlSelectionButton.getControl();

        String controlName = control.getTitle(languageInfo);

        // Walks up to the outermost container. For example, a control titled "OK" whose chain ends
        // at a container titled "Main" is labelled "OK (Main)".
        if (control.getContainer() != null)
        {
            // label with the title of the outermost container
            ControlContainer controlsContainer = control.getContainer();
            while (controlsContainer.getContainer() != null)
                controlsContainer = controlsContainer.getContainer();


            controlName += " (" + controlsContainer.getTitle(languageInfo) + ")";
        }

        JLabel controlTypeLabel = new JLabel(controlName);
        Font currentFont = controlTypeLabel.getFont();
        Font newFont = new Font(currentFont.getName(), Font.BOLD, currentFont.getSize());
        controlTypeLabel.setFont(newFont);
        controlTypeLabel.setHorizontalAlignment(SwingConstants.LEFT);


        // One listener is shared by the button, the label and the row panel. The label and the
        // panel carry the button as a client property keyed by the class name, so the listener can
        // find the button from whichever of them got the click.
        ControlSelectionPanelListener controlSelectionPanelListener = new ControlSelectionPanelListener();
        controlTypeLabel.addMouseListener(controlSelectionPanelListener);

        controlTypeLabel.putClientProperty(ControlSelectionButton.class.getName(), controlSelectionButton);
        labelPanel.addMouseListener(controlSelectionPanelListener);
        controlSelectionButton.addMouseListener(controlSelectionPanelListener);

        labelPanel.putClientProperty(ControlSelectionButton.class.getName(), controlSelectionButton);

        labelPanel.add(controlSelectionButton);
        labelPanel.add(controlTypeLabel);
        labelPanel.add(Box.createHorizontalGlue());
        return labelPanel;
    }

    /**
     * Radio button whose icon is the control's preview, drawn on the colour it sits on.
     */
    public class ControlSelectionButton extends JRadioButton
    {
        private transient Control control;

        private ControlSelectionButton(Control control)
        {
            this.control = control;
            init();
        }

        private Control getControl()
        {
            return control;
        }

        private void init()
        {
            BufferedImage scaledImage = ImageManipulationUtility.scaleImageToFit(control.getPreview(), BorderedImageDimension);
            BufferedImage buttonImage = new BufferedImage(FixedImageDimension.width, FixedImageDimension.height, BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D g2d = (Graphics2D) buttonImage.getGraphics();
            // The whole square is filled first, so any area the scaled preview does not cover
            // shows the background colour.
            g2d.setColor(getBackgroundColor(control));
            g2d.fillRect(0, 0, FixedImageDimension.width, FixedImageDimension.height);

            // Centres the scaled preview. For example, an 80x40 result gives x = (86 - 80) / 2 = 3
            // and y = (86 - 40) / 2 = 23.
            int x = (FixedImageDimension.width - scaledImage.getWidth()) / 2;
            int y = (FixedImageDimension.height - scaledImage.getHeight()) / 2;

            g2d.drawImage(scaledImage, x, y, null);
            g2d.dispose();

            ImageIcon imageIcon = new ImageIcon(buttonImage);
            this.setIcon(imageIcon);
            this.setHorizontalAlignment(SwingConstants.CENTER);
            // Replacing the model means every later selection change also switches the border;
            // this runs in the constructor, before the button joins the ButtonGroup.
            this.setModel(new ImageSelectionButtonModel());
            this.setRolloverEnabled(true);
            ImageIcon rolloverImageIcon = new ImageIcon(ImageManipulationUtility.brightenImage(buttonImage));
            this.setRolloverIcon(rolloverImageIcon);
            // Fixing the minimum, preferred and maximum sizes to 98x98 keeps every button the same
            // size inside the row's BoxLayout.
            ControlSelectionButton.this.setMaximumSize(FixedButtonDimension);
            ControlSelectionButton.this.setMinimumSize(FixedButtonDimension);
            ControlSelectionButton.this.setPreferredSize(FixedButtonDimension);
        }

        /**
         * Starts from the view's colour and overrides it only when the control's direct container
         * is a FlowControl with its own background enabled; outer containers are not examined.
         */
        private Color getBackgroundColor(Control control)
        {
            Color backgroundColor = view.getBackgroundColor();

            if (control.getContainer() != null)
            {
                ControlContainer controlsContainer = control.getContainer();
                if (controlsContainer instanceof FlowControl)
                {
                    FlowControl controlsFlowControlContainer = (FlowControl)controlsContainer;
                    FlowControlAttributes flowControlAttributes = controlsFlowControlContainer.getAttributes();
                    if (flowControlAttributes.getUseBackgroundColor())
                    {
                        backgroundColor = flowControlAttributes.getBackgroundColor();
                    }
                }
            }
            return backgroundColor;
        }

        /**
         * Keeps the border in step with the selection on every setSelected call, including the
         * calls the ButtonGroup makes when it clears another button.
         */
        private class ImageSelectionButtonModel extends JToggleButton.ToggleButtonModel
        {
            @Override
            public void setSelected(boolean b)
            {
                super.setSelected(b);
                // Reads the state back instead of trusting b, because the ButtonGroup can refuse
                // to clear its currently selected button.
                boolean isSelected = isSelected();
                ControlSelectionButton.this.setBorderPainted(isSelected);
                if (isSelected)
                {
                    ControlSelectionButton.this.setBorder(imageSelectionButtonBorder);
                }
                else
                {
                    ControlSelectionButton.this.setBorder(null);
                }
            }

            /**
             * Lets code that only holds the group's selection model reach the button that owns it.
             */
            public ControlSelectionButton getSelectionButton()
            {
                return ControlSelectionButton.this;
            }
        }
    }

    private class ControlSelectionPanelListener implements MouseListener
    {
        /**
         * Shared by all three components of a row. It is true while the pointer is over any of
         * them, so a press dragged away and released elsewhere does nothing.
         */
        private boolean inBounds = false;

        @Override
        public void mouseClicked(MouseEvent e)
        {

        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            if (inBounds)
            {
                JComponent sourceComponent = (JComponent) e.getSource();

                ControlSelectionButton controlSelectionButton;

                if (sourceComponent instanceof ControlSelectionButton)
                {
                    controlSelectionButton = (ControlSelectionButton) sourceComponent;
                }
                else
                {
                    // Labels and panels resolve to their button through the client property set in
                    // buildControlPanel; a component without one gives null and is ignored.
                    controlSelectionButton = (ControlSelectionButton) sourceComponent.getClientProperty(ControlSelectionButton.class.getName());
                }

                if (controlSelectionButton != null)
                {
                    // Compared by identity; releasing on the already focused control changes
                    // nothing and sends no new selection.
                    if (view.getFocusedControl() != controlSelectionButton.getControl())
                    {
                        controlSelectionButton.setSelected(true);
                        selectActuator.selectControl(controlSelectionButton.getControl(), view, false);
                    }
                }
            }
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
        }

        @Override
        public void mouseEntered(MouseEvent e)
        {
            inBounds = true;
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
            inBounds = false;
        }
    }

    /**
     * Returns null when nothing is selected. The cast holds because each button installs
     * ImageSelectionButtonModel before it is added to the group.
     */
    public ControlSelectionButton getSelectedControlButton()
    {
        ControlSelectionButton.ImageSelectionButtonModel imageSelectionButtonModel =
                (ControlSelectionButton.ImageSelectionButtonModel) buttonGroup.getSelection();

        if (imageSelectionButtonModel != null)
        {
            return imageSelectionButtonModel.getSelectionButton();
        }
        return null;
    }
}
