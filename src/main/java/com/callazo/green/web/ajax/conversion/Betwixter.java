package com.callazo.green.web.ajax.conversion;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.process.executable.Ajaxdebug;
import com.callazo.green.web.ajax.foundation.AjaxBeanWriter;
import com.callazo.green.web.ajax.foundation.AllCapitalizeNameMapper;
import com.callazo.green.web.ajax.foundation.AllLowercaseNameMapper;
import com.callazo.green.web.ajax.payload.dom.DomHelper;
import com.callazo.green.web.ajax.payload.dom.MessagePayloadableInterface;

import java.io.IOException;

import org.apache.commons.betwixt.BindingConfiguration;
import org.apache.commons.betwixt.io.BeanReader;
import org.apache.commons.betwixt.io.SAXBeanWriter;
import org.dom4j.Element;
import org.dom4j.io.DocumentSource;

/**
 * A utility class for converting between bean and Dom forms of the data they
 * represent.   This uses some of Betwixt's (commons-betwixt's) APIs.  A bean
 * can be converted into a dom, which can then be converted into a xml string.
 * And of course in the other direction, an xml string can be be converted into
 * a dom object, which can then be converted into a bean.  Betwixt does most of
 * the work, and this class serves as an API to make it work with certain
 * conventions of the framework.
 */
public class Betwixter {
	private final static CJTrace trace = new CJTrace(Betwixter.class);

	/**
	 * Marker written in place of a null property value by NullStringConverter, so null beans
	 * produce a recognisable string instead of Betwixt's default handling.
	 */
	public static final String AbsentValue = "%%%ABSENT%%%";

	/**
	 * The method to convert a bean into a dom structure.
	 * @param payloadBean MessagePayloadable - the bean itself that is to be converted to a dom
	 * @return Element - the root element of the dom structure for the bean given.
	 * @throws CJException - thrown if there were any exceptions encountered during the conversion
	 */
	public Element beanToDom(MessagePayloadableInterface payloadBean) throws CJException {
		// The SAX handler builds a dom4j Document as Betwixt emits events; the result is read from
		// it after write returns.
		org.dom4j.io.SAXContentHandler betwixtSaxHandler = new org.dom4j.io.SAXContentHandler();
		AllCapitalizeNameMapper capsNameMapper = new AllCapitalizeNameMapper();
		AllLowercaseNameMapper lowerNameMapper = new AllLowercaseNameMapper();
		// Element names are upper-cased and attribute names lower-cased; domToBean uses the same
		// mappers, so both directions must change together or round trips stop matching.
		SAXBeanWriter beanWriter = new AjaxBeanWriter(betwixtSaxHandler);

		// configure the bean writer
		beanWriter.getXMLIntrospector().getConfiguration().setAttributesForPrimitives(true);
		// Collections are written as repeated sibling elements with no wrapper element.
		beanWriter.getXMLIntrospector().getConfiguration().setWrapCollectionsInElement(false);
		beanWriter.getXMLIntrospector().getConfiguration().setElementNameMapper(capsNameMapper);
		beanWriter.getXMLIntrospector().getConfiguration().setAttributeNameMapper(lowerNameMapper);
		// Empty elements are dropped from the output instead of being written as empty tags.
		beanWriter.setWriteEmptyElements(false);

		BindingConfiguration bConfig = beanWriter.getBindingConfiguration();

		// this converter is needed because by default, betwixt does crazy things to null objects, and instead we want them to remain absent
		bConfig.setObjectStringConverter(new NullStringConverter());
		// The converter is set before write; setting it afterwards would have no effect on this
		// bean.
		beanWriter.setBindingConfiguration(bConfig);

		// No id or idref attributes are generated, so shared references are written out again in
		// full.
		beanWriter.getBindingConfiguration().setMapIDs(false);
		// perform the transfer
		try {
			// Each checked failure from Betwixt is rethrown as a CJException that keeps the
			// original cause.
			beanWriter.write(payloadBean);
		} catch (java.io.IOException e) {
			throw new CJException("parse had I/O failure", e);
		} catch (org.xml.sax.SAXException e) {
			throw new CJException("parse had SAX failure", e);
		} catch (java.beans.IntrospectionException e) {
			throw new CJException("introspection failed", e);
		}
		// debug
		if(Ajaxdebug.getBetwixtOutputStream(payloadBean.getMessageTypeId()) != null) {
			// The debug stream is looked up again for each write; a failure there is only logged
			// and never fails the conversion.
			try {
				Ajaxdebug.getBetwixtOutputStream(payloadBean.getMessageTypeId()).write(("---------- BETWIXT OF BEAN [" + payloadBean.getClass().getName() + "] TO CLIENT FOLLOWS ------------\n").getBytes());
				Ajaxdebug.getBetwixtOutputStream(payloadBean.getMessageTypeId()).write(DomHelper.asPrettyXml(betwixtSaxHandler.getDocument()).getBytes());
				Ajaxdebug.getBetwixtOutputStream(payloadBean.getMessageTypeId()).write(("---------- END BETWIXT OF BEAN [" + payloadBean.getClass().getName() + "] TO CLIENT ------------\n").getBytes());
			} catch (IOException e) {
				trace.error("Non-critical error issuing manual command output.", e);
			}
		}
		// return the result
		return betwixtSaxHandler.getDocument().getRootElement().createCopy();  //have to perform a copy steal so that this element is "orphaned", that is, instead of being hooked to the "document"
	}


	/**
	 * Converts an element back into a bean of the given class. A null element gives null, and no
	 * debug output is written.
	 */
	public MessagePayloadableInterface domToBean(Element elementToBeanize, Class classDefOfTheBean) throws CJException {

		MessagePayloadableInterface beanToReturn = null;
		AllCapitalizeNameMapper capsNameMapper = new AllCapitalizeNameMapper();
		AllLowercaseNameMapper lowerNameMapper = new AllLowercaseNameMapper();

		if (elementToBeanize != null) {
			DocumentSource docSource = new DocumentSource(elementToBeanize);
			// A new reader is built on every call, so registered classes do not carry over between
			// calls.
			BeanReader beanReader = new BeanReader();

			//configure the bean reader
			beanReader.getXMLIntrospector().getConfiguration().setAttributesForPrimitives(true);
			beanReader.getXMLIntrospector().getConfiguration().setWrapCollectionsInElement(false);
			beanReader.getXMLIntrospector().getConfiguration().setElementNameMapper(capsNameMapper);
			beanReader.getXMLIntrospector().getConfiguration().setAttributeNameMapper(lowerNameMapper);

			try {
				// The class must be registered before parsing so the root element is bound to it;
				// the result is cast, so the class must implement MessagePayloadableInterface.
				beanReader.registerBeanClass(classDefOfTheBean);
				beanToReturn = (MessagePayloadableInterface)beanReader.parse(docSource.getInputSource());
			} catch (java.beans.IntrospectionException e) {
				throw new CJException("introspection failed", e);
			} catch (java.io.IOException e) {
				throw new CJException("parse had I/O failure", e);
			} catch(org.xml.sax.SAXException e) {
				throw new CJException("parse had SAX failure", e);
			}
		} // end if (elementToBeanize != null)
		// debug - echo the bean back to the debug stream
		if(beanToReturn != null && Ajaxdebug.getBetwixtOutputStream(beanToReturn.getMessageTypeId()) != null) {
			try {
				Ajaxdebug.getBetwixtOutputStream(beanToReturn.getMessageTypeId()).write(("---------- BETWIXT OF BEAN [" + classDefOfTheBean.getName() + "] FROM CLIENT FOLLOWS ------------\n").getBytes());
				Ajaxdebug.getBetwixtOutputStream(beanToReturn.getMessageTypeId()).write(beanToReturn.toString().getBytes());
				Ajaxdebug.getBetwixtOutputStream(beanToReturn.getMessageTypeId()).write(("---------- END BETWIXT OF BEAN [" + classDefOfTheBean.getName() + "] FROM CLIENT ------------\n").getBytes());
			} catch (IOException e) {
				trace.error("Non-critical error issuing manual command output.", e);
			}
		}
		// Null only when the element was null or the parser produced no bean.
		return beanToReturn;
	}

}  //end class Betwixter
