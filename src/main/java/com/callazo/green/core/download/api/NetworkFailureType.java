/*
 * Broad failure categories that NetworkFailureDetail constants are grouped under; a category's
 * display label uses the resource key "NetworkFailureType_" plus its name.
 */
package com.callazo.green.core.download.api;

public enum NetworkFailureType {

	None,
    Critical,
	LimitExceeded,
    Database,
	DatabaseCritical,
    Communications,
    OutOfService,
    Permissions,
    ScheduleValidation,
	SchedulesIncomplete,
    FileError,
    DriverValidation,
    ControllerValidation,
    EquipmentConfiguration,
	ControllerProductTypeValidation
}
