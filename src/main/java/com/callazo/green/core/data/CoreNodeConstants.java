/*
 * Declares the shared catalogue of node attributes for the core: six short field-type codes, a set
 * of string length limits, and a long run of NodeAttribute constants created when the interface is
 * initialized. The attributes fall into structural columns, boolean flags that each carry one flag
 * bit, post-write companions that take another attribute as an argument, and plain attributes
 * built from a name plus an optional short name, field type or number. The type codes and length
 * limits come first because the constructors below take them as arguments. A companion must be
 * declared after the attribute it names. As interface fields, every constant is implicitly public,
 * static and final, and any class that implements the interface can use them by simple name.
 */
package com.callazo.green.core.data;

/**
 * Common node attribute declarations that are used in the core.
 */
public interface CoreNodeConstants
{
    // FieldTypes
    public static final short BOOL=401;         // FLDT_BOOL
    /**
     * The field-type codes are short values between 401 and 407 and are not declared in numeric
     * order: BOOL 401, UNS 402, INT 403, DOUBLE 405, OCTSTR 406, CHRSTR 407. No constant here uses
     * 404. Each is passed as the field-type argument of the constructors below, so changing a
     * number changes the type of every attribute that uses it.
     */
    public static final short INT = 403;        // FLDT_INT;
    public static final short CHRSTR = 407;     // FLDT_CHRSTR
    public static final short DOUBLE = 405;     // FLDT_DBL;	// 8-byte floating point
    public static final short OCTSTR = 406;
    /**
     * DEFAULT_UNS_VALUE, near the end of the list, is the only attribute in this file that uses
     * UNS.
     */
    public static final short UNS = 402;   // FLDT_UNS;

    /**
     * Limits passed as the last argument of the six-argument constructor. Only REFERENCE_NAME,
     * VALUE, TEXT, NOTATIONS, GCP_TEXT, MARKERP and SCREEN_MARKERP use that form, so every other
     * attribute passes no length here. The reference-name limit, 60, is far below the 8192 used by
     * the string limits.
     */
    public static final int REFERENCE_NAME_MAX_LENGTH = 60;
    public static final int VALUE_MAX_LENGTH = 8192;
    /**
     * At 12288, half again as large as 8192, this limit applies only to NOTATIONS.
     */
    public static final int NOTATIONS_MAX_LENGTH = 12288;
    public static final int GCP_TEXT_MAX_LENGTH = 8192;
    /**
     * Both MARKERP and SCREEN_MARKERP use this limit, so changing it changes both.
     */
    public static final int MARKERP_MAX_LENGTH = 8192;
    /**
     * TEXT is the only attribute that uses this limit. It has the same value as VALUE_MAX_LENGTH
     * but is a separate constant, so either one can change without affecting the other.
     */
    public static final int TEXT_MAX_LENGTH = 8192;

    // add core tables/attributes
    // arguments: name, short name, criteria, field type, flag bit [, max length]
    public static final NodeAttribute DBID = new NodeAttribute("dbid", "id", 49, CHRSTR, 0);
	/**
	 * PARENT_DBID has the same criteria value (49), type (CHRSTR) and flag (0) as DBID and differs
	 * only in its names. CHILDREN_CATS also uses 49, but with INT.
	 */
	public static final NodeAttribute PARENT_DBID = new NodeAttribute("parent-dbid", "p-id", 49, CHRSTR, 0);

	/**
	 * The structural attributes in this block pass 0 as the flag argument. The boolean flags
	 * further down each pass a nonzero bit instead.
	 */
	public static final NodeAttribute NODE_TYPE = new NodeAttribute("node-type", "type", 1, CHRSTR, 0);

	/**
	 * REFERENCE_NAME and VALUE use the six-argument form, so each takes its own limit from the
	 * constants above: 60 for the reference name and 8192 for the value.
	 */
	public static final NodeAttribute REFERENCE_NAME = new NodeAttribute("reference-name", "ref", 1, CHRSTR, 0, REFERENCE_NAME_MAX_LENGTH);
	public static final NodeAttribute VALUE = new NodeAttribute("value", "v", 1, CHRSTR, 0, VALUE_MAX_LENGTH);
	/**
	 * SORT is the only attribute in this block with criteria 33, and it uses INT where its
	 * neighbours use CHRSTR.
	 */
	public static final NodeAttribute SORT = new NodeAttribute("sort", "s", 33, INT, 0);
	public static final NodeAttribute CHILDREN_CATS = new NodeAttribute("children-cats", "c", 49, INT, 0);

	/**
	 * Each boolean flag passes BOOL and a flag value that is a single power of two. No two flags
	 * share a value, so any combination can be OR'ed into one int without overlap. Flags in this
	 * file use criteria 40 or 56.
	 */
	public static final NodeAttribute IS_UPLOADED = new NodeAttribute("is-uploaded", "U", 40, BOOL, 1);
	public static final NodeAttribute IS_DOWNLOADED = new NodeAttribute("is-downloaded", "D", 40, BOOL, 2);
	/**
	 * IS_OPTIONAL uses 8. No flag in this file uses 4, and none uses 256, the bit between
	 * HAS_CHILDREN (128) and IS_VALUE_USER_PRESET (512).
	 */
	public static final NodeAttribute IS_OPTIONAL = new NodeAttribute("is-optional", "O", 40, BOOL, 8);
	public static final NodeAttribute IS_ABSENT = new NodeAttribute("is-absent", "A", 40, BOOL, 16);
	public static final NodeAttribute IS_READ_ONLY = new NodeAttribute("is-readonly", "R", 40, BOOL, 32);
	public static final NodeAttribute IS_MOMENTARY = new NodeAttribute("is-momentary", "M", 40, BOOL, 64);
	/**
	 * The bits are not listed in ascending order: 512 and 1024 appear here, before HAS_CHILDREN's
	 * 128. Scan the whole block before choosing a bit for a new flag.
	 */
	public static final NodeAttribute IS_VALUE_USER_PRESET = new NodeAttribute("is-value-user-preset", "P", 40, BOOL, 512);
	public static final NodeAttribute IS_BUBBLE_UP_CHANGE = new NodeAttribute("is-bubble-up-change", "B", 40, BOOL, 1024);

	/**
	 * The criteria-56 flags are mixed in with the criteria-40 ones. HAS_CHILDREN uses the short
	 * name "*", as do IS_BLOB_CHILD, IS_DELTA_CHILD and IS_DELTA_BLOB_CHILD, so short names in
	 * this list are not unique. Only the long names and the bits tell these four apart.
	 */
	public static final NodeAttribute HAS_CHILDREN = new NodeAttribute("has-children", "*", 56, BOOL, 128);
	public static final NodeAttribute IS_MOUNT_POINT = new NodeAttribute("is-mount-point", "m", 56, BOOL, 2048);
	/**
	 * The blob master and child flags use adjacent bits, 4096 and 8192. The delta master and child
	 * flags do the same with 32768 and 65536.
	 */
	public static final NodeAttribute IS_BLOB_MASTER = new NodeAttribute("is-blob-master", "b", 56, BOOL, 4096);
	public static final NodeAttribute IS_BLOB_CHILD = new NodeAttribute("is-blob-child", "*", 56, BOOL, 8192);
	/**
	 * HAS_TEMP_CHILDREN_ONLY sits between the blob and delta flags, which use criteria 56, but it
	 * uses 40 itself.
	 */
	public static final NodeAttribute HAS_TEMP_CHILDREN_ONLY = new NodeAttribute("has-temp-children-only", "T", 40, BOOL, 16384);
	public static final NodeAttribute IS_DELTA_MASTER = new NodeAttribute("is-delta-master", "d", 56, BOOL, 32768);
	public static final NodeAttribute IS_DELTA_CHILD = new NodeAttribute("is-delta-child", "*", 56, BOOL, 65536);
	/**
	 * IS_DELTA_BLOB_CHILD, at 131072, is the last flag with criteria 56. Every flag after it uses
	 * 40.
	 */
	public static final NodeAttribute IS_DELTA_BLOB_CHILD = new NodeAttribute("is-delta-blob-child", "*", 56, BOOL, 131072);
	public static final NodeAttribute IS_TRANSPARENT = new NodeAttribute("is-transparent", "t", 40, BOOL, 262144);
	public static final NodeAttribute IS_NOT_SUB = new NodeAttribute("is-not-sub", "x", 40, BOOL, 524288);
	public static final NodeAttribute IS_DYNAMICALLY_CREATED = new NodeAttribute("is-dynamically-created", "C", 40, BOOL, 1048576);
	public static final NodeAttribute IS_INVISIBLE = new NodeAttribute("is-invisible", "I", 40, BOOL, 2097152);
	public static final NodeAttribute IS_NOT_AUDITED = new NodeAttribute("is-not-audited", "a", 40, BOOL, 4194304);
	public static final NodeAttribute IS_WRITE_LAST = new NodeAttribute("is-write-last", "w", 40, BOOL, 8388608);
	public static final NodeAttribute HAS_SECURITY = new NodeAttribute("has-security", "S", 40, BOOL, 16777216);
	public static final NodeAttribute IS_TREE_CHANGE_OBSERVER = new NodeAttribute("is-tree-change-observer", "o", 40, BOOL, 33554432);
	public static final NodeAttribute HAS_SCHEDULE = new NodeAttribute("has-schedule", "h", 40, BOOL, 67108864);
	public static final NodeAttribute NEEDS_PRE_FRESH = new NodeAttribute("needs-pre-fresh", "F", 40, BOOL, 134217728);
	/**
	 * PAR_NEEDS_WRITING holds the highest bit in use, 268435456 (2 to the 28th). Bits 29 and 30
	 * are the last ones below the sign bit of a Java int, and a literal of 2147483648 does not
	 * compile as an int.
	 */
	public static final NodeAttribute PAR_NEEDS_WRITING = new NodeAttribute("par-needs-writing", "p", 40, BOOL, 268435456);

    // Attributes
    public static final NodeAttribute DISPLAY_NAME = new NodeAttribute("display-name", "dsp", 4, CHRSTR, 0);
    /**
     * Companion attributes pass a NodeAttribute as the third argument, in place of criteria and
     * type. Here VALUE_POST_WRITE refers to VALUE and DISPLAY_NAME_POST_WRITE refers to
     * DISPLAY_NAME. Java rejects a forward reference by simple name in a static field initializer,
     * so the attribute being referred to must stay above its companion.
     */
    public static final NodeAttribute VALUE_POST_WRITE = new NodeAttribute("value-post-write", "vpw", VALUE, 0);
    public static final NodeAttribute DISPLAY_NAME_POST_WRITE = new NodeAttribute("display-name-post-write", "dnpw", DISPLAY_NAME, 0);
    /**
     * These attributes pass only a name and a short name. Whatever criteria, type or flag they end
     * up with is decided inside NodeAttribute, not here.
     */
    public static final NodeAttribute PRE_DELETE = new NodeAttribute("pre-delete", "pd");
    public static final NodeAttribute TREE_CHANGE_HANDLER = new NodeAttribute("tree-change-handler", "tch");
    public static final NodeAttribute DISPLAY_NAME_DEFAULT = new NodeAttribute("display-name-default", "dsp_default");
    public static final NodeAttribute DISPLAY_NAME_KEY = new NodeAttribute("display-name-key", "dspk");
    /**
     * WIRETRACE, TRENDEDBY and WT_REFERENCE pass a field type as the second argument instead of a
     * short name. The argument's static type, short rather than String, selects a different
     * constructor overload.
     */
    public static final NodeAttribute WIRETRACE = new NodeAttribute("wiretrace", CHRSTR);
    public static final NodeAttribute TRENDEDBY = new NodeAttribute("trendedby", CHRSTR);
    public static final NodeAttribute WT_REFERENCE = new NodeAttribute("wt_reference", CHRSTR);

    // tables
    public static final NodeAttribute DEFINITION = new NodeAttribute("definition", "def");
    public static final NodeAttribute STAGED_DEFINITION = new NodeAttribute("staged-definition", "staged");
    public static final NodeAttribute DISPLAY_DEFINITION = new NodeAttribute("display-definition", "dis-def");
    public static final NodeAttribute TARGET = new NodeAttribute("target", "tar");
    public static final NodeAttribute FILE_PATH = new NodeAttribute("file-path");
    public static final NodeAttribute OUTPUT = new NodeAttribute("output");
    public static final NodeAttribute INPUT = new NodeAttribute("input");
    /**
     * TARGET_POST_WRITE refers to TARGET, which is declared a few lines above. It has to stay
     * below TARGET for the reference to compile.
     */
    public static final NodeAttribute TARGET_POST_WRITE = new NodeAttribute("target-post-write", "tpw", TARGET, 0);
    public static final NodeAttribute ON_TARGET_DELETE = new NodeAttribute("on-target-delete");
    /**
     * TREE_TYPE and TREES use the name-and-type form to pass INT, with no short name.
     */
    public static final NodeAttribute TREE_TYPE = new NodeAttribute("tree-type", INT);
    public static final NodeAttribute TREES = new NodeAttribute("trees", INT);

    // references
    public static final NodeAttribute ACTION_SET = new NodeAttribute("action-set", "actset");
    public static final NodeAttribute ACTDEF = new NodeAttribute("actdef");
    public static final NodeAttribute DEFAULT = new NodeAttribute("default");
    public static final NodeAttribute GRAPHICS = new NodeAttribute("graphics");
    public static final NodeAttribute PROPERTIES = new NodeAttribute("properties");
    public static final NodeAttribute SCHEDULES = new NodeAttribute("schedules");
    public static final NodeAttribute EVENTS = new NodeAttribute("events");
    public static final NodeAttribute TRENDS = new NodeAttribute("trends");
    /**
     * TEXT uses "text" as both its long and short name, passes criteria 0, and takes
     * TEXT_MAX_LENGTH. NOTATIONS and GCP_TEXT later follow the same pattern with their own limits.
     */
    public static final NodeAttribute TEXT = new NodeAttribute("text", "text", 0, CHRSTR, 0, TEXT_MAX_LENGTH);
    public static final NodeAttribute HOVER_TEXT_KEY = new NodeAttribute("hover-text-key");
    public static final NodeAttribute IS_SERVLET = new NodeAttribute("is-servlet");
    public static final NodeAttribute EXPRESSION = new NodeAttribute("expression");
    public static final NodeAttribute ACCESS = new NodeAttribute("access", "acc");
    public static final NodeAttribute ACCESS_TYPE = new NodeAttribute("access-type", "acctyp");

    // attributes
    public static final NodeAttribute INSTANCE_NUMBER = new NodeAttribute("instance-number", "inum");
	/**
	 * VERSION_MISMATCH uses the three-argument form: name, short name, then field type (BOOL
	 * here).
	 */
	public static final NodeAttribute VERSION_MISMATCH = new NodeAttribute("version-mismatch", "ver", BOOL);

	/**
	 * These four file attributes each pass a distinct short name together with INT, using the same
	 * three-argument overload as VERSION_MISMATCH.
	 */
	public static final NodeAttribute PARFILENUM = new NodeAttribute("parfilenum", "pfn", INT);
	public static final NodeAttribute PARFILESIZE = new NodeAttribute("parfilesize", "pfs",INT);
	public static final NodeAttribute STATFILESIZE = new NodeAttribute("statfilesize", "sfs", INT);
	public static final NodeAttribute OSPCFILESIZE = new NodeAttribute("ospcfilesize", "ofs", INT);

	public static final NodeAttribute NETWORK_NUMBER = new NodeAttribute("network-number", "netnum", INT);
	public static final NodeAttribute AUTO_GEN = new NodeAttribute("auto-gen", "autogen", BOOL);
	public static final NodeAttribute MAC_ADDRESS = new NodeAttribute("mac-address");
	public static final NodeAttribute RAW_ADDRESS = new NodeAttribute("raw-address");
	public static final NodeAttribute MEDIA_TYPE = new NodeAttribute("media-type");
	public static final NodeAttribute PORT_IDENTIFIER = new NodeAttribute("port-identifier", INT);

	public static final NodeAttribute PRIV_VIEW = new NodeAttribute("priv-view", INT);
	public static final NodeAttribute PRIV_EDIT = new NodeAttribute("priv-edit", INT);
	public static final NodeAttribute PRIV_FUNC = new NodeAttribute("priv-func", INT);

	public static final NodeAttribute MEMBERS = new NodeAttribute("members");
	public static final NodeAttribute LOGIC = new NodeAttribute("logic");

	public static final NodeAttribute SCHEDULE_CAT = new NodeAttribute("schedule-cat", "sccat");
	public static final NodeAttribute EVENT_CAT = new NodeAttribute("event-cat", "evcat");

	public static final NodeAttribute MAXIMUM = new NodeAttribute("maximum", "min", INT);
	public static final NodeAttribute MINIMUM = new NodeAttribute("minimum", "max", INT);
	public static final NodeAttribute RES_NUMERATOR = new NodeAttribute("resnumerator", INT);
	public static final NodeAttribute RES_DENOMINATOR = new NodeAttribute("resdenominator", INT);
	/**
	 * RES_TOLERANCE and DISPLAY_RESOLUTION are the only attributes in this file typed DOUBLE. The
	 * neighbouring RESOLUTION uses INT.
	 */
	public static final NodeAttribute RES_TOLERANCE = new NodeAttribute("restolerance", DOUBLE);
	public static final NodeAttribute PRECISION = new NodeAttribute("precision", INT);
	public static final NodeAttribute ALLOWED = new NodeAttribute("allowed");
	public static final NodeAttribute CHARSET = new NodeAttribute("charset");
	public static final NodeAttribute MAXLENGTH = new NodeAttribute("maxlength", INT);
	public static final NodeAttribute RESOLUTION = new NodeAttribute("resolution", INT);		// 403
	public static final NodeAttribute DISPLAY_RESOLUTION = new NodeAttribute("display-resolution", DOUBLE);		// 405
	public static final NodeAttribute MAXBITS = new NodeAttribute("maxbits", INT);
	public static final NodeAttribute WIDTH = new NodeAttribute("width", INT);
	public static final NodeAttribute HEIGHT = new NodeAttribute("height", INT);
	public static final NodeAttribute URL = new NodeAttribute("url");
	public static final NodeAttribute UP = new NodeAttribute("up");
	public static final NodeAttribute DOWN = new NodeAttribute("down");
	public static final NodeAttribute DISABLED = new NodeAttribute("disabled", BOOL);
	public static final NodeAttribute EDITURL = new NodeAttribute("editurl");
	public static final NodeAttribute ALIGNMENT = new NodeAttribute("alignment");
	public static final NodeAttribute KEY = new NodeAttribute("key");
	public static final NodeAttribute MAX_PROGRAMS = new NodeAttribute("max-programs", INT);
	public static final NodeAttribute MAX_EXPANDERS = new NodeAttribute("max-expanders", INT);
	public static final NodeAttribute FIRMWARE = new NodeAttribute("firmware");
	/**
	 * NOTATIONS is the only attribute that uses the 12288 limit.
	 */
	public static final NodeAttribute NOTATIONS = new NodeAttribute("notations", "notations", 0, CHRSTR, 0, NOTATIONS_MAX_LENGTH);
	public static final NodeAttribute MOUNT = new NodeAttribute("mount");
	public static final NodeAttribute VENDOR_ID = new NodeAttribute("vendor-id");
	public static final NodeAttribute PHONE = new NodeAttribute("phone");
	public static final NodeAttribute FAX = new NodeAttribute("fax");
	public static final NodeAttribute EMAIL = new NodeAttribute("email");
	public static final NodeAttribute WEB = new NodeAttribute("web");
	public static final NodeAttribute TIME_ZONE = new NodeAttribute("time-zone");
	public static final NodeAttribute GMT_OFFSET = new NodeAttribute("gmt-offset");
	public static final NodeAttribute PRIORITY = new NodeAttribute("priority", INT);
	public static final NodeAttribute LOCATION = new NodeAttribute("location");
	public static final NodeAttribute PHANTOM = new NodeAttribute("phantom", BOOL);
	public static final NodeAttribute WEEK = new NodeAttribute("week");
	public static final NodeAttribute PRIV_FEAT = new NodeAttribute("priv-feat", INT);
	public static final NodeAttribute TASK = new NodeAttribute("task");
	public static final NodeAttribute ALLOWNULL = new NodeAttribute("allownull");
	public static final NodeAttribute SCREENFILE = new NodeAttribute("screen-file");
	public static final NodeAttribute INDIRECTLY_SAVED = new NodeAttribute("indirectly-saved", BOOL);
	public static final NodeAttribute DEVICE = new NodeAttribute("device");
	/**
	 * DEVICE_POST_WRITE refers to DEVICE on the line above, following the same companion pattern
	 * as the other post-write attributes, and must stay below it.
	 */
	public static final NodeAttribute DEVICE_POST_WRITE = new NodeAttribute("device-post-write", "dpw", DEVICE, 0);
	public static final NodeAttribute CONTROL_DEVICE = new NodeAttribute("control-device");
	public static final NodeAttribute MODEL_NUMBER = new NodeAttribute("model-number");
	public static final NodeAttribute MODEL_NAME = new NodeAttribute("model-name");
	public static final NodeAttribute NEEDS_DISCOVERY = new NodeAttribute("needs-discovery", BOOL);
	public static final NodeAttribute OLD_CCN_ELEMENT = new NodeAttribute("old_ccn_element", INT);
	public static final NodeAttribute DESCRIPTION = new NodeAttribute("description");
	public static final NodeAttribute GCP_TYPE = new NodeAttribute("gcp-type");
	public static final NodeAttribute LGNET_ID = new NodeAttribute("lgnet-id");
	public static final NodeAttribute LAST_SCAN = new NodeAttribute("last-scan", INT);
	/**
	 * GCP_TEXT, like TEXT and NOTATIONS, repeats its long name as its short name, passes criteria
	 * 0, and takes its own 8192 limit.
	 */
	public static final NodeAttribute GCP_TEXT = new NodeAttribute("gcp-text", "gcp-text", 0, CHRSTR, 0, GCP_TEXT_MAX_LENGTH);
	public static final NodeAttribute RESOURCES = new NodeAttribute("resources");
	public static final NodeAttribute MIN_SERVER_REVISION = new NodeAttribute("min-server-revision");
	public static final NodeAttribute VERSION = new NodeAttribute("version");
	public static final NodeAttribute SITE_NUMBER = new NodeAttribute("site-number");
	public static final NodeAttribute PARAMETERS = new NodeAttribute("parameters");
	public static final NodeAttribute STATUS = new NodeAttribute("status");
	public static final NodeAttribute TABLE = new NodeAttribute("table");
	/**
	 * NEXT_CHILD_NUMBER, TOOLS_LOCKED and NEXT_BLOB_DBID pass criteria 32, CHRSTR and flag 0. Even
	 * the values named as numbers are declared with a string type here.
	 */
	public static final NodeAttribute NEXT_CHILD_NUMBER= new NodeAttribute("next-child-number", "ncn", 32, CHRSTR, 0);
	public static final NodeAttribute TOOLS_LOCKED = new NodeAttribute("tools-locked", "tools-locked", 32, CHRSTR, 0);
	public static final NodeAttribute NEXT_BLOB_DBID = new NodeAttribute("next-blob-dbid", "nbd", 32, CHRSTR, 0);
	public static final NodeAttribute TABLE_TYPE = new NodeAttribute("table-type", INT);
	public static final NodeAttribute POC_INSTANCE = new NodeAttribute("poc-instance", INT);
	public static final NodeAttribute BLOCK_NUMBER = new NodeAttribute("block-number", INT);
	public static final NodeAttribute IS_BEING_DOWNLOADED = new NodeAttribute("is-being-downloaded", BOOL);
	public static final NodeAttribute WAIT_STATE = new NodeAttribute("wait-state");
	/**
	 * SEMANTICS uses the name, criteria, type and flag overload with no short name, and passes
	 * criteria 32. CHILD, HS_GUID and HS_LAST_GUID below use the same overload.
	 */
	public static final NodeAttribute SEMANTICS = new NodeAttribute("semantics", 32, CHRSTR, 0);
	public static final NodeAttribute MIXED = new NodeAttribute("mixed", BOOL);
	public static final NodeAttribute TEMPORARY_EDIT_HINT = new NodeAttribute("temp-hint", CHRSTR);
	public static final NodeAttribute ACTIONS_DISABLED = new NodeAttribute("actions-disabled", "actdis");
	public static final NodeAttribute REPORTS = new NodeAttribute("reports");
	public static final NodeAttribute SOURCE_TREE_ERROR = new NodeAttribute("source-tree-error");
	public static final NodeAttribute DISCONNECT = new NodeAttribute("disconnect", BOOL);
	public static final NodeAttribute TILDE_PARAMETER_PATH = new NodeAttribute("tilde-parameter-path");
	public static final NodeAttribute SOURCETREES = new NodeAttribute("sourcetrees", INT);
	public static final NodeAttribute DEFAULT_TAB = new NodeAttribute("default-tab");
	public static final NodeAttribute SUMMARY = new NodeAttribute("summary");
	public static final NodeAttribute CACHE_ACCESS = new NodeAttribute("cache-access");

	public static final NodeAttribute SIMPLECONFIG = new NodeAttribute("simpleconfig");
	public static final NodeAttribute SUBNET_MASK = new NodeAttribute("subnet-mask");
	public static final NodeAttribute SUBNET_PREFIX_LENGTH = new NodeAttribute("subnet-prefix-length");
	public static final NodeAttribute DEFAULT_GATEWAY = new NodeAttribute("default-gateway");
	public static final NodeAttribute AUTO_IP_CONFIG = new NodeAttribute("auto-ip-config");
	public static final NodeAttribute BBMD_ROUTER = new NodeAttribute("bbmd-router", BOOL);
	public static final NodeAttribute USE_DEFAULT_IP_ADDRESS = new NodeAttribute("use-default-ip-address");
	public static final NodeAttribute AUTO_ASSIGN_IPV6_ADDRESS = new NodeAttribute("auto-assign-ipv6-address");
	public static final NodeAttribute LINK_TYPE = new NodeAttribute("link-type");

	public static final NodeAttribute LOGIC_POPUP_SET = new NodeAttribute("logic-popup-set");

	public static final NodeAttribute LEVEL = new NodeAttribute("level");

	public static final NodeAttribute DOMAIN_PRIV = new NodeAttribute("domain-priv");
	public static final NodeAttribute SORT_TYPE = new NodeAttribute("sort-type");
	/**
	 * CHILD through DELETE all pass criteria 2, CHRSTR and flag 0, so they differ only by name.
	 */
	public static final NodeAttribute CHILD = new NodeAttribute("child", 2, CHRSTR, 0);
	public static final NodeAttribute CHILD_CHANGED = new NodeAttribute("child-changed", 2, CHRSTR, 0);
	public static final NodeAttribute EQUIP_RELOADDEF = new NodeAttribute("equip-reloaddef", 2, CHRSTR, 0);
	public static final NodeAttribute EQUIP_CHANGEDEF = new NodeAttribute("equip-changedef", 2, CHRSTR, 0);
	public static final NodeAttribute EQUIP_REVERTDEF = new NodeAttribute("equip-revertdef", 2, CHRSTR, 0);
	public static final NodeAttribute DELETE = new NodeAttribute("delete", 2, CHRSTR, 0);

	public static final NodeAttribute ACTION = new NodeAttribute("action");
	public static final NodeAttribute ACTION_CATEGORY = new NodeAttribute("action-category", "actcat");
	public static final NodeAttribute FACET = new NodeAttribute("facet");
	public static final NodeAttribute PROCESS_TYPE = new NodeAttribute("process-type");
	public static final NodeAttribute UITYPE = new NodeAttribute("uitype");
	public static final NodeAttribute HIDDEN = new NodeAttribute("hidden");
	public static final NodeAttribute LOCALE = new NodeAttribute("locale");
	public static final NodeAttribute ACTION_INSTANCE = new NodeAttribute("action-instance", "actinst");
	public static final NodeAttribute ALTURL = new NodeAttribute("alturl");
	public static final NodeAttribute PROMOTE_INSTANCES = new NodeAttribute("promote-instances");
	public static final NodeAttribute SHOW_SINGLE_INSTANCES = new NodeAttribute("show-single-instances");
	public static final NodeAttribute DOWNLOADABLE = new NodeAttribute("downloadable", BOOL);
	public static final NodeAttribute SHOW_IN_MODE = new NodeAttribute("show-in-mode");
	public static final NodeAttribute COPY_CATEGORY = new NodeAttribute("copy-category", "ccat");

	public static final NodeAttribute NAT_ADDRESS = new NodeAttribute("nat-address");
	public static final NodeAttribute NAT_CCN_PORT = new NodeAttribute("nat-ccn-port");

	public static final NodeAttribute HSVALUE = new NodeAttribute("hsvalue");
	/**
	 * HS_GUID and HS_LAST_GUID both pass criteria 32, CHRSTR and flag 0, matching SEMANTICS.
	 */
	public static final NodeAttribute HS_GUID = new NodeAttribute("hs_guid", 32, CHRSTR, 0);
	public static final NodeAttribute HS_LAST_GUID = new NodeAttribute("hs_last_guid", 32, CHRSTR, 0);

	public static final NodeAttribute REQUIRES_CHANGE_REASON = new NodeAttribute("requires-change-reason", "regchg", BOOL);

	public static final NodeAttribute CLASS = new NodeAttribute("class");
	public static final NodeAttribute PARAM = new NodeAttribute("param");
	public static final NodeAttribute ENABLE_PARAM = new NodeAttribute("enable-param");
	public static final NodeAttribute ENABLE_VALUE = new NodeAttribute("enable-value");
	public static final NodeAttribute OPERATION = new NodeAttribute("operation");
	public static final NodeAttribute REQUIRED = new NodeAttribute("required");
	public static final NodeAttribute SCHEMA_REF = new NodeAttribute("schema-ref");
	public static final NodeAttribute IMPLIED = new NodeAttribute("implied");
	public static final NodeAttribute CLOAKED = new NodeAttribute("cloaked");
	public static final NodeAttribute GROUP_BY = new NodeAttribute("group-by");
	public static final NodeAttribute TYPE_OF_DATA = new NodeAttribute("type-of-data");
	public static final NodeAttribute TIME_UNITS = new NodeAttribute("time-units");
	public static final NodeAttribute TIME_PERIOD = new NodeAttribute("time-period");
	public static final NodeAttribute TIME_OF_DAY_START = new NodeAttribute("time-of-day-start");
	public static final NodeAttribute TIME_OF_DAY_END = new NodeAttribute("time-of-day-end");
	public static final NodeAttribute FORMATTER = new NodeAttribute("formatter");
	public static final NodeAttribute SOURCE_RULES = new NodeAttribute("source-rules");

	public static final NodeAttribute DESCRIPTION_KEY = new NodeAttribute("description-key");
	public static final NodeAttribute DESCRIPTION_TYPE = new NodeAttribute("description-type");
	public static final NodeAttribute LOCATION_PATH = new NodeAttribute("location-path");
	public static final NodeAttribute ALT_ICON = new NodeAttribute("alt-icon");
	public static final NodeAttribute PGID = new NodeAttribute("pgid");
	public static final NodeAttribute PGSTR = new NodeAttribute("pgstr");
	public static final NodeAttribute PSTR = new NodeAttribute("pstr");
	public static final NodeAttribute ANY_TYPE = new NodeAttribute("any-type");

	public static final NodeAttribute MEMORY_DOWNLOAD_TIMESTAMP = new NodeAttribute("memory-download-timestamp");
	public static final NodeAttribute SERIAL_NUMBER = new NodeAttribute("serial-number");
	public static final NodeAttribute DOWNLOAD_SIGNATURE = new NodeAttribute("download-signature");
	public static final NodeAttribute SCREEN_DOWNLOAD_SIGNATURE = new NodeAttribute("screen-download-signature");
	public static final NodeAttribute MOD_DATE = new NodeAttribute("mod-date");
	public static final NodeAttribute SCREEN_MOD_DATE = new NodeAttribute("screen-mod-date");
	public static final NodeAttribute DOWNLOAD_OPTIONS = new NodeAttribute("download-options");
	public static final NodeAttribute ROTARY_ADDRESS = new NodeAttribute("rotary-address", INT);
	/**
	 * MARKERP and SCREEN_MARKERP are the only six-argument attributes with criteria 32. The other
	 * five pass 1 (REFERENCE_NAME, VALUE) or 0 (TEXT, NOTATIONS, GCP_TEXT).
	 */
	public static final NodeAttribute MARKERP = new NodeAttribute("markerp", "markerp", 32, CHRSTR, 0, MARKERP_MAX_LENGTH);
	public static final NodeAttribute SCREEN_MARKERP = new NodeAttribute("screen-markerp", "screen-markerp", 32, CHRSTR, 0, MARKERP_MAX_LENGTH);
	public static final NodeAttribute OPTIMIZE_PIC_DOWNLOAD = new NodeAttribute("optimize-pic-download", BOOL);
	public static final NodeAttribute DOWNLOAD_VIEWS = new NodeAttribute("download-views", BOOL);
	public static final NodeAttribute POLL_COLOR = new NodeAttribute("poll_color");
	public static final NodeAttribute POLL_PRIME = new NodeAttribute("poll_prime");
	/**
	 * DEFAULT_UNS_VALUE is tagged with UNS (402), unlike the numeric attributes elsewhere in the
	 * list, which use INT.
	 */
	public static final NodeAttribute DEFAULT_UNS_VALUE = new NodeAttribute("default-uns-value", UNS);
	/**
	 * ALT_DISPLAY_NAME passes CHRSTR through the name-and-type form. It is a separate attribute
	 * from DISPLAY_NAME, which passes criteria 4 and a short name.
	 */
	public static final NodeAttribute ALT_DISPLAY_NAME = new NodeAttribute("alt-display-name", CHRSTR);
	public static final NodeAttribute COLOR_TREND = new NodeAttribute("color_trend");
	public static final NodeAttribute DEVICE_TYPE = new NodeAttribute("device-type");
	public static final NodeAttribute OWNER = new NodeAttribute("owner");
	public static final NodeAttribute OWNER_META = new NodeAttribute("owned-meta");
	public static final NodeAttribute LOCATION_TYPE = new NodeAttribute("location-type");
	public static final NodeAttribute UNSYNCED_DRV = new NodeAttribute("unsynced-drv");
	public static final NodeAttribute ALLOW_PROXY_IP = new NodeAttribute("allow-proxy-ip");
	public static final NodeAttribute CRITICAL_COMM = new NodeAttribute("critical-comm");
	/**
	 * A new plain attribute can go anywhere after the constants it uses. A new companion only
	 * needs to come after the attribute it refers to.
	 */
	public static final NodeAttribute LOCAL_NETWORK_ADDRESS_SET = new NodeAttribute("local-network-address-set", BOOL);
}
