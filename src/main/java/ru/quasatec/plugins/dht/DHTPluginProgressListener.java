/*
 * A callback that reports a DHT operation's size, activity and percentage completion.
 */
package ru.quasatec.plugins.dht;

public interface DHTPluginProgressListener {
  void reportSize(long size);

  void reportActivity(String description);

  void reportCompleteness(int percent_complete);
}
