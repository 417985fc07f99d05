/*
 * Abstract receiving thread for one SSL socket. initialize opens the object streams, limits
 * deserialization to the listed block types and lets the subclass log and authenticate. run then
 * reads blocks in a loop and hands each to the proxy module's incoming queue, tagged with host and
 * connection; if the input stream was never opened, run ends at once without reading. A read
 * failure is sorted by handleSocketException into a self close, a partner close or an error that
 * asks the subclass to retry; the socket is then closed and the last half-received message
 * destroyed.
 */
package com.company.product.socket.handler;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.socket.ProxyModule;
import com.company.product.socket.dto.SocketBlockDataDto;
import com.company.product.socket.dto.SocketBlockInfo;
import com.company.product.socket.utils.SocketUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import lombok.Getter;

import org.joda.time.DateTime;

@Getter
public abstract class ReceivingDataFromSocketHandler extends Thread {

	/**
	 * Null when built through the protected constructor, and set to null once
	 * closeSocketConnection has run, so getPartnerHostAddress then returns null.
	 */
	private SSLSocket clientSocket;

	private ObjectOutputStream out;
	private ObjectInputStream in;

	private final ProxyModule proxyModule;
	/**
	 * Volatile because terminateConnection sets it from another thread while run and
	 * handleSocketException read it.
	 */
	private volatile boolean closed;
	private final String connectionIdentifier;
	private final String peerHost;
	@Getter
	private final DateTime created = DateTime.now();
	/**
	 * Serializes teardown so concurrent callers do not close the same streams twice; a second
	 * caller finds clientSocket null and does nothing.
	 */
	private final Object LOCK = new Object();

	/**
	 * Checked by resolveClass: only these class names may be deserialized, and any other class in
	 * the stream fails with InvalidClassException before it is resolved.
	 */
	private static final Set<String> ACCEPTED_CLASSES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			SocketBlockDataDto.class.getName(),
			String.class.getName(),
			byte[].class.getName())));

	public ReceivingDataFromSocketHandler(String connectionIdentifier, SSLSocket clientSocket, ProxyModule proxyModule) {
		this.connectionIdentifier = connectionIdentifier;
		this.clientSocket = clientSocket;
		// Captured from the SSL session now, so it stays usable for the thread name and block tags
		// after the socket is closed and nulled.
		this.peerHost = clientSocket.getSession().getPeerHost();
		this.proxyModule = proxyModule;
	}

	/**
	 * For subclasses without a socket: clientSocket stays null, so closeSocketConnection skips all
	 * closing and getPartnerHostAddress returns null.
	 */
	protected ReceivingDataFromSocketHandler(String connectionIdentifier, String peerHost, ProxyModule proxyModule) {
		this.connectionIdentifier = connectionIdentifier;
		this.clientSocket = null;
		this.peerHost = peerHost;
		this.proxyModule = proxyModule;
	}

	public void initialize() throws Exception {
		try {
			// The output stream is created first because the ObjectInputStream constructor blocks
			// until it reads the header written by the peer's ObjectOutputStream; writing our
			// header first keeps both sides from waiting on each other.
			out = new ObjectOutputStream(clientSocket.getOutputStream());
			in = new ObjectInputStream(clientSocket.getInputStream()) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!ACCEPTED_CLASSES.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "unsupported block type");
					}
					return super.resolveClass(desc);
				}
			};
			logConnectionInfo(clientSocket, connectionIdentifier);
			sendAuthenticationDataIfNeeded();
		} catch (Throwable t) {
			closeSocketConnection();
			if (SocketUtils.isSocketClosed(t)) {
				proxyModule.getLogger().info("lib-socket-call.thread.receiving.closed.itself", t.toString());
			} else {
				proxyModule.getLogger().errorException(t);
			}
			throw t;
		}
	}

	protected abstract void sendAuthenticationDataIfNeeded() throws Exception;
	protected abstract void logConnectionInfo(SSLSocket socket, String connectionIdentifier);

	/**
	 * Each close is tried on its own so a failing one does not leave the others open; the nulled
	 * fields make run's loop see a null stream and stop.
	 */
	public void closeSocketConnection() {
		synchronized (LOCK) {
			if (clientSocket != null) {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Throwable t) {
					proxyModule.getLogger().errorException(t);
				}
				in = null;
				try {
					if (out != null) {
						out.close();
					}
				} catch (Throwable t) {
					proxyModule.getLogger().errorException(t);
				}
				out = null;
				try {
					if (clientSocket != null) {
						clientSocket.close();
					}
				} catch (Throwable t) {
					proxyModule.getLogger().errorException(t);
				}
				clientSocket = null;
			}
		}
	}

	public String getPartnerHostAddress() {
		// Reads the field once into a local, since closeSocketConnection may null it between the
		// check and the use.
		SSLSocket clientSocket = getClientSocket();
		return (clientSocket != null) ? clientSocket.getInetAddress().getHostAddress() : null;
	}

	@Override
	public void run() {
		long threadStart = System.currentTimeMillis();
		setName(Lang.get("lib-socket-call.thread.receiving.request", new Object[]{getId(), connectionIdentifier, peerHost}));
		logThreadInfo(connectionIdentifier, getName());
		String messageId = null;
		try {
			// The loop ends through a thrown exception, a cleared stream or the closed flag;
			// terminateConnection sets closed and closes the socket, which makes the blocked read
			// throw.
			while (!closed) {
				// read the field once, closeSocketConnection may clear it concurrently
				ObjectInputStream localIn = in;
				if (localIn == null) {
					break;
				}
				// Blocks until the next object arrives; a closed socket or end of stream surfaces
				// as an exception handled below.
				Object o = readNext(localIn);
				if (o instanceof SocketBlockDataDto) {
					// The last block's messageId is kept, so the message that a failure leaves
					// half-received can be destroyed.
					messageId = ((SocketBlockDataDto) o).getMessageId();
					proxyModule.putMessageToIncomingQueue(new SocketBlockInfo(peerHost, connectionIdentifier), (SocketBlockDataDto) o);
				} else {
					// A String or byte array passes the class filter but still ends the loop here,
					// and handleSocketException treats it as an error and asks for a retry.
					throw new FeatureNotSupportedException("unsupported block type");
				}
			}
		} catch (Throwable t) {
			// Each cleanup step is guarded separately so a failure while handling the exception
			// still lets the socket be closed.
			try {
				handleSocketException(t);
			} catch (Throwable t1) {
				proxyModule.getLogger().errorException(t1);
			}
			try {
				closeSocketConnection();
			} catch (Throwable t1) {
				proxyModule.getLogger().errorException(t1);
			}
		}
		// destroy only at the end of working thread, also when the loop ends without an exception
		if (messageId != null) {
			proxyModule.destroyIncomingMessage(messageId);
		}
		long duration = System.currentTimeMillis() - threadStart;
		logDuration(duration);
	}

	/**
	 * readUnshared returns an object that later back-references in the stream cannot point to, so
	 * each block is read as a separate object.
	 */
	protected Object readNext(ObjectInputStream in) throws Exception {
		return in.readUnshared();
	}

	protected abstract void logThreadInfo(String connectionIdentifier, String name);

	protected abstract void processException(Throwable t);

	protected abstract void processRetryConnection(Throwable t);

	protected abstract void logDuration(long duration);

	/**
	 * Only an EOFException counts as closed by the partner; any other failure takes the error and
	 * retry path.
	 */
	private boolean isClosedByPartner(Throwable t) {
		return (t instanceof EOFException);
	}

	/**
	 * Picks one outcome: an info log if terminateConnection ran, processException on a partner
	 * EOF, otherwise an error log plus processRetryConnection; anything these throw is logged, not
	 * propagated.
	 */
	private void handleSocketException(Throwable t) {
		try {
			// Captured before dispatch so an EOF after our own terminateConnection counts as a
			// close by itself, not by the partner.
			boolean wasClosedBySelf = closed;
			if (wasClosedBySelf) {
				proxyModule.getLogger().info("lib-socket-call.thread.receiving.closed.itself", t.toString());
			} else if (isClosedByPartner(t)) {
				processException(t);
			} else {
				getProxyModule().getLogger().errorException(t);
				processRetryConnection(t);
			}
			if (wasClosedBySelf) {
				closed = false;
			}
		} catch (Throwable t1) {
			if (getProxyModule() != null) {
				getProxyModule().getLogger().errorException(t1);
			}
		}
	}

	/**
	 * closed is set before the socket is closed, so when the blocked read then throws,
	 * handleSocketException sees it as a self close and does not retry.
	 */
	public void terminateConnection() {
		closed = true;
		closeSocketConnection();
	}

	public abstract boolean isConnected();

}
