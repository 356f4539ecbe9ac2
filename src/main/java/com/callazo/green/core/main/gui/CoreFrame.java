/*
 * An output window that shows text written through a Writer in a read-only text area. The
 * LogDisplayUpdater, bound to that area when the frame is built, supplies the Writer returned by
 * getOutputStreamTap. The File > Clear menu item empties the area. Closing the window only hides
 * it, so it can be shown again with its text kept.
 */
package com.callazo.green.core.main.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.Writer;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class CoreFrame extends JFrame
{
    private final JScrollPane mainScrollPane = new JScrollPane();
    private final JTextArea mainTextArea = new JTextArea();
    /**
     * Field initializers run in declaration order, so mainTextArea already exists when it is
     * passed to the updater.
     */
    private final LogDisplayUpdater logDisplayUpdater = new LogDisplayUpdater(mainTextArea);

    public CoreFrame()
    {
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        setTitle("Output");
        setupUI();
        setSize(new Dimension(600, 300));
        // A null argument centers the frame on the screen.
        setLocationRelativeTo(null);
    }

    public Writer getOutputStreamTap()
    {
        return logDisplayUpdater.createWriterAdapter();
    }

    private void setupUI()
    {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());

        this.setContentPane(mainPanel);

        // Read-only, so the area's text changes only through the updater's Writer and the Clear
        // item.
        mainTextArea.setEditable(false);
        mainPanel.add(mainScrollPane, BorderLayout.CENTER);
        mainScrollPane.getViewport().add(mainTextArea, null);

        JMenu menuFile = new JMenu("File");
        menuFile.setMnemonic(KeyEvent.VK_F);
        
        JMenuItem menuFileClear = new JMenuItem("Clear");
        menuFileClear.setMnemonic(KeyEvent.VK_C);
        menuFileClear.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                mainTextArea.setText("");
            }
        });
        menuFile.add(menuFileClear);
        
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menuFile);
        setJMenuBar(menuBar);
    }
}
