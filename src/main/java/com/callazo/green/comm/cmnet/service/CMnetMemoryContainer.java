package com.callazo.green.comm.cmnet.service;

import com.callazo.green.commbase.IConnectionSession;

import java.io.File;

/**
 * Container of a memory download to a module (request 124): the S-record file (filename + ".s19"
 * in sourcePath, read with {@link S19FileReader}) whose records are written to the module. The
 * connection session is reset while the download goes on so it does not time out.
 */
public class CMnetMemoryContainer extends CMnetContainer
{
    private final String filename;
    private final String sourcePath;
    private final IConnectionSession session;

    public CMnetMemoryContainer(int site, int gateway, int module, String filename, String sourcePath, IConnectionSession session)
    {
        // No fb, offset or size; what is written comes from the S-record file.
        super(site, gateway, module, -1, -1, -1);
        this.filename = filename;
        this.sourcePath = sourcePath;
        this.session = session;
    }

    public String getFilename() { return filename; }

    public String getSourcePath() { return sourcePath; }

    /** The S-record file to download. */
    public File getS19File()
    {
        // For example, filename "M5" in sourcePath "/data" gives /data/M5.s19. A null sourcePath
        // leaves the name relative to the working directory.
        return new File(sourcePath, filename + ".s19");
    }

    public void resetSession()
    {
        if (session != null)
            session.reset();
    }

    public String toString()
    {
        return " Memory Download Command: " + super.toString() + " file=" + getS19File();
    }
}
