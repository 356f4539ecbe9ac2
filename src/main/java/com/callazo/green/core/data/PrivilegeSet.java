/*
 * Represents one user's effective privileges as a BitSet of integer privilege codes, plus a
 * default answer for codes the BitSet cannot answer. A set is filled from a role node's
 * privilegeList in the core database. Several role sets are merged by OR-ing their bits and
 * pooling their role names, and hasPriv then answers each check. Static helpers translate between
 * codes, the names of the public constants (found by reflection) and localized display names read
 * from privileges.xml. The constant values are compared with the keys stored in role nodes and in
 * privileges.xml, so changing a value changes which stored entry it matches.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.XMLHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;

/**
 *  This class provides access to the various system privileges.
 *  
 *  @see #hasPriv(int)
 *  @see #getConstituateSetNames()
 */
public final class PrivilegeSet {
	private static final CJTrace trace = new CJTrace(PrivilegeSet.class);
	
	public static final int INHERIT = 0;
	
    /** 
     *  Can view the Geographic tree.
     *  Also can view the Network tree and (when appropriate) Configuration Tree.
     *  @see #VIEW_NET_TREE
     *  @see #VIEW_CONFIG_TREE
     */
	public static final int VIEW_FIRST_PRIV = 1;
    /**
     * VIEW_FIRST_PRIV shares value 1 with VIEW_GEO_TREE, as EDIT_FIRST_PRIV and FUNC_FIRST_PRIV do
     * with 100 and 200. For such a pair, getMemberNameFromNumber may return either name, depending
     * on the order in which getFields lists them.
     */
    public static final int VIEW_GEO_TREE = 1;
    
    /** 
     *  Can view the Network tree.
     *	Also can view the Configuration tree.
     *  @see #VIEW_CONFIG_TREE
     */
    public static final int VIEW_NET_TREE = 2;
    public static final int VIEW_CONFIG_TREE = 3;
    public static final int VIEW_GRP_TREE = 4;
    public static final int VIEW_ADMINISTRATOR_ONLY = 5;
    public static final int VIEW_USER_CATEGORY_1 = 6;
    public static final int VIEW_USER_CATEGORY_2 = 7;
    public static final int VIEW_USER_CATEGORY_3 = 8;
    public static final int VIEW_USER_CATEGORY_4 = 9;
    public static final int VIEW_USER_CATEGORY_5 = 10;
    public static final int VIEW_EVENTS = 11;
    public static final int VIEW_LOGIC = 12;
    
	public static final int EDIT_FIRST_PRIV = 100;
	
	/** Can edit Setpoint Parameter properties */
    public static final int EDIT_SETPOINT_PARAMETERS = 100;

     /** Can edit Tuning and Logic parameter properties */
    public static final int EDIT_TUNING_AND_LOGIC_PARAMETERS = 101;
    
     /** Can edit Manual Override properties.
     *  Can modify the Out of service and value for binary
     *  and multistate points.
     */
    public static final  int EDIT_MANUAL_OVERRIDE_PARAMETERS = 102;
    
     /** Can edit Parameter Setup properties. */
    public static final int EDIT_POINT_SETUP_PARAMETERS = 103;
    
    public static final int EDIT_RESTRICTED = 104;
    public static final int EDIT_ADMINISTRATOR_ONLY = 105;
    public static final int EDIT_CATEGORY_ASSIMENT = 106;
    public static final int EDIT_HISTORY_RESET = 107;
     /** Can edit trend setup  */
    public static final int EDIT_TREND_SETUP = 108;
    public static final int EDIT_CALIBRATION_PARAMETERS = 109;
    public static final int EDIT_HARDWARE_DEVICE_PARAMETERS = 110;
    public static final int EDIT_CRITICAL_CONFIGURATION = 111;
    
    /** Can change area names */
    public static final int EDIT_AREA_NAME = 112;
    
    /** Can change equipment names */
    public static final int EDIT_EQUIPMENT_NAME = 113;
    
    public static final int EDIT_ALARM_MESSAGES_AND_ACTIONS = 114;
    public static final int EDIT_ALARM_CONFIGURATION = 115;
    public static final int EDIT_SETPOINT_BANDS = 116;
    public static final int EDIT_NOTATIONS = 117;
   
    public static final int FUNC_FIRST_PRIV = 200;
    public static final int FUNC_MAINTAIN_SYSTEM_PARAMS = 200;
    public static final int FUNC_MAINTAIN_SECURITY = 201;
    /** Can change and save schedules */
    public static final int FUNC_MAINTAIN_SCHEDULES = 202;
    public static final int FUNC_MAINTAIN_SCHEDULE_GROUPS = 203;		
    public static final int FUNC_MAINTAIN_CATEGORIES = 204;
    public static final int FUNC_MAINTAIN_ALARM_TEMPLATES = 206;
    public static final int FUNC_ACKNOWLEDGE_NONCRITICAL_ALARMS = 207;
    public static final int FUNC_ACKNOWLEDGE_CRITICAL_ALARMS = 208;
    public static final int FUNC_DELETE_NONCRITICAL_ALARMS = 209;
    public static final int FUNC_DELETE_CRITICAL_ALARMS = 210;
    public static final int FUNC_DOWNLOAD_DEVICE = 211;
    public static final int FUNC_MANUAL_COMMANDS = 212;
    public static final int FUNC_SYSTEM_SHUTDOWN = 213;
    public static final int FUNC_ENGINEER_SYSTEM = 214;
    public static final int FUNC_MAINTAIN_GRAPHS_AND_REPORTS = 215;
    public static final int FUNC_MAINTAIN_CONNECTIONS = 216;
    public static final int FUNC_REMOTE_FILE_MANAGEMENT = 217;
    public static final int FUNC_FORCE_NONCRITICAL_ALARMS = 218;
    public static final int FUNC_FORCE_CRITICAL_ALARMS = 219;
    public static final int FUNC_REMOTE_DATA_ACCESS = 220;
    public static final int FUNC_AUDIT_LOG_REPORT = 221;
    public static final int FUNC_COMMISSIONING_TOOLS = 222;
    public static final int FUNC_DO_NOT_AUDIT_SOAP_CHANGES = 223;
    public static final int FUNC_PROGRAM_OPERATIONS = 224;
    public static final int FUNC_MAINTAIN_SEMANTICS = 225;
    public static final int FUNC_MANUAL_CMD_FILEIO = 250;
    public static final int FUNC_MANUAL_CMD_ADV_FIELD = 251;
    public static final int FUNC_MANUAL_CMD_UNRESTRICTED = 252;
    public static final int FUNC_CHANGE_MY_SETTINGS = 253;
    
/* Individual interop privileges */
    public static final int EDIT_INTEROP_PRIVILEGE_1 = 301;
    public static final int EDIT_INTEROP_PRIVILEGE_2 = 302;
    public static final int EDIT_INTEROP_PRIVILEGE_3 = 303;
    public static final int EDIT_INTEROP_PRIVILEGE_4 = 304;
    public static final int EDIT_INTEROP_PRIVILEGE_5 = 305;
    public static final int EDIT_INTEROP_PRIVILEGE_6 = 306;
    public static final int EDIT_INTEROP_PRIVILEGE_7 = 307;
    public static final int EDIT_INTEROP_PRIVILEGE_8 = 308;
    public static final int EDIT_INTEROP_PRIVILEGE_9 = 309;
    public static final int EDIT_INTEROP_PRIVILEGE_10 = 310;
    public static final int EDIT_INTEROP_PRIVILEGE_11 = 311;
    
    public static final int EDIT_TABLETYPE_STATUS_DISPLAY = 401;
    public static final int EDIT_TABLETYPE_MAINTENANCE = 402;
    public static final int EDIT_TABLETYPE_USER_CONFIG = 403;
    public static final int EDIT_TABLETYPE_SERVICE_CONFIG = 404;
    public static final int EDIT_TABLETYPE_SETPOINT = 405;
    public static final int EDIT_TABLETYPE_SCHEDULES = 406;

    public static final int FUNC_CHECKED_BY = 501;
    public static final int FUNC_APPROVED_BY = 502;
    public static final int FUNC_DELETE_SIGNATURE = 503;
    /**
     * Serves only as the initial size hint for the loaded BitSets. BitSet grows when a bit is set,
     * so a stored key at or above this value is still kept and checked.
     */
    public static final int LAST_PRIVILEGE_MARKER = 504;
    
    @SuppressWarnings("unused")
	public static final int XXX_PROGRAM = 999;
	
	/**
	 * hasPriv returns true for these three codes before looking at any bits, so even an empty or
	 * all-false set grants them.
	 */
	public static final int VIEW_ALWAYS = 1000;
	public static final int EDIT_ALWAYS = 1001;
    public static final int VIEW_MY_SETTINGS = 1002;
	/**
	 * Returned by getNumberFromMemberName for names it cannot resolve; because it is negative,
	 * hasPriv answers it with defaultPriv.
	 */
	public static final int UNKNOWN = -1;

	/**
	 * Role reference name that ensureAdminPrivilegesAreSet treats like the administrator role, but
	 * only while CJProduct.doesMultiplePrivilegeSets() is false.
	 */
	public static final String INSTALLER = "installer";

	/**
	 * Null until role data is loaded or merged; while it is null, every check except the three
	 * always-granted codes returns defaultPriv.
	 */
	private BitSet boolPrivs;
	/**
	 * Answer for codes at or beyond the BitSet's length. It is false for every set built from role
	 * data or by union, so only new PrivilegeSet(true) grants unlisted codes.
	 */
	private boolean defaultPriv;
	/**
	 * Reference names of every role node loaded into this set, pooled across augmentPrivilegeSet
	 * calls; a duplicate name is stored once.
	 */
	private final Set<String> constituateSetNames = new HashSet<String>();

	public PrivilegeSet() {
		boolPrivs = null;
		defaultPriv = false;
	}

	/**
	 * With defVal true and no BitSet, hasPriv(FUNC_MAINTAIN_SECURITY) returns true, as does every
	 * other code.
	 */
	public PrivilegeSet(boolean defVal) {
		this();
		defaultPriv = defVal;
	}

    /**
     * Reads one role node; if its privilegeList is missing, the fault is logged and the set grants
     * only the always-granted codes.
     */
    public PrivilegeSet(CoreNode def) {
        this();
        loadData(def);
    }

    /**
     * Starts from an empty set with default false and ORs in each input, so a code is granted if
     * any input has its bit set. An empty list gives a set granting only the always-granted codes.
     */
    public static PrivilegeSet createUnionPrivilegeSet(List<PrivilegeSet> sets){
        PrivilegeSet set = new PrivilegeSet();
        for (PrivilegeSet privSet : sets){
            set.augmentPrivilegeSet(privSet);
        }
        return set;
    }

    /**
     * Names with no child under /trees/config/roles are skipped. If a CoreDatabaseException leaves
     * the session block, the roles merged so far are discarded and an all-false set is returned.
     */
    public static PrivilegeSet createUnionPrivilegeSetForNames(Collection<String> sets){
        try (CoreDataSession session = CoreDataSession.open()) {
            PrivilegeSet resultSet = new PrivilegeSet();
            CoreNode rolesRoot = session.getExpectedNode("/trees/config/roles");
            for (String name : sets){
                if (rolesRoot.hasChild(name)){
                    CoreNode roleNode = rolesRoot.getExpectedChild(name);
                    resultSet.augmentPrivilegeSet(new PrivilegeSet(roleNode));
                }
            }

            return resultSet;
        } catch (CoreDatabaseException ignored) {
        }

        return new PrivilegeSet(false);
    }

    /**
     * Grants every code listed under the configured privilegeList except the three administrator
     * codes; codes not listed stay false because the default is false. On a CoreDatabaseException
     * the bits set before the failure are kept, so the result may be partial or empty. No role
     * name is recorded.
     */
    public static PrivilegeSet makeNonAdminAllPrivileges() {
        PrivilegeSet privilegeSet = new PrivilegeSet(false);
        //Make a bitset for privileges
        privilegeSet.boolPrivs = new BitSet(LAST_PRIVILEGE_MARKER);
        try (CoreDataSession session = CoreDataSession.open()) {
            CoreNode privListBase = session.getExpectedNode("/trees/config/privileges/privilegeList");
            for (CoreNode privChild : privListBase.getChildren()) {
                int privNum = privChild.getIntAttribute(CoreNodeConstants.KEY);
                if (privNum != VIEW_ADMINISTRATOR_ONLY &&
                        privNum != FUNC_MAINTAIN_SECURITY &&
                        privNum != EDIT_ADMINISTRATOR_ONLY) {
                    privilegeSet.boolPrivs.set(privNum);
                }
            }
        } catch (CoreDatabaseException ignore) {
        }
        return privilegeSet;
    }

    /**
     * The three always-granted codes are checked first, and only then is the BitSet consulted.
     */
    public boolean hasPriv(int boolPriv) {
		if ((boolPriv == VIEW_ALWAYS) || (boolPriv == EDIT_ALWAYS) || (boolPriv == VIEW_MY_SETTINGS))
			return true;

		// BitSet.length() is one past the highest set bit, so any code above it, or any negative
		// code, falls back to defaultPriv. Example: with bits 1 and 200 set, length is 201;
		// hasPriv(200) reads the bit, while hasPriv(504) returns defaultPriv, which is false for a
		// loaded set.
		if (boolPrivs != null && boolPriv >= 0 && boolPriv  < boolPrivs.length()) {
			return boolPrivs.get(boolPriv);
		} else {
			return defaultPriv;
		}
	}
	
	/**
	 * Gets the set of all role names which were constituate of this privilege set.
	 * The returned set is immutable.
	 */
	public Set<String> getConstituateSetNames() {
		// The wrapper is a live view, so names added by later augmentPrivilegeSet calls appear in
		// it.
		return Collections.unmodifiableSet(constituateSetNames);
	}

	private void loadData(CoreNode def) {
		defaultPriv = false;
		boolPrivs = null;

		try {
			// Only children of node type 401 count. Each one's KEY attribute is the privilege
			// code, and its boolean value says whether that code is granted.
			List<CoreNode> boolSet = def.getChild("privilegeList").getChildrenByType((short) 401);

			boolPrivs = new BitSet(LAST_PRIVILEGE_MARKER);
			for (CoreNode node : boolSet) {
				int key = node.getIntAttribute(CoreNode.KEY);
				try {
					// An entry that cannot be read as a boolean is skipped, leaving that code
					// ungranted.
					if (node.asBoolean().getValue()) {
						boolPrivs.set(key);
					}
				} catch (CJDataValueException e) {
					// Skip un-parseable data
				}
			}

			// Runs after the loop because it reads the loaded FUNC_MAINTAIN_SECURITY bit. The role
			// name is recorded only if every step above succeeded.
			ensureAdminPrivilegesAreSet(def);
			constituateSetNames.add(def.getReferenceName());
		}
		catch (CoreNotFoundException ce) {
			// When privilegeList is absent the BitSet is never created, so boolPrivs stays null
			// and every check falls to the false default.
			CJProduct.logFault("Role definition is of wrong format",ce);
		}
	}

	private void ensureAdminPrivilegesAreSet(CoreNode def) {
		// Ensure that even if the Admin checkbox in the role definition has been manually disabled,
		// the FUNC_MAINTAIN_SECURITY, VIEW_ADMINISTRATOR_ONLY, EDIT_ADMINISTRATOR_ONLY and tree view
		// privileges are still turned on for the administrator role, the installer role (when
		// multiple privilege sets are not supported) and any role with FUNC_MAINTAIN_SECURITY
		if (("administrator".equals(def.getReferenceName())) || !CJProduct.doesMultiplePrivilegeSets() && (INSTALLER.equals(def.getReferenceName())) || boolPrivs.get(FUNC_MAINTAIN_SECURITY)){

				// && binds tighter than ||, so the administrator name or a loaded
				// FUNC_MAINTAIN_SECURITY bit is enough on its own to reach this block.
				boolPrivs.set(FUNC_MAINTAIN_SECURITY);
				boolPrivs.set(VIEW_ADMINISTRATOR_ONLY);
				boolPrivs.set(EDIT_ADMINISTRATOR_ONLY);
				boolPrivs.set(VIEW_CONFIG_TREE);
				boolPrivs.set(VIEW_GEO_TREE);
				boolPrivs.set(VIEW_NET_TREE);
		}
	} 

	/**
	 * Package-private merge used by both union factories. It forces defaultPriv to false, so
	 * merging into a set built with true stops it from granting unlisted codes, and an argument
	 * with null bits adds only its names. Example: bits {1,2} OR {2,200} gives {1,2,200}.
	 */
	void augmentPrivilegeSet(PrivilegeSet set) {
		defaultPriv = false;
		constituateSetNames.addAll(set.constituateSetNames);
		if (set.boolPrivs != null)
		{
			if (boolPrivs == null)
				boolPrivs = new BitSet(1);
			boolPrivs.or(set.boolPrivs);
		}
	}


	/**
	 * Returns the number corresponding with the specified privilege member name.
	 */
	public static int getNumberFromMemberName(String name)
	{
		try {
			// Upper-casing lets "func_maintain_security" resolve to 201. A name that matches no
			// public field falls through to the numeric parse: "215" gives 215, and "abc" gives
			// UNKNOWN.
			return PrivilegeSet.class.getField(name.toUpperCase()).getInt(null);
		} catch (NoSuchFieldException e) {
			try {
				// not a keyword, maybe it's just a number.
				return Integer.parseInt(name);
			} catch (NumberFormatException nfe) {
				return UNKNOWN;
			}
		} catch (IllegalAccessException e) {
			try {
				// not a keyword, maybe it's just a number.
				return Integer.parseInt(name);
			} catch (NumberFormatException nfe) {
				return UNKNOWN;
			}
		}
	}

	/**
	 * Returns the name of the field holding the specified number, or UNKNOWN if there is none.
     * See getPrivilegeDisplayName() for the display name.
	 */
	public static String getMemberNameFromNumber(int priv)
	{
		// Scans every public field in reflection order and returns the first one whose int value
		// equals priv; a field whose getInt fails is skipped.
		final Field[] fields = PrivilegeSet.class.getFields();
		for (Field field : fields) {
			try {
				if (field.getInt(null) != priv)
					continue;

				return field.getName();
			} catch (Exception ignored) {
			}
		}
		// This is the same text as the UNKNOWN constant's own name, so getMemberNameFromNumber(-1)
		// and an unmatched code give identical results.
		return "UNKNOWN";
	}

	/**
	 * Returns the display name for the specified privilege.
	 */
	public static String getPrivilegeDisplayName(int priv) {
        try {
            // privileges.xml is parsed again on every call, so toString parses it once per granted
            // code.
            Document doc = XMLHelper.JDOMParse(new File(CJProductDirectories.getXmlfilesDir(), "privileges.xml"), false, true);
            @SuppressWarnings("unchecked")
            final List<Element> nodes = doc.getRootElement().getChild("SETDEF").getChildren("NODE");

            String privStr = Integer.toString(priv);
            for (Element node : nodes) {
                // Matches each NODE under SETDEF by its KEY attribute written as a decimal string.
                // A match with no display key, or with no translation for the system locale, does
                // not end the scan.
                if (privStr.equals(node.getAttributeValue(CoreNode.KEY.toString()))) {
                    String key = node.getAttributeValue(CoreNode.DISPLAY_NAME_KEY.toString());
                    if (key != null) {
                        String result = LanguageManager.getLanguageManager().lookupKey(LanguageManager.getSystemLocale(), key);
                        if (result != null) {
                            return result;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing file or SETDEF element, is logged only when tracing
            // is on, and the method then returns the fallback below.
            if (trace.on) {
                trace.error("Error reading privileges to get display name", e);
            }
        }
        // Example: an unlisted code 999 yields "UNKNOWN_999".
        return "UNKNOWN_" + priv;
    }

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();

		// Lists the display names of granted codes, one per CRLF-terminated line. A null or empty
		// BitSet gives the fixed message even when defaultPriv is true.
		if (boolPrivs != null && boolPrivs.length() > 0) {
			for (int i = 0; i < boolPrivs.length(); i++) {
				if (boolPrivs.get(i))
					buf.append(getPrivilegeDisplayName(i)).append("\r\n");
			}
		} else {
            buf.append("Set has no privileges enabled.");
		}
		return buf.toString();
	}
}
