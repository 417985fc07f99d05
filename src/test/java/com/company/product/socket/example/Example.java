package com.company.product.socket.example;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.concurrent.FutureTask;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * a server module and a client module on this machine: the client sends one call for each argument and prints the
 * reply.
 */
public class Example {
	private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

	public static void main(String[] args) throws Exception {
		ExampleModule server = new ExampleModule(new ExampleLogger("server"));
		ExampleModule client = new ExampleModule(new ExampleLogger("client"));
		ExampleConnection[] connections = connect(server, client);

		for (String text : args)
			System.out.println("reply to '" + text + "': " + call(client, connections[1], text, ExampleModule.Reply.class, 10_000).getResponse());

		client.shutdown("the example client stops");
		server.shutdown("the example server stops");
		connections[1].terminateConnection();
		connections[0].terminateConnection();
	}

	/**
	 * sends one call on the connection and waits until it has ended.
	 */
	public static ExampleCall call(ExampleModule module, ExampleConnection connection, Object request,
			Class<?> returnedClass, int maxWaitTime) throws InterruptedException {
		ExampleCall call = new ExampleCall(request, returnedClass, maxWaitTime, module, connection);
		call.start();
		// The join has no limit; the call's maxWaitTime is what ends a call that gets no reply.
		call.join();
		return call;
	}

	/**
	 * connects the client module to the server module over TLS on the loopback address.
	 * 
	 * @return the server's end and the client's end of the connection.
	 */
	public static ExampleConnection[] connect(ExampleModule server, ExampleModule client) throws Exception {
		SSLContext tls = tls();
		// Port 0 lets the system choose a free port; the backlog is 1 and only the loopback
		// address is used.
		try (SSLServerSocket listener = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 1,
				InetAddress.getLoopbackAddress())) {
			// Accept blocks until the client connects, and opening one end's object streams waits
			// for the other end, so the server end is opened on another thread.
			FutureTask<ExampleConnection> accepted = new FutureTask<>(() -> server.open((SSLSocket) listener.accept()));
			new Thread(accepted).start();
			ExampleConnection clientEnd = client.open(
					(SSLSocket) tls.getSocketFactory().createSocket(listener.getInetAddress(), listener.getLocalPort()));
			// Closing the listener leaves the accepted connection open.
			return new ExampleConnection[] { accepted.get(), clientEnd };
		}
	}

	/**
	 * TLS with the self-signed certificate of example.p12, which both ends trust.
	 */
	private static SSLContext tls() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Example.class.getResourceAsStream("/example.p12")) {
			keyStore.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, KEYSTORE_PASSWORD);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same key store is the trust store, so each end accepts the other's self-signed
		// certificate.
		trust.init(keyStore);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		return tls;
	}
}
