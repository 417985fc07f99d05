/*
 * sends one call from an ExampleModule on an ExampleConnection and waits for the reply, pointing
 * the SendingMessageCallHandler at that module, its logger and that connection's output stream.
 */
package com.company.product.socket.example;

import com.company.product.socket.ProxyModule;
import com.company.product.socket.sending.SendingMessageCallHandler;

import java.io.ObjectOutputStream;

/**
 * one call of the caller: sends its request on a connection and waits for the reply.
 */
public class ExampleCall extends SendingMessageCallHandler {
	private final ExampleModule module;
	private final ExampleConnection connection;

	public ExampleCall(Object request, Class<?> returnedClass, int maxWaitTime, ExampleModule module,
			ExampleConnection connection) {
		// "example" is the action name; CallTest expects it at the end of the call thread's name.
		super(request, returnedClass, "example", maxWaitTime);
		this.module = module;
		this.connection = connection;
	}

	@Override
	protected ProxyModule getProxyModule() {
		return module;
	}

	@Override
	protected void logException(Throwable e) {
		// logging goes to the module's logger, so a RecordingLogger behind the module also keeps
		// these texts.
		module.getLogger().errorException(e);
	}

	@Override
	protected void logRequestDuration(long threadId, long duration, String actionMethod) {
		module.getLogger().info("call " + getMessageId() + " took " + duration + " ms");
	}

	@Override
	protected ObjectOutputStream getOut() {
		return connection.getOut();
	}

	@Override
	protected void logOutgoingMessage(byte[] rawData, String messageId) {
		module.getLogger().info("call " + messageId + " sends " + rawData.length + " bytes");
	}
}
