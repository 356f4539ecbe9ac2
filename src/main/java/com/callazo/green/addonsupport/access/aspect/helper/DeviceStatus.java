package com.callazo.green.addonsupport.access.aspect.helper;

/**
 * Represents the status of a DDC device.
 */
public interface DeviceStatus
{
	/**
	 * Returns true if memory is marked for download.
	 *
	 * @return true if memory is marked for download.
	 */
	boolean isMarkedForMemoryDownload();

	/**
	 * Returns true if parameters are marked for download.
	 *
	 * @return true if parameters are marked for download.
	 */
	boolean isMarkedForParameterDownload();

	/**
	 * Returns true if schedules are marked for download.
	 *
	 * @return true if schedules are marked for download.
	 */
	boolean isMarkedForScheduleDownload();

	/**
	 * Returns true if BBMD is marked for download.
	 */
	boolean isMarkedForBbmdDownload();

	/**
	 * Returns true if parameters are marked for upload.
	 *
	 * @return true if parameters are marked for upload.
	 */
	boolean isMarkedForParameterUpload();

	/**
	 * Returns true if there is a mismatch between the field and building model parameter values.
	 *
	 * @return return true if there is a mismatch between the field and building model parameter values.
	 */
	boolean isParameterMismatch();
}
