/*
 * Converts one equipment or driver node between the live node tree and a portable proxy form used
 * for copy and paste. copyFrom, or fromXmlElement when reading XML, fills the fields: the
 * definition name, views, flags, device and schedule links, source-tree associations, trend entry
 * names, and a flat list of override expression/value pairs. The inner walkers build that list
 * from differences against the definition or from trend graph attributes. toXmlElement writes the
 * same state back out. On paste, applyValues sets the definition and then replays the overrides
 * onto the new node, merge replays them onto an existing node, and pasteTrends streams saved trend
 * logs into the trend database; getPasteSteps must match the stepComplete calls, which are one in
 * applyValues and one per trend file.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJIllegalDataException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.RefName;
import com.callazo.green.core.ccn.CcnCoreHelper;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.DriverxGcpFile;
import com.callazo.green.core.data.FirmwareGcpFile;
import com.callazo.green.core.data.GcpFile;
import com.callazo.green.core.data.LinkTable;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.TrendDB;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.proxy.library.ComponentType;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObject;
import com.callazo.green.core.trend.MetaDataObjectBean;
import com.callazo.green.core.trend.TrendRecordManager;
import com.callazo.green.core.trend.TrendRecordManagerException;
import com.callazo.green.trendframework.inserter.api.TrendInserter;
import com.callazo.green.trendframework.inserter.impl.TrendDescriptorImpl;
import com.callazo.green.trendframework.inserter.impl.TrendInserterImpl;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import org.jdom.Element;
import org.jdom.IllegalDataException;
import org.jetbrains.annotations.Nullable;

/**
 * Represents an equipment, driver, or control program node.
 */
public class ProxyEquipmentNode extends ProxyBaseNode {
    /**
     * Trace channel whose general flag gates the skip and timing messages logged by the walkers
     * and the trend paste methods.
     */
    private static final CJTrace trace = new CJTrace(ProxyEquipmentNode.class);

    /**
     * The 0x0f00 nibble separates equipment (0x0100) from drivers (0x0200); isDriver masks with
     * it, so TYPE_CARRIER_DRIVER gives 0x0208 & 0x0f00 = 0x0200 and counts as a driver.
     */
    private static final short TYPE_EQUDRV_MASK = (short)0x0f00;
    private static final short TYPE_EQUIPMENT = (short)0x0100;
    private static final short TYPE_DRIVER    = (short)0x0200;

    /**
     * The low bits give the family within each kind, and each equipment value shares its low byte
     * with the matching driver value, e.g. 0x0102 and 0x0202; TYPE_CARRIER_DRIVER has no equipment
     * counterpart.
     */
    private static final short TYPE_MPX_EQUIPMENT    = (short)0x0101;
    private static final short TYPE_MPX_DRIVER       = (short)0x0201;
    private static final short TYPE_BACNET_EQUIPMENT = (short)0x0102;
    private static final short TYPE_BACNET_DRIVER    = (short)0x0202;
    private static final short TYPE_CMNET_EQUIPMENT  = (short)0x0104;
    private static final short TYPE_CMNET_DRIVER     = (short)0x0204;
    private static final short TYPE_CARRIER_DRIVER   = (short)0x0208;

    /**
     * Serves both as the association type of downloadDevice and as the XML element name, because
     * toXmlElement names the element after the association type and fromXmlElement reads this same
     * tag back.
     */
    private static final String DOWNLOAD_DEVICE      = "DOWNLOAD-DEVICE-REFERENCE";

    /**
     * Child element names under the parameter element; toXmlElement writes each one and
     * fromXmlElement reads it back under the same name.
     */
    private static final String ALT_ICON_STRING = "ALT-ICON";
    private static final String IGNORE_SCHEDULES_ABOVE = "IGNORE-SCHEDULES-ABOVE";
    private static final String INSTANCE_NUMBER        = "INSTANCE-NUMBER";
    private static final String REQUIRES_CHANGE_REASON = "REQUIRES-CHANGE-REASON";
    private static final String OVERRIDE               = "OVERRIDE";
    private static final String SOURCE_TREE_REFERENCE  = "SOURCE-TREE-REFERENCE";
    private static final String SOURCE                 = "SOURCE";
    private static final String TREND_DATA             = "TREND-DATA";

    private static final String DRIVER_UNSYNCHRONIZED = "DRIVER-UNSYNCHRONIZED";

    /**
     * Markers stored as the source of a source-tree association in place of a path: the tree form
     * when the referenced node sits directly under its tree root, the site form when its logical
     * parent has node type 105.
     */
    static final String SOURCETREE_TREE_REFERENCE = "~sourcetree_treeref";
    static final String SOURCETREE_SITE_REFERENCE = "~sourcetree_siteref";

    /**
     * Reference name of the definition; copyFrom stores "<not_allowed>" under a special merge
     * rule, and applyValues may give a driver the device's latest definition instead of this
     * value.
     */
    private String definition;
    /**
     * One of the TYPE_* values, fixed at construction; isDriver, getCloneSource and
     * getXmlElementName all branch on it.
     */
    private short type;

    /**
     * Program number; toXmlElement omits it when it is 0 and fromXmlElement leaves it 0 when the
     * element is absent.
     */
    private int instanceNumber;
    private boolean requiresChangeReason;

    private boolean driverUnsynchronized;

    /**
     * Null means none were captured, and applyValues then skips applying schedule associations.
     */
    private List<ProxyAssociation> scheduleAssociations;
    private boolean ignoreSchedulesAbove;
    private List<ProxyAssociation> sourceAssociations;

    /**
     * Flat list of pairs: each even index holds a node expression relative to the equipment and
     * the next odd index holds its value, which may be null. Every writer appends two entries at a
     * time so the i += 2 loops stay aligned.
     */
    private List<String> overrides;
    /**
     * Raw lists that only the ViewFile and DefaultViewStruct helpers create, paste and serialize.
     */
    private List viewFiles;
    private List defaultViews;
    private ProxyAssociation downloadDevice;
    private String altIcon;

    /**
     * Names of "tdata_<TID>" entries in the "trenddata" stream area; null means there is nothing
     * to paste, and each name adds one paste step.
     */
    List<String> trendData;

    /**
     * Set during copy only for equipment attached to a control device, or read from XML; it is
     * applied after the equipment is attached to its download device.
     */
    private CcnDeviceInformation ccnDeviceInformation;
    private CcnCoreHelper ccnCoreHelper = new CcnCoreHelper();
    /**
     * Process-wide hook set through setCcnProxyHelper; the AtomicReference makes a set on one
     * thread visible to readers on others, and getCcnProxyHelper returns null until a helper is
     * set.
     */
    private static final AtomicReference<CcnProxyHelper> ccnProxyHelperRef = new AtomicReference<>();

    private String semanticTags;

    /**
     * A thirdparty driver gets the BACnet driver type and any other driver the MPX type;
     * getCloneSource maps both to the same template, so they differ in this class only by XML
     * element name.
     */
    public static ProxyEquipmentNode newBACnetDriver(boolean thirdparty) {
        return new ProxyEquipmentNode(thirdparty ? TYPE_BACNET_DRIVER : TYPE_MPX_DRIVER);
    }

    public static ProxyEquipmentNode newCcnDriver() {
        return new ProxyEquipmentNode(TYPE_CARRIER_DRIVER);
    }

    /**
     * Same split as newBACnetDriver, for equipment: thirdparty selects the BACnet equipment type,
     * otherwise the MPX type.
     */
    public static ProxyEquipmentNode newBACnetEquipment(boolean thirdparty) {
        return new ProxyEquipmentNode(thirdparty ? TYPE_BACNET_EQUIPMENT : TYPE_MPX_EQUIPMENT);
    }

    /**
     * Derives the type from the core node type: 207 and 253 pick the BACnet variant when either
     * isModeled or isALCModeled is true and the MPX variant otherwise, and any node type other
     * than the five listed throws.
     */
    public ProxyEquipmentNode(CoreEquipmentNode node) {
        overrides = new ArrayList<>();

        switch (node.getNodeType()) {
            case 207:
                type = (!node.isModeled() && !node.isALCModeled()) ? TYPE_MPX_EQUIPMENT : TYPE_BACNET_EQUIPMENT;
                break;

            case 253:
                type = (!node.isModeled() && !node.isALCModeled()) ? TYPE_MPX_DRIVER : TYPE_BACNET_DRIVER;
                break;

            case 302:
                type = TYPE_CMNET_EQUIPMENT;
                break;

            case 306:
                type = TYPE_CMNET_DRIVER;
                break;

            case 603:
                type = TYPE_CARRIER_DRIVER;
                break;

            default:
                throw new CJRuntimeException("Unexpected node type ("+NodeType.toString(node.getNodeType())+") for equipment/driver: "+node);
        }

        // Kept so later paste steps such as pasteTrends can cast and use the live node.
        proxyCoreNode = node;
    }

    /**
     * Reverse of getXmlElementName, matching case-insensitively by position in xmlElementNames;
     * e.g. "bacnet-driver" matches index 4 and gives TYPE_BACNET_DRIVER, while an unknown name
     * throws.
     */
    public ProxyEquipmentNode(String xmlElementName) {
        overrides = new ArrayList<>();

        if (xmlElementName.equalsIgnoreCase(xmlElementNames[0]))
            type = TYPE_MPX_EQUIPMENT;
        else if (xmlElementName.equalsIgnoreCase(xmlElementNames[1]))
            type = TYPE_BACNET_EQUIPMENT;
        else if (xmlElementName.equalsIgnoreCase(xmlElementNames[2]))
            type = TYPE_CMNET_EQUIPMENT;
        else if (xmlElementName.equalsIgnoreCase(xmlElementNames[3]))
            type = TYPE_MPX_DRIVER;
        else if (xmlElementName.equalsIgnoreCase(xmlElementNames[4]))
            type = TYPE_BACNET_DRIVER;
        else if (xmlElementName.equalsIgnoreCase(xmlElementNames[5]))
            type = TYPE_CMNET_DRIVER;
        else if (xmlElementName.equalsIgnoreCase(xmlElementNames[6]))
            type = TYPE_CARRIER_DRIVER;
        else
            throw new CJRuntimeException("Unhandled element name: " + xmlElementName);
    }

    /**
     * Used by the static factories, which pass one of the TYPE_* constants directly.
     */
    private ProxyEquipmentNode(short type) {
        overrides = new ArrayList<>();

        this.type = type;
    }

    @Override
    public int getTreeType() {
        return 1;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definitionName) {
        this.definition = definitionName;
    }

    /**
     * Returns null until setCcnProxyHelper has been called.
     */
    public static CcnProxyHelper getCcnProxyHelper() {
        return ccnProxyHelperRef.get();
    }

    public static void setCcnProxyHelper(CcnProxyHelper ccnProxyHelper) {
        ProxyEquipmentNode.ccnProxyHelperRef.set(ccnProxyHelper);
    }

    /**
     * Callback for CCN group handling, installed process-wide through setCcnProxyHelper;
     * getCcnConnectionReference may return null.
     */
    public interface CcnProxyHelper {
        @Nullable
        String getCcnConnectionReference(CoreSiteNode ce);

        CoreCcnGroup ensureCcnGroup(CoreBACnetHWDevice bacnetHWDevice);

        CoreCcnGroup ensureCcnGroupForConnection(CoreSiteNode link, String connectionRef) throws CoreNotFoundException;
    }

    /**
     * One step for applyValues plus one per trend file, because fetchTrendData and
     * fetchBatchTrendData each call stepComplete once per file; e.g. three trend files give 4.
     */
    @Override
    int getPasteSteps() {
        if (trendData != null)
            return 1 + trendData.size();
        else
            return 1;
    }

    /**
     * Sets this proxy up to carry a single trend graph: the reference name comes from the
     * equipment node, the definition is the "<not_allowed>" marker, and TrendWalker records the
     * graph's attributes as overrides relative to eqNode. Any failure from the walk becomes a
     * CopyException that carries only the original message.
     */
    void copySingleTrendGraph(CopyContextImpl context, CoreNode eqNode, CoreNode trendGraph) throws CopyException {
        refName = eqNode.getReferenceName();
        definition = "<not_allowed>";
        try {
            TrendWalker walker = new TrendWalker(context, eqNode);
            walker.start(trendGraph);
        } catch (Exception ex) {
            throw new CopyException("Cannot copy trend graph for \""+trendGraph+"\": "+ex.getMessage());
        }
    }

    @Override
    protected void copyFrom(CopyContextImpl context, CoreNode targetNode) throws CopyException {
        // Under a special merge rule only the reference name, the definition marker and, with the
        // trends rule, trend overrides are captured; the full copy below is skipped, but the step
        // is still completed.
        if (context.hasSpecialMergeRule()) {
            refName = targetNode.getReferenceName();
            definition = "<not_allowed>";
            if (context.rules.hasSpecialTrendsRule())
                 addTrendOverrides(context, targetNode);
            context.stepComplete();
            return;
        }

        // The base class copies the common node data first; everything after this point is
        // specific to equipment and drivers.
        super.copyFrom(context, targetNode);

        CoreEquipmentNode eqNode = (CoreEquipmentNode)targetNode;

        // Writes one stream entry per trend log of this node and keeps the entry names; see
        // createTrendDataForExport.
        if (context.hasRule(CopyRules.EquipmentRule.INCLUDE_TREND_DATA))
            trendData = createTrendDataForExport(eqNode, context);

        requiresChangeReason = eqNode.getRequiresChangeReason();
        driverUnsynchronized = eqNode.isDriverUnsynchronized();

        try {
            // Copy control program/driver
            CoreNode definitionNode = eqNode.getCoreNodeAttribute(CoreNode.DEFINITION);
            definition = definitionNode.getReferenceName();
            // The component file comes from the definition node's own DEFINITION attribute, one
            // level further on than the reference name stored above.
            GcpFile gcpFile = new GcpFile(definitionNode.getCoreNodeAttribute(CoreNode.DEFINITION));
            // Definitions in category 4202496 are exported as EQUIPMENT components. Any other
            // definition is a driver, and when the device supports FwEx downloads it goes through
            // the driverx and firmware handling instead of a plain DRIVER component.
            if (definitionNode.isInCategory(4202496))
                context.insertComponent(ComponentType.EQUIPMENT, gcpFile, this);
            else {
                CoreHWDevice hwDevice = (CoreHWDevice) eqNode.findMyDevice();
                if (hwDevice.supportsFwExDownloads())
                    handleFwExDriver(context, definitionNode, gcpFile);
                else
                    context.insertComponent(ComponentType.DRIVER, gcpFile, this);
            }

            // Add overrides for parameters that differ from the definition
            addPropertyOverrides(targetNode, definitionNode, context);
        } catch (CJException ex) {
            throw new CopyException("Failed to copy parameters: "+ex.getMessage(), ex);
        }

        // Views and semantic tags are captured for drivers and equipment alike; the fields inside
        // the block below are captured only for equipment.
        viewFiles = ViewFile.copyList(context, this, eqNode);
        defaultViews = DefaultViewStruct.copyList(context, this, eqNode);
        semanticTags = new SemanticsHelper().extractSemantics(targetNode);

        if (!isDriver()) {
            instanceNumber = eqNode.getProgramNumber();
            altIcon = eqNode.getAttribute(CoreNode.ALT_ICON);
            // Schedule associations are collected regardless of rules; only the ignore-above flag
            // depends on SCHEDULES_RULE.
            scheduleAssociations = ProxyScheduleGroup.getScheduleAssociations(context, this, eqNode);
            if (context.hasAssociationRule(CopyRules.SCHEDULES_RULE))
                ignoreSchedulesAbove = ScheduleUtility.isMarkedForIgnore(eqNode);
            // Device links need EQUIPMENT_REF; the download device and the CCN control device are
            // captured independently, and either lookup may leave its field null.
            if (context.hasAssociationRule(CopyRules.EQUIPMENT_REF)) {
                if (eqNode.isAttachedToDevice()) {
                    downloadDevice = createDownloadDeviceInformationForExport(eqNode, context);
                }

                if (eqNode.isAttachedToControlDevice()) {
                    ccnDeviceInformation = createCcnDeviceInformationForExport(eqNode, context);
                }
            }
            if (context.hasAssociationRule(CopyRules.SOURCE_TREE_REF)) {
                sourceAssociations = createSourceTreeAssociationsForExport(eqNode, context);
            }
        }

        context.stepComplete();
    }

    /**
     * When insertComponentSuppressWarning returns true for the driverx file, no firmware or plain
     * driver component is added and the discovered-driver suffix is stripped from definition.
     * Otherwise the firmware component is inserted, quietly if missing-driver warnings are
     * ignored, and the plain driver component is always added after it.
     */
    private void handleFwExDriver(CopyContextImpl context, CoreNode definitionNode, GcpFile gcpFile)
            throws CJException {
        GcpFile driverxFile = new DriverxGcpFile(definitionNode.getCoreNodeAttribute(CoreNode.DEFINITION));

        if (context.insertComponentSuppressWarning(ComponentType.DRIVERX, driverxFile, this)) {
            // Looks like 'discovered' firmware has already been copied. We need to make sure and strip off any
            // suffix

            definition = CoreEquipmentNode.stripDiscoveredDriverSuffix(definition);
        } else {
            GcpFile firmwareFile = new FirmwareGcpFile(definitionNode.getCoreNodeAttribute(CoreNode.DEFINITION));
            if (context.hasIgnoreMissingDriverComponentWarnings()) {
                context.insertComponentSuppressWarning(ComponentType.FIRMWARE, firmwareFile, this);
            } else {
                context.insertComponent(ComponentType.FIRMWARE, firmwareFile, this);
            }
            context.insertComponent(ComponentType.DRIVER, gcpFile, this);
        }
    }

    /**
     * Walks the definition and the instance side by side; an AttrWalker with a null prefix appends
     * an override for every node or attribute that differs or exists only in the instance.
     */
    private void addPropertyOverrides(CoreNode targetNode, CoreNode definitionNode, CopyContextImpl context) {
        AttrWalker walker = new AttrWalker(context, targetNode, definitionNode, null);
        CoreNodeUtility.walkTwoTrees(walker, definitionNode, targetNode);
    }

    /**
     * EquipmentTrendWalker visits the node's trend folders and trend logs; any exception from the
     * walk becomes a CopyException that carries only the message.
     */
    private void addTrendOverrides(CopyContextImpl context, CoreNode targetNode) throws CopyException {
        try {
            EquipmentTrendWalker walker = new EquipmentTrendWalker(context);
            walker.start(targetNode);
        } catch (Exception ex) {
            throw new CopyException("Failed to copy embedded trend_log: "+ex.getMessage());
        }
    }

    /**
     * For each trend metadata record of eqNode, writes one entry named "tdata_<TID>" into the
     * "trenddata" insert stream, holding the metadata object followed by the stored records, and
     * returns the entry names. Database and metadata failures and write failures become
     * CopyExceptions with different messages.
     */
    private List<String> createTrendDataForExport(CoreEquipmentNode eqNode, CopyContextImpl context) throws CopyException {
        List<String> trends = new ArrayList<>();

        try {
            List<MetaDataObjectBean> metaDataList = TrendRecordManager.getAllMetaData(eqNode.getDbid());

            for (MetaDataObjectBean metaDataObject : metaDataList) {
                String trendBaseName = "tdata_" + metaDataObject.getTID();
                OutputStream os = context.getInsertStream("trenddata", trendBaseName);
                // Closing the object stream here also closes the insert stream it wraps, before
                // the next TID is written.
                try (ObjectOutputStream oos = new ObjectOutputStream(os)) {
                    metaDataObject.toProxyStream(oos);

                    // The retrieved range is the last recordCount sequence numbers, inclusive at
                    // both ends; e.g. lastSequenceNumber 500 and recordCount 100 give 401 through
                    // 500.
                    final int lastSequenceNumber = metaDataObject.getLastSequenceNumber();
                    final int recordCount = metaDataObject.getRecordCount();
                    CoreDatabaseServer.getTrendDB().getDbActionFactory().createTrendRetriever().toProxyStream(oos, metaDataObject.getTID(), lastSequenceNumber - recordCount + 1, lastSequenceNumber);
                }
                trends.add(trendBaseName);
            }
            return trends;
        } catch (DatabaseException | TrendRecordManagerException e) {
            throw new CopyException("Cannot read trend records", e);
        } catch (IOException e) {
            throw new CopyException("Cannot write temp trend data file", e);
        }
    }

    /**
     * Builds source-tree associations for each tree bit that survives the mask. Each tree gets one
     * association from the logical parent (or a marker) to this equipment, then a chain through
     * every descendant of the referenced node, where each node's path is the source for its
     * children. With SOURCE_TREE_INST the whole tree node is also queued for copy.
     */
    private List<ProxyAssociation> createSourceTreeAssociationsForExport(CoreEquipmentNode eqNode, CopyContextImpl context) throws CopyException {
        List<ProxyAssociation> srcAssocs = new ArrayList<>();

        int trees = eqNode.getTrees();

        // Keep only the trees that can act as source trees
        trees &= 0x3ffffcf0;

        // Each set bit is handled once and then subtracted, so the loop ends right after the
        // highest set bit; e.g. trees 0x30 skips 0x1 through 0x8, processes 0x10, then 0x20, and
        // stops with trees 0.
        for (int treeBit = 0x00000001; trees != 0; treeBit <<= 1) {
            if ((trees & treeBit) != 0) {
                CoreNode ref;
                try {
                    ref = eqNode.findInTree(treeBit);
                    String assocType = TreeType.getTree(ref).getReferenceName();
                    String assocSource;

                    CoreNode refParent = ref.getParent();

                    // A reference directly under the tree root gets the tree marker. Otherwise the
                    // parent's TARGET attribute gives the logical parent, and node type 105 gets
                    // the site marker instead of a relocatable path.
                    if (TreeType.isTreeRoot(refParent)) {
                        assocSource = SOURCETREE_TREE_REFERENCE;
                    } else {
                        CoreNode logicalParent = ref.getParent().getCoreNodeAttribute(CoreNode.TARGET);
                        if (logicalParent.getNodeType() == 105)
                            assocSource = SOURCETREE_SITE_REFERENCE;
                        else
                            assocSource = context.makeRelocatablePath(logicalParent, logicalParent.getPath());
                    }
                    String assocTarget = context.makeRelocatablePath(eqNode, eqNode.getPath());
                    srcAssocs.add(new ProxyAssociation(assocType, assocSource, assocTarget));
                    addSubtreeSourceAssociations(context, assocType, ref, assocTarget, srcAssocs);
                    if (context.hasAssociationRule(CopyRules.SOURCE_TREE_INST)) {
                        try {
                            CoreNode treeNode = TreeType.getTree(ref);
                            context.ensure(this, treeNode, "sourcetree", treeNode.getReferenceName());
                        } catch (CoreNotFoundException e) {
                            throw new CopyException("Failed to copy source tree: "+e.getMessage(), e);
                        }
                    }
                } catch (CoreNotFoundException ex) {
                    throw new CopyException("Failed to copy source tree association: "+ex.getMessage(), ex);
                }
                trees -= treeBit;
            }
        }
        return srcAssocs;
    }

    /**
     * Masks the type down to its kind nibble; e.g. TYPE_BACNET_DRIVER 0x0202 & 0x0f00 = 0x0200 is
     * a driver, while 0x0102 gives 0x0100 and is not.
     */
    private boolean isDriver() {
        return (type & TYPE_EQUDRV_MASK) == TYPE_DRIVER;
    }

    /**
     * Returns null after logging a fault when the device cannot be found; toXmlElement and
     * applyValues both skip a null downloadDevice.
     */
    private ProxyAssociation createDownloadDeviceInformationForExport(CoreEquipmentNode eqNode, CopyContextImpl context) {
        try {
            CoreNode dev = eqNode.findMyDevice();
            return new ProxyAssociation(DOWNLOAD_DEVICE, context.makeRelocatablePath(dev, dev.getPath()));
        } catch (CoreNotFoundException e) {
            CJProduct.logFault("Cannot find device to which equipment is attached", e);
            return null;
        }
    }

    /**
     * Returns null under the special no-CCN rule, or after logging a fault when the control device
     * cannot be found. Otherwise it also queues the CCN device's driver definition as a DRIVER
     * component alongside the returned information.
     */
    private CcnDeviceInformation createCcnDeviceInformationForExport(CoreEquipmentNode eqNode, CopyContextImpl context) throws CopyException {

        if (context.hasSpecialNoCcnRule())
            return null;
        try {
            CoreCcnHWDevice ccnDevice = (CoreCcnHWDevice) eqNode.findMyControlDevice();

            CcnDeviceInformation ccnDevInfo = CcnDeviceInformation.fromCoreNode(ccnDevice, context);
            String ccnDriverDefinitionName = ccnDevice.getDriver().getCoreNodeAttribute(CoreNode.DEFINITION).getReferenceName();
            GcpFile gcpFile = new GcpFile(ccnDriverDefinitionName, true);
            context.insertComponent(ComponentType.DRIVER, gcpFile, this);
            return ccnDevInfo;
        } catch (CoreNotFoundException e) {
            CJProduct.logFault("Cannot find control device to which equipment is attached", e);
        }
        return null;
    }

    /**
     * Recurses depth-first through the children of sourceTreeNode, adding an association from
     * assocSource to each child's logical TARGET path and then using that path as the source for
     * the child's own children; e.g. equipment E with chain A/B gives E to A and A to B.
     */
    private void addSubtreeSourceAssociations(CopyContextImpl context, String assocType, CoreNode sourceTreeNode, String assocSource, List<ProxyAssociation> srcAssocs) throws CoreNotFoundException {
        for (CoreNode child : sourceTreeNode.getChildren()) {
            CoreNode logicalChild = child.getCoreNodeAttribute(CoreNode.TARGET);
            String assocTarget = context.makeRelocatablePath(logicalChild, logicalChild.getPath());
            srcAssocs.add(new ProxyAssociation(assocType, assocSource, assocTarget));
            addSubtreeSourceAssociations(context, assocType, child, assocTarget, srcAssocs);
        }
    }

    /**
     * Replays each override pair onto an existing target: the expression selects a node and
     * optionally an attribute, with VALUE used when none is named, and link attributes have their
     * relocatable path resolved against the target. A bad expression or value is reported as a
     * problem and the loop goes on; the base merge runs afterwards.
     */
    @Override
    protected void merge(PasteContextImpl context, CoreNode targetNode) throws PasteException {
        for (int i = 0; i < overrides.size(); i += 2) {
            String expr = overrides.get(i);
            String value = overrides.get(i + 1);
            try {
                CoreNode.ExpInfo expInfo = targetNode.evalToExpInfo(expr);
                NodeAttribute na = expInfo.attribute != null ? expInfo.attribute : CoreNode.VALUE;
                if (LinkTable.hasLinkAttribute(expInfo.node, na))
                    value = context.resolvePath(expInfo.node, value);
                expInfo.set(value);
            } catch (CoreExpressionException ex) {
                context.problemFound(ProxyConflictConstant.EQUIPMENT_PARAMETER, targetNode, "Invalid parameter expression \""+expr+"\": "+ex.getMessage());
            } catch (CJDataValueException ex) {
                context.problemFound(ProxyConflictConstant.EQUIPMENT_PARAMETER, targetNode, "Invalid value \""+value+"\" for expression \""+expr+"\": "+ex.getMessage());
            }
        }
        super.merge(context, targetNode);
    }

    /**
     * For each trend entry name, streams the saved log into the trend database, using the batch
     * path when the database supports batch insertion; proxyCoreNode must already be the pasted
     * CoreEquipmentNode. Database and read failures become PasteExceptions.
     */
    @Override
    protected void pasteTrends(PasteContextImpl contextImpl, CoreNode parent) throws PasteException {
        if (trendData == null) return;
        for(String trendFileName : trendData) {
            try {
                System.out.println("Processing trend log: " + trendFileName);

                if (CoreDatabaseServer.getTrendDB().isBatchInsertionSupported())
                    fetchBatchTrendData(contextImpl, (CoreEquipmentNode) proxyCoreNode, trendFileName);
                else
                    fetchTrendData(contextImpl, (CoreEquipmentNode) proxyCoreNode, trendFileName);
            } catch (DatabaseException e) {
                throw new PasteException("Error writing trends to database", e);
            } catch (IOException e) {
                throw new PasteException("Error reading trend data", e);
            }
        }
    }

    /**
     * Applies the captured state to the newly pasted node. The definition is set before the
     * overrides are evaluated, so the override expressions run against the node as it stands after
     * setDefinition; device attachment, icon and source associations follow the overrides.
     */
    @Override
    protected void applyValues(PasteContextImpl context, CoreNode targetNode) throws PasteException {
        super.applyValues(context, targetNode);

        CoreEquipmentNode eqNode = (CoreEquipmentNode) targetNode;

        // Set before setDefinition and the override writes below, so it is in force for all of
        // them.
        if(context.getRules().hasRule(PasteRules.DONT_BUMP_PARSTAMP))
            eqNode.dontSetParstamp();

        try {
            String latestDefinition = null;
            // A driver without a stored definition takes the device's latest driver definition,
            // and with USE_LATEST_DRIVER it takes the latest version of its own definition.
            // Equipment always uses the stored value, as does a driver whose lookup returns null.
            if (isDriver()) {
                if (definition == null) {
                    latestDefinition = ((CoreHWDevice) targetNode.getParent()).getLatestDriverDefinition();
                } else if (context.getRules().hasRule(PasteRules.USE_LATEST_DRIVER)) {
                    latestDefinition = ((CoreHWDevice) targetNode.getParent()).getLatestDriverDefinition(definition);
                }
            }

            if (latestDefinition != null) {
                eqNode.setDefinition(latestDefinition);
            } else {
                eqNode.setDefinition(definition);
            }
            // Runs inside the same try, so a not-found or IO failure here also becomes a
            // PasteException naming the definition.
            checkForMissingFirmwareFile(context, eqNode);

        } catch (Exception ex) {
            throw new PasteException("Cannot set control program to \""+definition+"\" for \""+targetNode+"\": "+ex.getMessage(), ex);
        }

        ViewFile.pasteList(context, eqNode, viewFiles);
        DefaultViewStruct.pasteList(context, eqNode, defaultViews);

        new SemanticsHelper().applySemantics(context, targetNode, semanticTags);

        // Unlike merge, a pair with a null value is skipped here, and an expression ending in
        // "~checkout/done" is written through setRawValueString instead of set.
        for (int i = 0; i < overrides.size(); i += 2) {
            String expr = overrides.get(i);
            String value = overrides.get(i + 1);
            try {
                CoreNode.ExpInfo expInfo = targetNode.evalToExpInfo(expr);
                NodeAttribute na = expInfo.attribute != null ? expInfo.attribute : CoreNode.VALUE;
                if (LinkTable.hasLinkAttribute(expInfo.node, na))
                    value = context.resolvePath(expInfo.node, value);
                if (expr.endsWith("~checkout/done"))
                    expInfo.node.setRawValueString(value);
                else if (value != null)
                    expInfo.set(value);
            } catch (CoreExpressionException ex) {
                context.problemFound(ProxyConflictConstant.EQUIPMENT_PARAMETER, targetNode, "parameter \""+expr+"\" not found in instance: "+ex.getMessage());
            } catch (CJDataValueException ex) {
                context.problemFound(ProxyConflictConstant.EQUIPMENT_PARAMETER, targetNode, "parameter value \""+expr+"\" is invalid: "+ex.getMessage());
            }
        }

        if (context.getRules().hasRule(PasteRules.PRESERVE_OBJECT_NAME))
            eqNode.setProgramNumber(instanceNumber, true);
        else
            eqNode.setProgramNumber(instanceNumber);
        eqNode.setRequiresChangeReason(requiresChangeReason);
        if (driverUnsynchronized)
            eqNode.setDriverUnsynchronized();
        if (scheduleAssociations != null)
            ProxyScheduleGroup.applyScheduleAssociations(context, targetNode, scheduleAssociations);
        ScheduleUtility.setIgnoreTree(targetNode, ignoreSchedulesAbove);
        // The device is attached only when its path lies outside the proxy being pasted. The path
        // is resolved against the target, the device's "driver" child is checked with
        // canAttachToDriver, and the equipment is attached. A program number changed by the attach
        // is logged as an INSTANCE_NUMBER conflict, and any CJException becomes a
        // CANNOT_ATTACH_EQUIPMENT problem instead of failing the paste.
        if (downloadDevice != null) {
            if (!context.isInProxy(downloadDevice.getTarget())) {
                String path = context.resolvePath(targetNode, downloadDevice.getTarget());
                try {
                    CoreHWDevice devNode = (CoreHWDevice) targetNode.getSession().getRoot().evalToNode(path);
                    CoreEquipmentNode driver = (CoreEquipmentNode) devNode.getChild("driver");
                    eqNode.canAttachToDriver(driver, 1);
                    devNode.attachEquipment(Collections.singletonList(eqNode), true, false);
                    if (instanceNumber != eqNode.getProgramNumber()) {  // Log a conflict if the instance number changed on attach
                        context.conflictFound(ProxyConflictConstant.INSTANCE_NUMBER, eqNode, Integer.toString(instanceNumber), Integer.toString(eqNode.getProgramNumber()));
                    }
                    // CCN information is applied only after a successful attach to the download
                    // device.
                    updateCcnDevice(context, eqNode, devNode);
                } catch (CJException e) {
                    context.problemFound(ProxyConflictConstant.CANNOT_ATTACH_EQUIPMENT, targetNode, e.getMessage());
                }
            }
        }
        try {
            if (altIcon != null)
                eqNode.setAttribute(CoreNode.ALT_ICON, altIcon);
        } catch (CJDataValueException e) {
            context.problemFound(ProxyConflictConstant.EQUIPMENT_PARAMETER, targetNode, "Cannot set Alternate Icon value to "+altIcon+" : "+e.getMessage());
        }
        // Source associations are handed to the context here, not applied to the node.
        if (sourceAssociations != null) {
            context.addSourceAssociations(sourceAssociations);
        }
        // The single step that getPasteSteps counts besides the trend files.
        context.stepComplete();
    }

    /**
     * Applies only to nodes in category 1048576 whose device supports FwEx downloads: the firmware
     * path is built from the stored definition field, relative to the system directory. A missing
     * file is reported as a MISSING_COMPONENT problem on the device, not thrown.
     */
    private void checkForMissingFirmwareFile(PasteContextImpl context, CoreEquipmentNode eqNode) throws CoreNotFoundException, IOException {
        if (eqNode.isInCategory(1048576)) {
            CoreHWDevice myDevice = (CoreHWDevice) eqNode.findMyDevice();
            if (myDevice.supportsFwExDownloads()) {
                FirmwareGcpFile firmwareGcpFile = new FirmwareGcpFile(definition, true);
                String relativeFilePath = firmwareGcpFile.getRelativeFilePath();

                File firmwareFile = new File(Core.getSystemDirectory(), relativeFilePath);

                if (!firmwareFile.exists()) {
                    context.problemFound(ProxyConflictConstant.MISSING_COMPONENT, myDevice, relativeFilePath+" missing - required for memory download");
                }
            }
        }
    }

    /**
     * Does nothing when no CCN information was captured; otherwise devNode must be a
     * CoreBACnetHWDevice, and a PasteException is reported as a CANNOT_ATTACH_EQUIPMENT problem on
     * the equipment.
     */
    public void updateCcnDevice(PasteContextImpl context, CoreEquipmentNode equipmentNode, CoreHWDevice devNode) {
        try {
            if(ccnDeviceInformation != null)
                ccnDeviceInformation.updateCoreNode((CoreBACnetHWDevice) devNode, context);

        } catch (PasteException e) {
            context.problemFound(ProxyConflictConstant.CANNOT_ATTACH_EQUIPMENT, equipmentNode, e.getMessage());
        }
    }

    /**
     * Reads one entry written by createTrendDataForExport: the metadata comes first, rebound to
     * eqNode's dbid and path, then records follow until EOFException marks the end. Each record is
     * renumbered, inserted and flushed on its own while the metadata tracks the count and newest
     * sample time. On EOF the partial buffer is finalized, the metadata is updated and the trend
     * DB is committed.
     */
    private void fetchTrendData(PasteContextImpl context, CoreEquipmentNode eqNode, String trendFile) throws IOException, DatabaseException {

        MetaDataObject currentMetaData = new MetaDataObject();
        InputStream is = context.getEntryInputStream("trenddata", trendFile);
        int totalRecords = 0;
        CJTimer timer = new CJTimer();
        timer.clear();
        TrendInserter trendInserter = null;

        TrendDB trendDb = CoreDatabaseServer.getTrendDB();

        try (ObjectInputStream ois = new ObjectInputStream(is)) {
            currentMetaData.fromProxyStream(ois,eqNode.getDbid(),eqNode.getPath());

            // write the metadata record
            trendDb.getDbActionFactory().createTrendDatasourcesInserter(trendDb.getBridge().getBridgeConnector())
                    .insertMetaData(currentMetaData, true);
            // The inserter is created only after the metadata row exists, since it is bound to
            // currentMetaData.
            trendInserter = new TrendInserterImpl(currentMetaData, CoreDatabaseServer.getTrendDB(), 5, new TrendDescriptorImpl());
            // Keeps the metadata's last sequence number in step with the ending sequence number of
            // each batch the inserter writes.
            trendInserter.addInsertHandler((connector, insertedCodec) ->  currentMetaData.setLastSequenceNumber(insertedCodec.getEndingSequenceNumber()));
            while (true) {
                // create the trend record
                CoreTrendRecord coreTrendRecord = new CoreTrendRecord();

                // read the trend record
                coreTrendRecord.fromProxyStream(ois);

                currentMetaData.setRecordCount(currentMetaData.getRecordCount() + 1);
                // Sequence numbers restart at 1 for the pasted log regardless of their values at
                // export; e.g. the third record read gets 3.
                coreTrendRecord.setSequenceNumber(totalRecords + 1);
                trendInserter.insertTrend(coreTrendRecord);
                trendInserter.flush();
                currentMetaData.setNewestSampleTime(coreTrendRecord.getTimestamp());
                totalRecords++;
            }
        } catch (EOFException ok) {
            // End of the trend stream: finish the inserts and update the metadata
            if (trendInserter != null) trendInserter.finalizePartialSampleBuffer();
            TrendDB trenddb = CoreDatabaseServer.getTrendDB();
            trenddb.getDbActionFactory().createTrendDatasourcesUpdater(trenddb.getBridge().getBridgeConnector())
                    .updateMetaData(currentMetaData);
            CoreDatabaseServer.getTrendDB().commit();
            if (trace.general) {
                trace.info(totalRecords + " total records for " + eqNode.getPath() + "/" + currentMetaData.getRelativePath() + " in " + timer.elapsed() + " millis");
            }
        } finally {
            // Runs on EOF and on any failure alike, so the paste step is always counted and a
            // cancel request is checked once per trend file.
            context.stepComplete();
            context.checkCancelled();
        }
    }

    /**
     * Uses the same stream format as fetchTrendData but collects records in batches of 10000; each
     * full batch is inserted, the metadata is updated with the running count and last timestamp,
     * the list is cleared and the trend DB is committed. E.g. 25000 records give batches at 10000
     * and 20000 and a final batch of 5000 on EOF with record count 25000.
     */
    private void fetchBatchTrendData(PasteContextImpl context, CoreEquipmentNode eqNode, String trendFile) throws IOException, DatabaseException {

        TrendDB trendDB = CoreDatabaseServer.getTrendDB();
        MetaDataObject currentMetaData = new MetaDataObject();
        List<CoreTrendRecord> records = new ArrayList<>();
        InputStream is = context.getEntryInputStream("trenddata", trendFile);
        int totalRecords = 0;
        CJTimer timer = new CJTimer();
        timer.clear();

        try {
            try (ObjectInputStream ois = new ObjectInputStream(is)) {

                currentMetaData.fromProxyStream(ois,eqNode.getDbid(),eqNode.getPath());

                // write the metadata record
                trendDB.getDbActionFactory()
                        .createTrendDatasourcesInserter(trendDB.getBridge().getBridgeConnector())
                        .insertMetaData(currentMetaData, true);

                while (true) {
                    // create the trend record
                    CoreTrendRecord record = new CoreTrendRecord();

                    // read the trend record
                    record.fromProxyStream(ois);

                    // add the record to the list of records to be inserted
                    records.add(record);
                    totalRecords++;

                    if (totalRecords % 10000 == 0) {
                        trendDB.insertBatchRecords(currentMetaData, records);

                        // update metadata
                        currentMetaData.setRecordCount(totalRecords);
                        currentMetaData.setNewestSampleTime(record.getTimestamp());

                        trendDB.getDbActionFactory()
                                .createTrendDatasourcesUpdater(trendDB.getBridge().getBridgeConnector())
                                .updateMetaData(currentMetaData);

                        records.clear();
                        trendDB.commit();
                    }
                }
            }
        } catch (EOFException ok) {
            // When the total is an exact multiple of 10000 the list is empty here and the method
            // returns, since the last full batch was already inserted and committed.
            if (records.isEmpty()) return;
            trendDB.insertBatchRecords(currentMetaData, records);

            // update metadata
            currentMetaData.setRecordCount(totalRecords);
            currentMetaData.setNewestSampleTime(records.get(records.size() - 1).getTimestamp());

            trendDB.getDbActionFactory()
                    .createTrendDatasourcesUpdater(trendDB.getBridge().getBridgeConnector())
                    .updateMetaData(currentMetaData);

            if (trace.general)
                trace.info(totalRecords + " total records for " + eqNode.getPath() + "/" + currentMetaData.getRelativePath() + " in " + timer.elapsed() + " millis");

            trendDB.commit();

        } finally {
            context.stepComplete();
            context.checkCancelled();
        }
    }

    /**
     * Maps the type to the path of the template node used as the clone source; the BACnet and MPX
     * variants share one template, and an unexpected type throws.
     */
    @Override
    protected String getCloneSource() {
        switch (type) {
            case TYPE_BACNET_EQUIPMENT:
            case TYPE_MPX_EQUIPMENT:
                return "/defs/master/bacnet/new_equipment";
            case TYPE_CMNET_EQUIPMENT:
                return "/defs/master/cmnet/new_equipment";
            case TYPE_BACNET_DRIVER:
            case TYPE_MPX_DRIVER:
                return "/defs/master/bacnet/new_driver";
            case TYPE_CMNET_DRIVER:
                return "/defs/master/cmnet/new_driver";
            case TYPE_CARRIER_DRIVER:
                return "/defs/master/carrier/new_driver";
        }
        throw new IllegalStateException("Equipment type "+type+" not handled");
    }

    /**
     * Skips the pair when expr already appears anywhere in the flat list; otherwise appends expr
     * and value together so the pairs stay aligned.
     */
    protected void addOverrideIfDoesntExist(String expr, String value) {
        if (!overrides.contains(expr)) {
            overrides.add(expr);
            overrides.add(value);
        }
    }

    /**
     * Appends with no duplicate check; merge and applyValues replay pairs in list order, so a
     * later pair for the same expression is applied after an earlier one.
     */
    private void addOverride(String expr, String value) {
        overrides.add(expr);
        overrides.add(value);
    }

    /**
     * Compares a definition tree with an instance tree through walkTwoTrees and records each
     * difference as an override on the enclosing proxy. Expressions are relative to equipmentNode,
     * and a non-empty prefix is prepended so nested walkers for list entries produce expressions
     * that stay rooted at the outer equipment.
     */
    private class AttrWalker extends CoreNodeUtility.TwoTreeWalker {
        CoreNode equipmentNode;
        CoreNode definitionNode;
        String prefix;
        CopyContextImpl context;

        AttrWalker(CopyContextImpl context, CoreNode equipmentNode, CoreNode definitionNode, String prefix) {
            this.context = context;
            this.equipmentNode = equipmentNode;
            this.definitionNode = definitionNode;
            this.prefix = prefix;
        }

        /**
         * A null or empty prefix adds expr unchanged; otherwise the prefix is joined in front,
         * e.g. prefix "p/~last/" and expr "x" give "p/~last/x".
         */
        private void addOverrideHelper(String expr, String value) {
            if ((prefix == null) || (prefix.length() <= 0))
                ProxyEquipmentNode.this.addOverride(expr, value);
            else
                ProxyEquipmentNode.this.addOverride(prefix+expr, value);
        }

        /**
         * Looked up on first use and reused for every later template this walker handles.
         */
        CoreNode eventTemplateBase = null;
        /**
         * Queues the named event template under "#eventtemplates/bacnet" for copy; an empty name
         * or a template missing from the site is ignored. A CopyException is rethrown unchecked
         * because nodeInBoth, its caller, declares no checked exceptions.
         */
        private void ensureEventTemplateHelper(String templateName) {
            if ((templateName == null) || (templateName.length() == 0))
                return;
            if (eventTemplateBase == null) {
                eventTemplateBase = equipmentNode.getSession().getExpectedNode("#eventtemplates/bacnet");
            }
            try {
                CoreNode foundEventTemplate = eventTemplateBase.getChild(templateName);
                context.ensure(ProxyEquipmentNode.this, foundEventTemplate, "evtemp", templateName);
            } catch (CoreNotFoundException e) {
                // It doesn't exist in the site. Not a problem.
            } catch (CopyException e) {
                throw new CJRuntimeException("Exception copying event template: " + e.getMessage());
            }
        }

        /**
         * Looked up on first use and reused for every later category this walker handles.
         */
        CoreNode eventCategoryBase = null;
        /**
         * Same pattern as ensureEventTemplateHelper, for event categories under
         * "#eventcategories".
         */
        private void ensureEventCategoryHelper(String catName) {
            if ((catName == null) || (catName.length() == 0))
                return;
            if (eventCategoryBase == null) {
                eventCategoryBase = equipmentNode.getSession().getExpectedNode("#eventcategories");
            }
            try {
                CoreNode foundEventCategory = eventCategoryBase.getChild(catName);
                context.ensure(ProxyEquipmentNode.this, foundEventCategory, "evcat", catName);
            } catch (CoreNotFoundException e) {
                // It doesn't exist in the site. Not a problem.
            } catch (CopyException e) {
                throw new CJRuntimeException("Exception copying event category: " + e.getMessage());
            }
        }

        /**
         * Nodes that exist only in the definition produce no override.
         */
        @Override
        public void onlyInSource(CoreNode defParent, CoreNode instParent, CoreNode defNode) {
        }

        /**
         * For an instance-only node, such as an added list entry, records a "~new" pair on the
         * parent's path, then "~last.pgid" under Gen5 list parents, "~last.value" and the
         * display-name attributes, so the paste can create the entry and fill it in. Children are
         * compared against the parent's definition prototype with a nested walker whose prefix
         * points at "~last/".
         */
        @Override
        public void onlyInTarget(CoreNode defParent, CoreNode instParent, CoreNode instNode) {
            if (!shouldCopyOverrides(instParent, instNode, true)) {
                if (ProxyEquipmentNode.trace.general)
                    ProxyEquipmentNode.trace.info("Not copying overrides for " + instNode);
                return;
            }
            String eqVal = instNode.getValueString();
            if (LinkTable.hasLinkAttribute(instNode, CoreNode.VALUE))
                eqVal = context.makeRelocatablePath(instNode, eqVal);
            // The parent's path relative to the equipment, or just its reference name when the
            // parent is the equipment itself; with relativePath "x" the pairs written are
            // "x/~new", then "x/~last.value" and so on.
            String relativePath = instParent == equipmentNode ? instParent.getReferenceName() : instParent.getRelativePath(equipmentNode);
            addOverrideHelper(relativePath + "/~new", "");
            if (instNode.isParentGen5List()) {
                String pgid = instNode.getAttribute(CoreNode.PGID);
                // Without a PGID attribute the node's sort value is used.
                if (pgid == null) pgid = String.valueOf(instNode.getSort());
                addOverrideHelper(relativePath + "/~last.pgid", pgid);

            }
            addOverrideHelper(relativePath + "/~last.value", eqVal);
            addDisplayNameOverrides(instNode, relativePath + "/~last");
            if (instNode.hasChildren()) {
                try {
                    if (instParent.hasAttribute(CoreNode.DEFINITION)) {
                        // The only child of the parent's DEFINITION node is the prototype that
                        // every entry of the list is compared against; if it can't be found, the
                        // walk fails with an unchecked exception.
                        CoreNode prototype = instParent.getCoreNodeAttribute(CoreNode.DEFINITION).getOnlyChild();
                        String usePrefix = relativePath + "/~last/";
                        // An outer prefix is kept, so entries nested two levels deep produce
                        // expressions beginning with the outer prefix followed by this "~last/"
                        // path.
                        if (prefix != null)
                            usePrefix = prefix + usePrefix;
                        AttrWalker walker = new AttrWalker(context, instNode, prototype, usePrefix);
                        CoreNodeUtility.walkTwoTrees(walker, prototype, instNode);
                    } else
                        System.out.println("Node "+instParent+" is missing the 'definition' node");
                } catch (CoreNotFoundException ex) {
                    throw new CJRuntimeException("Cannot find prototype child for \""+instNode+"\"");
                }
            }
        }

        /**
         * Adds one pair for each display-name attribute extension present on the node, named by
         * joining the path and the attribute with a dot, e.g. "x/~last" becomes "x/~last."
         * followed by the attribute name.
         */
        private void addDisplayNameOverrides(CoreNode instNode, String relativePath) {
            List dispAttrs = NodeAttribute.findAllExtensions(CoreNode.DISPLAY_NAME);
            for (Object dispAttr : dispAttrs) {
                NodeAttribute attr = (NodeAttribute) dispAttr;
                if (instNode.hasAttribute(attr)) {
                    String instValue = instNode.getAttribute(attr);
                    //Encode value as attribute on the parameter override.
                    addOverrideHelper(relativePath + "." + attr.toString(), instValue);
                }
            }
        }

        /**
         * For a node in both trees, queues referenced event templates and categories when their
         * rules are set, then compares the union of both nodes' attributes, skipping db attributes
         * and PAR_NEEDS_WRITING. Each differing attribute becomes an override: VALUE under the
         * bare path, any other attribute as path plus "." plus its name.
         */
        @Override
        public CoreNode nodeInBoth(CoreNode srcParent, CoreNode defNode, CoreNode instParent, CoreNode instNode) {
            if (!shouldCopyOverrides(instParent,instNode,false)) {
                if (ProxyEquipmentNode.trace.general)
                    ProxyEquipmentNode.trace.info("Not copying overrides for " + instNode);
                return null;
            }
            if (context.hasAssociationRule(CopyRules.EVENT_TEMPLATE_INST)) {
                // Only "~event_template" children of category 1024 nodes name a template to queue.
                if (instParent.isInCategory(1024) && instNode.getReferenceName().equals("~event_template")) {
                    ensureEventTemplateHelper(instNode.getValueString());
                }
            }
            if (context.hasAssociationRule(CopyRules.EVENT_CATEGORY_INST)) {
                if (instParent.isInCategory(1024) && instNode.getReferenceName().equals("~event_category")) {
                    ensureEventCategoryHelper(instNode.getValueString());
                }
            }
            Set<NodeAttribute> attrs = new HashSet<>();
            attrs.addAll(defNode.getAttributes());
            attrs.addAll(instNode.getAttributes());

            for(NodeAttribute na : attrs) {
                // Skip attributes that I shouldn't think about
                if (na.isDb()) continue;             // DB attributes
                if (na == CoreNodeConstants.PAR_NEEDS_WRITING) continue;
                String defVal = defNode.getAttribute(na);
                String eqVal = instNode.getAttribute(na);
                // Null-safe comparison: null on both sides is equal, null on one side only is a
                // difference, and an attribute missing from the instance is recorded with a null
                // value.
                if (defVal == null ? eqVal != null : !defVal.equals(eqVal)) {
                    String gqlExpr = instNode == equipmentNode ? instNode.getReferenceName() : instNode.getRelativePath(equipmentNode);
                    if (na != CoreNode.VALUE)
                        gqlExpr += "." + na;

                    // Only a non-null link value is converted to a relocatable path.
                    if (LinkTable.hasLinkAttribute(instNode, na) && eqVal != null)
                        eqVal = context.makeRelocatablePath(instNode, eqVal);

                    addOverrideHelper(gqlExpr, eqVal);
                }
            }

            return instNode;
        }

        /**
         * Nodes whose family differs between definition and instance contribute no overrides.
         */
        @Override
        public CoreNode nodeInBothDiffFamily(CoreNode srcParent, CoreNode defNode, CoreNode instParent, CoreNode instNode) {
            return null;
        }

        /**
         * Instance-only nodes under parents in category 8192 or 1048576 are skipped. Every node is
         * also skipped when tools-locked, when its post-write value is "exec6_objid", when it has
         * node type 46, when it is a type 4 default-actions-views node, or when it is "~checkout"
         * under EXCLUDE_CHECKOUT_DATA.
         */
        private boolean shouldCopyOverrides(CoreNode instParent, CoreNode instNode, boolean onlyInTarget) {
            // Skip instance-only nodes under these parent categories
            if (onlyInTarget && (instParent.isInCategory(8192) || instParent.isInCategory(1048576)))
                return false;
            if (instNode.hasAttribute(CoreNodeConstants.TOOLS_LOCKED))
                return false;

            if ("exec6_objid".equals(instNode.getAttribute(CoreNode.VALUE_POST_WRITE)))
                return false;

            if (instNode.getNodeType() == 46)
                return false;
            if ( ((instNode.getNodeType() == 4)) && instNode.getReferenceName().equals(RefName.DEFAULT_ACTIONS_VIEWS.toString()) )
                return false;
            if (context.hasRule(CopyRules.EquipmentRule.EXCLUDE_CHECKOUT_DATA) && instNode.getReferenceName().equals("~checkout"))
                return false;
            return true;
        }
    }

    /**
     * Walks an equipment node looking for trend logs: folders in category 8192 are entered
     * completely, a category 16384 node has its "trend_log/~trend" graph recorded by the shared
     * TrendWalker, and from any node that isn't a folder only its category 16384 children are
     * walked further.
     */
    private class EquipmentTrendWalker extends TreeWalker {
        CopyContextImpl context;
        CoreNode equipmentNode;
        TrendWalker innerWalker;

        EquipmentTrendWalker(CopyContextImpl context) {
            this.context = context;
        }

        /**
         * The walk's start node becomes the base for all override paths, so the inner TrendWalker
         * is rebuilt on every start.
         */
        @Override
        public void start(CoreNode node) throws TreeWalkerException {
            equipmentNode = node;
            innerWalker = new TrendWalker(context, node);
            super.start(node);
        }

        @Override
        protected void process(CoreNode node) throws Exception {
            // For a trend folder, walk all of its children
            if (node.isInCategory(8192)) {
                walkChildrenList(node.getChildren());
                return;
            }

            if (node.isInCategory(16384)) {
                try {
                    // A node lacking either child is skipped without error, and the walk
                    // continues.
                    CoreNode trendGraph = node.getChild("trend_log").getChild("~trend");
                    innerWalker.start(trendGraph);
                } catch (CoreNotFoundException ignored) {
                }
            }
            // Otherwise keep walking the trend log children
            walkChildrenList(node.getChildrenByCategory(16384));
        }
    }

    /**
     * Records every attribute of each visited node and its descendants, except db attributes, node
     * type and reference name, as overrides relative to equipmentNode. Values are taken as they
     * are, with link attributes converted to relocatable paths and no comparison against a
     * definition.
     */
    private class TrendWalker extends TreeWalker {
        CopyContextImpl context;
        CoreNode equipmentNode;

        TrendWalker(CopyContextImpl context, CoreNode eqNode) {
            this.context = context;
            this.equipmentNode = eqNode;
        }

        @Override
        protected void process(CoreNode node) throws Exception {
            List<NodeAttribute> nodeAttrs = node.getAttributes();
            for(NodeAttribute na : nodeAttrs) {
                // Skip attributes that I shouldn't think about
                if (na.isDb()) continue;             // DB attributes
                if (na == CoreNode.NODE_TYPE) continue;
                if (na == CoreNode.REFERENCE_NAME) continue;
                String naVal = node.getAttribute(na);
                if ((naVal != null) && (LinkTable.hasLinkAttribute(node, na)))
                    naVal = context.makeRelocatablePath(node, naVal);
                ProxyEquipmentNode.this.addOverride(node.getRelativePath(equipmentNode)+"."+na, naVal);
            }
            walkChildrenList(node.getChildren());
        }
    }

    /**
     * Position matters: the String constructor and getXmlElementName both map types by these
     * indexes.
     */
    final static String xmlElementNames[] = {"MPX-EQUIPMENT", "BACNET-EQUIPMENT", "CMNET-EQUIPMENT", "MPX-DRIVER", "BACNET-DRIVER", "CMNET-DRIVER", "CARRIER-DRIVER"};

    @Override
    public String getXmlElementName() {
        switch (type) {
            case TYPE_MPX_EQUIPMENT: return xmlElementNames[0];
            case TYPE_BACNET_EQUIPMENT: return xmlElementNames[1];
            case TYPE_CMNET_EQUIPMENT: return xmlElementNames[2];
            case TYPE_MPX_DRIVER: return xmlElementNames[3];
            case TYPE_BACNET_DRIVER: return xmlElementNames[4];
            case TYPE_CMNET_DRIVER: return xmlElementNames[5];
            case TYPE_CARRIER_DRIVER: return xmlElementNames[6];
        }
        throw new IllegalStateException("Type "+type+" is unexpected for a ProxyEquipmentNode");
    }

    /**
     * Writes definition as a base attribute and everything else as children of paramElem; optional
     * fields are left out when zero, false or null, matching the defaults fromXmlElement keeps.
     * Each override becomes an OVERRIDE element with an expression attribute and the value as
     * text, or value-is-null="true" for a null value.
     */
    @Override
    public void toXmlElement(Element baseElem, Element paramElem) {
        super.toXmlElement(baseElem, paramElem);
        baseElem.setAttribute("definition", definition);

        if (instanceNumber != 0)
            JDomHelper.addChildWithText(paramElem, INSTANCE_NUMBER, String.valueOf(instanceNumber));
        if (requiresChangeReason)
            JDomHelper.addChildWithText(paramElem, REQUIRES_CHANGE_REASON, String.valueOf(requiresChangeReason));
        if (driverUnsynchronized)
            JDomHelper.addChildWithText(paramElem, DRIVER_UNSYNCHRONIZED, String.valueOf(driverUnsynchronized));

        ViewFile.toXmlElement(paramElem, viewFiles);
        DefaultViewStruct.toXmlElement(paramElem, defaultViews);

        if (semanticTags != null)
            JDomHelper.addChildWithText(paramElem, "SEMANTICS", semanticTags);
        if (overrides != null) {
            for (int i = 0; i < overrides.size(); i += 2) {
                String expr = overrides.get(i);
                String value = overrides.get(i + 1);
                Element overrideElem = JDomHelper.addChild(paramElem, OVERRIDE);
                overrideElem.setAttribute("expression", expr);
                // JDOM rejects characters that XML text can't hold; the fault is logged and the
                // value is retried after CJIO.attemptXMLValueFixup with '_' as its second
                // argument, and a second failure throws CJIllegalDataException.
                try {
                    if (value != null)
                        overrideElem.setText(value);
                    else
                        overrideElem.setAttribute("value-is-null", "true");
                } catch (IllegalDataException e) {
                    String defName = "";
                    if (definition != null) defName = definition;
                    String msg = "Invalid override for " + getBaseNodePath() + "/" + expr + " with definition " + defName + " value = " + value;
                    CJProduct.logFault(msg, e);
                    try {
                        value = CJIO.attemptXMLValueFixup(value, '_');
                        overrideElem.setText(value);
                    } catch (IllegalDataException ex) {
                        CJProduct.logFault(msg, ex);
                        throw new CJIllegalDataException(msg, ex);
                    }
                }
            }
        }

        // Only the target path is written; fromXmlElement rebuilds each association from that text
        // alone.
        if (scheduleAssociations != null) {
            for (ProxyAssociation proxyAssociation : scheduleAssociations)
                JDomHelper.addChildWithText(paramElem, "SCHEDULE-REFERENCE", proxyAssociation.getTarget());
        }

        if (ignoreSchedulesAbove)
            JDomHelper.addChild(paramElem, IGNORE_SCHEDULES_ABOVE);

        if (downloadDevice != null)
            JDomHelper.addChildWithText(paramElem, downloadDevice.getType(), downloadDevice.getTarget());

        if (ccnDeviceInformation != null)
            ccnDeviceInformation.toXmlElement(paramElem);

        if (sourceAssociations != null) {
            sourceTreesToXmlHelper(paramElem);
        }

        if (altIcon != null)
            JDomHelper.addChildWithText(paramElem, ALT_ICON_STRING, altIcon);

        if (trendData != null) {
            for(String trendFile : trendData)
                JDomHelper.addChildWithText(paramElem, TREND_DATA, trendFile);
        }
    }

    /**
     * Turns the flat association list into one SOURCE-TREE-REFERENCE element per tree type, in
     * sorted order because of the TreeMap. Within a tree each distinct source or target string
     * gets one SOURCE element, and each association nests its target under its source; e.g. A to E
     * and E to C give SOURCE A holding SOURCE E holding SOURCE C.
     */
    private void sourceTreesToXmlHelper(Element paramElem) {
        Map<String, Map<String, Element>> sourceTreeMapOfMaps = new TreeMap<>();
        for (ProxyAssociation proxyAssociation : sourceAssociations) {
            String tree = proxyAssociation.getType();
            Map<String, Element> elemMap = sourceTreeMapOfMaps.get(tree);
            if (elemMap == null) {
                elemMap = new HashMap<>();
                sourceTreeMapOfMaps.put(tree, elemMap);
            }
            String source = proxyAssociation.getSource();
            Element sourceElem = elemMap.get(source);
            if (sourceElem == null) {
                sourceElem = new Element(SOURCE);
                sourceElem.setText(source);
                elemMap.put(source, sourceElem);
            }
            String target = proxyAssociation.getTarget();
            Element targetElem = elemMap.get(target);
            if (targetElem == null) {
                targetElem = new Element(SOURCE);
                targetElem.setText(target);
                elemMap.put(target, targetElem);
            }
            sourceElem.addContent(targetElem);
        }
        // Now create the structure
        for (Map.Entry<String, Map<String, Element>> entry : sourceTreeMapOfMaps.entrySet()) {
            String tree = entry.getKey();
            Element sourceTreeElem = JDomHelper.addChild(paramElem, SOURCE_TREE_REFERENCE);
            sourceTreeElem.setAttribute("tree", tree);
            Map<String, Element> elemMap = entry.getValue();
            // Find the root
            Iterator<Element> valueIter = elemMap.values().iterator();
            Element el;
            // Only one root per tree is written: the climb starts from an arbitrary element of the
            // map, so all of a tree's associations are assumed to form a single hierarchy.
            if (valueIter.hasNext()) {
                el = valueIter.next();
                while (JDomHelper.getParentElement(el) != null) {
                    el = JDomHelper.getParentElement(el);
                }
                sourceTreeElem.addContent(el);
            }
        }
    }

    /**
     * Reverses toXmlElement: definition is required, a non-integer INSTANCE-NUMBER throws
     * XMLInputException, and the boolean flags are true only for the text "true" in any case.
     * Missing elements leave their fields at defaults; with a null paramElem only the base data
     * and definition are read.
     */
    @Override
    public void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException {
        super.fromXmlElement(baseElem, paramElem);
        definition = baseElem.getAttributeValue("definition");
        if (definition == null)
            throw new XMLInputException("\"definition\" is a required attribute");

        if (paramElem != null) {
            String instanceNumberText = paramElem.getChildTextTrim(INSTANCE_NUMBER);
            if (instanceNumberText != null) {
                try {
                    instanceNumber = Integer.parseInt(instanceNumberText);
                } catch (NumberFormatException e) {
                    throw new XMLInputException("body of "+INSTANCE_NUMBER+" tag must be an integer, was: "+instanceNumberText);
                }
            }

            String reqChangeText = paramElem.getChildTextTrim(REQUIRES_CHANGE_REASON);
            if (reqChangeText != null) {
                requiresChangeReason = Boolean.parseBoolean(reqChangeText);
            }

            String driverUnsyncedText = paramElem.getChildTextTrim(DRIVER_UNSYNCHRONIZED);
            if (driverUnsyncedText != null) {
                driverUnsynchronized = Boolean.parseBoolean(driverUnsyncedText);
            }

            List schedAssocList = paramElem.getChildren("SCHEDULE-REFERENCE");
            if (!schedAssocList.isEmpty()) {
                scheduleAssociations = new ArrayList<>(schedAssocList.size());
                for (Object schedAssocObj : schedAssocList) {
                    Element el = (Element) schedAssocObj;
                    scheduleAssociations.add(new ProxyAssociation(el.getTextTrim()));
                }
            }

            ignoreSchedulesAbove = paramElem.getChild(IGNORE_SCHEDULES_ABOVE) != null;

            String downloadDeviceText = paramElem.getChildTextTrim(DOWNLOAD_DEVICE);
            if (downloadDeviceText != null) {
                downloadDevice = new ProxyAssociation(DOWNLOAD_DEVICE, downloadDeviceText);
            }

            ccnDeviceInformation = CcnDeviceInformation.fromXmlElement(paramElem);

            sourceTreesFromXmlHelper(paramElem);

            viewFiles = ViewFile.fromXmlElement(paramElem);
            defaultViews = DefaultViewStruct.fromXmlElement(paramElem);

            Element semantics = paramElem.getChild("SEMANTICS");
            if (semantics != null)
                semanticTags = semantics.getTextTrim();

            // The list created by the constructor is replaced only when OVERRIDE elements exist,
            // and value-is-null restores a null value in its pair.
            List overridesList = paramElem.getChildren(OVERRIDE);
            if (!overridesList.isEmpty()) {
                overrides = new ArrayList<>(overridesList.size() * 2);
                for (Object overrideObj : overridesList) {
                    Element el = (Element) overrideObj;
                    String expr = el.getAttributeValue("expression");
                    String value = null;
                    if(!"true".equals(el.getAttributeValue("value-is-null")))
                        value = el.getTextTrim();
                    overrides.add(expr);
                    overrides.add(value);
                }
            }
            altIcon = paramElem.getChildTextTrim(ALT_ICON_STRING);

            // trendData becomes an empty list whenever paramElem exists, so with no TREND-DATA
            // elements getPasteSteps counts just the single step.
            trendData = new ArrayList<>();
            List trendDataList = paramElem.getChildren(TREND_DATA);
            for(Object trendDataObj : trendDataList) {
                Element el = (Element) trendDataObj;
                String trendFile = el.getTextTrim();
                trendData.add(trendFile);
            }
        }
    }

    /**
     * Rebuilds sourceAssociations from the root SOURCE of each SOURCE-TREE-REFERENCE element; it
     * stays null when none exist, which applyValues treats as nothing to hand over.
     */
    private void sourceTreesFromXmlHelper(Element paramElem) {
        List sourceTreeList = paramElem.getChildren(SOURCE_TREE_REFERENCE);
        if (!sourceTreeList.isEmpty()) {
            sourceAssociations = new ArrayList<>();
            for (Object sourceTreeObj : sourceTreeList) {
                Element treeEl = (Element) sourceTreeObj;
                String tree = treeEl.getAttributeValue("tree");
                // Now process the tree to create source associations
                processSourceTree(treeEl.getChild(SOURCE), tree);
            }
        }
    }

    /**
     * Depth-first: each nested SOURCE child yields an association from this element's text to the
     * child's text and is then processed in turn; e.g. A holding E holding C yields A to E and E
     * to C, the inverse of sourceTreesToXmlHelper.
     */
    private void processSourceTree(Element sourceElem, String tree) {
        String source = sourceElem.getTextTrim();
        for (Object childObj : sourceElem.getChildren(SOURCE)) {
            Element targetEl = (Element) childObj;
            sourceAssociations.add(new ProxyAssociation(tree, source, targetEl.getTextTrim()));
            processSourceTree(targetEl, tree);
        }
    }
}
