/*
 * Builds the binary record for a select element whose options come from multistate values.
 * setOptions turns each value into an OptionObject, and any option with a function key makes the
 * whole select modal. write lays out a 14-byte header, a 6-byte value-and-offset entry per option,
 * a 12-byte softkey block when modal, the name and then the option strings. Every offset write
 * emits comes from the same sizes getSize adds up, so the two must change together.
 */
package com.callazo.green.builder.foundation.serialization.views.bacview.compiler;

import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewMultiStateValue;
import com.callazo.green.common.bacview.BacviewCharacterMap;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Class that encapsulates what has to be compiled to create a BACview Select element for a
 * screen.
 *
 */
public class SelectObject implements CompilerObject {
    /**
     * Written as the option count. It is set only by setNumberOfOptions, not taken from the
     * options array, so it has to be kept equal to that array separately.
     */
    private short numberOfOptions;
    private short currentOptionIndex = 0;    // Defaults to 0
    private short holdOptionIndex = 0;
    private short editable;
    private short fieldSize;
    private OptionObject[] options = new OptionObject[0];
    private String name = "";
    private boolean isModal = false;

    /**
     * Header emitted by write: a 4-byte name offset, then five shorts for the count, current
     * index, hold index, edit mode and field size.
     */
    private int initialSize = 14;

    public boolean isModal() {
        return isModal;
    }

    /**
     * Two non-modal options "On\0\0" and "Off\0" with name "Fan\0" give 14 + 4 + (6 + 4) * 2 = 38;
     * a modal select adds 12.
     */
    public int getSize() {
        int optionsSize = 0;
        for (OptionObject option : options)
            optionsSize += option.getSize();

        // 12 is the number of bytes used to store modal select information (4 bytes for actions
        // and 8 bytes for references)
        if (isModal) {
            optionsSize += 12;
        }

        return (initialSize + name.length() + optionsSize);
    }

    /**
     * Only the fixed 6-byte option entries are counted here, because the strings follow the name
     * and are placed through optionOffset below.
     */
    public void write(DataOutputStream data, int dataSize) {
        int optionsSize = 0;
        for (OptionObject option : options)
            optionsSize += option.getSizeWithoutStrings();

        // Add 12 for the modal section if there is one
        if (isModal) {
            optionsSize += 12;
        }

        int nameOffset = 0;
        if (name.length() > 0) {
            // The name starts right after the header, the option entries and the modal block. With
            // the getSize example, that is HEADER_DATA_SIZE + dataSize + 26.
            nameOffset = BacviewCompiler.HEADER_DATA_SIZE + dataSize + initialSize + optionsSize;
        }

        try {
            data.writeInt(nameOffset);                        //        4
            data.writeShort(numberOfOptions);                //        6
            data.writeShort(currentOptionIndex);                //        8
            data.writeShort(holdOptionIndex);                        //        10

            if (isModal) {                                        //        12
                // A modal select writes 3 in the edit-mode slot instead of the editable flag.
                data.writeShort(3);                // isModal == 3
            } else {
                data.writeShort(editable);
            }
            data.writeShort(fieldSize);                        //        14

            // The first option string follows the name, and each entry takes the running offset,
            // so the example's two strings sit at + 30 and + 34.
            int optionOffset = BacviewCompiler.HEADER_DATA_SIZE + dataSize + initialSize + optionsSize + name.length();
            // Calculate the offsets for the options
            for (OptionObject option : options) {
                // A NOP option, held as -1, is written with value 0.
                if (option.getValue() == (short) -1) {
                    data.writeShort(0);                            //        14 + optionsSize
                } else {
                    data.writeShort(option.getValue());            //        14 + optionsSize
                }
                data.writeInt(optionOffset);                //        16 + optionsSize
                optionOffset += option.getDescription().length();

            }

            // Place the modal information after the option values and offsets
            if (isModal) {

                // Bytes 0 to 3 hold the action for softkeys 1 to 4. Bytes 4 to 11 hold four
                // big-endian shorts with the matching option index, or 0xFFFF when no option uses
                // that key.
                byte[] modalObject = new byte[12];

                for (int index = 0; index < 4; index++) {
                    modalObject[index] = (byte) CompilerConstants.NO_ACTION;
                }

                // Initialize option index's to -1
                for (int index = 4; index < 12; index++) {
                    modalObject[index] = (byte) -1;
                }

                // Put in action and the option index
                // NOP options reset, everything else submits; unassigned softkeys stay NO_ACTION
                for (int index = 0; index < options.length; index++) {
                    OptionObject option = options[index];

                    byte action = (byte) CompilerConstants.SUBMIT;

                    if (option.getValue() == (short) -1) {
                        action = (byte) CompilerConstants.RESET;
                    }

                    // A softkey outside 1 to 4 matches no case and leaves the block as it was. If
                    // two options share a key, the later one wins. Softkey 3 on option 5 sets byte
                    // 2 to the action and bytes 8 and 9 to 00 05.
                    switch (option.getSoftkeyAssignment()) {
                        case 1:
                            modalObject[0] = action;
                            modalObject[4] = 0;
                            modalObject[5] = (byte) index;
                            break;
                        case 2:
                            modalObject[1] = action;
                            modalObject[6] = 0;
                            modalObject[7] = (byte) index;
                            break;
                        case 3:
                            modalObject[2] = action;
                            modalObject[8] = 0;
                            modalObject[9] = (byte) index;
                            break;
                        case 4:
                            modalObject[3] = action;
                            modalObject[10] = 0;
                            modalObject[11] = (byte) index;
                            break;
                    }
                }
                data.write(modalObject);

            }

            // the screen name comes first in the binary format.
            if (name.length() > 0) {
                data.writeBytes(name);
            }

            // then the option strings
            for (OptionObject option : options) {
                data.writeBytes(option.getDescription());
            }
        } catch (IOException e) {
        }
    }

    public void setNumberOfOptions(int numberOfOptions) {
        this.numberOfOptions = (short) numberOfOptions;
    }

    public void setEditable(boolean isEditable) {
        if (isEditable) {
            editable = 1;
        } else {
            editable = 0;
        }

    }

    public void setFieldSize(int fieldSize) {
        this.fieldSize = (short) fieldSize;

    }

    public void setName(String value) {
        // The name is terminated with a zero and padded to an even length; null gives an empty
        // name, which write records as offset 0.
        if (value == null)
            this.name = "";
        else
            this.name = value + '\0';

        this.name = ParseObject.makeStringEvenNumberOfBytes(this.name);

    }

    /**
     * Null or empty text keeps the option's position as its value, "NOP" gives -1, a number is
     * parsed and anything else keeps the position. So "5", "", "NOP" and "x" become 5, 1, -1 and
     * 3.
     */
    public void setOptions(List<BacviewMultiStateValue> newOptions) {

        // Replaces any earlier options; the new array is filled in list order.
        this.options = new OptionObject[newOptions.size()];

        Iterator<BacviewMultiStateValue> newOptionsIterator = newOptions.iterator();
        int index = 0;
        while (newOptionsIterator.hasNext()) {
            BacviewMultiStateValue multiStateValueObject = newOptionsIterator.next();

            String newStringValue = multiStateValueObject.getValue();
            int newValue = index;
            // Don't take the index (position) unless the value is Not Set, non-numeric, or NOP
            if (newStringValue != null && newStringValue.length() > 0) {
                if (newStringValue.equals("NOP")) {
                    newValue = -1;
                } else {
                    try {
                        newValue = Integer.valueOf(newStringValue);
                    } catch (NumberFormatException e) {
                        // do nothing if the multistateValue is not a number - keeping the index
                        newValue = index;
                    }
                }
            }

            // Options with a function key assignment make the select modal
            if (multiStateValueObject.hasFunctionKeyAssignment()) {
                int softkey = multiStateValueObject.getFunctionKey().intValue();
                // Only this branch records a softkey. The other branch leaves it 0, which matches
                // no case in the modal block.
                options[index++] = new OptionObject(newValue, multiStateValueObject.getDescription(), softkey);
            } else {
                options[index++] = new OptionObject(newValue, multiStateValueObject.getDescription());
            }
        }
    }

    /**
     * Holds one option's value, its zero-terminated even-length description and its softkey
     * number. getSize counts the 6 fixed entry bytes plus the description.
     */
    private class OptionObject {
        private short value;

        public short getValue() {
            return value;
        }

        private String description = "";

        public String getDescription() {
            return description;
        }

        private short softkeyAssignment;

        public short getSoftkeyAssignment() {
            return softkeyAssignment;
        }

        public OptionObject(int value, String description) {
            this.value = (short) value;
            this.setDescription(description);
        }

        public OptionObject(int value, String description, int softkeyAssignment) {
            this.value = (short) value;
            this.setDescription(description);
            this.softkeyAssignment = (short) softkeyAssignment;
            // Because OptionObject is an inner class, this sets the enclosing select's isModal.
            isModal = true;
        }

        private int initialSize = 6;

        public int getSize() {
            return (initialSize + description.length());
        }

        public int getSizeWithoutStrings() {
            return (initialSize);
        }

        public void setDescription(String value) {
            // The text goes through BacviewCharacterMap.convertToBacviewCharacterString before the
            // null check, termination and padding, so getSize counts the converted length.
            value = BacviewCharacterMap.convertToBacviewCharacterString(value);

            if (value == null)
                this.description = "";
            else
                this.description = value + '\0';

            this.description = ParseObject.makeStringEvenNumberOfBytes(this.description);
        }
    }
}
