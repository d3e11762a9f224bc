import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebServerTest {
    @TempDir
    static Path root;

    @BeforeAll
    static void startServer() throws Exception {
        Path dir = Files.createDirectory(root.resolve("www"));
        Files.write(dir.resolve("hello.txt"), List.of("first line", "second line"));
        Files.write(dir.resolve("404.html"), List.of("<h1>missing</h1>"));
        Files.write(root.resolve("secret.txt"), List.of("outside"));
        Thread server = new Thread(() -> {
            try {
                WebServer.main(new String[] {dir.toString()});
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        server.setDaemon(true);
        server.start();
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket("localhost", 18080)) {
                return;
            } catch (IOException e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    static List<String> get(String path) throws IOException {
        try (Socket socket = new Socket("localhost", 18080)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes());
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            return in.lines().collect(Collectors.toList());
        }
    }

    @Test
    void servesFileOfTheFolder() throws IOException {
        assertEquals(List.of("HTTP/1.1 200 OK", "", "first line", "second line"), get("/hello.txt"));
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
        try (Socket idle = new Socket("localhost", 18080)) {
            assertEquals("HTTP/1.1 200 OK", get("/hello.txt").get(0));
        }
    }
}
