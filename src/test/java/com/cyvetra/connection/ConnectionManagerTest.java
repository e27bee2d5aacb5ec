/*
 * Drives ConnectionManager against a local ServerSocket and checks the wire order: the HTTP-style
 * preamble, then the connect frame, then heartbeats, with a packet sent early held back until the
 * server's connect reply. A reader thread decodes everything the server receives into seen, and
 * await polls that list from the test thread. A second test checks Compression on whole, truncated
 * and uncompressed input.
 */
package com.cyvetra.connection;

import static org.junit.Assert.*;

import com.cyvetra.net.ConnectPacket;
import com.cyvetra.net.Packet;
import com.cyvetra.socket.filter.PacketFilter;
import com.cyvetra.socket.listener.ConnectionCallback;
import com.cyvetra.socket.listener.PacketListener;
import com.cyvetra.util.Compression;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.InflaterInputStream;

import org.junit.Test;

public class ConnectionManagerTest {
    /**
     * Written by the reader thread while the test thread reads it, hence the copy-on-write list.
     */
    private final List<String> seen = new CopyOnWriteArrayList<String>();

    /** Server side: "GET ...\r\n\r\n" preamble lines and frames (8 ASCII digits + zlib body), in arrival order. */
    private void readAll(InputStream in) throws Exception {
        DataInputStream din = new DataInputStream(in);
        for (int first; (first = din.read()) != -1;) {
            // Frames begin with a length digit, so a leading G can only open the preamble, which
            // is read byte by byte up to the blank line.
            if (first == 'G') {
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                head.write(first);
                while (!head.toString("UTF-8").endsWith("\r\n\r\n")) head.write(din.read());
                seen.add(head.toString("UTF-8"));
                continue;
            }
            byte[] digits = new byte[8];
            digits[0] = (byte) first;
            din.readFully(digits, 1, 7);
            assertTrue(new String(digits, "US-ASCII").matches("\\d{8}"));
            // The eight digits are the body length in decimal, so 00000012 means the next 12
            // bytes, which are inflated and kept as UTF-8 text.
            byte[] body = new byte[Integer.parseInt(new String(digits, "US-ASCII"))];
            din.readFully(body);
            seen.add(new String(new InflaterInputStream(new java.io.ByteArrayInputStream(body)).readAllBytes(), "UTF-8"));
        }
    }

    /** Index of the first thing the server got that starts with prefix (waits up to 8 s: heartbeats are 5 s apart). */
    private int await(String prefix) throws InterruptedException {
        // Each round scans the list from the start, so it returns the earliest match rather than
        // the newest.
        for (int t = 0; t < 400; t++, Thread.sleep(20))
            for (int i = 0; i < seen.size(); i++)
                if (seen.get(i).startsWith(prefix)) return i;
        throw new AssertionError("nothing starting with " + prefix + " in " + seen);
    }

    @Test
    public void connectPreambleReplyQueuedPacketAndHeartbeat() throws Exception {
        // Port 0 picks a free port; backlog 1 and the loopback address limit it to this single
        // local client.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final BlockingQueue<Packet> clientGot = new LinkedBlockingQueue<Packet>();
        ConnectionManager cm = ConnectionManager.getInstance();
        try {
            assertTrue(cm.connect("127.0.0.1", server.getLocalPort(), new ConnectPacket(), new ConnectionCallback() {
                public void onConnected() {}
                public void onError(String errMsg) {}
                public void onClosed() {}
            }));
            cm.registerListener(new PacketListener() {
                public void onPacket(Packet p) { clientGot.add(p); }
            }, new PacketFilter() {
                public boolean accepts(Packet p) { return true; }
            });
            Packet login = new Packet();
            login.setBody("[\"login\",\"\",\"1\",\"\",\"\",0,\"u1\"]");
            cm.sendPacket(login); // not connected yet: held back until the connect reply
            // accept runs after sendPacket, so the login is already queued before the server takes
            // the socket.
            final Socket s = server.accept();
            Thread reader = new Thread(() -> { try { readAll(s.getInputStream()); } catch (Exception ignore) { } });
            reader.setDaemon(true);
            reader.start();

            assertEquals(0, await("GET / HTTP/1.1\r\n")); // the first bytes on the wire
            assertEquals(1, await("[\"connect\""));
            // The connect frame's text ends with a newline, unlike the login body compared later.
            assertEquals("[\"connect\",1,\"\",\"\",\"1.0.0\"]\n", seen.get(1));
            assertEquals("[\"heartBeat\"]", seen.get(await("[\"heartBeat\"")));
            // The manager must not send the login before the connect reply arrives.
            assertFalse(seen.toString().contains("login"));

            Packet reply = new Packet();
            reply.setBody("[\"connect\",\"\",\"\",\"sess-7\",\"\",0,\"\"]");
            // The reply is written with the packet's own encoding, as a server would send it; its
            // fourth element is the session id checked below.
            s.getOutputStream().write(reply.encode());
            Packet got = clientGot.poll(5, TimeUnit.SECONDS);
            assertEquals("connect", got.getCommand());
            assertEquals("sess-7", got.getJsonArray().getString(3));
            assertEquals(login.getBody(), seen.get(await("[\"login\"")));
        } finally {
            // Disconnecting the shared instance keeps this connection from leaking into other
            // tests.
            cm.disconnect();
            server.close();
        }
    }

    @Test
    public void compressionRoundTripAndTruncatedBody() throws Exception {
        byte[] text = "[\"heartBeat\",\"\u4f60\u597d\"]".getBytes("UTF-8");
        byte[] packed = Compression.compress(text);
        assertArrayEquals(text, Compression.decompress(packed, packed.length));
        // Cutting three bytes off, or passing bytes that were never compressed, both make
        // decompress return null.
        assertNull(Compression.decompress(packed, packed.length - 3));
        assertNull(Compression.decompress(text, text.length));
    }
}
