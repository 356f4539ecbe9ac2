/*
 * Keeps the semantics data as a map from entry name to JSON text and moves it between in-memory
 * stores and a ZIP file on disk. The archive methods serialize stores into the map, and the
 * dearchive methods fill existing stores back from it with Jackson update readers. read loads
 * every ZIP entry into the map and then checks the signature and the version. write adds version
 * and signature entries, zips the map, and replaces the archive file. The group, rule, namespace
 * and addendum readers resolve references through the tag and group collections passed in, so
 * those objects must already be loaded.
 */
package com.callazo.green.semantics.serialization;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.main.Core;
import com.callazo.green.semantics.SemanticException;
import com.callazo.green.semantics.SemanticRuntimeException;
import com.callazo.green.semantics.SemanticsUtility;
import com.callazo.green.semantics.Version;
import com.callazo.green.semantics.groups.SemanticGroup;
import com.callazo.green.semantics.groups.SemanticGroupImpl;
import com.callazo.green.semantics.groups.SemanticGroupsStore;
import com.callazo.green.semantics.groups.SystemGroupMemberAddendums;
import com.callazo.green.semantics.language.LanguageResourceStrategy;
import com.callazo.green.semantics.language.LanguageValueStore;
import com.callazo.green.semantics.namespace.SemanticNamespacesStore;
import com.callazo.green.semantics.rules.DisabledRuleOverrides;
import com.callazo.green.semantics.rules.SemanticRulesStore;
import com.callazo.green.semantics.serialization.custom.SemanticGroupElementDeserializer;
import com.callazo.green.semantics.serialization.custom.SemanticGroupElementSerializer;
import com.callazo.green.semantics.serialization.custom.SemanticTagDeserializer;
import com.callazo.green.semantics.serialization.custom.SemanticTagSerializer;
import com.callazo.green.semantics.tags.SemanticTag;
import com.callazo.green.semantics.tags.SemanticTagImpl;
import com.callazo.green.semantics.tags.SemanticTagsStore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/*
 * An instance of SemanticsArchive.
 * It serializes and deserialize all the semantics
 * information to and from the 'semantics' file,
 * and store it to / initialize it from a ZIP file.
 * Every object implementing the Archivable interface
 * is written / read during the archive writing / reading operation.
 *
 * The Signature of the 'semantics' file is also included in the ZIP file
 * as a 'signature.json' entry.
 * The version of the 'semantics' file is also included in the ZIP file
 * as a 'version.json' entry.
 *
 */
public class SemanticsArchive {

    /**
     * Entry name to JSON text; each key becomes one ZIP entry name, and Signature reads this map
     * through getSortedKeys and getValue to compute its checksum.
     */
    HashMap<String, String> semanticsArchiveMap;

    /**
     * Writes language stores into the same map as the other entries, using its own entry layout.
     */
    private LanguageArchive languageArchive = new LanguageArchive();

    private SemanticsFileSystemProvider semanticsFileSystemProvider;
    /**
     * Guards the map for the public archive, dearchive, read and write methods, which all
     * synchronize on it.
     */
    private Object lock = new Object();

    public SemanticsArchive(SemanticsFileSystemProvider semanticsFileSystemProvider) {
        semanticsArchiveMap = new HashMap<>();
        this.semanticsFileSystemProvider = semanticsFileSystemProvider;
    }

    /**
     * The instanceof check is needed because the lambda's parameter is typed Archivable, so the
     * call would always bind to the generic overload and a LanguageValueStore would be serialized
     * as a single JSON entry.
     */
    public void archive(Archivable... archivables) {
        synchronized (lock) {
            Arrays.stream(archivables).forEach(
                    a -> {
                        if(a instanceof LanguageValueStore) {
                            archive((LanguageValueStore)a);
                        } else {
                            archive(a);
                        }
                    }
            );
        }
    }

    /**
     * An empty store removes its entry so that stale JSON is not zipped on the next write;
     * otherwise put replaces any earlier text stored under the same name.
     */
    private void archive(Archivable archivable) {
        //If the entity is empty, then we remove the entry.
        if(archivable.isEmpty()) {
            semanticsArchiveMap.remove(archivable.getArchiveName());
        }
        else {
            String jsonString = serializeToJSON(archivable);
            semanticsArchiveMap.put(archivable.getArchiveName(), jsonString);
        }
    }

    /**
     * Unlike the generic path, an empty language store leaves the map untouched, so its earlier
     * entries stay in place.
     */
    private void archive(LanguageValueStore languageValueStore) {
        if(!languageValueStore.isEmpty()) {
            languageArchive.archive(languageValueStore, semanticsArchiveMap);
        }
    }

    //de-archiving means de-serialize from JSON
    public void dearchive(SemanticTagsStore semanticTagsStore, LanguageResourceStrategy languageResourceStrategy) {
        synchronized (lock) {
            // The reader updates the given store in place rather than building a new object, so
            // the return value of readValue is not needed.
            ObjectReader reader = getSemanticsReader(semanticTagsStore);
            String jsonString = semanticsArchiveMap.get("semantic_tags.json");
            // A missing or empty entry leaves the store as it was, and the language strategy is
            // then not applied.
            if ((jsonString == null) || (jsonString.isEmpty())) {
                return;
            }
            try {
                reader.readValue(jsonString);
                //The loaded tags get the given language resource strategy.
                semanticTagsStore.getTags().forEach(tag -> {
                    ((SemanticTagImpl) tag).setLanguageResourceStrategy(languageResourceStrategy);
                });
            } catch (IOException ioe) {
                // Read failures are logged and not rethrown, so the caller carries on with
                // whatever the store holds.
                CJProduct.logFault(ioe.getMessage());
            }
        }
    }

    //de-archiving means de-serialize from JSON
    public void dearchive(SemanticGroupsStore semanticGroupsDirector,
                          Collection<SemanticTag> tags,
                          LanguageResourceStrategy languageResourceStrategy) {
        synchronized (lock) {
            // Tags are turned into an id map so that the group deserializer can link each stored
            // tag reference to an existing tag object.
            ObjectReader reader = getSemanticsReader(semanticGroupsDirector,
                    SemanticsUtility.getIdsMap(tags));
            String jsonString = semanticsArchiveMap.get("semantic_groups.json");
            if ((jsonString == null) || (jsonString.isEmpty())) {
                return;
            }
            try {
                reader.readValue(jsonString);
                //The loaded groups get the given language resource strategy.
                semanticGroupsDirector.getGroups().forEach(group -> {
                    ((SemanticGroupImpl) group).setLanguageResourceStrategy(languageResourceStrategy);
                });
            } catch (IOException ioe) {
                // Read failures are only logged, the same as for the other dearchive methods.
                CJProduct.logFault(ioe.getMessage());
            }
        }
    }

    //de-archiving means de-serialize from JSON
    public void dearchive(SemanticRulesStore semanticRulesStore,
                          Collection<SemanticTag> tags,
                          LanguageResourceStrategy languageResourceStrategy) {
        synchronized (lock) {
            // Rules resolve tag references through the same id map, so the tags passed in must
            // already be loaded.
            ObjectReader reader = getSemanticsReader(semanticRulesStore,
                    SemanticsUtility.getIdsMap(tags));
            String jsonString = semanticsArchiveMap.get("semantic_rules.json");
            if ((jsonString == null) || (jsonString.isEmpty())) {
                return;
            }
            try {
                reader.readValue(jsonString);
                //The loaded rules get the given language resource strategy.
                semanticRulesStore.getRules().forEach(rule -> {
                    rule.setLanguageResourceStrategy(languageResourceStrategy);
                });
            } catch (IOException ioe) {
                CJProduct.logFault(ioe.getMessage());
            }
        }
    }

    //de-archiving means de-serialize from JSON
    public void dearchive(SemanticNamespacesStore semanticNamespacesStore,
                          Set<SemanticTag> tags,
                          Collection<SemanticGroup> groups,
                          LanguageResourceStrategy languageResourceStrategy) {
        synchronized (lock) {
            // Namespaces can refer to both tags and groups, so both deserializers are registered.
            ObjectReader reader = getSemanticsReader(semanticNamespacesStore,
                    SemanticsUtility.getIdsMap(tags),
                    SemanticsUtility.getIdsMap(groups));
            String jsonString = semanticsArchiveMap.get("semantic_namespace.json");
            if ((jsonString == null) || (jsonString.isEmpty())) {
                return;
            }
            try {
                reader.readValue(jsonString);
                //The loaded namespaces get the given language resource strategy.
                semanticNamespacesStore.getNamespaces().forEach(ns -> {
                    ns.setLanguageResourceStrategy(languageResourceStrategy);
                });
            } catch (IOException ioe) {
                CJProduct.logFault(ioe.getMessage());
            }
        }
    }

    //de-archiving means de-serialize from JSON
    public void dearchive(SystemGroupMemberAddendums systemGroupAddendum,
                          Set<SemanticTag> tags) {
        synchronized (lock) {
            HashMap<String, SemanticTag> tagsMap = SemanticsUtility.getIdsMap(tags);
            // The addendums use only tag references, and no language strategy is applied after
            // reading.
            ObjectReader reader = getSemanticsReader(systemGroupAddendum, tagsMap);
            String jsonString = semanticsArchiveMap.get("system_group_addendums.json");
            if ((jsonString == null) || (jsonString.isEmpty())) {
                return;
            }
            try {
                reader.readValue(jsonString);
            } catch (IOException ioe) {
                CJProduct.logFault(ioe.getMessage());
            }
        }
    }

    //de-archiving means de-serialize from JSON
    public void dearchive(DisabledRuleOverrides disabledRuleOverrides) {
        synchronized (lock) {
            // No id maps are passed, so no custom deserializers are registered and Jackson's
            // default binding fills the overrides.
            ObjectReader reader = getSemanticsReader(disabledRuleOverrides);
            String jsonString = semanticsArchiveMap.get("semantic_rule_overrides.json");
            if ((jsonString == null) || (jsonString.isEmpty())) {
                return;
            }
            try {
                reader.readValue(jsonString);
            } catch (IOException ioe) {
                CJProduct.logFault(ioe.getMessage());
            }
        }
    }

    private void archiveVersion(Version version) {
        // When serialization fails, the value stored here is the null returned by serializeToJSON.
        String jsonString = serializeToJSON(version);
        semanticsArchiveMap.put("version.json", jsonString);
    }

    /**
     * A plain mapper is enough here because Version holds no tag or group lists; a missing, empty
     * or unreadable entry gives a default Version.
     */
    private Version dearchiveVersion() {
        //A plain mapper without the custom deserializers is used here.
        ObjectMapper mapper = new ObjectMapper();
        ObjectReader reader = mapper.readerFor(Version.class);
        String jsonString = semanticsArchiveMap.get("version.json");
        if((jsonString == null) || (jsonString.isEmpty())) {
            return new Version();
        }
        try {
            Version version = reader.readValue(jsonString);
            return version;
        } catch (IOException ioe) {
            CJProduct.logFault(ioe.getMessage());
        }
        return new Version();
    }

    /**
     * Works the same way as dearchiveVersion; the fallback Signature has value 0, so an archive
     * with no signature entry fails the match unless the computed CRC is also 0.
     */
    private Signature dearchiveSignature() {
        ObjectMapper mapper = new ObjectMapper();
        ObjectReader reader = mapper.readerFor(Signature.class);
        String jsonString = semanticsArchiveMap.get(Signature.SIGNATURE_FILE_NAME);
        if((jsonString == null) || (jsonString.isEmpty())) {
            return new Signature();
        }
        try {
            Signature signature = reader.readValue(jsonString);
            return signature;
        } catch (IOException ioe) {
            CJProduct.logFault(ioe.getMessage());
        }
        return new Signature();
    }

    /**
     * Language entries use LanguageArchive's own layout, so reading is handed to it with the
     * shared map.
     */
    public void dearchive(LanguageValueStore languageValueStore) {
        synchronized (lock) {
            languageArchive.dearchive(languageValueStore, semanticsArchiveMap);
        }
    }

    /**
     * Returns null after logging an IOException, so callers can receive null text.
     */
    private String serializeToJSON(Object semanticObject) {
        ObjectWriter writer = getSemanticsWriter();
        try {
            return writer.writeValueAsString(semanticObject);
        } catch (IOException ioe) {
            CJProduct.logFault(ioe.getMessage());
        }
        return null;
    }

    /**
     * A new mapper is built on each call; the two serializers write tag and group lists in the
     * form that the matching deserializers read back.
     */
    private ObjectWriter getSemanticsWriter() {
        ObjectMapper mapper = new ObjectMapper();
        SimpleModule simpleModule = new SimpleModule();
        simpleModule.addSerializer(SemanticTagCustomSerializerList.class,
                new SemanticTagSerializer());
        simpleModule.addSerializer(SemanticGroupCustomSerializerList.class,
                new SemanticGroupElementSerializer());
        mapper.registerModule(simpleModule);
        ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();
        return writer;
    }

    private ObjectReader getSemanticsReader(Object semanticObject) {
        // The single-argument form registers no custom deserializers.
        return getSemanticsReader(semanticObject, null);
    }

    private ObjectReader getSemanticsReader(Object semanticObject, HashMap<String, SemanticTag> tagsMap) {
        return getSemanticsReader(semanticObject, tagsMap, null);
    }

    /**
     * A deserializer is added only for a non-null map, so a store whose JSON holds tag or group
     * lists needs the matching map to be resolved.
     */
    private ObjectReader getSemanticsReader(Object semanticObject,
                                            HashMap<String, SemanticTag> tagsMap,
                                            HashMap<String, SemanticGroup> groupsMap) {
        ObjectMapper mapper = new ObjectMapper();
        SimpleModule simpleModule = new SimpleModule();
        if(tagsMap != null) {
            simpleModule.addDeserializer(SemanticTagCustomSerializerList.class,
                    new SemanticTagDeserializer(tagsMap));
        }
        if(groupsMap != null) {
            simpleModule.addDeserializer(SemanticGroupCustomSerializerList.class,
                    new SemanticGroupElementDeserializer(groupsMap));
        }
        mapper.registerModule(simpleModule);
        ObjectReader reader = mapper.readerForUpdating(semanticObject);
        return reader;
    }

    public void read(Version currentVersion) throws SemanticException {
        synchronized (lock) {
            try {
                Path semanticsFilePath = semanticsFileSystemProvider.getSemanticArchivePath();
                // With no archive file, the map keeps its current contents and no signature or
                // version check runs.
                if (!Files.exists(semanticsFilePath)) {
                    //Nothing to read when there is no archive file yet.
                    return;
                }
                try (ZipInputStream zipInputStream = new ZipInputStream(Files.newInputStream(semanticsFilePath))) {

                    ZipEntry zipEntry;
                    // Each entry is read in full as UTF-8 text under its entry name; IOUtils reads
                    // to the end of the current entry, then getNextEntry moves on to the next one.
                    while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                        String key = zipEntry.getName();
                        String value = IOUtils.toString(zipInputStream, StandardCharsets.UTF_8);
                        semanticsArchiveMap.put(key, value);
                    }
                    zipInputStream.close();
                    // The signature is checked before the version, and each check throws
                    // SemanticException after raising its own critical message.
                    hasValidSignature();
                    hasValidVersion(currentVersion);
                }
            } catch (IOException ioe) {
                // Only I/O failures end up here; they are reported with code 9200 and rethrown
                // unchecked, while a signature or version mismatch propagates as
                // SemanticException.
                SemanticException semanticException = new SemanticException("archive.read.file-corrupt");
                Core.criticalMessage(9200, semanticException.getMessage(Locale.ENGLISH), "", true);
                throw new SemanticRuntimeException(ioe);
            }
        }
    }

    private void hasValidSignature() throws SemanticException {
        // The CRC is recomputed over the loaded entries, leaving out signature.json, and compared
        // with the stored value; for example, any change to one byte of semantic_tags.json changes
        // the CRC and fails the match.
        Signature computedSignature = new Signature(this);
        Signature archivedSignature = dearchiveSignature();
        boolean isSignatureValid = computedSignature.matches(archivedSignature);
        if(!isSignatureValid) {
            SemanticException semanticException = new SemanticException("archive.read.signature-mismatch");
            Core.criticalMessage(9202, semanticException.getMessage(Locale.ENGLISH), "", true);
            throw semanticException;
        }
    }

    /**
     * Reads version.json from the map, which read has just filled from the file.
     */
    private void hasValidVersion(Version currentVersion) throws SemanticException {
        //de-archive the version archive version.json
        Version archiveVersion = dearchiveVersion();
        //validate the current version code against the archived version
        boolean isSupportedVersion = currentVersion.isSupportedVersion(archiveVersion);
        //if the archived code is not supported, a fault is thrown.
        if(!isSupportedVersion) {
            SemanticException semanticException = new SemanticException("archive.read.version-mismatch");
            Core.criticalMessage(9201, semanticException.getMessage(Locale.ENGLISH), "", true);
            throw semanticException;
        }
    }

    /**
     * The version is archived first so that its entry is covered by the signature's CRC; the
     * signature is archived last so that it covers every other entry.
     */
    public void write(Version currentVersion) {
        synchronized (lock) {
            archiveVersion(currentVersion);
            archive(new Signature(this));
            try {
                // The ZIP is first written to the '.new' path and moved over the real archive only
                // when the size on disk equals the byte count; for example, 1,024 bytes zipped and
                // a size of 1,024 triggers the move, otherwise the old archive stays and the
                // '.new' file is left behind.
                Path newSemanticsArchivePath = semanticsFileSystemProvider.getNewSemanticArchivePath();
                byte[] byteArrayZip = writeToByteArray();
                Files.write(newSemanticsArchivePath, byteArrayZip);
                Path semanticsArchivePath = semanticsFileSystemProvider.getSemanticArchivePath();
                if (Files.size(newSemanticsArchivePath) == byteArrayZip.length) {
                    Files.move(newSemanticsArchivePath, semanticsArchivePath, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (Exception e) {
                // Any failure, including a failed move, is reported with code 9203 and rethrown
                // unchecked.
                Core.criticalMessage(9203, e.getMessage(), "", true);
                throw new SemanticRuntimeException(e);
            }
        }
    }

    /**
     * Entry order follows the HashMap's key order; the signature does not depend on that order
     * because Signature sorts the keys itself.
     */
    public byte[] writeToByteArray() {
        ByteArrayOutputStream augmentationsFileStream = new ByteArrayOutputStream();
        ZipOutputStream zipOutputStream = new ZipOutputStream(augmentationsFileStream);
        Set<String> fileNameKeys = semanticsArchiveMap.keySet();
        try {
            for (String fileNameKey : fileNameKeys) {
                String configurationString = getValue(fileNameKey);
                ZipEntry zipEntry = new ZipEntry(fileNameKey);
                zipOutputStream.putNextEntry(zipEntry);
                // Each value is written as UTF-8, which matches the charset that read uses to
                // decode the entries.
                byte[] configurationBytes = configurationString.getBytes(StandardCharsets.UTF_8.name());
                zipOutputStream.write(configurationBytes, 0, configurationBytes.length);
                zipOutputStream.closeEntry();
            }
            zipOutputStream.close();
            augmentationsFileStream.close();
        } catch (IOException e) {
            // An IOException is only printed, so the returned bytes may hold an incomplete ZIP.
            e.printStackTrace();
        }
        return augmentationsFileStream.toByteArray();
    }

    /**
     * Sorting gives the CRC a fixed order of entries, whatever order the HashMap iterates in; the
     * list is built new on each call, so Signature can remove the signature key from it.
     */
    List<String> getSortedKeys() {
        return semanticsArchiveMap.keySet().stream().sorted().collect(Collectors.toList());
    }

    /**
     * Returns null for a name that is not in the archive.
     */
    String getValue(String key) {
        return semanticsArchiveMap.get(key);
    }
}
