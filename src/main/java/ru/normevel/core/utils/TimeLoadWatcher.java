package ru.normevel.core.utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * Класс следит за нагрузкой в определённом время суток.
 * Использует метафайл для дублирования своих внутренностей на диск.
 */
public class TimeLoadWatcher {

    /**
     * Keys have one-minute resolution and ignore the date, so there are at most 1440 keys. The
     * same minute on different days shares one list.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm"); // часы:минуты
    private static final int WATCH_INTERVAL = 1 * 60 * 1000; // раз в минуту
    private static final int STORE_INTERVAL = 20 * 60 * 1000; // раз в 20 минут

    // нагрузка на конкретнуюю минуту дня
    // ключ -- время суток (ЧЧ:ММ), значение -- список нагрузок, ограниченный m_amount
    private Map<String, ArrayList<Integer>> m_timeLoadMap = new TreeMap<>();
    // количество хранимых значений нагрузки
    private int m_amount;
    // кешированное значение нагрузки
    private int m_cache = -1;
    // ключ кешированного значения с момента, когда произошло кеширование
    private String m_cacheTime = null;

    /**
     *
     * @param loadReader объект, который позволяет узнать нагрузку прямо сейчас
     * @param filePath путь к лог-файлу
     * @param log стандартный вывод сообщений
     * @param amount сколько значений хранить для каждой минуты
     */
    public TimeLoadWatcher(final ITimeLoadReader loadReader, final String filePath, final PrintStream log, int amount) throws IOException {

        // Each minute's list keeps at most this many samples; the oldest are dropped first.
        m_amount = amount;
        final File file = new File(filePath);

        // чтение сохранённых нагрузок при старте (JSON: время -> список нагрузок)
        synchronized (m_timeLoadMap) {
            // Saved state is a JSON object from "HH:mm" to arrays of numbers. Each array must
            // parse as Object[] of Number, or the constructor fails with ClassCastException.
            // Loaded lists replace nothing else; sampling then appends to them.
            if (MetaFile.exists(file)) {
                MetaFile metafile = MetaFile.getMetaFileFor(file);
                try {
                    String json = metafile.readLine();
                    if (json != null) {
                        Map<String, Object> map = (Map<String, Object>) JSON.parse(json);
                        for (Map.Entry<String, Object> item : map.entrySet()) {
                            ArrayList<Integer> list = new ArrayList<>();
                            Object[] array = (Object[]) item.getValue();
                            for (int i = 0; i < array.length; i++) {
                                list.add(getInt(array[i]));
                            }
                            m_timeLoadMap.put(item.getKey(), list);
                        }
                    }
                } finally {
                    metafile.close();
                }
            }
        }

        // шедулер для сохранения накопленных результатов энную минуту (бежит в отдельном потоке)
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                int load = loadReader.readLoad();
                String time = getTime();
                synchronized (m_timeLoadMap) {
                    ArrayList<Integer> list = m_timeLoadMap.get(time);
                    if (list == null) {
                        list = new ArrayList<>();
                        m_timeLoadMap.put(time, list);
                    }
                    list.add(load);
                    while (list.size() > m_amount) {
                        list.remove(0);
                    }
                }
            }
        }, 0, WATCH_INTERVAL);

        // шедулер для обновления лог-файла (бежит в отдельном потоке)
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (m_timeLoadMap) {
                    String json = JSON.toString(m_timeLoadMap);
                    MetaFile metafile = MetaFile.getMetaFileFor(file);
                    try {
                        try {
                            metafile.writeLine(json);
                        } finally {
                            metafile.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace(log);
                    }
                }
            }
        }, STORE_INTERVAL, STORE_INTERVAL);

    }

    /**
     * Получить усреднённую за сутки нагрузку для текущей минуты
     * @return -1, если нагрузка неизвестна
     */
    public int getLoad() {

        int averageForMinute = -1;
        synchronized (m_timeLoadMap) {

            String time = getTime();
            // вычисления проводятся каждый раз, когда наступает новая минута, иначе значения берётся из кеша
            if (time.equals(m_cacheTime)) {
                averageForMinute = m_cache;
            } else {
                ArrayList<Integer> list = m_timeLoadMap.get(time);
                if (list != null && list.size() > 0) {
                    int sum = getSum(list);
                    // Rounded up, e.g. sum 10 over 3 samples gives ceil(3.33) = 4.
                    averageForMinute = (int) Math.ceil((double) sum / list.size());
                    // кеширование значения
                    m_cache = averageForMinute;
                    m_cacheTime = time;
                }
            }

        }

        return averageForMinute;
    }

    private int getSum(ArrayList<Integer> list) {
        int sum = 0;
        for (Integer i : list) {
            sum += i;
        }
        return sum;
    }

    private String getTime() {
        // the formatter is shared by every watcher's threads
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(new Date());
        }
    }

    //*************************************************************************
    // TEST
    public static void main(String[] args) throws InterruptedException, IOException {

        TimeLoadWatcher watcher = new TimeLoadWatcher(
                new ITimeLoadReader() {
                    @Override
                    public int readLoad() {
                        return (int)(Math.random() * 10);
                    }
                },
                "C:\\timeload.log",
                System.out,
                // amount
                3
        );
        // Test loop never ends; the timers keep sampling in the background.
        while (true) {
            watcher.getLoad();
            Thread.sleep(10000);
        }
    }

    private static int getInt(Object obj) {
        return ((Number) obj).intValue();
    }

}
