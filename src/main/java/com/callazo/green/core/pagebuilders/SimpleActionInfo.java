package com.callazo.green.core.pagebuilders;

/**
 * Information about a file to show as a graphic on a domain interface.
 */
public class SimpleActionInfo extends ActionInfo
{
	/**
	 * Creates an object that contains information about a link.
	 *
	 * @param action   the action
	 * @param actionCategory the action category
	 * @param facet    the facet, such as view or status
	 * @param url      the URL to link with
	 * @param uitype   the UI type acceptable for displaying the file
	 */
	public SimpleActionInfo(String action, String actionCategory, String actionInstance, String facet,
							String url, boolean isDisabled, String uitype)
	{
		this.setAction(action);
		this.setActionCategory(actionCategory);
		this.setActionInstance(actionInstance);
		this.setFacet(facet);
		this.setBaseUrl(url);
		this.setDisabled(isDisabled);
		this.addUiType(uitype);
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public boolean canEditActionCategory()
	{
		// Unlike ServletActionInfo, editing rights come only from canEdit.
		return canEdit;
	}


	/**
	 * Returns the base url, or an empty string if none is set.
	 */
	@Override
	public String getRelativeUri(String uiType, String lang)
	{
		// Returns "" instead of null so that callers always get a string.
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
