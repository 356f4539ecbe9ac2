/*
 * Stages a network download task moves through, held by NetworkTask through getStage and setStage
 * and given to DownloadTaskException when a stage fails. Each stage's display text uses the
 * resource key "NetworkStage_" plus its name, and dumpDownloadMessages prints them in declaration
 * order.
 */
package com.callazo.green.core.download.api;

public enum NetworkStage {
	None,

	InitializeDownload,

	VerifyDeviceServiceStatus,
	AcquireConnection,
	ValidateDownload,
	ValidateSourceFiles,
	ValidateDriverFile,

	DownloadCMnetMemory,

    DownloadMpxBoot,
    DownloadMpxMain,
	
	DownloadFirmware,

	DownloadDriverSourceFiles,
	DownloadDriverParameters,
	DownloadLocalesFile,
	DownloadScreen,

	DownloadScreenSourceFiles,
	DownloadEquipmentProgram,
	DownloadEquipmentParameters,
	DownloadEquipmentValueSetFiles,
	DownloadEquipmentSourceFiles,
	DownloadIndexSourceFile,

	ColdStartModule,
	WarmStartModule,
	TimeSyncModule,

	DownloadSchedules,

	DownloadBBMD,

	SaveUploadParameters,

	UploadParameters,
	UploadSchedules,
	UploadHistoricalTrends,

	EndDownload,
	SavePreservedParameters,

	DownloadFirmware_Preprocessing,
	DownloadFirmware_Postprocessing,

	ClearMemory,

	ActivateChanges

}
