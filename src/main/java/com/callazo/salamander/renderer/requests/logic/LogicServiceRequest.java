package com.callazo.salamander.renderer.requests.logic;

import com.callazo.green.common.foundation.permissions.PermissionsId;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.requests.ServiceRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.logic.LogicService;

import java.io.File;

/**
 * Mutable request for the logic service; the flags default to false and the strings to null until
 * initialize or the setters run.
 */
public class LogicServiceRequest extends ServiceRequest implements LogicService.Request {
	/**
	 * Preview and control-program output stay off unless a caller turns them on.
	 */
	private boolean isPreview = false;
	private boolean makeControlProgram = false;
	private String createdBy;
    private boolean isGeneric;
    private boolean returnControlProgram;
    private boolean validateZnErrors;
    private boolean validateCompileErrors;
    private boolean enableTrendHistorian;
    private boolean validatePropertyErrors;
    private boolean generateEquipmentFileWhenErrorsExist;
    private boolean removeEquipmentPreview;
    /**
     * Value sets are only used when setUseValueSets(true) is called; neither initialize sets it.
     */
    private boolean useValueSets = false;
    /**
     * These typed fields are never assigned here; callers get the vendor and permission values
     * only as strings.
     */
    private SupportedVendors supportedVendors;
    private PermissionsId permissionsId;
    private boolean saveAsPreFiveZeroVersion;
    private String permissionsIdString;
    private String supportedVendorsString;

    public LogicServiceRequest(SalConnection connection, RendererObserver rendererObserver) {
		super(connection, rendererObserver);
	}

    /**
     * Initialize the request with the specified parameters, including the destination file.
     *
	 * @param equipment the equipment from which to fetch logic sheets
	 * @param destinationFile the filename of the equipment file to create
	 * @param makePreview if true, create a preview file
     * @param createdBy the text name of the user/action that originated the request
     * @param enableTrendHistorian whether or not the equipment's trend historian is enabled
     * @param removeEquipmentPreview whether the equipment preview should be removed
     * @param supportedVendorsString the supported vendors as a string
     * @param permissionsIdString the permissions id as a string
     * @param saveAsPreFiveZeroVersion If true, the equipment file version is set to a version prior to 5.x
     */
    public void initialize(Equipment equipment, File destinationFile, boolean makePreview, String createdBy,
                           boolean enableTrendHistorian, boolean removeEquipmentPreview,
                           String supportedVendorsString, String permissionsIdString, boolean saveAsPreFiveZeroVersion){
        setEquipment(equipment);
        setDestinationFile(destinationFile);
        setPreview(makePreview);
        this.createdBy = createdBy;
        // Cached from the equipment at this moment, so later changes to the equipment do not
        // update isGeneric.
        this.isGeneric = equipment.isGeneric();
        this.enableTrendHistorian = enableTrendHistorian;
        this.removeEquipmentPreview = removeEquipmentPreview;
        this.supportedVendorsString = supportedVendorsString;
        this.permissionsIdString = permissionsIdString;
        this.saveAsPreFiveZeroVersion = saveAsPreFiveZeroVersion;
    }

	/**
	 * Initialize the request with the specified parameters, without a destination file and with preview disabled.
     *
	 * @param equipment the equipment from which to fetch logic sheets
     * @param createdBy the text name of the user/action that originated the request
     * @param enableTrendHistorian whether or not the equipment's trend historian is enabled
     * @param supportedVendorsString the supported vendors as a string
     * @param permissionsIdString the permissions id as a string
     * @param saveAsPreFiveZeroVersion If true, the equipment file version is set to a version prior to 5.x
     */
	public void initialize(Equipment equipment, 
						   String createdBy,
                           boolean enableTrendHistorian,
                           String supportedVendorsString,
                           String permissionsIdString,
                           boolean saveAsPreFiveZeroVersion) {
		// Unlike the other overload, this leaves the destination file, isGeneric and
		// removeEquipmentPreview as they were, so earlier values persist on reuse.
		setEquipment(equipment);
		// Preview is forced off here even if it was turned on before this call.
		setPreview(false);
		this.createdBy = createdBy;
        this.enableTrendHistorian = enableTrendHistorian;
        this.supportedVendorsString = supportedVendorsString;
        this.permissionsIdString = permissionsIdString;
        this.saveAsPreFiveZeroVersion = saveAsPreFiveZeroVersion;
	}

	@Override
	public boolean isPreview() {
		return this.isPreview;
	}
	
	public void setPreview(boolean value) {
		this.isPreview = value;
	}

	@Override
	public Service.Type getType() {
		return Service.Type.LOGIC;
	}

	@Override
	public boolean makeControlProgram() {
		return this.makeControlProgram;
	}

	public void setMakeControlProgram(boolean value) {
		this.makeControlProgram = value;
	}


    @Override
    public boolean shouldReturnControlProgram() {
        return returnControlProgram;
    }

    public void setReturnControlProgram(boolean value) {
        this.returnControlProgram = value;
    }

    /**
     * The setters for the validation flags have names that differ from their getters; both pairs
     * read the same field.
     */
    public void setValidateForZnErrors(boolean value){
        this.validateZnErrors = value;
    }

    @Override
    public boolean validateForZn() {
        return validateZnErrors;
    }

    public void setValidateForCompileErrors(boolean value){
        this.validateCompileErrors = value;
    }

    @Override
    public boolean validateForCompileErrors() {
        return validateCompileErrors;
    }

    @Override
    public String createdBy() {
		return this.createdBy;
	}

    public void setCreatedBy(String value) {
        this.createdBy = value;
    }

    @Override
    public String getSupportedVendorsString() {
        return this.supportedVendorsString;
    }

    @Override
    public String getPermissionsIdString() {
        return this.permissionsIdString;
    }

    @Override
    public boolean shouldSaveAsPreFiveZeroVersion() {
        return this.saveAsPreFiveZeroVersion;
    }

    public void setSaveAsPreFiveZeroVersion(boolean saveAsPreFiveZeroVersion) {
        this.saveAsPreFiveZeroVersion = saveAsPreFiveZeroVersion;
    }

    /**
     * When true, the equipment file may still be generated even if validation finds errors.
     */
    public void setGenerateEquipmentFileWhenErrorsExist(boolean value){
        this.generateEquipmentFileWhenErrorsExist = value;
    }

    @Override
    public boolean generateEquipmentFileWhenErrorsExist() {
        return generateEquipmentFileWhenErrorsExist;
    }

    public void setValidateForPropertyErrors(boolean value){
        this.validatePropertyErrors = value;
    }
    @Override
    public boolean validateForPropertyErrors() {
        return validatePropertyErrors;
    }

    public boolean isGeneric() {
        return isGeneric;
    }

    @Override
    public boolean shouldEnableTrendHistorian(){
        return enableTrendHistorian;
    }

    public void setEnableTrendHistorian(boolean enableTrendHistorian){
        this.enableTrendHistorian = enableTrendHistorian;
    }

    @Override
    public boolean shouldRemoveEquipmentPreview(){
        return removeEquipmentPreview;
    }

    public void setRemoveEquipmentPreview(boolean removeEquipmentPreview){
        this.removeEquipmentPreview = removeEquipmentPreview;
    }

    @Override
    public boolean shouldUseValueSets(){
        return this.useValueSets;
    }

    public void setUseValueSets(boolean value){
        this.useValueSets = value;
    }
}
