/*
 * Binds a list of title strings to settings_item rows and passes each click, with the row's
 * current position, to the owner's listener. The listener must not be null, since it is called
 * without a check.
 */
package tv.soldevik.solo.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import tv.soldevik.solo.R;

/**
 * The settings list: one title a row, a click reports the row's position.
 */
public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {

    private final LayoutInflater mInflater;
    private final List<String> mTitles;
    private final OnSettingItemClickListener mListener;

    public SettingsAdapter(Context context, List<String> titles, OnSettingItemClickListener listener) {
        mInflater = LayoutInflater.from(context);
        // The list is kept by reference, so a change to it shows only after the owner notifies the
        // adapter.
        mTitles = titles;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.settings_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mTitle.setText(mTitles.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than bind time, so it stays correct
                // after moves; it is RecyclerView.NO_POSITION while the row is being removed.
                mListener.onItemClick(view, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mTitles.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTitle;

        ViewHolder(View view) {
            super(view);
            mTitle = (TextView) view.findViewById(R.id.tvSettingTitle);
        }
    }

    public interface OnSettingItemClickListener {
        void onItemClick(View view, int position);
    }
}
