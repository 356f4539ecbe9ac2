/*
 * Extends the search-result contract so every TouchView result can report its custom screen.
 */
package com.callazo.viewbuilder.touchview.foundation.view.search;

import com.callazo.green.builder.foundation.search.SearchResult;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;

public interface TouchViewSearchResult extends SearchResult {
	public CustomScreen getCustomScreen();
}
