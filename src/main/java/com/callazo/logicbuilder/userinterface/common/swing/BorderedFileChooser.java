/*
 * The setters only record components, and they take effect when createDialog next runs.
 * JFileChooser runs createDialog each time it shows a dialog, so the components must be set before
 * the chooser is shown.
 */
package com.callazo.logicbuilder.userinterface.common.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.HeadlessException;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * A file chooser whose dialog can carry extra components around its edges.
 */
public class BorderedFileChooser extends JFileChooser
{
    private Component northComponent;
    private Component southComponent;
    private Component eastComponent;
    private Component westComponent;

    public BorderedFileChooser()
    {
    }

    public BorderedFileChooser(File currentDirectory)
    {
        super(currentDirectory);
    }

    public void setEastComponent(Component eastComponent)
    {
        this.eastComponent = eastComponent;
    }

    public void setNorthComponent(Component northComponent)
    {
        this.northComponent = northComponent;
    }

    public void setSouthComponent(Component southComponent)
    {
        this.southComponent = southComponent;
    }

    public void setWestComponent(Component westComponent)
    {
        this.westComponent = westComponent;
    }

    /**
     * The original content pane goes in the center, unset edges stay empty, and pack resizes the
     * dialog so the extra components fit. Because an AWT component has only one parent, reusing
     * the same edge component in a later dialog moves it there.
     */
    @Override
    protected JDialog createDialog(Component parent) throws HeadlessException
    {
        JDialog dialog = super.createDialog(parent);
        JPanel newMainPanel = new JPanel(new BorderLayout());

        Container contentPane = dialog.getContentPane();
        newMainPanel.add(contentPane, BorderLayout.CENTER);

        if (westComponent != null)
            newMainPanel.add(westComponent, BorderLayout.WEST);

        if (eastComponent != null)
            newMainPanel.add(eastComponent, BorderLayout.EAST);

        if (southComponent != null)
            newMainPanel.add(southComponent, BorderLayout.SOUTH);

        if (northComponent != null)
            newMainPanel.add(northComponent, BorderLayout.NORTH);

        dialog.setContentPane(newMainPanel);
        dialog.pack();

        return dialog;
    }
}
