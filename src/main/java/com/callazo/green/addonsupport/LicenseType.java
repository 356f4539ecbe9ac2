/*
 * License categories a server reports through ServerVersion.getLicenseType.
 */
package com.callazo.green.addonsupport;

public enum LicenseType
{
    Developer,
    Dealer,
    EndUser,
    OEM,
    Other
}
