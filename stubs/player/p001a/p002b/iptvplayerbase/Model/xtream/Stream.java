// Substituto da biblioteca de player IPTV (externa, sem registro): canal ao vivo no JSON do painel.
package p001a.p002b.iptvplayerbase.Model.xtream;

import com.google.gson.annotations.SerializedName;

public class Stream {

    private String name;
    @SerializedName("stream_id")
    private int streamId;
    @SerializedName("stream_icon")
    private String streamIcon;
    @SerializedName("epg_channel_id")
    private String epgChannelId;
    @SerializedName("category_id")
    private String categoryId;

    public String getName() {
        return name;
    }

    public int getStreamId() {
        return streamId;
    }

    public String getStreamIcon() {
        return streamIcon;
    }

    public String getEpgChannelId() {
        return epgChannelId;
    }

    public String getCategoryId() {
        return categoryId;
    }
}
