package com.callazo.green.toolscommon.utility.swing;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

/**
 * A file chooser whose dialog stays above other windows, for tools whose main window is itself
 * always on top.
 */
public class AlwaysOnTopFileChooser extends JFileChooser
{
    public AlwaysOnTopFileChooser()
    {
        super();
    }

    public AlwaysOnTopFileChooser(File currentDirectory)
    {
        super(currentDirectory);
    }

    public AlwaysOnTopFileChooser(String currentDirectoryPath)
    {
        super(currentDirectoryPath);
    }

    /**
     * Every show...Dialog call of JFileChooser builds its dialog here, so open, save and custom
     * dialogs all stay on top.
     */
    @Override
    protected JDialog createDialog(Component parent) throws HeadlessException
    {
        JDialog dialog = super.createDialog(parent);
        dialog.setAlwaysOnTop(true);
        return dialog;
    }
}
