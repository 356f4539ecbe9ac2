/*
 * Builds one display row for a schedule view: a name plus an ordered list of ScheduleSegment
 * objects. Each initialize overload sets the name, builds a ColorSet, then hands a transition list
 * to buildDisplayBands, which appends the segments. The four-argument form makes a result row from
 * transitions it is given and uses the result colors. The six-argument form reads the name, level
 * colors and effective transitions from a schedule node. The segment list is never cleared, so a
 * second initialize call appends to the first.
 */
package com.callazo.green.web.schedules;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIntegerNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.sched.Transition;

import java.util.ArrayList;
import java.util.List;

public class ScheduleEntry {
    String name;
    List segments = new ArrayList();


    /**
     * Passing resultBand true makes ColorSet ignore the level. Null or empty transitions become a
     * single default transition at time 0.
     */
    public void initialize(String name, List transitions, CoreDataSession cs, CoreNode defaultValue)
        throws CoreExpressionException, CJDataValueException
    {
    ColorSet            colors;
	colors = new ColorSet(cs, null, true);

    this.name = name;

    buildDisplayBands(transitions, defaultValue, null, colors, false);
    }

    public void initialize(String name, CoreScheduleNode schedule, CoreDataSession cs, CoreNode defaultValue, String ignoreValue, CJDateContent dc)
        throws CoreExpressionException, CJDataValueException
    {
    ColorSet            colors;
    CoreNode		source, level;
	boolean             isWeekly;

    source = null;
	level = null;
	isWeekly = false;

	if (schedule != null)
		{
		// A CJException keeps whatever was assigned before it, so if the level lookup fails,
		// source is still set and the name still uses it, while the colors fall back to the result
		// color.
		try
			{
			source = schedule.getParent().getParent();
			// The level is chosen by the schedule's priority, so priority 3 reads "levels/3" under
			// the schedule's definition node.
			level = schedule.getCoreNodeAttribute(CoreNode.DEFINITION).evalToNode("levels/" + schedule.getAttribute(CoreNode.PRIORITY));

			isWeekly = (schedule.getNodeType() == 20);
			}
        catch (CJException ex) { }
		}
	colors = new ColorSet(cs, level, false);

	// Produces names like "Pump @ Site", which getBaseName later splits at the '@'.
	if (source == null)
        this.name = name;
    else
        this.name = schedule.getDisplayName() + " @ " + source.getDisplayName();

    buildDisplayBands(schedule == null ? null : schedule.getEffectiveTransitions(dc), defaultValue, ignoreValue, colors, isWeekly);
    }


    private void buildDisplayBands(List transitions, CoreNode defaultValue, String ignoreValue, ColorSet colors, boolean weekly)
        throws CJDataValueException
    {
    ScheduleSegment     segment;
	Transition          trans;
    int                 i, size;
	Transition 			nextTrans;
	CoreNode   			valueNode;

	trans = null;
	size = 1;

	// With no transitions, size stays 1, so the loop runs once and never indexes the null or empty
	// list.
	if ((transitions != null) && (transitions.size() != 0))
		{
		trans = (Transition)transitions.get(0);
		size = transitions.size();
		}
	else
		trans = new Transition(0, defaultValue);

	// create a leading segment for the time before the first transition
	if(trans.getTime() != 0)
		{
        // A first transition at time 360 gives a default-built segment of width 360 ahead of it.
        segment = new ScheduleSegment();

		// set the width of the segment and add the segment to the list
		segment.setWidth(trans.getTime());
        segments.add(segment);
		}

	// build a segment for each transition
	for (i = 0; i < size; i++)
		{
		// The last transition gets a null successor, so trans is never advanced past the final
		// element.
		nextTrans = null;
		if (i != (size - 1))
			nextTrans = (Transition)transitions.get(i + 1);
			
		// get the value of the current transition
		valueNode = trans.getValue();
		
		// create the next segment
		segment = new ScheduleSegment(nextTrans, trans, valueNode, ignoreValue, colors.resultRgb, colors.resultDarkRgb, weekly);

        segments.add(segment);

        // advance the current transition
		if(nextTrans != null)
			trans = nextTrans;
		}
    }

    public String getName() { return name; }

    public String getBaseName() {
        // Keeps everything before the first '@', including the space, so "Pump @ Site" gives "Pump
        // ".
        return name.indexOf('@') >= 0 ? name.substring(0,name.indexOf('@')) : name;
    }

    public List getSegments() { return segments; }

    class ColorSet {
        int resultRgb;
        int resultDarkRgb;

        ColorSet(CoreDataSession cs, CoreNode level, boolean resultBand)
            throws CJDataValueException, CoreExpressionException
        {
            // Colors are kept as 0x01000000 plus a 24-bit value; a "none" level color or a missing
            // level child leaves both at this base.
            resultRgb = 0x01000000;
            resultDarkRgb = 0x01000000;

            CoreNode root = cs.getRoot();
		    CoreIntegerNode  colorNode = null;

            if (resultBand) {
                try {
                    colorNode = (CoreIntegerNode)root.evalToNode("/defs/ui/colors/result");
                    CoreIntegerNode resultDarkColor = (CoreIntegerNode)root.evalToNode("/defs/ui/colors/result_dark");
                    resultRgb = 0x01000000 + colorNode.getValue();
                    resultDarkRgb = 0x01000000 + resultDarkColor.getValue();
                }
                catch (CJException cje) {
                    // Unlike the level path, a failed result lookup sets both colors to 0 rather
                    // than to the base.
                    resultRgb = 0;
                    resultDarkRgb = 0;
                }
                return;
            }

			if(level == null)
			    colorNode = (CoreIntegerNode)root.evalToNode("/defs/ui/colors/result");
			else
				{
                try
                    {
                    String colorValue = level.getChild("color").getValueString();
                    if (colorValue.equalsIgnoreCase("none"))
					    colorNode = null;
                    else
                        colorNode = (CoreIntegerNode)root.evalToNode("/defs/ui/colors/" + colorValue);
                    }
                catch (CJException ex) { }
				}

            if (colorNode != null)
                {
                resultRgb = 0x01000000 + colorNode.getValue();
                // The dark color is a sibling with a "_dark" suffix. Without one, each channel is
                // halved and re-masked so a low bit cannot spill into the next channel, e.g.
                // 0x01FF8040 gives 0x017F4020.
                try
                    {
                    CoreIntegerNode         rgbDark;

                    rgbDark = (CoreIntegerNode)colorNode.evalToNode("~parent/" + colorNode.getReferenceName() + "_dark");
                    resultDarkRgb = 0x01000000 + rgbDark.getValue();
                    }
                catch (Exception ex)
                    {
                    // no dark color defined, so halve each color channel
                    resultDarkRgb = 0x01000000 +
                        ((resultRgb & 0x00ff0000) / 2 & 0x00ff0000) +
                        ((resultRgb & 0x0000ff00) / 2 & 0x0000ff00) +
                        ((resultRgb & 0x000000ff) / 2 & 0x000000ff);
                    }
                }
        }
    }
}
