/*
 * Upgrades `.touch` archives whose JSON source entry declares version "1.0" to "1.0.1", running as
 * a batch file processor over many files. `processSingleFile` drives each file through these
 * steps: permission check, reading the source entry (decrypting the `_t` variant when present),
 * the version test, a backup, and the fixed chain of text rewrites in `replaceJsonProperties`. It
 * then writes the plain source entry back and does a full load and save through the `Foundation`'s
 * serializer. The rewrites are plain string replacements rather than JSON parsing, so their order
 * and exact search texts matter. The `backupFailed` field hands the outcome of `backupOriginal`
 * back to `processSingleFile`, and the inherited `backup` flag decides whether backup and restore
 * do anything at all.
 */
package com.callazo.green.builder.foundation.utilities;

import com.callazo.green.builder.common.PropertyHelper;
import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.Group;
import com.callazo.green.builder.foundation.interaction.ErrorsHolder;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.serialization.Serializer;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.common.foundation.BatchFileProcessor;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.common.foundation.touchview.TeaByteEncryptor;
import com.callazo.viewbuilder.touchview.foundation.view.EquipmentTouchViewAdapter;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

/**
 * Batch utility that upgrades Equipment Touch 1.0 view files to 1.0.1.  The file structure stays the same; only the
 * json within the file is updated from 1.0 to 1.0.1, after which the view is reserialized.
 */
public class EquipmentTouchFileUpgrader extends BatchFileProcessor implements BuilderUI
{
    /**
     * Shared by `isVersionUpgradable` and `fixVersion`, which both look for the exact text
     * `"version":"1.0",` with no whitespace and a trailing comma.
     */
    private static final String UPGRADABLE_VERSION = "1.0";
    private static final String UPGRADE_TO_VERSION = "1.0.1";

    private static final String FILE_EXTENSION = ".touch";
    private static final String SOURCE_FILENAME = "source.json";
    /**
     * A source entry named `source.json` plus this suffix is read in preference to the plain entry
     * and is decrypted. `updateTouchFile` removes it and writes a plain `source.json` in its
     * place.
     */
    private static final String TEA_ENCRYPTED_FILE_EXTENSION_SUFFIX = "_t";
    /**
     * Matches either a double-quoted string whose body is escaped quotes or non-quote characters,
     * or the bare word null. For example, in `"a\"b",` the match is `"a\"b"`, so `matcher.end()`
     * lands just after the real closing quote.
     */
    private static final Pattern PATTERN = Pattern.compile("\"(([\\\\]\")|([^\"]))*\"|null"); // matches string value or null

    /**
     * Used only to decrypt the suffixed source entry when reading.
     */
    private TeaByteEncryptor encryptor = new TeaByteEncryptor();

    /**
     * Prefixes of the flattened 1.0 property names, such as `"GQLP.mbPath"`. Each one is handed to
     * `expandGQLPath` by `replaceJsonProperties`; "aGQLP" and "mGQLP" are also the targets of
     * `renameOnOffAutoPaths`.
     */
    private static final String GQLPATH_USER_UNWRAPPED_TAG = "GQLP";
    private static final String RELINQUISH_DEFAULT_GQLPATH_UNWRAPPED_TAG = "rdGQLP";
    private static final String PRIORITY_ARRAY_GQLPATH_UNWRAPPED_TAG = "paGQLP";
    private static final String STATE_TEXT_GQLPATH_UNWRAPPED_TAG = "stGQLP";
    private static final String NUMBER_OF_STATES_GQLPATH_UNWRAPPED_TAG = "nosGQLP";
    private static final String INACTIVE_TEXT_GQLPATH_UNWRAPPED_TAG = "itGQLP";
    private static final String ACTIVE_TEXT_GQLPATH_UNWRAPPED_TAG = "atGQLP";
    private static final String BINARY_LOCKED_GQLPATH_UNWRAPPED_TAG = "blGQLP";
    private static final String BINARY_LOCKED_VALUE_GQLPATH_UNWRAPPED_TAG = "blvGQLP";
    private static final String COOLING_OFFSET_GQLPATH_UNWRAPPED_TAG = "coGQLP";
    private static final String MOMENTARY_COOL_SETPOINT_ADJUST_GQLPATH_UNWRAPPED_TAG = "mcsaGQLP";
    private static final String HEATING_OFFSET_GQLPATH_UNWRAPPED_TAG = "hoGQLP";
    private static final String MOMENTARY_HEAT_SETPOINT_ADJUST_GQLPATH_UNWRAPPED_TAG = "mhsaGQLP";
    private static final String EFFECTIVE_COOLING_SETPOINT_GQLPATH_UNWRAPPED_TAG = "ecsGQLP";
    private static final String EFFECTIVE_HEATING_SETPOINT_GQLPATH_UNWRAPPED_TAG = "ehsGQLP";
    private static final String BASE_COOLING_SETPOINT_GQLPATH_UNWRAPPED_TAG = "bcsGQLP";
    private static final String BASE_COOLING_SETPOINT_MIN_GQLPATH_UNWRAPPED_TAG = "bcsMinGQLP";
    private static final String BASE_COOLING_SETPOINT_MAX_GQLPATH_UNWRAPPED_TAG = "bcsMaxGQLP";
    private static final String BASE_HEATING_SETPOINT_GQLPATH_UNWRAPPED_TAG = "bhsGQLP";
    private static final String BASE_HEATING_SETPOINT_MIN_GQLPATH_UNWRAPPED_TAG = "bhsMinGQLP";
    private static final String BASE_HEATING_SETPOINT_MAX_GQLPATH_UNWRAPPED_TAG = "bhsMaxGQLP";
    private static final String EDIT_INCREMENT_GQLPATH_UNWRAPPED_TAG = "eiGQLP";
    private static final String SETPOINT_ADJUST_LIMIT_GQLPATH_UNWRAPPED_TAG = "salGQLP";
    private static final String OCCUPIED_STATUS_GQLPATH_UNWRAPPED_TAG = "osGQLP";
    private static final String HVAC_MODE_GQLPATH_UNWRAPPED_TAG = "hvacmGQLP";
    private static final String AUTOMATIC_GQLPATH_UNWRAPPED_TAG = "aGQLP";
    private static final String AUTOMATIC_RELINQUISH_DEFAULT_GQLPATH_UNWRAPPED_TAG = "ardGQLP";
    private static final String AUTOMATIC_PRIORITY_ARRAY_GQLPATH_UNWRAPPED_TAG = "apaGQLP";
    private static final String MANUAL_GQLPATH_UNWRAPPED_TAG = "mGQLP";
    private static final String MANUAL_RELINQUISH_DEFAULT_GQLPATH_UNWRAPPED_TAG = "mrdGQLP";
    private static final String MANUAL_PRIORITY_ARRAY_GQLPATH_UNWRAPPED_TAG = "mpaGQLP";
    private static final String CONDITIONAL_VALUE_1_GQLPATH_UNWRAPPED_TAG = "v1GQLP";
    private static final String CONDITIONAL_VALUE_2_GQLPATH_UNWRAPPED_TAG = "v2GQLP";

    /**
     * Built in `init` with only `EquipmentTouchViewAdapter` registered, and the source of the
     * serializer used by `reserializeAndSignFile`.
     */
    private Foundation foundation;
    private InternationalizationLord internationalizationLord;
    /**
     * Written by `backupOriginal` and read by `processSingleFile` directly after that call. It is
     * reset at the start of every `backupOriginal` call.
     */
    private boolean backupFailed;


    public EquipmentTouchFileUpgrader(UIInteraction caller)
    {

        super(caller);
        // Language resources are loaded first inside `init`, because the `Foundation` constructor
        // receives the `InternationalizationLord` built there.
        init();
    }

    private void init()
    {
        initializeLanguageResources();

        foundation = new Foundation(this, internationalizationLord, new Class[] { EquipmentTouchViewAdapter.class });
    }

    private void initializeLanguageResources()
    {
        internationalizationLord = new InternationalizationLord();

        try {
            // A failure here is only printed. Whether the upgrader can continue is decided by the
            // `hasResourcesLoaded` check that follows.
            internationalizationLord.getResourceLord().addResourceDirectory(PropertyHelper.getViewBuilderResources());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!internationalizationLord.hasResourcesLoaded()) {
            // Thrown from the constructor, so no upgrader instance is created without language
            // resources.
            throw new RuntimeException("Failed to load language packs. Run the installer again.");
        }
    }

    @Override
    public Component getParent()
    {
        // There is no owning window, so null is returned.
        return null;
    }

    @Override
    public boolean shutdownInterface()
    {
        return false;
    }

    @Override
    public void updateUI(Object effectingObject)
    {
        // do nothing for now
    }

    @Override
    public Locale getDefaultLocale()
    {
        return Locale.getDefault();
    }

    @Override
    protected boolean isPotentiallyProcessedFile(File file)
    {
        // Only the name suffix is checked here. Whether the content needs upgrading is decided
        // later by the version test.
        return file.getName().endsWith(FILE_EXTENSION);
    }

    @Override
    protected void processFileAsDataInputter(File file, DataInputter dataInputter)
    {
        // not used
    }

    @Override
    protected void processSingleFile(File processFile)
    {
        boolean backupMade = false;
        try
        {
            // Files without edit permission are reported as not processed and are never opened.
            if (Manager.isPermitted(PermissionsType.PermitEdit, processFile, ProcessIdentity.Views))
            {
                // An `IOException` from reading is caught below. Because `backupMade` is still
                // false at that point, nothing is restored.
                String jsonString = extractJsonEntryAsString(processFile);

                // Files at any other version, including ones already upgraded to 1.0.1, are
                // reported as not processed and left untouched.
                if (isVersionUpgradable(jsonString))
                {
                    if (processFile.canWrite())
                    {
                        // `backupOriginal` reports failure through `backupFailed` rather than by
                        // throwing, and it has already marked the file as failed. Returning here
                        // therefore avoids a second mark and leaves the original unmodified.
                        backupOriginal(processFile);
                        if (backupFailed)
                        {
                            return;
                        }
                        // From this point on, any `IOException` restores the original from its
                        // backup in the catch block.
                        backupMade = true;

                        String fixedJson = replaceJsonProperties(jsonString);
                        // The rewritten JSON must be in the archive before reserialization,
                        // because the serializer reads the file from disk rather than the string.
                        updateTouchFile(processFile, fixedJson);

                        reserializeAndSignFile(processFile);

                        markAsSuccessful(processFile, "Upgrade successful.  ");
                    }
                    else
                    {
                        // Thrown before any backup is made, so the catch block marks the failure
                        // without attempting a restore.
                        throw new IOException("File is write protected!");
                    }
                }
                else
                {
                    markAsNotProcessed(processFile, "File doesn't need to be upgraded.");
                }
            }
            else
            {
                markAsNotProcessed(processFile, "No permission to edit file.");
            }
        }
        catch (IOException e)
        {
            // When `backup` is off, `restoreFromBackup` does nothing, so the partly written file
            // stays as it is.
            if (backupMade)
            {
                restoreFromBackup(processFile);
            }
            e.printStackTrace();
            markAsFailure(processFile, "Upgrade failed.  " + e.getMessage());
        }
    }

    private boolean isVersionUpgradable(String jsonString)
    {
        // Exact text match. A file written as `"version": "1.0"` with a space, or with version as
        // the last property and no comma, is treated as not upgradable.
        return jsonString.contains("\"version\":\"" + UPGRADABLE_VERSION + "\",");
    }

    private String replaceJsonProperties(String jsonString)
    {
        // `renameOnOffAutoPaths` must run before the expansions so the renamed `mGQLP`/`aGQLP`
        // properties get wrapped. `fixNullConditionalValue2` must run before the `v2GQLP`
        // expansion, because it searches for the flat `"v2GQLP.mbPath":` form.
        jsonString = renameOnOffAutoPaths(jsonString);
        jsonString = fixNullConditionalValue2(jsonString);

        jsonString = expandGQLPath(jsonString, GQLPATH_USER_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, RELINQUISH_DEFAULT_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, PRIORITY_ARRAY_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, STATE_TEXT_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, NUMBER_OF_STATES_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, INACTIVE_TEXT_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, ACTIVE_TEXT_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, BINARY_LOCKED_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, BINARY_LOCKED_VALUE_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, COOLING_OFFSET_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, MOMENTARY_COOL_SETPOINT_ADJUST_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, HEATING_OFFSET_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, MOMENTARY_HEAT_SETPOINT_ADJUST_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, EFFECTIVE_COOLING_SETPOINT_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, EFFECTIVE_HEATING_SETPOINT_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, BASE_COOLING_SETPOINT_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, BASE_COOLING_SETPOINT_MIN_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, BASE_COOLING_SETPOINT_MAX_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, BASE_HEATING_SETPOINT_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, BASE_HEATING_SETPOINT_MIN_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, BASE_HEATING_SETPOINT_MAX_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, EDIT_INCREMENT_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, SETPOINT_ADJUST_LIMIT_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, OCCUPIED_STATUS_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, HVAC_MODE_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, AUTOMATIC_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, AUTOMATIC_RELINQUISH_DEFAULT_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, AUTOMATIC_PRIORITY_ARRAY_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, MANUAL_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, MANUAL_RELINQUISH_DEFAULT_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, MANUAL_PRIORITY_ARRAY_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, CONDITIONAL_VALUE_1_GQLPATH_UNWRAPPED_TAG);
        jsonString = expandGQLPath(jsonString, CONDITIONAL_VALUE_2_GQLPATH_UNWRAPPED_TAG);

        // These later passes run on the already expanded text. The ".GQLPath" class names inserted
        // above contain none of the search strings used in these passes.
        jsonString = updateHeader(jsonString);
        jsonString = updateControlClasses(jsonString);

        jsonString = updateSystemScreenClasses(jsonString);
        jsonString = updateConditionalKeys(jsonString);
        // The version is rewritten last. It is the same text `isVersionUpgradable` matched, so a
        // file that passed that check always has its version changed.
        jsonString = fixVersion(jsonString);

        return jsonString;
    }

    private String renameOnOffAutoPaths(String jsonString)
    {
        // Example: `"manualGQLPath.mbPath":"x"` becomes `"mGQLP.mbPath":"x"`, which is then
        // wrapped by the `mGQLP` expansion.
        jsonString = jsonString.replace("manualGQLPath.index", MANUAL_GQLPATH_UNWRAPPED_TAG + ".index");
        jsonString = jsonString.replace("manualGQLPath.mbPath", MANUAL_GQLPATH_UNWRAPPED_TAG + ".mbPath");

        jsonString = jsonString.replace("automaticGQLPath.index", AUTOMATIC_GQLPATH_UNWRAPPED_TAG + ".index");
        jsonString = jsonString.replace("automaticGQLPath.mbPath", AUTOMATIC_GQLPATH_UNWRAPPED_TAG + ".mbPath");

        return jsonString;
    }

    /**
     * Wraps each unwrapped "mbPath" property of the given tag into a GQLPath object.
     * Example:  "GQLP.mbPath":"value"
     *           changed to:   "GQLP":{"@class":".GQLPath","mbPath":"value"}
     */
    private String expandGQLPath(String inputJson, String pathTag)
    {
        // The leading quote anchors the tag at the start of the property name, so a short tag such
        // as "GQLP" or "aGQLP" does not match longer names like `"bcsGQLP.mbPath"` or
        // `"apaGQLP.mbPath"`.
        String stringToSearchFor = "\"" + pathTag + ".mbPath\":";

        StringBuilder stringBuilder = new StringBuilder(inputJson);

        // The loop ends once every occurrence is handled, because each pass turns the flat name
        // into `"tag":{`, which no longer contains the search text.
        while (stringBuilder.indexOf(stringToSearchFor) > -1)
        {
            int startPropertyNameIndex = stringBuilder.indexOf(stringToSearchFor);
            int startPropertyValueIndex = startPropertyNameIndex + stringToSearchFor.length();

            // The matcher runs over the current text, and `find(start)` searches from the first
            // character of the value. `end()` is the index just past its closing quote, or just
            // past null.
            Matcher matcher = PATTERN.matcher(stringBuilder.toString());
            matcher.find(startPropertyValueIndex);
            int endValueIndex = matcher.end();

            // The brace is inserted at the later position first, so `startPropertyNameIndex` and
            // `startPropertyValueIndex` are still valid for the replace below. Trace:
            // `"GQLP.mbPath":"x",` becomes `"GQLP.mbPath":"x"},`, then
            // `"GQLP":{"@class":".GQLPath","mbPath":"x"},`.
            stringBuilder.insert(endValueIndex, '}');

            String replacementString = "\"" + pathTag + "\":{\"@class\":\".GQLPath\",\"mbPath\":";

            stringBuilder.replace(startPropertyNameIndex, startPropertyValueIndex, replacementString);
        }

        return stringBuilder.toString();
    }

    private String updateHeader(String inputJson)
    {
        String stringToSearchFor = "\"header\":{";
        // The class property is added as the first member of every header object.
        String newClassProperty = "\"@class\":\".EquipmentTouchHeader\",";

        return inputJson.replace(stringToSearchFor, stringToSearchFor + newClassProperty);
    }

    private String updateControlClasses(String inputJson)
    {
        // Every search text starts with a dot, so only a simple class name directly after a dot
        // matches. For example, ".TimeControl" does not hit ".GQLHeaderTimeControl" and
        // ".ButtonControl" does not hit ".RadioButtonControl".
        inputJson = inputJson.replace(".CheckBoxControl", ".GQLCheckBoxControl");
        inputJson = inputJson.replace(".DurationControl", ".GQLDurationControl");
        inputJson = inputJson.replace(".HeaderDateControl", ".GQLHeaderDateControl");
        inputJson = inputJson.replace(".HeaderTimeControl", ".GQLHeaderTimeControl");
        inputJson = inputJson.replace(".MultiStateControl", ".GQLMultiStateControl");
        inputJson = inputJson.replace(".NumberControl", ".GQLNumberControl");
        inputJson = inputJson.replace(".PrimeValueControl", ".GQLPrimeValueControl");
        inputJson = inputJson.replace(".RadioButtonControl", ".GQLRadioButtonControl");
        inputJson = inputJson.replace(".TextToggleControl", ".GQLTextToggleControl");
        inputJson = inputJson.replace(".TimeControl", ".GQLTimeControl");
        inputJson = inputJson.replace(".DateControl", ".GQLDateControl");
        inputJson = inputJson.replace(".ButtonControl", ".ScreenLinkButtonControl");
        inputJson = inputJson.replace(".ImageControl", ".ScreenLinkImageControl");
        inputJson = inputJson.replace(".ImageListControl", ".ScreenLinkImageListControl");
        inputJson = inputJson.replace(".TextFieldControl", ".ScreenLinkTextFieldControl");
        inputJson = inputJson.replace(".CustomConditional", ".GQLCustomConditional");
        inputJson = inputJson.replace(".TextListControl", ".ScreenLinkTextListControl");

        inputJson = inputJson.replace("\"value2Type\":\"MicroblockPath\",", "\"value2Type\":\"Path\",");

        // Order matters here. A StaticText `defaultValue` gets `.GQLTextListValue`, then the
        // general StaticText replacement below adds a second `@class` to it as well, and the last
        // replacement collapses that pair back to `.GQLTextListValue`. The Path `defaultValue` is
        // already renamed to "Path", so the MicroblockPath replacement below cannot match it
        // again.
        inputJson = inputJson.replace("\"defaultValue\":{\"type\":\"StaticText\",", "\"defaultValue\":{\"@class\":\".GQLTextListValue\",\"type\":\"StaticText\",");
        inputJson = inputJson.replace("\"defaultValue\":{\"type\":\"MicroblockPath\",", "\"defaultValue\":{\"@class\":\".GQLTextListValue\",\"type\":\"Path\",");
        inputJson = inputJson.replace("\"type\":\"MicroblockPath\",", "\"@class\":\".GQLConditionalTextListValue\",\"type\":\"Path\",");
        inputJson = inputJson.replace("\"type\":\"StaticText\",", "\"@class\":\".GQLConditionalTextListValue\",\"type\":\"StaticText\",");
        inputJson = inputJson.replace("\"@class\":\".GQLTextListValue\",\"@class\":\".GQLConditionalTextListValue\",", "\"@class\":\".GQLTextListValue\",");

        return inputJson;
    }

    private String updateSystemScreenClasses(String inputJson)
    {
        // `".system.TrendsScreen"` becomes `".system.equipmenttouch.TrendsScreen"`, which no
        // longer contains the search text, so no later replacement rewrites it twice.
        inputJson = inputJson.replace(".system.DefaultSystemScreen", ".system.equipmenttouch.DefaultScreen");
        inputJson = inputJson.replace(".system.ModuleStatusSystemScreen", ".system.equipmenttouch.ModuleStatusScreen");
        inputJson = inputJson.replace(".system.ScheduleSystemScreen", ".system.equipmenttouch.ScheduleScreen");
        inputJson = inputJson.replace(".system.SetupSystemScreen", ".system.equipmenttouch.SetupScreen");
        inputJson = inputJson.replace(".system.AlarmSystemScreen", ".system.equipmenttouch.AlarmScreen");
        inputJson = inputJson.replace(".system.BrowserSystemScreen", ".system.equipmenttouch.BrowserScreen");
        inputJson = inputJson.replace(".system.IPSystemScreen", ".system.equipmenttouch.IPScreen");
        inputJson = inputJson.replace(".system.RouterSystemScreen", ".system.equipmenttouch.RouterScreen");
        inputJson = inputJson.replace(".system.CommunicationSystemScreen", ".system.equipmenttouch.CommunicationScreen");
        inputJson = inputJson.replace(".system.TimeMasterSystemScreen", ".system.equipmenttouch.TimeMasterScreen");
        inputJson = inputJson.replace(".system.ModuleSetupScreen", ".system.equipmenttouch.ModuleScreen");
        inputJson = inputJson.replace(".system.TrendsScreen", ".system.equipmenttouch.TrendsScreen");
        inputJson = inputJson.replace(".system.TouchscreenSetupScreen", ".system.equipmenttouch.TouchscreenSetupScreen");
        inputJson = inputJson.replace(".system.LoginSystemScreen", ".system.LoginScreen");

        return inputJson;
    }

    private String updateConditionalKeys(String inputJson)
    {
        // Keys are matched with their quotes, so `"ck"` does not touch `"ck1"` or `"ck2"`.
        inputJson = inputJson.replace("\"ck\"", "\"ckNone\"");
        inputJson = inputJson.replace("\"ck1\"", "\"ckLogUser\"");
        inputJson = inputJson.replace("\"ck2\"", "\"ckLogAdmin\"");

        return inputJson;
    }

    /**
     * Replaces "value2":null with the quoted "v2GQLP.mbPath" value found before the end of the same conditional,
     * so that the GQLPath can be read properly.
     */
    private String fixNullConditionalValue2(String inputJson)
    {
        // The search window for each null runs from `"value2":null` up to the next closing brace,
        // and the quoted `v2GQLP.mbPath` value is taken from within that window. Example:
        // `"value2":null,"v2GQLP.mbPath":"a.b"}` becomes `"value2":"a.b","v2GQLP.mbPath":"a.b"}`.
        String value2String = "\"value2\":null";
        String mbPathString = "\"v2GQLP.mbPath\":";
        String quotedValue = "\"";

        // Each pass replaces one occurrence of the null text, so the loop ends once none remain.
        while (inputJson.contains(value2String))
        {
            int value2StartIndex = inputJson.indexOf(value2String);
            int conditionalEndIndex = inputJson.indexOf('}', value2StartIndex);
            String stringToSearch = inputJson.substring(value2StartIndex, conditionalEndIndex);

            // `mbPathEndIndex` points just past the colon. The value's opening and closing quotes
            // are then the next two quote characters in the window.
            int mbPathEndIndex = stringToSearch.indexOf(mbPathString) + mbPathString.length();
            int startOfQuotedValue =  stringToSearch.indexOf(quotedValue, mbPathEndIndex);
            int endOfQuotedValue =  stringToSearch.indexOf(quotedValue,startOfQuotedValue + 1);

            String replacementValue;

            // The else branch takes the rest of the window from the opening quote onward. It
            // covers the case where the closing quote is the window's last character, just before
            // the brace.
            if (endOfQuotedValue + 1 < stringToSearch.length())
            {
                replacementValue = stringToSearch.substring(startOfQuotedValue, endOfQuotedValue + 1);
            }
            else
            {
                replacementValue = stringToSearch.substring(startOfQuotedValue);
            }

            // Only the occurrence at value2StartIndex is substituted, with the value found for it.
            inputJson = inputJson.substring(0, value2StartIndex) + "\"value2\":" + replacementValue
                    + inputJson.substring(value2StartIndex + value2String.length());
        }

        return inputJson;
    }

    private String fixVersion(String inputJson)
    {
        String oldVersionString = "\"version\":\"" + UPGRADABLE_VERSION + "\",";
        String newVersionString = "\"version\":\"" + UPGRADE_TO_VERSION + "\",";

        return inputJson.replace(oldVersionString, newVersionString);
    }

    private void updateTouchFile(File originalFile, String stringContents) throws IOException
    {
        try (
                ZippedFile touchFileArchive = new ZippedFile(originalFile);
                InputStream jsonStream = new ByteArrayInputStream(stringContents.getBytes())
        )
        {
            // The encrypted entry must go, because `convertZipSourceFileToString` prefers it. Left
            // in place, later reads would still see the unupgraded JSON. The new entry is written
            // unencrypted, using the platform default charset that `convertZipSourceFileToString`
            // also uses when decoding.
            touchFileArchive.removeEntry(SOURCE_FILENAME + TEA_ENCRYPTED_FILE_EXTENSION_SUFFIX);
            touchFileArchive.addEntry(SOURCE_FILENAME, jsonStream);

            touchFileArchive.commit();
        }
    }

    private String extractJsonEntryAsString(File file) throws IOException
    {
        // The archive is opened only long enough to read the source entry and is closed before any
        // change is made.
        ZippedFile touchFileArchive = new ZippedFile(file);

        String jsonString = convertZipSourceFileToString(touchFileArchive, SOURCE_FILENAME);

        touchFileArchive.close();

        return jsonString;
    }

    private String convertZipSourceFileToString(ZippedFile touchViewZipFile, String sourceFileName) throws IOException
    {
        // The suffixed entry is tried first. If it is absent, the plain entry is read without
        // decryption.
        boolean decrypt = true;

        ZipEntry sourceEntry = touchViewZipFile.getEntry(sourceFileName + TEA_ENCRYPTED_FILE_EXTENSION_SUFFIX);

        if (sourceEntry == null)
        {
            sourceEntry = touchViewZipFile.getEntry(sourceFileName);
            decrypt = false;
        }

        // Decoded with the platform default charset, matching `getBytes()` in `updateTouchFile`.
        return new String(readZipSourceEntryBytes(sourceEntry, touchViewZipFile, decrypt));
    }

    private byte[] readZipSourceEntryBytes(ZipEntry entry, ZippedFile touchViewZipFile, Boolean decrypt) throws IOException
    {
        byte[] sourceBytes = readZipEntryBytes(touchViewZipFile, entry);

        if (decrypt)
        {
            return encryptor.decrypt(sourceBytes);
        }

        return sourceBytes;
    }

    private byte[] readZipEntryBytes(ZippedFile zippedFile, ZipEntry zipEntry) throws IOException
    {
        try (InputStream sourceInputStream = new BufferedInputStream(zippedFile.getInputStream(zipEntry)))
        {
            // The buffer is sized from the entry's recorded uncompressed size and filled by a
            // single read call.
            byte[] sourceBytes = new byte[(int)zipEntry.getSize()];
            //noinspection ResultOfMethodCallIgnored
            sourceInputStream.read(sourceBytes);

            return sourceBytes;
        }
    }

    private void reserializeAndSignFile(File file) throws IOException
    {
        // The serializer is the one registered for `EquipmentTouchViewAdapter` in `init`.
        Serializer touchViewSerializer = foundation.getSerializationDirector().getSerializer(EquipmentTouchViewAdapter.class);
        OpenViewInteraction openViewInteraction = new OpenViewInteraction(file);

        // Loads the file just rewritten by `updateTouchFile`. A null result becomes an
        // `IOException`, which makes `processSingleFile` restore the backup and mark the file as
        // failed.
        EquipmentTouchViewAdapter touchViewAdapter = (EquipmentTouchViewAdapter) touchViewSerializer
                .serializeIn(file, openViewInteraction, null, internationalizationLord.getCurrentApplicationLanguageInfo());

        if (touchViewAdapter != null)
        {
            touchViewAdapter.setUndoRedoEnabled(false);
            SaveViewInteraction saveControlsViewInteraction = new SaveViewInteraction(file, touchViewAdapter);
            // Writes the loaded view back to the same file. `SaveViewInteraction` answers every
            // prompt so the save runs without user input and overwrites.
            touchViewSerializer.serializeOut(file, saveControlsViewInteraction);
        }
        else
        {
            throw new IOException("Unable to serialize in modified file!");
        }
    }

    @Override
    protected void backupOriginal(File originalFile)
    {
        // Reset on each call so a failure on an earlier file does not stop this one.
        backupFailed = false;
        // With `backup` off, no copy is made and `backupFailed` stays false. `processSingleFile`
        // then proceeds, and a later restore does nothing.
        if (backup)
        {
            // The backup sits beside the original as `<name>.backup`. `restoreFromBackup` builds
            // the same name, so the two must stay in step.
            File backupFile = new File(originalFile.getParentFile(), originalFile.getName() + ".backup");

            if (!backupFile.getParentFile().exists())
            {
                //noinspection ResultOfMethodCallIgnored
                backupFile.getParentFile().mkdirs();
            }

            try
            {
                // A failed copy marks the file as failed. processSingleFile then stops before
                // modifying the original.
                CJFileUtils.fileCopy(originalFile, backupFile, true, false);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                backupFailed = true;
                markAsFailure(originalFile, "Failed to backup file. " + e.getMessage());
            }
        }
    }

    @Override
    protected void restoreFromBackup(File originalFile)
    {
        if (backup)
        {
            // Same naming as `backupOriginal`.
            File backupFile = new File(originalFile.getParentFile(), originalFile.getName() + ".backup");

            if (backupFile.exists())
            {
                try
                {
                    // The backup is deleted only after the copy back succeeds. If the copy throws,
                    // the backup file is kept.
                    CJFileUtils.fileCopy(backupFile, originalFile, true, false);
                    //noinspection ResultOfMethodCallIgnored
                    backupFile.delete();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    markAsFailure(originalFile, "Failed to backup file. " + e.getMessage());
                }
            }
        }
    }

    /**
     * Answers the serializer's callbacks during `serializeIn` without prompting, returning the
     * file being processed. Invalid views and type-1 version mismatches are recorded as batch
     * failures.
     */
    private class OpenViewInteraction implements SerializationDirector.SerializeInInteraction
    {
        protected File processFile;

        public OpenViewInteraction(File file)
        {
            processFile = file;
        }

        @Override
        public File promptForFile()
        {
            return processFile;
        }

        @Override
        public void informUserOfInvalidView(String error)
        {
            Object[] arguments = {processFile.getAbsoluteFile()};
            // The error text is used as a `MessageFormat` pattern, with the file's absolute path
            // as argument `{0}`.
            markAsFailure(processFile, MessageFormat.format(error, arguments));
        }

        @Override
        public void informUserOfLockedView(String error)
        {
            // do nothing for now
        }

        @Override
        public void informUserOfVersionMismatch(int type)
        {
            // Only mismatch type 1 is reported. Any other type passes through this callback
            // without a mark.
            if (type == 1)
            {
                Object[] arguments = {processFile.getAbsoluteFile(), internationalizationLord.getCurrentApplicationLanguageInfo().getText("file.old-view.error")};
                markAsFailure(processFile, MessageFormat.format("Invalid view ({0}). {1}", arguments));
            }
        }

        @Override
        public boolean allowMultipleCopiesOfViews()
        {
            return false;
        }

        @Override
        public boolean nameViewFile()
        {
            return true;
        }

        @Override
        public void entityAdded(Entity entity)
        {
            // do nothing for now
        }

        @Override
        public boolean readAttachmentInfo()
        {
            return true;
        }

        @Override
        public boolean isForInternalUse()
        {
            return false;
        }

        @Override
        public boolean respectPermissionsOnFileOpen()
        {
            return true;
        }

    }

    /**
     * Answers the serializer's callbacks during `serializeOut` without prompting. It always allows
     * overwriting, including of locked files, and supplies the view to save.
     */
    private class SaveViewInteraction implements SerializationDirector.SerializeOutInteraction
    {
        protected File saveFile;
        protected View saveView;

        public SaveViewInteraction(File file, View view)
        {
            saveFile = file;
            saveView = view;
        }

        @Override
        public File promptForFile()
        {
            return saveFile;
        }

        @Override
        public boolean allowOverwriteOfLockedFile()
        {
            return true;
        }

        @Override
        public boolean isGeneratedByEquipmentBuilder()
        {
            return false;
        }

        @Override
        public void showErrors(ErrorsHolder errorsHolder)
        {
            // do nothing for now
        }

        @Override
        public boolean cleanupUnusedResources()
        {
            return true;
        }

        @Override
        public boolean generatePreview()
        {
            return true;
        }

        @Override
        public String getLastEditedByFlag()
        {
            // Recorded in the saved view as its last-edited-by flag.
            return "Equipment Touch Beta file upgrader";
        }

        @Override
        public View getView()
        {
            return saveView;
        }

        @Override
        public boolean isInternalSerializeOut()
        {
            return false;
        }

        @Override
        public boolean isSaveAs()
        {
            return false;
        }

        @Override
        public boolean nameViewFile()
        {
            return true;
        }

        @Override
        public boolean serializeOut(Entity entity)
        {
            return true;
        }

        @Override
        public boolean serializeOut(Group group)
        {
            return true;
        }

        @Override
        public boolean shouldOverwrite(File file)
        {
            return true;
        }

        @Override
        public void notifySaveFailed(File file)
        {
            // do nothing for now
        }

        @Override
        public void informUserDocumentIsAlreadyOpenCannotOverwrite(File file)
        {
            // do nothing for now
        }

        @Override
        public void informUserViewIsLockedCannotOverwrite(File file)
        {
            // do nothing for now
        }

        @Override
        public void warnUserFileIsReadOnly(File file)
        {
            // do nothing for now
        }

    }
}
