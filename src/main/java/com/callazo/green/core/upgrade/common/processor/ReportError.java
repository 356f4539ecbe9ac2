package com.callazo.green.core.upgrade.common.processor;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.awt.Color;

import org.jdom.Element;

/**
 * Installable processor that shows a RED message in the event log at the end of the upgrade
 *
 */
public class ReportError implements Processor	{
	String message;
	String effectiveLocation;

	public ReportError(Element sourceElem)	{
		this.message = sourceElem.getTextTrim();
		// Optional path, relative to the processed node, naming which node the message is reported
		// against.
		effectiveLocation = sourceElem.getAttributeValue("effective-location");
	}

	public void execute(CoreNode node) {	
		CoreNode useNode = node;

		try {
			// Only the label location changes; the message text is fixed at load time.
			if (effectiveLocation != null) {		//The effective location is being defined so evaluate it
				useNode = node.evalToNode(effectiveLocation);
			}
		} catch (CoreExpressionException e) {
			throw new UpgradeFailedException("Error evaluating node path.  Reason: " + e.getMessage(), e);
		}

		String displayName = useNode.getDisplayName();
		String locationLabel;
		// If there is a display name, use that with the path, otheriwse just use the path
		if (displayName != null) {
			locationLabel = useNode.getDisplayName() + " (" + useNode.getFullPath() + ")";
		} else {
			locationLabel = useNode.getFullPath();
		}
		// Display the message and set its color to red
		UpgradeUtility.getUpgradeContext().getReporter().reportMessage(locationLabel+ " : " + message, Color.red);
	}
}
