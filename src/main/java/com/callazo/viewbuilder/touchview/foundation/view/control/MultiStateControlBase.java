/*
 * Holds the state shared by multi-state controls: keys for text, style and condition, sizing and
 * fixed-width flags, and an ordered list of custom-defined states with a selection cursor. The
 * cursor is either an index into that list or -1, which stands for the preview text, and the add,
 * remove, select and sort methods move it together with the list. isPreviewTextApplicable decides
 * which kind of selection is allowed: custom states replace the preview only when they are
 * switched on and the list is non-empty. Subclasses call copy(target) to fill a fresh instance,
 * and fetchResourceCopier adds a copier for each custom state's language value.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalKey;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.BaseLineUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.Editable;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.StyleUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.CompoundResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ConditionalUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.LanguageValueUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.StyleUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;
import com.callazo.viewbuilder.touchview.foundation.view.style.StyleKey;
import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * When Jackson serializes this type it applies the property filter registered under the name
 * multiStateControlFilter.
 */
@JsonFilter("multiStateControlFilter")
public abstract class MultiStateControlBase extends EditableControlBase
                                        implements LanguageValueUser, Editable,
                                                   StyleUser, ConditionalUser, BaseLineUser, PathUser, FixedWidthMode {
    public static final String TYPE = "MultiStateControl";

    @JsonUnwrapped(prefix="lvk.")
    private LanguageValueKey languageValueKey;

    @JsonUnwrapped(prefix="sk.")
    private StyleKey styleKey;

    @JsonUnwrapped(prefix="ck.")
    private ConditionalKey conditionalKey;

    private int baseLineFromTop = 0;

    private Dimension minimumSize;

    /**
     * Package-private, so other classes in this package can read it directly; both setInFixedWidth
     * and setInFixedWidthMode write it.
     */
    Boolean inFixedWidth = false;

    private Boolean useCustomStates = false;

    private List<MultiStateCustomDefinedState> customStates = new ArrayList<>();
    /**
     * A selection of -1 means the preview text is chosen rather than any custom state, and the
     * cursor starts there.
     */
    private static final int PREVIEW_TEXT_SELECTION_INDEX = -1;
    private int selectedCustomDefinedStateIndex = PREVIEW_TEXT_SELECTION_INDEX;


    public MultiStateControlBase(String id, Location location, boolean editable) {
        super(id, location, editable);
        init();
    }

    public MultiStateControlBase() {
        super();
        init();
    }

    private void init() {
        setSize(new Size(20, 20));
    }

    @Override
    public Sizable.Type getSizableType() { return Sizable.Type.Horizontal; }

    @Override
    public void setInFixedWidth(Boolean inFixedWidth) {
        this.inFixedWidth = inFixedWidth;
    }
    public void setInFixedWidthMode(Boolean inFixedWidthMode) {
        this.inFixedWidth = inFixedWidthMode;
    }
    @Override
    public Boolean getInFixedWidth() {
        return this.inFixedWidth;
    }
    @Override
    @JsonIgnore
    public Dimension getMinimumSize() {
        return this.minimumSize;
    }

    @Override
    public void setMinimumSize(Dimension minimumSize) {
        this.minimumSize = minimumSize;
    }

    @Override
    public LanguageValueKey getLanguageValueKey() {
        return languageValueKey;
    }

    @Override
    public void setLanguageValueKey(LanguageValueKey languageValueKey) {
        this.languageValueKey = languageValueKey;
    }

    @Override
    public boolean validateLanguageValue(String value) {
        return true;
    }

    @Override
    public StyleKey getStyleKey() {
        return styleKey;
    }

    @Override
    public void setStyleKey(StyleKey styleKey) {
        this.styleKey = styleKey;
    }

	/**
	 * Returns false only when custom states are switched on and at least one exists; with the flag
	 * off, any states in the list do not count here.
	 */
	@JsonIgnore
    public boolean isPreviewTextApplicable(){
        if (this.isUseCustomStates()){
            return customStates.size() <= 0;
        } else {
            return true;
        }
    }

    public Boolean isUseCustomStates() {
        return useCustomStates;
    }

    public void setUseCustomStates(Boolean useCustomStates) {
        this.useCustomStates = useCustomStates;
    }

    /**
     * Builds a new list holding each custom state in order, so callers can walk them as language
     * value users without touching the control's own list.
     */
    public List<LanguageValueUser> collectActiveLanguageValueUsers() {
        List<LanguageValueUser> activeLanguageValueUsers = new ArrayList<>();
        for (MultiStateCustomDefinedState CustomDefinedState: customStates){
            activeLanguageValueUsers.add(CustomDefinedState);
        }
        return activeLanguageValueUsers;
    }

    @Override
    public String titleResourceKey() {
        return "touchview.controls.multi-state";
    }

    @Override
    public ImageIcon iconForPalette() {
        return VbImage.MULTI_STATE_CONTROL_TOUCHVIEW.getBorderedIcon(DEFAULT_IMAGE_PADDING);
    }

    @Override
    @JsonProperty
    public String getType() {
        return TYPE;
    }

    /**
     * Fills the target from this control: an empty id, a fresh LanguageValueKey with the same key
     * string, and a copy() of each custom state. The states are added straight to the target's
     * field because getCustomStates hands back a separate list. This control must have a non-null
     * language value key.
     */
    public void copy(MultiStateControlBase copy) {
        copy.setId("");
        copy.setLocation(getLocation());
        copy.setSize(getSize());
        copy.setEditable(isEditable());
        copy.setStyleKey(getStyleKey());
        copy.setLanguageValueKey(new LanguageValueKey(getLanguageValueKey().getKey()));
        copy.setConditionalKey(getConditionalKey());
        copy.placeBaseLineFromTop(fetchBaseLineFromTop());
        copy.setMinimumSize(getMinimumSize());
        copy.setInFixedWidth(getInFixedWidth());
        copy.setUseCustomStates(isUseCustomStates());
        for (MultiStateCustomDefinedState customState: customStates){
            copy.customStates.add(customState.copy());
        }
    }

    /**
     * Adds MultiStateControlResourceCopier to the three common copiers, so the language values
     * referenced by the custom states are pasted as well.
     */
    @Override
    public ResourceCopier fetchResourceCopier() {
        return new CompoundResourceCopier(
            new StyleUserCopier(this), new ConditionalUserCopier(this),
            new LanguageValueUserCopier(this), new MultiStateControlResourceCopier(this)
        );
    }


    @Override
    public void setConditionalKey(ConditionalKey conditionalKey) {
        if (ConditionalLibrarian.isNoneConditional(conditionalKey)) {
            this.conditionalKey = null;
        } else {
            this.conditionalKey = conditionalKey;
        }
    }

    @Override
    public ConditionalKey getConditionalKey() {
        return conditionalKey;
    }

    @Override
    public boolean fetchUsingConditional() {
        return conditionalKey != null;
    }

    @Override
    public int fetchBaseLineFromTop() {
        return baseLineFromTop;
    }

    @Override
    public void placeBaseLineFromTop(int baseLineFromTop) {
        this.baseLineFromTop = baseLineFromTop;
    }

    /**
     * Returns a new list, so changes to it do not reach the control; NON_EMPTY leaves the property
     * out of the JSON when there are no custom states.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<MultiStateCustomDefinedState> getCustomStates() {
        return new ArrayList<>(customStates);
    }

    /**
     * Stores a new list with the given elements, so later changes to the caller's list are not
     * seen here.
     */
    public void setCustomStates(List<MultiStateCustomDefinedState> customStates) {
        this.customStates = new ArrayList<>(customStates);
    }

    @JsonIgnore
    public MultiStateCustomDefinedState getCustomState(int index){
        return customStates.get(index);
    }

    /**
     * With a valid state selected, the new state goes right after it and becomes selected: for [A,
     * B, C] with index 0 selected, the list becomes [A, new, B, C] and the index becomes 1. With
     * the preview selected, the new state is appended and the last index is selected.
     */
    public void addCustomDefinedState(MultiStateCustomDefinedState multiStateCustomDefinedState){
        if ((selectedCustomDefinedStateIndex > PREVIEW_TEXT_SELECTION_INDEX ) && (selectedCustomDefinedStateIndex < customStates.size() )){
            selectedCustomDefinedStateIndex++;
            customStates.add(selectedCustomDefinedStateIndex, multiStateCustomDefinedState);
        } else {
            customStates.add(multiStateCustomDefinedState);
            selectedCustomDefinedStateIndex = customStates.size() - 1;
        }
    }
    /**
     * Removes the selected state and returns true, or returns false when the preview is selected.
     * If the last entry was removed, the selection moves to the new last index: for [A, B] with
     * index 1 selected it becomes 0, and for [A] with index 0 it falls back to -1, the preview
     * value.
     */
    public boolean removeCustomDefinedState(){
        if (selectedCustomDefinedStateIndex > PREVIEW_TEXT_SELECTION_INDEX) {
            customStates.remove(selectedCustomDefinedStateIndex);
            if (selectedCustomDefinedStateIndex == customStates.size()) {
                selectedCustomDefinedStateIndex = customStates.size() - 1;
            }
            return true;
        }
        return false;
    }
    public int getSelectedCustomDefinedStateIndex() {
        return selectedCustomDefinedStateIndex;
    }

    /**
     * An index inside the list is accepted only when custom states replace the preview, and -1
     * only when the preview applies. Any other request leaves the selection unchanged and returns
     * false. For example, with custom states switched off, index 0 is refused even if the list has
     * entries.
     */
    public boolean setSelectedCustomDefinedStateIndex(int selectIndex) {
        boolean selectIndexInCustomStateRange = selectIndex > PREVIEW_TEXT_SELECTION_INDEX &&
                                                selectIndex < customStates.size();
        if (selectIndexInCustomStateRange && !isPreviewTextApplicable()){
            selectedCustomDefinedStateIndex = selectIndex;
            return true;
        }
        boolean selectIndexIsPreviewText = selectIndex == PREVIEW_TEXT_SELECTION_INDEX;
        if (selectIndexIsPreviewText && isPreviewTextApplicable()){
            selectedCustomDefinedStateIndex = selectIndex;
            return true;
        }
        return false;
    }

    /**
     * With a state index selected, returns that state. With -1 selected while custom states are in
     * use, it falls back to the first state. It returns null when the preview applies.
     */
    @JsonIgnore
    public MultiStateCustomDefinedState getSelectedCustomDefinedState(){
        if (selectedCustomDefinedStateIndex > PREVIEW_TEXT_SELECTION_INDEX){
            return customStates.get(selectedCustomDefinedStateIndex);
        }
        else if (!isPreviewTextApplicable()) {
            return customStates.get(0);
        }
        else {
            return null;
        }
    }

    // newSortOrderMap is essentially newSortOrder[newIndex] = oldIndex[@newIndex];
    // where @index := customStates[@newIndex]
    public void sortCustomDefinedStates(List<Integer> newSortOrderMap){
        // Remembers the selected state object before reordering, so its new position can be found
        // afterward.
        MultiStateCustomDefinedState selectedCustomState = this.getSelectedCustomDefinedState();
        List<MultiStateCustomDefinedState> newSortedCustomStates = new ArrayList<>(customStates.size());
        // Each entry of the map is an old index placed at its new position: for [A, B, C] and map
        // [2, 0, 1] the result is [C, A, B]. Entries must be valid old indexes, and a map shorter
        // than the list drops the states it does not mention.
        for (Integer oldPosition: newSortOrderMap){
            // For destination index := new position
            // add custom state of source index := old position
            newSortedCustomStates.add(this.customStates.get(oldPosition));
        }
        this.customStates = newSortedCustomStates;
        // indexOf matches by equals, which the state class does not override, so it finds the same
        // object: in the example above a selected A moves from index 0 to 1. When nothing was
        // selected the lookup yields -1, which is accepted only if the preview applies.
        this.setSelectedCustomDefinedStateIndex(customStates.indexOf(selectedCustomState));
    }
}
