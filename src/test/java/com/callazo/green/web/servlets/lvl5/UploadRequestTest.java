/*
 * Runs an embedded Tomcat on loopback whose one servlet, Receiver, hands each multipart POST to
 * UploadRequest and prints either what the upload produced or the refusal message. The post helper
 * builds the multipart body by hand, so each test states exactly which fields and files the
 * browser sends and compares the single text line that comes back. Setup starts the container once
 * for the class, and teardown stops and destroys it.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJTrace;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.fileupload.FileUploadException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Upload handling: a browser's multipart POST, read by UploadRequest in a servlet container on
 * loopback, puts the file (under its bare name, whatever path the browser sent) in a new temporary
 * folder and the form fields in the parameters; a request without a file, or with two files for a
 * type that takes one, is refused. The browser session is the caller's part (here none is looked up).
 */
class UploadRequestTest
{
    /**
     * JUnit makes this folder once for the class; the container's base, its document root and the
     * upload temp base all live inside it.
     */
    @TempDir
    static Path base;
    static Tomcat tomcat;
    static String url;

    /** Runs the upload of each request and answers with what it produced. */
    static class Receiver extends HttpServlet
    {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            // The URL carries wbs=1, yet this finder hands back no session, so the upload runs
            // with none.
            UploadRequest.WbsFinder noSession = new UploadRequest.WbsFinder() {
                @Override
                public WebBrowserSession findWbs(HttpServletRequest request) {
                    return null;
                }
            };
            // Upload folders are made below base/temp. The OK answer prints the grandparent of the
            // stored file, which is temp only when the file sits in a folder made directly under
            // it.
            UploadRequest.TempDirectoryCreator temp = new UploadRequest.TempDirectoryCreator() {
                @Override
                public File getTempBaseDir() {
                    return base.resolve("temp").toFile();
                }
            };
            try {
                UploadRequest upload = new UploadRequest(new CJTrace(Receiver.class), req, noSession, temp);
                upload.upload();
                File file = upload.getFile();
                // post never sends numFiles, so the count printed here comes from UploadRequest's
                // own parameters; folder is echoed from the form field.
                resp.getWriter().print("OK " + file.getParentFile().getParentFile().getName() + " " + file.getName() + " "
                        + Files.readString(file.toPath()) + " " + upload.getParameters().get("folder")
                        + " " + upload.getParameters().get("numFiles"));
            } catch (FileUploadException e) {
                // A refusal comes back as a normal 200 answer holding the exception's message,
                // which the tests compare word for word. Any other failure is rethrown as
                // IOException, so the status check in post fails instead.
                resp.getWriter().print("REFUSED " + e.getMessage());
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    @BeforeAll
    static void start() throws Exception
    {
        tomcat = new Tomcat();
        tomcat.setBaseDir(base.resolve("tomcat").toString());
        Connector connector = new Connector();
        // Port 0 lets the system choose a free port, which is read back after start to build the
        // URL.
        connector.setPort(0);
        connector.setProperty("address", "127.0.0.1");
        tomcat.getService().addConnector(connector);
        tomcat.setConnector(connector);
        Context context = tomcat.addContext("", base.toString());
        Tomcat.addServlet(context, "upload", new Receiver());
        context.addServletMappingDecoded("/upload", "upload");
        tomcat.start();
        url = "http://127.0.0.1:" + connector.getLocalPort() + "/upload?wbs=1";
    }

    @AfterAll
    static void stop() throws Exception
    {
        tomcat.stop();
        tomcat.destroy();
    }

    private static String post(String... parts) throws IOException
    {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < parts.length; i += 2) {
            body.append("--XyZ\r\nContent-Disposition: form-data; name=\"").append(parts[i]).append('"');
            // Only parts whose name starts with file become file parts. Their filename mixes
            // backslashes, slashes and .. steps, so the stored name filea.txt shows that only the
            // last segment is kept.
            if (parts[i].startsWith("file"))
                body.append("; filename=\"..\\..\\dir/../").append(parts[i]).append(".txt\"\r\nContent-Type: text/plain");
            body.append("\r\n\r\n").append(parts[i + 1]).append("\r\n");
        }
        body.append("--XyZ--\r\n");
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void storesTheFileUnderItsBareNameInANewTempFolder() throws Exception
    {
        assertEquals("OK temp filea.txt hello views 1", post("folder", "views", "filea", "hello"));
    }

    @Test
    void refusesRequestsWithoutOrWithTooManyFiles() throws Exception
    {
        assertEquals("REFUSED No file present", post("folder", "views"));
        assertEquals("REFUSED Multiple file upload not supported", post("filea", "1", "fileb", "2"));
    }
}
