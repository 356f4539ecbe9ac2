package com.callazo.green.core.process;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Terminal of a telnet connection (Telnetd). The server echoes and edits the line itself, so the
 * client is asked to send each character as typed (server WILL ECHO, WILL SUPPRESS-GO-AHEAD).
 * Telnet commands are taken out of the input, and the end of a line (CR LF or CR NUL) becomes CR LF.
 */
public class CoreTelnetTty extends CoreTty
{
    private static final int IAC = 255;
    private static final int DONT = 254;
    private static final int DO = 253;
    private static final int WONT = 252;
    private static final int WILL = 251;
    private static final int SB = 250;
    private static final int SE = 240;
    private static final int OPT_ECHO = 1;
    private static final int OPT_SUPPRESS_GO_AHEAD = 3;

    private final Socket socket;

    public CoreTelnetTty(Socket socket) throws IOException
    {
        super(new CoreReader(new TelnetInputStream(socket.getInputStream()), "telnet"),
              new CoreWriter(socket.getOutputStream(), "telnet", CoreWriter.Type.ANSI));
        this.socket = socket;
        OutputStream out = socket.getOutputStream();
        out.write(new byte[] {(byte) IAC, (byte) WILL, (byte) OPT_ECHO,
                              (byte) IAC, (byte) WILL, (byte) OPT_SUPPRESS_GO_AHEAD});
        out.flush();
    }

    @Override
    public String getSourceAddress()
    {
        return socket.getInetAddress().getHostAddress();
    }

    @Override
    public void close()
    {
        super.close();
        try
        {
            socket.close();
        }
        catch (IOException ignored)
        {
        }
    }

    /** Telnet input without the protocol's commands, line ends as CR LF. */
    private static class TelnetInputStream extends FilterInputStream
    {
        /** A character already decided on (the LF after a CR), or -1. */
        private int pending = -1;

        TelnetInputStream(InputStream in)
        {
            super(in);
        }

        @Override
        public int read() throws IOException
        {
            if (pending != -1)
            {
                int c = pending;
                pending = -1;
                return c;
            }
            while (true)
            {
                int b = in.read();
                if (b == -1)
                    return -1;
                if (b == IAC)
                {
                    int command = in.read();
                    if (command == -1)
                        return -1;
                    if (command == IAC)
                        return IAC;
                    if (command == WILL || command == WONT || command == DO || command == DONT)
                    {
                        if (in.read() == -1)
                            return -1;
                    }
                    else if (command == SB)
                    {
                        // skip the subnegotiation up to IAC SE
                        int prev = 0;
                        while (true)
                        {
                            int c = in.read();
                            if (c == -1)
                                return -1;
                            if (prev == IAC && c == SE)
                                break;
                            prev = c;
                        }
                    }
                    continue;
                }
                if (b == '\r')
                {
                    // CR is always followed by LF or NUL; either way the line ends with CR LF
                    int next = in.read();
                    if (next == -1)
                        return -1;
                    pending = '\n';
                    return '\r';
                }
                return b;
            }
        }

        @Override
        public int available() throws IOException
        {
            return pending != -1 ? 1 + in.available() : in.available();
        }

        @Override
        public int read(byte[] buffer, int off, int len) throws IOException
        {
            if (len == 0)
                return 0;
            int b = read();
            if (b == -1)
                return -1;
            buffer[off] = (byte) b;
            return 1;
        }
    }
}
