/*
 * Holds several encodable alternatives plus a selected context number, and encodes or decodes only
 * the selected alternative, wrapped in opening and closing tags that carry this object's own
 * context. The selection is found again on each access by searching the alternatives' contexts.
 */
package com.callazo.green.comm.objects.primitives;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.commbase.api.CommException;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class BACnetChoice extends AbstractEncodable{

    private Encodable[] encodableChoices;
    /**
     * -1 means nothing is selected yet. getCurrent then falls back to the first alternative, and
     * the first decode replaces -1 with the context read from the buffer.
     */
    private int currentChoice = -1;

    public BACnetChoice(@NotNull Encodable... encodableChoices){
        this.encodableChoices = encodableChoices;
    }

    public BACnetChoice(int context, boolean writable, @NotNull Encodable... encodableChoices){
        super(context, writable);
        this.encodableChoices = encodableChoices;
    }

    public Encodable[] getChoices() {
        return encodableChoices;
    }

    protected void setChoices(Encodable... choices) {
        this.encodableChoices = choices;
    }

    /**
     * Searches the contexts in order, and on duplicates the first match wins. A context with no
     * match yields the first alternative, and only an empty array yields null.
     */
    protected Encodable getChoiceByContext(int context){
        for (Encodable choice : encodableChoices) {
            if (choice.getContext() == context) return choice;
        }
        if (encodableChoices.length > 0){
            return Arrays.stream(encodableChoices).findFirst().get();
        } else {
            return null;
        }
    }

    public Encodable getCurrent(){
        return getChoiceByContext(currentChoice);
    }

    public int getCurrentChoice(){
        return currentChoice;
    }

    public void setCurrentChoice(int choice){
        currentChoice = choice;
    }

    @Override
    public void encodeProperty(ASNBuffer buf) throws CommException{
        buf.encodeOpen(getContext());
        getCurrent().encodeProperty(buf);
        buf.encodeClose(getContext());
    }

    @Override
    public void decodeProperty(ASNBuffer buf) throws CommException{
        buf.decodeOpen(getContext());
        // The buffer's context is taken only while the choice is unset. A choice set earlier by
        // setCurrentChoice or by a previous decode is kept.
        if (currentChoice == -1) currentChoice = buf.getContext();
        getCurrent().decodeProperty(buf);
        buf.decodeClose(getContext());
    }

    @Override
    public String toString(){
        return "CHOICE:" + currentChoice + "?" + getCurrent().toString();
    }
}
