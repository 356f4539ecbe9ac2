/*
 * Builds and updates a tree of CoreNodes from a SAX stream of a core database export. Each element
 * is routed by its element type to a process method, and most of those push one entry onto
 * pathStack; the top entry is the parent for the next nested element, and endElement pops it
 * again. When no session is passed in, the work is done in temporary sessions. These are opened in
 * startDocument, replaced when their node cache grows large, and committed and closed in
 * endDocument. The session's context and audit state are saved at the start and restored at the
 * end. INCLUDE elements parse a nested file through CoreXml with the same options.
 */
package com.callazo.green.core.xml;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeType;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CoreSaxHandler extends BaseSaxHandler {
    private static final CJTrace trace = new CJTrace(CoreSaxHandler.class);

    /**
     * Maps "$dbc/driver_info/..." keys to display names, read by setAttributes for the
     * "display-name_default" attribute; a value not in this map is looked up as null.
     */
    private static Map keys = new HashMap();

    // element types
    protected static final int ROOT = 1;
    /**
     * Codes registered under their tag names in initElementTypeMap and compared with
     * currentElementType in processElement, startElement and endElement.
     */
    protected static final int DATABASE = 2;
    protected static final int INCLUDE = 3;
    protected static final int MOUNTDATA = 4;
    protected static final int LOCATION = 5;
    protected static final int EVAL = 6;
    protected static final int GCP = 7;
    protected static final int XMLCLONE = 8;
    protected static final int XMLCLONEC = 9;

    static {
        keys.put("$dbc/driver_info/io_names/universal_input", "Universal_Input");
        keys.put("$dbc/driver_info/io_names/pneumatic_input", "Pneumatic_0_64_PSI");
        keys.put("$dbc/driver_info/io_names/rtd_input", "RTD_Input");
        keys.put("$dbc/driver_info/io_names/flow_input", "Flow_Input");
        keys.put("$dbc/driver_info/io_names/binary_input", "Binary_Input");
        keys.put("$dbc/driver_info/io_names/hoa_status_feedback", "H_O_A_Status_Feedback");
        keys.put("$dbc/driver_info/io_names/special", "Special");
        keys.put("$dbc/driver_info/io_names/electrical_output", "Electrical_0_10_Volt");
        keys.put("$dbc/driver_info/io_names/pneumatic_output", "Pneumatic_0_64_PSI");
        keys.put("$dbc/driver_info/io_names/relay_triac_output", "Relay_Triac_Output");
        keys.put("$dbc/driver_info/io_names/volts_0_5", "_0_5_volts");
        keys.put("$dbc/driver_info/io_names/volts_0_10", "_0_10_volts");
        keys.put("$dbc/driver_info/io_names/dry_contact", "Dry_Contact");
        keys.put("$dbc/driver_info/io_names/thermistor", "Thermistor");
        keys.put("$dbc/driver_info/io_names/ma_0_20", "_0_20_ma");
        keys.put("$dbc/driver_info/io_names/counter_input_50", "_50_hz_counter_input");
        keys.put("$dbc/driver_info/io_names/counter_input", "_counter_input");
        keys.put("$dbc/driver_info/io_names/electrical_ma_0_20", "Electrical_0_20_mA");
        keys.put("$dbc/driver_info/io_names/act_net", "Act_Net");
        keys.put("$dbc/driver_info/io_names/pwm_80_hz", "PWM_80_Hz");

        keys.put("$dbc/driver_info/scaling_names/no_translation", "No_Translation");
        keys.put("$dbc/driver_info/scaling_names/linear", "Linear_Full_Range");
        keys.put("$dbc/driver_info/scaling_names/linear_offset", "Linear_w_offset_4_20_mA");
        keys.put("$dbc/driver_info/scaling_names/thermistor_f", "Thermistor_Precon_Type_II_10k_77_deg_F");
        keys.put("$dbc/driver_info/scaling_names/thermistor_c", "Thermistor_Precon_Type_II_10k_25_deg_C");
        keys.put("$dbc/driver_info/scaling_names/rtd_ni_f", "RTD_1k_Ohm_Nickel_Iron_50_to_250_deg_F");
        keys.put("$dbc/driver_info/scaling_names/rtd_ni_c", "RTD_1k_Ohm_Nickel_Iron_46_to_121_deg_C");
        keys.put("$dbc/driver_info/scaling_names/rtd_p_f", "RTD_1k_Ohm_Platinum_50_to_250_deg_F");
        keys.put("$dbc/driver_info/scaling_names/rtd_p_c", "RTD_1k_Ohm_Platinum_46_to_121_deg_C");
        keys.put("$dbc/driver_info/scaling_names/custom_1", "Non_Linear_Custom_Table_1");
        keys.put("$dbc/driver_info/scaling_names/custom_2", "Non_Linear_Custom_Table_2");
        keys.put("$dbc/driver_info/scaling_names/custom_3", "Non_Linear_Custom_Table_3");
        keys.put("$dbc/driver_info/scaling_names/setpt_slide", "Setpoint_adjust_slide_pot_1_to_1");
        keys.put("$dbc/driver_info/scaling_names/setpt_switch", "Setpoint_adjust_switch_1_0_1");
        keys.put("$dbc/driver_info/scaling_names/linear_offset_2_10", "Linear_w_offset_2_10_Volts");
        keys.put("$dbc/driver_info/scaling_names/linear_3_15_psi", "Linear_3_15_PSI");
        keys.put("$dbc/driver_info/scaling_names/rtd_ts_8000_b", "RTD_TS_8000_Balco_50_to_250_deg_F");
        keys.put("$dbc/driver_info/scaling_names/rtd_ts_8000_p", "RTD_TS_8000_Platinum_40_to_250_deg_F");
        keys.put("$dbc/driver_info/scaling_names/therm_ts_5700_850", "Thermistor_TS_5700_850_10KOhm_with_11K_Shunt_5238_77_deg_F");
        keys.put("$dbc/driver_info/scaling_names/linear_0_20_psi", "Linear_0_20_PSI");
        keys.put("$dbc/driver_info/scaling_names/thermistor5k_f", "Thermistor_5k_77_deg_F");
        keys.put("$dbc/driver_info/scaling_names/thermistor5k_c", "Thermistor_5k_25_deg_C");
        keys.put("$dbc/driver_info/scaling_names/setpt_slidepot_100k", "Setpoint_adjust_slide_pot_100k");
        keys.put("$dbc/driver_info/scaling_names/l243_f", "L243_Refrigeration_Sensor_58_to_257_deg_F");
        keys.put("$dbc/driver_info/scaling_names/l243_c", "L243_Refrigeration_Sensor_50_to_100_deg_C");
        keys.put("$dbc/driver_info/scaling_names/k277_f", "K277_Refrigeration_Sensor_58_to_122_deg_F");
        keys.put("$dbc/driver_info/scaling_names/k277_c", "K277_Refrigeration_Sensor_50_to_50_deg_C");
        keys.put("$dbc/driver_info/scaling_names/resist_pressure_5k_r22", "Resistance_to_Pressure_5k_R22");
        keys.put("$dbc/driver_info/scaling_names/resist_pressure_5k_410a", "Resistance_to_Pressure_5k_410A");
        keys.put("$dbc/driver_info/scaling_names/resist_pressure_10k_r22", "Resistance_to_Pressure_10k_R22");
        keys.put("$dbc/driver_info/scaling_names/resist_pressure_10k_410a", "Resistance_to_Pressure_10k_410A");
        keys.put("$dbc/driver_info/scaling_names/press_transducer_135_r22", "Pressure_Transducer_135_psi_R22");
        keys.put("$dbc/driver_info/scaling_names/press_transducer_135_410a", "Pressure_Transducer_135_psi_410A");
        keys.put("$dbc/driver_info/scaling_names/press_transducer_435_r22", "Pressure_Transducer_435_psi_R22");
        keys.put("$dbc/driver_info/scaling_names/press_transducer_435_410a", "Pressure_Transducer_435_psi_410A");
        keys.put("$dbc/driver_info/scaling_names/press_transducer_420_r22", "Pressure_Transducer_420_psi_R22");
        keys.put("$dbc/driver_info/scaling_names/press_transducer_420_410a", "Pressure_Transducer_420_psi_410A");
    }

    /**
     * Directory that include file paths are resolved against and must stay inside; when null,
     * isInsideLocation uses the current directory.
     */
    protected File location = null;
    /**
     * Optional logical root pushed above the session root when the stack is first seeded;
     * MOUNTDATA requires it, and includes receive it too.
     */
    private CoreNode useRoot = null;
    /**
     * Holds CoreNodes, null for skipped subtrees, or the "Database" marker string. Elements other
     * than ROOT, INCLUDE and XMLCLONEC have their entry popped in endElement.
     */
    protected NewNodeSmartStack pathStack;
    /**
     * Set lazily by startElement or processRoot, and re-translated whenever a new temporary
     * session is opened.
     */
    protected CoreNode root = null;
    /**
     * True when a session was passed in; createTemporarySession then opens nothing, and
     * closeTemporarySession neither commits nor closes it.
     */
    protected boolean useMainSession;

    /**
     * Context and audit flag read in startDocument before they are overridden, and written back in
     * endDocument.
     */
    private int oldContext;
    private boolean oldAuditState;

    /**
     * A null session selects temporary-session mode. The same options map is read throughout the
     * parse, and processCoreNode removes its ROOT_NAME entry.
     */
    public CoreSaxHandler(File location, CoreDataSession session, CoreNode useRoot, HashMap options) {
        super(session, options);
        this.useMainSession = (session != null);
        this.location = location;
        this.useRoot = useRoot;
    }

    /**
     * Makes a reference name from a display name: white space becomes '_', characters that are not
     * legal in a reference name (nor in exceptionalCharacters) are dropped, '#' is kept only at the
     * start, at most maximumLength characters of name are looked at, and the result is lower case.
     */
    public static String getReferenceNameBasedOnName(String name, String exceptionalCharacters, int maximumLength) {
        // Characters in exceptionalCharacters are tested first, so they bypass both the whitespace
        // rule and the legality check. For example, with no exceptional characters, "A #1" becomes
        // "a__1" if letters and digits pass the check. The space becomes '_', and '#' turns into
        // '_' because sb is no longer empty at that point.
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length() && i < maximumLength; i++) {
            char c = name.charAt(i);
            if (exceptionalCharacters.indexOf(c) != -1)
                sb.append(c);
            else if (Character.isWhitespace(c))
                sb.append('_');
            else if (CJIO.doOnlyLegalCharactersExistInString(String.valueOf(c), "_-#", true, true, true))
                sb.append(c == '#' && sb.length() != 0 ? '_' : c);
        }
        // Lowercasing runs last, so exceptional characters that were kept are lowercased as well.
        return sb.toString().toLowerCase();
    }

    /**
     * Element names not registered here fall through to the default branch of processElement and
     * are built as ordinary nodes.
     */
    protected void initElementTypeMap() {
        elementTypeMap.put("ROOT", ROOT);
        elementTypeMap.put("DATABASE", DATABASE);
        elementTypeMap.put("INCLUDE", INCLUDE);
        elementTypeMap.put("MOUNTDATA", MOUNTDATA);
        elementTypeMap.put("LOCATION", LOCATION);
        elementTypeMap.put("EVAL", EVAL);
        elementTypeMap.put("GCP", GCP);
        elementTypeMap.put("XMLCLONE", XMLCLONE);
        elementTypeMap.put("XMLCLONEC", XMLCLONEC);
    }

    /**
     * Closes any temporary session without committing before throwing, so changes left uncommitted
     * in it are not written.
     */
    protected void throwFatalError(String msg) {
        closeTemporarySession(false);
        throw new CJRuntimeException(msg);
    }

    /**
     * Same uncommitted close as throwFatalError, for callers that end a parse early.
     */
    public void parsingFinshed() {
        closeTemporarySession(false);
    }

    /**
     * Returns null when the top entry is null or is not a CoreNode, such as the "Database" marker.
     * A node from an earlier session, for example one pushed before the temporary session was
     * replaced, is mapped to its counterpart in the current session; if it is not found there, the
     * result is null.
     */
    protected CoreNode getTopOfPathStack() {
        Object top = pathStack.peek();
        if (top != null) {
            if (top instanceof CoreNode) {
                CoreNode node = (CoreNode) top;
                if (node.getSession() != session) {
                    try {
                        node = session.getCorrespondingCoreNode(node);
                    } catch (CoreNotFoundException e) {
                        if (trace.general)
                            trace.error("Cannot find corresponding CoreNode: ", e);
                        node = null;
                    }
                }
                return node;
            }
        }
        return null;
    }

    /**
     * @param name local name of the document
     * @param atts attributes of the DOCUMENT element tag
     * @return true to continue parsing, false to stop
     */
    protected boolean validateDocument(String name, Attributes atts) {
        // Only the DATABASE element is checked. Its "type" attribute must equal "core" ignoring
        // case, and a failure from the product and version check closes the temporary session
        // before being rethrown.
        if (currentElementType == DATABASE) {
            String type = atts.getValue("type");
            if (type == null || !type.equalsIgnoreCase("core"))
                throwFatalError("The XML document is not a core database export");
            try {
                validateProductAndVersion(name, atts);
            } catch (RuntimeException e) {
                closeTemporarySession(false);
                throw e;
            }
        }
        return true;
    }

    /**
     * Invoked by the parser when it finds an element
     *
     * @param name  local name of the element tag
     * @param atts  attributes for this element
     */
    protected void processElement(String name, Attributes atts) {
        // Each element type has one handler. GCP is read as a definition only when the current
        // parent is the root node; anywhere else it is built as an ordinary node named GCP.
        switch (currentElementType) {
        case ROOT:
            processRoot(name, atts);
            break;
        case DATABASE:
            processDatabase(name, atts);
            break;
        case INCLUDE:
            processInclude(name, atts);
            break;
        case MOUNTDATA:
            processMountData(name, atts);
            break;
        case LOCATION:
            processLocation(name, atts);
            break;
        case EVAL:
            processEval(name, atts);
            break;
        case GCP:
            if (getTopOfPathStack().isRootNode())
                processGCP(name, atts);
            else
                processCoreNode(name, atts);
            break;
        case XMLCLONE:
            processXmlClone(name, atts);
            break;
        case XMLCLONEC:
            processXmlCloneC(name, atts);
            break;
        default:
            processCoreNode(name, atts);
        }
    }

    public void startDocument() throws SAXException {
        super.startDocument();
        // The stack and temporary session must exist before the session's context and audit flag
        // can be read. The import then runs in context 0 with auditing off.
        pathStack = new NewNodeSmartStack();
        createTemporarySession();
        oldContext = session.getContext();
        oldAuditState = session.isAuditEnabled();
        session.setContext(0);
        session.setAuditEnabled(false);
    }

    public void endDocument() throws SAXException {
        // Restores the saved context and audit state, then commits and closes a temporary session.
        session.setContext(oldContext);
        session.setAuditEnabled(oldAuditState);
        closeTemporarySession(true);
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);

        // Seeds the stack on the first element that is not DATABASE, ROOT or INCLUDE: the session
        // root is pushed as old, and useRoot, if set, is pushed as new above it. For example,
        // <DATABASE><EVAL> gives the stack "Database", root, useRoot and then the EVAL result.
        if (root == null && currentElementType != DATABASE && currentElementType != ROOT && currentElementType != INCLUDE) {
            root = session.getRoot();
            pathStack.push(root, false);
            if (useRoot != null)
                pathStack.push(useRoot, true);
        }

        processElement(localName, atts);
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);

        // ROOT commits instead of popping, so its entry stays on the stack. INCLUDE and XMLCLONEC
        // pushed nothing, so nothing is popped for them.
        if (currentElementType == ROOT)
            session.commit();
        else if (currentElementType != INCLUDE && currentElementType != XMLCLONEC) {
            Object poppedObj = pathStack.pop();
            if (poppedObj instanceof CoreNode) {
                CoreNode node = (CoreNode) poppedObj;
                // Closing a node in category 67108864 calls createTemporarySession, which, outside
                // main-session mode, replaces a session holding more than 15000 cached nodes or
                // opens one if none is open.
                if (node.isInCategory(67108864))
                    createTemporarySession();
            }
        }
    }

    public void processRoot(String name, Attributes atts) {
        // With a logical root, the current top of the stack becomes the root. Otherwise a new root
        // node is created from the reference and display names. Either way, it is pushed as new.
        if (root == null) {
            if (useRoot != null) {
                root = getTopOfPathStack();
            } else {
                String referenceName = atts.getValue("reference-name");
                String dispName = atts.getValue("display-name");
                root = CoreNode.createRootNode(session, referenceName, dispName);
            }
        }
        pathStack.push(root, true);
    }

	/**
	 * Copies the node that cloneSource names, evaluated relative to the current parent, under that
	 * parent using the lowercased reference-name. The IS_ABSENT flag is carried over, and the
	 * element's other attributes are applied to the copy. The copy is pushed as new so nested
	 * elements apply to it; without a parent, null is pushed and the subtree builds nothing.
	 */
	public void processXmlClone(String name, Attributes atts) {
		CoreNode parent = getTopOfPathStack();
		String cloneSource = atts.getValue("cloneSource");
		if (cloneSource == null) {
			throwFatalError("XMLCLONE node does not have a cloneSource");
		}
		try {
			CoreNode clone = null;
			if (parent != null) {
				CoreNode cloneFrom = parent.evalToNode(cloneSource);
				String referenceName = atts.getValue("reference-name")
						.toLowerCase();

				// Set a special reference name of "~dummy" for VARIABLE
				// placeholders and a unique name for ROLE placeholders
				short nodeType = cloneFrom.getNodeType();
				// An invalid name on a source of type 38 is replaced by "~dummy", and on type 18
				// by a unique name from the parent. Other types keep the name as given.
				if (nodeType == 38
						&& !isValidReferenceName(referenceName)) {
					referenceName = "~dummy";
				} else if (nodeType == 18
						&& !isValidReferenceName(referenceName)) {
					referenceName = parent.makeUniqueRefName("role");
				}

				clone = CoreNode.cloneCoreNode(cloneFrom, parent,
						referenceName);
				if (cloneFrom.getIsAbsent())
					clone.setFlag(CoreNode.IS_ABSENT, true);
				setAttributes(clone, atts);
			}
			pathStack.push(clone, true);
		} catch (CoreExpressionException ex) {
			throwFatalError("Cannot find XMLCLONE cloneSource \"" + cloneSource
					+ ":" + ex);
		}
	}

    /**
     * Copies every child of the cloneSource node directly under the current parent, keeping each
     * child's IS_ABSENT flag. It pushes nothing, which matches endElement skipping the pop for
     * XMLCLONEC, and the element's own attributes are not applied.
     */
    public void processXmlCloneC(String name, Attributes atts) {
		CoreNode parent = getTopOfPathStack();
		String cloneSource = atts.getValue("cloneSource");
		if (cloneSource == null) {
			throwFatalError("XMLCLONEC node does not have a cloneSource");
		}
		try {
			if (parent != null) {
				CoreNode cloneCFrom = parent.evalToNode(cloneSource);
				Iterator it = cloneCFrom.getChildren().iterator();
				while (it.hasNext()) {
					CoreNode cloneChild = (CoreNode) it.next();
					CoreNode clone = CoreNode.cloneCoreNode(cloneChild, parent);
					if (cloneChild.getIsAbsent())
						clone.setFlag(CoreNode.IS_ABSENT, true);
				}
			}
		} catch (CoreExpressionException ex) {
			throwFatalError("Cannot find XMLCLONE cloneSource \"" + cloneSource
					+ ":" + ex);
		}
	}

    public void processDatabase(String name, Attributes atts) {
        // Pushes a string marker, so getTopOfPathStack returns null while DATABASE is the
        // innermost open element.
        pathStack.push("Database", true);
    }

    /**
     * Only checks that a logical root exists; it pushes no entry.
     */
    public void processMountData(String name, Attributes atts) {
        if (useRoot == null)
            throwFatalError("No logical root defined - cannot mount data");
    }

    /**
     * Turns a node type name into a protocol label for error messages. A name that cannot be
     * parsed leaves protocol at 0, which gives "Unknown".
     */
    private String getProtocolString(String nodeString) {
        int protocol = 0;
        try {
            protocol = NodeType.getProtocol(NodeType.toNodeType(nodeString));
        } catch (NodeType.NodeTypeException e) {
            if (trace.on)
                trace.error("Error: ", e);
        }
        switch (protocol) {
            case 256:
                return "BACnet";
            case 524288:
                return "CMnet";
            default:
                return "Unknown";
        }
    }

    /**
     * Runs three checks in order: protocol type, minimum server revision, and expected name. Each
     * later failure overwrites failureMsg, so only the last one is reported. If the type is wrong
     * and the revision is too new, the revision message wins. On success the definition node is
     * found or created and pushed.
     */
    public void processGCP(String name, Attributes atts) {
        String failureMsg = null;

        String expectedGcpType = (String) options.get("EXPECTED_GCP_TYPE");
        String gcpType = atts.getValue(CoreNodeConstants.GCP_TYPE.toString());
        // A missing type attribute counts as "BEQU" for both the category test and the
        // expected-type comparison.
        if (gcpType == null) {
            gcpType = "BEQU";
        }

        boolean isEqDef = false;
        try
        {
            short nodeType = NodeType.toNodeType(gcpType);
            // Category 8192 only switches the wording of messages from "driver" to "equipment".
            if (NodeType.isInCategory(nodeType, 8192))
            {
                isEqDef = true;
            }
        } catch (NodeType.NodeTypeException e)
        {
            if (trace.on)
            {
                trace.error("Error: ", e);
            }
        }
        String typeName = isEqDef ? "equipment" : "driver";

        if (expectedGcpType != null && !expectedGcpType.equalsIgnoreCase(gcpType)) {
            if (trace.on) {
                trace.error("GCP type (" + gcpType + ") not the expected type (" + expectedGcpType + ")");
            }
            failureMsg = "It appears that this " + typeName + " is for the wrong protocol. You are trying to create a " + getProtocolString(expectedGcpType) + " " + typeName + ", but the definition is for " + getProtocolString(gcpType) + '.';
        }

        String revision = atts.getValue(CoreNodeConstants.MIN_SERVER_REVISION.toString());
        if (revision != null) {
            // A non-numeric revision makes Integer.parseInt throw NumberFormatException, which is
            // not caught here.
            int rev = Integer.parseInt(revision);
            if (rev > CJProduct.getServerRevision()) {
                if (trace.on) {
                    trace.error("GCP requires minimum server revision " + revision + ".  This version is revision " + CJProduct.getServerRevision());
                }
                failureMsg = "This " + typeName + " requires a newer version of this product. Please use a different definition.";
            }
        }

        String referenceName = atts.getValue("reference-name");
        String expectedRefName = (String) options.get("EXPECTED_GCP_NAME");
        // When the tag has no reference-name, the expected name stands in, so the rename check
        // that follows passes.
        if (referenceName == null) {
            referenceName = expectedRefName;
        }
        if (expectedRefName != null && !referenceName.equalsIgnoreCase(expectedRefName)) {
            if (trace.on) {
                trace.error("GCP tag referenceName \"" + referenceName + "\" does not match expected name \"" + expectedRefName + '\"');
            }
            failureMsg = "This file may have been renamed. You cannot rename " + typeName + " files. This file was most likely originally named " + referenceName + '.' + typeName + '.';
        }

        // A failed check records a parse error instead of throwing, and pushes null so nested
        // elements find no parent and create nothing.
        if (failureMsg != null) {
            if (trace.general)
                trace.error(failureMsg);
            setParseError(new CJException(failureMsg));
            pathStack.push(null, false);
            return;
        }

        boolean transientGcpData = false;
        if (options.containsKey("TRANSIENT_GCP_DATA"))
            transientGcpData = (Boolean) options.get("TRANSIENT_GCP_DATA");

        boolean usePathStackForGcp = false;
        if (options.containsKey("USE_PATHSTACK_FOR_GCP"))
            usePathStackForGcp = (Boolean) options.get("USE_PATHSTACK_FOR_GCP");

        // Picks the parent of the definition in priority order: the current stack top, the "/tmp"
        // node for transient data, or the shared definition base.
        CoreNode gcpBase;
        if (usePathStackForGcp)
            gcpBase = getTopOfPathStack();
        else if (transientGcpData)
            gcpBase = session.getExpectedNode("/tmp");
        else
            gcpBase = EquipmentDefinitionBuilder.getGcpDefinitionBase(session);

        if (trace.detail) trace.info("processGCP: gcp root=" + gcpBase);

        // LOGICAL_GCP_NAME changes only the child name used under gcpBase; the checks above used
        // the tag's name.
        String logicalRefName = referenceName;
        if (options.containsKey("LOGICAL_GCP_NAME"))
            logicalRefName = (String) options.get("LOGICAL_GCP_NAME");

        CoreNode gcpNode = null;
        boolean wasCreated = false;
        if (gcpBase != null) {
            // An existing definition is reused and its attributes are overwritten, and it is
            // pushed as old. A new one is created with type 200 inside a temporary session and
            // pushed as new.
            if (gcpBase.hasChild(logicalRefName)) {
                gcpNode = gcpBase.getExpectedChild(logicalRefName);
                if (trace.general)
                    trace.info("overwriting existing GCP definition!");
            } else {
                if (trace.general)
                    trace.info("Creating " + gcpBase.toString() + '/' + logicalRefName);

                // create the new definition in the temporary session
                createTemporarySession();
                gcpBase = translateToTemporarySession(gcpBase);

                gcpNode = gcpBase.createChild((short) 200, logicalRefName, false, null, transientGcpData);
                wasCreated = true;
            }
        }
        setAttributes(gcpNode, atts);
        pathStack.push(gcpNode, wasCreated);
    }

    public void processInclude(String name, Attributes atts) {
        // Commits pending changes before the nested parse starts. A missing file-path attribute
        // then makes the element a no-op.
        session.commit();

        String filePath = atts.getValue("file-path");
        if (filePath != null) {
            // The path is resolved against location and must canonicalize inside it. An
            // IOException while resolving counts as outside, which is fatal, as is a missing file.
            File includeFile = new File(location, filePath);
            boolean insideLocation;
            try {
                insideLocation = isInsideLocation(location, includeFile);
            } catch (IOException ex) {
                insideLocation = false;
            }
            if (!insideLocation) {
                String msg = "**** ERROR: file \"" + filePath + "\" is outside the include location! *****";
                if (trace.general)
                    trace.error(msg);
                session.logError(0, msg);
                throwFatalError(msg);
            } else if (includeFile.exists()) {
                try {
                    // The nested file shares this handler's options and logical root, and receives
                    // the main session only in main-session mode. Any exception it throws is
                    // logged and turned into a fatal error.
                    CoreXml.readXMLAlternateRoot(includeFile, useMainSession ? session : null, useRoot, options);
                } catch (Exception ex) {
                    if (trace.general)
                        trace.error("Exception: ", ex);
                    session.logError(0, ex.toString());
                    throwFatalError("Cannot parse include \"" + filePath + "\" " + ex);
                }
            } else {
                String msg = "**** ERROR: file \"" + filePath + "\" not found! *****";
                if (trace.general)
                    trace.error(msg);
                session.logError(0, msg);
                throwFatalError(msg);
            }
        }

    }

    /**
     * Canonical paths resolve ".." segments before the prefix test. Appending the separator stops
     * a sibling directory from matching: with base "/a/inc", "/a/inc2/x" fails while "/a/inc/x"
     * passes.
     */
    private static boolean isInsideLocation(File base, File file) throws IOException {
        String basePath = (base != null ? base : new File("")).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * Evaluates the location expression relative to the current top and pushes the result as old,
     * so nested elements are matched against existing children. An invalid expression throws
     * CJRuntimeException.
     */
    private void processLocation(String ignoredName, Attributes attrs) {
        String locationPath = attrs.getValue("location");
        CoreNode locationNode;
        try {
            locationNode = getTopOfPathStack().evalToNode(locationPath);
        } catch (CoreExpressionException e) {
            String msg = "Exception evaluating expression \"" + locationPath + "\".  Reason: ";
            if (trace.general)
                trace.error(msg, e);
            throw new CJRuntimeException(msg + e);
        }
        pathStack.push(locationNode, false);
    }

    private void processEval(String name, Attributes atts) {

        // use "absolute-path", falling back to "node"
        String absolutePath = atts.getValue("absolute-path");
        // "absolute-path" takes precedence over "node" when both are given.
        String pathToNode = absolutePath != null ? absolutePath : atts.getValue("node");

        // failing to specify the node is a definite error
        if (pathToNode == null) {
            // A missing path is logged but not thrown; parsing continues with a null entry.
            String errorMsg = "There was an \"EVAL\" tag with no \"absolute-path\", or \"node\" attribute in " + getSourceLocation();

            if (trace.general)
                trace.error(errorMsg);

            // make sure this goes into the event log rather than merely the CJDebug log
            session.logError(0, errorMsg);
        }

        CoreNode evalNode = null;
        if (pathToNode != null) {
            try {
                evalNode = getTopOfPathStack().evalToNode(pathToNode);
            } catch (CoreExpressionException e) {
                if (trace.general) {
                    trace.error("Can't find node \"" + pathToNode + "\".", e);
                }
            }
        }
        // Exactly one entry is pushed, even on failure, so that endElement's pop stays balanced. A
        // null entry makes nested elements find no parent.
        pathStack.push(evalNode, false);

        if (evalNode == null) {
            String msg = "The path for \"EVAL\" , \"" + pathToNode + "\" is not valid in " + getSourceLocation();

            if (trace.general)
                trace.error(msg);

            // make sure this goes into the event log rather than merely the CJDebug log
            session.logError(0, msg);
        }
    }

    /**
     * Called when a CoreNode element is found.
     */
    public void processCoreNode(String name, Attributes atts) {
        short nodeType = -1;
        boolean skipThisNode = false;
        try {
            // Resolves the tag name as a node type, then through the alias tables. An unknown name
            // either skips its whole subtree, when IGNORE_UNKNOWN_NODETYPES is true, or sets
            // skipThisNode and records a parse error.
            nodeType = NodeType.toNodeType(name);
        }
        catch (NodeType.NodeTypeException nte) {
            // still might be an alias - check it out
            for (int i = 0; i < nodeTypeAlias.length; i++) {
                if (nodeTypeAlias[i].equalsIgnoreCase(name)) {
                    nodeType = nodeTypeAliasValue[i];
                    break;
                }
            }

            if (nodeType < 0) {     // not an alias either
                boolean ignoreUnknown = false;
                if (options.containsKey("IGNORE_UNKNOWN_NODETYPES"))
                    ignoreUnknown = ((Boolean)options.get("IGNORE_UNKNOWN_NODETYPES")).booleanValue();
                if (ignoreUnknown) {
                    if (trace.on)
                        trace.error("Ignoring unknown node type \"" + name + "\" and all children");
                    // Pushing null as new leaves every nested element without a parent, so the
                    // whole subtree creates nothing.
                    pathStack.push(null, true);
                    return;
                }

                String msg = "Unknown Node Type \"" + name + "\"";

                if (trace.general)
                    trace.error(msg);
                session.logError(0, msg);
                skipThisNode = true;
                // we set a flag and complain later
                setParseError(msg);
            }
        }

        // Get the parent node from atop the pathStack
        CoreNode parent = getTopOfPathStack();

        // Now get the referenceName from the attributes and see if it's already there
        String referenceName = atts.getValue("reference-name");
        // ROOT_NAME overrides the reference name of the first node built here and is then removed,
        // so later nodes use their own attribute.
        if (options.containsKey("ROOT_NAME")) {
            referenceName = (String) options.get("ROOT_NAME");
            options.remove("ROOT_NAME");      // ROOT_NAME only applies to one node
        }

        // Nodes of category 67108864 are built in a temporary session, so the parent is translated
        // into it first. endElement checks the same category when the node closes.
        if (parent != null && !skipThisNode && NodeType.isInCategory(nodeType, 67108864)) {
            createTemporarySession();
            parent = translateToTemporarySession(parent);
        }

		// Permit invalid reference names for VARIABLE placeholders
		if (nodeType == 38
				&& !isValidReferenceName(referenceName)) {
			referenceName = "~dummy";
		} 
		// Permit invalid reference names for ROLE placeholders
		else if (nodeType == 18
				&& !isValidReferenceName(referenceName) && parent != null) {
			referenceName = parent.makeUniqueRefName("role");
		}

		CoreNode coreNode = null;
		boolean isNew = true;

		// An existing child with this name is reused rather than duplicated, and it is pushed as
		// old with isNew false.
		try {
			if (!skipThisNode && parent != null
					&& parent.hasChild(referenceName)) {
				coreNode = parent.getChild(referenceName);
				isNew = false;
			}
		} catch (CoreNotFoundException e) {
			// can't happen since we checked
			coreNode = null;
		}

        //-----------------------------------------------------------------------
        // coreNode == null means the node has never existed

        // Modifying an existing node
        if (coreNode != null) {
            // An existing node that is now a mount point is skipped, and null is pushed so that
            // its nested elements are skipped as well.
            if (coreNode.getIsMountPoint()) {
                if (trace.verbose) {
                    trace.info("Skipping node (" + coreNode.toString() + ") in input XML because it is now a Mount Point or a child thereof.");
                }
                coreNode = null;
                skipThisNode = true;
            }
            else if (!pathStack.topIsOld() && trace.verbose) {
                trace.info("Modifying existing node: parent=" + parent.toString() + " referenceName='" + referenceName + "'");
            }
        }
        if (!skipThisNode) {
            if (parent != null && coreNode == null) {
                // Create nodes read-only if the parent is a permanently read-only node
                //   or if the parent is a mount point.
                boolean readOnly = parent.getIsXMLOnlyNode()  ||  parent.getIsMountPoint();
                // A node created under an XML-only or mount-point parent is made read-only. The
                // check below logs a fault when a new node reports itself temporary under a
                // non-temporary parent, but the node is still kept and pushed.
                coreNode = parent.createChild(nodeType, referenceName, doAutoSort(parent), null, readOnly);
                if (coreNode.getIsTemporaryNode() && !parent.getIsTemporaryNode() && !readOnly) {
                    String msg = coreNode + " is invalid - cannot be a temporary node";
                    session.logError(0, msg);
                    CJProduct.logFault(msg);
                }
            }
        }
        // Runs even when coreNode is null, so invalid attribute names on skipped nodes are still
        // reported.
        setAttributes(coreNode, atts);
        pathStack.push(coreNode, isNew);
    }

    /**
     * Returns false here; it is passed to createChild as the sort flag for each new node.
     */
    protected boolean doAutoSort(CoreNode parent) {
        return false;
    }

	/**
	 * Handles each attribute on its own, and any exception is logged and recorded as a parse error
	 * before moving to the next one. "cloneSource" is skipped. reference-name is skipped because
	 * it was already used to find or create the node. DBID, PARENT_DBID and CHILDREN_CATS are
	 * rejected. NEXT_BLOB_DBID is ignored. Extensible attributes are rejected because they need a
	 * language.
	 */
	private void setAttributes(CoreNode coreNode, Attributes atts) {
		int len = atts.getLength();
		for (int i = 0; i < len; i++) {
			String atName = atts.getLocalName(i);
			if (!atName.equals("cloneSource")) {
				try {
					if (atName.equals("flags")) {
						if (coreNode != null) {
							coreNode.setFlagsFromXml(atts.getValue(i));
						}
					} else if (atName.equals("display-name_default")) {
						coreNode.setAttribute(CoreNode.DISPLAY_NAME_KEY,
								(String) keys.get(atts.getValue(i)));
					} else {
						NodeAttribute na = NodeAttribute.lookup(atName, true);
						// If lookup finds nothing for a name such as "text_x", that name is set as
						// the TEXT attribute.
						if (na == null && atName.startsWith("text_")) {
							na = CoreNode.TEXT;
						}

						if (na == null) {
							// Unknown names starting with "template-name" are skipped silently;
							// any other unknown name is reported.
							if (!atName.startsWith("template-name")) {
								String msg = "Invalid attribute '" + atName
										+ '\'';
								if (trace.on)
									trace.error(msg);
								session.logError(0, msg);
								setParseError(msg);
							}
							continue;
						}

						if (na == CoreNode.REFERENCE_NAME) {
							continue;
						}

						if (na == CoreNode.DBID || na == CoreNode.PARENT_DBID
								|| na == CoreNode.CHILDREN_CATS) {
							String msg = "Cannot specify attribute '" + atName
									+ '\'';
							if (trace.general)
								trace.error(msg);
							session.logError(0, msg);
							setParseError(msg);
							continue;
						}

						if (na == CoreNode.NEXT_BLOB_DBID) {
							// allow to continue - this will be ignored
						}

						else if (na.isExtensible()) {
							String msg = "Must specify language for '" + atName
									+ '\'';
							if (trace.general)
								trace.error(msg);
							session.logError(0, msg);
							setParseError(msg);
						} else if (coreNode != null) {
							// VALUE is set as a raw string; every other attribute goes through
							// setAttribute.
							if (na == CoreNode.VALUE) {
								coreNode.setRawValueString(atts.getValue(i));
							} else {
								coreNode.setAttribute(na, atts.getValue(i));
							}
						}
					}
				} catch (Exception ex) {
					String msg = "Cannot set attribute '" + atName
							+ "' to value '" + atts.getValue(i) + '\'';
					if (trace.general)
						trace.error(msg, ex);
					session.logError(0, msg + ' ' + ex);
					setParseError(msg);
				}
			}
		}
	}

	/**
	 * Turns the CJDataValueException from RefName.validate into a false result.
	 */
	private boolean isValidReferenceName(String referenceName) {
		try {
			RefName.validate(referenceName);
			return true;
		} catch (CJDataValueException e) {
			return false;
		}
	}

    /**
     * Does nothing in main-session mode. Otherwise a session holding more than 15000 cached nodes
     * is committed and closed, and a new session is opened with context 0. root is translated into
     * the new session, while nodes already on the stack are translated lazily by
     * getTopOfPathStack.
     */
    protected void createTemporarySession() {
        if (!useMainSession) {
            if (session != null && session.countNodesInCache() > 15000) {
                closeTemporarySession(true);
            }
            if (session == null) {
                try {
                    session = CoreDataSession.open(5);
                    session.setContext(0);
                    if (root != null) root = translateToTemporarySession(root);
                } catch (CoreDatabaseException e) {
                    String msg = "Exception while switching to temporary CoreDataSession: " + e;
                    if (trace.general)
                        trace.error(msg, e);
                    CoreDataSession.getRootSession().logError(1002, msg);
                    throwFatalError(msg);
                }
            }
        }
    }

    /**
     * The session field is set to null in both modes, so a later createTemporarySession can open a
     * new one.
     */
    protected void closeTemporarySession(boolean commit) {
        if (session != null && !useMainSession) {
            if (commit) session.commit();
            session.close();
        }
        session = null;
    }

    /**
     * Returns the current session's counterpart of a node from another session. A lookup failure
     * is logged to the root session and made fatal.
     */
    protected CoreNode translateToTemporarySession(CoreNode node) {
        try {
            return session.getCorrespondingCoreNode(node);
        } catch (CoreDatabaseException e) {
            String msg = "Exception while switching to temporary CoreDataSession: " + e;
            if (trace.general)
                trace.error(msg, e);
            CoreDataSession.getRootSession().logError(1002, msg);
            throwFatalError(msg);
            return null;    // should never get here
        }

    }

    /**
     * Marks which entries are existing nodes. oldNodeDepth is the stack size right after the
     * latest old push, lowered to the current size whenever a pop goes below it. For example,
     * push(root,false) gives depth 1 and topIsOld true; push(useRoot,true) gives size 2 and false;
     * one pop brings size back to 1 and true again.
     */
    public class NewNodeSmartStack extends Stack {
        private int oldNodeDepth = 0;

        NewNodeSmartStack() {
            super();
        }

        public boolean topIsOld() {
            return oldNodeDepth == size();
        }

        /**
         * The one-argument push counts its entry as old.
         */
        public Object push(Object o) {
            if (trace.general)
                trace.info("Hey! you should't call the old push( Object item)!");
            oldNodeDepth = size() + 1;
            return super.push(o);
        }

        public Object push(Object o, boolean isNewNode) {
            if (!isNewNode)
                oldNodeDepth = size() + 1;
            return super.push(o);
        }

        public Object pop() {
            Object rval = super.pop();
            if (size() < oldNodeDepth) {
                oldNodeDepth = size();
            }
            return rval;
        }
    }

    /**
     * These are parallel arrays matched by index and compared ignoring case in processCoreNode, so
     * both must keep the same length and order.
     */
    static final String[] nodeTypeAlias = {"DEVICE-ROUTER", "DEVICE-HALF-ROUTER", "DEVICE-MODULE", "EXPANDER"};
    static final short[] nodeTypeAliasValue = {234, 238, 203, 240};
}
