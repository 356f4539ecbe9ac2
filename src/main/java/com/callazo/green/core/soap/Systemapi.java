package com.callazo.green.core.soap;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.main.Core;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

/*
 * This is the system api web service implementation class
 */
public class Systemapi extends Base
{
	
	public static final String WEBAPP_GLOBAL_DATA = "resources/data/addons";
	public static final String WEBAPP_DATA = "webapp_data"; // The sub-directory used within the Core system directory to store webapp data
	public static final String WEBAPP_PUBLIC_DATA = "webapp_public"; // The sub-directory used within the Core system directory to store public webapp data
	
	public Systemapi(){};
	
	public String getProperty(String propertyName) throws RemoteException{
		SoapUserSession us = null;
		try
		{
			us = getSoapUserSession();
			return getPropertyHelper(propertyName);
		}catch(CJException e)
		{
			throw new RemoteException(e.getMessage());
		}finally{if (us != null) us.close();}
	}
	
	public String getWebAppGlobalDirectory(String webAppName) throws RemoteException{
		// return app specific directory name
		try {

			File webappDir = new File(CJProductDirectories.getProgramDataDir(), WEBAPP_GLOBAL_DATA);
			return resolveWebAppDirectory(webappDir, webAppName);

		} catch(IOException e)
		{
			throw new RemoteException(e.getMessage());
		}
	}
	
	public String getWebAppStorageDirectory(String webAppName) throws RemoteException{
		// return app specific directory name
		try {

			File webappDir = new File(Core.getSystemDirectory(), WEBAPP_DATA);
			return resolveWebAppDirectory(webappDir, webAppName);

		} catch(IOException e) {
			throw new RemoteException(e.getMessage());
		}
	}
	
	public String getWebAppStoragePublicDirectory(String webAppName) throws RemoteException{
        String sDir = null;
        // return app specific directory name
        try {
            File webappDir = new File(Core.getSystemDirectory(), WEBAPP_PUBLIC_DATA);
            return resolveWebAppDirectory(webappDir, webAppName);
        }
        catch(IOException e) {
            throw new RemoteException(e.getMessage());
        }
    }

	/**
	 * Both paths are made canonical so "..", links and separators are resolved before the prefix
	 * check; a name such as "../x" resolves outside the base and is rejected.
	 */
	private static String resolveWebAppDirectory(File baseDir, String webAppName) throws IOException {
		File base = baseDir.getCanonicalFile();
		File specificDir = new File(base, webAppName).getCanonicalFile();
		String basePath = base.getPath();
		// The trailing separator stops a sibling such as "addons2" from passing as a child of
		// "addons".
		if (!basePath.endsWith(File.separator)) basePath += File.separator;
		// A name that resolves to the base directory itself also fails, since its path lacks the
		// trailing separator.
		if (!specificDir.getPath().startsWith(basePath)) {
			throw new RemoteException("Invalid web application name: " + webAppName);
		}
		return specificDir.getPath();
	}
}
