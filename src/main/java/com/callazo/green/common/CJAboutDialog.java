package com.callazo.green.common;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

/**
 * The about box of the desktop programs: the logo, the title, version and licence details, the
 * uptime (when {@link #getUptime()} gives one), the Java details, and the extra tabs handed in
 * that want to be shown. Subclasses give the logo and may change the title and uptime.
 */
public abstract class CJAboutDialog extends JDialog
{
    private static final CJTrace trace = new CJTrace(CJAboutDialog.class);

    /** An extra page of the about box. */
    public interface Tab
    {
        /** Whether the tab has something to show. */
        boolean shouldShow();

        String getTitle();

        Component getComponent();
    }

    private final Tab[] tabs;
    /**
     * The dialog is built once, so the title, the uptime and the tabs are read only on the first
     * showDialog. Later calls show the same contents.
     */
    private boolean built = false;

    public CJAboutDialog(Window parent, Tab[] tabs)
    {
        // Application modal: while the box is shown it blocks input to all other windows of the
        // program.
        super(parent, Dialog.ModalityType.APPLICATION_MODAL);
        // Null means no extra tabs.
        this.tabs = tabs == null ? new Tab[0] : tabs;
    }

    /** The logo at the top. */
    protected abstract CJLogo getLogoId();

    /** The title; by default the product's build description. */
    protected String getTitleString()
    {
        try
        {
            return CJProduct.getBuildDescription();
        }
        catch (RuntimeException e)
        {
            // Any failure reading the product details falls back to a plain title rather than no
            // dialog.
            return "About";
        }
    }

    /** The uptime in milliseconds to show, or -1 for none. */
    protected long getUptime()
    {
        return -1;
    }

    /** Builds the dialog on first use and shows it (blocking, as the dialog is modal). */
    public void showDialog()
    {
        if (!built)
        {
            build();
            built = true;
        }
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }

    private void build()
    {
        String title = getTitleString();
        setTitle(title);
        JPanel main = new JPanel(new BorderLayout(10, 10));
        main.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // getLogoId must not return null, or building the dialog fails.
        main.add(new JLabel(getLogoId().getIcon()), BorderLayout.NORTH);

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab(title, buildGeneralPanel(title));
        tabbedPane.addTab("Java", textPane(new CJAboutHelper.JvmInfo().getJvmInfoText()));
        for (Tab tab : tabs)
        {
            // A failing tab is logged and left out. addTab is its last step, so no half-built tab
            // is added and the other tabs still show.
            try
            {
                if (tab != null && tab.shouldShow())
                {
                    Component component = tab.getComponent();
                    component.setVisible(true);
                    tabbedPane.addTab(tab.getTitle(), component);
                }
            }
            catch (RuntimeException e)
            {
                trace.error("About box tab failed", e);
            }
        }
        main.add(tabbedPane, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton(new AbstractAction("OK")
        {
            public void actionPerformed(ActionEvent e)
            {
                setVisible(false);
                // Disposed after each close. A later showDialog makes it displayable again with
                // the same contents.
                dispose();
            }
        });
        buttons.add(ok);
        main.add(buttons, BorderLayout.SOUTH);
        // Enter presses OK.
        getRootPane().setDefaultButton(ok);
        setContentPane(main);
        pack();
    }

    private Component buildGeneralPanel(String title)
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        // RELATIVE with gridx 0 puts each added component on the next row of a single column.
        c.gridy = GridBagConstraints.RELATIVE;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(2, 4, 2, 4);
        panel.add(new JLabel(title), c);
        StringBuilder details = new StringBuilder();
        // If the licence details fail part way, the labels already added stay, and any detail rows
        // collected so far are still shown.
        try
        {
            CJAboutHelper.LicenseInfo info = new CJAboutHelper.LicenseInfo();
            panel.add(new JLabel(info.getVersionAndDescText()), c);
            panel.add(new JLabel(info.getOwnerText()), c);
            for (Object[] row : info.getLicenseObjectArray())
            {
                // Rows whose first cell is "\n" are separators and are left out of the text.
                if ("\n".equals(row[0]))
                    continue;
                details.append(row[0]).append(": ").append(row[1]).append('\n');
            }
        }
        catch (RuntimeException e)
        {
            // no product information in this program (e.g. no licence loaded)
            trace.error("No product information for the about box", e);
        }
        long uptime = getUptime();
        // A negative uptime means none is shown.
        if (uptime >= 0)
            panel.add(new JLabel("Uptime: " + CJIO.buildUptimeText(uptime, java.util.concurrent.TimeUnit.MILLISECONDS)), c);
        if (details.length() > 0)
        {
            // Set only after all labels are added, because the same constraints object is reused.
            // Only the details area stretches with the dialog.
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1;
            c.weighty = 1;
            panel.add(textPane(details.toString()), c);
        }
        return panel;
    }

    private static Component textPane(String text)
    {
        // A preferred size of 12 rows by 50 columns. Long lines wrap at word boundaries instead of
        // scrolling sideways.
        JTextArea area = new JTextArea(text, 12, 50);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        return new JScrollPane(area);
    }
}
