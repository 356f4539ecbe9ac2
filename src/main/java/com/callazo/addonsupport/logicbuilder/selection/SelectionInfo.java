package com.callazo.addonsupport.logicbuilder.selection;

/**
 * <p>
 * Represents a selection of anything within a Control Program.
 */
public interface SelectionInfo
{
    /**
     * <p>
     * Gets the number of selected microblocks.
     *
     * @return the number of microblocks that are selected. May be zero.
     */
    int getNumberOfMicroblocks();

    /**
     * <p>
     * Gets the number of selected figures.
     *
     * @return the number of figures that are selected. May be zero.
     */
    int getNumberOfFigures();

    /**
     * <p>
     * Gets the number of selected labels.
     *
     * @return the number of labels that are selected. May be zero.
     */
    int getNumberOfLabels();

    /**
     * <p>
     * Gets the number of selected wires.
     *
     * @return the number of wires that are selected. May be zero.
     */
    int getNumberOfWires();

    /**
     * Checks if this {@link SelectionInfo} is empty, i.e. if the following conditions are all met:
     * <ol>
     *     <li>no microblocks are selected</li>
     *     <li>no figures are selected</li>
     *     <li>no labels are selected</li>
     *     <li>no wires are selected</li>
     * </ol>
     *
     * @return <code>true</code> if this {@link SelectionInfo} is empty.
     */
    boolean isEmpty();
}
