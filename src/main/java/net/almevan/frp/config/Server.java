/*
 * Runs a single embedded Jetty HTTPS server, held in a static field, whose ConfigPage answers
 * requests under the /s2s/config context with an HTML page that shows the auto-start setting saved
 * in FRPGlobals. startConfigServer, isRunning and stopJetty all synchronize on the class. Starting
 * again while the server runs does nothing. stopJetty stops the server and clears the field, so
 * the next start builds a new server from the current system properties.
 */
package net.almevan.frp.config;

import net.almevan.frp.engine.FRPGlobals;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * The configuration console: an embedded Jetty serving /s2s/config/ over HTTPS. The port, keystore
 * and keystore password are the system properties s2s.config.port (443), s2s.config.keystore
 * (s2s-config.p12) and s2s.config.keystorePassword (changeit).
 */
public class Server {
    /**
     * Null until a start succeeds and again after stopJetty; a failed start leaves it unchanged.
     */
    private static org.eclipse.jetty.server.Server jetty;

    public static synchronized void startConfigServer() throws Exception {
        if (isRunning())
            return;

        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(System.getProperty("s2s.config.keystore", "s2s-config.p12"));
        ssl.setKeyStorePassword(System.getProperty("s2s.config.keystorePassword", "changeit"));

        org.eclipse.jetty.server.Server server = new org.eclipse.jetty.server.Server();
        // The SslConnectionFactory is given the HTTP/1.1 protocol name, so after the TLS handshake
        // it passes the decrypted bytes to the HttpConnectionFactory that follows it in the chain.
        ServerConnector connector = new ServerConnector(server,
                new SslConnectionFactory(ssl, HttpVersion.HTTP_1_1.asString()),
                new HttpConnectionFactory(new HttpConfiguration()));
        // Integer.getInteger falls back to 443 both when the property is absent and when it is not
        // a number.
        connector.setPort(Integer.getInteger("s2s.config.port", 443));
        server.addConnector(connector);
        // Only requests under the /s2s/config context path reach ConfigPage.
        server.setHandler(new ContextHandler(new ConfigPage(), "/s2s/config"));
        try {
            // If start throws, for example because the port is taken or the keystore cannot be
            // read, stop releases whatever had already started. The exception is then rethrown,
            // and the field is not set, so isRunning stays false.
            server.start();
        } catch (Exception ex) {
            server.stop();
            throw ex;
        }
        jetty = server;
    }

    public static synchronized boolean isRunning() {
        return jetty != null && jetty.isRunning();
    }

    /**
     * A failure while stopping is printed rather than thrown, and the field is cleared either way.
     */
    public static synchronized void stopJetty() {
        if (jetty == null)
            return;
        try {
            jetty.stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        jetty = null;
    }

    /**
     * The configuration view: the console's title and its current auto-start setting.
     */
    private static class ConfigPage extends Handler.Abstract {
        /**
         * The setting is read on every request, so a value saved through FRPGlobals shows on the
         * next load; a saved "false" renders as "Auto-start on reboot: false". The whole body is
         * written as the last content, which completes the callback. Returning true tells Jetty
         * that the request was handled.
         */
        public boolean handle(Request request, Response response, Callback callback) {
            String autoStart = FRPGlobals.getInstance().getConfAutoStart();
            response.getHeaders().put(HttpHeader.CONTENT_TYPE, "text/html; charset=utf-8");
            Content.Sink.write(response, true,
                    "<html><head><title>Server to Server Management Console</title></head><body>"
                    + "<h1>Server to Server Management Console</h1>"
                    + "<p>Auto-start on reboot: " + (autoStart == null ? "not set" : autoStart) + "</p>"
                    + "</body></html>", callback);
            return true;
        }
    }
}
