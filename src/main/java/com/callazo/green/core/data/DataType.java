/*
 * Maps a node type code to a data type code, which callers use to decide how a node's value is
 * represented. The short overload is a fixed lookup in which each listed node type yields one code
 * and any unlisted type yields 0. The node overload lets an ANY_TYPE attribute on the node take
 * precedence over that lookup.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataType;

public class DataType extends CJDataType
{
    public static short getDataType(short nodeType)
    {
        switch (nodeType)
        {
            case 7:
            case 19:
            case 315:
            case 332:
            case 333:
            case 335:
            case 337:
            case 338:
            case 339:
            case 407:
                return (8);
            case 313:
            case 314:
            case 334:
            case 402:
            case 416:
                return (3);
            case 316:
            case 317:
            case 406:
                return (7);
            case 318:
            case 319:
            case 340:
            case 404:
            case 415:
                return (5);
            case 320:
            case 321:
            case 322:
            case 323:
            case 329:
            case 330:
            case 331:
            case 401:
                return (1);
            case 324:
            case 408:
                return (2);
            case 325:
            case 328:
            case 411:
                return (11);
            case 326:
            case 410:
                return (10);
            case 327:
            case 336:
            case 403:
                return (4);
            case 346:
            case 347:
            case 409:
            case 414:
                return (9);
            case 400:
                return (13);
            case 405:
                return (6);
            case 412:
                return (12);
            case 417:
                return (8);
            // 0 is returned for any node type not listed above.
            default:
                return (0);
        }
    }

    public static short getDataType(CoreNode node)
    {
        short retVal = 0;

        // When ANY_TYPE is present, its integer value is cast to short, with 8 as the default
        // handed to getIntAttribute; only nodes without the attribute use the node-type table.
        if (node.hasAttribute(CoreNodeConstants.ANY_TYPE))
            retVal = (short)node.getIntAttribute(CoreNodeConstants.ANY_TYPE, 8);
        else
            retVal = getDataType(node.getNodeType());

        return retVal;
    }
}
