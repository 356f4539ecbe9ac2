/*
 * Reads the microblocks out of a logic symbol and optionally narrows them by a set of filters. A
 * symbol is either fetched through the SalConnection with the base LogicIdentifier or supplied as
 * a stream; it is appended to a new control program from the LogicRendererAPI, whose microblock
 * list is the result. The filtering overload applies each enabled filter in turn to the previous
 * result, so enabled filters combine as a logical AND. A debug method prints one line per
 * microblock.
 */
package com.callazo.salamander.renderer.utilities;

import com.callazo.salamander.api.logic.ControlProgramDescriptor;
import com.callazo.salamander.api.logic.LogicRendererAPI;
import com.callazo.salamander.api.logic.MicroblockDescriptor;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.types.identifier.LogicIdentifier;

import java.io.InputStream;
import java.util.List;
import java.util.Vector;

@SuppressWarnings("unused")
public class MicroblockRetriever {
    /**
     * Set once by the constructor; the connection is used only by the lookup overload, while
     * logicAPI serves every retrieval.
     */
    private SalConnection connection;
    private LogicRendererAPI logicAPI;

    public MicroblockRetriever(SalConnection connection, LogicRendererAPI logicAPI) {
        this.connection = connection;
        this.logicAPI = logicAPI;
    }

    /**
     * Looks up the symbol by equipment type, version, reference names and global flag, always
     * asking for the base logic identifier, then delegates to the stream overload.
     */
    public List<MicroblockDescriptor> getMicroblocks(String equipmentType, String equipmentVersion, String iceReferenceName, String optionReferenceName, boolean isGlobal) {
        LogicIdentifier identifier = LogicIdentifier.base;
        InputStream inputStream = connection.getLogicSymbol(equipmentType, equipmentVersion, iceReferenceName, optionReferenceName, identifier, isGlobal);
        return getMicroblocks(inputStream);
    }

    public List<MicroblockDescriptor> getMicroblocks(InputStream logicSymbol) {
        List<MicroblockDescriptor> microblocks = null;

        // A null stream yields null rather than an empty list, so callers must check before
        // iterating.
        if (logicSymbol != null) {
            ControlProgramDescriptor cp = logicAPI.createNewControlProgram();
            // The microblocks come from a control program created fresh for this call, holding
            // only this symbol.
            cp.appendSymbol(logicSymbol, 0);
            microblocks = cp.getMicroblocks();
        }
        return microblocks;
    }

    public void dumpMicroblocks(List<MicroblockDescriptor> microblocks) {
        for (MicroblockDescriptor microblock : microblocks) {
            // Alarm and network-visible flags are queried with a null value set here, whereas the
            // filters pass each microblock's default value set.
            System.out.println(microblock.getReferenceName() + " " + microblock.getDisplayName() + " " + microblock.getDescription() + " " + microblock.getDefinitionName() +
                    " trend=" + microblock.isTrendEnabled() + " alarm=" + microblock.isAlarmEnable(null) + " netvis=" + microblock.isNetworkVisible(null));
        }
    }

    /**
     * Each flag turns on one filter; e.g. points and trendEnabled both true keep only point
     * microblocks that are trend enabled. With every flag false the unfiltered list is returned.
     */
    public List<MicroblockDescriptor> getMicroblocks(InputStream logicSymbol, boolean userReferenceNames, boolean points, boolean networkVisible, boolean alarmSource, boolean trendEnabled) {
        List<MicroblockDescriptor> filteredMicroblocks = getMicroblocks(logicSymbol);
        if (userReferenceNames) {
            filteredMicroblocks = filterByUserReferenceNames(filteredMicroblocks);
        }
        if (points) {
            filteredMicroblocks = filterByPoint(filteredMicroblocks);
        }
        if (networkVisible) {
            filteredMicroblocks = filterByNetworkVisible(filteredMicroblocks);
        }
        if (alarmSource) {
            filteredMicroblocks = filterByAlarmSource(filteredMicroblocks);
        }
        if (trendEnabled) {
            filteredMicroblocks = filterByTrendEnable(filteredMicroblocks);
        }
        return filteredMicroblocks;
    }

    private List<MicroblockDescriptor> filterByUserReferenceNames(List<MicroblockDescriptor> microblocks) {
        List<MicroblockDescriptor> filteredMicroblocks = new Vector<MicroblockDescriptor>();
        for (MicroblockDescriptor microblock : microblocks) {
            String mbReferenceName = microblock.getReferenceName();
            if (isCustomRefName(mbReferenceName)) {
                filteredMicroblocks.add(microblock);
            }
        }
        return filteredMicroblocks;
    }

    private boolean isCustomRefName(String mbReferenceName) {
        // A name counts as standard only when it is exactly four characters, starts with M and
        // StringUtility accepts the other three as an integer; e.g. M123 is standard, while M12,
        // MAB1 and X123 count as custom.
        return mbReferenceName.length() != 4 || !mbReferenceName.startsWith("M") || !StringUtility.isStringAnInteger(mbReferenceName.substring(1));
    }

    private List<MicroblockDescriptor> filterByTrendEnable(List<MicroblockDescriptor> microblocks) {
        List<MicroblockDescriptor> filteredMicroblocks = new Vector<MicroblockDescriptor>();
        for (MicroblockDescriptor microblock : microblocks) {
            if (microblock.isTrendEnabled()) {
                filteredMicroblocks.add(microblock);
            }
        }
        return filteredMicroblocks;
    }

    private List<MicroblockDescriptor> filterByAlarmSource(List<MicroblockDescriptor> microblocks) {
        List<MicroblockDescriptor> filteredMicroblocks = new Vector<MicroblockDescriptor>();
        for (MicroblockDescriptor microblock : microblocks) {
            // Alarm and network visibility filters both evaluate the flag against the microblock's
            // own default value set.
            if (microblock.isAlarmEnable(microblock.getDefaultValueSet())) {
                filteredMicroblocks.add(microblock);
            }
        }
        return filteredMicroblocks;
    }

    private List<MicroblockDescriptor> filterByNetworkVisible(List<MicroblockDescriptor> microblocks) {
        List<MicroblockDescriptor> filteredMicroblocks = new Vector<MicroblockDescriptor>();
        for (MicroblockDescriptor microblock : microblocks) {
            if (microblock.isNetworkVisible(microblock.getDefaultValueSet())) {
                filteredMicroblocks.add(microblock);
            }
        }
        return filteredMicroblocks;
    }

    private List<MicroblockDescriptor> filterByPoint(List<MicroblockDescriptor> microblocks) {
        List<MicroblockDescriptor> filteredMicroblocks = new Vector<MicroblockDescriptor>();
        for (MicroblockDescriptor microblock : microblocks) {
            if (isPointMicroblock(microblock)) {
                filteredMicroblocks.add(microblock);
            }
        }
        return filteredMicroblocks;
    }

    private boolean isPointMicroblock(MicroblockDescriptor microblock) {
        String type = microblock.getDefinitionName();
        // Point microblocks are those whose definition name matches one of four fixed names,
        // ignoring case.
        return "M$BAIX1".equalsIgnoreCase(type) || "M$BBIX1".equalsIgnoreCase(type) || "M$BAOX1".equalsIgnoreCase(type) || "M$BBOX1".equalsIgnoreCase(type);
    }

    public boolean isCustomMicroblock(MicroblockDescriptor microblock) {
        // Case-sensitive prefix test on the definition name, unlike the case-insensitive point
        // check.
        return microblock.getDefinitionName().startsWith("custom");
    }
}
