/*
 * Modal help dialog describing the trend conversion utility. setupUI builds an HTML message from
 * fixed text with the product version inserted and shows it in a multiline label above a centred
 * Close button. setVisible re-centres the dialog over its parent each time it is shown.
 */
package com.callazo.green.config.ui;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.MultilineLabel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TrendConversionUtilityInfoDialog extends JDialog {

    /**
     * Used only to centre the dialog when shown; it is set after setupUI, which does not read it.
     */
    JDialog parent;

    /**
     * MessageFormat fills {0} with the product version, so a single quote added to this text would
     * need doubling to print.
     */
    private final static String DESCRIPTION = "Trend Conversion Utility converts a large v3.0SP2 - v6.1 trend database (source) " +
            "before upgrading to v{0}. You can run the utility while the source's server application is running.";
    private final static String OPTIONS="You have the option of stopping the conversion, then either:";
    private final static String OPTION1="resuming where it left off, or";
    private final static String OPTION2="undoing the conversion to remove the added conversion data";

    public TrendConversionUtilityInfoDialog(JDialog parent) {
        super(parent, true);
        setSize(new Dimension(600, 300));
        // Closing only hides the dialog, so the same instance can be shown again.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        setupUI();

        this.parent = parent;
    }


    private void setupUI() {
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // controls in header area
        JLabel messageLabel = new MultilineLabel(getMessageHtml().toString());
        
        // button area
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        JButton closeButton = new JButton("Close");
        // Close hides rather than disposes, matching the close operation set in the constructor.
        closeButton.addActionListener(actionEvent -> this.setVisible(false));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(closeButton);
        buttonPanel.add(Box.createHorizontalGlue());

        mainPanel.add(messageLabel, BorderLayout.NORTH);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        this.add(mainPanel);
    }

    /**
     * Builds a new HTML string on each call; the indentation below mirrors the nesting of the list
     * tags.
     */
    public StringBuilder getMessageHtml(){
        StringBuilder html = new StringBuilder();
        html.append("<h3>What is Trend Conversion Utility?</h3>");
        html.append("<p>").append(MessageFormat.format(DESCRIPTION, CJProduct.getVersion())).append("</p>");
        html.append("<br/>");
            html.append("<p>").append(OPTIONS).append("</p>");
            html.append("<ul>");
                html.append("<li>").append(OPTION1).append("</li>");    
                html.append("<li>").append(OPTION2).append("</li>");
            html.append("</ul>");
        return html;
    }
    
    @Override
    public void setVisible(boolean b) {
        // Positioning happens before super.setVisible so the dialog appears already centred over
        // the parent.
        if (b) {
            setLocationRelativeTo(parent);
        }
        super.setVisible(b);
    }

}
