package com.callazo.salamander.foundation.project.xml;

import com.callazo.green.common.CJTrace;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.common.XMLDocument;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.xml.reader.ProjectReader;
import com.callazo.salamander.foundation.project.xml.writer.ProjectWriter;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * The XMLDataMapper is responsible for reading or writing a PDD file that
 * contains the project's data.
 */

public class XMLDataMapper implements PDDConstants {
	/**
	 * Failures in write(Project) are sent to this trace, not thrown.
	 */
	private static final CJTrace trace = new CJTrace(XMLDataMapper.class);

	/**
	 * Read a PDD file into the project.
	 * @param pddFilePath the full path to the PDD
	 * @param projectInstance the project
	 */
	public void read(String pddFilePath, Project projectInstance) throws Exception {
		// All three read overloads end in read(Element, Project), so the file and stream forms
		// differ only in how the document is loaded.
		XMLDocument xmlDoc = new XMLDocument();
		Document pddTemplate = xmlDoc.loadDocumentFromFile(pddFilePath);
		Element projectElement = pddTemplate.getRootElement();
		read(projectElement, projectInstance);
	}

	public void read(InputStream pddStream, Project projectInstance) throws Exception {
		XMLDocument xmlDoc = new XMLDocument();
		Document pddTemplate = xmlDoc.loadDocument(pddStream);
		Element projectElement = pddTemplate.getRootElement();
		read(projectElement, projectInstance);
	}

	public void read(Element projectElement, Project projectInstance) throws Exception {
		// The reader fills the given project in place; nothing is returned.
		ProjectReader reader = new ProjectReader(projectElement, projectInstance);
		reader.execute();
	}

	/**
	 * Write the XML to a PDD file.
	 * @param pddFilePath the full path to the PDD
	 * @param projectInstance an instance of the Project
	 * @param isCompact set to true for compact output
	 * @throws Exception
	 */
	public void write(String pddFilePath, Project projectInstance, boolean isCompact) throws Exception {
		// Rejects null and "" before the file is opened, so no empty file is created for a missing
		// name.
		if (pddFilePath == null || pddFilePath.length() == 0) {
			throw new Exception("No filename set for this project!");
		}      
		OutputStream outputStream;
		// The XML is built in memory first, so the file is only opened (and truncated) once
		// building has succeeded.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		write(buffer, projectInstance, isCompact);
		outputStream = new FileOutputStream(pddFilePath);
		outputStream.write(buffer.toByteArray());
		outputStream.close();
	}

	/**
	 * Write the XML to an OutputStream (which could easily be a FileOutputStream).
	 * @param outStream the stream
	 * @param projectInstance an instance of the Project
	 * @param isCompact set to true for compact output
	 * @throws Exception
	 */
	public void write(OutputStream outStream, Project projectInstance, boolean isCompact) throws Exception {
		// Errors while building the element are thrown to the caller.
		Element projectElement = buildProject(projectInstance);

		XMLDocument xmlDoc = new XMLDocument();
		xmlDoc.createDocument(projectElement);
		xmlDoc.setOutputAsCompact(isCompact);
		xmlDoc.saveDocument(outStream);
		// Closes the caller's stream, so it cannot be written to after this returns.
		outStream.close();
	}

	/**
	 * Write the project as XML to a document. 
	 * @param projectInstance an instance of the Project
	 * @return a document representation of the project
	 */
	public Element write(Project projectInstance) {
		// Stays null if creating the "specification" root element fails.
		Element projectElement = null;
		try {
			projectElement = Dom4JUtility.createDocument("specification");
			ProjectWriter writer = new ProjectWriter(projectElement, projectInstance);
			writer.execute();    

		} catch (Exception e) {
			// Only the message is logged; the caller still gets the element, which may be null or
			// incomplete.
			trace.error("Failure in XMLDataMapper method write().  " + e.getMessage());
		}
		return projectElement;
	}

	private Element buildProject(Project projectInstance) throws Exception {
		Element projectElement = Dom4JUtility.createDocument("specification");
		ProjectWriter writer = new ProjectWriter(projectElement, projectInstance);
		writer.execute();
		return projectElement;
	}
}
