package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.ui.CJFileType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class DownloadFileInfo implements Comparable {

    public enum Status {
        NON_EXISTANT,
        UNASSIGNED,
        ASSIGNED
    }


    private static final CJTrace trace = new CJTrace(DownloadFileInfo.class);

    private static SimpleConverter converter = new SimpleConverter();
    private static String TYPE = converter.convert("type");
    private static String PATH = converter.convert("path");
    protected File file;
    protected String name;
    protected String portablePath;
    protected CJFileType type;
    protected int id;
    protected Status status;
    protected long lengthK;


    private DownloadFileInfo(File f, int wbsId, CJFileType type) {
        file = f;
        this.type = type;
        // portablePath is the type helper's string form of the file; sorting and the download URL
        // both use it.
        portablePath = type.getHelper().createStringFromFile(file);
        id = wbsId;
        // Whole kilobytes, truncated: a 1500-byte file gives 1. A missing file gives 0.
        lengthK = f.length() / 1024;
    }

    public String getDownloadUrl() {
        // Parameter names and values pass through the converter, then get URL-encoded. Forward
        // slashes become backslashes in the path value before conversion.
        return "/_common/servlet/lvl5/dsys?" + CJIO.urlQuery(TYPE) + "=" + CJIO.urlQuery(converter.convert(type.name())) +
                "&" + CJIO.urlQuery(PATH) + "=" + CJIO.urlQuery(converter.convert(portablePath.replace('/', '\\'))) + "&wbs=" + id;
    }

    public File getFile() {
        return file;
    }

    public long getLengthK() {
        return lengthK;
    }

    public DownloadFileInfo.Status getStatus() {
        return status;
    }

    private void initStatus(CoreNode location) throws CJException {
        try {
            if (type == CJFileType.screenfile) {
                // Screen files are checked against the owning device, except at the resource
                // management tree, which is used as it is.
                if(!location.getPath().equals("/trees/config/resourcemanagement")) location = location.findMyDevice();
            }
            status = type.getHelper().isUsedHere(file, location) ? Status.ASSIGNED :
                    Status.UNASSIGNED;
        } catch (Exception e) {
            throw new CJRuntimeException(e.getMessage(), e);
        }
    }

    public String getContentType(@Nullable String suggestedMimetype) {
        return type.getHelper().getContentType(suggestedMimetype);
    }

    public static DownloadFileInfo create(File f, CJFileType type, int wbsId, CoreNode location) throws CJException {

        // Archive, aopenclipping and calibration types may be created for files that do not exist
        // yet; every other type needs the file on disk.
        if (!(f.exists() || type == CJFileType.archive || type == CJFileType.aopenclipping || type == CJFileType.calibration)) {
            throw new CJException("File not found");
        }
        DownloadFileInfo info = new DownloadFileInfo(f, wbsId, type);
        info.initStatus(location);
        return info;
    }

    /**
     * Retrieve all the files with matching extension and puts them
     * in 1 of two lists depending on whether they are assigned
     * ( ASSIGNED | UNASSIGNED )
     * <p/>
     * The Servlet has no use for screen files that are not assigned
     * so one can pass assignedOnly = true in order to ignore
     * unassigned files
     *
     * @param assignedOnly
     * @param wbsId
     * @param location
     * @return Map of status to the sorted list of DownloadFileInfo
     * @throws CJException
     */
    public static Map<Status, List<DownloadFileInfo>> retrieveFiles(String type, boolean assignedOnly,
                                                                    int wbsId, CoreNode location)
            throws CJException {

        CJFileType fileType = CJFileType.getType(type);
        Set<File> matches = fileType.getHelper().findAvailable();

        Map<Status, List<DownloadFileInfo>> results = new HashMap<Status, List<DownloadFileInfo>>();
        results.put(Status.ASSIGNED, new ArrayList<DownloadFileInfo>());
        // With assignedOnly the map has no UNASSIGNED key, so the skip below must come before the
        // get or get would return null.
        if (!assignedOnly)
            results.put(Status.UNASSIGNED, new ArrayList<DownloadFileInfo>());

        DownloadFileInfo info;
        for (File file : matches) {
            info = create(file, fileType, wbsId, location);


            if (assignedOnly && info.getStatus() != Status.ASSIGNED) {
                continue;
            }
            results.get(info.getStatus()).add(info);
        }

        for (List<DownloadFileInfo> infos : results.values()) {
            Collections.sort(infos);
        }

        return results;
    }

    /**
     * Retrieve all the files with matching extension and puts them
     * in 1 of two lists depending on whether they are assigned
     * ( ASSIGNED | UNASSIGNED )
     * <p/>
     * The Servlet has no use for screen files that are not assigned
     * so one can pass assignedOnly = true in order to ignore
     * unassigned files
     *
     * @param assignedOnly
     * @param wbsId
     * @param location
     * @param appName
     * @return Map of status to the sorted list of DownloadFileInfo
     * @throws CJException
     */
    public static Map<Status, List<DownloadFileInfo>> retrieveFiles(String type, boolean assignedOnly,
                                                                    int wbsId, CoreNode location, String appName)
            throws CJException {

        // appName is not used; this behaves the same as the four-argument overload.
        CJFileType fileType = CJFileType.getType(type);
        Set<File> matches = fileType.getHelper().findAvailable();

        Map<Status, List<DownloadFileInfo>> results = new HashMap<Status, List<DownloadFileInfo>>();
        results.put(Status.ASSIGNED, new ArrayList<DownloadFileInfo>());
        if (!assignedOnly)
            results.put(Status.UNASSIGNED, new ArrayList<DownloadFileInfo>());

        DownloadFileInfo info;
        for (File file : matches) {
            info = create(file, fileType, wbsId, location);


            if (assignedOnly && info.getStatus() != Status.ASSIGNED) {
                continue;
            }
            results.get(info.getStatus()).add(info);
        }

        for (List<DownloadFileInfo> infos : results.values()) {
            Collections.sort(infos);
        }

        return results;
    }


    /**
     * Sorts by portable name.
     */
    @Override
    public int compareTo(Object o) {
        if (o instanceof DownloadFileInfo) {
            DownloadFileInfo pinfo = (DownloadFileInfo) o;
            // Null paths sort after non-null ones. Any object that is not a DownloadFileInfo
            // compares as greater.
            if (portablePath == null) return pinfo.portablePath == null ? 0 : 1;
            if (pinfo.portablePath == null) return -1;
            return this.portablePath.compareTo(pinfo.portablePath);
        }
        return -1;
    }

}
