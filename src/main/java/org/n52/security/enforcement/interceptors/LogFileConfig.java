/*
 * Pairs an enabled flag with the LogFile it applies to; the request and response subclasses
 * inherit these protected fields and add their own filters.
 */
package org.n52.security.enforcement.interceptors;

/**
 * Holds general configuration information about log files.
 */
public class LogFileConfig {
    protected boolean mEnabled;
    protected LogFile mLogFile;

    public LogFileConfig(boolean pEnabled, LogFile pLogFile)
    {
        mEnabled = pEnabled;
        mLogFile = pLogFile;
    }

    public boolean isEnabled()
    {
        return mEnabled;
    }

    public LogFile getLogFile()
    {
        return mLogFile;
    }

    public String toString()
    {
        return "log file: " + mLogFile + ", enabled: " + mEnabled;
    }
}
