/*
 * Compiles a BACview view model into one binary image and hands it to the outputter as .sim, .s37
 * and .kpd entries. compile first calls buildScreenData, which appends parse objects to a meta
 * data buffer and display text to a screen data buffer in a fixed order: version, alarms,
 * conditional expressions, the user screens, the built-in login and clock-set screens, then hot
 * keys. Each parse object records the current screen data size and the file address of the object
 * after it, so the two buffers must grow in step. Offsets not yet known while writing, to linked
 * screens and to condition ends, are queued and patched by fixupPostOffsetObjects, after which
 * compile prepends a 12-byte header. Section flags, the open row-spanning condition and the fixup
 * lists are instance state, and the data streams are set to null after one compile.
 */
package com.callazo.green.builder.foundation.serialization.views.bacview.compiler;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewControl;
import com.callazo.green.builder.foundation.serialization.controls.bacview.compiler.BacviewControlCompiler;
import com.callazo.green.builder.foundation.serialization.controls.bacview.compiler.BacviewControlCompilerLibrarian;
import com.callazo.green.builder.foundation.serialization.controls.bacview.compiler.CompiledControlData;
import com.callazo.green.builder.foundation.view.bacview.BacviewAlarm;
import com.callazo.green.builder.foundation.view.bacview.BacviewConstants;
import com.callazo.green.builder.foundation.view.bacview.BacviewRow;
import com.callazo.green.builder.foundation.view.bacview.BacviewScreen;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.foundation.view.bacview.Condition;
import com.callazo.green.builder.foundation.view.bacview.conditionals.Conditional;
import com.callazo.green.builderutils.foundation.serialize.DataOutputter;
import com.callazo.green.common.bacview.BacviewCharacterMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import static com.callazo.green.builder.foundation.serialization.views.bacview.compiler.CompilerConstants.*;

/**
 * @todo: In buildConditionalData(), compiles the expression twice, once for the true value, and once for the false
 * value.
 */
public class BacviewCompiler implements ScreenLinkHandler {

    /**
     * Byte size of the header that compile writes in front of the meta data: three 4-byte ints
     * (file length, screen data start, packed admin password). Every next-parse-object address
     * adds it because the meta data begins right after the header.
     */
    public static int HEADER_DATA_SIZE = 3*4;

    private BacviewView view;
    /**
     * Sink that receives the .sim, .s37 and .kpd entries at the end of compile.
     */
    private DataOutputter outputter;

    /**
     * Screen data buffer: display text plus the PLACEHOLDER written once per parse object. Its
     * size at any moment is the screen position recorded in the next ParseObject, and its bytes
     * follow the meta data in the output file.
     */
    private ByteArrayOutputStream screenDataOutputStream = new ByteArrayOutputStream();
    private DataOutputStream screenData = new DataOutputStream(screenDataOutputStream);
    /**
     * Meta data buffer holding every parse object in write order; its size plus HEADER_DATA_SIZE
     * is the file address of the next object written. fixupPostOffsetObjects replaces this stream
     * with a patched copy.
     */
    private ByteArrayOutputStream metaDataOutputStream = new ByteArrayOutputStream();
    private DataOutputStream metaData = new DataOutputStream(metaDataOutputStream);

    /**
     * Per-screen section state set by buildRow and cleared at the end of buildScreen; together
     * they decide which THEAD, TBODY and TFOOT openers are written and which closer buildScreen
     * emits.
     */
    private boolean tableHeaderObjectHasBeenWritten = false;
    private boolean tableBodyObjectHasBeenWritten = false;
    private boolean tableFooterObjectHasBeenWritten = false;

    /**
     * Number of display lines, used to work out how many body rows each user screen's TBodyObject
     * shows.
     */
    private int bacviewScreenDisplayRows;

    /**
     * Hot keys gathered from screens and the previous-key setting, keyed by HOT_KEY, so a later
     * put with the same key replaces the earlier one and they are written in the key's natural
     * order.
     */
    private TreeMap<BacviewConstants.HOT_KEY, HotKey> hotKeyObjects = new TreeMap<BacviewConstants.HOT_KEY, HotKey>();

    /**
     * Links registered by control compilers through addToScreenLinkFixupList; each names a meta
     * data position that receives the linked screen's compiled offset once all screens are built.
     */
    private ArrayList<ScreenLink> screenLinkFixupObjects = new ArrayList<ScreenLink>();

    /**
     * View name without its last extension; stays null until compile gets past the header step.
     */
    private String filename;
    public String getFilename() {return filename;}

    /**
     * Stores the model and output sink and reads the display line count once, so the view's
     * display constants must be non-null when the compiler is created.
     */
    public BacviewCompiler(BacviewView view, DataOutputter outputter) {
        this.view = view;
        this.outputter = outputter;

        bacviewScreenDisplayRows = this.view.getBacviewDisplayConstants().getPortalViewLineCount();
    }

    /**
     * Creates the compiled contents of the BACview based on this BACview model object.
     * Also formats the binary data according to the binary schema for the BACview.
     * @return boolean - true for a successful compile, and false if not.
     */
    public boolean compile(BacviewControlCompilerLibrarian controlCompilerLibrarian) {
        //Build the screen data. This just contains the data that the meta data points to. It
        //also contains all the necessary parse objects that line up with the BACview screen, control, and object structure.
        if (!buildScreenData(controlCompilerLibrarian))
            return false;

        //There are some parse objects where the parse offsets to other locations aren't known until work has been done
        //after everything else has been built to the meta data, screen data, and the parser. So, this does the post
        //processing fixup of those meta data items.
        if (!fixupPostOffsetObjects())
            return false;

        //Header.
        /*
        Format of header is:
        int - Length of the entire BACview file
        int - Beginning address of the screen data
        int - System administrator password info
        */
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The header and both buffers are assembled in a separate stream so the finished image can
        // be handed to all three output formats.
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

        //Now that all the data is collected put together the whole BACview file for output to sim, s37, and kpd file formats.
        try {
            // Total file length. Example: meta data of 100 bytes and screen data of 40 give 12 +
            // 100 + 40 = 152, and the next int, the screen data start, is 12 + 100 = 112.
            dataOutputStream.writeInt(HEADER_DATA_SIZE+ metaDataOutputStream.size()+ screenDataOutputStream.size());
             //Address where the screen data starts
            dataOutputStream.writeInt(HEADER_DATA_SIZE+ metaDataOutputStream.size());
             //Password info for the system administrator
            if (view.getAdminPassword() != null)
                dataOutputStream.writeInt(packPassword(view.getAdminPassword()));
            else
                dataOutputStream.writeInt(0);
            
            //write the metaData to the output
            dataOutputStream.write(metaDataOutputStream.toByteArray());
            //write the screenData to the output
            dataOutputStream.write(screenDataOutputStream.toByteArray());
            dataOutputStream.close();
        } catch (IOException e) {
            // A write failure here abandons the compile before filename is set and before anything
            // reaches the outputter.
            return false;
        }

        //strip the filename of its extension as we're going to have multiple files with the same name and different extensions
        String viewName = view.getName();
        // Drops the text from the last '.' onward, e.g. "plant.view" becomes "plant". A name with
        // no '.' makes lastIndexOf return -1 and substring throw, so view names must carry an
        // extension.
        filename = viewName.substring(0, viewName.lastIndexOf('.'));

        //Write the compiled data out for this BACview as .sim, .s37 and .kpd entries.
        try {
            // All three entries come from the same assembled bytes; the .s37 and .kpd forms are
            // conversions of the .sim image by SRecordConverter.
            outputter.writeEntry(filename + ".sim", outputStream.toByteArray());
            outputter.writeEntry(filename + ".s37", SRecordConverter.createS37ByteArray(outputStream.toByteArray()));
            outputter.writeEntry(filename + ".kpd", SRecordConverter.createKPDByteArray(outputStream.toByteArray()));
        } catch (Exception e) {
            // Failures from the outputter or converter are printed and reported as false; this
            // method does not undo entries already written before the failure.
            e.printStackTrace();
            return false;
        }

        return true;
    }

    //Some parse object meta data items contain an offset to another part of the compiled data. Since that offset
    //may not be known yet when the compiler is writing to the meta data, those locations are fixed up after the
    //compile process is done.
    private boolean fixupPostOffsetObjects() {

        // Works on a byte copy of the meta data so 4-byte fields already written can be
        // overwritten in place.
        byte[] metaDataBytes = metaDataOutputStream.toByteArray();

        for (ScreenLink screenLink : screenLinkFixupObjects) {

            // Used directly as an index into the meta data bytes, so no HEADER_DATA_SIZE is added
            // to it.
            int offsetIntoMetaData = screenLink.getLinkOffset();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
            try {
                // The linked screen's compiled offset is its screen data position set in
                // buildScreen; it has to be read here, before the reset further down sets it to 0.
                // DataOutputStream writes it big-endian, e.g. 0x00000154 becomes 00 00 01 54.
                dataOutputStream.writeInt(screenLink.getLinkedScreen().getCompiledOffset());
            } catch (IOException e) {
                return false;
            }
            byte[] offsetBytes = outputStream.toByteArray();
            // Overwrites exactly the four bytes starting at the link position with the big-endian
            // offset.
            for (int i = 0; i < 4; i++) {
                metaDataBytes[offsetIntoMetaData + i] = offsetBytes[i];
            }
        }

        // Each condition start gets the screen data offset of its matching _COND, which
        // writeCondEndObject records only after the condition's contents have been written.
        for (CondStartObject condStartObject : fixupCondStartObjects) {
            byte[] offsetBytes = condStartObject.getCloseCondInScreenDataOffsetArray();
            for (int i = 0; i < 4; i++) {
                metaDataBytes[condStartObject.getPtrToCloseCondInScreenDataOffsetLocation()+i] = offsetBytes[i];
            }
        }

        // Replaces the meta data stream with the patched bytes so compile copies the patched data
        // into the file.
        metaDataOutputStream = new ByteArrayOutputStream();
        try {
            metaDataOutputStream.write(metaDataBytes);
        } catch (IOException e) {
            return false;
        }

        //Release the screenData and metaData streams and reset the compiled offsets stored on the
        //Screens and Conditionals objects.
        screenData = null;
        // From here screenData and metaData are null and every build method would throw on them,
        // so an instance can compile only once.
        metaData = null;
        // Compiled offsets on the model are cleared only after both patch loops have used them, so
        // the screens and conditionals hold 0 again when compile finishes.
        for (BacviewScreen screen : view.getScreens()) {
            screen.setCompiledOffset(0);
        }
        List<Conditional> conditinoals = view.getConditionalsDirector().getConditionals();
        for (Conditional conditional : conditinoals) {
            conditional.setTrueExpressionOffset(0);
            conditional.setFalseExpressionOffset(0);            
        }

        return true;
    }

   
    
   /**
    * Bacview passwords must be 4 numeric digits. This performs that tests.
    * @param password - a String that we want to test if it's a valid password
    * @return boolean - true for valid, otherwise false.
    */
    public static boolean isValidBacviewPassword(String password) {
        // parseInt rejects null, empty and non-numeric text by throwing, which the catch turns
        // into false. It still accepts a sign, so "+123" passes it and is refused by the digit
        // loop below. Example: "0420" parses, has length 4 and only digits, so it is valid.
        try {
            // Ensure the password is four digits
            Integer.parseInt(password);
            // "12345" parses but is refused here for its length.
            if (password.length() != 4)
                return false;
            for (char digit : password.toCharArray()) {
                if (digit < '0' || digit > '9')
                    return false;
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    //This is the "rotating bits" scrambling that the BACview parser uses on passwords before writing it to the
    //binary .sim format.
    public static int packPassword(String password) {
        // Fewer than four characters packs to 0, the same value compile writes when there is no
        // admin password; characters after the fourth are ignored.
        int newpassword = 0;
        if (password.length() < 4) {
            return newpassword;
        }

        byte packedBytes[] = new byte[4];
        byte[] passwordBytes = password.getBytes();
        // Each of the first four bytes gets a fixed offset and moves to a new position: byte 2
        // goes first and byte 0 last. For "1234" (0x31 to 0x34) the packed bytes are 7, 60, 82 and
        // 9.
        packedBytes[0] = (byte) (passwordBytes[2] - 44);
        packedBytes[1] = (byte) (passwordBytes[1] + 10);
        packedBytes[2] = (byte) (passwordBytes[3] + 30);
        packedBytes[3] = (byte) (passwordBytes[0] - 40);

        // Each byte is rotated within its own 8 bits: bytes 0, 2 and 3 by 3 to the right, byte 1
        // by 2 to the left. The masks drop the sign-extended bits Java's byte shifts bring in. For
        // "1234": 7 becomes 0xE0, 60 becomes 0xF0, 82 becomes 0x4A and 9 becomes 0x21.
        packedBytes[0] = (byte) (((packedBytes[0] << 5) & 0xE0) + ((packedBytes[0] >> 3) & 0x1F));
        packedBytes[1] = (byte) (((packedBytes[1] << 2) & 0xFC) + ((packedBytes[1] >> 6) & 0x3F));
        packedBytes[2] = (byte) (((packedBytes[2] << 5) & 0xE0) + ((packedBytes[2] >> 3) & 0x1F));
        packedBytes[3] = (byte) (((packedBytes[3] << 5) & 0xE0) + ((packedBytes[3] >> 3) & 0x1F));

        // Packs the bytes big-endian into one int; the shifted values never overlap, so += acts as
        // OR. For "1234" this gives 0xE0F04A21.
        for (int i = 0; i < packedBytes.length; i++) {
            newpassword += (packedBytes[i] & 0xFF) << (8 * (3 - i));
        }

        // A final 3-bit rotation of the whole int turns 0xE0F04A21 into 0x0782510F, the value
        // stored in the header for "1234".
        newpassword = Integer.rotateLeft(newpassword, 3);

        return newpassword;
    }

    //This is the "rotating bits" scrambling that the BACview parser uses on passwords before returning it after
    //reading it from the binary .sim format.
    public static String unpackPassword(int password) {
        String newpassword = "";

        // -1 is taken as no password and returns the empty string.
        if (password == -1) {
            return newpassword;
        }

        // Undoes packPassword in reverse order: whole-int rotation first, then the big-endian
        // split, the per-byte rotations and the offsets. 0x0782510F rotates back to 0xE0F04A21.
        int tempPassword = Integer.rotateRight(password, 3);

        byte[] passwordBytes = new byte[4];
        for (int i = 0; i < passwordBytes.length; i++) {
            passwordBytes[3 - i] = (byte) ((tempPassword >> (8 * i)) & 0xFF);
        }

        // Inverse per-byte rotations: left 3 for bytes 0, 2 and 3, right 2 for byte 1, e.g. 0xE0
        // back to 7 and 0xF0 back to 60.
        passwordBytes[0] = (byte) (((passwordBytes[0] << 3) & 0xF8) + ((passwordBytes[0] >> 5) & 0x07));
        passwordBytes[1] = (byte) (((passwordBytes[1] << 6) & 0xC0) + ((passwordBytes[1] >> 2) & 0x3F));
        passwordBytes[2] = (byte) (((passwordBytes[2] << 3) & 0xF8) + ((passwordBytes[2] >> 5) & 0x07));
        passwordBytes[3] = (byte) (((passwordBytes[3] << 3) & 0xF8) + ((passwordBytes[3] >> 5) & 0x07));

        byte[] unpackedBytes = new byte[4];

        // Offsets are reversed and positions restored: 7, 60, 82, 9 give '3', '2', '4', '1' at
        // indexes 2, 1, 3, 0, which reads "1234".
        unpackedBytes[2] = (byte) (passwordBytes[0] + 44);
        unpackedBytes[1] = (byte) (passwordBytes[1] - 10);
        unpackedBytes[3] = (byte) (passwordBytes[2] - 30);
        unpackedBytes[0] = (byte) (passwordBytes[3] + 40);

        //unpacked bytes must be between the numbers 0 and 9.
        for (byte oneByte : unpackedBytes) {
            // Every byte must be an ASCII digit 0x30 to 0x39 or the whole unpack throws; an input
            // of 0, which packPassword returns for short passwords, yields non-digits and throws.
            if ((oneByte >= 0x30) && (oneByte <= 0x39)) {
                newpassword += String.format("%1c", oneByte);
            } else {
                throw new RuntimeException("Unpack password failed!");
            }
        }
        return newpassword;
    }

    /* Screen Data ********************************************************************************************************************/

    /**
     * Creates all the BACview screen data - the pointed to meta data, and the parse objects.
     *
     * @return boolean - true for a successful build.
     */
    private boolean buildScreenData(BacviewControlCompilerLibrarian controlCompilerLibrarian) {

        // The call order fixes where each object sits in both buffers: version, alarms and
        // conditionals first, then user screens, the built-in login and clock-set screens, and hot
        // keys last. Any RuntimeException from a control or row value propagates out of compile.
        if (!buildBacviewVersion())
            return false;
        if (!buildAlarmData())
            return false;
        if (!buildConditionalData())
            return false;
        if (!buildScreens(controlCompilerLibrarian))
            return false;
        // Built-in screens follow the user screens and register no hot keys of their own.
        buildLoginScreen();
        buildClocksetScreens();
        // Runs after buildScreens has put every screen hot key, with its anchor offset, into
        // hotKeyObjects.
        buildHotKeyAssignments();
        buildMuteHotKeyAssignment();

        return true;
    }

    private boolean buildBacviewVersion() {

        MetaObject versionMeta = new MetaObject(BVVER);
        versionMeta.setShortValue1(BV_PARSER_VER_CURR);
        // Pattern repeated for every parse object: the ParseObject records the current screen data
        // size as its screen position, its next-object address is computed as HEADER_DATA_SIZE +
        // meta size + its own size before the write grows the meta data, then it is appended to
        // metaData and a PLACEHOLDER goes to screen data. Example: a 20-byte object written when
        // the meta data holds 0 bytes gets next address 32.
        ParseObject version = new ParseObject(META, screenData.size(), versionMeta);
        version.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + version.getSize());
        version.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        return true;
    }

    private boolean buildAlarmData() {

        // One META parse object per alarm, in array order.
        BacviewAlarm[] alarms = view.getAlarms();
        for (BacviewAlarm alarm : alarms){
            MetaObject alarmMeta = new MetaObject(ALARM_ID);
            // Short value 1 marks an alarm that uses the horn; otherwise the meta object's default
            // is kept.
            if (alarm.getUseHorn())
                alarmMeta.setShortValue1(0x01);
            alarmMeta.setString1(alarm.getAlarmID());
            alarmMeta.setString2(alarm.getDescription());
            ParseObject alarmObject = new ParseObject(META, screenData.size(), alarmMeta);
            alarmObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + alarmObject.getSize());
            alarmObject.write(metaData, metaData.size());
            writeScreenData(PLACEHOLDER);
        }

        return true;
    }

    private boolean buildConditionalData() {
        List<Conditional> conditionals = view.getConditionalsDirector().getConditionals();
        // Each conditional produces two EXPRESSION meta objects, the expression and its negation,
        // and their string offsets are stored on the conditional until fixupPostOffsetObjects
        // resets them to 0.
        for (Conditional conditional : conditionals) {

            //true expression
            String expression = conditional.getExpression();
            // Make sure string with spaces is bounded by quotes. Ex:  switchval(Intelistat.Remote.Red_lock.ID1) == 1
            // would be compiled into "switchval(Intelistat.Remote.Red_lock.ID1) == 1"
            if (expression.indexOf(' ') > -1) {
                expression = '\"' + expression + '\"';
            }

            MetaObject expressionMeta = new MetaObject(EXPRESSION);
            expressionMeta.setString1(expression);
            ParseObject expressionObject = new ParseObject(META, screenData.size(), expressionMeta);
            expressionObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + expressionObject.getSize());
            expressionObject.write(metaData, metaData.size());
            // The string pointer is read after the write has placed the meta object in the buffer.
            conditional.setTrueExpressionOffset(expressionMeta.getString1Pointer());
            writeScreenData(PLACEHOLDER);

            //false expression
            MetaObject expressionMeta1 = new MetaObject(EXPRESSION);
            // The negation wraps the possibly quoted text, e.g. x == 1 becomes "x == 1" and then
            // !("x == 1").
            String negativeExpression = "!(" + expression + ')';
            expressionMeta1.setString1(negativeExpression);
            ParseObject expressionObject1 = new ParseObject(META, screenData.size(), expressionMeta1);
            expressionObject1.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + expressionObject1.getSize());
            expressionObject1.write(metaData, metaData.size());
            conditional.setFalseExpressionOffset(expressionMeta1.getString1Pointer());
            writeScreenData(PLACEHOLDER);
        }

        return true;
    }

    private boolean buildScreens(BacviewControlCompilerLibrarian controlCompilerLibrarian) {

        // Standby and home come first; see orderScreensForCompile.
        List<BacviewScreen> orderedScreens = orderScreensForCompile(view.getScreens());

        for (BacviewScreen screen : orderedScreens) {
            // -1 means the screen has no hot key; the checks below compare against it.
            int hotKey = -1;
            if (screen.getHotKey() != null)
                hotKey = screen.getHotKey().intValue();
            // System screens are not compiled; only their hot keys are registered
            if (screen.isSystemScreen()) {
                // System screens write nothing to either buffer; they only register a hot key of
                // the screen's own compiler screen type with anchor offset 0.
                if (hotKey > -1)
                    hotKeyObjects.put(screen.getHotKey(), 
                    		new HotKey(hotKey, screen.getCompilerScreenType(), screen.getPasswordLevel(), 0));
                continue;
            } else {
                if (hotKey > -1) {
                    // screenData.size() here equals the offset buildScreen is about to record for
                    // this screen's anchor, since nothing is written in between. A key already
                    // used by an earlier screen is replaced.
                    hotKeyObjects.put(screen.getHotKey(), new HotKey(hotKey, A, screen.getPasswordLevel(), screenData.size()));
                }
                buildScreen(screen, controlCompilerLibrarian);
            }
        }

        return true;
    }

    private List<BacviewScreen> orderScreensForCompile(BacviewScreen[] screens) {

        //Orders screens for compile. Rough rules for ordering screen entries:
        //1. Standby screen is first entry of the screen data. Easily found by parser.
        //2. Home screen is second screen of screen data. Easily found by parser.
        //3. The order of the remaining entries doesn't matter.

        ArrayList<BacviewScreen> orderedScreens = new ArrayList<BacviewScreen>(screens.length);

        // Names are matched exactly and case-sensitively. If two screens share one of these names
        // the last one wins and the earlier is left out of the list and not compiled.
        BacviewScreen standbyScreen = null;
        BacviewScreen homeScreen = null;
        for (BacviewScreen screen : screens) {
            if ("standby".equals(screen.getName())) {
                standbyScreen = screen;
            } else if ("home".equals(screen.getName())) {
                homeScreen = screen;
            } else {
                orderedScreens.add(screen);
            }
        }

        // Inserting home and then standby at index 0 gives standby, home, rest. If no screen is
        // named standby or home, null is inserted and buildScreens throws NullPointerException on
        // it, so both screens must exist.
        orderedScreens.add(0, homeScreen);
        orderedScreens.add(0, standbyScreen);

        return orderedScreens;
    }

    private void buildScreen(BacviewScreen screen, BacviewControlCompilerLibrarian controlCompilerLibrarian) {

        // Recorded before the anchor is written so it equals the anchor's screen position; screen
        // links patched in fixupPostOffsetObjects point at this value.
        screen.setCompiledOffset(screenData.size());

        AnchorObject anchor = new AnchorObject();
        anchor.setName(screen.getName());
        ParseObject anchorObject = new ParseObject(A, screenData.size(), anchor);
        anchorObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + anchorObject.getSize());
        anchorObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        // TABLE opens the screen's table; the sections that buildRow opens are closed below before
        // _TABLE.
        ParseObject tableObject = new ParseObject(TABLE, screenData.size(), null);
        tableObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + tableObject.getSize());
        tableObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        // Row index handed to isHeaderRow and isFooterRow to classify each row.
        int rowNumber = 0;
        BacviewRow[] rows = screen.getContent();
        for (BacviewRow row : rows) {
            buildRow(screen, row, controlCompilerLibrarian, rowNumber++);
        }

        // Closes whatever section is still open, judged from the flags: with a footer, buildRow
        // already closed the body, so only _TFOOT is needed; otherwise an open body or header gets
        // its closer. Any row-spanning condition still open is ended too, after _TFOOT or _THEAD
        // but before _TBODY.
        if (tableFooterObjectHasBeenWritten) {
            ParseObject _footerObject = new ParseObject(_TFOOT, screenData.size(), null);
            _footerObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _footerObject.getSize());
            _footerObject.write(metaData, metaData.size());
            writeScreenData(PLACEHOLDER);

            checkForRowSpanningCondition(screen, null);
        } else if (tableBodyObjectHasBeenWritten) {
            checkForRowSpanningCondition(screen, null);

            ParseObject _bodyObject = new ParseObject(_TBODY, screenData.size(), null);
            _bodyObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _bodyObject.getSize());
            _bodyObject.write(metaData, metaData.size());
            writeScreenData(PLACEHOLDER);
        } else if (tableHeaderObjectHasBeenWritten) {
            ParseObject _headerObject = new ParseObject(_THEAD, screenData.size(), null);
            _headerObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _headerObject.getSize());
            _headerObject.write(metaData, metaData.size());
            writeScreenData(PLACEHOLDER);

            checkForRowSpanningCondition(screen, null);
        }
        
        ParseObject _tableObject = new ParseObject(_TABLE, screenData.size(), null);
        _tableObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _tableObject.getSize());
        _tableObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        //
        // The following boolean "objectHasBeenWritten" values need to be reset for each
        // individual screen in order to avoid writing out a distorted set of objects
        // to the resultant bacview file.
        //
        tableHeaderObjectHasBeenWritten = false;
        tableBodyObjectHasBeenWritten = false;
        tableFooterObjectHasBeenWritten = false;
    }

    private void buildRow(BacviewScreen screen, BacviewRow row, BacviewControlCompilerLibrarian controlCompilerLibrarian, int rowNumber) {

        // Only the first header row opens THEAD; later header rows fail the flag test and fall
        // through to the last branch.
        if (screen.isHeaderRow(rowNumber) && !tableHeaderObjectHasBeenWritten) {
            // Runs before THEAD is written, so a row-spanning condition started here opens ahead
            // of the header opener.
            checkForRowSpanningCondition(screen, row);

            ParseObject headerObject = new ParseObject(THEAD, screenData.size(), null);
            headerObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + headerObject.getSize());
            headerObject.write(metaData, metaData.size());
            writeScreenData(PLACEHOLDER);
            tableHeaderObjectHasBeenWritten = true;

            buildRowContent(screen, row, controlCompilerLibrarian);
        } else if (screen.isFooterRow(rowNumber) && !tableFooterObjectHasBeenWritten) {
            checkForRowSpanningCondition(screen, null);

            ParseObject _bodyObject = new ParseObject(_TBODY, screenData.size(), null);
            _bodyObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _bodyObject.getSize());
            _bodyObject.write(metaData, metaData.size());
            writeScreenData(PLACEHOLDER);

            checkForRowSpanningCondition(screen, row);

            ParseObject footerObject = new ParseObject(TFOOT, screenData.size(), null);
            footerObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + footerObject.getSize());
            footerObject.write(metaData, metaData.size());
            writeScreenData(PLACEHOLDER);
            tableFooterObjectHasBeenWritten = true;

            buildRowContent(screen, row, controlCompilerLibrarian);
        } else if (!screen.isHeaderRow(rowNumber) && !screen.isFooterRow(rowNumber)
                   && !tableBodyObjectHasBeenWritten) {

            // First body row: an open header is closed with _THEAD, and any spanning condition
            // begun in the header is ended after it.
            if (tableHeaderObjectHasBeenWritten) {
                ParseObject _headerObject = new ParseObject(_THEAD, screenData.size(), null);
                _headerObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _headerObject.getSize());
                _headerObject.write(metaData, metaData.size());
                writeScreenData(PLACEHOLDER);

                checkForRowSpanningCondition(screen, null);
            }
            
            // Visible body rows are the display lines minus header and footer lines, e.g. 4 - 1 -
            // 1 = 2.
            TBodyObject tBody = new TBodyObject(bacviewScreenDisplayRows - screen.getHeaderLineCount() -
                                                     screen.getFooterLineCount());
            ParseObject bodyObject = new ParseObject(TBODY, screenData.size(), tBody);
            bodyObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + bodyObject.getSize());
            bodyObject.write(metaData, metaData.size());
            writeScreenData(PLACEHOLDER);
            tableBodyObjectHasBeenWritten = true;

            checkForRowSpanningCondition(screen, row);
            buildRowContent(screen, row, controlCompilerLibrarian);
        } else {
            // Any other row continues the current section; only its row-spanning condition state
            // is checked.
            checkForRowSpanningCondition(screen, row);
            buildRowContent(screen, row, controlCompilerLibrarian);
        }
    }

    private void buildRowContent(BacviewScreen screen, BacviewRow row, BacviewControlCompilerLibrarian controlCompilerLibrarian) {

        // Each row is written as TR, TD, its values, then _TR.
        ParseObject trObject = new ParseObject(TR, screenData.size(), null);
        trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + trObject.getSize());
        trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        ParseObject tdObject = new ParseObject(TD, screenData.size(), null);
        tdObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + tdObject.getSize());
        tdObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        buildRowDetails(row.getValues(), controlCompilerLibrarian);

        ParseObject _trObject = new ParseObject(_TR, screenData.size(), null);
        _trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _trObject.getSize());
        _trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);
    }

    private void buildRowDetails(Object[] rowValues, BacviewControlCompilerLibrarian controlCompilerLibrarian) {
        // Values are written in order and may nest, since a Condition recurses into its own
        // values.
        for (Object rowValue : rowValues) {
            if (rowValue instanceof Condition) {

                Condition condition = (Condition) rowValue;

                // Outside a row-spanning condition each Condition gets two COND blocks: a
                // ShowValues block with its values padded to the span, and a ShowSpaces block
                // holding only padding of the full span. Example with span 6 and values {"ab"}:
                // "ab" plus 4 spaces, then 6 spaces.
                if (rowSpanningCondStartObject == null) {
                    CondStartObject condStartObject = writeCondStartObject(condition);
                    buildRowDetails(condition.getConditionedValues(), controlCompilerLibrarian);
                    writeCondEndObject(condStartObject);

                    CondStartObject oppositeCondStartObject = writeCondStartObject(condition, CondStartObject.Type.ShowSpaces);
                    writeCondEndObject(oppositeCondStartObject);
                } else {
                    // Inside a row-spanning condition the row is already enclosed, so the values
                    // are written inline with no COND of their own.
                    buildRowDetails(condition.getConditionedValues(), controlCompilerLibrarian);
                }

            } else if (rowValue instanceof Control) {

                // The librarian picks the compiler for this control; writeControl appends both its
                // meta and screen bytes.
                BacviewControlCompiler controlCompiler = controlCompilerLibrarian.getControlCompiler((Control) rowValue);
                writeControl(controlCompiler, (Control) rowValue);

            } else if (rowValue instanceof String) {
                // Literal text goes into screen data after character mapping, with no parse
                // object.
                writeScreenData((String) rowValue);
            } else {
                // Any other value stops the compile with an unchecked exception, which compile
                // does not catch.
                throw new RuntimeException("BACview row contains an illegal argument (not String or Control)");
            }
        }
    }

    //TODO: Figure a way to move all the condition & row-spanning code out of the compiler.

    private CondStartObject rowSpanningCondStartObject = null;

    /**
     * Default form, used for a condition's own values and for row-spanning conditions.
     */
    private CondStartObject writeCondStartObject(Condition condition) {
        return writeCondStartObject(condition, CondStartObject.Type.ShowValues);
    }

    private CondStartObject writeCondStartObject(Condition condition, CondStartObject.Type type) {

        // The start object goes into the meta data now, but its close offset is unknown until the
        // matching writeCondEndObject, hence the fixup list.
        CondStartObject condStartObject = new CondStartObject(condition, type);
        ParseObject parseObject = new ParseObject(COND, screenData.size(), condStartObject);
        parseObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + parseObject.getSize());
        parseObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        fixupCondStartObjects.add(condStartObject);

        return condStartObject;
    }

    /**
     * Every COND start written, in order; fixupPostOffsetObjects copies each one's close offset
     * into the meta data.
     */
    private ArrayList<CondStartObject> fixupCondStartObjects = new ArrayList<CondStartObject>();

    private void writeCondEndObject(CondStartObject condStartObject) {
        // Padding goes before _COND so it stays inside the conditional block.
        padSpace(condStartObject);

        ParseObject parseObject = new ParseObject(_COND, screenData.size(), null);
        parseObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + parseObject.getSize());
        parseObject.write(metaData, metaData.size());

        // The close offset is the _COND's own screen position, taken before its PLACEHOLDER is
        // written.
        condStartObject.setCloseCondInScreenDataOffset(screenData.size());
        writeScreenData(PLACEHOLDER);
    }

    private void padSpace(CondStartObject condStartObject) {
        // No padding while a row-spanning condition is open. When checkForRowSpanningCondition
        // ends that condition the field is still set during this call, so row-spanning blocks are
        // never padded.
        if (rowSpanningCondStartObject == null) {

            // A ShowSpaces block counts nothing as used and so pads the whole span.
            int spaceNeededToBeUsed = condStartObject.getCondition().getSpan();
            int spaceUsed = 0;
            if (condStartObject.getType() == CondStartObject.Type.ShowValues) {
                // Space used sums string lengths, BacviewControl preview text lengths and nested
                // condition spans; any other value counts as 0. Example: span 10 with "Temp " (5)
                // and a control previewing "72.0" (4) leaves 1 space.
                for (Object object : condStartObject.getCondition().getConditionedValues()) {
                    if (object instanceof String)
                        spaceUsed += object.toString().length();
                    else if (object instanceof BacviewControl)
                        spaceUsed += ((BacviewControl) object).getPreviewText().length();
                    else if (object instanceof Condition)
                        spaceUsed += ((Condition) object).getSpan();
                }
            }

            // When the values already fill or pass the span, nothing is added and nothing is cut.
            if (spaceNeededToBeUsed > spaceUsed) {
                int spacesNeeded = spaceNeededToBeUsed - spaceUsed;
                StringBuffer buffer = new StringBuffer();
                for (int i=spacesNeeded; i>0; i--) {
                    buffer.append(' ');
                }
                writeScreenData(buffer.toString());
            }
        }
    }

    private void checkForRowSpanningCondition(BacviewScreen screen, BacviewRow row) {

        // A null row has no values, so calling with null ends any open spanning condition at a
        // section boundary.
        Object[] values = (row != null) ? row.getValues() : new Object[0];

        // Only a Condition in the first position can start or continue a row-spanning block.
        if ((values.length > 0) && (values[0] instanceof Condition)) {
            Condition condition = (Condition) values[0];

            if (rowSpanningCondStartObject != null) {
                // An open block continues only while consecutive rows start with an equal
                // condition that still spans the row; otherwise it is ended here before a new one
                // may start.
                if (!rowSpanningCondStartObject.isConditionEqual(condition)
                    || !condition.spansEntireRow(screen.columnCount()))
                {
                    writeCondEndObject(rowSpanningCondStartObject);
                    rowSpanningCondStartObject = null;
                }
            }

            // Example: rows 1 and 2 start with the same full-width condition and row 3 with text;
            // row 1 opens the block, row 2 keeps it, row 3 ends it through the else branch.
            if (rowSpanningCondStartObject == null
                && condition.spansEntireRow(screen.columnCount()))
            {
                rowSpanningCondStartObject = writeCondStartObject(condition);
            }
        } else if (rowSpanningCondStartObject != null) {
            writeCondEndObject(rowSpanningCondStartObject);
            rowSpanningCondStartObject = null;
        }
    }

    /**
     * Both helpers write to a DataOutputStream over a ByteArrayOutputStream, which does not throw
     * IOException, so the catch blocks stay empty.
     */
    private void writeScreenData(byte outByte) {
        try {
            screenData.writeByte(outByte);
        } catch (IOException e) {
            // never happens here
        }
    }

    private void writeScreenData(String outString) {
        try {
            // DataOutputStream.writeBytes keeps only the low 8 bits of each char, so the mapped
            // characters have to fit in one byte to be stored unchanged.
            String bacviewCharString = convertUnicodeCharToBacviewChar(outString);
            //only strings values go into screenData
            screenData.writeBytes(bacviewCharString);
        } catch (IOException e) {
            // never happens here
        }
    }

    private static String convertUnicodeCharToBacviewChar(String convertUnicodeString) {

        // Each char is replaced by its BacviewCharacterMap equivalent, one lookup per char, in
        // input order.
        StringBuffer convertedStringBuffer = new StringBuffer(convertUnicodeString.length());

        char[] unicodeChars = convertUnicodeString.toCharArray();

        for (char unicodeChar : unicodeChars) {
            convertedStringBuffer.append(BacviewCharacterMap.getBacviewCharEquivalent(unicodeChar));
        }

        return convertedStringBuffer.toString();
    }
 //writes the control part of the metaData and the screenData
    private void writeControl(BacviewControlCompiler controlCompiler, Control control) {
        try {
            // The control compiler gets the current meta and screen offsets and this compiler as
            // its ScreenLinkHandler, and its bytes are appended right after, so the offsets it
            // used match where they land. Nothing else may be written between the compile call and
            // these two writes.
            CompiledControlData controlData = controlCompiler.compile(control, metaData.size(), screenData.size(), this);
            //write the metaData portion of the compiled control
            metaData.write(controlData.getCompiledMetaData());
            //write the screenData portion of the compiled control
            screenData.write(controlData.getCompiledScreenData());
        } catch (IOException e) {
            // never happens here
        }
    }

    @Override
    public void addToScreenLinkFixupList(ScreenLink linkToAdd) {
        // Held until fixupPostOffsetObjects, which writes the linked screen's compiled offset at
        // the link's meta position.
        screenLinkFixupObjects.add(linkToAdd);
    }

    /* Login Screen *******************************************************************************************************************/

    private void buildLoginScreen() {

        // Fixed login screen anchored as Private_Login: a body with a visible-row count of 2
        // holding an empty row, a "Password: " row with a 4-character editable input named
        // LclAccCode, and another empty row, then a footer row of OK and CANCEL text.
        AnchorObject anchor = new AnchorObject();
        anchor.setName("Private_Login");
        ParseObject anchorObject = new ParseObject(A, screenData.size(), anchor);
        anchorObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + anchorObject.getSize());
        anchorObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        ParseObject tableObject = new ParseObject(TABLE, screenData.size(), null);
        tableObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + tableObject.getSize());
        tableObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        TBodyObject tbody = new TBodyObject(2);
        ParseObject tbodyObject = new ParseObject(TBODY, screenData.size(), tbody);
        tbodyObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + tbodyObject.getSize());
        tbodyObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        ParseObject trObject = new ParseObject(TR, screenData.size(), null);
        trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + trObject.getSize());
        trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        ParseObject tdObject = new ParseObject(TD, screenData.size(), null);
        tdObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + tdObject.getSize());
        tdObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        ParseObject _trObject = new ParseObject(_TR, screenData.size(), null);
        _trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _trObject.getSize());
        _trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        trObject = new ParseObject(TR, screenData.size(), null);
        trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + trObject.getSize());
        trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        tdObject = new ParseObject(TD, screenData.size(), null);
        tdObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + tdObject.getSize());
        tdObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        // PRE and _PRE bracket the literal text of the row; the input that follows sits outside
        // them.
        ParseObject preObject = new ParseObject(PRE, screenData.size(), null);
        preObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + preObject.getSize());
        preObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        writeScreenData("Password: ");

        ParseObject _preObject = new ParseObject(_PRE, screenData.size(), null);
        _preObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _preObject.getSize());
        _preObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        PasswordObject password = new PasswordObject();
        password.setName("LclAccCode");
        password.setEditable(true);
        password.setSize(4);
        ParseObject passwordObject = new ParseObject(INPUT, screenData.size(), password);
        passwordObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + passwordObject.getSize());
        passwordObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        _trObject = new ParseObject(_TR, screenData.size(), null);
        _trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _trObject.getSize());
        _trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        trObject = new ParseObject(TR, screenData.size(), null);
        trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + trObject.getSize());
        trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        tdObject = new ParseObject(TD, screenData.size(), null);
        tdObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + tdObject.getSize());
        tdObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        _trObject = new ParseObject(_TR, screenData.size(), null);
        _trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _trObject.getSize());
        _trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        ParseObject _tbodyObject = new ParseObject(_TBODY, screenData.size(), null);
        _tbodyObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _tbodyObject.getSize());
        _tbodyObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        ParseObject footerObject = new ParseObject(TFOOT, screenData.size(), null);
        footerObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + footerObject.getSize());
        footerObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        trObject = new ParseObject(TR, screenData.size(), null);
        trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + trObject.getSize());
        trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        tdObject = new ParseObject(TD, screenData.size(), null);
        tdObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + tdObject.getSize());
        tdObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        preObject = new ParseObject(PRE, screenData.size(), null);
        preObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + preObject.getSize());
        preObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        //TODO: Hardcoded bytes in the buttons when A object support is added
        writeScreenData("[   OK   ][ CANCEL ]");

        _preObject = new ParseObject(_PRE, screenData.size(), null);
        _preObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _preObject.getSize());
        _preObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        _trObject = new ParseObject(_TR, screenData.size(), null);
        _trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _trObject.getSize());
        _trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        ParseObject _footerObject = new ParseObject(_TFOOT, screenData.size(), null);
        _footerObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _footerObject.getSize());
        _footerObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        ParseObject _tableObject = new ParseObject(_TABLE, screenData.size(), null);
        _tableObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _tableObject.getSize());
        _tableObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);
    }

    /* Clock Set Screens **************************************************************************************************************/

    private void buildClocksetScreens() {
        // Large then small; both come after the login screen and before the hot keys.
        buildLargeClocksetScreen();
        buildSmallClocksetScreen();
    }

    //TODO: Fix this to new table & input style
    private void buildLargeClocksetScreen() {

        // Large clock-set screen: title, time and date rows in a body with a visible-row count of
        // 3, then a footer with Prev and DST softkey anchors.
        AnchorObject anchor = new AnchorObject();
        anchor.setName("LKD_Private_ClockSet");
        ParseObject anchorObject = new ParseObject(A, screenData.size(), anchor);
        anchorObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + anchorObject.getSize());
        anchorObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        ParseObject tableObject = new ParseObject(TABLE, screenData.size(), null);
        tableObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + tableObject.getSize());
        tableObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        TBodyObject tbody = new TBodyObject(3);
        ParseObject tbodyObject = new ParseObject(TBODY, screenData.size(), tbody);
        tbodyObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + tbodyObject.getSize());
        tbodyObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        ParseObject trObject = new ParseObject(TR, screenData.size(), null);
        trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + trObject.getSize());
        trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        //Title
        ParseObject tdObject = new ParseObject(TD, screenData.size(), null);
        tdObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + tdObject.getSize());
        tdObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        ParseObject preObject = new ParseObject(PRE, screenData.size(), null);
        preObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + preObject.getSize());
        preObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        //TODO: Fix these string to byte blocks to being Control styled When compiler supports control objects.
        writeScreenData("  Set Current Time/Date (24 hr clock)");

        ParseObject _preObject = new ParseObject(_PRE, screenData.size(), null);
        _preObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _preObject.getSize());
        _preObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        ParseObject _trObject = new ParseObject(_TR, screenData.size(), null);
        _trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _trObject.getSize());
        _trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        //time input
        trObject = new ParseObject(TR, screenData.size(), null);
        trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + trObject.getSize());
        trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        tdObject = new ParseObject(TD, screenData.size(), null);
        tdObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + tdObject.getSize());
        tdObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        preObject = new ParseObject(PRE, screenData.size(), null);
        preObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + preObject.getSize());
        preObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        writeScreenData("  Time (hh:mm:ss):   ");

        _preObject = new ParseObject(_PRE, screenData.size(), null);
        _preObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _preObject.getSize());
        _preObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        // Two-digit inputs with leading zeros: hour 0 to 23, minute and second 0 to 59, separated
        // by ':' text.
        InputObject input = new InputObject(TEXT);
        input.setName("Sys.Exec.Time.Hour24");
        input.setFormat(2, 0, LEADING_ZEROS, false);
        input.setEditable(true);
        input.setMaximumValue(23.0F);
        input.setMinimumValue(0.0F);
        ParseObject inputObject = new ParseObject(INPUT, screenData.size(), input);
        inputObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + inputObject.getSize());
        inputObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        writeScreenData(":");

        input = new InputObject(TEXT);
        input.setName("Sys.Exec.Time.Minute");
        input.setFormat(2, 0, LEADING_ZEROS, false);
        input.setEditable(true);
        input.setMaximumValue(59.0F);
        input.setMinimumValue(0.0F);
        inputObject = new ParseObject(INPUT, screenData.size(), input);
        inputObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + inputObject.getSize());
        inputObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        writeScreenData(":");

        input = new InputObject(TEXT);
        input.setName("Sys.Exec.Time.Second");
        input.setFormat(2, 0, LEADING_ZEROS, false);
        input.setEditable(true);
        input.setMaximumValue(59.0F);
        input.setMinimumValue(0.0F);
        inputObject = new ParseObject(INPUT, screenData.size(), input);
        inputObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + inputObject.getSize());
        inputObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        _trObject = new ParseObject(_TR, screenData.size(), null);
        _trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _trObject.getSize());
        _trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        //date input
        trObject = new ParseObject(TR, screenData.size(), null);
        trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + trObject.getSize());
        trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        tdObject = new ParseObject(TD, screenData.size(), null);
        tdObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + tdObject.getSize());
        tdObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        preObject = new ParseObject(PRE, screenData.size(), null);
        preObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + preObject.getSize());
        preObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        writeScreenData("  Date (dd-mmm-yy):  ");

        _preObject = new ParseObject(_PRE, screenData.size(), null);
        _preObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _preObject.getSize());
        _preObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        // Day 1 to 31, month from a 3-character select, two-digit year 0 to 99, separated by '-'
        // text.
        input = new InputObject(TEXT);
        input.setName("Sys.Exec.Date.Date");
        input.setFormat(2, 0, LEADING_ZEROS, false);
        input.setEditable(true);
        input.setMaximumValue(31.0F);
        input.setMinimumValue(1.0F);
        inputObject = new ParseObject(INPUT, screenData.size(), input);
        inputObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + inputObject.getSize());
        inputObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        writeScreenData("-");

        SelectObject select = new SelectObject();
        select.setName("Sys.Exec.Date.MonthAbbr");
        select.setEditable(true);
        select.setFieldSize(3);
        ParseObject selectObject = new ParseObject(SELECT, screenData.size(), select);
        selectObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + selectObject.getSize());
        selectObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        writeScreenData("-");

        input = new InputObject(TEXT);
        input.setName("Sys.Exec.Date.Year2");
        input.setFormat(2, 0, LEADING_ZEROS, false);
        input.setEditable(true);
        input.setMaximumValue(99.0F);
        input.setMinimumValue(0.0F);
        inputObject = new ParseObject(INPUT, screenData.size(), input);
        inputObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + inputObject.getSize());
        inputObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        _trObject = new ParseObject(_TR, screenData.size(), null);
        _trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _trObject.getSize());
        _trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        ParseObject _tbodyObject = new ParseObject(_TBODY, screenData.size(), null);
        _tbodyObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _tbodyObject.getSize());
        _tbodyObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        //bottom buttons
        ParseObject footerObject = new ParseObject(TFOOT, screenData.size(), null);
        footerObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + footerObject.getSize());
        footerObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        trObject = new ParseObject(TR, screenData.size(), null);
        trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + trObject.getSize());
        trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        tdObject = new ParseObject(TD, screenData.size(), null);
        tdObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + tdObject.getSize());
        tdObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        writeScreenData(" ");

        // Unlike the screen anchor, these footer anchors set href, label, href offset and softkey
        // number, 1 for Prev and 2 for DST.
        anchor = new AnchorObject();
        anchor.setName("#PREV");
        anchor.setHref("#PREV");
        anchor.setLabel("~Prev");
        anchor.setHrefOffset(-1);
        anchor.setSoftkey(1);

        anchorObject = new ParseObject(A, screenData.size(), anchor);
        anchorObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + anchorObject.getSize());
        anchorObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        writeScreenData("    ");

        anchor = new AnchorObject();
        anchor.setName("~DST");
        anchor.setHref("~DST");
        anchor.setLabel("~DST");
        anchor.setHrefOffset(-3);
        anchor.setSoftkey(2);

        anchorObject = new ParseObject(A, screenData.size(), anchor);
        anchorObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + anchorObject.getSize());
        anchorObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        _trObject = new ParseObject(_TR, screenData.size(), null);
        _trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _trObject.getSize());
        _trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        ParseObject _footerObject = new ParseObject(_TFOOT, screenData.size(), null);
        _footerObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _footerObject.getSize());
        _footerObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        ParseObject _tableObject = new ParseObject(_TABLE, screenData.size(), null);
        _tableObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _tableObject.getSize());
        _tableObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);
    }

    //TODO: Test this more.
    private void buildSmallClocksetScreen() {

        // Small variant: TH label rows above the date and time inputs, a separator row and a
        // Prev/DST row, all in a body with a visible-row count of 2 and no footer.
        AnchorObject anchor = new AnchorObject();
        anchor.setName("SKD_Private_ClockSet");

        ParseObject anchorObject = new ParseObject(A, screenData.size(), anchor);
        anchorObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + anchorObject.getSize());
        anchorObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        ParseObject tableObject = new ParseObject(TABLE, screenData.size(), null);
        tableObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + tableObject.getSize());
        tableObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        TBodyObject tbody = new TBodyObject(2);
        ParseObject tbodyObject = new ParseObject(TBODY, screenData.size(), tbody);
        tbodyObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + tbodyObject.getSize());
        tbodyObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        ParseObject trObject = new ParseObject(TR, screenData.size(), null);
        trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + trObject.getSize());
        trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        //Date Input.
        ParseObject thObject = new ParseObject(TH, screenData.size(), null);
        thObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + thObject.getSize());
        thObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        //TODO: Fix these string to byte blocks to being Control styled When compiler supports control objects.
        writeScreenData("Date (dd-mmm-yy)");

        ParseObject _trObject = new ParseObject(_TR, screenData.size(), null);
        _trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _trObject.getSize());
        _trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        trObject = new ParseObject(TR, screenData.size(), null);
        trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + trObject.getSize());
        trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        ParseObject tdObject = new ParseObject(TD, screenData.size(), null);
        tdObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + tdObject.getSize());
        tdObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        InputObject input = new InputObject(TEXT);
        input.setName("Sys.Exec.Date.Date");
        // Right-aligned instead of leading zeros, with the same ranges as the large screen.
        input.setFormat(2, 0, RIGHT_ALIGN, false);
        input.setEditable(true);
        input.setMaximumValue(31.0F);
        input.setMinimumValue(1.0F);
        ParseObject inputObject = new ParseObject(INPUT, screenData.size(), input);
        inputObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + inputObject.getSize());
        inputObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        writeScreenData("-");

        SelectObject select = new SelectObject();
        select.setName("Sys.Exec.Date.MonthAbbr");
        select.setEditable(true);
        select.setFieldSize(3);
        ParseObject selectObject = new ParseObject(SELECT, screenData.size(), select);
        selectObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + selectObject.getSize());
        selectObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        writeScreenData("-");

        input = new InputObject(TEXT);
        input.setName("Sys.Exec.Date.Year2");
        input.setFormat(2, 0, RIGHT_ALIGN, false);
        input.setEditable(true);
        input.setMaximumValue(99.0F);
        input.setMinimumValue(0.0F);
        inputObject = new ParseObject(INPUT, screenData.size(), input);
        inputObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + inputObject.getSize());
        inputObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        _trObject = new ParseObject(_TR, screenData.size(), null);
        _trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _trObject.getSize());
        _trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        //Separator row
        trObject = new ParseObject(TR, screenData.size(), null);
        trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + trObject.getSize());
        trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        thObject = new ParseObject(TH, screenData.size(), null);
        thObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + thObject.getSize());
        thObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        ParseObject preObject = new ParseObject(PRE, screenData.size(), null);
        preObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + preObject.getSize());
        preObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        writeScreenData("  ============  ");

        ParseObject _preObject = new ParseObject(_PRE, screenData.size(), null);
        _preObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _preObject.getSize());
        _preObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        _trObject = new ParseObject(_TR, screenData.size(), null);
        _trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _trObject.getSize());
        _trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        //Time input
        trObject = new ParseObject(TR, screenData.size(), null);
        trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + trObject.getSize());
        trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        thObject = new ParseObject(TH, screenData.size(), null);
        thObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + thObject.getSize());
        thObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        writeScreenData("Time (hh:mm:ss)");

        _trObject = new ParseObject(_TR, screenData.size(), null);
        _trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _trObject.getSize());
        _trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        trObject = new ParseObject(TR, screenData.size(), null);
        trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + trObject.getSize());
        trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        tdObject = new ParseObject(TD, screenData.size(), null);
        tdObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + tdObject.getSize());
        tdObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        input = new InputObject(TEXT);
        input.setName("Sys.Exec.Time.Hour24");
        input.setFormat(2, 0, RIGHT_ALIGN, false);
        input.setEditable(true);
        input.setMaximumValue(23.0F);
        input.setMinimumValue(0.0F);
        inputObject = new ParseObject(INPUT, screenData.size(), input);
        inputObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + inputObject.getSize());
        inputObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        writeScreenData(":");

        input = new InputObject(TEXT);
        input.setName("Sys.Exec.Time.Minute");
        input.setFormat(2, 0, RIGHT_ALIGN, false);
        input.setEditable(true);
        input.setMaximumValue(59.0F);
        input.setMinimumValue(0.0F);
        inputObject = new ParseObject(INPUT, screenData.size(), input);
        inputObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + inputObject.getSize());
        inputObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        writeScreenData(":");

        input = new InputObject(TEXT);
        input.setName("Sys.Exec.Time.Second");
        input.setFormat(2, 0, RIGHT_ALIGN, false);
        input.setEditable(true);
        input.setMaximumValue(59.0F);
        input.setMinimumValue(0.0F);
        inputObject = new ParseObject(INPUT, screenData.size(), input);
        inputObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + inputObject.getSize());
        inputObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        _trObject = new ParseObject(_TR, screenData.size(), null);
        _trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _trObject.getSize());
        _trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        //Bottom Buttons.
        trObject = new ParseObject(TR, screenData.size(), null);
        trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + trObject.getSize());
        trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        tdObject = new ParseObject(TD, screenData.size(), null);
        tdObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + tdObject.getSize());
        tdObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        // These anchors carry no name or softkey, unlike the large screen's; their href offsets
        // are -1 and -2.
        anchor = new AnchorObject();
        anchor.setHref("#PREV");
        anchor.setLabel("~Prev");
        anchor.setHrefOffset(-1);

        anchorObject = new ParseObject(A, screenData.size(), anchor);
        anchorObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + anchorObject.getSize());
        anchorObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        writeScreenData("  ");

        anchor = new AnchorObject();
        anchor.setHref("~DST");
        anchor.setLabel("~DST");
        anchor.setHrefOffset(-2);

        anchorObject = new ParseObject(A, screenData.size(), anchor);
        anchorObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + anchorObject.getSize());
        anchorObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        _trObject = new ParseObject(_TR, screenData.size(), null);
        _trObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _trObject.getSize());
        _trObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        // The body is closed only after the button row, since this screen has no footer.
        ParseObject _tbodyObject = new ParseObject(_TBODY, screenData.size(), null);
        _tbodyObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _tbodyObject.getSize());
        _tbodyObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);

        ParseObject _tableObject = new ParseObject(_TABLE, screenData.size(), null);
        _tableObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + _tableObject.getSize());
        _tableObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);
    }

    private void buildHotKeyAssignments() {

        //Always add this hotkey if it is set/enabled.
        if (view.getPreviousHotKey() != null && view.getPreviousHotKey().intValue() > -1) {
            // Put after all screen hot keys, so it replaces a screen hot key with the same key; it
            // uses anchor offset 0 and access level NOT_LOGGED_IN.
            hotKeyObjects.put(view.getPreviousHotKey(), new HotKey(view.getPreviousHotKey().intValue(), PREV, NOT_LOGGED_IN, 0));
        }

        // One META parse object per hot key, in the map's key order.
        for (HotKey hotKey : hotKeyObjects.values()) {
            HotKeyObject hotKeyMeta = new HotKeyObject(hotKey.getHotKeyNumber(), hotKey.getHotKeyAccessLevel(), hotKey.getHotKeyType(), hotKey.getHotKeyAnchorOffset());
            ParseObject hotKeyObject = new ParseObject(META, screenData.size(), hotKeyMeta);
            hotKeyObject.setNextParseObjectOffset(HEADER_DATA_SIZE+metaData.size() + hotKeyObject.getSize());
            hotKeyObject.write(metaData, metaData.size());
            writeScreenData(PLACEHOLDER);
        }
    }

    // Written last, without a next parse object offset
    private void buildMuteHotKeyAssignment() {

        // Hot key number 10 of type ALARM at level NOT_LOGGED_IN. Since its next address is left
        // unset, it has to remain the final call in buildScreenData.
        HotKeyObject mute = new HotKeyObject(10, NOT_LOGGED_IN, ALARM, 0);
        ParseObject muteObject = new ParseObject(META, screenData.size(), mute);
        muteObject.write(metaData, metaData.size());
        writeScreenData(PLACEHOLDER);
    }

    /**
     * Holds one hot key's values until buildHotKeyAssignments turns it into a HotKeyObject.
     */
    private class HotKey {
        private int hotKeyNumber;
        private int hotKeyType;
        private int hotKeyAccessLevel;
        /**
         * Screen data offset of the target screen's anchor, or 0 for system screens and the
         * previous key.
         */
        private int hotKeyAnchorOffset;

        public int getHotKeyNumber() {
            return hotKeyNumber;
        }

        public int getHotKeyType() {
            return hotKeyType;
        }

        public int getHotKeyAccessLevel() {
            return hotKeyAccessLevel;
        }

        public int getHotKeyAnchorOffset() {
            return hotKeyAnchorOffset;
        }

        /**
         * A null access level becomes 0, which covers screens whose password level is null.
         */
        public HotKey(int hotKeyNumber, int hotKeyType, Integer hotKeyAccessLevel, int hotKeyAnchorOffset) {
            this.hotKeyNumber = hotKeyNumber;
            this.hotKeyType = hotKeyType;
            if (hotKeyAccessLevel == null)
                this.hotKeyAccessLevel = 0;
            else
                this.hotKeyAccessLevel = hotKeyAccessLevel;
            this.hotKeyAnchorOffset = hotKeyAnchorOffset;
        }
    }
}
