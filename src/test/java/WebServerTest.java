/*
 * Starts the web server once on port 18080 in a background thread, serving a temporary folder, and
 * checks its replies over raw sockets. Each request is a bare GET; the reply is read until the
 * server closes the connection. The expected reply is a status line, a blank line and the file's
 * bytes, with no headers.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebServerTest {
    /**
     * Holds CR, LF, zero and 0xff bytes, so the comparison fails if the server changes bytes while
     * serving them.
     */
    static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, (byte) 0xff};

    @TempDir
    static Path root;

    @BeforeAll
    static void startServer() throws Exception {
        Path dir = Files.createDirectory(root.resolve("www"));
        Files.write(dir.resolve("hello.txt"), List.of("first line", "second line"));
        Files.write(dir.resolve("404.html"), List.of("<h1>missing</h1>"));
        Files.write(dir.resolve("image.png"), IMAGE);
        // Sits one level above the served folder, as the target of the path-escape test.
        Files.write(root.resolve("secret.txt"), List.of("outside"));
        Thread server = new Thread(() -> {
            try {
                WebServer.main(new String[] {dir.toString()});
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        // Keeps the server thread from holding the JVM open after the tests end.
        server.setDaemon(true);
        server.start();
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket("localhost", 18080)) {
                return;
            } catch (IOException e) {
                // Gives up after 101 failed attempts, about ten seconds, rethrowing the last
                // connect error.
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    static byte[] fetch(String path) throws IOException {
        try (Socket socket = new Socket("localhost", 18080)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes());
            // Returns once the server closes the socket; if it never does, the read throws after
            // the five-second timeout.
            return socket.getInputStream().readAllBytes();
        }
    }

    static List<String> get(String path) throws IOException {
        // lines() also splits on CRLF, so the carriage returns vanish from the compared lines.
        return new String(fetch(path)).lines().collect(Collectors.toList());
    }

    @Test
    void servesFileOfTheFolder() throws IOException {
        assertEquals(List.of("HTTP/1.1 200 OK", "", "first line", "second line"), get("/hello.txt"));
        byte[] response = fetch("/image.png");
        // Skips the 19-byte status line and blank line: 15 characters plus two CRLF pairs.
        byte[] body = Arrays.copyOfRange(response, "HTTP/1.1 200 OK\r\n\r\n".length(), response.length);
        assertArrayEquals(IMAGE, body);
    }

    @Test
    void answers404ForMissingFileAndPathOutsideFolder() throws IOException {
        List<String> notFound = List.of("HTTP/1.1 404 Not found", "", "<h1>missing</h1>");
        assertEquals(notFound, get("/nothing-here"));
        List<String> outside = get("/../secret.txt");
        assertEquals(notFound, outside);
        assertFalse(outside.contains("outside"));
    }

    @Test
    void servesSecondClientWhileFirstIsOpen() throws IOException {
        // The idle socket sends nothing; if the server blocked on it, the fetch below would time
        // out.
        try (Socket idle = new Socket("localhost", 18080)) {
            assertEquals("HTTP/1.1 200 OK", get("/hello.txt").get(0));
        }
    }
}
