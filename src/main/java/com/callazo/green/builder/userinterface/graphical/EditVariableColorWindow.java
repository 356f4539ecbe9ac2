package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.common.PropertyHelper;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.EditVariableColorActuator;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.conditional.VariableColor;
import com.callazo.green.builder.foundation.entities.traits.conditional.VariableColorsDirector;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.view.TraitableView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

// Modal prompt for expressions
public class EditVariableColorWindow implements ColorPickerPanel.ColorChoiceListener
{
	// *************************************
    // Hold roots
	// *************************************
	private ViewDirector viewDirector;
	private LanguageInfo lookup;
	private EditVariableColorActuator actuator;

	// *************************************
    // GUI components
	// *************************************
	private JPanel mainPanel = new JPanel();
	private JComboBox expressionBox = new JComboBox();
	private JButton okButton;
	private JDialog showDialog = null;
	private static final String VARIABLE_COLOR_RESOURCE_FILE = "variable-color.xml";

	// *************************************
	// Remember where user put dialog between invocations
	// *************************************
	private Dimension dialogDimensions = null;
	private Point dialogLocation = null;

	// ================================================================================
	// Gather properites of edit dialog, from resizing or moving of the dialog,
	// keep them here to establish next display.
	// ================================================================================
	private void gatherDialogProperites()
	{
		// Size and location are captured on every close, including cancel and escape, so the next
		// dialog reopens where the user left it.
		dialogDimensions = showDialog.getSize();
		dialogLocation = showDialog.getLocation();
	}


	// *******************
	// Establish program roots
	// *******************
	public EditVariableColorWindow(ViewDirector viewDirector, ActuatorsDirector actuatorsDirector,
			LanguageInfo lookup)
	{
		this.viewDirector = viewDirector;
		this.lookup = lookup;
		actuator = (EditVariableColorActuator)actuatorsDirector.
			getActuator(EditVariableColorActuator.class);
		init();
	}


    // **************************************************************************
    /**
     * Insert the chosen color into the expression at the cursor
     */
    // **************************************************************************
    public void colorChanged(ColorPickerPanel colorPickerPanel)
    {
		String newText = Style.convertColorToString(colorPickerPanel.getCurrentColor());
		newText = "\'" + newText + "\'";   // Add in quotes for color expression  ???

		JTextField editor = (JTextField)expressionBox.getEditor().getEditorComponent();

		// *******************
		// Get current cursor position
		// *******************
		int mark = editor.getCaretPosition();
		try
		{
			// Inserting through the document rather than setText keeps the rest of the typed
			// expression intact; a caret past the end makes this throw, and the insert is then
			// silently dropped.
			editor.getDocument().insertString(mark, newText, null);
		}
		catch(Exception exception)
		{
		}

		// *******************
		// Set text of editor to show changes
		// *******************
		Object newItem = expressionBox.getEditor().getItem();
		// The popup is closed before selecting, so choosing the item does not leave the list open
		// over the editor.
		expressionBox.setPopupVisible(false);
		expressionBox.getModel().setSelectedItem(newItem); // Make the change

		// *******************
		// Set cursor back to original position on text, and put focus in editor
		// *******************
		editor.setCaretPosition(mark + newText.length());
		editor.requestFocus();
    }


	// *******************
	// Construct main panel (choose)
	// **************************************
	private void init()
	{
		okButton = new JButton(lookup.getText("general.ok"));
		final JButton cancelButton = new JButton(lookup.getText("general.cancel"));
		final JButton helpButton = new JButton(lookup.getText("general.help"));


		// *******************
		// Use a vertical box
		// *******************
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

		// refresh runs before the rest of the layout is built, so the combo box model is filled
		// before the box is added to its panel.
		refresh();
		mainPanel.add(Box.createRigidArea(new Dimension(0, 8)));  // ??? Fudge, see below

		// *******************
		// Create horizontal line to display the expression label
		// *******************
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(Box.createRigidArea(new Dimension(10, 0)));
		panel.add(new JLabel(lookup.getText("editor.custom-expression")));
		panel.add(Box.createRigidArea(new Dimension(10, 0)));
		panel.add(Box.createHorizontalGlue());
		mainPanel.add(panel);

		// *******************
		// Create horizontal panel allowing combo-box to expand to the right
		// *******************
		JPanel expressionPanel = new JPanel();
		expressionPanel.setLayout(new BoxLayout(expressionPanel, BoxLayout.X_AXIS));
		expressionPanel.add(Box.createRigidArea(new Dimension(10, 0)));
		expressionPanel.add(expressionBox);
		expressionPanel.add(Box.createRigidArea(new Dimension(10, 0)));
		expressionPanel.add(Box.createHorizontalGlue());
		expressionBox.setEditable(true);
		// A fixed height of 22 is set for preferred, minimum and maximum, so the box stretches
		// only horizontally inside the BoxLayout row.
		expressionBox.setPreferredSize(new Dimension(240, 22));   // ??? Fixme
		expressionBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));    // ??? Fixme
		expressionBox.setMinimumSize(new Dimension(1, 22));   // ??? Fixme
		// The glue after the box, together with the unbounded maximum width, lets the combo box
		// take any extra width.
		mainPanel.add(expressionPanel);    // Add to panel, note no extra features to let it fill horizontal space

		// *******************
		// Add a color chooser
		// *******************
		mainPanel.add(Box.createRigidArea(new Dimension(0, 5)));   // Fudge to keep spacing

		JPanel colorInsertionAlignPanel = new JPanel();
		colorInsertionAlignPanel.setLayout(new BoxLayout(colorInsertionAlignPanel, BoxLayout.X_AXIS));

		JPanel colorInsertionPanel = new JPanel();
		colorInsertionPanel.setBorder(
			BorderFactory.createTitledBorder(lookup.getText("editor.color-insertion-tool")));
		colorInsertionPanel.setLayout(new BoxLayout(colorInsertionPanel, BoxLayout.Y_AXIS)); // Stack in rows

		panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(Box.createHorizontalGlue());
		// With no resource file, or an unreadable one, the picker is given an empty color list.
		File styleFile = new File(PropertyHelper.getViewBuilderResources(), VARIABLE_COLOR_RESOURCE_FILE);
		ColorPickerPanel colorPickerPanel = new ColorPickerPanel(ColorPickerPanel.Type.ColorInserter,
			getFontColorSettings(styleFile), lookup);
		colorPickerPanel.addColorChoiceListener(this);
		panel.add(colorPickerPanel);
		panel.add(Box.createRigidArea(new Dimension(5, 0)));   // Fudge to keep spacing
		colorInsertionPanel.add(panel);

		colorInsertionPanel.add(Box.createRigidArea(new Dimension(0, 5)));   // Fudge to keep spacing

		// *******************
		// Put in a 10 pixel indent
		// *******************
		colorInsertionAlignPanel.add(Box.createRigidArea(new Dimension(10, 0)));
		colorInsertionAlignPanel.add(colorInsertionPanel);
		colorInsertionAlignPanel.add(Box.createRigidArea(new Dimension(10, 0)));
		mainPanel.add(colorInsertionAlignPanel);

		mainPanel.add(Box.createRigidArea(new Dimension(0, 8)));  // ??? Fudge

		// *******************
		// Create horizontal panel with buttons
		// *******************
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add(Box.createHorizontalGlue());   // Fill horizontal space
		buttonPanel.add(okButton);
		buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		buttonPanel.add(cancelButton);
		buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		buttonPanel.add(helpButton);
		buttonPanel.add(Box.createHorizontalGlue());   // Fill horizontal space
		mainPanel.add(buttonPanel);

		mainPanel.add(Box.createRigidArea(new Dimension(0, 8)));  // Spacing
											//   Leave empty space at end of menu
		// *******************
		// Add event handlers for buttons in menu
		// *******************
		okButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				close(true);
			}   // method actionPerformed
		});

		cancelButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				close(false);
			}   // method actionPerformed
		});

		helpButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				getHelp();
			}
		});

	}   // init


	// *******************
	// Display modal dialog
	// *******************
	public void show(Component owner)
	{
		// The owner must be a Frame, since any other Component makes this cast throw.
		createDialog((Frame)owner);
		// The select-all runs through invokeLater, so it takes effect after the modal dialog
		// appears; setVisible blocks until the dialog closes.
		selectAllTextInExpression();

		showDialog.setVisible(true);
	}


    // ================================================================================
    /**
     * create dialog, modal, with view, ok, cancel, help buttons
     */
    // ================================================================================
    private void createDialog(Frame owner)
    {
        // A new modal dialog is built on each show, while mainPanel is reused across all of them;
        // the previous dialog is disposed in close.
        showDialog = new JDialog(owner, lookup.getText("actions.edit.variable-color.title"),
                true);
        showDialog.getContentPane().add(mainPanel);
        // The default button makes Enter apply the edit, the same as pressing OK.
        showDialog.getRootPane().setDefaultButton(okButton);   // Press enter to apply changes
        // This is called after showDialog is assigned, because it does nothing when the dialog is
        // null.
        equateEscapeWithClose();

        // Retain dialog properties from last invocation
        if (dialogDimensions == null)
        {
            // pack is used only on the first display; later displays reuse the size saved on
            // close.
            showDialog.pack();
        }
        else
        {
            showDialog.setSize(dialogDimensions);
        }

        if (dialogLocation == null)
        {
            showDialog.setLocationRelativeTo(showDialog.getParent());
        }
        else
        {
            showDialog.setLocation(dialogLocation);
        }
    }   // createDialog


	// ================================================================================
	// Repopulate contents when it is window is opened
	// ================================================================================
	public void refresh()
	{
		// With no active view the combo box keeps its previous contents and selection.
		if (viewDirector.getActiveView() == null)
			return;   // ??? No pop-up dialog, ok to no have active view


		// *******************
		// Populate contents of combo-box
		// *******************
		VariableColorsDirector variableColorsDirector = (VariableColorsDirector)
			((TraitableView) viewDirector.getActiveView()).getTraitDirector(VariableColor.class);
		if (variableColorsDirector != null)
		{
			// Empty expressions are filtered out, so a blank entry never shows in the list.
			Trait[] variableColor = removeEmptyTraits(variableColorsDirector.getTraits());
			expressionBox.setModel(new DefaultComboBoxModel(variableColor));
		}

		// *******************
		// Select item currently assigned to selected entity, if it has one and it is in the list
		// ??? Need to do better here
		// *******************
		Control focusedControl = viewDirector.getActiveView().getFocusedControl();
		// This assumes the active view always has a focused control; a null one would throw here.
		VariableColor variableColor = (VariableColor) focusedControl.getTrait(VariableColor.class);
		if (variableColor != null)
			expressionBox.setSelectedItem(variableColor);
		else
		{	expressionBox.setSelectedItem("");   // ??? Would prefer a null allowed in next line
		}

	}   // refresh

	// ================================================================================
	// Remove any empty trait objects in the array (supposed to be rare)
	// ================================================================================
	private Trait[] removeEmptyTraits(Trait[] traits)
	{
		// The copy is edited while the loop walks the original array, which avoids a concurrent
		// modification error; remove takes out one matching entry per empty trait.
		List<Trait> variableColor = new ArrayList<>(Arrays.asList(traits));
		for (Trait trait : traits)
		{
			// Each trait must return a non-null "expression" property, or isEmpty throws.
			if (trait.getPropertyValue("expression").isEmpty())
			{
				variableColor.remove(trait);
			}
		}
		return variableColor.toArray(new Trait[0]);
	}

	// ????????????????????????????????????????
	// Button handlers
	// ????????????????????????????????????????
	private void close(boolean save)
	{
		// The edits are applied before dispose, while the combo box still holds the user's text.
		if(save)
			applyEdits();

		// *******************
		// Retain dialog properties ready for next invocation
		// *******************
		gatherDialogProperites();

		// *******************
		// Close the window
		// *******************
		showDialog.dispose();
	}

	private void equateEscapeWithClose()
	{
		if (showDialog == null)
			return;

		JRootPane rootPane = showDialog.getRootPane();
		// WHEN_IN_FOCUSED_WINDOW makes Escape cancel from any focused component in the dialog,
		// including the combo box editor.
		rootPane.registerKeyboardAction(new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				close(false);
			}
		},
		KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
		JComponent.WHEN_IN_FOCUSED_WINDOW);
	}   // equateEscapeWithClose

	// ????????????????????????????????????????
	// Define interaction with actuator
	// ????????????????????????????????????????
	private class MyEditVariableColorInteraction implements EditVariableColorActuator.Interaction
	{
		/**
		 * The held color is replaced before each actuate call by applyEdits.
		 */
		private VariableColor variableColor = null;

		public void setVariableColor(VariableColor variableColor)
		{
			this.variableColor = variableColor;
		}

		/**
		 * @return the view to which the change should be applied
		 */
		@Override
		public View getView()
		{
			return viewDirector.getActiveView();
		}

		@Override
		public List getEntities()
		{
			// The change targets the selection in whichever view is active when actuate runs, not
			// the view at the time the dialog opened.
			return viewDirector.getActiveView().getSelectedEntities();
		}

		/**
		 * @return the variable color to be applied to each item to be modified
		 */
		@Override
		public VariableColor getVariableColor()
		{
			return variableColor;
		}

	}   // Inner class MyEditVariableColorInteraction

	/**
	 * A single interaction instance is reused across applies; only its color changes between
	 * calls.
	 */
	private MyEditVariableColorInteraction myEditVariableColorInteractionInteraction
		= new MyEditVariableColorInteraction();

	// ????????????????????????????????????????
	// Apply the expression to the selected entities
	// ????????????????????????????????????????
	public void applyEdits()
	{
		VariableColor variableColor = new VariableColor();
		// A null selection is treated as an empty expression.
		Object selectedItem = expressionBox.getSelectedItem();
		variableColor.setExpression(selectedItem == null ? "" : selectedItem.toString());
		myEditVariableColorInteractionInteraction.setVariableColor(variableColor);
		actuator.actuate(myEditVariableColorInteractionInteraction, this);
	}   // applyEdits

	//==================================================================================
	// receive and launch URL for local HelpFiles
	//==================================================================================
	public void getHelp()
	{
		HTMLViewer.runViewer(HelpLinks.HELP_LINK_6.toString(), showDialog);
	}  // getHelp

	private static final String FONT_COLOR_ELEMENT = "font-color";
	private static final String VALUE_ATTRIBUTE = "value";

	//-------------------------------------
	// Load the settings file, and extract a list of font colors from it.
	//-------------------------------------
	private List<Color> getFontColorSettings(File styleSettingsFile)
	{
		// Get style settings
		Element styleRootElement = loadStyleSettings(styleSettingsFile);
		if (styleRootElement == null)
			return new ArrayList<>();   // Missing or unreadable file, no colors

		List colorElements = styleRootElement.getChildren(FONT_COLOR_ELEMENT);
		List<Color> colors = new ArrayList<>();

		// Loop all font colors, converting them to java color objects
		for (int index = 0; index < colorElements.size(); index++)
		{
			// Parse the xml color string, and convert to java color
			Element colorElement = (Element) colorElements.get(index);
			String colorValue = colorElement.getAttributeValue(VALUE_ATTRIBUTE);
			// Values that do not convert to a color are skipped instead of failing the whole list.
			Color color = Style.convertStringToColor(colorValue);
			if (color != null)
				colors.add(color);
		}
		return colors;
	}

	//-------------------------------------
	// Load settings from the given XML file
	//-------------------------------------
	private Element loadStyleSettings(File styleSettingsFile)
	{
		if (styleSettingsFile.exists())
		{
			try (FileInputStream fileInputStream = new FileInputStream(styleSettingsFile); BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream))
			{
				SAXBuilder builder = new SAXBuilder();
				// Do not resolve external entities
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document document = builder.build(bufferedInputStream);
				return document.getRootElement();
			}
			catch (Exception e)
			{
				// Any parse or read failure is reported on the console and treated as having no
				// settings file.
				e.printStackTrace();
				return null;
			}
		}
		else
			return null;
	}

	// ****************************************
	// Support keyboard selection of all text in expression
	// ****************************************
	private void selectAllTextInExpression()
	{
		SwingUtilities.invokeLater(() ->
		{
			// Force-select all text within the combobox
			JTextComponent textComponent = (JTextComponent)expressionBox.getEditor().getEditorComponent();
			textComponent.selectAll();
		});
	}   // selectAllTextInExpression


}   // Class EditVariableColorWindow
