package com.callazo.green.web.reports.enhancedreporting.xhtml;

import com.callazo.green.common.CJException;
import com.callazo.green.web.reports.enhancedreporting.saxhandler.DefaultReportSaxHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The XhtmlDocumentHandler takes SAX events
 * and writes them to an OutputStream. The output is in a pretty
 * format with one element per line with indentation
 */
public class XhtmlDocumentHandler extends DefaultReportSaxHandler {

	// we need to buffer any non whitespace characters in case this is a final text node
	protected StringBuffer textBuffer = new StringBuffer();
	
	// this is where our output will go
	private Writer xhtmlOStreamWriter;

	// how many spaces to indent per level of containment
	private String indentString = " ";

	// the current indentLevel
	private int indentLevel = 0;

	// the futures may dictate whether we want pretty format, streaming to file, say
	private boolean prettyFormat = true;

	// when set, character content is dropped
	private boolean ignoringContent = false;

	// how many characters were written since last flush
	private int writeCount = 0;

	// things get flushed if we write 8K or more
	private static int flushThreshold = 8192; // 8K

	// determine which line end is based on the OS this is executing on
	private static String lineEnd = System.getProperty( "line.separator" );

	// these elements should self close
	private static Set childlessTags = new HashSet();
	static {
		childlessTags.add("br");
		childlessTags.add("col");
	}

	// these elements should be ignored
	private static Set ignoredTags = new HashSet();
	static {
		ignoredTags.add("reportPage");
		ignoredTags.add("reportFont");
	}

	public XhtmlDocumentHandler(OutputStream xhtmlOStream)
			throws CJException{
		super(xhtmlOStream);
		try{
			// characters can be multi-byte so write with that output character set
			xhtmlOStreamWriter = new OutputStreamWriter(xhtmlOStream, "UTF-8");
		}catch(UnsupportedEncodingException e){
			throw new CJException("Character encoding no supported", e);
		}
	}

	public XhtmlDocumentHandler(Writer xhtmlWriter){
		// There is no OutputStream here, so all output goes only through the given Writer.
		super(null);
		xhtmlOStreamWriter = xhtmlWriter;
	}

	public void startDocument() throws SAXException {
	}

	public void endDocument() throws SAXException {
		try{
        	// final new line so subsequent writes go on a different line
        	nextLine();

        	// no more characters write to the stream so flush
        	xhtmlOStreamWriter.flush();
        }catch(IOException e){
        	throw new SAXException("I/O error", e);
        }
	}

	public void startElement(String namespaceUri, String localname,
			String qName, Attributes attributes) throws SAXException {
		// flush out any text that preceeds this tag
		flushText();	
		
		// use the local name, or the qualified name if there is none
		String eName = localname;
		if("".equals(eName)){
			eName = qName;
		}

		// The level goes up before the line break, so a child tag is indented one step further
		// than its parent. endElement lowers it again.
		indentLevel++;
		nextLine();

		streamText("<" + eName);
		
		if(attributes != null){
	      	for(int i = 0; i < attributes.getLength(); i++){
	      		// output the name and value of this attribute
	      		String aName = attributes.getLocalName(i);
	      		if("".equals(aName)){
	      			aName = attributes.getQName(i);
	      		}
	      		streamText(" " + aName + "=\"" + escapeAttributeValue(attributes.getValue(i)) + "\"");
	      	}
		}
		
		// Self-closing tags such as br and col are ended here. endElement must not write a closing
		// tag for them.
		streamText(childlessTags.contains(eName.toLowerCase()) ? "/>" : ">");
	}

	public void endElement(String namespaceUri, String localName, String qName)
			throws SAXException {
		flushText();
		
		// we will not close elements like <br/> etc.; these self closed already
		String eName = localName;
		if("".equals(eName)){
			eName = qName;
		}

		// This check has to match the one in startElement, or a br would be written as both <br/>
		// and </br>.
		if(!childlessTags.contains(eName.toLowerCase())){
			nextLine();
			streamText("</" + eName + ">");
		}
		indentLevel--;
	}

	public void characters(char[] buf, int offset, int len) throws SAXException{

		if(!ignoringContent){
			for(int i = offset; i < offset+len; i++){
				// characters above 128 are written as numeric character references
				if(buf[i] > 128){
					int cp = Character.codePointAt(buf, i, offset+len);
					textBuffer.append("&#");
					textBuffer.append(Integer.toString(cp));
					textBuffer.append(';');
					i += Character.charCount(cp) - 1;
				}else if(buf[i] == '<'){
					textBuffer.append("&lt;");
				}else if(buf[i] == '>'){
					textBuffer.append("&gt;");
				}else if(buf[i] == '&'){
					textBuffer.append("&amp;");
				}else
					textBuffer.append(buf[i]);
			}
		}
	}

	private static String escapeAttributeValue(String value){
		if(value == null){
			return "";
		}
		StringBuffer sb = new StringBuffer(value.length());
		for(int i = 0; i < value.length(); i++){
			char c = value.charAt(i);
			switch(c){
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private void nextLine() throws SAXException{

		try{
			if(prettyFormat){
				xhtmlOStreamWriter.write(lineEnd);
				for(int i = 0; i< indentLevel; i++){
					xhtmlOStreamWriter.write(indentString);
				}
			}
		}catch(IOException e){
			throw new SAXException("I/O error", e);
		}
	}

	/**
	 * stream the text to the final stream.
	 * @param s the string to be written
	 * @exception SAXException throws IO exception
	 */
	protected void streamText(String s) throws SAXException{

		try{
			xhtmlOStreamWriter.write(s);
			writeCount += s.length();
			// The writer is flushed about every 8192 characters so output keeps moving on long
			// reports. endDocument flushes whatever is left.
			if(writeCount >= flushThreshold){
				xhtmlOStreamWriter.flush();
				writeCount = 0;
			}
		}catch(IOException e){
			throw new SAXException("I/O error", e);
		}
	}

	/*
	 * This method outputs the content of the text buffer
	 */
	protected void flushText() throws SAXException{
        // If the buffer is empty, nothing is written, not even an empty string.
        if(textBuffer.length() > 0){
            streamText(textBuffer.toString());
            textBuffer.setLength(0);
        }
	}

	public Writer getXhtmlOStreamWriter() {
		return xhtmlOStreamWriter;
	}
}
