/*
 * Saves a view into an archive file by running a fixed sequence of writers over one DataOutputter.
 * The sequence is: paths, language map, translations, theme, images, two filtered JSON sources,
 * info, revision history, download signature, equipment builder resources, and, for protected
 * views saved with encryption, a permissions marker. Encryption is decided once, from the caller's
 * flag and shared settings. That single flag drives entry suffixes, pretty printing and the kind
 * of outputter the zip factory creates. The download signature is computed from values returned by
 * earlier writers, so it has to run after them. The outputter is closed even when a writer throws.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization;

import com.callazo.green.builder.foundation.SharedSettings;
import com.callazo.green.builder.foundation.TouchViewDownloadSignatureCreator;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.view.EquipmentBuilderResourceContainer;
import com.callazo.green.builderutils.foundation.serialize.DataOutputter;
import com.callazo.green.builderutils.foundation.serialize.DataOutputterEx;
import com.callazo.green.common.foundation.languages.ResourceKey;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.viewbuilder.touchview.foundation.legacy.PermissionsManagerWrapper;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.ByteEncryptor;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.TouchViewInfoReaderWriterFactory;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.ZipUtilityFactory;
import com.callazo.viewbuilder.touchview.foundation.serialization.transformer.TouchViewTransformer;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy(true)
public class TouchViewWriter {

    /**
     * Turns the view into the JSON string that both source entries are filtered from.
     */
    private final TouchViewTransformer touchViewTransformer;
    private final LanguageMapWriter languageMapWriter;
    private final TranslationFilesWriter translationFilesWriter;
    private final TouchViewThemeWriter themeWriter;
    private final ImageWriter imageWriter;
    private final PathWriter pathWriter;
    private final RevisionHistoryWriter revisionHistoryWriter;
    private final TouchViewInfoReaderWriterFactory infoWriterFactory;
    private final TouchViewDownloadSignatureCreator downloadSignatureCreator;
    /**
     * Supplies the two encryption overrides, the no-pretty-print override and forced image
     * encryption.
     */
    private final SharedSettings sharedSettings;
    private final TouchViewPermissionsWriter permissionsWriter;
    /**
     * Used here only by writeZipFileEntry, to encrypt the builder and firmware source entries.
     */
    private final ByteEncryptor encryptor;
    private final ZipUtilityFactory zipUtilityFactory;
    private final PermissionsManagerWrapper permissionsManager;

    @Autowired
    public TouchViewWriter(@Qualifier("touchViewFileTransformer") TouchViewTransformer touchViewTransformer,
                           LanguageMapWriter languageMapWriter,
                           ImageWriter imageWriter,
                           PathWriter pathWriter,
                           RevisionHistoryWriter revisionHistoryWriter,
                           TouchViewPermissionsWriter permissionsWriter,
                           TouchViewInfoReaderWriterFactory infoWriterFactory,
                           ByteEncryptor encryptor,
                           ZipUtilityFactory zipUtilityFactory,
                           TouchViewDownloadSignatureCreator signatureCreator,
                           PermissionsManagerWrapper permissionsManager,
                           SharedSettings sharedSettings,
                           TranslationFilesWriter translationFilesWriter,
                           TouchViewThemeWriter themeWriter) {
        this.touchViewTransformer = touchViewTransformer;
        this.languageMapWriter = languageMapWriter;
        this.imageWriter = imageWriter;
        this.pathWriter = pathWriter;
        this.revisionHistoryWriter = revisionHistoryWriter;
        this.infoWriterFactory = infoWriterFactory;
        this.downloadSignatureCreator = signatureCreator;
        this.sharedSettings = sharedSettings;
        this.encryptor = encryptor;
        this.zipUtilityFactory = zipUtilityFactory;
        this.permissionsWriter = permissionsWriter;
        this.permissionsManager = permissionsManager;
        this.translationFilesWriter = translationFilesWriter;
        this.themeWriter = themeWriter;
    }

    /**
     * masterEncrypt only requests encryption, and shouldEncryptAndSign can turn it off. Errors
     * collected by the zip factory are passed to the interaction only after every entry is
     * written. If a writer throws, that step is skipped, but the finally block still closes the
     * outputter.
     */
    public void write(TouchViewAdapter adapter,
                      File file,
                      Boolean masterEncrypt,
                      SerializationDirector.SerializeOutInteraction interaction) throws Exception {
        TouchView touchView = adapter.getTouchView();
        // Cleanup and indexing happen before any entry is written, so every writer and the
        // transformer below see the same prepared view.
        prepareForWriting(touchView);
        DataOutputter dataOutputter = null;
        TouchViewInfoWriter touchViewInfoWriter = infoWriterFactory.createTouchViewInfoWriter();
        try {
            boolean hasPermissions = adapter.isPermissionsProtected();
            // The result is used for the outputter, for every writer's encrypt flag, and for the
            // permissions branch. Image encryption is further narrowed by shouldEncryptImages.
            boolean encrypt = shouldEncryptAndSign(masterEncrypt);
            // The factory gets the same flag the writers use, so the kind of outputter matches
            // whether entries are encrypted.
            dataOutputter = zipUtilityFactory.createDataOutputter(file, encrypt);
            // Creating list of gql paths used by Touch View for DS
            List<String> gqlPaths = pathWriter.write(touchView, dataOutputter, encrypt);
            // Creating list of language values for DS
            List<String> languageValues = languageMapWriter.write(touchView, dataOutputter, encrypt);
            // Write translation files
            translationFilesWriter.write(touchView, dataOutputter, encrypt);
            // Write theme files if necessary
            String theme = themeWriter.write(touchView, dataOutputter, encrypt);
            // Write Image if necessary
            imageWriter.write(touchView, dataOutputter, shouldEncryptImages(encrypt, touchView.getType()));
            // Write the Builder source and the Firmware source
            String jsonSource = writeTouchViewSource(touchView, dataOutputter, encrypt);
            // Write Info and Download Signature
            touchViewInfoWriter.write(touchView, dataOutputter, interaction);
            // Runs after the info entry and before the signature, and receives no encrypt flag
            // from this method.
            revisionHistoryWriter.write(adapter, dataOutputter);
            // The signature combines the firmware source, the paths, the language values and the
            // theme fingerprint from the calls above. It is written unencrypted and without the
            // "_t" suffix even when the rest of the archive is encrypted.
            writeDownloadSignature(jsonSource, gqlPaths, languageValues, theme, dataOutputter);
            // The adapter serves as the resource container.
            writeEquipmentBuilderResources(adapter, dataOutputter, encrypt);
            if (hasPermissions) {
                // A marker is written only for a protected view saved with encryption on. A
                // protected view saved unencrypted carries no marker.
                if (encrypt) {
                    // Include the permissions marker in the view
                    Marker permissionsMarker = adapter.getPermissionsMarker();
                    // The UUID is reset only when the marker's author saves the view to a
                    // different file; see shouldResetUUID.
                    if (shouldResetUUID(adapter, file)) {
                        permissionsMarker.resetUUID();
                    }
                    // The unconditional cast requires the outputter to be a DataOutputterEx here;
                    // any other type throws ClassCastException.
                    permissionsWriter.write(permissionsMarker, (DataOutputterEx) dataOutputter);
                }
            }
            // Runs only when every earlier step succeeded.
            interaction.showErrors(zipUtilityFactory.returnErrors());
        }
        finally {
            // dataOutputter is still null if an exception was thrown before or during its
            // creation, so there is nothing to close.
            if (dataOutputter != null) {
                dataOutputter.close();
            }
        }
    }

    /**
     * Returns true only when the author of the process's template marker equals the view marker's
     * author and the target file differs from the adapter's own file, meaning the same author is
     * saving to a new file. A different author always gets false, whatever the file.
     */
    private boolean shouldResetUUID(final TouchViewAdapter touchViewAdapter, final File file) {
        final Marker permissionsMarker = touchViewAdapter.getPermissionsMarker();
        TemplateMarker templateMarker = permissionsManager.createTemplateMarker(ProcessIdentity.Views);
        return
                (templateMarker.getAuthorId().equals(permissionsMarker.getAuthorId())) ?
                        !file.equals(touchViewAdapter.getFile()) :
                        false;

    }

    /*
     * Writes two sources from the same JSON: builderSource.json and source.json, each with its own set of
     * properties filtered out. The source.json properties to leave out depend on the view type.
     */
    private String writeTouchViewSource(TouchView touchview, DataOutputter dataOutputter, Boolean encrypt) throws Exception {
        // Write builderSource.json, with the builder-unneeded properties excluded
        String touchViewJson = touchViewTransformer.intoString(touchview);
        // Each call parses touchViewJson afresh, so properties removed for the builder source
        // never affect the firmware source built next.
        String builderSource = createFilteredTouchViewSource(touchViewJson, UNNEEDED_BUILDER_SOURCE_PROPERTY_NAMES, encrypt);
        // The entry is named "builderSource.json", or "builderSource.json_t" when encrypted.
        writeZipFileEntry("builderSource.json", builderSource.getBytes(), dataOutputter, encrypt);
        // Write source.json, which has certain properties excluded based on their names and the view type
        String firmwareSource = createFilteredTouchViewSource(touchViewJson, getUnneededFirmwareSourcePropertyNames(touchview.getType()), encrypt);
        // The entry is named "source.json", or "source.json_t" when encrypted.
        writeZipFileEntry("source.json", firmwareSource.getBytes(), dataOutputter, encrypt);
        // The firmware source is returned, not the builder one, because the download signature is
        // computed from it.
        return firmwareSource;
    }

    private String createFilteredTouchViewSource(String touchViewJsonString, List<String> propertyNamesToFilterOut, Boolean encrypt) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // The JSON is parsed into a mutable tree so that fields can be removed in place before
            // writing it back out.
            JsonNode rootNode = mapper.readValue(touchViewJsonString, JsonNode.class);
            removeJSONProperties(rootNode, propertyNamesToFilterOut);
            // Unencrypted output is indented unless the no-pretty-print override is set. Encrypted
            // output is always compact.
            ObjectWriter writer = shouldUsePrettyPrint(encrypt) ? mapper.writer().withDefaultPrettyPrinter() : mapper.writer();
            String filteredSource = writer.writeValueAsString(rootNode);
            return filteredSource;
        } catch (IOException e) {
            // Parse and write failures become unchecked, so the save stops at this point.
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes the named fields from objects at every depth. Fields are removed from an object
     * first, and then its remaining values and every array element are visited. Names match
     * literal field names only, so "lvk.key" removes a field literally called "lvk.key", not a
     * "key" field inside "lvk". Scalar nodes end the recursion.
     */
    private void removeJSONProperties(JsonNode jsonNode, List<String> propertyNames) {
        if (jsonNode.isObject()) {
            for (String propertyName : propertyNames) {
                ((ObjectNode) jsonNode).remove(propertyName);
            }
        }
        if (jsonNode.isArray() || jsonNode.isObject()) {
            Iterator<JsonNode> jsonNodes = jsonNode.elements();
            while (jsonNodes.hasNext()) {
                JsonNode elementNode = jsonNodes.next();
                removeJSONProperties(elementNode, propertyNames);
            }
        }
    }

    private void writeDownloadSignature(String jsonSource,
                                        List<String> gqlPaths,
                                        List<String> languageValues,
                                        String theme,
                                        DataOutputter dataOutputter) throws Exception {
        // The entry name is fixed, and false keeps both the name and the bytes unencrypted.
        writeZipFileEntry(
                "download.signature",
                downloadSignatureCreator.create(jsonSource, gqlPaths, languageValues, theme).getBytes(),
                dataOutputter,
                false);
    }

    /**
     * Copies each equipment builder resource to "additions/<key>". The first failure is printed
     * and rethrown, so the save fails instead of leaving later resources out.
     */
    protected void writeEquipmentBuilderResources(EquipmentBuilderResourceContainer resourceContainer, DataOutputter dataOutputter, boolean encrypt)
    {
        try
        {
            // Keys are copied in the order the container returns them, each under the "additions/"
            // prefix.
            ResourceKey[] keys = resourceContainer.getResourceKeys();
            for (ResourceKey key : keys)
            {
                // An encrypted save routes each resource through cipherEntry on the extended
                // outputter, while a plain save uses writeEntry.
                if(encrypt) {
                    ((DataOutputterEx) dataOutputter).cipherEntry("additions/" + key.getKey(), resourceContainer.findResource(key));
                } else {
                    dataOutputter.writeEntry("additions/" + key.getKey(), resourceContainer.findResource(key));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Encrypted entries get encrypted bytes and the "_t" suffix; for example, "source.json"
     * becomes "source.json_t". The reader decrypts by that same suffix.
     */
    private void writeZipFileEntry(String entryName, byte[] bytes, DataOutputter dataOutputter, Boolean encrypt) throws Exception {
        if (encrypt) {
            bytes = encryptor.encrypt(bytes);
            entryName = entryName + "_t";
        }
        dataOutputter.writeEntry(entryName, bytes);
    }

    /**
     * Called both by write and by testGetFirmwareSource, so both build their sources from a view
     * prepared the same way. It changes the view itself: unused language resources are removed and
     * indices and used-state marks are set.
     */
    private void prepareForWriting(TouchView touchView) {
        touchView.cleanUpUnusedLanguageResources();
        touchView.indexLanguageResourceKeys();
        touchView.markUsedStateOfStyles();
        touchView.markUsedStateOfConditionals();
        touchView.indexConditionalKeys();
        touchView.indexStyleKeys();
        touchView.indexScreensAndControls();
        touchView.markedUsedStateOfImageResources();
    }

    /**
     * Either override disables encryption even when requested. For example, masterEncrypt true
     * with the no-pretty-print override set gives false here, and shouldUsePrettyPrint then also
     * gives false, so the sources come out as compact plain JSON. With only the plain override
     * set, they come out as indented plain JSON.
     */
    private boolean shouldEncryptAndSign(boolean encrypt) {
        return (encrypt && !sharedSettings.isOverrideTouchViewEncryption() && !sharedSettings.isOverrideTouchViewEncryptionNoPrettyPrint());
    }

    /**
     * Images are encrypted only when the save is encrypted and either the view type asks for it or
     * the shared setting forces it. An unencrypted save never encrypts images.
     */
    private boolean shouldEncryptImages(boolean encrypt, TouchViewType type) {
        return (encrypt && (type.encryptImages() || sharedSettings.isForceTouchViewImageEncryption()));
    }

    private boolean shouldUsePrettyPrint(boolean encrypt) {
        // Pretty print only unencrypted data, unless the no-pretty-print override is set.
        return !encrypt && !sharedSettings.isOverrideTouchViewEncryptionNoPrettyPrint();
    }

    // Properties left out of source.json
    private List<String> getUnneededFirmwareSourcePropertyNames(TouchViewType type) {
        // The list is rebuilt on every call because one slot depends on the type. A type that
        // requires fixed image sizes drops "irk.fileName" and keeps "sirk.fileName", and any other
        // type drops "sirk.fileName" and keeps "irk.fileName". The other slot holds null.
        List<String> unneededFirmwareSourcePropertyNames = Arrays.asList(
                "@class", "locked", "id", "sizableType", "previewUnits", "lsid",
                "lvk.key", "sk.key", "ck.key", "irk.imageType",
                (type.requiresFixedImageSizes() ? "irk.fileName" : null), (!type.requiresFixedImageSizes() ? "sirk.fileName" : null), "irk.key",
                "sirk.imageType", "sirk.key",
                "GQLP", "rdGQLP", "paGQLP", "momGQLP", "stGQLP", "nosGQLP", "itGQLP", "atGQLP", "blGQLP", "blvGQLP",
                "coGQLP", "mcsaGQLP", "hoGQLP", "mhsaGQLP", "ecsGQLP", "ehsGQLP", "bcsGQLP", "bcsMinGQLP", "bcsMaxGQLP",
                "bhsGQLP", "bhsMinGQLP", "bhsMaxGQLP", "eiGQLP", "salGQLP", "tlopvGQLP", "tlonttGQLP", "tlooverGQLP",
                "tloincrGQLP", "tlolimitGQLP", "tloecoGQLP", "tloefuGQLP", "tloedoGQLP", "tlomoGQLP", "tlotimeremGQLP",
                "osGQLP", "hvacmGQLP", "aGQLP", "mGQLP", "ardGQLP", "apaGQLP",  "mrdGQLP", "mpaGQLP", "v1GQLP", "v2GQLP", "isForceable",
                "fvGQLP", "flGQLP", "fsGQLP"
        );
        return unneededFirmwareSourcePropertyNames;
    }

    // Properties left out of builderSource.json
    private static List<String> UNNEEDED_BUILDER_SOURCE_PROPERTY_NAMES = Arrays.asList(
            "cidx", "lsidx", "lvk.index", "sk.index", "ck.index", "irk.fileName", "sirk.fileName", "sirk.imageType", "sirk.key",
            "GQLP.index", "rdGQLP.index", "paGQLP.index", "momGQLP.index", "stGQLP.index", "nosGQLP.index", "itGQLP.index", "atGQLP.index", "blGQLP.index", "blvGQLP.index",
            "coGQLP.index", "mcsaGQLP.index", "hoGQLP.index", "mhsaGQLP.index", "ecsGQLP.index", "ehsGQLP.index", "bcsGQLP.index", "bcsMinGQLP.index", "bcsMaxGQLP.index",
            "bhsGQLP.index", "bhsMinGQLP.index", "bhsMaxGQLP.index", "eiGQLP.index", "salGQLP.index", "tlopvGQLP.index", "tlonttGQLP.index", "tlooverGQLP.index",
            "tloincrGQLP.index", "tlolimitGQLP.index", "tloecoGQLP.index", "tloefuGQLP.index", "tloedoGQLP.index", "tlomoGQLP.index", "tlotimeremGQLP.index",
            "osGQLP.index", "hvacmGQLP.index", "aGQLP.index", "mGQLP.index", "ardGQLP.index", "apaGQLP.index",  "mrdGQLP.index", "mpaGQLP.index", "v1GQLP.index", "v2GQLP.index",
            "BACP.index",
            "v1BACP.index", "v2BACP.index", "bdidBACP.index",
            "rdGQLP", "paGQLP", "stGQLP", "nosGQLP", "itGQLP", "atGQLP", "blGQLP", "blvGQLP",
            "coGQLP", "mcsaGQLP", "hoGQLP", "mhsaGQLP", "ecsGQLP", "ehsGQLP", "bcsGQLP", "bcsMinGQLP", "bcsMaxGQLP",
            "bhsGQLP", "bhsMinGQLP", "bhsMaxGQLP", "eiGQLP", "salGQLP", "tlopvGQLP", "tlonttGQLP", "tlooverGQLP",
            "tloincrGQLP", "tlolimitGQLP", "tloecoGQLP", "tloefuGQLP", "tloedoGQLP", "tlomoGQLP", "tlotimeremGQLP",
            "ardGQLP", "apaGQLP",  "mrdGQLP", "mpaGQLP",
            "fvGQLP", "fvGQLP.index", "flGQLP", "flGQLP.index", "fsGQLP", "fsGQLP.index"
    );

    /**
     * Builds the firmware source that save would produce with encryption off, without writing
     * either source entry. Images are still written, unencrypted, to the given outputter.
     */
    public String testGetFirmwareSource(TouchView touchview, DataOutputter dataOutputter) throws Exception {
        // With encryption off, the result is indented unless the no-pretty-print override is set.
        Boolean encrypt = false;
        prepareForWriting(touchview);
        touchview.getPaths(); // return value is not needed here
        imageWriter.write(touchview, dataOutputter, false);
        // Build the Firmware source
        String touchViewJson = touchViewTransformer.intoString(touchview);
        return createFilteredTouchViewSource(touchViewJson, getUnneededFirmwareSourcePropertyNames(touchview.getType()), encrypt);
    }

}
