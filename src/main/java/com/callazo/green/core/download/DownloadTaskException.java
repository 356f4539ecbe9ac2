/*
 * Records why a download failed: the failure type, the stage reached, and either a
 * NetworkFailureDetail with its message parameters or, for the cause-only constructor, the cause's
 * message. Text is built from the "network-messages" resource bundle: getMessage returns the
 * system-locale form, and getLogMessage returns an English form prefixed with the failure type's
 * text. Both go through getFullMessage, which merges the detail text and stage text into one
 * template.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.download.api.NetworkFailureType;
import com.callazo.green.core.download.api.NetworkStage;

import java.util.Locale;

public class DownloadTaskException extends Exception
{
	NetworkFailureType failureType;
	NetworkStage stage;

	NetworkFailureDetail detail;
	String[] detailParams;
	/**
	 * Set only by the type-and-cause constructor, which leaves detail null; getDetailMessage falls
	 * back to this field in that case.
	 */
	String stringDetail_WhenWeDontKnowWhatHappened;

	/**
	 * failureType is taken as given and may be null, in which case getLogMessage omits the type
	 * prefix. A null cause gives the text "Unknown Cause".
	 */
	public DownloadTaskException(NetworkFailureType type, NetworkStage stage, Throwable cause)
	{
		super(cause);
		failureType = type;
		this.stage = stage;
		if(cause == null)
			stringDetail_WhenWeDontKnowWhatHappened = "Unknown Cause";
		else
			stringDetail_WhenWeDontKnowWhatHappened = cause.getMessage();
	}

	public DownloadTaskException(NetworkStage stage,
	                             NetworkFailureDetail detail)
	{
		this(stage, detail, new String[]{});
	}

	/**
	 * cause must be non-null, because its message becomes the single detail parameter.
	 */
	public DownloadTaskException(NetworkStage stage,
	                             NetworkFailureDetail detail,
	                             Throwable cause)
	{
		this(stage, detail, new String[]{cause.getMessage()}, cause);
	}

	public DownloadTaskException(NetworkStage stage,
	                             NetworkFailureDetail detail,
	                             String detailParam)
	{
		this(stage, detail, new String[]{detailParam});
	}

	/**
	 * detail must be non-null, because the failure type is derived from it; a null detail throws
	 * NullPointerException here. No cause is recorded.
	 */
	public DownloadTaskException(NetworkStage stage,
	                             NetworkFailureDetail detail,
	                             String[] detailParams)
	{
		this.failureType = detail.getType();
		this.detail = detail;
		this.stage = stage;
		this.detailParams = detailParams;
	}

	/**
	 * The detail parameters are the given string followed by the cause's message. For example,
	 * getSafeDevice passes the node path, giving {path, cause message}.
	 */
	public DownloadTaskException(NetworkStage stage,
	                             NetworkFailureDetail detail,
	                             String detailParam,
	                             Throwable cause)
	{
		this(stage, detail, new String[]{detailParam, cause.getMessage()}, cause);
	}

	protected DownloadTaskException(NetworkStage stage,
	                                NetworkFailureDetail detail,
	                                String[] detailParams,
	                                Throwable cause)
	{
		super(cause);
		this.failureType = detail.getType();
		this.detail = detail;
		this.stage = stage;
		this.detailParams = detailParams;
	}

	public NetworkFailureType getFailureType()
	{
		return failureType;
	}

	public NetworkFailureDetail getFailureDetail()
	{
		return detail;
	}

	public NetworkStage getFailureStage()
	{
		return stage;
	}

	/**
	 * Overridden so that code reading getMessage sees the localized stage and detail text rather
	 * than the cause's message.
	 */
	@Override
	public String getMessage()
	{
		return getStorageMessage();
	}

	public String[] getDetailParams()
	{
		return detailParams;
	}

	public String getLogMessage()
	{
		// Always English here, unlike getStorageMessage, so the text does not vary with the system
		// locale. The type text is looked up as "NetworkFailureType_" plus the enum name.
		PropertyResource resource = new PropertyResource(Locale.ENGLISH, "network-messages");
		if(failureType == null)
			return getFullMessage(resource);
		else
		{
			String lookup = "NetworkFailureType_" + failureType.name();
			String typeMessage = resource.lookup(lookup);
			return typeMessage + ": " + getFullMessage(resource);
		}
	}

	public String getStorageMessage()
	{
		PropertyResource resource = new PropertyResource(LanguageManager.getSystemLocale(), "network-messages");
		return getFullMessage(resource);
	}

	/**
	 * Uses the "Stored_Network_Failure_Message" template with the detail text as first argument
	 * and the stage text as second. Without that key it produces "Failed when <detail>. <stage>".
	 */
	private String getFullMessage(PropertyResource resource)
	{
		String stageMessage = getStageMessage(resource);
		String errorMessage = getDetailMessage(resource);

		String completeMessage = "";
		if (resource.hasKey("Stored_Network_Failure_Message"))
		{
			completeMessage = resource.lookup("Stored_Network_Failure_Message", new String[]{errorMessage, stageMessage});
		}
		else //fallback when the resource has no message template
		{
			completeMessage += "Failed when " + errorMessage +
							   ". " + stageMessage;
		}
		return completeMessage;
	}

	/**
	 * An unknown stage falls back to the lookup key itself, for example
	 * "NetworkStage_ValidateDownload" when that key is missing from the bundle.
	 */
	private String getStageMessage(PropertyResource resource)
	{
		String stageKey = "NetworkStage_" + getFailureStage();
		if (resource.hasKey(stageKey))
			return resource.lookup(stageKey);
		else
			return stageKey;
	}

	private String getDetailMessage(PropertyResource resource)
	{
		if(detail == null)
			return stringDetail_WhenWeDontKnowWhatHappened;
		else
			return detail.getDetailMessage(detailParams);
	}

}
