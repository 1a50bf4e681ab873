/*
 * Stand-in for MicroEmulator 2.0.4's org.microemu.cldc.http.Connection, the class its
 * ConnectorImpl loads by name for "http" URLs. It must come before microemu-javase on the class
 * path. Unlike the emulator's class, openInputStream reads the whole response body into memory,
 * so a stream opened before close() stays readable after it, as MIDP wants (the emulator's
 * close() disconnects and breaks such streams).
 */
package org.microemu.cldc.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * openConnection wraps a java.net URLConnection for the URL, turning on output only in write mode
 * and turning off redirect following for HTTP. Most request and response calls go through open(),
 * so after close() they throw IOException, while the URL getters keep working. The first
 * openInputStream caches the body, which later streams and getLength reuse.
 */
public class Connection implements HttpConnection, ConnectionImplementation {
    /* cn, connected and the two static methods are used by the emulator's other classes. */
    protected URLConnection cn;
    protected boolean connected;
    protected static boolean allowNetworkConnection = true;

    private URL url;
    private byte[] body;

    public static boolean isAllowNetworkConnection() {
        return allowNetworkConnection;
    }

    public static void setAllowNetworkConnection(boolean allow) {
        allowNetworkConnection = allow;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        if (!allowNetworkConnection) {
            throw new IOException("No network");
        }
        try {
            url = new URL(name);
        } catch (MalformedURLException e) {
            throw new IOException(e.toString());
        }
        cn = url.openConnection();
        cn.setDoOutput((mode & Connector.WRITE) != 0);
        if (cn instanceof HttpURLConnection) {
            ((HttpURLConnection) cn).setInstanceFollowRedirects(false);
        }
        return this;
    }

    public void close() throws IOException {
        if (cn instanceof HttpURLConnection) {
            ((HttpURLConnection) cn).disconnect();
        }
        cn = null;
    }

    public InputStream openInputStream() throws IOException {
        if (body == null) {
            InputStream in = open().getInputStream();
            connected = true;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try {
                byte[] chunk = new byte[1024];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buf.write(chunk, 0, n);
                }
            } finally {
                in.close();
            }
            body = buf.toByteArray();
        }
        return new ByteArrayInputStream(body);
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        OutputStream out = open().getOutputStream();
        connected = true;
        return out;
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public String getURL() {
        return url.toString();
    }

    public String getProtocol() {
        return url.getProtocol();
    }

    public String getHost() {
        return url.getHost();
    }

    public String getFile() {
        return url.getPath();
    }

    public String getRef() {
        return url.getRef();
    }

    public String getQuery() {
        return url.getQuery();
    }

    public int getPort() {
        int port = url.getPort();
        return port == -1 ? url.getDefaultPort() : port;
    }

    public String getRequestMethod() {
        return cn instanceof HttpURLConnection ? ((HttpURLConnection) cn).getRequestMethod() : null;
    }

    public void setRequestMethod(String method) throws IOException {
        if (open() instanceof HttpURLConnection) {
            ((HttpURLConnection) cn).setRequestMethod(method);
        }
    }

    public String getRequestProperty(String key) {
        return cn == null ? null : cn.getRequestProperty(key);
    }

    public void setRequestProperty(String key, String value) throws IOException {
        open().setRequestProperty(key, value);
    }

    public int getResponseCode() throws IOException {
        return open() instanceof HttpURLConnection ? ((HttpURLConnection) cn).getResponseCode() : -1;
    }

    public String getResponseMessage() throws IOException {
        return open() instanceof HttpURLConnection ? ((HttpURLConnection) cn).getResponseMessage()
                : null;
    }

    public long getExpiration() throws IOException {
        return open().getExpiration();
    }

    public long getDate() throws IOException {
        return open().getDate();
    }

    public long getLastModified() throws IOException {
        return open().getLastModified();
    }

    public String getHeaderField(String name) throws IOException {
        return open().getHeaderField(name);
    }

    public int getHeaderFieldInt(String name, int def) throws IOException {
        return open().getHeaderFieldInt(name, def);
    }

    public long getHeaderFieldDate(String name, long def) throws IOException {
        return open().getHeaderFieldDate(name, def);
    }

    /* java.net counts the status line as header 0; MIDP counts from the first real header. */
    public String getHeaderField(int n) throws IOException {
        return open().getHeaderField(headerIndex(n));
    }

    public String getHeaderFieldKey(int n) throws IOException {
        return open().getHeaderFieldKey(headerIndex(n));
    }

    public String getType() {
        return cn == null ? null : cn.getContentType();
    }

    public String getEncoding() {
        return cn == null ? null : cn.getContentEncoding();
    }

    public long getLength() {
        if (body != null) {
            return body.length;
        }
        return cn == null ? -1 : cn.getContentLength();
    }

    private URLConnection open() throws IOException {
        if (cn == null) {
            throw new IOException("connection closed");
        }
        return cn;
    }

    private int headerIndex(int n) {
        return cn.getHeaderFieldKey(0) == null ? n + 1 : n;
    }
}
