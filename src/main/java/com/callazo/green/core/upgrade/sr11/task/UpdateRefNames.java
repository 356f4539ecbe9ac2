/*
 * Renumbers the children of any node whose reference name is "dsdates" in getSortedChildren order;
 * isMatch accepts every node.
 */
package com.callazo.green.core.upgrade.sr11.task;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Task;

import java.util.List;

public class UpdateRefNames implements Task
{
    @Override
    public boolean isMatch(CoreNode node)
    {
        return true;
    }

    @Override
    public void execute(CoreNode node)
    {
        if(node.getReferenceName().equals("dsdates"))
        {
            // Numbering starts at 1, so three children become date1, date2 and date3.
            int index = 1;
            List<CoreNode> dsDates = node.getSortedChildren();
            for(CoreNode dsDate : dsDates)
            {
                dsDate.setReferenceName("date" + index);
                index++;
            }

        }
    }
}
