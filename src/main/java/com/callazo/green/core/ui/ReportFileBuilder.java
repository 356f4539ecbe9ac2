/*
 * Packages a given file and a generated report XML into one zip archive whose name ends in
 * .report. The constructor only resolves the template path under the webroot directory.
 * buildReportFile then calls createXML, which parses the template and fills in the description,
 * the adhoc-or-create flag and the category from the params map. It writes the result to a
 * temporary file, which the xmlFile field carries to the zipping step, where it is stored under
 * the entry name report.xml and then deleted. Every IO, parse or archive error is rethrown as
 * ReportConfigurationException.
 */
package com.callazo.green.core.ui;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.data.Operator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ReportFileBuilder
{
	public static final String REPORT_EXT      = ".report";
	public static final String REPORT_XML_FILE_NAME = "report.xml";
	
	private File xmlFile = null;
	private File vtsFile = null;
	private Map params = null;
	private InputSource template = null;
	private String templateName = "report_template.xml";
	private String templateDir = "_common" + File.separator + "lvl5" + File.separator + "reports" + File.separator + "xml";
	private Operator operator = null;

	public ReportFileBuilder(File vtsFile, Map params, Operator operator) throws ReportConfigurationException
	{
		this.vtsFile = vtsFile;
		this.params = params;
		this.operator = operator;

		try
		{
			// An InputSource built from a string only records it as a system identifier, so the
			// template is not read here; a missing template file surfaces later, when createXML
			// parses it.
			this.template = new InputSource(CJProductDirectories.getWebrootDir().getCanonicalPath() + File.separator + this.templateDir + File.separator + this.templateName);
		}
		catch(IOException e)
		{
			throw new ReportConfigurationException("Error_finding_or_reading_report_xml",e);
		}
	}

	private void createXML() throws ReportConfigurationException
	{
		try
		{
			DOMParser parser = new DOMParser();
			parser.parse(this.template);

			Document rootDoc = parser.getDocument();
			Element rootElement = rootDoc.getDocumentElement();

			setDescription(rootElement, (String)this.params.get("description"));
			// A params map without a "type" entry throws NullPointerException here; any value
			// other than "adhoc" (compared case-insensitively) sets the create flag instead.
			if (((String)this.params.get("type")).equalsIgnoreCase("adhoc"))
				setAdhoc(rootElement, "true");
			else
				setCreate(rootElement, "true");

			setCategory(rootElement, (String)this.params.get("category"));

			// The temporary XML goes into the current working directory, not the system temp
			// directory; buildReportFile deletes it once it has been zipped.
			this.xmlFile = File.createTempFile("report", ".wtmp", new File("."));
			FileOutputStream fos = new FileOutputStream(this.xmlFile);
			Writer writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
			XMLSerializer serializer = new XMLSerializer(writer, null);
			serializer.serialize(rootElement);
			writer.close();
		}
		catch(SAXException e) { throw new ReportConfigurationException("Error_creating_report_xml",e); }
		catch(IOException e) { throw new ReportConfigurationException("Error_creating_report_xml",e); }

	}

	/**
	 * Sets value on every BOOL element whose reference-name is "adhoc"; any value other than
	 * "true" leaves the document unchanged.
	 */
	private void setAdhoc(Element rootElement, String value)
	{
		if (value.equals("true"))
		{
			NodeList nodes = rootElement.getElementsByTagName("BOOL");
			for (int x=0; x<nodes.getLength(); x++)
			{
				Element tmp = (Element)nodes.item(x);
				if (tmp.getAttribute("reference-name").equals("adhoc"))
				{
					tmp.setAttribute("value", value);
				}
			}
		}
	}

	/**
	 * Only the first CHRSTR element named default_category is updated. The root's action-category
	 * attribute is set even when no such element exists.
	 */
	private void setCategory(Element rootElement, String value)
	{
		NodeList nodes = rootElement.getElementsByTagName("CHRSTR");
		for (int x=0; x<nodes.getLength(); x++)
		{
			Element tmp = (Element)nodes.item(x);
			if (tmp.getAttribute("reference-name").equals("default_category"))
			{
				tmp.setAttribute("value", value);
				break;
			}
		}

		rootElement.setAttribute("action-category", value);
	}

	/**
	 * Same pattern as setAdhoc, but for BOOL elements whose reference-name is "create".
	 */
	private void setCreate(Element rootElement, String value)
	{
		if (value.equals("true"))
		{
			NodeList nodes = rootElement.getElementsByTagName("BOOL");
			for (int x=0; x<nodes.getLength(); x++)
			{
				Element tmp = (Element)nodes.item(x);
				if (tmp.getAttribute("reference-name").equals("create"))
				{
					tmp.setAttribute("value", value);
				}
			}
        }

	}

	/**
	 * The attribute name comes from the operator's locale: language plus the lowercased country,
	 * so en_US gives display-name_en_us and plain "en" gives display-name_en.
	 */
	private void setDescription(Element rootElement, String value)
	{
		Locale locale = this.operator.getUserLocale();
		String localeText = locale.getLanguage();
		String country = locale.getCountry();
		if ((country != null) && (!country.equals("")))
			localeText += ("_" + country.toLowerCase());
		
		rootElement.setAttribute("display-name_"+localeText, value);
	}

	/**
	 * createXML must run first, because it sets xmlFile. The archive is created in the default
	 * temp directory, and the given file is stored under its own file name.
	 */
	public File buildReportFile() throws ReportConfigurationException
	{
		ZippedFile zippedFile = null;

		try
		{
			createXML();

			zippedFile = new ZippedFile(File.createTempFile("zip", ".report").getCanonicalPath());
			zippedFile.addEntry(this.vtsFile.getName(), this.vtsFile);
			zippedFile.addEntry(REPORT_XML_FILE_NAME, this.xmlFile);
			zippedFile.commit();
			zippedFile.close();

			// Deletion happens only after a successful commit, so on failure the .wtmp file stays
			// in the working directory.
			this.xmlFile.delete();
			this.xmlFile = null;
		}
		catch(IOException e)
		{
			throw new ReportConfigurationException("Error_creating_report_file",e);
		} catch (CJException e) {
			throw new ReportConfigurationException("Error_creating_report_file", e);
		} finally
		{
			// Covers the failure paths, where the explicit close above was never reached.
			IOUtils.closeQuietly(zippedFile);
		}

		return zippedFile.toFile();
	}
}
