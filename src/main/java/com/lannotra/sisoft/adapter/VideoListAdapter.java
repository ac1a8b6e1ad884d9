/*
 * Shows a list of VideoObject rows with thumbnail, title, channel, duration, date and view count,
 * and marks rows whose video has a cached copy. For each bound row, getView looks the video up in
 * VideoStore. Together with two AppPreferences flags, that lookup decides whether the stored
 * cached path and flag are copied into the in-memory video or cleared. The row's right-hand area
 * then opens one of two menus depending on that flag. Both menus act through broadcasts,
 * VideoPlaylistDialogs, bookmark writes to VideoStore or a share chooser, and the list itself is
 * held by reference and replaced only through setVideos.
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
import com.lannotra.sisoft.utils.ytube.VideoPlaylistDialogs;

import java.util.ArrayList;

public class VideoListAdapter extends ArrayAdapter<VideoObject> {

    /**
     * Its getters are called on every bind and every click rather than read once, so the player
     * and download settings are checked again each time.
     */
    AppPreferences settings;
    com.lannotra.sisoft.image.ImageLoader imageLoader;
    /**
     * Queried once per bound row to refresh the cached state, and written by the bookmark items of
     * both menus.
     */
    private VideoStore database;
    private Context context;
    private ArrayList<VideoObject> videos;
    /**
     * setVideos runs before settings and database exist; no list view can be attached while the
     * adapter is still being built, so that notification cannot reach getView, which needs both.
     */
    public VideoListAdapter(Context context, ArrayList<VideoObject> videos) {
        super(context, R.layout.item_listview_video);
        this.context = context;
        setVideos(videos);
        imageLoader = new com.lannotra.sisoft.image.ImageLoader(context);
        settings = new AppPreferences(context);
        database = new VideoStore(context);
    }

    @Override
    public int getCount() {
        return getVideos().size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the held list itself; the Play items put this same list into their broadcast.
     */
    public ArrayList<VideoObject> getVideos() {
        return videos;
    }

    /**
     * Swaps the reference and redraws; the cached fields on the new objects are set again as each
     * row binds.
     */
    public void setVideos(ArrayList<VideoObject> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row inflates the layout and caches its child views in a holder set as the tag; a
        // recycled row reads the holder back.
        final VideoViewHolder holder;
        if (convertView == null) {
            holder = new VideoViewHolder();
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.item_listview_video, null);
            holder.titleView = convertView.findViewById(R.id.tv_name);
            holder.authorView = convertView.findViewById(R.id.tv_author);
            holder.viewCountView = convertView.findViewById(R.id.tv_view_count);
            holder.thumbnailView = convertView.findViewById(R.id.img_thumbnail);
            holder.rightLayout = convertView.findViewById(R.id.layout_right);
            holder.cacheView = convertView.findViewById(R.id.tv_cache);
            holder.dateView = convertView.findViewById(R.id.tv_date);
            holder.durationView = convertView.findViewById(R.id.tv_duration);
            convertView.setTag(holder);
        } else {
            holder = (VideoViewHolder) convertView.getTag();
        }
        final VideoObject video = getVideos().get(position);
        imageLoader.displayImage(video.getThumbnailUrl(), holder.thumbnailView, -1);
        holder.titleView.setText(video.getTitle());
        holder.authorView.setText(video.getChannelTitle());
        holder.durationView.setText(com.lannotra.sisoft.format.NumberFormatter.formatTime(video.getDuration()));
        holder.dateView.setText(com.lannotra.sisoft.format.DateFormatter.formatDate(video.getPublishedDate()));
        holder.viewCountView.setText(com.lannotra.sisoft.format.NumberFormatter.format(video.getViewCount()));
        // Mark the item as cached only when the stored copy matches and caching is enabled
        VideoObject storedVideo = database.getVideo(video.getVideoId());
        // All four checks must pass: the stored object's ID equals this video's ID, its cached
        // value is positive, and both the player and download settings equal 1. The ID comparison
        // rejects any stored object whose ID differs from the one requested.
        if (storedVideo.getVideoId().equals(video.getVideoId()) && storedVideo.getCached() > 0 && settings.getEnablePlayer() == 1 && settings.getIsDown() == 1) {
            holder.cacheView.setVisibility(View.VISIBLE);
            // The stored path and flag are copied into the list's own object, so the click handler
            // and any Play broadcast of this list carry them.
            video.setCachedPath(storedVideo.getCachedPath());
            video.setCached(storedVideo.getCached());
        } else {
            // Resetting here clears state from any earlier bind, so a video whose stored copy no
            // longer qualifies reports cached 0 and an empty path to the click handler and to Play
            // broadcasts.
            video.setCachedPath("");
            video.setCached(0);
            holder.cacheView.setVisibility(View.GONE);
        }
        // Set again on each bind so the captured video and position match the item the row now
        // shows.
        holder.rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a cached value of exactly 1 opens the cached menu. Other positive values fall
                // through to the plain menu.
                if (video.getCached() == 1 && settings.getEnablePlayer() == 1 && settings.getIsDown() == 1) {
                    showCachedMenu(video,position);
                } else {
                    showMenu(video,position);
                }
            }
        });

        return convertView;
    }


    /**
     * Menu for videos without a usable cache; items are matched to the switch by index, so the
     * array and cases must change together. The bookmark items write each changed object to
     * VideoStore and then send one broadcast, leaving the refresh to its receiver; the adapter's
     * own list is not changed.
     */
    public void showMenu(final VideoObject video,final int position) {
        final CharSequence[] items = {"Play", "Add to Playlists", "Add to Youtube Account", "Remove from Favorite", "Remove all Favorite", "Share", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.context, android.R.style.Theme_Holo_Dialog));
        builder.setTitle(VideoPlaylistDialogs.truncateTitle(video.getTitle()));
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                Intent intent = null;
                switch (pos) {
                    case 0:
                        intent = new Intent("action.fixbug.item.listview.clicked");
                        // The whole held list goes in as parcelables with the tapped position,
                        // including the cached fields set during binding.
                        intent.putParcelableArrayListExtra("ListPlay", getVideos());
                        intent.putExtra("position", position);
                        context.sendBroadcast(intent);
                        break;
                    case 1:
                        VideoPlaylistDialogs.showAddToPlaylistDialog(context, video);
                        break;
                    case 2:
                        intent = new Intent("action.fixbug.add.video.account");
                        intent.putExtra("videoObject", video);
                        context.sendBroadcast(intent);
                        break;
                    case 3:
                        video.setBookmark(0);
                        database.updateBookmark(video);
                        context.sendBroadcast(new Intent("action.fixbug.remove.bookmark"));
                        break;
                    case 4:
                        // Clears the bookmark on every video now held, not only the tapped one,
                        // with one database update per item.
                        for (int i=0;i<getVideos().size();i++){
                            VideoObject videoObject = getVideos().get(i);
                            videoObject.setBookmark(0);
                            database.updateBookmark(videoObject);
                        }
                        context.sendBroadcast(new Intent("action.fixbug.remove.bookmark"));
                        break;
                    case 5:
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        // The shared text is a watch link built from the video ID alone.
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        shareIntent.setType("text/plain");
                        context.startActivity(Intent.createChooser(shareIntent, context.getResources().getText(R.string.send_to)));
                        break;
                    case 6:
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Same actions and order as showMenu plus one item at index 5, so Share and Cancel move to 6
     * and 7. The label at 5 depends on the download setting, but a row click reaches this method
     * only when that setting is 1, so the cached-file label is the one shown from there.
     */
    public void showCachedMenu(final VideoObject video,final int position) {
        final CharSequence[] items = {"Play", "Add to Playlists", "Add to Youtube Account", "Remove from Favorite", "Remove all Favorite", settings.getIsDown() == 0 ? "Remove on memory" : "Remove cached file", "Share", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.context, android.R.style.Theme_Holo_Dialog));
        builder.setTitle(VideoPlaylistDialogs.truncateTitle(video.getTitle()));
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                Intent intent = null;
                switch (pos) {
                    case 0:
                        intent = new Intent("action.fixbug.item.listview.clicked");
                        intent.putParcelableArrayListExtra("ListPlay", getVideos());
                        intent.putExtra("position", position);
                        context.sendBroadcast(intent);
                        break;
                    case 1:
                        VideoPlaylistDialogs.showAddToPlaylistDialog(context, video);
                        break;
                    case 2:
                        intent = new Intent("action.fixbug.add.video.account");
                        intent.putExtra("videoObject", video);
                        context.sendBroadcast(intent);
                        break;
                    case 3:
                        video.setBookmark(0);
                        database.updateBookmark(video);
                        context.sendBroadcast(new Intent("action.fixbug.remove.bookmark"));
                        break;
                    case 4:
                        for (int i=0;i<getVideos().size();i++){
                            VideoObject videoObject = getVideos().get(i);
                            videoObject.setBookmark(0);
                            database.updateBookmark(videoObject);
                        }
                        context.sendBroadcast(new Intent("action.fixbug.remove.bookmark"));
                        break;
                    case 5:
                        // Wraps the single video in a list under the listRemove extra; the adapter
                        // changes no cached state itself and leaves that to the receiver.
                        ArrayList<VideoObject> list = new ArrayList<VideoObject>();
                        list.add(video);
                        intent = new Intent("action.fixbug.remove.file");
                        intent.putParcelableArrayListExtra("listRemove", list);
                        context.sendBroadcast(intent);
                        break;
                    case 6:
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        shareIntent.setType("text/plain");
                        context.startActivity(Intent.createChooser(shareIntent, context.getResources().getText(R.string.send_to)));
                        break;
                    case 7:
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Child views of one row; cacheView is the badge that getView shows or hides on every bind.
     */
    public static class VideoViewHolder {
        public TextView titleView;
        public TextView authorView;
        public TextView durationView;
        public TextView viewCountView;
        public TextView dateView;
        public TextView cacheView;
        public ImageView thumbnailView;
        LinearLayout rightLayout;
    }
}
