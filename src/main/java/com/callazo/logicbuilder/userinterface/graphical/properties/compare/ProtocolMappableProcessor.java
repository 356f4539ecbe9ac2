/*
 * Walks microblock definitions through MicroblockDefinitionProcessor and, for each source
 * definition, sets an "object-index" attribute of "1" on every "property" child of its
 * protocol-mappable properties element. The processor is handed an interaction object when it is
 * constructed. That object sends each definition to the attribute update and shows errors in a
 * modal dialog.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.compare;

import com.callazo.logicbuilder.foundation.microblock.generation.misc.MicroblockDefinitionProcessor;

import java.io.File;
import java.util.List;

import javax.swing.JOptionPane;

import org.jdom.Element;

public class ProtocolMappableProcessor
{
	public void process()
	{
		MyProcessInteraction interaction = new MyProcessInteraction();
		// The processor is only constructed here, and the interaction object is passed to its
		// constructor.
		new MicroblockDefinitionProcessor(interaction);
	}



	private class MyProcessInteraction implements MicroblockDefinitionProcessor.ProcessorInteraction
	{

		public boolean processDefinition(String definitionName, MicroblockDefinitionProcessor.KeyElements sourceKeyElements,
										 MicroblockDefinitionProcessor.KeyElements mergedKeyElements, File libraryDirectory)
		{
			readProtocolProperties(sourceKeyElements);

			// Returns true for every definition, whatever it holds.
			return true;
		}

		public void reportError(String errorMessage)
		{
			// The dialog has a null parent, so it is centered on the screen and is not tied to any
			// window.
			JOptionPane.showMessageDialog(null, "Bad Mojo! - " + errorMessage, "Danger Will Robinson!", JOptionPane.ERROR_MESSAGE);
		}

		private void readProtocolProperties(MicroblockDefinitionProcessor.KeyElements sourceKeyElements)
		{
			Element protocolMappableProperties = sourceKeyElements.getProtocolMappableProperties();
			// Definitions without this element, or with an empty one, are left untouched. If the
			// element has children but none is named "property", the loop below does nothing.
			if ((protocolMappableProperties != null) && ! protocolMappableProperties.getChildren().isEmpty())
			{
				@SuppressWarnings({"unchecked"})
				List<Element> children = protocolMappableProperties.getChildren("property");
				for (Object child : children)
				{
					Element mappedElement = (Element) child;

					// An existing "object-index" value is replaced, so running again leaves the
					// same result.
					mappedElement.setAttribute("object-index", "1");
				}
			}
		}


	}


	public static void main(String[] argv)
	{
		ProtocolMappableProcessor propertiesProcessor = new ProtocolMappableProcessor();
		propertiesProcessor.process();
	}

}
