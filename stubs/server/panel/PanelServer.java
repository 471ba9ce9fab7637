// Substituto do painel IPTV (servidor externo que não se pode ter aqui): responde player_api.php
// (get_live_categories, get_live_streams, get_short_epg), xmltv.php e /live/USUARIO/SENHA/ID.ts
// a partir de um arquivo JSON, confere usuário e senha e imprime cada requisição.
package panel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PanelServer {

    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final JsonObject mData;
    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public PanelServer(String json) throws IOException {
        mData = JsonParser.parseString(json).getAsJsonObject();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        System.out.println("painel: " + line);
        requests.add(line);

        Map<String, String> query = new HashMap<>();

        for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
            query.put(pair.replaceAll("=.*", ""), pair.replaceAll("^[^=]*=?", ""));
        }

        String[] path = exchange.getRequestURI().getPath().split("/");
        boolean live = path.length == 5 && path[1].equals("live");

        if (!(mData.get("username").getAsString() + "/" + mData.get("password").getAsString()).equals(
                live ? path[2] + "/" + path[3] : query.get("username") + "/" + query.get("password"))) {
            send(exchange, 401, "Usuário ou senha inválidos");
        } else if (live) {
            stream(exchange, path[4].replace(".ts", ""));
        } else {
            String body = switch (path[path.length - 1].equals("xmltv.php") ? "xmltv" : String.valueOf(query.get("action"))) {
                case "xmltv" -> xmltv();
                case "get_live_categories" -> mData.get("categories").toString();
                // Any category_id in the query is ignored and every stream is returned, whereas a
                // real panel's get_live_streams can filter by category_id.
                case "get_live_streams" -> mData.get("streams").toString();
                case "get_short_epg" -> shortEpg(query.get("stream_id"));
                // A player_api.php request with no action or an unknown action gets 404 here,
                // whereas a real panel answers a request without an action with the account's user
                // and server information.
                default -> null;
            };
            send(exchange, body == null ? 404 : 200, body == null ? "" : body);
        }
    }

    // Programas ainda não terminados, com os títulos em base64 como no protocolo.
    private String shortEpg(String streamId) {
        List<String> listings = new ArrayList<>();
        JsonElement programmes = mData.getAsJsonObject("short_epg").get(streamId);

        for (JsonElement element : programmes == null ? new JsonArray() : programmes.getAsJsonArray()) {
            JsonObject p = element.getAsJsonObject();

            if (p.get("end").getAsLong() > System.currentTimeMillis() / 1000) {
                // Each listing carries only a title and start and stop timestamps, and any limit
                // in the query is ignored; a real panel's short EPG entries also carry fields such
                // as a base64 description and readable start and end times, and it honours a
                // limit.
                listings.add(String.format("{\"title\":\"%s\",\"start_timestamp\":\"%s\",\"stop_timestamp\":\"%s\"}",
                        Base64.getEncoder().encodeToString(p.get("title").getAsString().getBytes(StandardCharsets.UTF_8)),
                        p.get("start").getAsString(), p.get("end").getAsString()));
            }
        }

        return "{\"epg_listings\":[" + String.join(",", listings) + "]}";
    }

    private String xmltv() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><tv>");

        for (JsonElement element : mData.getAsJsonArray("xmltv")) {
            JsonObject channel = element.getAsJsonObject();
            String id = escape(channel.get("id"));
            xml.append(String.format("<channel id=\"%s\"><display-name>%s</display-name></channel>", id, escape(channel.get("name"))));

            for (JsonElement programme : channel.getAsJsonArray("programmes")) {
                JsonObject p = programme.getAsJsonObject();
                xml.append(String.format("<programme start=\"%s\" stop=\"%s\" channel=\"%s\"><title>%s</title></programme>",
                        format.format(p.get("start").getAsLong() * 1000), format.format(p.get("end").getAsLong() * 1000),
                        id, escape(p.get("title"))));
            }
        }

        return xml.append("</tv>").toString();
    }

    private static String escape(JsonElement text) {
        return text.getAsString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    // Transmissão ao vivo sem imagem: pacotes MPEG-TS nulos por até 2 minutos.
    private void stream(HttpExchange exchange, String streamId) throws IOException {
        boolean known = false;

        for (JsonElement stream : mData.getAsJsonArray("streams")) {
            known |= stream.getAsJsonObject().get("stream_id").getAsString().equals(streamId);
        }

        if (!known) {
            send(exchange, 404, "");
            return;
        }

        byte[] packets = new byte[1880];

        for (int i = 0; i < packets.length; i += 188) {
            packets[i] = 0x47;
            packets[i + 1] = 0x1F;
            packets[i + 2] = (byte) 0xFF;
            packets[i + 3] = 0x10;
        }

        exchange.sendResponseHeaders(200, 0);

        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < 1200; i++) {
                out.write(packets);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);

        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
