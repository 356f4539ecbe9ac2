/*
 * Standalone main that writes "StandaloneTableTest.pdf" to the working directory. The file holds a
 * three-column iText table on a landscape 11x17 page, with a spanning header row, cells with row
 * and column spans, and long unbroken cell text.
 */
package com.callazo.green.web.reports.enhancedreporting;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class ItextStandaloneTableTest {
	public static void main(String[] args){
 		try{
		      FileOutputStream docOStream = new FileOutputStream("StandaloneTableTest.pdf");
		      Document pdfDocument = new Document(PageSize._11X17.rotate());
		      // The writer must be bound to the document before open, and open must come before
		      // any content is added.
		      PdfWriter.getInstance(pdfDocument, docOStream);

		      pdfDocument.open();
		      Table table = new Table(3);
		      table.setBorderWidth(1);
		      table.setBorderColor(new Color(0, 0, 255));
		      table.setPadding(5);
		      table.setSpacing(5);
		      table.setWidth(100);
		      int[] cellWidths =new int[3];
		      cellWidths[0]=2;
		      cellWidths[1]=1;
		      cellWidths[2]=1;

		      Cell cell = new Cell("header");
		      cell.setHeader(true);
		      cell.setColspan(3);
		      table.addCell(cell);
		      // Marks the rows added so far as the table's header rows.
		      table.endHeaders();

		      // Cells fill the grid left to right and skip positions that spans already occupy.
		      // Row 1 has the red cell in column 0 and the next two texts in columns 1 and 2. Row
		      // 2 has "1.2" and "2.2" beside the red cell. Row 3 has "cell test1" followed by the
		      // 2x2 "big cell". Row 4 has "cell test2" in column 0.
		      cell =
		      new Cell("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFexample cell with colspan 1 and rowspan 2 this is now longer than a default cell width of 1/3rd");
		      cell.setRowspan(2);
		      cell.setBorderColor(new Color(255, 0, 0));
		      cell.setWidth("10");
		      table.addCell(cell);

		      table.addCell("1.1242342342423423424242342424234234234242423424242424242424298729347298479028570324572309857203984573249857320985723049857230948572309485720398572309857230498573240985723049875234985324908572304985234590872340598237409283457503248752304985720349857230948572304752039485752394857203487520347503294857209875203875022958230p459823-40985-23458235982398523-408424242424242424234234234234234234");
		      table.addCell("2.1");
		      table.addCell("1.2");
		      table.addCell("2.2");
		      table.addCell("cell test1");
		      cell=new Cell("big cell");
		      cell.setRowspan(2);
		      cell.setColspan(2);
		      cell.setWidth("1");
		      table.addCell(cell);
		      table.addCell("cell test2");

		      pdfDocument.add(table);
		      // Closing the document finishes the PDF output.
		      pdfDocument.close();
		    }
		    catch(BadElementException be){
		    }
		    catch(java.io.FileNotFoundException fe){
		    }
		    catch(DocumentException de){
		    }


	 
	}
 }
