/*
 * Keeps a process-wide cache of each view file's parsed action information, keyed by the view's
 * canonical path, and mirrors every entry to a ".cv" XML file under WEB-INF/cjv/cache. Reads check
 * memory first, then that disk file, and discard entries older than the view file. start runs init
 * once the database is open; init marks two bean properties transient, loads the transformation
 * properties and starts a low-priority thread that reloads cached files and caches any view not
 * yet seen. The class also writes and checks ".version" files that tell whether generated output
 * matches a view's timestamp and transformation version.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyHash;
import com.callazo.green.core.data.CoreDatabaseListener;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.ui.PlatformUtility;

import java.beans.BeanInfo;
import java.beans.ExceptionListener;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ViewInfoCache
{
	private static final CJTrace trace = new CJTrace(ViewInfoCache.class);
	
	/**
	 * Initial cache location; init recomputes it from the system directory current at that time.
	 */
	private File cacheDir = new File(Core.getSystemDirectory(), "WEB-INF" + File.separator + "cjv" + File.separator + "cache");
	private static final String CURRENT_TRANSFORMATIONS = "current.transformation";
	private static final String LEGACY_TRANSFORMATIONS = "legacy.transformation";

	private static final String CURRENT_VERSION = "current.version";
	private static final String LEGACY_VERSION = "legacy.version";

	private static final String[] TRANSFORMATION_TYPES = new String[] {CURRENT_TRANSFORMATIONS, LEGACY_TRANSFORMATIONS};

	private static final String VIEW_EXTENSION = ".view";
	private static final String CACHED_VIEW_EXTENSION = ".cv";

	private static final File propertyFile = new File(CJProductDirectories.getXmlfilesDir(),
																		"xsl" + File.separator + "cjvtransformations.properties");

	private static final File[] NO_FILES = new File[0];

	/**
	 * Singleton behind the static API; the databaseClose handler in start swaps it for a new
	 * instance.
	 */
	private static ViewInfoCache _instance = new ViewInfoCache();
	
	/**
	 * lastModified of the property file at the last load; getTransformationFiles reloads when the
	 * file is newer.
	 */
	private long transformationPropertiesTime;
	private PropertyHash cjvTransformersHash;

	/**
	 * Static, so they are shared by every instance and overwritten by each property load or by the
	 * package constructor.
	 */
	static Integer currentVersion;
	static Integer legacyVersion;

	
	/**
	 * Hashtable makes single get/put/remove calls synchronized, but a check followed by an act, as
	 * in the loader thread, is not atomic.
	 */
	private Map<String, CachedViewWrapper> cache = new Hashtable<String, CachedViewWrapper>();

	protected ViewInfoCache()
	{
	}
	
	/**
	 * Sets every piece of state directly, without reading the property file or the system
	 * directory; it also overwrites the shared static versions.
	 */
	ViewInfoCache(File cacheDir, long transformationPropertiesTime, PropertyHash cjvTransformersHash, Integer currentVersion, Integer legacyVersion)
	{
		this.cacheDir = cacheDir;
		this.transformationPropertiesTime = transformationPropertiesTime;
		this.cjvTransformersHash = cjvTransformersHash;
		ViewInfoCache.currentVersion = currentVersion;
		ViewInfoCache.legacyVersion = legacyVersion;
	}
		
	protected Map<String, CachedViewWrapper> getCache()
	{
		return cache;
	}
	
	/**
	 * Writes the disk copy unless this exact wrapper object was already stored under the key. A
	 * different but equal object still causes a write.
	 */
	protected synchronized void store(String canonicalPath, CachedViewWrapper wrapper)
	{
		CachedViewWrapper formerValue = getCache().put(canonicalPath, wrapper);
		//If we are merely replacing with an identical wrapper, then don't write the file
		if (formerValue == null || formerValue != wrapper)
		{
			File file = getCacheStorageFile(wrapper);
			encodeView(wrapper, file);
		}
	}

	/**
	 * Any failure, including a path outside the views directory, is logged and the partly written
	 * file is deleted, so a half-written ".cv" file is not left for findCachedFile to decode.
	 */
	protected void encodeView(CachedViewWrapper wrapper, File file)
	{
		XMLEncoder encoder = null;
		boolean markForDelete = false;
		try
		{
			if (!file.exists())
				file.getParentFile().mkdirs();
			encoder = createEncoder(file);
			// Rewrites the wrapper's path to its form relative to the system directory before
			// encoding; the in-memory wrapper keeps this relative path afterwards.
			wrapper.setPath(removeAbsolutePathInformation(wrapper.getPath()));
			encoder.writeObject(wrapper);
		}
		catch (Throwable t)
		{if (trace.on) trace.error("Error when encoding view file " + file + " for caching.", t);
			markForDelete = true;
		}
		finally
		{
			if (encoder != null)
			{
				encoder.close();
			}
			if (markForDelete && file.exists())
				file.delete();
		}
	}

	protected XMLEncoder createEncoder(File output)
			throws IOException
	{
		// Points the context class loader at this class's loader, which the bean encoder uses to
		// resolve classes.
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(output)));
		encoder.setExceptionListener(new ExceptionListener()
		{
			@Override
			public void exceptionThrown(Exception e)
			{
				if (trace.verbose)
					trace.error(e.getMessage(), e);
			}
		});
		return encoder;
	}


	protected XMLDecoder createDecoder(File input)
			throws IOException
	{
		Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		return new XMLDecoder(new BufferedInputStream(new FileInputStream(input)));
	}

	/**
	 * With system directory /sys, "/sys/views/a/b.view" becomes "views/a/b.view";
	 * "/sys/other/x.view" and paths outside /sys throw CJException.
	 */
	protected String removeAbsolutePathInformation(String path)
			throws CJException, NullPointerException
	{
		try
		{
			String basePath = Core.getSystemDirectory().getCanonicalPath() + File.separator;

			if (path.startsWith(basePath))
				if (path.substring(basePath.length()).indexOf("views" + File.separator) == 0)
					return path.substring(basePath.length());
		}
		catch (IOException e)
		{
			if (trace.verbose)
				trace.error(e.getMessage(), e);
		}

		throw new CJException(path + " could not be resolved.");
	}

	protected File getCacheStorageFile(CachedViewWrapper wrapper)
	{
		return getCacheStorageFile(wrapper.getPath());
	}

	protected File getCacheStorageFile(String path)
	{
		// Cache file mirrors the view's location under cacheDir with ".cv" appended.
		return new File(cacheDir, ViewFileInfo.retrieveViewNameRelativeToHomeDirectory(new File(path)) + CACHED_VIEW_EXTENSION);
	}

	/**
	 * On a memory miss it loads the disk copy into memory and looks again. A wrapper older than
	 * lastModified is dropped from memory and null is returned, so the caller rebuilds and stores
	 * a fresh one.
	 */
	protected CachedViewWrapper retrieve(String canonicalPath, long lastModified)
	{
		CachedViewWrapper wrapper = getCache().get(canonicalPath);
		if (wrapper == null)
		{
			findCachedFile(getCacheStorageFile(canonicalPath));
			wrapper = getCache().get(canonicalPath);
		}
		if (wrapper == null)
			return null;
		if (wrapper.getLastModified() < lastModified)
		{
			getCache().remove(wrapper.getPath());
			return null;
		}
		return wrapper;
	}

	/**
	 * Accepts the decoded wrapper only if the view file still exists and is no newer than the
	 * cached timestamp; otherwise the ".cv" file is deleted. A decoding failure is only logged and
	 * leaves the file in place.
	 */
	protected void findCachedFile(File file)
	{
		boolean markedForDelete = false;
		if (!file.exists())
			return;
		try (XMLDecoder decoder = createDecoder(file))
		{
			CachedViewWrapper wrapper = (CachedViewWrapper) decoder.readObject();
			File viewFile = fixDeserializedWrapperForInMemoryPersistance(wrapper);
			String path = wrapper.getPath();
			if (viewFile.exists() && wrapper.getLastModified() >= viewFile.lastModified())
				getCache().put(path, wrapper);
			else
			{
				markedForDelete = true;
				getCache().remove(path);
			}
		}
		catch (Throwable t)
		{
			if (trace.on)trace.error("Error when decoding cached view file " + file, t);
		}
		finally
		{
			if (markedForDelete)
				file.delete();
		}
	}

	/**
	 * Undoes what encoding stripped: the relative path is resolved against the system directory,
	 * each action info gets back its transient view file, and the path becomes canonical so it
	 * matches the keys used by retrieve.
	 */
	protected File fixDeserializedWrapperForInMemoryPersistance(CachedViewWrapper deserializedWrapper)
			throws IOException
	{
		String path = deserializedWrapper.getPath();
		File viewFile = new File(Core.getSystemDirectory(), path);
		Iterator iterator = deserializedWrapper.getInfo().iterator();
		while (iterator.hasNext())
		{
			CjvActionInfo actionInfo = (CjvActionInfo) iterator.next();
			actionInfo.setViewFile(viewFile);
			actionInfo.reviewSerializedUiTypes();
		}
		path = viewFile.getCanonicalPath();
		deserializedWrapper.setPath(path);
		return viewFile;
	}

	protected File getVersionFile(String uiType, CjvActionInfo info)
	{
		// The ".version" file sits beside the output generated for the system locale.
		File systemLangGeneratedFile = PlatformUtility.getFileFromPortablePath(info.getRelativeUri(uiType, LanguageManager.getSystemLocale().toString()));
		return new File(systemLangGeneratedFile.getParentFile(), ".version");
	}

	/**
	 * All infos and all their ui types must pass; the loops stop at the first failure. A
	 * ".version" file passes when it exists and its modification time equals the view's to the
	 * second, e.g. 12345678 ms and 12345999 ms both give 12345. For "lvl5" the stored version must
	 * also match the current transformation version.
	 */
	protected boolean areFilesGenerated(List<CjvActionInfo> cjvActionInfos)
	{
		boolean result = true;
		Iterator<CjvActionInfo> iterator = cjvActionInfos.iterator();
		while (result && iterator.hasNext())
		{
			CjvActionInfo cjvActionInfo = iterator.next();
			Iterator<String> uiTypeIterator = cjvActionInfo.getUiTypes().iterator();
			while (result && uiTypeIterator.hasNext())
			{
				String uiType = uiTypeIterator.next();
				File versionFile = getVersionFile(uiType, cjvActionInfo);
				result &= versionFile.exists();
				if (result)
				{
					long versionLastModified = versionFile.lastModified() / 1000;
					long sourceLastModified = cjvActionInfo.getViewFile().lastModified() / 1000;
					result &= versionLastModified == sourceLastModified;
					if (result && uiType.equals("lvl5"))
					{
						result &= isGeneratedViewUpToDate(cjvActionInfo, versionFile);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns Integer.MIN_VALUE when the file is missing or unreadable, which differs from the -1
	 * that getActionVersion gives for an unloaded version.
	 */
	protected int readVersion(File versionFile)
	{
		try (FileInputStream fis = new FileInputStream(versionFile);
				 ObjectInputStream ois = new ObjectInputStream(fis))
		{
			return (Integer)ois.readObject();
		}
		catch (Exception e)
		{
			if (trace.verbose)
				trace.error("Failed to read version file '" + versionFile.getAbsolutePath()+ "'", e);
			return Integer.MIN_VALUE;
		}
	}

	/**
	 * Stamps the version file with the owner file's modification time, which is what
	 * areFilesGenerated compares against the view. The timestamp is set even when writing failed.
	 */
	public static void writeVersionFile(File ownerFile, CjvActionInfo info, File outputDirectory)
	{
		long ownerLastModified = ownerFile.lastModified();
		File versionFile = new File(outputDirectory, ".version");
		Integer version = getActionVersion(info);
		try (
				FileOutputStream fos = new FileOutputStream(versionFile);
				ObjectOutputStream oos = new ObjectOutputStream(fos))
		{
			oos.writeObject(version);
		}
		catch (IOException e)
		{
			if (trace.verbose)
				trace.error("Failed to write version file '" + versionFile.getAbsolutePath()+ "'", e);
		}
		versionFile.setLastModified(ownerLastModified);
	}

	private boolean isGeneratedViewUpToDate(CjvActionInfo info, File versionFile)
	{
		int serializedVersion = readVersion(versionFile);
		int actionVersion = getActionVersion(info);
		return serializedVersion == actionVersion;
	}

	/**
	 * Version id 1 selects the current transformation version; any other id selects the legacy
	 * one.
	 */
	public static int getActionVersion(CjvActionInfo info)
	{
		if (info.getVersionId() == 1)
			return getSafeValue(currentVersion);
		else
			return getSafeValue(legacyVersion);
	}

	private static int getSafeValue(Integer value)
	{
		if (value == null)
			return -1;
		return value;
	}
	
	/**
	 * Reloads the properties when the file changed since the last load, then returns the File
	 * values for the chosen transformation set.
	 */
	protected Collection getTransformationFiles(int versionId)
	{
		if(propertyFile.lastModified() > transformationPropertiesTime)
			refreshTransformationList();

		if(versionId == 1)
			return cjvTransformersHash.getHash(CURRENT_TRANSFORMATIONS).values();
		else
			return cjvTransformersHash.getHash(LEGACY_TRANSFORMATIONS).values();
	}
	
	public static void put(String canonicalPath, CachedViewWrapper wrapper)
	{
		_instance.store(canonicalPath, wrapper);
	}

	public static CachedViewWrapper get(String canonicalPath, long lastModified)
	{
		return _instance.retrieve(canonicalPath, lastModified);
	}

	public static void registerViewStructureChangeListener(ViewStructureChangeListener listener)
	{
		_instance.registerListener(listener);
	}

	/**
	 * Ignores a listener that is already registered.
	 */
	private void registerListener(ViewStructureChangeListener listener)
	{
		synchronized (listeners)
		{
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public static void unregisterViewStructureChangeListener(ViewStructureChangeListener listener)
	{
		_instance.unregisterListener(listener);
	}

	private void unregisterListener(ViewStructureChangeListener listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	public static void tickleViewStructure()
	{
		_instance.fireViewStructureChanged();
	}

	private void fireViewStructureChanged()
	{
		synchronized (listeners)
		{
			for (ViewStructureChangeListener listener : listeners)
			{
				// Each listener receives its own new event object. Calls happen while the list is
				// locked, so a listener that registers or unregisters from another thread blocks
				// until the loop ends.
				listener.viewStructureChanged(new ViewStructureChangeEvent());
			}
		}
	}

	/**
	 * Guarded by its own monitor, not by the instance lock that store holds.
	 */
	private final List<ViewStructureChangeListener> listeners = new ArrayList<ViewStructureChangeListener>();

	/**
	 * Calls init at once when the database is available; otherwise init waits for the database to
	 * open, and runs again on each later open.
	 */
	public static void start()
	{
		if (CoreDatabaseServer.isDatabaseAvailable())
			_instance.init();
		else
			CoreDatabaseServer.addListener(new CoreDatabaseListener()
			{
				@Override
				public void databaseOpen()
				{
					_instance.init();
				}


				@Override
				public void databaseClose()
				{
					// When the database closes, the singleton is replaced with an instance holding
					// no cached views, so nothing cached from the closed system is served; the
					// registered listeners carry over, and the next open initialises that new instance.
					ViewInfoCache replacement = new ViewInfoCache();
					synchronized (_instance.listeners)
					{
						replacement.listeners.addAll(_instance.listeners);
					}
					_instance = replacement;
				}
			});
	}

	public void init()
	{
		cacheDir = new File(Core.getSystemDirectory(), "WEB-INF" + File.separator + "cjv" + File.separator + "cache");
		if (!cacheDir.exists())
			cacheDir.mkdirs();

		try
		{
			// Marks these two properties transient so XMLEncoder skips them.
			// fixDeserializedWrapperForInMemoryPersistance restores viewFile after decoding.
			BeanInfo info = Introspector.getBeanInfo(CjvActionInfo.class);
			PropertyDescriptor[] propertyDescriptors = info.getPropertyDescriptors();
			for (int i = 0; i < propertyDescriptors.length; i++)
			{
				PropertyDescriptor pd = propertyDescriptors[i];
				if (pd.getName().equals("actionInstance"))
					pd.setValue("transient", Boolean.TRUE);
				else
				if (pd.getName().equals("viewFile"))
					pd.setValue("transient", Boolean.TRUE);
			}
		}
		catch (IntrospectionException e)
		{
			if (trace.verbose)
				trace.error(e.getMessage(), e);
		}


		refreshTransformationList();

		Thread cacheLoader = new Thread()
		{
			@Override
			public void run()
			{
				// Waits up to 120000 ms for the application to reach RUNNING, then continues
				// either way.
				CoreApp.getStateObservable().waitForValue(CoreApp.State.RUNNING, 120000);
				// Directories are accepted so the search can descend into subfolders.
				List<File> cachedInfoFiles = CJFileUtils.getRecursiveFileList(cacheDir,
																																			new FileFilter()
																																			{
																																				@Override
																																				public boolean accept(File pathname)
																																				{
																																					return pathname.isDirectory()
																																								 || pathname.getName().endsWith(CACHED_VIEW_EXTENSION);
																																				}
																																			},
																																			false);
				for (File file : cachedInfoFiles)
				{
					// Uses the current singleton, not necessarily the instance that started this
					// thread.
					_instance.findCachedFile(file);
				}
				File[] systemFiles = getAvailableSystemFiles("views",
																										 new FileFilter()
																										 {
																											 @Override
																											 public boolean accept(File pathname)
																											 {
																												 return pathname.getName().toLowerCase().endsWith(VIEW_EXTENSION);
																											 }
																										 },
																										 true);
				for (int i = 0; i < systemFiles.length; i++)
				{	File systemFile = systemFiles[i]; try
				{

					String viewCanonicalPath = systemFile.getCanonicalPath();
					ActionSetFileInfo fileInfo = ActionSetFileInfo.getFileInfo(systemFile);
					// Only views with no entry yet are parsed and stored; a view loaded from its
					// ".cv" file above is skipped.
					if (!_instance.getCache().containsKey(viewCanonicalPath))
					{
						CachedViewWrapper wrapper = new CachedViewWrapper(viewCanonicalPath,
																															systemFile.lastModified(),
																															fileInfo.getActionInfo());
						put(viewCanonicalPath, wrapper);
					}
				}
				catch (IOException|CJInvalidFileException e)
				{
					if (trace.verbose)
						trace.error(e.getMessage(), e);
				}
				}
			}
		};
		cacheLoader.setPriority(Thread.MIN_PRIORITY);
		cacheLoader.start();
	}

	/**
	 * Never returns null: a missing directory or a failed listing gives the shared empty array.
	 */
	public static File[] getAvailableSystemFiles(String directory, FileFilter filter)
	{
		File programDirectory = new File(Core.getSystemDirectory(), directory);
		File[] results = null;
		if(programDirectory.exists())
			results = programDirectory.listFiles(filter);

		if(results == null)
			results = NO_FILES;

		return results;
	}
	
	public static File[] getAvailableSystemFiles(String directory, final FileFilter filter, boolean recursiveSearch)
	{
		File[] results = null;
		if (!recursiveSearch)
		{
			results = getAvailableSystemFiles(directory, filter);
		}
		else
		{
			File programDirectory = new File(Core.getSystemDirectory(), directory);
			if (programDirectory.exists())
			{
				// Wraps the caller's filter so directories also pass and the recursive listing can
				// enter them.
				FileFilter augmentedFilter = new FileFilter()
				{
					@Override
					public boolean accept(File pathname)
					{
						return filter.accept(pathname)
									 || pathname.isDirectory();

					}
				};
				List<File> list = CJFileUtils.getRecursiveFileList(programDirectory, augmentedFilter, false);
				if (!list.isEmpty())
				{
					results = list.toArray(new File[0]);
				}
			}
		}

		if(results == null)
			results = NO_FILES;

		return results;
	}

	public static boolean verifyFilesGenerated(List<CjvActionInfo> cjvActionInfos)
	{
		return _instance.areFilesGenerated(cjvActionInfos);
	}
	
	/**
	 * Builds a new PropertyHash, reads both version numbers, then replaces each transformation
	 * file name in both sets with a File resolved against the property file's directory.
	 */
	private void refreshTransformationList()
	{

		cjvTransformersHash = new PropertyHash();
		try (FileInputStream inFile = new FileInputStream(propertyFile))
		{
			// The time is recorded before the load, so a load that fails partway is not retried
			// until the file changes again.
			transformationPropertiesTime = propertyFile.lastModified();
			cjvTransformersHash.load(inFile);
			currentVersion = Integer.parseInt((String) cjvTransformersHash.get(CURRENT_VERSION));
			legacyVersion = Integer.parseInt((String) cjvTransformersHash.get(LEGACY_VERSION));
			for (String transformationType : TRANSFORMATION_TYPES)
			{
				Hashtable transformationTable = cjvTransformersHash.getHash(transformationType);
				for (Object key : transformationTable.keySet())
				{
					String transformationName = (String) transformationTable.get(key);
					transformationTable.put(key, new File(propertyFile.getParentFile(), transformationName));
				}
			}
		}
		catch (IOException e)
		{
			if (trace.on)
				trace.error("Error refreshing transformation list", e);
		}
	}
}
