/*
 * Represents one microblock of an equipment's control program for display: its lower-cased
 * reference name, display name, drawing box and whether its definition has a logic template.
 * ControlProgramInfo first filters blocks through isInInstance, then constructs one per block with
 * a shared EquipmentDefinitionBuilder. For equipment node types 302 and 306, both the presence
 * test and the display name are read under the "legacy_fb" subtree; other types read the
 * equipment's direct children. isDefaultRefname tells apart names that follow the
 * letter-then-digits pattern.
 */
package com.callazo.green.web.controlprogram;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreMissingDataException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.MetaMicroblockDefinitionBuilder;

import java.awt.Rectangle;

public class Microblock
{
    private static final CJTrace trace = new CJTrace(Microblock.class);
    private String referenceName = null;
    private String displayName = null;
    private Rectangle extents;

    private int x = Integer.MIN_VALUE;
    private int y = Integer.MIN_VALUE;

    private boolean hasLogicTemplate = false;

    Microblock(CoreEquipmentNode eqNode, CoreNode blockNode, EquipmentDefinitionBuilder builder)
    {
        // Lower-casing here means getDisplayName's fallback, and any later comparison of
        // referenceName, works on the lower-cased form.
        this.referenceName = blockNode.getReferenceName().toLowerCase();
        this.displayName = getDisplayName(eqNode, referenceName);

        try
        {
            // extents are stored as "x1,y1,x2,y2"
            CoreNode extentNode = blockNode.getChild("extents");
            String extentString = extentNode.getValueString();

            String[] points = extentString.split(",");

            // Anything other than exactly four comma-separated parts, such as "10,20,60", raises
            // CoreMissingDataException.
            if (points.length != 4) throw new CoreMissingDataException("extent string '" + extentString + "'is malformed");

            try
            {
                int x1 = Integer.parseInt(points[0]);
                int y1 = Integer.parseInt(points[1]);
                int x2 = Integer.parseInt(points[2]);
                int y2 = Integer.parseInt(points[3]);

                // Corners are turned into origin plus size. Example: "10,20,60,45" gives a
                // rectangle at (10,20) that is 50 wide and 25 high.
                extents = new Rectangle(x1, y1, x2-x1, y2-y1);
            }
            catch (NumberFormatException e)
            {
                throw new CoreMissingDataException("extent string '" + extentString + "'is malformed", e);
            }

            // Runs for every microblock built, ahead of the definition lookup.
            MetaMicroblockDefinitionBuilder.initialize();

            CoreNode cbsDef = builder.getCbsDef(blockNode);
            if (cbsDef.hasChild("logictemplate")) {
              hasLogicTemplate = true;
            }
          
        }

        catch (CoreNotFoundException e)
        {
            // Missing definitions are turned into the unchecked CoreIntegrityException, which is
            // not caught by ControlProgramInfo.loadMicroblocks and so ends the whole build.
            throw new CoreIntegrityException("Can't find microblock definintion", e);
        }
        catch (CoreExpressionException e)
        {
            throw new CoreIntegrityException("Can't find microblock definintion", e);
        }
    }

    /**
     * For node types 302 and 306, a block counts as present when "legacy_fb/ospace/<refname>"
     * evaluates without error. For other types it counts when the equipment has a direct child of
     * that name.
     */
    public static boolean isInInstance(CoreEquipmentNode eqNode, CoreNode blockNode)
    {
        boolean result = false;

        if ((eqNode.getNodeType() == 302) ||
            (eqNode.getNodeType() == 306))
        {
            try
            {
                eqNode.evalToNode("legacy_fb/ospace/" + blockNode.getReferenceName());
                result = true;
            }
            catch (CoreExpressionException e)
            {
                // nothing
            }
        }
        else
        {
            result = eqNode.hasChild(blockNode.getReferenceName());
        }

        return result;
    }

    /**
     * For node types 302 and 306, the matching child of "legacy_fb/parameters" is used, and its
     * "idal" value is preferred over "name". For other types, the equipment child's display name
     * is used. Failures fall through to the fallback below.
     */
    public static String getDisplayName(CoreEquipmentNode eqNode, String refName)
    {
        String result = null;

        if ((eqNode.getNodeType() == 302) ||
            (eqNode.getNodeType() == 306))
        {
            try
            {
                CoreNode parNode = eqNode.evalToNode("legacy_fb/parameters");

                if (parNode.hasChild(refName))
                {
                    CoreNode parChild = parNode.getExpectedChild(refName);

                    if (parChild.hasChild("idal"))
                        result = parChild.getExpectedChild("idal").getValueString();
                    else if  (parChild.hasChild("name"))
                        result = parChild.getExpectedChild("name").getValueString();
                }
            }
            catch (CoreExpressionException e)
            {
                // nothing
            }
        }
        else
        {
            try
            {
                result = eqNode.getChild(refName).getDisplayName();
            }
            catch (CoreNotFoundException e)
            {
                // nothing
            }
        }

        // Because the constructor passes a lower-cased name, the fallback shows it in upper case;
        // for example "m12" displays as "M12".
        if (result == null) result = refName.toUpperCase();

        return result;
    }

    public String getReferenceName() { return referenceName; }
    public String getDisplayName() { return displayName; }
    public int getX() { return (int) extents.getX(); }
    public int getY() { return (int) extents.getY(); }
    public Rectangle getExtents() { return extents; }
    public boolean hasLogicTemplate() { return hasLogicTemplate; }

    /**
     * Returns true if the reference name of this block looks like a block reference name
     * generated by the logic builder. This means a single letter, followed
     * only by digits.
     *
     * @return true if this microblock has a logic builder style reference name.
     */
    public boolean isDefaultRefname() {
        // Examples: "m12" and a lone "m" are true, since an empty remainder has no non-digit,
        // while "m1a" and "1m" are false.
        boolean result;

        // ensure first char is alpha
        if (Character.isLetter(referenceName.charAt(0))) {
            result = true;
            String lastPart = referenceName.substring(1);

            // ensure all chars after first are digits
            for (char nextChar : lastPart.toCharArray()) {
                if (!Character.isDigit(nextChar)) {
                    result = false;
                    break;
                }
            }
        } else {
            result = false;
        }

        return result;
    }
}
