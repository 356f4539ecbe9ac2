/*
 * Holds, for one CCN address, what the database records about a device (dbid, model, router flag,
 * device-manager IP settings, attached equipment) next to what was read from the field
 * (CcnFieldData) and the equipment definition the builder would apply. The has... methods compare
 * the two sides to detect type, model, version and IP differences, and determineExistenceState
 * picks a DeviceState from which sides are present. Database values come from refreshDbValues or
 * setCcnDevice, or are copied from a discovered bean. Field and builder data are swapped in
 * through their setters, so the comparisons reflect whatever was set last.
 */
package com.callazo.green.ccn.discovery;

import com.callazo.green.ccn.CcnDevice;
import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnEquipment;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnNetwork;
import com.callazo.green.ccn.discovery.equipmentbuilder.StandardCcnEquipmentBuilderData;
import com.callazo.green.ccn.discovery.states.DeviceState;
import com.callazo.green.ccn.discovery.states.ExistingDeviceState;
import com.callazo.green.ccn.discovery.states.IntegratorMismatchDeviceState;
import com.callazo.green.ccn.discovery.states.ModelMismatchDeviceState;
import com.callazo.green.ccn.discovery.states.NewDeviceState;
import com.callazo.green.ccn.discovery.states.NoCommDeviceState;
import com.callazo.green.ccn.discovery.states.NotFoundDeviceState;
import com.callazo.green.ccn.discovery.states.TypeMismatchDeviceState;
import com.callazo.green.ccn.discovery.states.VersionMismatchDeviceState;
import com.callazo.green.ccn.domain.StandardCcnDevice;
import com.callazo.green.ccn.util.CcnDeviceManagerUpdater;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.CcnDeviceType;
import com.callazo.green.core.data.CoreCcnGroup;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CcnDeviceInfo
{
    private CcnFactory ccnFactory;
    private CcnAddress addr;

    /**
     * A null dbid means the device has no database node; isInDB, getCcnDeviceNode and
     * determineExistenceState all depend on it.
     */
    private Long dbid;
    private String modelInDB = "";
    private String modelNameInDB = "";
    private String descriptionInDB = "";
    private boolean isRouterInDb;
    /**
     * Starts as NOT_FOUND and changes only through setState, determineExistenceState or the bean
     * constructor.
     */
    private DeviceState state = NOT_FOUND;
    private String errorMsg = null;
    private CcnFieldData fieldData;
    private CcnEquipmentBuilderData equipmentBuilderData;
    private CcnEquipmentData equipmentInfo = new CcnEquipmentData();
    /**
     * Set to true when more than one equipment is attached; equipmentInfo is then empty, but
     * hasEquipment still reports true. clearCcnDeviceNode does not reset it.
     */
    private boolean multipleEquipment;
    /**
     * Stays No_Ip unless refreshDbValues finds a device manager whose own address is this device's
     * address.
     */
    private IpInfo bacnetInfoInDB = IpInfo.No_Ip;

    /**
     * Shared state instances that every CcnDeviceInfo hands out as its state.
     */
    public static final DeviceState NEW = new NewDeviceState();
    public static final DeviceState EXISTING = new ExistingDeviceState();

    public static final DeviceState NO_COMM = new NoCommDeviceState();
    public static final DeviceState TYPE_MISMATCH = new TypeMismatchDeviceState();
    public static final DeviceState MODEL_MISMATCH = new ModelMismatchDeviceState();
    public static final DeviceState INTEGRATOR_MISMATCH = new IntegratorMismatchDeviceState();
    public static final DeviceState VERSION_MISMATCH = new VersionMismatchDeviceState();
    public static final DeviceState NOT_FOUND = new NotFoundDeviceState();

    /**
     * Field data starts unloaded, so isInField is false, and no database values are set yet; the
     * state stays NOT_FOUND until it is recomputed.
     */
    public CcnDeviceInfo(CcnAddress address)
    {
        ccnFactory = CcnFactory.instance();

        addr = address;
        fieldData = new CcnFieldData(address);
        equipmentBuilderData = new StandardCcnEquipmentBuilderData();
    }

    /**
     * Copies a discovered bean's values. fieldData is taken from the bean only when it was loaded;
     * otherwise an empty CcnFieldData for the address is used.
     */
    public CcnDeviceInfo(CcnDiscoveredDevice bean)
    {
        ccnFactory = CcnFactory.instance();


        addr = bean.getCcnAddress();
        // The bean must be a StandardCcnDiscoveredDevice, or this cast throws ClassCastException.
        StandardCcnDiscoveredDevice standardBean = (StandardCcnDiscoveredDevice)bean;
        if (standardBean.getFieldData().isLoaded()) 
            fieldData = standardBean.getFieldData();
        else
            fieldData = new CcnFieldData(addr);
        equipmentBuilderData = standardBean.getEquipmentBuilderData();
        equipmentInfo = standardBean.getEquipmentInfo();
        multipleEquipment = bean.isOneOfMultipleEquipment();
        dbid = bean.getDbid();
        modelInDB = bean.getModel();
        modelNameInDB = bean.getModelName();
        descriptionInDB = bean.getDescription();
        isRouterInDb = bean.isRouter();
        // The state is looked up in statesMap rather than recomputed from DB and field presence.
        state = mapDeviceState(bean);
    }

    public void setState(DeviceState myState)
    {
        state = myState;
    }

    public DeviceState getState()
    {
        return state;
    }

    /**
     * An unloaded field side never counts as a type difference; otherwise the DB router flag is
     * compared with the field router flag.
     */
    public boolean hasDifferentType()
    {
        if(!isInField())
            return false;


        return isRouterInDb() != fieldData.isRouter();
    }

    /**
     * An empty DB model (after trim) or an empty field model counts as no difference. The
     * comparison ignores case, so "abc" and "ABC" match.
     */
    public boolean hasDifferentModel()
    {
        if(isModelNumberInDBMissing())
            return false;

        if(fieldData.getModel().length()==0)
            return false;


        return !(getModelInDB().equalsIgnoreCase(fieldData.getModel()));
    }

    /**
     * Unlike hasDifferentModel, an empty DB model is still compared: DB "" with field "X" gives
     * true. An empty field model still gives false.
     */
    public boolean hasDifferentOrMissingModel()
    {
        if(fieldData.getModel().length()==0)
            return false;

        return !(getModelInDB().equalsIgnoreCase(fieldData.getModel()));
    }

    /**
     * True only for an ALC-type field device whose field model differs from the DB model or has no
     * DB model.
     */
    public boolean hasBeenReplacedByALCModule()
    {
        return fieldData.isAlcType() && hasDifferentOrMissingModel();
    }

    /**
     * Converts the network to its core group node and asks CcnDeviceManagerUpdater whether a
     * device manager for this field data is missing there.
     */
    public boolean isBACnetPartMissing(CcnNetwork ccnNetwork)
    {
        CoreCcnGroup ccnGroup = ccnFactory.createCcnCoreNodeResolver().toCoreCcnGroup(ccnNetwork);
        CcnDeviceManagerUpdater ccnDeviceManagerUpdater = new CcnDeviceManagerUpdater();
        return ccnDeviceManagerUpdater.isDeviceManagerMissing(fieldData, ccnGroup);
    }


    /**
     * Both the current equipment data and the builder data must be loaded; only then are their
     * definitions compared, ignoring case.
     */
    public boolean hasDifferentVersion()
    {
        if(!equipmentInfo.isLoaded())
            return false;

        if(!equipmentBuilderData.isLoaded())
            return false;

        return !equipmentInfo.getDefinition().equalsIgnoreCase(equipmentBuilderData.getEquipmentDefinition());
    }

    /**
     * Non-ALC field devices and gateways never report a difference; otherwise the DB and field
     * IpInfo are compared.
     */
    public boolean hasDifferentIpAddress()
    {
        if(!fieldData.isAlcType())
            return false;

        if (fieldData.isGateway())
            return false;

        return getIpInfoInDB().hasDifferentIpAddress(getIpInfoInField());
    }

    /**
     * Compared only when the field device is ALC-type and the DB marks it as a router.
     */
    public boolean hasDifferentSubnetMask()
    {
        if(fieldData.isAlcType() && isRouterInDb())
            return getIpInfoInDB().hasDifferentSubnetMask(getIpInfoInField());
        return false;
    }

    /**
     * Same precondition as the subnet mask check: ALC-type in the field and a router in the DB.
     */
    public boolean hasDifferentDefaultGatewayIP()
    {
        if(fieldData.isAlcType() && isRouterInDb())
            return getIpInfoInDB().hasDifferentDefaultGateway(getIpInfoInField());
        return false;
    }


    /**
     * This device's element number is used as a serial bus number. The result is true when the
     * network lists any device on that bus, and this is checked only for devices the DB marks as
     * routers.
     */
    public boolean hasDescendantDevices(CcnNetwork ccnNetwork)
    {
        if(isRouterInDb())
        {
            int serialBus = addr.getElement();

            List devicesOnSerialBus = ccnNetwork.getDevicesOnBus(serialBus);

            return !devicesOnSerialBus.isEmpty();
        }

        return false;
    }

    public boolean isModelNumberInDBMissing()
    {
        return modelInDB.trim().length() == 0;
    }

    /**
     * A null device clears the DB side and recomputes the state; a non-null device refreshes the
     * DB values but leaves the state unchanged.
     */
    public void setCcnDevice(CcnDevice ccnDevice)
    {
        if(ccnDevice == null)
        {
            clearCcnDeviceNode();
        }
        else
        {
            refreshDbValues(ccnDevice);
        }
    }

    /**
     * With dbid now null, the recomputed state becomes NEW if field data is loaded and NOT_FOUND
     * otherwise.
     */
    public void clearCcnDeviceNode()
    {
        dbid = null;
        modelInDB = "";
        modelNameInDB = "";
        descriptionInDB = "";
        isRouterInDb = false;
        bacnetInfoInDB = IpInfo.No_Ip;
        errorMsg = null;
        equipmentInfo = new CcnEquipmentData();
        determineExistenceState();
    }

    /**
     * Throws CoreNotFoundException when dbid is null; the node found is cast to CoreCcnHWDevice.
     */
    public CoreCcnHWDevice getCcnDeviceNode(CoreDataSession session) throws CoreNotFoundException {
        if(getDbid() == null)
        {
            throw new CoreNotFoundException("Dbid is not specified in the bean for device");
        }

        return (CoreCcnHWDevice) session.getNode(dbid);
    }


    public CcnDevice getCcnDevice(CoreDataSession session) throws CoreNotFoundException {
        CoreCcnHWDevice devNode = getCcnDeviceNode(session);
        return ccnFactory.createCcnDevice(devNode);
    }

    /**
     * The dbid is updated only for a StandardCcnDevice; other CcnDevice implementations keep the
     * previous dbid. bacnetInfoInDB changes only when the found manager's address equals this
     * device's address, and otherwise keeps its old value.
     */
    public void refreshDbValues(CcnDevice ccnDevice)
    {
        if (ccnDevice instanceof StandardCcnDevice)
        {
            dbid = ccnFactory.createCcnCoreNodeResolver().toCoreCcnHWDevice(ccnDevice).getDbidObject();
        }
            
        modelInDB = ccnDevice.getModel();
        modelNameInDB = ccnDevice.getModelName();
        descriptionInDB = ccnDevice.getDescription();
        isRouterInDb = ccnDevice.isRouter();
        CcnNetwork ccnNetwork = ccnDevice.getNetwork();
        CcnDeviceManager manager = ccnNetwork.findDeviceManagerFor(addr);
        if(manager!=null)
        {
            CcnAddress integratorCcnAddress = manager.getCcnAddress();
            if(integratorCcnAddress.equals(addr))
                bacnetInfoInDB = new IpInfo(manager.getIpAddress(), manager.getSubnetMask(), manager.getDhcpGatewayIp());
        }

        refreshEquipmentInfo(ccnDevice);
    }

    /**
     * Exactly one attached equipment loads its values into the existing equipmentInfo. More than
     * one replaces equipmentInfo with empty data and sets multipleEquipment. None leaves
     * equipmentInfo as it was.
     */
    private void refreshEquipmentInfo(CcnDevice ccnDevice)
    {
        List<CcnEquipment> equipmentList = ccnDevice.getAttachedEquipment();
        if (equipmentList.size() == 1)
        {
            CoreEquipmentNode eqNode = ccnFactory.createCcnCoreNodeResolver().toCoreEquipmentNode(equipmentList.get(0));
            equipmentInfo.loadValues(eqNode);
        } else if (equipmentList.size() > 1)
        {
            equipmentInfo = new CcnEquipmentData();
            multipleEquipment = true;
        }
    }

    /**
     * Applies the same one, many or none rule as the CcnDevice overload, reading unfiltered
     * equipment from the core node, and returns the list for getEquipments.
     */
    private List<CoreEquipmentNode> refreshEquipmentInfo(CoreCcnHWDevice devNode)
    {
        List<CoreEquipmentNode> eqs = devNode.getEquipment(false);
        if (eqs.size() == 1)
        {
            equipmentInfo.loadValues(eqs.get(0));
        } else if (eqs.size() > 1)
        {
            equipmentInfo = new CcnEquipmentData();
            multipleEquipment = true;
        }

        return eqs;
    }


    public void setEquipmentBuilderData(CcnEquipmentBuilderData data)
    {
        equipmentBuilderData = data;
    }

    public void setFieldData(CcnFieldData fieldData)
    {
        this.fieldData = fieldData;
    }

    public List<CoreEquipmentNode> getEquipments(CoreDataSession session) throws CoreNotFoundException
    {
        CoreCcnHWDevice devNode = getCcnDeviceNode(session);
        return refreshEquipmentInfo(devNode);
    }

    /**
     * True when no equipment is attached or the single loaded equipment was autodiscovered. With
     * multiple equipment, equipmentInfo is empty and not autodiscovered, so the result is false.
     */
    boolean mustGenerateEquipment()
    {
        if (!hasEquipment())
            return true;

        if (equipmentInfo.isAutodiscovered())
            return true;

        return false;
    }

    public CcnAddress getCcnAddress()
    {
        return addr;
    }

    /**
     * Translates discovered-bean states: NEW, EXISTING and RESCAN_REQUIRED all become EXISTING. A
     * bean state without an entry makes mapDeviceState return null.
     */
    private static final Map<CcnDiscoveredState, DeviceState> statesMap = new HashMap<CcnDiscoveredState, DeviceState>();
    static{
        statesMap.put(CcnDiscoveredState.NEW, EXISTING);
        statesMap.put(CcnDiscoveredState.EXISTING, EXISTING);
        statesMap.put(CcnDiscoveredState.MISMATCH, MODEL_MISMATCH);
        statesMap.put(CcnDiscoveredState.EQ_DEF_MISMATCH, VERSION_MISMATCH);
        statesMap.put(CcnDiscoveredState.NO_COMM, NO_COMM);
        statesMap.put(CcnDiscoveredState.UNKNOWN, NOT_FOUND);
        statesMap.put(CcnDiscoveredState.TYPE_MISMATCH, TYPE_MISMATCH);
        statesMap.put(CcnDiscoveredState.RESCAN_REQUIRED, EXISTING);
    }

    private DeviceState mapDeviceState(CcnDiscoveredDevice bean)
    {
        CcnDiscoveredState beanState = bean.getState();
        return statesMap.get(beanState);
    }

    public CcnFieldData getFieldData()
    {
        return fieldData;
    }

    public CcnEquipmentData getEquipmentInfo()
    {
        return equipmentInfo;
    }

    /**
     * Derives the device type from the DB model string rather than from field data.
     */
    public boolean isIntegratorInDB()
    {
        return CcnDeviceType.valueOfCcnModel(getModelInDB()).isIvuDeviceManager();
    }

    public IpInfo getIpInfoInField()
    {
        return fieldData.getIpInfo();
    }

    public IpInfo getIpInfoInDB()
    {
        return bacnetInfoInDB;
    }


    /**
     * Each appended line is prefixed with CRLF, so the text starts with a line break.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();

        appendLine(buf, "Device Name: ", fieldData.getDeviceName());
        appendLine(buf, "Address: ", getCcnAddress());
        appendLine(buf, "isGateway: ", fieldData.isGateway());
        appendLine(buf, "Current eq. def: ", equipmentInfo.getDefinition());
        appendLine(buf, "New eq. def: ", equipmentBuilderData.getEquipmentDefinition());
        appendLine(buf, "Model In DB: ", getModelInDB());
        appendLine(buf, "Model In Field: ", fieldData.getModel());
        appendLine(buf, "State: ", getState());

        return buf.toString();
    }

    private void appendLine(StringBuffer buf, String description, Object value)
    {
        buf.append("\r\n");
        buf.append(description);
        buf.append(value);
    }

    public boolean isInField()
    {
        return fieldData.isLoaded();
    }

    public CcnEquipmentBuilderData getEquipmentBuilderData()
    {
        return equipmentBuilderData;
    }

    public boolean hasEquipment()
    {
        return equipmentInfo.isLoaded() || hasMultipleEquipment();
    }

    public boolean hasMultipleEquipment()
    {
        return multipleEquipment;
    }

    /**
     * DB and field present gives EXISTING, DB only gives NO_COMM, field only gives NEW, and
     * neither gives NOT_FOUND.
     */
    public void determineExistenceState()
    {
        if(isInDB() && isInField())
        {
            state = EXISTING;
        }
        else if(isInDB() && !isInField())
        {
            state = NO_COMM;
        }
        else if(!isInDB() && isInField())
        {
            state = NEW;
        }
        else
        {
            state = NOT_FOUND;
        }
    }

    public boolean isInDB()
    {
        return getDbid() != null;
    }

    public String getModelInDB()
    {
        return modelInDB;
    }

    public String getModelNameInDB()
    {
        return modelNameInDB;
    }

    public String getDescriptionInDB()
    {
        return descriptionInDB;
    }

    public boolean isRouterInDb()
    {
        return isRouterInDb;
    }

    public Long getDbid()
    {
        return dbid;
    }

    public void setErrorMsg(String errorMsg)
    {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg()
    {
        return errorMsg;
    }

}
