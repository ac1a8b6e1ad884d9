/*
 * Displays a list of related videos held in a caller-owned ArrayList, drawing each row through a
 * recycled ViewHolder and refreshing its cached flag from VideoStore on every bind. One row,
 * chosen with setSelectedPosition, is drawn in highlight colours, and every other row gets the
 * normal colours. Tapping a row's right-hand area opens one of two action dialogs, chosen by the
 * row's cached value and two AppPreferences flags. Each dialog choice either calls a
 * VideoPlaylistDialogs helper, opens a share chooser, or sends a broadcast carrying the video or
 * the whole list for other components to handle.
 */
package com.lannotra.sisoft.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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

public class RelatedVideoAdapter extends ArrayAdapter<VideoObject> {
    /**
     * Holds the row's child views so a recycled row skips the findViewById lookups; it is stored
     * as the row's tag and read back on reuse. rootLayout is kept so getView can set the highlight
     * background.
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
        public LinearLayout rootLayout;
    }

    private Context context;
    ImageLoader imageLoader;
    /**
     * Position of the highlighted row; -1 matches no row because list positions start at 0.
     */
    private int selectedPosition = -1;
    AppPreferences settings;
    private VideoStore videoStore;
    /**
     * The same list object the caller passed in, not a copy; getView writes cached fields into its
     * elements, and the Play choice broadcasts it whole.
     */
    private ArrayList<VideoObject> videos;

    /**
     * The superclass is given only the layout, so its own item list stays empty, and counts and
     * rows come from the videos field instead. setVideos runs before the helpers are built, which
     * works because it only stores the list and requests a redraw.
     */
    public RelatedVideoAdapter(Context context, ArrayList<VideoObject> videos) {
        super(context, R.layout.item_listview_video);
        this.context = context;
        setVideos(videos);
        this.imageLoader = new ImageLoader(context);
        this.settings = new AppPreferences(context);
        this.videoStore = new VideoStore(context);
    }

    public int getCount() {
        return getVideos().size();
    }

    /**
     * Ids are plain positions, so they shift when the list changes and do not identify a video.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its child views are looked up once; a recycled row brings its
        // holder back through the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_listview_video, null);
            holder.rootLayout = convertView.findViewById(R.id.root_items);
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
        // Everything below is rebound on each call, because a recycled row still shows the
        // previous item's text, image, colours, marker and listener.
        final VideoObject video = getVideos().get(position);
        this.imageLoader.displayImage(video.getThumbnailUrl(), holder.thumbnailImage, -1);
        holder.nameText.setText(video.getTitle());
        holder.authorText.setText(video.getChannelTitle());
        holder.viewCountText.setText(NumberFormatter.format(video.getViewCount()));
        holder.durationText.setText(NumberFormatter.formatTime(video.getDuration()));
        holder.dateText.setText(DateFormatter.formatDate(video.getPublishedDate()));
        // Both branches set the text and background colours so that a recycled row loses an old
        // highlight.
        if (this.selectedPosition == position) {
            holder.nameText.setTextColor(this.context.getResources().getColor(R.color.red));
            holder.authorText.setTextColor(this.context.getResources().getColor(R.color.red));
            holder.rootLayout.setBackgroundColor(this.context.getResources().getColor(R.color.divider_listview));
        } else {
            holder.nameText.setTextColor(this.context.getResources().getColor(R.color.white));
            holder.authorText.setTextColor(this.context.getResources().getColor(R.color.text_listview_gray));
            holder.rootLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        // The cache marker is shown only for a stored copy of this video while both settings are on
        VideoObject storedVideo = this.videoStore.getVideo(video.getVideoId());
        // A stored record with a different id counts as no record. Each branch writes the result
        // back onto the list element, so later clicks and the Play broadcast see it; rows never
        // drawn keep the values they arrived with. Example: stored cached 2 with both settings at
        // 1 shows the marker and copies 2 and the stored path onto the row.
        if (!storedVideo.getVideoId().equals(video.getVideoId()) || storedVideo.getCached() <= 0 || this.settings.getEnablePlayer() != 1 || this.settings.getIsDown() != 1) {
            video.setCachedPath("");
            video.setCached(0);
            holder.cacheText.setVisibility(View.GONE);
        } else {
            video.setCachedPath(storedVideo.getCachedPath());
            video.setCached(storedVideo.getCached());
            holder.cacheText.setVisibility(View.VISIBLE);
        }
        // A fresh listener is set on every bind so that, on a recycled row, it captures this
        // call's video and position rather than the old ones.
        holder.rightLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The cached menu opens only when cached is exactly 1, not merely positive, and
                // both settings equal 1. The values are read at click time, so a settings change
                // between drawing and clicking is honoured.
                if (video.getCached() == 1 && RelatedVideoAdapter.this.settings.getEnablePlayer() == 1 && RelatedVideoAdapter.this.settings.getIsDown() == 1) {
                    RelatedVideoAdapter.this.showCachedMenu( video, position);
                } else {
                    RelatedVideoAdapter.this.showPlayMenu( video, position);
                }
            }
        });
        return convertView;
    }

    public ArrayList<VideoObject> getVideos() {
        return this.videos;
    }

    /**
     * Stores the reference and requests a redraw.
     */
    public void setVideos(ArrayList<VideoObject> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    /**
     * Sets the highlight and redraws every visible row, so the previously highlighted row falls
     * into the normal-colour branch of getView.
     */
    public void setSelectedPosition(int position, String key) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Builds the seven-entry action dialog for a video with no usable cache. The bookmark is
     * reloaded from VideoStore first so toggleBookmark works from the stored state, and the
     * favorite entry's label follows isFavorite. Case numbers match positions in items, so adding
     * or moving an entry means renumbering the switch.
     */
    public void showPlayMenu(final VideoObject video, final int position) {
        video.setBookmark(this.videoStore.getVideo(video.getVideoId()).getBookmark());
        CharSequence[] items = new CharSequence[]{"Play", "Add to Playlists", "Add to Youtube Account", this.videoStore.isFavorite(video.getVideoId()) ? "Remove from Favorite" : "Add to Favorite", "Share Video", "Download Ringtone", "Cancel"};
        // The dialog is themed with the platform Holo dialog theme through a ContextThemeWrapper,
        // whatever the calling context's theme is.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.context, android.R.style.Theme_Holo_Dialog));
        builder.setTitle(VideoPlaylistDialogs.truncateTitle(video.getTitle()));
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    // Play sends the whole list with the tapped position, plus a related extra of
                    // 1, so the receiver gets the surrounding list as well as the chosen entry.
                    case 0:
                        intent = new Intent("action.fixbug.item.listview.clicked");
                        intent.putParcelableArrayListExtra("ListPlay", RelatedVideoAdapter.this.getVideos());
                        intent.putExtra("position", position);
                        intent.putExtra("related", 1);
                        RelatedVideoAdapter.this.context.sendBroadcast(intent);
                        break;
                    case 1:
                        VideoPlaylistDialogs.showAddToPlaylistDialog(RelatedVideoAdapter.this.context, video);
                        break;
                    case 2:
                        intent = new Intent("action.fixbug.add.video.account");
                        intent.putExtra("videoObject", video);
                        RelatedVideoAdapter.this.context.sendBroadcast(intent);
                        break;
                    case 3:
                        VideoPlaylistDialogs.toggleBookmark(RelatedVideoAdapter.this.context, video);
                        break;
                    case 4:
                        // Share opens a chooser for plain text holding a watch link built from the
                        // video id, with the send_to string as the chooser title.
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        intent.setType("text/plain");
                        RelatedVideoAdapter.this.context.startActivity(Intent.createChooser(intent, RelatedVideoAdapter.this.context.getResources().getText(R.string.send_to)));
                        break;
                    case 5:
                        DateFormatter.downloadRingtone(RelatedVideoAdapter.this.context);
                        break;
                }
                // Runs for every choice, including Cancel at index 6, which has no case of its
                // own.
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Mirrors showPlayMenu but puts a delete entry at index 4, which shifts Share to 5, Download
     * Ringtone to 6 and Cancel to 7; the switch below uses these shifted numbers.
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
                        intent.putParcelableArrayListExtra("ListPlay", RelatedVideoAdapter.this.getVideos());
                        intent.putExtra("position", position);
                        intent.putExtra("related", 1);
                        RelatedVideoAdapter.this.context.sendBroadcast(intent);
                        break;
                    case 1:
                        VideoPlaylistDialogs.showAddToPlaylistDialog(RelatedVideoAdapter.this.context, video);
                        break;
                    case 2:
                        intent = new Intent("action.fixbug.add.video.account");
                        intent.putExtra("videoObject", video);
                        RelatedVideoAdapter.this.context.sendBroadcast(intent);
                        break;
                    case 3:
                        VideoPlaylistDialogs.toggleBookmark(RelatedVideoAdapter.this.context, video);
                        break;
                    case 4:
                        // The one video is wrapped in a list because the remove broadcast carries
                        // its videos as a parcelable list extra.
                        ArrayList<VideoObject> list = new ArrayList<>();
                        list.add(video);
                        intent = new Intent("action.fixbug.remove.file");
                        intent.putParcelableArrayListExtra("listRemove", list);
                        RelatedVideoAdapter.this.context.sendBroadcast(intent);
                        break;
                    case 5:
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        intent.setType("text/plain");
                        RelatedVideoAdapter.this.context.startActivity(Intent.createChooser(intent, RelatedVideoAdapter.this.context.getResources().getText(R.string.send_to)));
                        break;
                    case 6:
                        DateFormatter.downloadRingtone(RelatedVideoAdapter.this.context);
                        break;
                }
                // Dismisses after any choice, including Cancel at index 7, which has no case.
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
