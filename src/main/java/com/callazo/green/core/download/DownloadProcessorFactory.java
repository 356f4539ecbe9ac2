/*
 * Picks the DownloadProcessor implementation for a node from the node's type and the access type
 * of the hardware device it belongs to, and builds the per-category schedule resolution maps those
 * processors need. getDownloadProcessor first honours the static mock switches, then the node
 * type, then resolves the device through getSafeDevice and branches on its access type. BACnet and
 * CMnet maps are built on first need and kept in fields, so one factory instance reuses the same
 * maps across calls. The category list is fixed at construction, either loaded for the session or
 * supplied by the caller.
 */
package com.callazo.green.core.download;

import com.callazo.green.commbase.CommUtility;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.api.NetworkFailureDetail;
import com.callazo.green.core.download.api.NetworkStage;
import com.callazo.green.core.gcp.DownloadProgressReporter;
import com.callazo.green.core.sched.BACnetResolver;
import com.callazo.green.core.sched.CMnetResolver;
import com.callazo.green.core.sched.ScheduleCategory;
import com.callazo.green.core.sched.ScheduleResolutionManager;
import com.callazo.green.core.utility.DriverInfoXml;
import com.callazo.green.core.utility.DriverModelInfo;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Creates appropriate download processor.
 */
public class DownloadProcessorFactory
{
	private CoreDataSession session;

	/**
	 * Keys both manager maps; every processor built here receives this same list.
	 */
	private List<ScheduleCategory> categories;

	/**
	 * Cached per-category managers, null until the first branch that needs them; once set, they
	 * are not rebuilt for this factory even if the categories change.
	 */
	private Map<ScheduleCategory, ScheduleResolutionManager> bacnetScheduleManagers;
	private Map<ScheduleCategory, ScheduleResolutionManager> cmnetScheduleManagers;

	/**
	 * Static, so changing these affects every factory in the process. Within this class
	 * USE_REALTIME_MOCK is read only in getMockDownloadProcessor, so it matters only while
	 * USE_MOCK is true.
	 */
	public static boolean USE_MOCK = false;
	public static boolean USE_REALTIME_MOCK = false;

	public DownloadProcessorFactory(CoreDataSession session)
	{
		this.session = session;
		categories = ScheduleCategory.getAllCategoryObjects(session);
	}

	public DownloadProcessorFactory(CoreDataSession session, List<ScheduleCategory> scheduleCategories)
	{
		this.session = session;
		categories = scheduleCategories;
	}

	/**
	 * The order of checks matters: a device reporting both Mpx and BACnet access gets the Mpx
	 * processor because that test comes first, and the node type test runs before any device
	 * lookup, so such nodes need no attached device.
	 */
	public DownloadProcessor getDownloadProcessor(CoreNode node, DownloadProgressReporter progressObserver) throws DownloadTaskException
	{
		if(USE_MOCK)
			return getMockDownloadProcessor(node, progressObserver);

		// HS schedule node
		if (node.getNodeType() == 68)
			return new HSScheduleDownloadProcessor(progressObserver);

		// A failed device lookup surfaces here as DownloadTaskException with
		// ControlProgramNotAttached rather than CoreNotFoundException.
		CoreHWDevice dev = getSafeDevice(node); // might throw downloadException

		if(dev.isAccessTypeMpx())
		{
			// The field must be assigned before getMpxDownloadProcessor runs, because that method
			// reads bacnetScheduleManagers from the field rather than taking it as an argument.
			bacnetScheduleManagers = getBACnetScheduleManagers(session, categories);

			return getMpxDownloadProcessor(dev, progressObserver);
		}
		else if(dev.isAccessTypeBacnet() || dev.isIntegratedDevice())// is BACnet
		{
			bacnetScheduleManagers = getBACnetScheduleManagers(session, categories);

			// now check for extended bacnet support
			if (dev.supportsDownloads())
				return new BACnetExtendedDownloadProcessor(progressObserver,
																   session, categories, bacnetScheduleManagers);
			else // bacnet
				return new BACnetDownloadProcessor(progressObserver,
															   session, categories, bacnetScheduleManagers);
		}
		else if(dev.isCMnetDevice())
		{
			// CMnet processors get a map limited to the occupancy category; see
			// setupCMnetScheduleManagers.
			cmnetScheduleManagers = getCMnetScheduleManagers(session, categories);
			return new CMnetDownloadProcessor(progressObserver, session, categories, cmnetScheduleManagers);
		}
	    else if (dev.isAccessTypeGen5())
	    {
		    // Gen5 devices also get the BACnet maps and, through getMpxDownloadProcessor, the same
		    // processor type as Mpx devices.
		    bacnetScheduleManagers = getBACnetScheduleManagers(session, categories);
		    return getMpxDownloadProcessor(dev, progressObserver);
	    }
		else
		{
			// Reached by any device matching none of the access types above; this processor
			// receives no categories or schedule managers.
			return new OtherDownloadProcessor(progressObserver, session);
		}
	}

	private DownloadProcessor getMpxDownloadProcessor(CoreHWDevice dev, DownloadProgressReporter progressObserver) throws DownloadTaskException
	{
		return new MpxDownloadProcessor(progressObserver, session, categories, bacnetScheduleManagers);
	}

	/**
	 * Chooses between Mpx and Gen5 processors by reading the device's staged driver file: an Mpx
	 * processor is returned only when a staged download exists and its model info reports
	 * ACCESS_TYPE_MPX_1; otherwise, including when nothing is staged, a Gen5 processor is built. A
	 * read failure becomes DownloadTaskException with MissingFile. Like getMpxDownloadProcessor,
	 * it expects bacnetScheduleManagers to be set already.
	 */
	private DownloadProcessor getGen5DownloadProcessor(CoreHWDevice dev, DownloadProgressReporter progressObserver) throws DownloadTaskException
	{
		if (dev.hasStagedDownload())
		{
			try
			{
				final DriverModelInfo modelInfo = getModelInfo(dev);

				// are we a MPX driver?
				if (CommUtility.ACCESS_TYPE_MPX_1.toString().equals(modelInfo.getAccessType()))
					return new MpxDownloadProcessor(progressObserver, session, categories, bacnetScheduleManagers);
			}
			catch (IOException e)
			{
				// could not read the staged driver file
				throw new DownloadTaskException(NetworkStage.ValidateDownload, NetworkFailureDetail.MissingFile, "Invalid driver file from disk", e);
			}
		}

		// all other controllers
		return new Gen5DownloadProcessor(progressObserver, session, categories, bacnetScheduleManagers);
	}

	/**
	 * Protected and non-final, so a subclass can override it to supply model info without reading
	 * a driver file from disk.
	 */
	protected DriverModelInfo getModelInfo(CoreHWDevice dev) throws IOException
	{
		return DriverInfoXml.createFromDriverName(dev.getStagedDownload());
	}

	/**
	 * With the realtime switch on, Mpx and CMnet devices get mocks wired to the real schedule
	 * managers. Every other case, including realtime mode with another device type, gets the plain
	 * MockDownloadProcessor. A missing device still throws in realtime mode, as in the non-mock
	 * path.
	 */
	private DownloadProcessor getMockDownloadProcessor(CoreNode node, DownloadProgressReporter progressObserver) throws DownloadTaskException
	{
		if(USE_REALTIME_MOCK)
		{
			CoreHWDevice dev = getSafeDevice(node);
			if (dev.isAccessTypeMpx())
			{
				bacnetScheduleManagers = getBACnetScheduleManagers(session, categories);

				return new MockMpxDownloadProcessor(null, progressObserver, session, categories, bacnetScheduleManagers);
			}
			else if (dev.isCMnetDevice())
			{
				cmnetScheduleManagers = getCMnetScheduleManagers(session, categories);

				return new MockCMnetDownloadProcessor(progressObserver, session, categories, cmnetScheduleManagers);
			}
		}

		return new MockDownloadProcessor(progressObserver, USE_REALTIME_MOCK);
	}

	/**
	 * Wraps a CoreNotFoundException as a DownloadTaskException at the ValidateDownload stage, with
	 * the node's display path in the system locale as the detail parameter. The cast assumes
	 * findMyDevice yields a CoreHWDevice.
	 */
	private CoreHWDevice getSafeDevice(CoreNode node) throws DownloadTaskException
	{
		try
		{
			CoreHWDevice dev = (CoreHWDevice)node.findMyDevice();
			return dev;
		}
		catch (CoreNotFoundException e)
		{
			String nodePath = node.getDisplayPath(LanguageManager.getSystemLocale());
			throw new DownloadTaskException(NetworkStage.ValidateDownload, NetworkFailureDetail.ControlProgramNotAttached, nodePath, e);
		}
	}

	/**
	 * The cache is checked only for null, so after the first build the session and categories
	 * arguments are ignored.
	 */
	private Map<ScheduleCategory, ScheduleResolutionManager> getBACnetScheduleManagers(CoreDataSession session, final List categories)
	{
		if (bacnetScheduleManagers != null)
			return bacnetScheduleManagers;
		else
			return setupBACnetScheduleManagers(session, categories);
	}

	/**
	 * Builds one ScheduleResolutionManager per category, all sharing a single BACnetResolver. An
	 * empty category list yields an empty map, and a null category throws NullPointerException
	 * because Hashtable rejects null keys.
	 */
	private static Map<ScheduleCategory, ScheduleResolutionManager> setupBACnetScheduleManagers(CoreDataSession session, final List categories)
	{
		BACnetResolver resolver = new BACnetResolver();
		Map<ScheduleCategory, ScheduleResolutionManager> scheduleManagers = new Hashtable<ScheduleCategory, ScheduleResolutionManager>();
		Iterator iter = categories.iterator();
		while (iter.hasNext())
		{
			ScheduleCategory category = (ScheduleCategory)iter.next();
			scheduleManagers.put(category, new ScheduleResolutionManager(session, resolver, category));
		}
		return scheduleManagers;
	}

	private Map<ScheduleCategory, ScheduleResolutionManager> getCMnetScheduleManagers(CoreDataSession session, final List categories)
	{
		if (cmnetScheduleManagers != null)
			return cmnetScheduleManagers;
		else
			return setupCMnetScheduleManagers(session, categories);
	}

	/**
	 * Builds the map like the BACnet version but with a CMnetResolver, and only for categories
	 * whose reference name equals ScheduleCategory.OCCUPANCY's string form. For example, three
	 * categories of which one is occupancy give a one-entry map, and a list with no occupancy
	 * category gives an empty map.
	 */
	private static Map<ScheduleCategory, ScheduleResolutionManager> setupCMnetScheduleManagers(CoreDataSession session, final List categories)
	{
		CMnetResolver resolver = new CMnetResolver();

		Map<ScheduleCategory, ScheduleResolutionManager> scheduleManagers = new Hashtable<ScheduleCategory, ScheduleResolutionManager>();

		Iterator iter = categories.iterator();
		while (iter.hasNext())
		{
			ScheduleCategory category = (ScheduleCategory)iter.next();

			if (category.getReferenceName().equals(ScheduleCategory.OCCUPANCY.toString()))
				scheduleManagers.put(category, new ScheduleResolutionManager(session, resolver, category));
		}
		return scheduleManagers;
	}
}
