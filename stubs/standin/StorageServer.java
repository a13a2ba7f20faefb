// Stand-in for Firebase Storage's public download addresses: serves the storage stand-in's files on loopback.
package standin;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GET {root}{object path, "/" encoded as %2F}?alt=media answers the object kept under the app's
 * files dir (firebase-storage/, as com.google.firebase.storage keeps it), or 404.
 */
public class StorageServer {
    private final File root;
    private HttpServer server;
    private ExecutorService executor;

    public StorageServer(Context context) {
        this.root = new File(context.getFilesDir(), "firebase-storage");
    }

    /** Starts on 127.0.0.1 and an ephemeral port, points the app at it and returns the root URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/o/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/o/";
        System.setProperty("glo3d.storage.url", url);
        return url;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawPath().substring("/o/".length());
        String path = URLDecoder.decode(raw, StandardCharsets.UTF_8.name());
        File file = new File(root, path);
        if (!"GET".equals(ex.getRequestMethod()) || !file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }
}
