package com.callazo.green.core.pagebuilders;

import com.callazo.green.core.data.CoreNode;

import java.util.List;

/**
 * Base of the page builders that write a JSP page: a header, one block per microblock with a
 * template, and a footer. The header is made first, so a subclass may collect its microblocks
 * there.
 */
public abstract class JspPageBuilder implements PageBuilder
{
    /** The control program node of the page being built. */
    protected CoreNode gcpNode;
    /** The equipment (file) name of the page being built. */
    protected String equipmentName;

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
        this.gcpNode = gcpNode;
        this.equipmentName = equipmentName;

        StringBuilder page = new StringBuilder(getHeader());
        List contexts = getAllJSPTemplateContexts();
        if (contexts != null)
        {
            for (Object context : contexts)
                page.append(getMicroBlockMethod((JSPTemplateContext) context));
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
