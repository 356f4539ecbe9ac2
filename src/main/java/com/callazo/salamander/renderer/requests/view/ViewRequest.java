/*
 * Holds the shared state of a view-generation request and acts as its own creator interaction and
 * default save interaction, so the creator name, lock flag and save path are all read from this
 * one object. The constructor records the creator as both creator and last-edited flag, marks the
 * request for internal use and copies the lock flag from the connection. Subclasses then set the
 * equipment and destination file. A separate ViewSaveInteraction can replace the default save
 * handling, but getCreatorInteraction always returns this object.
 */
package com.callazo.salamander.renderer.requests.view;

import com.callazo.salamander.api.view.ViewCreatorInteraction;
import com.callazo.salamander.api.view.ViewSaveInteraction;
import com.callazo.salamander.api.view.ViewSize;
import com.callazo.salamander.api.view.ViewType;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.requests.ServiceRequest;

import java.io.File;
import java.util.Locale;

/**
 * The ViewRequest object is used for any request to generate any kind of view or graphic.  Each request is self
 * contained and should contain everything needed to generate the request.
 */
public abstract class ViewRequest extends ServiceRequest implements BaseViewRequest, ViewCreatorInteraction, ViewSaveInteraction {
    private boolean isPreview;
    private String creator;
    private ViewSize viewSize;
    private ViewType viewType;
    private boolean viewIsLockedFromUser;
    private boolean isForInternalUse;
    /**
     * Starts equal to the creator; a later call to setLastEditedByFlag can make the two differ.
     */
    private String lastEditedByFlag;
    // String of supported vendors
    private String supportedVendorsString;
    // String version of the CJProduct's permissions id
    private String permissionsIdString;
    /**
     * These fields are public as well as settable, so a direct write changes what
     * shouldSaveAsPreFiveZeroVersion and isViewBuilderUIVisible report in the same way a setter
     * call does.
     */
    public boolean saveAsPreFiveZeroVersion;
    public boolean isViewBuilderUIVisible;

    private ViewSaveInteraction viewSaveInteraction;

    /**
     * Each subclass passes in its view type and connection-derived values. The lock flag is
     * instead read from the connection here, so every request built on one connection starts with
     * the same lock setting.
     */
    public ViewRequest(SalConnection connection, RendererObserver observer, String creator, ViewType viewType, String supportedVendorsString, String permissionIdString, boolean saveAsPreFiveZeroVersion, boolean isViewBuilderUIVisible) {
        super(connection, observer);

        setCreator(creator);
        setLastEditedByFlag(creator);
        setForInternalUse(true);
        setViewType(viewType);
        setViewIsLockedFromUser(connection.getConnectionInfo().lockView());
        setSupportedVendorsString(supportedVendorsString);
        setPermissionsIdString(permissionIdString);
        setSaveAsPreFiveZeroVersion(saveAsPreFiveZeroVersion);
        setIsViewBuilderUIVisible(isViewBuilderUIVisible);
    }

    @Override
    public Equipment getEquipment() {
        return equipment;
    }

    @Override
    public void setEquipment(Equipment equipment) {
        this.equipment = equipment;
    }

    @Override
    public boolean isPreview() {
        return isPreview;
    }

    public void setPreview(boolean preview) {
        isPreview = preview;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    @Override
    public ViewSize getViewSize() {
        return viewSize;
    }

    public void setViewSize(ViewSize viewSize) {
        this.viewSize = viewSize;
    }

    @Override
    public ViewType getViewType() {
        return viewType;
    }

    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
    }

    @Override
    public String getSupportedVendorsString() {
        return supportedVendorsString;
    }

    @Override
    public String getPermissionsIdString() {
        return permissionsIdString;
    }

    /**
     * @return true if views should be saved in a version earlier than 5.0.0, for example, 4.3.x
     */
    @Override
    public boolean shouldSaveAsPreFiveZeroVersion() {
        return saveAsPreFiveZeroVersion;
    }

    public void setSaveAsPreFiveZeroVersion(boolean saveAsPreFiveZeroVersion) {
        this.saveAsPreFiveZeroVersion = saveAsPreFiveZeroVersion;
    }

    /**
     * @return true if the view builder UI is visible
     */
    @Override
    public boolean isViewBuilderUIVisible() {
        return isViewBuilderUIVisible;
    }

    public void setIsViewBuilderUIVisible(boolean isViewBuilderUIVisible) {
        this.isViewBuilderUIVisible = isViewBuilderUIVisible;
    }

    @Override
    public ViewCreatorInteraction getCreatorInteraction() {
        return this;
    }

    /**
     * Returns the stored field as is; ViewServiceRequest overrides this so that the result follows
     * its identifier instead.
     */
    public ViewType requestedViewType() {
        return viewType;
    }

    public boolean isForInternalUse() {
        return isForInternalUse;
    }

    public void setForInternalUse(boolean forInternalUse) {
        isForInternalUse = forInternalUse;
    }

    // service view creator interaction

    @Override
    public String getViewCreator() {
        return getCreator();
    }

    @Override
    public boolean viewIsLockedFromUser() {
        return viewIsLockedFromUser;
    }

    public void setViewIsLockedFromUser(boolean viewIsLockedFromUser) {
        this.viewIsLockedFromUser = viewIsLockedFromUser;
    }

    /**
     * Reads the locale from the equipment, so the equipment must be set first (each subclass does
     * this in initialize). Otherwise this throws a NullPointerException.
     */
    public Locale getLocale() { return equipment.getLocale(); }

    /**
     * Interaction for saving any generated files
     * @return the interaction handler
     */
    @Override
    public ViewSaveInteraction getSaveInteraction() {
        // Falls back to this object when no handler was given, so the save path then comes from
        // getSavePath below. A handler passed to setViewSaveInteraction takes over, and setting
        // null restores the fallback.
        if (viewSaveInteraction==null) return this;
        return viewSaveInteraction;
    }

    public void setViewSaveInteraction(ViewSaveInteraction viewSaveInteraction){
        this.viewSaveInteraction = viewSaveInteraction;
    }


    // view save interaction

    public String getSavePath() {
        // Needs the destination file to be set first. A relative file is resolved against the
        // working directory by File.getAbsolutePath.
        return getDestinationFile().getAbsolutePath();
    }

    /**
     * These callbacks are empty; a caller that needs to act on these save cases supplies its own
     * interaction through setViewSaveInteraction.
     */
    public void informUserDocumentIsAlreadyOpenCannotOverwrite(File file) {
    }

    public void warnUserFileIsReadOnly(File file) {
    }

    public void notifySaveFailed(File file) {
    }

    public String getLastEditedByFlag() {
        return lastEditedByFlag;
    }

    public void setLastEditedByFlag(String lastEditedByFlag) {
        this.lastEditedByFlag = lastEditedByFlag;
    }

    public void setSupportedVendorsString(String supportedVendorsString) { this.supportedVendorsString = supportedVendorsString; }

    public void setPermissionsIdString(String permissionsIdString) { this.permissionsIdString = permissionsIdString; }
}
