/*
 * Reads a web application's web.xml once, at construction, from either an unpacked directory or an
 * archive, and answers whether it configures FORM login. Any read or parse failure leaves an empty
 * Document, so usesFormAuthentication then reports false instead of throwing.
 */
package com.callazo.green.webserver.impl;

import com.callazo.green.common.CJIoUtils;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ZippedFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.jaxen.JaxenException;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

public class WebXmlAnalyzer
{
	private static final CJTrace trace = new CJTrace(WebXmlAnalyzer.class);

	private static final String WEB_XML_PATH = "WEB-INF/web.xml";

	private final Document webXmlDocument;

	public WebXmlAnalyzer(File warOrDir, boolean isAddOn)
	{
		// Add-on packages keep their deployment descriptor under a webapp/ prefix, for example
		// webapp/WEB-INF/web.xml.
		webXmlDocument = readXMLDoc(warOrDir, isAddOn ? "webapp/" + WEB_XML_PATH : WEB_XML_PATH);
	}

	public boolean usesFormAuthentication()
	{
		// An empty Document from a failed or missing read has no root, so it ends here.
		if (!webXmlDocument.hasRootElement())
		{
			return false;
		}

		Element rootElement = webXmlDocument.getRootElement();
		if (rootElement == null)
		{
			return false;
		}

		try
		{
			Namespace namespace = rootElement.getNamespace();
			JDOMXPath xpath = new JDOMXPath("//w:login-config/w:auth-method[text() = 'FORM']");
			// The w prefix is bound to the root element's own namespace URI, so the query matches
			// the descriptor whatever namespace it declares.
			xpath.addNamespace("w", namespace.getURI());
			final List nodes = xpath.selectNodes(webXmlDocument); // Should return one node with the text value "FORM"
			return !nodes.isEmpty();
		}
		catch (JaxenException e)
		{
			if (trace.on) trace.error("Error evaluating Xpath", e);
		}
		// Reached only when XPath evaluation failed.
		return false;
	}

	private Document readXMLDoc(File warOrDir, String fileRelativePath)
	{
		try
		{
			// Anything that is not a directory is opened as a zip archive, and the archive is
			// closed after parsing, even on error.
			if (!warOrDir.isDirectory())
			{
				ZippedFile zip = new ZippedFile(warOrDir);
				try
				{
					return readXMLDoc(zip.getInputStream(fileRelativePath));
				}
				finally
				{
					zip.close();
				}
			} else
			{
				File xmlFile = new File(warOrDir, fileRelativePath);
				// A directory without the descriptor falls through to the empty Document below.
				if (xmlFile.exists())
				{
					return readXMLDoc(CJIoUtils.getStreamFromFile(xmlFile));
				}
			}
		} catch (JDOMException | IOException e)
		{
			if (trace.on) trace.error("Error reading web.xml from webapp", e);
		}

		return new Document();
	}

	private Document readXMLDoc(InputStream inputStream) throws IOException, JDOMException
	{
		try
		{
			SAXBuilder builder = new SAXBuilder();
			// Do not resolve external DTDs or entities
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return builder.build(inputStream);
		} finally
		{
			// The stream is closed here whether parsing succeeds or fails, so callers hand over
			// ownership and must not reuse it.
			IOUtils.closeQuietly(inputStream);
		}
	}
}
