/*
 * Shows the user's playlists, stored as ChannelInfo, in a ListView and gives each row an options
 * dialog with view, add, edit and delete choices. Rows read from the items field, not
 * ArrayAdapter's internal list. setItems swaps that list and addItems appends to it, each followed
 * by notifyDataSetChanged. The dialog sends edit and delete requests as broadcasts with the row
 * index under "key_positions", and the view request under "position", so the receiving screen must
 * look the index up in a list with the same order.
 */
package com.lannotra.sisoft.youtube;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannotra.sisoft.R;
import com.lannotra.sisoft.image.ImageLoader;
import com.lannotra.sisoft.model.ChannelInfo;
import com.lannotra.sisoft.utils.ytube.VideoPlaylistDialogs;

import java.util.ArrayList;

public class PlaylistAdapter extends ArrayAdapter<ChannelInfo> {
    /**
     * Holds a row's child views in its tag for reuse; rightLayout is the area that opens
     * showOptions.
     */
    public static class PlaylistViewHolder {
        public TextView titleView;
        public TextView authorView;
        public TextView countView;
        public ImageView thumbnailView;
        LinearLayout rightLayout;
    }

    private Context context;
    ImageLoader imageLoader;
    private int selectedPosition = -1;
    private String emptyText = "";
    /**
     * Shared by reference with whoever called setItems; it is null until then, which getCount
     * treats as an empty list.
     */
    private ArrayList<ChannelInfo> items;

    public PlaylistAdapter(Context context) {
        super(context, R.layout.item_listview_playlist);
        this.context = context;
        imageLoader = new ImageLoader(context);
    }

    @Override
    public int getCount() {
        return getItems() == null ? 0 : getItems().size();
    }

    /**
     * The row position doubles as the id.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    public ArrayList<ChannelInfo> getItems() {
        return items;
    }

    public void setItems(ArrayList<ChannelInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Adds to the list given to setItems in place, so that list must be non-null, and any other
     * holder of the same list sees the new entries too.
     */
    public void addItems(ArrayList<ChannelInfo> items) {
        for (ChannelInfo entity : items) {
            this.items.add(entity);
        }
        notifyDataSetChanged();
    }

    /**
     * Inflates and caches views only when no recycled row is given, then rebinds every field from
     * the item at position i.
     */
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View row = convertView;
        PlaylistViewHolder holder = null;
        if (row == null) {
            holder = new PlaylistViewHolder();
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.item_listview_playlist, null);
            holder.titleView = (TextView) row.findViewById(R.id.tv_name);
            holder.countView = (TextView) row.findViewById(R.id.tv_count_video);
            holder.authorView = (TextView) row.findViewById(R.id.tv_author);
            holder.thumbnailView = (ImageView) row.findViewById(R.id.img_thumbnail);
            holder.rightLayout = (LinearLayout) row.findViewById(R.id.layout_right);
            row.setTag(holder);
        } else {
            holder = (PlaylistViewHolder) row.getTag();
        }
        final ChannelInfo channel = this.getItems().get(i);
        imageLoader.displayImage(channel.getThumbnailUrl(), holder.thumbnailView,-1);

        holder.titleView.setText(channel.getName());
        // There is no fallback to the name here, so an empty or null title leaves the author line
        // blank.
        holder.authorView.setText(channel.getTitle());
        // Counts above 1 get "videos"; 0 or 1 get "video", so 0 shows "0 video".
        if (channel.getVideoCount() > 1)
            holder.countView.setText(channel.getVideoCount() + " videos");
        else
            holder.countView.setText(channel.getVideoCount() + " video");
        final int position = i;
        // Set again on every bind so the captured channel and position always match the row's
        // current data.
        holder.rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptions(channel, position);
            }
        });
        return row;
    }

    /**
     * The switch indices map to the menu entries. Choice 0 sends the view broadcast, 1 opens the
     * create dialog, 2 sends the edit broadcast and 3 the delete broadcast. Choice 4 (Cancel)
     * falls to default, and the dialog is dismissed after any choice.
     */
    public void showOptions(final ChannelInfo channel, final int position) {
        final CharSequence[] items = {"View Details", "Add as Playlist", "Edit", "Delete", "Cancel"};

        AlertDialog.Builder alert_dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog));
        alert_dialog.setTitle(channel.getName());
        alert_dialog.setCancelable(true);
        alert_dialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Intent viewIntent = new Intent("action.fixbug.view.video.channelplaylist.youtube");
                        viewIntent.putExtra("position", position);
                        context.sendBroadcast(viewIntent);
                        break;
                    case 1:
                        VideoPlaylistDialogs.createPlaylist(context, channel);
                        break;
                    case 2:
                        Intent editIntent = new Intent("action.fixbug.edit.youtube.playlist");
                        // The receiver reads "key_positions" with a default of 0, so a broadcast
                        // without this extra would target the first playlist.
                        editIntent.putExtra("key_positions", position);
                        context.sendBroadcast(editIntent);
                        break;
                    case 3:
                        Intent deleteIntent = new Intent("action.fixbug.delete.youtube.playlist");
                        deleteIntent.putExtra("key_positions", position);
                        context.sendBroadcast(deleteIntent);
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
        alert_dialog.show();
    }
}
