/*
 * Writes checkout information for the nodes selected in the active tree view to an XML file the
 * user picks. The chooser opens in the core system directory, ".xml" is appended when it is
 * missing, and CheckoutHelper.doExport does the writing. Success and both kinds of failure are
 * reported in message dialogs, and failures also go to the trace log when general tracing is on.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.common.trace.ExampleFileFilter;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.utility.CheckoutHelper;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class ExportCheckoutInfoAction extends AbstractAction implements AbstractEnableDisableLord.Enableable
{
    private static final CJTrace trace = new CJTrace(ExportCheckoutInfoAction.class);
    private SiteBuilderController siteBuilderController;
    private Window parent;

    public ExportCheckoutInfoAction(Window parent, SiteBuilderController siteBuilderController)
    {
        super("Export Checkout Information");

        this.parent = parent;
        this.siteBuilderController = siteBuilderController;
    }

    public void actionPerformed(ActionEvent e)
    {
        // The wait cursor covers the dialog and the export; it is ended after the if block, so
        // cancelling the chooser restores it too.
        siteBuilderController.getStatusBar().beginWaitCursor();

        JFileChooser chooser = new JFileChooser(Core.getSystemDirectory());
        chooser.addChoosableFileFilter(new ExampleFileFilter("xml", "Checkout Files"));
        chooser.setApproveButtonText("Select");


        // An open dialog whose approve button reads Select instead of Open.
        int returnVal = chooser.showOpenDialog(parent);
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            File xmlFile = chooser.getSelectedFile();

            String xmlFileName = xmlFile.getAbsolutePath();
            // The check is case-sensitive: "site" becomes "site.xml", and "site.XML" becomes
            // "site.XML.xml".
            if (!xmlFileName.endsWith(".xml"))
                xmlFileName += ".xml";

            File newXMLFile = new File(xmlFileName);
            TreeView treeView = siteBuilderController.getTreeViewLord().getActiveView();
            // Every selected node is exported, not only the first.
            List<CoreNode> coreNodes = treeView.getSelectedCoreNodes();
            try
            {
                CheckoutHelper.doExport(coreNodes, newXMLFile);

                JOptionPane.showMessageDialog(parent,
                    "Export of checkout information was successful.",
                    "Export Successful.",
                    JOptionPane.PLAIN_MESSAGE);

            }
            catch (IOException ex)
            {
                String msg = "Error creating or opening XML file:" + ex.getMessage();
                // Logged only when general tracing is enabled; the error dialog is shown either
                // way.
                if (trace.general) trace.error(msg);
                JOptionPane.showMessageDialog(parent,
                    msg,
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            }
            catch (CJException ex)
            {
                // The message text is what tells this export failure apart from the file error
                // above.
                String msg = "Unable to save checkout information to XML:" + ex.getMessage();
                if (trace.general) trace.error(msg);
                JOptionPane.showMessageDialog(parent,
                    msg,
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            }
        }
        siteBuilderController.getStatusBar().endWaitCursor();
    }
}
