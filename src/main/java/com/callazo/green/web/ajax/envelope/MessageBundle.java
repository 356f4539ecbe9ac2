package com.callazo.green.web.ajax.envelope;

import com.callazo.green.common.CJTrace;
import com.callazo.green.web.ajax.MessageBundleAddEnvelopeException;
import com.callazo.green.web.ajax.MessageBundleInstantiationException;
import com.callazo.green.web.ajax.conversion.PayloadConversionException;
import com.callazo.green.web.ajax.payload.MessagePayload;
import com.callazo.green.web.ajax.payload.dom.DomHelper;
import com.callazo.green.web.util.SecureXmlReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.util.UserDataElement;

/**
 * Used to organize the webclient's xml bundle messages.
 * The bundle of messages (envelopes) comes from the webclient as a collection of nodes in the
 * form of an xml document.
 */
public class MessageBundle {

    private static final CJTrace trace = new CJTrace(MessageBundle.class);
    private Document messageBundleDoc;
    private List messageEnvelopes = new ArrayList();

    /**
     * Instantiate a MessageBundle from an input stream holding the xml representation of the bundle.
     * If the stream cannot be parsed, an empty bundle with an unknown realm is created.
     * @param sourceOfDefiningXml stream with the bundle's xml
     * @throws MessageBundleInstantiationException if the bundle cannot be created
     */
    public MessageBundle(InputStream sourceOfDefiningXml) throws MessageBundleInstantiationException {

        try {
            SecureXmlReader reader = new SecureXmlReader();

            try{
                messageBundleDoc = reader.read(sourceOfDefiningXml);
                // Only element children become envelopes; text, whitespace and comment nodes
                // between messages are skipped.
                List messages = messageBundleDoc.getRootElement().content();
                Iterator iterator = messages.iterator();
                Node nextChild;
                while(iterator.hasNext()){
                    nextChild = (Node)iterator.next();
                    if(nextChild instanceof Element){
                        messageEnvelopes.add( new MessageEnvelope(this, (Element)nextChild));
                    }
                }
            } catch (DocumentException e){
                // A parse failure is logged, not thrown, so the constructor falls through to the
                // empty-bundle fallback below.
                if(trace.general) trace.error("Error reading query input stream - creating an empty bundle:", e);
            }
            // The document is still null only if reading failed; the fallback gives a root with
            // realmId "unknown" so getRealmId does not fail on a bad stream.
            if(messageBundleDoc==null)
                messageBundleDoc=reader.read("<MESSAGES realmId=\"unknown\"/>");

        } catch(DocumentException e){
            if(trace.general) trace.error("Error reading message bundle input stream:", e);
            throw new MessageBundleInstantiationException("Error reading query input stream:", e);
        } catch (Throwable t){
            if(trace.general) trace.error("Unexpected exception:", t);
            throw new MessageBundleInstantiationException("Unexpected exception:", t);
        }
    }

    /**
     * Builds an empty outgoing bundle with a bare MESSAGES root; it has no realmId or channelId,
     * so getRealmId and getChannelId fail on it.
     */
    public MessageBundle() {

        Element rootElement = new UserDataElement("MESSAGES");
        messageBundleDoc = DocumentHelper.createDocument(rootElement);

    }

    /**
     * Add a message (envelope) for the given payload to the bundle.  Any current
     * envelopes within the bundle are kept intact.  The envelope's attributes are
     * taken from the payload's source envelope, and its content is the payload
     * converted to xml according to the source envelope's message form.
     * @param payload  the specific payload within an envelope being added.
     * @throws MessageBundleAddEnvelopeException if the payload cannot be converted
     */
    public void addEnvelope(MessagePayload payload) throws MessageBundleAddEnvelopeException {

        Element messageElement;

        messageElement = new UserDataElement("MESSAGE");

        // The element is attached before attributes and payload are set, so a conversion failure
        // below leaves a partly filled MESSAGE in the bundle.
        messageBundleDoc.getRootElement().add(messageElement);

        DomHelper.setAttributeRemoveIfNull(messageElement, MessageEnvelope.MESSAGE_TYPE_ATTR.toString(), payload.getMessageTypeId());
        DomHelper.setAttributeRemoveIfNull(messageElement, MessageEnvelope.CONSUMER_ID_ATTR.toString(), payload.getSourceEnvelope().getConsumerId());
        DomHelper.setAttributeRemoveIfNull(messageElement, MessageEnvelope.MESSAGE_ID_ATTR.toString(), payload.getSourceEnvelope().getMessageId());
        DomHelper.setAttributeRemoveIfNull(messageElement, MessageEnvelope.FORM_ATTR.toString(), payload.getSourceEnvelope().getMessageForm());
        DomHelper.setAttributeRemoveIfNull(messageElement, MessageEnvelope.SEQNUM_ATTR.toString(), payload.getSourceEnvelope().getMessageSeqNum());
        DomHelper.setAttributeRemoveIfNull(messageElement, MessageEnvelope.REALMCOUNT_ATTR.toString(), payload.getSourceEnvelope().getMessageRealmCount());
        // The source envelope's navigation flag is copied as its enum name; unknown or missing
        // values are sent back as "unKnown".
        DomHelper.setAttributeRemoveIfNull(messageElement, MessageEnvelope.NAVFLAGTYPE_ATTR.toString(), payload.getSourceEnvelope().getFlagNavigationOnResponse().eval());

        try {
            // The payload is converted using the form named by the source envelope, so the reply
            // matches the form the client asked in.
            Node convertedPayloadNode = payload.runFilter(payload.getSourceEnvelope().getMessageForm());
            messageElement.add(convertedPayloadNode);
        } catch (PayloadConversionException pce){
            throw new MessageBundleAddEnvelopeException(pce.getMessage(), pce);
        }
    }
    /**
     * Add the element of an existing message (envelope) to the bundle.  Any
     * current envelopes within the bundle are kept intact.
     * @param envelope the envelope whose element is added
     */
    public void addEnvelope(MessageEnvelope envelope) {

        messageBundleDoc.getRootElement().add( envelope.getMessageEnvelopeElement());
    }
    protected Document getMessageBundleDoc(){
        return messageBundleDoc;
    }

    public String toString(){
        return messageBundleDoc.asXML();
    }

    public String asPrettyXml() {
        return DomHelper.asPrettyXml(messageBundleDoc);
    }

    /**
     * Fails if the root has no realmId attribute, as in bundles made by the no-argument
     * constructor.
     */
    public String getRealmId() {
        return messageBundleDoc.getRootElement().attribute("realmId").getValue();
    }

    public String getChannelId() {
        return messageBundleDoc.getRootElement().attribute("channelId").getValue();
    }

    /**
     * Holds only the envelopes parsed at construction; envelopes added later are not in this list.
     */
    public List getMessageEnvelopes() {
        return messageEnvelopes;
    }
}
