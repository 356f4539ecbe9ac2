/*
 * Computes a 16-bit checksum over OCL text, writes it into a leading "// OCL Tag = N" comment
 * line, and checks text against such a tag. calculateSignature strips "//" comments and whitespace
 * before hashing. That means the tag line never changes the checksum, so isValidlySignedOCL can
 * hash the whole signed text and compare it with the number extractOCLSignature reads back. Line
 * ends are found by getNextEndOfLine, which treats two adjacent break characters as one ending.
 */
package com.callazo.logicbuilder.foundation.microblock;

public final class OclSignature
{
    private static final String OCL_TAG_PART_1 = "//";
    private static final String OCL_TAG_PART_2 = "OCL Tag";
    private static final String OCL_TAG_PART_2_LOWER_CASE = OCL_TAG_PART_2.toLowerCase();
    private static final String OCL_TAG_PART_3 = "=";

    /**
     * The table has 256 entries, so every index taken from the high byte of the 16-bit running
     * value (0 to 255) falls inside it.
     */
    private static long[] ControlByte_Table = new long[]
        {
            0x00, 0x03, 0x04, 0x07, 0x08, 0x0B, 0x0C, 0x0F,
            0x10, 0x13, 0x14, 0x17, 0x18, 0x1B, 0x1C, 0x1F,

            0x20, 0x23, 0x24, 0x27, 0x28, 0x2B, 0x2C, 0x2F,
            0x30, 0x33, 0x34, 0x37, 0x38, 0x3B, 0x3C, 0x3F,

            0x60, 0x63, 0x64, 0x67, 0x68, 0x6B, 0x6C, 0x6F,
            0x70, 0x73, 0x74, 0x77, 0x78, 0x7B, 0x7C, 0x7F,

            0x40, 0x43, 0x44, 0x47, 0x48, 0x4B, 0x4C, 0x4F,
            0x50, 0x53, 0x54, 0x57, 0x58, 0x5B, 0x5C, 0x5F,


            0x80, 0x83, 0x84, 0x87, 0x88, 0x8B, 0x8C, 0x8F,
            0x90, 0x93, 0x94, 0x97, 0x98, 0x9B, 0x9C, 0x9F,

            0xA0, 0xA3, 0xA4, 0xA7, 0xA8, 0xAB, 0xAC, 0xAF,
            0xB0, 0xB3, 0xB4, 0xB7, 0xB8, 0xBB, 0xBC, 0xBF,

            0xE0, 0xE3, 0xE4, 0xE7, 0xE8, 0xEB, 0xEC, 0xEF,
            0xF0, 0xF3, 0xF4, 0xF7, 0xF8, 0xFB, 0xFC, 0xFF,

            0xC0, 0xC3, 0xC4, 0xC7, 0xC8, 0xCB, 0xCC, 0xCF,
            0xD0, 0xD3, 0xD4, 0xD7, 0xD8, 0xDB, 0xDC, 0xDF,


            0x100,0x103,0x104,0x107,0x108,0x10B,0x10C,0x10F, // -- 256
            0x110,0x113,0x114,0x117,0x118,0x11B,0x11C,0x11F,
            0x120,0x123,0x124,0x127,0x128,0x12B,0x12C,0x12F,
            0x130,0x133,0x134,0x137,0x138,0x13B,0x13C,0x13F,

            0x160,0x163,0x164,0x167,0x168,0x16B,0x16C,0x16F, // -- 352
            0x170,0x173,0x174,0x177,0x178,0x17B,0x17C,0x17F,
            0x140,0x143,0x144,0x147,0x148,0x14B,0x14C,0x14F, // -- 320
            0x150,0x153,0x154,0x157,0x158,0x15B,0x15C,0x15F,


            0x180,0x183,0x184,0x187,0x188,0x18B,0x18C,0x18F, // -- 384
            0x190,0x193,0x194,0x197,0x198,0x19B,0x19C,0x19F,
            0x1A0,0x1A3,0x1A4,0x1A7,0x1A8,0x1AB,0x1AC,0x1AF,
            0x1B0,0x1B3,0x1B4,0x1B7,0x1B8,0x1BB,0x1BC,0x1BF,

            0x1E0,0x1E3,0x1E4,0x1E7,0x1E8,0x1EB,0x1EC,0x1EF, // -- 480
            0x1F0,0x1F3,0x1F4,0x1F7,0x1F8,0x1FB,0x1FC,0x1FF, // -- 511
            0x1C0,0x1C3,0x1C4,0x1C7,0x1C8,0x1CB,0x1CC,0x1CF, // -- 448
            0x1D0,0x1D3,0x1D4,0x1D7,0x1D8,0x1DB,0x1DC,0x1DF, // -- 479

        };



    /**
     * Folds each remaining character into a running value kept to 16 bits. The old high byte picks
     * a table entry, the value shifts left one byte, the character is ORed in, and the entry is
     * XORed on. Text that is empty, or becomes empty after stripping, returns the seed 0xFF.
     */
    public static long calculateSignature(String text)
    {
        long crc = 0xFF;

        if (text.equals(""))
            return crc;

        // Comments must go first because their end is found by line breaks, which the next step
        // deletes.
        text = removeComments(text);
        text = removeUnusedCharacters(text);

        for (int x = 0; x < text.length(); x++)
        {
            char ch = text.charAt(x);

            // The high byte must be read before the shift below discards it. For the first
            // character it is 0, because the seed 0xFF has no high byte.
            long nTableIndex = (crc & 0xff00) >> 8;
            // Example: seed 0xFF and 'a' (0x61) give 0xFF00 | 0x61 = 0xFF61 before the table XOR.
            // A char above 0xFF overlaps the shifted low byte in the OR.
            crc = ((crc << 8) | ch) & 0xFFFF;
            crc = (crc ^ ControlByte_Table[(int)nTableIndex]) & 0xFFFF;
        }

        return crc;
    }

    /**
     * Drops everything from any "//" up to and including the next '\n' or '\r'. A lone '/' is
     * kept, and a "//" with no later line break removes the rest of the text.
     */
    private static String removeComments(String text)
    {
        StringBuffer newText = new StringBuffer();
        boolean inComment = false;

        for (int x = 0; x < text.length(); x++)
        {
            char ch = text.charAt(x);

            if (ch == '/')
            {
                // testChar returns false past the end, so a '/' as the last character stays in the
                // text.
                if (testChar(text, x + 1, '/'))
                    inComment = true;
            }

            if (!inComment)
                newText.append(ch);
            else
            {
                if (ch == '\n')
                    inComment = false;
                if (ch == '\r')
                    inComment = false;
            }
        }

        return newText.toString();
    }

    /**
     * Only spaces, tabs and line breaks are removed, so reformatting leaves the signature
     * unchanged while any other character change alters it.
     */
    private static String removeUnusedCharacters(String text)
    {
        StringBuffer newText = new StringBuffer();

        for (int x = 0; x < text.length(); x++)
        {
            char ch = text.charAt(x);

            if (ch == ' ')
                continue;
            if (ch == '\t')
                continue;
            if (ch == '\n')
                continue;
            if (ch == '\r')
                continue;

            newText.append(ch);
        }

        return newText.toString();
    }

    private static boolean testChar(String text, int position, char testCharValue)
    {
        if (position >= text.length())
            return false;

        char ch = text.charAt(position);
        if (ch == testCharValue)
            return true;
        else
            return false;
    }

    /**
     * The tag line is itself a "//" comment, so hashing the whole text ignores it and compares the
     * stored number with the checksum of the rest. A tag value of 0, or a missing or malformed
     * tag, always counts as unsigned.
     */
    public static boolean isValidlySignedOCL(String text)
    {
        long expectedSignature = extractOCLSignature(text);
        if (expectedSignature == 0)
            return false;

        long actualSignature = calculateSignature(text);
        return actualSignature == expectedSignature;
    }

    /**
     * Returns the number from the first "OCL Tag" line, or 0 when the tag is missing or malformed.
     * The tag name is matched case-insensitively, and the "//" must come before it on the same
     * line with only spaces between. Non-numeric text after "=" also yields 0.
     */
    public static long extractOCLSignature(String text)
    {
        String lowerCaseText = text.toLowerCase();

        int signatureIndex = lowerCaseText.indexOf(OCL_TAG_PART_2.toLowerCase());
        if (signatureIndex == -1)
            return 0;

        int equalsIndex = lowerCaseText.indexOf(OCL_TAG_PART_3, signatureIndex);
        if (equalsIndex == -1)
            return 0;

        // Takes the nearest "//" starting at or before the tag; verifyOCLTag rejects it unless
        // only spaces separate the two.
        int doubleSlashIndex = text.lastIndexOf(OCL_TAG_PART_1, signatureIndex);
        if (doubleSlashIndex == -1)
            return 0;

        if (!verifyOCLTag(text, doubleSlashIndex, signatureIndex, equalsIndex))
            return 0;

        // Searching from '=' finds the end of the tag line. For "\r\n" the returned index is the
        // '\n', so the '\r' stays in the line and is trimmed later.
        int endOfLineIndex = getNextEndOfLine(text, equalsIndex);
        // the tag line may be the last line without a line break
        if (endOfLineIndex == -1)
            endOfLineIndex = text.length();

        String beginningString = "";
        String endString = "";
        if (doubleSlashIndex != 0)
            beginningString = text.substring(0, doubleSlashIndex);
        endString = text.substring(endOfLineIndex);

        // Example: "// OCL Tag = 1234" yields 1234, while "// OCL Tag = abc" yields 0.
        String signatureLine = text.substring(doubleSlashIndex, endOfLineIndex);
        long signature = extractSignatureFromTagLine(signatureLine);
        return signature;
    }

    private static boolean verifyOCLTag(String text, int doubleSlashIndex, int signatureIndex, int equalsIndex)
    {
        int index = doubleSlashIndex + OCL_TAG_PART_1.length();
        while (index < signatureIndex)
        {
            char ch = text.charAt(index);
            if (ch == ' ')
            {
                index++;
                continue;
            }
            return false;
        }

        // skip over all /'s and spaces between "OCL Tag" and "="
        index = signatureIndex + OCL_TAG_PART_2.length();
        while (index < equalsIndex)
        {
            char ch = text.charAt(index);
            if (ch == '/')
            {
                index++;
                continue;
            }
            if (ch == ' ')
            {
                index++;
                continue;
            }
            return false;
        }

        return true;
    }

    /**
     * Trims and lower-cases the line, then peels off "//", the tag name and "=" in turn, trimming
     * after each. It parses the rest as a long, so a leading sign is accepted and any other
     * leftover text gives 0.
     */
    private static long extractSignatureFromTagLine(String line)
    {
        line = line.trim().toLowerCase();

        if (!line.startsWith(OCL_TAG_PART_1))
            return 0;
        line = line.substring(OCL_TAG_PART_1.length()).trim();
        if (!line.startsWith(OCL_TAG_PART_2_LOWER_CASE))
            return 0;
        line = line.substring(OCL_TAG_PART_2_LOWER_CASE.length()).trim();
        if (!line.startsWith(OCL_TAG_PART_3))
            return 0;
        line = line.substring(OCL_TAG_PART_3.length()).trim();

        try
        {
            long signature = Long.parseLong(line);
            return signature;
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    private static String getFirstLine(String text)
    {
        int endOfFirstLine = getEndOfFirstLine(text);
        if (endOfFirstLine == -1)
            return text;
        else
            return text.substring(0, endOfFirstLine);
    }

    /**
     * An existing tag line is stripped first so re-signing replaces the tag instead of stacking a
     * second one. Then "// OCL Tag = N" and a blank line are prepended. Both are dropped before
     * hashing, so calculateSignature on the result equals N, including 0xFF for an empty body.
     */
    public static String signOCL(String text)
    {
        // Example: for "// OCL Tag = 5\n\nbody" the first line end is found at the second '\n', so
        // only "body" remains.
        if (isFirstLineASignature(text))
            text = removeFirstLine(text);

        long signature = calculateSignature(text);
        text = OCL_TAG_PART_1 + " " + OCL_TAG_PART_2 + " " + OCL_TAG_PART_3 + " " + signature + "\n\n" + text;
        return text;
    }

    /**
     * Same peeling steps as extractSignatureFromTagLine, but on the first line only, and any
     * non-empty remainder after "=" counts, numeric or not.
     */
    private static boolean isFirstLineASignature(String text)
    {
        String line = getFirstLine(text);
        line = line.trim().toLowerCase();
        if (!line.startsWith(OCL_TAG_PART_1))
            return false;
        line = line.substring(OCL_TAG_PART_1.length()).trim();
        if (!line.startsWith(OCL_TAG_PART_2_LOWER_CASE))
            return false;
        line = line.substring(OCL_TAG_PART_2_LOWER_CASE.length()).trim();
        if (!line.startsWith(OCL_TAG_PART_3))
            return false;
        line = line.substring(OCL_TAG_PART_3.length()).trim();
        return !line.isEmpty();
    }

    /**
     * endOfFirstLine points at the last break character, so the substring starts just after the
     * line break. With no break the text is returned unchanged.
     */
    private static String removeFirstLine(String text)
    {
        int endOfFirstLine = getEndOfFirstLine(text);
        if (endOfFirstLine == -1)
            return text;
        else
            return text.substring(endOfFirstLine + 1);
    }

    private static int getEndOfFirstLine(String text)
    {
        return getNextEndOfLine(text, 0);
    }

    /**
     * Returns the index of the first break at or after index, moved one place on when another
     * break character follows. So "\r\n", "\n\n" and "\n\r" count as one ending, and -1 means no
     * break remains.
     */
    private static int getNextEndOfLine(String text, int index)
    {
        while (index < text.length())
        {
            char ch = text.charAt(index);
            if (ch == '\n' || ch == '\r')
            {
                if (testChar(text, index+1, '\n') || testChar(text, index+1, '\r'))
                    return index+1;
                else
                    return index;
            }
            index++;
        }

        return -1;
    }
}
