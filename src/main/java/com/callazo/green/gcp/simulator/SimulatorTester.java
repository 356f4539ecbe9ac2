/*
 * Runs an interactive AWT window for one equipment file. main picks the file from the command line
 * or a chooser. The constructor loads its descriptor, registers it with a new SimulatorImpl,
 * builds the canvas and the frame, then starts stepping. The canvas draws the logic image packed
 * in the file plus each block's live output-wire values, and a listener repaints it after every
 * step. The frame lets the user pick or type an expression, read its value and write a new one.
 * Clicking a block selects its Present_Value, and a right click toggles or increments it.
 */
package com.callazo.green.gcp.simulator;

import com.callazo.green.common.ZippedFile;
import com.callazo.green.gcp.ControlProgramDescriptor;
import com.callazo.green.gcp.ControlProgramDescriptorImplFromGCPXML;
import com.callazo.green.gcp.MicroblockDescriptor;
import com.callazo.green.gcp.NibDescriptor;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class SimulatorTester {
    String filename;
    int stepInterval;
    Simulator simulator;
    SimulatorCanvas canvas;
    SimulatorFrame frame;
    ControlProgramDescriptor info;
    /**
     * Blocks in execution order, shared by the canvas for both its display items and its click
     * hit-testing.
     */
    MicroblockDescriptor[] blocks;
    SimulatedControlProgram scp;

    public static void main(String[] args) {
        File file = null;
        if (args.length != 0) {
            file = new File(args[0]);
        }

        // A missing argument and a path to a nonexistent file both fall back to the chooser;
        // cancelling the chooser exits with status 0.
        if (file==null || !file.exists()) {
            file = promptForFile();
            if (file==null) {
                System.exit(0);
            }
        }
        // Catches a chooser selection that does not exist, such as a name typed into the dialog.
        if (!file.exists()) {
            System.out.println("File '"+file.getAbsolutePath()+"' does not exist. Exiting Simulator.");
            System.exit(0);
        }

        try {
            // 1000 ms of real time between steps. No reference is kept, because the visible frame
            // and the timer thread keep the program running.
            new SimulatorTester(
                    file.getAbsolutePath(),
                    1000
            );
        }
        catch (Exception e) {
            ErrorExit("Error creating simulator instance for \"" + file.getAbsolutePath() + "\"", e);
        }
    }

    private static File promptForFile() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Select Equipment to Simulate");
        chooser.setMultiSelectionEnabled(false);
        // Directories pass so the user can navigate, hidden entries never show, and the suffix
        // check ignores case, so "X.EQUIPMENT" is listed.
        chooser.addChoosableFileFilter(
                new FileFilter() {
                    public boolean accept(File file) {
                        if (file.isHidden()) {
                            return false;
                        }
                        if (file.isDirectory()) {
                            return true;
                        }
                        if (file.getName().toLowerCase().endsWith(".equipment")) {
                            return true;
                        }
                        return false;
                    }

                    public String getDescription() {
                        return "Equipment Files";
                    }
                }

        );
        int result = chooser.showOpenDialog(null);
        if (result != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return chooser.getSelectedFile();
    }

    private static void UsageExit(String message) {
        System.out.println(message);
        System.out.println("Commandline options: <filename> ");
        System.exit(1);
    }

    /**
     * Status 1 separates failures from a cancelled chooser, which exits with 0.
     */
    private static void ErrorExit(String message, Throwable e) {
        System.out.println(message);
        e.printStackTrace();
        System.exit(1);
    }

    SimulatorTester(String filename, int stepInterval) throws Exception {
        // Appends the suffix when it is missing, so "boiler" becomes "boiler.equipment". Both the
        // descriptor and the canvas's archive lookup use the adjusted name.
        if (!filename.endsWith(".equipment")) filename += ".equipment";
        this.filename = filename;  //todo: treat .equipment as special case?
        this.stepInterval = stepInterval;
        info = new ControlProgramDescriptorImplFromGCPXML(filename);
        blocks = info.getBlocksInExecutionOrder();

        simulator = new SimulatorImpl();
        scp = simulator.createControlProgram(info);
        // Order matters: the canvas reads blocks and scp in its constructor, and the frame adds
        // the canvas and reads info, so both must come after the program is created.
        canvas = new SimulatorCanvas();
        frame = new SimulatorFrame();

        simulator.addSimulatorListener(
                new SimulatorListener() {
                    public void aboutToStep(Calendar time) {
                    }

                    public void stepComplete() {
                        canvas.repaint();
                    }

                    public void reportException(Exception e) {
                        // Any step failure prints its stack trace and ends the whole process.
                        ErrorExit("Simulator Error.", e);
                    }
                }
        );
        // Set before start, because SimulatorImpl reads the real interval only when it schedules
        // the timer.
        simulator.setRealTimeStepInterval(stepInterval);
        simulator.start();
    }

    public class SimulatorFrame extends Frame {
        TextComponent simulatedStepIntervalEditBox = new TextField();
        TextComponent valueEditBox = new TextField();
        TextComponent expressionEditBox = new TextField();
        Choice expressionsChoice = new Choice();

        public SimulatorFrame() throws Exception {
            addWindowListener(
                    new WindowAdapter() {
                        public void windowClosing(WindowEvent e) {
                            System.exit(0);
                        }
                    }
            );

            simulatedStepIntervalEditBox.setEditable(true);
            // Shows the simulator's default simulated step; the value is sent only when Enter is
            // typed.
            simulatedStepIntervalEditBox.setText("1000");
            simulatedStepIntervalEditBox.addKeyListener(
                    new KeyListener() {
                        public void keyPressed(KeyEvent e) {
                        }

                        public void keyReleased(KeyEvent e) {
                        }

                        public void keyTyped(KeyEvent e) {
                            // Only Enter commits. Text that isn't an integer replaces the box
                            // contents with the error and leaves the simulator's interval
                            // unchanged.
                            if (e.getKeyChar() == '\n') {
                                try {
                                    simulator.setSimulatedTimeStepInterval(
                                            Integer.parseInt(simulatedStepIntervalEditBox.getText())
                                    );
                                }
                                catch (Exception e1) {
                                    simulatedStepIntervalEditBox.setText("<error> " + e1);
                                }
                            }
                        }
                    }
            );

            valueEditBox.setEditable(true);
            valueEditBox.setText("see or edit value here");
            valueEditBox.addKeyListener(
                    new KeyListener() {
                        public void keyPressed(KeyEvent e) {
                        }

                        public void keyReleased(KeyEvent e) {
                        }

                        public void keyTyped(KeyEvent e) {
                            // Enter writes the value text to whatever expression the expression
                            // box currently holds; a failure replaces the value text with the
                            // error.
                            if (e.getKeyChar() == '\n') {
                                try {
                                    scp.evalAndSet(
                                            expressionEditBox.getText(),
                                            valueEditBox.getText()
                                    );
                                }
                                catch (Exception e1) {
                                    valueEditBox.setText("<error> " + e1);
                                }
                            }
                        }
                    }
            );

            expressionEditBox.setEditable(true);
            expressionEditBox.setText("enter expression here or pick from list");
            expressionEditBox.addKeyListener(
                    new KeyListener() {
                        public void keyPressed(KeyEvent e) {
                        }

                        public void keyReleased(KeyEvent e) {
                        }

                        public void keyTyped(KeyEvent e) {
                            // Enter evaluates the typed expression and shows the result in the
                            // value box.
                            if (e.getKeyChar() == '\n') {
                                try {
                                    valueEditBox.setText(
                                            scp.eval(expressionEditBox.getText())
                                    );
                                }
                                catch (Exception e1) {
                                    valueEditBox.setText("<error> " + e1);
                                }
                            }
                        }
                    }
            );
            // Entries take the form reference-name/expression: a block "AV1" with default
            // expression "Present_Value" gives "AV1/Present_Value". The canvas click handler
            // relies on this prefix.
            MicroblockDescriptor[] blocks = info.getBlocksInExecutionOrder();
            for (int i = 0; i < blocks.length; i++) {
                String mbName = blocks[i].getReferenceName();
                String[] expressions = blocks[i].getDefaultExpressions();
                for (int j = 0; j < expressions.length; j++)
                    expressionsChoice.add(mbName + "/" + expressions[j]);
            }
            expressionsChoice.addItemListener(
                    new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                            // Copies the chosen entry into the expression box, then evaluates it.
                            // The canvas also calls this handler with a null event, which works
                            // because the event is never read.
                            try {
                                expressionEditBox.setText(
                                        expressionsChoice.getSelectedItem()
                                );
                                valueEditBox.setText(
                                        scp.eval(expressionEditBox.getText())
                                );
                            }
                            catch (Exception e1) {
                                valueEditBox.setText("<error> " + e1);
                            }
                        }
                    }
            );

            Panel variablesPanel = new Panel();
            // Panel's default FlowLayout ignores the BorderLayout constraints, so the four
            // controls sit in one row in the order they are added.
            variablesPanel.add(simulatedStepIntervalEditBox, BorderLayout.EAST);
            variablesPanel.add(expressionsChoice, BorderLayout.EAST);
            variablesPanel.add(expressionEditBox, BorderLayout.CENTER);
            variablesPanel.add(valueEditBox, BorderLayout.WEST);
            // Frame uses BorderLayout by default, so the image sits above the control row.
            add(canvas, BorderLayout.NORTH);
            add(variablesPanel, BorderLayout.SOUTH);
            pack();
            setVisible(true);
            // getLocationOnScreen needs the frame to be showing, which is why it follows
            // setVisible; the window then moves 100 pixels right and down.
            Point location = getLocationOnScreen();
            location.setLocation(location.getX() + 100, location.getY() + 100);
            setLocation(location);
        }
    }

    public class SimulatorCanvas extends Canvas {
        Image backgroundImage;
        List displayItems = new ArrayList();
        int imageWidth;
        int imageHeight;

        /**
         * One drawn value: where its text goes on the canvas, the wire it reads, and whether a
         * numeric value is shown as on/off.
         */
        private class MyDisplayItem {
            int x, y;
            SimulationValue sv;
            boolean isDigital;

            public MyDisplayItem(int x, int y, SimulationValue sv, boolean isDigital) {
                this.x = x;
                this.y = y;
                this.sv = sv;
                this.isDigital = isDigital;
            }
        }

        public SimulatorCanvas() throws Exception {

            ZippedFile zf = new ZippedFile(filename);                               // todo: change name to Logic?
            // The image must be named after the equipment file: "plant.equipment" looks for
            // "plant.png" inside the archive.
            InputStream is = zf.getInputStream(getBaseName(filename) + ".png");     // todo: generalize to any image type
            if (is != null)
                backgroundImage = ImageIO.read(is);
            // Fails both when the entry is absent and when ImageIO cannot decode it, since read
            // returns null for a format it doesn't recognise.
            if (backgroundImage == null)
                throw new RuntimeException(
                        "Failed to locate the logic background. "+
                        "Make sure you didn't compile this suppressing the logic page image."
                );
            imageWidth = backgroundImage.getWidth(null);
            imageHeight = backgroundImage.getHeight(null);

            // Only output nibs get a display item. Each sits at the block's right edge, at the top
            // plus 8 pixels per nib position plus 8, so position 0 lands at top+8 and position 2
            // at top+24.
            for (int i = 0; i < blocks.length; i++) {
                NibDescriptor[] nibs = blocks[i].getNibDescriptors();
                for (int j = 0; j < nibs.length; j++)
                    if (nibs[j].isOutput())
                        displayItems.add(
                                new MyDisplayItem(
                                        blocks[i].getRight(),
                                        blocks[i].getTop() + nibs[j].getPosition() * 8 + 8,
                                        scp.createWireSimulationValue(
                                                blocks[i].getReferenceName(),
                                                nibs[j].getNumber()
                                        ),
                                        nibs[j].isDigital()
                                )
                        );
            }
            addMouseListener(
                    new MouseAdapter() {
                        public void mouseClicked(MouseEvent e) {
                            Point p = e.getPoint();
                            double x = p.getX();
                            double y = p.getY();
                            // Every block in execution order is checked against the click.
                            for (int i = 0; i < blocks.length; i++) {
                                // The bounds are strict, so a click exactly on a block's edge
                                // selects nothing. Overlapping blocks that both contain the point
                                // are each handled in turn.
                                if (
                                        x > blocks[i].getLeft() &&
                                        x < blocks[i].getRight() &&
                                        y > blocks[i].getTop() &&
                                        y < blocks[i].getBottom()
                                ) {
                                    // loop backwards to find the block's last listed property
                                    for (int j = frame.expressionsChoice.getItemCount() - 1; j >= 0; j--) {
                                        if (
                                                frame.expressionsChoice.getItem(j).
                                                        startsWith(
                                                                blocks[i].getReferenceName() + "/"
                                                        )
                                        ) {
                                            // Selects the found entry first, then tries
                                            // Present_Value by name. Choice.select(String) leaves
                                            // the selection alone when no item matches, so a block
                                            // without Present_Value keeps the found entry.
                                            frame.expressionsChoice.select(j);
                                            frame.expressionsChoice.select(
                                                    blocks[i].getReferenceName() + "/Present_Value"
                                            );
                                            // Selecting from code fires no ItemEvent, so the first
                                            // registered listener is called by hand to refresh the
                                            // boxes.
                                            frame.expressionsChoice.getItemListeners()[0].
                                                    itemStateChanged(null);
                                            // A right click changes the value: "true" and "false"
                                            // swap, and any other text is parsed as a float and
                                            // raised by 1, so "20.5" becomes "21.5".
                                            if (e.getButton() == MouseEvent.BUTTON3) {
                                                try {
                                                    String path = blocks[i].getReferenceName() +
                                                            "/Present_Value";
                                                    String value = scp.eval(path);
                                                    if (value.equals("true"))
                                                        scp.evalAndSet(path, "false");
                                                    else if (value.equals("false"))
                                                        scp.evalAndSet(path, "true");
                                                    else {
                                                        float f = Float.parseFloat(value);
                                                        scp.evalAndSet(
                                                                path,
                                                                Float.toString(f + 1)
                                                        );
                                                    }
                                                }
                                                                                             //todo: clean this up
                                                catch (NumberFormatException nfe) {              // not a number
                                                }
                                                catch (Exception e1) {            // not a property on this block
                                                }
                                            }
                                            // Stops at the first match from the end, so each click
                                            // changes a block's value at most once.
                                            break;
                                        }
                                    }
                                    // Prints one diagnostic line for each block containing the
                                    // click.
                                    System.out.println(
                                            "Selected: " +
                                                    blocks[i].getTypeName() +
                                                    "/" +
                                                    blocks[i].getExecName() +
                                                    " " +
                                                    blocks[i].getReferenceName()
                                    );
                                    // Focus and selection in the value box let the user type a
                                    // replacement and press Enter straight away.
                                    frame.valueEditBox.selectAll();
                                    frame.valueEditBox.requestFocus();
                                }
                            }
                            super.mouseClicked(e);
                        }
                    }
            );
        }

        public Dimension getPreferredSize() {
            // Uses 1000 by 700 when the image reports 0 and caps larger images at that size, which
            // clips them. The capped values are written back into the fields.
            if (imageWidth == 0 || imageWidth > 1000) imageWidth = 1000;
            if (imageHeight == 0 || imageHeight > 700) imageHeight = 700;
            return new Dimension(imageWidth, imageHeight);
        }

        /**
         * Overridden because the default update clears the canvas before painting; here the
         * background image covers it instead.
         */
        public void update(Graphics g) {  // avoid flicker
            paint(g);
        }

        public void paint(Graphics g) {
            // Redrawing the image on every paint erases the old value text before the new values
            // are drawn over it.
            g.drawImage(backgroundImage, 0, 0, null);
            g.setColor(new Color(1.0f, 1.0f, 1.0f)); //white
            for (int i = 0; i < displayItems.size(); i++) {
                MyDisplayItem displayItem = (MyDisplayItem) displayItems.get(i);
                Object value = displayItem.sv.getValue();
                String displayValue;
                // Booleans show as on/off. Other values show as text, except on digital nibs,
                // where exactly "0.0" is off and anything else, such as "1.0", is on.
                if (value instanceof Boolean) {
                    displayValue = ((Boolean) value).booleanValue() ? "on" : "off";
                }
                else {
                    displayValue = value.toString();
                    if (displayItem.isDigital) {
                        displayValue = (displayValue.equals("0.0")) ? "off" : "on";
                    }
                }
                g.drawString(
                        displayValue,
                        displayItem.x - 4,
                        displayItem.y
                );
            }
        }
    }

    /**
     * Strips only the last extension, so "a.b.equipment" gives "a.b". A name starting with a dot,
     * such as ".equipment", stays whole because the dot must be past index 0.
     */
    private static String getBaseName(String filepath) {
        File file = new File(filepath);
        String name = file.getName();
        int indexOfDot = name.lastIndexOf('.');
        if (indexOfDot > 0)
            name = name.substring(0, indexOfDot);
        return name;
    }
}
