/*
 * Displays a plain list of videos with a recycled ViewHolder per row, and can grow that list in
 * place through appendVideos. Each bind refreshes the row's cached flag from VideoStore and
 * decides whether the cache marker is shown. Tapping a row's right-hand area opens either a play
 * menu or a cached menu with an extra delete entry, chosen by the row's cached value and two
 * AppPreferences flags. Dialog choices call VideoPlaylistDialogs helpers, open a share chooser, or
 * send broadcasts with the video or the whole list.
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
import com.lannotra.sisoft.format.DateFormatter;
import com.lannotra.sisoft.format.NumberFormatter;
import com.lannotra.sisoft.db.VideoStore;
import com.lannotra.sisoft.image.ImageLoader;
import com.lannotra.sisoft.utils.ytube.VideoPlaylistDialogs;

import java.util.ArrayList;
import java.util.Iterator;

public class SimpleVideoListAdapter extends ArrayAdapter<VideoObject> {
    /**
     * Caches the row's child views as the row tag so recycled rows skip the lookups; unlike the
     * related list it has no root layout, since these rows are never highlighted.
     */
    public static class ViewHolder {
        public TextView nameText;
        public TextView authorText;
        public TextView durationText;
        public TextView viewCountText;
        public TextView dateText;
        public TextView cacheText;
        public ImageView thumbnailImage;
        LinearLayout rightLayout;
    }

    private Context context;
    ImageLoader imageLoader;
    AppPreferences settings;
    private VideoStore videoStore;
    /**
     * Holds the caller's list by reference; appendVideos adds to this same object, so the caller's
     * list grows too.
     */
    private ArrayList<VideoObject> videos;

    /**
     * The superclass gets only the layout and keeps an empty list of its own; getCount and getView
     * work from the videos field.
     */
    public SimpleVideoListAdapter(Context context, ArrayList<VideoObject> videos) {
        super(context, R.layout.item_listview_video);
        this.context = context;
        setVideos(videos);
        this.imageLoader = new ImageLoader(context);
        this.settings = new AppPreferences(context);
        this.videoStore = new VideoStore(context);
    }

    /**
     * A null list reads as empty, so the list draws no rows and getView is not called.
     */
    public int getCount() {
        if (getVideos() == null) {
            return 0;
        }
        return getVideos().size();
    }

    /**
     * Ids are plain positions, so they shift when the list changes and do not identify a video.
     */
    public long getItemId(int position) {
        return position;
    }

    public ArrayList<VideoObject> getVideos() {
        return this.videos;
    }

    public void setVideos(ArrayList<VideoObject> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    /**
     * Adds each new video to the end of the current list in order, then redraws once. Example: 10
     * shown rows plus 5 appended gives 15, with the new ones at positions 10 to 14. The current
     * list must already be set, since items are added to it directly.
     */
    public void appendVideos(ArrayList<VideoObject> videos) {
        Iterator<VideoObject> it = videos.iterator();
        while (it.hasNext()) {
            this.videos.add(it.next());
        }
        notifyDataSetChanged();
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its child views are looked up once; a recycled row brings its
        // holder back through the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_listview_video, null);
            holder.nameText = convertView.findViewById(R.id.tv_name);
            holder.authorText = convertView.findViewById(R.id.tv_author);
            holder.viewCountText = convertView.findViewById(R.id.tv_view_count);
            holder.thumbnailImage = convertView.findViewById(R.id.img_thumbnail);
            holder.rightLayout = convertView.findViewById(R.id.layout_right);
            holder.cacheText = convertView.findViewById(R.id.tv_cache);
            holder.dateText = convertView.findViewById(R.id.tv_date);
            holder.durationText = convertView.findViewById(R.id.tv_duration);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // All fields below are rebound each call, because a recycled row still shows the previous
        // item's text, image, marker and listener.
        final VideoObject video = getVideos().get(position);
        this.imageLoader.displayImage(video.getThumbnailUrl(), holder.thumbnailImage, -1);
        holder.nameText.setText(video.getTitle());
        holder.authorText.setText(video.getChannelTitle());
        holder.viewCountText.setText(NumberFormatter.format(video.getViewCount()));
        holder.dateText.setText(DateFormatter.formatDate(video.getPublishedDate()));
        holder.durationText.setText(NumberFormatter.formatTime(video.getDuration()));
        // The cache marker is shown only for a stored copy of this video while both settings are on
        VideoObject storedVideo = this.videoStore.getVideo(video.getVideoId());
        // A stored record with another id counts as none. The result is written onto the list
        // element, which the click handler reads and the Play broadcast carries. Example: stored
        // cached 3 with both settings at 1 shows the marker and copies 3 and the stored path;
        // stored cached 0 hides it and clears the row's path.
        if (!storedVideo.getVideoId().equals(video.getVideoId()) || storedVideo.getCached() <= 0 || this.settings.getEnablePlayer() != 1 || this.settings.getIsDown() != 1) {
            video.setCachedPath("");
            video.setCached(0);
            holder.cacheText.setVisibility(View.GONE);
        } else {
            video.setCachedPath(storedVideo.getCachedPath());
            video.setCached(storedVideo.getCached());
            holder.cacheText.setVisibility(View.VISIBLE);
        }
        // The listener is replaced on every bind so a recycled row acts on this call's video and
        // position.
        holder.rightLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any positive cached value opens the cached menu, as long as both settings equal 1
                // when clicked.
                if (video.getCached() > 0 && SimpleVideoListAdapter.this.settings.getEnablePlayer() == 1 && SimpleVideoListAdapter.this.settings.getIsDown() == 1) {
                    SimpleVideoListAdapter.this.showCachedMenu(video, position);
                } else {
                    SimpleVideoListAdapter.this.showPlayMenu( video, position);
                }
            }
        });
        return convertView;
    }

    /**
     * Builds the seven-entry menu for a row without a usable cache. The bookmark is reloaded first
     * so toggleBookmark starts from the stored state, and the favorite label follows isFavorite.
     * Case numbers follow the positions in items, and Cancel at index 6 has no case, so it only
     * reaches the dismiss.
     */
    public void showPlayMenu(final VideoObject video, final int position) {
        video.setBookmark(this.videoStore.getVideo(video.getVideoId()).getBookmark());
        CharSequence[] items = new CharSequence[]{"Play", "Add to Playlists", "Add to Youtube Account", this.videoStore.isFavorite(video.getVideoId()) ? "Remove from Favorite" : "Add to Favorite", "Share", "Download Ringtone", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.context, android.R.style.Theme_Holo_Dialog));
        builder.setTitle(VideoPlaylistDialogs.truncateTitle(video.getTitle()));
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    // Play broadcasts the whole list and the tapped position; unlike the related
                    // list, no related extra is added.
                    case 0:
                        intent = new Intent("action.fixbug.item.listview.clicked");
                        intent.putParcelableArrayListExtra("ListPlay", SimpleVideoListAdapter.this.getVideos());
                        intent.putExtra("position", position);
                        SimpleVideoListAdapter.this.context.sendBroadcast(intent);
                        break;
                    case 1:
                        VideoPlaylistDialogs.showAddToPlaylistDialog(SimpleVideoListAdapter.this.context, video);
                        break;
                    case 2:
                        intent = new Intent("action.fixbug.add.video.account");
                        intent.putExtra("videoObject", video);
                        SimpleVideoListAdapter.this.context.sendBroadcast(intent);
                        break;
                    case 3:
                        VideoPlaylistDialogs.toggleBookmark(SimpleVideoListAdapter.this.context, video);
                        break;
                    // Share opens a chooser for plain text holding a watch link built from the
                    // video id.
                    case 4:
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        intent.setType("text/plain");
                        SimpleVideoListAdapter.this.context.startActivity(Intent.createChooser(intent, SimpleVideoListAdapter.this.context.getResources().getText(R.string.send_to)));
                        break;
                    case 5:
                        DateFormatter.downloadRingtone(SimpleVideoListAdapter.this.context);
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Mirrors showPlayMenu with a delete entry at index 4, shifting Share to 5, Download Ringtone
     * to 6 and Cancel to 7; the switch uses these shifted numbers.
     */
    public void showCachedMenu(final VideoObject video, final int position) {
        video.setBookmark(this.videoStore.getVideo(video.getVideoId()).getBookmark());
        String nameButtonDeleteCache = "Delete on memory";
        // Any non-zero isDown gives the file label; only 0 keeps the memory label.
        if (this.settings.getIsDown() != 0) {
            nameButtonDeleteCache = "Delete cached file";
        }
        CharSequence[] items = new CharSequence[]{"Play", "Add to Playlists", "Add to Youtube Account", this.videoStore.isFavorite(video.getVideoId()) ? "Remove from Favorite" : "Add to Favorite", nameButtonDeleteCache, "Share", "Download Ringtone", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.context, android.R.style.Theme_Holo_Dialog));
        builder.setTitle(VideoPlaylistDialogs.truncateTitle(video.getTitle()));
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case 0:
                        intent = new Intent("action.fixbug.item.listview.clicked");
                        intent.putParcelableArrayListExtra("ListPlay", SimpleVideoListAdapter.this.getVideos());
                        intent.putExtra("position", position);
                        SimpleVideoListAdapter.this.context.sendBroadcast(intent);
                        break;
                    case 1:
                        VideoPlaylistDialogs.showAddToPlaylistDialog(SimpleVideoListAdapter.this.context, video);
                        break;
                    case 2:
                        intent = new Intent("action.fixbug.add.video.account");
                        intent.putExtra("videoObject", video);
                        SimpleVideoListAdapter.this.context.sendBroadcast(intent);
                        break;
                    case 3:
                        VideoPlaylistDialogs.toggleBookmark(SimpleVideoListAdapter.this.context, video);
                        break;
                    case 4:
                        // The single video goes into a list because the remove broadcast carries a
                        // parcelable list extra.
                        ArrayList<VideoObject> list = new ArrayList<>();
                        list.add(video);
                        intent = new Intent("action.fixbug.remove.file");
                        intent.putParcelableArrayListExtra("listRemove", list);
                        SimpleVideoListAdapter.this.context.sendBroadcast(intent);
                        break;
                    case 5:
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        intent.setType("text/plain");
                        SimpleVideoListAdapter.this.context.startActivity(Intent.createChooser(intent, SimpleVideoListAdapter.this.context.getResources().getText(R.string.send_to)));
                        break;
                    case 6:
                        DateFormatter.downloadRingtone(SimpleVideoListAdapter.this.context);
                        break;
                }
                // Dismisses after every choice, including Cancel at index 7, which has no case.
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
