/*
 * Builds request-logging settings from an interceptor configuration map: the overall enabled flag,
 * a LogFile for the configured path and size limit, and separate switches for GET and POST
 * requests.
 */
package org.n52.security.enforcement.interceptors;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Contains the configuration data about request logging.
 */
public class LogFileConfigRequest
        extends LogFileConfig {
    private static Logger sLogger = Logger.getLogger(LogFileConfigRequest.class);
    private boolean mLogGet;
    private boolean mLogPost;

    public LogFileConfigRequest(boolean pEnabled,
                                LogFile pLogFile,
                                boolean pLogGet,
                                boolean pLogPost)
    {
        super(pEnabled, pLogFile);
        mLogPost = pLogPost;
        mLogGet = pLogGet;
    }

    /**
     * Boolean.valueOf yields false for a missing value or any text other than "true" (in any
     * case), so every switch defaults to off and only the path is mandatory. Creating the LogFile
     * also creates its directory if it does not exist yet, and fails if the path names a
     * directory.
     */
    public static LogFileConfigRequest createFromConfig(Map pInterceptorConfig)
    {
        boolean lLogRequest = Boolean.valueOf((String) pInterceptorConfig.get("request.log.enabled")).booleanValue();
        String lLogFilePath = (String) pInterceptorConfig.get("request.logfile.path");
        if (lLogFilePath == null || lLogFilePath.equals("")) {
            throw new IllegalArgumentException("Missing value for request log file path ('request.logfile.path').");
        }
        String lLogFileMaxString = (String) pInterceptorConfig.get("request.logfile.maxKBytes");
        long lLogFileMax = 0;
        try {
            // Long.parseLong throws NumberFormatException both for a missing key (null) and for
            // text such as "10MB", so either case falls back to 1000 kB.
            lLogFileMax = Long.parseLong(lLogFileMaxString);
        }
        catch (NumberFormatException e) {
            sLogger.warn("Missing value for maximum size of request log file ('request.logfile.maxKBytes'). Setting to 1000 kB.");
            lLogFileMax = 1000;
        }
        LogFile lLogFile = new LogFile(lLogFilePath, lLogFileMax);
        boolean lLogGet = Boolean.valueOf((String) pInterceptorConfig.get("request.log.get.enabled")).booleanValue();
        boolean lLogPost = Boolean.valueOf((String) pInterceptorConfig.get("request.log.post.enabled")).booleanValue();
        return new LogFileConfigRequest(lLogRequest, lLogFile, lLogGet, lLogPost);
    }

    public boolean logGet()
    {
        return mLogGet;
    }

    public boolean logPost()
    {
        return mLogPost;
    }

    public String toString()
    {
        return super.toString() + ", log GET: " + mLogGet + ", log POST: " + mLogPost;
    }
}
