/*
 * Holds a property group path in one of two forms, a list of unsigned numbers or a string. A
 * Gen5Type records which form path holds, so the casts in the getters and encoders are valid.
 * encodePath writes the number list wrapped in opening and closing tag 0, or the string as a
 * character string under tag 1. decodePath reads either form back into the same object, picking
 * the variant from the context tag. Equality, hash and toString follow the same type switch.
 */
package com.callazo.green.core.comm.gen5;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;

import java.util.ArrayList;
import java.util.List;

public class Gen5PropertyGroupPath {
    private Object path;
    private Gen5Type type;

    /**
     * An Undefined path is a target for decodePath; encoding it throws CommException with code
     * 112.
     */
    public Gen5PropertyGroupPath() {
        this.type = Gen5Type.Undefined;
    }

    public Gen5PropertyGroupPath(String pathString) {
        this.path = pathString;
        this.type = Gen5Type.String;
    }

    public Gen5PropertyGroupPath(List<Integer> path) {
        this.path = path;
        this.type = Gen5Type.Binary;
    }

    public Gen5Type getType() {
        return this.type;
    }

    public void encodePath(ASNBuffer buffer) throws CommException {
        if (type == Gen5Type.Binary) {
            encodeBinary(buffer);
        } else if (type == Gen5Type.String) {
            encodeString(buffer);
        } else {
            throw new CommException("Cannot encode undefined property group path.", 112);
        }
    }

    public void decodePath(ASNBuffer buffer) throws CommException {
        // The type is reset before reading, so if the next tag is neither 0 nor 1, the exception
        // leaves the type Undefined while path keeps its old value.
        type = Gen5Type.Undefined;
        if (buffer.isContext(Gen5Constants.CONTEXT_GROUP_PATH_BINARY)) {
            decodeBinary(buffer);
        } else if (buffer.isContext(Gen5Constants.CONTEXT_GROUP_PATH_STRING)) {
            decodeString(buffer);
        } else {
            throw new CommException("Cannot decode undefined property group path. Unknown context " +
                    buffer.getContext(), 112);
        }
    }

    private void encodeBinary(ASNBuffer buffer) throws CommException {
        buffer.encodeOpen(Gen5Constants.CONTEXT_GROUP_PATH_BINARY);
        List<Integer> pathList = (List<Integer>) path;
        for (Integer integer : pathList) {
            // Each element is written with application tagging; for [1000, 1008] the output is
            // open tag 0, unsigned 1000, unsigned 1008, close tag 0.
            buffer.encodeUnsigned(-1, integer);
        }
        buffer.encodeClose(Gen5Constants.CONTEXT_GROUP_PATH_BINARY);
    }

    private void decodeBinary(ASNBuffer buffer) throws CommException {
        List<Integer> pathList = new ArrayList<>();
        buffer.decodeOpen(Gen5Constants.CONTEXT_GROUP_PATH_BINARY);
        // Reads unsigned values until closing tag 0; an immediate close gives an empty list.
        while (!buffer.isClose(Gen5Constants.CONTEXT_GROUP_PATH_BINARY)) {
            pathList.add(buffer.decodeUnsigned(-1));
        }
        buffer.decodeClose(Gen5Constants.CONTEXT_GROUP_PATH_BINARY);
        this.path = pathList;
        this.type = Gen5Type.Binary;
    }

    private void encodeString(ASNBuffer buffer) throws CommException {
        buffer.encodeCharacterString(Gen5Constants.CONTEXT_GROUP_PATH_STRING, (String) this.path, (byte) 0);
    }

    private void decodeString(ASNBuffer buffer) throws CommException {
        this.path = buffer.decodeCharacterString(Gen5Constants.CONTEXT_GROUP_PATH_STRING);
        this.type = Gen5Type.String;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Gen5PropertyGroupPath)) return false;

        Gen5PropertyGroupPath other = (Gen5PropertyGroupPath) o;

        // Two distinct Undefined paths are never equal, and an Undefined path hashes by its type
        // alone.
        if (this.type != other.type) return false;
        if (this.type == Gen5Type.Binary)
            return binaryEquals(other);
        else if (this.type == Gen5Type.String)
            return this.path.equals(other.path);

        return false;
    }

    @Override
    public int hashCode() {
        int result = this.type.hashCode();
        if (this.type == Gen5Type.Binary)
            result = binaryHash(result);
        else if (this.type == Gen5Type.String)
            result = 31 * result + this.path.hashCode();

        return result;
    }

    private boolean binaryEquals(Gen5PropertyGroupPath other) {
        List<Integer> thisPath = (List<Integer>) this.path;
        List<Integer> otherPath = (List<Integer>) other.path;

        // A null number list never matches, not even another null list.
        return (thisPath != null && thisPath.equals(otherPath));
    }

    private int binaryHash(int result) {
        List<Integer> thisPath = (List<Integer>) this.path;
        return 31 * result + thisPath.hashCode();
    }

    public String getStringPath() {
        return (String) this.path;
    }

    public List<Integer> getNumericPath() {
        return (List<Integer>) this.path;
    }

    /**
     * A number path [1000, 1008] prints as <1000><1008>, a string path as the string in angle
     * brackets, and an Undefined path as <???>.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (this.type == Gen5Type.Binary) {
            List<Integer> pathList = (List<Integer>) this.path;
            for (Integer integer : pathList) {
                builder.append("<").append(integer).append(">");
            }
        } else if (this.type == Gen5Type.String) {
            builder.append("<").append(this.path).append(">");
        } else {
            builder.append("<").append("???").append(">");
        }
        return builder.toString();
    }
}
