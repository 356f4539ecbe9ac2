/*
 * Maps each core discovery state onto a UI status and sorts every status into one of five kinds:
 * ok, changing, actionable, resolvable or error. A static table filled when the enum loads drives
 * the lookups through toUIState, and the kind tests steer the row styling in StateHtmlGenerator.
 * Declaration order matters because getImportance returns the ordinal. Each key is the constant's
 * name in lower case and is used to build resource keys.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.Feature;
import com.callazo.green.discovery.bacnet.DeviceData;
import com.callazo.green.discovery.bacnet.DiscoveryState;

import java.util.Hashtable;

public enum UIState
{
    // constructor arguments: 0 = ok, 1 = changing, 2 = actionable, 3 = resolvable, 4 = error
    UNSUPPORTED_DEVICE(4),
    NOT_UPLOADABLE(4),
    NO_UPLOAD_PERMISSION(4),
    NO_DOWNLOAD_PERMISSION(4),
    DOWNLOAD_FAILED(4),
    CONFIRMED(0),
    /**
     * The second argument sets the verbose flag, and constants without it leave the flag false.
     */
    UNKNOWN(0, true),
    NEW_DEVICE(0),
    NEEDS_DISCOVERY(2, true),
    BLANK_MODULE(2),
    BUSY(1),
    NEEDS_DOWNLOAD_SCHEDS(2),
    NEEDS_DOWNLOAD_PARAMS(2),
    NEEDS_RESOLVE_EQUIP_PARAMS(3),
    NEEDS_RESOLVE_DRIVER_PARAMS(3),
    NEEDS_IMPORT(2),
    MISMATCH_UPLOAD_ONLY_DEVICE(2),
    NEEDS_DOWNLOAD(2),
    NEEDS_DOWNLOAD_FILES(2),
    NEEDS_DOWNLOAD_INSTALL(2),
    NEEDS_RESOLVE_MEMORY(3),
    MODULE_REPLACED(3),
    UNPLUGGED(4),
    NO_COMM(4),
    MODULE_HALTED(4),
    MODULE_OFFLINE(4),
    MODULE_DISABLED(4),
    NO_CONNECTION(4),
    FAILED_CONNECTION(4),
    MISSING_FILES(4),
    ERROR(4),
    CANCELED(0),
    PROCESSING_CLIPPING(1, true),
    PROCESSING(1, true),
    DOWNLOADING(1),
    UPLOADING(1),
    MISSING_PASSWORD(2, true),
    NEW_DRIVER_AVAILABLE(0),
    WRONG_CONNECTION(4)
    ;

    /**
     * These five codes match the numbers listed above the constants; type starts at TYPE_OK, but
     * every constructor call overwrites it.
     */
    private final static short TYPE_OK = 0;
    private final static short TYPE_CHANGING = 1;
    private final static short TYPE_ACTIONABLE = 2;
    private final static short TYPE_RESOLVABLE = 3;
    private final static short TYPE_ERROR = 4;

    String key;
    short type = TYPE_OK;
    boolean verbose;

    UIState(int type)
    {
        // NEEDS_RESOLVE_MEMORY gives the key needs_resolve_memory, so renaming a constant changes
        // which resource entries it reads.
        this.key = name().toLowerCase();
        this.type = (short) type;
    }

    UIState(int type, boolean verbose)
    {
        this(type);
        this.verbose = verbose;
    }

    /**
     * Importance follows declaration order, so UNSUPPORTED_DEVICE ranks 0 and WRONG_CONNECTION
     * ranks highest; inserting or moving a constant shifts the values of all later ones.
     */
    public int getImportance()
    {
        return this.ordinal();
    }

    public String getKey()
    {
        return key;
    }

    public String getName()
    {
        return name();
    }

    public boolean isVerbose()
    {
        return verbose;
    }

    /**
     * Filled by the static block below; a core state with no entry there makes get return null.
     */
    private static final Hashtable<DiscoveryState, UIState> mapper = new Hashtable<DiscoveryState, UIState>();
    /**
     * UNSUPPORTED is shown as NOT_UPLOADABLE unless the OpenDiscovery feature is supported, in
     * which case the table gives UNSUPPORTED_DEVICE. A null coreState throws NullPointerException
     * at the equals call.
     */
    private static final UIState toUIState(DiscoveryState coreState)
    {
        if (coreState.equals(DiscoveryState.UNSUPPORTED) && !Feature.OpenDiscovery.isSupported())
            return NOT_UPLOADABLE;
        else
            return mapper.get(coreState);
    }

    /**
     * True for PROCESSING alone, which the table reaches from the core state QUEUED.
     */
    public boolean isUIOnlyState()
    {
        return this == PROCESSING;
    }

    public boolean isMemoryMismatch()
    {
        // NEEDS_IMPORT comes from both MISMATCH_UPLOAD_ONLY and NEW, so either core state counts
        // as a memory mismatch here.
        return (this == NEEDS_IMPORT || this == NEEDS_RESOLVE_MEMORY || this == NEEDS_DOWNLOAD);
    }

    /**
     * Each state listed here has the error kind, so a custom error also passes isError.
     */
    public boolean isCustomError(){
        return (this == ERROR || this == MISSING_FILES || this == DOWNLOAD_FAILED||
                this == NO_UPLOAD_PERMISSION || this == NO_DOWNLOAD_PERMISSION);
    }

    public boolean isOk()
    {
        return type == TYPE_OK;
    }
    public boolean isError()
    {
        return type == TYPE_ERROR;
    }
    public boolean isChanging()
    {
        return type == TYPE_CHANGING;
    }
    public boolean isResolvable()
    {
        return type == TYPE_RESOLVABLE;
    }
    public boolean isActionable()
    {
        return type == TYPE_ACTIONABLE;
    }

    /**
     * There is no null check here, so a core state without a table entry throws
     * NullPointerException.
     */
    public static boolean isChanging(DeviceData data)
    {
        return getUIState(data).isChanging();
    }

    public static final UIState getUIState(DeviceData data)
    {
        return toUIState(data.getCoreState());
    }

    public static UIState getUIState(DiscoveryState state)
    {
        return toUIState(state);
    }

    /**
     * Tests the raw core state rather than the mapped one: it is true for MISMATCH_MEMORY when the
     * mismatch info is empty.
     */
    public static boolean isQuickStatusMismatch(DeviceData bean)
    {
        return bean.getCoreState()== DiscoveryState.MISMATCH_MEMORY
                && bean.getMismatchInfo().size()==0;
    }

    /**
     * A core state without a table entry yields false rather than an exception.
     */
    public static boolean isError(DeviceData bean)
    {
        UIState uistate = getUIState(bean);
        if(uistate != null)
            return uistate.isError() && !uistate.isChanging();
        else
            return false;
    }

    /**
     * Compares each kind test with a direct check of the stored type and prints a line to standard
     * output for each disagreement; it changes no state.
     */
    public static void check()
    {
        for (UIState state : UIState.values())
        {
            if(state.isActionable() != (state.type == TYPE_ACTIONABLE))
                System.out.println(state.name() + " actionable mismatch");

            if(state.isChanging() != (state.type == TYPE_CHANGING))
                System.out.println(state.name() + " changing mismatch");

            if(state.isError() != (state.type == TYPE_ERROR))
                System.out.println(state.name() + " error mismatch ");

            if(state.isOk() != (state.type == TYPE_OK))
                System.out.println(state.name() + " ok mismatch");

            if(state.isResolvable() != (state.type == TYPE_RESOLVABLE))
                System.out.println(state.name() + " resolvable mismatch");
        }
    }


    /**
     * Runs once when the enum class loads, after all constants exist. Several core states share
     * one UI state: NEW and MISMATCH_UPLOAD_ONLY both give NEEDS_IMPORT, and ERROR and
     * ROUTER_CONFLICT both give ERROR. A later put for the same core state would replace the
     * earlier entry.
     */
    static
    {
        mapper.put(DiscoveryState.BLANK_MODULE, BLANK_MODULE);
        mapper.put(DiscoveryState.CONFIRMED, CONFIRMED);
        mapper.put(DiscoveryState.EXISTING, UNKNOWN);
        mapper.put(DiscoveryState.MISMATCH_MEMORY, NEEDS_RESOLVE_MEMORY);
        mapper.put(DiscoveryState.MISMATCH_PARAMETERS, NEEDS_RESOLVE_EQUIP_PARAMS);
        mapper.put(DiscoveryState.MISMATCH_DOWNLOAD_ONLY, NEEDS_DOWNLOAD);
        mapper.put(DiscoveryState.STAGED_DOWNLOAD_FILES, NEEDS_DOWNLOAD_FILES);
        mapper.put(DiscoveryState.STAGED_DOWNLOAD_INSTALL, NEEDS_DOWNLOAD_INSTALL);
        mapper.put(DiscoveryState.MISMATCH_UPLOAD_ONLY, NEEDS_IMPORT);
        mapper.put(DiscoveryState.MISMATCH_UPLOAD_ONLY_DEVICE, MISMATCH_UPLOAD_ONLY_DEVICE);
        mapper.put(DiscoveryState.MISMATCH_MODULE_REPLACED, MODULE_REPLACED);
        mapper.put(DiscoveryState.NEW, NEEDS_IMPORT);
        mapper.put(DiscoveryState.NO_COMM, NO_COMM);
        mapper.put(DiscoveryState.MODULE_HALTED, MODULE_HALTED);
        mapper.put(DiscoveryState.UNSUPPORTED, UNSUPPORTED_DEVICE);
        mapper.put(DiscoveryState.ERROR, ERROR);
        mapper.put(DiscoveryState.ROUTER_CONFLICT, ERROR);
        mapper.put(DiscoveryState.BUSY, BUSY);
        mapper.put(DiscoveryState.QUEUED, PROCESSING);
        mapper.put(DiscoveryState.DOWNLOADING, DOWNLOADING);
        mapper.put(DiscoveryState.UPLOADING, UPLOADING);
        mapper.put(DiscoveryState.CANCELLED, CANCELED);
        mapper.put(DiscoveryState.NO_UPLOAD_PERMISSION, NO_UPLOAD_PERMISSION);
        mapper.put(DiscoveryState.NO_DOWNLOAD_PERMISSION, NO_DOWNLOAD_PERMISSION);
        mapper.put(DiscoveryState.DOWNLOAD_FAILED, DOWNLOAD_FAILED);
        mapper.put(DiscoveryState.NEEDS_DOWNLOAD_SCHEDS, NEEDS_DOWNLOAD_SCHEDS);
        mapper.put(DiscoveryState.NEEDS_DOWNLOAD_PARAMS, NEEDS_DOWNLOAD_PARAMS);
        mapper.put(DiscoveryState.MODULE_OFFLINE, MODULE_OFFLINE);
        mapper.put(DiscoveryState.MODULE_DISABLED, MODULE_DISABLED);
        mapper.put(DiscoveryState.NO_CONNECTION, NO_CONNECTION);
        mapper.put(DiscoveryState.FAILED_CONNECTION, FAILED_CONNECTION);
        mapper.put(DiscoveryState.MISMATCH_DRIVER_PARAMS, NEEDS_RESOLVE_DRIVER_PARAMS);
        mapper.put(DiscoveryState.MISSING_SOURCE_FILES, MISSING_FILES);
        mapper.put(DiscoveryState.PROCESSING_CLIPPING, PROCESSING_CLIPPING);
    }
}
