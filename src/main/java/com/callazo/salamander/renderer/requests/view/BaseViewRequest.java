package com.callazo.salamander.renderer.requests.view;

import com.callazo.salamander.api.view.ViewCreatorInteraction;
import com.callazo.salamander.api.view.ViewSaveInteraction;
import com.callazo.salamander.api.view.ViewSize;
import com.callazo.salamander.api.view.ViewType;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.renderer.requests.BaseRequest;

/**
 * Provides additional data and interfaces needed just for view generation.
 */

public interface BaseViewRequest extends BaseRequest {

    /**
     * This is an optional size for the generated view.  Normally each view type has a single, standard size.  In special
     * circumstances, this can be used to force a particular size.
     *
     * @return Special view size.  Normally null
     */
    ViewSize getViewSize();

    /**
     * This is the view type, such as schematic
     */
    ViewType getViewType();

    /**
     * @return Source Equipment
     */
    @Override
    Equipment getEquipment();

    /**
     * Interaction with the creator of this object
     *
     * @return the interaction handler
     */
    ViewCreatorInteraction getCreatorInteraction();

    /**
     * Interaction for saving any generated files
     *
     * @return the interaction handler
     */
    ViewSaveInteraction getSaveInteraction();

    /**
     * If generating a preview
     *
     * @return True if this is a preview.
     */
    boolean isPreview();

    /**
     * @return the string of supported vendors
     */
    String getSupportedVendorsString();

    /**
     * @return String representation of the CJProduct's PermissionsID value
     */
    String getPermissionsIdString();

    /**
     * @return true if views should be saved in a version earlier than 5.0.0, for example, 4.3.x
     */

    boolean shouldSaveAsPreFiveZeroVersion();

    /**
     * @return true if the view builder UI is visible
     */
    boolean isViewBuilderUIVisible();
}
