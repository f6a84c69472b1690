// Stands in for: the three servers the app talks to (web API, node + paired tablets, label print
// server), on 127.0.0.1 at the ports the shipped settings name, with records from stubs/seed.json.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandIns implements AutoCloseable {
    private static StandIns running;
    /** JVM-wide: Robolectric loads these classes again in its sandbox; the latest start takes the ports. */
    private static final String KEY = "standin.running";

    private final Records records;
    private final WebApi web;
    private final Node node;
    private final PrintServer printer;

    private StandIns() throws Exception {
        Properties settings = Records.settings();
        records = new Records(new File(Records.ROOT, "stubs/seed.json"));
        web = new WebApi(records, port(settings.getProperty("web_api"), 18080));
        node = new Node(records, port(settings.getProperty("ws_node"), 18081));
        printer = new PrintServer(Integer.parseInt(settings.getProperty("lpc_port", "18082").trim()));
    }

    /** Starts the web API, the node and the print server once per JVM; later calls return them. */
    public static StandIns start() {
        synchronized (System.getProperties()) {
            Object other = System.getProperties().get(KEY);
            if (running != null && other == running) return running;
            try { // none yet, or one started by another class loader: stop it, take the ports

                if (other instanceof AutoCloseable) ((AutoCloseable) other).close();
                running = new StandIns();
                System.getProperties().put(KEY, running);
            } catch (Exception e) {
                throw new IllegalStateException("stand-ins did not start: " + e, e);
            }
            return running;
        }
    }

    /** Stops the three servers (start() from another class loader does this before taking the ports). */
    @Override
    public void close() throws Exception {
        web.stop();
        node.stop(1000);
        printer.stop();
    }

    /** Back to the seed: records reloaded, event log and kept labels emptied. */
    public StandIns reset() {
        synchronized (records) {
            records.load();
            node.reset();
            printer.reset();
        }
        return this;
    }

    public Node node() { return node; }
    public WebApi web() { return web; }
    public PrintServer printer() { return printer; }
    public Records records() { return records; }

    private static int port(String url, int dflt) {
        return url == null ? dflt : URI.create(url.trim()).getPort();
    }

    /** Runs one console line; returns what it prints. */
    public String command(String line) throws Exception {
        String[] w = line.trim().split("\\s+", 4);
        StringBuilder out = new StringBuilder();
        switch (w[0]) {
            case "tablet": // tablet <table_id> <COMMAND or TB_/WB_ event> [json ext]
                if (w.length < 3) return "usage: tablet <table_id> <CMD> [json ext]\n";
                Object ext = w.length < 4 ? null : w[3].startsWith("[") ? new JSONArray(w[3]) : new JSONObject(w[3]);
                return "sent to " + node.toTable(w[1], w[2], ext) + " handheld(s)\n";
            case "log":
                for (JSONObject e : node.events()) out.append(e).append('\n');
                return out.toString();
            case "labels":
                for (String l : printer.labels()) out.append(l).append('\n');
                return out.toString();
            case "clients":
                for (Node.Client c : node.clients()) out.append(c).append('\n');
                return out.toString();
            case "records": // records <key>
                return (w.length < 2 ? records.root().toString(1) : records.list(w[1]).toString(1)) + "\n";
            case "reset":
                reset();
                return "reset to the seed\n";
            case "":
                return "";
            default:
                return "commands: tablet <table_id> <CMD> [json ext] | log | labels | clients | records [key] | reset | quit\n";
        }
    }

    public static void main(String[] args) throws Exception {
        Node.verbose = true;
        StandIns s = start();
        System.out.println("stand-ins: web API :" + s.web.port() + ", node :" + s.node.getPort()
                + ", print server :" + s.printer.port() + "; type help");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            try {
                System.out.print(s.command(line));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        if (line == null) Thread.currentThread().join(); // no console (e.g. < /dev/null): keep serving
        System.exit(0);
    }
}
