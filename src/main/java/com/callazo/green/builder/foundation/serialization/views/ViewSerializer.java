/*
 * Reads and writes the zipped view files used by the builder, with subclasses supplying the
 * concrete view types. Reading opens a signed zip through a secure inputter that calls back into
 * this object, which records signature mismatches and missing signatures. It then checks the
 * permissions marker and parses the "source.cjv" XML. Source fixers run on the XML before the
 * subclass builds and initializes the view, and stored info and resources are applied afterwards.
 * Writing is done by helpers that subclasses call in turn: the cipher-encoded source, a hex
 * download signature, an optional PNG preview, version text, marker and resources. The signature
 * and version fields are per-operation state, reset at the start of each read.
 */
package com.callazo.green.builder.foundation.serialization.views;

import com.callazo.green.builder.foundation.ViewBuilderSourceFileInflatorDeflator;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.InSerializer;
import com.callazo.green.builder.foundation.serialization.InvalidViewException;
import com.callazo.green.builder.foundation.serialization.OutSerializer;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.serialization.Serializer;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializerLibrarian;
import com.callazo.green.builder.foundation.serialization.views.fixer.FontFamilySourceFixer;
import com.callazo.green.builder.foundation.serialization.views.fixer.SourceFixerRunner;
import com.callazo.green.builder.foundation.view.PreviewImageGenerator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewInfoSupportsSymbols;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.DataOutputter;
import com.callazo.green.builderutils.foundation.serialize.DataOutputterEx;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataOutputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamDataOutputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamInputterInteraction;
import com.callazo.green.builderutils.foundation.serialize.SourceType;
import com.callazo.green.builderutils.foundation.serialize.UnsecureDataOutputter;
import com.callazo.green.builderutils.foundation.serialize.VersionText;
import com.callazo.green.common.BuilderVersion;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.languages.ResourceKey;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.green.common.foundation.permissions.MessageManager;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;
import com.callazo.green.common.foundation.serialize.view.XMLOutputter2;
import com.callazo.green.toolscommon.revision.CJVRevisionSerializer;
import com.callazo.green.toolscommon.revision.Revision;
import com.callazo.green.toolscommon.serialization.foundation.XmlAttributeHelper;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;

/**
 * Also acts as the signature callback for its own inputters: failedSignatures and viewIsClean are
 * filled during a read and checked afterwards, so one instance should not read two files at the
 * same time.
 */
public abstract class ViewSerializer implements Serializer, InSerializer, OutSerializer, SignedZipStreamInputterInteraction {
    protected LanguageInfo lookup;
    protected LanguageFontRelations languageFontRelations;
    protected ActuatorsDirector actuatorsDirector;
    protected ControlSerializerLibrarian controlSerializerLibrarian;
    protected ViewLibrarian viewLibrarian;
    protected SerializedViewInfo info;
    protected SerializationDirector.SerializeInInteraction serializeInInteraction;
    /**
     * Highest versions reported by components through the two setters. Each read resets both to
     * null, and a root element's attributes replace them when present. Both are written back as
     * root attributes on save.
     */
    protected BuilderVersion versionSupportingAllFeatures, mustHaveVersion;
    private final CJVRevisionSerializer revisionSerializer;
    /**
     * Names of zip entries whose signature did not match, in the order the inputter reported them.
     * Only the first is shown in error messages.
     */
    protected List<String> failedSignatures = new ArrayList<String>();
    protected boolean signatureNotFound = false;
    /**
     * Cleared when the inputter reports that the file has no signatures at all. A read then marks
     * the resulting view dirty.
     */
    protected boolean viewIsClean = true;

    public final static String FILE_FORMAT_VERSION = "5.0";

    protected boolean forSnapshot = false;
    @Override
    public boolean forSnapshot() { return forSnapshot; }
    protected ViewSerializer(ViewLibrarian viewLibrarian, LanguageInfo lookup, LanguageFontRelations languageFontRelations, ActuatorsDirector actuatorsDirector, ControlSerializerLibrarian controlSerializerLibrarian ) {
        this.viewLibrarian = viewLibrarian;
        this.lookup = lookup;
        this.languageFontRelations = languageFontRelations;
        this.actuatorsDirector = actuatorsDirector;
        this.controlSerializerLibrarian = controlSerializerLibrarian;
        this.revisionSerializer = new CJVRevisionSerializer(new XmlAttributeHelper());
    }

    /**
     * The callback state is cleared before the inputter is created, because the inputter reports
     * into it through this object. Every exception, including the InvalidViewException thrown
     * inside the try, is caught and rethrown as a new InvalidViewException carrying only the
     * message. A root in any other namespace simply yields false.
     */
    public boolean canSerializeIn (File viewFile, Namespace serializerNamespace ) throws InvalidViewException {
        failedSignatures.clear();
        signatureNotFound = false;
        viewIsClean = true;
        try ( SignedZipStreamDataInputter dataInputter = getDataInputter( viewFile, this ) ) {
            // Throws as soon as any mismatch has already been reported while opening the inputter,
            // before the XML is parsed.
            isSignatureValid( viewFile.getAbsolutePath() );

            Element e = getRootCJVElement( dataInputter );
            if( e == null ) {
                return false;
            }

            Namespace ns = e.getNamespace();
            if( ns.equals( serializerNamespace ) ) {
                return true;
            }

            // A root in this particular namespace is a known older view type, so the user gets a
            // specific cannot-open message instead of a plain false.
            if( ns.equals( CJVSerializer.VIEW_BUILDER_10_NS ) ) {
                String message = MessageFormat.format( lookup.getText( "file.cannot-open.invalid-view-wap" ), viewFile.getAbsolutePath() );
                throw new InvalidViewException( message );
            }
        } catch (Exception e) {
            throw new InvalidViewException( e.getMessage() );
        }

        return false;
    }

    /**
     * Despite its name it returns nothing. It throws, using the first failed entry name in the
     * message, when any mismatch has been recorded, and otherwise does nothing.
     */
    public void isSignatureValid( String viewPath ) throws InvalidViewException {
        if( !failedSignatures.isEmpty() ) {
            Object[] messageArguments = { viewPath, failedSignatures.get(0) };
            MessageFormat formatter = new MessageFormat( lookup.getText( "signature-mismatch-invalid-view" ));
            throw new InvalidViewException( formatter.format( messageArguments ));
        }
    }

    /**
     * Called by the inputter when the zip carries no signatures. This is not treated as a failure,
     * but it makes the loaded view dirty.
     */
    public void noSignaturesFound() {
        signatureNotFound = true;
        viewIsClean = false;
    }

    public void signatureMismatch( String jarEntryName ) {
        failedSignatures.add( jarEntryName );
    }

    public boolean isValid() {
        return failedSignatures.isEmpty();
    }

    public List<String> getFailedSignatures() {
        return failedSignatures;
    }

    @Override
    public void setMinimumRequiredVersion(BuilderVersion componentVersion) {
        if (componentVersion == null)
            return;
        if (componentVersion.isGreaterThan(mustHaveVersion))
            mustHaveVersion = componentVersion;
    }

    @Override
    public void setVersionSupportingAllFeatures(BuilderVersion componentVersion) {
        if (componentVersion == null)
            return;
        if (componentVersion.isGreaterThan(versionSupportingAllFeatures))
            versionSupportingAllFeatures = componentVersion;
    }

    /**
     * Only views that are permissions-protected get a marker. Any failure is printed and
     * swallowed, so the save carries on without a marker.
     */
    protected void writeMarker( View view, DataOutputterEx out, SerializationDirector.SerializeOutInteraction interaction ) {
        if( view.isPermissionsProtected() ) {
            try {
                Manager.serializeOut( view.getPermissionsMarker(), out );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected boolean writeOutVersionText( final View view, DataOutputterEx out, SerializationDirector.SerializeOutInteraction interaction ) {
        // Supplies the file-version text by looking up the view's format-version key through the
        // language lookup, so the text is localized.
        final VersionText.VersionInfo versionInfo = new VersionText.VersionInfo() {

            public String getFileVersion() {
                FormatVersion formatVersion = view.getViewInfo().getFormatVersion();
                return lookup.getText(formatVersion.getKey());
            }
        };
        String versionText = VersionText.getVersionText(versionInfo);
        try {
            // Written with writeEntry rather than cipherEntry, so the version text stays readable.
            // The bytes use the platform default charset.
            out.writeEntry( "version.txt", versionText.getBytes() );
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The result means: a marker when editing is allowed or the interaction ignores permissions,
     * and null after the user has been told why in any other case. Checked exceptions are wrapped
     * into a RuntimeException that keeps only the message.
     */
    protected Marker readMarker( SignedZipStreamDataInputter in, SerializationDirector.SerializeInInteraction interaction, SourceType sourceType ) {
        try {
            Marker marker = Manager.getPermissionsMarkerFromDataInputter( in, ProcessIdentity.Views, sourceType );
            if( marker == null ) {
                interaction.informUserOfInvalidView(lookup.getText("permissions.file-illegal-state.message") );
                return null;
            }

            if( Manager.isPermitted( PermissionsType.PermitEdit, marker ) || !interaction.respectPermissionsOnFileOpen() ) {
                // Marker is good to return.
                return marker;
            }

            String message = MessageManager.getPermissionDeniedMessage(marker, PermissionsType.PermitEdit, lookup);

            interaction.informUserOfInvalidView(message);

            return null;

        } catch (Exception e) {
            throw new RuntimeException( e.getMessage() );
        }
    }

    /**
     * Collects every entry under "additions/" into a map keyed by the rest of the path. For
     * example, "additions/img/logo.png" becomes the key "img/logo.png". Entries whose bytes come
     * back null are skipped. Any exception discards the whole map and returns null instead of a
     * partial map.
     */
    protected HashMap<ResourceKey, byte[]> readEquipmentBuilderResources( SignedZipStreamDataInputter in, SerializationDirector.SerializeInInteraction interaction ) {
        HashMap<ResourceKey, byte[]> additionsHashMap = new HashMap<ResourceKey, byte[]>();
        try {
            List<String> entryNames = in.getEntryNames();
            for (String entryName : entryNames) {
                if (entryName.startsWith("additions/")) {
                    byte[] bytes = in.getBytes(entryName);
                    if (bytes == null)
                        continue;
                    ResourceKey resourceKey = new ResourceKey(entryName
                            .substring("additions/"
                                    .length()));
                    additionsHashMap.put(resourceKey, bytes);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return additionsHashMap;
    }

    /**
     * Mirror of readEquipmentBuilderResources, but it writes only for permissions-protected views,
     * and each resource is cipher-encoded. An exception stops the loop, so later resources are not
     * written.
     */
    protected void writeEquipmentBuilderResources( View view, DataOutputterEx dataOutputter  ) {
        if( !view.isPermissionsProtected() )
            return;

        try {
            ResourceKey resourceKeys [] = view.getResourceKeys();
            for( ResourceKey resourceKey : resourceKeys ) {
                dataOutputter.cipherEntry( "additions/" + resourceKey.getKey(), view.findResource(resourceKey ) );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract void writeInternalViewTypeToInfo( SerializedViewInfo info, View view );

    /**
     * Returns null when "source.cjv" is missing or cannot be parsed, and when the root element is
     * not named "view". The namespace is not checked here and is left for callers.
     */
    protected Element getRootCJVElement( DataInputter inputter ) {
        SAXBuilder builder = new SAXBuilder();
        // Do not resolve external entities or DTDs from the view source.
        builder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        builder.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
        Document document;
        try {
            EntryInputStreamInfo entryInputStreamInfo = inputter.getInputStream( "source.cjv" );
            document = builder.build( entryInputStreamInfo.inputStream );
        } catch (Exception e) {
            return null;
        }

        Element root = document.getRootElement();
        if( !root.getName().equals( "view" ) ) {
            return null;
        }

        return root;
    }

    protected BufferedImage generatePreviewImage( View view, Point relativeTo ) {
        PreviewImageGenerator gen = new PreviewImageGenerator();
        return gen.generatePreviewImage( view, relativeTo );
    }

    /**
     * Returns false on the first failure. Entries written before that point have already gone to
     * the outputter.
     */
    protected boolean writeOutFile( Document sourceCJV, BufferedImage previewImage, DataOutputterEx dataOutputter ) {
        try {
            XMLOutputter2 outputter = new XMLOutputter2();
            Format format = outputter.getFormat();
            // Three-space indentation. The same Format's encoding is then used to turn the string
            // into bytes, so the declared and actual encodings agree.
            format.setIndent("   ");

            String saveableString = outputter.outputString( sourceCJV );
            byte textAsBytes[] = saveableString.getBytes( format.getEncoding() );
            dataOutputter.cipherEntry( "source.cjv", textAsBytes );

            Integer signature = ViewBuilderSourceFileInflatorDeflator.calculateDownloadSignature( sourceCJV );
            // Base-16 form of the int signature, keeping its sign. For example, 255 becomes "ff"
            // and -255 becomes "-ff". It is written as an unciphered entry.
            String signatureAsString = Integer.toString( signature.intValue(), 16 );
            dataOutputter.writeEntry( "download.signature", signatureAsString.getBytes() );

            // The preview is optional, and a null image simply leaves out the preview entry.
            if( previewImage != null ) {
                ByteArrayOutputStream oS = new ByteArrayOutputStream();
                ImageIO.write( previewImage, "PNG", oS );
                dataOutputter.cipherEntry( CJVSerializer.PREVIEW_ENTRY, oS.toByteArray() );
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    protected void addErrorFileToView( String errorText, DataOutputterEx dataOutputter ) {
        try {
            // Converts line endings to CRLF before writing, for example "a\nb" becomes "a\r\nb".
            // Failures are printed and ignored.
            errorText = errorText.replaceAll("\n", "\r\n" );
            dataOutputter.writeEntry( CJVSerializer.ERROR_ENTRY, errorText.getBytes() );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the element in the given namespace and appends it as the last child of the document
     * root, returning it so the caller can fill it.
     */
    protected Element addBranch( Document cjvDocument, String branchName, Namespace namespace ) {
        Element branch = new Element( branchName, namespace );
        cjvDocument.getRootElement().addContent(branch);
        return branch;
    }


    /**
     * Only attributes that are present overwrite the fields. An absent attribute leaves the
     * earlier value, which is null right after serializeIn resets it.
     */
    protected void getVersionFlags (Element root)
    {
        Attribute v = root.getAttribute("version-supporting-all-features");
        if (v != null) {
            versionSupportingAllFeatures = new BuilderVersion(v.getValue());
        }
        v = root.getAttribute("must-have-version");
        if (v != null) {
            mustHaveVersion = new BuilderVersion(v.getValue());
        }
    }

    /**
     * Both version fields must be set before this runs. A null field throws NullPointerException
     * when getCompleteVersion is called.
     */
    protected void writeOutVersionAttributes( Element root ) {
        root.setAttribute( "version-supporting-all-features", versionSupportingAllFeatures.getCompleteVersion() );
        root.setAttribute( "must-have-version", mustHaveVersion.getCompleteVersion() );
    }

    protected List<Revision> getRevisionHistory( Element historyRoot )
    {
        return revisionSerializer.deserializeRevisionHistory( historyRoot );
    }

    protected void setRevisionHistory( Element branch, List<Revision> revisions, Namespace namespace ) {
        branch.addContent( revisionSerializer.serializeRevisionHistory( revisions, namespace ) );
    }

    /**
     * Order matters here. The fixers rewrite the root XML before initializeView reads it, and the
     * stored info is applied before initialization. The dirty flag is set last, from the signature
     * callbacks. A null root or a null created view stops the read with null.
     */
    protected View serializeIn( DataInputter dataInputter, SerializationDirector.SerializeInInteraction interaction, View view ) {
        serializeInInteraction = interaction;
        View serializedView = view;
        // Reset so that component setters and root attributes during this read start from scratch
        // and do not carry over values from an earlier file.
        mustHaveVersion = null;
        versionSupportingAllFeatures = null;

        Element root = getRootCJVElement( dataInputter );
        if( root == null ) {
            return null;
        }
        // A view passed in by the caller is reused and filled. Otherwise the subclass's createView
        // builds one from the root.
        if( serializedView == null ) {
            serializedView = createView( root, dataInputter, serializeInInteraction );
        }

        if( serializedView == null ) {
            return null;
        }

        Set<String> fixerIds = runFixers( serializedView, root );
        // The returned ids stay on the view, so writeOutFixers can record them on the next save.
        serializedView.setAppliedFixesIds( fixerIds );

        //  Create and read in the View Info object.
        SerializedViewInfo info = new SerializedViewInfo();
        // This local variable hides the field of the same name, and the field is not updated by
        // this read.
        info.readInfo( dataInputter );

        //  Update the view on info from the deserialization process
        serializedView.setLockedFromUser( info.isLockedFromUser );
        serializedView.setCreatedBy( info.createdBy );
        serializedView.setLastEditedBy( info.lastEditedBy );
        serializedView.setLastSavedFileName( info.lastSavedFilename );

        //  Set the saved-as-symbol flag from the last saved file name.
        if (serializedView.getViewInfo() instanceof ViewInfoSupportsSymbols)
            ((ViewInfoSupportsSymbols)serializedView.getViewInfo()).setSavedAsSymbol(
                    info.lastSavedFilename.endsWith("viewsymbol"));

        // initialize the view.
        initializeView( dataInputter, serializedView, root, serializeInInteraction, false );

        if( !viewIsClean ) {
            serializedView.makeDirtyView();
        }

        return serializedView;
    }

    /**
     * The font-family fixer is initialized with the language-font relations before the runner
     * executes, and the runner picks its fixes by the view's type.
     */
    private Set<String> runFixers(View serializedView, Element root){
        FontFamilySourceFixer.initialize(languageFontRelations);
        return SourceFixerRunner.getInstance().fix(root,serializedView.viewType());
    }

    @Override
    public View serializeIn(File viewFile, SerializationDirector.SerializeInInteraction interaction, View view, LanguageInfo lookup) {
        // Unlike canSerializeIn, this does not clear the signature state first. The
        // RuntimeException thrown on a mismatch is caught below and rewrapped with only its
        // message.
        try ( InputStream inputStream = new FileInputStream( viewFile ); SignedZipStreamDataInputter dataInputter = getDataInputter( new ZipInputStream( inputStream ), this ) ) {
            if( !failedSignatures.isEmpty() ) {
                Object[] messageArguments = { viewFile.getAbsolutePath(), failedSignatures.get(0) };
                MessageFormat formatter = new MessageFormat( lookup.getText( "signature-mismatch-invalid-view" ) );
                throw new RuntimeException( formatter.format( messageArguments ) );
            }
            SourceType sourceType = SourceType.getSourceType( viewFile );

            Marker marker = readMarker( dataInputter, interaction, sourceType );

            // A null marker means the user has already been told the file is invalid or not
            // editable.
            if( marker == null ) {
                return null;
            }

            View serializedView = null;

            // This repeats the edit check from readMarker, so a marker returned because
            // permissions are ignored still lets the view be read.
            if( Manager.isPermitted( PermissionsType.PermitEdit, marker ) || !interaction.respectPermissionsOnFileOpen() ) {
                serializedView = serializeIn(dataInputter, interaction, view);
            }

            if( serializedView == null ) {
                return null;
            }

            serializedView.setPermissionsMarker( marker );
            serializedView.addResources( readEquipmentBuilderResources(dataInputter, interaction) );

            // Protection is derived from whether the zip actually had encrypted entries, not from
            // the stored info.
            serializedView.setPermissionsProtected( dataInputter.hasEncryptedEntries() );

            serializedView.setFile( viewFile );

            // A file renamed since its last save loses its lock. The comparison ignores case, so
            // "Pump.VIEW" matches "pump.view".
            if( viewFile.getName().compareToIgnoreCase( serializedView.getLastSavedFileName() ) != 0 )
                serializedView.setLockedFromUser(false);

            if (interaction.nameViewFile() && !serializedView.isLockedFromUser()) {
                serializedView.setName(viewFile.getName());
                // Example: "Pump.viewsource" is named "Pump". Any other file name, such as
                // "Pump.view", keeps its extension and marks the view as named.
                if (serializedView.getName().toLowerCase().endsWith(".viewsource"))
                    serializedView.setName(serializedView.getName().substring(0, serializedView.getName().lastIndexOf('.')));
                else
                    serializedView.setNamedView( true );
            }

            serializedView.setSystemDirectory(SerializationDirector.getSystemDirectory(viewFile));

            if( serializedView.isLockedFromUser() )
                interaction.informUserOfLockedView( MessageFormat.format( lookup.getText("file.locked-view.message"), viewFile.getName() ) );

            return serializedView;
        } catch (Exception e) {
            throw new RuntimeException( e.getMessage() );
        }
    }

    @Override
    public View serializeIn(InputStream viewInputStream, SerializationDirector.SerializeInInteraction interaction, View view, LanguageInfo lookup) {
        try ( DataInputter dataInputter = getDataInputter( new ZipInputStream( viewInputStream ), this ) ) {
            if( !failedSignatures.isEmpty() ) {
                Object[] messageArguments = { viewInputStream, failedSignatures.get(0) };
                MessageFormat formatter = new MessageFormat( lookup.getText( "signature-mismatch-invalid-view" ) );
                throw new RuntimeException( formatter.format( messageArguments ) );
            }
            return serializeIn( dataInputter, interaction, view );
        } catch (Exception e) {
            throw new RuntimeException( e.getMessage() );
        }
    }

    /**
     * Default that always throws. Subclasses must override it whenever serializeIn is called
     * without an existing view.
     */
    protected View createView( Element root, DataInputter dataInputter, SerializationDirector.SerializeInInteraction interaction ) {
        throw new RuntimeException( "'ViewSerializer.createView( Element root, SerializationDirector.SerializeInInteraction interaction )' must be overridden in subclass implementation!" );
    }

    /**
     * The lock survives only when there is no previous save name, when saving under the same name,
     * or when the equipment builder generated the save. Here names are compared case-sensitively,
     * so saving "A.view" as "B.view" clears it.
     */
    protected void setIsLockedFromUser( SerializedViewInfo info, View view, File fileLocation, SerializationDirector.SerializeOutInteraction interaction ) {
        if( view.getLastSavedFileName() == null || view.getLastSavedFileName().equals("") ||
                view.getLastSavedFileName().equals( fileLocation.getName() ) || interaction.isGeneratedByEquipmentBuilder() )
            info.isLockedFromUser = view.isLockedFromUser();
        else
            info.isLockedFromUser = false;
    }

    /**
     * Stream chain is file, buffer, zip, then secure signed inputter, with the given interaction
     * receiving the signature callbacks. The caller owns the returned inputter and must close it.
     */
    public static SignedZipStreamDataInputter getDataInputter( File viewFile, SignedZipStreamInputterInteraction signedZipStreamInputterInteraction ) throws Exception {
        FileInputStream fileInputStream = new FileInputStream( viewFile );
        BufferedInputStream bufferedInputStream = new BufferedInputStream( fileInputStream );
        ZipInputStream zipInputStream = new ZipInputStream( bufferedInputStream );
        return new SecureSignedZipStreamDataInputter( zipInputStream, signedZipStreamInputterInteraction );
    }

    public static SignedZipStreamDataInputter getDataInputter( ZipInputStream in, SignedZipStreamInputterInteraction signedZipStreamInputterInteraction ) throws Exception {
        return new SecureSignedZipStreamDataInputter( in, signedZipStreamInputterInteraction );
    }

    @Override
    public DataOutputterEx getDataOutputter( File viewFile ) throws Exception {
        FileOutputStream outputStream = new FileOutputStream( viewFile );
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream( outputStream );
        ZipOutputStream outputStream1 = new ZipOutputStream( bufferedOutputStream );
        // Default outputter for saving, which is the secure signed zip output.
        return new SecureSignedZipStreamDataOutputter( outputStream1 );
    }

    /**
     * Signed zip output wrapped in UnsecureDataOutputter, as an alternative to getDataOutputter
     * for subclasses that choose it.
     */
    protected DataOutputterEx getPreFiveZeroDataOutputter( File viewFile ) throws Exception {
        FileOutputStream outputStream = new FileOutputStream( viewFile );
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream( outputStream );
        ZipOutputStream outputStream1 = new ZipOutputStream( bufferedOutputStream );
        DataOutputter outputter = new SignedZipStreamDataOutputter( outputStream1 );
        return new UnsecureDataOutputter( outputter );
    }

    /**
     * Writes a "fixes" element with one "fix" child per applied fixer id. A view with no applied
     * fixes still gets an empty "fixes" element.
     */
    protected void writeOutFixers( View view, Element root ) {
        Element fixerElement = new Element( "fixes", CJVSerializer.XMLNS);
        root.addContent( fixerElement );
        for( String id : view.getAppliedFixesIds() ) {
            Element id_ele = new Element( "fix", CJVSerializer.XMLNS );
            id_ele.setAttribute( "fixer_id", id);
            fixerElement.addContent( id_ele);
        }
    }
}
