package com.callazo.salamander.api.view;

import java.util.Locale;

/**
 * What the requester of a new graphic tells the view renderer about it.
 */
public interface ViewCreatorInteraction
{
    /**
     * The view type requested; ViewRendererAPI.createNewView receives this interaction.
     */
    ViewType requestedViewType();

    /** Whether the graphic is for internal use only (not shown to users as their own). */
    boolean isForInternalUse();

    /** Name recorded as the creator of the graphic. */
    String getViewCreator();

    boolean viewIsLockedFromUser();

    Locale getLocale();
}
