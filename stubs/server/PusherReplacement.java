/*
 * Replacement for the Pusher service, not Pusher's: the WebSocket side of the protocol as far as
 * the app's Pusher client (1.8.0) uses it on a public channel: connection_established with a socket
 * id, subscribe (answered with subscription_succeeded), unsubscribe, ping -> pong. ReplacementServer
 * starts it beside itself on a free loopback port and publishes through it (POST /pusher/publish),
 * as a dispatcher's backend does through Pusher's HTTP API. Each frame is JSON
 * {"event", "channel", "data"}, data a JSON-encoded string.
 */
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PusherReplacement extends WebSocketServer {
    /** The channels each open socket is subscribed to (the server's threads and publishers share it). */
    private final Map<WebSocket, Set<String>> sockets = new ConcurrentHashMap<>();

    /** Starts on a free port of the loopback address and returns once it listens. */
    static PusherReplacement listen() {
        PusherReplacement p = new PusherReplacement();
        p.start();
        while (p.getPort() <= 0) Thread.yield();
        return p;
    }

    private PusherReplacement() {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    }

    public String host() {
        return "127.0.0.1:" + getPort();
    }

    /** Sends the event to every socket subscribed to the channel; returns how many it reached. */
    int publish(String channel, String event, String data) {
        int reached = 0;
        for (Map.Entry<WebSocket, Set<String>> s : sockets.entrySet()) {
            if (s.getValue().contains(channel)) {
                s.getKey().send(frame(event, channel, data));
                reached++;
            }
        }
        return reached;
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        sockets.put(socket, ConcurrentHashMap.<String>newKeySet());
        socket.send(frame("pusher:connection_established", null, "{\"socket_id\":\"1." + socket.getRemoteSocketAddress().getPort() + "\"}"));
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        JsonObject m = new JsonParser().parse(message).getAsJsonObject();
        String event = m.get("event").getAsString();
        if (event.equals("pusher:ping")) {
            socket.send(frame("pusher:pong", null, "{}"));
        } else if (event.equals("pusher:subscribe")) {
            String channel = m.getAsJsonObject("data").get("channel").getAsString();
            sockets.get(socket).add(channel);
            socket.send(frame("pusher_internal:subscription_succeeded", channel, "{}"));
        } else if (event.equals("pusher:unsubscribe")) {
            sockets.get(socket).remove(m.getAsJsonObject("data").get("channel").getAsString());
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        sockets.remove(socket);
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
    }

    private static String frame(String event, String channel, String data) {
        JsonObject f = new JsonObject();
        f.addProperty("event", event);
        if (channel != null) f.addProperty("channel", channel);
        f.addProperty("data", data);
        return f.toString();
    }
}
