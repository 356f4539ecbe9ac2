package com.callazo.green.common.trace;

import com.callazo.green.common.CJTrace;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Window that shows the trace messages of the process as they are sent (see CJTrace). It is
 * opened and closed with startTracer/stopTracer, or toggled by the action registered on an
 * application's main panel. Without a display nothing is shown.
 */
public class TracerFrame extends JFrame implements CJTrace.Listener
{
    /** lines kept in the window; older ones are dropped */
    private static final int MAX_LINES = 5000;

    /**
     * Read and written only under the class lock; null whenever the tracer is stopped.
     */
    private static TracerFrame instance;

    private final JTextArea text = new JTextArea();

    private TracerFrame()
    {
        super("Tracer");
        text.setEditable(false);
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JButton clear = new JButton("Clear");
        clear.addActionListener(e -> text.setText(""));
        JPanel buttons = new JPanel();
        buttons.add(clear);
        getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(800, 500);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Closing the window itself also runs stopTracer. After stopTracer disposes the frame, the
        // callback finds instance null and returns.
        addWindowListener(new WindowAdapter()
        {
            public void windowClosed(WindowEvent e)
            {
                stopTracer();
            }
        });
    }

    /**
     * May run on any thread. The line is built here, and the text area is changed only on the
     * event thread.
     */
    public void handleTrace(CJTrace traceFor, Date time, boolean isError, String msg, Throwable t)
    {
        StringBuilder line = new StringBuilder();
        line.append(time).append(isError ? " ERROR " : " ").append(traceFor.getClassName()).append(": ").append(msg).append('\n');
        if (t != null)
        {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            line.append(sw);
        }
        SwingUtilities.invokeLater(() -> append(line.toString()));
    }

    private void append(String s)
    {
        text.append(s);
        // Example: 5003 lines give an excess of 3. Text through the end of line index 2 is
        // removed, leaving 5000 lines.
        int excess = text.getLineCount() - MAX_LINES;
        if (excess > 0)
        {
            try
            {
                text.replaceRange("", 0, text.getLineEndOffset(excess - 1));
            }
            catch (javax.swing.text.BadLocationException e)
            {
                // If the offset lookup fails, all text is dropped rather than left over the limit.
                text.setText("");
            }
        }
        // Keeps the view scrolled to the newest line.
        text.setCaretPosition(text.getDocument().getLength());
    }

    /**
     * Opens the window (once) and starts showing trace messages.
     */
    public static synchronized void startTracer()
    {
        // Making a JFrame without a display throws, so headless runs do nothing.
        if (GraphicsEnvironment.isHeadless()) return;
        if (instance == null)
        {
            instance = new TracerFrame();
            // The listener is added only when the frame is made; later calls just show it again.
            CJTrace.addListener(instance);
        }
        final TracerFrame frame = instance;
        SwingUtilities.invokeLater(() -> frame.setVisible(true));
    }

    /**
     * Stops showing trace messages and closes the window.
     */
    public static synchronized void stopTracer()
    {
        if (instance == null) return;
        final TracerFrame frame = instance;
        // Cleared before disposing, so the windowClosed callback's stopTracer returns at once.
        instance = null;
        CJTrace.removeListener(frame);
        // Disposed on the event thread, like every other change to the frame.
        SwingUtilities.invokeLater(frame::dispose);
    }

    public static synchronized boolean isTracerRunning()
    {
        return instance != null;
    }

    /**
     * @return an action that opens the tracer when it is closed and closes it when it is open
     */
    public static Action createToggleTracerAction()
    {
        return new AbstractAction("Tracer")
        {
            public void actionPerformed(ActionEvent e)
            {
                if (isTracerRunning())
                    stopTracer();
                else
                    startTracer();
            }
        };
    }

    /**
     * @return Ctrl+Shift+Alt+T
     */
    public static KeyStroke getDefaultToggleTracerKeyStroke()
    {
        return KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
    }
}
