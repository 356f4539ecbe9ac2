/*
 * Asks in a modal dialog whether to print, naming the printer from the editor's print info and
 * showing a page count once setPageInfo is called. It then either prints through the editor or
 * cancels the editor's print job. All texts come from the language info, with English fallbacks.
 */
package com.callazo.green.common.ui.print.dialog;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.print.PrintingEditor;
import com.callazo.green.common.foundation.print.PrintingService;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Asks whether to print, shows the page count the printing service reports and prints through
 * the editor on the printer of its print info.
 */
public class PrintDialog extends JDialog implements PrintingService.PrintingInteraction
{
    private final LanguageInfo languageInfo;
    /**
     * Starts as a single space so the label already has a text line's height when pack sizes the
     * dialog, before any page count arrives.
     */
    private final JLabel pageLabel = new JLabel(" ");

    public PrintDialog(Window parent, LanguageInfo languageInfo, final PrintingEditor editor)
    {
        super(parent, ModalityType.APPLICATION_MODAL);
        this.languageInfo = languageInfo;
        setTitle(getText("print.dialog.title", "Print"));
        // Without a current print service the printer name is shown empty.
        String printer = editor.getPrintInfo().getCurrentService() == null ? "" : editor.getPrintInfo().getCurrentService().getName();
        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(new JLabel(getText("print.dialog.printer", "Printer") + ": " + printer), BorderLayout.NORTH);
        content.add(pageLabel, BorderLayout.CENTER);
        JButton printButton = new JButton(getText("print.dialog.print", "Print"));
        JButton cancelButton = new JButton(getText("print.dialog.cancel", "Cancel"));
        printButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The dialog is closed before editor.print is called, so printing starts with the
                // modal dialog already gone.
                dispose();
                editor.print();
            }
        });
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Cancel tells the editor to cancel its print job before closing; closing with the
                // window's close button neither prints nor cancels.
                editor.cancelPrintJob();
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(printButton);
        buttons.add(cancelButton);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(printButton);
        pack();
        setLocationRelativeTo(parent);
    }

    private String getText(String key, String fallback)
    {
        String text = languageInfo == null ? null : languageInfo.getText(key);
        return text == null ? fallback : text;
    }

    public void setPageInfo(PrintingService.PageInfo pageInfo)
    {
        // Each call replaces the previous count, e.g. a PageInfo with 3 pages shows "Pages: 3"
        // when no translation exists.
        pageLabel.setText(getText("print.dialog.pages", "Pages") + ": " + pageInfo.numberOfPages);
    }
}
