/*
 * Turns a list of block descriptors into flat arrays and runs them as one control program. The
 * constructor creates each microblock by reflection and applies its defaults. It then sizes three
 * shared arrays. The output array holds every block's output values. The input array holds, for
 * each input, the output slot it reads. The extra-data array holds each block's extra bytes.
 * execute walks the blocks in order, handing itself to each one as its environment. The block's
 * consume and provide calls advance shared cursors through those arrays, and each block's cursor
 * advance is checked against its declared counts. eval and evalAndSet resolve "block/expression"
 * paths, mapping "inputN" and "outputN" onto wire values.
 */
package com.callazo.green.gcp.executor;

import com.callazo.green.gcp.ControlProgramDescriptor;
import com.callazo.green.gcp.MicroblockDescriptor;

import java.util.Calendar;

/**
 * Serves as both the program and the environment handed to every microblock, so the cursor fields
 * below are moved by the microblocks themselves during execute.
 */
public class ControlProgramImpl implements ControlProgram, MicroblockExecutionEnvironment {


    // constructor data
    private boolean initialized;
    /**
     * These four arrays run in parallel, indexed by block position in execution order.
     */
    private String[] referenceNames;
    private Microblock[] microblocks;
    private byte[] numberOfInputs;
    private byte[] numberOfOutputs;

    /**
     * Outputs of all blocks, stored block after block in execution order; digital outputs are
     * stored as 1 or 0.
     */
    private float[] ospace;
    /**
     * Set true by provideDigitalWire so that getOSpaceValue can return a Boolean instead of a
     * Float for that slot.
     */
    private boolean[] ospaceIsDigital;
    /**
     * For every block input in order, the ospace offset of the output wired to it.
     */
    private short[] ispace;
    /**
     * Extra bytes of all blocks concatenated in execution order, read back through
     * consumeXDataByte.
     */
    private byte[] xspace;

    // these are indexes into their respecive spaces during execution
    private int ospaceIndex;
    private int ispaceIndex;
    private int xspaceIndex;
    /**
     * Position of the block currently running; getNumberOfInputWires depends on it.
     */
    private short mbIndex;

    // communication state
    private byte color = 0;
    private float prime = 0;
    private boolean readCommIsLost = false;
    private boolean writeCommIsLost = false;
    private boolean pointsAreLocked = false;

    /**
     * Assigned by execute; the time and outside-air methods dereference it, so calling them before
     * the first execute throws NullPointerException.
     */
    ControlProgramExecutionEnvironment cpEnvironment = null;

    public ControlProgramImpl(ControlProgramDescriptor controlProgramDescriptor) throws Exception {
        MicroblockDescriptor[] blockdefs = controlProgramDescriptor.getBlocksInExecutionOrder();
        microblocks = new Microblock[blockdefs.length];
        referenceNames = new String[blockdefs.length];
        numberOfInputs = new byte[blockdefs.length];
        numberOfOutputs = new byte[blockdefs.length];

        // copyXspaceAndISpace must follow buildSpaceArrays because it copies into the arrays that
        // method allocates.
        buildMicroblockList(blockdefs);
        buildSpaceArrays(blockdefs);
        copyXspaceAndISpace(blockdefs);
    }

    private void buildMicroblockList(MicroblockDescriptor[] blockdefs) throws Exception {
        for (int defIndex = 0; defIndex < blockdefs.length; defIndex++) {
            MicroblockDescriptor blockdef = blockdefs[defIndex];
            String execName = blockdef.getExecName();
            // The class is looked up by appending the exec name to the microblocks package, and it
            // needs a public no-argument constructor; lookup or instantiation failures propagate
            // out of the constructor.
            Microblock microblock = (Microblock) Class.forName("com.callazo.green.gcp.executor.microblocks." + execName).newInstance();
            microblocks[defIndex] = microblock;
            microblock.setDefinitionName(blockdef.getTypeName());
            String[] defaultExpressions = blockdef.getDefaultExpressions();
            String[] defaultValues = blockdef.getDefaultValues();
            if( defaultExpressions != null) {
                for (int j = 0; j < defaultExpressions.length; j++) {
                    // Values are paired with expressions by index, so defaultValues must be at
                    // least as long as defaultExpressions.
                    microblocks[defIndex].evalAndSet(defaultExpressions[j], defaultValues[j]);
                }
            }
            microblock.postSetDefaultExpressions(blockdef);
            // Nib descriptors are generated only when the descriptor has none, and the result is
            // written back into the descriptor.
            if( blockdef.getNibDescriptors() == null )
                blockdef.setNibDescriptors( microblock.createNibDescriptors() );
        }
    }

    private void buildSpaceArrays(MicroblockDescriptor[] blockdefs) {
        // calculate the length of the arrays:
        int ispaceSize = 0;
        int xspaceSize = 0;
        int ospaceSize = 0;
        for (int defIndex = 0; defIndex < blockdefs.length; defIndex++) {
            MicroblockDescriptor blockdef = blockdefs[defIndex];
            xspaceSize += blockdef.getNumberOfXData();
            numberOfInputs[defIndex] = (byte) blockdef.getNumberOfInputs();
            ispaceSize += numberOfInputs[defIndex];
            numberOfOutputs[defIndex] = (byte) blockdef.getNumberOfOutputs();
            ospaceSize += numberOfOutputs[defIndex];
            referenceNames[defIndex] = blockdef.getReferenceName();
        }
        // allocate space
        ispace = new short[ispaceSize];
        xspace = new byte[xspaceSize];
        ospace = new float[ospaceSize];
        ospaceIsDigital = new boolean[ospaceSize];
    }

    private void copyXspaceAndISpace(MicroblockDescriptor[] blockdefs) {
        // These locals shadow the cursor fields of the same name, so the execution cursors are
        // untouched here.
        int ispaceIndex = 0;
        int xspaceIndex = 0;
        for (int defIndex = 0; defIndex < blockdefs.length; defIndex++) {
            MicroblockDescriptor blockdef = blockdefs[defIndex];
            byte[] xdataBytes = blockdef.getXdata();
            // Each block's bytes go at a running offset, so the data lies contiguously in
            // execution order and matches the order in which execute consumes it.
            System.arraycopy(xdataBytes, 0, xspace, xspaceIndex, xdataBytes.length);
            xspaceIndex += xdataBytes.length;
            short[] inputIndexes = blockdef.getInputIndexes();
            System.arraycopy(inputIndexes, 0, ispace, ispaceIndex, inputIndexes.length);
            ispaceIndex += inputIndexes.length;
        }
    }

    // execute public
    public void execute(ControlProgramExecutionEnvironment cpexec) throws Exception {


        // Stored before any block runs because microblocks query time and outside-air values
        // through this object.
        this.cpEnvironment = cpexec;

        // Cursors restart at zero on every call so each run walks the arrays from the start.
        ospaceIndex = 0;
        xspaceIndex = 0;
        ispaceIndex = 0;
        mbIndex = 0;
        while (mbIndex < microblocks.length) {
            // set up for block execution
            Microblock microblock = microblocks[mbIndex];
            // The mask reads the stored byte counts as unsigned, 0 to 255.
            int numberOfInputs = (int) this.numberOfInputs[mbIndex] & 0xff;
            int numberOfOutputs = (int) this.numberOfOutputs[mbIndex] & 0xff;
            int iSpaceIndexBefore = ispaceIndex;
            int oSpaceIndexBefore = ospaceIndex;
            // execute it

            microblock.execute(this);
            // check that the inputs are read and the outputs are set
            int expectedISpace = iSpaceIndexBefore + numberOfInputs;
            // A block starting at ispaceIndex 4 with 2 inputs must leave the cursor at 6;
            // otherwise the run aborts, naming the block.
            if (ispaceIndex != (expectedISpace)) {
                throw new RuntimeException("ispace error on " + microblock.getClass() + " reference name: " + referenceNames[mbIndex] + " actual: " + ispaceIndex + " expected: " + expectedISpace);
            }
            int expectedOSpace = oSpaceIndexBefore + numberOfOutputs;
            if (ospaceIndex != (expectedOSpace)) {
                throw new RuntimeException("ospace error on " + microblock.getClass() + " reference name: " + referenceNames[mbIndex] + " actual: " + ospaceIndex + " expected: " + expectedOSpace);
            }
            // increment the microblock index
            mbIndex++;
        }

        // Extra data has no per-block check, so this final comparison is where a mismatch in
        // extra-data consumption is caught; the message includes the next unread ispace or xspace
        // value when a cursor stopped short.
        if ((ispaceIndex != ispace.length) || (ospaceIndex != ospace.length) || (xspaceIndex != xspace.length)) {
            throw new Exception("internal error - space bumping not accurate - ispaceIndex=" + ispaceIndex + " ispace.length=" + ispace.length + (ispaceIndex < ispace.length ? " (" + ispace[ispaceIndex] + ")" : "") + " ospaceIndex=" + ospaceIndex + " ospace.length=" + ospace.length + " xspaceIndex=" + xspaceIndex + " xspace.length=" + xspace.length + (xspaceIndex < xspace.length ? " (" + xspace[xspaceIndex] + ")" : ""));
        }

        // Set only after a complete pass with all counts matching, and never cleared.
        initialized = true;
    }

    public Microblock getMicroblock(String microblockName) {
        for (int i = 0; i < microblocks.length; i++) {
            // Case-insensitive linear search; the first matching reference name wins, and null is
            // returned when none match.
            if (referenceNames[i].equalsIgnoreCase(microblockName))
                return microblocks[i];
        }
        return null;
    }

    public void evalAndSet(String expression, String value) throws Exception {

        // The path splits at the first slash, e.g. "AHU1/setpoint" gives block "AHU1" and
        // expression "setpoint"; without a slash the substring call throws
        // StringIndexOutOfBoundsException.
        String microblockName = expression.substring(0, expression.indexOf("/"));
        expression = expression.substring(expression.indexOf("/") + 1);
        evalAndSet(microblockName, expression, value);
    }

    public void evalAndSet(String microblockName, String expression, String value) throws Exception {
        // wire values are not settable
        if (isInputOutputName(expression))
            return;
        Microblock microblock = getMicroblock(microblockName);
        if (microblock != null)
            microblock.evalAndSet(expression, value);
        else
            throw new Exception("Microblock " + microblockName + " not found");
    }

    public String eval(String expression) throws Exception {
        try {
            String microblockName = expression.substring(0, expression.indexOf("/"));
            expression = expression.substring(expression.indexOf("/") + 1);
            return eval(microblockName, expression);
        } catch (StringIndexOutOfBoundsException e) {
            throw new Exception("Invalid path: no '/'");
        }
    }

    public String eval(String microblockName, String expression) throws Exception {
        // Counts of the blocks before the match are summed, giving the matched block's first
        // ispace and ospace slot.
        int myISpaceIndex = 0;
        int myOSpaceIndex = 0;
        for (int i = 0; i < microblocks.length; i++) {
            if (referenceNames[i].equalsIgnoreCase(microblockName)) {
                // found it
                int ioNumber = parseInputOutputName(expression);
                // "input2" gives 2, reading the ospace slot named by the block's second ispace
                // entry; "output1" gives -1, reading the block's own first output slot; anything
                // else, including "input0", goes to the microblock.
                if (ioNumber > 0)
                    return Float.toString(ospace[ispace[myISpaceIndex + ioNumber - 1]]);
                else if (ioNumber < 0)
                    return Float.toString(ospace[myOSpaceIndex + -ioNumber - 1]);
                else
                    return microblocks[i].eval(expression);
            }
            myISpaceIndex += numberOfInputs[i];
            myOSpaceIndex += numberOfOutputs[i];
        }
        throw new Exception("Microblock " + microblockName + " not found");
    }

    public Object getOSpaceValue(int ospaceOffset) {
        if (ospace == null || ospaceIsDigital == null)
            return null;
        // Nonzero digital slots become true.
        if(ospaceIsDigital[ospaceOffset])
            return new Boolean(ospace[ospaceOffset] != 0);
        else
            return new Float(ospace[ospaceOffset]);
    }

    public int getOSpaceOffsetForOutputWire(String microblockName, int outputNumber) throws Exception {
        int myOSpaceIndex = 0;
        for (int i = 0; i < microblocks.length; i++) {
            // Unlike eval, the name match here is case-sensitive. With blocks of 3 and 2 outputs,
            // output 1 of the second block gives 3 + 1 - 1 = 3. An unmatched name yields an offset
            // past every block's outputs.
            if (referenceNames[i].equals(microblockName))
                break;
            myOSpaceIndex += numberOfOutputs[i];
        }
        return myOSpaceIndex + outputNumber - 1;
    }

    public int getOSpaceOffsetForInputWire(String microblockName, int inputNumber) throws Exception {
        int myISpaceIndex = 0;
        for (int i = 0; i < microblocks.length; i++) {
            if (referenceNames[i].equals(microblockName))
                break;
            myISpaceIndex += numberOfInputs[i];
        }
        // The result is the ospace offset this input is wired to, not an ispace position.
        return ispace[myISpaceIndex + inputNumber - 1];
    }

    // specail interfaces
    public short consumeXDataByte() {
        int whyDoesntJavaHaveUnsignedBytes = xspace[xspaceIndex++];
        // Maps a negative signed byte to its unsigned value, e.g. -1 becomes 255, so results range
        // 0 to 255.
        if (whyDoesntJavaHaveUnsignedBytes < 0)
            whyDoesntJavaHaveUnsignedBytes = 256 + whyDoesntJavaHaveUnsignedBytes;
        return (short) whyDoesntJavaHaveUnsignedBytes;
    }

    public short[] consumeXDataBytes(int length) {
        // Each element advances xspaceIndex by one, in order.
        short[] result = new short[length];
        for (int i = 0; i < length; i++)
            result[i] = consumeXDataByte();
        return result;
    }

    public int getNumberOfInputWires() {
        // Meaningful only while execute is running, and it returns the stored byte, which is
        // signed.
        return numberOfInputs[mbIndex];
    }

    public float consumeAnalogWire() {
        float result = 0;
        if (ospace != null)
            result = ospace[ispace[ispaceIndex]];
        // The cursor advances even when ospace is null, so the per-block input count check still
        // holds.
        ispaceIndex++;
        return result;
    }

    public boolean consumeDigitalWire() {
        boolean result = false;
        if (ospace != null)
            result = ospace[ispace[ispaceIndex]] != 0;
        ispaceIndex++;
        return result;
    }

    public void provideAnalogWire(float value) {
        if (ospace != null)
            ospace[ospaceIndex] = value;
        // Advances regardless of ospace so the per-block output count check still holds.
        ospaceIndex++;
    }

    public void provideDigitalWire(boolean value) {
        if (ospace != null)
            ospace[ospaceIndex] = value ? 1 : 0;
        if (ospaceIsDigital != null)
            ospaceIsDigital[ospaceIndex] = true;
        ospaceIndex++;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isSimulation() {
        return cpEnvironment.isSimulation();
    }

    public Calendar getTime() {
        return cpEnvironment.getTime();
    }

    public long getTimeInMillis() {
        return cpEnvironment.getTime().getTimeInMillis();
    }

    public long getTimeInSeconds() {
        // Integer division truncates the milliseconds.
        return cpEnvironment.getTime().getTimeInMillis() / 1000;
    }

    public float getOATemperature() {
        return cpEnvironment.getOATemperature();
    }

    public float getOAHumidity() {
        return cpEnvironment.getOAHumidity();
    }

    public float getOAEnthalpy() {
        return cpEnvironment.getOAEnthalpy();
    }

    public int getColor() {
        return (int) color;
    }

    public void setColor(int color) {
        // Narrowed to a byte, so 200 reads back through getColor as -56.
        this.color = (byte) color;
    }

    public float getPrime() {
        return prime;
    }

    public void setPrime(float prime) {
        this.prime = prime;
    }

    public boolean getPointsAreLocked() {
        return pointsAreLocked;
    }

    public void setPointsAreLocked(boolean pointsAreLocked) {
        this.pointsAreLocked = pointsAreLocked;
    }

    public boolean getReadCommIsLost() {
        return readCommIsLost;
    }

    public void setReadCommIsLost(boolean readCommIsLost) {
        this.readCommIsLost = readCommIsLost;
    }

    public boolean getWriteCommIsLost() {
        return writeCommIsLost;
    }

    public void setWriteCommIsLost(boolean writeCommIsLost) {
        this.writeCommIsLost = writeCommIsLost;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (int mbIndex = 0; mbIndex < microblocks.length; mbIndex++) {
            // Every entry shows the current cursor values rather than per-block ones, and entries
            // are joined with no separator.
            builder.append("CP at " + referenceNames[mbIndex] + " m=" + mbIndex + " o=" + ospaceIndex + " i=" + ispaceIndex + " x=" + xspaceIndex);
        }
        return builder.toString();
    }

    // positive for "inputN", negative for "outputN", 0 otherwise
    private int parseInputOutputName(String name) {
        try {
            // Examples: "input3" gives 3 and "output2" gives -2. "inputX" and bare "input" make
            // parseInt throw, so they yield 0 and are treated as ordinary expressions.
            if (name.startsWith("input"))
                return Integer.parseInt(name.substring(5));
            else if (name.startsWith("output"))
                return -Integer.parseInt(name.substring(6));
            return 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private boolean isInputOutputName(String name) {
        return parseInputOutputName(name) != 0;
    }

}
