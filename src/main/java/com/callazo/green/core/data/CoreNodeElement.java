/*
 * Counts the distinct points used under a node of the building tree and records whether that count
 * exceeds a configured limit. A geographic walk (SystemPointCounter, which hands each attached
 * equipment's contents to MicroBlockWalker) fills spSet with normalized point URLs or paths. When
 * the count starts at the tree root, it also writes those entries to a log file and stores the
 * over-limit flag and a hash value in the database through setDBState. A network-tree walk
 * (ModuleIntegrationPointCounter) instead builds a map from device path to equipment path to a
 * sorted list of URLs that are neither BACnet nor CCN. A daemon ElementCheckThread repeats the
 * root count on a timer and can refresh the hardware-device flag. A foreground root count pauses
 * that thread, and a database listener stops it when the database closes.
 */
package com.callazo.green.core.data;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CancelMechanism;
import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.core.ccn.CcnUrlNormalizer;
import com.callazo.green.core.ccn.SystemLimits;
import com.callazo.green.core.field.FileCoder;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.utility.ErrorManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;

public class CoreNodeElement
{
	private static final CJTrace trace=new CJTrace(CoreNodeElement.class);

	/**
	 * Path of the node whose boolean VALUE holds the system-point over-limit flag; it is assembled
	 * by deCrypt when the class loads, written by setDBState and read by getDbState.
	 */
	private static final String FINAL_SYSTEM_NUMBER_NODE_PATH =
                deCrypt("/re/ofglcnesse_onsvoain", "tescni/ies/ytmpit_ilto");
	/**
	 * Holds the last stored hash value; setDBState evaluates it relative to the flag node, while
	 * updateLastScanValue and isSameFile evaluate it from the root.
	 */
	private static final String LAST_SCAN_PATH =
				deCrypt("/re/ofglcnels_cnhs", "tescni/ies/atsa_ah");
	/**
	 * Name of the secured property whose value is copied into the LAST_SCAN_PATH node and compared
	 * against it in isSameFile.
	 */
	private static final String HASH_PLACE =
				deCrypt("lcnesgauehs", "ies.intr.ah");

	/**
	 * Milliseconds to sleep before each attached equipment when a walk runs with beNice; developer
	 * builds can override it through element.benicetime on every count.
	 */
	private static int beNiceTime=5000;
	/**
	 * Milliseconds between background checks: 43200000 ms is 12 hours.
	 */
	private static int repeatTime=43200000;
	/**
	 * Extra wait before the first background check, used only when isSameFile reports that the
	 * stored hash matches.
	 */
	private static int delayTime=600000;// 10 minutes
        /**
         * File name, resolved under Core.getSystemDirectory(), that a root count recreates and
         * fills with the counted entries.
         */
        private static String logFileName2=deCrypt("SsePitLgtt", "ytmonso.x");
	/**
	 * Null until startElementCheckThread runs; the counting code and the database listener check
	 * for null before using it.
	 */
	private static ElementCheckThread checkThread;
	/**
	 * Both type codes are prefixed to an instance number in isAlcPoint; the short is concatenated
	 * in decimal, so instance 1234 is tried as "8:1234" and then as "65:1234".
	 */
	private static final short CMNET_TYPE= 0x41;
	private static final short BACNET_TYPE= 0x8;

        /**
         * Header line written at the top of the log file; msg2 follows the count line that
         * writeToLogFile writes.
         */
        private static String msg1=deCrypt("Psil onsta a eur iesn:",
                    "osbepit htmyrqielcnig");
        private static String msg2=deCrypt(" onsi h ytmta eur iesn.",
                    "pit ntesse htrqielcnig");

	/**
	 * Raw set of Strings, so a point reached from several places counts once; it is never cleared,
	 * so repeated counts on one instance accumulate.
	 */
	private Set spSet=new HashSet();

        /**
         * Null means the hardware-device check has not run yet; checkMaxHWDev sets it to true or
         * false.
         */
        private static Boolean tooManyHWDev = null;
	/**
	 * Null until startCountingNET completes; it maps a device path to a TreeMap from equipment
	 * path to a sorted List of URLs.
	 */
	private Map mipMap;

	static
	{
		// Registered once at class load, so a database close interrupts the check thread and joins
		// it.
		CoreDatabaseServer.addListener(new CoreDatabaseListener()
		{

			public void databaseClose()
			{
				if(checkThread!=null)
					checkThread.stopThread();
			}

		});
	}

        /**
         * Computed lazily on the first call and cached afterwards, unless the background thread
         * recomputes it. checkMaxHWDev assigns a non-null value on every path that returns
         * normally, so the unboxing has a value to read.
         */
        public static boolean getDevState()
        {
            if(tooManyHWDev == null) {    //we don't have and don't know the current state yet
                checkMaxHWDev();
            }
            return tooManyHWDev;
        }

	public List getSpSet()
	{
		// A sorted copy; the elements sort naturally because every entry added to spSet is a
		// String.
		List spList=new ArrayList(spSet);
		Collections.sort(spList);
		return spList;
	}

	public Map getModuleIntegrationInformation()
	{
		return mipMap;
	}

    /**
     * Returns the stored list itself, not a copy. It returns EMPTY_LIST when no network count has
     * run or the device is unknown, and null when the device is known but the equipment path is
     * not.
     */
    public Collection getModuleIntegrationPoints(String devicePath, String equipmentPath)
    {
        if(mipMap!=null) {
            Map equipmentMap= (Map) mipMap.get(devicePath);
            if(equipmentMap!=null) {
                return (List) equipmentMap.get(equipmentPath);
            }
        }
        return Collections.EMPTY_LIST;
    }

    public Collection getModuleIntegrationPoints(String devicePath)
    {
        // Collects every equipment list of the device into a fresh list, in equipment-path order
        // because each inner map is a TreeMap; it is empty when the device is unknown.
        List deviceIPSet = new ArrayList();
        if (mipMap != null) {
            Map equipmentMap = (Map) mipMap.get(devicePath);
            if (equipmentMap != null) {
                for (Iterator it = equipmentMap.values().iterator(); it.hasNext();) {
                    List urls = (List) it.next();
                    deviceIPSet.addAll(urls);
                }
            }
        }
        return deviceIPSet;
    }

    public int getTotalSp()
	{
		// Number of distinct entries gathered so far; 0 before any geographic count.
		return spSet.size();
	}

/**
 * Counts the points of interest below the base node.
 *
 * @param baseNode - the base node
 * @param beNice - If true the code marches a little more slowly to let other things happen
 * @param feedback - an indicating progress mechanism, may be null
 *
 * @throws com.callazo.green.common.CJException -
 */
	public void startCounting(CoreNode baseNode, boolean beNice,
							  IndeterminateLongOperationInteractionInterface feedback) throws CJException
	{
		// Every tree type other than 1 goes to the network counter.
		if(baseNode.getTreeType()==1) { // geographic tree
			startCountingGEO(baseNode, beNice, feedback);
		}
		else {
			startCountingNET(baseNode, beNice, feedback);
		}
	}

  private void startCountingNET(CoreNode baseNode, boolean beNice,	IndeterminateLongOperationInteractionInterface feedback) throws CJException
  {
		if (trace.detail) trace.info("Entering startCountingNET() on thread() "+ Thread.currentThread().getName());

		CoreDataSession session=null;

		// ensure the base node is one we want
		int nodetype = baseNode.getNodeType();
		// Node types 105, 202 and 5 are accepted directly; any other node must be in category
		// 4352, or the count is refused.
		if(nodetype != 105 && nodetype != 202 && nodetype != 5) {
			if(!baseNode.isInCategory(4352)){
				throw new CJException("Starting location must be from a BACnet device or above when on the network tree.");
			}
		}

		if(CoreProduct.isDeveloper()) {
		    beNiceTime = CJProduct.getIntProperty("element.benicetime", beNiceTime);
		}

     try
		{
			// Works on the counterpart of baseNode inside its own session, which the finally block
			// closes even when the walk throws.
			session=CoreDataSession.open();
			CoreNode workBaseNode=session.getCorrespondingCoreNode(baseNode);
			ModuleIntegrationPointCounter counter=new ModuleIntegrationPointCounter(beNice, feedback);
			counter.start(workBaseNode);
			// Replaced only when the walk returns normally, so a failed count leaves the previous
			// map in place.
			mipMap = counter.getDeviceMap();
   		}
		finally
		{
			if (session != null)
			{
				session.close();
			}
			if (trace.detail) trace.info("Exiting startCountingNET() on thread "+ Thread.currentThread().getName());
		}

	}

	private void startCountingGEO(CoreNode baseNode, boolean beNice,
								  IndeterminateLongOperationInteractionInterface feedback) throws CJException
	{
		if(trace.detail) trace.info("Entering startCounting() on thread() "+ Thread.currentThread().getName());

		// ensure the base node is one we want
		if (baseNode.getTreeType() != 1) throw new CJException(baseNode + " is not in GEO tree");

		// Only a root count pauses the background thread, writes the log file and updates the
		// database flag; a partial count only adds to spSet.
		boolean isFullTree = TreeType.isTreeRoot(baseNode);

		PrintWriter spLog=null;
		// Do not mess with the thread if it is null. Also, do not pause the thread from
		// within the check thread itself.
		if (checkThread != null && Thread.currentThread() != checkThread)
		{
			if (isFullTree)
			{
				if(trace.detail) trace.info("Stopping thread "+checkThread.getName());
				// pauseThread also interrupts the thread, which cuts short its timed sleep; the
				// run loop catches that, returns to doPause and waits there while the flag is set.
				checkThread.pauseThread(true);
			}
		}

		CoreDataSession session=null;

		if(CoreProduct.isDeveloper()) {
		    beNiceTime = CJProduct.getIntProperty("element.benicetime", beNiceTime);
		}

		try
		{
			if(isFullTree) {
			   // openLogFile returns null on failure, and every writer of spLog checks for null.
			   spLog=openLogFile(logFileName2);
			   String msg = msg1;
			   if(spLog!=null) spLog.println(msg);
			}
			session=CoreDataSession.open();
			CoreNode workBaseNode=session.getCorrespondingCoreNode(baseNode);
			// The counter and its MicroBlockWalker add into this instance's spSet and write to the
			// same log.
			SystemPointCounter counter=new SystemPointCounter(spSet, beNice, feedback, spLog);
			long startTime=0;
			if(trace.general){
				trace.info("Point count is being timed.");
				startTime=System.currentTimeMillis();
			}
			counter.start(workBaseNode);
				// bare URL prefixes are not points
				spSet.remove("bacnet://");
				spSet.remove("CCN://LINK/");
				if (isFullTree){
					// writeToLogFile closes spLog itself; the closeQuietly in the finally block
					// covers the paths that never reach it.
					writeToLogFile(spSet, spLog);
					boolean toManySpInUse = false;
					int totalSpAllowed = getTotalLimit();
					// A limit of -1 means unlimited, so the flag stays false whatever the count.
					if(totalSpAllowed != -1)
						toManySpInUse = spSet.size() > totalSpAllowed;
					setDBState(false, toManySpInUse);
				}
			if(trace.general){
				// Example: a 125-second count gives minutes 2 and leftoverSeconds 5, logged as "2
				// minutes 5 seconds".
				long elapsedTimeSeconds=(System.currentTimeMillis()-startTime)/1000;
				final long minutes = elapsedTimeSeconds/60;
				final long leftoverSeconds = elapsedTimeSeconds%60;
				trace.info("Total point count took  "+new DecimalFormat("0.##").format(minutes) + " minutes " + leftoverSeconds + " seconds.");
			}
		}
		finally
		{
			if (session != null)
			{
				session.close();
			}
			IOUtils.closeQuietly(spLog);
			// Only resume the thread if it was stopped earlier
			if (checkThread != null && Thread.currentThread()!= checkThread)
			{
				// Resumes the thread whenever its pause flag is set, even if this call did not set
				// it, for example during a partial count.
				if(checkThread.isPaused())
				{
					if(trace.detail) trace.info("Starting thread "+checkThread.getName());
					checkThread.pauseThread(false);
				}
			}
			if (trace.detail) trace.info("Exiting startCounting() on thread "+ Thread.currentThread().getName());
		}
	}

	public static void startElementCheckThread()
	{
// background thread periodically checks the number of elements in use
		if (CoreProduct.doesCheckElements() || CoreProduct.doesNagWhenDeviceLimitExceeded())
		{
			if(CoreProduct.isDeveloper()) {
			    repeatTime = CJProduct.getIntProperty("element.repeattime", repeatTime);
			    delayTime = CJProduct.getIntProperty("element.delaytime", delayTime);
            }
			checkThread=new ElementCheckThread();
			if (trace.detail) trace.info("Starting element evaluation thread..");
			// Daemon status lets the JVM exit without waiting for this thread.
			checkThread.setDaemon(true);
			checkThread.start();
		}
	}

	/**
	 * Walks the geographic tree. Outside equipment it descends only through child types 9, 67, 207
	 * and 302. Attached type-302 equipment has the children of its legacy_fb/parameters node
	 * walked in legacy mode, attached type-207 equipment has its category-64 children walked in
	 * BACnet mode, and unattached equipment is skipped with its subtree.
	 */
	private static class SystemPointCounter extends TreeWalker
	{
		private boolean inEquipment=false;
		private boolean inBacnetEq=false;
		private boolean isInDevicePack=false;
		private MicroBlockWalker mbWalker;
		private boolean beNice;
		private CancelMechanism feedback;

		SystemPointCounter(Set spSet, boolean beNice, CancelMechanism feedback, PrintWriter spLog)
		{
			mbWalker=new MicroBlockWalker(spSet, spLog);
			this.beNice=beNice;
			this.feedback=feedback;
		}

		protected boolean done()
		{
			// A null feedback never cancels, so the background count always runs to the end.
			return (feedback!=null && feedback.hasCancelled());
		}

		protected void process(CoreNode node) throws Exception
		{
			short nodeType=node.getNodeType();

			if(!inEquipment)
			{
				if(nodeType==302)
				{
					CoreEquipmentNode eqNode=(CoreEquipmentNode)node;
					if (eqNode.isAttached())
					{
						if(beNice) Thread.sleep(beNiceTime); // be nice
						// Setting inEquipment makes the nested walk send each child to mbWalker
						// instead of descending further here.
						inEquipment=true;
						CoreNode tildePar=node.evalToNode("legacy_fb/parameters");
						walkChildrenList(tildePar.getChildren());
						inEquipment=false;
					}
				}
				else if(nodeType==207)
				{
					CoreEquipmentNode eqNode=(CoreEquipmentNode)node;
					if(eqNode.isAttached())
					{
						if(beNice) Thread.sleep(beNiceTime); // be nice
						isInDevicePack = hasDriverIpLimit(node);
						inEquipment=true;
						inBacnetEq=true;
						// inBacnetEq selects the BACnet rules in MicroBlockWalker for these
						// children; the flags are reset afterwards so the next equipment starts in
						// the outer mode.
						walkChildrenList(node.getChildrenByCategory(64));
						inBacnetEq=false;
						inEquipment=false;
					}
				}
				else
				{
					walkChildrenList(node.getChildrenByType(new short[]
							{9, 67, 207, 302}));
				}
			}
			else // inEquipment
			{
				// Each child of an equipment is treated as one microblock root.
				mbWalker.start(node, inBacnetEq);
			}
		}

		/**
		 * Any CJException while finding the device or its driver is treated as having no limit.
		 */
		private static boolean hasDriverIpLimit(CoreNode eq){
			try {
			    CoreHWDevice hwDevice = (CoreHWDevice)eq.findMyDevice();
			    CoreEquipmentNode driver = hwDevice.getDriver();
			    return driver.hasDriverIntegrationLimit();
			}
			catch(CJException e) {
				return false;
			}
		}
	}

	/**
	 * One instance is reused for every microblock of a count. start resets isDone and the mode
	 * each time, and mbNode is the microblock that matches without their own URL are attributed
	 * to.
	 */
	private static class MicroBlockWalker extends TreeWalker
	{
		private PrintWriter spLog;
		private boolean isExecB=false;
		private CoreNode mbNode;
		private boolean isDone=false;
		private Set totalPointSet;

		public void start(CoreNode mb, boolean isExecB) throws TreeWalkerException
		{
			mbNode=mb;
			this.isExecB=isExecB;
			isDone=false;
			super.start(mbNode);
		}

		protected boolean done()
		{
			return isDone;
		}

		MicroBlockWalker(Set totalPointSet, PrintWriter spLog)
		{
			this.totalPointSet=totalPointSet;
			this.spLog=spLog;
		}

		protected void process(CoreNode node) throws Exception
		{
			short nodeType=node.getNodeType();
			try
			{
				// BACnet mode: URL nodes (type 7) add their own normalized value, many object
				// types add the microblock's URL, some add its path, and container types are
				// descended into.
				if(isExecB)
				{
					switch(nodeType)
					{
						case 7:
							String fieldURL=getFieldNormalizedURL(node, node.getValueString());
							String normUrl=normalizeElement(fieldURL, node);
							if(trace.detail) trace.info("Found URL Node: " + node +", \"" + node.getValueString() + "\" normalized to \"" + normUrl+"\"");
							// Empty results are skipped, as are BACnet URLs that resolve to a
							// device that is neither modeled nor integrated.
							if(normUrl.length()>0 && !isAlcPoint(normUrl, node.getSession()))
							{
							        addSpItem(node, normUrl);
							}
							break;

						case 217:
							normUrl=getNormalizedURL(mbNode);
							addSpItem(mbNode, normUrl);
							break;
						case 218:
							normUrl=getNormalizedURL(mbNode);
							addSpItem(mbNode, normUrl);
							break;
						case 219:
							// Type 219 counts only when the object is modeled.
							if(((CoreObjectNode)node).isModeledObject())
							{
								normUrl=getNormalizedURL(mbNode);
								addSpItem(mbNode, normUrl);
							}
							break;
						case 241:
						case 242:
						case 243:
						case 244:
						case 506:
							walkChildrenList(node.getChildren());
							break;

						case 245:
						case 246:
						case 247:
						case 248:
						case 249:
						case 250:
						case 251:
							normUrl=getNormalizedURL(mbNode);
							addSpItem(mbNode, normUrl);
							break;

						case 256:
						case 269:
						case 270:
						case 272:
						case 274:
						case 277:
							// These types are keyed by the microblock's path rather than by a URL.
							addSpItem(mbNode, mbNode.getPath());
							break;

						case 615:
						// Types 615 and 616 are ignored together with their subtrees.
						case 616:
							break;
						default:
							String refName=node.getReferenceName();
							// A nonzero input or output number counts the microblock once, and
							// isDone stops the rest of its walk. A value of 0, or one that is not
							// a number and so reads as the default 0, adds nothing and does not
							// descend.
							if(refName.equals("input_number") || refName.equals("output_number"))
							{
								int num=getIntValue(node, 0);
								if(num!=0)
								{
									normUrl=getNormalizedURL(mbNode);
									addSpItem(mbNode, normUrl);
									isDone=true;
								}
							}
							else
							{
								walkChildrenList(node.getChildren());
							}
					}
				}
				else
				{
					// Legacy mode: only a nonzero "chan" value counts the microblock, and then
					// isDone ends its walk.
					if(node.getReferenceName().equals("chan"))
					{
						int num=getIntValue(node, 0);
						if(num!=0)
						{
							try
							{
								CoreNode expNode=null;
								expNode=node.getParent().getChild("xad0");
								// A missing or unparseable xad0 value defaults to 90 and so adds
								// nothing. Example: xad0 "45" counts the microblock, "90" does
								// not, and no xad0 child at all counts it.
								int expType=getIntValue(expNode, 90);
								if(expType<90)
									addLegacyMbToSpSet();
							}
							catch(CoreNotFoundException e)
							{ // there is no expander connected
								addLegacyMbToSpSet();
							}
							isDone=true;
						}
					}
					else
					{
						walkChildrenList(node.getChildren());
					}
				}
			}
			catch(TreeWalkerException e)
			{
				// Walker exceptions are rethrown so cancellation stops the whole walk; any other
				// CJException is only logged and the node is skipped.
				throw e;
			}
			catch(CJException e)
			{
				if(trace.general)
				{
					if(nodeType==7){
						trace.error("Error normalizing URL \"" + node.getValueString() + "\" at " + node, e);
					}
					else{
						trace.error("Error getting normalized URL for " + node, e);
					}
				}
			}


		}
		private void addLegacyMbToSpSet(){
			// Key is the equipment path plus "/" plus the microblock's reference name, or the
			// microblock's own path when it has no equipment.
			String mbPath=getLegacyMbPath(mbNode);
			totalPointSet.add(mbPath);
			if(spLog!=null) spLog.println("\"" + mbPath+"\"");
		}

		private static int getIntValue(CoreNode node, int defaultVal)
		{
			// Octet strings parse as hex, so "1A" gives 26; a null or unparseable value returns
			// defaultVal.
			String val=node.getValueString();
			if(val==null) return defaultVal;
			try
			{
				if(node instanceof CoreOctetStringNode)
					return Integer.parseInt(val, 16); // octet string values are in hex
				else
					return Integer.parseInt(val);
			}
			catch(NumberFormatException e)
			{
				return defaultVal;
			}
		}


		private static String getNormalizedURL(CoreNode node) throws CJException
		{
			// Takes the microblock's own field URL and normalizes it the same way as URL node
			// values.
			String fieldUrl = FileCoder.getFieldURL(node, node, false);
			return normalizeElement(fieldUrl, node);
		}

		private static String getLegacyMbPath(CoreNode mb)
		{
			try
			{
				CoreNode eqNode=mb.findMyEquipment();
				return eqNode.getPath()+"/"+mb.getReferenceName();
			}
			catch(CoreNotFoundException e)
			{
				return mb.getPath();
			}
		}

		private void addSpItem(CoreNode node, String normalizedUrl)
		{
			// A blank URL is not counted, but it is still written to the log next to its node.
			if (normalizedUrl.trim().length() > 0)
			{
				totalPointSet.add(normalizedUrl);
			}
			if(spLog!=null) spLog.println(node + "="+"\""+normalizedUrl+"\"");
		}
	}

	private static class ElementCheckThread extends Thread
	{
		/**
		 * Volatile because other threads set these flags through pauseThread and stopThread while
		 * run reads them.
		 */
		private volatile boolean imAlive= false;
		private volatile boolean pauseMe=false;

		ElementCheckThread()
		{
			super("Element Check Thread");
		}

		public void run()
		{
			imAlive= true;
			setPriority(MIN_PRIORITY);
			if (trace.general) trace.info("Current thread is :"+Thread.currentThread().getName());
			// A true result, which also comes back when the database read fails, delays the first
			// check by delayTime; it is also passed to doWork as beNice, so those counts run
			// slowly.
			boolean isSameFile = isSameFile();
			// 1) save server the trouble of having to check every time System is started
			if(isSameFile)
			{
				try{ Thread.sleep(delayTime);}
				catch(InterruptedException e){}
			}
			boolean firstTimeThrough=true;
			// Each pass checks the pause flag, sleeps (except on the first pass), then works. An
			// interrupt anywhere lands in the catch and the loop re-reads imAlive, which is how
			// stopThread ends it.
			while(imAlive)
			{
				try
				{
					// A) check for pause
					doPause();
					// B) sleep
					if (firstTimeThrough)
					{
						firstTimeThrough=false;
					}
					else // do not sleep when first coming on-line
					{
						doRepeatSleep();
					}
					// C)do work now
					doWork(isSameFile);
				}
				catch(InterruptedException e)
				{}
			}

		}

		private void doWork(boolean beNice)
		{
		    if (CoreProduct.doesCheckElements()){
				CoreNode geoRoot= CoreDataSession.getRootSession().getExpectedNode("$geo");

				// Starts true so that a count failing with CJException records the system as over
				// the limit.
				boolean toManySpInUse = true;
				try
				{
					toManySpInUse = isLimitExceeded(geoRoot, beNice);
				}
				catch (TreeWalkerInterruptedException e)
				{
					if (trace.general)
					{
						trace.info("TreeWalker interrupted.. ignoring exception.");
					}
					// An interrupted count returns before setDBState, so the stored flag is left
					// as it was.
					return;
				}
				catch(CJException e)
				{
					logFailedCount(e);
				}
				setDBState(false, toManySpInUse);
			}
			if (CoreProduct.doesNagWhenDeviceLimitExceeded()){
			    // Refreshes the cached hardware flag and restamps the hash value on every pass
			    // when nagging is enabled.
			    checkMaxHWDev();
			    updateLastScanValue();
			}

		}

		private void logFailedCount(CJException e)
		{
			CoreApp.State currentState=CoreApp.getState();
			// Failures are reported only while the application is RUNNING, not during start-up or
			// shutdown.
			if(currentState==CoreApp.State.RUNNING)
			{
				String msg=deCrypt("Errcutn sg ftidprypit.Sse sasmdt ei ilto flcneutlpoesi bet u ihu ro.Rao:",
                                        "ro oniguaeo hr-at ons ytmi sue ob nvoaino ies ni rcs sal ornwtoterr esn ");
				if(trace.on) trace.error(msg, e);
				ErrorManager.logError(1002, msg+e);
			}

		}

		private boolean isLimitExceeded(CoreNode geoRoot, boolean beNice) throws CJException
		{
			int totalSpAllowed = getTotalLimit();
			// With an unlimited setting no walk is done at all.
			if(totalSpAllowed == -1) return false;
			// A fresh instance per check, so its spSet starts empty.
			CoreNodeElement elem = new CoreNodeElement();
			elem.startCounting(geoRoot, beNice, null);
			boolean toManySpInUse = elem.getTotalSp() > totalSpAllowed;
			// Runs before doWork writes the new flag, so the stored flag still holds the previous
			// result and only an ok-to-exceeded change is logged.
			if(changedFromOkToExceeded(toManySpInUse))
			{
				logExceededMessage(elem);
			}
			return toManySpInUse;
		}

		private void logExceededMessage(CoreNodeElement elem)
		{
			String msg1=deCrypt("Sse si ilto flcne xeddttlsse ons",
                                    "ytmi nvoaino ies:ecee oa ytmpit.");
			String msg = msg1  + " In use: " + elem.getTotalSp() + ", allowed: "  + getTotalLimit();
			if(trace.on) trace.error(msg);
			ErrorManager.logError(1002, msg);
		}


		private boolean changedFromOkToExceeded(boolean toManySpInUse)
		{
			// getDbState returns true when the database cannot be read, so no message is logged
			// then; its argument is ignored.
			boolean sysWasInViolation=getDbState(true);
			return(toManySpInUse && !sysWasInViolation);
		}

		private void doRepeatSleep() throws InterruptedException
		{
			Thread.sleep(repeatTime);
		}

		private void doPause() throws InterruptedException
		{
			// Polls every 10 seconds; pauseThread(false) interrupts this sleep, the exception goes
			// to run, and the next pass sees the cleared flag.
			while(pauseMe)
				Thread.sleep(10000);
		}

		public void pauseThread(boolean pause)
		{
			// Has no effect before run has set imAlive or after stopThread.
			if(imAlive)
			{
				pauseMe=pause;
				interrupt();
			}
		}

		public boolean isPaused()
		{
			return pauseMe;
		}

		public void stopThread()
		{
			if(imAlive)
			{
				imAlive= false;
				interrupt();
				// join blocks until run has exited, so the thread has finished once this returns.
				try{ join(); }
				catch(InterruptedException e)
				{	;	}
			}
		}

	} // end class ElementCheckThread

	////////////////////////////////////////////////////////////////////////////
	////////////////////////  Utility Methods  ////////////////////////
	////////////////////////////////////////////////////////////////////////////
    public static String deCrypt(String primary, String secondary)
	{
		// Interleaves the two arguments: character i of primary, then character i of secondary.
		// Secondary characters beyond primary's length are dropped. Example: ("ac","bd") gives
		// "abcd" and ("ace","bd") gives "abcde".
		StringBuilder result=new StringBuilder(100);
		int secondLength=secondary.length();
		for(int i=0; i<primary.length(); i++)
		{
			result.append(primary.charAt(i));
			if(i<secondLength) result.append(secondary.charAt(i));
		}
		return result.toString();
	}

	private static boolean isBacnetPoint(String point)
	{
		int bacnetURLPrefixLength="bacnet://".length();
		// Case-insensitive prefix test; a string shorter than the prefix does not match.
		return "bacnet://".regionMatches(true, 0, point, 0, bacnetURLPrefixLength);
	}

	private static boolean isAlcPoint(String point, CoreDataSession session)
	{

		//if point is bacnet
		// if it is identified by mac & network
		// find the hwdevice with that mac & network
		// see if it is neither modeled nor integrated
		int bacnetURLPrefixLength="bacnet://".length();
		if ("bacnet://".regionMatches(true, 0, point, 0, bacnetURLPrefixLength))
		{
				int singleSlashIndex = point.indexOf('/', bacnetURLPrefixLength);
				if(singleSlashIndex == -1) return false;
				// The identifying part lies between the prefix and the next slash; a URL with no
				// slash after the prefix returns false.
				String identifyingPart = point.substring(bacnetURLPrefixLength, singleSlashIndex);
				CoreHWDevice hwDevice = null;
				// A colon marks network:mac, for example "5:12"; otherwise the part is tried as an
				// instance number under type 8, then 65.
				if(isNetworkAndMac(identifyingPart)) {
					hwDevice = getHWDeviceFromNetworkAndMac(session, identifyingPart);
				}
				else {
					// Presume instance number was given
					try {
						hwDevice = DeviceAndObjectCache.findDeviceNode(session, BACNET_TYPE + ":" + identifyingPart);
					}
					catch(CoreNotFoundException e) {
						// now lets try the type that NetBacnet has
						try {
							hwDevice = DeviceAndObjectCache.findDeviceNode(session, CMNET_TYPE + ":" + identifyingPart);
						}
						catch (CoreNotFoundException ex) {
							// give up
						}
					}
				}
				// True only when a device was found and it is neither modeled nor integrated.
				return (hwDevice != null) && !hwDevice.isModeledDevice() && (!hwDevice.isIntegratedDevice());
		}
		return false;
	}

	private static String getFieldNormalizedURL(CoreNode node, String url) throws CJException
	{
		// CCN link URLs, matched case-insensitively, use the CCN normalizer; all others go through
		// FileCoder.
		if("CCN://LINK/".regionMatches(true, 0, url, 0, "CCN://LINK/".length()))
		{
			return new CcnUrlNormalizer().normalize(node, url);
		}
		else
		{
			return FileCoder.getFieldNormalizedURL(node, url, false);
		}
	}

	private static String normalizeElement(String url, CoreNode node)
	{
		// Lowercased first, so every returned URL is lowercase except a substituted device
		// instance number.
		url=url.toLowerCase();
		if("bacnet://".regionMatches(true, 0, url, 0, "bacnet://".length()))
		{
			try
			{
				// Drops any property part, keeping device and object only. A device of "this"
				// becomes the owning device's instance number, and the object is rewritten to
				// BACnet's display form.
				String devObjProp=url.substring("bacnet://".length());
				int slashIndex=devObjProp.indexOf('/');
				if(slashIndex<0) return url;
				String device=devObjProp.substring(0, slashIndex);
				String object=devObjProp.substring(slashIndex+1);
				int lastSlashIndex=object.indexOf('/');
				if(lastSlashIndex> -1) object=object.substring(0, lastSlashIndex);
				if(device.equalsIgnoreCase("this"))
				{
					CoreNode myDevice=node.findMyDevice();
					device=myDevice.getAttribute(CoreNode.INSTANCE_NUMBER);
				}
				int objInt=BACnet.stringToInt(object);
				object=BACnet.intToDisplayString(objInt);
				url="bacnet://"+device+"/"+object;
			}
			catch(Exception e)
			{
			}
		}
		return url;
	}

	private static void setDBState( boolean refPointsInViolation,
									boolean sysPointsInViolation)
	{
		CoreDataSession session=null;
		try
		{
			// Writes the flag and the hash value, then commits once, so both updates go out in the
			// same commit.
			session=CoreDataSession.open(5);
			CoreNode sysNode=session.getRoot().evalToNode(FINAL_SYSTEM_NUMBER_NODE_PATH);
			sysNode.setBooleanAttribute(CoreNode.VALUE, sysPointsInViolation);

			CoreNode hashNode=sysNode.evalToNode(LAST_SCAN_PATH);
			String hash = CJProduct.getSecuredProperty(HASH_PLACE);
			hashNode.setValueString(hash);

			session.commit();
		}
		catch(CoreDatabaseException e)
		{
			String msg="Cannot create CoreDataSession.  ";
			if(trace.general)trace.error(msg, e);
			ErrorManager.logError(1002, msg + ". " + e.getMessage());
		}
		catch(CoreExpressionException e)
		{
			String msg="Cannot evaluate \""+FINAL_SYSTEM_NUMBER_NODE_PATH+"  ";
			if(trace.general)trace.error(msg, e);
			// Logged through the session, which is open by the time an expression can fail.
			session.logError(1002, msg, e);
		}
		finally
		{
			if(session!=null)session.close();
		}
	}

	private static void updateLastScanValue()
	{
		CoreDataSession session=null;
		try
		{
			session=CoreDataSession.open(5);
			// Same hash write as in setDBState, but the path is evaluated from the root.
			CoreNode hashNode=session.getRoot().evalToNode(LAST_SCAN_PATH);
			String hash = CJProduct.getSecuredProperty(HASH_PLACE);
			hashNode.setValueString(hash);
			session.commit();
		}
		catch(CJException e)
		{
			String msg="Cannot update Last Scan Value.  ";
			if(trace.general)trace.error(msg, e);
			ErrorManager.logError(1002, msg + ". " + e.getMessage());
		}
		finally
		{
			if(session!=null)session.close();
		}
	}

	public static boolean getDbState(boolean ignored)
	{
		String path=FINAL_SYSTEM_NUMBER_NODE_PATH;
		boolean sysViolation=false;
		try
		{
			sysViolation=CoreDataSession.getBooleanAttribute(path, CoreNode.VALUE, false);
		}
		catch(CoreDatabaseException e)
		{ // database temporarily unavailable for some reason
			String msg="Cannot evaluate \""+path+"  ";
			if(trace.general)trace.error(msg, e);
			ErrorManager.logError(1002, msg + ". " + e.getMessage());
			// A database failure reads as in violation, which also suppresses the ok-to-exceeded
			// message in the check thread.
			return true;
		}
		return sysViolation;
	}

	private static void writeToLogFile(Set elementSet, PrintWriter log)
	{
		// Writes a blank line, the count line and one entry per line in HashSet order, then closes
		// the log.
		if(log==null) return;
		log.println();
		final String msg=msg2;
		log.println("Found "+elementSet.size()+msg);
		for(Iterator it=elementSet.iterator(); it.hasNext(); )
			log.println(it.next());
		log.close();
	}

	private static PrintWriter openLogFile(String fileName)
	{
		try
		{
			File logFile=new File(Core.getSystemDirectory(), fileName);
			// The old file is deleted and a new one is opened without append, so each root count
			// starts a fresh log.
			logFile.delete();
			return new PrintWriter(new BufferedWriter(new FileWriter(logFile.getPath(), false)));
		}
		catch(IOException e)
		{
			String msg2=deCrypt("Erroeigfl ", "ro pnn ie");
			String msg3=deCrypt(".Cno rt o flcnepitcek hc spoedn eades", " antwielgo ies on hc.Ceki rceigrgrls.");
			String msg=msg2+fileName+msg3;
			if(trace.general) trace.error(msg);
			ErrorManager.logError(1, msg+" "+e.getMessage());
		}
		// Returns null after logging an IOException; callers then write nothing.
		return null;
	}

        public static int getMaxHWDev()
        {
            String maxAllowed = deCrypt("poutcni.advcs","rdc.ofgmxeie");
            // Defaults to 0, which checkMaxHWDev treats as no limit.
            return CJProduct.getSecuredIntProperty(maxAllowed, 0);
        }

        public static int getTotalLimit()
        {
           String maxAllowed = deCrypt("poutcni.ii", "rdc.ofglmt");
           String limit = CJProduct.getSecuredProperty(maxAllowed, "500");
           // The default is the string "500" so that the contains test has a value; any value
           // containing "unlimited" gives -1, and otherwise the number is parsed with 500 as the
           // default.
           if(limit.contains("unlimited")) return -1;
           else return  CJProduct.getSecuredIntProperty(maxAllowed, 500);
        }

        public static boolean isSameFile()
        {
            try
	    {
               String lastScan =  CoreDataSession.getAttribute(LAST_SCAN_PATH, CoreNode.VALUE);
               String curHash = CJProduct.getSecuredProperty(HASH_PLACE);
               // No stored value means false, so a first run starts checking without the initial
               // delay.
               if(lastScan==null) return false;
               return lastScan.equals(curHash) ? true : false;
           }
           catch(CoreDatabaseException cde)
           {
               String msg="Cannot evaluate \""+LAST_SCAN_PATH+"  ";
               if(trace.on) trace.error(msg, cde);
               ErrorManager.logError(1002, msg + ". " + cde.getMessage());
               // A database failure returns true, which delays the first check and makes it run
               // slowly.
               return true;
           }
        }

        private static void checkMaxHWDev()
        {
          int maxDev = getMaxHWDev();
        // this prop is optional.  if not specified, the user is not warned
          if(maxDev>0)
          {
            CoreDataSession session=null;
            try
         {
            session=CoreDataSession.open();
            // A count is taken only when a positive limit is set; the flag is true only when the
            // number of controllers is strictly greater than the limit.
            int numDev =  SystemLimits.countControllersThatCanRunControlProgs(session);
            tooManyHWDev = numDev > maxDev;
            return;
         }
         catch(CJException ex){
             CJProduct.logFault("Cannot get all devices", ex);
         }
         finally
         {
            if(session!=null) session.close();
         }
          }
          // Reached when no positive limit is set or the count threw CJException.
          tooManyHWDev = false;    // no limit configured or the count failed
        }

        private static CoreHWDevice getHWDeviceFromNetworkAndMac(CoreDataSession session, String networkAndMac)
        {
            // Caller ensures a colon is present. The text splits at the first colon: "5:12" gives
            // network 5 and MAC text "12".
            int firstColonIndex = networkAndMac.indexOf(':');
            String networkNumber = networkAndMac.substring(0, firstColonIndex);
            String macAddressString = networkAndMac.substring(firstColonIndex+1);
            CoreHWDevice device = null;
            try
            {
              device = DeviceAndObjectCache.getDeviceByNetworkNumberAndMacAddress(session,
                                                                        Integer.parseInt(networkNumber), macAddressString);
            }
            catch(NumberFormatException e)
            {
					String m = "Invalid number in network number or mac address: "+networkAndMac;
					if(trace.on) trace.error(m);
					// A non-numeric network number is logged and the method returns null, so
					// isAlcPoint then returns false.
					CJProduct.logFault(m);
            }
            return device;
        }

        private static boolean isNetworkAndMac(String identifyingPart)
        {
            int colonIndex = identifyingPart.indexOf(':');
            return colonIndex > -1;
        }

	////////////////////////////////////////////
	////////  ModuleIntegrationPointCounter
	///////////////////////////////////////////
		private static class ModuleIntegrationPointCounter extends TreeWalker
	{
		private boolean beNice;
		private IndeterminateLongOperationInteractionInterface feedback;
		private List urlListByForEquipment=null;
		private Map equipmentMap=null;
		/**
		 * TreeMap, so device paths come out in sorted order.
		 */
		private Map deviceMap=new TreeMap();
		boolean isInPoint=false;

                ModuleIntegrationPointCounter(boolean beNice, IndeterminateLongOperationInteractionInterface feedback)
		{
			this.beNice=beNice;
			this.feedback=feedback;
		}

		protected boolean done()
		{
			return (feedback!=null && feedback.hasCancelled());
		}

		public Map getDeviceMap()
		{
			return deviceMap;
		}

		protected void process(CoreNode node) throws Exception
		{
			short nodeType= node.getNodeType();

			if(node.isInCategory(4352))
			{
				CoreNode device=node.findMyDevice();
				String devicePath=device.getPath();
				equipmentMap=new TreeMap();
				// A device seen twice gets a fresh equipment map, replacing the earlier one.
				deviceMap.put(devicePath, equipmentMap);
				walkChildrenList(node.getChildrenByType(new short[]{2, 202}));
			}
			else if (nodeType == 2 || nodeType == 207)
			{
				// device reference or the equipment itself
				CoreNode device=node.findMyDevice();
				String devicePath=device.getPath();
				// Relies on the device node having been processed earlier in the walk; otherwise
				// equipmentMap is null here.
				equipmentMap=(Map) deviceMap.get(devicePath);
				CoreEquipmentNode eqNode;
				// A type-2 node is a reference, so the equipment is read from its TARGET
				// attribute.
				if(nodeType==2) eqNode=(CoreEquipmentNode)node.getCoreNodeAttribute(CoreNode.TARGET);
				else eqNode = (CoreEquipmentNode)node;
				if(eqNode.isAttached())
				{
					if(beNice) Thread.sleep(beNiceTime); // be nice
    				String equipmentPath=eqNode.getPath();
					urlListByForEquipment=new ArrayList();
					walkChildrenList(eqNode.getChildrenByCategory(64));
					List elist=new ArrayList(urlListByForEquipment);
					Collections.sort(elist);
					// A sorted copy is stored, so later additions to urlListByForEquipment do not
					// reach the map.
					equipmentMap.put(equipmentPath, elist);
				}
			}
			else if (nodeType == 616 || nodeType == 615)
			{
				// these node types are skipped
			}
			else if (node.isInCategory(64))
			{
				// isInPoint is set only while this point's sorted children are walked, then
				// cleared.
				isInPoint=true;
				walkChildrenList(node.getSortedChildren());
				isInPoint=false;
			}
			else if(isInPoint)// parameter, look at children
			{
				switch(nodeType)
				{
					case 7:
						try
						{
							String fieldURL=getFieldNormalizedURL(node, node.getValueString());
							String normUrl=normalizeElement(fieldURL, node);
							if(trace.detail) trace.info("Found URL Node: " + node +", \"" + node.getValueString() + "\" normalized to \"" + normUrl+"\"");

							// Keeps only non-empty URLs that are neither BACnet nor CCN, both
							// tested case-insensitively.
							if(!isBacnetPoint(normUrl) && !isCarrierPoint(normUrl) && normUrl.length()>0 && !normUrl.equalsIgnoreCase("bacnet://") && !normUrl.equalsIgnoreCase("CCN://LINK/"))
							{
								urlListByForEquipment.add(normUrl);
								CoreNode mb = node.findMyMicroblock();
								MicroblockAdapter adapter = new BACnetMicroblockAdapter(mb);
								// After the first kept URL in a type-506 microblock that is not a
								// totalizer, clearing isInPoint stops collection until the next
								// category-64 point sets it again.
								if(mb.getNodeType() == 506 && !adapter.isTotalizer()){
									isInPoint=false;
								}
							}
						}
						catch(CJException e)
						{
							// An invalid URL expression is logged and the node contributes
							// nothing.
							if(trace.on) trace.error("Invalid expression found at " + node + " value=" + node.getValueString());
						}
						break;

					default:
						walkChildrenList(node.getChildren());
						break;
				}
			}
			else
			{
				walkChildrenList(node.getChildrenByType(new short[]{105, 233, 204, 202}));
			}
			// Progress is reported after every processed node, nested ones included.
			if(feedback!=null) feedback.reportProgress();
		}

		private boolean isCarrierPoint(String normUrl)
		{
			return normUrl.toUpperCase().startsWith("CCN://");
		}


	}// end class ModuleIntegrationPointCounter
}
