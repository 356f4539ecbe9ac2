/*
 * Switches the active sales channel in the view's permissions marker, but only for files the
 * permissions manager reports as being for the super set. It clears every vendor's active flag,
 * then activates the chosen vendor when its id is "alc" or "carrier". It then sets the view's
 * format version and fires a manual change notification on the marker.
 */
package com.callazo.green.builder.foundation.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.ActuatorAbstract;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.common.foundation.permissions.VendorId;
import com.callazo.green.common.foundation.permissions.VendorPermissions;
import com.callazo.green.common.foundation.serialize.FormatVersion;

public class SetSalesChannelActuator extends ActuatorAbstract
{
	private ModificationObservable modificationObservable;

	public SetSalesChannelActuator(TokenActuator undoRedoTokenActuator, ModificationObservable modificationObservable)
	{
		this.undoRedoTokenActuator = undoRedoTokenActuator;
		this.modificationObservable = modificationObservable;
	}

	public void setSalesChannel(View view, VendorPermissions vp)
	{
		Marker marker = view.getPermissionsMarker();
		// For any other file, the method returns before any snapshot or change is made.
		if (!Manager.isFileForSuperSet(marker))
		{
			return;
		}

		// These snapshots cover the whole view rather than one control, since the change reaches
		// the marker and the view info.
		beforeState = undoRedoTokenActuator.takeSnapshot(view);

		// Set all active states to false
		SupportedVendors sv = marker.getSupportedVendors();
		sv.setMultipleActiveState(sv.getVendorIds(), false);

		// Set new sales channel
		VendorId vendorId = vp.getVendorId();
		FormatVersion formatVersion = FormatVersion.WithPermissions;
		// For example, "alc" gives WithoutPermissions with only alc active, and "carrier" keeps
		// WithPermissions, sets the target author id and activates carrier. Any other id keeps
		// WithPermissions with no vendor active.
		if (vendorId.getId().equals("alc"))
		{
			formatVersion = FormatVersion.WithoutPermissions;

			// Set active state of new sales channel to true
			sv.setActiveState("alc", true);
		}
		else if (vendorId.getId().equals("carrier"))
		{
			Manager.setTargetAuthorId(marker, Manager.cvuToolsId);

			// Set active state of new sales channel to true
			sv.setActiveState("carrier", true);
		}
		view.getViewInfo().setFormatVersion(formatVersion);
		// Tell the world that supported vendors changed.
		view.getPermissionsMarker().manualNotifyChange();
		afterState = undoRedoTokenActuator.takeSnapshot(view);
	}
}
