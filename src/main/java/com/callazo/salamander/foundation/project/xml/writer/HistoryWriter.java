/*
 * Writes a History object into a caller-supplied element: an enabled flag on the element itself,
 * then one "entry" child per history entry carrying date, user, page, message reference and
 * positional parameters. execute only appends, so it expects an empty element.
 */
package com.callazo.salamander.foundation.project.xml.writer;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.foundation.project.History;
import com.callazo.salamander.foundation.project.HistoryEntry;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class HistoryWriter implements Command, PDDConstants
{
	private Element historyElement;
	private History historyInstance;

	public HistoryWriter(Element historyElement, History historyInstance)
	{
		super();
		this.historyElement = historyElement;
		this.historyInstance = historyInstance;
	}

	public String getTitle()
	{
		return null;
	}

	public String getName()
	{
		return null;
	}

	public void execute() throws Exception
	{
		historyElement.addAttribute("enabled", Boolean.toString(historyInstance.isEnabled()));

		List entries = historyInstance.getEntries();
		for (Iterator iterator = entries.iterator(); iterator.hasNext();)
		{
			HistoryEntry entryInstance = (HistoryEntry)iterator.next();
			Element entryElement = historyElement.addElement("entry");
			// The date goes out as the decimal epoch number from getDateAsEpoch, so no date format
			// or locale affects the file.
			entryElement.addAttribute("date", Long.toString(entryInstance.getDateAsEpoch()));
			entryElement.addAttribute("user", entryInstance.getUserName());
			entryElement.addAttribute("page", entryInstance.getSourcePage());
			entryElement.addAttribute("msg_ref", entryInstance.getMessageReference());

			// Parameters are written as numbered attributes: param1, param2, ...
			List paramList = entryInstance.getParamList();
			// A null list adds no parameter attributes; otherwise numbering starts at 1 and
			// follows list order, so a two-item list yields param1 and param2.
			if (paramList != null)
			{
				Iterator paramIterator = paramList.iterator();
				int paramNum = 1;
				while (paramIterator.hasNext())
				{
					// Each parameter is cast to String, so the list must hold only strings.
					String param = (String)paramIterator.next();
					entryElement.addAttribute("param"+paramNum, param);
					paramNum++;
				}
			}
		}
	}

	public String getErrorMessage()
	{
		return null;
	}
}
