/*
 * Holds a property id that is either an integer (Binary) or a string (String), with the type
 * deciding which cast on id is valid. encodeId writes the bare value with an application tag,
 * unsigned or character string, and no wrapper. decodeId expects the value inside opening and
 * closing tag 0 and chooses the form from the application tag. The type switch also drives
 * equality, hash and toString.
 */
package com.callazo.green.core.comm.gen5;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;

public class Gen5PropertyId {
    private Object id;
    private Gen5Type type;

    public Gen5PropertyId(int id) {
        this.id = id;
        this.type = Gen5Type.Binary;
    }

    public Gen5PropertyId(String id) {
        this.id = id;
        this.type = Gen5Type.String;
    }

    /**
     * An Undefined id is a target for decodeId; encodeId throws CommException with code 112 for
     * it.
     */
    public Gen5PropertyId() {
        this.type = Gen5Type.Undefined;
    }

    public Gen5Type getType() {
        return this.type;
    }

    public String getStringId() {
        return (String) this.id;
    }

    public Integer getNumericId() {
        return (Integer) this.id;
    }

    public void encodeId(ASNBuffer buffer) throws CommException {
        if (type == Gen5Type.Binary) {
            encodeBinary(buffer);
        } else if (type == Gen5Type.String) {
            encodeString(buffer);
        } else {
            throw new CommException("Cannot encode unknown property id.", 112);
        }
    }

    public void decodeId(ASNBuffer buffer) throws CommException {
        // The type is reset first, so a value with any other application tag leaves the type
        // Undefined when the exception is thrown.
        this.type = Gen5Type.Undefined;
        buffer.decodeOpen(0);
        // application tag 2 is unsigned, 7 is character string
        if (buffer.isTagType((byte) 2)) {
            decodeBinary(buffer);
        } else if (buffer.isTagType((byte) 7)) {
            decodeString(buffer);
        } else {
            throw new CommException("Cannot decode property id.", 112);
        }
        buffer.decodeClose(0);
    }

    private void encodeBinary(ASNBuffer buffer) throws CommException {
        buffer.encodeUnsigned(-1, (Integer) this.id);
    }

    private void decodeBinary(ASNBuffer buffer) throws CommException {
        this.id = buffer.decodeUnsigned(-1);
        this.type = Gen5Type.Binary;
    }

    private void encodeString(ASNBuffer buffer) throws CommException {
        buffer.encodeCharacterString(-1, (String) this.id, (byte) 0);
    }

    private void decodeString(ASNBuffer buffer) throws CommException {
        this.id = buffer.decodeCharacterString(-1);
        this.type = Gen5Type.String;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Gen5PropertyId)) return false;

        Gen5PropertyId other = (Gen5PropertyId) o;

        if (this.type != other.type) return false;
        if (this.type == Gen5Type.Binary)
            return binaryEquals(other);
        else if (this.type == Gen5Type.String)
            return this.id.equals(other.id);

        return false;
    }

    @Override
    public int hashCode() {
        // An Undefined id hashes by its type alone and is equal only to itself.
        int result = this.type.hashCode();
        if (this.type == Gen5Type.Binary)
            result = binaryHash(result);
        else if (this.type == Gen5Type.String)
            result = 31 * result + this.id.hashCode();

        return result;
    }

    private boolean binaryEquals(Gen5PropertyId other) {
        // Unboxing to int compares values; comparing the Integer objects with == would test
        // identity and could fail for equal values outside the small cached range.
        int thisPath = (Integer) this.id;
        int otherPath = (Integer) other.id;

        return (thisPath == otherPath);
    }

    private int binaryHash(int result) {
        return 31 * result + ((Integer) this.id).intValue();
    }

    /**
     * Id 42 prints as <42>, a string id as that string in angle brackets, and Undefined as <???>.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("<");
        if (this.type == Gen5Type.Binary)
            builder.append(((Integer) this.id).intValue());
        else if (this.type == Gen5Type.String)
            builder.append((String) this.id);
        else
            builder.append("???");
        builder.append(">");
        return builder.toString();
    }
}
