/*
 * Builds the system semantics archive from two CSV files and writes it only when no errors were
 * collected. main runs the steps in a fixed order: createTags fills the static tag lists and
 * tagMap, createNamespaces hands those lists to the two namespaces, and createRules resolves tag
 * names through tagMap, so tags must be read first. Every step adds problems to the shared errors
 * list instead of stopping. The archive is written into OUTPUT_DIR only if that list is still
 * empty after all four stores are archived.
 */
package com.callazo.green.semantics.tool;

import com.callazo.green.semantics.SemanticCreatorType;
import com.callazo.green.semantics.SemanticException;
import com.callazo.green.semantics.SemanticsCreator;
import com.callazo.green.semantics.SemanticsFactory;
import com.callazo.green.semantics.SemanticsImpl;
import com.callazo.green.semantics.SemanticsProvider;
import com.callazo.green.semantics.Version;
import com.callazo.green.semantics.groups.SemanticGroupsStore;
import com.callazo.green.semantics.language.SystemResourceStrategy;
import com.callazo.green.semantics.namespace.SemanticNamespaceImpl;
import com.callazo.green.semantics.namespace.SemanticNamespacesStore;
import com.callazo.green.semantics.rules.RuleParameters;
import com.callazo.green.semantics.rules.SemanticRuleDefinition;
import com.callazo.green.semantics.rules.SemanticRulesStore;
import com.callazo.green.semantics.serialization.SemanticsArchive;
import com.callazo.green.semantics.serialization.SemanticsFileSystemProvider;
import com.callazo.green.semantics.tags.SemanticTag;
import com.callazo.green.semantics.tags.SemanticTagType;
import com.callazo.green.semantics.tags.SemanticTagsStore;
import com.callazo.green.semantics.validation.SemanticValidationException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/*
 * Tool to build system.semantics from tags.csv and rules.csv (src/main/systemtags).
 *
 * tags.csv records: id, namespace, type, key
 *   e.g. ST00001,controlj,ValueTag,Discharge_Air
 * rules.csv records: displayNameKey, param, tag1 ... tagN
 *
 * Empty lines and lines starting with '#' are skipped.
 */
public class SystemTagTool {
    /**
     * Relative paths, so they resolve against the working directory the tool is started from.
     */
    private static final String OUTPUT_DIR = "../../modules/semantics/src/main/disk-resources/resources/semantics";
    private static final String OUTPUT_FILE = "system.semantics";

    private static final String TAGS_CSV = "../../modules/semantics/src/main/systemtags/tags.csv";
    private static final String RULES_CSV = "../../modules/semantics/src/main/systemtags/rules.csv";
    /**
     * Simple class name of the one rule definition used; getRuleParameters matches it ignoring
     * case.
     */
    private static final String ONLY_USED_RULE = "ReferenceNameMatchesRuleDefinition";

    // system tags - those in the controlj namespace and those in the haystack namespace
    private static List<SemanticTag> controljTagList = new ArrayList<>();
    /**
     * Filled by addToNamespace while tags are read, then given to the matching namespace in
     * createNamespaces.
     */
    private static List<SemanticTag> haystackTagList = new ArrayList<>();
    /**
     * Keyed by tag key, which rules.csv uses as the tag name; a later line with the same key
     * replaces the earlier entry.
     */
    private static Map<String, SemanticTag> tagMap = new HashMap<>();
    /**
     * Highest numeric suffix of any ST id seen, used to set the next free id suffix.
     */
    private static int  maxTagNum = 0;
    /**
     * Shared by all steps; any entry stops the archive from being written.
     */
    private static List<String> errors = new ArrayList<>();

    public static void main(String[] args) {
        try {
            checkForWritable();

            SemanticsArchive semanticsArchive = new SemanticsArchive(new ToolFileSystemProvider());
            createTags(semanticsArchive);
            createNamespaces(semanticsArchive);
            createGroups(semanticsArchive);
            createRules(semanticsArchive);
            // The stores are already archived in memory at this point; only the final write
            // depends on the error list.
            if (errors.isEmpty()) {
                semanticsArchive.write(new Version());
            } else {
                System.err.println("ERRORS:");
                // print the errors and return without writing the file
                errors.forEach(System.err::println);
            }
        } catch (Exception e) {
            // An exception from any step lands here, so nothing is written when one escapes before
            // the write.
            e.printStackTrace();
        }
    }

    /**
     * Exits with status 1 only when the output file exists and is read-only; a missing file
     * passes, since it will be created.
     */
    private static void checkForWritable() throws IOException {
        Path path = Paths.get(OUTPUT_DIR, OUTPUT_FILE);
        boolean exists = Files.exists(path);
        boolean notWritable = !Files.isWritable(path);
        if (exists && notWritable) {
            System.err.println(path.toRealPath().toString() + " is not writable, probably need to check out from Perforce");
            System.exit(1);
        }
    }

    /**
     * Points the archive at OUTPUT_DIR for every creator, so the write goes into the resource tree
     * rather than the normal location.
     */
    static class ToolFileSystemProvider extends SemanticsFileSystemProvider {
        public ToolFileSystemProvider() {
            super(SemanticCreatorType.System);
        }

        @Override
        protected Path getSourceDirectory(SemanticCreatorType creator) {
            return Paths.get(OUTPUT_DIR);
        }
    }

    /**
     * Turns the rules.csv parameter into RuleParameters for the first provider rule definition
     * whose simple class name matches ruleClass, using the first key from that definition's
     * parameter keys. Throws IllegalArgumentException when no definition matches.
     */
    private static RuleParameters getRuleParameters(String ruleClass, String ruleParams) throws SemanticException, SemanticValidationException {
        // The CSV line is already split on commas, so lists inside a column use '|'; e.g.
        // "AHU|RTU" becomes "AHU,RTU" here. The pipe is escaped because replaceAll takes a regex.
        ruleParams = ruleParams.replaceAll("\\|", ",");

        SemanticsProvider semanticsProvider = SemanticsFactory.getSemanticsProvider();
        SemanticsCreator semanticsCreator = SemanticsImpl.getInstance().getSemanticsCreator();
        Set<SemanticRuleDefinition> ruleDefinitions = semanticsProvider.getRuleDefinitions();
        for (SemanticRuleDefinition ruledef : ruleDefinitions) {
            if (ruledef.getClass().getSimpleName().equalsIgnoreCase(ruleClass)) {
                return semanticsCreator.buildRuleParameters(ruledef, Collections.singletonMap(ruledef.getParameterKeys().iterator().next(), ruleParams));
            }
        }
        throw new IllegalArgumentException("invalid rule '" + ruleClass + "'");
    }

    /*
       Only ReferenceNameMatchesRuleDefinition is used. Duplicate keys are reported as errors.
           disp_key, param, tag1... tagN
         Note: the parameter is a '|' separated list of reference names
     */
    private static void  createRules(SemanticsArchive semanticsArchive) throws IOException {
        // Reads rules.csv, adding one rule per distinct display name key and recording duplicates,
        // bad parameters and unknown tags as errors.
        SemanticRulesStore semanticRulesStore = new SemanticRulesStore(SemanticCreatorType.System);
        SystemResourceStrategy systemResourceStrategy = new SystemResourceStrategy();
        HashSet<String> ruleKeys = new HashSet<>();

        try (Stream<String> lines = Files.lines(Paths.get(RULES_CSV))) {
            lines.forEach(s -> {
                if (s.isEmpty() || s.startsWith("#"))
                    return;
                // A line without a second column makes parts[1] throw, which the catch below
                // prints and adds to errors, so the file is not written.
                String[] parts = s.split(",");
                String dispKey = parts[0];
                // The first line with a key wins; each later line with the same key is only
                // reported.
                if (ruleKeys.contains(dispKey)) {
                    errors.add("Duplicate rule '" + dispKey + "'");
                } else if ("displayNameKey".equals(dispKey)) {
                    // Ignore when it's the headline
                } else  {
                    // Added before the rule is built, so a line that fails is still counted and a
                    // repeat of it is reported as a duplicate.
                    ruleKeys.add(dispKey);
                    try {
                        String ruleDef = ONLY_USED_RULE;
                        RuleParameters ruleParameters = getRuleParameters(ruleDef, parts[1]);
                        // Tag columns start at index 2. split drops trailing empty columns, and
                        // empty ones in the middle become null and are filtered out, e.g.
                        // "k,p,Fan,,Zone," gives Fan and Zone.
                        String[] tagNames = Arrays.copyOfRange(parts, 2, parts.length);
                        List<SemanticTag> tagList = Arrays.stream(tagNames).map(SystemTagTool::getSemanticTag).
                                filter(Objects::nonNull).collect(Collectors.toList());
                        semanticRulesStore.addRule(dispKey, ruleParameters, tagList, systemResourceStrategy);
                    } catch (Exception e) {
                        e.printStackTrace();
                        errors.add("Invalid rule '" + dispKey + "': " + e);
                    }
                }
            });
        }
        // Archived even when errors exist; main decides whether the file is written.
        semanticsArchive.archive(semanticRulesStore);
    }

    /**
     * Returns null both for an empty column and for an unknown name, but only the unknown name is
     * recorded as an error.
     */
    private static SemanticTag getSemanticTag(String tagName) {
        if (tagName.isEmpty()) return null; // happens with empty columns in the list
        final SemanticTag semanticTag = tagMap.get(tagName);
        if (semanticTag == null) errors.add("Cannot find tag '" + tagName + "'");
        return semanticTag;
    }

    private static void createGroups(SemanticsArchive semanticsArchive) {
        SemanticGroupsStore semanticGroupsStore = new SemanticGroupsStore(SemanticCreatorType.System);
        SystemResourceStrategy systemResourceStrategy = new SystemResourceStrategy();
        // A single placeholder group is archived, so the groups store is never empty.
        semanticGroupsStore.addGroup("unused", "unused",false, systemResourceStrategy);
        semanticsArchive.archive(semanticGroupsStore);
    }

    /**
     * Creates the controlj and haystack namespaces with the tags collected by createTags, so it
     * must run after that step.
     */
    private static void createNamespaces(SemanticsArchive semanticsArchive) {
        SemanticNamespacesStore semanticNamespacesStore = new SemanticNamespacesStore(SemanticCreatorType.System);
        SystemResourceStrategy systemResourceStrategy = new SystemResourceStrategy();
        SemanticNamespaceImpl systemNamespace = semanticNamespacesStore.addNamespace("System_Namespace", "controlj", systemResourceStrategy);
        systemNamespace.setMemberTags(controljTagList);
        SemanticNamespaceImpl haystackNamespace = semanticNamespacesStore.addNamespace("Haystack_Namespace", "haystack", systemResourceStrategy);
        haystackNamespace.setMemberTags(haystackTagList);
        semanticsArchive.archive(semanticNamespacesStore);
    }


    /**
     * Lines whose first column does not start with "ST", such as a header line, are skipped
     * without an error. The suffix after "ST" must parse as an int, e.g. "ST00042" gives 42. A
     * suffix that does not parse throws NumberFormatException, which ends the run in main.
     */
    private static void createTags(SemanticsArchive semanticsArchive) throws IOException {
        SemanticTagsStore semanticTagsStore = new SemanticTagsStore(SemanticCreatorType.System);
        SystemResourceStrategy systemResourceStrategy = new SystemResourceStrategy();

        try (Stream<String> lines = Files.lines(Paths.get(TAGS_CSV))) {
            lines.forEach(s -> {
                if (s.isEmpty() || s.startsWith("#"))
                    return;

                // Track the highest tag number (ST00001 .. STxxxx) and
                // add the tag to the appropriate namespace
                String[] parts = s.split(",");
                String id = parts[0];
                if (id.startsWith("ST")) {
                    int num = Integer.valueOf(id.substring(2));
                    maxTagNum = Math.max(num, maxTagNum);
                    String namespace = parts[1];
                    String typeString = parts[2];
                    String key = parts[3];
                    SemanticTagType type;
                    // Any type other than ValueTag (ignoring case) becomes a MarkerTag, so a
                    // misspelled type is not reported.
                    if (typeString.equalsIgnoreCase("ValueTag")) {
                        type = SemanticTagType.ValueTag;
                    } else {
                        type = SemanticTagType.MarkerTag;
                    }
                    String displayNameKey = key;
                    // E.g. key Discharge_Air gets the description key Discharge_Air_desc.
                    String descriptionKey = key + "_desc";
                    SemanticTag semanticTag = semanticTagsStore.addTagWithId(id, key, displayNameKey, descriptionKey, type, systemResourceStrategy);
                    // The tag is stored even if its namespace is invalid; the bad namespace only
                    // adds an error.
                    addToNamespace(namespace, semanticTag);
                    tagMap.put(key, semanticTag);    // key is the tag name
                }
            });
        }

        // E.g. ids up to ST00042 give a next suffix of 43, so new tags do not reuse a system id.
        semanticTagsStore.setNextAvailableIdSuffix(maxTagNum + 1);

        semanticsArchive.archive(semanticTagsStore);
   }

   /**
    * Namespace names must match exactly, including case; anything else records an error and the
    * tag joins neither list.
    */
   private static void addToNamespace(String namespace, SemanticTag semanticTag) {
        if ("controlj".equals(namespace))
            controljTagList.add(semanticTag);
        else if ("haystack".equals(namespace))
            haystackTagList.add(semanticTag);
        else {
            errors.add("Invalid name space '" + namespace + "'");
        }
   }
}
