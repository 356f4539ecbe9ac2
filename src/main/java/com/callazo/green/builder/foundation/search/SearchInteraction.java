/*
 * Receives each match with a last-match flag, reports cancellation and supplies the locale.
 */
package com.callazo.green.builder.foundation.search;

import java.util.Locale;

public interface SearchInteraction
{
	public void foundAMatch(SearchResult result, boolean isLast);
	public boolean hasCanceled();
	public Locale getLocale();
}
