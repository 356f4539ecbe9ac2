package com.callazo.green.core.download.impl.gen5;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.gcp.Gen5Exception;

/**
 * Generates a {@link J5PayloadInfo} object populated with information needed to generate
 * DBSO zip payloads.
 */
public class J5PayloadGenerator
{
	private final J5DownloadInfoExtractor downloadFactory;
	private final J5DirectivesComposer directivesComposer;

	public J5PayloadGenerator()
	{
		// Production wiring; the package constructor allows tests to inject collaborators.
		this(new J5DownloadInfoExtractor(), new J5DirectivesComposer());
	}

	J5PayloadGenerator(J5DownloadInfoExtractor downloadFactory, J5DirectivesComposer directivesComposer)
	{
		this.downloadFactory = downloadFactory;
		this.directivesComposer = directivesComposer;
	}


	/**
	 * Generate a payload for a complete replacement of an existing device.
	 *
	 * @param deviceNode the node for the device to be replaced
	 * @return payload information object containing the generated data
	 * @throws Gen5Exception when there is an issue with the Gen5 format
	 */
	public J5PayloadInfo generatePayloadForCompleteReplacement(CoreNode deviceNode) throws Gen5Exception
	{
		// Defaults to including the download-complete directive.
		return generatePayloadForCompleteReplacement(deviceNode, true);
	}

	/**
	 * Generate a payload for a complete replacement of an existing device.
	 *
	 * @param deviceNode the node for the device to be replaced
	 * @param includeDownloadComplete if true, a download-complete directive is included in the payload
	 * @return payload information object containing the generated data
	 * @throws Gen5Exception when there is an issue with the Gen5 format
	 */
	public J5PayloadInfo generatePayloadForCompleteReplacement(CoreNode deviceNode, boolean includeDownloadComplete) throws Gen5Exception
	{

		// Gathering may throw Gen5Exception, for example for a missing schedule category, before
		// any directive is composed.
		J5DownloadInfo downloadInfo = downloadFactory.gatherDownloadInfo(deviceNode);
		J5DirectivesList directivesList = directivesComposer.composeForCompleteReplacement(downloadInfo, includeDownloadComplete);
		return new J5PayloadInfo(downloadInfo, directivesList);
	}
}
