package com.callazo.green.builder.userinterface.graphical.association.interaction;

import com.callazo.green.builder.foundation.association.AssociationImage;
import com.callazo.green.builder.foundation.association.auto.AutoAssociationInteraction;

import java.awt.Component;
import java.awt.Point;

import javax.swing.JOptionPane;

public class SwingAutoAssociationInteractionPrompt implements AutoAssociationInteraction
{
    /**
     * Static, so the count is shared by every instance. It is advanced only by getKey and compared
     * against stopAt in keepRegion.
     */
    private static int testCounter = 0;
    /**
     * A negative value never matches the counter, which starts at 0 and only increases, so no
     * breakpoint message appears.
     */
    private int stopAt = -1;
    private Component parent = null;
    private Component imageContainer = null;
    private Point highlightPoint;
    private boolean yesToAll = false;

    public SwingAutoAssociationInteractionPrompt()
    {
        throw new RuntimeException("Cannot instantiate default constructor for this class!");
    }

    public SwingAutoAssociationInteractionPrompt(Component parent, Component imageContainer, int stopAt, Point highlightPoint)
    {
        this.parent = parent;
        this.stopAt = stopAt;
        this.imageContainer = imageContainer;

        // The reference is kept, not a copy, so lookingAt moves the caller's own point object.
        this.highlightPoint = highlightPoint;
    }

    /**
     * Returns the type of associations the debugger wants to create.
     * @return the type of associations the debugger wants to create
     */
    public int getAssociations()
    {
        return 7;
    }

    /**
     * Tells the user where exactly we are looking at.
     * @param x the current x
     * @param y the current y
     */
    public void lookingAt(int x, int y)
    {
        // hack to show position
        highlightPoint.setLocation(x, y);
    }

    /**
     * Prompts user or somehow asks for yes/no answer if a particular region should be kept as an association. Basically just displays region and asks "keep it
     * or not?"
     * @param autoImage the region in question
     * @return 1 if it should be kept, 0 if not, -1 to cancel
     */
    public int keepRegion(AssociationImage autoImage)
    {
        imageContainer.repaint();

        // mark stop time
        if (stopAt == testCounter)
        {
            JOptionPane.showMessageDialog(parent, "Reached Breakpoint");
        }

        int ret;
        // Once "Yes to all" has been chosen, later regions skip the dialog and are treated as a
        // "Yes" answer.
        if (!yesToAll)
        {
            final Object[] options = {"Yes", "Yes to all", "No", "Cancel"};
            // Returns the index of the chosen option: 0 Yes, 1 Yes to all, 2 No, 3 Cancel. Closing
            // the dialog returns JOptionPane.CLOSED_OPTION.
            ret = JOptionPane.showOptionDialog(parent, "Keep this region?", "Keep", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        }
        else
        {
            ret = 0;
        }

        // Maps dialog indices to the contract: 1 keep, 0 discard, -1 cancel. Cancel and a closed
        // dialog both fall to the default case.
        switch (ret)
        {
            default:
                ret = -1;
                break;
            case 0:
                ret = 1;
                break;
            case 1:
                yesToAll = true;
                ret = 1;
                break;
            case 2:
                ret = 0;
                break;

        }

        imageContainer.repaint();

        return ret;
    }

    public String getKey()
    {
        // there is no one key for a simple example
        return "Debug " + testCounter++;
    }
}
