/*
 * Stand-in for the carrier's game server that the game's online features talk to (name
 * registration, score table, rating, user properties). A plain HTTP server on 127.0.0.1 that keeps
 * its data in memory and speaks the byte format of the client code in unnamed.Vehicle
 * (openRequest, openResponseStream and the request methods).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Hashtable;

@SuppressWarnings("unchecked")
public final class ScoreServer implements HttpHandler {
    private static final int PROTOCOL_VER = 90001;

    /** User id to registered name. */
    private final Hashtable names = new Hashtable();
    /** User id to best score (Long). */
    private final Hashtable scores = new Hashtable();
    /** User id to last rating (Integer). */
    private final Hashtable ratings = new Hashtable();

    /** Starts a server with empty data; stop it with stop(0). Port 0 picks a free port. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new ScoreServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8043;
        start(port);
        System.out.println("ScoreServer listening on 127.0.0.1:" + port);
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] answer = null;
            if ("POST".equals(exchange.getRequestMethod())) {
                answer = answer(readAll(exchange.getRequestBody()));
            }
            // Any status but 200 makes the client report a failure.
            if (answer == null) {
                exchange.sendResponseHeaders(400, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
            }
        } finally {
            exchange.close();
        }
    }

    /** Returns the response body, or null for a malformed request. */
    private byte[] answer(byte[] body) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Request header: version, user id, device id, game id, status text, 0, command 1.
            if (in.readInt() != PROTOCOL_VER) {
                return null;
            }
            String user = in.readUTF();
            in.readInt();
            in.readInt();
            in.readUTF();
            in.readInt();
            if (in.readInt() != 1) {
                return null;
            }
            String command = in.readUTF();
            // Response header, skipped by the client: long, int, UTF, int.
            out.writeLong(System.currentTimeMillis());
            out.writeInt(0);
            out.writeUTF("");
            out.writeInt(0);
            if (command.equals("REGISTERUSER")) {
                // A PIN may follow the name (variants 2 and 3); it is not used.
                register(user, in.readUTF(), out);
            } else if (command.equals("addHighScore")) {
                int score = in.readInt();
                in.readUTF();
                in.readUTF();
                addScore(user, score, out);
            } else if (command.equals("getHighScore")) {
                int rows = in.readInt();
                in.readInt();
                in.readUTF();
                writeTable(user, rows, out);
            } else if (command.equals("RATEGAME")) {
                // The client expects its own rating back; 0 refuses it.
                int rating = in.readInt();
                if (rating >= 1 && rating <= 10) {
                    ratings.put(user, Integer.valueOf(rating));
                    out.writeInt(rating);
                } else {
                    out.writeInt(0);
                }
            } else if (command.equals("LookupUserProp")) {
                String value = lookup(user, in.readUTF());
                out.writeInt(value != null ? 1 : 0);
                out.writeUTF(value != null ? value : "");
            } else {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return bytes.toByteArray();
    }

    /** Answers int 1 and a message, or int 0 and the reason. */
    private void register(String user, String rawName, DataOutputStream out) throws IOException {
        // The client sends spaces as NUL characters.
        String name = rawName.replace('\0', ' ').trim();
        String reason = null;
        if (name.length() == 0) {
            reason = "Please enter a name.";
        }
        for (Enumeration e = names.keys(); reason == null && e.hasMoreElements();) {
            String id = (String) e.nextElement();
            if (!id.equals(user) && name.equals(names.get(id))) {
                reason = "The name " + name + " is taken.";
            }
        }
        if (reason != null) {
            out.writeInt(0);
            out.writeUTF(reason);
            return;
        }
        names.put(user, name);
        out.writeInt(1);
        out.writeUTF("Registered as " + name + ".");
    }

    /** Keeps the user's best score. Answers the rank (1 or more) and a message, or -1. */
    private void addScore(String user, int score, DataOutputStream out) throws IOException {
        if (!names.containsKey(user)) {
            out.writeInt(-1);
            out.writeUTF("Please register a name first.");
            return;
        }
        if (!scores.containsKey(user) || score > best(user)) {
            scores.put(user, Long.valueOf(score));
        }
        int rank = rank(best(user));
        out.writeInt(rank);
        out.writeUTF("Score " + score + " received. Your rank: " + rank + ".");
    }

    /**
     * int 0 (status), int user's rank (0 = none), int n, then n times { int rank, UTF name,
     * long score }, best first.
     */
    private void writeTable(String user, int rows, DataOutputStream out) throws IOException {
        String[] ids = ranking();
        int n = Math.min(Math.min(Math.max(rows, 1), 10), ids.length);
        out.writeInt(0);
        out.writeInt(scores.containsKey(user) ? rank(best(user)) : 0);
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            long score = best(ids[i]);
            out.writeInt(rank(score));
            out.writeUTF((String) names.get(ids[i]));
            out.writeLong(score);
        }
    }

    /** Returns the property's value, or null when the property is unknown. */
    private String lookup(String user, String prop) {
        String name = (String) names.get(user);
        Integer rating = (Integer) ratings.get(user);
        boolean scored = scores.containsKey(user);
        if (prop.equals("USERNAME")) {
            return name != null ? name : "";
        }
        if (prop.equals("MESSAGE")) {
            String[] ids = ranking();
            String top = ids.length > 0 ? " Top score: " + best(ids[0]) + " by " + names.get(ids[0]) + "." : "";
            return names.size() + " players registered." + top;
        }
        if (prop.equals("BESTSCORE")) {
            return scored ? String.valueOf(best(user)) : "-";
        }
        if (prop.equals("RANK")) {
            return scored ? String.valueOf(rank(best(user))) : "-";
        }
        if (prop.equals("PLAYERS")) {
            return String.valueOf(scores.size());
        }
        if (prop.equals("RATING")) {
            return rating != null ? rating.toString() : "-";
        }
        return null;
    }

    private long best(String user) {
        return ((Long) scores.get(user)).longValue();
    }

    /** 1 plus the number of users with a higher best score. */
    private int rank(long score) {
        int rank = 1;
        for (Enumeration e = scores.elements(); e.hasMoreElements();) {
            if (((Long) e.nextElement()).longValue() > score) {
                rank++;
            }
        }
        return rank;
    }

    /** User ids with a score, best first. */
    private String[] ranking() {
        String[] ids = new String[scores.size()];
        int n = 0;
        for (Enumeration e = scores.keys(); e.hasMoreElements();) {
            String id = (String) e.nextElement();
            int i = n++;
            while (i > 0 && best(ids[i - 1]) < best(id)) {
                ids[i] = ids[i - 1];
                i--;
            }
            ids[i] = id;
        }
        return ids;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int count; (count = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }
}
