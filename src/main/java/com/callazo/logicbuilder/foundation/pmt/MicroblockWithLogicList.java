/*
 * Pairs a Microblock with a LogicList, neither reassigned after construction. equals and hashCode
 * compare both fields, treating two nulls as equal, so instances holding the same pair match in
 * lists and hash-based collections.
 */
package com.callazo.logicbuilder.foundation.pmt;

import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

public class MicroblockWithLogicList {
    private Microblock microblock;
    private LogicList logicList;

    public MicroblockWithLogicList(Microblock microblock, LogicList logicList) {
        this.microblock = microblock;
        this.logicList = logicList;
    }

    public Microblock getMicroblock() {
        return microblock;
    }

    public LogicList getLogicList() {
        return logicList;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MicroblockWithLogicList that = (MicroblockWithLogicList) o;

        if (logicList != null ? !logicList.equals(that.logicList) : that.logicList != null) return false;
        if (microblock != null ? !microblock.equals(that.microblock) : that.microblock != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines both hashes in the usual 31-multiplier way, with a null field counting as 0,
        // which keeps hashCode consistent with equals.
        int result = microblock != null ? microblock.hashCode() : 0;
        result = 31 * result + (logicList != null ? logicList.hashCode() : 0);
        return result;
    }
}
