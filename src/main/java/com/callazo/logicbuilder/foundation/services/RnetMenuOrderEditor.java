/*
 * Presentation model for the R-Net menu editor: it holds an in-memory working copy of the R-Net
 * menu order and each item's per-screen options, and writes them back only when editing ends with
 * ok. The constructor takes the container's menu order and keeps only microblocks that pass
 * isOrdered. Each one is wrapped in a MicroblockOrderedObject, which reads its display name, tag
 * text and one ScreenOption per screen property path. The UI reorders the items through
 * moveBefore/moveAfter and toggles options. endEditing(true) then saves changed options through a
 * displayed field editor and rebuilds the container's order.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.BasicDesignTimeEnabled;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.ComparableProperties;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.properties.PathWithDisplayName;
import com.callazo.logicbuilder.foundation.properties.wellknownproperties.WellKnownPropertyConstants;
import com.callazo.logicbuilder.foundation.validation.rules.RnetValidator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 *
 * This is the presentation model for the "RNet Menu and Options" editor
 */
public class RnetMenuOrderEditor<UserData>
{
    private ServiceDirector  serviceDirector;
    /**
     * Edited order of the wrapped microblocks; reordering touches only this list until save()
     * copies it back.
     */
    private ReorderableList<MicroblockOrderedObject<UserData>> workingOrder = new ReorderableList<MicroblockOrderedObject<UserData>>();
    /**
     * The same object also serves as menuOrderContainer, so reads and writes of the order go
     * through the control program.
     */
    private ControlProgram controlProgram;
    private RnetMenuOrderContainer menuOrderContainer;
    /**
     * Value set used for reading display names, tag text and the initial option states; set to the
     * control program's default value set.
     */
    private ValueSetIdentifier valueSetIdentifier;
    private ChoiceLord choiceLord;
    /**
     * Buffered copy of the container flag, written back only by save().
     */
    private boolean showFirstValueFor10Seconds;

    /**
     * Screens that options can target; each key names the comparable-property group read for that
     * screen, and All has no key, so initializeScreens skips it.
     */
    public static enum Screen
    {
        All("None", null),
        Home("Home", "Home_Screen"),
        Info("Info", "Information_Screen"),
        Diagnostics("Diagnostics", "Diagnostics_Screen"),
        Maintenance("Maintenance", "Maintenance_Screen"),
        Alarm("Alarm", "Alarm_Screen");

        private String text;
        private String comparablePropertyKey;

        private Screen(String text, String comparablePropertyKey)
        {
            this.text = text;
            this.comparablePropertyKey = comparablePropertyKey;
        }

        public String getText()
        {
            return this.text;
        }

        public String getComparablePropertyKey()
        {
            return this.comparablePropertyKey;
        }
    }

    public RnetMenuOrderEditor(ControlProgram controlProgram, ChoiceLord choiceLord, ServiceDirector serviceDirector)
    {
        this.controlProgram = controlProgram;
        this.serviceDirector = serviceDirector;

        menuOrderContainer = controlProgram;
        valueSetIdentifier = controlProgram.getValueSetLord().getDefaultValueSetIdentifier(); // default edit values to the default value set
        this.choiceLord = choiceLord;
        showFirstValueFor10Seconds = menuOrderContainer.showFirstValueOnSensorFor10Seconds();

        addToWorkingOrder(menuOrderContainer.getRnetMenuOrder(), valueSetIdentifier);
    }

    /**
     * Keeps the source order but drops microblocks that fail isOrdered, so workingOrder can be
     * shorter than the container's list.
     */
    private void addToWorkingOrder(List<Microblock> microblocks, ValueSetIdentifier valueSetIdentifier)
    {
        for (Iterator<Microblock> iterator = microblocks.iterator(); iterator.hasNext();)
        {
            Microblock microblock = iterator.next();
            if (isOrdered(microblock, valueSetIdentifier))
                workingOrder.add(new MicroblockOrderedObject<UserData>(microblock, valueSetIdentifier)); // already ordered
        }
    }

    /**
     * A microblock is ordered only when its definition declares the well-known RNET_DISPLAY_ORDER
     * property and RnetValidator reports R-Net enabled for it in the given value set.
     */
    public static boolean isOrdered(Microblock microblock, ValueSetIdentifier valueSetIdentifier)
    {
        PathWithDisplayName rnetDisplayOrderPath = microblock.getMicroblockDefinition().getWellKnownProperties().get(WellKnownPropertyConstants.RNET_DISPLAY_ORDER);
        if (rnetDisplayOrderPath != null)
        {
            if (RnetValidator.isRnetEnabled(microblock, valueSetIdentifier, true)) // ensure that R-Net IS enabled for this microblock
                return true;
        }

        return false;
    }

    /**
     * Read-only view; callers must reorder through moveBefore/moveAfter.
     */
    public List<MicroblockOrderedObject<UserData>> getWorkingOrder()
    {
        return Collections.unmodifiableList(workingOrder);
    }

    public int getSize()
    {
        return workingOrder.size();
    }

    public MicroblockOrderedObject<UserData> getOrderedObjectAt(int index)
    {
        return workingOrder.get(index);
    }

    public ValueSetIdentifier getValueSetIdentifier()
    {
        return valueSetIdentifier;
    }

    public class FunctionAvailabilityHolder
    {
        public boolean canMoveUp;
        public boolean canMoveDown;
    }

    /**
     * Both flags stay false for a null or empty selection. The caller's array is sorted in place.
     * Example: in a list of 5, {0,1} is contiguous from the top, so canMoveUp is false; {0,2} has
     * a gap that item 1 can fill, so canMoveUp is true.
     */
    public FunctionAvailabilityHolder getFunctionAvailability(int[] selectedIndices)
    {
        FunctionAvailabilityHolder foc = new FunctionAvailabilityHolder();

        if ( selectedIndices == null || selectedIndices.length == 0)
            return foc; // empty, default to false

        Arrays.sort(selectedIndices); // start with sorted, unsorted getting over-complicated

        int firstIndex = selectedIndices[0];
        int lastIndex = selectedIndices[selectedIndices.length - 1];

        foc.canMoveUp = ! (firstIndex == 0 && isContiguous(selectedIndices)); // can't compare to length of total list b/c that's too much; need selection
        foc.canMoveDown = ! (lastIndex == workingOrder.size() - 1 && isContiguous(selectedIndices)); // ditto. b/c could have a non-contiguous list that STARTS at 0, and ENDS at the last value, and is not fully selected

        return foc;
    }

    /**
     * Requires a sorted array, and each entry must equal the first plus its position; {3,4,5}
     * passes, {3,5} fails, and a duplicate such as {2,2} fails because 2 is not 3.
     */
    private boolean isContiguous(int[] indices) // sorted array
    {
        int value = indices[0];
        for (int j = 0; j < indices.length; j++)
        {
            if (indices[j] != value + j)
                return false;
        }

        return true;
    }

    /**
     * Wraps one microblock with the values the editor shows and edits; as an inner class it relies
     * on the enclosing editor's value set, choice lookup, container and service director.
     */
    public class MicroblockOrderedObject<UserData>
    {
        private Microblock microblock;
        private String displayName;
        private String tagText;

        /**
         * Groups options by display-name key, in insertion order: screens in enum order, then
         * paths in definition order. Per getScreenOptions, the null key holds the plain
         * show-on-screen properties. Each ScreenOption also appears in screenToOptionsMap.
         */
        private HashMap<String, List<ScreenOption>> displayNameToOptionsMap = new LinkedHashMap<String, List<ScreenOption>>(); // must preserve ordering
        private HashMap<Screen, List<ScreenOption>> screenToOptionsMap = new HashMap<Screen, List<ScreenOption>>();

        // list of the "special" display names - this list will only have 1 unselected at a time, like radio buttons, but changing it and adding to multiple screens requires more steps
        private List<String> embeddedOptionsDisplayNamesSorted = new ArrayList<>(); // must preserve ordering

        private UserData userData;

        /**
         * The valueSetIdentifier argument is used for the display name and tag text, while the
         * ScreenOptions are read with the enclosing editor's valueSetIdentifier field.
         */
        public MicroblockOrderedObject(Microblock microblock, ValueSetIdentifier valueSetIdentifier)
        {
            this.microblock = microblock;

            Path displayNamePath =  microblock.getWellKnownPropertyXPath(WellKnownPropertyConstants.DISPLAY_NAME);
            if (displayNamePath != null)
                this.displayName = microblock.getPropertyValue(displayNamePath, valueSetIdentifier);
            else
                this.displayName = null;

            // Tag text is built only when the definition lists exactly one Tagged_Type path; zero
            // or several leave it null.
            List<PathWithDisplayName> pathWithDisplayNames = microblock.getMicroblockDefinition().getComparableProperties().get("Tagged_Type");
            if (pathWithDisplayNames != null && pathWithDisplayNames.size() == 1)
            {
                this.tagText = getTagText(pathWithDisplayNames.get(0), valueSetIdentifier);
            }
            else
                this.tagText = null;

            // Must run after microblock is assigned, since the screen lookups read its definition.
            initializeScreens();
        }

        /**
         * Fills both option maps first, then builds the sorted special list, which depends on the
         * keys already present in displayNameToOptionsMap.
         */
        private void initializeScreens()
        {
            Screen[] values = Screen.values();
            for (int i = 0; i < values.length; i++)
            {
                Screen screen = values[i];
                String comparablePropertyKey = screen.getComparablePropertyKey();
                if (comparablePropertyKey != null) // we have to skip over "None'
                    addScreenProperty(comparablePropertyKey, screen);
            }

            addCustomDisplayNamesSorted();
        }

        private void addScreenProperty(String comparablePropertyKey, Screen screen)
        {
            ComparableProperties comparableProperties = microblock.getMicroblockDefinition().getComparableProperties();
            List<PathWithDisplayName> paths = comparableProperties.get(comparablePropertyKey);
            // A definition may declare only some screens, so missing groups simply add no options.
            if (paths == null || paths.isEmpty())
                return; // silently ignore; this just means the definition doesn't specify it as a comparable property

            for (Iterator<PathWithDisplayName> iterator = paths.iterator(); iterator.hasNext();)
            {
                PathWithDisplayName pathWithDisplayName = iterator.next();
                ScreenOption screenOption = new ScreenOption(microblock, screen, pathWithDisplayName, valueSetIdentifier);
                // Each option goes into both maps, so a selection change made through one lookup
                // is seen by the other.
                ListUtil.putMapValueInList(displayNameToOptionsMap, pathWithDisplayName.getDisplayNameKey(), screenOption);
                ListUtil.putMapValueInList(screenToOptionsMap, screen, screenOption);
            }
        }

        /**
         * The fixed call order gives a stable order for embeddedOptionsDisplayNamesSorted; keys
         * the microblock lacks are skipped.
         */
        private void addCustomDisplayNamesSorted()
        {
            // try to add each and every special displayed field "bonus" item out there
            // these are added in a fixed order to ensure predictable placement

            addSortedDisplayNameIfSupported("occupied");
            addSortedDisplayNameIfSupported("unoccupied");
            addSortedDisplayNameIfSupported("Effective_Set_Points");
        }

        private void addSortedDisplayNameIfSupported(String displayNameKey)
        {
            if (displayNameToOptionsMap.get(displayNameKey) != null)
            {
                embeddedOptionsDisplayNamesSorted.add(displayNameKey);
            }
        }

        /**
         * The choice set is named by the sibling "definition" property under the tag path. When
         * both the choice set and the choice are found, the result is the translated text followed
         * by the raw code in parentheses, e.g. code "7" with text "Fan" gives "Fan (7)". Otherwise
         * the raw tag value is returned, which may be null.
         */
        private String getTagText(Path rnetTagPath, ValueSetIdentifier valueSetIdentifier)
        {
            // 1. get the tag code
            // 2. get the choice definition for that tag
            // 3. look up the choice for the code
            // 4. then build the (code) text for that choice.

            Path definitionPath = new PathInstance(rnetTagPath.getPath(), "definition");
            String rnetTagValue = microblock.getPropertyValue(rnetTagPath, valueSetIdentifier);
            String definition = microblock.getPropertyValue(definitionPath, valueSetIdentifier);

            Choices choices = choiceLord.getChoices(definition);
            if (choices != null)
            {
                Choice choice = choices.getChoice(rnetTagValue);

                if (choice != null)
                {
                    String text = choice.toString(valueSetIdentifier.getLanguageInfo());
                    String keyCodeText = rnetTagValue;

                    return text + " (" + keyCodeText + ")";
                }
            }

            return rnetTagValue; // can't find it - just display it untranslated so that something is shown
        }

        public String getReferenceName()
        {
            return microblock.getReferenceName();
        }

        public String getDisplayName()
        {
            return displayName;
        }

        public boolean hasDisplayName()
        {
            return displayName != null;
        }

        public String getTagText()
        {
            return tagText;
        }

        public boolean hasTagText()
        {
            return tagText != null;
        }

        public Microblock getMicroblock()
        {
            return microblock;
        }

        public ImageIcon getIcon(LanguageInfo languageInfo)
        {
            return languageInfo.getImageIcon(microblock.getDefinition().getMenuImageResourceKey());
        }

        public UserData getUserData()
        {
            return userData;
        }

        public void setUserData(UserData userData)
        {
            this.userData = userData;
        }

        /**
         * Unknown screen/key pairs are ignored when no option is found; the change stays in memory
         * until saveScreenOptions.
         */
        public void setScreenOptionSelected(final Screen screen, String displayNameKey, boolean selected)
        {
            ScreenOption screenOption = findScreenOption(screen, displayNameKey);

            if (screenOption != null)
                screenOption.setSelected(selected);
        }

        /**
         * Looks only within the display-name group, so the same screen under another key is not
         * matched; an unknown key makes getScreenOptionsByDisplayName throw.
         */
        public ScreenOption findScreenOption(final Screen screen, String displayNameKey)
        {
            List<ScreenOption> screenOptions = getScreenOptionsByDisplayName(displayNameKey);

            return ListUtil.find(screenOptions, new ListUtil.Criteria<ScreenOption>()
            {
                public boolean matches(ScreenOption screenOption)
                {
                    return screenOption.getScreen() == screen;
                }
            });
        }

        /**
         * True when more than one display-name group exists, and the null-key group counts as one
         * of them.
         */
        public boolean hasMultipleEmbeddedOptions()
        {
            return displayNameToOptionsMap.size() > 1; // null display name isn't considered special, so it doesn't count
        }

        /**
         * Collections.unmodifiableList throws NullPointerException when no null-key group exists,
         * so callers need that group to be present.
         */
        public List<ScreenOption> getScreenOptions()
        {
            // these all have a null displayNameKey (a.k.a. showOnScreen properties)
            return Collections.unmodifiableList(displayNameToOptionsMap.get(null));
        }

        /**
         * Same NullPointerException applies when the key has no group; the null key itself is a
         * valid lookup in the LinkedHashMap.
         */
        public List<ScreenOption> getScreenOptionsByDisplayName(String displayNameKey)
        {
            // assume valid; let it throw NPE if wrong
            return Collections.unmodifiableList(displayNameToOptionsMap.get(displayNameKey)); // null is OK
        }

        /**
         * Returns the live list, not a read-only view.
         */
        public List<String> getEmbeddedOptionsDisplayNamesSorted()
        {
            return embeddedOptionsDisplayNamesSorted;
        }

        /**
         * True if any option for the screen is selected, across every display-name group; false
         * when the microblock defines no option for it.
         */
        public boolean hasScreenEnabled(Screen screen)
        {
            List<ScreenOption> list = screenToOptionsMap.get(screen);

            if (list == null)
                return false;

            for (ScreenOption screenOption : list)
            {
                if (screenOption.isSelected())
                    return true;
            }

            return false;
        }

        public String toString()
        {
            return microblock.getReferenceName() + " " + microblock.getDefinitionName() + " " + displayName + " " + tagText;
        }

        /**
         * Builds a property editor for this microblock inside its logic block's list, then asks
         * every option in every group to save; options whose state is unchanged write nothing.
         */
        public void saveScreenOptions()
        {
            DisplayedFieldEditorInfo displayedFieldEditorInfo = new DisplayedFieldEditorInfo(new EditorInteractionAdapter(), controlProgram,
                    controlProgram, new BasicDesignTimeEnabled(true), null);
            LogicBlock logicBlock = menuOrderContainer.findLogicBlock(microblock);
            PropertyDisplayedFieldEditor displayedFieldEditor = (PropertyDisplayedFieldEditor) microblock.getMicroblockDefinition().createDisplayedFieldEditor(displayedFieldEditorInfo, logicBlock.getLogicList(), microblock, null, serviceDirector,  valueSetIdentifier);

            for (Iterator<String> keyIterator = displayNameToOptionsMap.keySet().iterator(); keyIterator.hasNext();)
            {
                // iterate over groups
                String key = keyIterator.next();
                List<ScreenOption> screenOptions = displayNameToOptionsMap.get(key);

                for (Iterator<ScreenOption> iterator = screenOptions.iterator(); iterator.hasNext();)
                {
                    ScreenOption screenOption = iterator.next();
                    screenOption.save(displayedFieldEditor);
                }
            }

        }
    }

    /**
     * One boolean property of a microblock for one screen, holding its loaded value and its edited
     * value.
     */
    public static class ScreenOption
    {
        private boolean wasOriginallySelected;
        private boolean isSelected;
        private Screen screen;
        private PathWithDisplayName path;

        private ScreenOption(Microblock microblock, Screen screen, PathWithDisplayName path, ValueSetIdentifier valueSetIdentifier)
        {
            this.screen = screen;
            this.path = path;

            // Boolean.parseBoolean yields true only for "true" in any case, so null or other text
            // loads as unselected.
            String isEnabledText = microblock.getPropertyValue(path, valueSetIdentifier); // should be a valid boolean, otherwise treated as false
            this.isSelected = Boolean.parseBoolean(isEnabledText);
            // Snapshot used by save() to skip unchanged values; toggling on and back off leaves
            // nothing to write.
            this.wasOriginallySelected = isSelected;
        }

        public Screen getScreen()
        {
            return screen;
        }

        public String getSpecialDisplayName()
        {
            return path.getDisplayNameKey();
        }

        public boolean isSelected()
        {
            return isSelected;
        }

        public void setSelected(boolean selected)
        {
            isSelected = selected;
        }

        public String toString()
        {
            return "ScreenOption: " + screen + " " + isSelected;
        }

        public void save(PropertyDisplayedFieldEditor displayedFieldEditor)
        {
            if (this.isSelected == this.wasOriginallySelected)
                return; // no change, don't save it

            displayedFieldEditor.setPropertyValue(this.path, Boolean.toString(this.isSelected));
        }
    }

    /**
     * Matches with equals(), while indexOf uses identity; null is returned or not depending on
     * ListUtil.find when nothing matches.
     */
    public MicroblockOrderedObject<UserData> getMicroblockOrderedObject(final Microblock soughtMicroblock)
    {
        return ListUtil.find(workingOrder, new ListUtil.Criteria<MicroblockOrderedObject<UserData>>()
        {
            public boolean matches(MicroblockOrderedObject<UserData> object)
            {
                return soughtMicroblock.equals(object.microblock);
            }
        });
    }

    /**
     * Membership uses List.contains, so equals() decides matches; results come from
     * ListUtil.findAll over workingOrder.
     */
    public List<MicroblockOrderedObject<UserData>> getMicroblockOrderedObjects(final Microblock... soughtMicroblocks)
    {
        final List<Microblock> soughtMicroblockLists = Arrays.asList(soughtMicroblocks);;

        return ListUtil.findAll(workingOrder, new ListUtil.Criteria<MicroblockOrderedObject<UserData>>()
        {
            public boolean matches(MicroblockOrderedObject<UserData> object)
            {
                return soughtMicroblockLists.contains(object.microblock);
            }
        });
    }

    /**
     * @param toMoveList in ANY order
     * @return newIndices back to caller, which should be in same sort order supplied
     */
    public int[] moveBefore(List<MicroblockOrderedObject> toMoveList)
    {
        workingOrder.moveUp(toMoveList);
        return workingOrder.getIndices(toMoveList); // retrieve again
    }

    /**
     * @param toMoveList in ANY order
     * @return newIndices back to caller, which should be in same sort order supplied
     */
    public int[] moveAfter(List<MicroblockOrderedObject> toMoveList)
    {
        workingOrder.moveDown(toMoveList);
        return workingOrder.getIndices(toMoveList); // retrieve again
    }

    /**
     * Returns the index to scroll to after a move, or -1 for an empty input; the caller's array is
     * sorted in place. Example in a list of 10: after moving up to {1,2} with buffer, 1-2=-1
     * clamps to 0; after moving down to {8,9} with buffer, 9+2=11 clamps to 9.
     */
    public int getPostMoveScrollIndex(int[] newIndices, boolean moveUp, boolean provideBuffer)
    {
        if (newIndices == null || newIndices.length == 0)
            return -1; // empty array

        // sort so that starting values are first and last values are last b/c array might be sorted any number of ways from caller

        Arrays.sort(newIndices);
        int lastIndex = 0;

        if (moveUp)
        {
            lastIndex = newIndices[0];
            if (provideBuffer)
            {
                lastIndex -= 2; // provide buffer
                if (lastIndex < 0) // zero's OK
                    lastIndex = 0;
            }
        }
        else
        {
            lastIndex = newIndices[newIndices.length - 1];
            if (provideBuffer)
            {
                lastIndex += 2; // provide buffer
                if (lastIndex > workingOrder.size() - 1)
                    lastIndex = workingOrder.size() - 1;
            }
        }

        return lastIndex;
    }

    /**
     * Cancelling writes nothing, since option toggles, reordering and the flag live only in this
     * model until save().
     */
    public void endEditing(boolean ok)
    {
        if (ok)
            save();
    }

    /**
     * Walking workingOrder backwards and moving each microblock to the front of the container's
     * list leaves the working items first, in working order, followed by the other items in their
     * old relative order. Example: working [A,B], container [C,A,B]: B gives [B,C,A], then A gives
     * [A,B,C].
     */
    private void save()
    {
        //////////////////////////////////////////////////////////////
        // Save the various options for each item in the controller
        //////////////////////////////////////////////////////////////

        // save R-Net Screen Settings & Custom Display Names

        //////////////////////////////////////////////////////////////
        // for saving, we need to get the JUST reordered list & update it
        ///////////////////////////////////////////////////////////

        // this list is SUPPOSED to have ALL items listed even if scrolled out of view
        // so no need to merge this list with the original list, as long as AFFECTED items appear in workingOrder only

        List<Microblock> finalOrder = menuOrderContainer.getRnetMenuOrder();
        // Options are saved per item in the same pass that reorders the list.
        for (int i = workingOrder.size() - 1; i >= 0; i--)
        {
            MicroblockOrderedObject microblockOrderedObject = workingOrder.get(i);
            Microblock microblock = microblockOrderedObject.getMicroblock();

            microblockOrderedObject.saveScreenOptions();

            // update the final order too
            finalOrder.remove(microblock);
            finalOrder.add(0, microblock);
        }

        // Written after the order so the whole edit is applied before the modified flag is reset.
        menuOrderContainer.setShowFirstValueOnSensorFor10Seconds(showFirstValueFor10Seconds);

        controlProgram.setModified(false, 9);
    }

    /**
     * Compares by reference, unlike getMicroblockOrderedObject, which uses equals; the result
     * comes from ListUtil.indexOf.
     */
    public int indexOf(final Microblock soughtMicroblock)
    {
        return ListUtil.indexOf(workingOrder, new ListUtil.Criteria<MicroblockOrderedObject<UserData>>()
        {
            public boolean matches(MicroblockOrderedObject<UserData> object)
            {
                return object.getMicroblock() == soughtMicroblock;
            }
        });
    }

    public boolean showFirstValueFor10Seconds()
    {
        return showFirstValueFor10Seconds;
    }

    public void setShowFirstValueFor10Seconds(boolean showFirstValueFor10Seconds)
    {
        this.showFirstValueFor10Seconds =showFirstValueFor10Seconds;
    }

    /**
     * Static form of the screen match, for callers that already hold an option list such as one
     * display-name group.
     */
    public static ScreenOption findScreenOption(List<ScreenOption> options, final Screen soughtScreen)
    {
        return ListUtil.find(options, new ListUtil.Criteria<ScreenOption>()
        {
            public boolean matches(ScreenOption screenOption)
            {
                return screenOption.getScreen() == soughtScreen;
            }
        });
    }


}
