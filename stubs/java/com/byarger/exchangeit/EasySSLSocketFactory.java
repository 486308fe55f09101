/*
 * Replacement for the "easy" SSL socket factory the app registers for https when the user has
 * accepted a server's certificate: it trusts every certificate and really connects, on the
 * relocated HttpClient's socket-factory interfaces.
 */
package com.byarger.exchangeit;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import ch.boye.httpclientandroidlib.conn.scheme.LayeredSocketFactory;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;

@SuppressWarnings("deprecation")
public class EasySSLSocketFactory implements LayeredSocketFactory {

	private SSLContext sslContext;

	private synchronized SSLContext getSSLContext() throws IOException {
		if (sslContext == null) {
			TrustManager trustAll = new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			};
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { trustAll }, null);
				sslContext = context;
			} catch (GeneralSecurityException e) {
				throw new IOException(e.toString());
			}
		}
		return sslContext;
	}

	public Socket createSocket() throws IOException {
		return getSSLContext().getSocketFactory().createSocket();
	}

	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
			HttpParams params) throws IOException {
		Socket socket = sock != null ? sock : createSocket();
		if (localAddress != null || localPort > 0) {
			socket.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
		}
		socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return socket;
	}

	public boolean isSecure(Socket socket) {
		return true;
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
