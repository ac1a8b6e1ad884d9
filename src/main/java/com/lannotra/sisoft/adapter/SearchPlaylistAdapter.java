/*
 * Shows ChannelInfo search results, each row with a thumbnail, a name, a title line and a video
 * count, plus a tap area that opens a three-entry menu. The adapter reads rows from its own list,
 * which the constructor sets through setItems and addItems extends in place, rather than from
 * ArrayAdapter's storage. The view-details entry broadcasts only the row position under the search
 * action string. The add entry hands the ChannelInfo to VideoPlaylistDialogs.createPlaylist.
 */
package com.lannotra.sisoft.adapter;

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

import com.lannotra.sisoft.AppPreferences;
import com.lannotra.sisoft.R;
import com.lannotra.sisoft.image.ImageLoader;
import com.lannotra.sisoft.model.ChannelInfo;
import com.lannotra.sisoft.utils.ytube.VideoPlaylistDialogs;

import java.util.ArrayList;

public class SearchPlaylistAdapter extends ArrayAdapter {
    private ArrayList<ChannelInfo> items;
    private Context context;
    ImageLoader imageLoader;
    AppPreferences settings;
    private int selectedPosition = -1;
    private String query = "";

    /**
     * Returns the typed entry from the stored list; an index outside 0 to getCount()-1 throws from
     * ArrayList.get.
     */
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public SearchPlaylistAdapter(Context context, ArrayList<ChannelInfo> items) {
        super(context, R.layout.item_listview_playlist);
        this.context = context;
        this.setItems(items);
        imageLoader = new ImageLoader(context);
        settings = new AppPreferences(context);
    }

    /**
     * setItems must receive a non-null list because this calls size() on it; an empty list yields
     * no rows.
     */
    public int getCount() {
        return getItems().size();
    }

    public long getItemId(int position) {
        return position;
    }

    public ChannelInfo getItemAt(int position) {
        return getItems().get(position);
    }

    public ArrayList<ChannelInfo> getItems() {
        return items;
    }

    public void setItems(ArrayList<ChannelInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Adds into the same list object held since setItems, so the caller's list grows too; one
     * notify covers the whole batch.
     */
    public void addItems(ArrayList<ChannelInfo> items) {
        for (ChannelInfo item : items) {
            this.items.add(item);
        }
        notifyDataSetChanged();
    }

    /**
     * Recycled rows reuse the holder from their tag. All texts, the thumbnail request and the
     * listener are set again on every call, so no value from an earlier row survives.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        final PlaylistViewHolder holder;
        if (convertView == null) {
            holder = new PlaylistViewHolder();
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_listview_playlist, null);
            holder.title = convertView.findViewById(R.id.tv_name);
            holder.videoCount = convertView.findViewById(R.id.tv_count_video);
            holder.author = convertView.findViewById(R.id.tv_author);
            holder.thumbnail = convertView.findViewById(R.id.img_thumbnail);
            holder.rightLayout = convertView.findViewById(R.id.layout_right);

            convertView.setTag(holder);
        } else {
            holder = (PlaylistViewHolder) convertView.getTag();
        }
        final ChannelInfo channel = getItems().get(position);
        imageLoader.displayImage(channel.getThumbnailUrl(), holder.thumbnail, -1);
        // The title line shows getName and the author line shows getTitle; the dialog
        // title below uses getName as well.
        holder.title.setText(channel.getName());
        holder.author.setText(channel.getTitle());
        // Counts of 0 and 1 both get the singular, for example "1 video"; only 2 and up read as
        // "videos".
        if (channel.getVideoCount() > 1) {
            holder.videoCount.setText(channel.getVideoCount() + " videos");
        } else {
            holder.videoCount.setText(channel.getVideoCount() + " video");
        }
        holder.rightLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showItemMenu(channel, position);
            }
        });

        return convertView;
    }

    public static class PlaylistViewHolder {
        public TextView title; // Name, title
        public TextView videoCount; // Number of videos
        public TextView author; // Channel title
        public ImageView thumbnail; // Thumbnail image
        LinearLayout rightLayout;
    }

    /**
     * The position sent at index 0 must match the receiver's own copy of the results order, since
     * no channel data travels with it. Index 2 (Cancel) hits default, and the dialog is dismissed
     * after any choice.
     */
    public void showItemMenu(final ChannelInfo channel, final int position) {
        CharSequence[] menuItems = {
                "View Details",
                "Add as Playlist",
                "Cancel"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.context, android.R.style.Theme_Holo_Dialog));
        builder.setTitle(channel.getName());
        builder.setCancelable(true);
        builder.setItems(menuItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        Intent i = new Intent("action.fixbug.view.video.playlist.search");
                        i.putExtra("position", position);
                        context.sendBroadcast(i);
                        break;
                    case 1:
                        //add as playlist
                        VideoPlaylistDialogs.createPlaylist(context, channel);
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
