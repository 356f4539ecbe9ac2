package com.callazo.green.core.pagebuilders;

import com.callazo.green.core.data.CoreNode;

import java.util.List;

/**
 * Base of the page builders that write a JSP page: a header, one block per microblock with a
 * template, and a footer. The header is made first, so a subclass may collect its microblocks
 * there. Before each block the page variables mbName, left and top are set for it. Java code a
 * subclass puts in {@link #mapBuffer} (methods such as renderAllAreas) is declared in a page class
 * whose instance "wrapper" has the page's location ("loc") and writer ("out").
 */
public abstract class JspPageBuilder implements PageBuilder
{
    /** The control program node of the page being built. */
    protected CoreNode gcpNode;
    /** The equipment (file) name of the page being built. */
    protected String equipmentName;
    /** Java methods of the page (filled while the header is made); empty for none. */
    protected StringBuffer mapBuffer = new StringBuffer();

    /**
     * A microblock on the page: its name, the path of its JSP template and its position.
     */
    public static class JSPTemplateContext
    {
        private String blockName;
        private String blockPath;
        private int left;
        private int top;

        public String getBlockName()
        {
            return blockName;
        }

        public void setBlockName(String blockName)
        {
            this.blockName = blockName;
        }

        public String getBlockPath()
        {
            return blockPath;
        }

        public void setBlockPath(String blockPath)
        {
            this.blockPath = blockPath;
        }

        public int getLeft()
        {
            return left;
        }

        public void setLeft(int left)
        {
            this.left = left;
        }

        public int getTop()
        {
            return top;
        }

        public void setTop(int top)
        {
            this.top = top;
        }
    }

    public boolean sendError()
    {
        return false;
    }

    public String generatePage(CoreNode gcpNode, String equipmentName) throws InvalidGCPNodeException
    {
        // Kept in fields so that getHeader and the block methods can read them.
        this.gcpNode = gcpNode;
        this.equipmentName = equipmentName;

        // Reset before getHeader, which may append to it; otherwise the methods of an earlier page
        // would be declared again.
        mapBuffer = new StringBuffer();
        // The header comes first because it may fill mapBuffer and collect the microblocks used
        // below.
        StringBuilder page = new StringBuilder(getHeader());
        // With no methods, neither the page class nor wrapper is declared, so blocks may use
        // wrapper only when methods were added.
        if (mapBuffer.length() > 0)
        {
            page.append("<%! class PageAreas {\r\n");
            page.append("              private final com.callazo.green.core.data.CoreNode location;\r\n");
            page.append("              private final javax.servlet.jsp.JspWriter out;\r\n");
            // The class sits in a <%! %> declaration and cannot see the page's own loc and out, so
            // the constructor is given them.
            page.append("              PageAreas(com.callazo.green.core.data.CoreNode location, javax.servlet.jsp.JspWriter out) { this.location = location; this.out = out; }\r\n");
            page.append(mapBuffer);
            page.append("} %>\r\n");
            page.append("<% PageAreas wrapper = new PageAreas(loc, out); %>\r\n");
        }
        List contexts = getAllJSPTemplateContexts();
        // A null or empty list gives a page of header and footer only.
        if (contexts != null && !contexts.isEmpty())
        {
            // Declared once, then reassigned before each block.
            page.append("<% String mbName = null; int left = 0; int top = 0; %>\r\n");
            for (Object o : contexts)
            {
                JSPTemplateContext context = (JSPTemplateContext) o;
                // E.g. block "M1" at left 40, top 60 writes <% mbName = "M1"; left = 40; top = 60;
                // %>.
                page.append("<% mbName = \"").append(context.getBlockName()).append("\"; left = ")
                    .append(context.getLeft()).append("; top = ").append(context.getTop()).append("; %>\r\n");
                page.append(getMicroBlockMethod(context));
            }
        }
        page.append(getFooter());
        return page.toString();
    }

    /** The microblocks of the page, in page order. */
    protected abstract List getAllJSPTemplateContexts() throws InvalidGCPNodeException;

    protected abstract String getHeader() throws InvalidGCPNodeException;

    protected abstract String getFooter();

    /** The page code of one microblock. */
    protected abstract String getMicroBlockMethod(JSPTemplateContext context);
}
