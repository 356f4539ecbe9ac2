/*
 * Checks a customer license, held as properties, against the program's own protected properties
 * and the running server revision. The file overload loads both property files and passes through
 * the current-date overload to the four-argument check. That check reads license.product as
 * comma-separated six-character IDs, split into family (characters 0–2), product (2–4) and
 * revision (4–6). It runs the family, product, revision and expiry checks in that order, and the
 * first failure throws. getOS works out the platform name once and caches it.
 */
package com.callazo.green.common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class LicenseValidationCommonImpl implements ILicenseValidationCommon
{
    /**
     * Assigned only when license.expiration parses, and before the expiry comparison, so it holds
     * the date even when that comparison throws. Otherwise it keeps the value from an earlier
     * call, or null.
     */
    private Date EXPIRATION_DATE;

    /**
     * Lazily filled by getOS; null until its first call.
     */
    private String osName;

    @Override
    public Properties loadProperties(File propFile) throws IOException
    {
	    Properties ret = new Properties();

        InputStream is = null;

        try {
            is = new BufferedInputStream(new FileInputStream(propFile));

            ret.load(is);

            return ret;
        } finally {
            // is stays null if the FileInputStream constructor threw; a failing close is swallowed
            // so any load exception is the one that propagates.
            try {
                if(is != null)
                    is.close();
            } catch(IOException e) {
                // ignore
            }

        }
    }


    @Override
    public void verifyLicense(File propFile, File licenseFile, int serverRevision) throws Exception
    {
        // Existence is checked up front so each missing file gets its own message instead of an
        // IOException.
        if(propFile == null || !propFile.exists())
        {
            throw new Exception("Could not verify license. Missing properties file.");
        }

        if(licenseFile == null || !licenseFile.exists())
        {
            throw new Exception("Could not verify license. Missing license file.");
        }

        Properties protectedProperties;
        Properties customerLicense;

        try
        {
            protectedProperties = loadProperties(propFile);
            customerLicense = loadProperties(licenseFile);
        }
        catch(IOException e)
        {
            // The IOException detail only goes to stderr; the thrown Exception carries a generic
            // message.
            e.printStackTrace();
            throw new Exception("Could not verify license. Failed to load properties.");
        }

        verifyLicense(protectedProperties, customerLicense, serverRevision);
    }

    @Override
    public void verifyLicense(Properties protectedProperties, Properties customerLicense, int serverRevision) throws Exception {
        verifyLicense(protectedProperties, customerLicense, serverRevision, new Date());
    }

    // we make four basic verifications of the customerLicense:
    // 1. Check that the family in the protected properties is the same as
    //    in customerLicense: these are the first two characters in license.product.
    // 2. Check that the product in the protected properties is listed in customerLicense.
    //    license.product can be a comma-separated list of all product IDs covered by this license.
    // 3. Check revisions against license.licenseSupportsServerRevisions or
    //    family.licenseSupportsServerRevisions.
    // 4. Check the expiration date (month/day/year), if one is given.
    @Override
    public void verifyLicense(Properties protectedProperties, Properties customerLicense, int serverRevision, Date currentDate) throws Exception
    {
        String licensedProductList = customerLicense.getProperty("license.product", "<none>");

        // Part 1
        // The program was configured with the family name. We now extract the
        // family name given to this program by the license file (1st two characters).
        // These characters should match.

        String licensedFamily = extractFamily(licensedProductList);
        // The default "" can never equal a two-character family, so a missing family.key always
        // fails. extractFamily has already thrown if the IDs name more than one family.
        String currentFamily = protectedProperties.getProperty("family.key", "");
        if(!currentFamily.equals(licensedFamily))
            throw new Exception("License is for a product(s) with ID \"" + licensedProductList + "\"" +
                ", but actual product has family \"" + currentFamily + "\"");

        // Part 2
        // Product ID must match, unless either side is the "**" wildcard.
        Set<String> licensedProducts = extractProducts(licensedProductList);
        String currentProduct = protectedProperties.getProperty("product.key", "");
        // Example: "AB0107, AB0207" gives products {01, 02}, so product.key "02" passes. "**" on
        // either side skips the product check.
        if (!licensedProducts.contains("**") && !licensedProducts.contains(currentProduct) && !"**".equals(currentProduct)) {
            throw new Exception("License is for a product(s) with ID\"" + licensedProductList + "\"" +
                    ", but actual product has ID \"" + currentFamily + currentProduct + serverRevision + "\"");
        }

        // Part 3
        // Revisions. After the family and product characters, the revision
        // is the remainder of each product ID.
        String licensedRevision = extractVersion(licensedProductList);
        // Revisions are compared as exact strings: "12" from an ID matches serverRevision 12, but
        // "07" does not match serverRevision 7.
        String serverRev = String.valueOf(serverRevision);

        List<String> allowedRevisions = new ArrayList<String>();
        // With no family.licenseSupportsServerRevisions, split("") yields [""]. That empty entry
        // never matches, because extractVersion always returns two characters.
        allowedRevisions.addAll(Arrays.asList(protectedProperties.getProperty("family.licenseSupportsServerRevisions", "").split(",")));
        // The server's own revision always counts as allowed.
        allowedRevisions.add(serverRev);

        List<String> licensedRevisions = Arrays.asList(customerLicense.getProperty("license.licenseSupportsServerRevisions", "").split(","));

        // Passes when the program accepts the license's revision, or when the license lists this
        // server revision.
        boolean allowed = allowedRevisions.contains(licensedRevision) || licensedRevisions.contains(serverRev);

        if(!allowed)
            throw new Exception("License is for a product(s) with ID\"" + licensedProductList + "\"" +
                    ", but actual product has ID \"" + currentFamily + currentProduct + serverRevision + "\"");

        // Part 4
        // Expiration dates
        String licenseExpiration = customerLicense.getProperty("license.expiration", null);

        if (licenseExpiration != null) {
            // The parsed date is midnight in the default time zone. A currentDate any time after
            // midnight on the expiry day is already later, so the license counts as expired on
            // that day. SimpleDateFormat is lenient by default, so out-of-range fields roll over
            // instead of failing.
            final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            try
            {
                EXPIRATION_DATE = sdf.parse(licenseExpiration);
                if(EXPIRATION_DATE.compareTo(currentDate) < 0)
                    throw new Exception("License expired on " + licenseExpiration);
            }
            catch (ParseException e) {
                // Only parse failures land here; the expired Exception is not a ParseException, so
                // it passes through unchanged.
                throw new Exception("License expiration date is invalid");
            }
        }
    }

    @Override
    public Date getExpirationDate()
    {
        return EXPIRATION_DATE;
    }

    @Override
    public String getOS()
    {
        if(osName == null)
        {
            String osn = System.getProperty("os.name");

            // Checks run in this order on substrings of os.name, and the first match wins;
            // anything unmatched is "Unknown".
            if(osn.contains("indows"))
                osName = "Windows";
            else if(osn.contains("SunOS"))
                osName = "Solaris";
            else if(osn.contains("inux"))
                osName = "Linux";
            else if (osn.contains("Mac OS X"))
                osName = "Mac OS X";
            else
                osName = "Unknown";
        }
        return osName;
    }

    private String extractFamily(@NotNull String licensedProductList)
        throws Exception
    {
        Set<String> families = extractBits(licensedProductList, 0, 2);

        // Exactly one distinct family is required across all listed IDs.
        if(families.size() == 1)
            return families.iterator().next();

        throw new Exception("License " + licensedProductList + " is invalid. Family is incorrect");
    }


    private Set<String> extractProducts(@NotNull String licensedProductList)
        throws Exception
    {
        return extractBits(licensedProductList, 2, 4);
    }

    private Set<String> extractBits(@NotNull String licensedProductList, int start, int end)
        throws Exception
    {
        HashSet<String> pieces = new HashSet<String>();

        // split drops trailing empty entries, but an empty list string yields one empty entry,
        // which fails the length check.
        String[] licenses = licensedProductList.split(",");

        for(String l : licenses)
        {
            // each product ID must be exactly six characters
            if(l.trim().length() != 6)
                throw new Exception("Invalid license \"" + l + "\" found in \"" + licensedProductList + "\"");

            // Trimming here and in the length check allows spaces around the commas.
            pieces.add(l.trim().substring(start, end));
        }

        return pieces;
    }

    private String extractVersion(@NotNull String licensedProductList) throws Exception
    {
        Set<String> versions = extractBits(licensedProductList, 4, 6);

        // Every listed ID must carry the same revision; mixed revisions throw.
        if(versions.size() == 1)
            return versions.iterator().next();

        throw new Exception("License " + licensedProductList + " is invalid. Versions are incorrect");
    }
}
