/*
 * Searches the text and paths of one TouchView screen title or one control, returning a list of
 * typed search results. searchTouchViewControlAdapter checks the control against each supported
 * interface or class in a fixed order, and each test that passes appends its own results. That
 * lets a single control contribute several hits, and aggregate controls are searched recursively
 * through their contained screen. Every create method returns null when there is no match, and the
 * search methods add only non-null results. Language text is resolved through the TouchView by
 * key, while paths are compared as their string form.
 */
package com.callazo.viewbuilder.touchview.foundation.view.search;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.search.SearchResult;
import com.callazo.green.builder.foundation.search.SearchUtils;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainer;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.AggregateControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.GQLTimeLocalOverrideControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.OnOffAutoControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.SetpointControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.OptionalLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.TextListControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValue;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.callazo.viewbuilder.touchview.foundation.view.path.GQLPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathFactory;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;

import java.util.ArrayList;
import java.util.List;

public class TouchViewControlSearcher {
	/**
	 * Supplies validators and display label keys for path and device-id results.
	 */
	private PathFactory pathFactory;

	public TouchViewControlSearcher(PathFactory pathFactory) {
		this.pathFactory = pathFactory;
	}

	/**
	 * Returns a new list holding at most one result, for the screen's title text.
	 */
	public List<SearchResult> searchScreen(TouchViewAdapter touchViewAdapter,  
			String stringToFind,
			boolean caseSensitive, 
			CustomScreen customScreen) {
		List<SearchResult> touchViewSearchResultsList = new ArrayList<SearchResult>();

		SearchResult searchResult = createTouchViewScreenSearchResult(touchViewAdapter,
				stringToFind,
				caseSensitive,
				customScreen);

		if (searchResult != null) {
			touchViewSearchResultsList.add(searchResult);
		}

		return touchViewSearchResultsList;
	}

	/**
	 * The checks below are independent ifs, not else-ifs, so a control implementing several of
	 * these types is searched once per type. Its results are appended in the order the checks run.
	 */
	public List<SearchResult> searchTouchViewControlAdapter(TouchViewAdapter touchViewAdapter,
			String stringToFind,
			TouchViewControlAdapter touchViewControlAdapter,
			boolean caseSensitive,
			CustomScreen customScreen) {
		List<SearchResult> touchViewSearchResultsList = new ArrayList<SearchResult>();

		TouchViewControl control = touchViewControlAdapter.getTouchViewControl();

		// Contained controls are searched with the outer customScreen, so their results point at
		// the screen that holds the aggregate.
		if (control instanceof AggregateControl) {
			searchControlContainer(touchViewAdapter,
					stringToFind,
					caseSensitive,
					customScreen,
					touchViewSearchResultsList,
					(AggregateControl)control);
		}

		if (control instanceof LanguageValueUser) {
			searchLanguageValueUser(touchViewAdapter,
					stringToFind,
					touchViewControlAdapter,
					(LanguageValueUser) control,
					caseSensitive,
					customScreen,
					touchViewSearchResultsList);
		}

		if (control instanceof PathUser) {
			searchPathUser(stringToFind,
					touchViewControlAdapter,
					(PathUser) control,
					caseSensitive,
					customScreen,
					touchViewSearchResultsList);
		}

		if (control instanceof OptionalLink) {
			searchOptionalLink(stringToFind,
					touchViewControlAdapter,
					(OptionalLink) control,
					caseSensitive,
					customScreen,
					touchViewSearchResultsList);
		}

		if (control instanceof TextListControlBase) {
			searchTextList(touchViewAdapter,
					stringToFind,
					touchViewControlAdapter,
					(TextListControlBase) control,
					caseSensitive,
					customScreen,
					touchViewSearchResultsList);
		}

		if (control instanceof SetpointControl) {
			searchSetpoint(stringToFind,
					touchViewControlAdapter,
					(SetpointControl) control,
					caseSensitive,
					customScreen,
					touchViewSearchResultsList);
		}

		if (control instanceof OnOffAutoControl) {
			searchOnOffAuto(stringToFind,
					touchViewControlAdapter,
					(OnOffAutoControl) control,
					caseSensitive,
					customScreen,
					touchViewSearchResultsList);
		}

		if (control instanceof GQLTimeLocalOverrideControl) {
			searchTimedLocalOverride(stringToFind,
					touchViewControlAdapter,
					(GQLTimeLocalOverrideControl) control,
					caseSensitive,
					customScreen,
					touchViewSearchResultsList);
		}

		return touchViewSearchResultsList;
	}

	private void searchOnOffAuto(String stringToFind,
			TouchViewControlAdapter touchViewControlAdapter,
			OnOffAutoControl onOffAutoControl,
			boolean caseSensitive,
			CustomScreen customScreen,
			List<SearchResult> touchViewSearchResultsList) {

		// Null entries in the collected paths are skipped rather than matched.
		List<Path> paths = onOffAutoControl.collectSearchablePaths();

		for (Path path : paths) {
			if (path != null) {
				SearchResult searchResult = createOnOffAutoSearchResult(stringToFind,
						touchViewControlAdapter,
						path, 
						caseSensitive,
						customScreen);

				if (searchResult != null) {
					touchViewSearchResultsList.add(searchResult);
				}
			}
		}
	}

	private SearchResult createOnOffAutoSearchResult(String stringToFind,
			TouchViewControlAdapter touchViewControlAdapter, 
			Path path, 
			boolean caseSensitive,
			CustomScreen customScreen) {
		OnOffAutoSearchResult searchResult = null;

		if (SearchUtils.isMatch(path.getPath(), stringToFind, caseSensitive)) {
			searchResult = new OnOffAutoSearchResult(touchViewControlAdapter,
					customScreen,
					path);
		}

		return searchResult;
	}

	private void searchSetpoint(String stringToFind,
			TouchViewControlAdapter touchViewControlAdapter,
			SetpointControl setpointControl,
			boolean caseSensitive,
			CustomScreen customScreen,
			List<SearchResult> touchViewSearchResultsList) {

		List<Path> paths = setpointControl.collectSearchablePaths();
		// The microblock path is a plain string, so it is wrapped in a GQLPath to be matched like
		// the other paths.
		String setpointPath = setpointControl.getPathToSetpointMicroblock();

		// The microblock path is searched first and flagged true; the collected paths that follow
		// are flagged false so results can tell the two apart.
		SearchResult setpointPathSearchResult = createSetpointSearchResult(stringToFind,
                touchViewControlAdapter,
                new GQLPath(setpointPath),
                caseSensitive,
                customScreen,
                true);
		if (setpointPathSearchResult != null) {
			touchViewSearchResultsList.add(setpointPathSearchResult);
		}

		for (Path path : paths) {
			SearchResult searchResult = createSetpointSearchResult(stringToFind,
					touchViewControlAdapter,
					path, 
					caseSensitive,
					customScreen,
					false);

			if (searchResult != null) {
				touchViewSearchResultsList.add(searchResult);
			}
		}
	}

	private SearchResult createSetpointSearchResult(String stringToFind,
			TouchViewControlAdapter touchViewControlAdapter, 
			Path path, 
			boolean caseSensitive,
			CustomScreen customScreen,
			boolean isPathToSetpoint) {
		SetpointSearchResult setpointSearchResult = null;

		if (SearchUtils.isMatch(path.getPath(), stringToFind, caseSensitive)) {
			setpointSearchResult = new SetpointSearchResult(touchViewControlAdapter,
					customScreen,
					path, 
					isPathToSetpoint);
		}

		return setpointSearchResult;
	}

	private void searchTimedLocalOverride(String stringToFind,
			TouchViewControlAdapter touchViewControlAdapter,
			GQLTimeLocalOverrideControl tloControl,
			boolean caseSensitive,
			CustomScreen customScreen,
			List<SearchResult> touchViewSearchResultsList) {

		// Only the time-clock microblock path of this control is searched.
		String timeClockPath = tloControl.getPathToTimeClockMicroblock();
		SearchResult tloPathSearchResult = createTimedLocalOverrideSearchResult(stringToFind,
				touchViewControlAdapter, 
				new GQLPath(timeClockPath),
				caseSensitive,
				customScreen);

		if (tloPathSearchResult != null) {
			touchViewSearchResultsList.add(tloPathSearchResult);
		}
	}

	private SearchResult createTimedLocalOverrideSearchResult(String stringToFind,
			TouchViewControlAdapter touchViewControlAdapter, 
			Path path, 
			boolean caseSensitive,
			CustomScreen customScreen) {
		TimedLocalOverrideSearchResult tloSearchResult = null;

		if (SearchUtils.isMatch(path.getPath(), stringToFind, caseSensitive)) {
			tloSearchResult = new TimedLocalOverrideSearchResult(touchViewControlAdapter,
					customScreen, path);
		}

		return tloSearchResult;
	}

	/**
	 * Recurses into searchTouchViewControlAdapter for each adapted control of the aggregate's
	 * screen. The cast requires every adapted control to be a TouchViewControlAdapter, or a
	 * ClassCastException is thrown.
	 */
	private void searchControlContainer(TouchViewAdapter touchViewAdapter,
			String stringToFind,
			boolean caseSensitive,
			CustomScreen customScreen,
			List<SearchResult> touchViewSearchResultsList,
			AggregateControl control) {
		ControlContainer controlContainer = control.fetchScreen();

		for (Control containedControl : controlContainer.getAdaptedControls()) { 
			List<SearchResult> controlContainerList = 
					searchTouchViewControlAdapter(touchViewAdapter,
							stringToFind,
							(TouchViewControlAdapter)containedControl,
							caseSensitive,
							customScreen);

			touchViewSearchResultsList.addAll(controlContainerList);
		}
	}

	/**
	 * Only the list's active language users and path users are searched. Every hit is attributed
	 * to the list control's own adapter, not to the individual entry.
	 */
	private void searchTextList(TouchViewAdapter touchViewAdapter,
			String stringToFind,
			TouchViewControlAdapter touchViewControlAdapter,
			TextListControlBase textListControl,
			boolean caseSensitive,
			CustomScreen customScreen,
			List<SearchResult> touchViewSearchResultsList) {

		for (LanguageValueUser languageValueUser : textListControl.collectActiveLanguageValueUsers()) { 
			searchLanguageValueUser(touchViewAdapter,
					stringToFind,
					touchViewControlAdapter,
					languageValueUser,
					caseSensitive,
					customScreen,
					touchViewSearchResultsList);
		}

		for (PathUser pathUser : textListControl.collectActivePathUsers()) { 
			searchPathUser(stringToFind,
					touchViewControlAdapter,
					pathUser,
					caseSensitive,
					customScreen,
					touchViewSearchResultsList);
		}
	}

	private void searchLanguageValueUser(TouchViewAdapter touchViewAdapter,
			String stringToFind,
			TouchViewControlAdapter touchViewControlAdapter,
			LanguageValueUser languageValueUser,
			boolean caseSensitive,
			CustomScreen customScreen,
			List<SearchResult> touchViewSearchResultsList) {

		SearchResult searchResult = createLanguageValueUserResult(touchViewAdapter, 
				touchViewControlAdapter, 
				languageValueUser,
				stringToFind,
				caseSensitive,
				customScreen);

		if (searchResult != null) {
			touchViewSearchResultsList.add(searchResult);
		}
	}

	private void searchPathUser(String stringToFind,
			TouchViewControlAdapter touchViewControlAdapter,
			PathUser pathUser,
			boolean caseSensitive,
			CustomScreen customScreen,
			List<SearchResult> touchViewSearchResultsList) {

		SearchResult searchResult = createPathUserResult(touchViewControlAdapter,
				pathUser, 
				stringToFind,
				caseSensitive,
				customScreen);

		if (searchResult != null) {
			touchViewSearchResultsList.add(searchResult);
		}
	}

	private void searchOptionalLink(String stringToFind,
			TouchViewControlAdapter touchViewControlAdapter,
			OptionalLink optionalLink,
			boolean caseSensitive,
			CustomScreen customScreen,
			List<SearchResult> touchViewSearchResultsList) {

		SearchResult searchResult = createOptionalLinkResult(touchViewControlAdapter,
				optionalLink, 
				stringToFind,
				caseSensitive,
				customScreen);

		if (searchResult != null) {
			touchViewSearchResultsList.add(searchResult);
		}
	}

	/**
	 * Returns null when the key resolves to no text or the text does not match.
	 */
	private SearchResult createLanguageValueUserResult(TouchViewAdapter touchViewAdapter,
			TouchViewControlAdapter touchViewControlAdapter, 
			LanguageValueUser languageValueUser, 
			String stringToFind,
			boolean caseSensitive,
			CustomScreen customScreen) {
		LanguageValueSearchResult languageValueSearchResult = null;

		String value = getLanguageValue(languageValueUser, touchViewAdapter);
		if ((value != null) && SearchUtils.isMatch(value, stringToFind, caseSensitive)) {
			languageValueSearchResult = new LanguageValueSearchResult(touchViewControlAdapter,
					languageValueUser,
					value,
					customScreen);
		}
			
		return languageValueSearchResult;
	}

	/**
	 * A missing path or a null path string gives no result instead of failing.
	 */
	private SearchResult createPathUserResult(TouchViewControlAdapter touchViewControlAdapter, 
			PathUser pathUser, 
			String stringToFind,
			boolean caseSensitive,
			CustomScreen customScreen) {
		Path path = pathUser.getPath();
		if (path != null) {
			String pathString = path.getPath();
			if ((pathString != null) && SearchUtils.isMatch(pathString, stringToFind, caseSensitive)) {
				return new PathSearchResult(touchViewControlAdapter,
						pathUser,
						customScreen,
						pathFactory.getPathValidator(pathUser),
						pathFactory.getDisplayResourceKey(pathUser));
				
			}
		}
		
		return null;
	}

	/**
	 * Matches on the device-id path, and labels the hit with a fixed device-id key and the
	 * factory's device-id validator rather than a per-path one.
	 */
	private SearchResult createOptionalLinkResult(TouchViewControlAdapter touchViewControlAdapter, 
			OptionalLink optionalLink, 
			String stringToFind,
			boolean caseSensitive,
			CustomScreen customScreen) {
		Path path = optionalLink.getDeviceIdPath();
		if (path != null) {
			String microblockPath = path.getPath();
			if ((microblockPath != null) && SearchUtils.isMatch(microblockPath, stringToFind, caseSensitive)) {
				return new OptionalLinkSearchResult(touchViewControlAdapter, 
						optionalLink, 
						customScreen, 
						pathFactory.getDeviceIdValidator(),
						"touchview.editor.link-to-bacnet-device-id.no-colon");
				
			}
		}
		
		return null;
	}

	/**
	 * The screen itself is passed as the LanguageValueUser, so its title text is looked up by the
	 * screen's language key.
	 */
	private SearchResult createTouchViewScreenSearchResult(TouchViewAdapter touchViewAdapter, 
			String stringToFind,
			boolean caseSensitive,
			CustomScreen customScreen) {
		TouchViewScreenSearchResult touchViewScreenSearchResult = null;

		String value = getLanguageValue(customScreen, touchViewAdapter);
		if ((value != null) && SearchUtils.isMatch(value, stringToFind, caseSensitive)) {
			touchViewScreenSearchResult = new TouchViewScreenSearchResult(value,
					customScreen);
		}
			
		return touchViewScreenSearchResult;
	}
	
	/**
	 * Returns null when the view holds no language value for the user's key.
	 */
	private String getLanguageValue(LanguageValueUser languageValueUser, 
			TouchViewAdapter touchViewAdapter) {
		String value = null;
		TouchView touchView = touchViewAdapter.getTouchView();
		LanguageValue languageValue = touchView.retrieveLanguageValue(languageValueUser.getLanguageValueKey());
		if (languageValue != null) {
			value = languageValue.getValue();
		}
		
		return value ;
	}
}
