package com.callazo.green.core.xml;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIoUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.XMLHelper;
import com.callazo.green.common.XmlPrintWriter;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Common code for writing of main database and parsing of all xml documents.
 * <p/>
 * A main archive is an XML representation of contents of a main database.
 * 
 */
public class CoreXml
{
	private static final CJTrace trace = new CJTrace(CoreXml.class);

	/**
	 * Keys of the options map passed to CoreSaxHandler.
	 */
	public static final String OPTION_EXPECTED_GCP_NAME = "EXPECTED_GCP_NAME";

	public static final String OPTION_EXPECTED_GCP_TYPE = "EXPECTED_GCP_TYPE";

	/** If specified, and not matching the name as parsed from the BACnet pathname,
	 * the parse will be halted at the end of the walk of the name tree. You can get
	 * a list of diffs and other info using the CoreSAXHandler class.
	 */
	public static final String OPTION_LOGICAL_GCP_NAME = "LOGICAL_GCP_NAME";

	/** If this option is specified, then the XML parser in CoreSaxHandler
	 * will set the "is_temp" flag on any tao or tree entry nodes that it parses.
	 */
	public static final String OPTION_TRANSIENT_GCP_DATA = "TRANSIENT_GCP_DATA";

	/** If this option is true, then the XML parser in CoreSAXHandler will
	 * build and walk the BACNet name stack. otherwise, it will walk by BACnet names only.
	 */
	public static final String OPTION_USE_PATHSTACK_FOR_GCP = "USE_PATHSTACK_FOR_GCP";

	/**
	 * If this flag is false, then the database version is not checked during parsing of the archive.
	 * The default is true.
	 */
	public static final String OPTION_CHECK_DB_VERSION = "CHECK_DB_VERSION";

	/**
	 * If this flag is false, then the product is not checked during parsing of the archive.
	 * The default is true.
	 */
	public static final String OPTION_CHECK_PRODUCT_TYPE = "CHECK_PRODUCT_TYPE";

	/**
	 * For some types of XML imports (such as new style GCP), we do not need to map nodes.  Set this option to
	 * true
	 */
	public static final String OPTION_IGNORE_UNKNOWN_NODETYPES = "IGNORE_UNKNOWN_NODETYPES";
	/**
	 * As an alternative to using the root node to determine the import location, a name can be specified,
	 * and the parser will search the database for that node.  Then, the parser uses that node as root
	 * during parsing
	 */
	public static final String OPTION_ROOT_NAME = "ROOT_NAME";

	/**
	 * Written as the first line of every archive; it must agree with the UTF8 writer used in
	 * prepareForXml.
	 */
	private static final String DTD_VERSION = "<?xml version='1.0' encoding='UTF-8'?>";

	public static final int CORE = 0;

	public static final int EVENT = 1;

	public static final int TREND = 2;
	
	public static final int AUDIT = 3;

	/**
	 * Indexed by CORE, EVENT, TREND and AUDIT; these constants must stay 0 to 3 in this order.
	 */
	public static final String[] typeNames = { "core", "event", "trend", "audit" };

	/**
	 * Creates a DocumentBuilderFactory object to be used for parsing XML.
	 * It should always return the same way the factory and uses the same version of the API so that
	 * there are not risk of incompatibilities.
	 *
	 * @return the factory object to be used for XML parsing. It will always use a specific implementation and API version.
	 * @throws ParserConfigurationException thrown if we are unable to create the factory object.
	 */
	public static DocumentBuilderFactory getDocumentBuilderFactory() throws ParserConfigurationException
	{
        // newInstance reads this system property, so it is set before the factory is created. The
        // property is global to the JVM and affects every later lookup as well.
        final String propName = "javax.xml.parsers.DocumentBuilderFactory";

        String docBuilderFactoryClassName = CJProduct.getProperty("xml_doc_builder_factory_class");

        // An unset or empty product property falls back to the Xerces implementation.
        if ( (docBuilderFactoryClassName == null) || (docBuilderFactoryClassName.length() == 0) )
        {
            // Default value.
            docBuilderFactoryClassName = "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl";
        }

        // if it's already set correctly, don't set it again
        if ( !docBuilderFactoryClassName.equals(System.getProperty(propName)) )
        {
            System.setProperty(propName, docBuilderFactoryClassName);
        }

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		// Turn on secure processing in the parser.
		factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);

		// Disallow DOCTYPE declarations.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

		return factory;
	}

	private static void parse(File location, CoreDataSession session, CoreNode rootNode, HashMap options) throws CoreXmlParsingException, IOException
	{
		// A null file is quietly ignored and nothing is imported.
		if (location == null)
		{
			return;
		}

		if (trace.general)
		{
			trace.info("Input source: \"" + location.getPath() + "\"");
		}

		InputStream fis = null;
		try
		{
			fis = CJIoUtils.getStreamFromFile(location);
			// The file's own directory is given to the handler, while the stream path uses the
			// webroot directory.
			CoreSaxHandler handler = new CoreSaxHandler(location.getParentFile(), session, rootNode, options);
			// The system id lets relative references and entity resolution see the file's real
			// location.
			parse(location.getAbsoluteFile().toURL().toString(), fis, handler);
		}
		finally
		{
			// The stream is closed even when parsing fails.
			if (fis != null)
				fis.close();
		}
	}

	private static void parse(String fileURL, InputStream is, CoreDataSession session, CoreNode rootNode, HashMap options) throws CoreXmlParsingException, IOException
	{
		CoreSaxHandler handler = new CoreSaxHandler(CJProductDirectories.getWebrootDir(), session, rootNode, options);
		parse(fileURL, is, handler);
	}

	public static void parse(String fileURL, InputStream is, XmlHandler handler) throws CoreXmlParsingException, IOException
	{
		InputSource isource = new InputSource(is);
		isource.setSystemId(fileURL);
		parse(isource, handler);
	}

	public static void parse(InputSource isource, XmlHandler handler) throws CoreXmlParsingException, IOException
	{
		XMLReader reader;
		try
		{
			reader = XMLHelper.getXMLReader();
		}
		catch (Exception e)
		{
			String msg = "Cannot load XML Reader: ";
			CJProduct.logFault(msg, e);
			throw new CoreXmlParsingException(msg + e);
		}

		// Each handler part is installed only when not null, so the reader's defaults are kept for
		// the rest.
		if (handler.getContentHandler() != null)
			reader.setContentHandler(handler.getContentHandler());
		if (handler.getDTDHandler() != null)
			reader.setDTDHandler(handler.getDTDHandler());
		if (handler.getEntityResolver() != null)
			reader.setEntityResolver(handler.getEntityResolver());
		if (handler.getErrorHandler() != null)
			reader.setErrorHandler(handler.getErrorHandler());

		try
		{
			// Handler settings are applied before parsing begins, so they apply to the whole
			// document.
			handler.setPropertiesAndFeatures(reader);
			reader.parse(isource);
		}
		catch (SAXParsingStopException e)
		{
			// ok; this is an expected way to get out of the parsing
		}
		catch (SAXException e)
		{
			// The wrapped cause is reported when there is one, because it carries the real
			// failure.
			Exception useEx = (e.getException() == null) ? e : e.getException();
			if (trace.general)
			{
				trace.error("Exception parsing: ", useEx);
			}
			throw new CoreXmlParsingException("Encountered errors while parsing XML", useEx);
		}
		finally
		{
			// Always called, after a stop, an error or a normal end.
			handler.parsingFinshed();
		}

		// The parsing logic does its own error handling for any errors not thrown as
		// exceptions. So as to make the calling logic consistent, take these logged
		// errors and throw an exception based on them.
		if (handler.hasParseErrors())
		{
			CJException ex = handler.getParseException();
			if (ex == null)
			{
				throw new CoreXmlParsingException("Encountered errors while parsing XML");
			}
			throw new CoreXmlParsingException(ex.getMessage(), ex);
		}
	}

	/**
	 * Populates main database from supplied file. Performs all checks needed before any writes are done to database.
	 *
	 * @param location file to read main database from
	 * @param session if not null, import the XML relative to this session's root. This can be for a sub-relationship
	 */
	public static void readXML(File location, CoreDataSession session) throws IOException, CoreXmlParsingException
	{
		// An empty options map keeps the default checks, with the database version and product
		// type both checked.
		readXML(location, session, new HashMap(0));
	}


	/**
	 * Same as above, but can send alternate parse options.
	 *
	 * @param location
	 * @param session
	 * @param options
	 * @throws IOException
	 * @throws CoreXmlParsingException
	 */
	public static void readXML(File location, CoreDataSession session, HashMap options)
			throws IOException, CoreXmlParsingException
	{
		CoreNode useRoot;

		// With no session, the import goes under the root of the root session; the null session is
		// still handed to the handler.
		if (session == null)
		{
			useRoot = CoreDataSession.getRootSession().getRoot();
		}
		else
		{
			useRoot = session.getRoot();
		}

		parse(location, session, useRoot, options);
	}

	/**
	 * Same as above, but can send alternate parse options.
	 *
	 * @param fileURL
	 * @param session
	 * @param options
	 * @throws IOException
	 * @throws CoreXmlParsingException
	 */
	public static void readXML(String fileURL, InputStream is, CoreDataSession session, HashMap options)
			throws IOException, CoreXmlParsingException
	{
		CoreNode useRoot;

		if (session == null)
		{
			useRoot = CoreDataSession.getRootSession().getRoot();
		}
		else
		{
			useRoot = session.getRoot();
		}

		parse(fileURL, is, session, useRoot, options);
	}


	/**
	 * Populates database from supplied file, starting from an alternate root
	 *
	 * @param location file to read main database from
	 * @param session the session to import into
	 * @param useRoot
	 * @throws IOException
	 * @throws CoreXmlParsingException
	 */
	public static void readXMLAlternateRoot(File location, CoreDataSession session, CoreNode useRoot) throws IOException, CoreXmlParsingException
	{
		readXMLAlternateRoot(location, session, useRoot, new HashMap());
	}

	/**
	 * Populates database from supplied file, starting from an alternate root
	 *
	 * @param location file to read main database from
	 * @param session the session to import into
	 * @param useRoot
	 * @throws IOException
	 * @throws CoreXmlParsingException
	 */
	public static void readXMLAlternateRoot(File location, CoreDataSession session, CoreNode useRoot, HashMap options) throws IOException, CoreXmlParsingException
	{
		// For this method, database version and product type are not checked
		options.put(OPTION_CHECK_DB_VERSION, Boolean.FALSE);
		options.put(OPTION_CHECK_PRODUCT_TYPE, Boolean.FALSE);

		parse(location, session, useRoot, options);
	}

	/**
	 * Populates main database from supplied file. Performs all checks needed before any writes are done to database.
	 *
	 * @param location file to read main database from
	 */
	public static void readCoreXml(File location) throws IOException, CoreXmlParsingException
	{
		readXML(location, null);
	}

	/**
	 * On success the open writer is returned to the caller, who must close it through
	 * finishForXml.
	 */
	@SuppressWarnings({ "UnsafeReturnStatement" })
	private static XmlPrintWriter prepareForXml(File location, int type) throws IOException, UnsupportedEncodingException
	{
		FileOutputStream fos;

		fos = new FileOutputStream(location);
		try
		{
			// Line width of 120 for the XML writer.
			final XmlPrintWriter out = new XmlPrintWriter(new OutputStreamWriter(fos, "UTF8"), 120);
			out.println(DTD_VERSION);

			out.print("<DATABASE");
			out.writeXmlItem("product", buildProductString(), 0);
			out.writeXmlItem("release", buildReleaseString(), 0);
			out.writeXmlItem("type", typeNames[type], 0);
			out.writeXmlItem("version", buildVersionString(), 0);
			out.println(">");
			return out;
		}
		catch (final UnsupportedEncodingException e)
		{
			// Closes the stream only when building the writer fails; any IOException from a later
			// write is not caught here and leaves the stream open.
			fos.close();
			throw e;
		}
	}

	private static String buildProductString()
	{
		return CJProduct.getFamilyKey();
	}

	private static String buildReleaseString()
	{
		// trim removes the trailing space when the build description is empty.
		return (CJProduct.getVersion() + " " + CJProduct.getBuildDescription()).trim();
	}

	private static String buildVersionString()
	{
		return CJProduct.getServerRevision() + "." + Core.getSubVersion();
	}

	private static void finishForXml(XmlPrintWriter out)
	{
		out.print("</DATABASE>");
		out.close();
	}

	/**
	 * Writes main database to the supplied file.
	 *
	 * @param location the file to write
	 * @throws IOException
	 */
	public static void writeCoreXml(File location) throws IOException
	{
		writeCoreXml(location, null, false);
	}

	/**
	 * Writes main database to the supplied file, starting at given node.
	 *
	 * @param location  the file to write
	 * @param node      node to start writing from, or null for the whole database
	 * @param allNodes  if true then all children are written, even children of mount points
	 * @throws IOException
	 */
	public static void writeCoreXml(File location, CoreNode node, boolean allNodes) throws IOException
	{
		XmlPrintWriter out = prepareForXml(location, CORE);
		try
		{
			// Child elements start at indent 2 under the DATABASE element.
			final CoreXmlWriter w = new CoreXmlWriter(out, 2, allNodes);
			if (node == null)
				w.write();
			else
				w.write(node);
		}
		finally
		{
			// Writes the closing DATABASE tag and closes the file even when writing fails, so the
			// file is closed though its content may be incomplete.
			finishForXml(out);
		}
	}

	/**
	 * Writes all events to the supplied file.
	 *
	 * @param location the file to write
	 * @throws IOException
	 */
	public static void writeEventXml(File location) throws IOException
	{
		XmlPrintWriter out = prepareForXml(location, EVENT);
		try
		{
			final EventXmlWriter w = new EventXmlWriter(out, 2);
			w.write();
		}
		finally
		{
			finishForXml(out);
		}
	}

	/**
	 * Writes all Audit Log entries to the supplied file.
	 *
	 * @param location the file to write
	 * @throws IOException
	 */
	public static void writeAuditXml(File location) throws IOException
	{
		XmlPrintWriter out = prepareForXml(location, AUDIT);
		try
		{
			final AuditXmlWriter w = new AuditXmlWriter(out, 2);
			w.write();
		}
		finally
		{
			finishForXml(out);
		}
	}

}
