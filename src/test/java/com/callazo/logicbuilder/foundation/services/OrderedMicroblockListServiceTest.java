package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.interfaces.EditOrderContainer;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The edit order kept across a delete and its undo, as DeleteService drives it: the deleted blocks
 * leave the order, the undo appends them again and the service puts each back where it stood. The
 * blocks are stand-ins that only have an id.
 */
class OrderedMicroblockListServiceTest
{
    private static Microblock block(long id)
    {
        // Any Microblock method other than the four below returns null.
        return (Microblock) Proxy.newProxyInstance(Microblock.class.getClassLoader(), new Class[]{Microblock.class},
                (proxy, method, args) -> switch (method.getName())
                {
                    case "getUniqueID" -> id;
                    // Identity equality, so removal and lookup match only the same block.
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> (int) id;
                    case "toString" -> "block " + id;
                    default -> null;
                });
    }

    @Test
    void undoOfADeleteWithABlockThatWasNotInTheOrder()
    {
        Microblock a = block(1), b = block(2), c = block(3), notInOrder = block(4);
        List<Microblock> order = new ArrayList<>(List.of(a, b, c));
        EditOrderContainer page = new EditOrderContainer()
        {
            public List<Microblock> getEditOrder() { return order; }
            // Searches only the blocks still in the order, so a removed block's id finds nothing.
            public Microblock getMicroblock(long id) { return order.stream().filter(m -> m.getUniqueID() == id).findFirst().orElse(null); }
            public LogicList getLogicList() { return null; }
        };
        OrderedMicroblockListService service = new OrderedMicroblockListService();
        // notInOrder was never in the order; only b leaves it, giving a, c.
        List<RemovedMicroblockIndex> removed = service.removeFromEditOrder(page, List.of(b, notInOrder));
        assertEquals(List.of(a, c), order);

        // the undo adds both blocks back at the end, then restores the order from before the delete
        service.appendToEndOfEditOrder(page, List.of(b, notInOrder));
        // Starting from a, c, b, notInOrder, the restore must give exactly a, b, c: b back at
        // index 1 and notInOrder out again.
        service.resetEditOrder(page, removed);
        assertEquals(List.of(a, b, c), order);
    }
}
