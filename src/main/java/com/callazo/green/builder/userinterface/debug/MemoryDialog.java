/*
 * Shows a non-modal dialog with the JVM heap figures (total, used and max) in megabytes, and
 * refreshes them every two seconds. The constructor builds the layout, fills the labels once,
 * packs the dialog, then starts the timer and makes the dialog visible itself. The timer and the
 * Close button both work on the same three labels. Closing stops the timer before the dialog is
 * disposed.
 */
package com.callazo.green.builder.userinterface.debug;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

public class MemoryDialog extends JDialog
{
    private Timer timer;

    private static final Runtime myRuntime = Runtime.getRuntime();
    /**
     * Held as a double so the divisions in update keep fractions, e.g. 268435456 bytes / 1048576
     * gives 256.0.
     */
    private static final double MEGABYTE = (1024L*1024L);
    /**
     * Uses the default locale's number format, so values get grouping and are rounded to a few
     * fraction digits, e.g. 12.3456789 shows as "12.346" in a US locale.
     */
    final NumberFormat nf = NumberFormat.getNumberInstance();

    private JLabel totalLabel = new JLabel();
    private JLabel usedLabel = new JLabel();
    private JLabel maxLabel = new JLabel();

    public MemoryDialog()
    {
        setupDialog();
    }

    private void setupDialog()
    {
        setModal(false);
        setSize(500, 500);
        setTitle("Memory");

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        JLabel totalCaption = new JLabel("Total:");
        JLabel usedCaption = new JLabel("Used:");
        JLabel maxCaption = new JLabel("Max:");

        mainPanel.add(totalCaption);
        mainPanel.add(totalLabel);
        mainPanel.add(Box.createVerticalStrut(5));
        mainPanel.add(usedCaption);
        mainPanel.add(usedLabel);
        mainPanel.add(Box.createVerticalStrut(5));
        mainPanel.add(maxCaption);
        mainPanel.add(maxLabel);
        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(getClosePanel());
        getContentPane().add(mainPanel);

        mainPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        totalCaption.setAlignmentX(Component.LEFT_ALIGNMENT);
        usedCaption.setAlignmentX(Component.LEFT_ALIGNMENT);
        maxCaption.setAlignmentX(Component.LEFT_ALIGNMENT);
        totalLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        usedLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        maxLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

        // Fills the labels before pack so that the packed size fits real text rather than empty
        // labels.
        update();
        pack();
        go();
    }

    private JPanel getClosePanel() {
        JButton closeButton = new JButton(new AbstractAction("Close") {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });

        JPanel panel = new JPanel();
        panel.add(closeButton);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        closeButton.setAlignmentX(Component.LEFT_ALIGNMENT);

        return panel;
    }

    private void close()
    {
        // The timer is set in go during construction, so it exists by the time Close can be
        // pressed. Stopping it first keeps update from firing again on the disposed dialog.
        timer.stop();
        dispose();
    }

    private void go()
    {
        // A Swing timer fires on the event dispatch thread, so update can set label text directly;
        // the first tick comes 2000 ms after start.
        timer = new Timer(2000,
            new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                update();
              }
            });

        timer.start();
        setVisible(true);
    }

    private void update()
    {
        long total = myRuntime.totalMemory();
        // The free memory counts only the heap already reserved, so used is reserved minus free,
        // e.g. 256 MB total with 100 MB free gives 156 MB.
        long used = total - myRuntime.freeMemory();
        // This can be Long.MAX_VALUE when the JVM has no heap limit, which then shows as a very
        // large number.
        long max = myRuntime.maxMemory();

        final double totalMB = total / MEGABYTE;
        final double usedMB = used / MEGABYTE;
        final double maxMB = max / MEGABYTE;

        totalLabel.setText(nf.format(totalMB));
        usedLabel.setText(nf.format(usedMB));
        maxLabel.setText(nf.format(maxMB));
    }
}
