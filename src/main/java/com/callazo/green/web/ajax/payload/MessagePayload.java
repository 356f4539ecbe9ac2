package com.callazo.green.web.ajax.payload;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.ajax.MessagePayloadInsertBodyException;
import com.callazo.green.web.ajax.conversion.Betwixter;
import com.callazo.green.web.ajax.conversion.DefaultConverter;
import com.callazo.green.web.ajax.conversion.JsonConverter;
import com.callazo.green.web.ajax.conversion.PayloadConversionException;
import com.callazo.green.web.ajax.conversion.TreeJsonConverter;
import com.callazo.green.web.ajax.envelope.MessageEnvelope;
import com.callazo.green.web.ajax.payload.dom.DomHelper;
import com.callazo.green.web.ajax.payload.dom.MessagePayloadableInterface;
import com.callazo.green.web.ajax.payload.dom.PayloadDescriptor;
import com.callazo.green.web.util.SecureXmlReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.util.UserDataElement;

/**
 * This class may either be extended with custom fields or it may be used
 * as a plain container for a payload. It is used with a message envelope as
 * the source of that payload. To hook it all together you should bind the
 * source message envelope to the payload and set the message type id,
 * message id and the consumer id.
 *   
 * @see MessageEnvelope 
 *
 */

public class MessagePayload {
    private static final CJTrace trace = new CJTrace(MessagePayload.class);


    protected String messageTypeId = "undefined"; // this should be set directly at moment of construction.
    protected String messageId = "undefined"; // this should be set directly at moment of construction and come from envelope
    protected String consumerId = "undefined"; // this should be set directly at moment of construction and come from envelope
    protected MessageEnvelope sourceEnvelope = null; // the originating envelope
    private Node canonicalPayload;

    // this is the wrapper element that accepts the actual payload.
    // the idea is that we always know what type of container it is therefore,
    // we can assume a specific highest level structural arrangement - by design.
    protected Element body = new UserDataElement(PayloadDescriptor.BODY_ELEMENT.toString());
    
    //used if the content is built from bean object
    MessagePayloadableInterface myBean;
    
    //used if the content is generic object not bean.
    MessagePayloadableInterface myObject;
  
    /**
     * Protected so callers go through getPayloadContainer or getPayloadInstance, or subclass it.
     */
    protected MessagePayload() {
        if (trace.verbose)
            trace.info("creating payload");
    }
    
    /**
     * 
     * @return an empty container, you must fill it.
     */
    public static MessagePayload getPayloadContainer() {
        return new MessagePayload();
    }

    /**
     * This method is intended for use only in processors and payload extenders. There
     * are no other reasons why another user api would need to know this.
     * <br>
     * This is intiialized when a bean-backed or string-backed payload is set.
     * @return The node converted from the payload source.
     */
    public Node getCanonicalPayload() {
        return canonicalPayload;
    }
    
    /**
     * For payloads that are not beans but are isntead specific extensions of the 
     * payload backing object.
     * @param payload
     */
    public void setPayloadObject(MessagePayloadableInterface payload) {
        myObject = payload;
    }
    
    public MessagePayloadableInterface getMyObject() {
        return myObject;
    }



    /**
     * This method may be called repeatedly to set the payload of the internal body element.
     * It automatically uses a Betwixter to convert the bean into a dom4j structure
     * and adds it to the body element. Subsequent calls may reuse the definiton or they may
     * choose a different definition.
     * @param payloadBean
     */
    public void setPayloadBean(MessagePayloadableInterface payloadBean) throws MessagePayloadInsertBodyException {
        // a bean-backed payload by definition is self contained type-wise, so just use it's internal payload 
        // type as the message type id
        try
        {
        // Each call appends another node to body without removing earlier ones, so repeated calls
        // accumulate content while getContentRoot still returns the first.
        myBean = payloadBean;
        
        // Overwrites any type id set earlier with the bean's own id.
        messageTypeId = myBean.getMessageTypeId();
        Betwixter domFromBeanCreator = new Betwixter();
        canonicalPayload = domFromBeanCreator.beanToDom(payloadBean);
        body.add(canonicalPayload);
        }
        catch (CJException e) {
            throw new MessagePayloadInsertBodyException("Failed to set the message payload from a bean message.", e);
        }
    }
    /**
     * This method will set an String XML structure as the payload body.
     * @param xmlStringSource
     * @throws MessagePayloadInsertBodyException
     */
    public void setPayloadBean(MessagePayloadableXmlStringInterface xmlStringSource) 
    throws MessagePayloadInsertBodyException {
        
        // Only the string and bean variants set canonicalPayload; the element and document
        // variants leave it as it was.
        Document document = null;
        try {
            SecureXmlReader reader = new SecureXmlReader();
            document = reader.read(xmlStringSource.asXml());
            // A copy is added because the parsed root still belongs to its own document and cannot
            // be attached to body directly.
            canonicalPayload = document.getRootElement().createCopy();
            body.add(canonicalPayload);
        }
        catch (DocumentException e) {
            throw new MessagePayloadInsertBodyException("Failed to set the message payload from an XML String.", e);
        }
    }
    /**
     * This can be used to set an element as the payload.
     * @param xmlElement
     * @throws MessagePayloadInsertBodyException
     */
    public void setPayloadBean(MessagePayloadableXmlElementInterface xmlElement) 
    throws MessagePayloadInsertBodyException {
        try {
            // Copied so the caller's element keeps its parent and later edits to it do not reach
            // this body.
            body.add(xmlElement.asElement().createCopy());
        }
        catch (Exception e) {
            throw new MessagePayloadInsertBodyException("Failed to set the message payload from an XML element.", e);
        }
    }
    /**
     * Use this method if you are setting the payload to a document.
     * @param xmlDocument
     * @throws MessagePayloadInsertBodyException
     */
    public void setPayloadBean(MessagePayloadableXmlDocumentInterface xmlDocument) 
    throws MessagePayloadInsertBodyException {
        try {
            body.add(xmlDocument.asDocument().getRootElement().createCopy());
        }
        catch (Exception e) {
            throw new MessagePayloadInsertBodyException("Failed to set the message payload from an XML document.", e);
        }
    }
    
 
    public MessagePayloadableInterface getPayloadBean() {
        return myBean;
    }
    
    

    /**
     * This is a factory static to determin a built-in payload for the given
     * message type id. Unknown types get an opaque XML payload.
     * @param messageTypeId
     * @param payloadDataAsXml
     * @return the payload matching the message type id
     * @throws CJException
     */
    public static MessagePayload getPayloadInstance(String messageTypeId, String payloadDataAsXml)
        throws CJException {
        
        // Matching is exact and case-sensitive; null or any other id falls through to the opaque
        // payload.
        if ("xvaluequery".equals(messageTypeId))
                return new XValueQueryPayload(payloadDataAsXml);
        
        else if ("xvaluechangeset".equals(messageTypeId))
            return new XValueChangesetPayload(payloadDataAsXml);
          
        else
            return new OpaqueXmlRequestPayload(payloadDataAsXml);
        
    }
    
    
    
    /**
     * 
     * @return the current of the internal payload body dom as a single line xml string.
     */
    public String toString() {
        return body.asXML();
    }
    
    /**
     * 
     * @return the current of the internal payload body dom as a multi-line xml
     * indent formatted string.
     */
    public String asPrettyXml() {
        return DomHelper.asPrettyXml(body);
    }
    
    /**
     * 
     * @return the internal body element that always contains the payload.
     */
    public Element getBody() {
        return body;
    }
    
    
    /**
     * @return the first element inside the body wrapper.
     */
    public Element getContentRoot() {
        // Assumes the first content node is an element; a text or CDATA node there would fail the
        // cast.
        if (body.content().size() > 0)
            return (Element)body.content().get(0);
        else
            return null;
    }
    
    

    /**
     * provide the identifying name.
     * @param messageTypeId
     */
    public void setMessageTypeId(String messageTypeId) {
        this.messageTypeId = messageTypeId;
    }
    

    /**
     * Inject the consumer id
     * @param consumerId the consumerId to set
     */
    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }
    /**
     * Inject the message ID
     * @param messageId the messageId to set
     */
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    
    /* readers */
    public String getMessageId() {
        return messageId;
    }
    public String getConsumerId() {
        return consumerId;
    }


    public String getMessageTypeId() {
        return messageTypeId;
    }

    
    public MessageEnvelope getSourceEnvelope() {
        return sourceEnvelope;
    }
    /**
     * For use during marshalling, we turn over the originating envelope for    
     * response bindings.
     * @param sourceEnvelope the sourceEnvelope to set
     */
    public void setSourceEnvelope(MessageEnvelope sourceEnvelope) {
        this.sourceEnvelope = sourceEnvelope;
    }

    /**
     * particularly useful when taking a message payload through converted marshalling.  It
     * works with the sourceEnvelope.messageForm attribute to decide how to massage the
     * payload's internal canonical representation.
     * 
     * @param messageForm not used; the form is taken from the source envelope
     * @return the body element holding the converted node
     */
    public Element runFilter(String messageForm) throws PayloadConversionException {
        // Detaching empties body of its first node so the converted node added below replaces it
        // rather than sitting beside it.
        if (getContentRoot() != null) {
            canonicalPayload = getContentRoot().detach();
        }
        
        Node convertedNode = null;
        try {
            // Requires a source envelope to be set; a null form, or any unknown form, uses the
            // default converter.
            if (getSourceEnvelope().getMessageForm() != null && getSourceEnvelope().getMessageForm().equalsIgnoreCase("json"))
                convertedNode = new JsonConverter().convert(this, "");
            else
                if (getSourceEnvelope().getMessageForm() != null && getSourceEnvelope().getMessageForm().equalsIgnoreCase("treeJson"))
                    convertedNode = new TreeJsonConverter().convert(this, "");
                else
                    if (getSourceEnvelope().getMessageForm() != null && getSourceEnvelope().getMessageForm().equalsIgnoreCase("toString"))
                        convertedNode = null;
                    else
                        convertedNode = new DefaultConverter().convert(this, "");
        } catch (PayloadConversionException e) {
            throw e;
        }
        
        // The converted node is appended to the same body, so calling this twice converts the
        // previous result again.
        if (convertedNode != null)
            getBody().add(convertedNode);
        return getBody();
    }
}
