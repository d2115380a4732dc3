/*
 * Reads license manager settings from the LicenseManagerConfig resource bundle through static
 * lookups. The bundle is loaded once when the class initializes, and each named getter passes a
 * fixed key to getConfig.
 */
package org.n52.security.service.licman.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class ConfigProperties
{
    private final static String BUNDLE_NAME = "LicenseManagerConfig";
    private final static ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
    private final static Logger sLogger = Logger.getLogger(ConfigProperties.class);
    /**
     * Captured once at class load, so changing the log level later does not switch debug output on
     * or off here.
     */
    private static boolean sDebug = sLogger.isDebugEnabled();

    private ConfigProperties()
    {
    }

    public static String getConfig(String propertyName)
    {
        if (sDebug) sLogger.debug("getConfig(" + propertyName + ")");

        try
        {
            return RESOURCE_BUNDLE.getString(propertyName);
        }
        catch (MissingResourceException lException)
        {
            // A missing key yields the key wrapped in exclamation marks, such as
            // "!licensemanager.uri!", so callers always get a string rather than an exception.
            return '!' + propertyName + '!';
        }
    }

    public static String getLicenseManagerName()
    {
        return getConfig("licensemanager.name");
    }

    public static String getLicenseManagerURI()
    {
        return getConfig("licensemanager.uri");
    }

    public static String getSamlAssertionAttributePrefix()
    {
        return getConfig("licensemanager.samlassertion.attributeStatement.prefix");
    }
}
