/*
 * Listens on port 18080 and gives each accepted connection its own ClientHandler thread. The
 * handlers read the shared basePath, which is taken from the first command-line argument.
 */
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class WebServer {
    String basePath;

    void run(String path) throws IOException {
        basePath = path;
        ServerSocket serverSocket = new ServerSocket(18080);
        System.out.println("Web server start on port 18080");
        while (true) {
            // Blocks until a client connects; the loop never ends.
            final Socket client = serverSocket.accept();
            final ClientHandler handler = new ClientHandler();
            handler.server = this;
            handler.client = client;
            handler.start();
        }
    }

    public static void main(String[] args) throws IOException {
        new WebServer().run(args[0]);
    }
}
