/*
 * Parses the node's value string with Operator.parseInstant and chooses the output form from the
 * single constructor parameter. A value that does not parse yields an empty string.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.utility.SystemDateTimeHelper;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Optional;

// formats the node's instant value as a date, elapsed minutes or a day label
public class LocalDateTimeValueBinder extends ValueBinder
{
    String type;

    public LocalDateTimeValueBinder(){}

    /**
     * Only a one-element array sets the type. No parameters, or several, leave it null, which
     * selects the system date format.
     */
    public LocalDateTimeValueBinder(String[] params){
        if(params.length==1) type = params[0];
    }

    @Override
    public void setValue(Association assoc, String value)
        throws CJException
    {
        //not used
    }

    @Override
    public String getValue(Association assoc) throws CoreExpressionException
    {
        CoreNode node = ((CoreAssociation)assoc).getNode();
        String valueString = node.getValueString();
        Optional<Instant> optionalInstant = Operator.parseInstant( valueString);
        if(optionalInstant.isPresent())
        {

            Instant instant = optionalInstant.get();
            if("minutes".equals(type))
            {
                // Counts whole minutes from the instant to now, truncated, so 90 seconds ago gives
                // 1 and a future instant gives a negative count.
                long minutes = ChronoUnit.MINUTES.between(instant, Instant.now());
                return String.valueOf(minutes);
            }
            else if("dayslabel".equals(type))
            {
                LocalDate now = LocalDate.now();
                // Days are counted between calendar dates in the system default zone, so an
                // instant at 23:50 yesterday already reads as "Yesterday" at 00:10 today.
                LocalDate instantDay = instant.atZone(ZoneId.systemDefault()).toLocalDate();
                long daysBetween = ChronoUnit.DAYS.between(instantDay, now);
                PropertyResource pr = new PropertyResource(node.getSession().getOperator().getUserLocale(), "database");
                // A count of 0 gives the localized "Today" and 1 gives "Yesterday". Any other
                // count, such as 3, gives "3 " followed by the localized "Days" label, and a
                // future date gives a negative count in that form.
                if(daysBetween == 0) return pr.lookup("Today");
                else if(daysBetween == 1) return pr.lookup("Yesterday");
                else return daysBetween + " " + pr.lookup("Days");
            }
            else
            {
                return SystemDateTimeHelper.getSystemDateFormat().format(Date.from(instant));
            }
        }
        return "";
    }
}
