/*
 * Binds a list of YoutubeComment objects to rows that show the author's image, name and comment
 * text. Like the channel adapter, it keeps its own list field instead of handing items to the
 * ArrayAdapter storage, so getCount and getView read that field. setComments and addComments
 * change the list and notify the view. Rows are recycled through a holder kept in each row view's
 * tag.
 */
package com.lannotra.sisoft.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannotra.sisoft.R;
import com.lannotra.sisoft.utils.ytube.YoutubeComment;

import java.util.List;

public class CommentListAdapter extends ArrayAdapter<YoutubeComment> {

    com.lannotra.sisoft.image.ImageLoader imageLoader;
    private Context context;
    private List<YoutubeComment> comments;

    /**
     * Stores the list reference as given; unlike setComments, the constructor sends no change
     * notification.
     */
    public CommentListAdapter(Context context, List<YoutubeComment> comments) {
        super(context, R.layout.item_comment);
        this.context = context;
        imageLoader = new com.lannotra.sisoft.image.ImageLoader(context);
        this.comments = comments;
    }

    @Override
    public int getCount() {
        // Counts the adapter's own list, so a null list fails here.
        return getComments().size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row inflates the layout and caches its three child views in a holder set as the
        // tag; a recycled row reads the holder back.
        final CommentViewHolder holder;
        if (convertView == null) {
            holder = new CommentViewHolder();
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.item_comment, null);
            holder.iconView = convertView.findViewById(R.id.ivIcon);
            holder.commentView = convertView.findViewById(R.id.tvComment);
            holder.nameView = convertView.findViewById(R.id.tvName);
            convertView.setTag(holder);
        } else {
            holder = (CommentViewHolder) convertView.getTag();
        }
        YoutubeComment comment = getComments().get(position);
        // The icon URL is the comment author's image.
        imageLoader.displayImage(comment.getAuthorImageUrl(), holder.iconView, -1);
        holder.commentView.setText(comment.getComment());
        holder.nameView.setText(comment.getUserName());
        return convertView;
    }

    public List<YoutubeComment> getComments() {
        return comments;
    }

    /**
     * Replaces the reference rather than the contents, then redraws.
     */
    public void setComments(List<YoutubeComment> comments) {
        this.comments = comments;
        notifyDataSetChanged();
    }

    /**
     * Appends into the list held now, so the list given to the constructor or setComments grows as
     * well; one refresh follows the loop.
     */
    public void addComments(List<YoutubeComment> comments) {
        for (YoutubeComment comment : comments) {
            this.comments.add(comment);
        }
        notifyDataSetChanged();
    }

    private class CommentViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView commentView;
    }
}
