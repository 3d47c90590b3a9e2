/*
 * Singleton sync manager backed by an HTTP server. It posts gzip-compressed JSON carrying username
 * and guid to /pref/get, /pref/update and /pref/delete, reads gzip JSON back, and treats an
 * "error" key as failure. A single background thread does the sending. sendCommands only wakes it
 * through sendCommandLoopLock. The thread posts a snapshot of the batch, removes the sent
 * commands, applies the returned "data" map, saves the batch and waits again. shutdown sets
 * stopped and wakes the thread so it exits.
 */
package ru.quasatec.sync.manager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.Utils;
import ru.normevel.http.HttpHelper;
import ru.normevel.http.PostResult;
import ru.quasatec.sync.command.ChangeCommand;

public class SyncManager extends AbstractSyncManager {
	
	private static final String URL_PREF_UPDATE = "/pref/update";
	private static final String DATA = "data";
	private static final String ERROR = "error";
	private static final Logger LOGGER = LoggerFactory.getLogger(SyncManager.class);

	/**
	 * Created eagerly; the private constructor allows no other instance.
	 */
	private static SyncManager INSTANCE = new SyncManager();

	public static ISyncManager getInstance() {
		return INSTANCE;
	}
	


	private Thread sendCommandThread;
	private final Object sendCommandLoopLock = new Object();
	
	private IVariableStore localVarStore;
	
	/**
	 * Starts true, so changes are ignored until start; volatile because isStopped reads it without
	 * the lock.
	 */
	private volatile boolean stopped = true;
	
	private SyncManager() {
	}
	
	@Override
	protected boolean isStopped() {
		return stopped;
	}
	
	@Override
	public void start(ISyncManagerConfig config) {
		super.start(config);
		localVarStore = new SyncManagerVarStore(config.getBaseDir());
		// The old thread also needs this lock, so it cannot run between shutdown and restart. When
		// it wakes later, it sees it is no longer sendCommandThread and exits. The new thread
		// cannot enter its loop until this block ends, and by then stopped is false.
		synchronized (sendCommandLoopLock) {
			shutdown();
			startSendCommandLoop();
			stopped = false;
		}
	}
	
	@Override
	protected IVariableStore getVarStore() {
		return localVarStore;
	}
	
	@Override
	public void shutdown() {
		synchronized (sendCommandLoopLock) {
			stopped = true;
			sendCommandLoopLock.notifyAll();
		}
	}
	
	@Override
	protected void sendCommands() {
		// Blocks while the loop thread is sending, since that thread holds the lock for the whole
		// pass; the wake-up then starts a new pass.
		synchronized (sendCommandLoopLock) {
			sendCommandLoopLock.notifyAll();
		}
	}
	
	private void startSendCommandLoop() {
		sendCommandThread = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (sendCommandLoopLock) {
					// A restart replaces the thread: the old one ends when it wakes.
					while(!stopped && sendCommandThread == Thread.currentThread()) {
						// The batch is saved whether the post succeeds or fails. On failure
						// nothing is removed, so the same commands are retried on the next
						// wake-up. If 4 commands were snapshotted and a fifth was queued during
						// the post, removeFromHead(4) drops only the first 4.
						if (!commandBatch.isEmpty()) {
							List<ChangeCommand> cmds = commandBatch.getCommands();
							LOGGER.debug("Send command batch:" + cmds);
							try {
								Map args = buildParams(cmds);
								Map<String, Object> jsonMap = postToServer(URL_PREF_UPDATE, args);
								checkServerError(jsonMap);
								//okay, success send
								commandBatch.removeFromHead(cmds.size());
								applyVariablesFromServer(VarSyncMethodType.REPLACE_LOCAL, (Map<String, String>)jsonMap.get(DATA));
							} catch (Exception e) {
								LOGGER.error("Can't send new value to sync server", e);
							}
							commandBatch.save();
						}
						
						try {
							// Waiting is the only point where the lock is released to
							// sendCommands, start and shutdown; an interrupt is logged and the
							// loop continues.
							sendCommandLoopLock.wait();
						} catch (InterruptedException e) {
							LOGGER.error("", e);
						}
					}
				}
			}
		}, "SyncManager");
		sendCommandThread.start();
	}
	
	/**
	 * Every request carries username and guid; prefs is added only when non-null.
	 */
	private Map<String, Object> buildParams (Object preferences) {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("username", config.getUsername());
		args.put("guid", config.getGuid());
		if (preferences != null) {
			args.put("prefs", preferences);
		}
		return args;
	}
	
	/**
	 * Compresses the UTF-8 JSON of args in memory, posts it with the gzip header, then
	 * decompresses the response and parses it as a JSON object.
	 */
	protected Map<String, Object> postToServer(String serviceUrl, Map<String, Object> args) throws IOException {
		PostMethod postMethod = new GZIPPostMethod(config.getSyncHost() + serviceUrl);

		ByteArrayOutputStream byteArrayOutput = new ByteArrayOutputStream();
		GZIPOutputStream zip = new GZIPOutputStream(byteArrayOutput);
		
		zip.write(JSON.toString(args).getBytes("UTF-8"));
		zip.finish();
		
		ByteArrayRequestEntity requestEntity = new ByteArrayRequestEntity(byteArrayOutput.toByteArray());
		postMethod.setRequestEntity(requestEntity);
		
		LOGGER.debug("POST: {}, args:{}", postMethod.getURI(), args);
		PostResult result = HttpHelper.executeMethod(postMethod);
		String body = Utils.streamToString(new GZIPInputStream(result.getResponseBodyAsStream()));
		LOGGER.debug("POST response: {}", body);
		return (Map<String, Object>) JSON.parse(body);
	}

	@Override
	protected Map<String, String> loadVarsFromServer(boolean loadAll) throws Exception {
		Map args = buildParams(null);
		args.put("all", loadAll);
		Map<String, Object> jsonMap = postToServer("/pref/get", args);
		checkServerError(jsonMap);
		return (Map<String, String>)jsonMap.get(DATA);
	}

	private static void checkServerError(Map<String, Object> jsonMap)
			throws SyncManagerException {
		if (jsonMap.containsKey(ERROR)) {
			throw new SyncManagerException("Sync server return error: " + jsonMap.get(ERROR));
		}
	}

	/**
	 * Local values are removed first, so they are gone even when the server delete fails; that
	 * failure is only logged.
	 */
	@Override
	public void cleanVariables(List<String> varNames) {
		localVarStore.cleanVariables(varNames);
		try {
			Map args = buildParams(varNames);
			Map<String, Object> jsonMap = postToServer("/pref/delete", args);
			checkServerError(jsonMap);
		} catch (Exception e) {
			LOGGER.error("Can't delete variables", e);
		}
	}

	@Override
	public boolean isInitialized() {
		// Initialized means the local store reports that it exists.
		return localVarStore.exist();
	}
	
	/**
	 * Standalone entry point that prints the UTF-8 byte values of a fixed string, separated by
	 * spaces.
	 */
	public static void main(String[] args) throws IOException {
		String s = "{\"guid\"}";
		byte[] bytes = s.getBytes("UTF-8");
		for (byte b : bytes) {
			System.out.print(b + " ");
		}
		System.out.println();
		
	}
}
