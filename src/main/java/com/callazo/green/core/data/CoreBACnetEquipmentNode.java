package com.callazo.green.core.data;

import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.DateFormatter;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.gcp.MpxAccessComputer;
import com.callazo.green.core.gcp.MpxDeviceUtilities;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.core.utility.CentralValueUtil;
import com.callazo.green.core.utility.DriverInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CoreBACnetEquipmentNode extends CoreEquipmentNode
{

	private static final CJTrace trace = new CJTrace(CoreBACnetEquipmentNode.class);

    public CoreBACnetEquipmentNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    /**
     * Returns the microblock adapters of all children of this equipment.
     *
     * @return A list of adapters
     */
    @Override
    public List getAllMicroblocks()
    {
        // skip generated children (reference names starting with "~")

        List children = getSortedChildren();
        List mbList = new ArrayList(children.size());
        for (Object child : children)
        {
            CoreNode node = (CoreNode)child;
            // Children whose reference names start with "~" are generated and never get adapters.
            if (node.getReferenceName().startsWith("~"))
                continue;

            getAdaptersInternal(node, mbList);
        }
        return mbList;
    }

    /**
     * Get a list of microblock to adapters for this BACnet Equipment.
     * The list always starts with the adapter for the mb itself. If the mb
     * has subpoints (and is not a central value), adapters for the subpoints
     * follow. A floating motor mb is followed by adapters for its open and
     * close children.
     *
     * @param mb
     * @return A list of adapters
     * @throws CoreIllegalOperationException if mb is not a direct child of an equipment.
     */
    @Override
    protected java.util.List getAdapters(CoreNode mb) throws CoreIllegalOperationException
    {
        // Only microblocks whose parent is in category 8192 are accepted.
        if (!mb.getParent().isInCategory(8192))
            throw new CoreIllegalOperationException(mb.toString() + " is not a direct child of an equipment, which is required");

        List list = new ArrayList();
        getAdaptersInternal(mb, list);
        return list;
    }

    private void getAdaptersInternal(CoreNode mb, List list)
    {
        final BACnetMicroblockAdapter adapter = new BACnetMicroblockAdapter(mb, false);
        list.add(adapter);

        if (mb.hasChildrenOfCategory(64))
        {
            // Central value microblocks get only their own adapter, never adapters for their
            // subpoints.
            if (CentralValueUtil.isCentralValue(mb))
                return;

            // Subpoint adapters are added after their parent's adapter in sorted order; callers
            // rely on the parent coming first.
            final List subMbs = sort(mb.getChildrenByCategory(64));

            for (Object subMb1 : subMbs)
            {
                final CoreNode subMbNode = (CoreNode)subMb1;

                final BACnetMicroblockAdapter subAdapter = new BACnetMicroblockAdapter(subMbNode, true);
                list.add(subAdapter);
            }
        }
        else if (mb.getNodeType() == 241)
        {
            try
            {
                final CoreNode openNode = mb.getChild("open");
                final BACnetMicroblockAdapter subPointAdapter = new BACnetMicroblockAdapter(openNode, true, (short) 1);
                list.add(subPointAdapter);

                final CoreNode closeNode = mb.getChild("close");
                final BACnetMicroblockAdapter subPointAdapter2 = new BACnetMicroblockAdapter(closeNode, true, (short) 1);
                list.add(subPointAdapter2);
            }
            catch (CoreNotFoundException e)
            {
                CJProduct.logFault("Expected child with reference-name 'open' or 'close' not found under floating motor microblock.", e);
                trace.error("Expected child with reference-name 'open' or 'close' not found under floating motor microblock.", e);
            }
        }
    }

    /**
     * Special version to return display names of all points of the specified equipment node.
     * It is always keyed on the base language (english). The value varies with the system language.
     *
     * @return A Map of <base language DisplayName, system language DisplayName> pairs.
     * @throws com.callazo.green.common.CJException
     */
    @Override
    public Map getPointDisplayNames() throws CJException
    {
        final Map<String, String> displayNames = new HashMap<String, String>();

        final List adapters = getAllMicroblocks();

        for (Object adapter1 : adapters)
        {
            BACnetMicroblockAdapter adapter = (BACnetMicroblockAdapter)adapter1;

            // Identity comparison with Boolean.TRUE is used here. A true value from isPoint that
            // is not that exact instance is skipped.
            if (adapter.isPoint() == Boolean.TRUE && adapter.isEnabledPoint())
            {
                // the key is always in the "base locale"...
                final String displayName = adapter.getDisplayName();
                final String displayNameInSysLang = adapter.getSysLangDisplayName();
                // Entries with duplicate base-language names overwrite each other, and the last
                // adapter wins.
                displayNames.put(displayName, displayNameInSysLang);
            }
        }

        return displayNames;

    }

    /**
     * Special version to return display names of all enabled trends of the specified equipment node.
     * It is always keyed on the base language (english). The value varies with the system language.
     *
     * @return A Map of <base language DisplayName, system language DisplayName> pairs.
     * @throws com.callazo.green.common.CJException
     */
    @Override
    public Map getEnabledTrendDisplayNames() throws CJException
    {
        final Map<String, String> displayNames = new HashMap<String, String>();
        final TrendFinder tf = new TrendFinder(displayNames);
        try
        {
            tf.start(this);
            return displayNames;
        }
        catch (TreeWalkerException e)
        {
            throw new CoreDatabaseException(e.getMessage(), e);
        }
    }

    private class TrendFinder extends TreeWalker
    {
        private Map<String, String> results;

        public TrendFinder(Map<String, String> results)
        {
            this.results = results;
        }

        @Override
        protected void process(CoreNode node) throws Exception
        {
            if (TrendAdapter.isTrendNode(node))
            {
                TrendAdapter ta = TrendAdapter.getMyAdapter(node);
                if (ta.isEnabled())
                {
                    // the key is always in the "base locale"...
                    String displayName = ta.getReportDisplayName(null);
                    final String displayNameInSysLang = ta.getReportDisplayName(LanguageManager.getSystemLocale());
                    results.put(displayName, displayNameInSysLang);
                }
            }
            else
                walkChildrenList(node.getChildrenByCategory(16)); // descend into possible trend containers
        }
    }

    @Override
    public void updateAccess(MicroblockOrderHelper mbOrderHelper)
    {
        if (isPhantom())
            return;

        //Don't compute access specs for Gen5 access type
        try {
            CoreNode gcpDefinition = getGCPDefinition();
            String accType;
            if (gcpDefinition.hasAttribute(ACCESS_TYPE)) {
                accType = gcpDefinition.getAttribute(ACCESS_TYPE);

            } else {
            	CoreNode mci = getEquipmentInfoNode("access_type");
                accType = mci.getValueString();
            }
            if (CommUtility.ACCESS_TYPE_GEN5.toString().equals(accType))
                return;
        }
        catch (CoreNotFoundException e) {} //if we can't find the node, then just keep going

        if(trace.detail)trace.info("updating equipment access specifiers for " + toString());
        try
        {
        	MpxAccessComputer mpxAccessComputer = new MpxAccessComputer();
            mpxAccessComputer.updateAccess(this,mbOrderHelper);
        }
        catch (CJException e)
        {
        	String msg = "Cannot update access specifiers for \""+this.toString()+"\" : " + e;
        	if(trace.general) trace.error(msg, e);
            getSession().logError(1008, 
            		msg);
        }
    }

    /**
     * Recomputes the object names of all object nodes of this equipment.
     * Not run in upgrade mode. Generated names are rebuilt from the reference
     * name plus suffix; other names only get their numeric suffix updated.
     */
    @Override
    public void fixupObjectNames(int eqProgNum)
    {
        // Object names are left untouched in upgrade mode.
        if (CoreDatabaseServer.getDatabaseMode() == CoreDatabaseServer.UPGRADE_MODE)
            return;

        final String addString = getObjectNameSuffix(eqProgNum);

        final List<CoreNode> allObjectNodes = getAllObjectNodes();
        for (CoreNode node : allObjectNodes)
        {
            boolean replaceName;
            final CoreObjectNode onode = (CoreObjectNode)node;
            final CoreNode onodeParent = onode.getParent();
            final String oldName = onode.getObjectName();
            String useRef = onode.getReferenceName();
            
            // Objects not directly under the equipment may carry a generated name in any of three
            // forms: the bare reference name, the composite name with its multi-state or
            // microblock prefix, or the older composite without that prefix. Any of them counts as
            // generated.
            if (!onodeParent.isInCategory(8192))
            {
                useRef = getCompositeName(onode, true);
                String oldStyleUseRef = getCompositeName(onode, false);
                replaceName = isGeneratedName(oldName, onode.getReferenceName())
                        || isGeneratedName(oldName, useRef)
                        || isGeneratedName(oldName, oldStyleUseRef);
            }
            else
            {
                replaceName = isGeneratedName(oldName, useRef);
            }

            if (replaceName)
            {
                onode.setObjectName(useRef + addString);
            }

            else
            {
                // a name that is not generated only gets its trailing numeric suffix replaced
                final String newObjectName = updateSuffixIfNecessary(oldName, addString);
                if (!oldName.equals(newObjectName))
                    onode.setObjectName(newObjectName);
            }
        }
    }

    /**
     * Returns the suffix appended to object names: empty when unitary naming is used,
     * otherwise "_" followed by the instance number.
     *
     * @param eqProgNum the instance number
     * @return the object name suffix
     */
    private String getObjectNameSuffix(int eqProgNum)
    {
        BooleanData userSetUnitaryNames;
        try
        {
            // A missing or non-boolean equipment setting, or one whose value cannot be read, falls
            // back to the system-wide setting.
            userSetUnitaryNames = getEquipmentInfoNode("use_unitary_naming").asBoolean();
        }
        catch (Exception e)
        {
            userSetUnitaryNames = null;
        }

        boolean useUnitaryNames;
        if (userSetUnitaryNames != null)
        {
            try
            {
                useUnitaryNames = userSetUnitaryNames.getValue();
            }
            catch (Exception e)
            {
                useUnitaryNames = setUnitaryNamesByOldMethod();
            }
        }
        else
        {
            useUnitaryNames = setUnitaryNamesByOldMethod();
        }

        if (useUnitaryNames)
            return "";
        // Example: instance 2 without unitary naming gives "_2".
        return "_" + eqProgNum;
    }

    /**
     * Falls back to the system-wide unitary naming setting, which only applies
     * to devices whose driver supports a single control program.
     */
    private boolean setUnitaryNamesByOldMethod()
    {
        boolean useUnitaryNames;
        try
        {
            CoreNode settingNode = getSession().getExpectedNode("/trees/config/system/unitary_object_names");
            useUnitaryNames = settingNode.asBoolean().getValue();
            if (useUnitaryNames)
            {
                CoreHWDevice device = (CoreHWDevice)findMyDevice();
                int maxCps = device.getDriver().getDriverMaxCps();
                // Unitary naming from the system setting applies only when the device driver
                // allows exactly one control program. Any CJException turns it off.
                useUnitaryNames = maxCps == 1;
            }
        }
        catch (CJException e)
        {
            useUnitaryNames = false;
        }
        return useUnitaryNames;
    }

    /**
     * Updates the object-name parameters of the object nodes of this equipment's definition.
     * Names that were entered by the user are left alone. Other names are reset to the
     * definition's value and then either regenerated from the reference name plus suffix
     * (for generated names) or get their numeric suffix updated.
     *
     * @param oldDefPath path of the previous definition
     */
    @Override
    public void fixupObjectNames(String oldDefPath)
    {
        try
        {
            if (CoreDatabaseServer.getDatabaseMode() == CoreDatabaseServer.UPGRADE_MODE)
                return;

            final int eqProgNum = getIntAttribute(INSTANCE_NUMBER);
            final String suffix = getObjectNameSuffix(eqProgNum);

            CoreNode useDefinition = getCoreNodeAttribute(DEFINITION);
            // An existing definition is resolved through the root session. A newly created one is
            // used as it is.
            if (!useDefinition.getNewlyCreated())
                useDefinition = CoreDataSession.getRootSession().getCorrespondingCoreNode(useDefinition);
            final List objRefs = useDefinition.getExpectedChild("~objnodes").getChildren();

            for (final Object objRef : objRefs)
            {
                final String objectPath = ((CoreNode)objRef).getValueString();

                final CoreNode objNode = useDefinition.evalToNode(objectPath);
                
                final String objectNamePath = objectPath + "/object_name";

                String oldObjectName = getParameter(useDefinition, objectNamePath, VALUE, "");

                String defObjectName = useDefinition.evalToNode(objectNamePath).getValueString();

                String oldDefObjectName = getOldDefObjectName(useDefinition.getSession(), oldDefPath, objectNamePath);

                // Null names are normalised to "" so the string comparisons below never see null.
                if (defObjectName == null)
                    defObjectName = "";

                if (oldDefObjectName == null)
                    oldDefObjectName = "";

                // Is the old object name some value set by the user via the UI?
                boolean userUIEntered = isUserUIEntered(objNode, oldObjectName, oldDefObjectName, defObjectName);

                if (!userUIEntered)
                {
                    // since we are computing the correct value, we might as well get rid of anything we had set
                    clearParameter(useDefinition, objectNamePath, VALUE);
                    oldObjectName = defObjectName;

                    // Is this a self-generated object-name
                    if (isGeneratedName(oldObjectName, objNode)) {
                        String useRef = getUseReference(objNode);
                        final String newObjectName = useRef + suffix;

                        if (!oldObjectName.equals(newObjectName))
                            setParameter(useDefinition, objectNamePath, VALUE, newObjectName);
                    }
                    else if (!isInCategory(1048576)) {
                        final String newObjectName = updateSuffixIfNecessary(oldObjectName, suffix);

                        if (!oldObjectName.equals(newObjectName))
                            setParameter(useDefinition, objectNamePath, VALUE, newObjectName);
                    }
                }
            }
        }

        catch (CJException e) {
            // Any CJException, including an upgrade-time lookup failure, surfaces as an unchecked
            // CoreIntegrityException.
            throw new CoreIntegrityException("Expected node not found when setting object names: " + e.getMessage(), e);
        }
    }

    private String getOldDefObjectName(CoreDataSession session, String oldDefPath, String objectNamePath) {
        CoreNode oldDefNode = session.getExpectedNode(oldDefPath);
        try
        {
            return oldDefNode.evalToNode(objectNamePath).getValueString();
        }
        catch (CoreExpressionException ex) {
            // An old definition lacking this object yields "", so the object is compared as if the
            // old name were empty. A missing old definition path still throws from
            // getExpectedNode.
            return "";
        }
    }

    private boolean isUserUIEntered(CoreNode objNode, String oldObjectName, String oldDefName, String newDefName) {
        boolean userUIEntered = !equalsIgnoreSuffix(oldObjectName, oldDefName)  && !equalsIgnoreSuffix(oldObjectName, newDefName);

        if (userUIEntered && (isGeneratedName(oldObjectName, objNode) || oldObjectName.isEmpty()))
            userUIEntered = false;
        
        return userUIEntered;
    }

    private String getUseReference(CoreNode objNode) {
        String useRef = objNode.getReferenceName();
        if (!objNode.getParent().isInCategory(8192))
            useRef = getCompositeName(objNode, true);
        return useRef;
    }

    private boolean isGeneratedName(String oldObjectName, CoreNode objNode) {
        String useRef = objNode.getReferenceName();
        if (!objNode.getParent().isInCategory(8192)) {
            useRef = getCompositeName(objNode, true);
            String oldStyleUseRef = getCompositeName(objNode, false);
            return isGeneratedName(oldObjectName, objNode.getReferenceName()) || isGeneratedName(oldObjectName, useRef)
                    || isGeneratedName(oldObjectName, oldStyleUseRef);
        }
        return isGeneratedName(oldObjectName, useRef);
    }

    /**
     * Replaces a trailing "_digits" suffix of the name with the given suffix.
     * @param oldObjectName
     * @param suffix
     * @return the name with the new suffix
     */
    private String updateSuffixIfNecessary(String oldObjectName, String suffix) {
        // With unitary naming the suffix is empty, and the old "_n" suffix is kept rather than
        // stripped.
        if (suffix.isEmpty())
            return oldObjectName; // an empty suffix leaves the name unchanged
        return removeSuffix(oldObjectName) + suffix;
    }

    public String reverse(String s) {
        return new StringBuffer(s).reverse().toString();
    }

    /**
     * True when the name contains "_" and only digits follow the last one. "a_12" and "a_"
     * qualify, while "a_1b" does not.
     */
    private boolean containsSuffix(String oldName)
    {
        String rev = reverse(oldName);
        if(rev.contains("_"))
        {
            int index = rev.indexOf('_');
            for (int i = 0; i < index; i++)
            {
                if (!Character.isDigit(rev.charAt(i)))
                    return false;
            }
            return true;
        }
        return false;
    }

    private String removeSuffix(String oldName)
    {
        String rev = reverse(oldName);
        if (containsSuffix(oldName))
        {
            int index = rev.indexOf('_');
            // Drops the last "_" and the digits after it. Example: "fan_3" becomes "fan".
            String sub = rev.substring(index + 1);
            return reverse(sub);
        }
        return oldName;
    }

    private boolean equalsIgnoreSuffix(String oldName, String newName)
    {
        if (oldName.equals(newName))
            return true;

        String oldNameNoSuffix = oldName, newNameNoSuffix = newName;

        if (containsSuffix(oldName))
        {
            oldNameNoSuffix = removeSuffix(oldName);
        }
        if (containsSuffix(newName))
        {
            newNameNoSuffix = removeSuffix(newName);
        }
        return oldNameNoSuffix.equals(newNameNoSuffix);
    }

    private String getCompositeName(CoreNode objNode, boolean includeCompositeMB)
    {
    	StringBuilder rval = new StringBuilder();
        rval.append(objNode.getReferenceName());
        // Walks upward while parents are in category 16384, prefixing each reference name with
        // "_". Example: a node "x" under a container "m" gives "m_x".
        while (true)
        {
            objNode = objNode.getParent();
            if (!objNode.isInCategory(16384))
                break;
            rval.insert(0, "_");
            rval.insert(0, objNode.getReferenceName());
        }
        if (includeCompositeMB && !objNode.isInCategory(8192)) //if obj is child of multi_state, for example
        {
            CoreNode eqDef = objNode.getParent();
            // The owning microblock's name is prepended only when its parent holds more than one
            // child of the same node type, so that the names stay unique.
            if (eqDef.getChildrenByType(objNode.getNodeType()).size() > 1) //if there are two analog mbs on the floating motor, for example
            {
                rval.insert(0, "_");
                rval.insert(0, objNode.getReferenceName());
            }
        }
        return rval.toString();
    }

    private boolean isGeneratedName(String oldName, String refName)
    {
        // An empty name always counts as generated.
        if (oldName.length() == 0)
            return true;
        if (oldName.startsWith(refName))
        {
            // The reference name must be followed by nothing or by "_" plus digits only. "ref_"
            // also matches because the loop then has no digits to check.
            if (oldName.length() > refName.length() && oldName.charAt(refName.length()) != '_')
            return false;

            for (int j = refName.length() + 1; j < oldName.length(); j++)
            {
                if (!Character.isDigit(oldName.charAt(j)))
                    return false;
            }
            return true;
        }
        return false;
    }

    public boolean doesNotUseParstamp()
    {
        try 
        {
        	// Parstamps are in use only when both the parstamp and sync parstamp children exist
        	// under the program.
        	getChild(RefName.PROGRAM).getChild(RefName.PAR_STAMP);
        	getChild(RefName.PROGRAM).getChild(RefName.SYNC_PAR_STAMP);
        } 
        catch (CoreNotFoundException ex) 
        {
        	return true;
        }
        
        return false;
    }
    
	public boolean isGen5AccessType() {
    	try {
    		return ((CoreHWDevice)findMyDevice()).isAccessTypeGen5();
    	} catch (CoreNotFoundException e) {
    		return false;
    	} 
	}
    
    private static int PARSTAMP_TOLERANCE = -1;
    /**
     * This returns 1 if the device access type is Gen5,
     * otherwise returns 1000
	 * @return the parstamp multiplier
     */
	private long getParstampMultiplier() {
		return isGen5AccessType() ? 1 : 1000;
	}
	
	ParSyncStatus currentStatus = null;
	boolean isDPSandSPSinSync = true;
	/**
	 * Returns true if DPS and SPS are in sync.
	 * @return true if DPS and SPS are in sync
	 */
	public boolean isDPSandSPSinSync() {
		return isDPSandSPSinSync;
	}

	/**
	 * Checks the parstamp against the module, forcing a fresh read, and throws
	 * the exception hit while reading, if any.
	 * @param node
	 * @return The parstamp status
	 * @throws com.callazo.green.common.CJException
	 */
	public ParSyncStatus areParametersInSyncForce(CoreNode node) throws CJException {
		ParSyncStatus parSyncStatus = areParametersInSync(node,true);
		// parSyncException is set only by readAndDetermineParstampStatus. When no read takes
		// place, this may rethrow an exception from an earlier read.
		if (parSyncException != null) {
			throw new CJException(parSyncException.getMessage(),parSyncException);
		}
		return parSyncStatus;
	}

	@Override
	public ParSyncStatus areParametersInSync(CoreNode node) {
		return areParametersInSync(node,false);
	}
	
	public ParSyncStatus getCurrentParSyncStatus() {
		return currentStatus;
	}
    
    private ParSyncStatus areParametersInSync(CoreNode node,boolean force) {

    	// The first status computed is cached on this node and returned from then on, unless
    	// force is true. A forced call always re-evaluates and re-reads the module.
    	if (currentStatus != null && !force) {
    		return currentStatus;
    	}

    	if (!doesNotUseParstamp())
        {
            try
            {
                WeakNode parStampNode = (WeakNode)findMyParStampNode();
                CoreNode syncParStampNode = findMySyncParStampNode();
                
                String syncVal = syncParStampNode.getValueString();
                
                //Short circuit if parstamp is this node
                if (isMyParStamp(node,parStampNode))
                	return ParSyncStatus.GOOD;
                
                // Record whether the DPS and SPS are out of sync
                if (isExecBDatabaseParStamp(parStampNode)) {
                	String dpsVal = parStampNode.getValueString();
                	isDPSandSPSinSync = dpsVal.equals(syncVal);
                }

            	// Reached only after the short-circuit above. When the status comes back GOOD via
            	// isMyParStamp, currentStatus stays null and the next call re-evaluates.
            	currentStatus = readAndDetermineParstampStatus(parStampNode, syncParStampNode, force);

            } 
            catch (CoreNotFoundException ex) 
            {
            	currentStatus = ParSyncStatus.GOOD;
            }
        }
        else 
        {
        	currentStatus = ParSyncStatus.GOOD;
        }

        return currentStatus;
    }

    private boolean isExecBDatabaseParStamp(CoreNode parStampNode) {
    	return parStampNode.getIsDownloaded() && !isGen5AccessType();
    }

	private ParSyncStatus readAndDetermineParstampStatus(WeakNode parStampNode, CoreNode syncParStampNode, boolean force) {
		ParSyncStatus parSyncResult;
		try {
			// Cleared on every read, so areParametersInSyncForce only rethrows an error from this
			// attempt. A cached status skips this method and leaves the previous exception in
			// place.
			parSyncException = null;
			// The flags passed to makeFresh are plain bit values. Setting bit 2 for a forced check
			// must keep the bits of the base value 17.
			int flags = 17;
			if (force)
				flags |= 2;
			if(parStampNode.makeFresh(flags))
			{
				if(parStampNode.isKnown() && !parStampNode.isInError())
				{
 	        		String syncVal = syncParStampNode.getValueString();
 	        		String newVal = parStampNode.getValueString();
					parSyncResult = determineParstampStatus(syncVal,newVal);
				}
				else
					parSyncResult = ParSyncStatus.UNKNOWN;
			}
			else
				parSyncResult = ParSyncStatus.UNKNOWN;
		} 
		catch (CommException e) 
		{
			if(trace.detail)trace.error("Could not determine whether parameters are in sync.", e);
			parSyncResult = ParSyncStatus.COMM_FAILED;
			// Save the exception in case we are doing a force check and the caller relies upon
			//   a thrown exception rather than searching the ParSyncStatus 
			parSyncException = e;
		} 
		catch (CJException e) 
		{
            if(trace.detail)trace.error("Could not determine whether parameters are in sync.", e);
			parSyncResult = ParSyncStatus.UNKNOWN;
			// Save the exception in case we are doing a force check and the caller relies upon
			//   a thrown exception rather than searching the ParSyncStatus 
			parSyncException = e;
		}
		return parSyncResult;
	}
	private CJException parSyncException;

	ParSyncStatus determineParstampStatus(String syncVal, 
			String newVal) throws CJException {
		ParSyncStatus parSyncResult;
		
		// The order of checks decides the status: exact match, then time tolerance, then driver
		// and parsize checks (VERSION_MISMATCH, 'V'). Anything else is GFB_MISMATCH ('M'). A null
		// sync value never matches.
		if(doParstampValuesMatch(syncVal,newVal)) // in sync
		{
			parSyncResult = ParSyncStatus.GOOD;
		}
		else if (isParstampWithinTolerance(newVal)) // not in sync but within tolerance, mark good
		{
			if (trace.general) trace.error("Not marking " + this + " for  'V' because database parstamp is within tolerance of current time. db parstamp: "+syncVal+", module parstamp: "+newVal);
			parSyncResult = ParSyncStatus.GOOD;
		}
		else if (driverVersionInSync() && parSizeInSync()) // parsize and driver version in sync, but parstamp not in sync, mark V
		{
			if(CJProduct.getIntProperty("diagnose.mark.download.issue", 0) == 1)
				CJProduct.logFault("Marking " + this + " for  'V'. db parstamp: "+syncVal+", module parstamp: "+newVal);
			parSyncResult = ParSyncStatus.VERSION_MISMATCH;
		}
		else
		{
			if(CJProduct.getIntProperty("diagnose.mark.download.issue", 0) == 1)
				CJProduct.logFault("Marking " + this + " for  'M'");
			parSyncResult = ParSyncStatus.GFB_MISMATCH;
		}
		
		return parSyncResult;
	}
    
    
    boolean doParstampValuesMatch(String oldVal, String newVal){
    	return oldVal != null && oldVal.equals(newVal);
    }
    
    boolean isMyParStamp(CoreNode node, WeakNode parStampNode){
    	return node.equals(parStampNode);
    }
    
    /**
     * Compares current time with Parstamp to determine if its within tolerance.
     *
     * @param fieldVal
     * @return True if parstamp is within tolerance of current time
     */
    boolean isParstampWithinTolerance(String fieldVal) {
		// Throws NumberFormatException for a null or non-numeric module value. That exception is
		// not a CJException, so the catch blocks in readAndDetermineParstampStatus do not handle
		// it.
		Long psVal = Long.parseLong(fieldVal);
		// Current time is converted to the same unit as the stored parstamp, so the difference
		// below is in seconds for non-Gen5 devices. Example: a parstamp of 1000 and a current
		// reading of 1002 differ by 2, which is within the default tolerance of 2.
		Long currTime = System.currentTimeMillis() / getParstampMultiplier();
		return isParstampWithinTolerance(psVal, currTime);
    }

	/**
	 * Compares current time with Parstamp to determine if its within tolerance.
	 * @param psVal
	 * @param currTime
	 * @return True if parstamp is within tolerance of current time
	 */
	public static boolean isParstampWithinTolerance(Long psVal,
													Long currTime) {
		// The tolerance is read lazily, once, from the product property
		// "bacnet.parstamp.mismatch.tolerance" (default 2). A property change after the first call
		// is not seen.
		if (PARSTAMP_TOLERANCE == -1)  //if not initialized
		{
			PARSTAMP_TOLERANCE = CJProduct.getIntProperty("bacnet.parstamp.mismatch.tolerance",2);
		}
		
		// The absolute value makes a parstamp slightly ahead of the current time count as within
		// tolerance too.
		long diff = Math.abs(currTime - psVal);

		if (trace.general) trace.error("Curr time - DB Parstamp: "+diff+", tolerance: "+PARSTAMP_TOLERANCE);
		return diff <= PARSTAMP_TOLERANCE;
	}
    
    boolean parSizeInSync() throws CJException {
    	if(isInCategory(1048576)) // always in sync for first class equipment
			return true;
    	
        CoreHWDevice device = (CoreHWDevice)findMyDevice();
    	if (!device.isAccessTypeMpx())
    		return true;

    	MpxDeviceUtilities mpxUtil = new MpxDeviceUtilities(ConnectionManager.connectTo(device).getConnection());
    	// The file id passed is the program number times 100 plus 1. Example: program 3 checks
    	// file 301 against the stored PARFILESIZE.
    	return mpxUtil.isFileSizeEqual(device, getProgramNumber()*100+1, getIntAttribute(CoreNode.PARFILESIZE),1);
	}
    
    boolean driverVersionInSync() throws CJException
    {
    	CoreNode device =  findMyDevice();
    	
    	if (!((CoreHWDevice)device).isAccessTypeMpx())
    		return true;
    	
    	MpxDeviceUtilities mpxUtil = new MpxDeviceUtilities(ConnectionManager.connectTo(device).getConnection());
    	return mpxUtil.driverVersionInSync(this);

    }

    /* (non-Javadoc)
     * @see com.callazo.green.core.data.CoreEquipmentNode#getParStampValue()
     */
    @Override
    public String getParStampValue() 
    {
        try 
        {
           CoreNode parStampNode = findMyParStampNode();
           return parStampNode.getValueString();
        } 
        catch (CoreNotFoundException ex) 
        {
           // Can't return parstamp value because equipment does not use parstamps
        	return null;
        }
    }
    
    /* (non-Javadoc)
     * @see com.callazo.green.core.data.CoreEquipmentNode#getSyncParStampValue()
     */
    @Override
    public String getSyncParStampValue() 
    {
        try 
        {
           CoreNode parStampNode = findMySyncParStampNode();
           return parStampNode.getValueString();
        } 
        catch (CoreNotFoundException ex) 
        {
           // Can't return sync parstamp value because equipment does not use parstamps
        	return null;
        }
    }
    
    @Override
    public void setParStampValue(String value) 
    {
        try 
        {
           CoreNode parStampNode = findMyParStampNode();
           if (isExecBDatabaseParStamp(parStampNode)) 
           {
               // Write a placeholder first
               parStampNode.setValueString("-1");
        	   // This sets the value
        	   parStampNode.setValueString(value);
           }
           else if(isInCategory(1048576))
           {
        	   //nothing to do for first class equipment
           }
        } 
        catch (CoreNotFoundException ex) {}
    }

    @Override
    public void validateParstamp() throws CJException
    {
        try
        {   // A par stamp of "0" has never been set, so set it to the current time
            BaseNode parStampNode = findMyParStampNode();
			if (isExecBDatabaseParStamp(parStampNode))
			{
				// A stored "0" marks a parstamp that was never set. It is replaced with the
				// current time and downloaded at once.
				if(parStampNode.getValueString().equals("0")) {
					setNodeTime(parStampNode);
	                parStampNode.downloadNow();
                }
			}
            
        }
        catch (CJException ex)
        {
        	ex.addInfo("Validation of par stamp failed.");
            throw ex;
        }

    }

    @Override
    public void updateSyncParStamp() throws CJException
    {
        BaseNode myParStampNode = findMyParStampNode();
        CoreNode mySyncParStampNode = findMySyncParStampNode();
        mySyncParStampNode.setValueString(myParStampNode.getValueString());
    }

    private BaseNode myParStampCache = null;
    public BaseNode findMyParStampNode() throws CoreNotFoundException
    {
        // The cached node is refetched once it is marked for delete, so a replaced parstamp child
        // is picked up.
        if (myParStampCache == null || myParStampCache.getMarkedForDelete())
            myParStampCache = (BaseNode)getChild(RefName.PROGRAM).getChild(RefName.PAR_STAMP);

        return myParStampCache;
    }

    public CoreNode findMySyncParStampNode() throws CoreNotFoundException
    {
        return getChild(RefName.PROGRAM).getChild(RefName.SYNC_PAR_STAMP);
    }

    @Override
    public boolean isMyParStamp(CoreNode node)
    {
        try {
            // Compared by database id, unlike the private isMyParStamp, which uses equals.
            return node.getDbid() == findMyParStampNode().getDbid();
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    @Override
    public void setDownloadId(String downloadid) {
    	// Ids longer than 100 characters are rejected before any write. A missing download_id node
    	// is only traced.
    	if (downloadid.length() > 100) {
    		throw new CJRuntimeException("Download Id is too long to be written to the module.");
    	}
			try {
				// Put download ID on the device
				CoreNode downloadidnode = getChild("device").getChild("download_id");
				downloadidnode.setValueString(downloadid);
			} catch (CoreNotFoundException ex) {
				if(trace.on)trace.error("download_id node not found on device " + this.toString()+". This may not be an error if you are using older firmware.");
			}
    }
    
    @Override
    public void setParStamp(BaseNode node)
    {
        // Writing the parstamp node itself must not restamp it; the node.equals check below
        // enforces that. Only downloaded, non-Gen5 parstamps get a time written.
        if (dontSetParstamp || doesNotUseParstamp() || isInCategory(4194304))
            return;


        try
        {
            CoreNode parStampNode = findMyParStampNode();

            if (!isExecBDatabaseParStamp(parStampNode))
                return;
            if (node.equals(parStampNode))
                return;

            setNodeTime(parStampNode);

        }
        catch (CoreNotFoundException ex)
        {
        }


    }


    private void setNodeTime(CoreNode node) {
        // Parstamps are stored as whole units of the multiplier: seconds (ms / 1000) unless the
        // device is Gen5, where the multiplier is 1 and raw milliseconds are written. The value
        // is kept as a long, so a millisecond value is written in full.
        String theTime = Long.toString(System.currentTimeMillis() / getParstampMultiplier());
        node.setValueString(theTime);
    }

    @Override
    public CoreNode findMyColor() throws CoreNotFoundException
    {
        if(isProgramModeled())
        {
            CoreNode color = getChild("color");
            CoreNode presentValue = color.getChild("present_value");
            // Program-modeled equipment supports color only when present_value is cache-mapped to
            // "color". Otherwise this throws CoreNotFoundException.
            String cacheAccess = presentValue.getAttribute(CoreNode.CACHE_ACCESS);
            if("color".equals(cacheAccess))
            {
                return presentValue;
            }
            throw new CoreNotFoundException("Color is not supported for equipment " + toString());
        }
        else if(isInCategory(1048576))
            return getChild(RefName.PROGRAM).getChild("color");

        // A per-equipment temporary node, keyed by the dbid, is created once under "/tmp" and
        // reused through the session's colorPrimeNodeMap. Without the map, every call would create
        // another child.
        final String tmpNodeRefName = "color" + Long.toString(getDbid());
        CoreCachedEnumNode tmpColor = (CoreCachedEnumNode) session.colorPrimeNodeMap.get(tmpNodeRefName);
        if(tmpColor == null)
        {
            CoreNode tmpTree = session.getRoot().getExpectedChild("tmp");
            tmpColor = (CoreCachedEnumNode) tmpTree.createChild((short) 414, tmpNodeRefName);
            tmpColor.setupAttributes(this);
            session.colorPrimeNodeMap.put(tmpNodeRefName, tmpColor);
        }
        return tmpColor;
    }

	@Override
    public CoreNode findMyPrime() throws CoreNotFoundException
    {
        if(isProgramModeled())
        {
            CoreNode prime = getChild("prime");
            CoreNode presentValue = prime.getChild("present_value");
            String cacheAccess = presentValue.getAttribute(CoreNode.CACHE_ACCESS);
            if("prime".equals(cacheAccess))
            {
                return presentValue;
            }
            throw new CoreNotFoundException("Prime is not supported for equipment " + toString());
        }
        else if(isInCategory(1048576))
            return getChild(RefName.PROGRAM).getChild("prime");

        // Same per-equipment caching scheme as findMyColor, using a separate "prime" key prefix.
        final String tmpNodeRefName = "prime" + Long.toString(getDbid());
        CoreCachedRealNode tmpPrime = (CoreCachedRealNode) session.colorPrimeNodeMap.get(tmpNodeRefName);
        if(tmpPrime == null)
        {
            CoreNode tmpTree = session.getRoot().getExpectedChild("tmp");
            tmpPrime = (CoreCachedRealNode) tmpTree.createChild((short) 415, tmpNodeRefName);
            tmpPrime.setupAttributes(this);
            session.colorPrimeNodeMap.put(tmpNodeRefName, tmpPrime);
        }
        return tmpPrime;
    }

    private Date getParStampTime() {
        String parStamp = getParStampValue();
    	if (parStamp != null) {
	    	long parValue = Long.parseLong(parStamp);
	    	// Zero means unset and yields null. A non-numeric stored value throws
	    	// NumberFormatException.
	    	if (parValue != 0){
	    		return new Date(parValue * getParstampMultiplier());
	    	}
    	}
    	return null;
    }

    private Date getSyncParStampTime() {
        String parStamp = getSyncParStampValue();
    	if (parStamp != null) {
	    	long parValue = Long.parseLong(parStamp);
	    	if (parValue != 0){
	    		return new Date(parValue * getParstampMultiplier());
	    	}
    	}
    	return null;
    }
    
    public String getSyncParStampAsString() {
    	String parStampAsString = "Unknown";
    	Date parStampTime = getSyncParStampTime();
    	if (parStampTime != null) {
    		parStampAsString = parStampTime.toString();
    	}
    	return parStampAsString;
    }

    public String getParStampAsString() {
    	String parStampAsString = "Unknown";
    	Date parStampTime = getParStampTime();
    	if (parStampTime != null) {
    		parStampAsString = parStampTime.toString();
    	}
    	return parStampAsString;
    }

    public String convertParStampToString(Locale locale, String rawParStamp, int dateFormat, int timeFormat)
    {
		// Throws NumberFormatException when rawParStamp is null or not a number.
		long parValue = Long.parseLong(rawParStamp);
		// A zero raw parstamp shows as empty for Gen5 devices and as "Changed by BACnet Utility"
		// otherwise.
		if (parValue != 0) {
			CJTimeStamp timestamp = new CJTimeStamp(new Date(parValue * getParstampMultiplier()));
			DateFormatter df = new DateFormatter(locale, dateFormat, timeFormat);
			return new String(df.toDisplayString(timestamp.getDateContent())
					+ " " + CJTimeContent.formatTime(timestamp.getTimeContent(), locale,
					timeFormat == 1));
		} else {
			if (isGen5AccessType()) {
				return "";
			} else {
				return "Changed by BACnet Utility";
			}
		}

    }
    
    /* (non-Javadoc)
     * @see com.callazo.green.core.data.CoreEquipmentNode#getDriverMaxCps()
     */
   @Override
   public int getDriverMaxCps() throws CJException {
       assertIsDriver("Max CPs is found on the driver node. ");
       try
       {
         return DriverInfo.create(this).getMaxCps();
       }
       catch (CJException e)
       {
    	   if (trace.on) trace.error(this+" does not have \"max_cps\" in driver limits");
    	   // Falls back to 100 when the driver limits lack max_cps. assertIsDriver failures still
    	   // propagate.
    	   return 100;  //default to 100
       }
   }


	@Override
	public void validateAttachment(CoreEquipmentNode driverNode, String equipName) throws EquipmentValidationException {
        if (CoreDatabaseServer.getDatabaseMode() == CoreDatabaseServer.UPGRADE_MODE) {
            return;
        }
		try {
			//			Checked:
			//			Equipment Classification
			//			Driver classification
			//			individual MB against driver
			String equipmentClassifications = driverNode.getEquipmentClassifications();
			EquipmentClassification equipmentClassification = getEquipmentClassification();
			String driverClassifications = getDriverClassifications();
			DriverClassification driverClassification = driverNode.getDriverClassification();
			// Classification lists are space-delimited, with spaces on both sides of each id.
			// Padding the id with spaces prevents partial matches, so "1" will not match inside "
			// 12 ". Lists lacking the leading and trailing space miss their first and last
			// entries.
			if (equipmentClassifications.indexOf(" " + Integer.toString(equipmentClassification.intValue()) + " ") < 0) {
					String driverDefName = driverNode.getCoreNodeAttribute(CoreNode.DEFINITION).getReferenceName();
					String msg = "Equipment Classification \"" +
						 	equipmentClassification + "\" for \"" + equipName + "\" is illegal for driver \"" + driverDefName + "\"";
					if (trace.on) trace.error(msg);
					throw new EquipmentValidationException(1007 ,msg); 
			}
			if ( driverClassifications.indexOf(" " + Integer.toString(driverClassification.intValue()) + " ") < 0) {
				    String driverDefName = driverNode.getCoreNodeAttribute(CoreNode.DEFINITION).getReferenceName();
					String msg = "Driver Classification \"" +
							 	driverClassification + "\" for " + driverDefName + " is illegal for equipment " +
							 	this.toString() ;
					if (trace.on) trace.error(msg);
					throw new EquipmentValidationException(1007 ,msg); 
			}
			String supportedMbs = driverNode.getDriverSupportMbString();
            boolean driverIsModeled = driverNode.isModeled(true);
			CoreNode gcpNode = getGCPDefinition();
			List gcpsBlockChildren =  gcpNode.getChild("blocks").getSortedChildren();
			List badMbs = new ArrayList();
			for (int i=0; i<gcpsBlockChildren.size();i++){
				CoreNode block = (CoreNode)gcpsBlockChildren.get(i);
                try {
				    int mbID = MpxDeviceUtilities.getMbid(block);
				    // Blocks whose id comes back as -1 or -2 are not checked against the driver's
				    // supported list.
				    if (mbID != -1 && mbID != -2){
					    if ( supportedMbs.indexOf(" " + Integer.toString(mbID) + " ") < 0) {
                            // A modeled driver rejects the first unsupported microblock at once.
                            // Non-modeled drivers collect all of them for a single message.
                            if (driverIsModeled)
                                throw new EquipmentValidationException(1012, "Cannot attach to third party device");
                            badMbs.add(block); //must be non-modeled device, so we'll tolerate bad mb's
                        }
				    }
                } catch (CJException e) {
                    // Error 4921 from getMbid is tolerated. Any other CJException is rethrown and
                    // becomes an EquipmentValidationException via the outer catch.
                    if (e.getErrorNumber()!= 4921)
                        throw e;
                    if (!driverIsModeled)
                        badMbs.add(block);
                }
			}

            if (badMbs.size() > 0) {
                StringBuffer msg = new StringBuffer("Unsupported microblock type(s): ");
                for (int i = 0; i < badMbs.size(); i++) {
                    CoreNode block = (CoreNode) badMbs.get(i);
                    if(i > 0) {
                        msg.append(", ");
                    }
                    msg.append(block.getReferenceName());

                    CoreNode blockDef = block.getCoreNodeAttribute(CoreNode.DEFINITION);
                    msg.append(" (");
                    msg.append(blockDef.getDisplayName());
                    msg.append(")");
                }

                if(trace.on)  trace.error(msg.toString());
                throw new EquipmentValidationException(1013, msg.toString());
            }
		}
        catch (EquipmentValidationException ev)
        {
            throw ev;
        }
        catch (CJException e) {
			throw new EquipmentValidationException(e.getMessage());
		}
	}
	
	@Override
	protected Set getMicroblockPathSet() {
		Set rval = new HashSet();
		try {
			CoreNode gcpNode = getGCPDefinition();
			List gcpsBlockChildren =  gcpNode.getChild("blocks").getChildren();
			for (int i=0; i<gcpsBlockChildren.size();i++){				
				CoreNode block = (CoreNode)gcpsBlockChildren.get(i);
				rval.add(block.getAttribute(CoreNode.DEFINITION));				
			}
			return rval;
		} catch (CoreNotFoundException e) {
			// The returned empty set is immutable, unlike the HashSet returned otherwise.
			return Collections.EMPTY_SET;
		}
	}

    private void setProgramLocation(String value) {
        // Session context 0 skips the program location update entirely.
        if (getSession().getContext() == 0)
            return;


        try
        {
            CoreNode program_loc = getChild(RefName.PROGRAM).getChild("program_location");
            // The value is cut to the node's MAXLENGTH, which defaults to 50, before comparing. An
            // unchanged value does not mark for download.
            value = CJIO.cutStringToLength(value, program_loc.getIntAttribute(CoreNode.MAXLENGTH, 50));
            String oldValue = program_loc.getValueString();
            if (value != null && value.equals(oldValue))
                return;
            if (value == null && oldValue == null)
                return;
            program_loc.setValueString(value);
            // Marks a parameter download only outside a field data session and when download
            // marking is not suppressed.
            if (!getSession().hasFieldDataSession() && !ignoreDownloadMark)
                markForDownload(TaskSet.PARAM_DOWN);
        }
        catch (CoreNotFoundException e)
        {
            if (getNodeType() == 207 && trace.on)
                trace.error("Failed to set program/program_location for control program: " + this, e);
        }

    }

    @Override
    public void setAttribute(NodeAttribute attr, String value) throws CJDataValueException
    {
        super.setAttribute(attr, value);
        // A plain DISPLAY_NAME update feeds program_location only when the operator's locale is
        // the system locale. A localized display name does so only when its language is the system
        // language.
        if (attr == DISPLAY_NAME)
        {
            if (getSession().getOperator().getUserLocale().equals(LanguageManager.getSystemLocale()))
                setProgramLocation(value);
        }
        else if (attr.getBaseAttribute() == DISPLAY_NAME && attr.getLanguage().equals(LanguageManager.getSystemLangInfo().getLangExt()))
            setProgramLocation(value);
    }

    @Override
    public void refNameChanged() {
        try {
            if(getNodeType()==207){
                CoreNode program = getChild("program");
                if (program.hasChild("reference_name")){
                    program.getChild("reference_name").setValueString(getReferenceName());
                }
            }
        }catch (Exception e) {
        }
    }

    /**
     * Applies the definition and then updates the program location from the display name.
     * @param eqDefName the name of the definition to apply (references a CoreNode)
     * @throws CJException
     */
    @Override
    public void setDefinition(String eqDefName) throws CJException {
        super.setDefinition(eqDefName);
        // First-class equipment also needs a memory download after its definition changes.
        if (isInCategory(1048576))
            markForDownload(TaskSet.MEMORY);
        String dispName = getAttribute(DISPLAY_NAME, LanguageManager.getSystemLocale());
        setProgramLocation(dispName);
    }

    public boolean isMemoryDownloadDisabled()
    {

        try
        {
            CoreBACnetHWDevice device = (CoreBACnetHWDevice)findMyDevice();
            return device.isMemoryDownloadDisabled();
        }
        catch (CoreNotFoundException e)
        {
            return false;
        }

    }

    /**
     * Not supported when memory download is disabled on the device.
     */
    @Override
    public void revertToDefinition()
    {
        // When memory download is disabled, revert is skipped and only logged.
        if (isMemoryDownloadDisabled()) {
            getSession().logError(1008, this + ": revert not supported");
            return;
        }

        super.revertToDefinition();
    }

}
