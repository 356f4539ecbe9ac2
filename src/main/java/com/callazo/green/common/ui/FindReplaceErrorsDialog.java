package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A dialog that shows a list of FoundObjects that had errors during
 * replacement and describes what the errors were. Errors are mapping
 * from FoundObject to String. The String contains the error description.
 */
public class FindReplaceErrorsDialog<FoundObject>
{
  private JDialog dialog;
  private DefaultListModel<Row> listModel;
  private JList<Row> list;

  /**
   * A constructor that takes the parent window and the language info
   * passed in as arguments
   */
  public FindReplaceErrorsDialog(Window parent, LanguageInfo languageInfo)
  {
    setupUI(parent, languageInfo);
  }

  /**
   * Set up the GUI objects to be displayed
   */
  private void setupUI(Window parent, LanguageInfo languageInfo)
  {
    // Modeless, so the user can keep working in the parent window while the errors stay visible.
    dialog = new JDialog(parent, Dialog.ModalityType.MODELESS);
    dialog.setTitle("Replace Errors");

    JPanel mainPanel = new JPanel(new BorderLayout());
    dialog.getContentPane().add(mainPanel);
    mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    mainPanel.add(createHeaderPanel(), BorderLayout.NORTH);
    mainPanel.add(createListPanel(languageInfo), BorderLayout.CENTER);
    mainPanel.add(createButtonPanel(), BorderLayout.SOUTH);
  }

  /**
   * Creates the panel with the label describing the list.
   */
  private Component createHeaderPanel()
  {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
    panel.add(new JLabel("The following replacements had errors:"));
    panel.add(Box.createHorizontalGlue());
    return panel;
  }

  /**
   * Set up the panel that will hold the error list.
   *
   * @return The component that holds the error messages.
   */
  private Component createListPanel(LanguageInfo languageInfo)
  {
    // The model is kept in a field so show can fill it later.
    listModel = new DefaultListModel<>();
    list = new JList<>(listModel);
    // Uses the language's font so localized object names and errors render correctly.
    list.setFont(languageInfo.getFont());
    return new JScrollPane(list);
  }

  /**
   * Creates a panel that has a single button for dismissing the dialog.
   */
  private Component createButtonPanel()
  {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    JButton okButton = new JButton(new AbstractAction("OK")
    {
      public void actionPerformed(ActionEvent e)
      {
        close();
      }
    });
    panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
    panel.add(Box.createHorizontalGlue());
    panel.add(okButton);
    panel.add(Box.createHorizontalGlue());
    return panel;
  }

  /**
   * Popup the dialog with the given error messages
   */
  public void show(Map<FoundObject, String> foundObjectsToErrorMap)
  {
    // Rows are appended, not replaced, so calling show again on the same dialog adds to earlier
    // errors; order follows the map's iteration order.
    for (Map.Entry<FoundObject, String> entry : foundObjectsToErrorMap.entrySet())
    {
      Row row = new Row(entry.getKey(), entry.getValue());
      listModel.addElement(row);
    }

    // Size is reset to 500 by 500 and recentred on every show.
    dialog.setSize(500, 500);
    dialog.setLocationRelativeTo( dialog.getParent() );
    dialog.setVisible( true );
  }

  /**
   * Pairs an error with its object; the list displays only the error text.
   */
  private class Row
  {
    private FoundObject foundObject;
    private String error;

    public Row(FoundObject foundObject, String error)
    {
      this.foundObject = foundObject;
      this.error = error;
    }

    @Override
    public String toString() { return error; }
  }

  /**
   * Closes and disposes the dialog after the OK button is pressed
   */
  private void close()
  {
    // dispose releases native resources; the dialog can be shown again, though its old rows
    // remain.
    dialog.setVisible(false);
    dialog.dispose();
  }
}
