package com.norvirel.mobilesdk.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * HTTP clients for the SDK's requests. https sockets come from the platform's SSL socket factory,
 * because the platform's own older org.apache.http.conn.ssl classes shadow the library's SSL
 * socket factory.
 */
public class HttpClientFactory {

    /**
     * A new client with a single connection for each request.
     */
    public static HttpClient getHttpClient() {
        return HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new PlatformSslSocketFactory())
                        .build())).build();
    }

    /**
     * TLS over a plain socket, with the server's certificate checked against the host name during
     * the handshake.
     */
    private static class PlatformSslSocketFactory implements LayeredConnectionSocketFactory {

        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            if (localAddress != null) {
                socket.bind(localAddress);
            }
            socket.connect(remoteAddress, connectTimeout);
            return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, target, port, true);
            SSLParameters parameters = sslSocket.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(parameters);
            sslSocket.startHandshake();
            return sslSocket;
        }
    }
}
