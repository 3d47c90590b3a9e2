/*
 * Exercises QueueHandler while files are contended. One task per metafile in a fixed folder reads
 * its file to the end with random pauses. Meanwhile a separate thread deletes the same files one
 * by one, so reads and deletes overlap. The main thread then blocks on the queue's monitor.
 */
package ru.normevel.core.utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class TestQueue {

    public static void main(String[] args) throws InterruptedException {

        final List<MetaFile> files = MetaFile.getNotUsingMetaFiles(new File("c:\\temp\\metatest"));
        QueueHandler queue = new QueueHandler(10, "test", new IQueueEndListener() {
            @Override
            public void queueEnded() {
                System.out.println("THE END!");
            }
        });
        for (int i = 0; i < files.size(); ++i) {
            // The loop index is copied into a final local so the anonymous task can capture it.
            final int j = i;
            String id = String.valueOf(i);
            queue.add(new QueueItem(id, id, new Runnable() {
                @Override
                public void run() {
                    MetaFile file = files.get(j);
                    System.out.println("start "  + file);
                    try {
                        String line;
                        while ((line = file.readLine()) != null) {
                            Thread.sleep((int) (Math.random() * 10));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Closing in finally releases the file even when reading fails; a failure
                        // to close is ignored.
                        try {
                            file.close();
                        } catch (IOException e) {
                        }
                    }
                    System.out.println("end "  + file);
                }
            }));
        }
        queue.close();

        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < files.size(); ++i) {
                    try {
                        Thread.sleep((int) (Math.random() * 10));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    MetaFile file = files.get(i);
                    System.out.println("delete "  + file);
                    file.delete();
                }
            }
        }, "files-remover").start();

        // wait requires holding the queue's monitor; main returns only once something notifies on
        // the queue object.
        synchronized (queue) {
            queue.wait();
        }

    }

}
