/*
 * Scans an equipment node's microblocks for BACnet points whose type is one of ten known point
 * types and that are not turned off by a SensorNet_Enable child. Each matched type sets a show
 * flag on the instance. Each included CCN point also sets analog or binary parameter/status flags,
 * so the getters report results only after getRnetMbList has run. Flags are never reset, so
 * reusing one instance over several equipment nodes accumulates their results.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.MicroblockAdapter;
import com.callazo.green.core.ui.CCNParameterStatusResolver;
import com.callazo.green.core.ui.ParameterStatusResolverException;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the Rnet point microblocks of equipment and information about them.
 */
public class RnetPointsChecker {
	/**
	 * One flag per known type, set by isAMatch as soon as the type matches and before the enabled
	 * check, so a flag can be true even when every point of that type was excluded.
	 */
	private boolean showAvpcs = false;
	private boolean showAvscs = false;
	private boolean showBvpcs = false;
	private boolean showBvscs = false;
	private boolean showAsvi = false;
	private boolean showBsvi = false;
	private boolean showMsscs = false;
	private boolean showMspcs = false;
	private boolean showCcnapcs = false;
	private boolean showCcnbpcs = false;
	/**
	 * Set only for CCN points that were included; each such point sets either the parameter or the
	 * status flag of its analog or binary kind.
	 */
	private boolean ccnAnalogParam = false;
	private boolean ccnAnalogStatus = false;
	private boolean ccnBinaryParam = false;
	private boolean ccnBinaryStatus = false;


	/**
	 * Compared with the microblock type ignoring case.
	 */
	private final static String AVPCS = "m$avpcs";
	private final static String AVSCS = "m$avscs";
	private final static String BVPCS = "m$bvpcs";
	private final static String BVSCS = "m$bvscs";
	private final static String ASVI = "m$asvi";
	private final static String BSVI = "m$bsvi";
	private final static String MSSCS = "m$msscs";
	private final static String MSPCS = "m$mspcs";
	private final static String CCNAPCS = "m$ccnapcs";
	private final static String CCNBPCS = "m$ccnbpcs";
	private static final String SENSORNET_ENABLED = "SensorNet_Enable";

	/**
	 * Method to check the microblock type given.
	 */
	public boolean isAMatch(String microblockType) {

		// Sets the matching type's show flag as a side effect; any other type returns false and
		// changes nothing.
		if (microblockType.equalsIgnoreCase(AVPCS)) {
			showAvpcs = true;
			return true;
		} else if (microblockType.equalsIgnoreCase(AVSCS)) {
			showAvscs = true;
			return true;
		} else if (microblockType.equalsIgnoreCase(BVPCS)) {
			showBvpcs = true;
			return true;
		} else if (microblockType.equalsIgnoreCase(BVSCS)) {
			showBvscs = true;
			return true;
		} else if (microblockType.equalsIgnoreCase(ASVI)) {
			showAsvi = true;
			return true;
		} else if (microblockType.equalsIgnoreCase(BSVI)) {
			showBsvi = true;
			return true;
		} else if (microblockType.equalsIgnoreCase(MSSCS)) {
			showMsscs = true;
			return true;
		} else if (microblockType.equalsIgnoreCase(MSPCS)) {
			showMspcs = true;
			return true;
		} else if (microblockType.equalsIgnoreCase(CCNAPCS)) {
			showCcnapcs = true;
			return true;
		} else if (microblockType.equalsIgnoreCase(CCNBPCS)) {
			showCcnbpcs = true;
			return true;
		}
		return false;
	}


	public boolean isShowAvscs() {
		return showAvscs;
	}

	public boolean isShowBvpcs() {
		return showBvpcs;
	}

	public boolean isShowBvscs() {
		return showBvscs;
	}

	public boolean isShowAsvi() {
		return showAsvi;
	}

	public boolean isShowBsvi() {
		return showBsvi;
	}

	public boolean isShowMsscs() {
		return showMsscs;
	}

	public boolean isShowMspcs() {
		return showMspcs;
	}

	public boolean isShowAvpcs() {
		return showAvpcs;
	}

	public boolean isShowCcnapcs() {
		return showCcnapcs;
	}

	public boolean isShowCcnbpcs() {
		return showCcnbpcs;
	}

	public boolean hasCCNAnalogParam() {
		return ccnAnalogParam;
	}

	public boolean hasCCNAnalogStatus() {
		return ccnAnalogStatus;
	}

	public boolean hasCCNBinaryParam() {
		return ccnBinaryParam;
	}

	public boolean hasCCNBinaryStatus() {
		return ccnBinaryStatus;
	}


	/**
	 * Only bvpcs and mspcs points can be disabled; any other type, a missing SensorNet_Enable
	 * child, or a value that cannot be read as a boolean counts as enabled.
	 */
	boolean isRnetEnabled(MicroblockAdapter microblockAdapter) {
		boolean retVal = true;
		String microblockType = microblockAdapter.getMicroblockType();
		// special check needed for bvpcs and mspcs
		if (microblockType.equalsIgnoreCase(BVPCS) || microblockType.equalsIgnoreCase(MSPCS)) {
			CoreNode node = microblockAdapter.getNode();
			if (node.hasChild(SENSORNET_ENABLED)) {
				try {
					boolean isSensorEnabled = node.getExpectedChild(SENSORNET_ENABLED).asBoolean().getValue();
					retVal = isSensorEnabled;
				} catch (CJDataValueException e) {
					// Leave it as is
					retVal = true;
				}
			}
		}
		return retVal;
	}

	public List<MicroblockAdapter> getRnetMbList(CoreEquipmentNode equNode) throws CoreNotFoundException, ParameterStatusResolverException {
		List<MicroblockAdapter> rnetPointsList = new ArrayList<MicroblockAdapter>();
		List<MicroblockAdapter> allMbList = equNode.getAllMicroblocks();
		for (MicroblockAdapter microblockAdapter : allMbList) {
			if (microblockAdapter.isBacnetPoint()) {
				// Checked first because isAMatch calls equalsIgnoreCase on the type and would
				// throw on null.
				if(microblockAdapter.getMicroblockType()== null ) {
					//never expect this to have null
					continue;
				}
				if (!isAMatch(microblockAdapter.getMicroblockType())) {
					continue;
				}

				if (isRnetEnabled(microblockAdapter)) {
					rnetPointsList.add(microblockAdapter);
					// Runs only for points already added; a ParameterStatusResolverException
					// propagates out of getRnetMbList, losing the list built so far while keeping
					// any flags already set.
					resolveCCNParameterAndStatus(microblockAdapter);
				}

			}
		}
		return rnetPointsList;
	}

	private void resolveCCNParameterAndStatus(MicroblockAdapter microblockAdapter) throws ParameterStatusResolverException {
		String mbType = microblockAdapter.getMicroblockType();
		// A new resolver is created and initialized for each CCN point, and the flags are ORed:
		// one analog parameter point plus one analog status point leaves both ccnAnalogParam and
		// ccnAnalogStatus true.
		if (mbType.equalsIgnoreCase(CCNAPCS) || mbType.equalsIgnoreCase(CCNBPCS)) {
			CCNParameterStatusResolver resolver = new CCNParameterStatusResolver(microblockAdapter.getNode());
			resolver.initialize();
			if (mbType.equalsIgnoreCase(CCNAPCS)) {
				ccnAnalogParam = ccnAnalogParam || resolver.isParameter();
				ccnAnalogStatus = ccnAnalogStatus || !resolver.isParameter();
			} else {
				ccnBinaryParam = ccnBinaryParam || resolver.isParameter();
				ccnBinaryStatus = ccnBinaryStatus || !resolver.isParameter();
			}
		}
	}
}
