package com.callazo.salamander.api.view;

import com.callazo.salamander.api.permissions.PermissionsFileType;

import java.io.File;

/**
 * A producer of one graphic file: supplies the creation and save interactions, fills the view,
 * and states the permissions and options for the saved file.
 */
public interface ViewFileRendererGenerator
{
    ViewCreatorInteraction getCreatorInteraction();

    ViewSaveInteraction getSaveInteraction();

    File getViewFile();

    /**
     * Adds the content to the active view.
     *
     * @return whether a view worth saving was assembled
     */
    boolean assembleViewScreen(ViewRendererAPI viewApi) throws Exception;

    /**
     * Matches the saveAsPreFiveZeroVersion parameter of ViewRendererAPI.saveView.
     */
    boolean shouldSaveAsPreFiveZeroVersion();

    /**
     * Matches the isViewBuilderUIVisible parameter of ViewRendererAPI.saveView.
     */
    boolean isViewBuilderUIVisible();

    /**
     * The generator itself is what ViewRendererAPI.setPermissions receives, next to the
     * equipment's permission group.
     */
    PermissionsFileType getPermissionsFileType();

    String getPermissionsIdString();

    String getSupportedVendorsString();
}
