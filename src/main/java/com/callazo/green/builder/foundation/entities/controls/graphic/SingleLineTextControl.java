/*
 * Defines a palette control that shows one line of localized text tied to a microblock path and a
 * property, starting out as "point name" and "present_value". The constructor sets version data,
 * fills in defaults, then registers the XML preview definition, whose operands read the keyed
 * values that getPreviewValues supplies. search checks the microblock path, the property and the
 * localized text in that order, reporting each hit as an inner ControlsSearchResult. Its replace
 * writes the changed string back through the matching setter and re-renders the preview only when
 * the text itself changed.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.Previewable;
import com.callazo.green.builder.foundation.entities.controls.VariantStringControlAbstract;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.search.SearchResult;
import com.callazo.green.builder.foundation.search.SearchUtils;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;

public class SingleLineTextControl extends VariantStringControlAbstract implements Previewable
{
	/**
	 * Paired with the minimum version below when the constructor builds the VersionHelper.
	 */
	private static String CURRENT_VERSION = "2.5.009";
	private static String MINIMUM_VERSION_REQUIRED = "2.5";
	/**
	 * Holds the bound property name, "present_value" by default; search matches it and a search
	 * result can overwrite it through setProperty.
	 */
	private String property;

	public String getProperty()
	{
		return property;
	}

	public void setProperty(String property)
	{
		this.property = property;
	}

	public String getPreviewText()
	{
		return getValue();
	}

	/**
	 * Only stored and read here; initializeDefaults puts it back to false.
	 */
	private boolean isChildOfFlow = false;

	public boolean isChildOfFlow()
	{
		return isChildOfFlow;
	}

	public void setChildOfFlow(boolean isChildOfFlow)
	{
		this.isChildOfFlow = isChildOfFlow;
	}

	public String getName()
	{
		return "character-string";
	}

	public ImageIcon getIconForPalette()
	{
		return VbImage.SINGLE_LINE_TEXT_CONTROL.getIcon();
	}

	@Override
	public String getTitleResourceKey()
	{
		return "controls.single-line-text";
	}

	public boolean needsHeightAndWidthSerializedOut()
	{
		return false;
	}

	/**
	 * One instance is shared by every control of this class and handed out unchanged by getTraits.
	 */
	private final static Traits allowableTraits = new Traits(287);

	/**
	 * Defaults are set before the preview branch is initialized, so value and editable already
	 * hold their starting state when the definition is registered.
	 */
	public SingleLineTextControl()
	{
		version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
		initializeDefaults();
		initializePreviewBranch(PREVIEW_DEFINITION);
	}

	private void initializeDefaults()
	{
		property = "present_value";
		editable = false;
		isChildOfFlow = false;
		// DEFAULT_VALUE is static, so it is already initialized here even though it is declared
		// further down the class.
		setValue(DEFAULT_VALUE);
	}

	// the default for this class is always supposed to start as "point name"
	private static String DEFAULT_VALUE = "point name";

	/**
	 * Each of the three themes shows the literal "A" when preview-text equals the empty string and
	 * otherwise the text itself, so a value of "" previews as "A" and "Temp" previews as "Temp".
	 * When editable is "true", viewbuilder adds a background, border and spacer, front-page adds
	 * an underline, and legacy puts a spacer before the text and a border plus spacer after it.
	 */
	private static final String PREVIEW_DEFINITION =
			"   <previews>\n" +
					"   <preview theme=\"viewbuilder\">\n" +
					"      <segment>\n" +
					"         <expression>\n" +
					"            <equal>\n" +
					"               <operand key-value=\"preview-text\"/>\n" +
					"               <operand value=\"\"/>\n" +
					"            </equal>\n" +
					"            <true>\n" +
					"               <text value=\"A\" repeat=\"1\"/>\n" +
					"            </true>\n" +
					"            <false>\n" +
					"               <text repeat=\"1\" key-value=\"preview-text\"/>\n" +
					"            </false>\n" +
					"         </expression>\n" +
					"         <expression>\n" +
					"            <equal>\n" +
					"               <operand key-value=\"editable\"/>\n" +
					"               <operand value=\"true\"/>\n" +
					"            </equal>\n" +
					"            <true>\n" +
					"               <background background-color=\"#262626\"/>\n" +
					"               <border border-color-top=\"#000000\" border-color-bottom=\"#4E4E4E\"/>\n" +
					"               <pixel-spacer size=\"2\" plane=\"horizontal\"/>\n" +
					"            </true>\n" +
					"         </expression>\n" +
					"      </segment>\n" +
					"   </preview>\n" +

					"   <preview theme=\"front-page\">\n" +
					"      <segment>\n" +
					"         <expression>\n" +
					"            <equal>\n" +
					"               <operand key-value=\"preview-text\"/>\n" +
					"               <operand value=\"\"/>\n" +
					"            </equal>\n" +
					"            <true>\n" +
					"               <text value=\"A\" repeat=\"1\"/>\n" +
					"            </true>\n" +
					"            <false>\n" +
					"               <text repeat=\"1\" key-value=\"preview-text\"/>\n" +
					"            </false>\n" +
					"         </expression>\n" +
					"         <expression>\n" +
					"            <equal>\n" +
					"               <operand key-value=\"editable\"/>\n" +
					"               <operand value=\"true\"/>\n" +
					"            </equal>\n" +
					"            <true>\n" +
					"               <underline thickness=\"2\" two-tone=\"true\" foreground-color=\"#666666\"/>\n" +
					"            </true>\n" +
					"         </expression>\n" +
					"      </segment>\n" +
					"   </preview>\n" +

					"   <preview theme=\"legacy\">\n" +
					"      <segment>\n" +
					"         <expression>\n" +
					"            <equal>\n" +
					"               <operand key-value=\"editable\"/>\n" +
					"               <operand value=\"true\"/>\n" +
					"            </equal>\n" +
					"            <true>\n" +
					"               <pixel-spacer size=\"2\" plane=\"horizontal\"/>\n" +
					"            </true>\n" +
					"         </expression>\n" +
					"         <expression>\n" +
					"            <equal>\n" +
					"               <operand key-value=\"preview-text\"/>\n" +
					"               <operand value=\"\"/>\n" +
					"            </equal>\n" +
					"            <true>\n" +
					"               <text value=\"A\" repeat=\"1\"/>\n" +
					"            </true>\n" +
					"            <false>\n" +
					"               <text repeat=\"1\"  key-value=\"preview-text\"/>\n" +
					"            </false>\n" +
					"         </expression>\n" +
					"         <expression>\n" +
					"            <equal>\n" +
					"               <operand key-value=\"editable\"/>\n" +
					"               <operand value=\"true\"/>\n" +
					"            </equal>\n" +
					"            <true>\n" +
					"               <border border-color-top=\"#FFF660\" border-color-bottom=\"#FFF660\"/>\n" +
					"               <pixel-spacer size=\"2\" plane=\"horizontal\"/>\n" +
					"            </true>\n" +
					"         </expression>\n" +
					"      </segment>\n" +
					"   </preview>\n" +

					"   </previews>\n";

	public String getDefaultValue()
	{
		return DEFAULT_VALUE;
	}

	/**
	 * find the high level HashMap that defines all of the variables for the preview (but does not reflect the preview)
	 *
	 * @return the HashMap with all of the objects needed for the preview
	 */
	@Override
	public HashMap getPreviewValues(Locale previewLocale)
	{
		// The keys "preview-text" and "editable" are the ones the operand key-value attributes in
		// PREVIEW_DEFINITION look up, so renaming either key breaks the theme expressions.
		HashMap previewValues = new HashMap();
		previewValues.put("expression", getMicroblockPath());
		previewValues.put("property", getProperty());
		previewValues.put("editable", isEditable());
		// Text is taken for the requested locale, so the same control previews differently per
		// language.
		previewValues.put("preview-text", getValue(previewLocale));
		// The Style trait comes from the trait director, not from a field of this class.
		previewValues.put("style", entityTraitDirector.getTrait(Style.class));

		return previewValues;
	}

	// search this control for the string forWhat. 
	// Report a possible hit on the follow data:
	// 1. microblock expression
	// 2. property type
	// 3. preview text
	@Override
	public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction interaction)
	{
		// The view's locale picks which translation of the text is searched; the path and property
		// are searched the same way whatever the locale, yet every result still keeps this locale.
		Locale locale = view.getLanguageFontRelation().getLocale();

		// 1. microblock expression
		String expression = getMicroblockPath();
		if (expression != null && SearchUtils.isMatch(expression, forWhat, caseSensitive))
		{
			interaction.foundAMatch(new ControlsSearchResult(this, expression, locale, ControlsSearchResult.EXPRESSION_KEY), true);
		}

		// 2. property type
		String property = getProperty();
		if (property != null && SearchUtils.isMatch(property, forWhat, caseSensitive))
		{
			interaction.foundAMatch(new ControlsSearchResult(this, property, locale, ControlsSearchResult.PROPERTY_KEY), true);
		}

		// 3. preview text
		String text = getValue(locale);
		if (text != null && SearchUtils.isMatch(text, forWhat, caseSensitive))
		{
			interaction.foundAMatch(new ControlsSearchResult(this, text, locale, ControlsSearchResult.PREVIEW_TEXT_KEY), true);
		}
	}

	/**
	 * Each result keeps the string as it was when the match was found, and the key says which
	 * field it came from; replace works on that kept string, not on whatever the control holds
	 * later.
	 */
	private class ControlsSearchResult implements SearchResult
	{
		/**
		 * These keys serve as resource keys for the label in displayValue and as selectors in
		 * replace.
		 */
		public static final String EXPRESSION_KEY = "editor.microblock";
		public static final String PROPERTY_KEY = "editor.property";
		public static final String PREVIEW_TEXT_KEY = "editor.preview-text";
		private String value;
		private Locale locale;
		private SingleLineTextControl control;
		private String key;

		public ControlsSearchResult(SingleLineTextControl searchControl, String value, Locale locale, String key)
		{
			this.value = value;
			this.locale = locale;
			control = searchControl;
			this.key = key;
		}

		@Override
		public List getControls()
		{
			// The cast makes the one-element list's element type Control rather than this
			// subclass.
			return Arrays.asList((Control) control);
		}

		@Override
		public String displayValue(LanguageInfo lookup)
		{
			// if the preview text, append the locale to the display
			if (key.equals(ControlsSearchResult.PREVIEW_TEXT_KEY))
			{
				// The locale name is given in the lookup's language: if the title resolves to "T"
				// and the locale is French shown in English, the result reads "T (French) =
				// Bonjour".
				String localeText = locale.getDisplayName(lookup.getLocale());
				return lookup.getText(control.getTitleResourceKey()) + " (" + localeText + ") = " + value;

			} else
			{
				// For path and property matches the translated key label takes the place of the
				// locale name.
				return lookup.getText(control.getTitleResourceKey()) + " (" + lookup.getText(key) + ") = " + value;
			}
		}

		@Override
		public boolean replace(View view, String replaceWhat, String replaceWith, boolean caseSensitive)
		{
			// A new string is computed from the kept value, so a replace after the control changed
			// elsewhere overwrites that change.
			String newValue = SearchUtils.replace(value, replaceWhat, replaceWith, caseSensitive);
			if (key.equals(EXPRESSION_KEY))
			{
				control.setMicroblockPath(newValue);
				return true;
			} else if (key.equals(PROPERTY_KEY))
			{
				control.setProperty(newValue);
				return true;
			} else if (key.equals(PREVIEW_TEXT_KEY))
			{
				// Only the translation for the stored locale is overwritten; the preview is
				// redrawn because the shown text changed, which the other two branches skip.
				control.setValue(locale, newValue);
				control.renderPreview(view);
				return true;
			}
			// Reached only for a key other than the three constants; search never builds such a
			// result.
			return false;
		}
	}

	/**
	 * Returns the shared static instance, so every control of this class reports the same traits.
	 */
	public Traits getTraits()
	{
		return allowableTraits;
	}
}
