/*
 * Stand-in for the torrent engine's diagnostics writer: println writes a line at the current
 * indentation, indent() and exdent() move it by two spaces.
 */
package org.lanlelin.azureus2.core3.util;

import java.io.PrintWriter;

public class IndentWriter {

	private final PrintWriter writer;
	private String indent = "";

	public IndentWriter(PrintWriter writer) {
		this.writer = writer;
	}

	public void println(String text) {
		writer.println(indent + text);
	}

	public void indent() {
		indent += "  ";
	}

	public void exdent() {
		indent = indent.substring(Math.min(2, indent.length()));
	}
}
