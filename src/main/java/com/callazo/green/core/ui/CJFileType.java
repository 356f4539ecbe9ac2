/*
 * Enumerates the recognised file kinds, each bound to a CJFileHelper that decides whether a given
 * file belongs to that kind. Types can be looked up by name, case-insensitively, or by asking each
 * helper in turn to accept a file.
 */
package com.callazo.green.core.ui;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJParameterException;

import java.io.File;

public enum CJFileType {
    view(new CJFileHelper.View()),
    screenfile(new CJFileHelper.Screenfile()),
    screenfiletouchonly(new CJFileHelper.ScreenfileTouchOnly()),
    screenfilebacviewonly(new CJFileHelper.ScreenfileBacviewOnly()),
    program(new CJFileHelper.Program()),
    driver(new CJFileHelper.Driver()),
    library(new CJFileHelper.Library()),
    erl(new CJFileHelper.ERL()),
    permissionskey(new CJFileHelper.PermissionsKey()),
    tzupdater(new CJFileHelper.TzUpdater()),
    archive(new CJFileHelper.Archive()),
    calibration(new CJFileHelper.Calibration()),
    devicelogarchive(new CJFileHelper.DeviceLogArchive()),
    devicefile(new CJFileHelper.DeviceFile()),
    archivable(new CJFileHelper.Archivable()),
    aopenclipping(new CJFileHelper.AopenClipping()),
    webapp(new CJFileHelper.WebApp()),
    csrresponse(new CJFileHelper.CsrResponse()),
    reportdesign(new CJFileHelper.ReportDesign()),
    keystorecertificate(new CJFileHelper.KeyStoreCertificate()),
    m68(new CJFileHelper.M68Resource()),
    linkedresource(new CJFileHelper.LinkedResource());

    CJFileHelper helper;

    CJFileType(CJFileHelper finder) {
        helper = finder;
    }

    public CJFileHelper getHelper() {
        return helper;
    }

    public static CJFileType getType(String type) throws CJException {
        try {
            // Constant names are all lower case, so the argument is lowered first: "View" and
            // "VIEW" both yield view. A null type throws NullPointerException here, which the
            // catch does not turn into a parameter exception.
            return valueOf(type.toLowerCase());
        } catch(IllegalArgumentException e) {
            throw new CJParameterException("Invalid type ["+type+"] : " + e.getMessage());
        }
    }

    public static CJFileType getType(File file) throws CJException {
        // values() returns constants in declaration order, so when several helpers accept the same
        // file the earliest constant wins.
        for(CJFileType type : values()) {
            if (type.getHelper().accept(file))
                return type;
        }

        throw new CJParameterException("Unknown file type for ["+file.getName()+"]");
    }
}
