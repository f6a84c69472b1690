// Stands in for: the label print server (TCP lpc_host:lpc_port). Takes a PST job
// ("PST <printer>-<kind>\n<payload>\n..." then blank lines), keeps it, answers "OK".
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PrintServer {
    private final ServerSocket server;
    private final List<String> labels = new ArrayList<>();

    PrintServer(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread t = new Thread(this::accept, "print-server");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Every job received (its lines up to the first blank line after them), oldest first. */
    public synchronized List<String> labels() {
        return new ArrayList<>(labels);
    }

    synchronized void reset() {
        labels.clear();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> job(s), "print-job");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** A job ends at the first blank line after its lines (or when the client stops sending). */
    private void job(Socket s) {
        try (Socket sock = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder job = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty()) {
                    if (job.length() > 0) break;
                    continue;
                }
                job.append(line).append('\n');
            }
            if (job.length() == 0) return;
            synchronized (this) {
                labels.add(job.toString());
            }
            OutputStream out = sock.getOutputStream();
            out.write("OK\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            // read what is left (the trailing blank lines) until the client closes, so no reset
            // reaches it before it has read the answer
            sock.setSoTimeout(2000);
            try {
                while (in.readLine() != null) { }
            } catch (SocketTimeoutException e) {
                // the client keeps the link open: done anyway
            }
        } catch (IOException e) {
            System.err.println("print server: " + e);
        }
    }

    void stop() throws IOException {
        server.close();
    }
}
