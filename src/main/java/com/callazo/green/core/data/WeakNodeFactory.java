/*
 * Builds the node object for one DbNodeData record by choosing a concrete class from the record's
 * node type field. A session flag can skip the type lookup so that a plain WeakNode is returned
 * while types may be changing. Otherwise the numeric type selects either the base WeakNode or one
 * of the specialised node classes, and a type with no case raises a runtime exception. The session
 * held by the factory and the given data object are passed unchanged to whichever constructor is
 * chosen, and each call constructs a new object rather than reusing one.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJRuntimeException;

/**
 * Utility which creates a node from its node_type field.
 */

public final class WeakNodeFactory implements CoreNodeFactory
{
    /**
     * Session handed to each node built here; WeakNode's constructor registers its weak reference
     * on this session's nodeWeakRefQueue, so WeakNodes made here are tracked by this session. The
     * field is assigned only in the constructor.
     */
    private WeakDataSession session;

    public WeakNodeFactory(WeakDataSession session)
    {
        this.session = session;
    }

    /**
     * Each branch either constructs a new node or throws, so callers that need one object per dbid
     * must look in their own cache before calling.
     */
    public BaseNode createNode(DbNodeData data)
    {
        // Checked before the type field is read, so in this mode a record whose type is missing,
        // stale or unlisted still yields a WeakNode instead of an exception.
        if(session.isInNodeTypeChangeMode())
        {
            // If in node change mode, then it is possible that the node type has
            // changed underneath us and we don't want to cause an error.  We
            // are only guaranteed to know the node's dbId.

            return new WeakNode(session, data);
        }

        // A record without NODE_TYPE reads as -1, which has no case and so reaches the default
        // branch, giving the message ending "node type -1".
        short nodetype = data.getShort(CoreNode.NODE_TYPE, (short) -1);

        // Types not listed fall to default; a new type needs its own case label here, or creating
        // a node of that type will throw.
        switch (nodetype)
        {
            case 1:
                return new WeakNode(session, data);
            case 2:
            case 71:
                return new CoreLinkNode(session, data);
            case 3:
                return new CoreReferenceNode(session, data);
            case 4:
            case 7:
            case 72:
            case 73:
            case 74:
                return new WeakNode(session, data);
            case 5:
                return new CoreTreeNode(session, data);

            // Like the other WeakNode groups below, this one builds the base class; moving a type
            // out to a subclass changes the object built for that type in sessions using this
            // factory.
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 34:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 61:
            case 66:
            case 67:
            case 68:
                return new WeakNode(session, data);

            // Schedule nodes
            case 20:
                return new CoreScheduleWeeklyNode(session, data);
            case 21:
                return new CoreScheduleDateNode(session, data);
            case 22:
                return new CoreScheduleRangeNode(session, data);
            case 23:
                return new CoreScheduleCalendarNode(session, data);
            case 24:
                return new CoreScheduleListNode(session, data);
            case 25:
                return new CoreScheduleWildcardNode(session, data);

            case 26:
                return new WeakNode(session, data);

            case 27:
            case 28:
            case 29:
                return new WeakNode(session, data);

            case 31:
            case 32:
            case 33:
            case 36:
            case 37:
            case 38:
            case 39:
            case 41:
            case 42:
            case 70:
            case 75:
                return new WeakNode(session, data);

            case 35:
            case 40:
            case 43:
                return new CoreReportNode(session, data);

            case 50:
                return new CoreScheduleContNode(session, data);

            case 51:
                return new CoreScheduleDatedWeeklyNode(session, data);

            case 52:
            case 54:
            case 55:
            case 56:
                return new WeakNode(session, data);

            case 57:
            case 58:
            case 59:
            case 60:
            case 62:
            case 64:
            case 65:
            case 69:
                return new WeakNode(session, data);
            case 63:
                return new WeakNode(session, data);

            case 76:
            case 77:
            case 78:
            case 79:
                return new WeakNode(session, data);

            // CoreSiteNode is chosen for 105 only.
            case 105:
                return new CoreSiteNode(session, data);

            case 106:
            case 107:
            case 108:
            case 617:
                return new WeakNode(session, data);
            case 200:
                return new WeakNode(session, data);

            // BACnet Networks
            case 201:
            case 202:
                return new CoreBACnetNetwork(session, data);

            // BACnet Devices
            case 203:
            case 204:
                return new CoreBACnetHWDevice(session, data);

            // BACnet Equipments
            case 205:
            case 255:
                return new CoreBACnetEquipmentNode(session, data);
            // Same class as the 205 and 255 group; the groups are separate labels, so changing the
            // class for one group does not change the other.
            case 207:
            case 253:
                return new CoreBACnetEquipmentNode(session, data);

            // BACnet Objects
            case 209:
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
            case 215:
            case 216:
            case 217:
            case 218:
            case 219:
            case 220:
            case 221:
            case 222:
            case 223:
            case 224:
            case 225:
            case 226:
            case 227:
            case 228:
            case 229:
            case 230:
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
            case 254:
            case 257:
            case 258:
            case 259:
            case 260:
            case 261:
            case 262:
            case 263:
            case 264:
            case 265:
            case 266:
            case 267:
            case 268:
            case 271:
            case 275:
            case 276:
            case 283:
            case 284:
            case 286:
            case 287:
            case 290:
            case 291:
            case 292:
            case 293:
                return new CoreBACnetObjectNode(session, data);

            // These types map to CoreBACnetHWDevice, the same class as 203 and 204, although the
            // block sits between object-node groups.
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
                return new CoreBACnetHWDevice(session, data);

            case 256:
            case 269:
            case 270:
            case 272:
            case 273:
            case 274:
            case 277:
            case 278:
            case 279:
            case 285:
            case 288:
            case 289:
                return new WeakNode(session, data);

            case 280:
            case 281:
            case 282:
                return new CoreBACnetObjectNode(session, data);

            // CMnet Networks
            case 300:
                return new CoreCMnetNetwork(session, data);

            // CMnet Devices
            case 301:
                return new CoreCMnetHWDevice(session, data);

            // CMnet Equipments
            case 302:
            case 303:
            case 306:
            case 307:
                return new CoreCMnetEquipmentNode(session, data);

            // Types 302 to 312 mix equipment, object-node and HW-device classes from one label to
            // the next, so each label must be checked on its own before editing.
            case 304:
                return new CoreCMnetObjectNode(session, data);
            case 305:
                return new CoreCMnetHWDevice(session, data);
            case 308:
            case 309:
            case 341:
                return new CoreCMnetObjectNode(session, data);
            case 310:
            case 311:
                return new CoreCMnetHWDevice(session, data);
            case 312:
                return new CoreCMnetObjectNode(session, data);

            // From here the cases choose classes such as CoreUnsignedNode, CoreStringNode and
            // CoreRealNode instead of network, device or equipment classes.
            case 313:
            case 314:
            case 334:
                return new CoreUnsignedNode(session, data);

            case 315:
            case 332:
            case 333:
            case 335:
            case 337:
            case 338:
            case 339:
                return new CoreStringNode(session, data);

            case 316:
            case 317:
                return new CoreOctetStringNode(session, data);

            case 318:
            case 319:
            case 340:
                return new CoreRealNode(session, data);

            case 320:
            case 321:
            case 322:
            case 323:
            case 329:
            case 330:
            case 331:
                return new CoreBooleanNode(session, data);

            case 324:
                return new CoreBitStringNode(session, data);

            case 325:
            case 328:
                return new CoreTimeNode(session, data);

            case 326:
                return new CoreDateNode(session, data);

            case 327:
            case 336:
                return new CoreIntegerNode(session, data);

            case 342:
                return new CoreCMnetObjectNode(session, data);
            case 343:
                return new CoreCMnetObjectNode(session, data);
            case 344:
                return new CoreCMnetObjectNode(session, data);
            case 345:
                return new CoreCMnetObjectNode(session, data);

            case 346:
            case 347:
            case 409:
                return new CoreEnumeratedNode(session, data);

            // BACnet data values
            case 400:
                // In this block most types get their own class; 400, 413 and 417 are the ones that
                // fall back to the base WeakNode.
                return new WeakNode(session, data);
            case 401:
                return new CoreBooleanNode(session, data);
            case 402:
                return new CoreUnsignedNode(session, data);
            case 403:
                return new CoreIntegerNode(session, data);
            case 404:
                return new CoreRealNode(session, data);
            case 405:
                return new CoreDoubleNode(session, data);
            case 406:
                return new CoreOctetStringNode(session, data);
            case 407:
                return new CoreStringNode(session, data);
            case 408:
                return new CoreBitStringNode(session, data);
            case 410:
                return new CoreDateNode(session, data);
            case 411:
                return new CoreTimeNode(session, data);
            case 412:
                return new CoreObjIdNode(session, data);
            case 413:
                return new WeakNode(session, data);
            case 414:
                return new CoreCachedEnumNode(session, data);
            case 415:
                return new CoreCachedRealNode(session, data);
            case 416:
                return new CoreCachedUnsignedNode(session, data);
            case 417:
                return new WeakNode(session, data);

            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 505:
            case 506:
                return new WeakNode(session, data);

            // 507 is the only type in the 500 to 510 range with a class other than WeakNode.
            case 507:
                return new CoreDbChoiceNode(session, data);

            case 508:
                return new WeakNode(session, data);

            case 509:
                return new WeakNode(session, data);

            case 510:
                return new WeakNode(session, data);

            // The 599 to 622 range mixes Ccn classes, CoreBACnetObjectNode and the base class; 613
            // and 614 have no label here and so reach default, while 617 is handled above with 106
            // to 108.
            case 599:
                return new CoreCcnGroup(session, data);
            case 600:
                return new CoreCcnNetwork(session, data);
            case 601:
            case 602:
            case 606:
            case 607:
                return new CoreCcnHWDevice(session, data);
            case 603:
            case 605:
                return new CoreCcnEquipmentNode(session, data);
            case 604:
            case 608:
            case 611:
            case 612:
            case 615:
            case 619:
                return new WeakNode(session, data);
            case 609:
            case 610:
            case 616:
                return new CoreBACnetObjectNode(session, data);
            case 618:
                return new WeakNode(session, data);
            case 620:
                return new WeakNode(session, data);
            case 621:
            case 622:
                return new WeakNode(session, data);

            // Reached for any unlisted type, including the -1 used when NODE_TYPE is absent; the
            // unchecked exception goes to the caller of createNode instead of producing a fallback
            // node.
            default:
                throw new CJRuntimeException("CoreNodeFactory: no case for node type " + nodetype);
        }
    }
}
