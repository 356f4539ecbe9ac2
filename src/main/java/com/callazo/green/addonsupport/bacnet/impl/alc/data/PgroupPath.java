/*
 * Identifies a group by an expression string or by a binary path of unsigned numbers, and expPath
 * records which form was given. The string constructor leaves an empty binary list, while both
 * list constructors leave the string null. isBinary and toString choose the form from that flag.
 */
package com.callazo.green.addonsupport.bacnet.impl.alc.data;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;
import com.callazo.green.addonsupport.bacnet.data.BACnetList;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.data.BACnetUnsigned;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class PgroupPath implements BACnetAny {
    private final boolean expPath;
    private final String expPathStr;
    private final BACnetList<BACnetUnsigned> binaryPathList;

    public PgroupPath(String expPathStr) {
        this.expPathStr = expPathStr;
        this.binaryPathList = new BACnetList<>(Collections.emptyList());
        expPath = true;
    }

    public PgroupPath(List<Integer> binaryPathList ) {
        // Each Integer is wrapped in a BACnetUnsigned; for example [1, 4] becomes a BACnetList of
        // the two unsigned values 1 and 4.
        this.binaryPathList = new BACnetList<>(binaryPathList.stream().map(BACnetUnsigned::new).collect(Collectors.toList()));
        expPathStr = null;
        expPath = false;
    }

    public PgroupPath(BACnetList<BACnetUnsigned> binaryPathList ) {
        // The given list is stored as passed, without wrapping its elements.
        this.binaryPathList = binaryPathList;
        expPathStr = null;
        expPath = false;
    }

    public boolean isBinary() {
        return !expPath;
    }

    /**
     * Wraps expPathStr in a new BACnetString on each call; for binary paths that field is null.
     */
    public BACnetString getPathString() {
        return new BACnetString(expPathStr);
    }

    public BACnetList<BACnetUnsigned> getBinaryPathList() {
        return binaryPathList;
    }

    @Override
    public String toString() {
        return "PgroupPath: " + (expPath ? expPathStr : binaryPathList.toString());
    }
}
