package ru.quasatec.sync.manager;

/**
 * How values from the server are applied to a local variable.
 */
public enum VarSyncMethodType {
	/** The server's value is joined with the local one. */
	MERGE,
	/** The server's value takes the local one's place. */
	REPLACE_LOCAL
}
