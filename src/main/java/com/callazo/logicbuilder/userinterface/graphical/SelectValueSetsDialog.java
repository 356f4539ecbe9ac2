/*
 * Shows a modal dialog that lists the given merging value set identifiers as check boxes, all
 * checked at first, and reports whether the user confirmed. The show method builds a new dialog
 * with setupUI and then blocks until the dialog is hidden. OK and Cancel both go through close,
 * and so does the window's close box. Only OK calls setSettings, which writes each box's state
 * back into its identifier with setSaved and sets the flag that show returns. The fields are
 * shared across these calls, so setupUI must run before close or setSettings can use the dialog or
 * the list.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.JCheckBoxList2;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedLabel;
import com.callazo.logicbuilder.foundation.services.MergeService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 * This dialog is used to set the locale value sets.
 */
public class SelectValueSetsDialog
{
  /**
   * Only setSettings sets this to true, and show reads it once the modal dialog has been hidden.
   */
  private boolean saveResults;        // OK button has been selected

  private JDialog           dialog;
  /**
   * Replaced with a new list on every show; setSettings reads the check states from it.
   */
  private JCheckBoxList2    valueSetList;


  /**
   * Show this dialog. This it will pop up on the screen.
   */
  public boolean show( final Window parentWindow,
                       final java.util.List<MergeService.MergingValueSetIdentifier> valueSetIdentifiers,
                       final LanguageInfo languageInfo)
  {
    // Reset on each call, because an earlier OK on the same instance would otherwise make a later
    // Cancel return true.
    saveResults         = false;

    setupUI(parentWindow, valueSetIdentifiers, languageInfo);
    dialog.setLocationRelativeTo(dialog.getParent());
    // The dialog is APPLICATION_MODAL, so this call blocks until close hides the dialog, and the
    // return below sees the final flag.
    dialog.setVisible(true);

    return saveResults;
  }


  private void setupUI(final Window parentWindow,
                       final java.util.List<MergeService.MergingValueSetIdentifier> valueSetIdentifiers,
                       final LanguageInfo languageInfo)
  {
    dialog = new JDialog(parentWindow, languageInfo.getText("value-set-locale-merge-title"), Dialog.ModalityType.APPLICATION_MODAL);

    // With the default close action turned off, the close box goes through the listener below and
    // acts exactly like Cancel.
    dialog.setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );
    dialog.addWindowListener( new WindowAdapter()
    {
      @Override
      public void windowClosing( WindowEvent e )
      {
        // Hides the dialog without writing anything, so every identifier keeps its previous saved
        // state.
        close(false);
      }
    });

    dialog.setSize(350, 350);

    final JPanel contentPanel = new JPanel( new BorderLayout() );
    contentPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

    contentPanel.add( getInstructionPanel(valueSetIdentifiers, languageInfo), BorderLayout.NORTH );
    contentPanel.add( getCenterPanel(valueSetIdentifiers, languageInfo), BorderLayout.CENTER );
    contentPanel.add( getBottomPanel(languageInfo), BorderLayout.SOUTH );

    dialog.getContentPane().add( contentPanel );
  }

  private Component getInstructionPanel( final java.util.List<MergeService.MergingValueSetIdentifier> valueSetIdentifiers,
                                         final LanguageInfo languageInfo )
  {
    final String text = languageInfo.getText("value-set-locale-merge-instructions");

    MultilineLabel result = new MultilineLabel();

    result.setFont(languageInfo.getFont());
    result.setText(text);
    result.setBorder( BorderFactory.createEmptyBorder( 0, 0, 10, 0 ) );

    return result;
  }

  private Component getCenterPanel(final java.util.List<MergeService.MergingValueSetIdentifier> valueSetIdentifiers,
                                   final LanguageInfo languageInfo)
  {
    final JPanel result = new JPanel();
    result.setLayout(new BoxLayout(result, BoxLayout.Y_AXIS));

    valueSetList = new JCheckBoxList2();
    valueSetList.setFont(languageInfo.getFont());

    result.add( getListPanel( valueSetList, valueSetIdentifiers, "valueset-header", languageInfo ) );

    return result;
  }


  private Component getListPanel( final JCheckBoxList2 list,
                                  final java.util.List objects,
                                  final String headerResourceKey,
                                  final LanguageInfo languageInfo)
  {
    JPanel listPanel = new JPanel(new BorderLayout());

    // Every element is added checked, so by default all value sets are kept. An empty input gives
    // an empty list, and OK then changes nothing but still returns true.
    populate( list, objects );
    InternationalizedLabel   name = new InternationalizedLabel(headerResourceKey, languageInfo);
    name.setBorder( BorderFactory.createEmptyBorder( 0, 0, 5, 0 ) );

    listPanel.add(name, BorderLayout.NORTH);
    listPanel.add( new JScrollPane(list), BorderLayout.CENTER);

    return listPanel;
  }

  private void populate( final JCheckBoxList2 list, final java.util.List inputList )
  {
    // Elements are added in input order, which is the index order that setSettings later walks.
    for (Object anInputList : inputList) {
      list.addElement( anInputList, true );
    }
  }

  private Component getBottomPanel(final LanguageInfo languageInfo)
  {
    final JPanel result = new JPanel();
    result.setLayout(new BoxLayout(result, BoxLayout.X_AXIS));

    final InternationalizedAbstractAction okAction = new InternationalizedAbstractAction(languageInfo, "okButtonText") {
      @Override
      public void actionPerformed(ActionEvent e) {
        close(true);
      }
    };

    final InternationalizedAbstractAction cancelAction = new InternationalizedAbstractAction(languageInfo, "cancelButtonText") {
      @Override
      public void actionPerformed(ActionEvent e) {
        close(false);
      }
    };

    final InternationalizedButton ok     = new InternationalizedButton(okAction, languageInfo, 1);
    final InternationalizedButton cancel = new InternationalizedButton(cancelAction, languageInfo, 1);

    result.setBorder( BorderFactory.createEmptyBorder( 10, 0, 0, 0 ) );
    // Glue on both sides with a 5-pixel strut between them centres the two buttons as a pair.
    result.add(Box.createHorizontalGlue());
    result.add(ok);
    result.add(Box.createHorizontalStrut(5));
    result.add(cancel);
    result.add(Box.createHorizontalGlue());

    return result;
  }

  private void close(final boolean saveSettings)
  {
    if (saveSettings)
    {
      // The settings are written before the dialog is hidden, so they are in place when the
      // blocking show call resumes.
      setSettings();
    }
    dialog.setVisible(false);
  }

  private void setSettings()
  {
    
    for ( int i = 0; i < valueSetList.getModel().getSize(); i++ )
    {
      // This cast holds because populate only added the MergingValueSetIdentifier objects passed
      // to show.
      MergeService.MergingValueSetIdentifier vsi = (MergeService.MergingValueSetIdentifier) valueSetList.getElementAt( i );
      boolean                                checked = valueSetList.isChecked( i );
      // Unchecked entries get setSaved(false), so every identifier is overwritten, not only the
      // checked ones. For example, with three entries and the second unchecked, the results are
      // true, false, true.
      vsi.setSaved(checked);
    }

    // Set to true even when no box is checked, because the flag only records that OK was chosen.
    saveResults = true;
  }
}
