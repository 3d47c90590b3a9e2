/*
 * Sync manager without a network. One variable store, in fakeServerSyncVarStore.json under the
 * base directory, serves both as the last-value store and as the server's contents. Values
 * recorded by onValueChanged are therefore what loadVarsFromServer(true) returns.
 */
package ru.quasatec.sync.manager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.quasatec.sync.server.ChangeCommandHandlerFactory;

public class SyncManagerFileBased extends AbstractSyncManager {
	private SyncManagerVarStore store;
	private ChangeCommandHandlerFactory commandHandlerFactory = new ChangeCommandHandlerFactory();

	public SyncManagerFileBased() {
		ChangeCommandHandlerFactory.regZonaSyncVars(commandHandlerFactory);
	}

	@Override
	protected IVariableStore getVarStore() {
		return store;
	}
	
	@Override
	public void start(ISyncManagerConfig config) {
		super.start(config);
		store = new SyncManagerVarStore(config.getBaseDir(), "fakeServerSyncVarStore.json");
	}
	
	@Override
	protected boolean isStopped() {
		// Never stopped, so onValueChanged checks only sleep and the username.
		return false;
	}
	
	@Override
	public void shutdown() {
		
	}

	@Override
	protected void sendCommands() {
		// Queued commands are discarded, not delivered. Applying the empty map that
		// loadVarsFromServer(false) returns only updates lastSyncTime and calls onSyncDone with an
		// empty list.
		commandBatch.removeFromHead(commandBatch.getCommands().size());
		applyVariablesFromServer(VarSyncMethodType.REPLACE_LOCAL, loadVarsFromServer(false));
	}

	@Override
	protected Map<String, String> loadVarsFromServer(boolean all) {
		if (all) {
			return store.getAll();
		}
		
		return Collections.emptyMap();
	}

	@Override
	public void cleanVariables(List<String> varNames) {
		store.cleanVariables(varNames);
	}

	@Override
	public boolean isInitialized() {
		return store.exist();
	}

}
