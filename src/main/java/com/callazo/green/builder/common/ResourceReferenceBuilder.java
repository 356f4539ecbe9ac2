/*
 * Converts file paths to and from the form stored for embedded resources. Each method first turns
 * backslashes into forward slashes and treats any path starting with "resources/" as already
 * embedded. getPublicPath strips that prefix. For a real file, it instead cuts the absolute path
 * at the last "webroot/_common/", so the result starts with "_common/", and otherwise it falls
 * back to the bare file name. getEmbeddedResourcePath adds "resources/" back, and isForced reports
 * whether the public path is anything other than the plain name.
 */
package com.callazo.green.builder.common;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;

public class ResourceReferenceBuilder {
    public String getPublicPath(String absolutePath) {
        String path = normalizePath(absolutePath);
        if (isEmbeddedPath(path)) {
            return path.substring(BuilderConstants.RESOUCES_ZIP_DIRECTORY.length());
        }
        return getPublicPath(new File(absolutePath));
    }

    public String getPublicPath(File imageFile) {
        String path = normalizePath(imageFile.getPath());
        if (isEmbeddedPath(path)) {
            return path.substring(BuilderConstants.RESOUCES_ZIP_DIRECTORY.length());
        }

        path = normalizePath(imageFile.getAbsolutePath());
        int i;
        // The match includes the leading slash, hence the extra character skipped below.
        if ((i = path.lastIndexOf("/" + ROOT_COMMON_DIR)) >= 0) {
            // For "/opt/webroot/_common/x/a.png", i points at "/webroot/_common/". Skipping
            // "webroot/" plus the slash leaves "_common/x/a.png". Because lastIndexOf is used, the
            // deepest match wins.
            return path.substring(i + ROOT_DIR.length() + 1);
        } else if (path.startsWith(ROOT_COMMON_DIR)) {
            return path.substring(ROOT_DIR.length());
        }
        return imageFile.getName();
    }

    public String getEmbeddedResourcePath(File imageFile) {
        return BuilderConstants.RESOUCES_ZIP_DIRECTORY + getPublicPath(imageFile);
    }

    public String getEmbeddedResourcePath(String absolutePath) {
        String path = normalizePath(absolutePath);
        if (isEmbeddedPath(path)) return path;
        return getEmbeddedResourcePath(new File(absolutePath));
    }

    public boolean isEmbeddedPath(String path) {
        path = normalizePath(path);
        return path.startsWith(BuilderConstants.RESOUCES_ZIP_DIRECTORY);
    }

    public boolean isResource(String absolutePath) {
        String path = normalizePath(absolutePath);
        return isEmbeddedPath(path) && !path.endsWith("/");
    }

    @NotNull
    private String normalizePath(String absolutePath) {
        return absolutePath.replace('\\', '/');
    }

    private static final String ROOT_DIR = BuilderConstants.DEFAULT_WEBROOT_DIRECTORY + "/";
    private static final String ROOT_COMMON_DIR = ROOT_DIR + BuilderConstants.COMMON_DIRECTORY + "/";

    public boolean isForced(String absolutePath) {
        String name = FilenameUtils.getName(absolutePath);
        String relative = getPublicPath(absolutePath);
        return !relative.equals(name);
    }
}
