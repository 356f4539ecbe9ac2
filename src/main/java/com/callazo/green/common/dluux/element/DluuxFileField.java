/*
 * A Swing file-path input: a text field and a "Select" button in a horizontal panel, with text
 * loaded from an interaction property or from the element's value attribute. Every edit to the
 * field's document calls propertyChanged. That method compares the text with a baseline stored as
 * a client property on the field, validates, moves the baseline and fires a property change event.
 * The button or a double-click picks a file through the interaction or a lazily built
 * JFileChooser, strips an optional leading prefix, and writes the path into the field, which then
 * runs the same change path.
 */
package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;
import com.callazo.green.common.dluux.Icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

import org.jdom.Element;

public class DluuxFileField extends DluuxContainer
{
	private JPanel panel = new JPanel();
	private JFileChooser fileChooser;
	private JTextField fileField = new JTextField();
	private JButton chooserButton;
	/**
	 * Shared gate for both the button and the double-click, set only by setEnabled.
	 */
	private boolean chooserButtonEnabled = true;
	/**
	 * Set on mouse press and cleared on the next focus gain, so a click that brings focus does not
	 * select all the text.
	 */
	private boolean wasClicked = false;
	public Component getComponent()
	{
		return panel;
	}
	
	/**
	 * Prefix stripped from chosen paths by makePathRelative; while null, paths are kept as chosen.
	 */
	private String relativePathTo = null;
	public void setRelativePathTo(String relativeTo)
	{
		relativePathTo = relativeTo;
	}
	private List fileFilters = null;
	private boolean hideFilePath = false;
	
	public DluuxFileField( Element element, DluuxInteraction interaction )
	{
		super( element, interaction );

		// Overwrites any orient attribute the source element carried, before init runs.
		element.setAttribute( "orient", "vertical" );

		init();
	}

	/**
	 * Fires only when the text differs from the stored baseline.
	 */
	public boolean propertyChanged()
	{
		return propertyChanged(false);
	}
	
	/* 
	 * todo test the values that are included in the compare, that it handles nulls well
	 */
	public boolean propertyChanged(boolean alwaysFirePropertyChanged) {
		String initialValue=(String)fileField.getClientProperty(DluuxElement.INITIAL_VALUE_KEY);
		String newValue=getValue();
		
		// setValue stores "" when there is no value, so the baseline is non-null once setValue has
		// run with an element.
		if (initialValue.equals(newValue) && !alwaysFirePropertyChanged) 
			return false;

		// run validation on current value
		validate();
		
		// reset the initial value
		fileField.putClientProperty(DluuxElement.INITIAL_VALUE_KEY,newValue);
		
		// fire an event for listeners
		firePropertyChangeEvent(new PropertyChangeEvent(this, getId(), initialValue, newValue));
		
		return true;
	}
	
	public void init()
	{
		super.init();

		panel.setLayout( new BoxLayout( panel, BoxLayout.X_AXIS ) );
		panel.add( fileField );
		panel.add( Box.createRigidArea( new Dimension( 5, 0 ) ) );
		panel.add( createButton() );
		panel.add( Box.createRigidArea( new Dimension( 5, 0 ) ) );
		
		setSize();
		
		// Read before setValue because getValue2 uses hideFilePath to shorten the loaded value.
		String hideFilePathValue = element.getAttributeValue("hide-file-path");
		
		if( hideFilePathValue != null )
			hideFilePath = Boolean.valueOf( hideFilePathValue ).booleanValue();
		
		// This text is set before the document listener is added, so loading it fires no change
		// event.
		setValue( element );
		
		// add a document listener to the text field so we can determine if the property has changed
		fileField.getDocument().addDocumentListener(new DocumentListener()
        {
        	public void changedUpdate(DocumentEvent event) {
        		propertyChanged();
        	}
        	public void insertUpdate(DocumentEvent event) {
        		propertyChanged();
        	}
        	public void removeUpdate(DocumentEvent event) {
        		propertyChanged();
        	}
        });
		
		// add a focus listener to the text field so that we can select the text when it isn't a temporary focus gain
		// (essentially any time when it appears that the user would want the text selected)
		fileField.addFocusListener(new FocusListener() {
		    public void focusGained(FocusEvent e) {
		    	// Text is selected only on a permanent focus gain not preceded by a mouse press.
		    	// wasClicked is cleared on every gain, so a press affects only the next one.
		    	if (!e.isTemporary() && !wasClicked) // if the mouse was NOT used, select the text in the field
		    		fileField.selectAll(); // select the text in the field when it gains focus
		    	wasClicked = false;
		    }

		    public void focusLost(FocusEvent e) {
		    }
		});
		
		// add a mouse listener so that two-clicks brings up the browse dialog
		class MyMouseListener extends MouseAdapter {
			public void mouseClicked(MouseEvent me) {
				if (me.getClickCount() == 2 && chooserButtonEnabled) {  // double-click opens the file selection
					addAction(); // perform the action normally done when we hit the button
				}
			}
			
			public void mousePressed(MouseEvent me) {
				wasClicked = true;
			}
        }
		fileField.addMouseListener(new MyMouseListener());
		
		// Read after setValue; the filters are needed only when the chooser is first built on a
		// click.
		fileFilters = DluuxFileFilter.getFileFilters( element, interaction );
		
		// run validation on value that was just set
		validate();
	}
	
	protected void setValue( Element element )
	{
		if( element != null )
		{	
			String value = getValue2( element );
			
			if( value != null )
			{
				fileField.setText( value );
				// The baseline equals the displayed text, so the first edit is compared against
				// what was loaded.
				fileField.putClientProperty(DluuxElement.INITIAL_VALUE_KEY,value); // put this initial value in as a text property for reference
			}
			else
				fileField.putClientProperty(DluuxElement.INITIAL_VALUE_KEY,""); // put this initial value in as a text property for reference
		}
	}

	/**
	 * setText already reaches propertyChanged through the document listener. The forced call then
	 * fires one more event, even when the text already matches the baseline.
	 */
	public void loadValue(String value) {
		fileField.setText(value);
		propertyChanged(true);
	}
	public void extractProperty() {
		setPropertiesValue(getValue());
	}
	
	protected String getValue()
	{
		return fileField.getText();
	}

	/**
	 * With an interaction, the value is the property named by the id attribute, or "" if there is
	 * no id, and the interaction may strip the path. Without one, it is the value attribute, cut
	 * to its file name: "/data/in/report.txt" becomes "report.txt". In that case it can be null
	 * when the attribute is absent.
	 */
	protected String getValue2( Element valueElement )
	{
		String value = "";
		
		if( interaction != null )
		{
			String fieldID = valueElement.getAttributeValue( "id" );
			if( fieldID != null )
				value = interaction.getPropertyValue( fieldID );
			if( hideFilePath )
				value = interaction.getFileWithoutPath( value );
		}
		else
		{
			value = valueElement.getAttributeValue( "value" );
			if( hideFilePath && value != null )
			{
				File temp = new File( value );
				value = temp.getName();
			}
		}
		
		return value;
	}
	
	private JButton createButton()
	{
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout( new BoxLayout( buttonPanel, BoxLayout.X_AXIS ) );
		chooserButton = new JButton( "Select" );
		
		String useIconButton = element.getAttributeValue( "use-icon-button" );
		// The icon replaces the label only when the attribute equals "true", ignoring case.
		if( useIconButton != null && useIconButton.length() > 0 && useIconButton.compareToIgnoreCase( "true" ) == 0 )
		{
			chooserButton.setText( null );
			chooserButton.setIcon( Icons.ICON_BROWSE_FOR_FILE.getTheIcon() );
		}
		
		chooserButton.addActionListener
		( 
			new ActionListener()
			{
				public void actionPerformed( ActionEvent event )
				{
					if (chooserButtonEnabled)
						addAction();
				}
			}
		);
		
		return chooserButton;
	}
	
	/**
	 * A null path from a cancelled choice leaves the field untouched. Otherwise the interaction
	 * may rewrite the path before setText starts the change path.
	 */
	private void addAction()
	{
		String selectedFilePath = chooseFile();
		if (selectedFilePath != null)
		{
			if( interaction != null )
				// let the interaction adjust the selected file path
				selectedFilePath = interaction.fileSelectionChanged( getId(), selectedFilePath );
			fileField.setText( selectedFilePath );			
		}
	}
	
	private String chooseFile()
	{
		Component parentWindow = fileField;

		boolean parentFound = false;
		
		// Climbs parents until it reaches a Window, or null if none encloses the field; the result
		// owns the dialog.
		while( parentWindow != null && parentFound == false )
		{
			parentWindow = parentWindow.getParent();
			if( parentWindow instanceof Window || parentWindow == null )
				parentFound = true;
		}
		
		// The interaction can take over choosing; its result still goes through makePathRelative.
		if( interaction != null && interaction.dluuxShouldDetermineFile( getId() ) == false )
		{
			File selectedFile = interaction.determineFile( getId(), fileFilters, parentWindow );
			if (selectedFile != null)
			{
				String selectedFilePath = selectedFile.getPath();
				return makePathRelative(selectedFilePath);
			}
			else
				return null;
		}
		
		initializeFileChooser();
		
		int buttonChoice = fileChooser.showDialog( parentWindow, "Select" );
		
		// 0 is JFileChooser.APPROVE_OPTION; cancel or error returns null.
		if( 0 == buttonChoice )
		{
			String selectedFilePath = fileChooser.getSelectedFile().getAbsolutePath();
			return makePathRelative(selectedFilePath);
		}
		else
			return null;		
	}
	
	private void initializeFileChooser()
	{
		// The chooser and its filters are created once, but the start directory is reset on every
		// open.
		if( fileChooser ==  null )
		{
			fileChooser = new JFileChooser();
			
			if( fileFilters != null )
			{
				Iterator iterator = fileFilters.iterator();
				
				while( iterator.hasNext() )
				{
					FileFilter filter = (FileFilter)iterator.next();
					
					fileChooser.addChoosableFileFilter( filter );
				}
			}
		}
		
		setCurrentFileChooserLocation();
	}
	

	private void setCurrentFileChooserLocation()
	{
		File file;
		
		if( interaction != null )
			file = interaction.getIntialFileDirectory( getId() );
		else
			file = new File( System.getProperty("user.dir" ) );
		
		fileChooser.setCurrentDirectory( file );
	}
	
	protected void setSize()
	{
		// Height is fixed at 22 pixels; the width starts unbounded.
		Dimension fieldSize = new Dimension( Integer.MAX_VALUE, 22 );
		
		String value = element.getAttributeValue( "width" );
		if( value != null && isNumeric(value) )
		{
			// The width is parsed as a float and truncated: "120.7" gives 120.
			int pWidth = Float.valueOf( value ).intValue(); 
			fieldSize.width = pWidth;
			
			fileField.setPreferredSize( fieldSize );
		}
		
		value = element.getAttributeValue( "flex" );
		// Boolean.valueOf(null) is false, yet the null check below sends a missing flex to the
		// stretchable branch. So width="200" flex="false" pins the field at 200x22, while
		// width="200" with no flex lets it stretch.
		boolean flexes = Boolean.valueOf( value ).booleanValue();

		if( value != null && fileField.isPreferredSizeSet() && !flexes )
		{
			fileField.setMaximumSize( fieldSize );
			fileField.setMinimumSize( fieldSize );
		}
		else
		{
			fileField.setMaximumSize( new Dimension( Integer.MAX_VALUE, 22 ) );
			fileField.setMinimumSize( new Dimension( 0, 22 ) );
		}
		
		Dimension panelSize = new Dimension( 0, 22 );
		
		Component[] components = panel.getComponents();
		
		// The panel width is the sum of the preferred widths of the field, the two 5-pixel struts
		// and the button.
		for( int index = 0;  index < components.length; index++ )
		{
			Dimension preferredSize = components[ index ].getPreferredSize();
			
			panelSize.width += preferredSize.width; 
		}

		if( value != null && fileField.isPreferredSizeSet() && !flexes )
		{
			panel.setPreferredSize( panelSize );
			panel.setMaximumSize( panelSize );
			panel.setMinimumSize( panelSize );
		}
		else
		{
			panel.setPreferredSize( panelSize );
			panel.setMaximumSize( new Dimension( Integer.MAX_VALUE, 22 ) );
			panel.setMinimumSize( new Dimension( 0, 22 ) );
		}		
	}
	/**
	 * Plain string prefix removal: with prefix "/work/", "/work/a/b.txt" becomes "a/b.txt"; with
	 * "/work", it becomes "/a/b.txt".
	 */
	private String makePathRelative(String filePath) {
		String path = filePath;
		if (relativePathTo != null && path.startsWith(relativePathTo)) 
			path = path.substring(relativePathTo.length());
		return path;
	}
	public void setEnabled(boolean enable)
	{
		// The button itself stays enabled; the chooserButtonEnabled flag makes its clicks and the
		// double-click do nothing. Black disabled text keeps the path readable.
		super.setEnabled( enable );

		if( fileField != null )
		{
			fileField.setEnabled( enable );
			fileField.setDisabledTextColor( Color.black );
			chooserButtonEnabled = enable;
		}
		fireEnableChangeEvent( new ChangeEvent( this ) );
	}
}
