/*
 * Performs blocking HTTP calls on the calling thread. Short-EPG listings arrive with Base64 titles
 * and Unix-second times. If pick finds nothing on air among them, that list is dropped, the full
 * XMLTV document is downloaded, filtered to one channel id, and picked again.
 */
package br.com.fenvitia.jshtv.utils;

import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import br.com.fenvitia.jshtv.auth.App;

// Guia do canal: get_short_epg do painel e, sem programa no ar, o xmltv.php.
public class EpgFallbackHelper {

    private static final String TAG = "EpgFallbackHelper";

    public static class Programme {
        public final String title;
        public final Date start;
        public final Date end;

        Programme(String title, Date start, Date end) {
            this.title = title;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Both fields stay null when no programme covers the current time; next can also be null when
     * there is a current programme.
     */
    public static class EpgResult {
        public Programme current;
        public Programme next;
    }

    public static EpgResult fetch(String dns, String user, String pass, int streamId, String name, String epgId) {
        String auth = "username=" + user + "&password=" + pass;
        List<Programme> programmes = new ArrayList<>();

        try {
            JsonObject json = JsonParser.parseString(App.httpGet(dns + "/player_api.php?" + auth
                    + "&action=get_short_epg&stream_id=" + streamId)).getAsJsonObject();

            // A missing epg_listings array or a malformed entry throws into the catch below;
            // entries added before the failure are kept.
            for (JsonElement element : json.getAsJsonArray("epg_listings")) {
                JsonObject listing = element.getAsJsonObject();
                // Timestamps are in seconds, so start_timestamp 90 becomes new Date(90000).
                programmes.add(new Programme(
                        new String(Base64.decode(listing.get("title").getAsString(), Base64.DEFAULT), StandardCharsets.UTF_8),
                        new Date(listing.get("start_timestamp").getAsLong() * 1000),
                        new Date(listing.get("stop_timestamp").getAsLong() * 1000)));
            }
        } catch (Exception e) {
            Log.e(TAG, "get_short_epg falhou", e);
        }

        EpgResult result = pick(programmes);

        if (result.current != null) return result;

        // Short-EPG entries are discarded, including future ones, so they never mix with XMLTV
        // entries.
        programmes.clear();

        try {
            org.w3c.dom.Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                    new ByteArrayInputStream(App.httpGet(dns + "/xmltv.php?" + auth).getBytes(StandardCharsets.UTF_8)));
            String channelId = epgId;

            // Without an epgId, the channel is matched by its first display-name, and the last
            // matching channel wins. A channel with no display-name throws, which ends the XMLTV
            // step with no programmes.
            if (channelId == null || channelId.isEmpty()) {
                NodeList channels = xml.getElementsByTagName("channel");

                for (int i = 0; i < channels.getLength(); i++) {
                    Element channel = (Element) channels.item(i);

                    if (channel.getElementsByTagName("display-name").item(0).getTextContent().equals(name)) {
                        channelId = channel.getAttribute("id");
                    }
                }
            }

            // XMLTV times are 14 digits of date and time, followed by a space and a numeric offset
            // such as +0300.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
            NodeList nodes = xml.getElementsByTagName("programme");

            for (int i = 0; i < nodes.getLength(); i++) {
                Element node = (Element) nodes.item(i);

                // If epgId was null and no name matched, channelId is still null here and no
                // programme matches.
                if (node.getAttribute("channel").equals(channelId)) {
                    programmes.add(new Programme(node.getElementsByTagName("title").item(0).getTextContent(),
                            format.parse(node.getAttribute("start")), format.parse(node.getAttribute("stop"))));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "xmltv falhou", e);
        }

        return pick(programmes);
    }

    // Atual: o que está no ar agora; próximo: o primeiro que começa depois do fim do atual.
    private static EpgResult pick(List<Programme> programmes) {
        // The last listed programme with start ≤ now < end becomes current. Next is the earliest
        // start at or after current's end. For Treino [now-600, now+600), Final at now+1200 and
        // Jogo at now+600, next is Jogo even though Final is listed first.
        EpgResult result = new EpgResult();
        Date now = new Date();

        for (Programme programme : programmes) {
            if (!programme.start.after(now) && programme.end.after(now)) {
                result.current = programme;
            }
        }

        if (result.current == null) return result;

        for (Programme programme : programmes) {
            if (!programme.start.before(result.current.end)
                    && (result.next == null || programme.start.before(result.next.start))) {
                result.next = programme;
            }
        }

        return result;
    }
}
