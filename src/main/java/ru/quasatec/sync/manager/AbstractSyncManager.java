/*
 * Shared sync logic. It records the last value sent for each variable in a variable store, turns
 * local changes into commands queued in a ChangeCommandBatch, and applies server values to
 * registered variables. start must run first, because it sets the config and creates the batch
 * that onValueChanged and runSync use. Subclasses supply the store, the server read, the stopped
 * flag and sendCommands, which delivers the queued batch.
 */
package ru.quasatec.sync.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.utils.IValueProvider;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.quasatec.sync.command.ChangeCommand;
import ru.quasatec.sync.command.ChangeCommandBatch;

public abstract class AbstractSyncManager implements ISyncManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractSyncManager.class);
	
	protected ChangeCommandBatch commandBatch;
	protected ISyncManagerConfig config;
	
	private long lastSyncTime = 0;
	private IValueProvider<SyncVariableRegister> registerProvider;
	
	/**
	 * Resolves the register through SyncVariableRegister.getInstance on each call; the other
	 * constructor accepts any provider.
	 */
	public AbstractSyncManager() {
		this(new IValueProvider<SyncVariableRegister>() {
			@Override
			public SyncVariableRegister getValue() {
				return SyncVariableRegister.getInstance();
			}
		});
	}
	
	public AbstractSyncManager(IValueProvider<SyncVariableRegister> registerProvider) {
		this.registerProvider = registerProvider;
	}
	
	public void start(ISyncManagerConfig config) {
		this.config = config;
		commandBatch = new ChangeCommandBatch(config.getBaseDir());
	}
	
	/**
	 * While true, onValueChanged drops changes; runSync sets it while the merge-or-replace choice
	 * is pending.
	 */
	private boolean sleep = false;
	
	@Override
	public void setSleep(boolean sleep) {
		this.sleep = sleep;
		LOGGER.debug("SynManager {}", sleep ? "GO TO SLEEP" : "WOKE UP");
	}
	
	@Override
	public long getLastSyncTime() {
		return lastSyncTime;
	}
	
	protected abstract IVariableStore getVarStore();
	protected abstract Map<String, String> loadVarsFromServer(boolean allVar) throws Exception;
	protected abstract boolean isStopped();
	
	@Override
	public <T> void onValueChanged(final SyncableVariable<T> var, T val) {
		// Changes are ignored while asleep or stopped, or when no username is configured.
		if (sleep || isStopped() || !StringHelper.isNotEmpty(config.getUsername())) {
			return;
		}
		
		// The baseline is the last stored string for this variable, not the variable's live value;
		// with "5" stored and a new value of 5, the values are equal and no command is made.
		T curValue = var.getSyncVariableHandler().valFromString(getLastValue(var.getVarName()));
		
		if (Utils.isEquals(curValue, val)) {
			return;
		}
		
		// The store is updated before queueing, so the next change is compared against this value.
		final ChangeCommand cmd = ChangeCommand.create(var.getVarName(), var.getSyncVariableHandler().createUpdateCommand(curValue, val));
		//store last value
		getVarStore().setVal(var.getVarName(), var.getSyncVariableHandler().valToString(val));
		commandBatch.addCommand(cmd);
		sendCommands();
	}
		
	protected abstract void sendCommands();
	
	/**
	 * Takes one of four paths. After registration, it pushes all local values. If initialized with
	 * an empty batch, it replaces local values with server values, loading all of them only when
	 * changeProfile is set. If initialized with queued commands, it sends them. If not
	 * initialized, it pushes local values when the server has none, or else lets the selector
	 * choose merge or replace.
	 */
	@Override
	public void runSync(final boolean afterRegister, final boolean changeProfile, boolean runInSeparatedThread, final ISyncMethodSelector syncMethodSelector) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				LOGGER.debug("Start sync, afterRegister=" + afterRegister);
				// Listeners are notified through SyncVariableRegister.getInstance directly, not
				// through registerProvider.
				SyncVariableRegister.getInstance().onSyncStart(afterRegister, changeProfile);
				if (afterRegister) {
					sendVarsToServer();
				} else {
					boolean initialized = isInitialized();
					try {
						if (initialized) {
							if (commandBatch.isEmpty()) {
								applyVariablesFromServer(VarSyncMethodType.REPLACE_LOCAL, loadVarsFromServer(changeProfile));
							} else {
								sendCommands();
							}
						} else {
							final Map<String, String> serverVars = loadVarsFromServer(true);
							if (serverVars.isEmpty()) {
								//нет настроек на сервере, отправляем локальные
								sendVarsToServer();
							} else {
								//настройки есть, предлагаем выбор как загрузить
								if (syncMethodSelector != null) {
									// Sleep goes on before the choice is offered, so changes made
									// meanwhile are not queued; it stays on until one of the two
									// actions runs. With a null selector, nothing is applied.
									setSleep(true);
									syncMethodSelector.select(new Runnable() {
										@Override
										public void run() {
											applyVariablesFromServer(VarSyncMethodType.MERGE, serverVars);
											sendVarsToServer();
											setSleep(false);
										}
									}, new Runnable() {
										@Override
										public void run() {
											applyVariablesFromServer(VarSyncMethodType.REPLACE_LOCAL, serverVars);
											setSleep(false);
										}
									});
								}
							}
						}
					} catch (Exception e) {
						// Failures on the non-registration paths are logged and not rethrown.
						LOGGER.error("Can't synchronize", e);
					}
				}
				
				LOGGER.debug("End sync");
			}

			// Queues a first-init command for every registered variable and records its string
			// form as the last value, then triggers one send for the whole batch.
			private void sendVarsToServer() {
				LOGGER.debug("Send var to server");
				for (String varName : registerProvider.getValue().getVariableNames()) {
					SyncableVariable<?> var = registerProvider.getValue().getVariable(varName);
					final ChangeCommand cmd = ChangeCommand.create(var.getVarName(), var.createFirstInitValue());
					getVarStore().setVal(varName, var.getAsString());
					commandBatch.addCommand(cmd);
				}
				sendCommands();
			}
			
		};
		
		// When run inline, the caller's thread does the server reads.
		if (runInSeparatedThread) {
			new Thread(runnable, "runSync").start();
		} else {
			runnable.run();
		}
	}
	
	/**
	 * Sets lastSyncTime first, even for an empty map. Names the register does not know are
	 * skipped. Each other server string is parsed and compared with the variable's current value.
	 * Only values that differ go through onSync, and their names are reported to onSyncDone. A
	 * server "3" against a current 3 is only logged.
	 */
	protected void applyVariablesFromServer(VarSyncMethodType type, Map<String, String> dataMap) {
		LOGGER.debug("v--Start applyVariablesFromServer, type:{}", type);
		lastSyncTime = System.currentTimeMillis();
		List<String> synchedVars = new ArrayList<String>();
		for (Map.Entry<String, String> en : dataMap.entrySet()) {
			String name = en.getKey();
			SyncableVariable<?> var = this.registerProvider.getValue().getVariable(name);
			if (var != null) {
				String value = en.getValue();
				Object curValue = var.getValue();
				Object newValue = var.getSyncVariableHandler().valFromString(value);
				
				if (!Utils.isEquals(curValue, newValue)) {
					var.onSync(type, value);
					// Stores the variable's value after onSync, not the raw server string, so the
					// baseline follows what onSync produced.
					getVarStore().setVal(var.getVarName(), var.getAsString());
					synchedVars.add(name);
				} else {
					LOGGER.debug("Not need to sync " + var);
				}
			}
		}
		
		this.registerProvider.getValue().onSyncDone(synchedVars);
		LOGGER.debug("^--End applyVariablesFromServer " + getClass().getName());
	}
	
	public String getLastValue(String varName) {
		return getVarStore().getVal(varName);
	}
}
