package com.callazo.green.builderutils.foundation.serialize.table;

import java.util.List;

/**
 * Interface to a Table Data Set. Responsible for defining the dataset
 * along with information about headers and showing the number of rows and
 * cols to the serializer.
 *
 */
public interface TableData
{
    /**
     * Indicates if the headers need to be selected at serialization time. If false,
     * headers will be not serialized.
     *
     * @return boolean value indicating if headers should be serialized
     */
    public boolean serializeHeaders();

    /**
     * Returns the header value at a specific column
     *
     * @param columnNumber number of column to get header value of
     * @return the header as a string
     */
    public String getHeaderValue(int columnNumber);

    /**
     * Returns how many rows are in the table
     *
     * @return total rows in table
     */
    public int getNumberOfRows();

    /*
     * Returns how many column are in the table
     * @return total columns in table
     */
    public int getNumberOfColumns();

    /**
     * Returns the table value at a particular row and column
     *
     * @param rowNumber    row number
     * @param columnNumber column number
     * @return value in table at row & col
     */
    public String getStringValueAt(int rowNumber,
                                   int columnNumber);

    /**
     * Sets the values of the columns to the array passed in
     *
     * @param columns values to set columns to
     */
    public void setColumnsAs(List<String> columns);

    /**
     * Appends a row to this table data model
     *
     * @param rowValues values to add to table in new row
     * @return returns boolean if it was able to successfully add
     */
    public boolean setRowValues(List<String> rowValues);

    /**
     * Adds a row at a specific index.
     *
     * @param rowValues values to add to table in new row
     * @param rowIndex  index to add row at
     * @return returns boolean if it was able to successfully add
     */
    public boolean setRowValues(List<String> rowValues, int rowIndex);

    /**
     * Reruns this model after it has been reloaded or data transformation
     */
    public void update();

}
