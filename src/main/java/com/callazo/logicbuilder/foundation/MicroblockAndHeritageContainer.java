/*
 * Holds a microblock together with its own heritage stack object and compares by value, so
 * instances can serve as keys in hash-based sets and maps.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.microblock.Microblock;

/**
 * Pairs a microblock with a copy of its MultiblockHeritageStack. Two containers are equal
 * only when both the microblock and the heritage stack are equal.
 */
public class MicroblockAndHeritageContainer {
    private Microblock microblock;
    private MultiblockHeritageStack multiblockHeritageStack;

    public MicroblockAndHeritageContainer(Microblock microblock, MultiblockHeritageStack multiblockHeritageStack) {
        this.microblock = microblock;
        // A new stack object is built from the argument, so the container never holds the caller's
        // stack object itself.
        this.multiblockHeritageStack = new MultiblockHeritageStack(multiblockHeritageStack);
    }

    public Microblock getMicroblock() {
        return microblock;
    }

    public MultiblockHeritageStack getMultiblockHeritageStack() {
        return multiblockHeritageStack;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MicroblockAndHeritageContainer that = (MicroblockAndHeritageContainer) o;

        if (microblock != null ? !microblock.equals(that.microblock) : that.microblock != null) return false;
        if (multiblockHeritageStack != null ? !multiblockHeritageStack.equals(that.multiblockHeritageStack) : that.multiblockHeritageStack != null)
            return false;

        return true;
    }

    public int hashCode() {
        int result = microblock != null ? microblock.hashCode() : 0;
        // Uses the usual 31-multiplier combination with null counted as 0, e.g. hashes 5 and 2
        // give 31*5+2 = 157; it agrees with equals because both read the same two fields.
        result = 31 * result + (multiblockHeritageStack != null ? multiblockHeritageStack.hashCode() : 0);
        return result;
    }
}
