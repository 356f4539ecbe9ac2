/*
 * Serves an image from under the webroot, taken as the parent of the system directory, with
 * palette colors replaced as the query parameters say. doGet builds the path from the "url"
 * parameter, rejects paths outside the webroot or files that don't exist, then gives the parameter
 * map, a file stream and an outputter to ColorMapImageUpdater. Each collaborator comes through a
 * constructor function; the no-argument constructor wires the real ones. POST is handled exactly
 * as GET.
 */
package com.callazo.green.web.servlets.lvl5.colormap;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.main.Core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ColorMapServlet extends HttpServlet {

    private static final CJTrace trace = new CJTrace(ColorMapServlet.class);

    /**
     * Each collaborator is built through one of these functions, so a test can pass its own in
     * place of files, streams and the response.
     */
    private final Function<Map<String, String[]>, ColorMapImageUpdater> colorMapUpdaterFactory;
    private final FileInputStreamFactory fileStreamFactory;
    private final Function<HttpServletResponse, ColorMapOutputter> colorMapOutputterFactory;
    private final Function<String, File> imageFileFactory;
    private final Supplier<File> systemDirectorySupplier;

    public ColorMapServlet(Function<Map<String, String[]>, ColorMapImageUpdater> colorMapUpdaterFactory,
                           FileInputStreamFactory fileStreamFactory,
                           Function<HttpServletResponse, ColorMapOutputter> colorMapOutputterFactory,
                           Function<String, File> imageFileFactory,
                           Supplier<File> systemDirectorySupplier) {
        this.colorMapUpdaterFactory = colorMapUpdaterFactory;
        this.fileStreamFactory = fileStreamFactory;
        this.colorMapOutputterFactory = colorMapOutputterFactory;
        this.imageFileFactory = imageFileFactory;
        this.systemDirectorySupplier = systemDirectorySupplier;
    }

    public ColorMapServlet() {
        this(ColorMapImageUpdater::new,
                FileInputStream::new,
                ColorMapOutputter::new,
                File::new,
                Core::getSystemDirectory);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        File systemDirectory = systemDirectorySupplier.get();
        // The url is appended as it stands, so it has to start with a separator: a parent of
        // "/srv/web" plus "/img/a.gif" gives "/srv/web/img/a.gif".
        String filePath = systemDirectory.getParent();
        String url = request.getParameter("url");
        String escapedImagePath = filePath + url;
        // The containment check below runs on the result of this conversion, not on the raw url.
        String imagePath = CJIO.urlQueryToString(escapedImagePath);

        File imageFile = imageFileFactory.apply(imagePath);

        try {
            // make sure this is a file in the webroot directory tree
            if( !imageFile.getCanonicalFile().toPath().startsWith( systemDirectory.getParentFile().getCanonicalFile().toPath()) )
                {
                    trace.error( "Cannot open image '" + url + "'. It is not under webroot");
                    return;
                }
        }
        catch( IOException badPathEx )
            {
                // An IOException while resolving the canonical path is treated the same way, as a
                // bad URL.
                String msg = "invalid image URL: " + url;
                trace.error( msg );
                return;
            }

        if( ! imageFile.exists() )
            {
                String msg = "image not found: " + url;

                trace.error(msg);
                // report the missing image, but only if the url can't break the header
                if( url.contains("\r") || url.contains("\n") ) {
                    // dont put in header
                } else {
                    // The url goes into a response header only when it holds no CR or LF, since
                    // those would end the header line.
                    response.setHeader("Missing-Image", url);
                }
                return;
            }

        // The map still holds "url" and "cache", which the updater skips when it builds changes.
        ColorMapImageUpdater updater = colorMapUpdaterFactory.apply(request.getParameterMap());
        // The resolved path, not the url, is passed as the file name, so the factory chooses by
        // the real file's ending; a FileNotFoundException from create leaves doGet as an
        // IOException.
        updater.updateImage(imagePath, fileStreamFactory.create(imagePath), colorMapOutputterFactory.apply(response));
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    public String getServletInfo() {
        return "ColorMapServlet.ColorMapServlet Information";
    }

    /**
     * A separate interface is needed because the FileInputStream constructor throws a checked
     * exception, which Function cannot declare.
     */
    public interface FileInputStreamFactory {
        FileInputStream create(String imagePath) throws FileNotFoundException;
    }
}
