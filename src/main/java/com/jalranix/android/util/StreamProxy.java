/*
 * Relays one HTTP GET per connection from a loopback port to a remote URL. newInstance then init
 * binds the port, start runs the accept loop on its own thread, and each accepted client gets a
 * further thread that runs serve; getPort and getKey give the path the player must request. stop
 * only clears the running flag, which the loop sees within one accept timeout, while destroy also
 * closes the socket. Failures to bind, to accept or to fetch are all passed to the listener.
 */
package com.jalranix.android.util;

import android.util.Log;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;

import com.jalranix.android.client.NetworkUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

/**
 * A local HTTP proxy for the media player: a request for http://127.0.0.1:port/key/URL is answered
 * with URL fetched through the app's HTTP client, so its session cookie and the user's choice on
 * certificates apply. Other apps can reach the port too, so a request without this proxy's key is
 * refused.
 */
public class StreamProxy implements Runnable {

	private static final String TAG = StreamProxy.class.getSimpleName();

	public interface ProxyOcuuped {
		void proxyErrorHandlig();
	}

	private final ProxyOcuuped listener;
	private ServerSocket socket;
	private Thread thread;
	private volatile boolean running;
	/**
	 * Random for each instance, so only a caller that was given getKey can build a path that
	 * passes the prefix check in serve.
	 */
	private final String key = UUID.randomUUID().toString();

	private StreamProxy(ProxyOcuuped listener) {
		this.listener = listener;
	}

	public static StreamProxy newInstance(ProxyOcuuped listener) {
		return new StreamProxy(listener);
	}

	/**
	 * Binds a free local port.
	 */
	public void init() {
		try {
			socket = new ServerSocket(0, 0, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
			// Without this timeout accept could block indefinitely, and run would never see
			// running cleared by stop.
			socket.setSoTimeout(5000);
		} catch (IOException e) {
			Log.e(TAG, "cannot bind proxy", e);
			listener.proxyErrorHandlig();
		}
	}

	public int getPort() {
		return socket == null ? -1 : socket.getLocalPort();
	}

	public String getKey() {
		return key;
	}

	public void start() {
		if (socket == null) {
			return;
		}
		running = true;
		thread = new Thread(this, TAG);
		thread.start();
	}

	public void stop() {
		running = false;
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	public void destroy() {
		stop();
		IOUtils.closeQuietly(socket);
		socket = null;
	}

	@Override
	public void run() {
		while (running) {
			try {
				final Socket client = socket.accept();
				new Thread(TAG + "-client") {
					@Override
					public void run() {
						serve(client);
					}
				}.start();
			} catch (SocketTimeoutException e) {
				// look at the running flag again
			} catch (IOException e) {
				// After destroy closes the socket, accept throws while running is already false,
				// so the loop ends without reporting an error.
				if (running) {
					Log.e(TAG, "proxy failed", e);
					listener.proxyErrorHandlig();
				}
				running = false;
			}
		}
	}

	private void serve(Socket client) {
		InputStream content = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
			String requestLine = in.readLine();
			if (requestLine == null) {
				return;
			}
			String[] parts = requestLine.split(" ");
			String prefix = "/" + key + "/";
			OutputStream out = client.getOutputStream();
			// With key K, a request line such as GET /K/X HTTP/1.1 gives parts[1] = /K/X, and X is
			// fetched. Any other target, or a line with fewer than two parts, gets an empty 403.
			if (parts.length < 2 || !parts[1].startsWith(prefix)) {
				out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
				return;
			}
			HttpResponse response = NetworkUtilities.downloadStream(parts[1].substring(prefix.length()));
			if (response == null) {
				out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
				listener.proxyErrorHandlig();
				return;
			}
			StringBuilder head = new StringBuilder(response.getStatusLine().toString()).append("\r\n");
			for (Header h : response.getAllHeaders()) {
				String name = h.getName();
				// The body is copied from the client's entity stream, which is already decoded
				// from chunks, and it ends when the socket closes. The upstream framing headers
				// are therefore dropped and replaced by Connection: close.
				if (!"Transfer-Encoding".equalsIgnoreCase(name) && !"Connection".equalsIgnoreCase(name)) {
					head.append(name).append(": ").append(h.getValue()).append("\r\n");
				}
			}
			head.append("Connection: close\r\n\r\n");
			out.write(head.toString().getBytes("ISO-8859-1"));
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				content = entity.getContent();
				IOUtils.copy(content, out);
			}
			out.flush();
		} catch (IOException e) {
			Log.w(TAG, "stream ended: " + e.getMessage());
		} finally {
			IOUtils.closeQuietly(content);
			IOUtils.closeQuietly(client);
		}
	}
}
