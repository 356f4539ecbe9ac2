/*
 * Parses an XML string whose root is <properties> into a table of elements, keyed by the id that
 * DluuxUIEngine.trackIt returns for each, and can turn the stored elements back into an XML
 * string. All parsing happens during construction: init converts the string to bytes,
 * getXMLFileRoot builds the document and checks the root, and loadTable walks it recursively.
 * Every element is detached during the walk, so each stored element can later be reparented under
 * a fresh root. Null, empty, unparsable or wrongly rooted input leaves the table empty.
 */
package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxUIEngine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class DluuxElementPropertyTable extends Hashtable
{
	/**
	 * Kept only as given; getXmlFormattedProperties rebuilds its output from the table instead of
	 * returning this field.
	 */
	private String xmlFormattedProperties;
	
	public DluuxElementPropertyTable( String xmlFormattedProperties )
	{
		this.xmlFormattedProperties = xmlFormattedProperties;
		init();
	}
	
	private void init()
	{
		if( xmlFormattedProperties != null && xmlFormattedProperties.length() > 0 )
		{
			// getBytes uses the platform default charset, so non-ASCII text depends on that
			// charset.
			ByteArrayInputStream inputStream = new ByteArrayInputStream( xmlFormattedProperties.getBytes() );
			Element xmlRoot = getXMLFileRoot( inputStream );
			loadTable( xmlRoot );
		}
	}
	
	/**
	 * Values are moved under a new root in Hashtable enumeration order, so the output order need
	 * not match the input. Each call detaches the elements from the root of the previous call and
	 * moves them to its own new root.
	 */
	public String getXmlFormattedProperties()
	{
		Enumeration elements = elements();
		Element rootElement = new Element( "properties" );
		
		while( elements.hasMoreElements() )
		{
			Element childElement = (Element)elements.nextElement();
			childElement.detach();
			rootElement.addContent( childElement );
		}
		XMLOutputter outputter = new XMLOutputter();
		String xmlPropertiesString = outputter.outputString( rootElement );
		
		return xmlPropertiesString;
	}
	
	private void loadTable( Element element )
	{
		if( element != null )
		{
			List listOfChildElements = new ArrayList( element.getChildren() );
			if( listOfChildElements.size() > 0 )
			{
				for( int index = 0; index < listOfChildElements.size(); index++ )
				{
					Element childElement = (Element)listOfChildElements.get( index );
					// Detaching removes the element from the live child list, so the loop
					// indexes a copy of that list.
					childElement.detach();
					
					// Children are loaded before their parent. Because each child is detached, a
					// stored parent no longer holds its nested elements: for <a><b/></a>, b is
					// stored first, then a without b. getContentSize also counts text, so a
					// text-only element recurses but finds no children.
					if( childElement.getContentSize() > 0 )
						loadTable( childElement );
					
					String id = DluuxUIEngine.trackIt(  childElement );
					
					// Elements without an id are dropped. A repeated id replaces the earlier
					// entry, so the later element in the walk wins.
					if( id != null )
						put( id, childElement );
				}
			}
		}
	}
	
	/**
	 * Returns null on any parse failure or on a wrong root element; errors are printed, not
	 * thrown, which is why init passes a possibly null root on to loadTable.
	 */
	private Element getXMLFileRoot( InputStream inputStream )
	{
		Element rootElement = null;
		
		try 
		{
			SAXBuilder builder = new SAXBuilder();
			// do not resolve external entities
			builder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );

			Document  doc = builder.build( inputStream );

			rootElement = doc.getRootElement();
			
			if( !rootElement.getName().equals( "properties" ) )
			{
				System.out.println( "Appears to be an invalid com.callazo.green.common.dluux xml properties stream, root element is not properties" );
				rootElement = null;
			}
		}
		
		catch( IOException ioe ) 			
		{
			System.out.println( ioe.getMessage()  );
			ioe.printStackTrace();
		}
		
		catch( JDOMException jde )		  
		{
			System.out.println( jde.getMessage()  );
			jde.printStackTrace();
		}
		
		return rootElement;
	}
}
