package com.callazo.green.common.pageconversions.graphics.process;

import com.callazo.green.builderutils.foundation.serialize.ZipStreamDataOutputter;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;
import com.callazo.green.common.foundation.serialize.view.XMLOutputter2;
import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.CJFatalGraphicsConversionException;
import com.callazo.green.common.pageconversions.graphics.ConversionException;
import com.callazo.green.common.pageconversions.graphics.GraphicsConversionManager;
import com.callazo.green.common.pageconversions.graphics.config.TransformationApp;
import com.callazo.green.common.pageconversions.graphics.process.hsconditionals.HideShowConditionalManager;
import com.callazo.green.common.pageconversions.graphics.process.hsconditionals.IHideShowConditionManager;
import com.callazo.green.common.pageconversions.graphics.process.maps.IColorMapManager;
import com.callazo.green.common.pageconversions.graphics.process.styles.IStyleManager;
import com.callazo.green.common.pageconversions.graphics.process.styles.StyleManager;
import com.callazo.green.common.pageconversions.graphics.process.tables.ITableLayoutManager;
import com.callazo.green.common.pageconversions.graphics.process.tables.TableLayoutManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * This is the core memory of the tree walker. The memory includes information such as the root
 * element (e.g. "target") and utilities for handling resources.
 * 
 */
public class ProcessMemory {
	private final ITargetCollector collector;
	
	private final IResourceManager resourceManager;
	
	/**
	 * A collection of outputContainerElements. These are popped and pushed depending on the current
	 * context.
	 */
	private final Stack outputContainer = new Stack();
	
	/**
	 * The creator and manager of CSS styles during the conversion process.
	 */
	private final IStyleManager styleManager;

	private IColorMapManager colorMapManager;
	
	private ITableLayoutManager tableManager;
	
	private IHideShowConditionManager conditionalManager;
	
	private XMLOutputter2 outputter = new XMLOutputter2();

	
	/**
	 * Initializes the internal elements '<target>', '<screen>', and '<static-traits>'
	 * @param defaultLocale The default locale
	 */
	public ProcessMemory(String collectorType, Locale defaultLocale, File sourceFile) throws CJFatalGraphicsConversionException {
		collector = new TargetElementCollector(collectorType, defaultLocale);
		resourceManager = new ResourceManager(sourceFile.getParentFile(), sourceFile.getName());
		styleManager = new StyleManager(collector.getStaticTraitsElement(), defaultLocale);
		// No color map manager exists until setColorMapManager is called, so getColorMapManager
		// may return null.
		colorMapManager = null;
		tableManager = new TableLayoutManager();
		conditionalManager = new HideShowConditionalManager();
	}
	
	public void addParentContext(Element outputElement) {
		outputContainer.push(outputElement);
	}
	
	public boolean hasParentContext() {
		return !outputContainer.empty();
	}
	
	public Element retrieveParentContext() {
		// Throws EmptyStackException when no context has been pushed; check hasParentContext
		// first.
		return (Element)outputContainer.peek();
	}
	
	public Element removeParentContext() {
		// Every addParentContext must be paired with one removeParentContext, or later lookups see
		// a stale parent.
		return (Element)outputContainer.pop();
	}

	/**
	 * Retrieves the screen element. The screen element is created when the <target> element is created.
	 * @return the jdom screen element
	 */
	public Element getScreenElement() {
		return collector.getScreenElement();
	}
	
	/**
	 * Retrieves the root element, that is "target"
	 * @return the root jdom element
	 */
	public Element getRootElement() {
		return collector.getRootElement();
	}
	
	public void setInstanceName(String name) {
		collector.setAttachmentInfoProperty("instance", name);
	}
	
	/**
	 * This method is called when processing the properties tag, directly under the target tag
	 * in the source file.
	 * @param properties the properties to add to the attachment info
	 */
	@SuppressWarnings("unchecked")
	public void addAttachmentInfoProperties(Map properties) {
		collector.setAttachmentInfoProperties(properties);
	}
	
	/**
	 * Retrieves the element created to adhere to the attachment info parameters. This is separate 
	 * from the properties elements within the source graphics (e.g. jsp) file.
	 * 
	 * @return the "attachment-info" element
	 */
	public Element getAttachmentInfoElement() {
		return collector.getAttachmentInfo();
	}

	/**
	 * @return the default locale of this system. 
	 */
	public Locale getDefaultLocale() {
		return collector.getDefaultLocale();
	}
	
	/**
	 * Adds a raw markup (e.g. jsp, svg, etc.) file found during the traverse process.
	 * @param resourceRef The element reference that is resourced during the traverse process
	 */
	public void addRawMarkupResourceFile(Element resourceRef) {
		collector.addRawMarkupResource(resourceRef);
	}
	
	/**
	 * Handles a resource byway of its associated element
	 * @param value the value of the file that must be added
	 * @param resourceAccessElement the jdom element that denotes the resource
	 * @throws ConversionException a converion exception due to a non-processable resource 
	 */
	public void handleResource(String value, Element resourceAccessElement) throws ConversionException {
		resourceManager.handle(value, resourceAccessElement);
	}

	/**
	 * @return the resource manager of this system
	 */
	private IResourceManager getResourceManager() {
		return resourceManager;
	}

	public IStyleManager getStyleManager() {
		return styleManager;
	}
	
	/**
	 * @param path the path to the resource
	 * @return the file from the path given
	 */
	public File getFile(String path) {
		return resourceManager.getFile(path);
	}
	
	/**
	 * Determines if a resource file is a system file
	 * @param file the resource file passed in that will be tested
	 * @return true if the file is a system file
	 */
	public boolean isSystemFile(File file) {
		return resourceManager.isSystemFile(file);
	}
	
	public boolean isInCurrentDirectory(File file) {
		return resourceManager.isInCurrentDirectory(file);
	}
	
	/**
	 * This should only be called after the entire conversion is complete, correctly handled
	 * @param fileName The file name that in the outputable view
	 * @return The amended file name, if it is a resource
	 */
	public String getResourceFileName(String fileName) {
		return resourceManager.getResourceFileName(fileName);
	}
	
	public IColorMapManager getColorMapManager() {
		return colorMapManager;
	}
	
	public void setColorMapManager(IColorMapManager cManager) {
		colorMapManager = cManager;
	}

	public void appendStaticTrait(Element staticTraitElement) {
		collector.getStaticTraitsElement().addContent(staticTraitElement);
	}

	/**
	 * @param elementId the id of the element desired
	 * @return the actual element (null if not in that graphics file)
	 */
	@SuppressWarnings("unchecked")
	public Element getStaticTraitElement(String elementId) {
		try {
			// The id is spliced into the XPath unescaped, so an id holding a single quote makes
			// the expression invalid and ends in IllegalArgumentException.
			return (Element)XPath.selectSingleNode(collector.getStaticTraitsElement(), 
							new StringBuffer("*[@id='")
							.append(elementId)
							.append("']")
							.toString());
		} catch (JDOMException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(new StringBuffer("element id ")
							.append(elementId)
							.append(" is not valid").toString());
		}
	}
	
	public Element findParentContext(String parentType) {
		if (parentType == null) throw new NullPointerException("parentType must not be null");
		if (parentType.length() == 0) throw new IllegalArgumentException("parentType must be invalid length (>0)");
		// An empty stack is an error rather than a null result, unlike a stack that holds no
		// element of the given type.
		if (!hasParentContext()) throw new CJRuntimeException("Must have parent context");
		// Searches from the top of the stack down, so the innermost context with a matching name
		// wins; returns null when none matches.
		for (int i = outputContainer.size() - 1; i >= 0; i--) {
			Element context = (Element)outputContainer.get(i);
			if (parentType.equals(context.getName()))
				return context;
		}
		return null;
	}
	
	public ITableLayoutManager getTableManager() {
		return tableManager;
	}
	
	/**
	 * Applies the table header/body/footer/column logic
	 */
	public void handleTableInitialProcessing(Element table) {
		tableManager.handleInitialProcessing(table);
	}
	
	public PropertyResource findLanguageResources(String resource, Locale locale) throws ConversionException {
		return resourceManager.retrievePropertyResource(resource, locale);
	}

	public void registerConditional(String expression, List trueTargets, List falseTargets) {
		conditionalManager.handleRegistration(expression, trueTargets, falseTargets);
	}

	public void applyConditional(String id, Element outputElement) {
		conditionalManager.setConditionalReference(id, outputElement);
	}

	/**
	 * Verifies the correctness of the conditional references by walking from the file top
	 * down, then appends the conditions to the runtime traits.
	 */
	public void verifyConditionals() {
		// Selects every element below the screen element that carries a conditional-idref
		// attribute.
		String query = new StringBuffer("descendant::*[@")
				.append("conditional-idref")
				.append("]")
				.toString();
		try {
			// References are corrected before the conditions are appended to the runtime traits;
			// if the XPath fails, neither step runs and no error is reported.
			List conditionalElements = XPath.selectNodes(collector.getScreenElement(), query);
			conditionalManager.correctConditionalReferences(conditionalElements);
			conditionalManager.appendConditions(collector.getRuntimeTraitsElement());
		} catch (JDOMException e) {
		}
	}

	/**
	 * Create a zip file containing the XML file for the view and the resources
	 * 
	 * @return the temporary file the view (and resources) will be written into
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws Exception
	 */
	public File createViewFile(GraphicsConversionManager.GraphicsConversionInteraction interaction) throws IOException, NoSuchAlgorithmException, Exception {
		Document cjvXml = new Document();
		// The root element is attached to this new Document, so it must not already belong to
		// another document.
		cjvXml.setRootElement( getRootElement() );

		// create file
		File tempView;
		// In debug mode the temp view is placed under the xsl/lvl5/jsp2cjv folder of the XML files
		// directory instead of the default temp directory.
		if (TransformationApp.getInstance().isDebug()) {
			tempView = File.createTempFile("converted", ".view",
					new File( CJProductDirectories.getXmlfilesDir(), new StringBuffer("xsl").append(File.separator).append("lvl5").
							append(File.separator).append("jsp2cjv").toString()));
		} else {
			tempView = File.createTempFile("converted", ".view");
		}
		
		// The view file is removed when the JVM exits, so callers must copy or consume it before
		// then.
		tempView.deleteOnExit();
		ZipOutputStream out = null;
        
		try {
			out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tempView)));
	
			// add entry for view
	        out.putNextEntry(new ZipEntry("source.cjv"));
	        // The view XML is written first as source.cjv, followed by resources.xml and the
	        // resource files.
	        outputter.output(cjvXml, out);
	        out.closeEntry();
	
	        // add other resources
	        getResourceManager().addResourceFiles(out);
	        
	        AuditManager manager = AuditManager.getInstance();
	        if (manager.hasErrors()) {
				out.putNextEntry(new ZipEntry("errors.txt"));
				manager.createErrorFile(this, new PrintWriter(out));
				out.closeEntry();
	        }
	        
	        if (manager.hasWarnings()) {
	        	out.putNextEntry(new ZipEntry("warnings.txt"));
	        	manager.createAuditFile(this, new PrintWriter(out));
				out.closeEntry();
	        }
	
	        // Resets the audit manager after its errors and warnings are written, so the next
	        // conversion starts with none.
	        manager.restart();
	        
			// The info entry is written while the zip is still open; the finally block closes the
			// stream after every path, including a failure.
			writeInfoXML(out, interaction, tempView);
			
		} catch (IOException e) {
			throw e;
		}
		finally {
			if (out != null) {
				out.close();
			}
		}
		
		return tempView;
	}

	private void writeInfoXML(ZipOutputStream outputStream, GraphicsConversionManager.GraphicsConversionInteraction interaction, File tempView) {
		ZipStreamDataOutputter infoOutputter = new ZipStreamDataOutputter(outputStream);
		SerializedViewInfo info = new SerializedViewInfo();
		
		info.internalViewType = interaction.getInternalViewType();
		info.isLockedFromUser = interaction.isLockedFromUser();
		info.setCreatedBy(interaction.getCreatedBy());
		info.lastEditedBy = interaction.getLastEditedBy();
		// Records the temp file path as the last saved file name.
		info.setLastSavedFilename(tempView.getAbsolutePath());
		
		info.writeInfo(infoOutputter);
	}
    
}
