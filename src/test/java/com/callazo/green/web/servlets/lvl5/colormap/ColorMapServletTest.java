/*
 * Builds a tiny palette PNG inside a temporary webroot and two copies outside it, then serves
 * ColorMapServlet from an embedded Tomcat on loopback. Each test asks for an image through the url
 * parameter, with palette changes as further parameters, and checks the decoded pixels, the
 * headers or the empty body that comes back.
 */
package com.callazo.green.web.servlets.lvl5.colormap;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Graphics recolouring: ColorMapServlet, mapped in a servlet container on loopback, sends a
 * palette PNG below the webroot (the system directory's parent) with the palette entries the
 * request names recoloured, by index or by old colour; a path leaving the webroot (also into a
 * sibling folder whose name starts with the webroot's) gets nothing.
 */
class ColorMapServletTest
{
    @TempDir
    static Path base;
    static Tomcat tomcat;
    static String root;

    @BeforeAll
    static void start() throws Exception
    {
        Path webroot = Files.createDirectories(base.resolve("webroot"));
        File systemDir = Files.createDirectories(webroot.resolve("mysystem")).toFile();
        byte[] red = {(byte) 255, 0, 0, 0}, green = {0, 0, (byte) 255, 0}, blue = {0, 0, 0, (byte) 255};
        // A two-bit palette of four entries, read column by column across the three arrays: entry
        // 0 is red, 1 black, 2 green and 3 blue.
        IndexColorModel palette = new IndexColorModel(2, 4, red, green, blue);
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_BINARY, palette);
        // Pixel 0 takes palette index 0 (red) and pixel 1 takes index 3 (blue), so each colour
        // change in the test shows up in exactly one pixel.
        image.getRaster().setSample(0, 0, 0, 0);
        image.getRaster().setSample(1, 0, 0, 3);
        ImageIO.write(image, "png", webroot.resolve("lamp.png").toFile());
        // The same image one level above the webroot, and in webroot2, a sibling whose name begins
        // with webroot, are the targets the refusal tests try to reach.
        ImageIO.write(image, "png", base.resolve("outside.png").toFile());
        ImageIO.write(image, "png", Files.createDirectories(base.resolve("webroot2")).resolve("outside.png").toFile());

        tomcat = new Tomcat();
        tomcat.setBaseDir(base.resolve("tomcat").toString());
        Connector connector = new Connector();
        connector.setPort(0);
        connector.setProperty("address", "127.0.0.1");
        tomcat.getService().addConnector(connector);
        tomcat.setConnector(connector);
        Context context = tomcat.addContext("", base.toString());
        // Each collaborator is passed as a constructor reference and the system directory as a
        // supplier, so the servlet reads real files from the temporary tree.
        Tomcat.addServlet(context, "color", new ColorMapServlet(ColorMapImageUpdater::new, FileInputStream::new,
                ColorMapOutputter::new, File::new, () -> systemDir));
        context.addServletMappingDecoded("/~color", "color");
        tomcat.start();
        root = "http://127.0.0.1:" + connector.getLocalPort() + "/~color?url=";
    }

    @AfterAll
    static void stop() throws Exception
    {
        tomcat.stop();
        tomcat.destroy();
    }

    @Test
    void recoloursThePaletteOfAPngBelowTheWebroot() throws Exception
    {
        // entry 0 (red) by index to green, entry 3 (blue) by its colour to yellow
        HttpURLConnection http = (HttpURLConnection) new URL(root + "/lamp.png&0=%2300FF00&_0000FF=yellow").openConnection();
        assertEquals(200, http.getResponseCode());
        assertEquals("image/png", http.getContentType());
        assertEquals("no-cache", http.getHeaderField("Cache-Control"));
        BufferedImage out;
        try (InputStream in = http.getInputStream()) {
            out = ImageIO.read(in);
        }
        // The mask drops the alpha byte. Pixel 0 went from red to green by its index, and pixel 1
        // from blue to yellow by matching its old colour.
        assertEquals(0x00FF00, out.getRGB(0, 0) & 0xFFFFFF);
        assertEquals(0xFFFF00, out.getRGB(1, 0) & 0xFFFFFF);
    }

    @Test
    void refusesImagesOutsideTheWebrootAndReportsMissingOnes() throws Exception
    {
        HttpURLConnection outside = (HttpURLConnection) new URL(root + "/../outside.png&0=%2300FF00").openConnection();
        // A path out of the webroot still answers 200, but with an empty body.
        assertEquals(200, outside.getResponseCode());
        try (InputStream in = outside.getInputStream()) {
            assertEquals(0, in.readAllBytes().length);
        }
        HttpURLConnection missing = (HttpURLConnection) new URL(root + "/none.png").openConnection();
        assertEquals(200, missing.getResponseCode());
        // A missing file also answers 200, and the Missing-Image header echoes the requested path.
        assertEquals("/none.png", missing.getHeaderField("Missing-Image"));
    }

    @Test
    void refusesImagesOfASiblingFolderWhoseNameStartsWithTheWebroots() throws Exception
    {
        // Resolved, this names base/webroot2/outside.png, whose path text begins with the
        // webroot's own text, yet the body must still be empty.
        HttpURLConnection sibling = (HttpURLConnection) new URL(root + "/../webroot2/outside.png").openConnection();
        try (InputStream in = sibling.getInputStream()) {
            assertEquals(0, in.readAllBytes().length);
        }
    }
}
