/*
 * Gathers the fixed strings used in TouchView serialization: directory prefixes and file names
 * inside a saved view, and the short field names each serialized property is stored under. Many
 * values are built by joining smaller constants, so one base such as INDEX_NAME reaches dozens of
 * derived keys. The field names fall into the three commented groups: source fields, GQL binding
 * fields and BACnet binding fields. In both binding groups every path key except IS_FORCEABLE has
 * a companion key that ends in ".index".
 */
package com.callazo.viewbuilder.touchview.foundation.serialization;

/**
 * Fields declared in an interface are implicitly public, static and final. Every value here is
 * built from literals and other constants, so each is a compile-time constant. Java copies such
 * values into the classes that use them, so changing one means recompiling those classes as well.
 * A class can also implement this interface to use the names without qualifying them.
 */
public interface TouchViewSerializationConstants
{
        /**
         * The suffix is added after the whole file name, extension included, rather than replacing
         * the extension.
         */
        final String TEA_ENCRYPTED_FILE_EXTENSION_SUFFIX = "_t";

        /**
         * Directory prefixes end in "/" so a file name can be appended directly, e.g. "images/" +
         * "logo.png" gives "images/logo.png".
         */
        final String IMAGES_DIRECTORY_NAME = "images/";

        /**
         * This prefix sits inside IMAGES_DIRECTORY_NAME, so every path under "images/sized/" also
         * starts with "images/", and a prefix test for the images directory matches sized images
         * too.
         */
        final String SIZED_IMAGES_DIRECTORY_NAME = "images/sized/";

        final String LANGUAGES_DIRECTORY_NAME = "languages/";

        /**
         * The two extensions keep their leading dot, so they join straight onto a base name, e.g.
         * "en" + ".map" gives "en.map".
         */
        final String LANGUAGES_MAP_FILENAME_EXTENSION = ".map";

        final String TRANSLATION_FILENAME_EXTENSION = ".translation";

        final String THEME_DIRECTORY_NAME = "theme/";

        final String SOURCE_FILENAME = "source.json";

        /**
         * Evaluates to "source.json_t". It is built from its own literal rather than from
         * SOURCE_FILENAME, so a change to SOURCE_FILENAME does not carry over here.
         */
        final String ENCRYPTED_SOURCE_FILENAME = "source.json" + TEA_ENCRYPTED_FILE_EXTENSION_SUFFIX;

        final String BUILDER_SOURCE_FILENAME = "builderSource.json";

        /**
         * Evaluates to "builderSource.json_t", again from a separate literal rather than
         * BUILDER_SOURCE_FILENAME.
         */
        final String ENCRYPTED_BUILDER_SOURCE_FILENAME = "builderSource.json" + TEA_ENCRYPTED_FILE_EXTENSION_SUFFIX;

        final String REVISION_HISTORY_FILENAME = "revisions.json";

        final String STYLE_LIBRARY_FILENAME = "styleLibrary.source";

        /**
         * Unlike the directory names above, this value has no trailing "/".
         */
        final String LANGUAGE_RESOURCES_DIRECTORY_NAME = "language_resources";

        /*
         * Serialization field names from source
         */
        final String COLOR_FOR_SERIALIZING_NAME = "sColor";

        /**
         * Each value below is the name a property is stored under. Changing a value changes the
         * key written out, so files written earlier would no longer carry the new key.
         */
        final String CONTROL_INDEX_NAME = "cidx";

        final String FONT_SIZE_NAME = "fSize";

        final String FONT_SIZE_TYPE_NAME = "fSizeType";

        final String HORIZONTAL_ALIGNMENT_NAME = "halign";

        final String MICROBLOCK_PATH_NAME = "mbPath";

        final String LINKED_SCREEN_INDEX_NAME = "lsidx";

        final String LINKED_SCREEN_ID_NAME = "lsid";

        final String LOCATION_NAME = "loc";

        final String SIZE_NAME = "size";

        final String VERTICAL_ALIGNMENT_NAME = "valign";

        final String INDEX_NAME = "index";

        final String KEY_NAME = "key";

        final String IMAGE_FILE_NAME = "fileName";

        final String IMAGE_TYPE_NAME = "imageType";

        /**
         * Evaluates to ".index". It is the suffix joined onto every binding path key below, e.g.
         * GQLPATH_INDEX becomes "GQLP.index".
         */
        final String INDEX_NAME_WITH_SEPARATOR = "." + INDEX_NAME;

        /**
         * The unwrapped tags are prefixes that end in ".", here "loc." and, on the next tag,
         * "size.", to which a sub-field name is joined.
         */
        final String LOCATION_UNWRAPPED_TAG = LOCATION_NAME + ".";

        final String SIZE_UNWRAPPED_TAG = SIZE_NAME + ".";

        final String LANGUAGE_VALUE_KEY_UNWRAPPED_TAG = "lvk.";

        /**
         * Built from the literal "lvk." plus INDEX_NAME, giving "lvk.index". The key tag gives
         * "lvk.key", and the "sk." and "ck." groups follow the same pattern.
         */
        final String LANGUAGE_VALUE_KEY_UNWRAPPED_INDEX_TAG = "lvk." + INDEX_NAME;

        final String LANGUAGE_VALUE_KEY_UNWRAPPED_KEY_TAG = "lvk." + KEY_NAME;

        final String STYLE_KEY_UNWRAPPED_TAG = "sk.";

        final String STYLE_KEY_UNWRAPPED_INDEX_TAG = "sk." + INDEX_NAME;

        final String STYLE_KEY_UNWRAPPED_KEY_TAG = "sk." + KEY_NAME;

        final String CONDITIONAL_KEY_UNWRAPPED_TAG = "ck.";

        final String CONDITIONAL_KEY_UNWRAPPED_INDEX_TAG = "ck." + INDEX_NAME;

        final String CONDITIONAL_KEY_UNWRAPPED_KEY_TAG = "ck." + KEY_NAME;

        final String IMAGE_RESOURCE_KEY_UNWRAPPED_TAG = "irk.";

        /**
         * Image resource tags use IMAGE_FILE_NAME and IMAGE_TYPE_NAME as sub-fields, giving
         * "irk.fileName", "irk.imageType" and "irk.key".
         */
        final String IMAGE_RESOURCE_KEY_UNWRAPPED_FILE_NAME_TAG = "irk." + IMAGE_FILE_NAME;

        final String IMAGE_RESOURCE_KEY_UNWRAPPED_IMAGE_TYPE_TAG = "irk." + IMAGE_TYPE_NAME;

        final String IMAGE_RESOURCE_KEY_UNWRAPPED_KEY_TAG = "irk." + KEY_NAME;

        /**
         * The same three sub-fields appear under "sirk.". Because "sirk." does not start with
         * "irk.", a prefix test for one group never matches the other.
         */
        final String SIZED_IMAGE_RESOURCE_KEY_UNWRAPPED_TAG = "sirk.";

        final String SIZED_IMAGE_RESOURCE_KEY_UNWRAPPED_FILE_NAME_TAG = "sirk." + IMAGE_FILE_NAME;

        final String SIZED_IMAGE_RESOURCE_KEY_UNWRAPPED_IMAGE_TYPE_TAG = "sirk." + IMAGE_TYPE_NAME;

        final String SIZED_IMAGE_RESOURCE_KEY_UNWRAPPED_KEY_TAG = "sirk." + KEY_NAME;

        /**
         * The tags from here to LINKED_SCREEN_PARAMETERS are plain names with no dotted sub-fields
         * and no index companions.
         */
        final String LIMITS_USE_MICROBLOCKS_TAG = "useMb";

        final String LIMITS_CUSTOM_MAX_TAG = "custMax";

        final String LIMITS_CUSTOM_MIN_TAG = "custMin";

        final String IN_FIXED_WIDTH_TAG = "inFW";

        final String SCALE_FACTOR_TAG = "scaleF";

        final String LINKED_TAG = "linked";

        final String LINKED_SCREEN_PARAMETERS = "lspars";

        /*
         * Serialization field names from GQL binding
         */
        final String GQLPATH = "GQLP";

        /**
         * Evaluates to "GQLP.index". Each path key in this block is paired the same way with an
         * ".index" key on the line that follows it.
         */
        final String GQLPATH_INDEX = GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        /**
         * Each binding key joins a short prefix to "GQLP", e.g. "rd" + "GQLP" gives "rdGQLP" and
         * its index key "rdGQLP.index".
         */
        final String RELINQUISH_DEFAULT_GQLPATH = "rdGQLP";

        final String RELINQUISH_DEFAULT_GQLPATH_INDEX = RELINQUISH_DEFAULT_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String PRIORITY_ARRAY_GQLPATH = "paGQLP";

        final String PRIORITY_ARRAY_GQLPATH_INDEX = PRIORITY_ARRAY_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String MOMENTARY_GQLPATH = "momGQLP";

        final String MOMENTARY_GQLPATH_INDEX = MOMENTARY_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String STATE_TEXT_GQLPATH = "stGQLP";

        final String STATE_TEXT_GQLPATH_INDEX = STATE_TEXT_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String NUMBER_OF_STATES_GQLPATH = "nosGQLP";

        final String NUMBER_OF_STATES_GQLPATH_INDEX = NUMBER_OF_STATES_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String INACTIVE_TEXT_GQLPATH = "itGQLP";

        final String INACTIVE_TEXT_GQLPATH_INDEX = INACTIVE_TEXT_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String ACTIVE_TEXT_GQLPATH = "atGQLP";

        final String ACTIVE_TEXT_GQLPATH_INDEX = ACTIVE_TEXT_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String BINARY_LOCKED_GQLPATH = "blGQLP";

        final String BINARY_LOCKED_GQLPATH_INDEX = BINARY_LOCKED_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String BINARY_LOCKED_VALUE_GQLPATH = "blvGQLP";

        final String BINARY_LOCKED_VALUE_GQLPATH_INDEX = BINARY_LOCKED_VALUE_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String COOLING_OFFSET_GQLPATH = "coGQLP";

        final String COOLING_OFFSET_GQLPATH_INDEX = COOLING_OFFSET_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String MOMENTARY_COOL_SETPOINT_ADJUST_GQLPATH = "mcsaGQLP";

        final String MOMENTARY_COOL_SETPOINT_ADJUST_GQLPATH_INDEX = MOMENTARY_COOL_SETPOINT_ADJUST_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String HEATING_OFFSET_GQLPATH = "hoGQLP";

        final String HEATING_OFFSET_GQLPATH_INDEX = HEATING_OFFSET_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String MOMENTARY_HEAT_SETPOINT_ADJUST_GQLPATH = "mhsaGQLP";

        final String MOMENTARY_HEAT_SETPOINT_ADJUST_GQLPATH_INDEX = MOMENTARY_HEAT_SETPOINT_ADJUST_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String EFFECTIVE_COOLING_SETPOINT_GQLPATH = "ecsGQLP";

        final String EFFECTIVE_COOLING_SETPOINT_GQLPATH_INDEX = EFFECTIVE_COOLING_SETPOINT_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String EFFECTIVE_HEATING_SETPOINT_GQLPATH = "ehsGQLP";

        final String EFFECTIVE_HEATING_SETPOINT_GQLPATH_INDEX = EFFECTIVE_HEATING_SETPOINT_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String BASE_COOLING_SETPOINT_GQLPATH = "bcsGQLP";

        final String BASE_COOLING_SETPOINT_GQLPATH_INDEX = BASE_COOLING_SETPOINT_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String BASE_COOLING_SETPOINT_MIN_GQLPATH = "bcsMinGQLP";

        /**
         * The min and max variants add "Min" or "Max" before "GQLP", so "bcsMinGQLP.index",
         * "bcsMaxGQLP.index" and "bcsGQLP.index" stay distinct keys.
         */
        final String BASE_COOLING_SETPOINT_MIN_GQLPATH_INDEX = BASE_COOLING_SETPOINT_MIN_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String BASE_COOLING_SETPOINT_MAX_GQLPATH = "bcsMaxGQLP";

        final String BASE_COOLING_SETPOINT_MAX_GQLPATH_INDEX = BASE_COOLING_SETPOINT_MAX_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String BASE_HEATING_SETPOINT_GQLPATH = "bhsGQLP";

        final String BASE_HEATING_SETPOINT_GQLPATH_INDEX = BASE_HEATING_SETPOINT_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String BASE_HEATING_SETPOINT_MIN_GQLPATH = "bhsMinGQLP";

        final String BASE_HEATING_SETPOINT_MIN_GQLPATH_INDEX = BASE_HEATING_SETPOINT_MIN_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String BASE_HEATING_SETPOINT_MAX_GQLPATH = "bhsMaxGQLP";

        final String BASE_HEATING_SETPOINT_MAX_GQLPATH_INDEX = BASE_HEATING_SETPOINT_MAX_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String EDIT_INCREMENT_GQLPATH = "eiGQLP";

        final String EDIT_INCREMENT_GQLPATH_INDEX = EDIT_INCREMENT_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String SETPOINT_ADJUST_LIMIT_GQLPATH = "salGQLP";

        final String SETPOINT_ADJUST_LIMIT_GQLPATH_INDEX = SETPOINT_ADJUST_LIMIT_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        /**
         * The keys from here through TLO_OVERRIDE_TIME_REMAINING share the "tlo" prefix, e.g.
         * "tlopvGQLP" and "tlopvGQLP.index".
         */
        final String TLO_PRESENT_VALUE_GQLPATH = "tlopvGQLP";

        final String TLO_PRESENT_VALUE_GQLPATH_INDEX = TLO_PRESENT_VALUE_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String TLO_NEXT_TRANSITION_TIME_GQLPATH = "tlonttGQLP";

        final String TLO_NEXT_TRANSITION_TIME_GQLPATH_INDEX = TLO_NEXT_TRANSITION_TIME_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String TLO_OVERRIDDEN_GQLPATH = "tlooverGQLP";

        final String TLO_OVERRIDDEN_GQLPATH_INDEX = TLO_OVERRIDDEN_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String TLO_INCREMENT_GQLPATH = "tloincrGQLP";

        final String TLO_INCREMENT_GQLPATH_INDEX = TLO_INCREMENT_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String TLO_LIMIT_GQLPATH = "tlolimitGQLP";

        final String TLO_LIMIT_GQLPATH_INDEX = TLO_LIMIT_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String TLO_ENABLE_CONTINUOUS_OVERRIDE_GQLPATH = "tloecoGQLP";

        final String TLO_ENABLE_CONTINUOUS_OVERRIDE_GQLPATH_INDEX = TLO_ENABLE_CONTINUOUS_OVERRIDE_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String TLO_ENABLE_FORCE_UNOCCUPIED_GQLPATH = "tloefuGQLP";

        final String TLO_ENABLE_FORCE_UNOCCUPIED_GQLPATH_INDEX = TLO_ENABLE_FORCE_UNOCCUPIED_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String TLO_ENABLE_DURING_OCCUPIED_GQLPATH = "tloedoGQLP";

        final String TLO_ENABLE_DURING_OCCUPIED_GQLPATH_INDEX = TLO_ENABLE_DURING_OCCUPIED_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String TLO_MOMENTARY_OVERRIDE_GQLPATH = "tlomoGQLP";

        final String TLO_MOMENTARY_OVERRIDE_GQLPATH_INDEX = TLO_MOMENTARY_OVERRIDE_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String TLO_OVERRIDE_TIME_REMAINING_GQLPATH = "tlotimeremGQLP";

        final String TLO_OVERRIDE_TIME_REMAINING_GQLPATH_INDEX = TLO_OVERRIDE_TIME_REMAINING_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String OCCUPIED_STATUS_GQLPATH = "osGQLP";

        final String OCCUPIED_STATUS_GQLPATH_INDEX = OCCUPIED_STATUS_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String HVAC_MODE_GQLPATH = "hvacmGQLP";

        final String HVAC_MODE_GQLPATH_INDEX = HVAC_MODE_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String AUTOMATIC_GQLPATH = "aGQLP";

        final String AUTOMATIC_GQLPATH_INDEX = AUTOMATIC_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String MANUAL_GQLPATH = "mGQLP";

        final String MANUAL_GQLPATH_INDEX = MANUAL_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String AUTOMATIC_RELINQUISH_DEFAULT_GQLPATH = "ardGQLP";

        final String AUTOMATIC_RELINQUISH_DEFAULT_GQLPATH_INDEX = AUTOMATIC_RELINQUISH_DEFAULT_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String AUTOMATIC_PRIORITY_ARRAY_GQLPATH = "apaGQLP";

        final String AUTOMATIC_PRIORITY_ARRAY_GQLPATH_INDEX = AUTOMATIC_PRIORITY_ARRAY_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String MANUAL_RELINQUISH_DEFAULT_GQLPATH = "mrdGQLP";

        final String MANUAL_RELINQUISH_DEFAULT_GQLPATH_INDEX = MANUAL_RELINQUISH_DEFAULT_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String MANUAL_PRIORITY_ARRAY_GQLPATH = "mpaGQLP";

        final String MANUAL_PRIORITY_ARRAY_GQLPATH_INDEX = MANUAL_PRIORITY_ARRAY_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String CONDITIONAL_VALUE_1_GQLPATH = "v1GQLP";

        final String CONDITIONAL_VALUE_1_GQLPATH_INDEX = CONDITIONAL_VALUE_1_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String CONDITIONAL_VALUE_2_GQLPATH = "v2GQLP";

        final String CONDITIONAL_VALUE_2_GQLPATH_INDEX = CONDITIONAL_VALUE_2_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        /**
         * This is the only key in the block with no ".index" companion, and the only one that does
         * not end in "GQLP".
         */
        final String IS_FORCEABLE = "isForceable";

        final String FORCE_VALUE_GQLPATH = "fvGQLP";

        final String FORCE_VALUE_GQLPATH_INDEX = FORCE_VALUE_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String FORCE_LEVEL_GQLPATH = "flGQLP";

        final String FORCE_LEVEL_GQLPATH_INDEX = FORCE_LEVEL_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        final String FORCE_STATUS_GQLPATH = "fsGQLP";

        final String FORCE_STATUS_GQLPATH_INDEX = FORCE_STATUS_GQLPATH + INDEX_NAME_WITH_SEPARATOR;

        /*
         * Serialization field names from BACnet binding
         */
        final String BACNETPATH = "BACP";

        /**
         * Evaluates to "BACP.index". The BACnet block follows the GQL pattern, with "BACP" as the
         * ending.
         */
        final String BACNETPATH_INDEX = BACNETPATH + INDEX_NAME_WITH_SEPARATOR;

        /**
         * The conditional value keys differ from their GQL counterparts only in the ending, e.g.
         * "v1BACP" against "v1GQLP".
         */
        final String CONDITIONAL_VALUE_1_BACNETPATH = "v1BACP";

        final String CONDITIONAL_VALUE_1_BACNETPATH_INDEX = CONDITIONAL_VALUE_1_BACNETPATH + INDEX_NAME_WITH_SEPARATOR;

        final String CONDITIONAL_VALUE_2_BACNETPATH = "v2BACP";

        final String CONDITIONAL_VALUE_2_BACNETPATH_INDEX = CONDITIONAL_VALUE_2_BACNETPATH + INDEX_NAME_WITH_SEPARATOR;

        final String BACNET_DEVICE_ID_BACNETPATH = "bdidBACP";

        /**
         * Evaluates to "bdidBACP.index".
         */
        final String BACNET_DEVICE_ID_BACNETPATH_INDEX = BACNET_DEVICE_ID_BACNETPATH + INDEX_NAME_WITH_SEPARATOR;
}
