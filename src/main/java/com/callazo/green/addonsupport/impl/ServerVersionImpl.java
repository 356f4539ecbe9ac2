package com.callazo.green.addonsupport.impl;

import com.callazo.green.addonsupport.LicenseType;
import com.callazo.green.addonsupport.ServerVersion;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.LanguageManager;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Reports server product, build and license details; vendor, owner and installer names always use
 * the English language variant.
 */
public class ServerVersionImpl implements ServerVersion {
    @NotNull
    public String getVendor() {
        return CJProduct.getVendorName(LanguageManager.ENGLISH_LANG_INFO.getLangExt());
    }

    @NotNull
    public String getProductName() {
        return CJProduct.getDistProductName();
    }

    @NotNull
    public String getVersionNumber() {
        return CJProduct.getVersion();
    }

    @NotNull
      public String getVersionString(){
        return getVersionNumber() + " " + getBuildDescription();
    }

      @NotNull
      public String getBuildNumber(){
        return CJProduct.getBuildVersion();
      }

      @NotNull
      public String getBuildDescription(){
        return CJProduct.getBuildDescription();
      }

      @NotNull
      public String getBuildString(){
        return getBuildNumber() + " " + getBuildDescription();
      }

    /**
     * Returns the serial number for this installation.
     */
    @Override
    @NotNull
    public String getSerialNumber(){
        return CJProduct.getSerialNumber();
    }

    /**
     * Returns the license type for this installation.
     */
    @Override
    @NotNull
    public LicenseType getLicenseType(){
        // Order matters: Developer is checked first, ignoring any override, then Dealer, EndUser
        // and OEM; anything else is Other.
        if (CJProduct.isDeveloperIgnoreOverride()) {
            return LicenseType.Developer;
        } else if (CJProduct.isDealer()) {
            return LicenseType.Dealer;
        } else if (CJProduct.isEndUser()) {
            return LicenseType.EndUser;
        } else if (CJProduct.isOEM()) {
            return LicenseType.OEM;
        } else {
            return LicenseType.Other;
        }
    }

    /**
     * Returns the name of the owner.
     */
    @NotNull
    public String getOwnerName(){
        return CJProduct.getOwnerName(LanguageManager.ENGLISH_LANG_INFO.getLangExt());
    }

    /**
     * Returns the installer id from the license, or "???" if it is not set.
     */
    @NotNull
    public String getInstallerId(){
        return CJProduct.getSecuredProperty("license.installer.id", "???");
    }

    /**
     * Returns the name of the installer.
     */
    @NotNull
    public String getInstallerName(){
        return CJProduct.getInstallerName(LanguageManager.ENGLISH_LANG_INFO.getLangExt());
    }

    /**
     * Returns the date that the license was issued.
     */
    @NotNull
    public Date getIssueDate(){
        return CJProduct.getIssueDate();
    }

    /**
     * Returns a list of the channels supported by this license.
     */
    public List<String> getSupportedChannels(){
        return CJProduct.getSupportedChannels();
    }
}
