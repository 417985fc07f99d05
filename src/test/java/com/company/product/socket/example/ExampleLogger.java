/*
 * writes the module's log lines to standard output under the name of the module: the message is
 * looked up in the message bundle with its arguments, and an exception is printed with its stack
 * trace.
 */
package com.company.product.socket.example;

import com.company.product.services.i18n.Lang;
import com.company.product.socket.log.SocketCallLogger;

/**
 * the caller's log: prints the texts of the message bundle, or the messages as they are.
 */
public class ExampleLogger implements SocketCallLogger {
	private final String name;

	public ExampleLogger(String name) {
		this.name = name;
	}

	@Override
	public void warn(String message, Object... arguments) {
		print("WARN", message, arguments);
	}

	@Override
	public void error(String message, Object... arguments) {
		print("ERROR", message, arguments);
	}

	@Override
	public void info(String message, Object... arguments) {
		print("INFO", message, arguments);
	}

	@Override
	public void errorException(Throwable t) {
		System.out.println(name + " ERROR " + t);
		t.printStackTrace(System.out);
	}

	/**
	 * every level goes through this method, so a subclass that overrides it, as RecordingLogger
	 * does, sees each key or text before it is looked up.
	 */
	protected void print(String level, String message, Object... arguments) {
		System.out.println(name + " " + level + " " + Lang.get(message, arguments));
	}
}
