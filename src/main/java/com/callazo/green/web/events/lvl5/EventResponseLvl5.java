package com.callazo.green.web.events.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.web.events.AbstractEventResponse;
import com.callazo.green.web.events.EventContext;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;
import com.callazo.green.web.util.AbstractContentList;

/**
 * Base for event responses written as JavaScript for the browser-side event page.
 */
public abstract class EventResponseLvl5 extends AbstractEventResponse
{
    public EventResponseLvl5()
    {
    }

    public EventResponseLvl5(EventContext eventContext)
    {
        super(eventContext);
    }

    /**
     * This should be called when an error occurs during processing of the request. The outcome of this exception
     * should be that a CJException is thrown by the javascript responder on the browser page.
     * <p/>
     * Implementors should send the message specified in this method back to the web browser.
     *
     * @param msg the error message to be sent
     * @throws com.callazo.green.common.CJException
     *          if there is some problem sending the response
     */
    @Override
    protected void sendError(String msg) throws CJException
    {
        final AbstractContentList list = eventContext.getGenerator().getList();
        // The message is escaped for the JS string literal. After the throw, the page reloads
        // itself to recover.
        list.addItem(new JscriptSimple("throw new CJException.InvalidValue('" +CJIO.js(msg)+ "');"));
        list.addItem(new JscriptSimple("window.location = window.location;"));
        try
        {
            eventContext.getGenerator().sendContent("// ERROR MESSAGE");
        }
        catch (Exception ex)
        {
            // Any send failure is rewrapped as a CJException to satisfy the declared contract.
            throw new CJException(ex.toString());
        }
    }
}
