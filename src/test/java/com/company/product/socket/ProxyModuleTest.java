/*
 * checks the client module's outgoing queue, where a worker thread writes the queued messages for
 * each target stream and runs each message's write-finished callback. The server ignores every
 * request, so the tests only see what the client writes. A callback can hold the worker inside it
 * on latches, which keeps later messages queued while a test shuts the module down, cleans up a
 * partition or waits for an idle worker to end. Each test reads the outcome of a message from the
 * future that send completes with its success flag.
 */
package com.company.product.socket;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.socket.dto.ProcessIncomingMessageRequest;
import com.company.product.socket.example.Example;
import com.company.product.socket.example.ExampleConnection;
import com.company.product.socket.example.ExampleLogger;
import com.company.product.socket.example.ExampleModule;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessageCallback;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * the client module's partition workers, writing to a server module that doesn't answer.
 */
class ProxyModuleTest {
	/**
	 * the server answers nothing, so nothing comes back to the client during these tests.
	 */
	private final ExampleModule server = new ExampleModule(new ExampleLogger("server")) {
		@Override
		protected void processIncomingMessage(ProcessIncomingMessageRequest request) {
		}
	};
	private final RecordingLogger log = new RecordingLogger("client");
	/**
	 * a short idle time of 200 lets a worker with no queued messages end within the test, so the
	 * next message needs a new worker thread.
	 */
	private final ExampleModule client = new ExampleModule(log) {
		@Override
		protected long getPartitionIdleTimeoutMs() {
			return 200;
		}
	};
	private ExampleConnection[] connections;

	@BeforeEach
	void connect() throws Exception {
		connections = Example.connect(server, client);
	}

	@AfterEach
	void close() {
		connections[1].terminateConnection();
		connections[0].terminateConnection();
	}

	private CompletableFuture<Boolean> send(OutgoingMessageCallback callback) {
		CompletableFuture<Boolean> written = new CompletableFuture<>();
		// the callback given by the test runs before the future completes, so a holding callback
		// also holds the future until its latch opens.
		client.putMessageToOutgoingQueue(null, new OutgoingMessage().setMessageId(UUID.randomUUID().toString())
				.setTargetStream(connections[1].getOut()).setOnMessageWriteFinished(success -> {
					if (callback != null)
						callback.execute(success);
					written.complete(success);
				}));
		return written;
	}

	/**
	 * a callback that holds the partition's worker until the latch opens.
	 */
	private static OutgoingMessageCallback holding(CountDownLatch writing, CountDownLatch release) {
		// counting down writing tells the test that the worker is inside this callback; the worker
		// then stays there until release opens, and an interrupt only sets the thread's flag
		// again.
		return success -> {
			writing.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		};
	}

	private static boolean result(CompletableFuture<Boolean> written) throws Exception {
		return written.get(10, TimeUnit.SECONDS);
	}

	@Test
	void shutdownDrainsThenFailsWhatIsStillQueuedAndRefusesNewMessages() throws Exception {
		CountDownLatch writingFirst = new CountDownLatch(1), releaseFirst = new CountDownLatch(1);
		CountDownLatch writingSecond = new CountDownLatch(1), releaseSecond = new CountDownLatch(1);
		CompletableFuture<Boolean> first = send(holding(writingFirst, releaseFirst));
		writingFirst.await();
		// the first message's worker is held in its callback, so the second and third stay queued
		// behind it.
		CompletableFuture<Boolean> second = send(holding(writingSecond, releaseSecond));
		CompletableFuture<Boolean> third = send(null);

		Thread shutdown = new Thread(() -> client.shutdown("the test stops the client", 500));
		shutdown.start();
		// the first worker is released only after shutdown has begun, so the module is already
		// shutting down when the worker takes the next message.
		while (!client.isShutDown)
			Thread.sleep(10);
		releaseFirst.countDown();
		shutdown.join();

		// the third message was still queued when shutdown gave up waiting, so it is failed and
		// the sweep is logged; any message sent after shutdown is refused at once.
		assertFalse(result(third));
		assertFalse(result(send(null)));
		assertTrue(log.logged("services.proxy.module.shutdown.swept"));
		releaseSecond.countDown();
		assertTrue(result(first));
		assertTrue(result(second));
	}

	@Test
	void partitionsAreCleanedUpRetiredAndStartedAgain() throws Exception {
		CompletableFuture<Boolean> noTarget = new CompletableFuture<>();
		// a message without a target stream can't be written, and its callback gets false.
		client.putMessageToOutgoingQueue(null, new OutgoingMessage().setMessageId("no-target").setOnMessageWriteFinished(noTarget::complete));
		assertFalse(result(noTarget));

		CountDownLatch writing = new CountDownLatch(1), release = new CountDownLatch(1);
		CompletableFuture<Boolean> held = send(holding(writing, release));
		writing.await();
		CompletableFuture<Boolean> queued = send(null);
		// cleaning up the partition fails the message still queued for the stream, while the one
		// whose callback is running still finishes with true.
		client.cleanupPartition(connections[1].getOut());
		assertFalse(result(queued));
		release.countDown();
		assertTrue(result(held));

		CompletableFuture<Thread> firstWorker = new CompletableFuture<>();
		assertTrue(result(send(success -> firstWorker.complete(Thread.currentThread()))));
		// the worker that ran this callback ends once it has been idle for 200, and the next
		// message is run by a different thread.
		firstWorker.get().join(10_000);
		assertFalse(firstWorker.get().isAlive());
		CompletableFuture<Thread> nextWorker = new CompletableFuture<>();
		assertTrue(result(send(success -> nextWorker.complete(Thread.currentThread()))));
		assertNotSame(firstWorker.get(), nextWorker.get());
	}
}
