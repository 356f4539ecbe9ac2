/*
 * Extends the screen-link hot spot so its link can target either a screen or a BACnet device named
 * by a path. The link type decides which target is live: the device path is stored whatever the
 * type, but getDeviceIdPath, the JSON and isLinkEnabled only see it when the type is
 * BACnetDeviceID; otherwise the inherited screen link applies.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.hotspot;

import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.control.BACnetPathUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.OptionalLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;
import com.callazo.viewbuilder.touchview.foundation.view.path.BACnetPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class OptionalLinkHotSpotControl extends ScreenLinkHotSpotControl implements OptionalLink
{
	private BACnetPathUser bacnetPathUser = new BACnetPathUser();
	/**
	 * Defaults to a screen link, so a control from the no-arg constructor acts like its parent
	 * until the type changes.
	 */
	private Type optionalLinkType = Type.Screen;

	public OptionalLinkHotSpotControl()
	{
	}

	public OptionalLinkHotSpotControl(String controlId, Location location, Size size, String linkedScreenId, HotSpotControlShape shape, List<Integer> coords, Type linkType, Path path)
	{
		super(controlId, location, size, linkedScreenId, shape, coords);
		setOptionalLinkType(linkType);
		setDeviceIdPath(new BACnetPath(path));

	}



	@Override
	public Type getOptionalLinkType()
	{
		return optionalLinkType;
	}

	@Override
	public int getOptionalLinkTypeIndex()
	{
		// Depends on the declaration order of the Type constants; a null type throws
		// NullPointerException here.
		return getOptionalLinkType().ordinal();
	}

	@Override
	public void setOptionalLinkType(Type type)
	{
		optionalLinkType = type;
	}

	@JsonProperty("bdidBACP")
	@Override
	public Path getDeviceIdPath()
	{
		if (getOptionalLinkType() == Type.BACnetDeviceID) {
			return bacnetPathUser.getPath();
		}
		return null;
	}

	@JsonProperty("bdidBACP.index")
	@Override
	public int getDeviceIdIndex()
	{
		// -1 marks that no device path is in use, including whenever the type is not
		// BACnetDeviceID.
		if (getDeviceIdPath() != null) {
			return getDeviceIdPath().getIndex();
		}
		return -1;
	}

	@Override
	public void setDeviceIdPath(Path path)
	{
		bacnetPathUser.setPath(path);
	}

	@Override
	public TouchViewControl copy()
	{
		OptionalLinkHotSpotControl copy = new OptionalLinkHotSpotControl();
		// Resolves to the ScreenLinkHotSpotControl overload, which copies geometry and the screen
		// link before the fields below.
		super.copy(copy);
		copy.setOptionalLinkType(getOptionalLinkType());
		// The path passed on comes from getDeviceIdPath, which is null unless the type is
		// BACnetDeviceID.
		copy.setDeviceIdPath(new BACnetPath(getDeviceIdPath()));
		return copy;
	}

	@Override
	public Boolean isLinkEnabled()
	{
		if (getOptionalLinkType() == Type.BACnetDeviceID) {
			// A device link counts as enabled only when a path exists and reports itself
			// populated.
			return getDeviceIdPath() != null && getDeviceIdPath().isPopulated();
		} else {
			return super.isLinkEnabled();
		}
	}
}
