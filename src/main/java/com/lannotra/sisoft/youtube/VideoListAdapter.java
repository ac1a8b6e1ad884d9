/*
 * Binds a list of VideoObject rows for a ListView and offers a per-row option menu. The list is
 * held by reference rather than copied into ArrayAdapter's own storage, so getCount and getView
 * read it directly and appendVideos grows the caller's list too. For each row, getView overwrites
 * the item's cached fields from the local VideoStore and two preference flags. That state,
 * together with the category name, picks one of four menus when the right-hand area is tapped.
 * Menu entries act by broadcasting intents (play, add to account, remove from playlist, remove
 * cached file), by calling VideoPlaylistDialogs helpers, or by starting a share chooser.
 */
package com.lannotra.sisoft.youtube;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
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

public class VideoListAdapter extends ArrayAdapter<VideoObject> {
	private Context context;
	private ArrayList<VideoObject> videos;
	/**
	 * Name of the list on show. It labels the delete entry, and the values What To Watch, Uploaded
	 * and Liked Videos select the menus that have no delete-from-playlist entry. It stays empty
	 * until setVideos runs.
	 */
	private String category = "";
	ImageLoader imageLoader;
	AppPreferences appSettings;
	private VideoStore videoDatabase;

	public VideoListAdapter(Context context) {
		super(context, R.layout.item_listview_video);
		this.context = context;
		imageLoader = new ImageLoader(context);
		appSettings = new AppPreferences(context);
		videoDatabase = new VideoStore(context);
	}

	@Override
	public int getCount() {
		// Zero while the held list is null, which is the case before setVideos and after setVideos
		// with a null list.
		if (getVideos() == null)
			return 0;
		return getVideos().size();
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable ids; the position itself serves as the id.
		return position;
	}

	public ArrayList<VideoObject> getVideos() {
		return videos;
	}

	public void setVideos(ArrayList<VideoObject> videos, String category) {
		// Stores the caller's list itself, so later changes made through either side show in both.
		this.videos = videos;
		this.category = category;
		notifyDataSetChanged();
	}

	public void appendVideos(ArrayList<VideoObject> list) {
		// Needs a non-null list from setVideos; every item is added to that shared list, followed
		// by a single refresh.
		for (VideoObject video : list) {
			videos.add(video);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its ViewHolder in its tag, so child lookups happen only
		// when a row is first inflated.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.item_listview_video, null);
			holder.titleText = (TextView) convertView.findViewById(R.id.tv_name);
			holder.authorText = (TextView) convertView.findViewById(R.id.tv_author);
			holder.viewCountText = (TextView) convertView.findViewById(R.id.tv_view_count);
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.img_thumbnail);
			holder.rightLayout = (LinearLayout) convertView.findViewById(R.id.layout_right);
			holder.cacheText = (TextView) convertView.findViewById(R.id.tv_cache);
			holder.dateText = (TextView) convertView.findViewById(R.id.tv_date);
			holder.durationText = (TextView) convertView.findViewById(R.id.tv_duration);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// position indexes the held list directly, so it must be below getCount.
		final VideoObject video = getVideos().get(position);
		imageLoader.displayImage(video.getThumbnailUrl(), holder.thumbnail, -1);

		holder.titleText.setText(video.getTitle());
		holder.authorText.setText(video.getChannelTitle());
		holder.viewCountText.setText(NumberFormatter.format(video.getViewCount()) + "");

		holder.dateText.setText(DateFormatter.formatDate(video.getPublishedDate()));
		holder.durationText.setText(NumberFormatter.formatTime(video.getDuration()));

		// Show the cache marker only for locally saved videos while caching is enabled
		VideoObject savedVideo = videoDatabase.getVideo(video.getVideoId());
		// The shown item is overwritten from the stored record, so the click handler below sees
		// the current cache state. An uncached video gets an empty cached path and cached 0.
		if (savedVideo.getVideoId().equals(video.getVideoId()) && savedVideo.getCached() > 0
				&& appSettings.getEnablePlayer() == 1 && appSettings.getIsDown() == 1) {
			// All four tests must hold: a matching stored id, cached above 0, and both preference
			// flags at 1. For example, a stored cached video with getIsDown() at 0 falls to the
			// else branch and is shown as uncached.
			holder.cacheText.setVisibility(View.VISIBLE);
			video.setCachedPath(savedVideo.getCachedPath());
			video.setCached(savedVideo.getCached());
		} else {
			video.setCachedPath("");
			video.setCached(0);
			holder.cacheText.setVisibility(View.GONE);
		}

		// A new listener is set on every bind, so a recycled row acts on its current video and
		// position, not the ones it was first built for.
		holder.rightLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The flags are checked again at tap time, since the preferences may differ from
				// when the row was bound; video.getCached() already reflects that bind.
				if (video.getCached() > 0 && appSettings.getEnablePlayer() == 1 && appSettings.getIsDown() == 1) {
					showPlaylistMenu(video, position);
				} else {
					showDefaultMenu(video, position);
				}

			}
		});
		return convertView;
	}

	private void showDefaultMenu(VideoObject video, int position) {
		// Example: category Liked Videos gives the seven-entry online menu; any other name,
		// including the empty string, gives the menu with a delete entry.
		if (category.equals("What To Watch") || category.equals("Uploaded") || category.equals("Liked Videos")) {
			showOnlineMenu(video, position);
		} else {
			showPlaylistItemMenu(video, position);
		}
	}

	private void showPlaylistMenu(VideoObject video, int position) {
		// Same split as showDefaultMenu, but both menus chosen here also offer deleting the cached
		// file.
		if (category.equals("What To Watch") || category.equals("Uploaded") || category.equals("Liked Videos")) {
			showCachedMenu(video, position);
		} else {
			showCachedPlaylistMenu(video, position);
		}

	}

	public void showOnlineMenu(final VideoObject video, final int position) {
		// Copies the stored bookmark onto the item before the menu opens, so the item passed to
		// toggleBookmark carries the saved value.
		VideoObject savedVideo = videoDatabase.getVideo(video.getVideoId());
		video.setBookmark(savedVideo.getBookmark());

		String bookmarkText = videoDatabase.isFavorite(video.getVideoId()) ? "Remove from Favorite"
				: "Add to Favorite";
		// Entry order must match the switch cases below: index 0 is Play, and Cancel at index 6
		// has no case and only dismisses.
		CharSequence[] items = { "Play", "Add to Playlists", "Add to Youtube Account", bookmarkText, "Share",
				"Download Ringtone", "Cancel" };

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
				android.R.style.Theme_Holo_Dialog));

		String title = VideoPlaylistDialogs.truncateTitle(video.getTitle());
		builder.setTitle(title);

		builder.setCancelable(true);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					// Broadcasts the whole held list with the tapped row's index, the same action
					// the fragment's onItemClick sends.
					Intent intent = new Intent("action.fixbug.item.listview.clicked");
					intent.putParcelableArrayListExtra("ListPlay", getVideos());
					intent.putExtra("position", position);
					context.sendBroadcast(intent);
					break;
				case 1:
					VideoPlaylistDialogs.showAddToPlaylistDialog(context, video);
					break;
				case 2:
					// The row's video travels in the videoObject extra.
					Intent intentAccount = new Intent("action.fixbug.add.video.account");
					intentAccount.putExtra("videoObject", video);
					context.sendBroadcast(intentAccount);
					break;
				case 3:
					VideoPlaylistDialogs.toggleBookmark(context, video);
					break;
				case 4:
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					// Shares a watch link built from the video id as plain text, through a chooser
					// titled with the send_to string.
					sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + video.getVideoId());
					sendIntent.setType("text/plain");
					context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(
							R.string.send_to)));
					break;
				case 5:
					DateFormatter.downloadRingtone(context);
					break;
				}
				// Runs after every choice, including Cancel and any index without a case.
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public void showPlaylistItemMenu(final VideoObject video, final int position) {
		VideoObject savedVideo = videoDatabase.getVideo(video.getVideoId());
		video.setBookmark(savedVideo.getBookmark());

		// Example: category Road Trip yields Delete from Road Trip; an empty category yields
		// Delete from Playlist.
		String deletePlaylist = TextUtils.isEmpty(category) ? "Delete from Playlist" : "Delete from " + category;
		String bookmarkText = videoDatabase.isFavorite(video.getVideoId()) ? "Remove from Favorite"
				: "Add to Favorite";
		// One entry more than the online menu: delete sits at index 3, which moves Favorite to 4,
		// Share to 5 and Ringtone to 6.
		CharSequence[] items = { "Play", "Add to Playlists", "Add to Youtube Account", deletePlaylist, bookmarkText,
				"Share", "Download Ringtone", "Cancel" };

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
				android.R.style.Theme_Holo_Dialog));

		String title = VideoPlaylistDialogs.truncateTitle(video.getTitle());
		builder.setTitle(title);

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
					Intent intentAccount = new Intent("action.fixbug.add.video.account");
					intentAccount.putExtra("videoObject", video);
					context.sendBroadcast(intentAccount);
					break;
				case 3:
					// PlaylistDetailFragment's receiver handles this action by asking for
					// confirmation before deleting the video.
					Intent intentRemove = new Intent("action.fixbug.remove.video.account");
					intentRemove.putExtra("videoObject", video);
					context.sendBroadcast(intentRemove);
					break;
				case 4:
					VideoPlaylistDialogs.toggleBookmark(context, video);
					break;
				case 5:
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + video.getVideoId());
					sendIntent.setType("text/plain");
					context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(
							R.string.send_to)));
					break;
				case 6:
					DateFormatter.downloadRingtone(context);
					break;
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public void showCachedMenu(final VideoObject video, final int position) {
		VideoObject savedVideo = videoDatabase.getVideo(video.getVideoId());
		video.setBookmark(savedVideo.getBookmark());

		String bookmarkText = videoDatabase.isFavorite(video.getVideoId()) ? "Delete from Favorite"
				: "Add to Favorite";
		// The label follows the download setting: 0 gives Delete on memory, any other value gives
		// Delete cached file.
		String deleteCache = appSettings.getIsDown() == 0 ? "Delete on memory" : "Delete cached file";
		// The cache-delete entry sits at index 4, after Favorite, which moves Share and Ringtone
		// to 5 and 6.
		CharSequence[] items = { "Play", "Add to Playlists", "Add to Youtube Account", bookmarkText, deleteCache,
				"Share", "Download Ringtone", "Cancel" };

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
				android.R.style.Theme_Holo_Dialog));

		String title = VideoPlaylistDialogs.truncateTitle(video.getTitle());
		builder.setTitle(title);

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
					Intent intentAccount = new Intent("action.fixbug.add.video.account");
					intentAccount.putExtra("videoObject", video);
					context.sendBroadcast(intentAccount);
					break;
				case 3:
					VideoPlaylistDialogs.toggleBookmark(context, video);
					break;
				case 4:
					ArrayList<VideoObject> list = new ArrayList<VideoObject>();
					list.add(video);
					// Sends a one-item list under listRemove; PlaylistDetailFragment's receiver
					// rebinds its rows on this action.
					Intent remove = new Intent("action.fixbug.remove.file");
					remove.putParcelableArrayListExtra("listRemove", list);
					context.sendBroadcast(remove);
					break;
				case 5:
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + video.getVideoId());
					sendIntent.setType("text/plain");
					context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(
							R.string.send_to)));
					break;
				case 6:
					DateFormatter.downloadRingtone(context);
					break;
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public void showCachedPlaylistMenu(final VideoObject video, final int position) {
		VideoObject savedVideo = videoDatabase.getVideo(video.getVideoId());
		video.setBookmark(savedVideo.getBookmark());

		String deletePlaylist = TextUtils.isEmpty(category) ? "Delete from Playlist" : "Delete from " + category;
		String bookmarkText = videoDatabase.isFavorite(video.getVideoId()) ? "Delete from Favorite"
				: "Add to Favorite";

		String deleteCache = appSettings.getIsDown() == 0 ? "Delete on memory" : "Delete cached file";
		// Nine entries: delete-from-playlist at 3, Favorite at 4, cache delete at 5, Share at 6,
		// Ringtone at 7, and Cancel at 8 with no case.
		CharSequence[] items = { "Play", "Add to Playlists", "Add to Youtube Account", deletePlaylist, bookmarkText,
				deleteCache, "Share", "Download Ringtone", "Cancel" };

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
				android.R.style.Theme_Holo_Dialog));

		String title = VideoPlaylistDialogs.truncateTitle(video.getTitle());
		builder.setTitle(title);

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
					Intent intentAccount = new Intent("action.fixbug.add.video.account");
					intentAccount.putExtra("videoObject", video);
					context.sendBroadcast(intentAccount);
					break;
				case 3:
					Intent intentRemove = new Intent("action.fixbug.remove.video.account");
					intentRemove.putExtra("videoObject", video);
					context.sendBroadcast(intentRemove);
					break;
				case 4:
					VideoPlaylistDialogs.toggleBookmark(context, video);
					break;
				case 5:
					ArrayList<VideoObject> list = new ArrayList<VideoObject>();
					list.add(video);
					Intent remove = new Intent("action.fixbug.remove.file");
					remove.putParcelableArrayListExtra("listRemove", list);
					context.sendBroadcast(remove);
					break;
				case 6:
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=" + video.getVideoId());
					sendIntent.setType("text/plain");
					context.startActivity(Intent.createChooser(sendIntent, context.getResources().getText(
							R.string.send_to)));
					break;
				case 7:
					DateFormatter.downloadRingtone(context);
					break;
				}
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Caches a row's child views in the row's tag so getView skips findViewById on recycled rows;
	 * rightLayout is the tap target that opens the option menu.
	 */
	public static class ViewHolder {
		public TextView titleText;
		public TextView authorText;
		public TextView durationText;
		public TextView viewCountText;
		public TextView dateText;
		public TextView cacheText;
		public ImageView thumbnail;
		LinearLayout rightLayout;
	}
}
