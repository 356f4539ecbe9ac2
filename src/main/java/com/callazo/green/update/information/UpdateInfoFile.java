package com.callazo.green.update.information;

import com.callazo.green.update.Utilities;
import com.callazo.green.update.entries.UpdateInfo;
import com.callazo.green.update.entries.UpdateInfoCollection;
import com.callazo.green.update.manifest.Manifest;
import com.callazo.green.update.wrapper.WrapperManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;

/**
 * The record of applied updates, kept as XML in the product's properties directory
 * ("update_info.xml": an UPDATE-HISTORY root holding one UPDATE element per applied update).
 * The file is re-read on every request, since the update launcher and the server are separate
 * processes.
 */
public class UpdateInfoFile
{
    public static final String FILE_NAME = "update_info.xml";
    private static final String ROOT_TAG = "UPDATE-HISTORY";

    private static final String PRECISE_CREATED_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String CREATED_DATE_PATTERN = "yyyy-MM-dd";
    private static final String APPLIED_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Format in which manifests record their created date. Shared: callers format with it on one
     * thread at a time.
     */
    public static final DateFormat PRECISE_CREATED_DATE_FORMAT = new SimpleDateFormat(PRECISE_CREATED_DATE_PATTERN);

    /**
     * Created eagerly; every caller shares this instance and its unreadable flag.
     */
    private static final UpdateInfoFile INSTANCE = new UpdateInfoFile();

    /**
     * Set when the last read failed; the file is then never written, so a damaged history is not
     * replaced by a partial one.
     */
    private boolean unreadable = false;

    private UpdateInfoFile()
    {
    }

    @NotNull
    public static UpdateInfoFile getInstance()
    {
        return INSTANCE;
    }

    @NotNull
    public File getFile()
    {
        return new File(WrapperManager.getInstance().getProductWrapper().getPropertiesDir(), FILE_NAME);
    }

    /**
     * Reads the recorded updates. A missing file means none; an unreadable one is logged and also
     * gives an empty collection, but blocks later writes (see canWrite).
     */
    @NotNull
    public synchronized UpdateInfoCollection getUpdateInfoCollection()
    {
        UpdateInfoCollection collection = new UpdateInfoCollection();
        File file = getFile();
        // Reset on every read, so a later successful read lifts the write block.
        unreadable = false;
        // A missing file means nothing is applied yet, and writing stays allowed.
        if (!file.exists())
            return collection;

        InputStream in = null;
        try
        {
            in = WrapperManager.getInstance().getFileHelperWrapper().getStreamFromFile(file);
            Document doc = WrapperManager.getInstance().getXmlHelperWrapper().JDOMParse(in);
            // Only root children named UpdateInfo.UPDATE_TAG become records; other elements are
            // ignored.
            for (Object child : doc.getRootElement().getChildren(UpdateInfo.UPDATE_TAG))
            {
                collection.add(UpdateInfo.fromElement((Element) child));
            }
        }
        catch (Exception e)
        {
            // Any failure, including one bad record, discards every record read so far.
            unreadable = true;
            WrapperManager.getInstance().getMonitoredLauncherWrapper().logError("Cannot read update information file " + file, e);
            return new UpdateInfoCollection();
        }
        finally
        {
            // Runs on every path, including when opening the stream failed.
            WrapperManager.getInstance().getFileHelperWrapper().closeQuiet(in);
        }
        return collection;
    }

    /**
     * Whether the file (or, before the first update, its directory) can be written and the last
     * read succeeded.
     */
    public synchronized boolean canWrite()
    {
        // Set by the last read; this stops a damaged file from being replaced.
        if (unreadable)
            return false;
        File file = getFile();
        if (file.exists())
            return Utilities.isExistingFileWritable(file);
        // Before the first update there is no file, so the properties directory must exist and be
        // writable. A file without a parent path counts as not writable.
        File dir = file.getParentFile();
        return dir != null && dir.isDirectory() && Files.isWritable(dir.toPath());
    }

    /**
     * Appends one record and rewrites the file (through a temporary file, so a failed write leaves
     * the old history in place).
     */
    public synchronized void addUpdateInfo(@NotNull UpdateInfo updateInfo) throws IOException
    {
        // Re-read here so that records added by another process since the last read are kept.
        UpdateInfoCollection collection = getUpdateInfoCollection();
        // getUpdateInfoCollection returns an empty collection on a read failure. Writing it would
        // wipe the history, so this refuses instead.
        if (unreadable)
            throw new IOException("Update information file " + getFile() + " is unreadable; not overwriting it");
        collection.add(updateInfo);
        write(collection);
    }

    private void write(UpdateInfoCollection collection) throws IOException
    {
        Element root = new Element(ROOT_TAG);
        for (UpdateInfo info : collection)
            root.addContent(info.toElement());

        File file = getFile();
        // The temporary file is in the same directory, so the move stays within one file system.
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try
        {
            new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
        }
        finally
        {
            // Closed before the move so the full content is on disk. If the output fails, the move
            // never runs and the existing history file is kept.
            out.close();
        }
        // REPLACE_EXISTING is needed because after the first update the target exists. Without it
        // the move would fail with FileAlreadyExistsException.
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Accepts the precise created-date format and the older date-only one.
     */
    @NotNull
    public static Date parseCreatedDate(String text) throws ParseException
    {
        // Null becomes a ParseException, so callers handle a single exception type.
        if (text == null)
            throw new ParseException("No created date", 0);
        try
        {
            // The precise pattern must come first. parse accepts trailing text, so the date-only
            // pattern would accept a precise value and drop its time.
            return strict(PRECISE_CREATED_DATE_PATTERN).parse(text.trim());
        }
        catch (ParseException e)
        {
            // If this also fails, its ParseException propagates and the first one is dropped.
            return strict(CREATED_DATE_PATTERN).parse(text.trim());
        }
    }

    /**
     * The created date of a manifest as it is recorded (precise format), so that date-only and
     * precise manifests of the same moment compare equal.
     */
    @NotNull
    public static String createdDateText(@NotNull Manifest manifest)
    {
        // SimpleDateFormat keeps mutable state, so the shared instance is used only under its own
        // lock.
        synchronized (PRECISE_CREATED_DATE_FORMAT)
        {
            // A date-only manifest is formatted as that day followed by 00:00:00.
            return PRECISE_CREATED_DATE_FORMAT.format(manifest.getCreatedDate());
        }
    }

    @NotNull
    public static String formatAppliedDate(@NotNull Date date)
    {
        // A new format per call, so no state is shared between threads.
        return new SimpleDateFormat(APPLIED_DATE_PATTERN).format(date);
    }

    @NotNull
    public static Date parseAppliedDate(String text) throws ParseException
    {
        if (text == null)
            throw new ParseException("No applied date", 0);
        // Strict and trimmed. A value in the date-only form is rejected here.
        return strict(APPLIED_DATE_PATTERN).parse(text.trim());
    }

    /**
     * A fresh instance per call avoids sharing SimpleDateFormat's state. Non-lenient parsing
     * rejects out-of-range fields instead of rolling them over, for example month 13.
     */
    private static DateFormat strict(String pattern)
    {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format;
    }
}
