/*
 * Binds a list of VideoObject items to rows of the item_listview_video layout and gives each row a
 * menu of actions. getView fills a recycled row through a VideoViewHolder, then asks VideoStore
 * for the stored copy of the video and, when the settings allow it, copies that copy's cached path
 * and cached value onto the list item; otherwise it clears them. The row's right-hand area then
 * picks one of four menus from the mode field and that cached value. Each menu refreshes the
 * item's bookmark from the store and carries out a chosen action through a broadcast, a
 * VideoPlaylistDialogs call or a share chooser.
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
import com.lannotra.sisoft.image.ImageLoader;
import com.lannotra.sisoft.format.DateFormatter;
import com.lannotra.sisoft.format.NumberFormatter;
import com.lannotra.sisoft.utils.ytube.VideoPlaylistDialogs;

import java.util.ArrayList;

/**
 * List adapter whose rows show a video and open one of four action menus; which menu depends on
 * the mode and on whether the stored copy of the video is marked with cached 1.
 */
public class PlaylistVideoAdapter extends ArrayAdapter<VideoObject> {

    /**
     * Chosen at construction; any value above zero selects the playlist menus (default or
     * downloaded), while zero or below, including this initial -1, selects the basic or cache
     * menu.
     */
    int mode = -1;
    /**
     * Backing list for getCount and getView; it is the caller's own list object, so addVideos
     * grows the caller's list as well, and a null list makes getCount throw NullPointerException.
     */
    private ArrayList<VideoObject> videos;

    /**
     * Holds a row's child views so a recycled row is bound without repeating findViewById; one
     * instance rides on each row as its tag.
     */
    public static class VideoViewHolder {
        public TextView nameView;
        public TextView authorView;
        public TextView durationView;
        public TextView viewCountView;
        public TextView dateView;
        public TextView cacheView;
        public ImageView thumbnailView;
        /**
         * Clickable right-hand area of the row; getView gives it the listener that opens the
         * menus.
         */
        LinearLayout rightLayout;
    }

    /**
     * The layout id goes to ArrayAdapter but no list does, so ArrayAdapter's own storage stays
     * empty and the row count and contents come only from the videos field.
     */
    public PlaylistVideoAdapter(Context context, ArrayList<VideoObject> videos, int modeInput) {
        super(context, R.layout.item_listview_video);
        this.context = context;
        setVideos(videos);
        // The image loader, preferences and store are made once per adapter and reused by every
        // bind and every menu.
        imageLoader = new ImageLoader(context);
        this.settings = new AppPreferences(context);
        videoStore = new VideoStore(context);
        mode = modeInput;
    }

    private Context context;
    ImageLoader imageLoader;
    AppPreferences settings;
    private VideoStore videoStore;

    @Override
    public int getCount() {
        // Counts the videos field, not ArrayAdapter's storage, which the constructor leaves empty.
        return getVideos().size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row index, so ids shift whenever items are inserted or removed before
        // a row.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        VideoViewHolder holder;
        // A null convertView means there is no row to recycle: inflate a new one and attach a
        // fresh holder; otherwise reuse the holder an earlier call stored in the tag.
        if (convertView == null) {
            holder = new VideoViewHolder();

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; the list attaches the returned view itself.
            convertView = inflater.inflate(R.layout.item_listview_video, null);
            holder.nameView = convertView.findViewById(R.id.tv_name);
            holder.authorView = convertView.findViewById(R.id.tv_author);
            holder.viewCountView = convertView.findViewById(R.id.tv_view_count);
            holder.thumbnailView = convertView.findViewById(R.id.img_thumbnail);
            holder.rightLayout = convertView.findViewById(R.id.layout_right);
            holder.cacheView = convertView.findViewById(R.id.tv_cache);
            holder.dateView = convertView.findViewById(R.id.tv_date);
            holder.durationView = convertView.findViewById(R.id.tv_duration);
            // The tag is the only link from a recycled view back to its holder, so the else branch
            // depends on it.
            convertView.setTag(holder);
        } else {
            holder = (VideoViewHolder) convertView.getTag();
        }
        // Final so the click listener created below keeps this row's item and index.
        final VideoObject video = getVideos().get(position);
        imageLoader.displayImage(video.getThumbnailUrl(), holder.thumbnailView, -1);
        holder.nameView.setText(video.getTitle());
        holder.authorView.setText(video.getChannelTitle());
        // The view-count field is filled from getViewCount, the duration field from getDuration and
        // the date field from getPublishedDate; the formatters receive whatever these getters return.
        holder.viewCountView.setText(NumberFormatter.format(video.getViewCount()));
        holder.durationView.setText(NumberFormatter.formatTime(video.getDuration()));
        holder.dateView.setText(DateFormatter.formatDate(video.getPublishedDate()));

        // Copy the stored state onto the shown item only when the store holds this video
        VideoObject storedVideo = videoStore.getVideo(video.getVideoId());
        // storedVideo is dereferenced at once, so VideoStore.getVideo must return an object even
        // for an id it does not hold. Example: stored cached 1 with both settings at 1 shows the
        // label and gives the item cached 1 and the stored path; with getIsDown() at 0 the item is
        // reset to cached 0 and an empty path.
        if (storedVideo.getVideoId().equals(video.getVideoId())
                && storedVideo.getCached() > 0 && this.settings.getEnablePlayer() == 1
                && this.settings.getIsDown() == 1) {
            // The cache label and the copied state go together: both need a stored cached value above
            // zero and both settings equal to 1.
            holder.cacheView.setVisibility(View.VISIBLE);
            // Written onto the list item itself, so the menus and the list sent by the play
            // broadcast carry the stored cache state.
            video.setCachedPath(storedVideo.getCachedPath());
            video.setCached(storedVideo.getCached());
        } else {
            // Reset on the list item itself, not just the view, because the click handler below
            // reads getCached from the same object.
            video.setCachedPath("");
            video.setCached(0);
            holder.cacheView.setVisibility(View.GONE);
        }

        // A new listener is set on every bind, replacing the one a recycled row carried for its
        // previous item.
        holder.rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Example: with mode 1 and an item left at cached 1, a click opens
                // showDownloadedMenu; with mode -1 the same item opens showCacheMenu.
                if (mode > 0) {
                    // Unlike the check above, only cached exactly 1 counts here; a stored
                    // cached value of 2 shows the cache label but opens the plain menu.
                    if (video.getCached() == 1
                            && settings.getEnablePlayer() == 1
                            && settings.getIsDown() == 1) {
                        showDownloadedMenu(video, position);
                    } else {
                        showDefaultMenu(video, position);
                    }
                } else {
                    if (video.getCached() == 1 && settings.getEnablePlayer() == 1
                            && settings.getIsDown() == 1) {
                        showCacheMenu(video, position);
                    } else {
                        // After the reset in getView an uncached item has cached 0, so with mode
                        // at or below zero every such row lands here.
                        showBasicMenu(video, position);
                    }
                }
            }
        });

        return convertView;
    }

    public ArrayList<VideoObject> getVideos() {
        return videos;
    }

    /**
     * Replaces the list reference without copying, then redraws the rows.
     */
    public void setVideos(ArrayList<VideoObject> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    /**
     * Appends each item in order and notifies once after the loop; duplicates are kept and a null
     * argument throws NullPointerException.
     */
    public void addVideos(ArrayList<VideoObject> videos) {
        for (VideoObject videoObject : videos) {
            this.videos.add(videoObject);
        }
        notifyDataSetChanged();
    }

    /**
     * Copies the stored bookmark onto the item before building the menu; getVideo's result is
     * dereferenced, so it must not be null. The labels below must line up with the switch cases: 0
     * Play through 5 Share, while 6 Cancel matches no case.
     */
    public void showDefaultMenu(final VideoObject video, final int position) {
        video.setBookmark(videoStore.getVideo(video.getVideoId()).getBookmark());
        // Index 3's label reflects the store's favourite state when the menu opens and is not
        // refreshed while the dialog is shown.
        CharSequence[] items = {"Play", "Add to Playlists", "Add to Youtube Account",
                videoStore.isFavorite(video.getVideoId()) ? "Remove from Favorite" : "Add to Favorite",
                "Remove from Playlist", "Share", "Cancel"};
        // Wrapping the context applies the Holo dialog theme to this dialog only.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context,
                        android.R.style.Theme_Holo_Dialog));
        builder.setTitle(VideoPlaylistDialogs.truncateTitle(video.getTitle()));
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        // Sends the whole current list together with the tapped row's index, so
                        // the receiver gets both the list and where to start.
                        Intent intent = new Intent("action.fixbug.item.listview.clicked");
                        intent.putParcelableArrayListExtra("ListPlay", getVideos());
                        intent.putExtra("position", position);
                        context.sendBroadcast(intent);
                        break;
                    case 1:
                        // Adding to a playlist, toggling the favourite and removing from the
                        // playlist are handed to VideoPlaylistDialogs with this same item.
                        VideoPlaylistDialogs.showAddToPlaylistDialog(context, video);
                        break;
                    case 2:
                        // The item goes in whole, as a Parcelable, under the videoObject key.
                        Intent intentAdd = new Intent("action.fixbug.add.video.account");
                        intentAdd.putExtra("videoObject", video);
                        context.sendBroadcast(intentAdd);
                        break;
                    case 3:
                        VideoPlaylistDialogs.toggleBookmark(context, video);
                        break;
                    case 4:
                        VideoPlaylistDialogs.removeVideoFromPlaylist(context, video);
                        break;
                    case 5:
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // The shared text is the watch URL with the video id appended.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        sendIntent.setType("text/plain");
                        context.startActivity(Intent.createChooser(sendIntent, context.getResources()
                                .getText(R.string.send_to)));
                        break;
                }
                // Runs after any choice, so Cancel, which matches no case, simply closes the
                // dialog.
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Same as showDefaultMenu with a file-removal item inserted at index 5, which moves Share to 6
     * and Cancel to 7. getView opens it only when getIsDown() is 1, so on that path index 5 reads
     * "Delete cached file".
     */
    public void showDownloadedMenu(final VideoObject video, final int position) {
        video.setBookmark(videoStore.getVideo(video.getVideoId()).getBookmark());
        CharSequence[] items = {"Play", "Add to Playlists",
                "Add to Youtube Account",
                videoStore.isFavorite(video.getVideoId()) ? "Remove from Favorite" : "Add to Favorite",
                "Remove from Playlist",
                this.settings.getIsDown() == 0 ? "Delete on memory" : "Delete cached file", "Share", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context,
                        android.R.style.Theme_Holo_Dialog));
        builder.setTitle(VideoPlaylistDialogs.truncateTitle(video.getTitle()));
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        Intent intent = new Intent("action.fixbug.item.listview.clicked");
                        intent.putParcelableArrayListExtra("ListPlay", getVideos());
                        intent.putExtra("position", position);
                        context.sendBroadcast(intent);
                        break;
                    case 1:
                        VideoPlaylistDialogs.showAddToPlaylistDialog(context, video);
                        break;
                    case 2:
                        Intent intentAdd = new Intent("action.fixbug.add.video.account");
                        intentAdd.putExtra("videoObject", video);
                        context.sendBroadcast(intentAdd);
                        break;
                    case 3:
                        VideoPlaylistDialogs.toggleBookmark(context, video);
                        break;
                    case 4:
                        VideoPlaylistDialogs.removeVideoFromPlaylist(context, video);
                        break;
                    case 5:
                        // The remove broadcast carries a one-element list holding just this item.
                        ArrayList<VideoObject> list = new ArrayList<>();
                        list.add(video);
                        Intent intentRemove = new Intent("action.fixbug.remove.file");
                        intentRemove.putParcelableArrayListExtra("listRemove", list);
                        context.sendBroadcast(intentRemove);
                        break;
                    // Share moved to index 6 because of the inserted removal item.
                    case 6:
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        sendIntent.setType("text/plain");
                        context.startActivity(Intent.createChooser(sendIntent, context.getResources()
                                .getText(R.string.send_to)));
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Menu for uncached rows outside playlist mode; it has no playlist-removal or cache item, so
     * Share sits at index 4 and Cancel at 5.
     */
    public void showBasicMenu(final VideoObject video, final int position) {
        video.setBookmark(videoStore.getVideo(video.getVideoId()).getBookmark());
        CharSequence[] items = {"Play", "Add to Playlists", "Add to Youtube Account",
                videoStore.isFavorite(video.getVideoId()) ? "Remove from Favorite" : "Add to Favorite",
                "Share", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context,
                        android.R.style.Theme_Holo_Dialog));
        builder.setTitle(VideoPlaylistDialogs.truncateTitle(video.getTitle()));
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        Intent intent = new Intent("action.fixbug.item.listview.clicked");
                        intent.putParcelableArrayListExtra("ListPlay", getVideos());
                        intent.putExtra("position", position);
                        context.sendBroadcast(intent);
                        break;
                    case 1:
                        VideoPlaylistDialogs.showAddToPlaylistDialog(context, video);
                        break;
                    case 2:
                        Intent intentAdd = new Intent("action.fixbug.add.video.account");
                        intentAdd.putExtra("videoObject", video);
                        context.sendBroadcast(intentAdd);
                        break;
                    case 3:
                        VideoPlaylistDialogs.toggleBookmark(context, video);
                        break;
                    case 4:
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        sendIntent.setType("text/plain");
                        context.startActivity(Intent.createChooser(sendIntent, context.getResources()
                                .getText(R.string.send_to)));
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Menu outside playlist mode for a video marked with cached 1; the item at index 4 removes
     * the cached file.
     */
    public void showCacheMenu(final VideoObject video, final int position) {
        // The bookmark is refreshed from the store first, as in the other three menus; here Share
        // is at index 5 and Cancel at 6.
        video.setBookmark(videoStore.getVideo(video.getVideoId()).getBookmark());
        CharSequence[] items = {"Play", "Add to Playlists", "Add to Youtube Account",
                videoStore.isFavorite(video.getVideoId()) ? "Remove from Favorite" : "Add to Favorite",
                "Remove cache",
                "Share", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context,
                        android.R.style.Theme_Holo_Dialog));
        builder.setTitle(VideoPlaylistDialogs.truncateTitle(video.getTitle()));
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        Intent intent = new Intent("action.fixbug.item.listview.clicked");
                        intent.putParcelableArrayListExtra("ListPlay", getVideos());
                        intent.putExtra("position", position);
                        context.sendBroadcast(intent);
                        break;
                    case 1:
                        VideoPlaylistDialogs.showAddToPlaylistDialog(context, video);
                        break;
                    case 2:
                        Intent intentAdd = new Intent("action.fixbug.add.video.account");
                        intentAdd.putExtra("videoObject", video);
                        context.sendBroadcast(intentAdd);
                        break;
                    case 3:
                        VideoPlaylistDialogs.toggleBookmark(context, video);
                        break;
                    case 4:
                        // Same one-item remove broadcast as index 5 of showDownloadedMenu.
                        ArrayList<VideoObject> list = new ArrayList<>();
                        list.add(video);
                        Intent intentRemove = new Intent("action.fixbug.remove.file");
                        intentRemove.putParcelableArrayListExtra("listRemove", list);
                        context.sendBroadcast(intentRemove);
                        break;
                    case 5:
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        sendIntent.setType("text/plain");
                        context.startActivity(Intent.createChooser(sendIntent, context.getResources()
                                .getText(R.string.send_to)));
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
