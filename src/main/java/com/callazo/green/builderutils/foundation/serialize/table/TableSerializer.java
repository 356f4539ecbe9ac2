/*
 * Writes a TableData model to delimited text and reads delimited text back into one. Writing
 * prints an optional header line, then one line per row from startingColumn on, quoting any value
 * that contains the delimiter. Each read clears the failure list and the import count, takes the
 * first line as headers when the model asks for them, and splits every later line with getRowData.
 * It passes each line to the model at a running row index, then calls update. Rows the model
 * rejects are kept for getRowsThatFailedToImport.
 */
package com.callazo.green.builderutils.foundation.serialize.table;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;

public class TableSerializer
{
    public static final char COMMA = ',';
    public static final char COLON = ':';
    public static final char SEMICOLON = ';';
    public static final char SPACE = ' ';
    public static final char TAB = '\t';

    /**
     * The same character splits fields when reading and separates them when writing.
     */
    protected char delimiter = COMMA;
    /**
     * Columns before this index are skipped when writing headers and rows, and no method here sets
     * it, so it stays 0 unless a subclass assigns it.
     */
    protected int startingColumn = 0;

    /**
     * Null until the first read starts, then reset to 0 at the start of each read.
     */
    protected Integer numberOfImportedRows;
    /**
     * After a header read, index 0 holds the parsed header values, followed by any rejected rows.
     */
    protected List<List<String>> failedToImport = new ArrayList<List<String>>();

    public void setDelimiter(char delimiter)
    {
        this.delimiter = delimiter;
    }

    /**
     * The file is written in the platform default charset, and false comes from here only when the
     * file cannot be opened.
     */
    public boolean write(File file, TableData tableData)
    {
        try
        {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
            PrintWriter printWriter = new PrintWriter(bufferedWriter);
            return write(printWriter, tableData);
        }
        catch (FileNotFoundException e)
        {
            return false;
        }
    }

    /**
     * PrintWriter reports I/O errors through checkError rather than by throwing, so the catch
     * mainly sees exceptions from the TableData calls. The finally block closes the writer, and
     * with it the file stream, on every path.
     */
    protected boolean write(PrintWriter printWriter, TableData tableData)
    {
        try
        {
            // write out columns first
            writeOutHeadersIfNeeded(tableData, printWriter);

            // write out data
            for (int row = 0; row < tableData.getNumberOfRows(); row++)
            {
                writeRow(printWriter, tableData, row);
                // Every row, including the last, ends with a line separator.
                printWriter.println();
            }

            return true;
        }
        catch (Exception e)
        {
            return false;

        }
        finally
        {
            IOUtils.closeQuietly(printWriter);
        }
    }

    protected void writeRow(PrintWriter printWriter, TableData tableData, int row)
    {
        for (int column = startingColumn; column < tableData.getNumberOfColumns(); column++)
        {
            String value = tableData.getStringValueAt(row, column);
            // Null or empty values are written as a single space, so no field is empty.
            if ((value == null) || ("".equals(value)))
            {
                value = " ";
            }

            if (value.indexOf(delimiter) >= 0)
            {
                // With a comma delimiter, a,b is written as "a,b", which getRowData reads back as
                // one value.
                value = '"' + value + '"';
            }

            printWriter.print(value);
            // The delimiter goes between columns only, never after the last one.
            if (column < tableData.getNumberOfColumns() - 1)
            {
                printWriter.print(delimiter);
            }
        }
    }

    protected void writeOutHeadersIfNeeded(TableData tableData, PrintWriter printWriter)
    {
        if (tableData.serializeHeaders())
        {
            for (int column = startingColumn; column < tableData.getNumberOfColumns(); column++)
            {
                // Header values are printed as they are, without the space substitution or quoting
                // that rows get.
                printWriter.print(tableData.getHeaderValue(column));
                if (column < tableData.getNumberOfColumns() - 1)
                {
                    printWriter.print(delimiter);
                }
            }
            printWriter.println();
        }
    }

    public void read(File file, TableData tableData) throws IOException, ImportFailureException
    {
        FileInputStream fileInputStream = new FileInputStream(file);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
        read(bufferedReader, tableData);
        // The inner read has already closed the reader, and this stream with it, so this second
        // close has no further effect.
        fileInputStream.close();
    }

    protected void read(BufferedReader bufferedReader, TableData tableData) throws IOException, ImportFailureException
    {
        failedToImport.clear();
        numberOfImportedRows = 0;
        try
        {
            String lineRead;
            if (tableData.serializeHeaders())
            {
                if ((lineRead = bufferedReader.readLine()) != null) // update columns with header values
                {
                    readHeaders(tableData, lineRead);
                }
            }
            int rowIndex = 0;
            while ((lineRead = bufferedReader.readLine()) != null)
            {
                // readRow advances the index even for a blank line, which adds nothing, so lines
                // a,b then empty then c,d are set at indexes 0 and 2.
                rowIndex = readRow(tableData, lineRead, rowIndex);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Because the exception is rethrown, update below is skipped when a read fails.
            throw e;
        }
        finally
        {
            IOUtils.closeQuietly(bufferedReader);
        }
        tableData.update();
    }
    /**
     * Splits on \n only, so a trailing \r stays in the last field. With headers off, the first line
     * is imported as a row.
     */
    public void read(String inputString, TableData tableData) throws ImportFailureException
    {
        BufferedReader bufferedReader = null;
        failedToImport.clear();
        numberOfImportedRows = 0;
        try
        {

                // StringTokenizer drops empty tokens, so blank lines consume no row index here,
                // unlike in the reader-based read.
                StringTokenizer lineTokenizer = new StringTokenizer(inputString, "\n");
                String lineRead;
                if (lineTokenizer.hasMoreTokens())
                {
                    lineRead = lineTokenizer.nextToken();
                    if (tableData.serializeHeaders())
                    {
                        if (lineRead != null) // update columns with header values
                        {
                            readHeaders(tableData, lineRead);
                        }
                    }
                    int rowIndex = 0;
                    if (!tableData.serializeHeaders())
                    {
                        rowIndex = readRow(tableData, lineRead, rowIndex);
                    }
                    while (lineTokenizer.hasMoreTokens())
                    {
                        lineRead = lineTokenizer.nextToken();
                        rowIndex = readRow(tableData, lineRead, rowIndex);
                    }
                }

        }
        finally
        {
            IOUtils.closeQuietly(bufferedReader);
        }
        // update runs even when the input string is empty.
        tableData.update();
    }

    protected void readHeaders(TableData tableData, String lineRead) throws ImportFailureException
    {
        List<String> rowValues = getRowData(lineRead);
        if (!rowValues.isEmpty())
        {
            // Columns are replaced only when the header line yields at least one value.
            tableData.setColumnsAs(rowValues);
        }
        // The header list is always inserted at index 0, and getRowsThatFailedToImport checks for
        // that single-entry case.
        failedToImport.add(0, rowValues);
    }

    protected int readRow(TableData tableData, String lineRead, int rowIndex) throws ImportFailureException
    {
        List<String> rowValues = getRowData(lineRead);
        importRowValues(tableData, rowIndex, rowValues);
        rowIndex++;
        return rowIndex;
    }

    /**
     * An empty value list is neither counted nor recorded, and an exception from the model counts
     * as a rejected row.
     */
    protected void importRowValues(TableData tableData, int rowIndex, List<String> rowValues)
    {
        if (!(rowValues.isEmpty()))
        {
            boolean rowImported;
            try
            {
                rowImported = (tableData.setRowValues(rowValues, rowIndex));
            }
            catch (Exception e)
            {
                rowImported = false;
            }
            if (rowImported)
            {
                numberOfImportedRows++;

            }
            else
            {
                failedToImport.add(rowValues);
            }
        }

    }

    public Integer getNumberOfImportedRows()
    {
        return numberOfImportedRows;
    }

    /**
     * @param rowValue the single String delimited value taken from the file
     * @return List of Strings that represent the values extracted from the delimited String
     */
    @SuppressWarnings({"ConstantConditions"})
    protected List<String> getRowData(String rowValue)
    {
        List<String> values = new ArrayList<String>();

        // lastChar holds the character where the previous step began, not the last one scanned,
        // because populateValue moves i to the end of the field. As a result, a,,b gives [a, b]
        // and a,,,b gives [a, "", b].
        char lastChar = ' ';

        for (int i = 0; i < rowValue.length(); i++)
        {
            StringBuffer buffer = new StringBuffer();


            char c = rowValue.charAt(i);

            if (c == '"')
            {
                i++;
                // The opening quote is skipped and the value is read up to the closing quote, so
                // x,"a,b",y gives [x, a,b, y]. The delimiter after the closing quote is then
                // ignored, because lastChar is the quote.
                i = populateValue(rowValue, values, i, buffer, '"');
            }
            else if ((c != delimiter) || (lastChar == delimiter))
            {
                i = populateValue(rowValue, values, i, buffer, delimiter);
            }
            lastChar = c;
        }
        return values;
    }

    /**
     * Appends characters from i until lookedForChar or the end of the line. It always adds the
     * value, even an empty one, and returns the stop index, which the caller's loop increment
     * steps past.
     */
    private int populateValue(String rowValue, List<String> values, int i, StringBuffer buffer, char lookedForChar)
    {
        for (; i < rowValue.length(); i++)
        {
            char c = rowValue.charAt(i);
            if (c == lookedForChar)
            {
                break;
            }
            buffer.append(c);
        }
        values.add(buffer.toString());
        return i;
    }

    public List<List<String>> getRowsThatFailedToImport()
    {
        // This check does not look at whether headers were read, so with headers off a list
        // holding one rejected row is cleared the same way.
        if (failedToImport.size() == 1)
        {
            failedToImport.clear();
        }
        // The internal list itself is returned, and the next read clears it.
        return failedToImport;
    }

    public void updateUI(TableData tableData)
    {
        //does nothing
    }
}
