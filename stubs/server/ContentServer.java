// Stand-in for the app's content server (the real one can't be had): serves seals and colouring
// templates from a data folder, computed from its files on each request.
// Start: java stubs/server/ContentServer.java [port] [data folder]   (defaults 8081, stubs/server/data)
// data/seals/<picture>            one seal per picture file, in name order
// data/templates/<name>/<n>.png    one template per folder, one layer per file ("1" the outline)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data").getCanonicalFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, data));
        server.start();
        System.out.println("ContentServer on http://127.0.0.1:" + port + " serving " + data);
    }

    static void handle(HttpExchange exchange, File data) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (exchange.getRequestMethod().equals("POST")) {
                Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8));
                if (path.equals("/IOSService/BabyPaint/GetSeals.aspx")) {
                    reply(exchange, 200, page(form, seals(data)));
                    return;
                } else if (path.equals("/IOSService/BabyPaint/GetTemplates.aspx")) {
                    reply(exchange, 200, page(form, templates(data)));
                    return;
                } else if (path.equals("/IOSService/BabyPaint/GetTempateItems.aspx")) {
                    reply(exchange, 200, templateItems(form, data));
                    return;
                }
            } else {
                File file = new File(data, URLDecoder.decode(path, StandardCharsets.UTF_8)).getCanonicalFile();
                if (file.isFile() && file.getPath().startsWith(data.getPath() + File.separator)) {
                    reply(exchange, 200, Files.readAllBytes(file.toPath()));
                    return;
                }
            }
            reply(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The page RequestPage of RequsetCount items from Id StartId on; "-1" for a bad field. */
    static byte[] page(Map<String, String> form, List<Map<String, Object>> items) {
        int start, count, page;
        try {
            start = Integer.parseInt(form.get("StartId"));
            count = Integer.parseInt(form.get("RequsetCount"));
            page = Integer.parseInt(form.get("RequestPage"));
        } catch (NumberFormatException e) {
            return "-1".getBytes(StandardCharsets.UTF_8);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        long from = Math.max(0, start - 1) + (long) Math.max(0, page - 1) * count;
        for (long i = from; i < items.size() && i < from + count; i++) {
            result.add(items.get((int) i));
        }
        return toJson(result);
    }

    static List<Map<String, Object>> seals(File data) {
        List<Map<String, Object>> seals = new ArrayList<>();
        File[] files = sorted(new File(data, "seals"));
        for (File file : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            seals.add(item(seals.size() + 1, dot > 0 ? name.substring(0, dot) : name, "/seals/" + name,
                    name.toLowerCase().endsWith(".png") ? 1 : 2));
        }
        return seals;
    }

    static List<Map<String, Object>> templates(File data) {
        List<Map<String, Object>> templates = new ArrayList<>();
        for (File folder : sorted(new File(data, "templates"))) {
            File[] layers = sorted(folder);
            templates.add(item(templates.size() + 1, folder.getName(), layers.length == 0 ? ""
                    : "/templates/" + folder.getName() + "/" + layers[0].getName(), null));
        }
        return templates;
    }

    /** The layers of template TemplateId: "-1" for a bad id, "-2" for an unknown one. */
    static byte[] templateItems(Map<String, String> form, File data) {
        int id;
        try {
            id = Integer.parseInt(form.get("TemplateId"));
        } catch (NumberFormatException e) {
            return "-1".getBytes(StandardCharsets.UTF_8);
        }
        File[] folders = sorted(new File(data, "templates"));
        if (id < 1 || id > folders.length) {
            return "-2".getBytes(StandardCharsets.UTF_8);
        }
        List<Map<String, Object>> layers = new ArrayList<>();
        for (File layer : sorted(folders[id - 1])) {
            String name = layer.getName();
            Map<String, Object> map = new HashMap<>();
            map.put("Path", "/templates/" + folders[id - 1].getName() + "/" + name);
            map.put("IndexOrder", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            layers.add(map);
        }
        return toJson(layers);
    }

    static Map<String, Object> item(int id, String title, String path, Integer type) {
        Map<String, Object> map = new HashMap<>();
        map.put("Id", id);
        map.put("Title", title);
        map.put("Path", path);
        if (type != null) {
            map.put("Type", type);
        }
        return map;
    }

    static File[] sorted(File folder) {
        File[] files = folder.listFiles(file -> !file.isHidden());
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    static byte[] toJson(List<Map<String, Object>> list) {
        StringBuilder json = new StringBuilder("[");
        for (Map<String, Object> map : list) {
            json.append(json.length() > 1 ? ",{" : "{");
            boolean first = true;
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                json.append(first ? "" : ",").append('"').append(entry.getKey()).append("\":");
                Object value = entry.getValue();
                json.append(value instanceof Integer ? value.toString()
                        : '"' + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + '"');
                first = false;
            }
            json.append('}');
        }
        return json.append(']').toString().getBytes(StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
