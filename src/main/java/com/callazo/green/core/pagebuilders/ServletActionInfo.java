package com.callazo.green.core.pagebuilders;

/**
 * Information about a servlet/driver graphic to show as a graphic on a domain interface.
 */
public class ServletActionInfo extends ActionInfo
{
    /**
     * Creates an object that contains information about a servlet link.
     *
     * @param action   the action
     * @param actionCategory the action category
     * @param facet         the facet, such as view or status
     * @param fileValue the URL to link with
     * @param uitype   the UI type acceptable for displaying the file
     */
    public ServletActionInfo(String action, String actionCategory, String actionInstance, String facet,
                             String fileValue, boolean isDisabled, String uitype)
    {
        // Builds an ActionInfo for a servlet or driver graphic with a single UI type. The same
        // base URL is set twice.
        this.setAction(action);
        this.setActionCategory(actionCategory);
        this.setActionInstance(actionInstance);
        this.setFacet(facet);
        this.setBaseUrl(fileValue);
        this.setDisabled(isDisabled);
        this.setBaseUrl(fileValue);
        this.addUiType(uitype);
    }

    public ServletActionInfo()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canEditActionCategory()
    {
        // "true &" has no effect; the result is just canEdit.
        return true & canEdit;
    }


    /**
     * Returns the base url, or an empty string if none is set.
     */
    @Override
    public String getRelativeUri(String uiType, String lang)
    {
        // Never returns null, so callers can use the result as a path without checking.
        if(baseUrl == null)
            return "";
        return baseUrl;
    }

    @Override
    public boolean isActionInfoCheckable()
    {
        return false;
    }
}
