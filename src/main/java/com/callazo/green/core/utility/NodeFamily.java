/*
 * Maps node types to a small set of UI families through a single switch in getNodeFamily(short);
 * the CoreNode overloads read a node's type and compare families through that switch. Types 2 and
 * 3 print a warning to standard output and, like any type not listed, map to Unknown.
 */
package com.callazo.green.core.utility;

import com.callazo.green.core.data.CoreNode;

/**
 * Describes the family of CoreNode types -- particularly as it pertains to UI.
 */
public enum NodeFamily
{
    /**
     * Unknown is the answer for any type the switch does not list.
     */
    Unknown,
    Equipment,
    Device,
    Point,
    Area,
    Root,
    Driver;

    public static NodeFamily getNodeFamily(CoreNode targetCoreNode)
    {
        return NodeFamily.getNodeFamily(targetCoreNode.getNodeType());
    }

    public static boolean areInSameNodeFamily(CoreNode targetCoreNodeA, CoreNode targetCoreNodeB)
    {
        NodeFamily nodeFamilyA = NodeFamily.getNodeFamily(targetCoreNodeA);
        NodeFamily nodeFamilyB = NodeFamily.getNodeFamily(targetCoreNodeB);
        // Two nodes of unlisted types both map to Unknown, so they compare as the same family.
        return nodeFamilyA == nodeFamilyB;
    }

    // Use this as the ultimate NodeFamily determiner. Traversal methods can use this to
    //      determine what type of node is being traversed by view.
    public static NodeFamily getNodeFamily(short nodeType)
    {
        // Each listed type returns at once, while the break paths for types 2 and 3 and for the
        // default all reach the final return of Unknown.
        switch (nodeType)
        {
            // references and links can't have families
            case 2:
            case 3: {
                // Only a warning is printed and no exception is thrown, so callers still receive
                // Unknown.
                System.out.println("    *******\n" +
                        "    *******\n" +
                        "    getNodeFamily called with link or ref!\n" +
                        "    *******\n" +
                        "    *******");
                break;
            }
            // point nodes
            case 29:
            case 211:
            case 212:
            case 213:
            case 214:
            case 215:
            case 216:
            case 217:
            case 218:
            case 219:
            case 225:
            case 241:
            case 242:
            case 243:
            case 244:
            case 245:
            case 246:
            case 247:
            case 248:
            case 249:
            case 250:
            case 251:
            case 252:
            case 256:
            case 270:
            case 274:
            case 277:
            case 506:
            case 508:
            case 509:
                return Point;

            // device-type nodes
            case 203:
            case 204:
            case 231:
            case 232:
            case 233:
            case 234:
            case 235:
            case 236:
            case 237:
            case 238:
            case 239:
            case 240:
            case 301:
            case 305:
            case 310:
            case 311:
            case 601:
            case 602:
            case 606:
            case 607:
                return Device;

            // equipment-type nodes
            case 205:
            case 207:
            case 255:
            case 302:
            case 303:
            case 307:
                return Equipment;

            // areas and containers
            case 9:
            case 67:
            case 68:
                return Area;

            // root of tree
            case 5:
            case 66:
                return Root;

            // device driver type
            case 253:
            case 306:
            case 603:
                return Driver;

            default:
                break;
        }
        return Unknown;
    }

    
}
