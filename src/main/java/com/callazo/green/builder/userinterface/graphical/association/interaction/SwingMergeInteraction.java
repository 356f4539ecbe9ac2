/*
 * Shows the Swing dialogs for a merge of image associations. It asks the user which of two
 * associations should keep a contested region, records each association the merge could not make,
 * and afterwards lists those failures in a dialog whose text can be copied to the clipboard.
 * Failures build up in notAssociated through associationNotMade, and only mergeComplete shows
 * them, so it must run after the merge has reported its failures. Most text comes from the
 * LanguageInfo lookup and is filled in with MessageFormat; ignoredColor and borderColor go
 * straight to the superclass prompt.
 */
package com.callazo.green.builder.userinterface.graphical.association.interaction;

import com.callazo.green.builder.foundation.association.ImageAssociation;
import com.callazo.green.builder.foundation.association.ImageAssociationSelectionOverlord;
import com.callazo.green.builder.foundation.association.interaction.MergeInteraction;
import com.callazo.green.common.dluux.utilities.MultilineLabel;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SwingMergeInteraction
    extends SwingAssociationInteractionPrompt
    implements MergeInteraction
{
    /**
     * Owner of every dialog shown here; mergeComplete shows the failure list only when this is a
     * JDialog or JFrame.
     */
    private Component parent;
    private LanguageInfo lookup;
    /**
     * Holds FailedAssociation entries in the order associationNotMade received them; populateList
     * and copyFailures both read it in that order.
     */
    private List notAssociated = new Vector();
    /**
     * Used to highlight the earlier association on its own while the user chooses between the two.
     */
    private ImageAssociationSelectionOverlord selectionOverlord;

    public SwingMergeInteraction(ImageAssociationSelectionOverlord selectionOverlord, Component parent, LanguageInfo lookup)
    {
        // The superclass gets the same parent and lookup, and this class keeps its own references
        // for its own dialogs.
        super(parent, lookup);
        this.selectionOverlord = selectionOverlord;
        this.parent = parent;
        this.lookup = lookup;
    }

    /**
     * Selects only the previous association and repaints the parent so the contested region is
     * visible, then asks which association wins. It returns 1 when the user keeps the new
     * association, 0 when the user keeps the previous one, and 2 for Cancel or for closing the
     * window, which gives CLOSED_OPTION (-1) and falls to the last branch.
     */
    public int associationAlreadyMadeAtRegion(ImageAssociation previous, ImageAssociation newAssociation)
    {
        selectionOverlord.selectSingleAssociation(previous, this);
        parent.repaint();

        // Button order is new, previous, cancel, and the index mapping below depends on that
        // order.
        String[] options = {
            newAssociation.getLabelText(lookup.getLocale()),
            previous.getLabelText(lookup.getLocale()),
            lookup.getText("general.cancel")
        };
        // In the message pattern, {0} is the new association's label and {1} the previous one's.
        Object[] arguments = {
            newAssociation.getLabelText(lookup.getLocale()),
            previous.getLabelText(lookup.getLocale())
        };

        String message = MessageFormat.format(lookup.getText("image-association.association-interaction.region-already-used-choice"), arguments);
        String title = lookup.getText("image-association.association-interaction.region-already-used-title");
        // Because a custom options array is given, the result is an index into options rather than
        // a YES/NO constant; options[1] makes keeping the previous association the default button.
        int choice = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[1]);
        // The dialog index and the return code are swapped: button 0 (new) returns 1 and button 1
        // (previous) returns 0.
        if (choice == 0)
            return 1;
        else if (choice == 1)
            return 0;
        else
            return 2;
    }

    /**
     * One failed association with its reason code; reasonSpecificObject must be a Color for reason
     * 0 and an ImageAssociation for reasons 1 and 2, or getText fails on the cast.
     */
    private class FailedAssociation
    {
        ImageAssociation association;
        int reason;
        Object reasonSpecificObject;

        public FailedAssociation(ImageAssociation association, int reason, Object reasonSpecificObject)
        {
            this.association = association;
            this.reason = reason;
            this.reasonSpecificObject = reasonSpecificObject;
        }
    }


    public void ignoredColor(String labelText, String key, Color resourceImageColor, Point resourceImagePosition)
    {
        super.ignoredColor(labelText, key, resourceImageColor, resourceImagePosition);
    }

    public void borderColor(String labelText, String key, Color borderColor, Point resourceImagePosition)
    {
        super.borderColor(labelText, key, borderColor, resourceImagePosition);
    }

    /**
     * Only records the failure, and nothing is shown until mergeComplete.
     */
    public void associationNotMade(ImageAssociation association, int reason, Object reasonSpecificObject)
    {
        FailedAssociation failedA = new FailedAssociation(association, reason, reasonSpecificObject);
        notAssociated.add(failedA);
    }

    /**
     * When nothing failed, it returns without showing any UI.
     */
    public void mergeComplete()
    {
        if (notAssociated.isEmpty())
            return;

        JDialog dialog;
        String title = lookup.getText("image-association.open-interaction.merge-failures.title");
        // JDialog needs an owner of a concrete type, so the parent is cast to whichever kind it
        // is.
        if (parent instanceof JDialog)
            dialog = new JDialog((JDialog)parent, title);
        else if (parent instanceof JFrame)
            dialog = new JDialog((JFrame)parent, title);
        else
            return; // Without a dialog or frame to own the list, the failures are not shown.


        dialog.getContentPane().add(getFailedAssociationsPanel(dialog));
        dialog.setSize(500, 400);
        // pack resizes the dialog to its preferred size, which comes from the 400x200 panel plus
        // its border and decorations, so the 500x400 set just before does not last.
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        // The JDialog(owner, title) constructors make a modeless dialog, so this call returns at
        // once while the list stays open.
        dialog.setVisible(true);
    }

    /**
     * Warns that a dithered image cannot be merged automatically. It returns true only when the
     * user presses Continue (index 0); Cancel, the default, or closing the window returns false.
     */
    public boolean informDitheredMergeDoesntWork(String fileName)
    {
        //todo: move io lookup
        String format =
                "This image ''{0}'' contains dithered colors and variable color regions. ViewBuilder cannot automatically merge the associations due to the dithering. " +
                "This is not recommended.\n" +
                "\n" +
                "It is recommended that you resave your image into a non-dithered image type (PNG or GIF).\n" +
                "\n" +
                "Do you want to continue (not recommended)?";
        // In MessageFormat the doubled quotes become one literal quote, so the file name appears
        // in single quotes, for example 'map.gif'.
        String message = MessageFormat.format(format, fileName);
        String title = "title";
        String[] options = {"Continue", "Cancel"};

        MultilineLabel label = new MultilineLabel(message);
        // The message is passed as a MultilineLabel component rather than as a plain string.
        int result = JOptionPane.showOptionDialog(parent, label, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
        return result == 0;

    }

    /**
     * Puts the description above a scrolling list of failure texts, with the buttons below; the
     * dialog is passed down so the Close button can dispose it.
     */
    private JPanel getFailedAssociationsPanel(final JDialog dialog)
    {
        JPanel panel = new JPanel(new BorderLayout());

        DefaultListModel model = new DefaultListModel();
        JList list = new JList(model);
        JScrollPane scroll = new JScrollPane(list);
        panel.add(new JLabel(lookup.getText("image-association.open-interaction.merge-failures.description")), BorderLayout.NORTH);
        panel.add(scroll, BorderLayout.CENTER);
        panel.add(getButtonPanel(dialog), BorderLayout.SOUTH);

        populateList(model);

        // The fixed preferred size keeps the dialog the same size whatever the number of failures,
        // and longer lists scroll.
        panel.setPreferredSize(new Dimension(400, 200));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        return panel;
    }

    private JPanel getButtonPanel(final JDialog dialog)
    {
        JPanel panel = new JPanel();

        final JButton okButton = new JButton(lookup.getText("general.close"));
        final JButton copyButton = new JButton(lookup.getText("image-association.open-interaction.merge-failures.copy-failures"));

        panel.add(okButton);
        panel.add(copyButton);

        // Close disposes only this failure dialog.
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dialog.dispose();
            }
        });

        // Copying leaves the dialog open, so the user can still read the list.
        copyButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                copyFailures();
            }
        });


        return panel;
    }

    /**
     * Adds one row per recorded failure, using the same text that copyFailures puts on the
     * clipboard.
     */
    private void populateList(DefaultListModel model)
    {
        Iterator it = notAssociated.iterator();

        while (it.hasNext())
        {
            FailedAssociation fassoc = (FailedAssociation)it.next();
            String text = getText(fassoc);
            model.addElement(text);
        }
    }

    /**
     * Picks a lookup pattern by reason code. Every pattern gets the association's label as {0} and
     * its key as {1}. Reason 0 adds the ignored colour's red, green and blue as {2} to {4} and the
     * original point as {5} and {6}. Reasons 1 and 2 add the other association's label and key as
     * {2} and {3}.
     */
    private String getText(FailedAssociation fassoc)
    {
        // todo: move lookups, the ugly way.
        switch (fassoc.reason)
        {
            case 0: // ignored color
            {
                Color ignoredColor = (Color)fassoc.reasonSpecificObject;
                // The numbers become strings before formatting, so MessageFormat applies no locale
                // grouping; for Color(255,0,0) at point (1234,5) the pattern receives "255", "0",
                // "0", "1234", "5" rather than "1,234".
                String red = Integer.toString(ignoredColor.getRed());
                String green = Integer.toString(ignoredColor.getGreen());
                String blue = Integer.toString(ignoredColor.getBlue());
                String x = Integer.toString(fassoc.association.getOriginalPoint().x);
                String y = Integer.toString(fassoc.association.getOriginalPoint().y);

                String format = lookup.getText("image-association.open-interaction.merge-failures.reasons.ignored-color");
                return MessageFormat.format(format, fassoc.association.getLabelText(lookup.getLocale()), fassoc.association.getKey(), red, green, blue, x, y);
            }
            case 1: // already associated
            {
                ImageAssociation previousAssociation = (ImageAssociation)fassoc.reasonSpecificObject;
                String format = lookup.getText("image-association.open-interaction.merge-failures.reasons.already-associated");
                return MessageFormat.format(format, fassoc.association.getLabelText(lookup.getLocale()), fassoc.association.getKey(), previousAssociation.getLabelText(lookup.getLocale()), previousAssociation.getKey());
            }
            case 2: // already associated, overridden
            {
                ImageAssociation overriddenAssociation = (ImageAssociation)fassoc.reasonSpecificObject;
                String format = lookup.getText("image-association.open-interaction.merge-failures.reasons.already-associated-overriden");
                return MessageFormat.format(format, fassoc.association.getLabelText(lookup.getLocale()), fassoc.association.getKey(), overriddenAssociation.getLabelText(lookup.getLocale()), overriddenAssociation.getKey());
            }
            // Any other reason code gets the generic pattern with only the label and key.
            default:
            {
                String format = lookup.getText("image-association.open-interaction.merge-failures.reasons.unknown");
                return MessageFormat.format(format, fassoc.association.getLabelText(lookup.getLocale()), fassoc.association.getKey());
            }
        }
    }

    /**
     * Joins the text of each failure, each followed by a newline, and puts it on the system
     * clipboard; the null owner means no callback when the clipboard content is later replaced.
     */
    private void copyFailures()
    {
        Iterator it = notAssociated.iterator();
        StringBuffer buffer = new StringBuffer();

        while (it.hasNext())
        {
            FailedAssociation fassoc = (FailedAssociation)it.next();
            buffer.append(getText(fassoc)).append("\n");
        }

        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection selection = new StringSelection(buffer.toString());
        clipboard.setContents(selection, null);
    }
}
