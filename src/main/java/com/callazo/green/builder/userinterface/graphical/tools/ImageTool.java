/*
 * Lets the user place an image file onto the current view. A file chosen elsewhere is passed to
 * activateTool, which makes this the toolbox's current tool and loads the image. While the mouse
 * moves or drags, the stored pointer position is updated, and paint draws the image
 * half-transparent, centred on that point. Releasing the mouse hands the file, the pointer and the
 * image's top-left corner to AddImageActuator, then returns to the default tool unless Shift is
 * held.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.AddImageActuator;
import com.callazo.green.common.ui.GlobalKeyManager;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class ImageTool extends ToolAbstract {
    @Override
    public String getResourceKey() {
        return "actions.tools.add-bitmap";
    }

    @Override
    public ImageIcon getIcon() {
        return VbImage.IMAGE_ADD_BITMAP.getIcon();
    }

    @Override
    public String getToolTipResourceKey() {
        return "actions.tools.add-bitmap.tooltip";
    }

    private ViewDirector viewDirector;
    private CustomControlEditorDirector customEntityEditorDirector;
    private AddImageActuator.AddImageInteraction interaction;
    /**
     * Pointer position used by paint until the first mouse event arrives; it starts at (300, 300).
     */
    private Point point = new Point(300, 300);
    /**
     * Half the loaded image's width and height, so the image is centred on the pointer rather than
     * hanging from it.
     */
    private Point center = new Point();
    private File imageFile;
    private Image image;
    private AddImageActuator addImageActuator;

    public ImageTool(ViewDirector viewDirector, ActuatorsDirector actuatorsDirector, ToolBox toolBox,
                     CustomControlEditorDirector customEntityEditorDirector, AddImageActuator.AddImageInteraction interaction) {
        super(viewDirector, toolBox);
        this.viewDirector = viewDirector;
        this.customEntityEditorDirector = customEntityEditorDirector;
        this.interaction = interaction;
        addImageActuator = (AddImageActuator) actuatorsDirector.getActuator(AddImageActuator.class);
    }

    @Override
    public void activateTool(Object newValue) {
        toolBox.toolChanged(this);
        setImageFile((File) newValue);
    }

    @Override
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        // Draw selected entities
        super.paintSelectedEntities(g2);
        if (image == null)
            return;
        Composite oldComposite = g2.getComposite();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
        // Top-left is the pointer minus the centre: a 100x60 image has centre (50, 30), so at
        // pointer (300, 300) it is drawn from (250, 270).
        g.drawImage(image, point.x - center.x, point.y - center.y, null);
        // Restores the earlier composite so later painting is not half-transparent.
        g2.setComposite(oldComposite);
    }

    @Override
    public void mouseMoved(MouseEvent e, Point point) {
        this.point = point;
    }

    @Override
    public void mouseDragged(MouseEvent e, Point point) {
        this.point = point;
    }

    @Override
    public void mouseReleased(MouseEvent e, Point point) {
        int x = point.x - center.x;
        int y = point.y - center.y;
        // Passes both the raw pointer and the computed top-left corner, along with this tool.
        addImageActuator.actuate(imageFile, point, new Point(x, y), currentView, viewDirector, customEntityEditorDirector, interaction, this);
        // Holding Shift keeps this tool active so the same image can be placed again.
        if (!GlobalKeyManager.getInstance().isShiftKeyPressed())
            toolBox.toolChanged(toolBox.getDefaultTool());
    }

    public void setImageFile(File file) {
        if (file == null)
            image = null;
        else {
            try {
                // ImageIO.read returns null when no reader handles the file; center then keeps its
                // old value, but the file is still stored.
                image = ImageIO.read(file);
                if (image != null)
                    center.setLocation(image.getWidth(null) / 2, image.getHeight(null) / 2);
            } catch (IOException e) {
                // On a read error the previous imageFile is kept and no repaint is requested.
                image = null;
                return;
            }
        }
        imageFile = file;
        toolAssistant.repaint();
    }
}
