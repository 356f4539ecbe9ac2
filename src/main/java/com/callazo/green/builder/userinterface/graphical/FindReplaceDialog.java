/*
 * Provides a non-modal find-and-replace window over the active view, built on the first doIt call
 * and then reused by hiding it rather than disposing it. A search reads the find text and case
 * option, records the view, text and flag in fields, and passes itself to
 * FindReplaceActuator.find, which reports each hit back through foundAMatch into a checkbox list.
 * Replace later acts on the checked hits using those recorded fields, removes the hits that
 * succeeded from the list and refreshes the button states. Selecting a hit selects its controls in
 * the recorded view, and the find and replace histories plus the case flag persist in
 * java.util.prefs between sessions.
 */
package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.actuators.FindReplaceActuator;
import com.callazo.green.builder.foundation.actuators.SelectActuator;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.search.SearchResult;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.builder.userinterface.graphical.association.ManualOverrideVariableColorRegionPanel;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.JCheckBoxList2;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainer;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.AggregateControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;
import com.callazo.viewbuilder.touchview.foundation.view.search.TouchViewSearchResult;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * Acts both as the SearchInteraction callback that the actuator feeds during find and as a
 * ViewObserver whose activeViewChanged reruns the search.
 */
public class FindReplaceDialog implements SearchInteraction, ViewObserver
{
    private JDialog dialog;
    private JFrame parent;
    private LanguageInfo languageInfo;
    private ViewDirector viewDirector;
    private FindReplaceActuator findReplaceActuator;
    private SelectActuator selectActuator;

    private JCheckBoxList2 checkBoxList;
    private JComboBox findWhat;
    private JComboBox replaceWith;
    private JCheckBox caseSensitiveCheckBox;
    private JLabel statusLabel;
    private JButton checkAllButton;
    private JButton uncheckAllButton;
    private JButton replaceButton;

    /**
     * Snapshot of the last find, used by replace and list selection instead of the current
     * contents of the find box; e.g. after finding "abc" and then typing "xyz" without pressing
     * Find, replace still works on "abc" in the view searched then.
     */
    private View lastSearchedView = null;
    private String lastSearchedForText = null;
    private boolean lastSearchCaseSensitive = false;
    /**
     * Bound on the recent-text history held in each combo box, applied in
     * getSelectedValueFromComboBoxAndStoreResult; the saved history is separately capped at 10 in
     * saveComboBoxOption.
     */
    private static final int MAXIMUM_COMBO_BOX_SIZE = 20;

    public FindReplaceDialog( JFrame parent, LanguageInfo languageInfo, ViewDirector viewDirector, final FindReplaceActuator findReplaceActuator, SelectActuator selectActuator )
    {
        this.parent = parent;
        this.languageInfo = languageInfo;
        this.viewDirector = viewDirector;
        this.findReplaceActuator = findReplaceActuator;
        this.selectActuator = selectActuator;
    }

    /**
     * Builds the UI only on the first call, then clears earlier hits and disables the replace
     * controls before showing, so each opening starts with an empty result list while the history
     * and the last status text remain.
     */
    public void doIt()
    {
        setupUI();
        reset();
        dialog.setVisible( true );
    }

    private void setupUI()
    {
        // A non-null dialog means all components and listeners already exist; the guard also keeps
        // restoreUserOptions to one call per instance, so saved history is not appended twice.
        if (dialog != null) return;  // only set up once
        JPanel outerPanel = new JPanel( new BorderLayout() );
        JPanel mainPanel = new JPanel( new BorderLayout() );
        // The false argument makes the dialog non-modal, so the user can keep working in the
        // parent frame while it is open.
        dialog = new JDialog( parent, languageInfo.getText( "find-replace.title" ), false );
        dialog.setSize( 500, 400 );
        dialog.getContentPane().add( outerPanel );
        mainPanel.add( getCenterPanel(),"Center" );
        mainPanel.add( getButtonPanel(),"East" );
        outerPanel.add( mainPanel,"Center" );
        outerPanel.add( getStatusBarPanel(),"South" );
        mainPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 2, 10 ) );

        dialog.addWindowListener( new WindowAdapter()
            {
                public void windowClosing( WindowEvent e )
                {
                    close();
                }
            } );
        // DO_NOTHING stops Swing from hiding or disposing the window itself, so the frame's close
        // button goes only through close() in the listener above, which saves options and hides,
        // leaving the dialog reusable by doIt.
        dialog.setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );
        dialog.setLocationRelativeTo( parent );

        // allow escape key to close dialog
        dialog.getRootPane().registerKeyboardAction( new ActionListener()
            {
                public void actionPerformed( ActionEvent actionEvent )
                {
                    close();
                }
            }, KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), JComponent.WHEN_IN_FOCUSED_WINDOW );

        // Must run after the option and replace panels exist, since it fills findWhat, replaceWith
        // and caseSensitiveCheckBox.
        restoreUserOptions();
    }

    private JPanel getCenterPanel()
    {
        JPanel panel = new JPanel( new BorderLayout() );
        panel.add( getOptionsPanel(),"North" );
        panel.add( getFoundListPanel(),"Center" );
        panel.add( getReplacePanel(),"South" );
        return panel;
    }

    private JPanel getStatusBarPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout( new BoxLayout( panel, BoxLayout.X_AXIS ) );
        // A single space gives the label a text height before any status is shown, so the bar
        // keeps its height when the first message arrives.
        statusLabel = new JLabel( " " );
        panel.add( Box.createRigidArea( new Dimension( 5, 0 ) ) );
        panel.add( statusLabel );
        panel.add( Box.createRigidArea( new Dimension( 5, 0 ) ) );
        panel.add( Box.createHorizontalGlue() );
        panel.setBorder( BorderFactory.createLoweredBevelBorder() );
        panel.setMaximumSize( new Dimension( Integer.MAX_VALUE, 24 ) );
        return panel;
    }

    private JPanel getOptionsPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout( new BoxLayout( panel, BoxLayout.Y_AXIS ) );

        findWhat = new ViewBuilderComboBox<String>();
        findWhat.setEditable( true );

        caseSensitiveCheckBox = new JCheckBox( languageInfo.getText( "find-replace.case-sensitive" ) );

        panel.add( ManualOverrideVariableColorRegionPanel.getComponentWithHeaderPanel( findWhat, languageInfo.getText( "find-replace.what" ) ) );
        panel.add( Box.createVerticalStrut( 5 ) );
        panel.add( caseSensitiveCheckBox );
        panel.add( Box.createVerticalStrut( 10 ) );

        // append listener to allow enter key to trigger find
        findWhat.getEditor().getEditorComponent().addKeyListener( new KeyAdapter()
        {
            @Override
            public void keyReleased( KeyEvent e )
            {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    find();
                }
            }
        } );

        return panel;
    }

    private JPanel getReplacePanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout( new BoxLayout( panel, BoxLayout.Y_AXIS ) );

        this.replaceWith = new ViewBuilderComboBox<String>();
        this.replaceWith.setEditable( true );

        panel.add( Box.createVerticalStrut( 10 ) );
        panel.add( ManualOverrideVariableColorRegionPanel.getComponentWithHeaderPanel( replaceWith, languageInfo.getText( "find-replace.with" ) ) );

        // allow enter key to trigger replace
        replaceWith.getEditor().getEditorComponent().addKeyListener( new KeyAdapter()
        {
            @Override
            public void keyReleased( KeyEvent e )
            {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                {
                    replace();
                }
            }
        } );

        return panel;
    }

    private JPanel getFoundListPanel()
    {
        JPanel panel = new JPanel(new BorderLayout());

        checkBoxList = new JCheckBoxList2();
        JScrollPane scroll = new JScrollPane( checkBoxList );

        panel.add( new JLabel( languageInfo.getText( "find-replace.found-items" ) ), "North" );
        panel.add( scroll, "Center" );
        panel.add( getCheckAllPanel(), "South" );

        checkBoxList.setSelectionMode( javax.swing.ListSelectionModel.SINGLE_SELECTION );

        checkBoxList.addListSelectionListener( new javax.swing.event.ListSelectionListener()
        {
            public void valueChanged( ListSelectionEvent e )
            {
                // Reacts only while the selection is still adjusting, which JList reports during
                // mouse presses and drags; the final non-adjusting event is ignored, so a click
                // selects the controls in the view once, while keyboard moves that send only
                // non-adjusting events do not.
                if(e.getValueIsAdjusting())
                    selectItemFromListInView();
            }
        } );

        checkBoxList.addCheckedStatusChangedListener( new JCheckBoxList2.CheckedStatusChangeListener()
        {
            public void checkedStatusChanged( int indexOfItem )
            {
                // Each checkbox toggle recomputes which buttons are usable, so replace becomes
                // available as soon as one hit is checked.
                enableButtonsAppropriately();
            }
        } );

        return panel;
    }

    private JPanel getCheckAllPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout( new BoxLayout( panel, BoxLayout.X_AXIS ) );
        checkAllButton = new JButton( new AbstractAction( languageInfo.getText( "find-replace.check-all" ) )
        {
            public void actionPerformed( ActionEvent e )
            {
                checkAll();
            }
        } );
        uncheckAllButton = new JButton( new AbstractAction( languageInfo.getText( "find-replace.uncheck-all" ) )
         {
             public void actionPerformed( ActionEvent e )
             {
                 uncheckAll();
             }
         } );
        checkAllButton.setMargin( new Insets( 0, 2, 0, 2 ) );
        uncheckAllButton.setMargin( new Insets( 0, 2, 0, 2 ) );
        panel.setBorder( BorderFactory.createEmptyBorder( 2, 0, 0, 0 ) );
        panel.add( checkAllButton );
        panel.add( Box.createHorizontalStrut( 10 ) );
        panel.add( uncheckAllButton );
        panel.add( Box.createHorizontalGlue() );
        return panel;
    }

    /**
     * Selects the highlighted hit's controls in the view that was searched, which may no longer be
     * the active one; for touch-view hits the active screen and container are switched first,
     * before the selection is made.
     */
    private void selectItemFromListInView()
    {
        MyFoundItem foundItem = (MyFoundItem) checkBoxList.getSelectedValue();
        if(foundItem == null)
            return;
        List entities = new LinkedList();
        SearchResult searchResult = foundItem.result;
        entities.addAll(searchResult.getControls());
        setActiveControlContainerIfTouchView( searchResult );
        selectActuator.actuate(entities, lastSearchedView, false, true);
    }

    /**
     * Only touch-view results are handled here; lastSearchedView is then cast to TouchViewAdapter,
     * and only the first control of the result decides which container becomes active.
     */
    private void setActiveControlContainerIfTouchView( SearchResult searchResult )
    {
        if ( searchResult instanceof TouchViewSearchResult)
        {
            TouchView touchView = ((TouchViewAdapter)lastSearchedView).getTouchView();
            Control selectedControl = (Control)searchResult.getControls().get(0);
            CustomScreen customScreen = ((TouchViewSearchResult)searchResult).getCustomScreen();
            ControlContainer newControlContainer = customScreen;
            // Scans each top-level control of the result's screen; when an aggregate control
            // adapts the selected control, the screen it fetches becomes the container, and if
            // several match the last one wins. With no match the custom screen itself stays the
            // container.
            for ( TouchViewControl control : customScreen.getControls() )
            {
                if (control instanceof AggregateControl)
                {
                    AggregateControl aggregateControl = (AggregateControl)control;
                    if (aggregateControl.getAdaptedControls().contains(selectedControl))
                    {
                        newControlContainer = aggregateControl.fetchScreen();
                    }
                }
            }
            touchView.setActiveScreen(customScreen);
            touchView.setActiveControlContainer(newControlContainer);
        }
    }

    private JPanel getButtonPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout( new BoxLayout( panel, BoxLayout.Y_AXIS ) );

        JButton closeButton = new JButton( new AbstractAction( languageInfo.getText( "general.close" ) )
        {
            public void actionPerformed( ActionEvent e )
            {
                close();
            }
        } );

        JButton findButton = new JButton( new AbstractAction( languageInfo.getText( "find-replace.find-button" ) )
        {
            public void actionPerformed( ActionEvent e )
            {
                find();
            }
        } );

            JButton helpButton = new JButton( new AbstractAction( languageInfo.getText( "general.help" ) )
            {
                public void actionPerformed( ActionEvent e )
                {
                    getHelp();
                }
            } );

        replaceButton = new JButton( new AbstractAction( languageInfo.getText( "find-replace.replace-button" ) )
        {
            public void actionPerformed( ActionEvent e )
            {
                replace();
            }
        } );

        // The replace button's preferred size sets the size of all four buttons so the column
        // lines up; each button sits in its own FlowLayout panel whose maximum size is that size,
        // which keeps the vertical BoxLayout from stretching it.
        replaceButton.doLayout();
        Dimension buttonSize = replaceButton.getPreferredSize();

        panel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 0, 0 ) );
        JPanel findButtonPanel = new JPanel();
        findButtonPanel.setLayout( new FlowLayout() );
        findButton.setPreferredSize( buttonSize );
        findButtonPanel.add( findButton );
        findButtonPanel.setMaximumSize( buttonSize );
        panel.add( findButtonPanel );
        JPanel replaceButtonPanel = new JPanel();
        replaceButtonPanel.setLayout( new FlowLayout() );
        replaceButton.setPreferredSize( buttonSize );
        replaceButtonPanel.add( replaceButton );
        replaceButtonPanel.setMaximumSize( buttonSize );
        panel.add( replaceButtonPanel );
        JPanel closeButtonPanel = new JPanel();
        closeButtonPanel.setLayout( new FlowLayout() );
        closeButton.setPreferredSize( buttonSize );
        closeButtonPanel.add( closeButton );
        closeButtonPanel.setMaximumSize( buttonSize );
        panel.add( closeButtonPanel );
        JPanel helpButtonPanel = new JPanel();
        helpButtonPanel.setLayout( new FlowLayout() );
        helpButton.setPreferredSize( buttonSize );
        helpButtonPanel.add( helpButton );
        helpButtonPanel.setMaximumSize( buttonSize );
        panel.add( helpButtonPanel );
        panel.add( Box.createVerticalGlue() );
        return panel;
    }

    /**
     * Empties the result list and disables everything that needs hits; the recorded last-search
     * fields and the status text are left unchanged.
     */
    private void reset()
    {
        checkBoxList.clear();
        replaceButton.setEnabled( false );
        replaceWith.setEditable( false );
        replaceWith.setEnabled( false );
        checkAllButton.setEnabled( false );
        uncheckAllButton.setEnabled( false );
    }

    /**
     * Rebuilds the hit list for the active view: the list is cleared first because foundAMatch
     * only appends, and the list size read right after the actuator call counts the hits reported
     * during that call.
     */
    private void find()
    {
        checkBoxList.clear();
        lastSearchedView = viewDirector.getActiveView();
        // Also moves the text to the front of the find history; a null selection yields an empty
        // string, which is still passed to the actuator.
        lastSearchedForText = getSelectedValueFromComboBoxAndStoreResult( findWhat );
        lastSearchCaseSensitive = caseSensitiveCheckBox.isSelected();
        findReplaceActuator.find( lastSearchedView, lastSearchedForText, lastSearchCaseSensitive, this );
        enableButtonsAppropriately();
        String statusTextPattern;
        Object[] arguments;
        int size = checkBoxList.getModel().getSize();
        // Picks the message by hit count: 0 and 1 pass only the search text as {0}, larger counts
        // also pass the count as {1}; e.g. 7 hits for "abc" formats the many-items text with "abc"
        // and 7.
        switch (size)
        {
            case 0:
                statusTextPattern = "find-replace.search-complete-found-no-items";
                arguments = new Object[]{lastSearchedForText};
                break;
            case 1:
                statusTextPattern = "find-replace.search-complete-found-one-item";
                arguments = new Object[]{lastSearchedForText};
                break;
            default:
                statusTextPattern = "find-replace.search-complete-found-many-items";
                arguments = new Object[]{lastSearchedForText, size};
                break;
        }
        String formattedStatusText = MessageFormat.format( languageInfo.getText( statusTextPattern ), arguments );
        statusLabel.setText( formattedStatusText );
    }

    /**
     * Replace and its text box need at least one checked hit; check-all is on only while
     * getItemCount(true) exceeds the checked count, e.g. 5 against 3 enables it and 5 against 5
     * disables it; uncheck-all needs one checked hit.
     */
    private void enableButtonsAppropriately()
    {
        boolean foundThings = checkBoxList.getModel().getSize() > 0;
        int selectedThingsCount = checkBoxList.getCheckedItemCount( true, true );
        boolean selectedThings = selectedThingsCount > 0;
        int enabledThingsCount = checkBoxList.getItemCount( true );
        boolean enabledThings = enabledThingsCount > 0;
        replaceButton.setEnabled( foundThings && selectedThings );
        replaceWith.setEditable( foundThings && selectedThings );
        replaceWith.setEnabled( foundThings && selectedThings );
        checkAllButton.setEnabled( foundThings && enabledThingsCount > selectedThingsCount );
        uncheckAllButton.setEnabled( foundThings && selectedThings );
    }

    /**
     * Returns the combo box's current text and moves it to the front of that box's history, so the
     * box and the saved preferences list the most recent text first.
     */
    private String getSelectedValueFromComboBoxAndStoreResult( JComboBox comboBox )
    {
        Object selectedItem = comboBox.getSelectedItem();
        if( selectedItem == null )
        {
            return "";
        }
        String text = selectedItem.toString();

        // if the string entered is already in the combo box then
        // remove it so that the combo box can be sorted by order of use
        int index = getItemIndex( comboBox, text );
        // Index 0 means the text is already first and nothing changes. A known entry elsewhere is
        // removed and reinserted at 0. A new entry is inserted at 0, and if more than
        // MAXIMUM_COMBO_BOX_SIZE items exist the one at index 20 is dropped first; with 21 items
        // that leaves 21 after the insert.
        if( index != 0 ) /* 0 means already most recent */
        {
            if( index != -1 ) /* get rid of old instance of the search text */
            {
                ( (DefaultComboBoxModel)comboBox.getModel() ).removeElementAt( index );
            }
            else if( comboBox.getItemCount() > MAXIMUM_COMBO_BOX_SIZE )
            {
                ( (DefaultComboBoxModel)comboBox.getModel() ).removeElementAt( MAXIMUM_COMBO_BOX_SIZE );
            }
            comboBox.insertItemAt( text, 0 );
            // After the removal and insert, index 0 is selected again so the box keeps showing the
            // text just used.
            comboBox.setSelectedIndex( 0 );
        }
        return text;
    }

    /**
     * Linear scan for the first item whose toString equals the text exactly, case included; null
     * items are skipped. Returns -1 when nothing matches or the box is empty.
     */
    private int getItemIndex( JComboBox comboBox, String soughtText )
    {
        int index = 0;
        int count = comboBox.getItemCount();
        boolean foundAMatch = false;
        while(index < count && !foundAMatch)
        {
            Object item = comboBox.getItemAt( index );
            if(item == null || !item.toString().equals( soughtText ))
                index++;
            else
                foundAMatch = true;
        }
        if(foundAMatch)
        {
            return index;
        }
        return -1;
    }

    /**
     * Replaces within the checked hits using the view, text and case flag recorded by the last
     * find; each SearchResult the actuator returns as replaced is taken off the list, so a
     * repeated replace only covers the hits still listed.
     */
    private void replace()
    {
        String replaceWithText = getSelectedValueFromComboBoxAndStoreResult( replaceWith );
        List successfulReplacements = findReplaceActuator.replace( lastSearchedView, getCheckedItems(), lastSearchedForText, replaceWithText, lastSearchCaseSensitive );
        // remove the replaced items from the list
        for( Object successfulReplacement : successfulReplacements )
        {
            SearchResult searchResult = (SearchResult)successfulReplacement;
            removeSearchResult( searchResult );
        }

        String resultText;
        // Nothing replaced gives the failed text; some replaced with hits still listed, checked or
        // not, gives the partial text; an empty list gives the complete text. Each is formatted
        // with {0} as the searched text and {1} as the replacement.
        if( successfulReplacements.size() == 0 )
        {
            resultText = languageInfo.getText( "find-replace.replace-failed" );
        }
        else if( checkBoxList.getModel().getSize() > 0 )
        {
            resultText = languageInfo.getText( "find-replace.replace-partial" );
        }
        else
        {
            resultText = languageInfo.getText( "find-replace.replace-complete" );
        }

        String statusText = MessageFormat.format( resultText, lastSearchedForText, replaceWithText );
        statusLabel.setText( statusText );

        enableButtonsAppropriately();
    }

    /**
     * Removes at most one entry, the first whose result is the same object (reference equality,
     * not equals); the loop ends once matchingItem stays non-null, and nothing happens when the
     * result is not listed.
     */
    private void removeSearchResult( SearchResult searchResult )
    {
        MyFoundItem matchingItem = null;
        for( int index = 0; index < checkBoxList.getModel().getSize() && matchingItem == null; index++ )
        {
            matchingItem = (MyFoundItem)checkBoxList.getElementAt( index );
            if( matchingItem.result == searchResult )
            {
                checkBoxList.removeElement( index );
            }
            else
            {
                matchingItem = null;
            }
        }
    }

    /**
     * Converts the checked list entries back to their SearchResult objects, in list order, for the
     * actuator.
     */
    private List getCheckedItems()
    {
        List checkedItems = new LinkedList();
        List myCheckedItems = checkBoxList.getCheckedItems( true );
        for( Object item : myCheckedItems )
        {
            MyFoundItem myFoundItem = ( (MyFoundItem)item );
            checkedItems.add( myFoundItem.result );
        }
        return checkedItems;
    }

    /**
     * Saves history and the case flag before hiding; the dialog is not disposed, so doIt can show
     * it again.
     */
    private void close()
    {
        saveUserOptions();
        dialog.setVisible( false );
    }

    /**
     * SearchInteraction callback during find; the entry is appended, so size minus one is its
     * index, and isEnabled is both passed to addElement and applied to that index through
     * enableElement.
     */
    public void foundAMatch( SearchResult result, boolean isEnabled )
    {
        checkBoxList.addElement( new MyFoundItem( result ), isEnabled );
        checkBoxList.enableElement( checkBoxList.getModel().getSize() - 1, isEnabled );
    }

    /**
     * Searches run from this dialog cannot be canceled; the actuator always receives false.
     */
    public boolean hasCanceled()
    {
        return false;
    }

    /**
     * Gives the search side the locale of languageInfo.
     */
    public Locale getLocale()
    {
        return languageInfo.getLocale();
    }

    private void checkAll()
    {
        checkBoxList.checkAllItems( true );
    }

    private void uncheckAll()
    {
        checkBoxList.checkAllItems( false );
    }

    /**
     * Editable combo box whose key listeners go to the editor's text component instead of the
     * combo box itself, so they receive typing in the edit field.
     */
    public class EditableComboBox extends JComboBox
    {
        private EditableComboBoxEditor m_Editor = new EditableComboBoxEditor();

        public EditableComboBox()
        {
            setEditable( true );
            setEditor( m_Editor );
        }

        public void addKeyListener( KeyListener keyListener )
        {
            // m_Editor is still null while the JComboBox constructor runs, because field
            // initializers run after it, so an addKeyListener call made then is dropped instead of
            // throwing.
            if( m_Editor != null )
            {
                m_Editor.addKeyListener( keyListener );
            }
        }

        public void removeKeyListener( KeyListener keyListener )
        {
            if( m_Editor != null )
            {
                m_Editor.removeKeyListener( keyListener );
            }
        }

        private class EditableComboBoxEditor extends BasicComboBoxEditor
        {
            public void addKeyListener( KeyListener keyListener )
            {
                // editor is the text field held by BasicComboBoxEditor.
                editor.addKeyListener( keyListener );
            }

            public void removeKeyListener( KeyListener keyListener )
            {
                editor.removeKeyListener( keyListener );
            }
        }
    }

    /**
     * List entry wrapping one SearchResult; its display text is computed once at construction with
     * languageInfo, so later language changes do not alter existing entries, and toString supplies
     * that text to the list.
     */
    private class MyFoundItem
    {
        private SearchResult result;
        private String text;

        public MyFoundItem( SearchResult result )
        {
            this.result = result;
            this.text = result.displayValue( languageInfo );
        }

        public String toString()
        {
            return text;
        }
    }

    /**
     * Reads from the user preferences node for this class's package; called only from setupUI, so
     * once per dialog.
     */
    private void restoreUserOptions()
    {
        java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userNodeForPackage( getClass() );
        restoreComboBoxOption( prefs, findWhat, "find-what" );
        restoreComboBoxOption( prefs, replaceWith, "replace-with" );
        caseSensitiveCheckBox.setSelected( prefs.getBoolean( "case-sensitive", false ) );
    }

    private void restoreComboBoxOption( java.util.prefs.Preferences prefs, JComboBox comboBox, String preferencesName )
    {
        // Keys are the name plus -size for the count and plus -index for each entry, e.g.
        // find-what-size = 3 with find-what-0 to find-what-2. Missing or empty entries are
        // skipped, and items are appended in stored order, so index 0 stays the most recent.
        int size = prefs.getInt( preferencesName + "-size", 0 );
        for( int index = 0; index < size; index++ )
        {
            String value = prefs.get( preferencesName + "-" + index, null );
            if( value != null )
            {
                if( !value.equals( "" ) )
                {
                    comboBox.addItem( value );
                }
            }
        }
    }

    private void saveUserOptions()
    {
        java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userNodeForPackage( getClass() );
        saveComboBoxOption( prefs, findWhat, "find-what" );
        saveComboBoxOption( prefs, replaceWith, "replace-with" );
        prefs.putBoolean( "case-sensitive", caseSensitiveCheckBox.isSelected() );
    }

    /**
     * Stores at most the first 10 items, the most recent ones, even when the box holds more. Keys
     * past the stored size from an earlier save stay in the node but are not read back, since
     * restore stops at the saved size.
     */
    private void saveComboBoxOption( java.util.prefs.Preferences prefs, JComboBox comboBox, String preferencesName )
    {
        int size = comboBox.getItemCount();
        size = size < 10 ? size : 10; // only save top 10 for the user in each combo box
        prefs.putInt( preferencesName + "-size", size );
        for( int index = 0; index < size; index++ )
        {
            Object value = comboBox.getItemAt( index );
            // A null item writes no key for its index, so restore reads null there and skips it.
            if( value != null )
            {
                prefs.put( preferencesName + "-" + index, value.toString() );
            }
        }
    }

    public void getHelp()
    {
        HTMLViewer.runViewer( HelpLinks.HELP_LINK_13.toString(), dialog );
    }

    /**
     * Hits belong to the old view, so the list is cleared and the search rerun at once on the new
     * view with the current find text and case option; this also moves that text to the front of
     * the history.
     */
    public void activeViewChanged( View view )
    {
        reset();
        find();
    }

    /**
     * Opening, closing and saving views leave the result list unchanged.
     */
    public void viewOpened( View view )
    {
    }

    public void viewClosed( View view )
    {
    }

    public void viewSaved( View view )
    {
    }
  }
