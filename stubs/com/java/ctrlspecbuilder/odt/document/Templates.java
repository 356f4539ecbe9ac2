/*
 * Stand-in for the in-house ODT template library (com.java.ctrlspecbuilder.odt), which no package
 * registry serves. Only the members the spec renderer uses; the work is done here.
 */
package com.java.ctrlspecbuilder.odt.document;

import com.java.ctrlspecbuilder.odt.document.fragment.Template;
import com.java.ctrlspecbuilder.odt.document.fragment.list.ListTemplate;
import com.java.ctrlspecbuilder.odt.document.fragment.table.TableTemplate;
import org.dom4j.Element;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The list and table patterns of a template. A table template is a table whose table:name is the
 * template name (it is taken out of the document); a list template is a list style whose name or
 * display name is the template name, with the paragraph style of the same name (or one that uses
 * the list style) for its rows.
 */
public class Templates {
    private final Document document;
    private final Map<String, Template> found = new HashMap<String, Template>();

    Templates(Document document) {
        this.document = document;
    }

    /**
     * @throws IllegalArgumentException when the name is neither a table nor a list or paragraph
     * style of the template
     */
    public Template getTemplate(String name) {
        Template template = found.get(name);
        if (template != null)
            return template;
        Element table = findTable(document.getContent().getRootElement(), name);
        if (table == null && document.getTemplatesHolder() != null)
            table = findTable(document.getTemplatesHolder(), name);
        if (table != null) {
            table.detach();
            template = new TableTemplate(name, table);
        } else {
            Element listStyle = findStyle("list-style", name, null);
            String listStyleName = listStyle == null ? null : listStyle.attributeValue(Odf.style("name"));
            Element paragraphStyle = findStyle("style", name, "paragraph");
            if (paragraphStyle == null && listStyleName != null)
                paragraphStyle = findParagraphStyleUsingList(listStyleName);
            if (listStyle == null && paragraphStyle == null)
                throw new IllegalArgumentException("Template '" + name + "' not found in '"
                        + document.getDocumentTemplate().getTemplateFileName() + "'");
            template = new ListTemplate(name, listStyleName,
                    paragraphStyle == null ? null : paragraphStyle.attributeValue(Odf.style("name")));
        }
        found.put(name, template);
        return template;
    }

    private static Element findTable(Element element, String name) {
        if (Odf.TABLE.getURI().equals(element.getNamespaceURI()) && "table".equals(element.getName())
                && name.equals(element.attributeValue(Odf.table("name"))))
            return element;
        for (Element child : element.elements()) {
            Element table = findTable(child, name);
            if (table != null)
                return table;
        }
        return null;
    }

    private Element findStyle(String elementName, String name, String family) {
        for (org.dom4j.Document xml : new org.dom4j.Document[]{document.getContent(), document.getStyles()}) {
            if (xml == null)
                continue;
            Element style = findStyle(xml.getRootElement(), elementName, name, family);
            if (style != null)
                return style;
        }
        return null;
    }

    private static Element findStyle(Element element, String elementName, String name, String family) {
        boolean isStyle = (Odf.TEXT.getURI().equals(element.getNamespaceURI()) || Odf.STYLE.getURI().equals(element.getNamespaceURI()))
                && elementName.equals(element.getName());
        if (isStyle && Odf.hasStyleName(element, name)
                && (family == null || family.equals(element.attributeValue(Odf.style("family")))))
            return element;
        for (Element child : element.elements()) {
            Element style = findStyle(child, elementName, name, family);
            if (style != null)
                return style;
        }
        return null;
    }

    private Element findParagraphStyleUsingList(String listStyleName) {
        for (org.dom4j.Document xml : new org.dom4j.Document[]{document.getContent(), document.getStyles()}) {
            if (xml == null)
                continue;
            List<?> styles = xml.getRootElement().selectNodes("//*[local-name()='style'][@*[local-name()='list-style-name']='" + listStyleName.replace("'", "") + "']");
            if (!styles.isEmpty())
                return (Element) styles.get(0);
        }
        return null;
    }
}
