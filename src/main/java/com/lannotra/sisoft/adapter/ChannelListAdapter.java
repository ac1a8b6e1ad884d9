/*
 * Feeds a list view with rows built from a list of ChannelInfo objects and opens an options menu
 * for each row. The adapter keeps its own list field instead of giving items to the ArrayAdapter
 * storage, so getCount, getItem and getView all read that field. setChannels and addChannels
 * change the field and then call notifyDataSetChanged so the list redraws. getView reuses recycled
 * rows through a holder stored as the view tag, fills the text and thumbnail, and wires the
 * right-hand area to showOptionsDialog. That dialog either broadcasts the row position or hands
 * the channel to VideoPlaylistDialogs.
 */
package com.lannotra.sisoft.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannotra.sisoft.R;
import com.lannotra.sisoft.model.ChannelInfo;
import com.lannotra.sisoft.utils.ytube.VideoPlaylistDialogs;

import java.util.ArrayList;

public class ChannelListAdapter extends ArrayAdapter {
    /**
     * One loader per adapter, created in the constructor; getView passes it each row's thumbnail
     * URL and target image view.
     */
    com.lannotra.sisoft.image.ImageLoader imageLoader;
    private Context context;
    private ArrayList<ChannelInfo> channels;
    private int selectedPosition = -1;
    private String placeholder = "";

    /**
     * Only the layout resource goes to the superclass, so its own item storage stays empty, which
     * is why the count and item methods are overridden. setChannels runs before the loader is
     * created; no list view can be attached while the adapter is still being built, so that
     * notification cannot reach getView.
     */
    public ChannelListAdapter(Context context, ArrayList<ChannelInfo> channels) {
        super(context, R.layout.item_listview_channel);
        this.context = context;
        setChannels(channels);
        imageLoader = new com.lannotra.sisoft.image.ImageLoader(context);
    }

    @Override
    public int getCount() {
        // Counts the adapter's own list, so a null list given to the constructor or setChannels
        // fails here.
        return getChannels().size();
    }

    @Override
    public Object getItem(int position) {
        return getChannel(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow index and change when the list is replaced
        // or reordered.
        return position;
    }

    public ChannelInfo getChannel(int position) {
        return getChannels().get(position);
    }

    public ArrayList<ChannelInfo> getChannels() {
        return channels;
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes the caller makes show up in
     * the rows once the adapter is notified.
     */
    public void setChannels(ArrayList<ChannelInfo> channels) {
        this.channels = channels;
        notifyDataSetChanged();
    }

    /**
     * Appends into the held list, which is the same list the caller passed in, so that list grows
     * too; one refresh runs after the whole loop.
     */
    public void addChannels(ArrayList<ChannelInfo> channels) {
        for (ChannelInfo channel : channels) {
            this.channels.add(channel);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row inflates the layout and caches its child views in a holder set as the tag; a
        // recycled row reads the holder back, so each row view runs findViewById only once.
        final ChannelViewHolder holder;
        if (convertView == null) {
            holder = new ChannelViewHolder();
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.item_listview_channel, null);
            holder.nameView =  convertView.findViewById(R.id.tv_name);
            holder.subscriberView =  convertView.findViewById(R.id.tv_subscriber);
            holder.authorView =  convertView.findViewById(R.id.tv_author);
            holder.videoCountView =  convertView.findViewById(R.id.tv_count_video);
            holder.thumbnailView =  convertView.findViewById(R.id.img_thumbnail);
            holder.rightLayout = convertView.findViewById(R.id.layout_right);
            convertView.setTag(holder);
        } else {
            holder = (ChannelViewHolder) convertView.getTag();
        }

        final ChannelInfo channel = getChannels().get(position);
        imageLoader.displayImage(channel.getThumbnailUrl(), holder.thumbnailView, -1);

        holder.nameView.setText(channel.getName());

        // The author line shows the title, or falls back to the name when the title is null or
        // empty.
        if(TextUtils.isEmpty(channel.getTitle())){
            holder.authorView.setText(channel.getName());
        }else{
            holder.authorView.setText(channel.getTitle());
        }

        holder.subscriberView.setText(com.lannotra.sisoft.format.NumberFormatter.format(channel.getPublishedAt()) + " subscribers");

        // Counts of 0 and 1 use the singular word and the raw number. Only counts above 1 go
        // through format.
        if (channel.getVideoCount() > 1) {
            holder.videoCountView.setText(com.lannotra.sisoft.format.NumberFormatter.format(channel.getVideoCount()) + " videos");
        } else {
            holder.videoCountView.setText(channel.getVideoCount() + " video");
        }

        // A new listener is set on every bind, replacing the one from the row's earlier position,
        // so the menu acts on the channel and position now shown.
        holder.rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsDialog(channel,position);
            }
        });

        return convertView;
    }


    /**
     * Menu items are matched to the switch by index: 0 broadcasts an intent carrying only the row
     * position, so its receiver must resolve that index against the same list; 1 creates a
     * playlist from the channel; 2 (Cancel) only reaches the dismiss call. Reordering the items
     * array means changing the cases as well.
     */
    public void showOptionsDialog(final ChannelInfo channel ,final int position) {
        final CharSequence[] items = {"View Details", "Add as Playlist", "Cancel"};
        // Wrapping the context gives the dialog the Holo dialog theme whatever theme the context
        // itself uses.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.context, android.R.style.Theme_Holo_Dialog));
        builder.setTitle(channel.getName());
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                Intent intent = null;
                switch (pos) {
                    case 0:
                        intent = new Intent("action.fixbug.view.video.channel.search");
                        intent.putExtra("position", position);
                        context.sendBroadcast(intent);
                        break;
                    case 1:
                        VideoPlaylistDialogs.createPlaylist(context, channel);
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Child views of one row, cached once and kept as that row view's tag so recycled rows skip
     * the lookups.
     */
    public static class ChannelViewHolder {
        public TextView nameView;
        public TextView subscriberView;
        public TextView authorView;
        public TextView videoCountView;
        public ImageView thumbnailView;
        LinearLayout rightLayout;
    }
}
