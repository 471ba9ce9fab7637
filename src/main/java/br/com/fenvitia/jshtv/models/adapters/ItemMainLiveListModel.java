/*
 * Immutable description of one live channel. It is used for list rows and saved as JSON under
 * "channelActual" for LiveFullscreenActivity to read back. Gson maps field names to JSON keys, so
 * renaming a field stops channels saved earlier from restoring it.
 */
package br.com.fenvitia.jshtv.models.adapters;

public class ItemMainLiveListModel {

    private final int streamId;
    private final int position;
    private final String iconUrl;
    private final String name;
    private final String actualProgramme;
    private final String streamUrl;
    private final String epgId;
    private final String categoryName;

    /**
     * Arguments follow field order, two ints then six strings, and are stored as given, nulls
     * included.
     */
    public ItemMainLiveListModel(int streamId, int position, String iconUrl, String name, String actualProgramme,
                                 String streamUrl, String epgId, String categoryName) {
        this.streamId = streamId;
        this.position = position;
        this.iconUrl = iconUrl;
        this.name = name;
        this.actualProgramme = actualProgramme;
        this.streamUrl = streamUrl;
        this.epgId = epgId;
        this.categoryName = categoryName;
    }

    public int getStreamId() {
        return streamId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getName() {
        return name;
    }

    public String getActualProgramme() {
        return actualProgramme;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public String getEpgId() {
        return epgId;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
