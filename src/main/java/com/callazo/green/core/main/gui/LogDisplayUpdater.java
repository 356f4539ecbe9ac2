/*
 * Feeds text written by other threads into a JTextArea in batches. Writers call addChars, directly
 * or through the Writer adapter, which drops carriage returns and copies characters into a buffer
 * locked on charData, blocking while it is full. The thread started by the constructor waits for
 * data, sleeps on an update timer so more can gather, then takes the whole buffer as one string,
 * appends it and moves the caret to the last line. When that thread ends it clears isAlive, after
 * which writers stop blocking and their characters are dropped.
 */
package com.callazo.green.core.main.gui;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimer;

import java.io.Writer;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

final public class LogDisplayUpdater extends Thread
{
    private final JTextArea textArea;
    /**
     * A writer that produces more than 2048 characters between drains blocks until the updater
     * empties the buffer.
     */
    private final char[] charData = new char[2048];
    /**
     * Count of buffered characters, touched only under the charData lock: 0 means empty and
     * charData.length means full.
     */
    private int nextIdx = 0;
    /**
     * Volatile so writers blocked in addChars see the updater thread's exit; the 1-second timed
     * wait rechecks it.
     */
    private volatile boolean isAlive = true;

    public LogDisplayUpdater(JTextArea textArea)
    {
        super("Log Display Updater");
        this.textArea = textArea;
        textArea.setText("");
        start();
    }

    public Writer createWriterAdapter()
    {
        return new Writer()
        {
            // flush and close do nothing, because text reaches the area only through the updater
            // thread's timed drain.
            public void write(char[] cbuf, int off, int len)
            {
                addChars(cbuf, off, len);
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        };
    }

    public void addChars(char[] cbuf, int off, int len)
    {
        for (int i = 0; i < len; i++)
        {
            char c = cbuf[off + i];
            // Carriage returns are dropped, so CRLF endings become a single newline in the area.
            if (c == '\r')
                continue;

            synchronized (charData)
            {
                try
                {
                    while (nextIdx == charData.length && isAlive)
                    {
                        // Timed so a writer is not stuck for good if the updater has died and will
                        // never notify.
                        charData.wait(1000);
                    }
                    if (isAlive)
                    {
                        // add the next character
                        charData[nextIdx++] = c;

                        // wakeup the reader
                        charData.notifyAll();
                    }
                }
                catch (InterruptedException e)
                {
                    // An interrupt loses only the current character; the loop continues with the
                    // next one.
                    CJProduct.logFault("wait was interrupted", e);
                }
            }
        }
    }

    public void run()
    {

        final CJTimer updateTimer = new CJTimer(100);

        final Runnable scrollRectToVisibleUpdater = new Runnable()
        {
            public void run()
            {
                try
                {
                    textArea.setCaretPosition(textArea.getLineStartOffset(textArea.getLineCount() - 1));
                }
                catch (BadLocationException e)
                {
                    CJProduct.logFault("Error adjusting position in LogDisplayUpdater: ", e);
                }
            }
        };

        try
        {
            while (true)
            {
                synchronized (charData)
                {
                    // wait for at least one character, then sleep...
                    while (nextIdx == 0)
                    {
                        charData.wait();
                    }
                }

                // Sleeping outside the lock lets writers keep adding, so one append covers many
                // small writes.
                updateTimer.sleepUntilExpired();

                final String dataStr;

                synchronized (charData)
                {
                    // Rechecked because the lock was released during the sleep; if the buffer is
                    // empty, the loop goes back to waiting.
                    if (nextIdx != 0)
                    {
                        dataStr = new String(charData, 0, nextIdx);
                        nextIdx = 0;
                        // Wakes any writers that were blocked on a full buffer.
                        charData.notifyAll();
                    }
                    else
                    {
                        // oops, nothing to display...
                        continue;
                    }
                }
                textArea.append(dataStr);
                // Restarts the timer so the next batch waits a full interval after this append.
                updateTimer.set(100);
                SwingUtilities.invokeLater(scrollRectToVisibleUpdater);
            }
        }
        catch (Exception e)
        {
            CJProduct.logFault("Exception in LogDisplayUpdater...thread terminating.  ", e);
        }
        finally
        {
            isAlive = false;
        }
    }

}
