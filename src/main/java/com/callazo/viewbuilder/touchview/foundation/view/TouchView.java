/*
 * Models one touch-display view being authored: an ordered list of screens, the active screen and
 * active control container, and the image, language, style and conditional stores handed in at
 * construction. New screens get a free generated id and, where they can be renamed, a name unique
 * in every supported language, and are then inserted, initialized and made active. Each change to
 * the active screen and each move or removal of a screen notifies the registered screens change
 * listeners. The collect methods walk every custom screen's contained and header controls to
 * gather users of language values, styles, images, conditionals and paths. Those lists feed the
 * mark-used, clean-up and index passes, and the index pass numbers screens and controls from one
 * shared counter so that screen links can be resolved to numbers.
 */
package com.callazo.viewbuilder.touchview.foundation.view;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.view.ViewInfo;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.viewbuilder.touchview.foundation.FeatureType;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.Conditional;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalKey;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalsChangeListener;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.CustomConditionalBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.GQLTimeLocalOverrideControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.MultiStateControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.SetpointControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HorizontalAlignment;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.OptionalLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.StyleUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.StyleUsersParent;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.VerticalAlignment;
import com.callazo.viewbuilder.touchview.foundation.view.control.imagelist.ImageListControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.textlist.TextListControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResource;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceKey;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceUser;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValue;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueDirector;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueMap;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.HomeScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.ScreenFactory;
import com.callazo.viewbuilder.touchview.foundation.view.screen.StandbyScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.SystemScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.SystemScreenIdentifiers;
import com.callazo.viewbuilder.touchview.foundation.view.screen.system.equipmenttouch.SimulatedDeviceIdHomeScreen;
import com.callazo.viewbuilder.touchview.foundation.view.style.FontSizeType;
import com.callazo.viewbuilder.touchview.foundation.view.style.Style;
import com.callazo.viewbuilder.touchview.foundation.view.style.StyleKey;
import com.callazo.viewbuilder.touchview.foundation.view.style.StyleLibrarian;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Jackson writes "type" and "size" first, which come from getType and getSize, and skips unknown
 * properties when reading; when writing, it looks up the property filter under this id.
 */
@JsonPropertyOrder({"type", "size"})
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonFilter("touchViewFilter")
public abstract class TouchView implements BoundsChecker, ConditionalsChangeListener, TouchViewAttributes
{
	// New views start at this version, and a view that is read in can replace it through
	// setVersion.
	public static final String CURRENT_VERSION = "1.3.0";

	// Generated screen ids are this prefix followed by a counter, for example SCREEN-1, SCREEN-2.
	private static final String SCREEN_ID_PREFIX        = "SCREEN-";
	// Name for blank screens; a second blank screen becomes "untitled-1" through
	// makeUniqueScreenName.
	private static final String UNTITLED_SCREEN_NAME    = "untitled";
	// One default password per role; they seed the fields below and are replaced through the
	// setters or copyViewProperties.
	private static final String DEFAULT_FACTORY_PASSWORD     = "factory";
	private static final String DEFAULT_ADMIN_PASSWORD     = "admin";
	private static final String DEFAULT_USER_PASSWORD     = "user";

	// Source of the screen and authoring-area sizes and origins, the images, the default
	// background color and the font size category passed to the style librarian.
	private TouchViewType touchViewType;

    private String version = CURRENT_VERSION;
	private String name;
	// Written only through setActiveScreen, which accepts a listed screen, a
	// SimulatedDeviceIdHomeScreen or null.
	private Screen activeScreen;
	protected final ImageLibrarian imageLibrarian;
	protected ScreenFactory screenFactory;
	private ViewInfo touchViewInfo;
	private String factoryPassword = DEFAULT_FACTORY_PASSWORD;
	private String adminPassword = DEFAULT_ADMIN_PASSWORD;
	private String userPassword = DEFAULT_USER_PASSWORD;
	private String author = "";
	private String notes = "";
	private String createdBy = "";
	private Boolean adminPasswordReset = false;
	private Boolean excludedFromDownload = false;
	private Boolean allowPasswordManagementOnDevice = true;
	// Alarms count as language value users, so their keys take part in language clean-up and
	// indexing.
	private List<TouchViewAlarm> alarms = new ArrayList<TouchViewAlarm>();

	// List order matters: new screens go in at a clamped position, moveScreenUp and moveScreenDown
	// reorder it, and indexScreens numbers custom screens in this order.
	private ReorderableList<Screen> screens = new ReorderableList<Screen>();

	// A set, so a listener registered twice is notified only once per change, in no defined order.
	private HashSet<ScreensChangeListener> screenChangeListeners = new HashSet<ScreensChangeListener>();
	// A list, so listeners are called in registration order and one added twice is called twice.
	private List<ConditionalsChangeListener> conditionalsChangeListeners = new ArrayList<>();
	// Holds a single listener; addTouchViewUpdateUIListener replaces any earlier one. It may be
	// null when handed to a control's post-add initialization.
	private TouchViewUpdateUIListener updateUIListener = null;

	private boolean inSimulation = false;
	// Placed between a base screen name and its numeric suffix, as in "Pump-2".
	private static final String SUFFIX_SEPARATOR = "-";

	// Marked for Jackson on the field itself, so the language store is part of the written view.
	@JsonProperty
	private LanguageValueDirector languageValueDirector;
	private StyleLibrarian styleLibrarian;
	private ConditionalLibrarian conditionalLibrarian;

	// Cleared by every setActiveScreen call and set again when the new screen is a
	// ControlContainer; setActiveControlContainer can point it at any container. When null, size
	// and origin queries fall back to the view type.
	protected ControlContainer activeControlContainer;

	// The type is stored before setStyleLibrarian runs, because that setter reads the type's
	// resource size. The two librarians go through their setters so the style librarian gets its
	// font category and the conditional librarian gets this view as its listener; both must be
	// non-null.
	public TouchView(TouchViewType touchViewType, ImageLibrarian imageLibrarian,
					 LanguageValueDirector languageValueDirector, ScreenFactory screenFactory,
					 ViewInfo touchViewInfo, StyleLibrarian styleLibrarian, ConditionalLibrarian conditionalLibrarian)
	{
		this.touchViewType = touchViewType;
		this.languageValueDirector = languageValueDirector;
		this.imageLibrarian = imageLibrarian;
		this.screenFactory = screenFactory;
		this.touchViewInfo = touchViewInfo;
		this.setStyleLibrarian(styleLibrarian);
		this.setConditionalLibrarian(conditionalLibrarian);
	}

    // Called by the conditional librarian, which receives this view as its listener in
    // setConditionalLibrarian, and passed on to this view's own listeners in list order.
    @Override
    public void conditionalsChanged()
	{
		for (ConditionalsChangeListener conditionalsChangeListener : conditionalsChangeListeners)
		{
			conditionalsChangeListener.conditionalsChanged();
		}
    }

	// Only the Standard feature type is supported here; the method is public and non-final, so a
	// subclass can widen it.
	public boolean isSupportedFeatureType(FeatureType attributeType)
	{
		return (attributeType == FeatureType.Standard);
	}

	// Does nothing without a screen factory. Emptiness is checked before the factory sets up
	// system screens, so only a view that had no screens beforehand also gets a default home
	// screen and an untitled screen.
	public void initializeScreens()
	{
		if (screenFactory != null)
		{
			boolean newView = getScreens().isEmpty();

			screenFactory.initializeSystemScreens(this, this);

			if (newView)
			{
				// Creates the default home screen
				addScreen(screenFactory.createHomeScreen(this));

				// Creates a blank screen (aka untitled screen)
				addUntitledScreen();
			}
		}
	}

	// Null when no control container is active.
	@JsonIgnore
	public ReorderableList<? extends Control> getReorderableControls()
	{
		if (activeControlContainer != null)
		{
			return activeControlContainer.reorderableControls();
		}

		return null;
	}

	public void addScreensChangeListener(ScreensChangeListener listener) { screenChangeListeners.add(listener); }
	public void removeScreensChangeListener(ScreensChangeListener listener) { screenChangeListeners.remove(listener); }
	public void addConditionalsChangeListener(ConditionalsChangeListener listener) { conditionalsChangeListeners.add(listener); }
	public void removeConditionalsChangeListener(ConditionalsChangeListener listener) { conditionalsChangeListeners.remove(listener); }
	public void addTouchViewUpdateUIListener(TouchViewUpdateUIListener listener) { updateUIListener = listener; }

	private void notifyScreensChangeListeners()
	{
		// Iterate over a copy so listeners may add or remove listeners while being notified
		List<ScreensChangeListener> tempScreenChangeListeners = new ArrayList<ScreensChangeListener>(screenChangeListeners);
		for (ScreensChangeListener listener : tempScreenChangeListeners)
		{
			listener.screensChanged(this);
		}
	}

	public void addImageResourcesChangeListener(ImageLibrarian.ImageResourcesChangeListener listener) { imageLibrarian.addImageResourcesChangeListener(listener); }
	public void removeImageResourcesChangeListener(ImageLibrarian.ImageResourcesChangeListener listener) { imageLibrarian.removeImageResourcesChangeListener(listener); }

	// The result says whether the list changed, but listeners are notified either way.
	public boolean moveScreenUp(Screen screen)
	{
		boolean moved = screens.moveUp(screen);

		notifyScreensChangeListeners();
		return moved;
	}

	public boolean moveScreenDown(Screen screen)
	{
		boolean moved = screens.moveDown(screen);

		notifyScreensChangeListeners();
		return moved;
	}

	public int indexOf(Screen screen) { return screens.indexOf(screen); }

	// Looks up the fixed id "Standby"; returns null when no screen has it, and the cast throws
	// ClassCastException if the screen with that id is not a StandbyScreen.
	public StandbyScreen fetchStandbyScreen()
	{
		Screen standbyScreen = findScreenById("Standby");

		return (StandbyScreen)standbyScreen;
	}

	// A system-touch view sends alarms to the alarm manager screen; every other type uses the
	// plain alarm screen.
	@Override
	@JsonIgnore
	public int getAlarmScreenId()
	{
		if (getType() == TouchViewType.SYSTEM_TOUCH)
		{
			return SystemScreenIdentifiers.ALARM_MANAGER_SCREEN_ID;
		}
		else
		{
			return SystemScreenIdentifiers.ALARM_SCREEN_ID;
		}
	}

	// Needs a screen factory. The new screen gets the lowest free generated id and a unique name,
	// goes to position 0, and becomes active.
	public Screen addScreen(String screenName)
	{
		Screen screen = screenFactory.createScreen(this, screenName);

		assureUniqueScreenId(screen);

		return addUniquelyNamedScreen(screen, 0);
	}

	// A system screen keeps its own id and skips name handling. The argument is returned even when
	// addSystemScreen keeps an existing screen with the same id in its place.
	public Screen addScreen(Screen screen)
	{
		if (screen instanceof SystemScreen)
		{
			addSystemScreen((SystemScreen)screen);
			return screen;
		}

		assureUniqueScreenId(screen);

		return addUniquelyNamedScreen(screen, 0);
	}

	// Brings the system screens into line with the given list: each listed screen is added, or the
	// existing screen with its id is kept, and a system screen present before that stays among the
	// leftovers is then dropped. No listeners are notified and the active screen is not changed.
	@JsonIgnore
	public void setSystemScreens(List<SystemScreen> systemScreens)
	{
		List<SystemScreen> remainingScreens = getScreens().stream()
														.filter(screen -> screen instanceof SystemScreen)
														.map(screen -> (SystemScreen)screen)
														.collect(Collectors.toList());

		systemScreens.stream().forEach(screen -> { addSystemScreen(screen); remainingScreens.remove(screen); });

		// Leftovers are system screens that were not matched by a listed screen, so the view no
		// longer holds them.
		remainingScreens.stream().forEach(screens::remove);
	}

	// When no screen has this id, the new screen is initialized with this view's attributes and
	// appended. Otherwise the existing instance wins, is taken out and appended again, and the
	// passed screen is dropped, so system screens end up at the end in the given order.
	private void addSystemScreen(SystemScreen screen)
	{
		Screen originalScreen = getScreen(screen.getId());
		if (originalScreen == null)
		{
			screen.initTouchViewAttributes(this);
		}
		else
		{
			screens.remove(originalScreen);
			screen = (SystemScreen)originalScreen;
		}

		screens.add(screen);
	}

	// Unlike addScreen, this path skips assureUniqueScreenId, so the standby screen keeps the id
	// the factory gave it.
	public StandbyScreen addStandbyScreen()
	{
		return (StandbyScreen) addUniquelyNamedScreen(screenFactory.createStandbyScreen(this), 0);
	}

	public Screen addUntitledScreen()
	{
		return addScreen(UNTITLED_SCREEN_NAME);
	}

	// Only a custom screen that can be renamed has its name checked; every other screen is
	// inserted as given. Example: with "untitled" already in use in some language, an incoming
	// "untitled" is stored as "untitled-1" in every supported language.
	public Screen addUniquelyNamedScreen(Screen touchViewScreen, int position)
	{
		// Requires a unique screen name
		if (touchViewScreen instanceof CustomScreen && touchViewScreen.canBeRenamed())
		{
			CustomScreen customScreen = (CustomScreen)touchViewScreen;

		    // Read under the director's active language; uniqueness is then checked against all
		    // languages.
		    String screenName = customScreen.fetchDisplayName(this);
		    String uniqueScreenName = assureUniqueScreenName(screenName);

		    // On a duplicate name, store the unique name in all supported languages
		    if (!screenName.equals(uniqueScreenName))
		    {
		        languageValueDirector.updateAllSupportedLanguageValues(customScreen.getLanguageValueKey(), uniqueScreenName);
		    }
		}

		return addScreen(touchViewScreen, position);
	}

	// Inserts and activates the screen without initTouchViewAttributes and without id or name
	// handling.
	public Screen addScreenTemporarily(Screen touchViewScreen, int position)
	{
		return addScreenPrivate(touchViewScreen, position, false);
	}

	public Screen addScreen(Screen touchViewScreen, int position)
	{
		return addScreenPrivate(touchViewScreen, position, true);
	}

	// The position is clamped first, so any int is accepted. Making the screen active also
	// notifies the screens change listeners.
	private Screen addScreenPrivate(Screen touchViewScreen, int position, boolean permanentAdd)
	{
		screens.add(assureValidScreenPosition(position), touchViewScreen);

		// Only permanently added screens are initialized with this view's attributes
		if (permanentAdd)
		{
			touchViewScreen.initTouchViewAttributes(this);
		}

		setActiveScreen(touchViewScreen);

		return touchViewScreen;
	}

	// Always starts at 1 and takes the lowest free number, so with SCREEN-1 and SCREEN-3 in use
	// the result is SCREEN-2. Any id the screen already had is replaced.
	private void assureUniqueScreenId(Screen touchViewScreen)
	{
		Integer index = 0;
		String uniqueId = "";

		for (Boolean done = Boolean.FALSE; !done;)
		{
			uniqueId = SCREEN_ID_PREFIX + ++index;

			// We are done when no other Screen is assigned the same id.
			if (!isScreenIdInUse(uniqueId))
			{
				done = Boolean.TRUE;
			}
		}

		touchViewScreen.setId(uniqueId);
	}

	// Clamps to the range 0 to size, so with 3 screens a position of 7 becomes 3 (append) and -2
	// becomes 0.
	private int assureValidScreenPosition(int position)
	{
		if (position > screens.size()) position = screens.size();
		if (position < 0) position = 0;

		return position;
	}

	// Returns the first home screen in list order, or null when there is none.
	public HomeScreen fetchHomeScreen()
	{
		for (Screen screen : screens)
		{
			if (screen instanceof HomeScreen)
			{
				return (HomeScreen)screen;
			}
		}

		return null;
	}

	// Returns the first screen whose id equals the argument, or null. Every listed screen needs a
	// non-null id, since getId is dereferenced.
	public Screen getScreen(String id)
	{
		for (Screen screen : screens)
		{
			if (screen.getId().equals(id))
			{
				return screen;
			}
		}

		return null;
	}

	// A name counts as taken if any screen shows it in any supported language.
	private String assureUniqueScreenName(String screenName)
	{
	    if (isScreenNameInUse(screenName, true))
	    {
	        // The name is taken; derive a unique one from it
            screenName = makeUniqueScreenName(screenName);
	    }

	    return screenName;
	}

    // The buffer loses any trailing digits and one separator, and counting goes on from those
    // digits. Examples: "Pump-3" gives base "Pump", suffix 3, and tries "Pump-4" first; "untitled"
    // gives suffix 0 and tries "untitled-1"; "Room12" tries "Room-13".
    private String makeUniqueScreenName(String screenName)
    {
        String uniqueName;
        StringBuilder uniqueNameBuffer = new StringBuilder(screenName);
        Integer suffix = getUniquenessSuffix(uniqueNameBuffer);

        // Candidates keep rising from the starting suffix, and the loop stops at the first one
        // that no screen uses in any language.
        for (Boolean done = Boolean.FALSE; !done;)
        {
            uniqueName = uniqueNameBuffer + SUFFIX_SEPARATOR + ++suffix;

            // We are done when no other CustomScreen is assigned the name
            if (!isScreenNameInUse(uniqueName, true))
            {
                screenName = uniqueName;
                done = Boolean.TRUE;
            }
        }

        return screenName;
    }

    // Scans back from the end, collecting the run of digits, and strips it from the buffer in
    // place so the caller keeps only the base. A name made only of digits such as "123" leaves an
    // empty base and returns 123, giving "-124". A digit run beyond int range makes
    // Integer.parseInt throw NumberFormatException.
    private int getUniquenessSuffix(StringBuilder screenNameBuffer)
    {
        int charIndex = screenNameBuffer.length();
        char charAtIndex;
        StringBuilder uniquenessSuffix = new StringBuilder();
        // Stops at the first non-digit, which is read but not collected, or at the start of the
        // name.
        for (boolean charAtIndexIsDigit = true; charIndex > 0 && charAtIndexIsDigit;)
        {
            charIndex--;
            charAtIndex = screenNameBuffer.charAt(charIndex);
            charAtIndexIsDigit = Character.isDigit(charAtIndex);
            if (charAtIndexIsDigit)
            {
                uniquenessSuffix.insert(0, charAtIndex);
            }
        }

        // The uniqueness suffix exists and the numeric suffix of our name should be dropped
        if (uniquenessSuffix.length() > 0)
        {
            int suffixStart = screenNameBuffer.length() - uniquenessSuffix.length();
            screenNameBuffer.delete(suffixStart, screenNameBuffer.length());

            // Eat the trailing dash if one exists
            if (screenNameBuffer.toString().endsWith(SUFFIX_SEPARATOR))
            {
                int lastDashIndex = screenNameBuffer.length() - 1;
                screenNameBuffer.delete(lastDashIndex, screenNameBuffer.length());
            }

            return Integer.parseInt(uniquenessSuffix.toString());
        }

        return 0;
    }

    public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	// Returns the live list, so changes made through it bypass ids, names and listener
	// notification.
	public List<Screen> getScreens()
	{
		return screens;
	}

	// Replaces the list and makes its first screen active, or clears the active screen when the
	// list is empty; both paths notify listeners.
	public void setScreens(ReorderableList<Screen> screens)
	{
		this.screens = screens;
		if (screens.isEmpty())
		{
			setActiveScreen(null);
		}
		else
		{
			setActiveScreen(screens.get(0));
		}
	}

	// A position at or past the end is ignored.
	public void setActiveScreen(int position)
	{
		if (position < screens.size())
		{
			setActiveScreen(screens.get(position));
		}
	}

	// The container is cleared before the check, so a rejected screen leaves the active screen
	// unchanged but no container active. A SimulatedDeviceIdHomeScreen may be active without being
	// in the list. Listeners are notified even when nothing was assigned.
	public void setActiveScreen(@Nullable Screen screen)
	{
		activeControlContainer = null;

		boolean isValidScreenAssignment = (screen instanceof SimulatedDeviceIdHomeScreen) ||
				screens.contains(screen) ||
				(screen == null);

		if (isValidScreenAssignment)
		{
			activeScreen = screen;
			if (screen instanceof ControlContainer)
			{
				activeControlContainer = (ControlContainer)activeScreen;
			}
		}

		notifyScreensChangeListeners();
	}

	@JsonIgnore
	public Screen getActiveScreen()
	{
		return activeScreen;
	}

	public CustomScreen fetchActiveCustomScreen()
	{
		if (getActiveScreen() instanceof CustomScreen)
		{
			return (CustomScreen)getActiveScreen();
		}

		return null;

	}

	// Hit-tests the location on the active screen; null when no screen is active.
	public Object fetchSimulationEvenObject(Point location)
	{
		if (activeScreen != null)
		{
			return activeScreen.fetchSimulationEventObject(this, location);
		}

		return null;
	}

	// Passed on only when a screen is active and the given id differs from the link's current
	// target.
	public void assignPreviousLinkedScreenId(ScreenLink activatedScreenLink, String linkedScreenId)
	{
		if (activeScreen != null && !linkedScreenId.equals(activatedScreenLink.getLinkedScreenId()))
		{
			activeScreen.assignPreviousLinkedScreenId(activatedScreenLink, linkedScreenId);
		}
	}

	// Builds a new list in screen order on each call.
	public List<CustomScreen> fetchCustomScreens()
	{
		List<CustomScreen> customScreens = new ArrayList<CustomScreen>();
		for (Screen screen : screens)
		{
			if (screen instanceof CustomScreen)
			{
				customScreens.add((CustomScreen) screen);
			}
		}

		return customScreens;
	}

	@JsonIgnore
	public ControlContainer getActiveControlContainer()
	{
		return activeControlContainer;
	}

	// Makes no check that the container belongs to the active screen, and notifies listeners.
	public void setActiveControlContainer(ControlContainer container)
	{
		this.activeControlContainer = container;

		notifyScreensChangeListeners();
	}

	// When the active screen is removed, the screen that moves into its old index becomes active,
	// or the new last screen if it was last. Example: A, B, C with C active; after removing C the
	// index 2 is past the end, so B becomes active. An emptied list gives index -1 and a null
	// active screen. Null is ignored.
	public void removeScreen(Screen screen)
	{
		if (screen != null)
		{
			int index = screens.indexOf(screen);
			screens.remove(screen);
			if (screen == activeScreen)
			{
				if (index > screens.size() - 1)
				{
					index = screens.size() - 1;
				}
				setActiveScreen(index != -1 ? screens.get(index) : null);
			}

			notifyScreensChangeListeners();
		}
	}

	public Screen findScreenById(String id)
	{
		for (Screen screen : screens)
		{
			if (screen.getId().equals(id))
			{
				return screen;
			}
		}

		return null;
	}

	// Display names come from the director's active language, so for an all-language check the
	// active language is switched to each supported language in turn, and the saved one is set
	// again before returning. A match in any language counts.
	public boolean isScreenNameInUse(String name, boolean checkAllLanguages) {
		boolean isScreenNameInUse = false;
		SupportedLanguage activeLanguage = getActiveLanguage();
		List<SupportedLanguage> supportedLanguages = getSupportedLanguages();

		for (Screen screen : screens) {
			if (checkAllLanguages) {
				for (SupportedLanguage supportedLanguage : supportedLanguages) {
					setActiveLanguage(supportedLanguage);
					if (screen.fetchDisplayName(this).equals(name)) {
						isScreenNameInUse = true;
						// Leaves only the language loop; the remaining screens are still walked,
						// but the result stays true.
						break;
					}
				}
			} else if (screen.fetchDisplayName(this).equals(name)) {
				isScreenNameInUse = true;
				break;
			}
		}

		setActiveLanguage(activeLanguage);
		return isScreenNameInUse;
	}

	public Boolean isScreenIdInUse(String id)
	{
		for (Screen screen : screens)
		{
			if (screen.getId().equals(id))
			{
				return Boolean.TRUE;
			}
		}

		return Boolean.FALSE;
	}

	// Post-add initialization runs only when a container is active and accepted the control.
	public Boolean addControl(TouchViewControlAdapter controlAdapter, Point location)
	{
		if ((activeControlContainer != null) && activeControlContainer.addControl(controlAdapter, location))
		{
			controlAdapter.doPostAddControlInitialization(updateUIListener, this);
			return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}

	// A copied control goes in at its own location and, unlike addControl, gets no post-add
	// initialization.
	public Boolean addCopiedControl(TouchViewControlAdapter control)
	{
		if (activeControlContainer != null)
		{
			return activeControlContainer.addControl(control, control.getLocation());
		}

		return Boolean.FALSE;
	}

	// Header controls of a custom screen are selectable though not among its adapted controls;
	// other container types contribute only their adapted controls.
	public List<Control> collectSelectableContainerControls()
	{
		List<Control> selectableControls = new ArrayList<Control>();

		if (activeControlContainer != null)
		{
			selectableControls.addAll(activeControlContainer.getAdaptedControls());

			// Add controls from CustomScreen header even though they aren't part of the CustomScreen's adaptedControls
			if (activeControlContainer instanceof CustomScreen)
			{
				selectableControls.addAll(((CustomScreen)activeControlContainer).getHeader().fetchSelectableControls());
			}
		}

		return selectableControls;
	}

	// Returns the container's own list or a fresh empty one, never null.
	@NotNull
	public List<Control> collectActiveContainerControls()
	{
		return activeControlContainer != null ? activeControlContainer.getAdaptedControls() : new ArrayList<>();
	}

	// Only custom screens contribute: each screen's contained controls, then the controls behind
	// its selectable header adapters. This order decides the numbers indexControls hands out.
	protected List<TouchViewControl> collectAllTouchViewControls()
	{
		List<TouchViewControl> touchViewControls = new ArrayList<TouchViewControl>();

		for (CustomScreen screen : fetchCustomScreens())
		{
			touchViewControls.addAll(screen.collectAllContainedControls());

			List<TouchViewControlAdapter> headerControlAdapters = screen.getHeader().fetchSelectableControls();

			for (TouchViewControlAdapter headerControlAdapter : headerControlAdapters)
			{
				touchViewControls.add(headerControlAdapter.getTouchViewControl());
			}
		}

		return touchViewControls;
	}

	// Gathers controls that are language value users, the active sub-users of text-list or
	// multi-state controls (a text list is checked first, so a control of both kinds is only
	// treated as a text list), then each custom screen and its header's users, and finally the
	// alarms. Duplicates are kept.
	private List<LanguageValueUser> collectAllLanguageValueUsers()
	{
		List<TouchViewControl> touchViewControls = collectAllTouchViewControls();
		List<LanguageValueUser> languageValueUsers = new ArrayList<LanguageValueUser>();

		for (TouchViewControl touchViewControl : touchViewControls)
		{
			if (touchViewControl instanceof LanguageValueUser)
			{
				languageValueUsers.add((LanguageValueUser)touchViewControl);
			}

			if (touchViewControl instanceof TextListControlBase)
			{
				TextListControlBase textListControl = (TextListControlBase) touchViewControl;
				languageValueUsers.addAll(textListControl.collectActiveLanguageValueUsers());
			}
			else if (touchViewControl instanceof MultiStateControlBase)
			{
				MultiStateControlBase multiStateControl = (MultiStateControlBase) touchViewControl;
				languageValueUsers.addAll(multiStateControl.collectActiveLanguageValueUsers());
			}
		}

		for (CustomScreen screen : fetchCustomScreens())
		{
			languageValueUsers.add(screen);
			languageValueUsers.addAll(screen.getHeader().fetchLanguageValueUsers());
		}

		languageValueUsers.addAll(alarms);

		return languageValueUsers;
	}

	// Gathers controls that are style users, the users held by style-user parents, and each custom
	// screen's header style users. Duplicates are kept.
	public List<StyleUser> collectAllStyleUsers()
	{
		List<TouchViewControl> touchViewControls = collectAllTouchViewControls();
		List<StyleUser> styleUsers = new ArrayList<StyleUser>();

		for (TouchViewControl touchViewControl : touchViewControls)
		{
			if (touchViewControl instanceof StyleUser)
			{
				styleUsers.add((StyleUser)touchViewControl);
			}

			if (touchViewControl instanceof StyleUsersParent)
			{
				styleUsers.addAll(((StyleUsersParent)touchViewControl).fetchStyleUsers());
			}
		}

		for (CustomScreen screen : fetchCustomScreens())
		{
			styleUsers.addAll(screen.getHeader().fetchStyleUsers());
		}

		return styleUsers;
	}

	// Image users include the conditional images of image-list controls along with the controls
	// themselves.
	public List<ImageResourceUser> collectAllImageResourceUsers()
	{
		List<TouchViewControl> touchViewControls = collectAllTouchViewControls();
		List<ImageResourceUser> imageResourceUsers = new ArrayList<ImageResourceUser>();

		for (TouchViewControl touchViewControl : touchViewControls)
		{
			if (touchViewControl instanceof ImageResourceUser)
			{
				imageResourceUsers.add((ImageResourceUser)touchViewControl);
			}

			if (touchViewControl instanceof ImageListControlBase)
			{
				imageResourceUsers.addAll(((ImageListControlBase)touchViewControl).getConditionalImages());
			}
		}

		return imageResourceUsers;
	}

	// Users are collected whether or not they use a conditional; fetchConditionalKeys keeps only
	// those that do.
	public List<ConditionalUser> collectAllConditionalUsers()
	{
		List<TouchViewControl> touchViewControls = collectAllTouchViewControls();
		List<ConditionalUser> conditionalUsers = new ArrayList<ConditionalUser>();

		for (TouchViewControl touchViewControl : touchViewControls)
		{
			if (touchViewControl instanceof ConditionalUser)
			{
				conditionalUsers.add((ConditionalUser)touchViewControl);
			}

			if (touchViewControl instanceof ImageListControlBase)
			{
				conditionalUsers.addAll(((ImageListControlBase)touchViewControl).getConditionalImages());
			}

			if (touchViewControl instanceof TextListControlBase)
			{
				conditionalUsers.addAll(((TextListControlBase)touchViewControl).getConditionalValues());
			}

			if (touchViewControl instanceof TableControl)
			{
				conditionalUsers.addAll(((TableControl)touchViewControl).getConditionalUsers());
			}
		}

		return conditionalUsers;
	}

	// Only contained controls are checked, not header controls. The cast relies on isScreenLink
	// being true only for ScreenLink implementations.
	public List<ScreenLink> collectAllScreenLinkControls()
	{
		List<ScreenLink> screenLinks = new ArrayList<>();

		for (CustomScreen screen : fetchCustomScreens())
		{
			for (TouchViewControl control : screen.collectAllContainedControls())
			{
				if (control.isScreenLink())
				{
					screenLinks.add((ScreenLink) control);
				}
			}
		}

		return screenLinks;
	}

	// Looks only at each custom screen's top-level adapted controls and casts each one, so a
	// control that is not a TouchViewControlAdapter throws ClassCastException.
	public List<TouchViewControlAdapter> collectAllTableControls()
	{
		List<TouchViewControlAdapter> tables = new ArrayList<>();

		for (CustomScreen screen : fetchCustomScreens())
		{
			for (Control control : screen.getAdaptedControls())
			{
				TouchViewControlAdapter adapter = (TouchViewControlAdapter) control;
				if (adapter.getTouchViewControl() instanceof TableControl)
				{
					tables.add(adapter);
				}
			}
		}

		return tables;
	}

	// For each custom screen, its adapted controls are followed by its container controls.
	public List<Control> collectAllAdaptedControls()
	{
		List<Control> adaptedControls = new ArrayList<Control>();

		List<CustomScreen> customScreenList = fetchCustomScreens();
		for (CustomScreen screen : customScreenList)
		{
			adaptedControls.addAll(screen.getAdaptedControls());
			adaptedControls.addAll(screen.getControlContainerControls());
		}

		return adaptedControls;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public TouchViewType getType()
	{
		return touchViewType;
	}

	// The type's full screen size, while getSize, which Jackson writes as "size", returns the
	// smaller authoring-area size.
	@Override
	public Size getViewSize()
	{
		return touchViewType.getScreenSize();
	}

	public Size getSize()
	{
		return touchViewType.getAuthoringAreaSize();
	}

	// Keys are deduplicated with equals, keeping first-seen order; language, style and conditional
	// key lists are not deduplicated.
	@JsonIgnore
	public List<ImageResourceKey> getImageResourceKeys()
	{
		List<ImageResourceUser> imageResourceUsers = collectAllImageResourceUsers();

		List<ImageResourceKey> keys = new ArrayList<ImageResourceKey>();
		for (ImageResourceUser imageResourceUser : imageResourceUsers)
		{
			ImageResourceKey irk = imageResourceUser.getImageResourceKey();

			if (!keys.contains(irk))
			{
				keys.add(irk);
			}
		}

		return keys;
	}

	@JsonIgnore
	public List<LanguageValueKey> getLanguageResourceKeys()
	{
		List<LanguageValueUser> languageValueUsers = collectAllLanguageValueUsers();

		List<LanguageValueKey> keys = new ArrayList<LanguageValueKey>();
		for (LanguageValueUser languageValueUser : languageValueUsers)
		{
			LanguageValueKey lvk = languageValueUser.getLanguageValueKey();
			keys.add(lvk);
		}

		return keys;
	}

	private List<StyleKey> fetchStyleKeys()
	{
		List<StyleUser> styleUsers = collectAllStyleUsers();

		List<StyleKey> keys = new ArrayList<StyleKey>();

		for (StyleUser styleUser : styleUsers)
		{
			keys.add(styleUser.getStyleKey());
		}

		return keys;
	}

	// Only users whose fetchUsingConditional is true give their key.
	public List<ConditionalKey> fetchConditionalKeys()
	{
		List<ConditionalUser> conditionalUsers = collectAllConditionalUsers();
		List<ConditionalKey> keys = new ArrayList<ConditionalKey>();

		for (ConditionalUser conditionalUser : conditionalUsers)
		{
			if (conditionalUser.fetchUsingConditional())
			{
				ConditionalKey key = conditionalUser.getConditionalKey();
				keys.add(key);
			}
		}

		return keys;
	}

	// A PathUser takes precedence over the setpoint and time-override checks, while an
	// OptionalLink always adds its device-id path as well. The librarian's conditional paths are
	// appended, then the whole list is numbered, so each call rewrites path indices; @JsonIgnore
	// keeps serialization from calling it.
	@JsonIgnore
	public List<Path> getPaths()
	{
		List<TouchViewControl> touchViewControls = collectAllTouchViewControls();
		List<Path> gqlPaths = new ArrayList<Path>();

		for (TouchViewControl touchViewControl : touchViewControls)
		{
			if (touchViewControl instanceof PathUser)
			{
				gqlPaths.addAll(((PathUser) touchViewControl).collectPaths());
			}
			else if (touchViewControl instanceof SetpointControl)
			{
				gqlPaths.addAll(((SetpointControl) touchViewControl).collectGQLPaths());
			}
			else if (touchViewControl instanceof GQLTimeLocalOverrideControl)
			{
				gqlPaths.addAll(((GQLTimeLocalOverrideControl) touchViewControl).collectGQLPaths());
			}

			if (touchViewControl instanceof OptionalLink)
			{
				gqlPaths.add(((OptionalLink) touchViewControl).getDeviceIdPath());
			}
		}

		gqlPaths.addAll(conditionalLibrarian.collectAllGqlPathsInUse());
		indexPathKeys(gqlPaths);

		return gqlPaths;
	}

	@JsonIgnore
	public Collection<ImageResource> getImageResources()
	{
		return imageLibrarian.getImageResources();
	}

	// Hands back the default image; a subclass can override it to supply themed images.
	@JsonIgnore
	public BufferedImage findThemeImage(String iconResourcePath, BufferedImage defaultImage)
	{
		return defaultImage;
	}

	public BufferedImage findHeaderThemeImage(String path, BufferedImage defaultImage)
	{
		return defaultImage;
	}

	@JsonIgnore
	public void setImageResources(Collection<ImageResource> imageResources) { imageLibrarian.setImageResources(imageResources); }

	public ImageResource findImage(ImageResourceKey imageKey)
	{
		return imageLibrarian.findImage(imageKey);
	}

	@JsonIgnore
	public ImageResource findThemeImageResource(ImageResourceKey imageResourceKey)
	{
		return findImage(imageResourceKey);
	}

	// The librarian also receives this view and the active control container, which may be null.
	public ImageResourceKey addImage(String imageFileName, byte[] imageBytes)
	{
		return imageLibrarian.addImage(imageFileName, imageBytes, this, activeControlContainer);
	}

	public ImageResourceKey addCopiedImage(ImageResource image)
	{
		return imageLibrarian.addImage(image);
	}

	// Hands the librarian the deduplicated keys of every image user so it can flag each image as
	// used or unused.
	public void markedUsedStateOfImageResources()
	{
		imageLibrarian.markedUsedStateOfImageResources(getImageResourceKeys());
	}

	public void markUsedStateOfConditionals()
    {
        conditionalLibrarian.markUsedStateOfConditionals(fetchConditionalKeys());
    }

	public LanguageValueKey addNewValueToAllLanguages(String languageValue)
	{
		return languageValueDirector.addNewValueToAllLanguages(languageValue);
	}

	public void updateLanguageValue(LanguageValueKey languageValueKey, String languageValue)
	{
		languageValueDirector.updateLanguageValue(languageValueKey, languageValue);
	}

	public void updateLanguageValue(SupportedLanguage language, LanguageValueKey languageValueKey, String languageValue)
	{
		languageValueDirector.updateLanguageValue(language, languageValueKey, languageValue);
	}

	public LanguageValue retrieveLanguageValue(LanguageValueKey languageValueKey)
	{
		return languageValueDirector.retrieveLanguageValue(languageValueKey);
	}

	public LanguageValue retrieveLanguageValue(SupportedLanguage language, LanguageValueKey languageValueKey)
	{
		return languageValueDirector.retrieveLanguageValue(language, languageValueKey);
	}

	public LanguageValueKey copyLanguageValue(LanguageValueKey key)
	{
		return languageValueDirector.copyLanguageValue(key);
	}

	public void setActiveLanguage(SupportedLanguage language)
	{
		languageValueDirector.setActiveLanguage(language);
	}

	@JsonIgnore
	public LanguageValueDirector getLanguageValueDirector()
	{
		return languageValueDirector;
	}

	@JsonIgnore
	public void setLanguageValueDirector(LanguageValueDirector languageValueDirector)
	{
		this.languageValueDirector = languageValueDirector;
	}

	// Passes the keys every language value user currently holds; the director cleans up resources
	// against that list.
	public void cleanUpUnusedLanguageResources()
	{
		languageValueDirector.cleanupUnusedLanguageResources(getLanguageResourceKeys());
	}

	public void markUsedStateOfStyles()
	{
		styleLibrarian.markUsedStateOfStyles(fetchStyleKeys());
	}

	public void indexLanguageResourceKeys()
	{
		languageValueDirector.indexLanguageResourceKeys(getLanguageResourceKeys());
	}

	public void indexStyleKeys()
	{
		styleLibrarian.indexStyleKeys(fetchStyleKeys());
	}

	public void indexConditionalKeys()
	{
		conditionalLibrarian.indexConditionalKeys(fetchConditionalKeys());
	}

	// One counter starting at 1 covers screens and then controls. Example: custom screens S1 and
	// S2 get 1 and 2 (home and standby screens keep their old index), the controls then get 3, 4,
	// 5 and so on, and a link to S2 is given 2.
	public void indexScreensAndControls()
	{
		Map<String, Integer> screenIndicesByIds = new HashMap<>();
		Integer index = 1;

		// The returned value carries on the count, since increments inside indexScreens cannot
		// reach this Integer variable.
		index = indexScreens(index, screenIndicesByIds);
		indexControls(index, screenIndicesByIds);
	}

	private Integer indexScreens(Integer index, Map<String, Integer> screenIndicesByIds)
	{
		for (Screen screen : getScreens())
		{
			// Only custom screens other than home and standby screens get a new index
			if (shouldIndexScreen(screen))
			{
				screen.setControlIndex(index++);
			}

			// Every screen is put in the map, including those not renumbered, with whatever index
			// it holds now.
			screenIndicesByIds.put(screen.getId(), screen.getControlIndex());
		}

		return index;
	}

	private boolean shouldIndexScreen(Screen screen)
	{
		return screen instanceof CustomScreen &&
				!(screen instanceof HomeScreen) &&
				!(screen instanceof StandbyScreen);
	}

	private void indexControls(Integer index, Map<String, Integer> screenIndicesByIds)
	{
		for (TouchViewControl control : collectAllTouchViewControls())
		{
			control.setControlIndex(index++);

			if (control.isScreenLink())
			{
				updateLinkControlScreenIndex((ScreenLink) control, screenIndicesByIds);
			}
		}
	}

	// Disabled links are left alone; a link whose target id is missing from the map gets -1.
	private void updateLinkControlScreenIndex(ScreenLink screenLink, Map<String, Integer> screenIndicesByIds)
	{
		if (screenLink.isLinkEnabled())
		{
			Integer linkedScreenIndex = screenIndicesByIds.get(screenLink.getLinkedScreenId());
			screenLink.updateLinkedScreenIndex(linkedScreenIndex == null ? -1 : linkedScreenIndex);
		}
	}

	@JsonIgnore
	public List<SupportedLanguage> getSupportedLanguages()
	{
		return languageValueDirector.getSupportedLanguages();
	}

	public List<LanguageValue> getLanguageResources(SupportedLanguage language)
	{
		return languageValueDirector.getLanguageResources(language);
	}

	@JsonIgnore
	public SupportedLanguage getActiveLanguage()
	{
		return languageValueDirector.getActiveLanguage();
	}

	public void addSupportedLanguage(SupportedLanguage language, List<LanguageValue> languageResources)
	{
		languageValueDirector.addSupportedLanguage(language, languageResources);
	}

	public void updateLanguageValueMaps(List<LanguageValueMap> languageValueMaps)
	{
		languageValueDirector.updateLanguageValueMaps(languageValueMaps);
	}

	// Languages are added before removal runs; languages in both the old and new sets keep their
	// values.
	public void updateSupportedLanguages(List<SupportedLanguage> newSupportedLanguages)
	{
		addNewLanguages(newSupportedLanguages);
		removeUnsupportedLanguages(newSupportedLanguages);
	}

	private void addNewLanguages(List<SupportedLanguage> newSupportedLanguages)
	{
		for (SupportedLanguage newSupportedLanguage : newSupportedLanguages)
		{
			if (!languageValueDirector.supportsLanguage(newSupportedLanguage))
			{
				languageValueDirector.addSupportedLanguage(newSupportedLanguage);
			}
		}
	}

	private void removeUnsupportedLanguages(List<SupportedLanguage> newSupportedLanguages)
	{
		// Any language the director supports that is not in the new list is removed.
		for (SupportedLanguage supportedLanguage : languageValueDirector.getSupportedLanguages())
		{
			if (!newSupportedLanguages.contains(supportedLanguage))
			{
				languageValueDirector.removeSupportedLanguage(supportedLanguage);
			}
		}
	}

	public StyleKey addStyle(FontSizeType fontSizeType, Color color,
							 HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment)
	{
		return styleLibrarian.addStyle(fontSizeType, color, horizontalAlignment, verticalAlignment);
	}

	public ConditionalKey addConditional(Conditional conditional)
	{
		return conditionalLibrarian.addConditional(conditional);
	}

	public void updateConditional(CustomConditionalBase conditional, CustomConditionalBase tempConditional)
	{
		getConditionalLibrarian().updateConditional(conditional, tempConditional);
	}

	// Copies author, passwords, notes and both password flags; name, creator, alarms, screens and
	// the download flag stay as they are.
	public void copyViewProperties(TouchView view)
	{
		author = view.getAuthor();
		factoryPassword = view.getFactoryPassword();
		adminPassword = view.getAdminPassword();
		userPassword = view.getUserPassword();
		notes = view.getNotes();
		adminPasswordReset = view.getAdminPasswordReset();
		allowPasswordManagementOnDevice = view.isAllowPasswordManagementOnDevice();
	}

	// Uses the active container's origin and size when one is set, otherwise the view type's
	// authoring area.
	public Rectangle authoringAreaBounds()
	{
		Size screenSize = touchViewType.getAuthoringAreaSize();
		Point screenTopLeft = touchViewType.getAuthoringAreaOrigin();

		if (activeControlContainer != null)
		{
			screenSize = activeControlContainer.getSize();
			screenTopLeft = activeControlContainer.getOrigin();
		}

		return new Rectangle(screenTopLeft, screenSize.dimension());
	}

	// Requires an active control container.
	@Override
	public boolean withinRelativeAuthoringAreaBounds(Rectangle bounds)
	{
		return activeControlContainer.withinRelativeAuthoringAreaBounds(bounds);
	}

	// Null in gives null out. When no container is active, the active screen must be set.
	public Point makeLocationRelativeToActiveContainer(Point location)
	{
		if (location != null)
		{
			if (activeControlContainer != null)
			{
				return activeControlContainer.makePointRelative(location);
			}
			else
			{
				return activeScreen.makePointRelative(location);
			}
		}

		return null;
	}

	public String getFactoryPassword() { return factoryPassword; }
	public void setFactoryPassword(String factoryPassword) { this.factoryPassword = factoryPassword; }
	public String getAdminPassword() { return adminPassword; }
	public void setAdminPassword(String adminPassword) { this.adminPassword = adminPassword; }
	public String getUserPassword() { return userPassword; }
	public void setUserPassword(String userPassword) { this.userPassword = userPassword; }
	public void setAuthor(String author) { this.author = author; }
	public String getAuthor() { return this.author; }
	public String getNotes() { return this.notes; }
	public void setNotes(String notes) { this.notes = notes; }
	public String createdBy() { return createdBy; }
	public void createdBy(String createdBy) { this.createdBy = createdBy; }
	public ViewInfo viewInfo() { return touchViewInfo; }
	public void setViewInfo(ViewInfo viewInfo) { touchViewInfo = viewInfo; }
	// Both format-version accessors require view info to be set.
	public FormatVersion formatVersion() { return touchViewInfo.getFormatVersion(); }
	public void formatVersion(FormatVersion formatVersion) { touchViewInfo.setFormatVersion(formatVersion); }
	// Requires an active control container.
	public Control findControl(String id) { return activeControlContainer.findControl(id); }
	public void setAdminPasswordReset(Boolean adminPasswordReset) { this.adminPasswordReset = adminPasswordReset; }
	public Boolean getAdminPasswordReset() { return adminPasswordReset; }
	public Boolean isAllowPasswordManagementOnDevice() { return allowPasswordManagementOnDevice; }
	public void setAllowPasswordManagementOnDevice(Boolean allowPasswordManagementOnDevice) { this.allowPasswordManagementOnDevice = allowPasswordManagementOnDevice; }
	public Style retrieveStyle(StyleKey key) { return styleLibrarian.retrieveStyle(key);}
	public Conditional retrieveConditional(ConditionalKey key) { return conditionalLibrarian.findConditional(key); }
	public Collection<Conditional> fetchAllConditionals() { return conditionalLibrarian.getAllConditionals(); }
	public void setAlarms(List<TouchViewAlarm> alarms) { this.alarms = alarms; }
	public List<TouchViewAlarm> getAlarms() { return this.alarms; }
	public void removeAlarm(TouchViewAlarm alarm) { this.alarms.remove(alarm); }
	public void addAlarm(TouchViewAlarm alarm) { this.alarms.add(alarm); }
	public StyleLibrarian getStyleLibrarian() { return styleLibrarian; }
	// Requires the view type to be set already, since the font size category comes from its
	// resource size.
	public void setStyleLibrarian(StyleLibrarian styleLibrarian)
	{
		this.styleLibrarian = styleLibrarian;
		this.styleLibrarian.setFontSizesCategory(touchViewType.getTouchViewResourceSize());
	}
	public ConditionalLibrarian getConditionalLibrarian() { return conditionalLibrarian; }
	// Registers this view as the librarian's change listener, which is what lets
	// conditionalsChanged reach this view's listeners.
	public void setConditionalLibrarian(ConditionalLibrarian conditionalLibrarian) {
		this.conditionalLibrarian = conditionalLibrarian;
		this.conditionalLibrarian.setConditionalsChangeListener(this);
	}


	public Font activeFont()
	{
		return getActiveLanguage().getFont();
	}

	// Falls back to the view type's view size, copied into a new Dimension.
	@JsonIgnore
	public Dimension getWorkspaceSize()
	{
		if (activeControlContainer != null)
		{
			return activeControlContainer.getWorkspaceSize();
		}

		return new Dimension(touchViewType.getViewSize().dimension());
	}

	// A container of screen type takes its origin from the view type; any other container type
	// supplies its own.
	@Override
	@JsonIgnore
	public Point getAuthoringAreaOrigin()
	{
		if (activeControlContainer != null)
		{
			boolean touchViewAttributesComeFromParentView = activeControlContainer.isType(ControlContainerType.screen);
			if (!touchViewAttributesComeFromParentView)
			{
				return activeControlContainer.getOrigin();
			}
		}

		return touchViewType.getAuthoringAreaOrigin();
	}

	@Override
	public Size getScreenSize()
	{
		return touchViewType.getScreenSize();
	}

	@Override
	@JsonIgnore
	public Point getScreenOrigin()
	{
		return touchViewType.getScreenOrigin();
	}

	// Same rule as the origin: screen-type containers use the view type's authoring area, others
	// their own size.
	@Override
	@JsonIgnore
	public Size getAuthoringAreaSize()
	{
		if (activeControlContainer != null)
		{
			boolean touchViewAttributesComeFromParentView = activeControlContainer.isType(ControlContainerType.screen);
			if (!touchViewAttributesComeFromParentView)
			{
				return activeControlContainer.getSize();
			}
		}

		return touchViewType.getAuthoringAreaSize();
	}

	@Override
	@JsonIgnore
	public BufferedImage getBackgroundImage()
	{
		return touchViewType.getBackgroundImage();
	}

	@Override
	@JsonIgnore
	public BufferedImage getHeaderImage()
	{
		return touchViewType.getHeaderImage();
	}

	@Override
	@JsonIgnore
	public Size getHeaderSize()
	{
		return touchViewType.getHeaderSize();
	}

	@Override
	@JsonIgnore
	public Color fetchDefaultBackgroundColor()
	{
		return touchViewType.fetchDefaultBackgroundColor();
	}

	public void assignInSimulation(boolean inSimulation)
	{
		this.inSimulation = inSimulation;
	}
	public boolean inSimulation()
	{
		return this.inSimulation;
	}

	// Each concrete view states which kind of path it uses.
	public abstract Path.Type getPathType();

	// Null entries are skipped; paths with a path value get consecutive indices from 0 and the
	// rest have their index reset. Example: [a, null, empty, b] gives a 0, the empty path a reset,
	// b 1. A path object listed twice keeps the later index.
	private void indexPathKeys(List<Path> paths)
    {
        if (!paths.isEmpty())
        {
            int index = 0;
            for (Path path : paths)
            {
                if (path == null)
                {
                    continue;
                }

                if (path.hasPath())
                {
                    path.setIndex(index++);
                }
                else
                {
                    path.resetIndex();
                }
            }
        }
    }

	@JsonIgnore
	public void setScreenFactory(ScreenFactory screenFactory)
	{
		this.screenFactory = screenFactory;
	}

	// Left out of JSON by @JsonIgnore on both the getter and the setter.
	@JsonIgnore
	public boolean getExcludedFromDownload()
	{
		return excludedFromDownload;
	}

	@JsonIgnore
	public void setExcludedFromDownload(boolean excludedFromDownload)
	{
		this.excludedFromDownload = excludedFromDownload;
	}
}
