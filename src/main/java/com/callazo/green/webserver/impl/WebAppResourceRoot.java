/*
 * Supplies Tomcat's web resource root for an extension-backed web application and decides how the
 * application's main content is served from its context's document base. Tomcat's StandardRoot
 * calls createMainResourceSet, which hands off to the two-argument overload when a docBase exists.
 * A directory becomes a DirResourceSet, and a plain file is accepted as a JAR-style set only when
 * isFileValidAddon approves its name.
 */
package com.callazo.green.webserver.impl;

import com.callazo.green.extensionsupport.Extension;

import java.io.File;

import org.apache.catalina.Host;
import org.apache.catalina.WebResourceSet;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.EmptyResourceSet;
import org.apache.catalina.webresources.JarResourceSet;
import org.apache.catalina.webresources.StandardRoot;

public class WebAppResourceRoot extends StandardRoot implements IExtensionDirContext
{
	protected final Extension extension;

	public WebAppResourceRoot(Extension extension)
	{
		super();
		this.extension = extension;
	}

	@Override
	public Extension getExtension()
	{
		return extension;
	}

	protected WebResourceSet createMainResourceSet() {
		WebResourceSet main;
		String docBase = null;
		if (getContext() != null)
		{
			docBase = getContext().getDocBase();
		}

		// Without a context or docBase, the root serves nothing rather than failing.
		if (docBase == null)
		{
			main = new EmptyResourceSet(this);
		}
		else {
			File f = new File(docBase);
			main = createMainResourceSet(docBase, f);
		}

		return main;
	}


	WebResourceSet createMainResourceSet(String docBase, File file)
	{
		WebResourceSet mainResourceSet;
		if (!file.isAbsolute())
		{
			// A relative docBase is resolved against the host's app base, so the context's parent
			// must be a Host here.
			file = new File(((Host)getContext().getParent()).getAppBaseFile(), file.getPath());
		}
		if (file.isDirectory())
		{
			mainResourceSet = new DirResourceSet(this, "/", file.getAbsolutePath(), "/");
		}
		else
		{
			if (file.isFile() && isFileValidAddon(docBase))
			{
				mainResourceSet = new JarResourceSet(this, "/", file.getAbsolutePath(), "/");
			}
			else
			{
				throw new IllegalArgumentException(sm.getString("standardRoot.startInvalidMain", new Object[] { file.getAbsolutePath() }));
			}
		}
		return mainResourceSet;
	}

	/**
	 * The suffix test is case-sensitive and returns true for ".driver" or for any docBase ending
	 * with an Extension.Type constant name, with no dot required before that name.
	 */
	public static boolean isFileValidAddon(String docBase)
	{
		boolean retVal = false;
		if(docBase.endsWith(".driver")) return true;

		for (Extension.Type type : Extension.Type.values()) {
			String typeValue = type.name();
			if(docBase.endsWith(typeValue))
			{
				retVal = true;
				break;
			}
		}
		return retVal;
	}


}
