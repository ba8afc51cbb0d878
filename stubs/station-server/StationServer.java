/*
 * Stand-in for a radio station's SHOUTCAST server (the stations' real servers can't be had here).
 * A program of its own, not part of the app:
 *
 *     java stubs/station-server/StationServer.java <port> <folder> [max listeners, default 32]
 *
 * It plays the MP3 files of <folder> one after another in a loop, in real time, the same sound to
 * every listener of its stream ("/" or "/;..."), with SHOUTCAST metadata (StreamTitle) in the
 * stream when the client asks for it (Icy-MetaData: 1). "/7.html" is its status page, built from
 * its state: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
 * SONGTITLE (status 1 while it plays a file; the title from the file's ID3v2 tag, else its name).
 * Any other path is served as a plain file of <folder> (playlists, tagged audio files, ...).
 * Port 0 takes a free port; the first line printed gives the address.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StationServer {
    static final int META_INT = 8192;
    static final int[] KBPS_MPEG1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    static final int[] KBPS_MPEG2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};

    static final List<Listener> listeners = new ArrayList<>();
    static int peak;
    static int max;
    static Path folder;
    static volatile boolean onAir;
    static volatile int bitrate;
    static volatile String title = "";

    public static void main(String[] args) throws Exception {
        folder = Paths.get(args[1]).toAbsolutePath().normalize();
        max = args.length > 2 ? Integer.parseInt(args[2]) : 32;
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("Station server on http://localhost:" + server.getLocalPort() + "/ playing " + folder);
        System.out.flush();
        Thread player = new Thread(StationServer::play);
        player.setDaemon(true);
        player.start();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            boolean metadata = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                metadata |= line.toLowerCase(Locale.ROOT).replace(" ", "").equals("icy-metadata:1");
            }
            String[] parts = request == null ? new String[0] : request.split(" ");
            if (parts.length < 2) {
                socket.close();
                return;
            }
            String path = URLDecoder.decode(parts[1].replaceFirst("\\?.*", ""), "UTF-8");
            OutputStream out = socket.getOutputStream();
            if (path.equals("/") || path.startsWith("/;")) {
                listen(socket, in, out, metadata);
                return;
            }
            if (path.equals("/7.html")) {
                respond(out, "200 OK", "text/html", status().getBytes(StandardCharsets.UTF_8));
            }
            else {
                Path file = folder.resolve(path.substring(1)).normalize();
                if (file.startsWith(folder) && Files.isRegularFile(file)) {
                    respond(out, "200 OK", contentType(file), Files.readAllBytes(file));
                }
                else {
                    respond(out, "404 Not Found", "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            }
            socket.close();
        }
        catch (IOException exc) {
            close(socket);
        }
    }

    static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    static String contentType(Path file) throws IOException {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        if (name.endsWith(".pls")) return "audio/x-scpls";
        String type = Files.probeContentType(file);
        return type != null ? type : "application/octet-stream";
    }

    static String status() {
        synchronized (listeners) {
            Set<InetAddress> unique = new HashSet<>();
            for (Listener listener : listeners) {
                unique.add(listener.socket.getInetAddress());
            }
            return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + listeners.size() + ","
                    + (onAir ? 1 : 0) + "," + peak + "," + max + "," + unique.size() + "," + bitrate + "," + title
                    + "</body></html>";
        }
    }

    /** Keeps a stream client as a listener until it hangs up. */
    static void listen(Socket socket, BufferedReader in, OutputStream out, boolean metadata) throws IOException {
        Listener listener = new Listener(socket, out, metadata);
        synchronized (listeners) {
            if (listeners.size() >= max) {
                out.write("HTTP/1.0 503 Server Full\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                socket.close();
                return;
            }
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + folder.getFileName() + "\r\nicy-br: "
                    + bitrate + (metadata ? "\r\nicy-metaint: " + META_INT : "") + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            listeners.add(listener);
            peak = Math.max(peak, listeners.size());
        }
        try {
            while (in.read() != -1) {
                // the client sends nothing more; -1 is its hang-up
            }
        }
        catch (IOException exc) {
            // hung up
        }
        synchronized (listeners) {
            listeners.remove(listener);
        }
        close(socket);
    }

    /** Plays the folder's MP3 files in a loop, 100 ms of sound at a time. */
    static void play() {
        while (true) {
            boolean played = false;
            List<Path> files;
            try (Stream<Path> list = Files.list(folder)) {
                files = list.filter(p -> p.toString().toLowerCase(Locale.ROOT).endsWith(".mp3")).sorted().collect(Collectors.toList());
            }
            catch (IOException exc) {
                files = new ArrayList<>();
            }
            for (Path file : files) {
                byte[] data;
                try {
                    data = Files.readAllBytes(file);
                }
                catch (IOException exc) {
                    continue;
                }
                int start = firstFrame(data);
                if (start < 0) {
                    continue;
                }
                int version = (data[start + 1] >> 3) & 3;
                int kbps = (version == 3 ? KBPS_MPEG1 : KBPS_MPEG2)[(data[start + 2] >> 4) & 15];
                if (kbps == 0) {
                    continue;
                }
                String songTitle = textFrame(data, "TIT2");
                String artist = textFrame(data, "TPE1");
                if (songTitle.isEmpty()) {
                    songTitle = file.getFileName().toString().replaceFirst("(?i)\\.mp3$", "");
                }
                title = artist.isEmpty() ? songTitle : artist + " - " + songTitle;
                bitrate = kbps;
                onAir = true;
                played = true;
                // The whole file is paced by its first frame's bitrate, in 100 ms slices. At 32
                // kbps a slice is 32 * 1000 / 8 / 10 = 400 bytes. A variable-bitrate file is
                // therefore sent at that one rate rather than in time with its sound, and icy-br
                // and the status page report that first frame's rate.
                int chunk = kbps * 1000 / 8 / 10;
                long next = System.nanoTime();
                for (int offset = start; offset < data.length; offset += chunk) {
                    broadcast(data, offset, Math.min(chunk, data.length - offset));
                    next += 100_000_000L;
                    sleep((next - System.nanoTime()) / 1_000_000L);
                }
            }
            if (!played) {
                onAir = false;
                bitrate = 0;
                title = "";
                sleep(1000);
            }
        }
    }

    static void broadcast(byte[] data, int offset, int length) {
        synchronized (listeners) {
            for (Iterator<Listener> it = listeners.iterator(); it.hasNext(); ) {
                Listener listener = it.next();
                try {
                    listener.send(data, offset, length);
                }
                catch (IOException exc) {
                    it.remove();
                    close(listener.socket);
                }
            }
        }
    }

    /** Where the sound starts: the first MPEG Layer III frame header after the ID3v2 tag, or -1. */
    static int firstFrame(byte[] data) {
        int i = 0;
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            i = 10 + syncSafe(data, 6) + ((data[5] & 0x10) != 0 ? 10 : 0);
        }
        for (; i + 3 < data.length; i++) {
            if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xe0) == 0xe0 && ((data[i + 1] >> 1) & 3) == 1) {
                return i;
            }
        }
        return -1;
    }

    /** A text frame of the file's ID3v2.3/2.4 tag, or "". */
    static String textFrame(byte[] data, String id) {
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3' || data[3] < 3) {
            return "";
        }
        int end = Math.min(data.length, 10 + syncSafe(data, 6));
        for (int i = 10; i + 11 <= end && data[i] != 0; ) {
            int size = data[3] == 4 ? syncSafe(data, i + 4)
                    : (data[i + 4] & 0xff) << 24 | (data[i + 5] & 0xff) << 16 | (data[i + 6] & 0xff) << 8 | (data[i + 7] & 0xff);
            if (size > 0 && i + 10 + size <= end && new String(data, i, 4, StandardCharsets.ISO_8859_1).equals(id)) {
                Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
                Charset charset = charsets[Math.min(data[i + 10] & 0xff, 3)];
                return new String(data, i + 11, size - 1, charset).replace("\0", "").trim();
            }
            i += 10 + size;
        }
        return "";
    }

    static int syncSafe(byte[] data, int i) {
        return (data[i] & 0x7f) << 21 | (data[i + 1] & 0x7f) << 14 | (data[i + 2] & 0x7f) << 7 | (data[i + 3] & 0x7f);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(Math.max(0, millis));
        }
        catch (InterruptedException exc) {
            Thread.currentThread().interrupt();
        }
    }

    static void close(Socket socket) {
        try {
            socket.close();
        }
        catch (IOException exc) {
            // already closed
        }
    }

    /** A stream client; with metadata, a StreamTitle block follows every META_INT bytes of sound. */
    static class Listener {
        final Socket socket;
        final OutputStream out;
        final boolean metadata;
        int untilMetadata = META_INT;

        Listener(Socket socket, OutputStream out, boolean metadata) {
            this.socket = socket;
            this.out = out;
            this.metadata = metadata;
        }

        void send(byte[] data, int offset, int length) throws IOException {
            while (length > 0) {
                if (metadata && untilMetadata == 0) {
                    byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                    int blocks = Math.min(255, (text.length + 15) / 16);
                    byte[] block = new byte[1 + blocks * 16];
                    block[0] = (byte) blocks;
                    System.arraycopy(text, 0, block, 1, Math.min(text.length, blocks * 16));
                    out.write(block);
                    untilMetadata = META_INT;
                }
                int count = metadata ? Math.min(length, untilMetadata) : length;
                out.write(data, offset, count);
                offset += count;
                length -= count;
                untilMetadata -= metadata ? count : 0;
            }
            out.flush();
        }
    }
}
