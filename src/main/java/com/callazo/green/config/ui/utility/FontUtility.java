package com.callazo.green.config.ui.utility;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Locale;
import java.util.Vector;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Utility to set the font in the Java UIManager for the entire config server.
 * Also contains methods for getting information about what fonts are currently
 * installed on an Enterprise server.
 */
public class FontUtility {

	/**
	 * Sets the Java UIManager to display all GUI components (except for web related components)
	 * using the given user's user font.
	 *
	 * @param font - The user's user font and all GUI components will be changed to have this
	 *             font applied.
	 */
	public static void setFontSystemWide(final Font font) {

		//Don't do anything if there is no font set for this user and application.
		if (font == null) {
			return;
		}

		//Create a bold version of the font.
		final Font boldFont = new Font(font.getFontName(), Font.BOLD, font.getSize());

		//Just forward the user's current font to the method below - they are the same.
		setFontSystemWide(font, font, boldFont);
	}

	/**
	 * Sets the Java UIManager to display all GUI components (except for web related components)
	 * using the given user's user font.
	 *
	 * @param userFont    - The user's user font, GUI components that contain user provided text will
	 *                    use this font. e.g. - Text field, text area, tree...
	 * @param defaultFont - GUI components will display text in this font, in a standardized form -
	 *                    e.g. - Menu items - "File", "Edit", "Save", "Cancel", "Continue".
	 * @param boldFont    - Titled borders for various GUI components will use this font.
	 */
	public static void setFontSystemWide(final Font userFont, final Font defaultFont, final Font boldFont) {

		//Don't do anything if there is an invalid value for any of the three method given parameters.
		if ((userFont == null) || (defaultFont == null) || (boldFont == null)) {
			return;
		}

		// Wrapping the fonts as FontUIResource marks them as look-and-feel defaults. Components
		// then pick them up when their UI is installed or updated, and explicitly set fonts are
		// not overridden.
		final FontUIResource defaultFontUIResource = new FontUIResource(defaultFont);
		final FontUIResource userFontUIResource = new FontUIResource(userFont);
		final FontUIResource boldFontUIResource = new FontUIResource(boldFont);

		// CheckBox.font is also what ComponentUtility reads for its default font, but only once at
		// class load.
		UIManager.put("CheckBox.font", defaultFontUIResource);
		UIManager.put("RadioButton.font", defaultFontUIResource);
		UIManager.put("Text.font", userFontUIResource);
		UIManager.put("Tree.font", userFontUIResource);
		UIManager.put("TextField.font", userFontUIResource);
		UIManager.put("TextArea.font", userFontUIResource);
		UIManager.put("TextPane.font", userFontUIResource);
		UIManager.put("List.font", userFontUIResource);
		UIManager.put("Table.font", userFontUIResource);
		UIManager.put("ComboBox.font", userFontUIResource);
		UIManager.put("Button.font", defaultFontUIResource);
		UIManager.put("Label.font", defaultFontUIResource);
		UIManager.put("Menu.font", defaultFontUIResource);
		UIManager.put("MenuItem.font", defaultFontUIResource);
		UIManager.put("ToolTip.font", defaultFontUIResource);
		UIManager.put("ToggleButton.font", defaultFontUIResource);
		UIManager.put("TitledBorder.font", boldFontUIResource);
		UIManager.put("PopupMenu.font", defaultFontUIResource);
		UIManager.put("TableHeader.font", defaultFontUIResource);
		// Password fields get the default font, not the user font, unlike the other text
		// components.
		UIManager.put("PasswordField.font", defaultFontUIResource);
		UIManager.put("TabbedPane.font", defaultFontUIResource);
		UIManager.put("ToolBar.font", defaultFontUIResource);
		UIManager.put("MenuBar.font", defaultFontUIResource);
		UIManager.put("Panel.font", defaultFontUIResource);
		UIManager.put("ProgressBar.font", defaultFontUIResource);
		// TextPane.font was set to the user font above; this later put wins, so text panes get the
		// default font.
		UIManager.put("TextPane.font", defaultFontUIResource);
		UIManager.put("OptionPane.font", defaultFontUIResource);
		UIManager.put("ScrollPane.font", defaultFontUIResource);
		UIManager.put("EditorPane.font", defaultFontUIResource);
		UIManager.put("ColorChooser.font", defaultFontUIResource);
	}

	/**
	 * Finds the installed non-logical fonts that can display a common Chinese character.
	 *
	 * @return a Vector that contains zero, one or many fonts
	 */
	public static Vector getChineseOnlyFonts() {
		return getFontsThatSupportCharacter("\u4e00");
	}

	/**
	 * Returns every installed font able to display the whole string, leaving out logical fonts. An
	 * empty result means none qualified.
	 */
	public static Vector getFontsThatSupportCharacter(final String character) {
		//Get all the fonts from the config server's current environment.
		final Font[] allFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
		final Vector supportingFonts = new Vector();

		//Go through each font and keep the ones that can display the whole supplied text.
		for (int index = 0; index < allFonts.length; index++) {
			//Get the current font.
			final Font currentFont = allFonts[index];

			//Skip fonts that cannot display all of the supplied characters.
			if (currentFont.canDisplayUpTo(character) != -1) {
				continue;
			}

			//If this font is a Java logical font then it is probably referenced in Java's source code -
			//it probably won't need to be set at site level - just skip it.
			if (isLogicalFont(currentFont)) {
				continue;
			}

			//If we got to here at last, we found a possible font.
			supportingFonts.add(currentFont);
		}

		return supportingFonts;
	}

	/**
	 * A logical font is one of the standard fonts that each Java virtual machine is guaranteed to
	 * have installed regardless of the environment it will be running on - the font names begin with
	 * words like dialog, monospaced, sansserif, serif.
	 *
	 * @param font - A Java font object to check to see if it is a logical font.
	 * @return true or false if this font is/is not a Java logical font.
	 */
	private static boolean isLogicalFont(final Font font) {
		// True when the font name starts with one of the four lowercase prefixes. The match
		// ignores case, so capitalised names like "Dialog" count too.
		final String fontName = font.getFontName().toLowerCase(Locale.ROOT);
		return !(!fontName.startsWith("dialog") &&
				!fontName.startsWith("monospaced") &&
				!fontName.startsWith("sansserif") &&
				!fontName.startsWith("serif"));
	}

	/**
	 * First font whose exact font name equals the given name, or null. Elements whose class is
	 * exactly Font are considered; subclasses and other objects are skipped.
	 */
	public static Font getFontObjectForAFontName(final Vector vectorOfFonts, final String calledFontName) {
		for (int i = 0; i < vectorOfFonts.size(); i++) {
			//Make sure we are only checking Font object that are contained inside the Vector
			if (vectorOfFonts.get(i).getClass() == Font.class) {
				//Check to see if the font has the requested name.
				final Font fontInVector = (Font) vectorOfFonts.get(i);
				if (fontInVector.getFontName().equals(calledFontName)) {
					//We found a Font object with the requested name.
					return fontInVector;
				}
			}
		}

		//No Font with the requested name was found in the Vector.
		return null;
	}

	/**
	 * Same lookup over an array. A null element would throw at the getClass call.
	 */
	public static Font getFontObjectForAFontName(final Font[] arrayOfFonts, final String calledFontName) {
		for (int i = 0; i < arrayOfFonts.length; i++) {
			//Make sure we are only checking plain Font objects contained inside the array
			if (arrayOfFonts[i].getClass() == Font.class) {
				//Check to see if the font has the requested name.
				final Font fontInVector = arrayOfFonts[i];
				if (fontInVector.getFontName().equals(calledFontName)) {
					//We found a Font object with the requested name.
					return fontInVector;
				}
			}
		}

		//No Font with the requested name was found in the array.
		return null;
	}

}
