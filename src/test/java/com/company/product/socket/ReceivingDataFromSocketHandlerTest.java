/*
 * sets up a TLS connection between a server module and a client module and writes raw objects onto
 * the client's stream to see how the server's reading end reacts. One test sends a normal call,
 * then a lone file-data block with no end, and closes the connection; both ends must log their
 * closing and no received file may be left behind. The other sends an object of a class other than
 * the block class and expects the connection to fail with a retry.
 */
package com.company.product.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.socket.dto.SocketBlockDataDto;
import com.company.product.socket.example.Example;
import com.company.product.socket.example.ExampleConnection;
import com.company.product.socket.example.ExampleModule;
import com.company.product.socket.example.ExampleModule.Reply;
import com.company.product.socket.sending.dto.MessagePart;
import com.company.product.socket.utils.SocketUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * the two ends of a TLS connection between a server module and a client module.
 */
class ReceivingDataFromSocketHandlerTest {
	private final RecordingLogger serverLog = new RecordingLogger("server");
	private final RecordingLogger clientLog = new RecordingLogger("client");
	private final ExampleModule client = new ExampleModule(clientLog);
	private ExampleConnection serverEnd;
	private ExampleConnection clientEnd;

	@BeforeEach
	void connect() throws Exception {
		ExampleConnection[] connections = Example.connect(new ExampleModule(serverLog), client);
		serverEnd = connections[0];
		clientEnd = connections[1];
	}

	@AfterEach
	void close() {
		clientEnd.terminateConnection();
		serverEnd.terminateConnection();
	}

	/**
	 * writes one object straight onto the client's stream and bypasses the sending code; the lock
	 * on the stream keeps the write from mixing with other writers that lock the same stream.
	 */
	private void write(Object block) throws IOException {
		ObjectOutputStream out = clientEnd.getOut();
		synchronized (out) {
			out.writeUnshared(block);
			out.flush();
		}
	}

	/**
	 * the names of the files in the system's temp directory that carry the prefix given to
	 * received files.
	 */
	private static Set<String> receivedFiles() {
		return Set.of(new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("upload_tenant_")));
	}

	@Test
	void closingEndsBothReadersAndDestroysTheHalfReceivedMessage() throws Exception {
		assertTrue(SocketUtils.isConnected(serverEnd));
		assertEquals(InetAddress.getLoopbackAddress().getHostAddress(), SocketUtils.getPartnerHostAddress(serverEnd));
		assertEquals(new Reply("HI", 2), Example.call(client, clientEnd, "hi", Reply.class, 10_000).getResponse());

		Set<String> before = receivedFiles();
		// a file-data block for a message that never ends; after the connection closes, the set of
		// received files must be the same as before, so no half-written file remains.
		write(new SocketBlockDataDto().setMessageId("half").setData(new byte[] { MessagePart.BLOCK_TYPE.FILE_DATA.getValue(), 1, 2 }));
		clientEnd.terminateConnection();

		clientLog.await("lib-socket-call.thread.receiving.closed.itself");
		serverLog.await("closed by the partner");
		serverEnd.join(10_000);
		assertFalse(SocketUtils.isConnected(serverEnd));
		assertEquals(before, receivedFiles());
		// a "Socket is closed" exception counts as a closed socket even when it is wrapped as the
		// cause of another exception, while "Connection reset" doesn't.
		assertTrue(SocketUtils.isSocketClosed(new IOException(new SocketException("Socket is closed"))));
		assertFalse(SocketUtils.isSocketClosed(new SocketException("Connection reset")));
	}

	@Test
	void anObjectOfAnotherClassFailsTheConnection() throws Exception {
		// an ArrayList is not the block class the server reads, so its reading fails with
		// InvalidClassException and the connection is marked to be connected again.
		write(new ArrayList<>());
		serverLog.await("failed, to be connected again: java.io.InvalidClassException: java.util.ArrayList");
		serverEnd.join(10_000);
		assertFalse(SocketUtils.isConnected(serverEnd));
	}
}
