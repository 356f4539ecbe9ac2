/*
 * Serves help pages for HEAD, GET and POST through one handler. In a cloud environment it fetches
 * the same request URI from a help-content host named by environment variables and wraps the HTTP
 * response as a StaticResource. Otherwise it resolves the URI under the local webroot, checks that
 * a page was named, that it exists and that it stays inside the servlet's directory, and wraps the
 * file. Both branches then set headers from the StaticResource and stream its body to the client
 * through one reusable buffer.
 */
package com.callazo.green.web.servlets;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HelpServlet extends HttpServlet {

    /**
     * The %1$s appears twice, so one name fills both parameters: "guide.html" gives
     * inline;filename="guide.html"; filename*=UTF-8''guide.html.
     */
    private static final String CONTENT_DISPOSITION_HEADER = "inline;filename=\"%1$s\"; filename*=UTF-8''%1$s";

    @Override
    protected void doHead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        handleRequest(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
        handleRequest(httpServletRequest, httpServletResponse);
    }

    @Override
    protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
        handleRequest(httpServletRequest, httpServletResponse);
    }


    protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // paramters for the web based help.
        request.getParameter("wbs");

        StaticResource staticResource = null;
        // The request URI includes the context and servlet paths. It is used unchanged both as the
        // remote path and as the suffix under the webroot.
        String filename = request.getRequestURI();
        if (CJProduct.isCloudEnvironment()) {
            // Refreshes the host and port fields from the environment on every cloud request,
            // before they are read on the next line.
            getEnvValues();
            String uri = "http://" +helpContentHost+ ":" +helpContentPort+ filename;
            HttpClient client = HttpClient.newHttpClient();
            HttpRequest httprequest = HttpRequest.newBuilder()
                    .uri(URI.create(uri))
                    .build();

            HttpResponse<InputStream> httpresponse;
            try {
                // The body is kept as an open stream and is read later by sendContent. An
                // IOException from send propagates to the container.
                httpresponse = client.send(httprequest, HttpResponse.BodyHandlers.ofInputStream());
            } catch (InterruptedException e) {
                // An interrupted fetch ends the request with 400 before any header is set.
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            staticResource = new ByteStaticResource(httpresponse);
            setContentHeaders(response, staticResource);
            sendContent(response,staticResource);
        }
        else {
            // Help content served from the local webroot directory.
            File fullFile = new File(CJProductDirectories.getWebrootDir() + filename);
            staticResource = new FileStaticResource(fullFile);
            try {
                // Rejects the request before any header is written if no page path was given or
                // the file does not exist.
                validatePathInfo(request, fullFile);
                File helpDir = new File(CJProductDirectories.getWebrootDir() + request.getContextPath() + request.getServletPath()).getCanonicalFile();
                // Comparing canonical paths resolves ".." and links first, so
                // "/help/../other.html" lands outside helpDir and is rejected. Path.startsWith
                // matches whole name elements, so a sibling such as "helpx" does not count as
                // inside "help". getCanonicalFile can throw IOException, which is not caught here.
                if (!fullFile.getCanonicalFile().toPath().startsWith(helpDir.toPath())) {
                    throw new IllegalArgumentException();
                }
            } catch (IllegalArgumentException e) {
                // Both validation failures, including a missing or nonexistent page, answer 400.
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
            setContentHeaders(response, staticResource);
            sendContent(response, staticResource);
        }
    }


    private void setContentHeaders(HttpServletResponse response, StaticResource resource) {
        // A remote resource reports 0, so its Last-Modified header is the epoch.
        response.setDateHeader("Last-Modified", resource.getLastModified());
        response.setHeader("Content-Type", resource.getMimeType());
        response.setHeader("Content-Disposition", String.format(CONTENT_DISPOSITION_HEADER, resource.getFileName()));
        // The value -1 means the size is unknown. In that case Content-Length is left out and the
        // container frames the body itself.
        if (resource.getContentLength() != -1L) {
            response.setHeader("Content-Length", String.valueOf(resource.getContentLength()));
        }
    }

    private void sendContent(HttpServletResponse response, StaticResource resource) throws IOException {
        try (
            ReadableByteChannel inputChannel = Channels.newChannel(resource.getInputStream());
            WritableByteChannel outputChannel = Channels.newChannel(response.getOutputStream());
        ) {
            // One 100 KB direct buffer is reused for the whole copy. flip switches it from filling
            // to draining, and clear readies it for the next read. try-with-resources closes both
            // channels, which also closes the remote body stream.
            ByteBuffer buffer = ByteBuffer.allocateDirect(102400);
            long size = 0;
            while (inputChannel.read(buffer) != -1) {
                buffer.flip();
                size += outputChannel.write(buffer);
                buffer.clear();
            }
        }
    }

    private void validatePathInfo(HttpServletRequest request, File fullFile) throws IllegalArgumentException {
        String pathInfo = request.getPathInfo();
        // Help page path is expected. To validate path, check if help page file exists
        if (pathInfo == null || pathInfo.isEmpty() || "/".equals(pathInfo)) {
            throw new IllegalArgumentException();
        }
        if (!fullFile.exists()) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Lets the file and remote branches share setContentHeaders and sendContent.
     */
    interface StaticResource {
        String getFileName();
        long getLastModified();
        long getContentLength(); // -1 when size unknown.
        InputStream getInputStream() throws IOException;
        String getMimeType();
    }

    /**
     * Declared as an inner (non-static) class because getMimeType needs the enclosing servlet's
     * context.
     */
    class FileStaticResource implements StaticResource {


        private final File fileResource;


        public FileStaticResource(File fileResource) {
            this.fileResource = fileResource;
        }

        @Override
        public String getFileName() {
            return fileResource.getName();
        }

        @Override
        public long getLastModified() {
            return fileResource.lastModified();
        }

        @Override
        public long getContentLength() {
            return fileResource.length();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return new FileInputStream(fileResource);
        }

        @Override
        public String getMimeType() {
            // The servlet context maps the name by its extension and returns null when no mapping
            // exists.
            return HelpServlet.this.getServletContext().getMimeType(fileResource.getName());
        }

    }

    /**
     * Adapts a remote HTTP response to StaticResource. Its headers supply the length and type, and
     * its body supplies the content.
     */
    class ByteStaticResource implements StaticResource {


        private final HttpResponse<InputStream> response;


        //Constructor
        public ByteStaticResource(HttpResponse<InputStream> response) {
            this.response = response;
        }

        @Override
        public String getFileName() {
            // Returns the whole URI path, for example "/app/help/a.html", rather than only the
            // last segment.
            return response.uri().getPath();
        }

        @Override
        public long getLastModified() {
            return 0;
        }

        @Override
        public long getContentLength() {
           // Absent or unparsable headers yield -1, the unknown-size marker.
           return response.headers().firstValueAsLong("Content-Length").orElse(-1L);
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return response.body();
        }

        @Override
        public String getMimeType() {
            // HttpHeaders lookup ignores case. Optional.get throws NoSuchElementException when the
            // remote response has no content type.
            return response.headers().firstValue("content-type").get();
        }
    }

    /**
     * These two constants are the names of the environment variables, not their values.
     */
    private static String HELP_CONTENT_HOST = "HELP_CONTENT_HOST";

    private static String HELP_CONTENT_PORT = "HELP_CONTENT_PORT";

    /**
     * Instance fields are written by getEnvValues and read right afterwards when handleRequest
     * builds the URI.
     */
    private String helpContentHost = "localhost";

    private String helpContentPort = "8888";

    /**
     * Each value is reset to its default and overridden only by a non-empty variable. The default
     * port here is 80, not the field's initial 8888.
     */
    private void getEnvValues() {
        helpContentHost = "localhost";
        if (System.getenv(HELP_CONTENT_HOST) != null && !System.getenv(HELP_CONTENT_HOST).isEmpty()) {
            helpContentHost = System.getenv(HELP_CONTENT_HOST);
        }
        helpContentPort = "80";
        if (System.getenv(HELP_CONTENT_PORT) != null && !System.getenv(HELP_CONTENT_PORT).isEmpty()) {
            helpContentPort = System.getenv(HELP_CONTENT_PORT);
        }
    }

}
