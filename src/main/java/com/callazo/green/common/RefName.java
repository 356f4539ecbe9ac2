/*
 * Holds shared reference-name constants, mostly wrapped in Constant with some raw String paths,
 * and checks or builds reference names against regular expressions compiled once in the static
 * block. validate rejects null, names longer than MAX_ALLOWABLE_LENGTH and names that fail
 * validRefNamePattern, with messages looked up for a locale. createUserReferenceName turns
 * arbitrary text into a name: it fixes the first character, replaces each later disallowed
 * character with '_', then adds an optional numeric suffix that still fits the length limit.
 * isGlobal classifies a name only by a leading '#'.
 */
package com.callazo.green.common;

import java.util.Locale;
import java.util.regex.Pattern;

@SuppressWarnings("WeakerAccess")
public final class RefName
{
	/**
	 * Limit used both by validate and by appendNumberToBaseReferenceName, which shortens the base
	 * so that base plus suffix never exceeds it; it is also passed as an argument to the error
	 * texts.
	 */
	public static final int MAX_ALLOWABLE_LENGTH = 60;

	private RefName()
	{
	}                  // prevent creation

	public static final Constant DRIVER = new Constant("driver");
	public static final Constant DRIVER_INFO = new Constant("driver_info");
	public static final Constant MODELS = new Constant("models");
	public static final Constant DISCOVERED_DRIVER_SUFFIX = new Constant("#discovered");
	public static final Constant PROGRAM = new Constant("program");
	public static final Constant PAR_STAMP = new Constant("par_stamp");
	public static final Constant SYNC_PAR_STAMP = new Constant("sync_par_stamp");
	/**
	 * The leading '~' matches the optional [~%] prefix of the non-global alternative, so names
	 * like this validate and isGlobal returns false for them.
	 */
	public static final Constant RA_ASSOCIATION = new Constant("~ra_associations");
	public static final Constant ACTIONS = new Constant("~actions");
	public static final Constant REPORTS = new Constant("~reports");
	public static final Constant NOTIFICATIONS = new Constant("~notifications");
	public static final Constant NOTIFICATION_CLONES = new Constant("#notificationclones");
	public static final Constant USE_LIMIT_TO_TYPES = new Constant("use_limit_to_types");
	public static final Constant LIMIT_TO_TYPES = new Constant("limit_to_types");
	public static final Constant USE_LIMIT_TO_SOURCES = new Constant("use_limit_to_sources");
	public static final Constant LIMIT_TO_SOURCES = new Constant("limit_to_sources");
	public static final Constant EVENT_NOTES = new Constant("~notes");
	public static final Constant EVENT_NOTE_PREFIX = new Constant("user_prefix");
	public static final Constant EVENT_NOTE_ALARM = new Constant("user_alarm_notes");
	public static final Constant EVENT_NOTE_RETURN = new Constant("user_return_notes");
	public static final Constant EQ_EVENT_TEMPLATE = new Constant("~event_template");
	public static final Constant EQ_EVENT_CATEGORY = new Constant("~event_category");
	public static final Constant EQ_EVENT_IS_ALARM_SRC = new Constant("~event_is_alarm_source");
	public static final Constant EQ_EVENT_IS_CRITICAL = new Constant("~event_is_critical");
	public static final Constant EQ_EVENT_ALARM_ACKED = new Constant("~event_alarm_acked");
	public static final Constant EQ_EVENT_RETURN_ACKED = new Constant("~event_return_acked");
	public static final Constant EQ_EVENT_DESIGNER_ALARM_NOTES = new Constant("~event_alarm_text");
	public static final Constant EQ_EVENT_DESIGNER_RETURN_NOTES = new Constant("~event_return_text");
	public static final Constant EVENT_CATEGORY = new Constant("eventcategory");
	public static final Constant REPORTING_ACTION = new Constant("reportingaction");
	public static final Constant EVENT_TEMPLATES = new Constant("#eventtemplates");
	public static final Constant EVENT_TEMPLATES_BACNET = new Constant("#eventtemplates/bacnet");
	public static final Constant EVENT_CAT_SYSTEM_INFO = new Constant("system_info");
	public static final Constant EVENT_CAT_SYSTEM_ERROR = new Constant("system_error");
	public static final Constant EVENT_CAT_SYSTEM_CRITICAL_ERROR = new Constant("system_critical_error");
	public static final Constant EVENT_CAT_GENERAL_MESSAGE = new Constant("general_message");
	public static final Constant EVENT_CAT_GENERAL_ALARM = new Constant("general_alarm");
	public static final Constant SCHEDULE_CATEGORIES = new Constant("#schedulecategories");
	public static final Constant EVENT_CATEGORIES = new Constant("#eventcategories");
	public static final Constant GRAPHICS_CATEGORIES = new Constant("#graphicscategories");
	public static final Constant PROPERTIES_CATEGORIES = new Constant("#propertiescategories");
	public static final Constant TREND_CATEGORIES = new Constant("#trendcategories");
	public static final Constant REPORT_CATEGORIES = new Constant("#reportcategories");

	public static final Constant NETWORK_VISIBLE = new Constant("network_visible");
	public static final Constant CONNECTION = new Constant("~connection");
	public static final Constant GATEWAY_ADDRESS = new Constant("gateway_address");

	public static final Constant SCHEDULE_CATEGORY = new Constant("~schedule_category");
	public static final Constant SCHEDULES = new Constant("~schedules");

	public static final Constant IGNORE_TREE = new Constant("ignoretree");

	public static final Constant OPERATOR_REPORTS = new Constant("reports");
	public static final Constant REPORT_ADHOC_ACTIONSET = new Constant("adhoc-actionset");

	public static final Constant GROUP_CACHE_DEVICE = new Constant("~group-cache-device");

	public static final Constant SECURITY = new Constant("~security");

	public static final Constant IGNORE_ABOVE_SECURITY = new Constant("ignore_above_security");

	public static final Constant DEFAULT_ACTIONS_VIEWS = new Constant("~defaultactionsviews");

	public static final Constant LOGIC_INFO = new Constant("~logic_info");

	public static final Constant DB_TRENDS = new Constant("~dbtrends");

	public static final Constant COLORTREND = new Constant("~colortrend");

	public static final Constant SCHED_GROUP_MEMBERS = new Constant("members");

	public static final String SOURCE_RULE_CONTAINER = "~source_tree_rules";
	public static final String TREND_GRAPH_REPORT = "~trendgraph";
	public static final String CHECKOUT = "~checkout";
	public static final String REPORT_PROMOTE = "promote_instances";
	public static final String FACETS = "facets";

	public static final String ELEMENT_NUMBER = "element";

	/**
	 * Slash-separated paths; '/' is outside every character class of validRefNamePattern, so
	 * validate would reject any of these strings taken as a whole.
	 */
	public static final String NETWORK_ROOT = "/trees/network";
	public static final String USE_METRIC = "/trees/config/system/ccn_settings/use_metric";
	public static final String USE_CCN = "/trees/config/system/ccn_settings/use_ccn";
	public static final String EMBEDDED_DRIVER_TYPE = "/trees/config/system/ccn_settings/embedded_driver_type";

	public static final Constant HISTORIAN_EXPIRATION_DAYS = new Constant("days_to_keep_historical_trends");
	/**
	 * A path wrapped in Constant, unlike the String paths above; the names that follow are single
	 * names.
	 */
	public static final Constant TREND_SYSTEM_SETTINGS = new Constant("/trees/config/system/historicaltrending");
	public static final Constant TREND_SYSTEM_SETTINGS_AUTODELETE_ENABLED = new Constant("autoDeleteEnable");
	public static final Constant TREND_SYSTEM_SETTINGS_EXPIRATION_TIME = new Constant("deletionTime");
	public static final Constant TREND_SYSTEM_SETTINGS_EXPIRATION_DAYS = new Constant("deletionDays");
	public static final Constant TREND_GRAPH_SYSTEM_SETTINGS = new Constant("/trees/config/system/trendoptions");
	public static final Constant TREND_GRAPH_SYSTEM_SETTINGS_CONNECT_TREND_GRAPH_LINES = new Constant("connecttrendgraphlines");

	/**
	 * Assigned in the static block, so the null initializer is replaced before any method can run.
	 */
	private static Pattern validRefNamePattern = null;

	/**
	 * Single-character patterns used only by createUserReferenceName; they leave out '~', '%', '#'
	 * and '$', so generated names never carry a prefix and never start with '#'.
	 */
	private static Pattern nonFirstCharacterPattern;
	private static Pattern firstCharacterPattern;

	/**
	 * Inside brackets this means letters, underscore and a hyphen, escaped so it is taken
	 * literally and not as a range.
	 */
	private static final String COMMON_ALLOWED = "a-zA-Z_\\-";

	static
	{
		// Optional '~' or '%', then a letter, '_' or '-', then any mix of digits, letters, '_',
		// '-', '#' and '$'; "~ra_associations" matches, while "9abc" fails because the first name
		// character cannot be a digit.
		final String nonglobalPattern = "[\\~\\%]?[" + COMMON_ALLOWED + "][0-9" + COMMON_ALLOWED + "\\#\\$]*";
		// After the '#' the first character may also be a digit, so "#2x" is valid although "2x"
		// is not.
		final String globalPattern = "\\#[0-9" + COMMON_ALLOWED + "][0-9" + COMMON_ALLOWED + "\\#\\$]*";
		// validate uses matches(), so the whole string must fit one alternative; a partial match
		// does not count.
		validRefNamePattern = Pattern.compile("(" + nonglobalPattern + ")|(" + globalPattern + ")");

		final String firstCharacters = "[" + COMMON_ALLOWED + "]";
		final String nonFirstCharacters = "[0-9" + COMMON_ALLOWED + "]";
		firstCharacterPattern = Pattern.compile(firstCharacters);
		nonFirstCharacterPattern = Pattern.compile(nonFirstCharacters);
	}

	public static void validate(final String referenceName) throws CJDataValueException
	{
		// Uses English for the error messages.
		validate(referenceName, Locale.ENGLISH);
	}

	public static void validate(final String referenceName, final Locale locale) throws CJDataValueException
	{
		// Null is checked first so that length() is never called on null.
		if (referenceName == null)
			throw new CJDataValueException(StaticTextLookup.lookup(locale, "No_reference_name_specified"));
		// Length is tested before the characters, so a 61-character name gets the length message
		// even if it also holds bad characters; an empty name passes this test but fails the
		// pattern, which needs at least one character.
		if (referenceName.length() > MAX_ALLOWABLE_LENGTH)
			throw new CJDataValueException(StaticTextLookup.lookup(locale, "Reference_name_exceeds_length", new Object[]{MAX_ALLOWABLE_LENGTH}));

		if (!validRefNamePattern.matcher(referenceName).matches())
			throw new CJDataValueException(StaticTextLookup.lookup(locale, "Reference_names_can_only", new Object[]{MAX_ALLOWABLE_LENGTH}));
	}

	/**
	 * Determine whether a given reference name will be in the global namespace.
	 *
	 * @param refName Reference name to consider
	 * @return true if and only if name will be in the global namespace.
	 */
	public static boolean isGlobal(String refName)
	{
		// Only the first character is tested and no validation is done; an empty name gives false,
		// and null throws NullPointerException from length().
		return (refName.length() > 0) && (refName.charAt(0) == '#');
	}

	/**
	 * Create a valid reference name from a base name, replacing disallowed characters with '_'
	 * and appending "_n" when appendedNumber is greater than one.
	 *
	 * @param baseName the name to derive the reference name from
	 * @param appendedNumber number to append when greater than one
	 * @return A reference name no longer than MAX_ALLOWABLE_LENGTH
	 */
	public static String createUserReferenceName(final String baseName, final int appendedNumber)
	{
		// baseName must be non-empty, because substring(0, 1) below throws
		// StringIndexOutOfBoundsException on an empty buffer.
		final StringBuffer referenceName = new StringBuffer(baseName);

		String character = referenceName.substring(0, 1);
		// A '_' is inserted rather than substituted, so the original first character moves to
		// index 1 and is then checked by the loop; for example "9 lives" becomes "_9 lives", and
		// the loop keeps '9' and turns the space into '_', giving "_9_lives".
		if (!firstCharacterPattern.matcher(character).matches())
			referenceName.insert(0, "_");

		// Starting at 1 keeps the first character, which is already valid; each replace swaps one
		// character for one, so the length does not change during the loop.
		for (int index = 1; index < referenceName.length(); index++)
		{
			character = referenceName.substring(index, index + 1);
			if (!nonFirstCharacterPattern.matcher(character).matches())
				referenceName.replace(index, index + 1, "_");
		}

		return appendNumberToBaseReferenceName(referenceName.toString(), appendedNumber);
	}

	private static String appendNumberToBaseReferenceName(final String baseName, final int appendedNumber)
	{
		String numberText = "";
		// Values of 1 or less add nothing, so 0 and 1 both leave the base alone, while 2 adds
		// "_2".
		if (appendedNumber > 1)
			numberText = "_" + appendedNumber;

		String base = baseName;
		// The base is cut, never the suffix; for a 60-character base and number 12, the suffix
		// "_12" is 3 long, the base is cut to 57, and the result is exactly 60. With no suffix,
		// any base over 60 characters is cut to 60.
		if (base.length() + numberText.length() > MAX_ALLOWABLE_LENGTH)
			base = base.substring(0, MAX_ALLOWABLE_LENGTH - numberText.length());

		return base + numberText;
	}
}
