/*
 * Models one piece of equipment as an ordered list of ICE categories, each holding ICEs that can
 * be selected, plus overrides, global ICEs and per-output identifier sets. Most outputs are
 * derived on demand from the currently selected ICEs, walked in category order: sequence of
 * operation, points, program spec, Bacview alarms and graphic checks. Lookups of external data
 * such as Bacview text, attachments, symbols and templates go through getConnection() using this
 * equipment's type and version. Three values are built on first use and then reused: the flattened
 * ICE list, the engineering option list and the JavaScript validation block. Three flag and URL
 * pairs track whether the schematic, graphic and logic images need redrawing.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.salamander.api.permissions.FilePermissionsGroup;
import com.callazo.salamander.api.view.ViewRendererAPI;
import com.callazo.salamander.api.view.ViewSize;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.definitions.TemplateDef;
import com.callazo.salamander.foundation.datastore.factory.CloneFactory;
import com.callazo.salamander.foundation.project.xml.writer.EquipmentWriter;
import com.callazo.salamander.foundation.types.EquipmentClassification;
import com.callazo.salamander.foundation.types.Sal;
import com.callazo.salamander.foundation.types.TemplateName;
import com.callazo.salamander.foundation.types.identifier.BacviewFileIdentifier;
import com.callazo.salamander.foundation.types.identifier.BacviewIdentifier;
import com.callazo.salamander.foundation.types.identifier.EquipmentTouchIdentifier;
import com.callazo.salamander.foundation.types.identifier.GraphicIdentifier;
import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;
import com.callazo.salamander.foundation.types.identifier.ParseFileIdentifier;
import com.callazo.salamander.foundation.types.identifier.ProgramSpecIdentifier;
import com.callazo.salamander.foundation.types.identifier.SchematicIdentifier;
import com.callazo.salamander.logging.SalamanderLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.dom4j.Element;

/**
 * Relies on EquipmentBase for getConnection(), type, version, display names, isMetric() and the
 * user point list used by getPoints and removePoint.
 */
public class Equipment extends EquipmentBase {

	/**
	 * Order matters here: previous and next navigation, the flattened ICE list and every
	 * selected-ICE list all follow this list's order.
	 */
	private List<ICECategory> iceCategories = new Vector<ICECategory>();
	/**
	 * Passed to each SequenceOfOperation built by this class so that overridden values apply to
	 * its text.
	 */
	private List<Overridable> overrides = new Vector<Overridable>();
	/**
	 * Acts as the allow-list for addGlobalICE: a global ICE can be added only if an entry here has
	 * the same reference name.
	 */
	private List<ICE> validGlobalICEs = new ArrayList<ICE>();
 	/**
 	 * Holds global ICEs at caller-chosen positions; addGlobalICE inserts by index and
 	 * deleteGlobalICE removes by index.
 	 */
 	private List<ICE> globalICEs = new ArrayList<ICE>();
	/**
	 * Cache for getJSValidationData; null means the script has not been generated yet.
	 */
	private String validationString = null;
	private long sortOrder = 0;
	private String equipmentCategoryReferenceName;

	private boolean isUseInCtrlSpecBuilder = true;

	private boolean isUseInEngineering = true;
	private String icon = "";
	private String restriction;

	private boolean useUnitaryNaming = false;

	/**
	 * True when the selections have been modified since the schematic image was last drawn.
	 */
	private boolean selectionsModifiedForSchematic = true;
	/**
	 * schematicImageUrl contains the URL of the image drawn for the current selections.
	 */
	private String schematicImageUrl = "";

	/**
	 * True when the selections have been modified since the graphic image was last drawn.
	 */
	private boolean selectionsModifiedForGraphic = true;
	/**
	 * graphicImageUrl contains the URL of the image drawn for the current selections.
	 */
	private String graphicImageUrl = "";

	/**
	 * True when the selections have been modified since the logic image was last drawn.
	 */
	private boolean selectionsModifiedForLogic = true;
	/**
	 * logicImageUrl contains the URL of the image drawn for the current selections.
	 */
	private String logicImageUrl = "";


	/**
	 * Holds an EquipmentClassification value as a plain int; the constructor sets it to NORMAL and
	 * isMarkedForZN compares it against ZN.
	 */
	private int equipmentClassificationValue;

    /**
     * Screen texts already fetched or added; getBacviewText searches this list first and appends
     * anything it loads.
     */
    private List<BacviewText> bacviewTextList = new Vector<BacviewText>();

    /**
     * Each set records which output identifiers this equipment supports; the matching hasX method
     * is true exactly when its set is non-empty, and sets drop repeated identifiers.
     */
    private Set<LogicIdentifier>          logicTypes          = new HashSet<LogicIdentifier>();
    private Set<GraphicIdentifier>        graphicTypes        = new HashSet<GraphicIdentifier>();
    private Set<BacviewIdentifier>        bacviewTypes        = new HashSet<BacviewIdentifier>();
    private Set<BacviewFileIdentifier>    bacviewFileTypes    = new HashSet<BacviewFileIdentifier>();
    private Set<EquipmentTouchIdentifier> equipmentTouchTypes = new HashSet<EquipmentTouchIdentifier>();
    private Set<ProgramSpecIdentifier>    programSpecTypes    = new HashSet<ProgramSpecIdentifier>();
    private Set<SchematicIdentifier>      schematicTypes      = new HashSet<SchematicIdentifier>();
    private Set<ParseFileIdentifier>      parseFileTypes = new HashSet<ParseFileIdentifier>();

    private boolean hasConfigurationText = false;

    private boolean hasSequenceOfOperations = false;

    private boolean hasPoints = false;

    /**
     * Set to true if this equipment can be associated with a driver.
     */
    private boolean hasDriver = false;

    /**
     * Driver choices offered for this equipment, with the chosen name in selectedDriverName; no
     * check here ties the selection to this list.
     */
    private List<String> validDriverNames = new ArrayList<String>();
    private String selectedDriverName;

    private String selectedLonMappingFileName;

    /**
     * Locale used for this equipment
     */
    private Locale locale = Locale.ENGLISH;

    private FilePermissionsGroup permissionsGroup;

    private SelectionMappingManager selectionMappingManager;

    private List<SupportedLocale> supportedLocales = new ArrayList<SupportedLocale>();

    /**
     * Lazily built caches; getAllIces and getAllOptions fill them on the first call and return the
     * same list afterwards.
     */
    private List<ICE> allIces;
    private List<EngineeringOption> allOptions;

    /**
     * Type name that marks the generic equipment; isGeneric compares against it ignoring case.
     */
    private static final String CCN_GENERIC_EQUIPMENT = "ccn_generic_device";

    private static final SalamanderLogger trace = new SalamanderLogger(Equipment.class);
    private Sal sal;

    /**
     * The display name is also used as the type display name, and the classification starts as
     * NORMAL.
     */
    public Equipment(String displayName, String type, String version) {
        this.setType(type);
        this.setVersion(version);
        this.setDisplayName(displayName);
        this.setTypeDisplayName(displayName);
		this.equipmentClassificationValue = EquipmentClassification.NORMAL.getValue();
    }

    /**
     * Creates the category with a back reference to this equipment and appends it, so it comes
     * last in navigation and in selected-ICE order.
     */
    public ICECategory addIceCategory(String referenceName, String name, boolean isMultiSelect, boolean isUseInCtrlSpecBuilder, boolean isUseInEngineering) {
        ICECategory iceCategory = new ICECategory(this, referenceName, name, isMultiSelect, isUseInCtrlSpecBuilder, isUseInEngineering);
        this.iceCategories.add(iceCategory);
        return iceCategory;
    }

	  /**
	   * Each of the three image flags starts true, so before any setter call the image counts as
	   * needing a draw for the current selections.
	   */
	  public boolean isSelectionsModifiedForSchematic() {
        return selectionsModifiedForSchematic;
    }

    public void setSelectionsModifiedForSchematic(boolean selectionsModifiedForSchematic) {
        this.selectionsModifiedForSchematic = selectionsModifiedForSchematic;
    }

    public String getSchematicImageUrl() {
        return schematicImageUrl;
    }

    public void setSchematicImageUrl(String schematicImageUrl) {
        this.schematicImageUrl = schematicImageUrl;
    }

  	public boolean isSelectionsModifiedForGraphic() {
        return selectionsModifiedForGraphic;
    }

    public void setSelectionsModifiedForGraphic(boolean selectionsModifiedForGraphic) {
        this.selectionsModifiedForGraphic = selectionsModifiedForGraphic;
    }

    public String getGraphicImageUrl() {
        return graphicImageUrl;
    }

    public void setGraphicImageUrl(String graphicImageUrl) {
        this.graphicImageUrl = graphicImageUrl;
    }

  	public boolean isSelectionsModifiedForLogic() {
        return selectionsModifiedForLogic;
    }

    public void setSelectionsModifiedForLogic(boolean selectionsModifiedForLogic) {
        this.selectionsModifiedForLogic = selectionsModifiedForLogic;
    }

    public String getLogicImageUrl() {
        return logicImageUrl;
    }

    public void setLogicImageUrl(String logicImageUrl) {
        this.logicImageUrl = logicImageUrl;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }

	/**
	 * True only when the stored classification equals the ZN value; any other value, including
	 * NORMAL, gives false.
	 */
	public boolean isMarkedForZN() {
		return (equipmentClassificationValue == EquipmentClassification.ZN.getValue());

	}

	/**
	 * Scans every ICE, not just the selected ones, and ignores hidden ICEs.
	 */
	public boolean isBreaksZNRules() {
		List<ICE> iceList = getAllIces();
		boolean breaksZNRules = false;
		// The loop stops at the first visible ICE that breaks the rules, so the result is true as
		// soon as one is found.
		for(Iterator iterator = iceList.iterator(); iterator.hasNext() && !breaksZNRules;) {
			ICE ice = (ICE)iterator.next();
			breaksZNRules = !ice.isHidden() && (ice.breaksZNRules());
		}
		return breaksZNRules;
	}

  public String getEquipmentCategoryReferenceName() {
	return equipmentCategoryReferenceName;
}

public void setEquipmentCategoryReferenceName(String equipmentCategoryReferenceName) {
	this.equipmentCategoryReferenceName = equipmentCategoryReferenceName;
}

public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

    public String getRestriction() {
		return restriction;
	}

	public void setRestriction(String restriction) {
		this.restriction = restriction;
	}

	public boolean isUseUnitaryNaming() {
		return useUnitaryNaming;
	}

	public void setUseUnitaryNaming(boolean useUnitaryNaming) {
		this.useUnitaryNaming = useUnitaryNaming;
	}

	/**
	 * Returns the live set, so callers that change it change this equipment's logic support and
	 * hasLogic().
	 */
	public Set<LogicIdentifier> getLogicTypes() {
        return logicTypes;
    }

    /**
     * Merges into the existing set; identifiers already present are not added twice.
     */
    public void addLogicTypes(List<LogicIdentifier> logicTypes) {
        this.logicTypes.addAll(logicTypes);
    }

    public Set<GraphicIdentifier> getGraphicTypes() {
        return graphicTypes;
    }

    public void addGraphicTypes(List<GraphicIdentifier> graphicTypes) {
        this.graphicTypes.addAll(graphicTypes);
    }

    public Set<BacviewFileIdentifier> getBacviewFileTypes() {
        return bacviewFileTypes;
    }

    public void addBacviewFileTypes(List<BacviewFileIdentifier> bacviewFileTypes) {
        this.bacviewFileTypes.addAll(bacviewFileTypes);
    }

    public void addEquipmentTouchTypes(List<EquipmentTouchIdentifier> equipmentTouchTypes) {
        this.equipmentTouchTypes.addAll(equipmentTouchTypes);
    }

    public Set<BacviewIdentifier> getBacviewTypes() {
        return bacviewTypes;
    }

    public void addBacviewTypes(List<BacviewIdentifier> bacviewTypes) {
        this.bacviewTypes.addAll(bacviewTypes);
    }

    public Set<ProgramSpecIdentifier> getProgramSpecTypes() {
        return programSpecTypes;
    }

    public void addProgramSpecTypes(List<ProgramSpecIdentifier> programSpecTypes) {
        this.programSpecTypes.addAll(programSpecTypes);
    }

    public Set<SchematicIdentifier> getSchematicTypes() {
        return schematicTypes;
    }

    public void addSchematicTypes(List<SchematicIdentifier> schematicTypes) {
        this.schematicTypes.addAll(schematicTypes);
    }

    public Set<ParseFileIdentifier> getParseFileTypes() {
        return parseFileTypes;
    }

    public void addParseFileTypes(List<ParseFileIdentifier> parseFileTypes) {
        this.parseFileTypes.addAll(parseFileTypes);
    }

    public Locale getLocale() {
        return this.locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Builds a new list on each call holding non-hidden categories in their stored order.
     */
    public List<ICECategory> getVisibleIceCategories() {
        List<ICECategory> visibleIceCategoryList = new Vector<ICECategory>();
        for (ICECategory iceCategory : this.iceCategories) {
            if (!iceCategory.isHidden()) {
                visibleIceCategoryList.add(iceCategory);
            }
        }
        return visibleIceCategoryList;
    }

    public List<ICECategory> getAllIceCategories() {
        return iceCategories;
    }

    public void setAllIceCategories(List<ICECategory> iceCategories) {
        this.iceCategories = iceCategories;
    }

    /**
     * Matches ignoring case and returns the first match, or null when no category matches or
     * referenceName is null.
     */
    public ICECategory getIceCategory(String referenceName) {
        ICECategory iceCategory = null;
        for (Iterator iceCategoryIterator = this.iceCategories.iterator();
             iceCategoryIterator.hasNext() && iceCategory == null;) {
            ICECategory myIceCategory = (ICECategory) iceCategoryIterator.next();
            String myReferenceName = myIceCategory.getReferenceName();
            if (myReferenceName.equalsIgnoreCase(referenceName)) {
                iceCategory = myIceCategory;
            }
        }
        return iceCategory;
    }

    public ICECategory getPreviousIceCategory(String iceCategoryReferenceName) {
        return getIceCategory(iceCategoryReferenceName, -1);
    }

    public ICECategory getNextIceCategory(String iceCategoryReferenceName) {
        return getIceCategory(iceCategoryReferenceName, 1);
    }

    /**
     * Moves by increment from the named category's position. With categories [A, B, C], next of B
     * gives C, next of C gives index 3 and null, previous of A gives index -1 and null, and an
     * unknown name gives null.
     */
    private ICECategory getIceCategory(String iceCategoryReferenceName, int increment) {
        ICECategory iceCategory = null;
        ICECategory currentIceCategory = getIceCategory(iceCategoryReferenceName);
        if (currentIceCategory != null) {
            // indexOf finds the first element equal to the category found above.
            int index = iceCategories.indexOf(currentIceCategory);
            index += increment;
            if (index > -1 && index < iceCategories.size()) {
                iceCategory = iceCategories.get(index);
            }
        }
        return iceCategory;
    }

    /**
     * Searches the cached flattened ICE list ignoring case and stops at the first match; a null
     * name matches nothing and returns null.
     */
    public ICE getIce(String referenceName) {
        ICE ice = null;
        List iceList = this.getAllIces();
        for (Iterator iceIterator = iceList.iterator();
             iceIterator.hasNext() && ice == null;) {
            ICE myIce = (ICE) iceIterator.next();
            String iceReferenceName = myIce.getReferenceName();
            if (iceReferenceName.equalsIgnoreCase(referenceName)) {
                ice = myIce;
            }
        }
        return ice;
    }

    /**
     * Searches every engineering option of every ICE, ignoring case, and returns the first match
     * or null.
     */
    public EngineeringOption getOption(String referenceName) {
        List<EngineeringOption> optionList = this.getAllOptions();
        for (EngineeringOption option : optionList) {
            if (option.getReferenceName().equalsIgnoreCase(referenceName)) {
                return option;
            }
        }
        return null;
    }

    /**
     * Compares reference names with exact case, and adds an ICE once for each of its include links
     * that targets the given ICE, so it can appear more than once.
     */
    public List<ICE> getWhoIncludes(ICE ice) {
        List<ICE> includes = new Vector<ICE>();
        List<ICE> iceList = getAllIces();
        for (ICE myice : iceList) {
            List<Link> links = myice.getIncludes();
            for (Link link : links) {
                String target = link.getTargetReferenceName();
                if (target.equals(ice.getReferenceName())) {
                    includes.add(myice);
                }
            }
        }
        return includes;
    }

    /**
     * Unlike getIce, this loop runs to the end and returns the last case-insensitive match;
     * refName must not be null because its equalsIgnoreCase is called.
     */
    public ICE getIceByReferenceName(String refName) {
        ICE ice = null;
        List<ICE> iceList = getAllIces();
        for (ICE myIce : iceList) {
            String myIceRefName = myIce.getReferenceName();
            if(refName.equalsIgnoreCase(myIceRefName)) {
                ice = myIce;
            }
        }
        return ice;
    }

    /**
     * With convert true, the numeric character references for a double quote and an apostrophe are
     * turned back into those characters and the result is trimmed; with false the stored name is
     * returned unchanged.
     */
    public String getDisplayName(boolean convert) {
        String convertedName = super.getDisplayName();
        if (convert) {
            convertedName = convertedName.replaceAll("&#0034;", "\"");
            convertedName = convertedName.replaceAll("&#0039;", "'");
            convertedName = convertedName.trim();
        }
        return convertedName;
    }

    public Equipment cloneEquipment() {
        Equipment clone = CloneFactory.cloneEquipment(this);
        return clone;
    }

    /**
     * Builds the text from selected ICEs, links included, in category order; each ICE decides from
     * its own isMetric() rather than the equipment's.
     */
    public SequenceOfOperation getSequenceOfOperation() {
        SequenceOfOperation sequence = new SequenceOfOperation(getConnection());
        sequence.setOverrides(overrides);
        sequence.setUserDefined(false);
        List<ICE> iceList = this.getSelectedIces(true);
        for (ICE ice : iceList) {
            boolean makeMetric = ice.isMetric();
            ice.addSequenceText(sequence, makeMetric);
        }
        return sequence;
    }

    /**
     * Screens are created from this equipment's current state using the equipment-wide metric
     * setting.
     */
    public Bacview getBacview() {
        Bacview bacview = new Bacview(getConnection());
        bacview.createScreens(this, this.isMetric());
        return bacview;
    }

    /**
     * Collects the alarms of every selected ICE, links included; ICEs that return null are
     * skipped.
     */
    public List<ViewRendererAPI.GenericBacviewAlarm> buildBacviewAlarmList() {

        List<ViewRendererAPI.GenericBacviewAlarm> bacviewAlarms = new ArrayList<ViewRendererAPI.GenericBacviewAlarm>();
        List<ICE> selectedIces = getSelectedIces(true);
        for (ICE selectedIce : selectedIces) {
            List<BacviewAlarm> iceAlarms = selectedIce.getBacviewAlarms();
            if (iceAlarms != null) {
                bacviewAlarms.addAll(iceAlarms);
            }
        }
        return bacviewAlarms;
    }

    public void addBacviewText(BacviewText bacviewText) {
        bacviewTextList.add(bacviewText);
    }

    /**
     * Returns the cached text for the screen, or asks the connection and caches the result. When
     * the connection gives null or an empty string, null is returned and nothing is cached, so the
     * next call asks again.
     */
    public BacviewText getBacviewText(String screenName) {
        BacviewText bacviewText = findBacviewText(screenName);
        if (bacviewText == null) {
            String text = getConnection().getBacviewText(getType(), getVersion(), null, null, screenName);
            if (text != null && text.length() > 0) {
                bacviewText = BacviewText.createBacviewText(screenName, text);
                this.addBacviewText(bacviewText);
            }
        }
        return bacviewText;
    }

    /**
     * Matches screen names ignoring case and returns the first hit; screenName must not be null.
     */
    private BacviewText findBacviewText(String screenName) {
        BacviewText bacviewText = null;
        for (Iterator iterator = bacviewTextList.iterator();
             iterator.hasNext() && bacviewText == null;) {
            BacviewText myBacviewText = (BacviewText) iterator.next();
            if (screenName.equalsIgnoreCase(myBacviewText.getScreenName())) {
                bacviewText = myBacviewText;
            }
        }
        return bacviewText;
    }

    public boolean hasLogic() {
        return !logicTypes.isEmpty();
    }

    public boolean hasBacviewText() {
        return !bacviewTypes.isEmpty();
    }

    /**
     * True when any graphic identifier has either a background symbol for this type and version,
     * or a selected ICE with a graphic. Each identifier is checked in turn and the first hit
     * returns.
     */
    public boolean hasGraphic() {
        if(!graphicTypes.isEmpty()) {
            for (GraphicIdentifier graphicType : graphicTypes) {
                InputStream equipmentSymbolStream = getConnection().getBackgroundViewSymbol(this.getType(), this.getVersion(), graphicType);
                if (equipmentSymbolStream != null) {
                    // Only the existence of the stream matters, so it is closed at once; a close
                    // failure is printed and still counts as a graphic.
                    try {
                        equipmentSymbolStream.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // Selected ICEs are fetched again for each graphic identifier that has no
                // background symbol.
                List<ICE> selectedIces = getSelectedIces(true);
                for (ICE ice : selectedIces) {
                    if (iceHasGraphic(ice, graphicType)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks the ICE's selected engineering option first; the connection is only asked for the
     * ICE's own symbol when that gives false.
     */
    private boolean iceHasGraphic(ICE ice, GraphicIdentifier graphicIdentifier) {
        return ice.selectedEngineeringOptionHasGraphic() || getConnection().getViewSymbol(getType(), getVersion(), ice.getReferenceName(), null, graphicIdentifier, false) != null;
    }

    public boolean hasBacviewFile() {
        return !bacviewFileTypes.isEmpty();
    }

    public boolean hasEquipmentTouch() {
        return !equipmentTouchTypes.isEmpty();
    }

    /**
     * Joins each selected ICE's program spec text in category order with no separator; with
     * nothing selected the text is empty.
     */
    public ProgramSpec getProgramSpec() {
        String programSpecText = "";
        for (ICE ice : getSelectedIces(true)) {
            programSpecText = programSpecText + ice.getProgramSpec().getProgramSpecText();
        }
        return new ProgramSpec(programSpecText);
    }

    public boolean hasProgramSpec() {
        return !programSpecTypes.isEmpty();
    }

    public boolean hasSchematic() {
        return !schematicTypes.isEmpty();
    }

    public boolean hasParseFile() {
        return !parseFileTypes.isEmpty();
    }

    public boolean hasConfigurationText() {
        return this.hasConfigurationText;
    }

    /**
     * Asks the connection on every call, because getAttachments is not cached.
     */
    public boolean hasAttachment() {
        return !this.getAttachments().isEmpty();
    }

    public void setHasConfigurationText(boolean hasConfigurationText) {
        this.hasConfigurationText = hasConfigurationText;
    }

    public boolean hasSequenceOfOperations() {
        return hasSequenceOfOperations;
    }

    public void setHasSequenceOfOperations(boolean hasSequenceOfOperations) {
        this.hasSequenceOfOperations = hasSequenceOfOperations;
    }

    public boolean hasPoints() {
        return hasPoints;
    }

    public void setHasPoints(boolean hasPoints) {
        this.hasPoints = hasPoints;
    }

    public void setHasDriver(boolean hasDriver) {
        this.hasDriver = hasDriver;
    }                                      

    public boolean hasDriver() {
        return hasDriver;
    }

    public List<String> getValidDriverNames() {
        return validDriverNames;
    }

    public void setValidDriverNames(List<String> validDriverNames) {
        this.validDriverNames = validDriverNames;
    }

    public String getSelectedDriverName() {
        return selectedDriverName;
    }

    public void setSelectedDriverName(String selectedDriverName) {
        this.selectedDriverName = selectedDriverName;
    }

    public String getSelectedLonMappingFileName() {
        return selectedLonMappingFileName;
    }

    public void setSelectedLonMappingFileName(String selectedLonMappingFileName) {
        this.selectedLonMappingFileName = selectedLonMappingFileName;
    }

    public List<SupportedLocale> getSupportedLocales() {
        return supportedLocales;
    }

    public void setSupportedLocales(List<SupportedLocale> supportedLocales) {
        this.supportedLocales = supportedLocales;
    }

    /**
     * Sequence or points output counts only when the connection has the ODT sequence and points
     * template; schematic, program spec or attachments count on their own.
     */
    public boolean hasDocumentation() {
        boolean salContainsOdtTemplate = (getConnection().getTemplate(TemplateName.sequence_points_template.name(), TemplateDef.Type.odt) != null);
        return (salContainsOdtTemplate && (hasSequenceOfOperations() || hasPoints())) ||
                hasSchematic() || hasProgramSpec() || hasAttachment();
    }

    /**
     * Unlike getSequenceOfOperation, this uses every ICE in the named category, selected or not,
     * and the equipment-wide metric setting. An unknown reference name gives a null category and a
     * NullPointerException.
     */
    public SequenceOfOperation getIceCategorySequenceOfOperation(String iceCategoryReferenceName) throws Exception {

        SequenceOfOperation sequence = new SequenceOfOperation(this.getConnection());
        sequence.setOverrides(overrides);
        sequence.setUserDefined(false);
        ICECategory iceCategory = getIceCategory(iceCategoryReferenceName);
        for (ICE ice : iceCategory.getAllIces()) {
            ice.addSequenceText(sequence, isMetric());
        }
        return sequence;
    }

    /**
     * Concatenates each category's selected ICEs in category order into a new list; includeLinks
     * is passed through to every category.
     */
    public List<ICE> getSelectedIces(boolean includeLinks) {

        List<ICE> selectedIces = new Vector<ICE>();
        for (ICECategory iceCategory : iceCategories) {
            List<ICE> mySelectedIces = iceCategory.getSelectedIces(includeLinks);
            selectedIces.addAll(mySelectedIces);
        }
        return selectedIces;
    }

    /**
     * Returns names in the same order as getSelectedIces.
     */
    public List<String> getSelectedIceReferenceNames(boolean includeLinks) {

        List<String> iceReferenceNames = new Vector<String>();
        List<ICE> selectedIces = getSelectedIces(includeLinks);
        for (ICE ice : selectedIces) {
            iceReferenceNames.add(ice.getReferenceName());
        }
        return iceReferenceNames;
    }

    /**
     * Returns the labels of unselected ICEs as strings, not ICE objects, gathered from every
     * category in order.
     */
    public List getNonSelectedIces() {
        List<String> nonSelectedIces = new Vector<String>();
        for (ICECategory iceCategory : iceCategories) {
            List<String> myNonSelectedIces = iceCategory.getNonSelectedIceLabels(true);
            nonSelectedIces.addAll(myNonSelectedIces);
        }
        return nonSelectedIces;
    }

    /**
     * Built from the categories present at the first call; later calls return the same list
     * object.
     */
    public List<ICE> getAllIces() {
        if(allIces == null) {
            allIces = new ArrayList<ICE>();
            for (ICECategory iceCategory : iceCategories) {
                List<ICE> myIceList = iceCategory.getAllIces();
                allIces.addAll(myIceList);
            }
        }
       return allIces;
    }

    /**
     * Built once from getAllIces, keeping only ICEs that report engineering options, in ICE order.
     */
    public List<EngineeringOption> getAllOptions() {
        if(allOptions == null) {
            allOptions = new ArrayList<EngineeringOption>();
            List<ICE> allIces = this.getAllIces();
            for (ICE ice : allIces) {
                if (ice.hasEngineeringOptions()) {
                    allOptions.addAll(ice.getEngineeringOptions());
                }
            }
        }
        return allOptions;
    }

    /**
     * Clones each ICE in flattened order; when cloning fails the error is logged and null is
     * added, so positions still line up with getAllIces.
     */
    public List cloneAllIces() {
        List<ICE> cloneList = new Vector<ICE>();
        List iceList = this.getAllIces();
        for(Object anIceList : iceList) {
            ICE ice = (ICE) anIceList;
            ICE cloneIce = null;
            try {
                cloneIce = (ICE)ice.clone();
            }
            catch(CloneNotSupportedException e) {
                trace.error("Failure in Equipment method cloneAllIces().  " + e.getMessage());
            }
            cloneList.add(cloneIce);
        }
        return cloneList;
    }

    /**
     * Each category clears its own selection; ICE objects and caches are left as they are.
     */
    public void clearICESelections() {
        for (Object o : this.getAllIceCategories()) {
            ICECategory iceCategory = (ICECategory) o;
            iceCategory.clearSelection();
        }
    }

    public PointList getPoints() {
        return getPoints(true);
    }

    /**
     * Selected ICEs, links included, add their points first; user points are appended only when
     * includeUser is true and some exist.
     */
    public PointList getPoints(boolean includeUser) {

        PointList pointList = new PointList();
        List selectedIceList = this.getSelectedIces(true);
        for(Object aSelectedIceList : selectedIceList) {
            ICE ice = (ICE) aSelectedIceList;
            ice.addPoints(pointList);
        }
        if (includeUser && hasUserPoints()) {
            pointList.addPoints(getUserPoints());
        }
        return pointList;
    }

    /**
     * With fromSortedList true, index refers to the sorted view of all points, and only a
     * user-defined point at that position can be removed from the user point list.
     */
    public boolean removePoint(int index, boolean fromSortedList) {
        boolean result = false;
        try {
            if (!fromSortedList) {
                this.getPoints().removePoint(index);
            }
            else {
                List sorted = getPoints().getSortedList();
                Point point = (Point) sorted.get(index);
                // Points coming from ICEs are not removed here, and the result stays false for
                // them.
                if (point.isUserDefined()) {
                    result = userPointList.removePoint(point);
                }
            }
        }
        catch (Exception e) {
        }
        return result;
    }

    public void resetIceSelections() {
        resetIceSelections(false);
    }

    /**
     * Deselects every ICE in every category. With selectNone true, ICEs whose reference name ends
     * in "_none" are selected instead.
     */
    public void resetIceSelections(boolean selectNone) {
        List iceCategories = this.getAllIceCategories();
        for(Object iceCategory1 : iceCategories) {
            ICECategory iceCategory = (ICECategory) iceCategory1;
            List iceList = iceCategory.getAllIces();
            for(Object anIceList : iceList) {
                ICE ice = (ICE) anIceList;
                String referenceName = ice.getReferenceName();
                // For example, with "fan_none" and "fan_vfd" and selectNone true, "fan_none" is
                // selected and "fan_vfd" is cleared; with selectNone false both are cleared.
                if (selectNone && referenceName.endsWith("_none")) {
                    ice.setSelection(true);
                } else {
                    ice.setSelection(false);
                }
            }
        }
    }

    /**
     * Looks up the ICE with getIce, ignoring case, and returns false without changing anything
     * when no ICE matches.
     */
    public boolean setIceSelection(String iceReferenceName, boolean isSelected) {
        boolean result = false;
        ICE ice = getIce(iceReferenceName);
        if (ice != null) {
            ice.setSelection(isSelected);
            result = true;
        }
        return result;
    }

    /**
     * Wraps the values in a new Override, appends it and returns it so the caller can keep a
     * handle for removeOverride.
     */
    public Overridable addOverride(String type, String name, String value, boolean isMetric) {
        Override override = new Override(type, name, value, isMetric);
        overrides.add(override);
        return override;
    }

    public void addOverride(Overridable override) {
        overrides.add(override);
    }

    /**
     * Removes the first element equal to the argument and reports whether one was found.
     */
    public boolean removeOverride(Overridable overridable) {
        return overrides.remove(overridable);
    }

    public List<Overridable> getOverrides() {
        return overrides;
    }

    public void setOverrides(List<Overridable> overrides) {
        this.overrides = overrides;
    }

    public boolean isUseInCtrlSpecBuilder() {
        return isUseInCtrlSpecBuilder;
    }

    public void setUseInCtrlSpecBuilder(boolean useInCtrlSpecBuilder) {
        this.isUseInCtrlSpecBuilder = useInCtrlSpecBuilder;
    }

    public boolean isUseInEngineering() {
        return this.isUseInEngineering;
    }

    public void setUseInEngineering(boolean useInEngineering) {
        this.isUseInEngineering = useInEngineering;
    }

    /**
     * Creates an "equipment" root element and lets EquipmentWriter fill it from this object.
     */
    public Element toXML() {

        Element equipmentElement = null;
        try {
            equipmentElement = Dom4JUtility.createDocument("equipment");
            EquipmentWriter writer = new EquipmentWriter(equipmentElement, this);
            writer.execute();

        }
        catch (Exception e) {
        }
        return equipmentElement;
    }

    /**
     * Serialises the element from toXML into a stream; on an exception the trace is printed and
     * null is returned.
     */
    public InputStream toInputStream() {
        try {
            Element equipmentElement = toXML();
            return Dom4JUtility.createDOMFriendlyStream(equipmentElement);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fetched from the connection on each call by type and version.
     */
    public List<Attachment> getAttachments() {
        return this.getConnection().getAttachments(this.getType(), this.getVersion());
    }

    /**
     * Compares file names with exact case and returns the first match, or null.
     */
    public Attachment findAttachment(String attachmentFileName) {
        List<Attachment> attachments = getAttachments();
        for (Attachment attachment : attachments) {
            if (attachment.getName().equals(attachmentFileName)) {
                return attachment;
            }
        }
        return null;
    }

    /**
     * The script is generated on the first call and reused after that.
     */
    public String getJSValidationData() {
        if (validationString == null) {
            validationString = this.getValidationString();
        }
        return(validationString);
    }

    /**
     * Emits a script block that declares an excludes array and an includes array, one entry for
     * each ICE that has exclude or include links.
     */
    private String getValidationString() {

        List<String> iceExcludeList = new Vector<String>();
        List<String> iceIncludeList = new Vector<String>();
        List iceList = this.getAllIces();
        for(Object anIceList : iceList) {
            ICE ice = (ICE) anIceList;
            if (ice.hasLinks("exclude")) {
                // Passing the list's current size as the index keeps the entries numbered 0, 1, 2
                // in the order they are added.
                String iceExcludeDeclaration = getIceLinkDeclaration(true, ice, iceExcludeList.size());
                iceExcludeList.add(iceExcludeDeclaration);
            }
            if (ice.hasLinks("include")) {
                String iceIncludeDeclaration = getIceLinkDeclaration(false, ice, iceIncludeList.size());
                iceIncludeList.add(iceIncludeDeclaration);
            }
        }
        // The array lengths written here match the number of declarations that follow.
        StringBuilder javascript = new StringBuilder();
        javascript.append("<script type='text/javascript'>\n");
        javascript.append("excludes = new Array(").append(iceExcludeList.size()).append(");\n");
        for(Object anIceExcludeList : iceExcludeList) {
            javascript.append((String) anIceExcludeList);
        }
        javascript.append("includes = new Array(").append(iceIncludeList.size()).append(");\n");
        for(Object anIceIncludeList : iceIncludeList) {
            javascript.append((String) anIceIncludeList);
        }
        javascript.append("</script>");
        return javascript.toString();
    }

    /**
     * Writes JavaScript assignments for one ICE under excludes[index] or includes[index], holding
     * the ICE's and its category's reference and display names plus a links array describing each
     * link target.
     */
    private String getIceLinkDeclaration(boolean isExclude, ICE ice, int index) {
        String linkPrefix;
        if (isExclude) {
            linkPrefix = "excludes[" + index + "]";
        }
        else {
            linkPrefix = "includes[" + index + "]";
        }

        StringBuilder links = new StringBuilder();
        links.append(linkPrefix).append(" = new Object();\n");
        links.append(linkPrefix).append(".iceCategory = new Object();\n");
        links.append(linkPrefix).append(".iceCategory.referenceName  = \"").append(escapeJs(ice.getIceCategory().getReferenceName())).append("\";\n");
        links.append(linkPrefix).append(".iceCategory.displayName = \"").append(escapeJs(ice.getIceCategory().getDisplayName())).append("\";\n");
        links.append(linkPrefix).append(".ice = new Object();\n");
        links.append(linkPrefix).append(".ice.referenceName =\"").append(escapeJs(ice.getReferenceName())).append("\";\n");
        links.append(linkPrefix).append(".ice.displayName =\"").append(escapeJs(ice.getDisplayName())).append("\";\n");
        List iceLinks;
        if(isExclude) {
            iceLinks = ice.getExcludes();
        }
        else {
            iceLinks = ice.getIncludes();
        }
        links.append(linkPrefix).append(".links = new Array(").append(iceLinks.size()).append(");\n");
        int linkIndex = 0;
        // A link whose target has no ICE in this equipment leaves its slot unset while still
        // counting toward the declared length.
        for(Object iceLink : iceLinks) {
            Link link = (Link) iceLink;
            String linksPrefix = ".links[" + linkIndex + "]";
            ICE linkIce = this.getIce(link.getTargetReferenceName());
            if (linkIce != null) {
                links.append(linkPrefix).append(linksPrefix).append(" = new Object();\n");
                links.append(linkPrefix).append(linksPrefix).append(".iceCategory = new Object();\n");
                links.append(linkPrefix).append(linksPrefix).append(".iceCategory.referenceName  = \"").append(escapeJs(linkIce.getIceCategory().getReferenceName())).append("\";\n");
                links.append(linkPrefix).append(linksPrefix).append(".iceCategory.displayName = \"").append(escapeJs(linkIce.getIceCategory().getDisplayName())).append("\";\n");
                links.append(linkPrefix).append(linksPrefix).append(".ice = new Object();\n");
                links.append(linkPrefix).append(linksPrefix).append(".ice.referenceName =\"").append(escapeJs(linkIce.getReferenceName())).append("\";\n");
                links.append(linkPrefix).append(linksPrefix).append(".ice.displayName =\"").append(escapeJs(linkIce.getDisplayName())).append("\";\n");
            }
            // Incremented for every link so slots stay aligned with link positions. For links [X,
            // missing, Y], slots 0 and 2 are filled, slot 1 stays undefined, and the array length
            // is 3.
            linkIndex++;
        }
        return(links.toString());
    }

    /**
     * Escapes a value for use inside a quoted JavaScript string literal within a script block.
     */
    private static String escapeJs(String value) {
        // Null returns null, which the StringBuilder then writes as the text "null".
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': escaped.append("\\\\"); break;
                case '"': escaped.append("\\\""); break;
                case '\'': escaped.append("\\'"); break;
                case '\n': escaped.append("\\n"); break;
                case '\r': escaped.append("\\r"); break;
                // Writing angle brackets as Unicode escapes keeps a value containing "</script>"
                // from closing the surrounding script element.
                case '<': escaped.append("\\u003C"); break;
                case '>': escaped.append("\\u003E"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Calls setSelection(true) again on each ICE that is already selected, links excluded.
     */
    public void initialize() {
        List selectedIces = this.getSelectedIces(false);
        for(Object selectedIce : selectedIces) {
            ICE ice = (ICE) selectedIce;
            ice.setSelection(true);
        }
    }

    /**
     * Compares the type, ignoring case, with the generic type constant; a null type would throw.
     */
    public boolean isGeneric() {
        return this.getType().equalsIgnoreCase(CCN_GENERIC_EQUIPMENT);
    }

    /**
     * Only two sizes come out: large when the connection reports a large view for this type,
     * version and identifier, otherwise small.
     */
    public ViewSize getViewSize(GraphicIdentifier identifier) {
        if(getConnection().isEquipmentViewLarge(getType(), getVersion(), identifier)) {
            return ViewSize.large;
        }
        return ViewSize.small;
    }

	public int getEquipmentClassification() {
		return equipmentClassificationValue;
	}

	public void setEquipmentClassification(int equipmentClassificationValue) {
		this.equipmentClassificationValue = equipmentClassificationValue;
	}

	public List<ICE> getValidGlobalICEs() {
        return validGlobalICEs;
    }

    public void addValidGlobalICE(ICE ice) {
        validGlobalICEs.add(ice);
    }

    public List<ICE> getGlobalICEs() {
        return globalICEs;
    }

    /**
     * Succeeds only when the name exactly matches a valid global ICE. A new ICE is then created
     * from its definition through the connection and inserted at index; otherwise null is returned
     * and nothing changes.
     */
    public ICE addGlobalICE(String globalICEReferenceName, int index) {
        for(ICE validGlobalICE : validGlobalICEs) {
            if(validGlobalICE.getReferenceName().equals(globalICEReferenceName)) {
                ICE globalICE = this.getConnection().createGlobalIceFromDefinition(this, globalICEReferenceName);
                // List insertion requires 0 <= index <= size and shifts later entries up by one.
                globalICEs.add(index, globalICE);
                return globalICE;
            }
        }
        return null;
    }

    /**
     * Removes by position, shifting later entries down; an index outside the list throws.
     */
    public void deleteGlobalICE(int index) {
        globalICEs.remove(index);
    }

    /**
     * Stores the Sal object that getSal returns.
     */
    public void setSalID(Sal sal) {
        this.sal = sal;
    }

    public Sal getSal(){
        return sal;
    }

    public FilePermissionsGroup getPermissionsGroup() {
        return permissionsGroup;
    }

    public void setPermissionsGroup(FilePermissionsGroup permissionsGroup) {
        this.permissionsGroup = permissionsGroup;
    }

    public SelectionMappingManager getSelectionMappingManager() {
        return selectionMappingManager;
    }

    public void setSelectionMappingManager(SelectionMappingManager selectionMappingManager) {
        this.selectionMappingManager = selectionMappingManager;
    }


 }
