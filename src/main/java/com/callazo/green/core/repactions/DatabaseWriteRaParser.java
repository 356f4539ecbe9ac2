/*
 * Parses one SQL statement of the form "Insert into T (cols) values (vals)" with regular
 * expressions into a table name, a list of columns and a list of values. parse fills these and
 * throws CJException when there are no columns or no values, when their counts differ, or when
 * text trails the statement. asJsonTemplate must follow parse; it pairs each column with its value
 * and types a value as TIMESTAMP when it starts with "{ts", and as STRING otherwise.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;
import com.callazo.green.core.database.DBDataType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseWriteRaParser
{
    /**
     * Group 1 is the table name: a letter, then word characters, '.' or '@'. Groups 2 and 3 are
     * the column and value texts. Group 4 is whatever follows an optional ';' on that line,
     * excluding '$' and '.'. "INSERT INTO T (A, B) VALUES ('x', $Loc$)" gives T, "A, B", "'x',
     * $Loc$" and "".
     */
    private static final String insertStmtRegEx = "^Insert[\\s]+?into[\\s]+?([A-Za-z]{1}[\\w\\.\\@]*?)[\\s]+?\\([\\s]*?(.+?)[\\s]*?\\)[\\s]+?values??[\\s]+?\\([\\s]*?(.+?)[\\s]*?\\)[\\s]*?[;]?[\\s]*?([^$.]*$)";
    /**
     * Matches each identifier that is followed by a comma or by the end of the text.
     */
    private static final String columnsRegex = "[\\s]*([a-zA-Z]{1}[\\w]*)[\\s]*,|[\\s]*([a-zA-Z]{1}[\\w]*)[\\s]*$";
    /**
     * Alternatives run in order: double-quoted, then single-quoted, then bare, each ending at a
     * comma or at the end. Quotes stay part of the captured value.
     */
    private static final String valuesRegex = "[\\s]*(\".+?\")[\\s]*,|[\\s]*(\".+?\")[\\s]*$|[\\s]*('.+?')[\\s]*,|[\\s]*('.+?')[\\s]*$|[\\s]*(.+?)[\\s]*,|[\\s]*(.+?)[\\s]*$";

    private static final Pattern insertStmtPattern =
            Pattern.compile(insertStmtRegEx, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    private static final Pattern columnsPattern =
            Pattern.compile(columnsRegex, Pattern.CASE_INSENSITIVE);
    private static final Pattern valuesPattern =
            Pattern.compile(valuesRegex, Pattern.CASE_INSENSITIVE);

    private String sqlInsertString;
    private String tableName = "";
    private String properties = "";
    private String values = "";
    private List<String> propertiesList=new ArrayList<>();
    private List<String> valuesList=new ArrayList<>();

    public DatabaseWriteRaParser(String sqlInsertString)
    {
        this.sqlInsertString = sqlInsertString;
    }

    /**
     * If the statement pattern fails, properties and values stay "", and the columns check throws
     * first. The checks always run in order: columns, values, counts, then trailing text.
     */
    public void parse() throws CJException
    {
        Matcher matcher = insertStmtPattern.matcher(sqlInsertString);
        String trailing="";
        if (matcher.find())
        {
            tableName = matcher.group(1);
            properties = matcher.group(2);
            values = matcher.group(3);
            trailing = matcher.group(4);
        }

        extractMatches(columnsPattern.matcher(properties), propertiesList);
        assertMatch(propertiesList, "columns");
        extractMatches(valuesPattern.matcher(values), valuesList);
        assertMatch(valuesList, "values");
        assertNumMatches(propertiesList, valuesList);
        assertNoTrailing(trailing);
    }

    public JsonDbRaTemplate asJsonTemplate() throws CJException
    {
        JsonDbRaTemplate result = new JsonDbRaTemplate();
        result.setTableName(tableName);
        List<JsonDbRaTemplate.Column> columnList = new ArrayList<>();
        // Checked again so that calling this before parse, or after a failed parse, cannot index
        // past the values list.
        assertNumMatches(propertiesList, valuesList);
        for (int i=0; i< propertiesList.size(); i++)
        {
            columnList.add(new JsonDbRaTemplate.Column(propertiesList.get(i),
                valuesList.get(i).startsWith("{ts") ? DBDataType.TIMESTAMP : DBDataType.STRING,
                valuesList.get(i)));
        }

        result.setColumns(columnList);
        return result;
    }

    private void extractMatches(Matcher matcher, List<String> matchList)
    {
        while (matcher.find())
        {
            String match = findMatchedGroup(matcher);
            if (match != null) matchList.add(match);
        }
    }

    /**
     * In each regex only one alternative matches, so exactly one group is non-null; the first
     * non-null group is returned.
     */
    private String findMatchedGroup(Matcher matcher)
    {
        for (int i=1; i<=matcher.groupCount(); i++)
            if (matcher.group(i) != null)
                return matcher.group(i);
        return null;
    }

    private void assertMatch(List<String> matchList, String shortName) throws CJException
    {
        if (matchList.size() == 0) throw new CJException("Not a valid SQL statement: No " + shortName + " specified. Must be a valid SQL insert statement.");

    }

    private void assertNumMatches(List<String> matchList1, List<String> matchList2) throws CJException
    {
        if (matchList1.size() != matchList2.size()) throw new CJException("Not a valid SQL statement: The number of fields does not match "
                + "the number of values. Must be a valid SQL insert statement.");
    }

    private void assertNoTrailing(String trailing) throws CJException
    {
        // Any trailing text, such as a second clause after the closing ')', rejects the statement.
        if ( trailing.length() > 0) throw new CJException("Not a valid SQL statement: Additional trailing syntax detected as invalid.");
    }

    public String getTableName()
    {
        return tableName;
    }

    public List<String> getValuesList()
    {
        return valuesList;
    }

    public List<String> getPropertiesList()
    {
        return propertiesList;
    }
}
