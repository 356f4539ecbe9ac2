package com.callazo.green.comm.bacnetsc.datalink;

//******************************************************************************************
//    Header of Virtual Link Control message
//    1 byte     Control information (bit mapped):
//           Bit 0: DataOptions
//           Bit 1: DestinationOptions
//           Bit 2: Destination Virtual Address present
//           Bit 3: Origin Virtual Address present
//           Bits 4-7: Reserved. Shall be zero.
    public enum ControlFlags {
        /**
         * Bits of the BVLC control byte; bits 4-7 are reserved and must be zero.
         */
        DATA_OPTIONS(1),                // 0x01
        DESTINATION_OPTIONS(2),         // 0x02
        DEST_ADDR_PRESENT(4),           // 0x04
        SOURCE_ADDR_PRESENT(8);         // 0x08

        /**
         * Covers the four defined bits; any bit outside it is reserved.
         */
        public static final byte CONTROL_MASK = 0x0F;

        byte value;

        ControlFlags( int value) {
            this.value = (byte)value;
        }

        /**
         * Tests a single bit, so any other bits set in data do not affect the result.
         */
        boolean isPresent( int data) {
            return (data & value) != 0;
        }
    }
