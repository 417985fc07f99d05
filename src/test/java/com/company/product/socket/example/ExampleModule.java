package com.company.product.socket.example;

import com.company.product.socket.ProxyModule;
import com.company.product.socket.dto.ProcessIncomingMessageRequest;
import com.company.product.socket.log.SocketCallLogger;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;
import com.company.product.socket.utils.IncomingMessageUtils;
import com.company.product.socket.utils.OutgoingMessageUtils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocket;

/**
 * the caller's module, used at both ends: answers the requests that arrive on its connections.
 */
public class ExampleModule extends ProxyModule {

	/**
	 * the answer to a text that is neither empty nor the path of a file.
	 */
	public record Reply(String text, int length) {
	}

	/**
	 * Connections by identifier, so each reply goes to the stream its request came on.
	 */
	private final Map<String, ExampleConnection> connections = new ConcurrentHashMap<>();

	public ExampleModule(SocketCallLogger logger) {
		setLogger(logger);
	}

	/**
	 * opens the object streams of a TLS connection and starts reading it.
	 */
	public ExampleConnection open(SSLSocket socket) throws Exception {
		ExampleConnection connection = new ExampleConnection(UUID.randomUUID().toString(), socket, this);
		// The streams must exist before the connection is listed and starts reading, since replies
		// write to its output.
		connection.initialize();
		connections.put(connection.getConnectionIdentifier(), connection);
		connection.start();
		return connection;
	}

	/**
	 * the parts of the reply to a request's text: the file when the text is the path of one, an exception when the
	 * text is empty, else the text upper-cased and its length.
	 */
	protected List<OutgoingPart> reply(String text) throws IllegalAccessException {
		// The empty check comes first; a text naming an existing file sends the file, any other
		// text a Reply.
		Object answer = text.isEmpty() ? new IllegalArgumentException("the request is empty")
				: new File(text).isFile() ? new File(text) : new Reply(text.toUpperCase(), text.length());
		return OutgoingMessageUtils.toOutgoingParts(answer, false, false, null, getLogger());
	}

	@Override
	protected void processIncomingMessage(ProcessIncomingMessageRequest request) {
		Object text = IncomingMessageUtils.fromIncomingParts(request.getParts(), String.class, getLogger()).getMessage();
		try {
			// The reply keeps the request's message id so the caller can match it.
			putMessageToOutgoingQueue(null, new OutgoingMessage().setMessageId(request.getMessageId())
					.setTargetStream(connections.get(request.getConnectionIdentifier()).getOut())
					.setParts(reply((String) text)));
		} catch (IllegalAccessException e) {
			// No reply is queued then, so the caller waits until its time is over.
			getLogger().errorException(e);
		}
	}

	@Override
	protected void logIncomingMessage(String messageId, String partText, long dataLength) {
		getLogger().info("incoming " + messageId + " (" + dataLength + " bytes): " + partText);
	}

	@Override
	public void handleHandshakeError(String connectionIdentifier, Throwable error) {
		getLogger().errorException(error);
	}
}
