/*
 * Keeps an ordered list of CommonHeaderInfo messages for the common header. Each addInfo overload
 * wraps its arguments in a CommonHeaderInfo and appends it through addInfoToList. Adding and
 * clearing lock on the list object itself.
 */
package com.callazo.green.web.commonheader;

import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;

public class InfoItemsContainer
{
	private static final CJTrace trace = new CJTrace(InfoItemsContainer.class);

	/**
	 * The list object is never reassigned, so it can serve as the lock for every synchronized
	 * block in this class.
	 */
	private List<CommonHeaderInfo> infoItems = new ArrayList<>();

	public List<CommonHeaderInfo> getInfo()
	{
		List<CommonHeaderInfo> tmp;
		synchronized(infoItems)
		{
			tmp = infoItems;
		}
		return tmp;
	}

	public void clearInfo()
	{
		synchronized(infoItems)
		{
			infoItems.clear();
		}
	}

	public int getSize()
	{
		return infoItems.size();
	}

	public void addInfoToList(CommonHeaderInfo info)
	{
		synchronized(infoItems)
		{
			infoItems.add(info);
		}
	}

	public void addInfo(final String msg)
	{
		addInfoToList(new CommonHeaderInfo(msg));
	}

	public void addInfo(final String msg, boolean smallMessage)
	{
		addInfoToList(new CommonHeaderInfo(msg, smallMessage));
	}

	public void addInfo(final String msg, final CommonHeaderButton button)
	{
		addInfoToList(new CommonHeaderInfo(msg, button));
	}

	/**
	 * Buttons are attached in list order before the item is added, so the item is appended already
	 * complete. A null buttons list throws NullPointerException before anything is added.
	 */
	public void addInfo(final String msg, final List<CommonHeaderButton> buttons)
	{
		final CommonHeaderInfo info = new CommonHeaderInfo(msg);
		for (CommonHeaderButton button : buttons)
			info.addButton(button);
		addInfoToList(info);
	}

	/**
	 * Each message is followed by " ; ", including the last one. For example, items A and B give
	 * "A ; B ; ", and an empty list gives an empty string.
	 */
	public String toString()
	{
		final StringBuffer buf = new StringBuffer();
		for (CommonHeaderInfo i : infoItems)
		{
			buf.append(i.getMessage());
			buf.append(" ; ");
		}
		return buf.toString();
	}

}
