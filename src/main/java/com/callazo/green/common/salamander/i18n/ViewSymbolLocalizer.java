package com.callazo.green.common.salamander.i18n;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.OverridingDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataOutputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.builderutils.foundation.serialize.ViewBuilderInputterInteraction;
import com.callazo.green.common.Dom4jHelper;
import com.callazo.green.common.salamander.SalamanderUtility;
import com.callazo.salamander.api.equipmentbuilder.LocalizedStringInfo;
import com.callazo.salamander.api.equipmentbuilder.LocalizedStringManager;
import com.callazo.salamander.api.equipmentbuilder.SymbolLocalizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Implementation of com.callazo.salamander.api.equipmentbuilder.SymbolLocalizer
 * for CJV files
 *
 * General usage: used by internationalization code to inject multiple translations
 * of inline view text into a view (.cjv) file.
 * This class handles decompressing/compressing the symbol zip file and parsing the
 * view (.cjv) file from it.
 *
 */
public class ViewSymbolLocalizer implements SymbolLocalizer {
    public static final String DEFAULT_NAMESPACE_PREFIX = "default";

    /**
     * Contents of the symbol zip file
     */
    private byte[] symbolBytes;

    /**
     * The native locale of the symbol
     */
    private final Locale defaultLocale;

    /**
     *
     * @param symbolBytes contents of the symbol zip file
     * @param defaultLocale the native locale of the symbol
     */
    public ViewSymbolLocalizer(byte[] symbolBytes, Locale defaultLocale) {
        this.symbolBytes = symbolBytes;
        this.defaultLocale = defaultLocale;
    }

    public void setSymbolBytes(byte[] symbolBytes) {
        this.symbolBytes = symbolBytes;
    }

    public byte[] getSymbolBytes() {
        return symbolBytes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<String> getLocalizableText() throws Exception {
        // A set, so text repeated across several inline-text elements is returned once.
        Set<String> localizedStrings = new HashSet<>();
        // Parse the view file
        List<Element> nativeVariantElements = getNativeVariantElements(getCjvRoot());
        // Empty when the view has no inline-text variant in the native locale; the result is then
        // an empty collection.
        for(Element nativeVariantElement : nativeVariantElements){
            localizedStrings.add(nativeVariantElement.getText());
        }
        return localizedStrings;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void insertLocalizedText(LocalizedStringManager stringManager) throws Exception {
        Element root = getCjvRoot();
        // Locate the "variant" elements of inline-text in the view (.cjv) file
        // that are in the native locale.
        List<Element> nativeVariantElements = getNativeVariantElements(root);
        // The query result is a fixed list, so siblings added below are not visited again by this
        // loop.
        for(Element nativeVariantElement : nativeVariantElements){
            // Get the text value of the default view text to be localized -- used as a key in the
            // LocalizedStringManager.
            String nativeText = nativeVariantElement.getText();

            // For each variant element, add a sibling for each of the supported locales
            Collection<Locale> supportedLocales = stringManager.getSupportedLocales();
            // Looked up once per native element and reused for every locale; it is only read when
            // the text has non-whitespace content.
            LocalizedStringInfo stringInfo = stringManager.getStringInfo(nativeText);
            for(Locale supportedLocale : supportedLocales){
                // Skip adding a variant for the native locale
                if(!supportedLocale.equals(defaultLocale)) {
                    // If the nativeText is empty or only white space don't do a translation
                    String localizedText = nativeText;
                    // Whitespace-only text is copied unchanged into each locale rather than looked
                    // up, so the manager is never asked for a blank key.
                    if (!nativeText.trim().isEmpty()) {
                        localizedText = stringInfo.getLocalizedText(supportedLocale);
                    }
                    // Add the element as a sibling of the native element.
                    Element localizedElement = nativeVariantElement.getParent().addElement("variant");
                    // Written as xml:lang, although the query also accepts a plain lang attribute
                    // on the native element.
                    localizedElement.addAttribute(new QName("lang", Namespace.XML_NAMESPACE), supportedLocale.toString());
                    // Length is counted in UTF-16 chars of the localized text, for example "Temp"
                    // gives "4".
                    localizedElement.addAttribute("length", String.valueOf(localizedText.length()));
                    localizedElement.setText(localizedText);
                }
            }
        }

        // Strip out the namespace we added for the Xpath query, don't want it used in the cjv
        root.remove(root.getNamespaceForPrefix(DEFAULT_NAMESPACE_PREFIX));
        // Rebuild the symbol zip file and update this class copy of it with the modified bytes
        updateCjvSource(root.getDocument());
    }

    /**
     * @return DOM4J Element of the root of the view's (.cjv) document
     * @throws Exception
     */
    public Element getCjvRoot() throws Exception {
        // Decompress contents of the symbol file
        DataInputter dataInputter = getSymbolDataInputter();
        // Every read decompresses the zip again from symbolBytes, so after insertLocalizedText a
        // new call sees the updated view.
        EntryInputStreamInfo entryInputStreamInfo = dataInputter.getInputStream("source.cjv");
        // Create new Reader that explicitly specifies UTF-8 charset, so UTF-8 specific chars
        // in the cjv are not decoded with the system default charset
        InputStreamReader streamReader = new InputStreamReader(entryInputStreamInfo.inputStream, StandardCharsets.UTF_8);
        SAXReader saxReader = SalamanderUtility.makeSecureReader();
        // The reader already decodes UTF-8, so this encoding only names the charset the parser is
        // told about.
        saxReader.setEncoding("UTF-8");
        Document document = saxReader.read(streamReader);

        // Add a namespace with a name that can be used in the Xpath query
        Element root = document.getRootElement();
        // XPath cannot match an unprefixed default namespace, so the root's namespace URI is bound
        // to the "default" prefix for the query; insertLocalizedText removes it again before
        // saving.
        root.addNamespace(DEFAULT_NAMESPACE_PREFIX, root.getNamespaceURI());
        return document.getRootElement();
    }

    /**
     * Matches either xml:lang or plain lang equal to the locale's toString form, for example
     * "en_US", so the locale must be rendered the same way in the cjv.
     */
    private List<Element> getNativeVariantElements(Element root){
        // Search for all variant elements that are children of
        // inline-text elements that have a lang attribute that matches the default locale for this symbol
        String xpath = "//default:inline-text/default:variant" +
                "[@xml:lang='" + defaultLocale.toString() + "' or @lang='" + defaultLocale.toString() + "']";
        return Dom4jHelper.selectElementNodes(root, xpath);
    }

    /**
     * Closing right after construction relies on the inputter having read all entries, as the
     * comment below states; the byte array streams hold no system resources.
     */
    private DataInputter getSymbolDataInputter() throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(symbolBytes);
        ZipInputStream zipInputStream = new ZipInputStream(bais);
        SignedZipStreamInputterInteraction signedZipStreamInputterInteraction = new ViewBuilderInputterInteraction();
        DataInputter dataInputter = new SecureSignedZipStreamDataInputter(zipInputStream, signedZipStreamInputterInteraction);

        // Close streams after building input -- zip file contents are decompressed and available through the DataInputter
        bais.close();
        zipInputStream.close();
        return dataInputter;
    }

    /**
     * Rebuild the symbol zip file, using the contents of the original minus the source.cjv file, then add in
     * the supplied updated cjv contents.  Save the new symbol file contents in this instance's symbolBytes.
     * @throws java.lang.Exception any io errors will cause this exception to be thrown
     */
    private void updateCjvSource(Document cjvDocument) throws Exception{
        // Rebuilt from the current symbolBytes, so every entry other than source.cjv is carried
        // over unchanged.
        DataInputter dataInputter = getSymbolDataInputter();

        // Create an overriding inputter on top of dataInputter so that we can overwrite source.cjv once.
        OverridingDataInputter overridingDataInputter = new OverridingDataInputter(dataInputter);
        overridingDataInputter.overrideEntry("source.cjv", getDocumentAsBytes(cjvDocument));

        // Output stream that we will write new compressed and signed symbol file bytes to
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Add all original zip file entries, replace the original source.cjv with modified cjv contents
        ZipOutputStream zipOut = new ZipOutputStream(baos);

        SecureSignedZipStreamDataOutputter signedZipStreamDataOutputter = new SecureSignedZipStreamDataOutputter(zipOut);

        List<String> entryNames = overridingDataInputter.getEntryNames();
        for (String entryName : entryNames) {
            EntryInputStreamInfo entry = overridingDataInputter.getInputStream(entryName);
            // Sized from the entry's recorded size; a single read call fills it, so the loop
            // depends on that read returning the whole entry.
            byte[] buffer = new byte[entry.size];
            //noinspection ResultOfMethodCallIgnored
            entry.inputStream.read(buffer);
            signedZipStreamDataOutputter.writeEntry(entryName, buffer);
        }

        // Force the output stream to flush and compute stream signature
        signedZipStreamDataOutputter.close();
        // Replaces this instance's bytes; later getSymbolBytes and getCjvRoot calls see the
        // localized file.
        symbolBytes = baos.toByteArray();
        zipOut.close();
    }

    private byte[] getDocumentAsBytes(Document cjvDocument) throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        OutputFormat format = OutputFormat.createPrettyPrint();
        // Keeps the whitespace inside text nodes so the translated and native text are stored
        // exactly as given.
        format.setTrimText(false);
        // Output uses CRLF line endings whatever the platform.
        format.setLineSeparator("\r\n");
        XMLWriter writer = new XMLWriter(outputStream, format);
        writer.write(cjvDocument);
        writer.close();
        return outputStream.toByteArray();
    }

    // TODO: Unimplemented
    @Override
    public void removeAllButOneLanguage(Locale language) {

    }
}
