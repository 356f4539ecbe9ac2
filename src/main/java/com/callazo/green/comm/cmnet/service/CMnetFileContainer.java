package com.callazo.green.comm.cmnet.service;

import com.callazo.green.commbase.FileContainer;
import com.callazo.green.commbase.IConnectionSession;

/**
 * Container of a CMnet file (program memory) upload or download: the station, the program (fb),
 * the offset and size of the part moved and the buffer that carries it. The connection session,
 * when given, is reset while a long transfer goes on so it does not time out.
 */
public class CMnetFileContainer extends CMnetContainer implements FileContainer
{
    private final IConnectionSession session;

    public CMnetFileContainer(int site, int gateway, int module, int fb, int offset, int size)
    {
        // Without a session, resetSession does nothing.
        this(site, gateway, module, fb, offset, size, null);
    }

    public CMnetFileContainer(int site, int gateway, int module, int fb, int offset, int size, IConnectionSession session)
    {
        super(site, gateway, module, fb, offset, size);
        this.session = session;
    }

    public IConnectionSession getSession() { return session; }

    /** The number of bytes an upload put in the buffer. */
    public int getBytesRead() { return getBuffer() == null ? 0 : getBuffer().getLength(); }

    /** Keeps the connection session alive during a transfer. */
    public void resetSession()
    {
        // Callers may reset freely; a container without a session ignores it.
        if (session != null)
            session.reset();
    }

    /**
     * Defaults: no status check, the end is written after the last segment, and the client chooses
     * the segment size.
     */
    private boolean checkStatus = false;
    private boolean writeEnd = true;
    private int segmentSize = 0;

    /** True when the download end should also check the station's status. */
    public boolean isCheckStatus() { return checkStatus; }

    public void setCheckStatus(boolean checkStatus) { this.checkStatus = checkStatus; }

    /** False when the download end is sent separately (not after the last segment). */
    public boolean isWriteEnd() { return writeEnd; }

    public void setWriteEnd(boolean writeEnd) { this.writeEnd = writeEnd; }

    /** The size of each segment of a download; 0 for the client's own choice. */
    public int getSegmentSize() { return segmentSize; }

    public void setSegmentSize(int segmentSize) { this.segmentSize = segmentSize; }

    public String toString()
    {
        return " File Command: " + super.toString();
    }
}
