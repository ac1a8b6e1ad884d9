/*
 * Shows VideoObject items in the same row layout as the playlist adapter but with no store or
 * settings lookups. getView fills a recycled row through a SimpleVideoViewHolder, hides the cache
 * label on every bind, and wires the right-hand area to showMenu. The menu offers Play, which
 * hands the video id to an outside viewer through a vnd.youtube URI, plus Share and Cancel. Items
 * live in the videos field, and getItem and getCount read from it because ArrayAdapter is given no
 * list.
 */
package com.lannotra.sisoft.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannotra.sisoft.R;
import com.lannotra.sisoft.VideoObject;
import com.lannotra.sisoft.image.ImageLoader;
import com.lannotra.sisoft.format.DateFormatter;
import com.lannotra.sisoft.format.NumberFormatter;
import com.lannotra.sisoft.utils.ytube.VideoPlaylistDialogs;

import java.util.ArrayList;

public class SimpleVideoAdapter extends ArrayAdapter {
    private int position = -1;

    /**
     * ArrayAdapter's own getItem would read its internal storage, which stays empty because the
     * constructor passes no list; routing through getVideo returns the row's VideoObject instead,
     * and a position out of range throws IndexOutOfBoundsException.
     */
    @Override
    public Object getItem(int position) {
        return getVideo(position);
    }

    public static class SimpleVideoViewHolder {
        public TextView nameView;
        public TextView authorView;
        public TextView durationView;
        public TextView viewCountView;
        public TextView dateView;
        public TextView cacheView;
        public ImageView thumbnailView;
        LinearLayout rightLayout;
    }

    /**
     * Only the layout id reaches ArrayAdapter; the list is kept in the videos field through
     * setVideos.
     */
    public SimpleVideoAdapter(Context context, ArrayList<VideoObject> videos) {
        super(context, R.layout.item_listview_video);
        this.context = context;
        setVideos(videos);
        imageLoader = new ImageLoader(context);
    }

    /**
     * The caller's own list object; addVideos appends to it in place.
     */
    private ArrayList<VideoObject> videos;

    private Context context;
    ImageLoader imageLoader;


    @Override
    public int getCount() {
        return getVideos().size();
    }

    @Override
    public long getItemId(int position) {
        // Row index as id, so an id follows the position rather than the video.
        return position;
    }

    public VideoObject getVideo(int position) {
        return this.getVideos().get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SimpleVideoViewHolder holder;
        // Inflate and tag a new row only when nothing is recycled; otherwise reuse the holder from
        // the tag.
        if (convertView == null) {
            holder = new SimpleVideoViewHolder();

            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_listview_video, null);
            holder.nameView = convertView.findViewById(R.id.tv_name);
            holder.authorView = convertView.findViewById(R.id.tv_author);
            holder.viewCountView = convertView.findViewById(R.id.tv_view_count);
            holder.thumbnailView = convertView.findViewById(R.id.img_thumbnail);
            holder.rightLayout = convertView.findViewById(R.id.layout_right);
            holder.cacheView = convertView.findViewById(R.id.tv_cache);
            holder.dateView = convertView.findViewById(R.id.tv_date);
            holder.durationView = convertView.findViewById(R.id.tv_duration);
            convertView.setTag(holder);
        } else {
            holder = (SimpleVideoViewHolder) convertView.getTag();
        }
        final VideoObject video = getVideos().get(position);
        imageLoader.displayImage(video.getThumbnailUrl(), holder.thumbnailView, -1);
        holder.nameView.setText(video.getTitle());
        holder.authorView.setText(video.getChannelTitle());
        // As in the other adapter, the view-count field is filled from getViewCount, the duration
        // field from getDuration and the date field from getPublishedDate.
        holder.viewCountView.setText(NumberFormatter.format(video.getViewCount()));
        holder.durationView.setText(NumberFormatter.formatTime(video.getDuration()));
        holder.dateView.setText(DateFormatter.formatDate(video.getPublishedDate()));
        // Hidden on every bind because this adapter never marks a row as cached.
        holder.cacheView.setVisibility(View.GONE);

        // Replaced on each bind so a recycled row opens the menu for its current item.
        holder.rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(video, position);
            }
        });

        return convertView;
    }

    public ArrayList<VideoObject> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<VideoObject> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    /**
     * Appends in order, keeping duplicates, then notifies once; a null argument throws
     * NullPointerException.
     */
    public void addVideos(ArrayList<VideoObject> videos) {
        for (VideoObject videoObject : videos) {
            this.videos.add(videoObject);
        }
        notifyDataSetChanged();
    }

    /**
     * Three items: 0 Play, 1 Share and 2 Cancel, which matches no case; unlike the playlist
     * adapter, nothing is read from a store first.
     */
    public void showMenu(final VideoObject video, final int position) {
        CharSequence[] items = {"Play", "Share", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context,
                        android.R.style.Theme_Holo_Dialog));
        builder.setTitle(VideoPlaylistDialogs.truncateTitle(video.getTitle()));
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        String videoID = video.getVideoId();
                        // Play goes to whichever app handles the vnd.youtube scheme, with the id
                        // both in the URI and again as the VIDEO_ID extra.
                        Intent intent = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("vnd.youtube:"
                                        + videoID));
                        intent.putExtra("VIDEO_ID", videoID);
                        context.startActivity(intent);
                        break;
                    case 1:
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // The shared text is the watch URL with the video id appended.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + video.getVideoId());
                        sendIntent.setType("text/plain");
                        context.startActivity(Intent.createChooser(sendIntent, context.getResources()
                                .getText(R.string.send_to)));
                        break;

                }
                // Closes the dialog after any choice, including Cancel.
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
