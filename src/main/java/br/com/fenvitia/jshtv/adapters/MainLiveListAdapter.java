/*
 * Shows each ItemMainLiveListModel as an item_main_live_list row with its name and current
 * programme. Row clicks are reported by position to a MainListChannelsListener that is set after
 * construction.
 */
package br.com.fenvitia.jshtv.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import br.com.fenvitia.jshtv.R;
import br.com.fenvitia.jshtv.interfaces.MainListChannelsListener;
import br.com.fenvitia.jshtv.models.adapters.ItemMainLiveListModel;
import p001a.p002b.iptvplayerbase.PlayerIptv;

public class MainLiveListAdapter extends RecyclerView.Adapter<MainLiveListAdapter.ViewHolder> {

    private final List<ItemMainLiveListModel> mItems;
    private MainListChannelsListener mListener;

    public MainLiveListAdapter(List<ItemMainLiveListModel> items, PlayerIptv playerIptv) {
        // The list is held, not copied, so the caller's later edits reach the adapter, which still
        // needs a notify call to redraw.
        mItems = items;
    }

    public void setListener(MainListChannelsListener listener) {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main_live_list, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ItemMainLiveListModel item = mItems.get(position);
        holder.name.setText(item.getName());
        holder.programme.setText(item.getActualProgramme());
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView programme;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.txtName);
            programme = view.findViewById(R.id.txtProgramme);
            // The listener is read at click time, so it may be set after the rows exist; with no
            // listener set, a click does nothing.
            view.setOnClickListener(v -> {
                // The position can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed, and it is passed on unchanged.
                if (mListener != null) mListener.channelClicked(getBindingAdapterPosition());
            });
        }
    }
}
