/*
 * Searches a view for text, optionally case-sensitive, and reports matches through a
 * SearchInteraction.
 */
package com.callazo.green.builder.foundation.search;

import com.callazo.green.builder.foundation.view.View;

public interface Searchable
{
	public void search(View view, String forWhat, boolean matchCase, SearchInteraction interaction);
}
