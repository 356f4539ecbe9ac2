/*
 * Converts an XHTML report, delivered as SAX events, into CSV text written through the inherited
 * streaming methods. Before the body table, only opening and closing table tags are counted, until
 * the outermost of those tables closes. The next table is treated as the body, and everything
 * after its closing tag is ignored. Header cells inside thead are gathered into a tree of
 * CVHeaderCell objects and written as one CSV line when thead closes, while body cells are written
 * as each one ends. The startElement, characters and endElement callbacks share the row depth, the
 * quote and comma flags and the cell text builder, so they rely on receiving events in document
 * order.
 */
package com.callazo.green.web.reports.enhancedreporting.excel;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.Operator;
import com.callazo.green.web.reports.enhancedreporting.xhtml.XhtmlDocumentHandler;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * XHTML handler class for use during CSV streaming for those cases where there is deeper than one level of
 * multiple columns and we have a complex header layout.
 */
public class CSVDocumentHandler extends XhtmlDocumentHandler {
    /**
     * Applied first in trimBothEnds, so that "a  \n  b" becomes "a\nb" before the ends are
     * trimmed.
     */
    private static Pattern nestedNewlineRegex = Pattern.compile("[\\s]*[\\n][\\s]*");  // match newline and surrounding space
    private static Pattern leadingWhiteRegex = Pattern.compile("^([\\s[\\u00a0]]+)");  // match leading whitespace
    private static Pattern trailingWhiteRegex = Pattern.compile("([\\s[\\u00a0]]+)\u0024");  // match trailing whitespace

	private static final String THEAD_TAG = "thead";
	private static final String TR_TAG = "tr";
	private static final String TD_TAG = "td";
	private static final String TH_TAG = "th";
	private static final String TABLE_TAG = "table";
	private static final String IMG_TAG = "img";
	
	/**
	 * True while inside a top-level body or header cell; characters collects text only while this
	 * is set.
	 */
	private boolean inTD = false;
	/**
	 * Set once a field has been written on the current line, so the next field is preceded by a
	 * comma; it is cleared at each line end.
	 */
	private boolean needComma = false;
	private boolean needsInternalFeed = false;
	private boolean pastHeaderTable = false;
	/**
	 * Counts the tables open before the body table; when a closing table tag brings it back to
	 * zero, pastHeaderTable is set.
	 */
	private int headerTableDepth = 0;
	private boolean pastBodyTable = false;
	private StringBuilder builder = null;
	/**
	 * Nesting depth of tr elements in the body: 1 is a top-level row, and 2 or more is a row of a
	 * table nested inside a cell.
	 */
	private int depth = 0;
	/**
	 * True once a nested table has written the opening quote of the enclosing cell, so that
	 * endCell does not write the separator and quote again.
	 */
	private boolean beginQuote = false;
	private boolean inHeaderRow = false;
	private List <CVHeaderCell> tableHeader;
	private CVHeaderCell currentCell;
	/**
	 * Cleared when a cell is written; endRow emits the line break only for a top-level row that
	 * has been marked non-empty.
	 */
	private boolean isRowEmpty = true;
	private boolean isInternalRowEmpty = true;
	private String imgText;
	private PropertyResource pr;
	/**
	 * True until nested text has been written in the current cell; while it holds,
	 * startInternalTable writes no newline, so the quoted value does not begin with a line break.
	 */
	private boolean isFirst = true;
	
	/**
	 * Header cell tree: a single cell holds one text, and a multiple cell holds child cells
	 * gathered from a table nested inside a header cell.
	 */
	private class CVHeaderCell {
		public boolean isSingleCell = false;
		public String singleCellValue;
		public List <CVHeaderCell> multipleCellValue;
		
		public CVHeaderCell(boolean isSingle) {
			isSingleCell = isSingle;
		}
		
		public void setValue(String value) {
			if(isSingleCell) {
				singleCellValue = value;
			} else {
				throw new CJRuntimeException("not single cell");
			}
		}
		public void setValue(List<CVHeaderCell> list) {
			if(!isSingleCell) {
				multipleCellValue = list;
			}
		}
		public void addValue(String value) {
			if(isSingleCell) {
				throw new CJRuntimeException("not mulitple cell");
			} else {
				if (multipleCellValue == null) {
					multipleCellValue = new ArrayList<CVHeaderCell>();
				}
				CVHeaderCell newCell = new CVHeaderCell(true);
				newCell.setValue(value);
				multipleCellValue.add(newCell);
			}
		}
		public void addValue(List<CVHeaderCell> list) {
			if(isSingleCell) {
				throw new CJRuntimeException("not mulitple cell");
			} else {
				if (multipleCellValue == null) {
					multipleCellValue = new ArrayList<CVHeaderCell>();
				}
				CVHeaderCell newCell = new CVHeaderCell(false);
				newCell.setValue(list);
				multipleCellValue.add(newCell);
			}
		}
		
		@Override
		public String toString() {
			String retVal = null;
			if (isSingleCell) {
				retVal = singleCellValue;
			} else {
				StringBuffer buff = new StringBuffer();
				int index = 0;
				for (CVHeaderCell cell : multipleCellValue) {
					if (index > 0) {
						if (buff.length() > 0) {
							buff.append("\",\"");
						}
						buff.append(multipleCellValue.get(0).toString());
						buff.append("/");
						buff.append(cell.toString());
					}
					index++;
				}
				retVal = buff.toString();
			}
			return retVal;
		}
	}
	
    public CSVDocumentHandler(OutputStream xhtmlOStream, Operator operator) throws CJException {
        super(xhtmlOStream);
        // Localized text resource used by transformImageTag to label alarm and locked images.
        pr = new PropertyResource(operator.getUserLocale(),"StaticText");
    }

    @Override
    public void startElement(String namespaceUri, String localname, String qName, Attributes attributes) throws SAXException {
    	
    	// wait until we get to the main table before we do anything constructive
    	if (!pastHeaderTable) {
    		// Before the body table, only opening table tags matter, so that the depth of the
    		// header tables can be tracked.
    		if (localname.equalsIgnoreCase(TABLE_TAG)) {
    			headerTableDepth++;
    		}
    		return;	
    	}
    	// ignore everything after the main table
    	if (pastBodyTable) {
    		return;
    	}
    	
    	if (localname.equalsIgnoreCase(THEAD_TAG)) {
    		inHeaderRow = true;
    		tableHeader = new ArrayList<CVHeaderCell>();
    	}
    	
    	if(localname.equalsIgnoreCase(TR_TAG)) {
    		depth++;
    		// A second or deeper row belongs to a table nested in a cell, so it continues the
    		// current cell instead of starting a CSV line.
    		if (depth > 1) {
    			startInternalTable();
    		} else {
    			isRowEmpty = true;
    		}
        }
        
        if (localname.equalsIgnoreCase(TD_TAG)) {
        	// A td inside thead is collected as a header cell, just like th.
        	if (inHeaderRow) {
        		startHeaderCell();	
        	} else {
        		startCell();
        	}
        }

		if (localname.equalsIgnoreCase(TH_TAG)) {
			startHeaderCell();
		} 	

		if (localname.equalsIgnoreCase(IMG_TAG)) {
			transformImageTag(attributes);
		}

    }
    
    private void startInternalTable() throws SAXException {
    	// In a header, a nested table turns the current single cell into a multiple cell that
    	// receives the nested cell texts. In the body, the first nested row opens the cell's
    	// quoted value, and each later nested row starts with a newline inside the quotes once
    	// some nested text has been written.
    	if (inTD) {
    		// go into quote mode only if we are not in the header
    		if (inHeaderRow) {
   				if (currentCell.isSingleCell) {
   					currentCell = new CVHeaderCell(false);
   				}
    		} else {
	    		if (!beginQuote) {
	       			if (needComma) {
	    				streamText(",");
	    			}		
	    			streamText("\"");
	    			beginQuote = true;
	    			needsInternalFeed = true;
	    		} else {
		    		if (!isFirst) {
		    			streamText("\n");
		    		}
	    		}
    		}
    	}
    }
    
    private void startHeaderCell() {
    	// Only top-level header cells start a new CVHeaderCell; nested header cells just get a
    	// fresh builder, so their text can be added to the current multiple cell.
    	if (depth < 2) {
    		inTD = true;
			beginQuote = false;
			currentCell = new CVHeaderCell(true);
    		
    	}
    	builder = new StringBuilder(30);
    }
    
    private void startCell() {
    	// Nested body cells keep the current builder, so text the outer cell holds before its
    	// nested table is written together with the first nested cell.
    	if (depth < 2) {
    		inTD = true;
			beginQuote = false;
			builder = new StringBuilder(30);
    	}
    }
    
    @Override
    public void endElement(String namespaceUri, String localname, String qName) throws SAXException {
    	

       	// Returns true for tags to ignore: every non-table end tag before the body table, and
       	// every end tag after the body table has closed.
       	if (checkTableBoundaries(localname)) {
    		return;
    	}
       	
       	if (localname.equalsIgnoreCase(THEAD_TAG)) {
    		endHeaderRows();
    	}

    	if (localname.equalsIgnoreCase(TH_TAG)) {
    			endHeaderCell();	
    	}

    	if (localname.equalsIgnoreCase(TD_TAG)) {
    		if (inHeaderRow) {
    			endHeaderCell();		
    		} else {
    			endCell();
    		}
		} else if (localname.equalsIgnoreCase(TR_TAG)) {	
			endRow();
		} else if (localname.equalsIgnoreCase(IMG_TAG)) {
			endImg();
        }
    }
	
	private boolean checkTableBoundaries(String localname) {
		// the way we determine when we've left the header table and entered the content table is
		// to find a closing TABLE tag that brings the header table depth back to zero
		if (!pastHeaderTable) {
			if (localname.equalsIgnoreCase(TABLE_TAG)) {
				headerTableDepth--;
				if (headerTableDepth == 0) {
					pastHeaderTable = true;
				}
			} else {
				return true;			
			}
		} else if (!pastBodyTable) {
			// the way we determine that we are now past the body table is that
			// we have a closing </table> tag and a depth of zero
			if (localname.equalsIgnoreCase(TABLE_TAG) && depth == 0) {
				pastBodyTable = true;
			}
    	} else if (pastBodyTable) {
    		return true;
    	}
		
		return false;
	}
	
	private void endHeaderRows() throws SAXException {
		inHeaderRow = false;
		// Header cells are written in the order they ended, each as its own quoted field, and
		// endRow then ends the line.
		int number_of_columns = tableHeader.size();
		for (int i = 0; i < number_of_columns; ++i) {
			this.builder = new StringBuilder(30);
			if (needComma) {
				streamText(",");
			}

			streamText("\"");
			
			String cellValue = tableHeader.get(i).toString();
			builder.append(cellValue);
			streamCell();
			isRowEmpty = false;
			
		}
		// The header rows have already closed by this point, so depth drops below zero here and
		// endRow resets it to 0.
		endRow();
	}	

	private void endHeaderCell() {
		if (depth < 2) {
			inTD = false;
			
			// A multiple cell already holds its nested values, so only a single cell takes the
			// builder text.
			if (currentCell.isSingleCell) {
				try {
					currentCell.setValue(trimBothEnds(builder));
				} catch (Exception e) {
					System.out.println(builder.toString());
					e.printStackTrace();
				}
			}
			tableHeader.add(currentCell);
		} else {
			// Cells ending at depth 2 or more add their trimmed text as a child of the current
			// multiple cell.
			try {
				currentCell.addValue(trimBothEnds(builder));
			} catch (Exception e) {
				System.out.println(builder.toString());
				e.printStackTrace();
			}
		}
	}
	
	private void endCell() throws SAXException {
		if (depth < 2) {
			inTD = false;
			// Without a nested table, the separator and opening quote are written here; with one,
			// startInternalTable already wrote them, and streamCell adds only the remaining text
			// and the closing quote.
			if (!beginQuote) {
				if (needComma) {
					streamText(",");
				}
				streamText("\"");
			}
			streamCell();
			beginQuote = false;
			needsInternalFeed = false;
			// Reset so that the next top-level cell starts with no open quote and no pending
			// nested newline.
			isFirst = true;
			isRowEmpty = false;
		} else { 
			// Nested cell text goes straight into the open quoted value; cells of one nested row
			// are written back to back with no separator, and empty ones write nothing.
			String outString = trimBothEnds(builder);
			if (outString.length() > 0) {
				streamText(outString);
				isRowEmpty = false;
				isInternalRowEmpty = false;
				isFirst = false;
			}
			builder = new StringBuilder(30);
		}
	}

	private void endImg() {
		// DO NOT STREAM THE REPORT CELL DATA HERE.  The image text is put into the builder
		// so that the closing cell tag streams it together with the cell text
		this.builder = new StringBuilder(30);
		this.builder.append(imgText);
		if (imgText.length() > 0) {
			this.builder.append(":");
		}
	}

	private void streamCell() throws SAXException {
		// Writes the trimmed text and the closing quote, then calls flushText, and marks that the
		// next field on this line needs a comma.
		String outString = trimBothEnds(builder);
		if (outString.length() > 0) {
			streamText(outString);
		}
		streamText("\"");
		flushText();
		needComma  = true;
	}

	private void endRow() throws SAXException {
		
		// Ending a nested row only lowers depth; ending a top-level row writes CRLF if any cell
		// was written and resets the line state.
		depth--;
		if (depth <= 0) {
			if (!isRowEmpty) {
				streamText("\r\n");
			}
			needComma = false;
			isFirst = true;
			depth = 0;
		} else {
			if (needsInternalFeed) {
				if ( !isRowEmpty && !isInternalRowEmpty ) {
					isInternalRowEmpty = true;
				}
			}
		}	
	}
	
	/*
	 * Collapses newlines with their surrounding whitespace into a single newline and
	 * removes leading and trailing whitespace.
	 */
	private String trimBothEnds(StringBuilder inBuilder) {
		String trimmedResult = null;
		trimmedResult = leadingWhiteRegex.matcher(trailingWhiteRegex.matcher(nestedNewlineRegex.matcher(
				inBuilder.toString()).replaceAll("\n")).replaceAll("")).replaceAll("");
		return trimmedResult;
	}

    @Override
    public void characters(char buf[], int offset, int len) throws SAXException {
    	// Text is kept only inside cells after the leading tables, so text outside cells and
    	// inside those tables is dropped.
    	if (inTD && pastHeaderTable) {
    		for (int i = offset; i < (offset + len); ++i) {
    			// Doubling is the CSV escape for a quote inside a quoted field, so a"b becomes
    			// a""b; characters above 0x80 become x or a space, while 0x80 itself passes
    			// through.
    			if (buf[i] == '\"') { // double up on double quotes
    				this.builder.append('\"');
    				this.builder.append('\"');
     			} else if (buf[i] > 0x80) {
    				// characters above 0x80 are replaced
    				if (buf[i] == 0xfc) {	// This is a lower-case u with the umlaut
    					this.builder.append("x");
    				} else if (buf[i] == 0x2713) {	// check mark
    					this.builder.append("x");
    				} else {
    					this.builder.append(" ");
    				}
    			} else {
    				this.builder.append(buf[i]);
    			}
    		}
    	}
    }
	
	private void transformImageTag(Attributes attributes) {
		// The image name, without its path and extension, decides the text: a name containing
		// alarm or locked maps to the localized Alarm or Locked text, and any other name, or no
		// .gif attribute, gives empty text.
		String imageFilename = findImageFilename(attributes);
		// check filename
		if (imageFilename == null) {
			imgText = "";
		} else if (imageFilename.indexOf("alarm") >= 0) {
			imgText = pr.lookup("Alarm");
		} else if (imageFilename.indexOf("locked") >= 0){
			imgText = pr.lookup("Locked");
		} else {
			imgText = "";
		}
	}
	
	
	private String findImageFilename(Attributes attributes) {
    	String retVal = null;
    	// Scans the attributes in order and takes the first value that contains .gif after its
    	// first character; "img/alarm_on.gif" gives "alarm_on".
    	for (int i=0; i<attributes.getLength(); ++i) {
    		String val = attributes.getValue(i);
    		if (val.indexOf(".gif") > 0) {
    			retVal = val.substring((val.lastIndexOf("/")+1), val.indexOf(".gif"));  // strip the path and the .gif extension
    			break;
    		}
    	}
    	
    	return retVal;
	}
	

}
