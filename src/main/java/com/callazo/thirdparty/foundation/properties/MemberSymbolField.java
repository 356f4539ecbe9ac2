/*
 * Drop-down field for choosing a group member's symbol from those the SymbolLord lists as
 * compatible with the member's object type. Each choice wraps a Symbol, or wraps text when there
 * is no symbol. Choices are sorted by their display text in the application language. Validation
 * demands a choice whose symbol supports the object type, and saving writes the chosen symbol into
 * the member's generator object info.
 */
package com.callazo.thirdparty.foundation.properties;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractEnumerationEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.SelfSavingEditorField;
import com.callazo.logicbuilder.foundation.BACnetObjectType;
import com.callazo.thirdparty.foundation.DiscoveredObjectGroupMember;
import com.callazo.thirdparty.foundation.symbols.Symbol;
import com.callazo.thirdparty.foundation.symbols.SymbolLord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Field for editing group member symbols.
 * 
 *
 */
public class MemberSymbolField 
	extends AbstractEnumerationEditorField<Symbol, MemberSymbolField.SymbolChoice> 
	implements SelfSavingEditorField<DiscoveredObjectGroupMember> {
	
	private SymbolLord symbolLord;
	/**
	 * Object type of the discovered object; when null, isEnabled reports the field as disabled.
	 */
	private BACnetObjectType objectType;
	private LanguageInfo applicationLanguageInfo;

	
	/**
	 * An implementation of EnumerationChoice for symbol choices,
	 * with an alternate display name used when there is no symbol.
	 */
	public class SymbolChoice implements EnumerationEditorField.EnumerationChoice<Symbol>, EnumerationEditorField.InternationalizedEnumerationChoice {
		private String alternateDisplayName;
		private Symbol value;
		
		private SymbolChoice(Symbol value)
		{
			this.value = value;
		}
		
		/**
		 * Used for choices made from text, which carry no symbol; toString and getText then return
		 * the text given here.
		 */
		protected SymbolChoice(String alternateDisplayName, Symbol value) {
			this.alternateDisplayName = alternateDisplayName;
			this.value = value;
		}

		public Symbol getValue() {
			return value;
		}
		
		@Override
		public String toString() {
			if (value != null)
				return value.toString();
			else
				return alternateDisplayName;
		}

		public String getText(LanguageInfo languageInfo)
		{
			if (value != null)
				return value.getDisplayName(languageInfo);
			else
				return alternateDisplayName;
		}

	}

	public MemberSymbolField(boolean enabled, SymbolLord symbolLord, 
			                 BACnetObjectType objectType,
			                 LanguageInfo applicationLanguageInfo) 
	{
		super(enabled);
		this.symbolLord = symbolLord;
		this.objectType = objectType;
		this.applicationLanguageInfo = applicationLanguageInfo;
	}

	@Override
	public boolean isEnabled() {
		// disable if there is no object type
		return super.isEnabled() && objectType != null;
	}

	/**
	 * Typed text becomes a choice with a null symbol, which validate rejects as Invalid Symbol.
	 */
	public SymbolChoice createChoiceFromTextualValue(String value) {
		return new SymbolChoice(value, null);
	}

	public SymbolChoice createChoiceFromInternalValue(Symbol value) {
		return new SymbolChoice(value);
	}

	@Override
	protected List<SymbolChoice> buildChoiceList() {
		List<SymbolChoice> choices = new ArrayList<SymbolChoice>();
		// Only symbols compatible with objectType are offered, and they are sorted
		// case-insensitively by getText in the application language, so the order follows the
		// names the user reads.
		List<Symbol> compatibleSymbols = symbolLord.getCompatibleSymbols(objectType);
		for (Symbol symbol : compatibleSymbols) {
			choices.add(new SymbolChoice(symbol));
		}
		Collections.sort(choices, new Comparator<SymbolChoice>() {
			public int compare(SymbolChoice o1, SymbolChoice o2) {
				return o1.getText(applicationLanguageInfo).compareToIgnoreCase(o2.getText(applicationLanguageInfo));
			}
		});
		return choices;
	}
	
	/**
	 * Checks in order: no choice gives Symbol Name Required, a choice without a symbol gives
	 * Invalid Symbol, and a symbol whose object types lack objectType gives an incompatibility
	 * error naming both; each is Fatal, and null means valid.
	 */
	@Override
	protected EditorFieldError validate()
	{
		// a symbol selection is required
		SymbolChoice choice = getCurrentChoice();
		if (choice == null)
		{
			return new BasicEditorFieldError("Symbol Name Required", ErrorLevel.Fatal);
		}
		
		Symbol value = getValueOfCurrentChoice();
		if (value == null)
		{
			return new BasicEditorFieldError("Invalid Symbol", ErrorLevel.Fatal);
		}
		
		if (!value.getObjectTypes().contains(objectType))
		{
			return new BasicEditorFieldError("Incompatible Symbol for object type (selected: " + value.getObjectTypes() + 
					                         " discovered: " + objectType + ")", ErrorLevel.Fatal);
		}
		
		return null;
	}

	/**
	 * We don't want the edit box portion of the combo box to be editable
	 */
	@Override
	public boolean canEnterAnyValue() {
		return false;
	}

	/**
	 * Writes whatever symbol the current choice holds and always returns null; the symbol checks
	 * happen in validate, not here.
	 */
	public EditorFieldError save(DiscoveredObjectGroupMember member)
	{
		Symbol symbol = getValueOfCurrentChoice();
		member.getGeneratorObjectInfo().setSymbolInternal(symbol);

		return null;
	}
}
