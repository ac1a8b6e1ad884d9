/*
 * Lists the user's saved playlists as ClipInfo rows showing a name and a video count, with a
 * button on each row that opens a four-entry menu. The constructor stores the list through
 * setPlaylists and builds a PlaylistDao over the database from DatabaseManager. That DAO is handed
 * to VideoPlaylistDialogs for the delete and rename entries. The view-details entry sends a
 * broadcast with the playlist's position, id and name.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannotra.sisoft.R;
import com.lannotra.sisoft.database.DatabaseManager;
import com.lannotra.sisoft.database.PlaylistDao;
import com.lannotra.sisoft.image.ImageLoader;
import com.lannotra.sisoft.model.ClipInfo;
import com.lannotra.sisoft.utils.ytube.VideoPlaylistDialogs;

import java.util.List;

public class MyPlaylistAdapter extends ArrayAdapter<ClipInfo> {
    private List<ClipInfo> playlists;
    private Context context;
    ImageLoader imageLoader;
    private int selectedPosition = -1;
    PlaylistDao playlistStore;
    private int pendingPosition = -1;

    /**
     * Super is given only the layout id, so ArrayAdapter's own storage stays empty and getCount
     * reads the stored playlists list instead.
     */
    public MyPlaylistAdapter(Context context, List<ClipInfo> items) {
        super(context, R.layout.items_listview_myplaylist);
        this.context = context;
        this.setPlaylists(items);
        imageLoader = new ImageLoader(context);
        playlistStore = new PlaylistDao(DatabaseManager.getDatabase(context));
    }

    public int getCount() {
        return getPlaylists().size();
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Views are looked up once per inflated row and kept in its tag. The text and the button
     * listener are reset on every call so that a recycled row opens the menu for its current
     * playlist.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MyPlaylistViewHolder holder;
        if (convertView == null) {
            holder = new MyPlaylistViewHolder();
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.items_listview_myplaylist, null);
            holder.title = convertView.findViewById(R.id.tvName);
            holder.videoCount = convertView.findViewById(R.id.tvNumberVideo);
            holder.bookmarkButton = convertView.findViewById(R.id.bt_bookmark);
            convertView.setTag(holder);
        } else {
            holder = (MyPlaylistViewHolder) convertView.getTag();
        }

        final ClipInfo playlist = getPlaylists().get(position);
        int count = playlist.getVideoCount();
        // Only counts above 1 use the plural, so 0 and 1 read as "0 Video" and "1 Video".
        if (count > 1) {
            holder.videoCount.setText(count + " Videos");
        } else {
            holder.videoCount.setText(count + " Video");
        }
        holder.title.setText(playlist.getName());
        holder.bookmarkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPlaylistMenu(playlist, position);

            }
        });

        return convertView;
    }

    public static class MyPlaylistViewHolder {
        public TextView title; // Name, title
        public TextView videoCount; // Number of videos

        RelativeLayout bookmarkButton;
    }

    public List<ClipInfo> getPlaylists() {
        return playlists;
    }

    /**
     * Keeps the caller's list, not a copy, and notifies observers; passing null would make
     * getCount fail on the next layout.
     */
    public void setPlaylists(List<ClipInfo> items) {
        this.playlists = items;
        notifyDataSetChanged();
    }


    /**
     * The playlist and position are captured when the row is bound, so the menu acts on the entry
     * as it was at that time.
     */
    public void showPlaylistMenu(final ClipInfo playlist, final int position) {
        CharSequence[] menuItems = {
                "View Details",
                "Delete",
                "Rename",
                "Cancel"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.context, android.R.style.Theme_Holo_Dialog));
        builder.setCancelable(true);
        builder.setTitle(VideoPlaylistDialogs.truncateTitle(playlist.getName()));
        builder.setItems(menuItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {


                switch (item) {
                    case 0:
                        Intent i = new Intent("action.fixbug.view.video.channelplaylist");
                        i.putExtra("position", position);
                        // The receiver gets the playlist id together with its name, as well as
                        // the row position.
                        i.putExtra("myPlaylistId", playlist.getId());
                        i.putExtra("playlistName", playlist.getName());

                        context.sendBroadcast(i);
                        break;
                    case 1:
                        //delete
                        VideoPlaylistDialogs.confirmDeletePlaylist(context, playlistStore, playlist);
                        break;
                    case 2:
                        //rename
                        VideoPlaylistDialogs.showRenamePlaylistDialog(context, playlist, playlistStore);
                        break;
                    // Cancel does nothing itself; every branch, including this one, ends in the
                    // dismiss below.
                    case 3:
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

}
