package com.callazo.green.common.salamander.equipmentbuilder.autogenerate;

import com.callazo.green.common.salamander.SalamanderUtility;
import com.callazo.green.common.salamander.equipmentbuilder.RenderType;

import org.dom4j.Element;

/**
 * A render request to the equipment builder server. It travels as one line of XML: a "request"
 * element whose children are the properties, "render-type" first.
 */
public abstract class ClientRequest
{
    private String programsDirectoryPath = "";
    private String graphicsDirectoryPath = "";

    public abstract RenderType getRenderType();

    /** Adds the properties of the particular request. */
    protected abstract void writeProperties(Element root);

    public String getProgramsDirectoryPath() { return programsDirectoryPath; }

    public void setProgramsDirectoryPath(String path) { programsDirectoryPath = path; }

    public String getGraphicsDirectoryPath() { return graphicsDirectoryPath; }

    public void setGraphicsDirectoryPath(String path) { graphicsDirectoryPath = path; }

    public Element serialize()
    {
        Element root = SalamanderUtility.createDocument("request");
        // Written first on every request, before the shared paths and the subclass's properties.
        SalamanderUtility.writeProperty(root, "render-type", getRenderType().toString());
        SalamanderUtility.writeProperty(root, "programs-directory-path", programsDirectoryPath);
        SalamanderUtility.writeProperty(root, "graphics-directory-path", graphicsDirectoryPath);
        writeProperties(root);
        return root;
    }

    /** The request as sent: XML without line breaks. */
    public String asXmlLine()
    {
        return toLine(serialize());
    }

    static String toLine(Element root)
    {
        // Carriage returns and line feeds become character references, so the document stays one
        // protocol line. In text, an XML parser reads them back as the same characters.
        return root.asXML().replace("\r", "&#13;").replace("\n", "&#10;");
    }

    /**
     * Setters use this so properties are written as "" rather than null.
     */
    static String nonNull(String s)
    {
        return s == null ? "" : s;
    }
}
