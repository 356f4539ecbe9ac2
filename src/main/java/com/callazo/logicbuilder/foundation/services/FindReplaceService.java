/*
 * Creates search editors and applies replacements to the matches they found. search only packages
 * its arguments into a SearchEditor. replace later reads that editor's criteria and compound
 * memento, labels the memento with the find and replace text, and rewrites each still-valid match
 * through its displayed field. Matches that cannot be replaced, or whose new value is rejected,
 * come back in an ordered map with the error for each one.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.security.MultiblockSecurityCheckerForControlProgram;
import com.callazo.logicbuilder.foundation.search.ReplaceCriteria;
import com.callazo.logicbuilder.foundation.search.SearchCriteria;
import com.callazo.logicbuilder.foundation.search.SearchMatch;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.validation.displayedfields.SpecificTextDisplayedFieldError;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FindReplaceService
{
	/**
	 * Callbacks that report the start of a search, each match found and the search's completion.
	 */
	public interface SearchInteraction
	{
		void startedSearch();
		void foundAMatch(SearchMatch searchMatch);
		void searchComplete();
	}

	private ServiceDirector serviceDirector;

	public FindReplaceService(ServiceDirector serviceDirector)
	{
		this.serviceDirector = serviceDirector;
	}

	public SearchEditor search(LogicBlock logicBlock, SearchCriteria searchCriteria, SearchInteraction findReplaceInteraction, UndoList undoList,
		DisplayedFieldEditorInfo displayedFieldEditorInfo, ValueSetIdentifier valueSetIdentifier, MultiblockSecurityCheckerForControlProgram multiblockSecurityCheckerForControlProgram)
	{
		return (new SearchEditor(serviceDirector, findReplaceInteraction, logicBlock, searchCriteria, displayedFieldEditorInfo, undoList, valueSetIdentifier, multiblockSecurityCheckerForControlProgram));
	}

	public Map<SearchMatch, DisplayedFieldError> replace(SearchEditor searchEditor, List<SearchMatch> activeSearchMatches,
		ReplaceCriteria replaceCriteria, Modifiable modifiable)
	{
		// LinkedHashMap keeps the errors in the same order as activeSearchMatches.
		Map<SearchMatch, DisplayedFieldError> erroredReplacements = new LinkedHashMap<SearchMatch, DisplayedFieldError>();
		SearchCriteria searchCriteria = searchEditor.getSearchCriteria();

		// The label is set before any value changes. Its text is built only when it is asked for,
		// using the language passed in at that moment.
		setDescription(searchEditor.getCompoundMemento(), searchCriteria, replaceCriteria);

		for (SearchMatch searchMatch : activeSearchMatches)
		{
			DisplayedField displayedField = searchMatch.getDisplayedField();

			if (isValidToReplace(searchCriteria, searchMatch, displayedField, erroredReplacements))
			{
				String currentText = displayedField.getValue();
				String newText = replaceCriteria.getNewValue(searchCriteria, currentText);

				// Unchanged values are not written, so a match whose replacement equals its
				// current text is neither set nor reported as an error.
				if (!newText.equals(currentText))
				{
					// A non-null result means the field rejected the new text; it is recorded
					// against the match.
					DisplayedFieldError displayedFieldError = displayedField.setValue(newText);
					if (displayedFieldError != null)
						erroredReplacements.put(searchMatch, displayedFieldError);
				}
			}
		}

		// The modifiable is marked as changed after every call, even when no value changed.
		modifiable.setModified(true, Modifiable.PROPERTY_CHANGE);

		return (erroredReplacements);
	}

	/**
	 * The checks run in order, and the first failure records a single error for the match. The
	 * first check rejects a field whose editor type is not searchable. The second rejects a field
	 * whose current text no longer matches the search.
	 */
	private boolean isValidToReplace(SearchCriteria searchCriteria, SearchMatch searchMatch, DisplayedField displayedField,
		Map<SearchMatch, DisplayedFieldError> erroredReplacements)
	{
		if (!displayedField.getEditorType().isSearchable())
		{
			erroredReplacements.put(searchMatch, new SpecificTextDisplayedFieldError("Replace cannot be performed on this field."));
			return (false);
		}
		else if (!searchCriteria.isTextuallyAMatch(displayedField))
		{
			erroredReplacements.put(searchMatch, new SpecificTextDisplayedFieldError("The value was changed between when the find and replaced were performed."));
			return (false);
		}

		return (true);
	}

	private void setDescription(CompoundMemento compoundMemento, final SearchCriteria searchCriteria, final ReplaceCriteria replaceCriteria)
	{
		// The text is looked up under a resource key, with the find text and the replacement text
		// as its two arguments.
		compoundMemento.setDescription(new CompoundMemento.Description()
		{
			@Override
			public String getDescription(LanguageInfo languageInfo)
			{
				return (languageInfo.getText("Replace-0-with-1", new Object[]{searchCriteria.getFindWhat(),
					replaceCriteria.getReplaceWithText()}));
			}
		});
	}
}
