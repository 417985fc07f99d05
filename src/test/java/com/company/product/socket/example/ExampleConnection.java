/*
 * reads the blocks that arrive on one TLS connection and sends its connection events, errors and
 * reading time as text lines, headed by the connection identifier, to the logger of its module.
 */
package com.company.product.socket.example;

import com.company.product.socket.ProxyModule;
import com.company.product.socket.handler.ReceivingDataFromSocketHandler;

import javax.net.ssl.SSLSocket;

/**
 * the caller's end of one TLS connection: reads the blocks that arrive on it.
 */
public class ExampleConnection extends ReceivingDataFromSocketHandler {

	public ExampleConnection(String connectionIdentifier, SSLSocket socket, ProxyModule proxyModule) {
		super(connectionIdentifier, socket, proxyModule);
	}

	private void print(String text) {
		getProxyModule().getLogger().info(getConnectionIdentifier() + ": " + text);
	}

	@Override
	protected void sendAuthenticationDataIfNeeded() {
		print("no authentication data to send");
	}

	@Override
	protected void logConnectionInfo(SSLSocket socket, String connectionIdentifier) {
		print("connected to " + socket.getInetAddress().getHostAddress());
	}

	@Override
	protected void logThreadInfo(String connectionIdentifier, String name) {
		print("reading in " + name);
	}

	/**
	 * the tests wait for "closed by the partner" when the other end closes the connection.
	 */
	@Override
	protected void processException(Throwable t) {
		print("closed by the partner: " + t);
	}

	@Override
	protected void processRetryConnection(Throwable t) {
		// the tests wait for "failed, to be connected again" followed by the error when an
		// unreadable object arrives.
		print("failed, to be connected again: " + t);
	}

	@Override
	protected void logDuration(long duration) {
		print("read for " + duration + " ms");
	}

	/**
	 * true only while a socket is set and not closed, so ending the connection makes it false.
	 */
	@Override
	public boolean isConnected() {
		SSLSocket socket = getClientSocket();
		return socket != null && !socket.isClosed();
	}
}
