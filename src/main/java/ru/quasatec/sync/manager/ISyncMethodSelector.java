package ru.quasatec.sync.manager;

/**
 * The manager stays asleep until the caller runs one of the two actions.
 */
public interface ISyncMethodSelector {
	
	/*
	 * Выбор варианта синхронизации
	 * 
	 * @param mergeAction - выбор позволяет объединить локальные данные с серверными
	 * @param replaceLocalAction - выбор позволяет заменить локальные данные серверными
	 */
	public void select(Runnable mergeAction, Runnable replaceLocalAction);
}
