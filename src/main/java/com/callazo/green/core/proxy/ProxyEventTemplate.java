package com.callazo.green.core.proxy;

import com.callazo.green.core.data.CoreDataSession;

import java.util.List;

/**
 * Base of the proxies of alarm (event) templates. A template goes back to the template folder it
 * was copied from; compareToExisting tells whether a system already has it.
 */
public abstract class ProxyEventTemplate extends ProxyNodeTree
{
    @Override
    protected boolean isFixedLocation()
    {
        return true;
    }

    /**
     * Pastes templates (chosen from a library) into their template folders of the session.
     */
    public static void pasteList(PasteContext context, CoreDataSession session, List<ProxyEventTemplate> templates) throws PasteException
    {
        // Any PasteContext other than PasteContextImpl fails here with a ClassCastException.
        PasteContextImpl contextImpl = (PasteContextImpl) context;
        // The session root is only a starting point. Because the location is fixed, each template
        // resolves its own folder from its parentPath.
        for (ProxyEventTemplate template : templates)
            template.paste(contextImpl, session.getRoot());
    }

    @Override
    public int getTreeType()
    {
        return 8;
    }
}
