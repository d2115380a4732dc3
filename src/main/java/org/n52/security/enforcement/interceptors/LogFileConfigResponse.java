/*
 * Builds response-logging settings from an interceptor configuration map and decides, for each
 * response content type, whether it should be logged.
 */
package org.n52.security.enforcement.interceptors;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Contains the configuration data about response logging.
 */
public class LogFileConfigResponse
        extends LogFileConfig {
    private static Logger sLogger = Logger.getLogger(LogFileConfigResponse.class);
    private final Set mMimeTypes;

    public LogFileConfigResponse(boolean pEnabled,
                                 LogFile pLogFile,
                                 Set pMimeTypes)
    {
        super(pEnabled, pLogFile);
        mMimeTypes = pMimeTypes;
    }

    /**
     * As with requests, the switches default to false, the path is required and an absent or
     * unparsable size becomes 1000 kB; constructing the LogFile creates the log directory when
     * needed.
     */
    public static LogFileConfigResponse createFromConfig(Map pInterceptorConfig)
    {
        boolean lLogResponse = Boolean.valueOf((String) pInterceptorConfig.get("response.log.enabled")).booleanValue();
        String lLogFilePath = (String) pInterceptorConfig.get("response.logfile.path");
        if (lLogFilePath == null || lLogFilePath.equals("")) {
            throw new IllegalArgumentException("Missing value for response log file path ('response.logfile.path').");
        }
        String lLogFileMaxString = (String) pInterceptorConfig.get("response.logfile.maxKBytes");
        long lLogFileMax = 0;
        try {
            lLogFileMax = Long.parseLong(lLogFileMaxString);
        }
        catch (NumberFormatException e) {
            sLogger.warn("Missing value for maximum size of response log file ('response.logfile.maxKBytes'). " +
                                 "Setting to 1000 kB.");
            lLogFileMax = 1000;
        }
        LogFile lLogFile = new LogFile(lLogFilePath, lLogFileMax);
        String[] lMimeTypes;
        String lMimetypesString = (String) pInterceptorConfig.get("response.log.mimetypes");
        if (lMimetypesString == null || lMimetypesString.equals("")) {
            sLogger.warn("No mime types for response logging defined. All responses will be logged.");
            lMimeTypes = new String[0];
        }
        else {
            // Types are separated by single spaces, so "text/xml image/png" gives two entries, and
            // two spaces in a row add an empty-string entry.
            lMimeTypes = lMimetypesString.split(" ");
        }
        Set lMimeTypesSet = new HashSet(Arrays.asList(lMimeTypes));
        return new LogFileConfigResponse(lLogResponse, lLogFile, lMimeTypesSet);
    }

    /**
     * True when the type is listed or when no types were configured, so an empty set means log
     * everything; matching is exact and case-sensitive, so "text/xml; charset=UTF-8" does not
     * match a configured "text/xml".
     */
    public boolean logMimeType(String pMimeType)
    {
        return mMimeTypes.contains(pMimeType) || mMimeTypes.size() == 0;
    }

    public String toString()
    {
        return super.toString() + ", logged mime types: " + mMimeTypes;
    }
}
