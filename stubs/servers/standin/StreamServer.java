/*
 * Stand-in for the stations' Icecast-like stream servers, which cannot be reached here. Serves, on
 * 127.0.0.1, each station's MP3 (data/<mount>.mp3 at /<mount>) in a loop at its bit rate, after a
 * burst on connect. With "Icy-MetaData: 1" it answers "icy-metaint" and puts a metadata block
 * after every METAINT bytes of audio: StreamTitle='Artist - Title'; when the title changed, a zero
 * length byte otherwise. Titles come from a playlist and move on one line every titleMillis.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StreamServer {

    public static final int PORT = 18700;
    static final int METAINT = 8000;
    static final int BYTES_PER_SECOND = 16000;
    static final int BURST_BYTES = 6 * BYTES_PER_SECOND;

    private final ServerSocket serverSocket;
    private final Path dataDir;
    private final List<String> playlist;
    private final long titleMillis;
    // Wall-clock time: inside Robolectric System.currentTimeMillis() is the fake clock.
    private final Instant start = Instant.now();
    private final Set<Socket> listeners = ConcurrentHashMap.newKeySet();

    public StreamServer(Path dataDir, List<String> playlist, long titleMillis) throws IOException {
        this.dataDir = dataDir;
        this.playlist = playlist;
        this.titleMillis = titleMillis;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    listeners.add(socket);
                    Thread listener = new Thread(() -> stream(socket));
                    listener.setDaemon(true);
                    listener.start();
                }
            } catch (IOException e) {
                // stopped
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The stations of data/, titled by data/playlist.txt. */
    public static StreamServer fromData(Path dataDir, long titleMillis) throws IOException {
        return new StreamServer(dataDir, Files.readAllLines(dataDir.resolve("playlist.txt")), titleMillis);
    }

    /** Closes the server and every open stream. */
    public void stop() {
        try {
            serverSocket.close();
            for (Socket socket : listeners) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    String currentTitle() {
        long elapsed = Duration.between(start, Instant.now()).toMillis();
        return playlist.get((int) (elapsed / titleMillis % playlist.size()));
    }

    private void stream(Socket socket) {
        try (Socket s = socket; OutputStream out = s.getOutputStream()) {
            BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] requestLine = request.readLine().split(" ");
            boolean icy = false;
            for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                icy |= line.toLowerCase(Locale.ROOT).replace(" ", "").equals("icy-metadata:1");
            }

            Path mp3 = dataDir.resolve(requestLine[1].substring(1) + ".mp3");
            if (!Files.isRegularFile(mp3)) {
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            byte[] audio = Files.readAllBytes(mp3);
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n"
                    + (icy ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));

            Instant connected = Instant.now();
            long sent = 0;
            String lastTitle = null;
            byte[] block = new byte[METAINT];
            while (true) {
                for (int i = 0; i < METAINT; i++) {
                    block[i] = audio[(int) ((sent + i) % audio.length)];
                }
                out.write(block);
                sent += METAINT;

                if (icy) {
                    String title = currentTitle();
                    out.write(title.equals(lastTitle) ? new byte[1] : metadataBlock(title));
                    lastTitle = title;
                }
                out.flush();

                long due = (sent - BURST_BYTES) * 1000 / BYTES_PER_SECOND
                        - Duration.between(connected, Instant.now()).toMillis();
                if (due > 0) {
                    Thread.sleep(due);
                }
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            // the listener went away, or the request was not one
        } finally {
            listeners.remove(socket);
        }
    }

    /** One length byte (in 16-byte units), then the text padded with zeros to that length. */
    static byte[] metadataBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] block = new byte[1 + blocks * 16];
        // No cap here; the one-byte ICY length allows at most 255 blocks, 4080 bytes of text.
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }
}
