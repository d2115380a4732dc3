package org.n52.security.enforcement.interceptors;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Java Bean class that holds information about a logging file.
 *
 * <p>A logging file is created and is automatically renamed when it reaches a certain file size.</p>
 *
 * @see LogFileConfig
 */
public class LogFile {
    private File mConfiguredFile;
    private String mLogFileName;
    private LogFileFilter mLogFileFilter;
    private String mConfigFilePath;
    private String mConfigFileName;
    private Pattern mConfigFilePattern;
    private long mMaxBytes;
    private long mMaxLogFileCount = 0;

    /**
     * Logger.
     */
    Logger sLogger = Logger.getLogger(LogFile.class);

    /**
     * Creates a new instance, specifying the name of the log file and the maximum size in kilobytes (kb).
     *
     * @param pLogFileName logging file. argument should be a file, not a directory.
     * @param pMaxKBytes   max size before renaming of log file. size in kb (e.g. 10000 would mean 10 Mb)
     */
    public LogFile(String pLogFileName, long pMaxKBytes)
    {
        this.mLogFileName = pLogFileName;
        this.mConfiguredFile = new File(mLogFileName);
        if (mConfiguredFile.isDirectory()) {
            throw new IllegalArgumentException("You specified a directory [" + mConfiguredFile.toString() +
                                                            "] name. " +
                                                            "Should be a file name.");
        }
        // The directory part is resolved against the absolute path, so a bare file name still
        // yields the working directory as parent.
        mConfigFilePath = mConfiguredFile.getAbsoluteFile().getParentFile().toString();
        mConfigFileName = mConfiguredFile.getName();
        // Size is kept in bytes; e.g. 1000 kB gives 1,024,000 bytes.
        this.mMaxBytes = pMaxKBytes * 1024;
        // Matches the log name itself or the name followed by a dot and digits, e.g.
        // "req.log" and "req.log.7"; group 1 holds the number when present.
        this.mConfigFilePattern = Pattern.compile(Pattern.quote(mConfigFileName) + "(?:\\.([0-9]+))?");
        // Numbering resumes after the highest suffix already on disk, so earlier rotated files are
        // not overwritten.
        this.setMaxLogFileCount();
    }

    /**
     * Collects the highest numeric suffix among matching files while the directory listing runs
     * its accept calls.
     */
    private class LogFileFilter
            implements FileFilter {
        private long mMaxCount = 0;

        public LogFileFilter(String pLogFilePath)
        {
            File lLogFileDir = new File(mConfigFilePath);
            lLogFileDir.listFiles(this);
        }

        public boolean accept(File pPathname) {
            String lFileName = pPathname.getName();
            Matcher lMatcher = mConfigFilePattern.matcher(lFileName);
            if (lMatcher.matches()) {
                String lLogFileNumberVal = lMatcher.group(1);
                if (lLogFileNumberVal != null) {
                    long lLogFileNumber = Long.parseLong(lLogFileNumberVal);
                    mMaxCount = Math.max(mMaxCount, lLogFileNumber);
                }
                return true;
            }
            return false;
        }

        public long getMaxCount() {
            return mMaxCount;
        }
    }

    /**
     * Scans the log directory once and keeps the highest numeric suffix of matching names in
     * mMaxLogFileCount; a name without suffix leaves it unchanged.
     */
    private void setMaxLogFileCount()
    {
        File lLogFileDir = new File(mConfigFilePath);
        // a directory that does not exist yet is created, so the first line can be written
        lLogFileDir.mkdirs();
        String[] lAllFilesInLogDir = lLogFileDir.list();
        for (int i = 0; i < lAllFilesInLogDir.length; i++) {
            Matcher lMatcher = mConfigFilePattern.matcher(lAllFilesInLogDir[i]);
            if (lMatcher.matches()) {
                String lLogFileNumberVal = lMatcher.group(1);
                if (lLogFileNumberVal != null) {
                    long lLogFileNumber = Long.parseLong(lLogFileNumberVal);
                    mMaxLogFileCount = Math.max(mMaxLogFileCount, lLogFileNumber);
                }
            }
        }
    }

    /**
     * Write String to the log file.
     *
     * @param pLogString the string data to write to the log file.
     */
    public void logLine(String pLogString)
    {
        String lBrokenLogLine = pLogString.trim() + "\n";
        try {
            byte[] lLogMessage = lBrokenLogLine.getBytes();
            // Rotates before writing when this line would push a non-empty file past the limit, so
            // the active file stays within mMaxBytes unless one line alone exceeds it.
            if (mConfiguredFile.length() > 0 && mConfiguredFile.length() + lLogMessage.length > mMaxBytes) {
                // The counter is incremented first, so a directory holding up to "name.3" rotates
                // to "name.4".
                File lBackupFile = new File(mConfigFilePath + File.separator + mConfigFileName + '.' +
                                                    ++mMaxLogFileCount);
                if (!mConfiguredFile.renameTo(lBackupFile)) {
                    throw new RuntimeException("Could not rename log file from " +
                                                       mConfiguredFile + " to " + lBackupFile);
                }
                sLogger.info("Renamed log file from " +
                                     mConfiguredFile + " to " + lBackupFile);
                // A fresh File for the configured name points at the new, not yet existing, active
                // file.
                mConfiguredFile = new File(mLogFileName);
            }
            RandomAccessFile lActualLogFile = new RandomAccessFile(mConfiguredFile,
                                                                   "rw");
            try {
                // Appending by seeking to the current length keeps earlier lines intact in "rw" mode.
                lActualLogFile.seek(mConfiguredFile.length());
                lActualLogFile.write(lLogMessage);
            } finally {
                lActualLogFile.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String toString()
    {
        return "[" + mLogFileName + ", max size: " + mMaxBytes / 1024 + " kB, current count: " +
                mMaxLogFileCount + "]";
    }
}
