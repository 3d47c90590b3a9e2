package org.lanlelin.azureus2.core3.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.FileAppender;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Пишет логи в файл внутри папки logs.
 *
 * По истечении заданного периода переносит текущий лог в папку save, упаковывает его в zip архив
 * и удаляет архивы старше недели.
 */

public class CompressingRollingFileAppender extends FileAppender {

    // Название файла по умолчанию
    private final String DEFAULT_FILE_NAME = "log";

    //папка в которой лежат логи (туда относительно пишет log4j)
    private final File LOG_DIR;

    //папка в которую сохраняет бэкапы
    private final File SAVE_LOG_DIR;

    private GregorianCalendar rollDate;

    private enum Period {

        MINUTLY,
        HOURLY,
        DAILY,
        WEEKLY,
        MONTHLY,
    }

    private Period period = Period.MINUTLY;

    private final static String FRM = "yyyy-MM-dd_HH-mm";
    private SimpleDateFormat dateFormat = new SimpleDateFormat(FRM);

    /**
     * This is kept apart from dateFormat because parsing runs on compression threads while
     * dateFormat is used by the logging thread, and SimpleDateFormat is not thread-safe. Two
     * compression threads may parse at once, so it is used under its own lock.
     */
    private SimpleDateFormat dateFormatForParse = new SimpleDateFormat(FRM);
    
    // The archives of whichever file name is set: <name>_<date>.zip
    private final static Pattern pattern = Pattern.compile("_(\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2})\\.zip$");

    public CompressingRollingFileAppender() {
        LOG_DIR = FileUtil.getUserFile("logs");

        if (!LOG_DIR.exists()) {
            if (!LOG_DIR.mkdirs()) {
                LogLog.error("Can't create folder " + LOG_DIR.getAbsolutePath());
            }
        }
        SAVE_LOG_DIR = new File(LOG_DIR, "save");
        setFile(DEFAULT_FILE_NAME);
    }

    @Override
    public void setFile(String fileName) {
        // Every name, including the default, is placed under LOG_DIR.
        super.setFile(new File(LOG_DIR, fileName).getAbsolutePath());
    }

    @Override
    public void activateOptions() {
        super.activateOptions();
        setAppend(false);
    }

    public void setPeriod(String periodName) {
        try {
            period = Period.valueOf(periodName.trim());
        } catch (IllegalArgumentException e) {
            // An unknown name leaves the current period unchanged.
            LogLog.warn("No period with name [" + periodName + "]", e);
        }
        LogLog.debug("Set roll period to [" + period + "]");
    }

    @Override
    public void setAppend(final boolean append) {
        // This only warns and never changes the append flag.
        if (append) {
            LogLog.warn("CompressingRollingFileAppender не поддерживает append опцию (всегда установлена в false)");
        }
    }

    /**
     * Rollover the current file to a new file.
     */
    protected void rollOver() {
        String fileName = getFile();
        File currentFile = new File(fileName);

        if (!SAVE_LOG_DIR.exists()) {
            if (!SAVE_LOG_DIR.mkdirs()) {
                // The current file stays open and rollDate is unchanged, so the roll is tried
                // again on the next event.
                return;
            }
        }

        // One timestamp is used for both names so the zip and its .log match. The format has
        // minute resolution, so two rolls in the same minute reuse the same names.
        Date date = new Date();
        File zipFile = new File(SAVE_LOG_DIR, currentFile.getName() + "_" + dateFormat.format(date) + ".zip");
        File logFile = new File(SAVE_LOG_DIR, currentFile.getName() + "_" + dateFormat.format(date) + ".log");

        // The file is closed before the rename, because some platforms refuse to rename an open
        // file.
        this.closeFile();

        boolean renamed = true;
        if (currentFile.renameTo(logFile)) {
            fileCompress(logFile, zipFile);
        } else {
            renamed = false;
        }

        try {
            // This will also close the file. This is OK since multiple
            // close operations are safe.
            // If the file could not be moved away, keep appending to it.
            this.setFile(fileName, !renamed, bufferedIO, bufferSize);
        } catch (IOException e) {
            LogLog.error("Can't reopen " + fileName, e);
        }
    }

    private void fileCompress(final File fileForCompressing, final File zipFile) {
        // The next roll time moves on from the previous one by whole periods, not from now, to the
        // first one after now, so after idle periods the next event does not roll again. It only
        // advances when the rename succeeded, so a failed rename is retried on the next event.
        GregorianCalendar now = new GregorianCalendar();
        while (!rollDate.after(now)) {
            rollDate.add(getDateFieldByPeriod(), 1);
        }
        // Compression runs on a low-priority thread so logging is not held up. The .log copy is
        // deleted only after its zip was fully written, and it stays if an IOException occurs,
        // while the unfinished zip goes.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
                        InputStream inputStream = new BufferedInputStream(new FileInputStream(fileForCompressing))) {

                    ZipEntry zipEntry = new ZipEntry(fileForCompressing.getName());
                    zipStream.putNextEntry(zipEntry);
                    byte[] buf = new byte[4096 * 32];
                    int read;
                    while ((read = inputStream.read(buf)) != -1) {
                        zipStream.write(buf, 0, read);
                    }
                    zipStream.finish();
                    zipStream.flush();
                    zipStream.close();
                    inputStream.close();
                    fileForCompressing.delete();
                } catch (IOException e) {
                    zipFile.delete();
                    LogLog.error("Can't compress " + fileForCompressing, e);
                }
                deleteOldLog(fileForCompressing.getParentFile());
            }
        }, "compressLogFileThread");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    @Override
    protected void subAppend(LoggingEvent event) {
        if (rollDate == null) {
            rollDate = new GregorianCalendar();
            rollDate.add(getDateFieldByPeriod(), 1);
        }

        GregorianCalendar now = new GregorianCalendar();
        // The check runs before writing, so the event that crosses the boundary goes into the new
        // file.
        if (rollDate.before(now)) {
            this.rollOver();
        }
        super.subAppend(event);
    }

    private int getDateFieldByPeriod() {
        switch (period) {
            case MINUTLY:
                return Calendar.MINUTE;
            case HOURLY:
                // Adding 1 to HOUR moves one hour, and adding 1 to WEEK_OF_MONTH moves seven days.
                return Calendar.HOUR;
            case DAILY:
                return Calendar.DAY_OF_MONTH;
            case WEEKLY:
                return Calendar.WEEK_OF_MONTH;
            case MONTHLY:
                return Calendar.MONTH;
            default:
                return Calendar.MINUTE;
        }
    }

    private void deleteOldLog(File dir) {
        if (dir == null) {
            return;
        }
        File[] logFiles = dir.listFiles();
        
        GregorianCalendar toDay = new GregorianCalendar();
        toDay.setTime(new Date());

        for (File f : logFiles) {
            try {
                Matcher m = pattern.matcher(f.getName());
                if (m.find() && m.groupCount() == 1) {
                    String date = m.group(1);

                    Date d;
                    synchronized (dateFormatForParse) {
                        d = dateFormatForParse.parse(date);
                    }
                    
                    GregorianCalendar toFile = new GregorianCalendar();
                    toFile.setTime(d);
                    // An archive is deleted once its stamp plus seven days is earlier than now.
                    toFile.add(Calendar.WEEK_OF_MONTH, 1);
                    
                    if (toFile.before(toDay)) {
                        f.delete();
                    }
                }
            } catch (Exception e) {
                System.err.println(f + " " + e.toString());
            }
        }
    }
}
