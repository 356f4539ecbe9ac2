/*
 * Defines a fixed set of six named equipment status constants, each built from a status string
 * through the Constant base class. The private constructor prevents any other instances.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.Constant;

public class DeviceEquipmentStatus extends Constant
{
	private DeviceEquipmentStatus(String status)
	{
		super(status);
	}

	/** Possible statuses of equipment. */
	public final static DeviceEquipmentStatus GOOD_S = new DeviceEquipmentStatus("good_schedule");
	public final static DeviceEquipmentStatus READ_ONLY_V = new DeviceEquipmentStatus("read_only_access_V");
	public final static DeviceEquipmentStatus READ_ONLY_U = new DeviceEquipmentStatus("read_only_access_U");
	public final static DeviceEquipmentStatus READ_EDIT_P = new DeviceEquipmentStatus("read_edit_access");
	public final static DeviceEquipmentStatus DISABLED_M = new DeviceEquipmentStatus("access_disabled");
	public final static DeviceEquipmentStatus GOOD = new DeviceEquipmentStatus("good");

}
