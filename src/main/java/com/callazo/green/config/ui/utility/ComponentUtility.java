package com.callazo.green.config.ui.utility;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.config.utility.preferences.LanguagePreferences;
import com.callazo.green.config.utility.preferences.SiteBuilderPreferences;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.text.BreakIterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Utility for making common one line components with a label and a component.
 * Also a utility for making the most common types of borders that I use.
 */
public class ComponentUtility implements LanguagePreferences.LanguagePreferencesObserver {

	/**
	 * The plain version of the look-and-feel check box font, captured once when the class loads;
	 * setFontSystemWide does not change it afterwards.
	 */
	private static final Font defaultFont;
	private static Font currentFont;

	static {
		defaultFont = UIManager.getFont("CheckBox.font").deriveFont(Font.PLAIN);
		// Starts as a copy of the default font; fontChanged later replaces it. Factories below
		// apply it only to components they create after the change.
		currentFont = new Font(defaultFont.getName(), defaultFont.getStyle(), defaultFont.getSize());
	}

	public static Font getDefaultFont() {
		return defaultFont;
	}

	public static void setCurrentFont(final Font newFont) {
		currentFont = newFont;
	}

	/**
	 * Registering with the flag set to true; this instance then feeds every later language font
	 * change into currentFont.
	 */
	public ComponentUtility(final SiteBuilderPreferences prefences) {
		prefences.getLanguagePreferences().addLanguagePreferencesObserver(this, true);
	}

	/**
	 * Stacks a header label above the component in one left-aligned column. The component is
	 * capped at 25 pixels high so it takes one row, and it receives currentFont when one is set.
	 */
	public static JPanel getComponentWithHeaderPanel(final JComponent component, final String headerText) {
		//Container of everything that is returned from this method.
		JPanel panel = new JPanel();
		//The header label itself.
		JLabel header = new JLabel(headerText);

		//This is so that headerLabel can be put on top of the input component.
		//Align every component so that everything stacks one of top of the other.
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(header);
		panel.add(component);

		//Make sure the panel only will use up one line in the main panel and so the gui will look alright.
		component.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
		component.setAlignmentX(Component.LEFT_ALIGNMENT);
		header.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);

		//At this point it is safe to apply the current language font to this method's GUI.
		if (currentFont != null) {
			component.setFont(currentFont);
		}
		return panel;
	}

	/**
	 * Despite the name, this returns a blank 5 by 5 spacer, not a drawn line.
	 */
	public static Component getEtchedLine() {
		return Box.createRigidArea(new Dimension(5, 5));
	}

	/**
	 * Header above a row where the left component fills the centre and the right component sits at
	 * the east edge, 15 pixels in. Both are capped at 25 pixels high. The left one prefers 200
	 * pixels wide, and the right one may shrink to 10.
	 */
	public static JPanel getSideBySideComponentsWithHeaderPanel(final String headerText, final JComponent leftComponent, final JComponent rightComponent) {
		JPanel mainPanel = new JPanel();
		JPanel panel = new JPanel();
		JPanel innerPanel = new JPanel();

		JPanel rightInnerPanel = new JPanel();

		JLabel header = new JLabel(headerText);

		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);

		innerPanel.setLayout(new BorderLayout());
		innerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		innerPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));

		rightInnerPanel.setLayout(new BoxLayout(rightInnerPanel, BoxLayout.X_AXIS));
		rightInnerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		rightInnerPanel.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 0));
		rightInnerPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));

		panel.add(header);
		panel.add(innerPanel);

		innerPanel.add(leftComponent, BorderLayout.CENTER);
		innerPanel.add(rightInnerPanel, BorderLayout.EAST);
		rightInnerPanel.add(rightComponent);

		header.setAlignmentX(Component.LEFT_ALIGNMENT);
		leftComponent.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
		leftComponent.setAlignmentX(Component.LEFT_ALIGNMENT);
		leftComponent.setMinimumSize(new Dimension(200, 25));
		leftComponent.setPreferredSize(new Dimension(200, 25));

		rightComponent.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
		rightComponent.setMinimumSize(new Dimension(10, 25));
		rightComponent.setAlignmentX(Component.LEFT_ALIGNMENT);

		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		mainPanel.add(panel);
		return mainPanel;
	}

	/**
	 * The initial value is set after layout, so the box shows it when first displayed.
	 */
	public static JPanel getCheckBoxPanel(final JCheckBox checkBox, final boolean initialValue) {
		JPanel mainPanel = new JPanel();
		JPanel panel = new JPanel();

		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(checkBox);
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);

		checkBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
		checkBox.setAlignmentX(Component.LEFT_ALIGNMENT);

		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		mainPanel.add(panel);
		checkBox.setSelected(initialValue);
		return mainPanel;
	}

	public static JPanel getEditBoxPanel(final JTextField textField, final String headerText, final String initialValue) {
		JPanel mainPanel;

		mainPanel = getComponentWithHeaderPanel(textField, headerText);
		textField.setText(initialValue);
		// Stores the text as read back from the field, not the argument, so a later comparison
		// sees the same form the field holds.
		textField.putClientProperty("initial value", textField.getText());
		return mainPanel;
	}

	/**
	 * The returned panel is the inner header-and-scroll panel. mainPanel and its padding border
	 * are built around it but not returned, so callers never see that padding.
	 */
	public static JPanel getComponentWithHeaderPanelInsideScrollPane(final JComponent component, final String headerText) {

		//The scroll pane that the desired component will sit in
		JScrollPane scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		JPanel mainPanel = new JPanel();
		JPanel panel = new JPanel();
		//The header label itself.
		JLabel header = new JLabel(headerText);

		//This is so that the header label can be put on top of the input component.
		//Align every component so that everything stacks one of top of the other.
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(header);
		panel.add(scrollPane);
		// setViewportView on the next line is what puts the component in the viewport; this direct
		// add comes before it.
		scrollPane.add(component);
		scrollPane.setViewportView(component);

		//Let the component grow as large as the scroll pane allows.
		component.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
		header.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
		mainPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		component.setAlignmentX(Component.LEFT_ALIGNMENT);

		//Give the main panel left and right padding.
		mainPanel.setBorder(createStandardEmptyBorder(false, true, false, true));

		//Now add everything to the main panel.
		mainPanel.add(panel);
		return panel;
	}

	public static JPanel getComboBoxPanel(final JComboBox comboBox, final String headerText, final List options, final String initialValue) {
		populateComboBox(comboBox, options, initialValue);
		return getComponentWithHeaderPanel(comboBox, headerText);
	}

	/**
	 * Adds every item in list order. When several items match selectedText ignoring case, the last
	 * match is selected. With no match, the combo box keeps its default selection. selectedText
	 * must not be null.
	 */
	public static void populateComboBox(final JComboBox comboBox, final List items, final String selectedText) {
		Object selectionItem = null;

		for (final Object thing : items) {
			comboBox.addItem(thing);
			if (selectedText.equalsIgnoreCase(thing.toString())) {
				selectionItem = thing;
			}
		}

		if (selectionItem != null) {
			comboBox.setSelectedItem(selectionItem);
		}
	}

	public static Border createStandardEmptyBorder(final boolean top, final boolean left, final boolean bottom, final boolean right) {
		// Each true side gets 15 pixels of padding, each false side gets 0.
		return BorderFactory.createEmptyBorder(top ? 15 : 0, left ? 15 : 0, bottom ? 15 : 0, right ? 15 : 0);
	}

	@Override
	public void fontChanged(final Font newFont) {
		setCurrentFont(newFont);
	}


	/**
	 * Both trailing flags are passed as true to MultilineLabel.
	 */
	public static String getHTMLFormattedString(final String text, final Font font) {
		return MultilineLabel.getHTMLFormattedString(text, font, true, true);
	}

	/**
	 * Break up text into lines separated by newline characters.
	 */
	public static String breakUpTextIntoLines(final String text, final FontMetrics fontMetrics, final int maxLineWidth) {
		//Start with an empty string
		String finalText = "";
		String currentLine = "";

		//Create the word iterator
		BreakIterator iterator = BreakIterator.getWordInstance();

		//Tell it what we're iterating over
		iterator.setText(text);

		//Now, get the first index of the first word and start a loop
		//to proceed through the words
		int start = iterator.first();

		// start trails end, so each pass takes the segment between two consecutive boundaries,
		// spaces and punctuation included.
		for (int end = iterator.next(); end != BreakIterator.DONE; start = end, end = iterator.next()) {
			//Extract the subsequence, the next word, from our text
			String word = text.substring(start, end);

			//Calculate what the potential new line length would be with this word added
			String potentialNewLine = currentLine + word;
			int potentialLineWidth = SwingUtilities.computeStringWidth(fontMetrics, potentialNewLine);

			//Check to see if the potential length of the line is OK
			if ((potentialLineWidth <= maxLineWidth) && !word.startsWith("\n")) {
				//If so, simply add the word to the current line
				currentLine = potentialNewLine;
			} else {
				//If not, add the current line to the text, and
				//make the current word the current line
				finalText += currentLine + "\n";

				currentLine = word;
			}
		}

		//Add the final line to the result
		finalText += currentLine;
		return finalText;
	}

	public static JPasswordField getPasswordField() {
		JPasswordField passwordField = new JPasswordField();
		passwordField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
		if (currentFont != null) {
			passwordField.setFont(currentFont);
		}
		return passwordField;
	}

	public static JTextField getTextField() {
		JTextField textField = new JTextField();
		textField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
		if (currentFont != null) {
			textField.setFont(currentFont);
		}
		return textField;
	}

	/**
	 * Creates a text field that only accepts digits.
	 */
	public static JTextField getNumbersOnlyTextField() {
		JTextField textField = new JTextField() {
			@Override
			protected Document createDefaultModel() {
				return new PlainDocument() {
					@Override
					public void insertString(final int offs, final String str, final AttributeSet attributes)
							throws BadLocationException {
						// A null insert is ignored, not passed on.
						if (str == null) {
							return;
						}
						StringBuilder text = new StringBuilder(str);
						// Strips every non-digit. Stepping i back after a deletion re-checks the
						// character that moved into that slot. A paste of "1a2" inserts "12".
						for (int i = 0; i < text.length(); i++) {
							if (!Character.isDigit(text.charAt(i))) {
								text.deleteCharAt(i);
								i--;
							}
						}
						super.insertString(offs, text.toString(), attributes);
					}
				};
			}
		};
		textField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
		if (currentFont != null) {
			textField.setFont(currentFont);
		}
		return textField;
	}

}
