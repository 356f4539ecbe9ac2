package com.callazo.green.common.ui;

import java.awt.Cursor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;

/**
 * Glass pane that, while blocked, covers its window and swallows mouse and key input, optionally
 * showing the wait cursor. Blocks nest: the pane unblocks after as many block(false) calls as
 * block(true) calls.
 */
public class BlockingGlassPane extends JComponent
{
    private final boolean showWaitCursor;
    private int blockCount;

    /**
     * @param showWaitCursor whether to show the wait cursor while blocked
     */
    public BlockingGlassPane(boolean showWaitCursor)
    {
        this.showWaitCursor = showWaitCursor;
        // Not opaque, so the window stays visible under the pane.
        setOpaque(false);
        // Empty listeners still make the pane a mouse target, so clicks and moves stop here
        // instead of reaching the components below.
        addMouseListener(new MouseAdapter()
        {
        });
        addMouseMotionListener(new MouseMotionAdapter()
        {
        });
        addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent event)
            {
                event.consume();
            }

            public void keyTyped(KeyEvent event)
            {
                event.consume();
            }
        });
        // Otherwise Tab and Shift+Tab would move focus past the pane to the components below
        // instead of reaching the key listener.
        setFocusTraversalKeysEnabled(false);
    }

    public synchronized void block(boolean block)
    {
        if (block)
        {
            blockCount++;
        }
        else if (blockCount > 0)
        {
            blockCount--;
        }
        boolean blocked = blockCount > 0;
        setCursor(blocked && showWaitCursor ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
        setVisible(blocked);
        if (blocked)
        {
            // Taking focus lets the key listener swallow keys meant for the window's fields.
            requestFocusInWindow();
        }
    }

    public synchronized boolean isBlocked()
    {
        return blockCount > 0;
    }
}
