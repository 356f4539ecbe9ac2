package com.callazo.green.core.download.impl.gen5;

/**
 * Simple structure to hold the information needed to generate a DBSO zip for a cp controller: the gathered
 * download information and the list of directives.
 */
public class J5PayloadInfo
{
	/**
	 * Both fields are held as given; the payload is just the pair used to build the DBSO zip.
	 */
	private final J5DownloadInfo downloadInfo;
	private final J5DirectivesList directivesList;

	public J5PayloadInfo(J5DownloadInfo downloadInfo, J5DirectivesList directivesList)
	{
		this.downloadInfo = downloadInfo;
		this.directivesList = directivesList;
	}

	public J5DownloadInfo getDownloadInfo()
	{
		return downloadInfo;
	}


	public J5DirectivesList getDirectivesList()
	{
		return directivesList;
	}
}
