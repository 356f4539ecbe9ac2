/*
 * Defines a fixed set of BACnet property identifiers, each pairing a numeric id with a hyphenated
 * text name and exposing both through the PropertyIdentifier interface. Static lookups by number
 * or by name go through LookupCache. That cache is built once, the first time either lookup is
 * called, by walking every constant. The number lookup indexes an array sized from LARGEST_ID, so
 * every constant's id must stay within 0..LARGEST_ID or building the cache throws
 * ArrayIndexOutOfBoundsException.
 */
package com.callazo.green.addonsupport.bacnet.api.property;

import com.callazo.green.addonsupport.bacnet.property.PropertyIdentifier;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This enumerated type represents all known ALC BACnet property identifiers.
 */

public enum ALCPropertyIdentifiers implements PropertyIdentifier {
    /**
     * Ids start at 4096 and rise in steps of one, but the sequence has gaps; a lookup of an id
     * that falls in a gap returns null.
     */
    maxCoolFlow(4096,"max-cool-flow"),
    maxHeatFlow(4097,"max-heat-flow"),
    minOccFlow(4098,"min-occ-flow"),
    minUnoccFlow(4099,"min-unocc-flow"),
    minAuxHeatFlow(4100,"min-aux-heat-flow"),
    flowAtOneInch(4101,"flow-at-one-inch"),
    flowCalibration(4102,"flow-calibration"),
    sensCalibration(4103,"sens-calibration"),
    auxHeatLock(4104,"aux-heat-lock"),
    damperLock(4105,"damper-lock"),
    flowSetptLock(4106,"flow-setpt-lock"),
    autoZero(4107,"auto-zero"),
    tabMode(4108,"tab-mode"),
    parPrgDevId(4109,"par-prg-dev-id"),
    parPrgObjId(4110,"par-prg-obj-id"),
    airSourceObjId(4111,"air-source-obj-id"),
    occupiedMode(4112,"occupied-mode"),
    heatMode(4113,"heat-mode"),
    cooling(4114,"cooling"),
    heating(4115,"heating"),
    auxHeat(4116,"aux-heat"),
    damper(4117,"damper"),
    flowActual(4118,"flow-actual"),
    flowSetpt(4119,"flow-setpt"),
    airFlowObjId(4120,"air-flow-obj-id"),
    lockFlags(4121,"lock-flags"),
    loopConfig(4122,"loop-config"),
    sensConfig(4123,"sens-config"),
    dampConfig(4124,"damp-config"),
    flowRawPct(4125,"flow-raw-pct"),
    flowRawSetpt(4126,"flow-raw-setpt"),
    movesToday(4127,"moves-today"),
    movesYesterday(4128,"moves-yesterday"),
    fanLock(4129,"fan-lock"),
    fanOutput(4130,"fan-output"),
    propStatFlags(4131,"prop-stat-flags"),
    tabTechName(4132,"tab-tech-name"),
    tabOrgName(4133,"tab-org-name"),
    lastTabDate(4134,"lastTabDate"),
    displayName(4135,"display-name"),
    ownPrgObjId(4136,"own-prg-obj-id"),
    ovrFlags(4137,"ovr-flags"),
    maxCoolFlowOvr(4138,"max-cool-flow-ovr"),
    minOccFlowOvr(4139,"min-occ-flow-ovr"),
    tabParsSeal(4140,"tab-pars-seal"),
    lockFlagsBool(4141,"lock-flags-bool"),
    propStatFlagsBool(4142,"prop-stat-flags-bool"),
    bafVersion(4143,"baf-version"),
    /**
     * Ids 4144 to 4152 have no constant, so lookup(4150) returns null.
     */
    alcSerialNumber(4153,"alc-serial-number"),
    varsAirSourceObjId(4159,"vars-airsource-obj-id"),
    varsAirSourceDevId(4160,"vars-airsource-dev-id"),
    continousProportional(4163,"recalculate-prop-every-pass"),
    deadBand(4164,"deadband"),
    rampTime(4165,"pid-output-slew-0-to-100"),
    /**
     * A second block of ids begins at 4501; ids 4166 to 4500 are unassigned.
     */
    pdMinCoolPosition(4501,"pd-min-cool-postion"),
    pdMaxCoolPosition(4502,"pd-max-cool-position"),
    pdMinReheatPosition(4503,"pd-min-reheat-position"),
    pdMinHeatPosition(4504,"pd-min-heat-position"),
    pdMaxHeatPosition(4505,"pd-max-heat-position"),
    pdVentPosition(4506,"pd-vent-position"),
    pdReheatLock(4507,"pd-reheat-lock"),
    pdDamperLock(4508,"pd-damper-lock"),
    pdAutoZero(4509,"pd-auto-zero"),
    pdTabMode(4510,"pd-tab-mode"),
    pdUseSupplyAir(4511,"pd-use-supply-air"),
    pdCooling(4512,"pd-cooling"),
    pdHeating(4513,"pd-heating"),
    pdReheat(4514,"pd-reheat"),
    pdDamper(4515,"pd-damper"),
    pdRH(4516,"pd-rh"),
    pdIAQ(4517,"pd-iaq"),
    pdAhuMode(4518,"pd-ahu-mode"),
    pdTerminalType(4519,"pd-terminal-type"),
    pdHeatType(4520,"pd-heat-type"),
    pdTerminalMode(4521,"pd-terminal-mode"),
    ptAirflowMode(4522,"pd-airflow-mode"),
    pdHeatEnable(4523,"pd-heat-enable"),
    pdAirflowObjId(4524,"pd-airflow-obj-id"),
    pdLockFlags(4525,"pd-lock-flags"),
    pdLoopConfig(4526,"pd-loop-config"),
    pdDampConfig(4527,"pd-damp-config"),
    pdMovesToday(4528,"pd-moves-today"),
    pdMovesYesterday(4529,"pd-moves-yesterday"),
    pdFanLock(4530,"pd-fan-lock"),
    pdFanOutput(4531,"pd-fan-output"),
    pdPropStatFlags(4532,"pd-prop-stat-flags"),
    pdTabTechName(4533,"pd-tab-tech-name"),
    pdTabOrgName(4534,"pd-tab-org-name"),
    pdLastTabDate(4535,"pd-last-tab-date"),
    pdDisplayName(4536,"pd-display-name"),
    pdOwnPrgObjId(4537,"pd-own-prg-obj-id"),
    pdOvrFlags(4538,"pd-ovr-flags"),
    pdMinCoolPositionOvr(4539,"pd-min-cool-position-ovr"),
    pdMaxCoolPositionOvr(4540,"pd-max-cool-position-ovr"),
    pdMinReheatPositionOvr(4541,"pd-min-reheat-position-ovr"),
    pdMinHeatPositionOvr(4542,"pd-min-heat-position-ovr"),
    pdMaxHeatPositionOvr(4543,"pd-max-heat-position-ovr"),
    pdVentPositionOvr(4544,"pd-vent-position-ovr"),
    pdTabParsSeal(4545,"pd-tab-pars-seal"),
    pdLockFlagsBool(4546,"pd-lock-flags-bool"),
    pdPropStatFlagsBool(4547,"pd-prop-stat-flags-bool"),
    pdBpdVersion(4548,"pd-bpd-version"),
    pdFullOpen(4549,"pd-full-open"),
    pdMinCoolDes(4550,"pd-min-cool-des"),
    pdMaxCoolDes(4551,"pd-max-cool-des"),
    pdMinReheatDes(4552,"pd-min-reheat-des"),
    pdMinHeatDes(4553,"pd-min-heat-des"),
    pdMaxHeatDes(4554,"pd-max-heat-des"),
    pdMinCoolCfm(4555,"pd-min-cool-cfm"),
    pdMaxCoolCfm(4556,"pd-max-cool-cfm"),
    pdMinReheatCfm(4557,"pd-min-reheat-cfm"),
    pdMinHeatCfm(4558,"pd-min-heat-cfm"),
    pdMaxHeatCfm(4559,"pd-max-heat-cfm"),
    /**
     * A third block of ids begins at 4701; 4560 to 4700 are unassigned.
     */
    bypMaxFlow(4701,"byp-max-flow"),
    bypMinFlow(4702,"byp-min-flow"),
    bypVersion(4703,"byp-version"),
    bypDspLock(4704,"byp-dsp-lock"),
    bypCommandedPosition(4705,"byp-commanded-position"),
    bypAhuMode(4706,"byp-ahu-mode"),
    bypLatOverride(4707,"byp-lat-override"),
    bypDamperMotion(4708,"byp-damper-motion"),
    bypDamper(4709,"byp-damper"),
    bypDuctStatic(4710,"byp-duct-static"),
    bypWkgDsp(4711,"byp-wkg-dsp"),
    bypCalActive(4712,"byp-cal-active"),
    bypDspWire(4713,"byp-dsp-wire"),
    bypLatWire(4714,"byp-lat-wire"),
    bypDuctSpSetpt(4715,"byp-duct-sp-setpt"),
    bypLatSetpt(4716,"byp-lat-setpt"),
    bypCalibrationSetpt(4717,"byp-calibration-setpt"),
    bypDspSetptOvr(4718,"byp-dsp-setpt-ovr"),
    bypLatSetptOvr(4719,"byp-lat-setpt-ovr"),
    bypCalSetptOvr(4720,"byp-cal-setpt-ovr"),
    bypSetptCalDone(4721,"byp-setpt-cal-done"),
    /**
     * This is the highest id in the set and equals LARGEST_ID, so it occupies the last slot of the
     * lookup array.
     */
    propStatFlags2Bool(4722,"prop-stat-flags2-bool");
    // If you make any changes to this file, remember to also change the LARGEST_ID field below!

    private final int id;
    @NotNull
    private final String name;

    /**
     * Enum constructors run during class initialization, before LookupCache can read getId or
     * getName.
     */
    ALCPropertyIdentifiers(int id, @NotNull String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    @NotNull
    public String getName() {
        return name;
    }

    /**
     * Delegates to the shared cache; returns null for negative ids, ids above LARGEST_ID and
     * unassigned ids inside the range.
     */
    @Nullable
    public static ALCPropertyIdentifiers lookup(int number) {
        return LazyCacheHolder.cache.lookup(number);
    }

    /**
     * Matches the name exactly as stored, case-sensitive; returns null when no constant carries
     * that name.
     */
    @Nullable
    public static ALCPropertyIdentifiers lookup(@NotNull String name) {
        return LazyCacheHolder.cache.lookup(name);
    }

    /**
     * Sets the lookup array length to 4723, so an id greater than this value would break cache
     * construction.
     */
    private static final int LARGEST_ID = 4722;  // make sure to change this if the above set changes

    /**
     * The JVM initializes this nested class only when cache is first referenced, which happens on
     * the first lookup call, and runs that initialization once.
     */
    private static class LazyCacheHolder {
        // Lazy creation of the cache on demand
        public static LookupCache cache = new LookupCache();
    }

    private static class LookupCache {
        /**
         * Indexed directly by id, so slots 0 to 4095 and every unassigned id stay null; the array
         * trades memory for constant-time lookup.
         */
        ALCPropertyIdentifiers[] cache = new ALCPropertyIdentifiers[LARGEST_ID+1];
        Map<String, ALCPropertyIdentifiers> map = new HashMap<>();

        /**
         * Walks values() in declaration order; if two constants shared an id or a name, the later
         * one would overwrite the earlier in the array or map.
         */
        LookupCache() {
            for (ALCPropertyIdentifiers type : ALCPropertyIdentifiers.values()) {
                cache[type.getId()] = type;
                map.put(type.getName(), type);
            }
        }

        ALCPropertyIdentifiers lookup(int num) {
            // The bounds check turns out-of-range ids into null instead of an exception; for
            // example, -1 and 5000 both return null, while 4722 returns propStatFlags2Bool.
            return num >= 0 && num < cache.length ? cache[num] : null;
        }

        ALCPropertyIdentifiers lookup(String name) {
            // HashMap.get returns null both for unknown names and for a null argument.
            return map.get(name);
        }
    }
}
