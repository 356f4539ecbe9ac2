package com.callazo.launcher.classpath;

import com.callazo.launcher.LaunchException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns the class path entries of a launch file, relative to the working directory, into the
 * absolute URLs of an in-process class loader. An entry ending in "*" stands for every jar in
 * that directory, as on a java command line.
 */
public class PathToUrlResolver {
	public URL[] resolveToAbsoluteUrls(List<String> classPaths) throws LaunchException {
		List<URL> urls = new ArrayList<>();
		for (String path : classPaths) {
			if (path.endsWith("*")) {
				File dir = new File(path.substring(0, path.length() - 1)).getAbsoluteFile();
				File[] jars = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".jar"));
				// Null when the directory is missing or unreadable. The entry then adds nothing
				// instead of failing.
				if (jars != null) {
					// listFiles has no set order, so the jars are sorted to keep the class loading
					// order stable.
					Arrays.sort(jars);
					for (File jar : jars) {
						urls.add(toUrl(jar));
					}
				}
			}
			else {
				// Plain entries are added whether or not the file exists.
				urls.add(toUrl(new File(path).getAbsoluteFile()));
			}
		}
		return urls.toArray(new URL[0]);
	}

	private static URL toUrl(File file) throws LaunchException {
		try {
			return file.toURI().toURL();
		}
		catch (MalformedURLException e) {
			throw new LaunchException("Bad classpath entry " + file, e);
		}
	}
}
