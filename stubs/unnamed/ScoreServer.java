/*
 * Stand-in for the midlet game's score server, which is not part of this program. It answers the
 * requests of GameUtils (SetUserProp, addHighScore, getHighScore, each a POST with the header of
 * GameUtils.openPostStream) on this machine only, keeps every submitted time and ghost per board in
 * memory, and answers getHighScore with the board's ranked list, fastest first. Names and ghosts are
 * kept as the bytes the client sent and sent back unchanged.
 *
 * Start it for the launcher's calrarel-online.jad: java -cp target/test-classes unnamed.ScoreServer
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ScoreServer implements HttpHandler {

    /** The port of UNITYENTRYPOINT in calrarel-online.jad. */
    public static final int PORT = 18765;

    private static final int PROTOCOL = 60005;

    /** The most rows one answer holds: the game's leaderboard page has ten. */
    private static final int ROWS = 10;

    private static final class Entry {
        int id, time;
        String user;
        byte[] name, ghost;
    }

    private final HttpServer server;

    /** Board name to its entries, fastest first; equal times keep their order of arrival. */
    private final Map<String, List<Entry>> boards = new HashMap<String, List<Entry>>();

    /** User id to the nickname last set with SetUserProp. */
    private final Map<String, byte[]> nicknames = new HashMap<String, byte[]>();

    /** User id and board to that user's latest entry there. */
    private final Map<String, Entry> latest = new HashMap<String, Entry>();

    private int entries;

    private ScoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static ScoreServer start(int port) throws IOException {
        return new ScoreServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("score server on localhost:" + (args.length > 0 ? args[0] : "" + PORT));
    }

    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeInt(PROTOCOL);
        out.writeUTF("");
        out.writeInt(1);
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            if (in.readInt() != PROTOCOL) {
                throw new IOException("protocol");
            }
            String user = in.readUTF();
            in.readInt(); // device id
            in.readInt(); // game id
            in.readUTF(); // language
            in.readInt(); // command blocks: the client sends one
            synchronized (this) {
                command(in.readUTF(), user, in, new DataOutputStream(answer));
            }
        } catch (IOException e) {
            answer.reset();
            new DataOutputStream(answer).writeInt(-1);
        }
        answer.writeTo(out);
        exchange.sendResponseHeaders(200, body.size());
        body.writeTo(exchange.getResponseBody());
        exchange.close();
    }

    private void command(String command, String user, DataInputStream in, DataOutputStream out) throws IOException {
        if (command.equals("SetUserProp")) {
            String property = in.readUTF();
            byte[] value = readBytes(in);
            if (property.equals("nickname")) {
                nicknames.put(user, value);
            }
            out.writeInt(0);
        } else if (command.equals("addHighScore")) {
            Entry e = new Entry();
            e.time = in.readInt();
            String board = in.readUTF();
            e.ghost = readBytes(in);
            e.id = ++entries;
            e.user = user;
            e.name = nicknames.containsKey(user) ? nicknames.get(user) : new byte[0];
            List<Entry> list = board(board);
            int rank = 0;
            while (rank < list.size() && list.get(rank).time <= e.time) {
                rank++;
            }
            list.add(rank, e);
            latest.put(user + '\n' + board, e);
            out.writeInt(0);
        } else if (command.equals("getHighScore")) {
            int count = in.readInt();
            int from = Math.max(in.readInt(), 0);
            String board = in.readUTF();
            List<Entry> list = board(board);
            int n = Math.max(0, Math.min(count > 0 ? Math.min(count, ROWS) : ROWS, list.size() - from));
            out.writeInt(0);
            out.writeUTF(board);
            out.writeInt(list.size());
            out.writeInt(list.indexOf(latest.get(user + '\n' + board)) + 1); // own rank, 0 for none
            out.writeInt(from + 1);
            out.writeInt(n);
            for (int i = from; i < from + n; i++) {
                Entry e = list.get(i);
                out.writeInt(e.id);
                writeBytes(out, e.name);
                out.writeInt(e.time);
                writeBytes(out, e.ghost);
            }
        } else {
            out.writeInt(-1);
        }
    }

    private List<Entry> board(String name) {
        if (!boards.containsKey(name)) {
            boards.put(name, new ArrayList<Entry>());
        }
        return boards.get(name);
    }

    /** A string as the client wrote it (u16 length, modified UTF-8), kept as its bytes. */
    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return b;
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeShort(b.length);
        out.write(b);
    }
}
