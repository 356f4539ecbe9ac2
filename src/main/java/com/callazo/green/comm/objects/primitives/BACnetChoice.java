/*
 * Holds a fixed set of alternative encodables and marks one as current by its context number.
 * Encoding writes the current alternative between an opening and a closing tag of the choice's own
 * context, and decoding picks the alternative from the tag it meets.
 */
package com.callazo.green.comm.objects.primitives;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class BACnetChoice extends AbstractEncodable  {
    /**
     * Starts at 0, so a new choice selects the alternative with context 0, or the first one if
     * none has it.
     */
    private int currentChoice;
    private Encodable[] encodableChoices;

    public BACnetChoice(@NotNull Encodable... encodableChoices) {
        this.encodableChoices = encodableChoices;
    }

    public BACnetChoice(int context, boolean writable, @NotNull Encodable ... encodableChoices) {
        super(context, writable);
        this.encodableChoices = encodableChoices;
    }

    public Encodable[] getChoices() {
        return encodableChoices;
    }

    protected void setChoices(Encodable ... choices) {
        encodableChoices = choices;
    }

    // falls back to the first choice when no choice has the given context
    protected Encodable getChoiceByContext(int context) {
        for (Encodable choice : encodableChoices) {
            if (choice.getContext() == context) return choice;
        }
        if (encodableChoices.length>0){
            return Arrays.stream(encodableChoices).findFirst().get();
        }
        // With no alternatives, this returns null.
        return null;
    }

    public Encodable getCurrent() {
        return getChoiceByContext(currentChoice);
    }

    public int getCurrentChoice() {
        return currentChoice;
    }

    public void setCurrentChoice(int choice) {
        currentChoice = choice;
    }

    @Override
    public void encodeProperty(ASNBuffer buf) throws CommException {
        buf.encodeOpen(getContext());
        getCurrent().encodeProperty(buf);
        buf.encodeClose(getContext());
    }

    @Override
    public void decodeProperty(ASNBuffer buf) throws CommException {
        buf.decodeOpen(getContext());
        // The context reported by the buffer after the opening tag selects the alternative. With
        // time, unsigned and date-time at 0, 1 and 2, a tag of context 2 selects the date-time.
        currentChoice = buf.getContext();
        // The chosen alternative object itself is decoded into, so the instance returned by
        // getChoices changes too.
        getCurrent().decodeProperty(buf);
        buf.decodeClose(getContext());
    }

    @Override
    public String toString() {
        // Prints the current context and value, as in CHOICE:1?... for context 1.
        return "CHOICE:"+currentChoice+"?"+getCurrent().toString();
    }
}
