package com.callazo.green.extensionsupport.impl;

import com.callazo.green.extensionsupport.impl.check.Check;
import com.callazo.green.extensionsupport.impl.check.LicenseFileCheck;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * The licence requirements an extension declares in its info data, e.g.
 * <pre>
 * &lt;license-requirements&gt;
 *     &lt;license-file id="vendor-addon" optional="false"/&gt;
 * &lt;/license-requirements&gt;
 * </pre>
 * A requirement of a kind this product does not know cannot be met, so it fails.
 */
public class LicenseRequirements
{
    /**
     * The extension every check is run against and whose name is put in failure messages.
     */
    private final BaseExtensionImpl extension;
    private final Element requirements;
    private final boolean throwOnFailure;

    /**
     * @param requirements   the license-requirements element, or null for none
     * @param throwOnFailure when false a failed requirement is only printed
     */
    public LicenseRequirements(BaseExtensionImpl extension, Element requirements, boolean throwOnFailure)
    {
        this.extension = extension;
        this.requirements = requirements;
        this.throwOnFailure = throwOnFailure;
    }

    /**
     * Runs every check.
     *
     * @throws SecurityException naming the extension and the failed requirement
     */
    public void verify()
    {
        // Checks run in element order. When throwOnFailure is true, the first failure stops the
        // remaining checks.
        for (Check check : getChecks())
        {
            try
            {
                check.performCheck(extension);
            }
            catch (Exception e)
            {
                // A check that throws without a message ends this text with "null", as Java string
                // concatenation does.
                String message = "License requirement of " + extension.getName() + " not met: " + e.getMessage();
                if (throwOnFailure)
                    throw new SecurityException(message, e);
                // Only printed, so the loop goes on to the next check.
                System.err.println(message);
            }
        }
    }

    List<Check> getChecks()
    {
        List<Check> checks = new ArrayList<>();
        if (requirements == null)
            return checks;
        // JDOM's getChildren lists element children only, which is why the cast below holds.
        for (Object child : requirements.getChildren())
        {
            final Element element = (Element) child;
            if ("license-file".equals(element.getName()))
            {
                String id = element.getAttributeValue("id");
                // Only "true", in any case, makes a requirement optional. A missing or other value
                // keeps it required.
                boolean optional = "true".equalsIgnoreCase(element.getAttributeValue("optional"));
                // A blank id still adds a check, so the fault is reported by verify like any unmet
                // requirement.
                if (id == null || id.trim().length() == 0)
                    checks.add(ext -> { throw new Exception("license-file requirement without id"); });
                else
                    checks.add(new LicenseFileCheck(id.trim(), optional));
            }
            else
            {
                // An unknown kind becomes a check that always fails, so it is never silently
                // ignored.
                checks.add(ext -> { throw new Exception("unsupported requirement '" + element.getName() + "'"); });
            }
        }
        return checks;
    }
}
