// Substituto do painel IPTV (servidor externo que não se pode ter aqui): responde player_api.php
// (get_live_categories, get_live_streams, get_short_epg), xmltv.php e /live/USUARIO/SENHA/ID.ts
// a partir de um arquivo JSON, confere usuário e senha e imprime cada requisição.
package panel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PanelServer {

    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final JsonObject mData;
    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });

    public PanelServer(String json) throws IOException {
        mData = JsonParser.parseString(json).getAsJsonObject();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static PanelServer fromFile(String path) throws IOException {
        return new PanelServer(Files.readString(Path.of(path)));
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

        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();

        if (exchange.getRequestURI().getQuery() != null) {
            for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }

        String[] live = path.split("/");
        boolean isLive = live.length == 5 && live[1].equals("live");

        if (!mData.get("username").getAsString().equals(isLive ? live[2] : query.get("username"))
                || !mData.get("password").getAsString().equals(isLive ? live[3] : query.get("password"))) {
            send(exchange, 401, "Usuário ou senha inválidos");
        } else if (isLive) {
            stream(exchange, live[4].replace(".ts", ""));
        } else if (path.equals("/xmltv.php")) {
            send(exchange, 200, xmltv());
        } else if (!path.equals("/player_api.php")) {
            send(exchange, 404, "");
        } else if ("get_live_categories".equals(query.get("action"))) {
            send(exchange, 200, mData.get("categories").toString());
        } else if ("get_live_streams".equals(query.get("action"))) {
            send(exchange, 200, mData.get("streams").toString());
        } else if ("get_short_epg".equals(query.get("action"))) {
            send(exchange, 200, shortEpg(query.get("stream_id")));
        } else {
            send(exchange, 400, "");
        }
    }

    // Programas ainda não terminados, com os títulos em base64 como no protocolo.
    private String shortEpg(String streamId) {
        List<String> listings = new ArrayList<>();
        JsonElement programmes = mData.getAsJsonObject("short_epg").get(streamId);
        long now = System.currentTimeMillis() / 1000;

        if (programmes != null) {
            for (JsonElement element : programmes.getAsJsonArray()) {
                JsonObject programme = element.getAsJsonObject();

                if (programme.get("end").getAsLong() > now) {
                    JsonObject listing = new JsonObject();
                    listing.addProperty("title", Base64.getEncoder().encodeToString(
                            programme.get("title").getAsString().getBytes(StandardCharsets.UTF_8)));
                    listing.addProperty("start_timestamp", programme.get("start").getAsString());
                    listing.addProperty("stop_timestamp", programme.get("end").getAsString());
                    listings.add(listing.toString());
                }
            }
        }

        return "{\"epg_listings\":[" + String.join(",", listings) + "]}";
    }

    private String xmltv() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder channels = new StringBuilder();
        StringBuilder programmes = new StringBuilder();

        for (JsonElement element : mData.getAsJsonArray("xmltv")) {
            JsonObject channel = element.getAsJsonObject();
            String id = escape(channel.get("id").getAsString());
            channels.append("<channel id=\"").append(id).append("\"><display-name>")
                    .append(escape(channel.get("name").getAsString())).append("</display-name></channel>");

            for (JsonElement programmeElement : channel.getAsJsonArray("programmes")) {
                JsonObject programme = programmeElement.getAsJsonObject();
                programmes.append("<programme start=\"").append(format.format(new Date(programme.get("start").getAsLong() * 1000)))
                        .append("\" stop=\"").append(format.format(new Date(programme.get("end").getAsLong() * 1000)))
                        .append("\" channel=\"").append(id).append("\"><title>")
                        .append(escape(programme.get("title").getAsString())).append("</title></programme>");
            }
        }

        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tv>" + channels + programmes + "</tv>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    // Transmissão ao vivo sem imagem: pacotes MPEG-TS nulos até o cliente desconectar (no máximo 2 minutos).
    private void stream(HttpExchange exchange, String streamId) throws IOException {
        boolean known = false;

        for (JsonElement stream : mData.getAsJsonArray("streams")) {
            known |= stream.getAsJsonObject().get("stream_id").getAsString().equals(streamId);
        }

        if (!known) {
            send(exchange, 404, "");
            return;
        }

        byte[] packet = new byte[188];
        packet[0] = 0x47;
        packet[1] = 0x1F;
        packet[2] = (byte) 0xFF;
        packet[3] = 0x10;
        exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
        exchange.sendResponseHeaders(200, 0);

        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < 1200; i++) {
                for (int j = 0; j < 10; j++) out.write(packet);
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
