/*
 * Shows watch-history VideoObject rows. On each bind it looks the video up in VideoStore to decide
 * whether it counts as cached, then either writes the stored cached path and value onto the list
 * item or clears them. The row's tap area opens one of two option menus, chosen from that cached
 * value and two AppPreferences settings. Menu actions change the items in place and save them
 * through VideoStore, send broadcasts carrying the position, the whole list or single videos, or
 * delegate to VideoPlaylistDialogs. The list items are therefore state shared between binding,
 * menus and broadcast receivers.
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
import com.lannotra.sisoft.VideoObject;
import com.lannotra.sisoft.db.VideoStore;
import com.lannotra.sisoft.format.DateFormatter;
import com.lannotra.sisoft.format.NumberFormatter;
import com.lannotra.sisoft.image.ImageLoader;
import com.lannotra.sisoft.utils.ytube.VideoPlaylistDialogs;

import java.util.ArrayList;

public class HistoryVideoAdapter extends ArrayAdapter<VideoObject> {
    private boolean multiSelect = false;
    private ArrayList<VideoObject> videos;
    private Context context;
    ImageLoader imageLoader;
    AppPreferences settings;
    private VideoStore database;

    /**
     * Each adapter creates its own ImageLoader, AppPreferences and VideoStore from the given
     * context; the video list is stored by reference, not copied.
     */
    public HistoryVideoAdapter(Context context, ArrayList<VideoObject> items) {
        super(context, R.layout.item_listview_video);
        this.context = context;
        this.setVideos(items);
        imageLoader = new ImageLoader(context);
        settings = new AppPreferences(context);
        database = new VideoStore(context);
    }

    /**
     * The row count comes from the stored list, so setVideos must not receive null; ArrayAdapter's
     * own storage is never filled.
     */
    public int getCount() {
        return getVideos().size();
    }

    public long getItemId(int position) {
        return position;
    }

    public ArrayList<VideoObject> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<VideoObject> items) {
        this.videos = items;
        notifyDataSetChanged();
    }

    /**
     * The holder is found through the usual tag pattern. Everything after the lookup is rebound on
     * each call, because a recycled row still carries the previous video's text, badge and
     * listener.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        final VideoViewHolder holder;
        if (convertView == null) {
            holder = new VideoViewHolder();
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_listview_video, null);

            holder.name = convertView.findViewById(R.id.tv_name);
            holder.author = convertView.findViewById(R.id.tv_author);
            holder.viewCount = convertView.findViewById(R.id.tv_view_count);
            holder.thumbnail = convertView.findViewById(R.id.img_thumbnail);
            holder.rightLayout = convertView.findViewById(R.id.layout_right);
            holder.cache = convertView.findViewById(R.id.tv_cache);
            holder.date = convertView.findViewById(R.id.tv_date);
            holder.duration = convertView.findViewById(R.id.tv_duration);
            convertView.setTag(holder);
        } else {
            holder = (VideoViewHolder) convertView.getTag();
        }

        final VideoObject item = getVideos().get(position);
        // Duration, date and view count are formatted by NumberFormatter and DateFormatter on
        // every bind, and the thumbnail load is handed to ImageLoader.
        imageLoader.displayImage(item.getThumbnailUrl(), holder.thumbnail, -1);
        holder.name.setText(item.getTitle());
        holder.author.setText(item.getChannelTitle());
        holder.duration.setText(NumberFormatter.formatTime(item.getDuration()));
        holder.date.setText(DateFormatter.formatDate(item.getPublishedDate()));
        holder.viewCount.setText(NumberFormatter.format(item.getViewCount()));
        // This runs a store lookup on every bind. The returned record is dereferenced straight
        // away, so getVideo must return an object even for unknown ids; a record whose id differs
        // from the item's is treated as not stored.
        VideoObject storedVideo = database.getVideo(item.getVideoId());
        if (storedVideo.getVideoId().equals(item.getVideoId())) {
            // The badge shows only when the stored cached value is positive and both settings equal 1;
            // the stored path and cached value are then copied onto the item for the click handler.
            if (storedVideo.getCached() > 0 && settings.getEnablePlayer() == 1 && settings.getIsDown() == 1) {
                holder.cache.setVisibility(View.VISIBLE);
                item.setCachedPath(storedVideo.getCachedPath());
                item.setCached(storedVideo.getCached());
            } else {
                // Clearing the item matters here because the same VideoObject may have been marked
                // cached on an earlier bind. The badge is hidden explicitly because the recycled
                // row may still show it.
                item.setCachedPath("");
                item.setCached(0);
                holder.cache.setVisibility(View.GONE);
            }
        } else {
            // Same reset as above, for videos that have no matching stored record.
            item.setCachedPath("");
            item.setCached(0);
            holder.cache.setVisibility(View.GONE);
        }
        holder.rightLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This checks cached == 1, which is narrower than the > 0 used for the badge, so
                // a row can show the badge yet open the plain menu.
                if (item.getCached() == 1 && settings.getEnablePlayer() == 1 && settings.getIsDown() == 1) {
                    showCachedVideoMenu(item, position);
                } else {
                    showVideoMenu(item, position);
                }
            }
        });
        return convertView;
    }


    /**
     * Builds an eight-entry menu: Play, playlists, account, favourite toggle, remove one, remove
     * all, share and Cancel. Cancel is index 7, which has no case and only dismisses. The bookmark
     * value is reloaded from the store first, so the video handed to toggleBookmark at index 3
     * carries the persisted value rather than whatever the list item held.
     */
    public void showVideoMenu(final VideoObject video, final int position) {

        video.setBookmark(database.getVideo(video.getVideoId()).getBookmark());
        CharSequence[] menuItems;

        // The stored favourite check decides whether index 3 reads as add or remove; the
        // toggleBookmark call does the same thing either way.
        if (!database.isFavorite(video.getVideoId())) {
            menuItems = new CharSequence[]{
                    "Play",
                    "Add to Playlists",
                    "Add to Youtube Account",
                    "Add to Favorite",
                    "Remove from history",
                    "Remove all history",
                    "Share",
                    "Cancel"
            };
        } else {
            menuItems = new CharSequence[]{
                    "Play",
                    "Add to Playlists",
                    "Add to Youtube Account",
                    "Remove from Favorite",
                    "Remove from history",
                    "Remove all history",
                    "Share",
                    "Cancel"
            };
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.context, android.R.style.Theme_Holo_Dialog));
        builder.setTitle(VideoPlaylistDialogs.truncateTitle(video.getTitle()));
        builder.setCancelable(true);
        builder.setItems(menuItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        Intent i = new Intent("action.fixbug.item.listview.clicked");
                        i.putExtra("position", position);
                        // The whole current list travels with the position, so the receiver can
                        // look the position up in the same list it receives. VideoObject must be
                        // Parcelable for this call to compile.
                        i.putParcelableArrayListExtra("ListPlay", getVideos());
                        context.sendBroadcast(i);
                        break;
                    case 1:
                        VideoPlaylistDialogs.showAddToPlaylistDialog(context, video);
                        break;
                    case 2:
                        Intent yt = new Intent("action.fixbug.add.video.account");
                        yt.putExtra("videoObject", video);
                        context.sendBroadcast(yt);
                        break;
                    case 3:
                        VideoPlaylistDialogs.toggleBookmark(context, video);
                        break;
                    case 4:
                        // Not a copy: the history order is reset on the item that is still shown
                        // in the list.
                        video.setHistory(0);
                        // Saves the zeroed history through the same call used for cache state,
                        // then asks listeners to reload the history list.
                        database.updateHistoryAndCache(video);
                        context.sendBroadcast(new Intent("action.fixbug.refresh.history"));
                        break;
                    case 5:
                        // Resets and saves each item in the adapter's list one at a time, so only
                        // the videos currently held are cleared, and a single refresh broadcast
                        // follows the loop. With three rows this makes three updateHistoryAndCache
                        // calls and one broadcast.
                        for (int k = 0; k < getVideos().size(); k++) {
                            VideoObject videoObject = getVideos().get(k);
                            videoObject.setHistory(0);
                            database.updateHistoryAndCache(videoObject);

                        }
                        context.sendBroadcast(new Intent("action.fixbug.refresh.history"));
                        break;
                    case 6:
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        // The shared text is a watch link built from the video id, offered through
                        // the system chooser titled with R.string.send_to.
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        shareIntent.setType("text/plain");
                        context.startActivity(Intent.createChooser(shareIntent, context.getResources().getText(R.string.send_to)));
                        break;

                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Same menu as showVideoMenu with one extra entry at index 6 that broadcasts the video for
     * removal, which shifts Share to 7 and Cancel to 8. From the row click handler this menu opens
     * only when getIsDown() is 1, so the label there is always "Remove cached file"; the "Remove
     * on memory" label appears only for other callers.
     */
    public void showCachedVideoMenu(final VideoObject video, final int position) {
        video.setBookmark(database.getVideo(video.getVideoId()).getBookmark());
        CharSequence[] menuItems;
        if (!database.isFavorite(video.getVideoId())) {
            menuItems = new CharSequence[]{
                    "Play",
                    "Add to Playlists",
                    "Add to Youtube Account",
                    "Add to Favorite",
                    "Remove from history",
                    "Remove all history",
                    this.settings.getIsDown() == 0 ? "Remove on memory" : "Remove cached file",
                    "Share",
                    "Cancel"
            };
        } else {
            menuItems = new CharSequence[]{
                    "Play",
                    "Add to Playlists",
                    "Add to Youtube Account",
                    "Remove from Favorite",
                    "Remove from history",
                    "Remove all history",
                    this.settings.getIsDown() == 0 ? "Remove on memory" : "Remove cached file",
                    "Share",
                    "Cancel"
            };
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.context, android.R.style.Theme_Holo_Dialog));
        builder.setTitle(VideoPlaylistDialogs.truncateTitle(video.getTitle()));
        builder.setCancelable(true);
        builder.setItems(menuItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        Intent i = new Intent("action.fixbug.item.listview.clicked");
                        i.putExtra("position", position);
                        i.putParcelableArrayListExtra("ListPlay", getVideos());
                        context.sendBroadcast(i);
                        break;
                    case 1:
                        VideoPlaylistDialogs.showAddToPlaylistDialog(context, video);
                        break;
                    case 2:
                        Intent yt = new Intent("action.fixbug.add.video.account");
                        yt.putExtra("videoObject", video);
                        context.sendBroadcast(yt);
                        break;
                    case 3:
                        VideoPlaylistDialogs.toggleBookmark(context, video);
                        break;
                    case 4:
                        video.setHistory(0);
                        database.updateHistoryAndCache(video);
                        context.sendBroadcast(new Intent("action.fixbug.refresh.history"));
                        break;
                    case 5:
                        for (int k = 0; k < getVideos().size(); k++) {
                            VideoObject videoObject = getVideos().get(k);
                            videoObject.setHistory(0);
                            database.updateHistoryAndCache(videoObject);

                        }
                        context.sendBroadcast(new Intent("action.fixbug.refresh.history"));
                        break;
                    case 6:
                        // The broadcast carries a list under "listRemove", so the single video is
                        // wrapped in a one-element list; the removal itself happens wherever that
                        // broadcast is handled.
                        ArrayList<VideoObject> listVideo = new ArrayList<VideoObject>();
                        listVideo.add(video);
                        Intent intentRemove = new Intent("action.fixbug.remove.file");
                        intentRemove.putParcelableArrayListExtra("listRemove", listVideo);
                        context.sendBroadcast(intentRemove);
                        break;
                    case 7:
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        shareIntent.setType("text/plain");
                        context.startActivity(Intent.createChooser(shareIntent, context.getResources().getText(R.string.send_to)));
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Holds the row's views, looked up once at inflation; rightLayout is the tap target for both
     * menus.
     */
    public static class VideoViewHolder {
        public TextView name; // Name, title
        public TextView author; // Channel title
        public TextView duration; // Duration
        public TextView date; // Date
        public TextView viewCount; // view count
        public TextView cache; // Cached indicator
        public ImageView thumbnail; // Thumbnail image
        LinearLayout rightLayout;
    }
}
