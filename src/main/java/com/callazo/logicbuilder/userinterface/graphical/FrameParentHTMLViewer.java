package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.HTMLViewer;

import javax.swing.JFrame;

/**
 * Shows help pages in an HTMLViewer, always passing the frame given at construction as the parent.
 */
public class FrameParentHTMLViewer
{
	private JFrame frame;
	private HTMLViewer htmlViewer;

	/**
	 * @param frame the parent frame for displayed pages.
	 * @param htmlViewer an HTMLViewer which will be used.
	 */
	public FrameParentHTMLViewer(JFrame frame, HTMLViewer htmlViewer)
	{
		this.frame= frame;
		this.htmlViewer= htmlViewer;
	}

	/**
	 * @return the HTML viewer that this FrameParentHTMLViewer uses.
	 */
	public HTMLViewer getHtmlViewer()
	{
		return htmlViewer;
	}

	/**
	 * @see com.callazo.green.common.foundation.HTMLViewer#displayPageUnderPrefixAddress(java.lang.String, javax.swing.JFrame)
	 */
	public boolean displayPageUnderPrefixAddress(String prefixAddress)
	{
		return htmlViewer.displayPageUnderPrefixAddress(prefixAddress, frame);
	}

}
