package com.company.product.socket;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.socket.example.ExampleLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * the example's log that also keeps the logged messages (keys or texts) for the tests.
 */
class RecordingLogger extends ExampleLogger {
	/**
	 * Copy-on-write because the modules' threads log while the test thread searches.
	 */
	final List<String> messages = new CopyOnWriteArrayList<>();

	RecordingLogger(String name) {
		super(name);
	}

	@Override
	protected void print(String level, String message, Object... arguments) {
		// The message is kept as logged, so tests can match bundle keys as well as texts.
		messages.add(message);
		super.print(level, message, arguments);
	}

	boolean logged(String text) {
		return messages.stream().anyMatch(message -> message.contains(text));
	}

	/**
	 * waits up to 10 s until a logged message contains the text.
	 */
	void await(String text) throws InterruptedException {
		// 100 tries 100 ms apart, so at most 10 s.
		for (int i = 0; i < 100 && !logged(text); i++)
			Thread.sleep(100);
		assertTrue(logged(text), "logged: " + text);
	}
}
