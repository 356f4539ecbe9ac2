package com.callazo.green.comm.ccn;

/**
 * The kinds of CCN device the server knows by model: device managers (gateways and routers that
 * connect a CCN network to BACnet) and controllers. Each kind has the model code the device gives
 * on CCN, the model name it gives on BACnet and the name of its device definition, and says how it
 * may be discovered.
 * <p>
 * The definition names are those the device definition paths of the tree name for these kinds
 * (the integrator, the router and the embedded gateway that is converted to that router). The
 * model codes and model names are product data that the source tree does not contain, so they
 * are left empty (null) and no model is matched by them: valueOfCcnModel and valueOfBacnetModel
 * give {@link #UNKNOWN}. The flags of each kind follow from its name; any other device, UNKNOWN,
 * may be found by CCN discovery and by BACnet discovery.
 */
public enum CcnDeviceType
{
    //                        ccnPic bacnetModel definition ivuDM  router linking ccnDisc ifDMExists bacnetDisc programmable
    IVU_INTEGRATOR(           null,  null,       "ivui",    true,  false, false,  true,   false,     true,      true),
    /**
     * Column order must match the constructor's parameter order; a swapped boolean changes
     * discovery silently.
     */
    IVU_ROUTER(               null,  null,    "ivu_router", true,  true,  false,  true,   false,     true,      false),
    /**
     * The only kind with ccnDiscoverable false: CCN discovery may add it only when its BACnet part
     * already exists.
     */
    IVU_EMBED_ROUTER(         null,  null,       "ivuexpi", true,  true,  true,   false,  true,      true,      false),
    CCN_ETHERNET_INTERFACE(   null,  null,       null,      false, false, false,  true,   false,     false,     false),
    /**
     * Programmable but not a device manager, so isProgrammableIvuDeviceManager is false.
     */
    CCN_COMFORT_CONTROLLER(   null,  null,       null,      false, false, false,  true,   false,     false,     true),
    /** Any model that is not one of the kinds above. */
    UNKNOWN(                  null,  null,       null,      false, false, false,  true,   false,     true,      false);

    /**
     * Null means the kind cannot be found by CCN model code.
     */
    private final String ccnPic;
    private final String bacnetModelName;
    private final String bacnetDefinitionName;
    private final boolean ivuDeviceManager;
    private final boolean router;
    private final boolean linkingRouter;
    private final boolean ccnDiscoverable;
    private final boolean ccnDiscoverableIfDeviceManagerAlreadyExists;
    private final boolean bacnetDiscoverable;
    private final boolean programmable;

    CcnDeviceType(String ccnPic, String bacnetModelName, String bacnetDefinitionName, boolean ivuDeviceManager,
                  boolean router, boolean linkingRouter, boolean ccnDiscoverable,
                  boolean ccnDiscoverableIfDeviceManagerAlreadyExists, boolean bacnetDiscoverable, boolean programmable)
    {
        this.ccnPic = ccnPic;
        this.bacnetModelName = bacnetModelName;
        this.bacnetDefinitionName = bacnetDefinitionName;
        this.ivuDeviceManager = ivuDeviceManager;
        this.router = router;
        this.linkingRouter = linkingRouter;
        this.ccnDiscoverable = ccnDiscoverable;
        this.ccnDiscoverableIfDeviceManagerAlreadyExists = ccnDiscoverableIfDeviceManagerAlreadyExists;
        this.bacnetDiscoverable = bacnetDiscoverable;
        this.programmable = programmable;
    }

    /** Returns the model code (PIC type) the device reports on CCN. */
    public String getCcnPic()
    {
        return ccnPic;
    }

    /** Returns the model name the device reports on BACnet. */
    public String getBacnetModelName()
    {
        return bacnetModelName;
    }

    /** Returns the name of the device definition used for the BACnet part of the device. */
    public String getBacnetDefinitionName()
    {
        return bacnetDefinitionName;
    }

    public boolean isIvuDeviceManager()
    {
        return ivuDeviceManager;
    }

    public boolean isRouter()
    {
        return router;
    }

    public boolean isLinkingRouter()
    {
        return linkingRouter;
    }

    /** Returns true if CCN discovery may create a device of this kind. */
    public boolean isCcnDiscoverable()
    {
        return ccnDiscoverable;
    }

    /** Returns true if CCN discovery may add this kind only when its BACnet part already exists. */
    public boolean isCcnDiscoverableIfDeviceManagerAlreadyExists()
    {
        return ccnDiscoverableIfDeviceManagerAlreadyExists;
    }

    /** Returns true if BACnet discovery may find a device of this kind. */
    public boolean isBacnetDiscoverable()
    {
        return bacnetDiscoverable;
    }

    /** Returns true if the device runs control programs. */
    public boolean isProgrammableController()
    {
        return programmable;
    }

    /** Returns true if this is a device manager that runs control programs. */
    public boolean isProgrammableIvuDeviceManager()
    {
        // Of the kinds here only IVU_INTEGRATOR gives true.
        return ivuDeviceManager && programmable;
    }

    /**
     * Returns the kind whose CCN model code the model string starts with (a model may carry a
     * suffix such as "-2"), or UNKNOWN.
     */
    public static CcnDeviceType valueOfCcnModel(String model)
    {
        // A null model gives UNKNOWN rather than an exception.
        if (model != null)
        {
            String m = model.trim();
            // First match in declaration order wins, so if one code began another plus "-", the
            // order of the constants would decide.
            for (CcnDeviceType type : values())
            {
                // Trimmed and case-insensitive: code "AB" matches " ab " and "AB-2", but not
                // "AB2".
                if (type.ccnPic != null && (m.equalsIgnoreCase(type.ccnPic) || m.toUpperCase().startsWith(type.ccnPic.toUpperCase() + "-")))
                    return type;
            }
        }
        return UNKNOWN;
    }

    /** Returns the kind with the given BACnet model name, or UNKNOWN. */
    public static CcnDeviceType valueOfBacnetModel(String modelName)
    {
        if (modelName != null)
        {
            for (CcnDeviceType type : values())
            {
                // Only the argument is trimmed; the stored name is compared as it stands, ignoring
                // case.
                if (type.bacnetModelName != null && type.bacnetModelName.equalsIgnoreCase(modelName.trim()))
                    return type;
            }
        }
        return UNKNOWN;
    }

    /** Returns the kind with the given device definition name, or UNKNOWN. */
    public static CcnDeviceType valueOfDefinitionName(String definitionName)
    {
        if (definitionName != null)
        {
            for (CcnDeviceType type : values())
            {
                // Case-sensitive and untrimmed: "IVUI" or "ivui " give UNKNOWN.
                if (type.bacnetDefinitionName != null && type.bacnetDefinitionName.equals(definitionName))
                    return type;
            }
        }
        return UNKNOWN;
    }
}
