package com.callazo.green.web.servlets.lvl5;

import java.io.File;

/**
 * The outcome of an upload handled by an UploadHandler: either a page to forward to (url; the
 * response is then put in the request attribute "upload_response" for that page) or HTML content
 * written back directly. It carries the message to show, whether it is an error or a question the
 * user must confirm, and the file the upload produced.
 */
public class UploadResponse {
    private String url;
    /**
     * Content starts as "" while url, message and uploadedFile start as null.
     */
    private String content = "";
    private String message;
    private boolean error;
    private boolean confirm;
    private File uploadedFile;

    /**
     * Here url is null, so isRedirect stays false until setUrl is given a value.
     */
    public UploadResponse() {
    }

    /**
     * @param url the page to forward to
     */
    public UploadResponse(String url) {
        this.url = url;
    }

    /**
     * @return true when the response is a forward to url rather than direct content
     */
    public boolean isRedirect() {
        // Any non-null url, even "", makes this a forward.
        return url != null;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Setting url to null turns the response back into direct content.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public boolean isConfirm() {
        return confirm;
    }

    public void setConfirm(boolean confirm) {
        this.confirm = confirm;
    }

    public File getUploadedFile() {
        return uploadedFile;
    }

    public void setUploadedFile(File uploadedFile) {
        this.uploadedFile = uploadedFile;
    }
}
