/*
 * Wraps a non-modal dialog, owned by the main frame, that shows a floating palette's tabbed UI
 * under the Options/Hide toolbar. show and close keep the palette button's selection and the
 * stored selected flag in step with visibility. Moves and resizes are debounced through a one-shot
 * timer that writes the dialog's location and size into the palette preferences. Those saved
 * values size and place the dialog when it is next built or shown.
 */
package com.callazo.logicbuilder.userinterface.graphical.toolpalette;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.Timer;

public class ToolDialog {
    private JDialog dialog;
    private JFrame parent;
    private JComponent content;
    private String title;
    private Icon icon;
    private ToolPaletteImpl tool;
    private ToolPaletteUILord toolPaletteUILord;
    private Timer delayActionTimer;

    public ToolDialog(JFrame parent, ToolPaletteImpl tool, ToolPaletteUILord toolPaletteUILord) {
        this.toolPaletteUILord = toolPaletteUILord;
        this.parent = parent;
        this.tool = tool;
        this.content = tool.getToolUI();
        this.title = tool.getName();
        this.icon = tool.getIcon();
        this.dialog = new JDialog(parent, false);
        // One-shot 300 ms timer that each move or resize restarts, so preferences are written once
        // the dialog has been still for 300 ms rather than on every event.
        delayActionTimer = new Timer(300, new DialogActionListener());
        delayActionTimer.setRepeats(false);
        setUpUI();
    }

    private void setUpUI() {
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(content, BorderLayout.CENTER);
        dialog.setTitle(title);
        // Only an ImageIcon supplies the Image a window icon needs; other Icon types leave the
        // default icon.
        if (icon != null && icon instanceof ImageIcon) {
            dialog.setIconImage(((ImageIcon)icon).getImage());
        }

        // The window close button is routed through close() instead of plain hiding, so the button
        // and the preferences also record the palette as deselected.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent windowEvent) {
                close();
                tool.getButtonUI().setSelected(false);
            }
        });

        // Escape closes the dialog while its window has focus.
        dialog.getRootPane().registerKeyboardAction(new ActionListener() {
                                               @Override
                                               public void actionPerformed(ActionEvent actionEvent) {
                                                   close();
                                               }
                                           },
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        dialog.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if(delayActionTimer.isRunning()) {
                    delayActionTimer.restart();
                } else {
                    delayActionTimer.start();
                }
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                if(delayActionTimer.isRunning()) {
                    delayActionTimer.restart();
                } else {
                    delayActionTimer.start();
                }
            }
        });

        // Saved size and location take precedence; without them the dialog is packed to its
        // content and centred on the frame.
        if (tool.getPreferences().getDialogSize() != null) {
            dialog.setSize(tool.getPreferences().getDialogSize().dimension());
        } else {
            dialog.pack();
        }
        if (tool.getPreferences().getDialogLocation() != null) {
            dialog.setLocation(tool.getPreferences().getDialogLocation().point());
        } else {
            dialog.setLocationRelativeTo(dialog.getParent());
        }
    }

    public boolean isVisible() {
        return dialog.isVisible();
    }

    public void close() {
        dialog.setVisible(false);
        tool.getButtonUI().setSelected(false);
        tool.getPreferences().setSelected(false);
    }

    public void show() {
        // The content pane is rebuilt on every show, because Swing moves a component out of its
        // previous parent when it is added elsewhere, so re-adding the palette UI reclaims it from
        // any other container. Only size is reapplied here, not location.
        dialog.getContentPane().removeAll();
        dialog.getContentPane().add(ToolBarUtil.createToolBar(tool, toolPaletteUILord, parent), BorderLayout.NORTH);
        dialog.getContentPane().add(content, BorderLayout.CENTER);
        if (tool.getPreferences().getDialogSize() != null) {
            dialog.setSize(tool.getPreferences().getDialogSize().dimension());
        } else {
            dialog.pack();
        }
        dialog.setVisible(true);
        tool.getButtonUI().setSelected(true);
        tool.getPreferences().setSelected(true);
    }

    public void addWindowListener(WindowAdapter windowAdapter) {
        dialog.addWindowListener(windowAdapter);
    }

    /**
     * Runs once the debounce delay passes and records the current location and size into the
     * preferences.
     */
    private class DialogActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            tool.getPreferences().setDialogLocation(dialog.getLocation());
            tool.getPreferences().setDialogSize(dialog.getSize());
            System.out.println(dialog.getLocation());
        }
    }
}
