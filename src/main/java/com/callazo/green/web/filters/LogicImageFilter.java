/*
 * Serves some PNG images directly from under the system directory's parent, instead of leaving
 * them to the rest of the chain. A request with a pt parameter gets that part of the image from
 * LogicPageBuilder_lvl5, or a 1x1 blank PNG if that fails. A PNG under /logic/lvl5/ requested by a
 * client that MobileClient.Safari accepts is sent as JPEG when it has more than five megapixels.
 * In every other case, or when nothing was written, the chain serves the request as usual.
 */
package com.callazo.green.web.filters;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.LogicPageBuilder_lvl5;
import com.callazo.green.web.browser.MobileClient;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class LogicImageFilter implements Filter{
    /**
     * The path fragment a URI must contain to count as a logic image.
     */
    String logicDirectory = "/logic/lvl5/";
    
    @Override
	public void destroy() {
    }

    @Override
	public void init(FilterConfig filterConfig) {
    }

    @Override
	public void doFilter(ServletRequest request,
                         ServletResponse response,
                         FilterChain chain) throws IOException, ServletException{

        if (request instanceof HttpServletRequest){
            HttpServletRequest httpRequest = (HttpServletRequest)request;
            // The URI as converted by CJIO.urlPathToString; it is used both for the extension
            // checks and as the file path under the base directory.
            String uri = CJIO.urlPathToString(httpRequest.getRequestURI());
            String part = httpRequest.getParameter("pt");
            if (part != null) {
                // A non-numeric pt value throws NumberFormatException out of the filter.
                writePartialImage(uri, Integer.parseInt(part), response);
            } else {
                boolean isPng = uri.endsWith(".png");
                boolean isLogicPng = isPng && uri.contains(logicDirectory);
                boolean isIpadLogicPng = isLogicPng && (MobileClient.Safari.isMe(httpRequest.getHeader("user-agent")));
                if (isIpadLogicPng) {
                    writePngAsJpg(uri, response);
                }
            }
        }
        // The chain only runs when no image was written here.
        if (response.isCommitted()) {
            return;
        }
        chain.doFilter(request, response);
    }
        

    private void writePartialImage(String uri, int part, ServletResponse response) throws IOException {
        // A URI that resolves outside the base gives null, nothing is written, and the chain then
        // handles the request.
        File pngFile = resolveInBase(Core.getSystemDirectory().getParentFile(), uri);
        if (pngFile != null && pngFile.exists()) {
            response.setContentType("image/png");
            try {
                BufferedImage image = LogicPageBuilder_lvl5.getPartialImage(pngFile, part);
                javax.imageio.ImageIO.write(image, "png", response.getOutputStream());
                response.flushBuffer();
            } catch (Exception e) {
                // Any failure while cutting or writing the part falls back to the blank image.
                writeBlankImage(response);
            }
        }
    }

    private void writeBlankImage(ServletResponse response) throws IOException {
        response.setContentType("image/png");
        // A 1x1 indexed image is the smallest PNG this code can produce.
        BufferedImage blankImage = new BufferedImage(1,1,BufferedImage.TYPE_BYTE_INDEXED);
        javax.imageio.ImageIO.write(blankImage, "png", response.getOutputStream());
        response.flushBuffer();
    }


    // Large logic images are sent as jpg instead of png
    private void writePngAsJpg(String uri, ServletResponse response) throws IOException {
        File pngFile = resolveInBase(Core.getSystemDirectory().getParentFile(), uri);
        if (pngFile != null && pngFile.exists()) {
            BufferedImage image = javax.imageio.ImageIO.read(pngFile);
            // Uses integer division: 3000x2000 = 6,000,000 pixels gives 6 and is converted.
            // 2500x2000 gives 5, so it is left for the chain to serve as PNG.
            long megaPix = image.getHeight() * image.getWidth() / 1000000;
            if (megaPix > 5) {
                response.setContentType("image/jpeg");
                // JPEG has no alpha channel, so transparency is flattened first.
                image = removeTransparency(image);
                javax.imageio.ImageIO.write(image, "jpg", response.getOutputStream());
                response.flushBuffer();
            }
        }
    }

    /**
     * Canonical paths resolve .. segments and symbolic links, so a URI that climbs out of base
     * returns null. The base itself, or anything under base plus a separator, is accepted. The
     * separator stops a sibling such as base2 from matching base.
     */
    private static File resolveInBase(File base, String uri) throws IOException {
        File file = new File(base, uri);
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (filePath.equals(basePath) || filePath.startsWith(prefix)) {
            return file;
        }
        return null;
    }

    private BufferedImage removeTransparency(BufferedImage image) {

        int w = image.getWidth();
        int h = image.getHeight();
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = result.createGraphics();

        // Transparent areas come out black, because the image is drawn over a black fill.
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, w, h);

        g.drawRenderedImage(image, null);
        g.dispose();

        return result;
    }
}
