/*
 * Reads and writes JDOM documents through files and streams, with shared pretty, compact and raw
 * output formats. Each file and filename overload hands off to the stream-based overloads. Loading
 * turns off external entity resolution and external DTD loading before parsing.
 */
package com.callazo.logicbuilder.foundation.serialize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Collection of utility methods related to xml
 *
 */
public class XMLUtility
{
	public static final Format PRETTYPRINT_FORMAT = Format.getPrettyFormat();
	public static final Format COMPACT_FORMAT = Format.getCompactFormat();
	public static final Format RAW_FORMAT = Format.getRawFormat();

	/**
	 * Writes out a JDOM document to a file
	 */
	public static void write( String outFile, Document doc ) throws IOException
	{
		File aeFile = new File( outFile );
        write( aeFile, doc );
	}

	/**
	 * Writes out a JDOM document to a file
	 */
	public static void write( File outFile, Document doc ) throws IOException
	{
		// A file that cannot be written is deleted before it is reopened. `canWrite` is also false
		// when the file does not exist, and then the delete does nothing.
		if( !outFile.canWrite() )
		{
			outFile.delete();
		}
		// Opening the stream creates the file or truncates an existing one.
		FileOutputStream fos = new FileOutputStream( outFile );
		write( fos, doc );
		// The stream is closed only when writing succeeds.
		fos.close();
	}

	/**
	 * Writes out an xml document
	 */
	public static void write( OutputStream outputStream, Document doc ) throws IOException
	{
		// Uses a fresh pretty format, so output is indented across lines.
		write( outputStream, doc, Format.getPrettyFormat() );
	}

	/**
	 * Writes out an xml document
	 */
	public static void write( OutputStream outputStream, Document doc, Format format ) throws IOException
	{
		XMLOutputter xmlOut = new XMLOutputter( format );
		// Writes to the stream but does not close it; the caller keeps ownership of the stream.
		xmlOut.output( doc, outputStream );
	}

	public static Document loadDocument( String filename ) throws IOException, JDOMException
	{
		File in = new File( filename );
		return loadDocument( in );
	}

	public static Document loadDocument( File file ) throws IOException, JDOMException
	{
		// Each call builds a new parser, so no parser state is shared between loads.
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities or DTDs
		builder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		// Together with the line above, this keeps the parser from fetching external general or
		// parameter entities that a document declares.
		builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		// Skips loading the external DTD, so parsing does not reach outside the given file for it.
		builder.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		return builder.build( file );
	}

	public static Document createDocument( String name )
	{
		// The name becomes the root element's tag, and the document starts with only that element.
		Element root = new Element( name );
        return new Document( root );
	}
}
