/*
 * Checks that FormHttpClient.post closes its connection once it has read the answer. A
 * one-connection server on the loopback address sends a fixed two-byte answer, then reads until
 * the client closes the socket or three seconds pass.
 */
package com.quarera.ezpcc;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.FutureTask;

import org.junit.Test;

public class FormHttpClientTest {

	@Test
	public void postLetsGoOfItsConnectionOnceTheAnswerIsRead() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// A backlog of one is enough for the single connection the client makes.
		try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
			FutureTask<Boolean> closedByClient = new FutureTask<>(() -> {
				try (Socket peer = server.accept()) {
					peer.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
					peer.setSoTimeout(3000);
					InputStream in = peer.getInputStream();
					while (in.read() != -1) ;
					return true;
				} catch (SocketTimeoutException e) {
					return false;
				}
			});
			new Thread(closedByClient).start();
			FormHttpClient client = new FormHttpClient("http://" + loopback.getHostAddress() + ":" + server.getLocalPort() + "/");
			client.addParam("data", "{}");
			assertEquals("ok", client.post());
			// True means the client closed the socket after reading ok, not only the server when
			// it finished.
			assertTrue(closedByClient.get());
		}
	}
}
