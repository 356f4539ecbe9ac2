package com.callazo.green.core.pagebuilders;

/**
 * Information about a JSP page (graphic, logic, properties, status, parameters) to show on a
 * domain interface; its URI is built from the portable base path for the UI type.
 */
public class JspActionInfo extends ActionInfo
{
    /**
     * @param action         the action
     * @param actionCategory the action category
     * @param actionInstance the action instance
     * @param facet          the facet, such as view or status
     * @param url            portable path of the JSP file
     * @param isDisabled     whether the action is disabled
     * @param uitype         the UI type acceptable for displaying the file
     */
    public JspActionInfo(String action, String actionCategory, String actionInstance, String facet,
                         String url, boolean isDisabled, String uitype)
    {
        this.setAction(action);
        this.setActionCategory(actionCategory);
        this.setActionInstance(actionInstance);
        this.setFacet(facet);
        this.setBaseUrl(url);
        this.setDisabled(isDisabled);
        // A null UI type adds nothing.
        if (uitype != null)
            this.addUiType(uitype);
    }

    /**
     * An empty action to be filled by setters, as FacetFileInfo does.
     */
    public JspActionInfo()
    {
    }

    @Override
    public boolean canEditActionCategory()
    {
        // Follows the inherited canEdit flag rather than a fixed answer.
        return canEdit;
    }
}
