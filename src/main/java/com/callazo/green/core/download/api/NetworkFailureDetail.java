/*
 * Lists download failure reasons, pairing each with a NetworkFailureType category and an English
 * message template whose {0} and {1} markers stand for detail parameters. getDetailMessage gets
 * translated text from the "network-messages" resource in the system locale, under the key
 * "NetworkFailureDetail_" plus the constant name. It falls back to the English template only when
 * that key is absent. getCommFailureDetailFromException maps a communication exception to a detail
 * by walking its cause chain, and splits BACnet abort and reject reasons into segmentation cases
 * that depend on the global Connection.useBACnetSegmentation setting. The two dump methods print
 * the constants to standard output, one as translation XML and one as a readable catalogue with
 * sample failure text.
 */
package com.callazo.green.core.download.api;

import com.callazo.green.comm.bacnet.protocol.BACnetAbortException;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.protocol.BACnetRejectException;
import com.callazo.green.commbase.api.CommDeadException;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.CommNoResponseException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.download.DownloadTaskException;
import com.callazo.green.core.gcp.Gen5Exception;
import com.callazo.green.core.gcp.MpxInterimException;

import java.util.Date;
import java.util.Locale;

public enum NetworkFailureDetail {

    /**
     * Each constant's name() forms its resource key, so renaming a constant breaks its translation
     * lookup. Declaration order is the order both dump methods print in.
     */
    UnexpectedError(NetworkFailureType.Critical, "An unexpected error occurred, see logs for details. Programmer error"),
    InteropNotSupported(NetworkFailureType.Critical, "Interop memory download is not supported"),
    FieldDatasessionNotSupported(NetworkFailureType.Critical, "Trying to download using a session that contains a field data session. Programmer error"),
    InvalidDownloadOption(NetworkFailureType.Critical, "Unexpected download option \"{0}\". Programmer error"),
	ControlProgramInstallError(NetworkFailureType.Critical, "Failed to install: {0}"),

    /**
     * LimitExceeded details take the actual count as {0} and the limit as {1}.
     */
    TooManyPrograms(NetworkFailureType.LimitExceeded, "Too many control programs ({0}) are attached to controller. Maximum is ({1}) including the driver"),
    TooManyCcnPrograms(NetworkFailureType.LimitExceeded, "Too many CCN controllers ({0}) on serial bus. The limit is ({1})"),

    /**
     * In these Database details, {0} and {1} name the offending program, equipment or list of
     * programs.
     */
    ControlProgramNotAttached(NetworkFailureType.Database, "Control program \"{0}\" is not attached to a controller"),
    BadCmnetIPAddress(NetworkFailureType.Database, "IP settings are not set up appropriately. Set up the IP settings on the parameters page for this controller."),
    InvalidControlProgramsForDevice(NetworkFailureType.Database, "These control programs are not allowed on the controller: {0}"),
    DuplicateControlProgramNames(NetworkFailureType.Database, "Control programs ({0}, {1}) have the same base reference name. Please rename one of the control programs before downloading"),
    MissingScheduleCategory(NetworkFailureType.Database, "Missing schedule category in database that this equipment {0} needs"),

    /**
     * DatabaseCritical details take no parameters, except CorruptParameters and CorruptProgram,
     * which name the failing item in {0}.
     */
    BadHSScheduleMessage(NetworkFailureType.DatabaseCritical, "Could not create message to send schedules to child server"),
    BadCmnetAddressingInformation(NetworkFailureType.DatabaseCritical, "Failed to get addressing information"),
    TimestampNotSaved(NetworkFailureType.DatabaseCritical, "Failed to save download time stamp"),
    NoValueSet(NetworkFailureType.DatabaseCritical, "Failed to find value set information"),
    ControllerNotFound(NetworkFailureType.DatabaseCritical, "Failed to find controller in database"),
    FailedToOpenDatabase(NetworkFailureType.DatabaseCritical, "Failed to open database"),
    CorruptParameters(NetworkFailureType.DatabaseCritical, "Failed to create parameters for {0}"),
    CorruptProgram(NetworkFailureType.DatabaseCritical, "Failed to create program for {0}"),
	SiteNotFound(NetworkFailureType.DatabaseCritical, "Could not find site"),

    /**
     * ControllerFailedToRespond and ControllerFailedToRespondDetailed share English text but have
     * separate resource keys. The first is returned for no-response and dead-connection causes.
     * The second is the default of the one-argument getCommFailureDetailFromException.
     */
    BbmdSetup(NetworkFailureType.Communications, "Failed to set up BBMD Tables"),
    RnetConnectionNotFound(NetworkFailureType.Communications, "Rnet connection not found"),
    RnetConnectionNotFunctional(NetworkFailureType.Communications, "Rnet connection not functioning"),
    ConnectionsNotInitialized(NetworkFailureType.Communications, "Connections have not been initialized.  Are you in design mode?"),
    ConnectionNoConnect(NetworkFailureType.Communications, "Connection type is NO-CONNECT. Cannot download in this connection mode"),
    ConnectionNotConnected(NetworkFailureType.Communications, "Connection is not CONNECTED"),
    ConnectionInvalid(NetworkFailureType.Communications, "Connection is invalid. Check the connection settings"),
    ServicePortConnectionInvalid(NetworkFailureType.Communications, "Cannot download over Service Port unless controller's network number is configured (>0)"),
	ControllerFailedToRespond(NetworkFailureType.Communications, "Controller failed to respond"),
	ControllerFailedToRespondDetailed(NetworkFailureType.Communications, "Controller failed to respond"),
    ChildServerFailedToRespond(NetworkFailureType.Communications, "Child server failed to respond"),
    BindToControllerFailed(NetworkFailureType.Communications, "Failed to bind to controller"),
	ControllerRespondedWithErrorDetail(NetworkFailureType.Communications, "Controller returned error"),
    /**
     * getControllerRespondedError picks the segmentation-off variant below when
     * Connection.useBACnetSegmentation is false, and this one otherwise.
     */
    ControllerRespondedWithSegmentationError(NetworkFailureType.Communications, "Controller responded with a segmentation or APDU length error"),
    ControllerRespondedWithSegmentationOffError(NetworkFailureType.Communications, "Controller responded with a segmentation error. Segmentation is turned off in this system and this device may require segmentation to be on"),

	/**
	 * Validation failures after transfer are split by whether downloading again can help.
	 */
	FileFailedToValidateUnrecoverable(NetworkFailureType.FileError, "Downloaded file failed to validate, the driver may be corrupt or invalid"),
	FileFailedToValidateRecoverable(NetworkFailureType.FileError, "Downloaded file failed to validate, please redownload"),

    OutOfService(NetworkFailureType.OutOfService, "Controller or router to controller has been marked out of service"),

    NoPermissionsFound(NetworkFailureType.Permissions, "Unable to determine permissions for controller"),
    NotPermitted(NetworkFailureType.Permissions, "Not permitted to download, permission is required from \"{0}\""),
    AllSourceNotFromSameVendor(NetworkFailureType.Permissions, "All source files must be from the same Vendor"),
    DownloadNotPermitted(NetworkFailureType.Permissions, "One or more source files do not permit download"),
    InvalidVendorPermissionDevice(NetworkFailureType.Permissions, "Not permitted to download, source product channel not supported by device"),
    InvalidVendorPermissionLicense(NetworkFailureType.Permissions, "Not permitted to download, invalid product channel"),


	ScheduleUnsupportedCategory(NetworkFailureType.ScheduleValidation, "Schedule category \"{0}\" is not supported"),
    ScheduleValidation(NetworkFailureType.ScheduleValidation, "Schedules are not valid for downloaded. {0}"),
	/**
	 * ScheduleDownload is categorised as Communications, not ScheduleValidation, so its failure
	 * type reads as a communication problem.
	 */
	ScheduleDownload(NetworkFailureType.Communications, "Could not download schedules. {0}"),
	ScheduleIncomplete(NetworkFailureType.SchedulesIncomplete, "The schedule memory available in the controller has been exceeded. Reduce the number of schedules and try again."),

    BadDriver(NetworkFailureType.FileError, "Invalid or corrupt driver \"{0}\""),
    BadScreen(NetworkFailureType.FileError, "Invalid or corrupt screen file \"{0}\""),
    FailedToPrepare(NetworkFailureType.FileError, "Failed to prepare \"{0}\" file for download"),
    /**
     * {0} is a percentage, so a parameter of 120 reads as "120% of space".
     */
    SourceFilesTooLarge(NetworkFailureType.FileError, "Source files will not fit in controller. {0}% of space"),
    MissingFileWithLog(NetworkFailureType.FileError, "Missing file \"{0}\" see \"{0}\" for details."),
    FailedToPrepareMany(NetworkFailureType.FileError, "Failed to prepare files for download"),
    MissingFile(NetworkFailureType.FileError, "Missing file \"{0}\""),
	IllegalWAPFileForSourceDownload(NetworkFailureType.FileError, "WAP files cannot be downloaded to controllers. Please unassign these files from control program  \"{1}\" prior to downloading\""),
	IllegalJSPFileForSourceDownload(NetworkFailureType.FileError, "JSP files cannot be downloaded to controllers. Please unassign these files from control program  \"{1}\" prior to downloading\""),
	UnsupportedScreen(NetworkFailureType.FileError, "Unsupported screen file type \"{0}\""),

    /**
     * For WrongDriverVersion, {0} is the expected driver and {1} the one supplied; for
     * DriverNotDowngradable, {0} is the current driver and {1} the target.
     */
    WrongDriverVersion(NetworkFailureType.DriverValidation, "Wrong driver for controller, expected \"{0}\" but got \"{1}\""),
    WrongDriverForController(NetworkFailureType.DriverValidation, "Wrong driver for controller"),
	ModelNameNotFoundInDriver(NetworkFailureType.DriverValidation, "Model Name \"{0}\" not found in driver"),
    NotEnoughRAM(NetworkFailureType.DriverValidation, "Driver requires more memory than available in controller"),
    DriverNotDowngradable(NetworkFailureType.DriverValidation, "Controller currently contains driver \"{0}\" and is not downgradable to driver \"{1}\""),
    InvalidDriverForControllerNetwork(NetworkFailureType.DriverValidation, "Invalid network type for driver: {0}"),
    
    RnetConnectionUnconfigured(NetworkFailureType.ControllerValidation, "The Rnet Host is unconfigured. You must download ONLY the host controller when it is unconfigured"),
    NoControllerStatus(NetworkFailureType.ControllerValidation, "Failed to obtain controller status"),
    FailedToSetCMnetRouterAddress(NetworkFailureType.ControllerValidation, "Failed to set gateway addressing information"),
    ControllerStatusNotOperational(NetworkFailureType.ControllerValidation, "Check controller status. Controller is not operational as expected"),
	/**
	 * {0} is the name of a property the operator can adjust.
	 */
	ControllerStatusNotOperationalTimeout(NetworkFailureType.ControllerValidation, "Check controller status. Controller is not operational as expected. Try adjusting property {0}"),
    InvalidControllerVersion(NetworkFailureType.ControllerValidation, "Controller has invalid version information"),
	InvalidControllerVersionAfterDownload(NetworkFailureType.ControllerValidation, "Controller has invalid version \"{0}\" after download"),
	/**
	 * {0} is the version before download and {1} the version it was expected to reach.
	 */
	FailedToUpdateControllerVersion(NetworkFailureType.ControllerValidation, "Controller failed to update version from \"{0}\" to \"{1}\""),
    FailedToColdStart(NetworkFailureType.ControllerValidation, "Controller failed to respond to a cold start request"),
    FailedToWarmStart(NetworkFailureType.ControllerValidation, "Controller failed to respond to a warm start request"),
    FailedToActivateChanges(NetworkFailureType.ControllerValidation, "Controller failed to respond to after activate changes request"),
    FailedToGetControllerVersion(NetworkFailureType.ControllerValidation, "Failed to get controller version information"),
	FailedToPrepareControllerForDownload(NetworkFailureType.ControllerValidation, "Controller failed to prepare for memory download"),
	FailedToPrepareControllerForDownloadFlash(NetworkFailureType.ControllerValidation, "Controller failed to prepare for memory download, Flash memory didn't erase successfully"),

	ControllerDownloadTimeout(NetworkFailureType.ControllerValidation, "Timeout waiting on download. Controller failed to respond with download complete message within the timeout interval"),
	ControllerDoesNotSupportStagedDownload(NetworkFailureType.ControllerValidation, "Firmware in controller does not support staged downloads. Marking for 'Download All Content' instead"),

	NetworkVisibleNotSet(NetworkFailureType.EquipmentConfiguration, "Network Visible flag for {{0}} must be set before you can preserve the value of properties before download"),

	WrongProductType(NetworkFailureType.ControllerProductTypeValidation, "Different controller than expected");

    /**
     * English template returned by getDetailMessage when no translation exists, and exported by
     * dumpResourceXml.
     */
    String englishMessage;
    /**
     * Failure category reported through getType and labelled by dumpDownloadMessages.
     */
    NetworkFailureType type;

    NetworkFailureDetail(final NetworkFailureType type, final String englishMessage) {
        this.type = type;
        this.englishMessage = englishMessage;
    }
    
    /**
     * Creates a new PropertyResource on each call and builds the key from the constant name; for
     * MissingFile the key is "NetworkFailureDetail_MissingFile". When the key exists, detailParams
     * go to that lookup. Otherwise the English template is returned unchanged and detailParams are
     * not used.
     */
    public String getDetailMessage(final String[] detailParams) {
        final PropertyResource resource = new PropertyResource(LanguageManager.getSystemLocale(), "network-messages");
        final String errorkey = "NetworkFailureDetail_" + name();

        // get the language specific message if there is one
        if (resource.hasKey(errorkey)) {
            return resource.lookup(errorkey, detailParams);
        }

        // otherwise show the english message
        return getEnglishMessage();
    }

    /**
     * Passes the exception's message as the only parameter, so only {0} gets a value; the
     * exception must not be null.
     */
    public String getDetailMessage(final CJException exception) {
        return getDetailMessage(new String[] { exception.getMessage() });
    }

    public NetworkFailureType getType() {
        return type;
    }

    public String getEnglishMessage() {
        return englishMessage;
    }

    /**
     * Prints one translation element per constant, keyed exactly as getDetailMessage looks text
     * up, with the English template as the variant.
     */
    public static void dumpResourceXml() {
        for (NetworkFailureDetail detail : values()) {
            System.out.println("      <translation key=\"NetworkFailureDetail_" + detail.name() +
                    "\">\n         <variant>" + detail.getEnglishMessage() +
                    "</variant>\n      </translation>");
        }
    }

    /**
     * Reads from a US-locale resource. It prints sample hover, list and log forms of one failure,
     * then every stage label, then every detail with its category label.
     */
    public static void dumpDownloadMessages() {
        final PropertyResource resource = new PropertyResource(Locale.US, "network-messages");

        System.out.println("The system message stored in the database for a download failure will contain the stage that failed and the details of the failure. These messages will be in the system language ONLY.");
        System.out.println("The final message displayed to the user will also have the controller that failed, what was going to be done and the type of failure. Those parts of the message will be in the operator's chosen language");
        System.out.println("Every failure will appear in the log file along with the stack trace of the failure so we can do a detailed diagnosis if we need to");
        System.out.println("");
        System.out.println("Typical messages look like this:");

		// Sample failure at the DownloadMpxBoot stage, wrapping a CJException so the printed trace
		// shows a cause.
		DownloadTaskException downloadException = new DownloadTaskException(NetworkStage.DownloadMpxBoot, ControllerFailedToRespond, new CJException("Original exception with bad stuff and developer details"));
		String message = downloadException.getMessage();
		// Prefix for the list and log samples: a sample controller path followed by the
		// Communications category label.
		String moreDetails = "(MP--S-) MySite / MyNetwork / LGE - " + resource.lookup("NetworkFailureType_" + NetworkFailureType.Communications);

        System.out.println("   Hover:");
        System.out.println("      " + message);
        System.out.println("   List :");
        System.out.println("      " + moreDetails + ": " + message);
        System.out.println("   Log   :");
        System.out.println(new Date() + " " + moreDetails);
        System.out.println(CJIO.traceToString(downloadException));

        System.out.println("");
        System.out.println("Network Stages:");
		for (NetworkStage stage : NetworkStage.values()) {
			System.out.println("   " + resource.lookup("NetworkStage_" + stage.name()));
		}

        System.out.println("");
        System.out.println("Network Failure Details:");
		// Prefers the translation when one exists. Passing the marker strings "{0}", "{1}" and
		// "{2}" as parameters means any substitution by the lookup puts the markers back, so
		// templates print with their placeholders visible.
		for (NetworkFailureDetail detail : NetworkFailureDetail.values()) {
			String errorMessageDetail = detail.getEnglishMessage();
			if(resource.hasKey("NetworkFailureDetail_" + detail.name()))
				errorMessageDetail = resource.lookup("NetworkFailureDetail_" + detail.name(), new String[]{"{0}", "{1}", "{2}"});

			System.out.println("   " + resource.lookup("NetworkFailureType_" + detail.getType().name()) + ": " + errorMessageDetail);
		}
	}

	/**
	 * Falls back to ControllerFailedToRespondDetailed when nothing in the cause chain is
	 * recognised.
	 */
	public static NetworkFailureDetail getCommFailureDetailFromException(final CJException e) {
		return getCommFailureDetailFromException(e, ControllerFailedToRespondDetailed);
	}

	/**
	 * Starts at e and follows getCause, returning on the first recognised exception, so the
	 * outermost match wins. A CJException wrapping a CommNoResponseException gives
	 * ControllerFailedToRespond. A chain with none of the tested types gives defaultDetail.
	 */
	public static NetworkFailureDetail getCommFailureDetailFromException(final CJException e, final NetworkFailureDetail defaultDetail) {
		Throwable cause = e;

		while (cause != null) {
			// Tests run in this order. MpxInterimException and Gen5Exception supply their own
			// detail. The no-response, dead and BACnet tests come before the broader CommException
			// test, so an exception matching several types gets the earliest classification.
			if (cause instanceof MpxInterimException) {
				return ((MpxInterimException) cause).getDetail();
			} else if (cause instanceof Gen5Exception) {
				return ((Gen5Exception)cause).getFailureDetail();
			} else if (cause instanceof CommNoResponseException || cause instanceof CommDeadException) {
				return ControllerFailedToRespond;
			} else if (cause instanceof BACnetException) {
				return getControllerRespondedError((BACnetException) cause);
			} else if (cause instanceof CommException) {
				return ControllerRespondedWithErrorDetail;
			} else if (cause instanceof ConnectionException){
				return ConnectionInvalid;
			}

			// Steps one level deeper; the loop ends when a Throwable reports no cause.
			cause = cause.getCause();
		}
		return defaultDetail;
	}

	/**
	 * The segmentation-off test must run first. Every segmentation-off error is also a
	 * segmentation error, so with the checks swapped ControllerRespondedWithSegmentationOffError
	 * would never be returned.
	 */
	private static NetworkFailureDetail getControllerRespondedError(final BACnetException cause) {
		BACnetException abe = cause;
		if (isSegmentationOffError(abe))
			return ControllerRespondedWithSegmentationOffError;
		if (isSegmentationError(abe)) {
			return ControllerRespondedWithSegmentationError;
		}
		return ControllerRespondedWithErrorDetail;
	}

	/**
	 * An abort counts when its reason and error number both match one of the four listed abort
	 * reasons. A reject counts when its reason alone equals the buffer-overflow reject value. Any
	 * other BACnetException does not count.
	 */
	private static boolean isSegmentationError(BACnetException abe) {
		if(abe instanceof BACnetAbortException)
				return  isAbortError(abe, BACnetAbortException.ABORT_BUFFER_OVERFLOW) ||
					isAbortError(abe, BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED) ||
					isAbortError(abe, BACnetAbortException.ABORT_INVALID_APDU_IN_THIS_STATE) ||
					isAbortError(abe, BACnetAbortException.ABORT_APDU_TOO_LONG);
			else if (abe instanceof BACnetRejectException)
			return (abe.getReason() == BACnetRejectException.REJECT_BUFFER_OVERFLOW.getValue());
		else
			return false;
	}

	/**
	 * True only when both the reason code and the error number equal those of abortReason; a
	 * matching reason with a different error number gives false.
	 */
	private static boolean isAbortError(BACnetException abe, BACnetAbortException.AbortReason abortReason) {
		return (abe.getReason() == abortReason.getValue() && abe.getErrorNumber() == abortReason.getErrorNumber());
	}

	/**
	 * Reads the static Connection.useBACnetSegmentation flag at call time, so the result follows
	 * the current system setting.
	 */
	private static boolean isSegmentationOffError(BACnetException abe) {
		return !Connection.useBACnetSegmentation && isSegmentationError(abe);
	}


}
