/*
 * Counts from a given node on a background thread and shows the results in a document-modal
 * dialog. show builds the components and registers the listeners, then starts a thread that
 * executes run, and then calls showDialog. The worker calls CoreNodeElement.startCounting and
 * passes back results through SwingUtilities.invokeLater, which fills the list model and the
 * summary field on the event thread. Cancel, OK and window close all set the shared
 * userCancelledVisitor flag, which the worker exposes to the count through hasCancelled. OK stays
 * disabled until the worker's last posted update.
 */
package com.callazo.green.config.ui;

import com.callazo.green.common.CJDialogEx;
import com.callazo.green.common.CJException;
import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.config.utility.ConfigResource;
import com.callazo.green.config.utility.HTMLViewer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeElement;
import com.callazo.green.core.data.TreeType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

/**
 * Dialog that runs the element point count (PC) from a node in a background thread
 * and shows the counted results.
 */
public class ConfigElementPCDialog implements Runnable
{
    /**
     * Created in show, so getDialog returns null until show has run.
     */
    private CJDialogEx dialog;
    private CoreNode nodeToStartPCFrom;
    /**
     * Summary line: first the start message, then the result count with the limit text, or the
     * cancellation notice.
     */
    private JTextArea spResultsField = new JTextArea();
    /**
     * Starts empty and gets its list from the worker once counting returns.
     */
    private MyListModel spListModel = new MyListModel();
    /**
     * Red notice area, filled only when the count started at a tree root.
     */
    private JTextArea infoField = new JTextArea();
    private JButton okButton=new JButton("OK");
    private JButton cancelButton=new JButton("Cancel");
    private HelpLinks.HelpButton helpButton = new HelpLinks.HelpButton("Help");
    /**
     * Written on the event thread by cancelDialog and closeDialog, and read by the worker through
     * the hasCancelled callback.
     */
    private boolean userCancelledVisitor;
    private SiteBuilderController siteBuilderController;

    JDialog getDialog()
    {
        return dialog;
    }

    public ConfigElementPCDialog(SiteBuilderController siteBuilderController, CoreNode nodeToStartPCFrom)
         {
        this.siteBuilderController = siteBuilderController;
        this.nodeToStartPCFrom = nodeToStartPCFrom;
    }

    public void show(Window parent)
    {
        dialog = new CJDialogEx(parent, Dialog.ModalityType.DOCUMENT_MODAL);
        dialog.setSize(460, 500);
        dialog.setTitle(ConfigResource.IDS_ELEMENT_PC_TOOL_TITLE);
        setupUI();
        // Reset before the worker starts so that an earlier cancel cannot stop a new count.
        userCancelledVisitor = false;
        setupListeners();
        (new Thread(this)).start();
        dialog.showDialog();
    }

    private void setupUI()
    {
        Container pane = dialog.getContentPane();
        JPanel mainPanel = new JPanel();
        pane.add(mainPanel);

        mainPanel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        spResultsField.setEditable(false);
        spResultsField.setAlignmentX(Component.LEFT_ALIGNMENT);
        spResultsField.setBackground(Color.LIGHT_GRAY);
        spResultsField.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        // Starts one row high, and word wrapping lets longer summaries grow.
        spResultsField.setRows(1);
        spResultsField.setLineWrap(true);
        spResultsField.setWrapStyleWord(true);

        infoField.setEditable(false);
        infoField.setAlignmentX(Component.LEFT_ALIGNMENT);
        infoField.setBorder(ComponentUtility.createStandardEmptyBorder(false, false, true, false));
        infoField.setRows(2);
        infoField.setLineWrap(true);
        infoField.setWrapStyleWord(true);
        infoField.setForeground(Color.RED);
        infoField.setBackground(Color.LIGHT_GRAY);
        infoField.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        mainPanel.add(Box.createVerticalStrut(5));
        mainPanel.add(spResultsField);
        mainPanel.add(Box.createVerticalStrut(5));
        mainPanel.add(getListPanel(spListModel));
        mainPanel.add(Box.createVerticalStrut(5));
        mainPanel.add(infoField);
        mainPanel.add(getBottomPanel());
    }

    private JPanel getListPanel(ListModel model)
    {
        JPanel panel = new JPanel();
        JList pointsJList = new JList(model);
        JScrollPane scroll = new JScrollPane(pointsJList);
        panel.setLayout(new BorderLayout());
        panel.add(scroll, BorderLayout.CENTER);
        scroll.setPreferredSize(new Dimension(350, 350));
        scroll.setMinimumSize(new Dimension(100, 100));
        scroll.setAlignmentX(Component.LEFT_ALIGNMENT);    // for the scroller whole.
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);     // for component panel.
        return panel;
    }

    private JPanel getBottomPanel()
    {
        JPanel panel = new JPanel();
        panel.add(okButton);
        // Enabled only by the worker's final update, so OK cannot dismiss the dialog while a count
        // is running; window close still can.
        okButton.setEnabled(false);
        panel.add(cancelButton);
        panel.add(helpButton);
        panel.setBorder(ComponentUtility.createStandardEmptyBorder(true, false, false, false));
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);    // for component panel.
        okButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        cancelButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        helpButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        return panel;
    }

    /**
     * Worker body: it posts the start message, runs the count, posts the list and summary if no
     * CJException was thrown, and always posts the final button and status updates.
     */
    @Override
    public void run()
    {
        try
        {
            final CoreNodeElement elem = new CoreNodeElement();
            // Do the work, inline.
            String startMessage = CoreNodeElement.deCrypt("Sse on on npors..", "ytmpitcuti rges.");
            // Every component change is posted to the event thread, since Swing components are
            // touched only there. startMessage is effectively final, so the anonymous Runnable can
            // capture it.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    spResultsField.setText(startMessage);
                    siteBuilderController.getStatusBar().setStatusText(startMessage);
                }
            });
            // Runs the count on this thread with false as the second argument. The callback
            // reports the cancel flag, and its other two methods do nothing.
            elem.startCounting(nodeToStartPCFrom, false, new IndeterminateLongOperationInteractionInterface()
            {
                @Override
                public boolean hasCancelled()
                {
                    return userCancelledVisitor;
                }

                @Override
                public void operationHasBeenCanceled()
                {
                }

                @Override
                public void reportProgress()
                {
                }
            });

            // Its size becomes the leading number of the summary, and its entries become the rows
            // of the list.
            final List spList = elem.getSpSet();

            String spResult = CoreNodeElement.deCrypt(" ytmpit icvrdwihrqielcnig loe:", "sse onsdsoee hc eur iesn.Alwd ");
            int totalLimit = CoreNodeElement.getTotalLimit();
            // A limit of -1 gets a fixed text from deCrypt instead of a number. Any other limit is
            // appended as digits, so 3 entries and a limit of 50 give "3", then the label, then
            // "50".
            if(totalLimit == -1 )
                spResult += CoreNodeElement.deCrypt("ulmtd", "niie.");
            else
                spResult += CoreNodeElement.getTotalLimit();
            final String resultText = spList.size() + spResult;
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    spListModel.setList(spList);
                    spResultsField.setText(resultText);
                }
            });
        }
        catch (CJException ex)
        {  }
        // Posted whether the count finished or threw CJException, so the buttons and status bar
        // always leave the busy state.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // Nothing is left to cancel, so OK becomes the way to dismiss the dialog.
                cancelButton.setEnabled(false);
                okButton.setEnabled(true);
                siteBuilderController.getStatusBar().displayIdleStatusText();

                // When the count was started at a tree root, tell the user the tree must be saved.
                if(TreeType.isTreeRoot(nodeToStartPCFrom)) {
                    infoField.setText(ConfigResource.PC_MUSTSAVE_MESSAGE);
                }
            }
        });
    }

    private void setupListeners()
    {
        okButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                closeDialog();
            }
        });

        cancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                cancelDialog();
            }
        });

        helpButton.addActionListener(new ActionListener()
  	    {
  	      public void actionPerformed(ActionEvent e)
  	      {
  	    	  HTMLViewer.runViewer(HelpLinks.HELP_LINK_31.toString(), dialog);
  	      }
  	    });

        dialog.addWindowListener(new java.awt.event.WindowAdapter()
        {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e)
            {
                closeDialog();
            }
        });
    }

    private void cancelDialog()
    {
        // Only raises the flag and shows a notice. The dialog stays open until the worker finishes
        // and enables OK.
        userCancelledVisitor = true;
        spResultsField.setText("Requested cancellation in progress...");
        siteBuilderController.getStatusBar().setStatusText("Requested cancellation in progress...");
        cancelButton.setEnabled(false);
    }

    private void closeDialog()
    {
        // Also raises the flag, so a count that is still running sees a cancellation after the
        // window is gone.
        userCancelledVisitor = true;
        dialog.dispose();
        siteBuilderController.getStatusBar().displayIdleStatusText();
    }

    /**
     * Implements the ListModel interface, used by the spListModel data model.
     */
    private static class MyListModel extends AbstractListModel
    {
        /**
         * Starts as the shared empty list, so getSize returns 0 before setList is called.
         */
        private List list = Collections.EMPTY_LIST;

        public void setList(List list)
        {
            this.list = list;
            // Tells the attached JList that rows 0 to size-1 changed, so it redraws with the new
            // entries.
            fireContentsChanged(this, 0, list.size() - 1);
        }

        @Override
        public int getSize()
        {
            return list.size();
        }

        @Override
        public Object getElementAt(int index)
        {
            return list.get(index);
        }
    }

}
