/*
 * Derives a fixed set of ten GQL paths for a time-local-override display from one base microblock
 * path, by appending a property suffix to that base. Setting the base path is the single way these
 * paths change: the setter clears all ten and rebuilds them only when the new base is not blank.
 * Each derived path and its index is written to JSON under its own short property name, with
 * absent paths left out. The control also carries a language key, a style key and a conditional
 * key, and it reports an error whenever the base path is empty or is not a valid GQL expression.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.common.ExpressionParser;
import com.callazo.viewbuilder.touchview.foundation.serialization.filter.NegativeOneFilter;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalKey;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.CompoundResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ConditionalUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.LanguageValueUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueKey;
import com.callazo.viewbuilder.touchview.foundation.view.languages.LanguageValueUser;
import com.callazo.viewbuilder.touchview.foundation.view.path.GQLPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.style.StyleKey;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import org.apache.commons.lang.StringUtils;

/**
 *  Time Local Override control
 */
public class GQLTimeLocalOverrideControl extends ControlBase implements LanguageValueUser, ConditionalUser {

    /**
     * Display state, read and written only through getShowState and setShowState; it starts as
     * Occupied.
     */
    public enum ShowState {
        Occupied,
        Unoccupied,
        OccupiedOverride,
        UnoccupiedOverride
    }
    private ShowState showState = ShowState.Occupied;

    /**
     * Base used by the no-arg constructor, so a new control begins with paths such as
     * "cp1/schedule/present_value".
     */
    public final static String DEFAULT_MB_PATH = "cp1/schedule";
    public final static String TYPE = "TimeLocalOverrideControl";

    /**
     * Stored as null when the given value is null or blank; all ten derived paths are null exactly
     * when this is null.
     */
    private String pathToTimeClockMicroblock;

    /**
     * Unwrapped, so the key's own properties appear inline in the JSON with the "lvk." prefix; the
     * style and conditional keys follow the same pattern with "sk." and "ck.".
     */
    @JsonUnwrapped(prefix = "lvk.")
    private LanguageValueKey languageValueKey;

    @JsonUnwrapped(prefix = "sk.")
    private StyleKey styleKey;

    @JsonUnwrapped(prefix = "ck.")
    private ConditionalKey conditionalKey;

    // present value: the current state/value
    private final static String PRESENT_VALUE = "present_value";

    // time of next transition of schedule
    private final static String NEXT_TRANSITION_TIME = "schedule/next_transition/time";

    // are we overridden?
    private final static String OVERRIDDEN = "overridden";

    // what is the increment/decrement?
    private final static String TLO_INCREMENT = "tlo_increment";

    // what is the limit?
    private final static String TLO_LIMIT = "tlo_limit";

    /**
     * The option-flag suffixes, joined to the base path in assignEmbeddedPaths just like the ones
     * above.
     */
    private final static String ENABLE_CONTINUOUS_OVERRIDE = "enable_continuous_override";
    private final static String ENABLE_FORCE_UNOCCUPIED = "enable_force_unoccupied";
    private final static String ENABLE_TLO_DURING_OCCUPIED = "enable_tlo_during_occupied";
    private final static String MOMENTARY_TLO = "momentary_tlo";

    // how much time is left?
    private final static String OVERRIDE_TIME_REMAINING = "tlo_time_rem";

    // broken down to useful QPs of the same MB (whose path will change along with the MB)
    private GQLPath presentValueGqlPath;
    /**
     * Like presentValueGqlPath, these are written only by clearEmbeddedPaths and
     * assignEmbeddedPaths, so they are never changed one at a time.
     */
    private GQLPath nextTransitionTimeGqlPath;
    private GQLPath overriddenGqlPath;
    private GQLPath incrementGqlPath;
    private GQLPath limitGqlPath;
    private GQLPath enableContinuousOverrideGqlPath;
    private GQLPath enableForceUnoccupiedGqlPath;
    private GQLPath enableDuringOccupiedGqlPath;
    private GQLPath momentaryOverrideGqlPath;
    private GQLPath overrideTimeRemainingGqlPath;


    /**
     * Goes through the setter, so a new instance already holds all ten derived paths.
     */
    public GQLTimeLocalOverrideControl() {

        setPathToTimeClockMicroblock(DEFAULT_MB_PATH);                      // assume path

    }

    /**
     * A null or blank base path leaves every derived path null, and hasErrors then reports true.
     */
    GQLTimeLocalOverrideControl(String id,
                                Location location,
                                String pathToTimeClockMicroblock) {
        super(id, location);

        setPathToTimeClockMicroblock(pathToTimeClockMicroblock);            // use whatever is sent

    }

    private boolean hasPathToTimeClockMicroblock() {
        return hasPathToTimeClockMicroblock(pathToTimeClockMicroblock);
    }

    /**
     * Trims before testing, so a whitespace-only value such as "  " counts as missing.
     */
    private boolean hasPathToTimeClockMicroblock(String pathToTimeClockMicroblock) {
        return pathToTimeClockMicroblock != null && !pathToTimeClockMicroblock.trim().isEmpty();
    }

    public String getPathToTimeClockMicroblock() {
        return pathToTimeClockMicroblock;
    }


    /**
     * Clearing comes first so that switching to a blank base, for example from "cp2/sched" to "",
     * leaves no paths built from the old base.
     */
    public void setPathToTimeClockMicroblock(String pathToTimeClockMicroblock) {

             // clear stale
            clearEmbeddedPaths();

            // A non-blank value is kept exactly as given, untrimmed; only blank input becomes
            // null.
            this.pathToTimeClockMicroblock = hasPathToTimeClockMicroblock(pathToTimeClockMicroblock)
                    ? pathToTimeClockMicroblock : null;


            // assign
            if(this.pathToTimeClockMicroblock != null)
                assignEmbeddedPaths();

    }


    private void clearEmbeddedPaths() {

        presentValueGqlPath = null;
        nextTransitionTimeGqlPath = null;
        overriddenGqlPath = null;
        incrementGqlPath = null;
        limitGqlPath = null;
        enableContinuousOverrideGqlPath = null;
        enableForceUnoccupiedGqlPath = null;
        enableDuringOccupiedGqlPath = null;
        momentaryOverrideGqlPath = null;
        overrideTimeRemainingGqlPath = null;

    }

    private void assignEmbeddedPaths() {

        // Each path is base + "/" + suffix; with base "cp1/schedule" the next-transition path
        // becomes "cp1/schedule/schedule/next_transition/time".
        presentValueGqlPath = getQualifiedPath(PRESENT_VALUE);
        nextTransitionTimeGqlPath = getQualifiedPath(NEXT_TRANSITION_TIME);
        overriddenGqlPath = getQualifiedPath(OVERRIDDEN);
        incrementGqlPath = getQualifiedPath(TLO_INCREMENT);
        limitGqlPath = getQualifiedPath(TLO_LIMIT);
        enableContinuousOverrideGqlPath = getQualifiedPath(ENABLE_CONTINUOUS_OVERRIDE);
        enableForceUnoccupiedGqlPath = getQualifiedPath(ENABLE_FORCE_UNOCCUPIED);
        enableDuringOccupiedGqlPath = getQualifiedPath(ENABLE_TLO_DURING_OCCUPIED);
        momentaryOverrideGqlPath = getQualifiedPath(MOMENTARY_TLO);
        overrideTimeRemainingGqlPath = getQualifiedPath(OVERRIDE_TIME_REMAINING);

    }

    private GQLPath getQualifiedPath(String property) {
        // Called only from assignEmbeddedPaths, which runs only when the base is non-null, so
        // "null" never becomes part of a path.
        return new GQLPath(pathToTimeClockMicroblock + "/"  + property);  // "cp1/schedule/present_value" for example
    }


    @Override public LanguageValueKey getLanguageValueKey() { return languageValueKey;}

    @Override
    public void setLanguageValueKey(LanguageValueKey languageValueKey) {
        this.languageValueKey =  languageValueKey;
    }

    @Override
    public boolean validateLanguageValue(String value) {
        // Rejects every value, whatever its content.
        return false;
    }


    @Override
    public String titleResourceKey() {
        return "touchview.controls.time_local_override";
    }


    @Override
    public ImageIcon iconForPalette() {
        return VbImage.TIME_LOCAL_OVERRIDE_CONTROL_TOUCHVIEW.getBorderedIcon(DEFAULT_IMAGE_PADDING);
    }

    @JsonProperty
    @Override
    public String getType()   {
        return TYPE;
    }

    @Override
    public ResourceCopier fetchResourceCopier() {
        // Combines the conditional copier and the language-value copier, so copying resources
        // handles both keys.
        return new CompoundResourceCopier(new ConditionalUserCopier(this) ,
                                          new LanguageValueUserCopier(this));
    }

    @Override
    public void setConditionalKey(ConditionalKey conditionalKey) {
        // A "none" conditional is stored as null, so fetchUsingConditional reports false for it
        // and the "ck." properties are not written.
        if (ConditionalLibrarian.isNoneConditional(conditionalKey)) {
            this.conditionalKey = null;
        } else {
            this.conditionalKey = conditionalKey;
        }
    }

    @Override
    public ConditionalKey getConditionalKey() { return  conditionalKey;   }

    @Override
    public boolean fetchUsingConditional() {
        return conditionalKey != null;
    }


    /**
     * List all the "GQLP" paths for this control.
     */
    public List<Path> collectGQLPaths() {

        // Returns an empty list when there is no base path; otherwise it holds the ten derived
        // paths in the fixed order below.
        List<Path> paths = new ArrayList<>();

         if (hasPathToTimeClockMicroblock()) {
             paths.add(getPresentValueGqlPath());
             paths.add(getNextTransitionTimeGqlPath());
             paths.add(getOverriddenGqlPath());
             paths.add(getIncrementGqlPath());
             paths.add(getLimitGqlPath());
             paths.add(getEnableContinuousOverrideGqlPath());
             paths.add(getEnableForceUnoccupiedGqlPath());
             paths.add(getEnableDuringOccupiedGqlPath());
             paths.add(getMomentaryOverrideGqlPath());
             paths.add(getOverrideTimeRemainingGqlPath());
         }

        return paths;

    }


    @Override
    public TouchViewControl copy() {
        // The no-arg constructor first sets the default paths, and then the setter replaces them
        // with paths built from this control's base.
        GQLTimeLocalOverrideControl copy = new GQLTimeLocalOverrideControl();
        // The copy gets an empty id instead of this control's id.
        copy.setId("");

        copy.setLocation(getLocation());
        copy.setSize(getSize());
        copy.setPathToTimeClockMicroblock(getPathToTimeClockMicroblock());

        // Needs languageValueKey to be set, because getKey is called on it. The copy gets a new
        // key with the same key string. showState and showTimeToNextTransition are not carried
        // over, so the copy keeps their defaults.
        copy.setLanguageValueKey(new LanguageValueKey(getLanguageValueKey().getKey()));
        copy.setConditionalKey(getConditionalKey());

        return copy;
    }

    // Paths

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("tlopvGQLP")
    public GQLPath getPresentValueGqlPath() { return presentValueGqlPath; }

    /**
     * Every index getter below passes its field to the inherited getPathIndex, and
     * NegativeOneFilter decides whether the index property is written.
     */
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("tlopvGQLP.index")
    public int getPresentValueGqlPathIndex() { return getPathIndex(presentValueGqlPath); }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("tlonttGQLP")
    public GQLPath getNextTransitionTimeGqlPath() {
        return nextTransitionTimeGqlPath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("tlonttGQLP.index")
    public int getNextTransitionTimeGqlPathIndex() {
        return getPathIndex(nextTransitionTimeGqlPath);
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("tlooverGQLP")
    public GQLPath getOverriddenGqlPath() { return overriddenGqlPath; }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("tlooverGQLP.index")
    public int getOverriddenGqlPathIndex() { return getPathIndex(overriddenGqlPath); }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("tloincrGQLP")
    public GQLPath getIncrementGqlPath() { return incrementGqlPath; }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("tloincrGQLP.index")
    public int getIncrementGqlPathIndex() { return getPathIndex(incrementGqlPath); }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("tlolimitGQLP")
    public GQLPath getLimitGqlPath() { return limitGqlPath; }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("tlolimitGQLP.index")
    public int getLimitGqlPathIndex() { return getPathIndex(limitGqlPath); }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("tloecoGQLP")
    public GQLPath getEnableContinuousOverrideGqlPath() { return enableContinuousOverrideGqlPath; }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("tloecoGQLP.index")
    public int getEnableContinuousOverrideGqlPathIndex() { return getPathIndex(enableContinuousOverrideGqlPath); }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("tloefuGQLP")
    public GQLPath getEnableForceUnoccupiedGqlPath() { return enableForceUnoccupiedGqlPath; }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("tloefuGQLP.index")
    public int getEnableForceUnoccupiedGqlPathIndex() { return getPathIndex(enableForceUnoccupiedGqlPath); }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("tloedoGQLP")
    public GQLPath getEnableDuringOccupiedGqlPath() { return enableDuringOccupiedGqlPath; }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("tloedoGQLP.index")
    public int getEnableDuringOccupiedGqlPathIndex() { return getPathIndex(enableDuringOccupiedGqlPath); }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("tlomoGQLP")
    public GQLPath getMomentaryOverrideGqlPath() { return momentaryOverrideGqlPath; }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("tlomoGQLP.index")
    public int getMomentaryOverrideGqlPathIndex() { return getPathIndex(momentaryOverrideGqlPath); }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("tlotimeremGQLP")
    public GQLPath getOverrideTimeRemainingGqlPath() { return overrideTimeRemainingGqlPath; }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("tlotimeremGQLP.index")
    public int getOverrideTimeRemainingGqlPathIndex() { return getPathIndex(overrideTimeRemainingGqlPath); }


    @Override
    public boolean hasErrors() {
        // A blank base is already stored as null, so only null, an empty string, or a value that
        // ExpressionParser rejects as a GQL expression gives an error.
        return  StringUtils.isEmpty(pathToTimeClockMicroblock) ||
                !ExpressionParser.isValidGQLExpression(pathToTimeClockMicroblock);
    }


    public ShowState getShowState() {
        return showState;
    }

    public void setShowState(ShowState showState) {
        this.showState = showState;
    }

    @Override
    public int fetchBorderWidth() {
        // Fixed border width of 1 for this control.
        return 1;
    }

    /**
     * Starts true and is independent of showState.
     */
    private boolean showTimeToNextTransition = true;

    public boolean getShowTimeToNextTransition() {
        return showTimeToNextTransition;
    }

    public void setShowTimeToNextTransition(boolean showTimeToNextTransition) {
        this.showTimeToNextTransition = showTimeToNextTransition;
    }
}
