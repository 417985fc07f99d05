/*
 * runs real calls from a client module to a server module over a loopback TLS connection that is
 * made before each test and ended after it. The server's reply hook turns special request texts
 * into special replies: a missing file, an exception with an unserializable cause, a hand-built
 * exception block, a file to delete after sending, or a multipart object. Each test sends its
 * calls with Example.call, which blocks until the call ends, and then checks the response object
 * or the error object that the call holds. RecordingLogger keeps the client's log so that tests
 * can look for logged texts.
 */
package com.company.product.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.socket.dto.ProcessIncomingMessageRequest;
import com.company.product.socket.example.Example;
import com.company.product.socket.example.ExampleCall;
import com.company.product.socket.example.ExampleConnection;
import com.company.product.socket.example.ExampleLogger;
import com.company.product.socket.example.ExampleModule;
import com.company.product.socket.example.ExampleModule.Reply;
import com.company.product.socket.sending.dto.ErrorRuntimeObject;
import com.company.product.socket.sending.dto.HttpMessage;
import com.company.product.socket.sending.dto.MessageExceptionPart;
import com.company.product.socket.sending.dto.MessagePart;
import com.company.product.socket.sending.dto.outgoing.OutgoingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;
import com.company.product.socket.utils.MessagePartBlockUtils;
import com.company.product.socket.utils.MessageUtils;
import com.company.product.socket.utils.OutgoingMessageUtils;
import com.company.product.socket.utils.SocketUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * calls from a client module to a server module over TLS on this machine.
 */
class CallTest {
	/**
	 * a multipart payload: the server points both file fields at one file, and the test expects
	 * each field to end up at a received copy, while the plain field comes through unchanged.
	 */
	static class Upload {
		String name;
		File file;
		File copy;
		Object note = "note";
	}

	/**
	 * the HttpMessage marker changes how the object is sent: the test below expects the first
	 * block of its header to have the HTTP block type.
	 */
	static class HttpUpload extends Upload implements HttpMessage {
	}

	@TempDir
	File dir;

	/**
	 * set by the test thread and read by whichever thread calls processIncomingMessage, so it is
	 * volatile; when true, the server drops every request and the call can only time out or be
	 * aborted.
	 */
	private volatile boolean silent;

	private final ExampleModule server = new ExampleModule(new ExampleLogger("server")) {
		@Override
		protected void processIncomingMessage(ProcessIncomingMessageRequest request) {
			if (!silent)
				super.processIncomingMessage(request);
		}

		// the prefixes are cut off at fixed lengths, e.g. "exception:" is 10 characters, so
		// substring(10) of "exception:java.lang.StringBuilder" gives the class name, and "delete:"
		// is 7 characters, so substring(7) gives the path.
		@Override
		protected List<OutgoingPart> reply(String text) throws IllegalAccessException {
			if (text.equals("missing"))
				return OutgoingMessageUtils.toOutgoingParts(new File(dir, "missing.txt"), false, false, null, getLogger());
			if (text.equals("broken"))
				return OutgoingMessageUtils.toOutgoingParts(new IllegalStateException("broken", new Exception() {
					final Object notSerializable = new Object();
				}), false, false, null, getLogger());
			if (text.startsWith("exception:"))
				return exceptionPart(text.substring(10));
			if (text.startsWith("delete:"))
				return OutgoingMessageUtils.toOutgoingParts(new File(text.substring(7)), true, false, "custom.json", getLogger());
			if (text.startsWith("upload:")) {
				Upload upload = text.endsWith("http") ? new HttpUpload() : new Upload();
				upload.file = upload.copy = new File(dir, "photo.png");
				return OutgoingMessageUtils.toOutgoingParts(upload, false, true, null, getLogger());
			}
			return super.reply(text);
		}
	};
	private final RecordingLogger log = new RecordingLogger("client");
	private final ExampleModule client = new ExampleModule(log);
	private ExampleConnection[] connections;

	@BeforeEach
	void connect() throws Exception {
		// index 0 is the server's end and index 1 the client's end, so calls always go out on
		// connections[1].
		connections = Example.connect(server, client);
	}

	@AfterEach
	void close() {
		connections[1].terminateConnection();
		connections[0].terminateConnection();
	}

	/**
	 * every call in this class waits at most 10_000 for its reply, unless a test calls
	 * Example.call with its own wait time.
	 */
	private ExampleCall call(Object request, Class<?> returnedClass) throws InterruptedException {
		return Example.call(client, connections[1], request, returnedClass, 10_000);
	}

	/**
	 * an exception part of the named class whose serialized bytes hold a date instead of an exception.
	 */
	private static List<OutgoingPart> exceptionPart(String className) {
		// a serialized Date stands where the exception's bytes are expected, so the receiver can't
		// read them as the named class; for IllegalStateException the test expects an exception
		// rebuilt from the class name and "plain", and for StringBuilder an error object holding a
		// ClassCastException.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new Date(0));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		String json = SocketUtils.getSharedGsonInstance().toJson(new MessageExceptionPart()
				.setClassCanonicalName(className).setDetailedMessage("plain").setException(bytes.toByteArray()));
		// the EXCEPTION block is built directly from the JSON, so the usual serialization in
		// toOutgoingParts never sees the exception.
		return List.of(new OutgoingObject(MessagePartBlockUtils.toBlocks(MessagePart.BLOCK_TYPE.EXCEPTION,
				json.getBytes(StandardCharsets.UTF_8))));
	}

	private File write(String name, String content) throws IOException {
		return Files.writeString(dir.toPath().resolve(name), content).toFile();
	}

	@Test
	void aJsonCallOverManyBlocksGetsItsTypedReply() throws Exception {
		// 9000 characters go out and come back, upper-cased, in more than one block, and the reply
		// is parsed into the Reply record.
		assertEquals(new Reply("Y".repeat(9000), 9000), call("y".repeat(9000), Reply.class).getResponse());
	}

	@Test
	void aFileReplyArrivesWithItsExtensionAndName() throws Exception {
		File kept = write("report.csv", "a;b");
		// a plain path is the reply's file; the received temp file keeps the ".csv" extension, the
		// call reports the original name, and the source file stays because the delete flag is
		// false.
		ExampleCall plain = call(kept.getPath(), File.class);
		File received = (File) plain.getResponse();
		assertTrue(received.getName().endsWith(".csv"));
		assertEquals("a;b", Files.readString(received.toPath()));
		assertEquals("report.csv", plain.getResponseCustomFileName());
		assertTrue(kept.exists());

		File deleted = write("data.txt", "payload");
		ExampleCall custom = call("delete:" + deleted.getPath(), File.class);
		assertTrue(((File) custom.getResponse()).getName().endsWith(".json"));
		assertEquals("payload", Files.readString(((File) custom.getResponse()).toPath()));
		assertEquals("custom.json", custom.getResponseCustomFileName());
		assertFalse(deleted.exists());
	}

	@Test
	void multipartRepliesPointTheirFileFieldsAtTheReceivedFiles() throws Exception {
		File sent = write("photo.png", "image");
		for (Class<? extends Upload> type : List.of(Upload.class, HttpUpload.class)) {
			Upload received = (Upload) call("upload:" + type.getSimpleName().toLowerCase(), type).getResponse();
			assertEquals(type, received.getClass());
			// received files get an "upload_tenant_" prefix and keep the extension of the sent
			// file.
			assertTrue(received.file.getName().startsWith("upload_tenant_") && received.file.getName().endsWith(".png"));
			assertEquals("image", Files.readString(received.file.toPath()));
			assertEquals("image", Files.readString(received.copy.toPath()));
			assertEquals("note", received.note);
		}
		// a file part that fills its last block exactly is followed by the next part
		Files.write(sent.toPath(), new byte[MessagePartBlockUtils.BLOCK_SIZE_FILE]);
		// the file is exactly BLOCK_SIZE_FILE bytes, so its data fills its last block; copy is
		// read from the part that follows, so its length shows that the parts after the file were
		// still read.
		assertEquals(MessagePartBlockUtils.BLOCK_SIZE_FILE, ((Upload) call("upload:upload", Upload.class).getResponse()).copy.length());
		OutgoingObject header = (OutgoingObject) OutgoingMessageUtils.toOutgoingParts(new HttpUpload(), false, true, null, log).get(0);
		assertEquals(MessagePart.BLOCK_TYPE.HTTP.getValue(), header.getData()[0][0]);
		assertTrue(sent.exists());
	}

	@Test
	void exceptionsAndUnparsableRepliesReachTheCaller() throws Exception {
		// the server's ExampleModule.reply builds this exception for an empty text; the top stack
		// frame being "reply" shows that the server's stack trace reaches the caller.
		IllegalArgumentException thrown = (IllegalArgumentException) call("", Reply.class).getResponse();
		assertEquals("the request is empty", thrown.getMessage());
		assertEquals("reply", thrown.getStackTrace()[0].getMethodName());

		IllegalStateException plain = (IllegalStateException) call("exception:java.lang.IllegalStateException", Reply.class).getResponse();
		assertEquals("plain", plain.getMessage());
		ErrorRuntimeObject notThrowable = (ErrorRuntimeObject) call("exception:java.lang.StringBuilder", Reply.class).getResponse();
		assertInstanceOf(ClassCastException.class, notThrowable.getT());

		IllegalStateException rebuilt = (IllegalStateException) call("broken", Reply.class).getResponse();
		assertEquals("broken", rebuilt.getMessage());
		assertNull(rebuilt.getCause());

		// "abc" gets a Reply whose JSON can't be read as an Integer, so the caller gets an error
		// object that keeps the raw response text.
		ErrorRuntimeObject unparsed = (ErrorRuntimeObject) call("abc", Integer.class).getResponse();
		assertEquals("{\"text\":\"ABC\",\"length\":3}", unparsed.getResponseText());
	}

	@Test
	void aFileThatCannotBeReadFailsTheCallAndTheConnectionGoesOn() throws Exception {
		Object response = call("missing", File.class).getResponse();
		assertInstanceOf(IOException.class, response);
		assertEquals("the partner could not send the response", ((IOException) response).getMessage());
		// after the failed file reply, a second call on the same connection still gets its answer.
		assertEquals(new Reply("NEXT", 4), call("next", Reply.class).getResponse());
	}

	@Test
	void aCallWithoutReplyEndsAtItsWaitTimeOrWhenAborted() throws Exception {
		silent = true;
		// with the server silent and a wait time of only 300, the call ends with a
		// TimeoutException wrapped in an error object.
		ExampleCall late = Example.call(client, connections[1], "late", Reply.class, 300);
		assertInstanceOf(TimeoutException.class, ((ErrorRuntimeObject) late.getResponse()).getT());

		ExampleCall aborted = new ExampleCall("aborted", Reply.class, 600_000, client, connections[1]);
		aborted.start();
		CancellationException reason = new CancellationException();
		// the wait time of 600_000 is far too long to end the call; abortWithError ends it, and
		// the very exception passed in becomes the call's error.
		aborted.abortWithError(reason);
		aborted.join(10_000);
		assertSame(reason, ((ErrorRuntimeObject) aborted.getResponse()).getT());
	}

	@Test
	void threadNamesAndErrorTextsComeFromTheMessageBundle() throws Exception {
		// the client's end is closed first, so the call has no outgoing stream and fails at once,
		// while its thread name still holds the call id, the message id and the "example" action
		// that ExampleCall passes up.
		connections[1].terminateConnection();
		ExampleCall call = Example.call(client, connections[1], "hello", Reply.class, 600_000);
		assertEquals("processing-request-" + call.getId() + "-" + call.getMessageId() + "-example", call.getName());
		Throwable noStream = ((ErrorRuntimeObject) call.getResponse()).getT();
		assertInstanceOf(IOException.class, noStream);
		assertEquals("no outgoing socket for the message " + call.getMessageId(), noStream.getMessage());
	}

	@Test
	void debugModeLogsEveryIncomingMessage() throws Exception {
		client.setDebugMode(true, true);
		ExampleCall call = call("log", Reply.class);
		// the logged size is the length of the JSON text: {"text":"LOG","length":3} has 25
		// characters, so 25 bytes.
		assertTrue(log.logged("incoming " + call.getMessageId() + " (25 bytes): {\"text\":\"LOG\",\"length\":3}"));

		MessageUtils.LogEntry outgoing = MessageUtils.toLogEntry(OutgoingMessageUtils.toOutgoingParts(new Reply("A", 1), false, false, null, log), log);
		assertEquals("{\"text\":\"A\",\"length\":1}", outgoing.getText());
		// {"text":"A","length":1} is two characters shorter than the JSON above, so 23.
		assertEquals(23, outgoing.getDataLength());
	}
}
