/*
 * Keeps a queue of change commands persisted as JSON in commandBatch.json under a base directory.
 * The constructor loads any saved commands. Callers append with addCommand, take a snapshot with
 * getCommands, drop sent entries with removeFromHead, and persist with save or clear. Every access
 * locks on the list itself, so a snapshot's size can later remove exactly those entries from the
 * head while new ones keep arriving at the tail.
 */
package ru.quasatec.sync.command;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.utils.FileStore;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.StringHelper;

public class ChangeCommandBatch {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ChangeCommandBatch.class);
	private static final String BATCH_FILE = "commandBatch.json";
	
	public ChangeCommandBatch(File baseDir) {
		this.store = new FileStore(new File(baseDir, BATCH_FILE));
		String json = this.store.load();
		commands = new LinkedList<ChangeCommand>();
		try {
			if (StringHelper.isNotEmpty(json)) {
				// The stored JSON must parse to an array of maps; a parse or cast failure is
				// logged and keeps only the commands read before it.
				for (Object o : (Object[])JSON.parse(json)) {
					commands.add(ChangeCommand.fromMap((Map<String, String>)o));
				}
			}
		} catch (Exception e) {
			LOGGER.error("Can't load ChangeCommandBatch", e);
		}
		
	}
	
	private FileStore store;
	
	private List<ChangeCommand> commands;
	
	public void addCommand(ChangeCommand cmd) {
		synchronized (commands) {
			if (cmd != null) {
				commands.add(cmd);
			}
		}
	}
	
	/**
	 * Removes up to count commands from the front. If fewer exist, it removes them all and logs an
	 * error: with 3 queued and count 5, all 3 go and the loop stops. A count of zero or less
	 * removes nothing.
	 */
	public void removeFromHead(int count) {
		synchronized (commands) {
			int i = 0;
			Iterator<ChangeCommand> iterator = commands.iterator();
			while (i < count) {
				if (iterator.hasNext()) {
					iterator.next();
					iterator.remove();
					i++;
				} else {
					LOGGER.error("Commands batch is empty");
					break;
				}
			}
		}
	}
	
	public void save() {
		synchronized (commands) {
			// Writes the whole current list, replacing the previous file content.
			store.save(JSON.toString(commands));
		}
	}

	public void clear() {
		synchronized (commands) {
			commands.clear();
			store.save(JSON.toString(commands));
		}
	}
	
	public boolean isEmpty() {
		synchronized (commands) {
			return commands.isEmpty();
		}
	}
	
	public List<ChangeCommand> getCommands() {
		synchronized (commands) {
			return new ArrayList<ChangeCommand>(commands);
		}
	}
	
}
