/*
 * Runs one request cycle for a browser session. It parses the client's bundle, finds the message
 * realm named by its realmId, hands the bundle to that realm, then empties the realm's payload
 * queue into a new response bundle written to the writer as compact XML. When Ajaxdebug has
 * streams for the realm, the request and response are also copied there as pretty XML.
 */
package com.callazo.green.web.ajax.foundation;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.process.executable.Ajaxdebug;
import com.callazo.green.web.ajax.MessageBundleAddEnvelopeException;
import com.callazo.green.web.ajax.envelope.MessageBundle;
import com.callazo.green.web.ajax.envelope.MessageEnvelope;
import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

public class MessageOverlord {

    private static final CJTrace trace = new CJTrace(MessageOverlord.class);

    private InputStream sourceMessageBundleStream;
    private Writer outputMessageBundleStream;
    private WebBrowserSession wbs;


    /**
     * Only stores the streams and the session; nothing is read until processBundle runs.
     */
    public MessageOverlord(InputStream sourceMessageBundleStream, Writer outputMessageBundleStream, WebBrowserSession wbs){
        this.sourceMessageBundleStream = sourceMessageBundleStream;
        this.outputMessageBundleStream = outputMessageBundleStream;
        this.wbs = wbs;
    }

    public void processBundle() throws IOException {
        try {
            MessageBundle incomingMessageBundle = null;
            if (trace.verbose) trace.info("reading message bundle from input stream");
            incomingMessageBundle = new MessageBundle(sourceMessageBundleStream);
            // A stream that cannot be parsed yields a bundle whose realm id is unknown.
            String realmId = incomingMessageBundle.getRealmId();
            if(Ajaxdebug.getRequestOutputStream(realmId)!=null){
                Ajaxdebug.getRequestOutputStream(realmId).write("---------- REQUEST FROM CLIENT FOLLOWS ------------\n".getBytes());
                Ajaxdebug.getRequestOutputStream(realmId).write(incomingMessageBundle.asPrettyXml().getBytes());
                Ajaxdebug.getRequestOutputStream(realmId).write("---------- END REQUEST FROM CLIENT ------------\n".getBytes());
            }
            if (trace.verbose) trace.info("getting message realm id= " +realmId);

            MessageRealm realmForThisSession = MessageRealm.getMessageRealm(wbs, realmId);

            // Dispersal comes before draining, so the response holds whatever the realm has queued
            // once the incoming messages are handed over.
            realmForThisSession.disperseMessages(incomingMessageBundle);
            MessageBundle response = getPayload(realmForThisSession);
                outputMessageBundleStream.write(response.toString());
            if(Ajaxdebug.getResponseOutputStream(realmId)!=null){
                Ajaxdebug.getResponseOutputStream(realmId).write("---------- RESPONSE TO CLIENT FOLLOWS ------------\n".getBytes());
                Ajaxdebug.getResponseOutputStream(realmId).write(response.asPrettyXml().getBytes());
                Ajaxdebug.getResponseOutputStream(realmId).write("---------- END RESPONSE FROM CLIENT ------------\n".getBytes());
            }

        } catch (CJException e) {
            // A CJException is only logged, so the writer may get no response; an IOException from
            // the writes still propagates.
            trace.error("Message processing error:", e);
        }
    }

    public MessageBundle getPayload(MessageRealm realmForThisSession) throws MessageBundleAddEnvelopeException {

        MessageBundle responseBundle = new MessageBundle();

        List highPriQueue = realmForThisSession.getPayloadQueue();
        // Holding the queue's lock keeps other code synchronized on the same list from changing it
        // while it is read and cleared.
        synchronized(highPriQueue){
            Iterator iterator = highPriQueue.iterator();
            while(iterator.hasNext()){
                MessagePayload payload = (MessagePayload)iterator.next();
                // Each payload whose source envelope asks for navigation on response, alone or on
                // both request and response, marks the session navigated once.
                if(payload.getSourceEnvelope().getFlagNavigationOnResponse()==MessageEnvelope.NavFlag.navOnResp
                    || payload.getSourceEnvelope().getFlagNavigationOnResponse()==MessageEnvelope.NavFlag.navOnReqResp)
                    wbs.navigated();
                responseBundle.addEnvelope(payload);
            }
            // Clearing only after every payload is added means a failed conversion leaves the
            // whole queue in place, and the partial bundle is dropped.
            highPriQueue.clear();
        }
        return responseBundle;
    }


    public Writer getOutputMessageBundleStream() {
        return outputMessageBundleStream;
    }
}
