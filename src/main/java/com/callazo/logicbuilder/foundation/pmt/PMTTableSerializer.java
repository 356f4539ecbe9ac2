package com.callazo.logicbuilder.foundation.pmt;

import com.callazo.green.builderutils.foundation.serialize.table.ImportFailureException;
import com.callazo.green.builderutils.foundation.serialize.table.TableData;
import com.callazo.green.builderutils.foundation.serialize.table.TableSerializer;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;

import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * The PMT-specific implementation of the TableSerializer; this class adds a Control Program column to the import/export file format
 *
 */
public class PMTTableSerializer extends TableSerializer
{ 
    /**
     * Its title is appended to every exported row and used to filter rows on import.
     */
    protected ControlProgram controlProgram;
    protected LanguageInfo languageInfo;
    
	public PMTTableSerializer(ControlProgram controlProgram, LanguageInfo languageInfo)
	{
		this.controlProgram = controlProgram;
		this.languageInfo = languageInfo;
		// Column 0 is skipped on both header and row output, so the first table column never
		// reaches the file.
		this.startingColumn = 1;
	}
	
	@Override
	protected void writeOutHeadersIfNeeded(TableData tableData, PrintWriter printWriter)
	{
		for (int i = startingColumn; i < tableData.getNumberOfColumns(); i++)
		{
			printWriter.print(tableData.getHeaderValue(i)); 
			// A delimiter goes only between columns here, because the Control Program column after
			// the loop writes its own leading delimiter.
			if (i < tableData.getNumberOfColumns() - 1)
			{
				printWriter.print(delimiter);
			}
		}
		
		//Add the Control Program header as the last column so rows can be matched to their program on import
		printWriter.print(delimiter);
		printWriter.print(languageInfo.getText("control-program"));
		printWriter.println();
	}

	@Override
	protected boolean write(PrintWriter printWriter, TableData tableData)
	{
		try
		{
			// The header line is always written first, because readHeaders treats the first line
			// read as headers.
			writeOutHeadersIfNeeded(tableData, printWriter);
			
			// Each row ends with the program title, which readRow later matches on.
			for (int i = 0; i < tableData.getNumberOfRows(); i++)
			{
				writeRow(printWriter, tableData, i);
				
				//Add the title of the Control Program as the last column
				printWriter.print(delimiter);
				printWriter.print(controlProgram.getTitle());
				printWriter.println();
			}

		} catch (Exception e)
		{
			// Any failure during writing turns into a false result instead of an exception.
			return false;
		} finally
		{
			// The writer is closed here even on success, so callers must not write to it
			// afterward.
			IOUtils.closeQuietly(printWriter);
		}
		return true;
	}
	
	@Override
	protected void readHeaders(TableData tableData, String lineRead) throws ImportFailureException
	{		
		List<String> rowValues = getRowData(lineRead);
		if (!rowValues.isEmpty())
		{
			//Drop the Control Program column that was added on export
			rowValues.remove(languageInfo.getText("control-program"));
			// Columns are only reset when the header line has cells; an empty line leaves the
			// existing columns unchanged.
			tableData.setColumnsAs(rowValues);
		}
		
		// The header row is put at index 0 of failedToImport, presumably so failed rows can be
		// reported with headers.
		failedToImport.add(0, rowValues);
	}

	@Override
	protected int readRow(TableData tableData, String lineRead, int rowIndex) throws ImportFailureException
	{
		List<String> rowValues = getRowData(lineRead);	
	
		//Only import rows that belong to this Control Program
		if (rowValues.contains(controlProgram.getTitle()))
		{
			//Drop the Control Program value that was added on export
			rowValues.remove(controlProgram.getTitle());
			importRowValues(tableData, rowIndex, rowValues);
		}
		
		// The index advances even when a row is skipped, so skipped rows still consume row
		// indexes.
		rowIndex++;
		return rowIndex;
	}
}
