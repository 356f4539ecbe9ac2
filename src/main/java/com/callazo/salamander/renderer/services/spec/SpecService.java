package com.callazo.salamander.renderer.services.spec;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.RendererResult;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.ServiceProgress;
import com.callazo.salamander.renderer.services.ServiceResult;
import com.callazo.salamander.renderer.spec.odt.builder.SequencePointsBuilder;
import com.callazo.salamander.renderer.spec.odt.builder.SpecificationBuilder;
import com.callazo.salamander.renderer.spec.word.EquipmentSummary;
import com.callazo.salamander.renderer.spec.word.Preview;
import com.callazo.salamander.renderer.spec.word.ProgramSpecDocument;
import com.callazo.salamander.renderer.spec.word.TableOfContents;
import com.callazo.salamander.renderer.spec.xhtml.EquipmentWriter;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * SpecService contains the logic to retrieve different sections of the spec
 * document and formats the document properly for specification requests
 */
public class SpecService implements Service {
	
	/**
	 * Section contains the reference names for the different sections of the spec document
	 */
	public enum Section{
		/**
		 * Each reference name is the string that getSection matches against, so changing one also
		 * changes which request strings are accepted.
		 */
		SPECIFICATION("specification"),
		TOC("toc"),
		SEQUENCE_POINTS("sequence_points"),
		POINT_SUMMARY("point_summary"),
		GLOSSARY("glossary"),
		PROGRAM_SPEC("program_spec");
		
		private String referenceName;
		
		Section(String referenceName){
			this.referenceName = referenceName;
		}
		
		public String toString(){
			return this.referenceName;
		}
		
		/**
		 * A name that matches no section returns null. A null section then makes the switch in
		 * createSpec throw a NullPointerException.
		 */
		public static Section getSection(String referenceName) {
    		for (Section section : Section.values()) {
	            if (section.referenceName.equals(referenceName)) {
	            	return section;
	            }
	        }
	        return null;
	    }
	}
	
	/**
	 * FileType contains the extensions of the different formats that spec can be supplied to
	 */
	public enum FileType{
		HTML(".htm"),
		ODT(".odt"),
		DOC(".doc");
		
		private String extension;
		
		FileType(String extension){
			this.extension = extension;
		}
		
		public String getExtension(){
			return this.extension;
		}
		
		public String toString(){
			return this.extension;
		}
		
		/**
		 * The match is on the extension including its dot, for example ".odt"; an unknown
		 * extension returns null.
		 */
		public static FileType getFileType(String extension) {
    		for (FileType fileType : FileType.values()) {
	            if (fileType.extension.equals(extension)) {
	            	return fileType;
	            }
	        }
	        return null;
	    }
	}
	
	/**
	 * Request is an interface for spec requests
	 */
	public interface Request extends BaseRequest {
		Project getProject();
        Section getSectionToGenerate();
        FileType getFileType();
    }

    /**
     * The service keeps per-request state in fields, so one instance handles one request at a
     * time; busy shows when it is in use.
     */
    private Type myType = Type.SPEC;
    private Request request;
    private boolean busy;


    @Override
    public void startup(RendererObserver observer) {
        observer.startingService(myType);
    }

    @Override
    public void stop(RendererObserver observer) {
        //no-op - not currently used
    }

    @Override
    public void run(BaseRequest aRequest, ServiceProgress progress) {
        RendererObserver observer = aRequest.getObserver();
        // Progress is reported as 0 at the start, before the request type is checked.
        observer.reportProgress(aRequest, 0, progress.getOverallComplete());

        busy = true;
        if (aRequest instanceof Request) {
            // The request is stored in a field before createSpec runs, because createSpec reads
            // this.request and not its parameter.
            request = (Request) aRequest;
            
            RendererResult result;
            
            try {
            	result = createSpec(request);
            } catch (Exception e) {
                // A failure becomes the request's result, so the observer still receives
                // requestComplete.
                result = new ServiceResult(Type.SPEC, "Failed to create Spec", e);
            }
            
            aRequest.setResult(result);
            observer.requestComplete(aRequest);
        } else {
            Exception exception = new Exception("Class not supported " + aRequest);
            String message = "incorrect request is being made to the SpecService";
            RendererResult result = new ServiceResult(Type.SPEC, message, exception);
            // An unsupported request never gets requestComplete; it is reported only as a service
            // error.
            observer.serviceError(myType, result);
        }

        // busy is cleared on every normal path. An unchecked exception thrown outside the try
        // block would leave it set.
        busy = false;
    }

    @Override
    public boolean isBusy() {
        return busy;
    }

    @Override
    public BaseRequest getRequest() {
        return request;
    }

    @Override
    public Type getType() {
        return myType;
    }
    
    /**
     * Generates the requested spec section
     * @param request spec request
     * @return the requested spec data mapped to the RendererResult object
     * @throws Exception if specification cannot be created
     */
    private RendererResult createSpec(Request request) throws Exception{
    	RendererResult result;
    	
    	try{
    		// The switch reads the field, which always holds the same request as the parameter
    		// because run stores it first.
    		switch(this.request.getSectionToGenerate()){
    		
    			case SPECIFICATION:
    				result = getSpecification(request);
    				break;
    				
    			case GLOSSARY:
    				result = getGlossary(request);
    				break;
    			
    			case POINT_SUMMARY:
    				result = getPointSummary(request);
    				break;
    				
    			case SEQUENCE_POINTS:
    				result = getSequenceAndPoints(request);
    				break;
    				
    			case TOC:
    				result = getTableOfContents(request);
    				break;
    			
    			case PROGRAM_SPEC:
    				result = getProgramSpec(request);
    				break;
    			
	    		default:
	    			throw new Exception("Unsupported Spec section Type " + this.request.getSectionToGenerate());
	    	}
    	} catch(Exception e) {
			result = new ServiceResult(Type.SPEC, "Unable to create specification.", e);
			// The observer is told about the error here, and the exception is rethrown. run then
			// catches it and reports the request as complete with its own failure result.
			this.request.getObserver().serviceError(Type.SPEC, result);
			throw e;
    	}
    	
		return result;
    }
    
    /**
     * Convenience method to get the specification
     * @param request specification request
     * @return specification within a ServiceResult
     * @throws Exception if the file type is not supported or the specification cannot be created
     */
    private RendererResult getSpecification(Request request) throws Exception{
    	File file;
    	
    	// Only HTML and ODT are valid for the full specification; DOC throws here.
    	switch(request.getFileType()){
	    	case HTML:
	    		file = getSpecForPreview(request);
	    		break;
	    		
	    	case ODT:
	    		file = getSpecForDownload(request);
	    		break;

	    	default:
	    		throw new Exception("Unsupported spec file type " + request.getFileType());
    	}
    	
    	return new ServiceResult(Type.SPEC, file);
	}
    
    /**
     * Returns a specification document file in the form of an odt
     * @param request project specification request
     * @return resulting file of the specification
     */
    private File getSpecForDownload(Request request) {
    	SpecificationBuilder specificationBuilder = new SpecificationBuilder(request.getProject(), request.getDestinationFile());

    	return specificationBuilder.build();
    }
    
    /**
     * Returns a file containing a spec HTML preview string
     * @param request spec request
     * @return the destination file containing the spec preview
     * @throws Exception if the spec cannot be created
     */
    private File getSpecForPreview(Request request) throws Exception{
    	// The preview HTML is written to the request's destination file, and that file is returned
    	// as the result.
    	String html = Preview.getPreviewHtml(request.getProject(), true);
    	StringUtility.saveString(html, request.getDestinationFile());
    	
    	return request.getDestinationFile();
    }
    
    /**
     * Returns a file containing a table for contents of the supplied project
     * @param request table of contents request
     * @return resulting table of contents file within the ServiceResult object
     * @throws Exception if the table of contents cannot be created
     */
    private RendererResult getTableOfContents(Request request) throws Exception{
    	TableOfContents toc = new TableOfContents(request.getProject());
    	Element navigationToc = toc.getNavigationTOC();
        String navigationString = navigationToc.asXML();
        // Escaped ampersands are turned back into raw ampersands, so entities already present in
        // the text reach the browser unescaped.
        String html = navigationString.replaceAll("&amp;", "&");
        StringUtility.saveString(html, request.getDestinationFile());
        
        return new ServiceResult(Type.SPEC, request.getDestinationFile());
    }

    /**
     * Returns a file containing program sequence and points information
     * @param request sequence and points request
     * @return resulting sequence and points information within the ServiceResult object
     * @throws Exception if the program sequence and points information cannot be created
     */
    private RendererResult getSequenceAndPoints(Request request) throws Exception{
    	// A request that carries equipment gets a document for that equipment only; otherwise the
    	// document covers every equipment in the project.
    	if(request.getEquipment() != null){
    		getSequenceAndPoints(request.getEquipment(), request.getDestinationFile(), request.getFileType());
    	} else {
    		getSequenceAndPoints(request.getProject(), request.getDestinationFile());
    	}
    	
    	RendererResult result;
    	
    	// Success is judged only by whether the destination file exists, so a file left over from
    	// an earlier run also counts as success.
    	if(request.getDestinationFile().exists()){
    		result = new ServiceResult(Type.SPEC, request.getDestinationFile());
        } else {
        	result = new ServiceResult(Type.SPEC, "Unable to create sequence and points document.", null);
        }
    	
    	return result;
    }
    
    /**
     * Creates a document of program sequences for the supplied project
     * @param aProject project with sequences
     * @param aFile the destination file that the document will be written to
     * @return a file containing program sequences and points information within a ServiceResult object
     * @throws Exception if the program sequence and points information cannot be created
     */
    public RendererResult getSequenceAndPoints(Project aProject, File aFile) throws Exception{
    	SequencePointsBuilder sequencePointsBuilder = new SequencePointsBuilder();
    	sequencePointsBuilder.build(aProject.getEquipmentList(), aFile);
    	
    	return new ServiceResult(Type.SPEC, aFile);
    }
    
    /**
     * Creates a document of program sequences for the supplied piece of equipment
     * @param aEquipment equipment with sequences
     * @param aFile the destination file that the document will be written to
     * @param aFileType DOC writes an HTML based doc, anything else uses the sequence points builder
     * @return a file containing program sequences and points information within a ServiceResult object
     * @throws Exception if the program sequence and points information cannot be created
     */    
    private RendererResult getSequenceAndPoints(Equipment aEquipment, File aFile, FileType aFileType) throws Exception{
    	
    	// DOC writes HTML into the file. HTML and ODT both go to the sequence points builder.
    	if(aFileType == FileType.DOC){
    		getSequenceAndPointsAsDoc(aEquipment, aFile);
    	} else {
    		SequencePointsBuilder sequencePointsBuilder = new SequencePointsBuilder();
        	sequencePointsBuilder.build(aEquipment, aFile);
    	}
    	
    	return new ServiceResult(Type.SPEC, aFile);
    }
    
    /**
     * Returns an HTML file of the supplied equipment as a Microsoft Word doc
     * @param aEquipment equipment with sequences
     * @param aFile file data is written to
     * @return info about the resulting html doc file
     * @throws Exception if the doc cannot be created
     */
    private RendererResult getSequenceAndPointsAsDoc(Equipment aEquipment, File aFile) throws Exception{
    	// get the element containing the data that will be in the doc
    	EquipmentWriter writer = new EquipmentWriter();
    	Element xhtmlElement = writer.write(aEquipment, false);
    	
    	// keep only the link and div content, dropping the li wrapper
    	String filteredString = filterSequenceAndPoints(xhtmlElement);
    	
    	// we need to convert the Element into a valid HTML doc by wrapping it within an html and html-meta tag
    	String htmlString = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + System.getProperty("file.encoding") + "\"></head>" + filteredString + "</html>"; 
    	  
    	StringUtility.saveString(htmlString, aFile);
    	
    	return new ServiceResult(Type.SPEC, aFile);
    }
    
    /**
     * Filters out unnecessary tags from the supplied element
     * @param xhtmlElement element to filter
     * @return filtered HTML string
     * @throws Exception if the elements cannot be filtered
     */
    @SuppressWarnings("unchecked")
	private String filterSequenceAndPoints(Element xhtmlElement) throws Exception{
    	Element aElement;
    	
    	String xpath = "/li/a";
    	// The writer's output must contain a link directly under the root li, otherwise aElement
    	// is null and addAttribute throws.
    	aElement = (Element)xhtmlElement.selectSingleNode(xpath);
    	aElement.addAttribute("style", "font-weight:bold");
    	
    	xpath = "/li/div";
    	List divList = xhtmlElement.selectNodes(xpath);
    	String sequenceAndPointsAsString = aElement.asXML();
    	
    	Iterator divIterator = divList.iterator();
    	
    	while(divIterator.hasNext()){
    		Element divElement = ((Element)divIterator.next());
    		// Each div is detached from the li so it can be serialized on its own, after the link.
    		// This changes the element returned by the writer.
    		Element filteredElement = (Element)divElement.detach();
    		sequenceAndPointsAsString = sequenceAndPointsAsString + filteredElement.asXML();
    	}  	
    	
    	// Ampersands are unescaped, and the output-escaping processing instructions that asXML
    	// emits are stripped, so the embedded HTML appears as raw markup.
    	sequenceAndPointsAsString = sequenceAndPointsAsString.replaceAll("&amp;", "&");
    	sequenceAndPointsAsString = sequenceAndPointsAsString.replaceAll("<\\?javax.xml.transform.enable-output-escaping \\?>", "");
    	sequenceAndPointsAsString = sequenceAndPointsAsString.replaceAll("<\\?javax.xml.transform.disable-output-escaping \\?>", "");
    	
    	return sequenceAndPointsAsString;
    }
    
    /**
     * Returns program spec html file for an equipment object
     * @param request program spec request
     * @return program spec info within a ServiceResult object
     * @throws Exception if the program spec information cannot be created
     */    
    private RendererResult getProgramSpec(Request request) throws Exception{
    	Equipment equipment = request.getEquipment();
    	ProgramSpecDocument programSpecDocument = new ProgramSpecDocument();
    	String html = programSpecDocument.getDocumentAsString(equipment);
    	StringUtility.saveString(html, request.getDestinationFile());
    	
        return new ServiceResult(Type.SPEC, request.getDestinationFile());
    }
    
    /**
     * Convenience method for getting the point summary fragment
     * @param request point summary request
     * @return point summary within a ServiceResult object
     * @throws Exception if the point summary cannot be created
     */    
    private RendererResult getPointSummary(Request request) throws Exception{
    	List equipmentList = request.getProject().getEquipmentList();
		EquipmentSummary summary = new EquipmentSummary();
        Element html = summary.getSummary(equipmentList);
        // When the summary is null, no file is written, but the destination file is still returned
        // as the result.
        if(html != null){
        	StringUtility.saveString(html.asXML(), request.getDestinationFile());
        }
        return new ServiceResult(Type.SPEC, request.getDestinationFile());
    }
    
    /**
     * Convenience method for getting the spec glossary fragment
     * @param request glossary request
     * @return glossary within a ServiceResult object
     * @throws Exception if the glossary cannot be created
     */    
    private RendererResult getGlossary(Request request) throws Exception{
    	Element glossary = request.getConnection().getXmlTemplate("glossary");
    	String html = Dom4JUtility.getChildrenAsString(glossary);
    	// When the glossary content is null, no file is written, but the destination file is still
    	// returned as the result.
    	if(html != null){
    		StringUtility.saveString(html, request.getDestinationFile());
    	}
    	return new ServiceResult(Type.SPEC, request.getDestinationFile());
    }
}
