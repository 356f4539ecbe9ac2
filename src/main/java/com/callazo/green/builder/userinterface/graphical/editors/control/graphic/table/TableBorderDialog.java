package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.table;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.entities.controls.graphic.BorderStyle;
import com.callazo.green.builder.foundation.entities.controls.graphic.table.TableDeal;
import com.callazo.green.builder.foundation.entities.traits.style.StyleDefaultsDirector;
import com.callazo.green.builder.userinterface.graphical.ColorPickerPanel;
import com.callazo.green.builder.userinterface.graphical.HTMLViewer;
import com.callazo.green.builder.userinterface.graphical.HelpLinks;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Swing modal dialog used to set border properties for tables and table cells.
 */
public class TableBorderDialog
{
    private static Dimension LINK_DIALOG_SIZE = new Dimension( 360, 150 );

    /**
     * Type used to indicate that the border being set is associated with a table.
     */
    public static int TABLE_BORDER_TYPE = 0;

    /**
     * Type used to indicate that the border being set is associated with a table cell.
     */
    public static int CELL_BORDER_TYPE = 1;

    private static int MAX_LABEL_HEIGHT = 25;
    private static int BORDER_SPINNER_MIN_VALUE = 0;
    private static int BORDER_SPINNER_MAX_VALUE = 10;

    private TableDeal table;

    // Administrative stuff
    private ViewDirector viewDirector;
    private LanguageInfo lookup;
    private JDialog theDialog;  // The dialog
    private JPanel mainPanel;
    private JDialog owner;
    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;
    private TableCellBorderChangeListener repaintListener = null;

    // To store the border width from the spinner.
    private JSpinner borderWidthSpinner;
    private int borderWidth = 1;
    private FontSizeSpinnerListener fontSizeSpinnerListener = new FontSizeSpinnerListener();

    // Remember the dialog's size and location.
    private Dimension dialogDimensions = null;
    private Point dialogLocation = null;

    // Utility panels.
    private ColorPickerPanel colorPickerPanel;

    /**
     * Construct a TableBorderDialog.
     */
    public TableBorderDialog(JDialog owner, ViewDirector viewDirector, LanguageInfo lookup)
    {
        this.owner = owner;
        this.viewDirector = viewDirector;
        this.lookup = lookup;
        setupUI();
    }

    /**
     * Allows the dialog to be shown.
     */
    public void showBorderDialog( TableDeal table, String titleResourceKey, TableCellBorderChangeListener repaintListener )
    {
        this.table = table;
        this.repaintListener = repaintListener;
        // The table and listener are replaced on each showing, so one dialog instance can be
        // reused for different tables.
        theDialog.setTitle( lookup.getText( titleResourceKey ) );
        theDialog.setResizable( false );
        if ( dialogDimensions == null )
        {
            theDialog.setSize( LINK_DIALOG_SIZE );
        }
        else
        {
            theDialog.setSize( dialogDimensions );
        }
        if ( dialogLocation == null )
        {
            theDialog.setLocationRelativeTo( theDialog.getParent() );
        }
        else
        {
            theDialog.setLocation( dialogLocation );
        }
        // pack() runs after setSize(), so the layout's preferred size replaces both the default
        // size and any remembered size; only the remembered location survives between showings.
        theDialog.pack();
        theDialog.setVisible( true );
    }

    /**
     * Loads the table's border color and width into the controls, if a view is active.
     * 
     * @param table The Table
     */
    public void refresh(TableDeal table )
    {
        // With no active view the controls keep whatever they showed before, and OK would write
        // those old values back to the table.
        if ( viewDirector.getActiveView() != null )
		{
	        // Utility Panels, simple form
	        colorPickerPanel.setCurrentColor( table.getBorderColor() );
	        changeBorderWidth( table.getBorderWidth() );
        }
    }

    /**
     * Setup the User Interface
     */
    private void setupUI()
    {

    	// The Dialog
        theDialog = new JDialog( owner, "", true );

    	// The Main Panel
        mainPanel = new JPanel();
        mainPanel.setLayout( new BoxLayout( mainPanel, BoxLayout.Y_AXIS ) );
        mainPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

        mainPanel.add( getMainPanel() );

        // Create some space.
        mainPanel.add( Box.createRigidArea( new Dimension( 0, 10 ) ) );
        mainPanel.add( getButtonPanel() );

        // Make sure the user can select OK at anytime with the Return key.
        theDialog.getContentPane().add( mainPanel );
        // With OK as the default button, the Return key commits the edits while any control in the
        // dialog has focus.
        theDialog.getRootPane().setDefaultButton( okButton );

        // Setup the listeners
        setupListeners();

        // Let Escape close the dialog without committing.
        equateEscapeWithClose();
    }

    /**
     * Top level panel for this dialog
     *
     * @return JPanel
     */
    private JPanel getMainPanel()
    {

        JPanel returnValue = new JPanel();
        returnValue.setLayout( new BoxLayout( returnValue, BoxLayout.X_AXIS ) );

        // Left side labels
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout( new BoxLayout( labelPanel, BoxLayout.Y_AXIS ) );

        // Border color
        JLabel colorSettingLabel = new JLabel( lookup.getText( "table-editor-border-color" ) );
        FontMetrics f = colorSettingLabel.getFontMetrics( colorSettingLabel.getFont() );
        int width = f.stringWidth( colorSettingLabel.getText() );
        // Each label is fixed at its text width and MAX_LABEL_HEIGHT, so BoxLayout cannot stretch
        // it and the glue in front pushes it to the right edge.
        Dimension size = new Dimension( width, MAX_LABEL_HEIGHT );
        colorSettingLabel.setPreferredSize( size );
        colorSettingLabel.setMaximumSize( size );
        colorSettingLabel.setMinimumSize( size );

        // Border color panel
        JPanel borderColorPanel = new JPanel();
        borderColorPanel.setLayout( new BoxLayout( borderColorPanel, BoxLayout.X_AXIS ) );
        borderColorPanel.add( Box.createHorizontalGlue() );
        borderColorPanel.add( colorSettingLabel );

        // Border width
        JLabel borderWidthLabel = new JLabel( lookup.getText( "table-editor-border-width" ) );
        f = borderWidthLabel.getFontMetrics( borderWidthLabel.getFont() );
        width = f.stringWidth( borderWidthLabel.getText() );
        size = new Dimension( width, MAX_LABEL_HEIGHT );
        borderWidthLabel.setPreferredSize( size );
        borderWidthLabel.setMaximumSize( size );
        borderWidthLabel.setMinimumSize( size );

        // Border width panel
        JPanel borderWidthPanel = new JPanel();
        borderWidthPanel.setLayout( new BoxLayout( borderWidthPanel, BoxLayout.X_AXIS ) );
        borderWidthPanel.add( Box.createHorizontalGlue() );
        borderWidthPanel.add( borderWidthLabel );

        // Finally build up the labels panel.
        labelPanel.add( Box.createRigidArea( new Dimension( 0, 5 ) ) );
        labelPanel.add( borderColorPanel );
        borderColorPanel.setAlignmentY( JComponent.TOP_ALIGNMENT );

        // The 20 pixel gap on the label side and the 18 pixel gap on the control side, below equal
        // 5 pixel top gaps, line each label up with its control.
        labelPanel.add( Box.createRigidArea( new Dimension( 0, 20 ) ) );
        labelPanel.add( borderWidthPanel );

        // Right side controls
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout( new BoxLayout( controlPanel, BoxLayout.Y_AXIS ) );

        // Color selector
        colorPickerPanel = new ColorPickerPanel( ColorPickerPanel.Type.SuggestColors, StyleDefaultsDirector.getColorChoices(), lookup );

        // Border size control panel
        JPanel borderWidthSpinnerPanel = new JPanel();
        borderWidthSpinnerPanel.setLayout( new BoxLayout( borderWidthSpinnerPanel, BoxLayout.X_AXIS ) );
        // The spinner gets a fixed 60 pixel width at label height, so it does not stretch across
        // the control column.
        size = new Dimension( 60, MAX_LABEL_HEIGHT );
        borderWidthSpinner = new JSpinner();
        borderWidthSpinner.setPreferredSize( size );
        borderWidthSpinner.setMaximumSize( size );
        borderWidthSpinner.setMinimumSize( size );
        // The listener is added before setModel(), so swapping in the new model may already notify
        // it and set borderWidth to the model's starting value of 1.
        borderWidthSpinner.addChangeListener( fontSizeSpinnerListener );
        // The width starts at 1 and steps by 1 within 0 to 10, so borderWidth, whose field default
        // is also 1, can only hold a whole number in that range.
        SpinnerNumberModel model = new SpinnerNumberModel( 1, BORDER_SPINNER_MIN_VALUE, BORDER_SPINNER_MAX_VALUE, 1 );
        borderWidthSpinner.setModel( model );
        borderWidthSpinnerPanel.add( borderWidthSpinner );
        borderWidthSpinnerPanel.add( Box.createHorizontalGlue() );

        // Set up the control panel.
        controlPanel.add( Box.createRigidArea( new Dimension( 0, 5 ) ) );
        controlPanel.add( colorPickerPanel );

        controlPanel.add( Box.createRigidArea( new Dimension( 0, 18 ) ) );
        controlPanel.add( borderWidthSpinnerPanel );

        // Add the panels.
        returnValue.add( labelPanel );
        returnValue.add( Box.createRigidArea( new Dimension( 10, 0 ) ) );
        returnValue.add( controlPanel );

        return returnValue;
    }

    /**
     * Bottom panel with the OK, Cancel and Help buttons.
     *
     * @return JPanel
     */
    private JPanel getButtonPanel()
    {
        // Do the buttons first
        okButton = new JButton( lookup.getText( "general.ok" ) );
        cancelButton = new JButton( lookup.getText( "general.cancel" ) );
        helpButton = new JButton( lookup.getText( "general.help" ) );

        // Set up a button Panel
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout( new BoxLayout( buttonPanel, BoxLayout.X_AXIS ) );

        buttonPanel.add( Box.createHorizontalGlue() );

        buttonPanel.add( okButton );
        buttonPanel.add( Box.createRigidArea( new Dimension( 5, 0 ) ) );

        buttonPanel.add( cancelButton );
        buttonPanel.add( Box.createRigidArea( new Dimension( 5, 0 ) ) );
        buttonPanel.add( helpButton );

        buttonPanel.add( Box.createHorizontalGlue() );

        return buttonPanel;
    }

    /**
     * Add listeners to the UI for run-time activity.
     */
    private void setupListeners()
    {

        okButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                close( true );
            }
        } );

        cancelButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                close( false );
            }
        } );

        helpButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                getHelp();
            }
        } );

    }

    /**
     * In terms of the task at hand, closing the dialog is the same as pushing the Cancel button, so
     * the Escape key does the same.
     */
    private void equateEscapeWithClose()
    {
        // Only reached after setupUI has created the dialog; the check keeps a call made before
        // that from failing.
        if ( theDialog == null )
        {
            return;
        }

        JRootPane rootPane = theDialog.getRootPane();
        int noModifiers = 0;

        ActionListener escapeAction = new ActionListener()
        {
            public void actionPerformed( ActionEvent actionEvent )
            {
                close( false );
            }
        };

        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child component holds focus, and it
        // closes the dialog without applying edits, like Cancel.
        rootPane.registerKeyboardAction(
            escapeAction,
            KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, noModifiers ),
            JComponent.WHEN_IN_FOCUSED_WINDOW
        );
    }


    /**
     * Trigger save or not and close.
     */
    private void close( boolean saveOnClose )
    {
        // If the user cancels we just close and return.
        if ( saveOnClose == true )
        {

            // The user pushed "OK" so save the entered data.
            applyEdits();
        }
        // The size and location are captured on both OK and Cancel, so the next showBorderDialog
        // call reuses them whatever button closed the dialog.
        gatherDialogProperites();
        theDialog.dispose();
    }

    /**
     * Set border width value
     */
    private void changeBorderWidth( Integer size )
    {
        // Keeps the field in step with the spinner. borderWidth, not the spinner, is what
        // applyEdits writes to the table.
        borderWidth = size;
        // When the value differs from the spinner's current one, setting it fires
        // FontSizeSpinnerListener, which calls back into this method with the same value; that
        // second call leaves the value unchanged, so it fires no further event and the loop ends.
        borderWidthSpinner.setValue( size );
    }

    /**
     * Apply the user's changes to the associated table object.
     */
    private void applyEdits()
    {
        // The style is always SQUARED; this dialog offers no choice of border style.
        table.setTableBorder(
            colorPickerPanel.getCurrentColor(),
            borderWidth,
            BorderStyle.SQUARED
        );
        // The listener is optional and is replaced on every showBorderDialog call, so a null here
        // just skips the repaint.
        if ( repaintListener != null )
        {
            repaintListener.repaint();
        }
    }

    /**
     * Capture dialog properties like its position and dimensions for use the next time this dialog shows.
     */
    private void gatherDialogProperites()
    {
        dialogDimensions = theDialog.getSize();
        dialogLocation = theDialog.getLocation();
    }

    /**
     * Invoke online help.
     */
    private void getHelp()
    {
        // Opens the help page in a viewer tied to this dialog, so it can be used while the modal
        // dialog is still open.
        HTMLViewer.runViewer( HelpLinks.HELP_LINK_10.toString(), theDialog );

    }

    /**
     * Change event for the border size spinner.
     */
    private class FontSizeSpinnerListener implements ChangeListener
    {
        /**
         * Every spinner change, typed or stepped, goes straight into borderWidth; nothing reaches
         * the table until OK.
         */
        public void stateChanged( ChangeEvent e )
        {
            Object o = ( ( JSpinner ) e.getSource() ).getValue();
            // SpinnerNumberModel was built with Integer arguments, so its values are Integers and
            // this cast holds.
            changeBorderWidth( ( Integer ) o );
        }
    }

    /**
     * Simple interface to hook back to clients of the TableBorderDialog.
     */
    public interface TableCellBorderChangeListener
    {
        void repaint();
    }

}
