/*
 * Serves one accepted socket on its own thread: it reads the request line, discards the headers,
 * maps the path onto the server's base directory and streams that file, or the base directory's
 * 404.html, after a bare status line. open must run before perform, and close runs last either
 * way.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Files;

public class ClientHandler implements Runnable {
    /**
     * Supplies basePath; WebServer sets it before start is called.
     */
    WebServer server;
    Socket client;
    Thread thread;
    BufferedReader in;
    PrintWriter out;

    void start() {
        thread = new Thread(this);
        thread.start();
    }

    public void run() {
        try {
            open();
            perform();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs even when perform throws, so the socket is released.
            close();
        }
    }

    void close() {
        try {
            in.close();
            out.close();
            client.close();
        } catch (IOException e) {
            //nop;
        }
    }

    void perform() throws IOException {
        String[] requestLine = readRequest();
        // A request line that is missing or splits into fewer than three space-separated parts
        // gets no answer.
        if (requestLine.length < 3) {
            return;
        }
        performRequest(requestLine[0], requestLine[1], requestLine[2]);
    }

    void performRequest(String method, String path, String protocol) throws IOException {
        File file = new File(server.basePath, path);
        System.out.printf("%s %s %s -> %s%n", method, path, protocol, file.getPath());
        // only serve files that resolve to a location inside the base directory
        String base = new File(server.basePath).getCanonicalPath() + File.separator;
        // Canonical paths resolve ".." segments, so a path like "/../x" lands outside base, fails
        // the prefix test and gets the 404 page. The trailing separator stops a sibling directory
        // such as "base2" from matching "base".
        if (file.isFile() && file.getCanonicalPath().startsWith(base)) {
            respond("200", file, "OK");
        } else {
            respond404();
        }
    }

    void respond(String statusCode, File file, String reason) throws IOException {
        System.out.printf("HTTP/1.1 %s %s\r\n", statusCode, reason);
        out.printf("HTTP/1.1 %s %s\r\n", statusCode, reason);
        // The blank line ends the header block, so the file bytes that follow form the body.
        out.print("\r\n");
        // Flushes the buffered status line before raw bytes go straight to the socket stream,
        // keeping it ahead of the body.
        out.flush();
        Files.copy(file.toPath(), client.getOutputStream());
    }

    void respond404() throws IOException {
        respond("404", new File(server.basePath, "404.html"), "Not found");
    }

    String[] readRequest() throws IOException {
        String requestLine = in.readLine();
        String line;
        // skip the headers up to the blank line
        while (true) {
            line = in.readLine();
            if (line == null || line.trim().equals("")) {
                break;
            }
        }
        // "GET /a.html HTTP/1.1" yields three parts; a closed connection yields an empty array.
        return requestLine == null ? new String[0] : requestLine.split(" ");
    }

    void open() throws IOException {
        in = new BufferedReader(new InputStreamReader(client.getInputStream()));
        out = new PrintWriter(new OutputStreamWriter(client.getOutputStream()));
    }
}
