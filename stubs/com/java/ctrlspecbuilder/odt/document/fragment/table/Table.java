/*
 * Stand-in for the in-house ODT template library (com.java.ctrlspecbuilder.odt), which no package
 * registry serves. Only the members the spec renderer uses; the rendering is done here.
 */
package com.java.ctrlspecbuilder.odt.document.fragment.table;

import com.java.ctrlspecbuilder.odt.document.Odf;
import com.java.ctrlspecbuilder.odt.document.fragment.Fragment;
import org.dom4j.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * A table built from a table template: its columns and header rows, then the rows added, each
 * cell styled like the template's first body row. A row with fewer cells than columns has its last
 * cell span the remaining columns.
 */
public class Table extends Fragment {
    private static int tableCount;

    private final TableTemplate template;
    private final List<List<String>> rows = new ArrayList<List<String>>();

    public Table(TableTemplate template) {
        this.template = template;
    }

    /**
     * Adds one row (a list of cell texts) or several rows (a list of such lists).
     */
    public void addRow(List<?> cells) {
        if (!cells.isEmpty() && cells.get(0) instanceof List) {
            for (Object row : cells)
                addRow((List<?>) row);
            return;
        }
        List<String> row = new ArrayList<String>();
        for (Object cell : cells)
            row.add(cell == null ? "" : cell.toString());
        rows.add(row);
    }

    @Override
    public void render(Element container) {
        Element pattern = template.getTable();
        Element table = pattern.createCopy();
        table.addAttribute(Odf.table("name"), template.getName() + "_" + nextTableNumber());
        Element prototypeRow = null;
        for (Element child : new ArrayList<Element>(table.elements())) {
            if (isTable(child, "table-row") || isTable(child, "table-rows")) {
                if (prototypeRow == null)
                    prototypeRow = isTable(child, "table-row") ? child : child.element(Odf.table("table-row"));
                child.detach();
            }
        }
        int columns = countColumns(table, prototypeRow);
        for (List<String> cells : rows)
            table.add(buildRow(prototypeRow, cells, columns));
        container.add(table);
    }

    private static synchronized int nextTableNumber() {
        return ++tableCount;
    }

    private Element buildRow(Element prototypeRow, List<String> cells, int columns) {
        Element row = org.dom4j.DocumentHelper.createElement(Odf.table("table-row"));
        List<Element> prototypeCells = new ArrayList<Element>();
        if (prototypeRow != null) {
            copyAttribute(prototypeRow, row, Odf.table("style-name"));
            for (Element cell : prototypeRow.elements(Odf.table("table-cell")))
                prototypeCells.add(cell);
        }
        int used = 0;
        for (int i = 0; i < cells.size(); i++) {
            Element prototype = prototypeCells.isEmpty() ? null : prototypeCells.get(Math.min(i, prototypeCells.size() - 1));
            Element cell = row.addElement(Odf.table("table-cell"));
            cell.addAttribute(QNameOfficeValueType.VALUE_TYPE, "string");
            Element paragraph = cell.addElement(Odf.text("p"));
            if (prototype != null) {
                copyAttribute(prototype, cell, Odf.table("style-name"));
                Element prototypeParagraph = prototype.element(Odf.text("p"));
                if (prototypeParagraph != null)
                    copyAttribute(prototypeParagraph, paragraph, Odf.text("style-name"));
            }
            Odf.appendText(paragraph, cells.get(i));
            used++;
            boolean last = i == cells.size() - 1;
            if (last && used < columns) {
                int span = columns - used + 1;
                cell.addAttribute(Odf.table("number-columns-spanned"), Integer.toString(span));
                for (int j = 1; j < span; j++)
                    row.addElement(Odf.table("covered-table-cell"));
                used = columns;
            }
        }
        return row;
    }

    private static int countColumns(Element table, Element prototypeRow) {
        int columns = 0;
        for (Element column : table.elements(Odf.table("table-column"))) {
            String repeated = column.attributeValue(Odf.table("number-columns-repeated"));
            columns += repeated == null ? 1 : Integer.parseInt(repeated);
        }
        if (columns == 0 && prototypeRow != null)
            columns = prototypeRow.elements(Odf.table("table-cell")).size();
        return columns;
    }

    private static void copyAttribute(Element from, Element to, org.dom4j.QName name) {
        String value = from.attributeValue(name);
        if (value != null)
            to.addAttribute(name, value);
    }

    private static boolean isTable(Element element, String name) {
        return Odf.TABLE.getURI().equals(element.getNamespaceURI()) && name.equals(element.getName());
    }

    /** office:value-type of a cell. */
    private static final class QNameOfficeValueType {
        static final org.dom4j.QName VALUE_TYPE = Odf.office("value-type");
    }
}
