/*
 * Models a setpoint control whose data paths mostly derive from one configurable prefix, the
 * setpoint microblock path. Setting that prefix clears and rebuilds fourteen embedded paths by
 * appending fixed property suffixes, so every embedded getter returns null while no prefix is set.
 * The hvacModePath and occupiedStatusPath are stored independently and are not touched by prefix
 * changes. Each Path getter and its index companion form the JSON view of the control, and absent
 * paths are omitted. collectGQLPaths and collectSearchablePaths return paths only while a prefix
 * exists, and copy() rebuilds the derived paths from the prefix instead of copying them.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.common.ExpressionParser;
import com.callazo.viewbuilder.touchview.foundation.serialization.filter.NegativeOneFilter;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalKey;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalLibrarian;
import com.callazo.viewbuilder.touchview.foundation.view.conditional.ConditionalUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ConditionalUserCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.copy.resource.ResourceCopier;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.path.GQLPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import org.apache.commons.lang.StringUtils;

public class SetpointControl extends ControlBase implements ConditionalUser {

    /**
     * Prefix applied by the public constructor, so a control created without arguments starts with
     * every embedded path filled in.
     */
    public static final String DEFAULT_MB_PATH = "cp1/setpt";

    /**
     * Relative suffixes that getQualifiedPath appends after the prefix and a slash; each one feeds
     * exactly one embedded path field below.
     */
    private static final String COOLING_OFFSET = "cool_setpoint_adjust/present_value";
    private static final String MOMENTARY_COOL_SETPOINT_ADJUST = "common_cs_pars/momentary_setpt_adj_c";
    private static final String HEATING_OFFSET = "heat_setpoint_adjust/present_value";
    private static final String MOMENTARY_HEAT_SETPOINT_ADJUST = "common_cs_pars/momentary_setpt_adj_h";
    private static final String EFFECTIVE_COOLING_SETPOINT = "effective_cool_setpoint/present_value";
    private static final String EFFECTIVE_HEATING_SETPOINT = "effective_heat_setpoint/present_value";
    private static final String BASE_COOLING_SETPOINT = "setpoints/occupied_cooling";
    private static final String BASE_COOLING_SETPOINT_MIN_VALUE = "cosp_cs_pars/min_value";
    private static final String BASE_COOLING_SETPOINT_MAX_VALUE = "cosp_cs_pars/max_value";
    private static final String BASE_HEATING_SETPOINT = "setpoints/occupied_heating";
    private static final String BASE_HEATING_SETPOINT_MIN_VALUE = "hosp_cs_pars/min_value";
    private static final String BASE_HEATING_SETPOINT_MAX_VALUE = "hosp_cs_pars/max_value";
    private static final String EDIT_INCREMENT = "common_cs_pars/cs_editincrement";
    private static final String SETPOINT_ADJUST_LIMIT = "act_setpt_adjust_lim";

    /**
     * Derived fields: they are written only by clearEmbeddedPaths and assignEmbeddedPaths, so they
     * are either all null or all built from the current prefix, and they have no setters.
     */
    private Path coolingOffsetPath;
    private Path momentaryCoolSetpointAdjustPath;
    private Path heatingOffsetPath;
    private Path momentaryHeatSetpointAdjustPath;
    private Path effectiveCoolingSetpointPath;
    private Path effectiveHeatingSetpointPath;
    private Path baseCoolingSetpointPath;
    private Path baseCoolingSetpointMinValuePath;
    private Path baseCoolingSetpointMaxValuePath;
    private Path baseHeatingSetpointPath;
    private Path baseHeatingSetpointMinValuePath;
    private Path baseHeatingSetpointMaxValuePath;
    private Path editIncrementPath;
    private Path setpointAdjustLimitPath;

    /**
     * Unlike the embedded paths, these two are set directly and keep their values across
     * setPathToSetpointMicroblock calls.
     */
    private Path hvacModePath = new GQLPath("");
    private Path occupiedStatusPath = new GQLPath("cp1/schedule/present_value");

    /**
     * Holds either null or a string with at least one non-whitespace character, because the setter
     * turns blank input into null.
     */
    private String pathToSetpointMicroblock;

    /**
     * Defaults for a new control; copy() carries all three enum settings over unchanged.
     */
    private AdjustmentType adjustmentType = AdjustmentType.SetpointOffset;
    private DisplayOption displayOption = DisplayOption.All;
    private ShowEffectiveSetpoints showEffectiveSetpoints = ShowEffectiveSetpoints.Always;

    /**
     * The key's own JSON properties are flattened into this control's JSON with a ck. prefix
     * rather than nested under a separate object.
     */
    @JsonUnwrapped(prefix = "ck.")
    private ConditionalKey conditionalKey;

    /**
     * Sets the size before the prefix; with the default prefix the cooling offset path becomes
     * cp1/setpt/cool_setpoint_adjust/present_value.
     */
    public SetpointControl() {
        setSize(new Size(20, 20));
        setPathToSetpointMicroblock(DEFAULT_MB_PATH);
    }

    /**
     * Package-private entry point used by copy(); passing the prefix through the setter means the
     * derived paths are rebuilt here rather than copied afterwards.
     */
    SetpointControl(String id, Location location, String pathToSetpointMicroblock) {
        super(id, location);
        setSize(new Size(20,20));
        setPathToSetpointMicroblock(pathToSetpointMicroblock);
    }

    @Override
    public ImageIcon iconForPalette() {
        return VbImage.SETPOINT_CONTROL_TOUCHVIEW.getBorderedIcon(DEFAULT_IMAGE_PADDING);
    }

    @Override
    public String titleResourceKey() {
        return "touchview.controls.setpoint";
    }

    /**
     * Returns all sixteen paths, the fourteen embedded ones plus hvacModePath and
     * occupiedStatusPath, when a prefix is set, and an empty list otherwise. Because the embedded
     * paths are built together with the prefix, none of those fourteen entries is null inside this
     * branch.
     */
    public List<Path> collectGQLPaths() {
        List<Path> paths = new ArrayList<>();

        if(hasPathToSetpointMicroblock()) {
            paths.add(getHvacModePath());
            paths.add(getCoolingOffsetPath());
            paths.add(getMomentaryCoolSetpointAdjustPath());
            paths.add(getHeatingOffsetPath());
            paths.add(getMomentaryHeatSetpointAdjustPath());
            paths.add(getEffectiveCoolingSetpointPath());
            paths.add(getEffectiveHeatingSetpointPath());
            paths.add(getBaseCoolingSetpointPath());
            paths.add(getBaseCoolingSetpointMinValuePath());
            paths.add(getBaseCoolingSetpointMaxValuePath());
            paths.add(getBaseHeatingSetpointPath());
            paths.add(getBaseHeatingSetpointMinValuePath());
            paths.add(getBaseHeatingSetpointMaxValuePath());
            paths.add(getEditIncrementPath());
            paths.add(getSetpointAdjustLimitPath());
            paths.add(getOccupiedStatusPath());
        }

        return paths;
    }

    @Override
    public TouchViewControl copy() {

        // The location is rebuilt from its top and left values, and the constructor call
        // regenerates every embedded path from the shared prefix, so only the settings that are
        // not derived from the prefix need explicit copying below.
        SetpointControl copy = new SetpointControl("", new Location(location.getTop(), location.getLeft()), pathToSetpointMicroblock);

        copy.setAdjustmentType(adjustmentType);
        copy.setDisplayOption(displayOption);
        copy.setShowEffectiveSetpoints(showEffectiveSetpoints);
        // Goes through the setter, so the copy follows the same rule that a none key is stored as
        // null.
        copy.setConditionalKey(conditionalKey);

        // The two independent paths are wrapped in new GQLPath objects built from the originals,
        // not assigned as the same references.
        copy.setHvacModePath(new GQLPath(hvacModePath));
        copy.setOccupiedStatusPath(new GQLPath(occupiedStatusPath));
        copy.setSize(size);

        return copy;
    }

    public boolean hasPathToSetpointMicroblock() {
        return hasPathToSetpointMicroblock(pathToSetpointMicroblock);
    }

    private boolean hasPathToSetpointMicroblock(String pathToSetpointMicroblock) {
        // A whitespace-only string counts as absent, the same as null.
        return pathToSetpointMicroblock != null && !pathToSetpointMicroblock.trim().isEmpty();
    }

    public String getPathToSetpointMicroblock() {
        return pathToSetpointMicroblock;
    }

    public void setPathToSetpointMicroblock(String pathToSetpointMicroblock) {

        // Clearing first means no path built from an earlier prefix survives; otherwise a blank
        // new prefix would leave stale paths behind next to a null prefix.
        clearEmbeddedPaths();

        // Blank input is normalised to null, so the getter never returns a whitespace-only prefix.
        this.pathToSetpointMicroblock = hasPathToSetpointMicroblock(pathToSetpointMicroblock) ? pathToSetpointMicroblock : null;

        if(this.pathToSetpointMicroblock!=null) {
            assignEmbeddedPaths();
        }
    }

    /**
     * After this runs, each embedded getter returns null and the NON_NULL inclusion rule drops
     * those properties from the JSON output.
     */
    private void clearEmbeddedPaths() {
        coolingOffsetPath = null;
        momentaryCoolSetpointAdjustPath = null;
        heatingOffsetPath = null;
        momentaryHeatSetpointAdjustPath = null;
        effectiveCoolingSetpointPath = null;
        effectiveHeatingSetpointPath = null;
        baseCoolingSetpointPath = null;
        baseCoolingSetpointMinValuePath = null;
        baseCoolingSetpointMaxValuePath = null;
        baseHeatingSetpointPath = null;
        baseHeatingSetpointMinValuePath = null;
        baseHeatingSetpointMaxValuePath = null;
        editIncrementPath = null;
        setpointAdjustLimitPath = null;
    }

    /**
     * Must be called only once the prefix is non-null; concatenating a null prefix would produce
     * paths that begin with the text null.
     */
    private void assignEmbeddedPaths() {
        coolingOffsetPath = getQualifiedPath(COOLING_OFFSET);
        momentaryCoolSetpointAdjustPath = getQualifiedPath(MOMENTARY_COOL_SETPOINT_ADJUST);
        heatingOffsetPath = getQualifiedPath(HEATING_OFFSET);
        momentaryHeatSetpointAdjustPath = getQualifiedPath(MOMENTARY_HEAT_SETPOINT_ADJUST);
        effectiveCoolingSetpointPath = getQualifiedPath(EFFECTIVE_COOLING_SETPOINT);
        effectiveHeatingSetpointPath = getQualifiedPath(EFFECTIVE_HEATING_SETPOINT);
        baseCoolingSetpointPath = getQualifiedPath(BASE_COOLING_SETPOINT);
        baseCoolingSetpointMinValuePath = getQualifiedPath(BASE_COOLING_SETPOINT_MIN_VALUE);
        baseCoolingSetpointMaxValuePath = getQualifiedPath(BASE_COOLING_SETPOINT_MAX_VALUE);
        baseHeatingSetpointPath = getQualifiedPath(BASE_HEATING_SETPOINT);
        baseHeatingSetpointMinValuePath = getQualifiedPath(BASE_HEATING_SETPOINT_MIN_VALUE);
        baseHeatingSetpointMaxValuePath = getQualifiedPath(BASE_HEATING_SETPOINT_MAX_VALUE);
        editIncrementPath = getQualifiedPath(EDIT_INCREMENT);
        setpointAdjustLimitPath = getQualifiedPath(SETPOINT_ADJUST_LIMIT);
    }

    /**
     * Defines which setpoints the control adjusts.
     */
    public enum AdjustmentType {
        /**
         * Adjusts {@link SetpointControl#coolingOffsetPath}
         * and {@link SetpointControl#heatingOffsetPath}
         */
        SetpointOffset,

        /**
         * Adjusts {@link SetpointControl#baseCoolingSetpointPath}
         * and {@link SetpointControl#baseHeatingSetpointPath}
         */
        BaseSetpoint
    }

    /**
     * The field is replaced as given, with no null check.
     */
    public AdjustmentType getAdjustmentType() {
        return adjustmentType;
    }

    public void setAdjustmentType(AdjustmentType adjustmentType) {
        this.adjustmentType = adjustmentType;
    }

    public DisplayOption getDisplayOption() {
        return displayOption;
    }

    public void setDisplayOption(DisplayOption displayOption) {
        this.displayOption = displayOption;
    }

    public ShowEffectiveSetpoints getShowEffectiveSetpoints() {
        return showEffectiveSetpoints;
    }

    public void setShowEffectiveSetpoints(ShowEffectiveSetpoints showEffectiveSetpoints) {
        this.showEffectiveSetpoints = showEffectiveSetpoints;
    }

    public enum DisplayOption {
        TemperatureOffset,
        EffectiveSetpoints,
        All
    }

    /**
     * Defines when the control shows the effective setpoints
     */
    public enum ShowEffectiveSetpoints {
        /**
         * Default for new controls.
         */
        Always,
        WhenAdjusting
    }

    @Override
    public ResourceCopier fetchResourceCopier() {
        // Returns a copier built around this control through its ConditionalUser role.
        return new ConditionalUserCopier(this);
    }

    /**
     * Emitted under hvacmGQLP only when the path is non-null; the same pattern repeats for every
     * Path getter below, each with its own short property name.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("hvacmGQLP")
    public Path getHvacModePath() {
        return hvacModePath;
    }

    /**
     * With Jackson's CUSTOM inclusion, the index is written only when NegativeOneFilter does not
     * match the value; every index getter below uses the same rule.
     */
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("hvacmGQLP.index")
    public int getHvacModePathIndex() {
        // The index is computed on each call from the current path, not stored, so it always
        // reflects the latest setter call.
        return getPathIndex(hvacModePath);
    }

    /**
     * Not tied to the prefix: changing the prefix never resets this value.
     */
    public void setHvacModePath(Path hvacModePath) {
        this.hvacModePath = hvacModePath;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("osGQLP")
    public Path getOccupiedStatusPath() {
        return occupiedStatusPath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("osGQLP.index")
    public int getOccupiedStatusPathIndex() {
        return getPathIndex(occupiedStatusPath);
    }

    /**
     * Like setHvacModePath, this replaces the stored path independently of the prefix.
     */
    public void setOccupiedStatusPath(Path occupiedStatusPath) {
        this.occupiedStatusPath = occupiedStatusPath;
    }

    /**
     * Returns null while no prefix is set, because the field is cleared and not rebuilt in that
     * case.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("coGQLP")
    public Path getCoolingOffsetPath() {
        return coolingOffsetPath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("coGQLP.index")
    public int getCoolingOffsetPathIndex() {
        // Follows the current embedded path, so after a prefix change this index refers to the
        // newly built path.
        return getPathIndex(coolingOffsetPath);
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("mcsaGQLP")
    public Path getMomentaryCoolSetpointAdjustPath() {
        return momentaryCoolSetpointAdjustPath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("mcsaGQLP.index")
    public int getMomentaryCoolSetpointAdjustPathIndex() {
        return getPathIndex(momentaryCoolSetpointAdjustPath);
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("hoGQLP")
    public Path getHeatingOffsetPath() {
        return heatingOffsetPath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("hoGQLP.index")
    public int getHeatingOffsetPathIndex() {
        return getPathIndex(heatingOffsetPath);
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("mhsaGQLP")
    public Path getMomentaryHeatSetpointAdjustPath() {
        return momentaryHeatSetpointAdjustPath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("mhsaGQLP.index")
    public int getMomentaryHeatSetpointAdjustPathIndex() {
        return getPathIndex(momentaryHeatSetpointAdjustPath);
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("ecsGQLP")
    public Path getEffectiveCoolingSetpointPath() {
        return effectiveCoolingSetpointPath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("ecsGQLP.index")
    public int getEffectiveCoolingSetpointPathIndex() {
        return getPathIndex(effectiveCoolingSetpointPath);
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("ehsGQLP")
    public Path getEffectiveHeatingSetpointPath() {
        return effectiveHeatingSetpointPath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("ehsGQLP.index")
    public int getEffectiveHeatingSetpointPathIndex() {
        return getPathIndex(effectiveHeatingSetpointPath);
    }

    /**
     * Base setpoint paths are the ones the BaseSetpoint adjustment type names; they are built for
     * every prefix whatever adjustmentType holds.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("bcsGQLP")
    public Path getBaseCoolingSetpointPath() {
        return baseCoolingSetpointPath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("bcsGQLP.index")
    public int getBaseCoolingSetpointPathIndex() {
        return getPathIndex(baseCoolingSetpointPath);
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("bcsMinGQLP")
    public Path getBaseCoolingSetpointMinValuePath() {
        return baseCoolingSetpointMinValuePath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("bcsMinGQLP.index")
    public int getBaseCoolingSetpointMinValuePathIndex() {
        return getPathIndex(baseCoolingSetpointMinValuePath);
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("bcsMaxGQLP")
    public Path getBaseCoolingSetpointMaxValuePath() {
        return baseCoolingSetpointMaxValuePath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("bcsMaxGQLP.index")
    public int getBaseCoolingSetpointMaxValuePathIndex() {
        return getPathIndex(baseCoolingSetpointMaxValuePath);
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("bhsGQLP")
    public Path getBaseHeatingSetpointPath() {
        return baseHeatingSetpointPath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("bhsGQLP.index")
    public int getBaseHeatingSetpointPathIndex() {
        return getPathIndex(baseHeatingSetpointPath);
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("bhsMinGQLP")
    public Path getBaseHeatingSetpointMinValuePath() {
        return baseHeatingSetpointMinValuePath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("bhsMinGQLP.index")
    public int getBaseHeatingSetpointMinValuePathIndex() {
        return getPathIndex(baseHeatingSetpointMinValuePath);
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("bhsMaxGQLP")
    public Path getBaseHeatingSetpointMaxValuePath() {
        return baseHeatingSetpointMaxValuePath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("bhsMaxGQLP.index")
    public int getBaseHeatingSetpointMaxValuePathIndex() {
        return getPathIndex(baseHeatingSetpointMaxValuePath);
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("eiGQLP")
    public Path getEditIncrementPath() {
        return editIncrementPath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("eiGQLP.index")
    public int getEditIncrementPathIndex() {
        return getPathIndex(editIncrementPath);
    }

    /**
     * SETPOINT_ADJUST_LIMIT has a single segment, so with the default prefix this becomes
     * cp1/setpt/act_setpt_adjust_lim.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("salGQLP")
    public Path getSetpointAdjustLimitPath() {
        return setpointAdjustLimitPath;
    }

    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = NegativeOneFilter.class)
    @JsonProperty("salGQLP.index")
    public int getSetpointAdjustLimitPathIndex() {
        return getPathIndex(setpointAdjustLimitPath);
    }

    @Override
    public void setConditionalKey(ConditionalKey conditionalKey) {
        // A key that ConditionalLibrarian reports as none is stored as null, which is what makes
        // fetchUsingConditional return false for it.
        if(ConditionalLibrarian.isNoneConditional(conditionalKey))
            this.conditionalKey = null;
        else
            this.conditionalKey = conditionalKey;
    }

    @Override
    public ConditionalKey getConditionalKey() {
        return conditionalKey;
    }

    @Override
    public boolean fetchUsingConditional() {
        // True only when a key that is not none was set, because the setter stores none keys as
        // null.
        return conditionalKey!=null;
    }

    /**
     * Joins the prefix and a suffix with one slash; for prefix cp1/setpt and suffix
     * setpoints/occupied_heating the result is cp1/setpt/setpoints/occupied_heating.
     */
    private GQLPath getQualifiedPath(String property) {
        return new GQLPath(pathToSetpointMicroblock + "/" + property);
    }

    @Override
    public boolean hasErrors() {
        // Because the setter stores blank input as null, the isEmpty check covers the no-prefix
        // case; a present prefix is an error only when the parser rejects it as a GQL expression.
        return StringUtils.isEmpty(pathToSetpointMicroblock) || !ExpressionParser.isValidGQLExpression(pathToSetpointMicroblock);
    }

    /**
     * Unlike collectGQLPaths, this returns only the two independently set paths, and only while a
     * prefix is present; an empty list means no prefix.
     */
    public List<Path> collectSearchablePaths() {
        List<Path> paths = new ArrayList<>();

        if(hasPathToSetpointMicroblock()) {
            // These values are added as stored, so an entry is null if the matching setter was
            // given null.
            paths.add(hvacModePath);
            paths.add(occupiedStatusPath);
        }

        return paths;
    }
}
