/*
 * Shows the session's error messages in a document-modal list with Help, Close, Save and Clear
 * buttons. The constructor builds the dialog and wires its listeners once. showDialog appends the
 * session's errors from getErrors to the list, then sizes, centers and shows the dialog. Close,
 * Enter on the default button and Escape all dispose the dialog and mark the session's errors
 * read. Clear empties both the session's errors and the list, and Save hands the session a .txt
 * path to write the errors to.
 */
package com.callazo.green.config.ui;

import com.callazo.green.common.trace.ExampleFileFilter;
import com.callazo.green.config.foundation.ConfigUserSession;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.config.utility.HTMLViewer;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.utility.ErrorManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

/**
 *
 * Document-modal dialog that lists the error messages of the session.
 *
 */
public class ConfigErrorDialog
{
  private ConfigUserSession session = null;
  private Window parentFrame = null;
  private JDialog dialog = null;
  private JList list = null;
  /**
   * Backing store of the list; populate and addMessageList both append at the end.
   */
  private DefaultListModel model = null;
  private JButton closeButton = null;
  private JButton saveButton = null;
  private JButton clearButton = null;
  private HelpLinks.HelpButton helpButton = null;

  /** 
   * Private no-arg constructor to enforce use of the other constructor.
   */
  private ConfigErrorDialog()
  {}

  protected ConfigUserSession getSession()
  {
    return session;
  }
  
  /**
   * Builds every component at once, so the dialog exists before showDialog is called.
   */
  public ConfigErrorDialog(Window parentFrame, ConfigUserSession session)
  {
  this.parentFrame = parentFrame;
  this.session = session;
  setupUI();
  }

  private void setupUI()
  {
  dialog = new JDialog(parentFrame, Dialog.ModalityType.DOCUMENT_MODAL);
  list = new JList();
  model = new DefaultListModel();
  helpButton = new HelpLinks.HelpButton("Help");
  closeButton = new JButton("Close");
  saveButton = new JButton("Save");
  clearButton = new JButton("Clear");
  list.setModel(model);
  // Enter in the dialog presses Close.
  dialog.getRootPane().setDefaultButton(closeButton);
  equateEscapeWithClose();
  helpButton.addActionListener(new ActionListener()
  {
    public void actionPerformed(ActionEvent e)
    {
  		HTMLViewer.runViewer(HelpLinks.HELP_LINK_30.toString(), parentFrame);
    }
  });
  closeButton.addActionListener(new ActionListener()
  {
    public void actionPerformed(ActionEvent e)
    {
    close();
    }
  });
  saveButton.addActionListener(new ActionListener()
  {
    public void actionPerformed(ActionEvent e)
    {
    save();
    }
  });
  clearButton.addActionListener(new ActionListener()
  {
    public void actionPerformed(ActionEvent e)
    {
    clear();
    }
  });
  setupPanels();
  }
  
  private void equateEscapeWithClose()
  {
  JRootPane rootPane = dialog.getRootPane();

  // Escape anywhere in the focused dialog calls close, the same as the Close button.
  rootPane.registerKeyboardAction(new ActionListener()
  {
  public void actionPerformed(ActionEvent actionEvent)
  {
  close();
  }
  },
  KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
  JComponent.WHEN_IN_FOCUSED_WINDOW);
  }

  private void setupPanels()
  {
  Container pane = dialog.getContentPane();
  JPanel mainPanel = new JPanel();
  pane.add(mainPanel);

  mainPanel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));
  mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
  mainPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
  mainPanel.add(getListPanel());
  mainPanel.add(getBottomPanel());
  }

  private JPanel getListPanel()
  {
  JPanel panel = new JPanel();
  JScrollPane scroll = new JScrollPane(list);
  panel.setLayout(new BorderLayout());
  panel.add(scroll, BorderLayout.CENTER);
  scroll.setAlignmentX(Component.LEFT_ALIGNMENT);       //for the whole thing
  panel.setAlignmentX(Component.LEFT_ALIGNMENT);   //for just the panel
  return panel;
  }

  private JPanel getBottomPanel()
  {
  JPanel panel = new JPanel();
  panel.add(helpButton);
  panel.add(closeButton);
  panel.add(saveButton);
  panel.add(clearButton);
  panel.setBorder(ComponentUtility.createStandardEmptyBorder(true, false, false, false));
  panel.setAlignmentX(Component.LEFT_ALIGNMENT);     //for just the panel
  helpButton.setAlignmentX(Component.LEFT_ALIGNMENT);
  closeButton.setAlignmentX(Component.LEFT_ALIGNMENT);
  saveButton.setAlignmentX(Component.LEFT_ALIGNMENT);
  clearButton.setAlignmentX(Component.LEFT_ALIGNMENT);
  return panel;
  }

  private void populate()
  {
  // Each element is cast to ErrorManager.ErrorMessage, so an element of any other type throws
  // ClassCastException.
  List errorVector = session.getErrors();
  for (int index = 0; index < errorVector.size(); index++)
  {
      ErrorManager.ErrorMessage message = (ErrorManager.ErrorMessage) errorVector.get(index);
      addMessage(message);
  }
  }

  private void addMessage(ErrorManager.ErrorMessage message)
  {
  // Only detailText is shown, and inserting at getSize appends it as the last row.
  model.insertElementAt(message.detailText, model.getSize());
  }
  
  /**
   * Appends the given objects as they are, unlike addMessage, which shows only detailText.
   */
  public void addMessageList(List messages)
  {
  for (int i=0; i < messages.size(); i++)
  {
  model.insertElementAt(messages.get(i), model.getSize());
  }
  }
  
  public void showDialog()
  {
  // Fills the model before the dialog becomes visible, so the list already holds the errors when
  // it first shows.
  populate();
  dialog.setSize(650,350);
  // Centers the dialog over its owner window.
  dialog.setLocationRelativeTo(dialog.getOwner());
  dialog.setTitle("Error Log");
  dialog.setVisible(true);
  }

  protected void close()
  {
  dialog.dispose();
  // Errors are marked read only when the dialog closes, after it is disposed.
  getSession().markErrorsRead();
  }

  protected void clear()
  {
  // Clears the session first, then the model, so both end up empty.
  session.clearErrors();
  model.clear();
  }

  public void save()
  {
  JFileChooser chooser = new JFileChooser(Core.getSystemDirectory());
  chooser.addChoosableFileFilter(new ExampleFileFilter("txt", "text files"));
  chooser.setApproveButtonText("Select");
  // The chooser's open dialog is used to pick the target file, with "Select" as its approve text;
  // cancelling writes nothing.
  if (chooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION)
  {
  File txtFile = chooser.getSelectedFile();
  String txtFileName = txtFile.getName();
  File newTxtFile;
  // A name such as "log" becomes "log.txt", while "log.txt" is kept as it is.
  if (txtFileName.endsWith(".txt"))
  newTxtFile = new File(txtFile.getPath());
  else
  newTxtFile = new File(txtFile.getPath() + ".txt");
  // The session writes the file; this method only supplies the full path.
  getSession().saveErrors(newTxtFile.getPath());
  }
  }
}
