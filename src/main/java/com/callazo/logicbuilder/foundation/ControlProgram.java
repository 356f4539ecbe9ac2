/*
 * Holds one control program's editable state: its logic block, undo history, value set
 * identifiers, resources and a librarian layered over the lord's root librarian, plus file,
 * serializer, revision, locking, permission and fixer bookkeeping. Edits are reported through
 * setModified, which ORs change-type bits into modificationType and, when a ControlProgramLord is
 * present, notifies that lord's program and minutia observers; clearModified resets the bits and
 * notifies again. Permission queries go through the Marker, so setMarker has to run before
 * suppressLogicPage or setMarkerPermissions. Restriction and security checks hand off to a palette
 * filter strategy that the factory builds for this program.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.builderutils.foundation.serialize.SourceType;
import com.callazo.green.common.foundation.EquipmentIconUtility;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.PermissionsException;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.common.foundation.permissions.Securable;
import com.callazo.green.common.foundation.permissions.Source;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.green.common.foundation.serialize.FormatVersionable;
import com.callazo.green.toolscommon.revision.Revision;
import com.callazo.logicbuilder.foundation.fixers.microblockfixer.ControlProgramFixer;
import com.callazo.logicbuilder.foundation.fixers.sourcefixer.SourceFixer;
import com.callazo.logicbuilder.foundation.interfaces.Debuggable;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.RnetMenuOrderContainer;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.resources.ResourceDirector;
import com.callazo.logicbuilder.foundation.resources.ResourceDirectorInstance;
import com.callazo.logicbuilder.foundation.serialize.FileSerializer;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.SimulationService;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import com.callazo.logicbuilder.userinterface.graphical.CompileTypeMenuFacility;
import com.callazo.logicbuilder.userinterface.graphical.palette.restrictor.MicroblockFilterStrategy;
import com.callazo.logicbuilder.userinterface.graphical.palette.restrictor.MicroblockFilterStrategyFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 Holds a control program's logic together with its file, undo, value set and property information.
 */
public class ControlProgram implements Debuggable, Modifiable, LockedFromUser, Source, FormatVersionable, RnetMenuOrderContainer, Securable
{

//<editor-fold desc="private fields">
    private File file;
    private String lastSavedFileName;
    /**
     * Kept apart from file: setFile and this setter change their own field only, so the current
     * file can move while this one stays as it was set.
     */
    private File fileWhenOriginallyOpened;
    //note lastFileSerializerClass records the serializer class last used for this program's file.
    private Class<FileSerializer> lastFileSerializerClass;


    private String title;
    private LogicBlock logicBlock;
    private UndoLord undoLord;
    private ValueSetIdentifierLord valueSetLord;
    private ControlProgramLord controlProgramLord;
    private ResourceDirector resourceDirector;
    private Librarian librarian;


    /**
     * Bit set of change types, where zero means unmodified; setModified ORs bits in, clearModified
     * resets to zero, and getDebugInfo tests the STRUCTURAL_CHANGE, PROPERTY_CHANGE and
     * PROPERTY_PAGE_CHANGE bits.
     */
    private int modificationType = 0;

    // A user can choose to override the default execution order.
    private List userSelectedExecutionOrder = new ArrayList();


    private GraphicPropertyService.GraphicInfo graphicInfo = new GraphicPropertyService.GraphicInfo();
    /**
     * Starts as the normal classification; allowMergeFrom and isMicroblockRestricted both read
     * this value.
     */
    private EquipmentClassification equipmentClassification = EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL;
    private String description = "";  // by default, description is just the empty string
    private VersionInfo versionInfo;
    private boolean isEditableByKey = false;
    private String createdBy ="End User";
    private String lastEditedBy ="End User";
    /**
     * Ordered newest first, because addRevision inserts at index 0.
     */
    private List<Revision> revisionHistory = new ArrayList<Revision>();
    /**
     * Any state other than notLocked, including lockRequested, makes isLockedFromUser return true.
     */
    private LockedState lockedState = LockedState.notLocked;
    /**
     * Holds fixer ids recorded by applyFixer and applySourceFixer; being sets, recording the same
     * fixer twice keeps a single entry.
     */
    private Set<String> fixersApplied = new HashSet<String>();
    private Set<String> sourceFixersApplied = new HashSet<String>();
    private long executionRate;
    private int highestPgid;

    /**
     * Returns true only when the stored rate actually changes, letting the caller tell a real
     * change from a repeat; for example, setting 1000 twice returns true and then false.
     */
    public boolean setExecutionRate(long executionRate)
    {
        if(((this.executionRate) != executionRate))
        {
            this.executionRate = executionRate;
            return true;
        }
        return false;
    }

    public long getExecutionRate()
    {
        return executionRate;
    }

    public int getHighestPgid(){ return this.highestPgid; }
    public void setHighestPgid(int pgid){ this.highestPgid = pgid; }

    public enum LockedState { locked, lockRequested, notLocked }


    private boolean wasLockedWhenOpened = false;
    private boolean useUnitaryNaming = false;
    private EquipmentIconUtility.EquipmentIcon alternateEquipmentIcon;
    private boolean areZNRulesOverridden = false;
    private String znRulesOverrideSignature = "";
    private boolean isGeneric = false;
    /**
     * Never maps a key to null, since putGeneralProperty removes the key when given a null value.
     */
    private HashMap<String, String> generalProperties = new HashMap<String, String>();
    private SimulationService.SimulationSettings lastSimulationSettings = null;
	/**
	 * Permission marker; it stays null until setMarker is called, and suppressLogicPage and
	 * setMarkerPermissions both pass or dereference it.
	 */
	private Marker m_Marker;

    private SourceType sourceType = SourceType.ControlProgram;
    private FormatVersion formatVersion;
    private List<Microblock> rnetMenuOrder = new ArrayList<Microblock>();
    private boolean showFirstValueOnSensorFor10Seconds = true;



    //</editor-fold>

//<editor-fold desc="construction & initialization">
    public ControlProgram(ControlProgramLord controlProgramLord, LanguageLocaleCorrelator languageLocaleCorrelator, LanguageInfo languageInfo)
    {
        // controlProgramLord must be non-null here, since its root librarian is read below; every
        // other collaborator is created fresh, so each program gets its own logic block, undo
        // lord, value set lord, resource director and version info.
        this.controlProgramLord = controlProgramLord;
        logicBlock = new LogicBlock();
        valueSetLord = new ValueSetIdentifierLord(languageLocaleCorrelator, languageInfo);
        undoLord = new UndoLord();
        resourceDirector = new ResourceDirectorInstance();
        versionInfo = new VersionInfo();
        // The program's librarian wraps the lord's root librarian rather than replacing it.
        librarian = new MultiblockManagingLibrarian(controlProgramLord.getRootLibrarian());
    }


//</editor-fold>

//<editor-fold desc="accessors for basic members">
    public LogicBlock getLogicBlock()
    {
        return logicBlock;
    }

    public UndoLord getUndoLord()
    {
        return undoLord;
    }

    public ValueSetIdentifierLord getValueSetLord()
    {
        return valueSetLord;
    }


    public Librarian getLibrarian()
    {
        return librarian;
    }
	
    public File getFile()
    {
        return file;
    }

    public void setFile(File file)
    {
        this.file = file;
    }

    public void setLastSavedFileName(String fileName)
    {
        lastSavedFileName = fileName;
    }

    public String getLastSavedFileName()
    {
        return lastSavedFileName;
    }


    public File getFileWhenOriginallyOpened()
    {
        return fileWhenOriginallyOpened;
    }

    public void setFileWhenOriginallyOpened(File fileWhenOriginallyOpened)
    {

        this.fileWhenOriginallyOpened = fileWhenOriginallyOpened;
    }

    public Class<FileSerializer> getLastFileSerializerClass()
    {
        return lastFileSerializerClass;
    }

    public void setLastFileSerializerClass(Class newClass)
    {
        lastFileSerializerClass = newClass;
    }


    public ResourceDirector getResourceDirector()
    {
        return resourceDirector;
    }


    public GraphicPropertyService.GraphicInfo getGraphicInfo()
    {
        return graphicInfo;
    }


    /**
     * Returns the stored list itself, so changes made by the caller alter the execution order kept
     * by this program.
     */
    public List getUserSelectedExecutionOrder()
    {
        return userSelectedExecutionOrder;
    }

    public void setUserSelectedExecutionOrder(List userSelectedExecutionOrder)
    {
        this.userSelectedExecutionOrder = userSelectedExecutionOrder;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getLastEditedBy() {
        return lastEditedBy;
    }

    public void setLastEditedBy(String lastEditedBy) {
        this.lastEditedBy = lastEditedBy;
    }

    public boolean isEditableByKey() {
        return isEditableByKey;
    }

    public void setEditableByKey(boolean editableByKey) {
        isEditableByKey = editableByKey;
    }

   /**
    * Returns the live list; edits by the caller change the stored history directly.
    */
   public List<Revision> getRevisionHistory()
   {
       return revisionHistory;
   }

    /**
     * Inserting at index 0 keeps the newest revision first; adding r1 and then r2 yields [r2, r1].
     */
    public void addRevision(Revision revision)
    {
        revisionHistory.add(0,revision);
    }

    public void setRevisionHistory(List<Revision> revisions)
    {
        // A null argument is ignored and the current history kept, so this setter never leaves
        // revisionHistory null.
        if (revisions!=null) this.revisionHistory = revisions;
    }

    public boolean isLockedFromUser() {
        return lockedState!=LockedState.notLocked;
    }

    public void setLockedFromUser(final LockedState lockedState) {
        this.lockedState = lockedState;
    }

    public LockedState getLockedState(){
        return lockedState;
    }



    public boolean useUnitaryNaming()
    {
        return useUnitaryNaming;
    }

    public void setUseUnitaryNaming(boolean useUnitaryNaming)
    {
        this.useUnitaryNaming = useUnitaryNaming;
    }

    public void setWasLockedWhenOpened(boolean wasLockedWhenOpened)
    {
        this.wasLockedWhenOpened =wasLockedWhenOpened;
    }


     public boolean wasLockedWhenOpened()
    {
        return wasLockedWhenOpened;
    }

    public boolean areZNRulesOverriden() {
        return areZNRulesOverridden;
    }

    public String getZnRulesOverrideSignature() {
        return znRulesOverrideSignature;
    }

    public FormatVersion getFormatVersion() {
        return formatVersion;
    }

    public void setFormatVersion( FormatVersion formatVersion )
    {
        this.formatVersion = formatVersion;
    }

    /**
     * Returns the live list; callers change the menu order by editing it directly.
     */
    public List<Microblock> getRnetMenuOrder()
    {
        return rnetMenuOrder;
    }

    public boolean showFirstValueOnSensorFor10Seconds() {
        return showFirstValueOnSensorFor10Seconds;
    }

    public void setShowFirstValueOnSensorFor10Seconds(final boolean showFirstValueOnSensorFor10Seconds) {
        this.showFirstValueOnSensorFor10Seconds = showFirstValueOnSensorFor10Seconds;
    }

    /**
     * Resets the flag and the signature together, matching the pair that setZNRulesOverriden sets.
     */
    public void clearZNRulesOverriden()
    {
        areZNRulesOverridden = false;
        znRulesOverrideSignature = "";
    }

    public void setZNRulesOverriden(boolean areZNRulesOverriden, String znRulesOverrideSignature)
    {
        this.areZNRulesOverridden = areZNRulesOverriden;
        this.znRulesOverrideSignature = znRulesOverrideSignature;
    }

    public boolean isGeneric() {
        return isGeneric;
    }

    public void setGeneric(boolean generic) {
        this.isGeneric = generic;
    }

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

    public void setLastSimulationSettings(SimulationService.SimulationSettings lastSimulationSettings) {
        this.lastSimulationSettings = lastSimulationSettings;
    }

    public SimulationService.SimulationSettings getLastSimulationSettings() {
        return lastSimulationSettings;
    }

    public Set<String> getFixersApplied()
    {
        return fixersApplied;
    }

    public Set<String> getSourceFixersApplied()
    {
        return sourceFixersApplied;
    }

    /**
     * Only the fixer's id is recorded; the fixer itself is not run by this method.
     */
    public void applyFixer(ControlProgramFixer fixer)
    {
        fixersApplied.add(fixer.id());
    }

    public void applySourceFixer(SourceFixer fixer)
    {
        sourceFixersApplied.add(fixer.id());
    }

    public String getGeneralProperty(String key)
    {
        return generalProperties.get(key);
    }

    public void putGeneralProperty(String key, String value)
    {
        // A null value deletes the key, so afterwards getGeneralProperty returns null just as it
        // would for a key never set.
        if (value==null)
            generalProperties.remove(key);
        else
            generalProperties.put(key, value);
    }

    /**
     * Builds a sorted copy of the keys, so the caller may change the list without touching the
     * map; keys {"b", "a"} come back as ["a", "b"].
     */
    public List<String> getSortedGeneralPropertyKeys()
    {
        List<String> keys = new ArrayList<String>();
        keys.addAll(generalProperties.keySet());
        Collections.sort(keys);
        return keys;
    }

    public EquipmentIconUtility.EquipmentIcon getAlternateEquipmentIcon() {
        return alternateEquipmentIcon;
    }

    public void setAlternateEquipmentIcon(EquipmentIconUtility.EquipmentIcon alternateEquipmentIcon) {
        this.alternateEquipmentIcon = alternateEquipmentIcon;
    }


    //</editor-fold>



//<editor-fold desc="methods for the Modifiable interface">
    /**
     {@inheritDoc}. Returns true if this control program is 'modified' (i.e. if <code>modificationType</code> is something other than 0);
     */
    public boolean isModified()
    {
        // Any nonzero bit, whatever the change type, counts as modified.
        return modificationType!=0;
    }

    /**
     {@inheritDoc}
     */
    public void setModified(boolean requiresValidation, int changeType)
    {
        // With a lord, every call notifies the minutia observers, passing requiresValidation
        // along, while the program-modification notice goes out only when changeType adds a bit
        // not already set.
        if (controlProgramLord==null)
        {
            // without a lord, only the first change is recorded
            if (modificationType!=0)
                return;

            // Reached only while modificationType is zero, so the stored value becomes exactly
            // this first changeType.
            modificationType |= changeType;
        }
        else
        {
            // Compares against all bits of changeType; with 0b01 already set, a changeType of 0b01
            // sends no program notice, while 0b10 makes the value 0b11 and notifies.
            if ((modificationType & changeType) != changeType)
            {
                modificationType |= changeType;

                //the change is not happening...it happened, notify the observers
                controlProgramLord.notifyControlProgramModification(this);
            }

            //notify the minutia observers as well.
            controlProgramLord.notifyMinutiaModificationObserversOfChange(this, requiresValidation);
        }
    }

    /**
     {@inheritDoc}
     */
    public int getModifiedType()
    {
        return modificationType;
    }


    /**
     {@inheritDoc}
     */
    public void clearModified()
    {
        // Returning early when already clear avoids sending observers a notice for a state that
        // did not change.
        if (modificationType==0)
            return;
        modificationType = 0;
        // The lord is told after the reset, so observers reading isModified see false.
        if (controlProgramLord!=null)
            controlProgramLord.notifyControlProgramModification(this);
    }

//</editor-fold>

//<editor-fold desc="Debuggable interface">

    public String toString()
    {
        return "Control Program: '" + title + "' ";
    }



    /**
     * Builds a multi-line summary: title with change flags or "(not-modified)", then the file path
     * or "<No File>", the last serializer class or "<not serialized yet>", the lock state, the ZN
     * override status and the highest PGID.
     */
    public String getDebugInfo()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("Control Program: '").append(title).append("' ");
        if (modificationType==NOT_MODIFIED)
            builder.append("(not-modified) ");
        else
        {
            // The flags are tested independently, so a value holding two bits prints both phrases.
            if ((modificationType & STRUCTURAL_CHANGE)!=0)
                builder.append("structural change ");
            if ((modificationType & PROPERTY_CHANGE)!=0)
                builder.append("property change ");
            if ((modificationType & PROPERTY_PAGE_CHANGE)!=0)
                builder.append("property page change ");
        }
        builder.append('\n');

        if (file==null)
            builder.append("<No File>");
        else
            builder.append(file.getAbsolutePath());

        builder.append('\n');

        if (lastFileSerializerClass ==null)
            builder.append("<not serialized yet>");
        else
            builder.append("Last serialized by ").append(lastFileSerializerClass.getName());

        builder.append("\n");
        builder.append(lockedState.toString()).append("\n");

        // An empty insert when overridden gives "ZN rules are overriden"; otherwise "not " is
        // added before the last word.
        builder.append("ZN rules are ").append(areZNRulesOverridden?"":"not ").append("overriden\n");

        builder.append("Highest PGID: ").append(highestPgid).append('\n');

        return builder.toString();
    }

//</editor-fold desc="Debuggable interface">



    public EquipmentClassification getEquipmentClassification()
    {
        return equipmentClassification;
    }

    public void setEquipmentClassification(EquipmentClassification equipmentClassification)
    {
        this.equipmentClassification = equipmentClassification;
    }



    public Marker getMarker()
    {
        return m_Marker;
    }


    /**
     Sets a custom marker implementation as this controlprogram's marker.
     */
    public void setMarker( Marker newMarker )
    {
        m_Marker = newMarker;
    }


    /**
     Sets the specified vendors and their active permissions into this marker.
     @param supportedVendors the vendors
    */
    public void setMarkerPermissions( SupportedVendors supportedVendors )
    {
		// If setSupportedVendors throws, setPermissions is skipped; the exception is printed and
		// not rethrown, so the caller gets no sign of the failure.
		try
		{
			Manager.setSupportedVendors( m_Marker, supportedVendors );
			Manager.setPermissions( m_Marker, supportedVendors.getActivePermissions() );
		} catch( PermissionsException e )
		{
			e.printStackTrace();
		}
    }

    @Override
    public SourceType getSourceType()
    {
        return sourceType;
    }

    public boolean suppressLogicPage()
    {
        // The logic page counts as suppressed exactly when the marker denies PermitSeeLogic; this
        // requires that a marker has already been set.
        return !m_Marker.getPermissionsValue( PermissionsType.PermitSeeLogic );
    }


    public void suppressLogicPage( boolean suppressLogicPage )
    {
        // Stores the inverse: passing true sets PermitSeeLogic to false on the marker, and false
        // sets it to true.
        Manager.setPermission( PermissionsType.PermitSeeLogic, m_Marker, !suppressLogicPage );
    }


    public LogicBlock findLogicBlock( Microblock microblock )
    {
        return logicBlock.findLogicBlock( microblock );
    }


	public Boolean isMicroblockRestricted( Microblock microblock )
	{
		// A new filter strategy is fetched on each call, so its answer reflects this program's
		// state at that moment, checked against the current equipment classification.
		MicroblockFilterStrategy filterStrategy = MicroblockFilterStrategyFactory.getPaletteFilterStrategy( this );
		return filterStrategy.isMicroblockRestricted( microblock, equipmentClassification );
	}


    public boolean isSecure()
    {
        MicroblockFilterStrategy filterStrategy = MicroblockFilterStrategyFactory.getPaletteFilterStrategy( this );
        // The check is made against the whole logic block rather than a single microblock.
        return filterStrategy.isSecureMicroblock( logicBlock );
    }


    public boolean hasNoMicroblocks()
    {
        // Looks only at the top-level microblocks of the logic list; getMicroblocksAsFlatList
        // below asks the same list for its flattened form.
        return getLogicBlock().getLogicList().getMicroblocks().isEmpty();
    }


    public List<Microblock> getMicroblocksAsFlatList()
    {
        return getLogicBlock().getLogicList().getMicroblocksAsFlatList();
    }


    /**
     * A merge is refused only when the source is a protected PSM and this program is not one; a
     * normal source always returns true, and a protected PSM source merging into another protected
     * PSM also returns true.
     */
    public boolean allowMergeFrom(ControlProgram sourceProgram) {
        boolean sourceIsProtectedPsm = isControlProgramProtectedPsm(sourceProgram);
        if (sourceIsProtectedPsm) {
            // Source is PSM which can't be changed so destination must be PSM which can't be changed
            return isControlProgramProtectedPsm(this);
        }
        return true;
    }

    /**
     * Return true if the equipment classification is set to PSM and it can't be changed. False other wise.
     * @param controlProgram The control program to be tested.
     * @return True if the equipment classification is set to PSM and it can't be changed. False other wise.
     */
    private boolean isControlProgramProtectedPsm(ControlProgram controlProgram) {
        // Both conditions must hold: a PSM classification that can still be changed, or a
        // protected non-PSM classification, does not count as protected PSM.
        final boolean isPsm =
                controlProgram.getEquipmentClassification()==EquipmentClassification.EQUIPMENT_CLASSIFICATION_PSM;
        final boolean equipmentClassificationIsProtected =
                !CompileTypeMenuFacility.equipmentClassificationCanBeChanged(controlProgram);
        return  equipmentClassificationIsProtected && isPsm;
    }
}
