package com.callazo.green.web.util;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.ChecksumUtils;
import com.callazo.green.core.main.CoreProduct;

import java.io.File;
import java.io.IOException;

/**
 * ImageHelper is a helper class that finds the needed image files
 * that can be customized by the installer.
 */
public class ImageHelper {

    private static final String LOGO            = "/logo.png";
    private static final String LOGO_VS         = "/logo_vs.png";
    private static final String SMALL_LOGO      = "/small_logo.png";
    private static final String ABOUT_LOGO      = "/aboutlogo.png";
    private static final String MAIN_LOGO       = "/main_logo.png";
    private static final String MOBILE_LOGO     = "/mobile_logo.png";


    /**
     * A directory for web resources that have been installed by a user.
     * This is also the root directory of the ~logofile/ URIs.
     */
    public static final File LICENSE_DIR = new File(CJProductDirectories.getProgramDataDir(), "licenses");

    /**
     * Get the path for web retrieval of the product logo.
     */
    public static String getLogoPath() throws IOException {
        // Life sciences installs use a separate logo file with its own checksum.
        if (CoreProduct.doesLifeSciences()) {
            return getImagePath(LOGO_VS, CJProduct.getChecksumLogoVS());
        } else {
            return getImagePath(LOGO, CJProduct.getChecksumLogo());
        }
    }

    public static String getSmallLogoPath() throws IOException {
        return getImagePath(SMALL_LOGO, CJProduct.getChecksumSmallLogo());
    }

    public static String getAboutLogoPath() throws IOException {
        return getImagePath(ABOUT_LOGO, CJProduct.getChecksumAboutLogo());
    }

    public static String getMainLogoPath() throws IOException {
        return getImagePath(MAIN_LOGO, CJProduct.getChecksumMainLogo());
    }

    public static String getMobileLogoPath() throws IOException {
        return getImagePath(MOBILE_LOGO, CJProduct.getChecksumMobileLogo());
    }

    /**
     * The master checksum decides which copy is served; a file that does not match it is never
     * served. An installed copy under LICENSE_DIR wins over the stock one in the webroot when both
     * match.
     */
    private static String getImagePath(String imagePath, long masterCs) throws IOException {
        File customFile = new File(LICENSE_DIR, imagePath);
        long customChecksum = getFileChecksum(customFile);

        // A missing file yields 0, so a master checksum of 0 would match an absent custom file and
        // return its path.
        if (customChecksum == masterCs){
            // Custom images are served through the ~logofile URI, whose root is LICENSE_DIR.
            return "/~logofile" + imagePath;
        }

        File standardFile = new File(CJProductDirectories.getWebrootDir(), imagePath);
        long standardChecksum = getFileChecksum(standardFile);

        if (standardChecksum == masterCs){
            return imagePath;
        }

        // Neither copy matched; an empty link shows no image instead of an altered or missing one
        // (a "#" link would make the browser load the page itself again).
        return "";
    }

    /**
     * Prints the Adler-32 checksums of the installed custom images as property lines, so the
     * expected values can be taken from a known set of files.
     */
    public static void main(String[] args) {
        try {
            System.out.println("product.img.logo=" + getFileChecksum(new File(LICENSE_DIR, LOGO)));
            System.out.println("product.img.logo_vs=" + getFileChecksum(new File(LICENSE_DIR, LOGO_VS)));
            System.out.println("product.img.smalllogo=" + getFileChecksum(new File(LICENSE_DIR, SMALL_LOGO)));
            System.out.println("product.img.aboutlogo=" + getFileChecksum(new File(LICENSE_DIR, ABOUT_LOGO)));
            System.out.println("product.img.mainlogo=" + getFileChecksum(new File(LICENSE_DIR, MAIN_LOGO)));
            System.out.println("product.img.mobilelogo=" + getFileChecksum(new File(LICENSE_DIR, MOBILE_LOGO)));            
        } catch (IOException e) {
            System.err.println("failed: " + e.getMessage());
        }
    }

    /**
     * Returns 0 for a missing file rather than failing; read errors still propagate.
     */
    private static long getFileChecksum(File file) throws IOException {
        return file.exists() ? ChecksumUtils.adler32Checksum(file) : 0L;
    }
}
