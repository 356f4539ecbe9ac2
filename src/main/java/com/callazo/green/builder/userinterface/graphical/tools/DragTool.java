package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.DragInteraction;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.view.DragHelperInfo;
import com.callazo.green.common.ui.GlobalKeyManager;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;

/**
 * Tool that drags a new component over the view and drops it there.
 */
public class DragTool extends ToolAbstract
{
    /**
     * Gets the resource key for this tool
     * @return the resource key
     */
    public String getResourceKey()
    {
        return "actions.tools.add-component";
    }


    private ImageIcon icon;


    /**
     * Gets the icon for this tool.
     *
     * @return the icon
     */
    public ImageIcon getIcon()
    {
        return icon;
    }


    /**
     * Gets the resource key for the tool tip
     *
     * @return the tooltip resource key
     */
    public String getToolTipResourceKey()
    {
        return "actions.tools.add-component.tooltip";
    }


    private Cursor noCursor = null;
    private boolean isLegalDrag;
    private DragInteraction dragInteraction;


    /**
     * Constructor
     * 
     * @param viewDirector the view director
     * @param toolBox the tool box instance
     */
    public DragTool(ViewDirector viewDirector, ToolBox toolBox)
    {
        super(viewDirector, toolBox);
        icon = VbImage.IMAGE_ADD_COMPONENT.getIcon();

        isLegalDrag = true;
        Toolkit tk = Toolkit.getDefaultToolkit();
        // The hotspot at 16,16 places the click point at the centre of the no-drop image.
        noCursor = tk.createCustomCursor(VbImage.NO.getImage(), new Point(16,16), "no");
    }
    /**
     * Constructor
     * 
     * @param viewDirector the view director
     * @param toolBox the tool box instance
     * @param icon the icon for this tool
     */
    public DragTool(ViewDirector viewDirector, ToolBox toolBox, ImageIcon icon)
    {
        this(viewDirector, toolBox);
        // Uses the other constructor for the shared setup, then replaces the default add-component
        // icon.
        this.icon = icon;
    }

    /**
     * Activate the component tool.
     *
     * @param   interaction  the tool box's tool interfaces
     */
    public void activateTool(Object interaction)
    {
        dragInteraction = (DragInteraction) interaction;
        // Notifying the tool box makes this the active tool and lets observers such as the
        // component panel react.
        toolBox.toolChanged(this);
    }


    /**
     * {@inheritDoc}
     */
    public void paint(Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g;
        super.paintSelectedEntities(g2);

        if (dragInteraction != null)
        {
            DragHelperInfo dragHelperInfo = new DragHelperInfo();
            // Holding Ctrl asks for a deep drag; the key handlers repaint on Ctrl so the ghost
            // updates when it changes.
            dragHelperInfo.setIsDeepDrag(GlobalKeyManager.getInstance().isControlKeyPressed());
            dragInteraction.paint((Graphics2D)g, dragHelperInfo);
        }
    }


    /**
     * {@inheritDoc}
     */
    public void keyPressed(KeyEvent event)
    {
        switch (event.getKeyCode()) 
        {
            case KeyEvent.VK_CONTROL:
                toolAssistant.repaint();
                break;
        }
    }


    /**
     * {@inheritDoc}
     */
    public void keyReleased(KeyEvent event)
    {
        switch (event.getKeyCode()) 
        {
            case KeyEvent.VK_SHIFT:
                // Releasing Shift ends the repeated-placement mode by returning to the pointer
                // tool.
                toolBox.toolChanged(toolBox.getDefaultTool());
                break;

            case KeyEvent.VK_CONTROL:
                toolAssistant.repaint();
                break;

            case KeyEvent.VK_ESCAPE:
                toolBox.toolChanged(toolBox.getDefaultTool());
                break;
        }
    }


    /**
     * {@inheritDoc}
     */
    public void mouseMoved(MouseEvent event, Point relativePoint)
    {
        // move the ghost shape
        if (dragInteraction != null)
        {
            isLegalDrag = dragInteraction.update(relativePoint);
        }
        setCursor();
    }


    /**
     * {@inheritDoc}
     */
    public void mouseDragged(MouseEvent event, Point relativePoint)
    {
        // move the ghost shape
        if (dragInteraction != null)
        {
            isLegalDrag = dragInteraction.update(relativePoint);
        }
        setCursor();
    }


    /**
     * {@inheritDoc}
     */
    public void mouseReleased(MouseEvent event, Point relativePoint)
    {
        if (dragInteraction != null && isLegalDrag)
        {
            // ask the new control to drop itself
            DragHelperInfo dragHelperInfo = new DragHelperInfo();
            dragHelperInfo.setIsDeepDrag(GlobalKeyManager.getInstance().isControlKeyPressed());
            // Shift held on release keeps the interaction ready for another drop of the same kind.
            dragInteraction.drop(dragHelperInfo, relativePoint, GlobalKeyManager.getInstance().isShiftKeyPressed());

            if (! GlobalKeyManager.getInstance().isShiftKeyPressed())
            {
                // If in shift key mode, remain in the component tool.
                // Otherwise, resort to the default tool
                toolBox.toolChanged(toolBox.getDefaultTool());
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    public void turnOff()
    {
        super.turnOff();
        // Resetting legality before setCursor makes sure the no-drop cursor is not left showing
        // after the tool is switched off.
        isLegalDrag = true;
        setCursor();
        
        if (dragInteraction != null)
        {
            // Gives the interaction a chance to restore the state it changed for the ghost shape.
            dragInteraction.stop();
        }
        
        toolAssistant.repaint();
    }


    private void setCursor()
    {
        if (! isLegalDrag)
        {
            toolAssistant.setCursor(noCursor);
        }
        else
        {
            toolAssistant.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }
}
