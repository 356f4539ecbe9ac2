/*
 * Adds screen navigation to the hot spot: it points at a linked screen by id and index, with an
 * optional bundle of extra link parameters. The id, index and enabled state are handled by a
 * ScreenLinkImpl held inside, and JSON names them lsid, lsidx and lspars. Copies rebuild the base
 * geometry and conditional key first, then the link settings.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.hotspot;

import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ExtendedParametersLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLinkImpl;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.ScreenLinkParameterData;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ScreenLinkHotSpotControl extends HotSpotControlBase implements ScreenLink, ExtendedParametersLink
{
	/**
	 * Every ScreenLink method of this class forwards to this object.
	 */
	private ScreenLink screenLink = new ScreenLinkImpl();
	/**
	 * Extra link parameters, kept apart from screenLink; null until set.
	 */
	private ScreenLinkParameterData dataObject;

	// Jackson needs a non-arg constructor
	public ScreenLinkHotSpotControl()
	{
	}

	public ScreenLinkHotSpotControl(String controlId, Location location, Size size, String linkedScreenId, HotSpotControlShape shape, List<Integer> coords)
	{
		// The base constructor sets shape before coords, so with a rectangle and a location the
		// coordinate list drives size and location.
		super(controlId, location, size, shape, coords);
		setLinkedScreenId(linkedScreenId);
	}

	@Override
	public Size getSize()
	{
		// Reads the size field directly instead of going through the base getter.
		return this.size;
	}

	@Override
	public void setSize(Size size) {

		// Delegating keeps the base class's coordinate refresh after every size change.
		super.setSize(size);
	}

	@Override
	public void setLocation(Location location)
	{

		// Delegating keeps the base class's coordinate refresh after every location change.
		super.setLocation(location);
	}

	@Override
	public Boolean isLinkEnabled()
	{
		return screenLink.isLinkEnabled();
	}

	@Override
	@JsonProperty("lsid")
	public String getLinkedScreenId()
	{
		return screenLink.getLinkedScreenId();
	}

	@Override
	public void setLinkedScreenId(String linkedScreenId)
	{
		screenLink.setLinkedScreenId(linkedScreenId);
	}

	@Override
	public void updateLinkedScreenIndex(Integer linkedScreenIndex)
	{
		screenLink.updateLinkedScreenIndex(linkedScreenIndex);
	}

	@Override
	@JsonProperty("lsidx")
	public Integer getLinkedScreenIndex()
	{
		return screenLink.getLinkedScreenIndex();
	}

	@Override
	@JsonProperty("lspars")
	public ScreenLinkParameterData getExtendedLinkParameters()
	{
		return dataObject;
	}

	@Override
	public void setExtendedLinkParameters(ScreenLinkParameterData newObject)
	{
		dataObject = newObject;
	}

	@Override
	public TouchViewControl copy()
	{
		ScreenLinkHotSpotControl copy = new ScreenLinkHotSpotControl();
		return copy(copy);
	}

	public TouchViewControl copy(ScreenLinkHotSpotControl copy)
	{
		// The base overload copies location, conditional key, size, shape and coords and blanks
		// the id; the link settings follow.
		super.copy(copy);
		copy.setLinkedScreenId(getLinkedScreenId());
		// The same parameter object is assigned to the copy, so both controls share it.
		copy.setExtendedLinkParameters(getExtendedLinkParameters());
		return copy;
	}
}
