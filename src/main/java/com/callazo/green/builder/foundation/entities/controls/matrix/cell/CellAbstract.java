/*
 * Base for cells that never collapse unless a subclass overrides isCollapsed.
 */
package com.callazo.green.builder.foundation.entities.controls.matrix.cell;

abstract public class CellAbstract<CellType extends CellAbstract>  implements Cell<CellType> {

    @Override
    public boolean isCollapsed() {
        return false;
    }
}
