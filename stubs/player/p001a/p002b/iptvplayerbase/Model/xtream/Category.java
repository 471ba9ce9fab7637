// Substituto da biblioteca de player IPTV (externa, sem registro): categoria no JSON do painel.
package p001a.p002b.iptvplayerbase.Model.xtream;

import com.google.gson.annotations.SerializedName;

public class Category {

    @SerializedName("category_id")
    private String categoryId;
    @SerializedName("category_name")
    private String categoryName;

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
