package com.callazo.green.gcp;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OclCompilerTest {

    /**
     * The program declares one analog input, one digital output, one parameter with a value and a
     * quoted description, and one variable, then two statement lines; the declaration order fixes
     * the indices printed later as IN 0, OUT 0, PAR 0 and VAR 0.
     */
    private static final String FAN_PROGRAM =
            "TITLE Fan control\n"
            + "AINPUT Temp\n"
            + "DOUTPUT Fan\n"
            + "PAR Setpoint = 72.5 \"cooling setpoint\"\n"
            + "VAR Count\n"
            + "IF Temp > Setpoint THEN Fan = ON ELSE Fan = OFF\n"
            + "Count = Count + 1";

    @Test
    void compilesOclAndDecompilesTheXdata() throws Exception {
        OclCompilerResults results = OclCompiler.compile(FAN_PROGRAM);

        assertEquals("Fan control", results.getTitle());
        NibDescriptor[] nibs = results.getNibDescriptors();
        // Only inputs and outputs become nib descriptors, in declaration order, so Temp comes
        // first and Fan second.
        assertEquals(2, nibs.length);
        assertEquals("Temp", nibs[0].getName());
        assertFalse(nibs[0].isOutput());
        assertFalse(nibs[0].isDigital());
        assertEquals("Fan", nibs[1].getName());
        assertTrue(nibs[1].isOutput());
        assertTrue(nibs[1].isDigital());
        PropertyDescriptor[] properties = results.getPropertyDescriptors();
        // PAR maps to the PARAMETER space with its value and text, and VAR maps to the STATUS
        // space with a path only.
        assertEquals(2, properties.length);
        assertEquals("PARAMETER", properties[0].getSpaceAsString());
        assertEquals("Setpoint", properties[0].getPath());
        assertEquals("72.5", properties[0].getValue());
        assertEquals("cooling setpoint", properties[0].getText());
        assertEquals("STATUS", properties[1].getSpaceAsString());
        assertEquals("Count", properties[1].getPath());

        byte[] tokens = {
                40, 112, 0, 23, 115, 0, 54, 113, 0, 19, 8, 1, 42, 113, 0, 19, 8, 0, 3,  // IF ... ELSE ...
                114, 0, 19, 114, 0, 26, 8, 1,                                          // Count = Count + 1
                0, 0};
        // The expected xdata is this header followed by the token bytes; the second header byte is
        // the token count cast to a byte, so it follows any change to the token array.
        byte[] header = {0, (byte) tokens.length, 1, 1, 1, 0, 0, 0, 0, 6};
        byte[] expected = new byte[header.length + tokens.length];
        System.arraycopy(header, 0, expected, 0, header.length);
        System.arraycopy(tokens, 0, expected, header.length, tokens.length);
        assertArrayEquals(expected, results.getXdata());

        assertEquals("sz=" + tokens.length + " np=1 nv=1 no=1 ni=0 nt=0 nn=0 nf=0 ln=6 "
                        + "L7: IF IN 0 GT PAR 0 THEN OUT 0 EQ BYTE 1 ELSE OUT 0 EQ BYTE 0 "
                        + "\nL8: VAR 0 EQ VAR 0 PLUS BYTE 1 TERMINATE TERMINATE ",
                OclDecompiler.xdataToString(results.getXdata()));
    }

    @Test
    void unclosedParenthesisIsRejected() {
        OclCompilerException e = assertThrows(OclCompilerException.class,
                () -> OclCompiler.compile("VAR Count\nCount = (Count + 1\n"));
        assertEquals(OclConstants.ErrorCode.openParenthesisWithCloseParenthesis, e.getErrorCode());
        assertEquals(2, e.getLine());
    }

    @Test
    void reservedWordCannotBeDeclared() {
        OclCompilerException e = assertThrows(OclCompilerException.class,
                () -> OclCompiler.compile("VAR Max\nMax = 1\n"));
        // Only the message text is checked, not an error code.
        assertTrue(e.getMessage().contains("reserved word"), e.getMessage());
    }
}
