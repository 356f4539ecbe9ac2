package com.callazo.green.gcp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Tokenizer and byte code writer for OCL program text.
 *  Each word of the program is written as a keyword token, a builtin reference or a constant.
 *  Declared parameters, variables and timers are also reported as property descriptors,
 *  declared inputs and outputs as nib descriptors.
 */
class OclCompilerWorker implements OclConstants {


    private String inputText;
    private int inputTextIndex;
    private int inputTextColumn;
    private int inputTextLine;

    private StringBuffer outputTokens = new StringBuffer();

    private StringBuffer parameterNames = new StringBuffer();
    private StringBuffer variableNames = new StringBuffer();
    private StringBuffer userTimerNames = new StringBuffer();

    private List<PropertyDescriptor> userTimerDescriptors = new ArrayList<PropertyDescriptor>();

    private StringBuffer ntrnlTimerNames = new StringBuffer(); //Names of Delons and every's
    private StringBuffer tonofTimerNames = new StringBuffer(); //Names of ton and tof timers

    private StringBuffer inputNames = new StringBuffer();
    private StringBuffer outputNames = new StringBuffer();


    private OclCompilerResultsInstance results = new OclCompilerResultsInstance();

    private Map<String, Integer> labels = new HashMap<String, Integer>();
    private Map<String, String> aliases = new HashMap<String, String>();


    private byte numberOfPars;
    private byte numberOfVars;
    private byte numberOfInputs;
    private byte numberOfOutputs;
    private byte numberOfIfOnce;
    private byte numberOfUserTimers;
    private byte numberOfNTRNLTimers;
    private byte numberTONOFTimers;
    private byte lineNumberOfFirstStmt = 1;

    private int nextLabelNumber = 65535;


    /*======================== OclCompiler methods ========================*/

    // keyword and operator text -> token byte
    private static Map<String, Integer> tokenTable = new HashMap<String, Integer>();
    static {
        tokenTable.put("YEAR", 134);
        tokenTable.put("YDAY", 132);
        tokenTable.put("XOR", 17);
        tokenTable.put("WHILE", 50);
        tokenTable.put("WDAY", 130);
        tokenTable.put("WKDAY", 135);
        tokenTable.put("TRN", 70);
        tokenTable.put("TON", 76);
        tokenTable.put("TOF", 77);
        tokenTable.put("TIME", 129);
        tokenTable.put("THEN", 54);
        tokenTable.put("TAN", 73);
        tokenTable.put("SQRT", 78);
        tokenTable.put("SIN", 71);
        tokenTable.put("RND", 69);
        tokenTable.put("RETURN", 52);
        tokenTable.put("RATIO", 79);
        tokenTable.put("PROV_STATUS", 168);
        tokenTable.put("PROV_SET_OUT", 170);
        tokenTable.put("PROV_FIND", 167);
        tokenTable.put("PROV_GET_FB", 172);
        tokenTable.put("PROV_DEF_OUT", 169);
        tokenTable.put("PROV_DEF_FB", 171);
        tokenTable.put("POW", 82);
        tokenTable.put("OR", 16);
        tokenTable.put("NOT", 31);
        tokenTable.put("MONTH", 133);
        tokenTable.put("MOD", 32);

        tokenTable.put("MIN", 65);
        tokenTable.put("MDAY", 131);
        tokenTable.put("MAX", 66);
        tokenTable.put("LOG", 75);
        tokenTable.put("LN", 74);
        tokenTable.put("LMT", 68);
        tokenTable.put("IFONCE", 56);
        tokenTable.put("IF", 40);
        tokenTable.put("GOTO", 45);
        tokenTable.put("GOSUB", 44);
        tokenTable.put("EXITPROG", 51);
        tokenTable.put("EXITLOOP", 49);
        tokenTable.put("EVERY", 55);
        tokenTable.put("END", 43);
        tokenTable.put("ELSE", 42);
        tokenTable.put("DO", 53);
        tokenTable.put("DELON", 80);
        tokenTable.put("DELAY", 57);
        tokenTable.put("COLL_STATUS", 161);
        tokenTable.put("COLL_SET_IN", 163);
        tokenTable.put("COLL_SET_FB", 166);
        tokenTable.put("COLL_GET_IN", 164);
        tokenTable.put("COLL_FIND", 160);
        tokenTable.put("COLL_DEF_IN", 162);
        tokenTable.put("COLL_DEF_FB", 165);
        tokenTable.put("COS", 72);
        tokenTable.put("COLOR", 128);
        tokenTable.put("BLK_WRITE", 178);
        tokenTable.put("BLK_READ", 177);
        tokenTable.put("BLK_SET_VALUE", 181);
        tokenTable.put("BLK_GET_VALUE", 180);
        tokenTable.put("BLK_GET_STATUS", 179);
        tokenTable.put("BLK_CREATE", 176);
        tokenTable.put("BETWEEN", 81);
        tokenTable.put("BEGIN", 41);
        tokenTable.put("AVG", 64);
        tokenTable.put("AND", 18);
        tokenTable.put("ABS", 67);
        tokenTable.put(">=", 24);
        tokenTable.put(">", 23);
        tokenTable.put("=", 19);
        tokenTable.put("<>", 20);
        tokenTable.put("<=", 22);
        tokenTable.put("<", 21);
        tokenTable.put("/", 29);
        tokenTable.put("-", 27);
        tokenTable.put(",", 48);
        tokenTable.put("+", 26);
        tokenTable.put("*", 28);
        tokenTable.put(")", 47);
        tokenTable.put("(", 46);
        tokenTable.put("$", 25);
    }

    /** Predefined symbolic names and the text they are replaced with. */
    private void initializeAliases() {
        setAlias("GRAY", "1");
        setAlias("HRED", "2");
        setAlias("DKBLUE", "3");
        setAlias("LTBLUE", "4");
        setAlias("GREEN", "5");
        setAlias("SPECKLE", "6");
        setAlias("YELLOW", "7");
        setAlias("ORANGE", "8");
        setAlias("CRED", "9");
        setAlias("WHITE", "10");
        setAlias("JAN", "1");
        setAlias("FEB", "2");
        setAlias("MAR", "3");
        setAlias("APR", "4");
        setAlias("MAY", "5");
        setAlias("JUN", "6");
        setAlias("JUL", "7");
        setAlias("AUG", "8");
        setAlias("SEP", "9");
        setAlias("OCT", "10");
        setAlias("NOV", "11");
        setAlias("DEC", "12");
        setAlias("MON", "1");
        setAlias("TUE", "2");
        setAlias("WED", "3");
        setAlias("THU", "4");
        setAlias("FRI", "5");
        setAlias("SAT", "6");
        setAlias("SUN", "7");

        setAlias("TRUE", "1");
        setAlias("FALSE", "0");
        setAlias("ON", "1");
        setAlias("OFF", "0");
        setAlias("OCC", "1");
        setAlias("UNOC", "0");
        setAlias("OCCUPIED", "1");
        setAlias("UNOCCUPIED", "0");
        setAlias("YES", "1");
        setAlias("NO", "0");

        setAlias("H", "$3600");
        setAlias("M", "$60");
        setAlias("S", "");
    }


    /** Runs the pre-compiler check, tokenizes the text and collects the results.
     * @param inputText program text
     * @return the compiled program and its descriptors
     * @throws OclCompilerException on a syntax error
     */
    OclCompilerResults compile(final String inputText)
            throws OclCompilerException {
        new OclPreCompilerWorker().process(inputText);
        this.inputText = inputText;
        initializeAliases();
        textToTokens();
        computeXData();

        for (PropertyDescriptor pd : userTimerDescriptors)
            results.propertyDescriptors.add(pd);

        results.originalText = inputText;
        results.parameterNames = parameterNames.toString();
        results.variableNames = variableNames.toString();
        results.userTimerNames = userTimerNames.toString();
        results.ntrnlTimerNames = ntrnlTimerNames.toString();
        results.tonofTimerNames = tonofTimerNames.toString();
        results.inputNames = inputNames.toString();
        results.outputNames = outputNames.toString();
        return results;
    }

    /** Reads the program text field by field and writes the token bytes to outputTokens.
     *  Declarations are turned into aliases and descriptors instead of tokens.
     *  @throws OclCompilerException on a syntax error
     */
    private void textToTokens()
            throws OclCompilerException {
        loop:
        while (hasMore()) {

            String token = getField();

            if ("AINPUT".equalsIgnoreCase(token) ||
                    "DINPUT".equalsIgnoreCase(token) ||
                    "AOUTPUT".equalsIgnoreCase(token) ||
                    "DOUTPUT".equalsIgnoreCase(token) ||
                    "PAR".equalsIgnoreCase(token) ||
                    "VAR".equalsIgnoreCase(token) ||
                    "TIMER".equalsIgnoreCase(token)
                    ) {
                while (hasMore()) {
                    String id = getField();
                    // A declaration list ends at the line end or at the end of input; either case
                    // counts as one line before the first statement.
                    if ("\n".equals(id) || "".equals(id)) {
                        lineNumberOfFirstStmt++;
                        break;
                    }
                    if (",".equals(id))
                        continue;

                    // Declared names may not be keywords or earlier aliases, so a name like "ON"
                    // or a name used twice is rejected.
                    if (isKeyWord(id))
                        throw new OclCompilerException("Can't use reserved word \"" + id + "\" in definition.", inputText, inputTextIndex);
                    if (isAlias(id))
                        throw new OclCompilerException("\"" + id + "\" is already defined.", inputText, inputTextIndex);

                    if ("AINPUT".equalsIgnoreCase(token))
                        ParseInputDeclaration(id, false);
                    else if ("DINPUT".equalsIgnoreCase(token))
                        ParseInputDeclaration(id, true);
                    else if ("AOUTPUT".equalsIgnoreCase(token))
                        parseOutputDeclaration(id, false);
                    else if ("DOUTPUT".equalsIgnoreCase(token))
                        parseOutputDeclaration(id, true);
                    else if ("PAR".equalsIgnoreCase(token))
                        parseParameterDeclaration(id);
                    else if ("VAR".equalsIgnoreCase(token))
                        parseVariableDeclaration(id);
                    else if ("TIMER".equalsIgnoreCase(token))
                        parseTimerDeclaration(id);
                }
                continue;
            } // End of variable declarations section



            if ("TON".equalsIgnoreCase(token) || "TOF".equalsIgnoreCase(token)) {
                // The name is the keyword plus the current line, e.g. "TON12 ", so two timers on
                // the same line get the same name.
                tonofTimerNames.append(token + inputTextLine + " ");
                writeByteToken("TON".equalsIgnoreCase(token) ? 76 : 77);
                writeByteToken(46);

                // the timer number is passed as the first argument
                writeByteToken(8);
                // The ton/tof counter is a byte, so after 127 timers it wraps to negative and the
                // written number no longer matches the count.
                writeByteToken(numberTONOFTimers++);
                writeByteToken(48);
                // The "(" was already written as token 46 above, so the source parenthesis is
                // dropped; the argument list then continues after the written comma.
                getField(); // consume the opening parenthesis.
                continue;
            }

            if ("DELON".equalsIgnoreCase(token)) {

                ntrnlTimerNames.append(token + inputTextLine + " ");
                writeByteToken(80);
                writeByteToken(46);
                writeByteToken(8);
                writeByteToken(numberOfNTRNLTimers++);
                writeByteToken(48);
                getField(); // consume the opening parenthesis.
                continue;
            }

            if ("EVERY".equalsIgnoreCase(token)) {
                ntrnlTimerNames.append(token + inputTextLine + " ");
                writeByteToken(55);
                // EVERY has no parenthesis, so only the timer number and a comma are written
                // before the rest of the statement.
                writeByteToken(8);
                writeByteToken(numberOfNTRNLTimers++);
                writeByteToken(48);
                continue;
            }
            // A word ending in ':' defines a label; the same number is used when GOTO or GOSUB
            // names it, whichever comes first.
            if (token.endsWith(":")) {
                String labelToCheck = token.substring(0, token.length() - 1);
                writeByteToken(96);
                int labelNum = getNumberForLabel(labelToCheck);
                writeByteToken(9);
                writeWordToken(labelNum);
                continue;
            }
            if ("GOSUB".equalsIgnoreCase(token) || "GOTO".equalsIgnoreCase(token)) {
                writeByteToken("GOSUB".equalsIgnoreCase(token) ? 44 : 45);
                // The label is taken as written, without the colon, and its case matters because
                // the labels map is not case folded.
                String labelToCheck = getField();
                int labelNum = getNumberForLabel(labelToCheck);
                writeByteToken(9);
                writeWordToken(labelNum);
                continue;
            }

            if ("IFONCE".equalsIgnoreCase(token)) {
                writeByteToken(56);
                writeByteToken(8);
                writeByteToken(numberOfIfOnce++);
                writeByteToken(48);
                continue;
            }

            // START(a, b, ...) / STOP(a, b, ...) become a block of assignments to 1.0 / 0.0
            if ("START".equalsIgnoreCase(token)
                    || "STOP".equalsIgnoreCase(token)
            ) {

                // Token 41 is BEGIN and token 43 below is END, so START(a, b) turns into a block
                // of one assignment per name.
                writeByteToken(41);

                getField(); // consume the opening parenthesis.


                blockloop:
                while (true) {
                    // At the end of the input getField returns "", which is no builtin, so an
                    // unclosed list ends with an exception and not an endless loop.
                    String name = getField();
                    // Names are looked up in the aliases, so a declared name such as a variable
                    // maps to its builtin form, e.g. "V3".
                    name = deAlias(name);
                    if (")".equals(name)) {
                        break blockloop;
                    } else if (",".equals(name)) {
                        continue blockloop;
                    }

                    // checks to make sure this is a valid element
                    if (!isBuiltin(name))
                        throw new OclCompilerException("'\"" + name + "\"  is not usable with \"" + token + "\".", inputText, inputTextIndex);
                    storeBuiltin(name);

                    // Each assignment is written as '=' (19) then float tag 11 and four float
                    // bytes, 1.0 for START and 0.0 for STOP.
                    writeByteToken(19);
                    writeByteToken(11);

                    writeFloatToken(("START".equalsIgnoreCase(token)) ? 1.0f : 0);
                }
                writeByteToken(43);
                continue;
            }  // end of START / STOP


            if ("TITLE".equalsIgnoreCase(token)) {
                StringBuffer buff = new StringBuffer();
                // One blank after TITLE is dropped; the rest of the line up to a tab or line end
                // becomes the title.
                if (peek() == ' ')
                    read();
                boolean done = false;
                while (hasMore() && !done) {
                    if ("\t\r\n".indexOf(peek()) == -1) buff.append(read());
                    else done = true;
                }
                token = getField(); // consume the end of the line
                results.title = buff.toString();
                lineNumberOfFirstStmt++;
                continue;
            }
            // end of a line
            if ("\n".equals(token)) {
                // Line ends before the first written token only raise the first statement line;
                // after that each one writes the statement separator 3.
                if (outputTokens.length() != 0) writeByteToken(3);
                else lineNumberOfFirstStmt++; // line before the first statement
                continue;
            }

            if (isKeyWord(token)) {
                writeByteToken(tokenTable.get(token.toUpperCase()));
                continue;
            }

            // Aliases are replaced before constants are checked, so "H" becomes "$3600" and "S"
            // becomes "" and is skipped by the next check.
            token = deAlias(token);
            if (token.length() == 0) continue;
            // A '$' prefix writes the '$' operator token (25) and then the number, e.g. "$3600"
            // gives 25, 9, 0x0E, 0x10.
            if (token.startsWith("$")) {
                writeByteToken(25);
                storeConstant(token.substring(1));
                continue;
            }
            if (isNumeric(token.charAt(0))) {
                storeConstant(token);
                continue;
            }
            if (isBuiltin(token)) {
                storeBuiltin(token);
                continue;
            }
            throw new OclCompilerException("\"" + token + "\" unexpected.", inputText, inputTextIndex);
        } // end while loop

        // terminating tokens
        writeByteToken(0);
        writeByteToken(0);
    }

    /** Builds xdata: a 10 byte header (token length and the counts of pars, vars, outputs,
     *  ifonces, user timers, internal timers, ton/tof timers and the first statement line)
     *  followed by the token bytes. */
    private void computeXData() {
        // The length is cut to 16 bits and stored high byte first, so token streams longer than
        // 32767 bytes give a wrong or negative length in the header.
        int size = (short) outputTokens.length();
        // Ten header bytes come before the tokens; s[9] is the line number of the first statement,
        // counted while skipping blank, title and declaration lines.
        byte[] s = new byte[outputTokens.length() + 10];
        s[0] = (byte) (size >> 8);
        s[1] = (byte) size;
        s[2] = numberOfPars;
        s[3] = numberOfVars;
        s[4] = numberOfOutputs;
        s[5] = numberOfIfOnce;
        s[6] = numberOfUserTimers;
        s[7] = numberOfNTRNLTimers;
        s[8] = numberTONOFTimers;
        s[9] = lineNumberOfFirstStmt;
        for (int i = 0; i < s.length - 10; i++)
            s[i + 10] = (byte) outputTokens.charAt(i);
        results.xdata = s;
    }

    /** Parses a parameter declaration with an optional "= value" initializer and an optional
     *  quoted description, and adds a property descriptor for it to the results.
     *
     * @throws OclCompilerException if the initializer is not a number
     */
    private void parseParameterDeclaration(String name)
            throws OclCompilerException {
        // The counter goes up before the name is built, so parameters are P1, P2 and so on,
        // matching decodeBuiltin, which subtracts 1.
        setAlias(name, "P" + (++numberOfPars));
        PropertyDescriptorImpl p = new PropertyDescriptorImpl();
        p.path = name;
        p.type = 1;
        p.space = 1;
        p.value = "0.0";
        skipWhiteSpace();
        if (peek() == '=') {
            read();
            p.value = getField();
            // A minus sign comes back as its own field, so it is joined with the following number,
            // e.g. "-" and "2.5" give "-2.5".
            if (p.value.equals("-"))
                p.value = p.value + getField();
            try {
                Float.parseFloat(p.value);
            }
            catch (NumberFormatException e) {
                throw new OclCompilerException("malformed parameter initializer value \"" + p.value + "\".", inputText, inputTextIndex);
            }
        }
        skipWhiteSpace();
        // The description is optional and only read when the next character, after blanks, is a
        // quote.
        if (peek() == '"')
            p.text = getField();
        parameterNames.append(name).append(' ');
        results.propertyDescriptors.add(p);
    }

    /** Same as Params but for vars, without initializer */
    private void parseVariableDeclaration(String name) {
        setAlias(name, "V" + (++numberOfVars));
        PropertyDescriptorImpl p = new PropertyDescriptorImpl();
        p.path = name;
        p.type = 1;
        p.space = 2;
        skipWhiteSpace();
        if (peek() == '"')
            p.text = getField();
        variableNames.append(name).append(' ');
        results.propertyDescriptors.add(p);
    }


    /** Same as Var but for timer; the descriptor is added to the results after tokenizing */
    private void parseTimerDeclaration(String name) {
        setAlias(name, "TM" + (++numberOfUserTimers));
        PropertyDescriptorImpl p = new PropertyDescriptorImpl();
        p.path = name;
        p.type = 3;
        p.space = 2;
        skipWhiteSpace();
        if (peek() == '"')
            p.text = getField();
        userTimerNames.append(name).append(' ');
        // Timer descriptors are kept apart and added after tokenizing, so they follow all
        // parameter and variable descriptors in the results.
        userTimerDescriptors.add(p);
    }

    /** Adds a nib descriptor for a declared input to the results */
    private void ParseInputDeclaration(String name, boolean isDigital) {
        ++numberOfInputs;
        setAlias(name, "I" + numberOfInputs);
        NibDescriptorImpl p = new NibDescriptorImpl();
        p.number = numberOfInputs;
        p.position = numberOfInputs;
        p.isDigital = isDigital;
        p.isOutput = false;
        p.name = name;
        inputNames.append(name).append(' ');
        results.nibDescriptors.add(p);
    }

    /** Same as input but for output type. */
    private void parseOutputDeclaration(String name, boolean isDigital) {
        ++numberOfOutputs;
        setAlias(name, "O" + numberOfOutputs);
        NibDescriptorImpl p = new NibDescriptorImpl();
        p.number = numberOfOutputs;
        p.position = numberOfOutputs;
        p.isDigital = isDigital;
        p.isOutput = true;
        p.name = name;
        outputNames.append(name).append(' ');
        results.nibDescriptors.add(p);
    }

    /** Labels are numbered downwards from 65535 in order of first use. */
    private int getNumberForLabel(String labelToGet) {
        Integer labelToCheck = labels.get(labelToGet);
        if (labelToCheck == null) {
            // Numbers count down from 65535, so the first label is 65535 and the second 65534, and
            // they are written as 16 bit words.
            int ii = nextLabelNumber--;
            labelToCheck = new Integer(ii);
            labels.put(labelToGet, labelToCheck);
        }
        //noinspection UnboxingImmediatelyAfterBoxing
        return labelToCheck;
    }

    /** Decodes a builtin name (In, On, Vn, Pn, TMn) into its token word.
     * @param name builtin name
     * @return the token word, or 0 if the name is no builtin
     */
    private int decodeBuiltin(String name) {
        if (name.length() == 0) return 0;
        try {
            if (name.charAt(0) == 'I')
                return 28672 + Integer.parseInt(name.substring(1, name.length())) - 1;
            if (name.charAt(0) == 'O')
                return 28928 + Integer.parseInt(name.substring(1, name.length())) - 1;
            if (name.charAt(0) == 'V')
                return 29184 + Integer.parseInt(name.substring(1, name.length())) - 1;
            if (name.charAt(0) == 'P')
                return 29440 + Integer.parseInt(name.substring(1, name.length())) - 1;
            // "TM" is checked after the single letters, which is fine only because 'T' is not one
            // of them.
            if (name.startsWith("TM"))
                return 29696 + Integer.parseInt(name.substring(2, name.length())) - 1;
        } catch (NumberFormatException e) {
            // Text that is not a number after the prefix counts as no builtin, so words like
            // "Ixyz" fall through to the "unexpected" error.
            return 0;
        }
        return 0;
    }

    private boolean isBuiltin(String name) {
        return decodeBuiltin(name) != 0;
    }

    private void storeBuiltin(String name)
            throws OclCompilerException {
        int tokenValue = decodeBuiltin(name);
        if (tokenValue == 0) throw new OclCompilerException("\"" + name + "\" is not usuable in this context.", inputText, inputTextIndex);
        writeWordToken(tokenValue);
    }

    /** Writes a numeric constant: mm:ss as a time, whole numbers as 8, 16 or 32 bit
     *  integers, and negative or fractional numbers as a float.
     *
     * @param value number text
     * @throws OclCompilerException if the text is not a number
     */
    private void storeConstant(String value)
            throws OclCompilerException {
        try {
            int i;
            if (value.charAt(0) != '-' && value.indexOf('.') == -1) {
                // "m:ss" gives tag 12 and a word of seconds, e.g. "2:30" gives 150; only one colon
                // is allowed, more makes parseInt fail.
                if (value.indexOf(':') != -1) {
                    String minutes = value.substring(0, value.indexOf(':'));
                    String seconds = value.substring(value.indexOf(':') + 1, value.length());
                    int vv1 = Integer.parseInt(minutes);
                    int vv2 = Integer.parseInt(seconds);
                    writeByteToken(12);
                    i = vv1 * 60 + vv2;
                    writeWordToken(i);
                } else {
                    i = Integer.parseInt(value);
                    // Whole numbers take the smallest fit: up to 255 a tag 8 byte, up to 65535 a
                    // tag 9 word, else a tag 10 double word.
                    if (i <= 255) {
                        writeByteToken(8);
                        writeByteToken(i);
                        return;
                    }
                    if (i <= 65535) {
                        writeByteToken(9);
                        writeWordToken(i);
                        return;
                    }
                    writeByteToken(10);
                    writeDWordToken(i);
                    return;
                }
            } else {
                // Numbers with a leading minus or a decimal point are always written as a float
                // with tag 11, even "-1".
                float f = Float.parseFloat(value);
                writeByteToken(11);
                writeFloatToken(f);
            }
        }
        catch (NumberFormatException e) {
            throw new OclCompilerException("malformed number \"" + value + "\".", inputText, inputTextIndex);
        }
    } // end storeConstant

    private void writeByteToken(int token) {
        // Only the low 8 bits are kept, which is what lets the word and double word writers pass
        // unmasked shifted values.
        outputTokens.append((char) (token & 255));
    }

    private void writeWordToken(int token) {
        writeByteToken(token >> 8);
        writeByteToken(token);
    }

    private void writeDWordToken(int token) {
        writeByteToken(token >> 24);
        writeByteToken(token >> 16);
        writeByteToken(token >> 8);
        writeByteToken(token);
    }

    private void writeFloatToken(float token) {
        writeDWordToken(Float.floatToIntBits(token));
    }

    /*======================== OclLexer methods ========================*/

    private void setAlias(String symbol, String value) {
        // Alias keys are lower case, so declared names and predefined aliases match in any case.
        aliases.put(symbol.toLowerCase(), value);
    }

    /** Returns the replacement for an alias, or the symbol itself */
    private String deAlias(String symbol) {
        String value = aliases.get(symbol.toLowerCase());
        return value != null ? value : symbol;
    }

    /** Predicate to honor the symbol is an alias */
    private boolean isAlias(String symbol) {
        return aliases.get(symbol.toLowerCase()) != null;
    }

    private boolean isKeyWord(String value) {

        return tokenTable.get(value.toUpperCase()) != null;
    }

    private boolean isDelim(int c) {
        // The NUL char counts as a delimiter, so a peek past the end, which returns 0, never
        // extends a word.
        return " \t\r\n,()^+-*/<>=\0".indexOf(c) != -1;
    }

    private boolean isNumeric(int c) {
        // '.' and ':' count as numeric, so a field may start with either and storeConstant decides
        // whether it parses.
        return c == '.' || c == ':' || Character.isDigit((char) c);
    }

    /** Predicate to check whether input text is left.
     * @return true if not at the end of the input text
     */

    private boolean hasMore() {
        return inputTextIndex < inputText.length();
    }


    /** Current char of the input text without consuming it.
     * @return the char, or 0 at the end
     */
    private char peek() {
        return (inputTextIndex < inputText.length()) ? inputText.charAt(inputTextIndex) : 0;
    }

    /** look num of char(ahead) from input txt index */
    private char peek(int ahead) {
        return ((inputTextIndex + ahead) < inputText.length()) ? inputText.charAt(inputTextIndex + ahead) : 0;
    }

    /** Consumes the current char and keeps track of line and column.
     *  Returns 0 at the end of the input text.
     **/
    private char read() {
        if (inputTextIndex < inputText.length()) {
            char c = inputText.charAt(inputTextIndex++);
            if (c == '\n') {
                inputTextColumn = 0;
                inputTextLine++;
            } else {
                inputTextColumn++;
            }
            return c;
        }
        return 0;
    }

    /** Skips blanks, tabs, carriage returns and // comments up to the end of the line. */
    private void skipWhiteSpace() {

        while (hasMore()) {
            char c = peek();
            if (c == '\t' || c == ' ' || c == '\r') {
                read();
                continue;
            }
            // A "//" comment is skipped up to, not including, the line end, so the line still
            // yields a "\n" field.
            if (c == '/' && peek(1) == '/') {
                while (hasMore() && peek() != '\n')
                    read();
                continue;
            }
            break;
        }
    }

    /** Returns the next field: a quoted string without its quotes, a delimiter (with
     *  &lt;&gt;, &lt;= and &gt;= joined), a number, or a word. Returns "" at the end. */
    private String getField() {
        skipWhiteSpace();
        if (!hasMore()) return "";
        StringBuffer buff = new StringBuffer();
        if (peek() == '"') { // quoted string, "" stands for one quote
            read();
            while (hasMore()) {
                if (peek() == '"') {
                    read();
                    // Two quotes in a row inside a string stand for one quote character; the
                    // string also stops at a line end with no closing quote.
                    if (peek() == '"') {
                        buff.append(read());
                        continue;
                    } else {
                        break;

                    }
                }
                if (peek() == '\n') break;
                buff.append(read());
            }
        } else if (isDelim(peek())) {
            char c = read();
            buff.append(c); // Delims are returned as separate strings
            if (c == '>' || c == '<') {
                // Blanks between the two chars are skipped, so "< =" joins as "<=", and "><" also
                // joins, which the token table does not hold.
                skipWhiteSpace();
                if (peek() == '<' || peek() == '>' || peek() == '=')
                    buff.append(read());
            }
        } else if (isNumeric(peek())) {          // digits, '.' and ':' in a row
            // A number is any run of digits, '.' and ':', so "1.2.3" is one field and only fails
            // later in storeConstant.
            while (hasMore() && isNumeric(peek()))
                buff.append(read());
        } else {
            while (hasMore() && !isDelim(peek()))        // a word up to the next delimiter
                buff.append(read());
        }
        return buff.toString();
    }
}
