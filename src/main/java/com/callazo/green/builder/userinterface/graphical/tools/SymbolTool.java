/*
 * Places a saved symbol file into the current view by mouse. activateTool loads the file's header
 * info and preview image. While the mouse moves, paint draws the preview half-transparent and
 * centred on the cursor. On release, the drop offset is computed, the shared serialization
 * callback is configured, and AddSymbolActuator performs the insertion. Afterwards the tool
 * reverts to the toolbox's default tool unless Shift is held.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.AddSymbolActuator;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;
import com.callazo.green.common.ui.GlobalKeyManager;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.ImageIcon;

public class SymbolTool extends ToolAbstract {
    private ViewDirector viewDirector;
    private LanguageInfo lookup;

    public String getResourceKey() {
        return "actions.tools.add-symbol";
    }

    public ImageIcon getIcon() {
        return VbImage.IMAGE_ADD_SYMBOL.getIcon();
    }

    public String getToolTipResourceKey() {
        return "actions.tools.add-symbol.tooltip";
    }

    /**
     * The cursor position, in view coordinates, where the preview is drawn. It starts at (300,
     * 300) until the first mouse move or drag.
     */
    private Point point = new Point(300, 300);
    /**
     * Half the width and half the height of the preview, used to centre it on the cursor.
     */
    private Point center = new Point();

    private File imageFile;
    private Image image;
    /**
     * Reused for every file, so its offset belongs to the last file whose info was read
     * successfully.
     */
    private SerializedViewInfo info = new SerializedViewInfo();

    private SwingSymbolSerializeInInteraction swingSymbolSerializeInInteraction;
    private AddSymbolActuator addSymbolActuator;

    public SymbolTool(ViewDirector viewDirector, ActuatorsDirector director, ToolBox toolBox, LanguageInfo lookup, SwingSymbolSerializeInInteraction swingSymbolSerializeInInteraction) {
        super(viewDirector, toolBox);
        this.lookup = lookup;
        this.viewDirector = viewDirector;
        addSymbolActuator = (AddSymbolActuator) director.getActuator(AddSymbolActuator.class);
        this.swingSymbolSerializeInInteraction = swingSymbolSerializeInInteraction;
    }

    public void activateTool(Object newValue) {
        // The toolbox is notified before the file is loaded. If the file cannot be read, the tool
        // is still switched but the previous preview remains.
        toolBox.toolChanged(this);
        setImageFile(((File) newValue));
    }

    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        super.paintSelectedEntities(g2);

        if (image == null) {
            return;
        }
        Composite oldComposite = g2.getComposite();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
        // Centres the preview on the cursor. For example, with point (300, 300) and an 80×40
        // preview (center (40, 20)), it is drawn at (260, 280).
        g.drawImage(image, point.x - center.x, point.y - center.y, null);
        g2.setComposite(oldComposite);
    }

    public void mouseMoved(MouseEvent event, Point relativePoint) {
        point = relativePoint;
    }

    public void mouseDragged(MouseEvent event, Point relativePoint) {
        point = relativePoint;
    }

    public void mouseReleased(MouseEvent event, Point relativePoint) {
        // Converts the release point to the position to insert at, removing both the centring and
        // the offset stored in the symbol's info. For example, a release at (200, 150) with center
        // (40, 20) and offset (10, 5) gives (150, 125).
        int x = relativePoint.x - center.x - info.offset.x;
        int y = relativePoint.y - center.y - info.offset.y;

        swingSymbolSerializeInInteraction.setupUsage(imageFile, x, y);
        addSymbolActuator.actuate(imageFile, x, y, currentView, viewDirector, lookup, this, swingSymbolSerializeInInteraction);
        // Holding Shift keeps this tool active, so the same symbol can be placed several times.
        if (!GlobalKeyManager.getInstance().isShiftKeyPressed()) {
            toolBox.toolChanged(toolBox.getDefaultTool());
        }
    }

    /**
     * A null file clears the preview. If readInfo fails, the method returns without changing the
     * image, the file or the painted state.
     */
    public void setImageFile(File file) {
        if (file == null) {
            image = null;
        } else {
            if (!info.readInfo(file)) {
                return;
            }
            image = CJVSerializer.extractPreview(file);
            // The centre comes from the preview's own size, so it must be recomputed each time a
            // new file is loaded.
            center.setLocation(image.getWidth(null) / 2, image.getHeight(null) / 2);
        }
        imageFile = file;
        toolAssistant.repaint();
    }
}
