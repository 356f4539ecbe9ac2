/*
 * Builds a Swing editor where the user lines up a mask over the association's original image,
 * pastes a replacement mask from the clipboard, or copies the original image or the mask out. The
 * constructor takes the association's stored mask, or derives one by filling the polygon of its
 * navigation-region joints, and then setupUI assembles the preview, buttons, offset spinners and
 * arrow-key bindings. The spinners, their arrow buttons and the arrow keys all end in
 * applyNewMask, which copies the spinner values onto currentMask and repaints the preview. save
 * writes the mask into the association's variable-color part and passes the association back to
 * the overlord.
 */
package com.callazo.green.builder.userinterface.graphical.association;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.association.AssociationImage;
import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageAssociationOverlord;
import com.callazo.green.builder.foundation.association.Mask;
import com.callazo.green.builder.foundation.association.parts.PartType;
import com.callazo.green.builder.foundation.association.parts.variablecolor.VariableColorAssociationPart;
import com.callazo.green.common.dluux.utilities.MultilineLabel;
import com.callazo.green.common.foundation.ClipboardAssistant;
import com.callazo.green.common.foundation.SmallestRectangle;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ManualOverrideVariableColorRegionPanel {
    private JPanel mainPanel;
    private MyPanel workingPanel;
    private ImageAssociationOverlord overlord;
    private ImageAssociation currentAssociation;
    private LanguageInfo lookup;
    /**
     * Stays null when the association has no stored mask and generateMask finds no usable joints,
     * so every method that reads it checks for null first.
     */
    private Mask currentMask = null;
    /**
     * Hold the mask's offset in pixels, bounded from 0 to the source image's width or height with
     * a step of 1.
     */
    private JSpinner xOffsetField, yOffsetField;
    private Action moveLeftAction, moveRightAction, moveUpAction, moveDownAction;

    /**
     * Preview surface sized to the overlord's current image size; it paints the original image and
     * then outlines the current mask in magenta over it.
     */
    private class MyPanel extends JPanel {
        private Painter painter = new Painter();
        private BufferedImage original;

        public MyPanel() {
            setPreferredSize(overlord.getCurrentImageSize());
            BufferedImage temp = overlord.getOriginalBufferedImage();
            // A sub-image over the full bounds; per BufferedImage.getSubimage it shares pixel data
            // with the image the overlord returns.
            original = temp.getSubimage(0, 0, temp.getWidth(), temp.getHeight());
            overlord.getVariableColorBufferedImage();
        }

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            Dimension dim = getSize();
            // Fills the whole component in the graphics context's current color before the image
            // is drawn, so any area the image does not cover is painted over too.
            g.fillRect(0, 0, dim.width, dim.height);
            painter.paintBufferedImage(g2, original);
            // The mask is drawn last so it sits on top of the image, and it is read on every
            // repaint, so changes made by applyNewMask or paste show after the next repaint.
            if (currentMask != null)
                currentMask.paint(g2, Color.magenta, true);
        }
    }

    /**
     * Always throws; the panel can only be built with an overlord, an association and a language
     * lookup.
     */
    public ManualOverrideVariableColorRegionPanel() {
        throw new RuntimeException("Cannot instantiate default constructor for this class!");
    }

    public ManualOverrideVariableColorRegionPanel(ImageAssociationOverlord overlord, ImageAssociation association, LanguageInfo lookup) {
        this.overlord = overlord;
        this.currentAssociation = association;
        this.lookup = lookup;
        // A stored mask wins; otherwise one is derived from the navigation region, and the result
        // may still be null.
        if (currentAssociation.getMask() != null)
            currentMask = currentAssociation.getMask();
        else
            currentMask = generateMask(currentAssociation);
        // Must run after currentMask is set, because the spinners take their starting values from
        // the mask's offset.
        setupUI();
    }

    public JPanel getPanel() {
        return mainPanel;
    }

    /**
     * The four move actions are created first because getButtonPanel hands them to the arrow
     * buttons and addKeyListeners binds them to keys. getWorkingPanel runs before any listener can
     * fire, so workingPanel is set before applyNewMask repaints it.
     */
    public void setupUI() {
        mainPanel = new JPanel(new BorderLayout());
        JPanel outterPanel = new JPanel(new BorderLayout());
        moveLeftAction = new MoveHorizontallyAction(true);
        moveRightAction = new MoveHorizontallyAction(false);
        moveUpAction = new MoveVerticallyAction(true);
        moveDownAction = new MoveVerticallyAction(false);
        outterPanel.add(getWorkingPanel(), BorderLayout.CENTER);
        mainPanel.add(outterPanel, BorderLayout.CENTER);
        mainPanel.add(getButtonPanel(), BorderLayout.WEST);
        mainPanel.add(getInstructionPanel(), BorderLayout.NORTH);
        addKeyListeners();
    }

    private JPanel getInstructionPanel() {
        JPanel outterPanel = new JPanel(new BorderLayout());
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        MultilineLabel label = new MultilineLabel(lookup.getText("image-association.manual-override.instructions"));
        panel.add(label);
        // Fixes the instruction text at 300 by 80 pixels, and the horizontal glue after it keeps
        // it on the left edge.
        label.setPreferredSize(new Dimension(300, 80));
        panel.add(Box.createHorizontalGlue());
        outterPanel.add(panel, BorderLayout.CENTER);
        outterPanel.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.SOUTH);
        outterPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        return outterPanel;
    }

    private JPanel getWorkingPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        workingPanel = new MyPanel();
        JScrollPane scroll = new JScrollPane(workingPanel);
        Border border = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10),
                BorderFactory.createLoweredBevelBorder());
        scroll.setBorder(border);
        panel.add(new JLabel(lookup.getText("image-association.manual-override.preview")), BorderLayout.NORTH);
        panel.add(scroll, BorderLayout.CENTER);
        // Clearing the scroll pane's UI input maps for all three conditions removes its default
        // arrow-key scrolling, so the arrow keys reach the move bindings that addKeyListeners
        // registers on mainPanel instead of scrolling the view.
        SwingUtilities.replaceUIInputMap(scroll, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, null);
        SwingUtilities.replaceUIInputMap(scroll, JComponent.WHEN_IN_FOCUSED_WINDOW, null);
        SwingUtilities.replaceUIInputMap(scroll, JComponent.WHEN_FOCUSED, null);
        return panel;
    }

    private JPanel getButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(getRasterButtonPanel());
        return panel;
    }

    private JPanel getRasterButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        JButton copyOriginalButton = new JButton(lookup.getText("image-association.manual-override.copy-original"));
        JButton copyMaskButton = new JButton(lookup.getText("image-association.manual-override.copy-mask"));
        JButton pasteButton = new JButton(lookup.getText("image-association.manual-override.paste-mask"));
        // SpinnerNumberModel rejects a starting value outside its bounds, so a mask whose offset
        // lies beyond the source image's size would make this constructor throw.
        xOffsetField = new JSpinner(new SpinnerNumberModel(currentMask == null ? 0 : currentMask.getXOffset(), 0, overlord.getImageMap().getSourceImage().getWidth(), 1));
        yOffsetField = new JSpinner(new SpinnerNumberModel(currentMask == null ? 0 : currentMask.getYOffset(), 0, overlord.getImageMap().getSourceImage().getHeight(), 1));
        // The paste button's preferred size is reused for all three buttons so they share one
        // width and stack evenly.
        pasteButton.doLayout();
        Dimension buttonSize = pasteButton.getPreferredSize();

        JPanel copyOriginalButtonPanel = new JPanel();
        copyOriginalButtonPanel.setLayout(new FlowLayout());
        copyOriginalButton.setPreferredSize(buttonSize);
        copyOriginalButtonPanel.add(copyOriginalButton);
        copyOriginalButtonPanel.setMaximumSize(buttonSize);
        // An alignment of 0.5 centers each button panel in the vertical box.
        copyOriginalButtonPanel.setAlignmentX(0.5f);
        panel.add(copyOriginalButtonPanel);

        JPanel copyMaskButtonPanel = new JPanel();
        copyMaskButtonPanel.setLayout(new FlowLayout());
        copyMaskButton.setPreferredSize(buttonSize);
        copyMaskButtonPanel.add(copyMaskButton);
        copyMaskButtonPanel.setMaximumSize(buttonSize);
        copyMaskButtonPanel.setAlignmentX(0.5f);
        panel.add(copyMaskButtonPanel);

        JPanel pasteButtonPanel = new JPanel();
        pasteButtonPanel.setLayout(new FlowLayout());
        pasteButton.setPreferredSize(buttonSize);
        pasteButtonPanel.add(pasteButton);
        pasteButtonPanel.setMaximumSize(buttonSize);
        pasteButtonPanel.setAlignmentX(0.5f);
        panel.add(pasteButtonPanel);
        panel.add(Box.createVerticalStrut(10));
        JPanel positionPanel = new JPanel();
        positionPanel.setLayout(new BoxLayout(positionPanel, BoxLayout.Y_AXIS));
        JPanel temp = getComponentWithHeaderPanel(xOffsetField, lookup.getText("image-association.manual-override.x-offset"));
        positionPanel.add(temp);
        temp = getComponentWithHeaderPanel(yOffsetField, lookup.getText("image-association.manual-override.y-offset"));
        positionPanel.add(temp);

        positionPanel.add(Box.createVerticalStrut(10));
        JPanel directionalPanel = getDirectionalButtonPanel(moveUpAction, moveDownAction, moveLeftAction, moveRightAction);
        positionPanel.add(directionalPanel);
        positionPanel.setAlignmentX(0.5f);
        panel.add(positionPanel);
        panel.add(Box.createVerticalGlue());
        Border border = BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(lookup.getText("image-association.manual-override.mask-position")),
                BorderFactory.createEmptyBorder(10, 10, 10, 10));
        positionPanel.setBorder(border);
        // Listeners are attached only after the spinners exist and hold their starting values, so
        // building them does not trigger applyNewMask.
        copyOriginalButton.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                copyOriginal();
            }
        });

        copyMaskButton.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                copyMask();
            }
        });

        pasteButton.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                paste();
            }
        });

        // Every change to either spinner, whether typed, from its own arrows or from the move
        // actions, ends in applyNewMask.
        xOffsetField.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                applyNewMask();
            }
        });

        yOffsetField.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                applyNewMask();
            }
        });

        return panel;
    }

    /**
     * When isLeft is true the action steps the x offset down by one, otherwise up by one.
     */
    private class MoveHorizontallyAction extends AbstractAction {
        private boolean isLeft;

        public MoveHorizontallyAction(boolean isLeft) {
            this.isLeft = isLeft;
        }

        public void actionPerformed(ActionEvent e) {
            moveHorizontally(isLeft);
        }
    }

    /**
     * When isUp is true the action steps the y offset down by one, which moves the mask up because
     * screen y grows downward.
     */
    private class MoveVerticallyAction extends AbstractAction {
        private boolean isUp;

        public MoveVerticallyAction(boolean isUp) {
            this.isUp = isUp;
        }

        public void actionPerformed(ActionEvent e) {
            moveVertically(isUp);
        }
    }

    /**
     * Lays the four buttons out in a 3 by 3 grid, filled row by row: corners and center are
     * 1-pixel rigid areas, so up, left, right and down land at north, west, east and south.
     */
    public static JPanel getDirectionalButtonPanel(Action moveUpAction, Action moveDownAction,
                                                   Action moveLeftAction, Action moveRightAction) {
        JPanel outterPanel = new JPanel();
        JPanel mainPanel = new JPanel(new GridLayout(3, 3));
        JButton upButton = new JButton(moveUpAction);
        JButton downButton = new JButton(moveDownAction);
        JButton leftButton = new JButton(moveLeftAction);
        JButton rightButton = new JButton(moveRightAction);

        upButton.setIcon(VbImage.IMAGE_ARROW_UP.getIcon());
        downButton.setIcon(VbImage.IMAGE_ARROW_DOWN.getIcon());
        leftButton.setIcon(VbImage.IMAGE_ARROW_LEFT.getIcon());
        rightButton.setIcon(VbImage.IMAGE_ARROW_RIGHT.getIcon());

        mainPanel.add(Box.createRigidArea(new Dimension(1, 1)));
        mainPanel.add(upButton);
        mainPanel.add(Box.createRigidArea(new Dimension(1, 1)));
        mainPanel.add(leftButton);
        mainPanel.add(Box.createRigidArea(new Dimension(1, 1)));
        mainPanel.add(rightButton);
        mainPanel.add(Box.createRigidArea(new Dimension(1, 1)));
        mainPanel.add(downButton);
        mainPanel.add(Box.createRigidArea(new Dimension(1, 1)));
        ImageIcon icon = VbImage.IMAGE_ARROW_UP.getIcon();
        // Buttons are sized from the up-arrow icon plus 4 pixels; a 16-pixel icon gives 20 by 20
        // buttons.
        Dimension buttonDimension = new Dimension(icon.getIconHeight() + 4, icon.getIconWidth() + 4);
        upButton.setPreferredSize(buttonDimension);
        downButton.setPreferredSize(buttonDimension);
        rightButton.setPreferredSize(buttonDimension);
        leftButton.setPreferredSize(buttonDimension);
        upButton.setSize(buttonDimension);
        downButton.setSize(buttonDimension);
        rightButton.setSize(buttonDimension);
        leftButton.setSize(buttonDimension);
        outterPanel.setAlignmentX(0.f);
        mainPanel.setAlignmentX(0.f);
        upButton.setAlignmentX(0.f);
        downButton.setAlignmentX(0.f);
        rightButton.setAlignmentX(0.f);
        leftButton.setAlignmentX(0.f);
        outterPanel.add(mainPanel);
        // Three button widths plus 20 pixels; with 20-pixel buttons that gives 80, and the panel
        // is pinned at 80 by 80 through its size, preferred, minimum and maximum so a BoxLayout
        // parent cannot stretch it.
        int size = (buttonDimension.width * 3) + 20;
        Dimension panelDimension = new Dimension(size, size);
        outterPanel.setSize(panelDimension);
        outterPanel.setPreferredSize(panelDimension);
        outterPanel.setMaximumSize(panelDimension);
        outterPanel.setMinimumSize(panelDimension);
        return outterPanel;
    }

    /**
     * Does nothing without a mask. The image spans from the offset to the mask's maximum corner:
     * an offset of (10, 5) with maxima (50, 25) gives a 40 by 20 image. A width or height of zero
     * or less makes the BufferedImage constructor throw.
     */
    private void copyMask() {
        if (currentMask == null)
            return;
        int width = currentMask.getMaximumX() - currentMask.getXOffset();
        int height = currentMask.getMaximumY() - currentMask.getYOffset();
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // A new TYPE_INT_RGB image starts black, so the copy holds the mask in magenta on black,
        // the same color that paste later turns back into a mask.
        currentMask.paint(bufferedImage, Color.magenta.getRGB(), currentMask.getXOffset(), currentMask.getYOffset());
        ClipboardAssistant.setClipboard(bufferedImage);
    }

    private void copyOriginal() {
        ClipboardAssistant.setClipboard(overlord.getOriginalBufferedImage());
    }

    /**
     * Does nothing when the clipboard holds no image. Otherwise the image is redrawn onto an RGB
     * image without alpha, so its pixels reach convertBufferedImageToMask as plain colors.
     */
    private void paste() {
        Image image = ClipboardAssistant.getImageFromClipboard();
        if (image == null)
            return;

        int width = image.getWidth(null);
        int height = image.getHeight(null);
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = bufferedImage.createGraphics();
        g2.drawImage(image, 0, 0, null);
        convertBufferedImageToMask(bufferedImage);
    }

    /**
     * Magenta pixels of the pasted image become the mask, so a mask copied out with copyMask and
     * pasted back keeps its shape. The new mask then takes the current spinner offsets through
     * applyNewMask.
     */
    private void convertBufferedImageToMask(BufferedImage bufferedImage) {
        AssociationImage image = new AssociationImage(bufferedImage, true);
        image.convertToMask(Color.magenta.getRGB());
        currentMask = new Mask(image, true);
        applyNewMask();
    }

    /**
     * The casts hold because both spinner models were built from int values. The panel repaints
     * even when there is no mask.
     */
    private void applyNewMask() {
        int x = (Integer) xOffsetField.getValue();
        int y = (Integer) yOffsetField.getValue();
        if (currentMask != null)
            currentMask.setOffset(x, y);
        workingPanel.repaint();
    }

    /**
     * Does nothing without a mask. getPart must return a VariableColorAssociationPart for the cast
     * to succeed; the part is switched on and given the mask along with its current offset before
     * the overlord receives the updated association.
     */
    public void save() {
        if (currentMask == null)
            return;
        VariableColorAssociationPart part = (VariableColorAssociationPart)
                currentAssociation.getPart(PartType.VariableColor);
        part.setEnabled(true);
        part.manuallySetMaskShape(currentMask, currentMask.getXOffset(), currentMask.getYOffset());
        overlord.updateAssociation(currentAssociation);
    }

    /**
     * Height in pixels that the header-panel helpers use to cap each row, so a BoxLayout parent
     * cannot stretch the rows vertically.
     */
    private static int JTEXTFIELD_HEIGHT = 25;

    /**
     * Stacks a header label above a row whose left component takes the center and grows with the
     * width, while the right component sits at the east edge behind a 15-pixel gap. Both are
     * capped at JTEXTFIELD_HEIGHT in height.
     */
    public static JPanel getSideBySideComponentsWithHeaderPanel(String headerText,
                                                                JComponent leftComponent,
                                                                JComponent rightComponent) {
        JPanel mainPanel = new JPanel();
        JPanel panel = new JPanel();
        JPanel innerPanel = new JPanel();
        JPanel rightInnerPanel = new JPanel();
        JLabel header = new JLabel(headerText);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        innerPanel.setLayout(new BorderLayout());
        innerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        innerPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, JTEXTFIELD_HEIGHT));
        rightInnerPanel.setLayout(new BoxLayout(rightInnerPanel, BoxLayout.X_AXIS));
        rightInnerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        rightInnerPanel.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 0));
        rightInnerPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, JTEXTFIELD_HEIGHT));
        panel.add(header);
        panel.add(innerPanel);
        innerPanel.add(leftComponent, BorderLayout.CENTER);
        innerPanel.add(rightInnerPanel, BorderLayout.EAST);
        rightInnerPanel.add(rightComponent);
        header.setAlignmentX(Component.LEFT_ALIGNMENT);
        leftComponent.setMaximumSize(new Dimension(Integer.MAX_VALUE, JTEXTFIELD_HEIGHT));
        leftComponent.setAlignmentX(Component.LEFT_ALIGNMENT);
        leftComponent.setMinimumSize(new Dimension(200, JTEXTFIELD_HEIGHT));
        leftComponent.setPreferredSize(new Dimension(200, JTEXTFIELD_HEIGHT));
        rightComponent.setMaximumSize(new Dimension(Integer.MAX_VALUE, JTEXTFIELD_HEIGHT));
        rightComponent.setMinimumSize(new Dimension(10, JTEXTFIELD_HEIGHT));
        rightComponent.setAlignmentX(Component.LEFT_ALIGNMENT);
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        mainPanel.add(panel);
        return mainPanel;

      }


    /**
     * Puts the header label above the component, left-aligned, and lets the component widen freely
     * while capping its height at JTEXTFIELD_HEIGHT.
     */
    public static JPanel getComponentWithHeaderPanel(JComponent component, String headerText) {
        JPanel panel = new JPanel();
        JLabel header = new JLabel(headerText);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(header);
        panel.add(component);
        component.setMaximumSize(new Dimension(Integer.MAX_VALUE, JTEXTFIELD_HEIGHT));
        component.setAlignmentX(Component.LEFT_ALIGNMENT);
        header.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        return panel;
    }


    /**
     * WHEN_IN_FOCUSED_WINDOW makes the arrow keys move the mask wherever focus sits inside the
     * window, not only when mainPanel itself has focus.
     */
    private void addKeyListeners() {
        mainPanel.registerKeyboardAction(moveLeftAction, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        mainPanel.registerKeyboardAction(moveRightAction, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        mainPanel.registerKeyboardAction(moveUpAction, KeyStroke  .getKeyStroke(KeyEvent.VK_UP, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        mainPanel.registerKeyboardAction(moveDownAction, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * At the spinner's bound getPreviousValue or getNextValue returns null, and setValue throws on
     * null; the catch swallows that, so pressing left at x = 0 leaves the offset unchanged.
     */
    private void moveHorizontally(boolean isLeft) {
        Object newValue;
        if (isLeft)
            newValue = xOffsetField.getPreviousValue();
        else
            newValue = xOffsetField.getNextValue();
        try {
            xOffsetField.setValue(newValue);
        } catch (Exception e) { }
    }

    /**
     * Same bound handling as moveHorizontally, applied to the y spinner: pressing up at y = 0 does
     * nothing.
     */
    private void moveVertically(boolean isUp) {
        Object newValue;
        if (isUp)
            newValue = yOffsetField.getPreviousValue();
        else
            newValue = yOffsetField.getNextValue();
        try {
            yOffsetField.setValue(newValue);
        } catch (Exception e) { }
    }

    /**
     * Returns null when the association has no joints or no bounding rectangle can be formed.
     * Otherwise the clamped bounding box sets the mask image's size, the polygon is filled white
     * on black, and the white pixels become the mask, placed at the box's top-left corner.
     */
    private Mask generateMask(ImageAssociation association) {
        List points = association.getNavigationRegionJoints();
        if (points == null)
            return null;
        Rectangle rect = SmallestRectangle.getSmallestRect(points);
        if (rect == null)
            return null;
        // Clamping keeps the box's origin non-negative and its size no larger than the source
        // image before it is used as a BufferedImage size.
        rect = getCorrectedRectangle(rect, overlord.getImageMap().getSourceImage());
        BufferedImage maskImage = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_RGB);
        fillNavigationRegion(maskImage, rect, points, Color.white);
        AssociationImage sourceImage = new AssociationImage(maskImage, true);
        sourceImage.convertToMask(Color.white.getRGB());
        Mask mask = new Mask(sourceImage, true);
        mask.setOffset(rect.x, rect.y);
        return mask;
    }

    /**
     * Each field is clamped on its own: the rectangle (-5, 3, 40, 20) on a 30 by 30 source gives x
     * 0, y 3, width 30 and height 20.
     */
    private Rectangle getCorrectedRectangle(Rectangle rect, BufferedImage sourceImage) {
        int x = rect.x;
        int y = rect.y;
        int width = rect.width;
        int height = rect.height;
        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;
        if (width > sourceImage.getWidth())
            width = sourceImage.getWidth();
        if (height > sourceImage.getHeight())
            height = sourceImage.getHeight();
        return new Rectangle(x, y, width, height);
    }

    /**
     * Needs at least one point, because the first next call throws on an empty list. Each point is
     * shifted by the rectangle's origin so the polygon lands in the mask image's own coordinates,
     * and closePath joins the last point back to the first.
     */
    private void fillNavigationRegion(BufferedImage maskImage, Rectangle rect, List points, Color color) {
        Graphics2D g = (Graphics2D) maskImage.getGraphics();
        Iterator iterator = points.iterator();
        Point firstPoint = (Point) iterator.next();
        GeneralPath shape = new GeneralPath();
        shape.moveTo(firstPoint.x - rect.x, firstPoint.y - rect.y);
        g.setColor(Color.white);
        while (iterator.hasNext()) {
            Point point = (Point) iterator.next();
            shape.lineTo(point.x - rect.x, point.y - rect.y);
        }
        shape.closePath();
        g.setColor(color);
        g.fill(shape);
        g.dispose();
    }

}
