package com.company.product.socket;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.socket.dto.ProcessIncomingMessageRequest;
import com.company.product.socket.dto.SocketBlockDataDto;
import com.company.product.socket.dto.SocketBlockInfo;
import com.company.product.socket.log.SocketCallLogger;
import com.company.product.socket.sending.MessageResponseHandler;
import com.company.product.socket.sending.dto.MessagePart;
import com.company.product.socket.sending.dto.incoming.IncomingFile;
import com.company.product.socket.sending.dto.incoming.IncomingMessage;
import com.company.product.socket.sending.dto.incoming.IncomingObject;
import com.company.product.socket.sending.dto.incoming.IncomingPart;
import com.company.product.socket.sending.dto.outgoing.OutgoingFile;
import com.company.product.socket.sending.dto.outgoing.OutgoingMessage;
import com.company.product.socket.sending.dto.outgoing.OutgoingObject;
import com.company.product.socket.sending.dto.outgoing.OutgoingPart;
import com.company.product.socket.utils.MessagePartBlockUtils;
import com.company.product.socket.utils.MessageUtils;

import jakarta.annotation.PreDestroy;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * common base class for server and client modules.
 */
public abstract class ProxyModule {
	/**
	 * max number of admitted messages per partition (target stream). a message
	 * holds its admission permit from being queued until its last block was
	 * written or it failed.
	 */
	private static final int MAX_QUEUE_SIZE_PER_PARTITION = 100;

	/**
	 * keep the per-partition model bounded for application-owned streams:
	 * an idle worker retires itself and the next message recreates it.
	 */
	private static final long PARTITION_IDLE_TIMEOUT_MS = 60_000L;

	/**
	 * one worker, queue and admission semaphore per target stream. inProgress is touched only by
	 * the worker thread; retiredIdle is read and written only under SHUTDOWN_LOCK.
	 */
	private static final class PartitionState {
		final ObjectOutputStream stream;
		final ArrayBlockingQueue<OutgoingMessage> queue;
		final ArrayDeque<OutgoingMessage> inProgress = new ArrayDeque<>();
		final Semaphore admission;
		final Object waitLock = new Object();
		volatile Thread worker;
		final AtomicBoolean alive = new AtomicBoolean(true);
		// set when the worker retired itself after being idle; distinguishes idle
		// retirement from shutdown in admission checks, so senders re-resolve the
		// partition instead of rejecting the message.
		boolean retiredIdle;

		PartitionState(ObjectOutputStream stream, int capacity) {
			this.stream = stream;
			this.queue = new ArrayBlockingQueue<>(capacity);
			this.admission = new Semaphore(capacity);
		}
	}

	private final Map<ObjectOutputStream, PartitionState> partitions = new ConcurrentHashMap<>();
	private volatile String workerThreadNameKey = "services.proxy.module.partition.worker";

	private static final long DEFAULT_SHUTDOWN_DRAIN_MS = 5_000L;

	/**
	 * guarded by synchronizing on the map itself.
	 */
	private final Map<String, IncomingMessage> incomingMessages;
	// keyed by message id: lookup on every response, no need to preserve insertion
	// order.
	private final Map<String, MessageResponseHandler> responseHandlers;

	protected volatile boolean isShutDown;
	protected volatile boolean debugMode = false;
	protected volatile boolean logApiRequestsInDebugMode = false;

	private final Object SHUTDOWN_LOCK = new Object();

	private SocketCallLogger logger;

	protected void setLogger(SocketCallLogger logger) {
		this.logger = logger;
	}

	public SocketCallLogger getLogger() {
		return logger;
	}

	/**
	 * initial state of the message maps and the shutdown flag.
	 */
	{
		this.incomingMessages = new HashMap<>();
		this.responseHandlers = new ConcurrentHashMap<>();
		this.isShutDown = false;
	}

	/**
	 * only partitions created afterwards use the new key.
	 */
	protected void setupThread(String keyName) {
		if (keyName != null)
			this.workerThreadNameKey = keyName;
	}

	/**
	 * call before exit.
	 * 
	 * stops accepting new messages, lets the per-partition workers finish their
	 * work for up to the default drain window and then fails every message that is
	 * still queued.
	 * 
	 * @param reason the message written to the info log.
	 */
	public void shutdown(String reason) {
		shutdown(reason, DEFAULT_SHUTDOWN_DRAIN_MS);
	}

	/**
	 * removes the idle/dead partition for the stream and fails its pending work.
	 */
	public void cleanupPartition(ObjectOutputStream targetStream) {
		if (targetStream == null)
			return;

		PartitionState state;

		synchronized (SHUTDOWN_LOCK) {
			state = partitions.remove(targetStream);
			if (state != null)
				state.alive.set(false);
		}

		if (state == null)
			return;

		synchronized (state.waitLock) {
			state.waitLock.notifyAll();
		}

		// wakes senders blocked in acquire; they then see alive false and reject. the extra
		// permits go to a state that admits nothing more.
		state.admission.release(MAX_QUEUE_SIZE_PER_PARTITION);

		OutgoingMessage msg;
		// the worker keeps draining after alive is cleared, so it races this loop for queued
		// messages; poll hands each message to only one of them.
		while ((msg = state.queue.poll()) != null) {
			closeAllFiles(msg);
			responseHandlers.remove(msg.getMessageId());
			state.admission.release();
			invokeMessageCallback(msg, false);
		}
	}

	/**
	 * same as {@link #shutdown(String)} but with an explicit drain window
	 * (milliseconds to let the per-partition workers finish writing their queued
	 * messages before the rest is failed).
	 */
	public void shutdown(String reason, long drainTimeoutMs) {
		// the flag is set under the lock senders enqueue under, so nothing is queued after this
		// point and the sweep below sees every leftover message.
		synchronized (SHUTDOWN_LOCK) {
			if (isShutDown) {
				return;
			}

			this.isShutDown = true;
		}

		// requires setLogger to have been called before.
		logger.info(reason);

		// wake every blocked admission/worker, then give the per-partition workers
		// a bounded window to finish writing their current (non-aborted) message so
		// already-admitted work drains instead of failing with "shutting down".
		List<PartitionState> states = new ArrayList<>(partitions.values());

		for (PartitionState state : states) {
			state.alive.set(false);
			synchronized (state.waitLock) {
				state.waitLock.notifyAll();
			}
			state.admission.release(MAX_QUEUE_SIZE_PER_PARTITION);
		}

		if (drainTimeoutMs > 0) {
			// one deadline shared by all workers: with 5000 ms and a first join that takes 4000
			// ms, the remaining workers get 1000 ms together.
			long deadline = System.currentTimeMillis() + drainTimeoutMs;
			for (PartitionState state : states) {
				Thread worker = state.worker;
				// a worker that calls shutdown from a message callback must not join itself; it
				// would sit out the whole window.
				if (worker == null || Thread.currentThread() == worker)
					continue;

				long left = deadline - System.currentTimeMillis();
				if (left <= 0)
					break;
				try {
					worker.join(left);
				} catch (InterruptedException ignored) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}

		// anything still queued after the drain window is failed, files closed.
		List<OutgoingMessage> aborted = new ArrayList<>();
		// only the queues are swept; messages already in inProgress stay with their worker.
		for (PartitionState state : states) {
			OutgoingMessage msg;
			while ((msg = state.queue.poll()) != null) {
				state.admission.release();
				aborted.add(msg);
			}
		}

		if (!aborted.isEmpty()) {
			for (OutgoingMessage msg : aborted) {
				closeAllFiles(msg);
				responseHandlers.remove(msg.getMessageId());
				invokeMessageCallback(msg, false);
			}
			logger.info("services.proxy.module.shutdown.swept", String.valueOf(aborted.size()));
		}
	}

	/**
	 * is to put the message to the message queue for sending it.
	 * 
	 * @param callBack           the object to get the callback about the results of
	 *                           sending the messages. uses
	 *                           {@link MessageResponseHandler#processResponse(ProcessIncomingMessageRequest)}
	 *                           to get the answer.
	 * @param messageToSendQueue the message itself to send
	 */
	public void putMessageToOutgoingQueue(
			@N MessageResponseHandler callBack,
			OutgoingMessage messageToSendQueue) {
		ObjectOutputStream targetStream = (messageToSendQueue == null) ? null : messageToSendQueue.getTargetStream();

		if (targetStream == null) {
			logger.warn("services.proxy.module.no.target.stream",
					(messageToSendQueue != null) ? messageToSendQueue.getMessageId() : "<null>");
			rejectOutgoingMessage(callBack, messageToSendQueue);
			return;
		}

		PartitionState state = null;
		boolean permitAcquired = false;

		while (true) {
			boolean shuttingDown;

			synchronized (SHUTDOWN_LOCK) {
				shuttingDown = isShutDown;
				if (!shuttingDown) {
					// createPartition, which starts the worker, runs while SHUTDOWN_LOCK is held,
					// so no partition is created after shutdown has set the flag.
					state = partitions.computeIfAbsent(targetStream, this::createPartition);
					// a dead state can still be indexed between alive being cleared and the
					// worker's finally removing it; drop it and retry so computeIfAbsent creates a
					// new one.
					if (!state.alive.get()) {
						partitions.remove(targetStream, state);
						continue;
					}
				}
			}

			if (shuttingDown) {
				rejectOutgoingMessage(callBack, messageToSendQueue);
				return;
			}

			try {
				// admission: bounds the number of pending messages for this partition before
				// the queue.
				state.admission.acquire();
				permitAcquired = true;
				synchronized (SHUTDOWN_LOCK) {
					// the permit was taken on a partition that retired while this sender waited;
					// hand it back and resolve a fresh partition.
					if (!isShutDown && state.retiredIdle) {
						state.admission.release();
						permitAcquired = false;
						continue;
					}

					shuttingDown = isShutDown || !state.alive.get();
					if (shuttingDown) {
						state.admission.release();
						permitAcquired = false;
					} else {
						// registered before the put so that a response arriving as soon as the
						// last block is written finds its handler.
						if (callBack != null)
							this.responseHandlers.put(messageToSendQueue.getMessageId(), callBack);
						// each admitted message holds a permit until it finishes, so queue plus
						// inProgress never exceed the capacity and this put does not wait for
						// space.
						state.queue.put(messageToSendQueue);
					}
				}

				if (shuttingDown) {
					rejectOutgoingMessage(callBack, messageToSendQueue);
					return;
				}

				synchronized (state.waitLock) {
					state.waitLock.notifyAll();
				}

				return;
			} catch (InterruptedException e) {
				if (permitAcquired && state != null)
					state.admission.release();

				// the message was not accepted for sending: drop the registered callback
				// so a later response for this id cannot complete it with a stale handler.
				if (callBack != null)
					this.responseHandlers.remove(messageToSendQueue.getMessageId());

				Thread.currentThread().interrupt();
				logger.errorException(e);
				return;
			}
		}
	}

	private void rejectOutgoingMessage(@N MessageResponseHandler callBack, OutgoingMessage msg) {
		if (callBack != null && msg != null)
			this.responseHandlers.remove(msg.getMessageId());
		closeAllFiles(msg);
		invokeMessageCallback(msg, false);
	}

	private PartitionState createPartition(ObjectOutputStream targetStream) {
		PartitionState state = new PartitionState(targetStream, MAX_QUEUE_SIZE_PER_PARTITION);
		// the worker is stored before start so shutdown can join it; daemon so it does not keep
		// the JVM alive.
		Thread worker = new Thread(() -> partitionWorkerLoop(state));
		state.worker = worker;
		// the identity hash tells the workers of different streams apart in the thread name.
		worker.setName(Lang.get(workerThreadNameKey, new Object[] { worker.getId() }) + "/p"
				+ System.identityHashCode(targetStream));
		worker.setDaemon(true);
		worker.start();
		return state;
	}

	private boolean hasWork(PartitionState state) {
		return !state.queue.isEmpty() || !state.inProgress.isEmpty();
	}

	protected long getPartitionIdleTimeoutMs() {
		return PARTITION_IDLE_TIMEOUT_MS;
	}

	/**
	 * per-partition (per {@link ObjectOutputStream}) worker thread. sends the
	 * blocks of the admitted messages of its partition and retires itself after
	 * the idle timeout. idle state is private to this worker and has no busy-wait.
	 */
	private void partitionWorkerLoop(PartitionState state) {
		try {
			// parsed as (!isShutDown && alive) || hasWork: after shutdown or cleanup the worker
			// keeps writing until its queue and inProgress are empty.
			while (!isShutDown && state.alive.get() || hasWork(state)) {
				// drain everything currently available for this partition.
				while (hasWork(state))
					sendNextFromPartition(state);

				if (isShutDown || !state.alive.get())
					return;

				// overridable; zero makes wait block until notified, and a negative value makes
				// wait throw, which ends the worker through the catch below.
				long idleTimeoutMs = getPartitionIdleTimeoutMs();
				boolean timedOut = false;

				synchronized (state.waitLock) {
					// the queue is checked under waitLock, and senders notify under waitLock after
					// their put. a message queued after the drain either shows up here or its
					// notify arrives once this worker is already waiting, so no wakeup is lost.
					if (state.queue.isEmpty() && state.alive.get() && !isShutDown) {
						long startedAt = System.currentTimeMillis();
						try {
							state.waitLock.wait(idleTimeoutMs);
						} catch (InterruptedException ignore) {
							// interrupted: re-check the queue without busy-waiting.
						}

						long elapsed = System.currentTimeMillis() - startedAt;
						// a notify or spurious wakeup before the timeout is not idle retirement;
						// the loop just runs again.
						timedOut = (elapsed >= idleTimeoutMs) && state.queue.isEmpty();
					}
				}

				if (timedOut) {
					synchronized (SHUTDOWN_LOCK) {
						// re-checked under SHUTDOWN_LOCK because senders enqueue under the same
						// lock; the compareAndSet lets only one path mark this state dead.
						if (!isShutDown && state.queue.isEmpty()
								&& state.alive.compareAndSet(true, false)) {
							// mark the idle retirement before removing from the index, so
							// any sender that already read this state disambiguates it and
							// re-resolves instead of stranding on a dying partition.
							state.retiredIdle = true;
							partitions.remove(state.stream, state);
							return;
						}
					}
				}
			}
		} catch (Throwable t) {
			logger.errorException(t);
		} finally {
			state.alive.set(false);
			// the two-argument remove drops only this state, never a newer partition already
			// created for the same stream.
			partitions.remove(state.stream, state);
		}
	}

	/**
	 * each call moves at most one queued message into inProgress and writes one block of the head
	 * message, which goes back to the tail if unfinished, so the messages of one partition
	 * interleave block by block. example: queue [a (3 blocks), b (1 block)] is written as a1, a2,
	 * b1, a3.
	 */
	private void sendNextFromPartition(PartitionState state) {
		OutgoingMessage msg = null;
		try {
			OutgoingMessage fromQueue = state.queue.poll();
			if (fromQueue != null)
				state.inProgress.addLast(fromQueue);

			msg = state.inProgress.pollFirst();
			if (msg == null)
				return;

			SocketBlockDataDto bd;

			if (msg.getParts() == null || msg.getParts().isEmpty()) {
				bd = createEmptyBlockData(msg.getMessageId(), msg.getBlockIndex());
				bd.setLast(true);
			} else {
				OutgoingPart part = msg.getParts().get(msg.getCurrentPart());
				if (part instanceof OutgoingObject) {
					bd = createObjectBlockData(msg, (OutgoingObject) part);
				} else if (part instanceof OutgoingFile) {
					bd = createFileBlockData(msg, (OutgoingFile) part);
				} else {
					throw new FeatureNotSupportedException("block type is not supported");
				}

				// a file part that ended on a full block reads -1 on the next turn and yields no
				// block; with parts left, the message only moves to the tail.
				if (bd == null && msg.getCurrentPart() < msg.getParts().size()) {
					// the file part ended with its last full block: the next part follows in the next turn
					state.inProgress.addLast(msg);
					return;
				}

				if (bd == null) {
					bd = createEmptyBlockData(msg.getMessageId(), msg.getBlockIndex());
					bd.setLast(true);
				} else
					bd.setLast(msg.getCurrentPart() == msg.getParts().size());
			}

			// all reads are done, so the files are closed before the write, even if the write then
			// fails.
			if (bd.isLast()) {
				// the message is finished: close its file parts
				closeAllFiles(msg);
			}

			ObjectOutputStream out = msg.getTargetStream();
			if (out != null) {
				// serializes with any other code that writes to the same stream under its monitor.
				synchronized (out) {
					out.writeUnshared(bd);
					// reset clears the stream's handle table so it does not keep every written
					// block reachable, and later writes are not turned into back-references.
					out.reset();
				}
			} else {
				logger.warn("proxy module: empty output stream, skipping message write.");
			}

			if (bd.isLast()) {
				// the permit is released only with the last block or on failure, so it also covers
				// the time a message waits in inProgress.
				state.admission.release();
				invokeMessageCallback(msg, true);
			} else
				state.inProgress.addLast(msg);
		} catch (Throwable t) {
			logger.errorException(t);
			closeAllFiles(msg);

			if (msg != null) {
				state.admission.release();
				this.responseHandlers.remove(msg.getMessageId());
			}

			invokeMessageCallback(msg, false);
		}
	}

	/**
	 * an unknown id does nothing.
	 */
	public void destroyIncomingMessage(String messageId) {
		IncomingMessage incomingMessage;

		synchronized (this.incomingMessages) {
			incomingMessage = this.incomingMessages.remove(messageId);
		}

		if (incomingMessage != null) {
			// close all file streams
			List<IncomingPart> parts = incomingMessage.getParts();
			if (parts != null) {
				for (IncomingPart part : parts) {
					if (part instanceof IncomingFile) {
						((IncomingFile) part).close();
					}
				}
			}
		}
	}

	/**
	 * collects an incoming block; the message is routed after its last block.
	 */
	public void putMessageToIncomingQueue(SocketBlockInfo blockInfo, SocketBlockDataDto block) throws IOException {
		IncomingMessage incomingMessage = null;
		String messageId = (block == null) ? null : block.getMessageId();

		try {
			// a null block throws here and surfaces as IOException; messageId stays null, so no
			// map entry is touched.
			byte[] blockData = block.getData();
			MessagePart.BLOCK_TYPE blockType = detectBlockType(blockData);

			if (blockData != null && blockType == null)
				throw new FeatureNotSupportedException("the non-empty block must have proper type");

			if (!block.isLast()) {
				if (blockType == null) {
					throw new FeatureNotSupportedException("the non-last block cannot be empty");
				} else if (blockType == MessagePart.BLOCK_TYPE.ERROR) {
					throw new FeatureNotSupportedException("the error part must be the last");
				}
			}

			synchronized (this.incomingMessages) {
				incomingMessage = this.incomingMessages.get(messageId);

				if (incomingMessage == null) {
					incomingMessage = new IncomingMessage().setMessageId(messageId)
							.setCurrentPart(0).setParts(new ArrayList<>());

					// a message whose first block is also its last never enters the map.
					if (!block.isLast())
						this.incomingMessages.put(messageId, incomingMessage);
				} else if (block.isLast()) {
					this.incomingMessages.remove(messageId);
				}
			}

			if (blockType != null) {
				// append as a part; the ERROR block is the type byte alone
				if (blockData.length <= MessagePart.BLOCK_HEADER_SIZE && blockType != MessagePart.BLOCK_TYPE.ERROR)
					throw new FeatureNotSupportedException("invalid file block length");

				// any type but CONTINUE starts a new part: the previous file stream is closed and
				// currentPart moves on, except for the first part, which stays at 0.
				if (blockType != MessagePart.BLOCK_TYPE.CONTINUE) {
					if (incomingMessage.getInitialBlockType() == MessagePart.BLOCK_TYPE.FILE_DATA) {
						IncomingFile part = (IncomingFile) incomingMessage.getParts()
								.get(incomingMessage.getCurrentPart());
						part.closeStream();
					}

					incomingMessage.setInitialBlockType(blockType);

					if (!incomingMessage.getParts().isEmpty())
						incomingMessage.setCurrentPart(incomingMessage.getCurrentPart() + 1);
				}

				List<IncomingPart> parts = incomingMessage.getParts();

				if (incomingMessage.getInitialBlockType() == MessagePart.BLOCK_TYPE.FILE_DATA) {
					// currentPart equal to parts.size() means the current part is not created yet.
					if (incomingMessage.getCurrentPart() == parts.size()) {
						File temporaryFile = null;
						BufferedOutputStream fos = null;

						try {
							// create the new file and open its output stream
							temporaryFile = MessageUtils.createTemporaryFileForFilePart();
							fos = new BufferedOutputStream(Files.newOutputStream(temporaryFile.toPath()), MessagePartBlockUtils.BLOCK_SIZE_FILE);
							parts.add(new IncomingFile(temporaryFile, fos));
							// the IncomingFile now owns the stream; clearing the local limits the
							// finally cleanup to a failed creation or add.
							fos = null;
						} finally {
							// don't worry about this: streams will be closed and the file deleted.
							if (fos != null) {
								IOUtils.closeQuietly(fos);
								FileUtils.deleteQuietly(temporaryFile);
							}
						}
					}

					// append the new incoming data to the previous file part data
					IncomingFile part = (IncomingFile) parts.get(incomingMessage.getCurrentPart());
					// the header bytes are skipped; only the payload goes into the file.
					part.getFileStream().write(blockData, MessagePart.BLOCK_HEADER_SIZE, blockData.length - MessagePart.BLOCK_HEADER_SIZE);

					if (block.isLast())
						part.closeStream();
				} else if (incomingMessage.getInitialBlockType() == MessagePart.BLOCK_TYPE.ERROR) {
					parts.add(new IncomingObject(incomingMessage.getInitialBlockType(), new ArrayList<>()));
				} else {
					if (incomingMessage.getCurrentPart() == parts.size()) {
						parts.add(new IncomingObject(incomingMessage.getInitialBlockType(), new ArrayList<>()));
					}

					IncomingObject part = (IncomingObject) parts.get(incomingMessage.getCurrentPart());
					// object parts keep each block whole, type byte included.
					part.getData().add(blockData);
				}
			}

			if (block.isLast()) {
				// file streams are closed before routing so the handler sees complete files.
				closeAllStreams(incomingMessage);

				//or send to controller or process it here
				if (debugMode && logApiRequestsInDebugMode) {
					logIncomingMessage(incomingMessage);
				}

				routeIncomingMessage(new ProcessIncomingMessageRequest(blockInfo.getSourceHost(),
						blockInfo.getConnectionIdentifier(), messageId, incomingMessage.getParts()));
			}
		} catch (Throwable t) {
			if (messageId != null) {
				synchronized (this.incomingMessages) {
					this.incomingMessages.remove(messageId);
				}
			}

			closeAllFiles(incomingMessage);

			throw new IOException(t);
		}
	}

	private void logIncomingMessage(IncomingMessage incomingMessage) {
		MessageUtils.LogEntry logEntry = MessageUtils.toLogEntry(
				incomingMessage.getParts(),
				logger);

		logIncomingMessage(incomingMessage.getMessageId(), logEntry.getText(), logEntry.getDataLength());
	}

	private MessagePart.BLOCK_TYPE detectBlockType(byte[] block) {
		return (block == null || block.length == 0) ? null : MessagePart.BLOCK_TYPE.fromValue(block[0]);
	}

	protected abstract void logIncomingMessage(String messageId, String partText, long dataLength);

	private void routeIncomingMessage(ProcessIncomingMessageRequest incomingMessage) {
		// handlers are one-shot: a complete message whose id has a handler goes to it, any other
		// to processIncomingMessage.
		MessageResponseHandler responseReceiver = this.responseHandlers.remove(incomingMessage.getMessageId());

		if (responseReceiver != null) {
			responseReceiver.processResponse(incomingMessage);
		} else {
			processIncomingMessage(incomingMessage);
		}
	}

	protected abstract void processIncomingMessage(ProcessIncomingMessageRequest incomingMessage);

	private void invokeMessageCallback(OutgoingMessage msg, boolean success) {
		if (msg != null && msg.getOnMessageWriteFinished() != null) {
			// callback exceptions are logged and swallowed so the worker loop keeps going.
			try {
				msg.getOnMessageWriteFinished().execute(success);
			} catch (Throwable t) {
				logger.errorException(t);
			}
		}
	}

	private void closeAllFiles(OutgoingMessage msg) {
		if (msg != null && msg.getParts() != null) {
			for (OutgoingPart part : msg.getParts()) {
				if (part instanceof OutgoingFile) {
					((OutgoingFile) part).close();
				}
			}
		}
	}

	private void closeAllStreams(IncomingMessage msg) {
		if (msg != null && msg.getParts() != null) {
			for (IncomingPart part : msg.getParts()) {
				if (part instanceof IncomingFile) {
					((IncomingFile) part).closeStream();
				}
			}
		}
	}

	private void closeAllFiles(IncomingMessage msg) {
		if (msg != null && msg.getParts() != null) {
			for (IncomingPart part : msg.getParts()) {
				if (part instanceof IncomingFile) {
					((IncomingFile) part).close();
				}
			}
		}
	}

	private SocketBlockDataDto createObjectBlockData(OutgoingMessage msg,
			OutgoingObject part) {
		int currentBlockInPart = msg.getCurrentBlockInPart();
		byte[][] partData = part.getData();
		boolean emptyPartData = partData == null || partData.length == 0;
		// an empty part still sends one block with null data and advances. example: three rows
		// give blocks for rows 0, 1 and 2, and the part advances after row 2.
		boolean lastBlockInThisPart = emptyPartData || (currentBlockInPart == partData.length - 1);
		SocketBlockDataDto blockData = new SocketBlockDataDto().setData(emptyPartData ? null : partData[currentBlockInPart])
				.setMessageId(msg.getMessageId())
				.setOrder(msg.getBlockIndex());

		if (lastBlockInThisPart) {
			msg.setCurrentPart(msg.getCurrentPart() + 1).setCurrentBlockInPart(0);
		} else
			msg.setCurrentBlockInPart(currentBlockInPart + 1);

		msg.setBlockIndex(msg.getBlockIndex() + 1);

		return blockData;
	}

	private SocketBlockDataDto createFileBlockData(OutgoingMessage msg, OutgoingFile part) {
		int currentBlockInPart = msg.getCurrentBlockInPart();
		
		/*
		 * when set to TRUE, the file stream has ended with this read and the next
		 * block belongs to the next part.
		 */
		boolean lastBlockInThisPart = false;

		/*
		 * when set to TRUE, reading failed: the ERROR block is sent and the remaining
		 * parts of the message are skipped.
		 */
		boolean forceLastPart = false;

		byte[] buffer = new byte[MessagePart.BLOCK_HEADER_SIZE + MessagePartBlockUtils.BLOCK_SIZE_FILE];
		byte[] data = null;

		try {
			// read 1MB (max) data as it is to improve memory usage
			buffer[0] = (currentBlockInPart == 0) ? MessagePart.BLOCK_TYPE.FILE_DATA.getValue()
					: MessagePart.BLOCK_TYPE.CONTINUE.getValue();
			// a full read cannot tell whether the stream ended, so the end shows as -1 on the next
			// call and no block is made. example: a file of 2.5 blocks gives FILE_DATA, CONTINUE
			// and a half CONTINUE; a file of exactly 2 blocks gives two full blocks and then null.
			// an empty file part produces no block.
			int bytesRead = part.getStream().read(buffer, MessagePart.BLOCK_HEADER_SIZE, MessagePartBlockUtils.BLOCK_SIZE_FILE);

			if (bytesRead == -1) {
				lastBlockInThisPart = true;
			} else if (bytesRead != MessagePartBlockUtils.BLOCK_SIZE_FILE) {
				// this is the last block only if it is not full.
				// otherwise we need one more read invocation to know that stream has ended.
				data = new byte[MessagePart.BLOCK_HEADER_SIZE + bytesRead];
				System.arraycopy(buffer, 0, data, 0, MessagePart.BLOCK_HEADER_SIZE + bytesRead);
				lastBlockInThisPart = true;
			} else {
				// make data point to the 1MB buffer
				data = buffer;
			}
		} catch (Throwable t) {
			forceLastPart = true;
			// the ERROR block is the type byte alone, which the receiver accepts without payload.
			data = new byte[] { MessagePart.BLOCK_TYPE.ERROR.getValue() };
			logger.errorException(t);
		}

		SocketBlockDataDto blockData = null;

		if (data != null) {
			blockData = new SocketBlockDataDto().setData(data).setMessageId(msg.getMessageId())
					.setOrder(msg.getBlockIndex());
			// the order advances only when a block is actually produced.
			msg.setBlockIndex(msg.getBlockIndex() + 1);
		}

		if (forceLastPart)
			msg.setCurrentPart(msg.getParts().size()).setCurrentBlockInPart(0);
		else if (lastBlockInThisPart)
			msg.setCurrentPart(msg.getCurrentPart() + 1).setCurrentBlockInPart(0);
		else
			msg.setCurrentBlockInPart(currentBlockInPart + 1);

		return blockData;
	}

	private SocketBlockDataDto createEmptyBlockData(String messageId, int order) {
		return new SocketBlockDataDto().setData(null).setOrder(order).setMessageId(messageId);
	}

	public abstract void handleHandshakeError(String connectionIdentifier, Throwable error);

	@PreDestroy
	public void destroyMe() {
		shutdown("services.proxy.module.send.stop.signal");
	}

	public void setDebugMode(boolean debugMode, boolean logApiRequestsInDebugMode) {
		this.debugMode = debugMode;
		this.logApiRequestsInDebugMode = logApiRequestsInDebugMode;
	}
}
