/*
 * Declares an entity made of other entities, with member storage, bulk movement by offset and
 * bounds recalculation.
 */
package com.callazo.green.builder.foundation.entities;

import java.util.List;

public interface Group extends Entity {
    void setGroupables(List groupables);
    List getGroupables();
    void setGroupablesLocation(int xOffset, int yOffset);
    void resetBounds();

	void swapEntityReference(Entity oldEntity, Entity newEntity);

	int size();
}
