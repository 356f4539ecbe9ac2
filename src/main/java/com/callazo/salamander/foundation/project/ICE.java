package com.callazo.salamander.foundation.project;

import com.callazo.salamander.foundation.connection.SalConnection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * One ICE of a piece of equipment: a selectable item of a category (or a global ICE with no
 * category) with its engineering options, links to other ICEs, and the points, sequence,
 * configuration text, help, program spec and bacview data it adds to the equipment. Texts and
 * options not set by a factory are loaded from the connection on first request and then cached.
 */
public class ICE extends Instance implements Cloneable {
    private ICECategory iceCategory;
    private Equipment equipment;
    private boolean isSelected;
    private boolean isHidden;
    private boolean breaksZNRules;
    private boolean isUseInCtrlSpecBuilder;
    private boolean isUseInEngineering;
    private boolean isGlobalIce;
    private boolean hasEngineeringOptions;

    private List<EngineeringOption> engineeringOptions;
    private List<Link> links;

    private PointList points;
    private SequenceOfOperation sequence;
    private ConfigurationText configurationText;
    private IceHelp iceHelp;
    private ProgramSpec programSpec;
    private List<BacviewText> bacviewTextList = new Vector<BacviewText>();
    private List<BacviewAlarm> bacviewAlarmList;

    public ICE(ICECategory iceCategory, String referenceName, String displayName, boolean selected, boolean hidden,
               boolean breaksZNRules, boolean isUseInCtrlSpecBuilder, boolean isUseInEngineering, boolean isGlobalIce) {
        this.setReferenceName(referenceName);
        this.setDisplayName(displayName);
        this.iceCategory = iceCategory;
        this.isSelected = selected;
        this.isHidden = hidden;
        this.breaksZNRules = breaksZNRules;
        this.isUseInCtrlSpecBuilder = isUseInCtrlSpecBuilder;
        this.isUseInEngineering = isUseInEngineering;
        this.isGlobalIce = isGlobalIce;
        // A global ICE has no category, so its equipment stays null until setEquipment is called.
        // The getters that load texts, points and help from the connection throw until then.
        if (iceCategory != null)
            this.equipment = iceCategory.getEquipment();
    }

    public ICECategory getIceCategory() {
        return iceCategory;
    }

    public Equipment getEquipment() {
        return equipment;
    }

    public void setEquipment(Equipment equipment) {
        this.equipment = equipment;
    }

    /**
     * Needs the equipment to be set; otherwise this throws.
     */
    public SalConnection getConnection() {
        return getEquipment().getConnection();
    }

    public boolean isMetric() {
        return equipment != null && equipment.isMetric();
    }

    public boolean isGlobalIce() {
        return isGlobalIce;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public boolean breaksZNRules() {
        return breaksZNRules;
    }

    public boolean isUseInCtrlSpecBuilder() {
        return isUseInCtrlSpecBuilder;
    }

    public boolean isUseInEngineering() {
        return isUseInEngineering;
    }

    // ---- selection ----

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Selecting an ICE also selects its default engineering option when none is selected yet.
     */
    public void setSelection(boolean selected) {
        setSelection(selected, true);
    }

    /**
     * @param selected             the new selection
     * @param selectDefaultOption  when selecting, select the default option if no option is selected
     */
    public void setSelection(boolean selected, boolean selectDefaultOption) {
        this.isSelected = selected;
        // isSelected is set first. If this check loads the options, getEngineeringOptions already
        // selects the default, and the null test then finds it selected.
        if (selected && selectDefaultOption && hasEngineeringOptions() && getSelectedEngineeringOption() == null)
            selectDefaultEngineeringOption();
    }

    /**
     * @return true when a selected ICE of the same equipment includes this one through a link
     */
    public boolean isIncluded() {
        if (equipment == null)
            return false;
        for (ICE includer : equipment.getWhoIncludes(this)) {
            // An ICE that links to itself does not count as included.
            if (includer != this && includer.isSelected())
                return true;
        }
        return false;
    }

    // ---- links ----

    /**
     * Links not set by a factory are loaded from the connection once.
     */
    private List<Link> getLinks() {
        if (links == null) {
            List<Link> loaded = null;
            // With no equipment or connection, the empty list is still cached. A later
            // setEquipment therefore does not load the links.
            if (equipment != null && equipment.getConnection() != null)
                loaded = getConnection().getLinks(equipment.getType(), equipment.getVersion(), getReferenceName());
            // The list is copied, so addLink never adds to the list the connection returned.
            links = loaded == null ? new ArrayList<Link>() : new ArrayList<Link>(loaded);
        }
        return links;
    }

    public void addLink(Link link) {
        getLinksForWrite().add(link);
    }

    private List<Link> getLinksForWrite() {
        // Adding a link before any read creates the list here. The connection is then never asked
        // for links.
        if (links == null)
            links = new ArrayList<Link>();
        return links;
    }

    public void clearLinks() {
        // The list is set empty rather than null, so the links are not loaded again.
        links = new ArrayList<Link>();
    }

    public boolean hasLinks(String type) {
        return !getLinks(type).isEmpty();
    }

    public List<Link> getIncludes() {
        return getLinks(Link.INCLUDE);
    }

    public List<Link> getExcludes() {
        return getLinks(Link.EXCLUDE);
    }

    private List<Link> getLinks(String type) {
        List<Link> result = new ArrayList<Link>();
        for (Link link : getLinks()) {
            // Types are matched ignoring case. A link with a null type is never returned by any
            // type.
            if (link.getType() != null && link.getType().equalsIgnoreCase(type))
                result.add(link);
        }
        return result;
    }

    // ---- engineering options ----

    public boolean hasEngineeringOptions() {
        return hasEngineeringOptions;
    }

    public void setHasEngineeringOptions(boolean hasEngineeringOptions) {
        this.hasEngineeringOptions = hasEngineeringOptions;
    }

    /**
     * Options not set by a factory are loaded from the connection once; the default option is
     * then selected when the ICE is selected.
     */
    public List<EngineeringOption> getEngineeringOptions() {
        if (engineeringOptions == null) {
            List<EngineeringOption> loaded = null;
            // Without the flag, nothing is loaded and the ICE has an empty option list.
            if (hasEngineeringOptions && equipment != null && equipment.getConnection() != null)
                loaded = getConnection().getEngineeringOptions(equipment.getType(), equipment.getVersion(), getReferenceName());
            setEngineeringOptions(loaded == null ? new ArrayList<EngineeringOption>() : loaded);
            // engineeringOptions is already set at this point, so getSelectedEngineeringOption
            // does not start a second load.
            if (isSelected && getSelectedEngineeringOption() == null)
                selectDefaultEngineeringOption();
        }
        return engineeringOptions;
    }

    public void setEngineeringOptions(List<EngineeringOption> engineeringOptions) {
        this.engineeringOptions = engineeringOptions == null ? new ArrayList<EngineeringOption>() : engineeringOptions;
        for (EngineeringOption option : this.engineeringOptions)
            option.setIce(this);
        // A non-empty list turns the flag on. An empty or null list leaves it as it was.
        if (!this.engineeringOptions.isEmpty())
            this.hasEngineeringOptions = true;
    }

    public EngineeringOption getSelectedEngineeringOption() {
        // With the flag off this returns null, and the options are not loaded.
        if (!hasEngineeringOptions)
            return null;
        for (EngineeringOption option : getEngineeringOptions()) {
            if (option.isSelected())
                return option;
        }
        return null;
    }

    /**
     * Selects the option with the reference name (ignoring case) and deselects the others.
     * @return false, changing nothing, when no option has that name
     */
    public boolean setSelectedEngineeringOption(String optionReferenceName) {
        EngineeringOption match = null;
        for (EngineeringOption option : getEngineeringOptions()) {
            // The first option whose name matches, ignoring case, wins.
            if (option.getReferenceName().equalsIgnoreCase(optionReferenceName)) {
                match = option;
                break;
            }
        }
        if (match == null)
            return false;
        for (EngineeringOption option : getEngineeringOptions())
            option.setSelected(option == match);
        return true;
    }

    private void selectDefaultEngineeringOption() {
        List<EngineeringOption> options = getEngineeringOptions();
        // Only the first default option is selected. If there is none, no option is selected.
        // Other options are not deselected, so callers use this only when none is selected.
        for (EngineeringOption option : options) {
            if (option.isDefault()) {
                option.setSelected(true);
                return;
            }
        }
    }

    public boolean selectedEngineeringOptionHasGraphic() {
        EngineeringOption option = getSelectedEngineeringOption();
        return option != null && option.hasGraphic();
    }

    public boolean hasGraphicOption() {
        return selectedEngineeringOptionHasGraphic();
    }

    public boolean hasLogicOption() {
        EngineeringOption option = getSelectedEngineeringOption();
        return option != null && option.hasLogic();
    }

    // ---- texts ----

    public void setSequenceText(String sequenceText, boolean isMetric) {
        // Without equipment, the sequence is built with no connection.
        this.sequence = new SequenceOfOperation(sequenceText, isMetric, equipment == null ? null : getConnection());
    }

    /**
     * Text loaded from the connection is always treated as non-metric.
     */
    public String getSequenceText() {
        if (this.sequence == null) {
            // This needs equipment with a connection. The loaded text is stored as non-metric,
            // whatever the equipment uses.
            String sequenceText = getConnection().getSequenceText(equipment.getType(), equipment.getVersion(), getReferenceName(), null);
            this.setSequenceText(sequenceText, false);
        }
        return this.sequence.getSequenceAsString();
    }

    /**
     * Adds this ICE's sequence text, then that of its selected option, to the sequence.
     */
    public void addSequenceText(SequenceOfOperation sequenceOfOperation, boolean makeMetric) {
        String text = getSequenceText();
        // Null or empty texts add nothing.
        if (text != null && text.length() > 0)
            sequenceOfOperation.addSequenceText(text, makeMetric);
        EngineeringOption option = getSelectedEngineeringOption();
        if (option != null && option.hasSequenceOfOperation()) {
            String optionText = option.getSequenceText();
            if (optionText != null && optionText.length() > 0)
                sequenceOfOperation.addSequenceText(optionText, makeMetric);
        }
    }

    public void setConfigurationText(String configurationText, boolean isMetric) {
        this.configurationText = new ConfigurationText(configurationText, isMetric, equipment == null ? null : getConnection());
    }

    /**
     * Loaded as non-metric on first use; the same instance, with its overrides, is returned after.
     */
    public ConfigurationText getConfigurationText() {
        if (this.configurationText == null) {
            // Global ICEs pass their flag, so the connection can look them up without a category.
            String text = getConnection().getConfigurationText(equipment.getType(), equipment.getVersion(), getReferenceName(), null, isGlobalIce);
            this.setConfigurationText(text, false);
        }
        return this.configurationText;
    }

    public void setHelpText(String helpText) {
        this.iceHelp = new IceHelp(helpText);
    }

    public IceHelp getIceHelp() {
        if (this.iceHelp == null) {
            String helpText = getConnection().getHelpText(equipment.getType(), equipment.getVersion(), getReferenceName(), null, isGlobalIce);
            this.setHelpText(helpText);
        }
        return iceHelp;
    }

    public void setProgramSpecText(String programSpecText) {
        this.programSpec = new ProgramSpec(programSpecText);
    }

    public ProgramSpec getProgramSpec() {
        if (this.programSpec == null) {
            String text = getConnection().getProgramSpecText(equipment.getType(), equipment.getVersion(), getReferenceName(), null, isGlobalIce);
            this.setProgramSpecText(text);
        }
        return programSpec;
    }

    // ---- points ----

    public void setPoints(PointList points) {
        this.points = points;
    }

    /**
     * Loaded once and then cached; setPoints replaces the cache.
     */
    public PointList getPoints() {
        // A null list from the connection is not cached, so the connection is asked again on the
        // next call.
        if (this.points == null)
            this.points = getConnection().getPointList(equipment.getType(), equipment.getVersion(), getReferenceName(), null);
        return this.points;
    }

    /**
     * Adds this ICE's points, then those of its selected option, to the list.
     */
    public void addPoints(PointList pointList) {
        PointList own = getPoints();
        if (own != null)
            pointList.addPoints(own);
        EngineeringOption option = getSelectedEngineeringOption();
        if (option != null && option.hasPointList()) {
            PointList optionPoints = option.getPoints();
            if (optionPoints != null)
                pointList.addPoints(optionPoints);
        }
    }

    // ---- bacview ----

    public void addBacviewText(BacviewText bacviewText) {
        this.bacviewTextList.add(bacviewText);
    }

    public void addBacviewAlarms(List<BacviewAlarm> bacviewAlarms) {
        // This replaces any alarms held before. A null argument makes the next getBacviewAlarms
        // ask the connection again.
        this.bacviewAlarmList = bacviewAlarms;
    }

    /**
     * The ICE's own text for the screen (cached, ignoring case), or else the selected option's.
     * Empty text is not cached, so the connection is asked again next time.
     */
    public BacviewText getBacviewText(String screenName) {
        BacviewText bacviewText = findBacviewText(screenName);
        // Without equipment, only cached texts and the option's text are used.
        if (bacviewText == null && equipment != null) {
            String text = getConnection().getBacviewText(equipment.getType(), equipment.getVersion(), getReferenceName(), null, screenName);
            if (text != null && text.length() > 0) {
                bacviewText = BacviewText.createBacviewText(screenName, text);
                this.addBacviewText(bacviewText);
            }
        }
        if (bacviewText == null) {
            EngineeringOption option = getSelectedEngineeringOption();
            if (option != null)
                bacviewText = option.getBacviewText(screenName);
        }
        return bacviewText;
    }

    private BacviewText findBacviewText(String screenName) {
        Iterator<BacviewText> iterator = bacviewTextList.iterator();
        while (iterator.hasNext()) {
            BacviewText text = iterator.next();
            // The first cached text for the screen wins, in the order the texts were added.
            if (screenName.equalsIgnoreCase(text.getScreenName()))
                return text;
        }
        return null;
    }

    /**
     * The ICE's alarms followed by those of its selected option; null when there are none.
     * An empty list from the connection is not cached.
     */
    public List<BacviewAlarm> getBacviewAlarms() {
        List<BacviewAlarm> alarms = this.bacviewAlarmList;
        if (alarms == null && equipment != null) {
            alarms = getConnection().getBacviewAlarms(equipment.getType(), equipment.getVersion(), getReferenceName(), null);
            if (alarms != null && !alarms.isEmpty())
                this.bacviewAlarmList = alarms;
        }
        EngineeringOption option = getSelectedEngineeringOption();
        List<BacviewAlarm> optionAlarms = option == null ? null : option.getBacviewAlarms();
        // With no option alarms, the ICE's own list is returned as is, which may be the cached
        // one.
        if (optionAlarms == null || optionAlarms.isEmpty())
            return alarms;
        // A new list holds the ICE's alarms first, then the option's. For example, 2 own alarms
        // and 1 option alarm give a list of 3.
        List<BacviewAlarm> all = new ArrayList<BacviewAlarm>();
        if (alarms != null)
            all.addAll(alarms);
        all.addAll(optionAlarms);
        return all;
    }

    /**
     * The copy has its own link, option and bacview lists (holding the same entries) and the same
     * equipment and category.
     */
    @java.lang.Override
    public Object clone() throws CloneNotSupportedException {
        // The options in the copied list were given the original ICE through setIce, not the copy.
        ICE copy = (ICE) super.clone();
        if (links != null)
            copy.links = new ArrayList<Link>(links);
        if (engineeringOptions != null)
            copy.engineeringOptions = new ArrayList<EngineeringOption>(engineeringOptions);
        // bacviewTextList is never null, so it is copied without a check.
        copy.bacviewTextList = new Vector<BacviewText>(bacviewTextList);
        if (bacviewAlarmList != null)
            copy.bacviewAlarmList = new ArrayList<BacviewAlarm>(bacviewAlarmList);
        return copy;
    }
}
