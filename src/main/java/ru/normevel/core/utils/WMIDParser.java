/*
 * Fills in missing WMIDs from stored WMR numbers. main selects rows with no WMID and a non-blank
 * payment field, keeps those that match the WMR pattern, and queues one task per row. Each task
 * resolves its WMR by downloading a search page and matching the "wmid=" digits, then writes the
 * result back. getWMID wraps the same lookup and returns a checked Long.
 */
package ru.normevel.core.utils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.normevel.core.download.FileDownload;

/**
 * Поиск WMID по WMR.
 */
public class WMIDParser {

    /**
     * A WMR is 'R' followed by exactly 12 digits, e.g. "R123456789012"; a WMID is exactly 12
     * digits.
     */
    private static final Pattern WMR_PATTERN = Pattern.compile("^R\\d{12}$");
    private static final Pattern WMID_PATTERN = Pattern.compile("^\\d{12}$");

    private static final String URL = "http://search.wmtransfer.com/?q=";

    private static final Charset UTF8 = Charset.forName("UTF8");

    private static final Pattern PATT = Pattern.compile("wmid=(\\d+)");

    public static void main(String[] args) throws IOException, SQLException {

        QueueHandler queue = new QueueHandler(10, "queue", new IQueueEndListener() {
            @Override
            public void queueEnded() {
                System.out.println("queueEnded");
                // The process exits as soon as the queue reports its end.
                System.exit(0);
            }
        }, null, null, false);

        Connection connection = PropertiesLoader.getConnection(args[0]);
        final PreparedStatement update = connection.prepareStatement("update web_master set wmid = ? where id = ?");
        PreparedStatement select = connection.prepareStatement("select id, payment_info from web_master where wmid is null and payment_info is not null and length(trim(payment_info)) > ?");
        // Binding 0 makes the query skip payment fields that are empty after trimming.
        select.setInt(1, 0);
        select.execute();
        final Map<String, String> map = new HashMap<>();
        final ResultSet resultSet = select.getResultSet();
        while (resultSet.next()) {

            final long id = resultSet.getLong(1);
            // The value is trimmed and uppercased first because the WMR pattern accepts only a
            // capital 'R' and no spaces.
            final String wmr = resultSet.getString(2).trim().toUpperCase();
            if (checkPaymentInfo(wmr)) {

                queue.add("item-" + wmr, new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // Results are cached per WMR and rechecked inside the lock, so rows
                            // that share a WMR cause one download. A failed lookup is stored as ""
                            // and is not retried.
                            String wmid = map.get(wmr);
                            if (wmid == null) {
                                synchronized (map) {
                                    wmid = map.get(wmr);
                                    if (wmid == null) {
                                        wmid = parseWMID(wmr);
                                        if (wmid == null) wmid = "";
                                        map.put(wmr, wmid);
                                    }
                                }
                            }

                            if (wmid.length() > 0) {
                                // All tasks share the single prepared update, so setting its two
                                // parameters and executing it must happen under one lock.
                                synchronized (update) {
                                    update.setString(1, wmid);
                                    update.setLong(2, id);
                                    System.out.println(wmid + " " + wmr + " " + update.executeUpdate());
                                }
                            }

                        } catch (Exception e) {
                            // The error is printed and swallowed here, so it never leaves this
                            // task.
                            System.err.println(e);
                        }
                    }
                });

            }
        }

        queue.close();

    }

    /**
     * Returns the digits after the first "wmid=" on the downloaded page, or null when none appear.
     */
    public static String parseWMID(String wmr) throws IOException {
        Matcher matcher = PATT.matcher(FileDownload.downloadUrl(URL + wmr, UTF8));
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Получить WMID по WMR
     */
    public static Long getWMID(String wmr) throws IOException {
        String wmid = parseWMID(wmr);
        if (wmid != null) {
            // checked as found, before a leading zero is lost
            return checkWmId(wmid) ? Long.valueOf(wmid) : null;
        }
        return null;
    }

    /**
     * Проверить платёжные реквизиты
     * @return корректны ли платёжные реквизиты
     */
    public static boolean checkPaymentInfo(String paymentInfo) {
        return WMR_PATTERN.matcher(paymentInfo).matches();
    }

    /**
     * Проверить корректность WMID
     */
    private static boolean checkWmId(String wmid) {
        return WMID_PATTERN.matcher(wmid).matches();
    }
}
