/*
 * Builds the app's confirmation and text-entry dialogs for bookmarks and playlists, and runs the
 * chosen action when a button is pressed. Local actions go through VideoStore, PlaylistDao,
 * SongPlaylistDao and FavoriteVideoDao. The last group of methods hands ChannelInfo or VideoObject
 * changes to a YouTubeService instead. Bookmark and local playlist ids come from counters kept in
 * AppPreferences: a method reads the counter, stores the record with that value, and writes the
 * counter back one higher. Most local changes end with broadcast Intents so other components can
 * refresh. In the create and edit dialogs, a blank title reopens a fresh dialog by calling the
 * same method again.
 */
package com.lannotra.sisoft.utils.ytube;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lannotra.sisoft.AppPreferences;
import com.lannotra.sisoft.R;
import com.lannotra.sisoft.VideoObject;
import com.lannotra.sisoft.database.DatabaseManager;
import com.lannotra.sisoft.database.FavoriteVideoDao;
import com.lannotra.sisoft.database.PlaylistDao;
import com.lannotra.sisoft.database.SongPlaylistDao;
import com.lannotra.sisoft.db.VideoStore;
import com.lannotra.sisoft.format.DateFormatter;
import com.lannotra.sisoft.model.CategoryItem;
import com.lannotra.sisoft.model.ChannelInfo;
import com.lannotra.sisoft.model.ClipInfo;
import com.lannotra.sisoft.youtube.YouTubeService;

import java.util.ArrayList;
import java.util.List;

/**
 * Has only static methods and no fields. Any state carried between dialogs lives in the database,
 * in the AppPreferences counters, or in the objects passed as arguments.
 */
public class VideoPlaylistDialogs {

    /**
     * Shows one of two confirmation dialogs, chosen by the video's bookmark id: one offers removal
     * and the other offers saving. Nothing is written until Ok is pressed. The listeners capture
     * store, prefs and list, so the hasVideoId lookup and the counter reads happen at click time,
     * not when the dialog is built.
     */
    public static void toggleBookmark(final Context context, final VideoObject video) {
        final VideoStore store = new VideoStore(context);
        final AppPreferences prefs = new AppPreferences(context);
        // saveAll takes a list, so this one-element list wraps the single video. It is
        // created outside the click handler.
        final List<VideoObject> list = new ArrayList<VideoObject>();
        // A bookmark id above zero is treated as already bookmarked. For example, an id of 3 takes
        // the removal branch, while 0 takes the save branch.
        if (video.getBookmark() > 0) {
            // Wrapping the context in a ContextThemeWrapper makes the builder use the Holo dialog
            // theme. Every dialog in this class is built the same way.
            AlertDialog.Builder myBuilder = new AlertDialog.Builder(new ContextThemeWrapper(
                    context, android.R.style.Theme_Holo_Dialog));
            // setCancelable(false) stops the back key from closing the dialog, so it ends only
            // through Ok or Cancel. The message joins the localized prompt, a space, the title and
            // a question mark.
            myBuilder
                    .setMessage(
                            context.getResources().getString(R.string.dialog_remove_bookmark)
                                    + " "
                                    + video.getTitle() + "?")
                    .setCancelable(false)
                    .setPositiveButton(context.getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Setting the id back to 0 is what marks the video as not
                                    // bookmarked, and the check above relies on that value.
                                    video.setBookmark(0);
                                    // updateBookmark persists the zeroed id on the existing row.
                                    // The video itself is not deleted from the store here.
                                    store.updateBookmark(video);
                                    DateFormatter.showToast(context, "Remove video from favorite success");
                                    Intent intent = new Intent(
                                            "action.fixbug.remove.bookmark");
                                    // The broadcast is sent after the store write, so a receiver
                                    // that reloads bookmarks sees the zeroed id.
                                    context.sendBroadcast(intent);
                                    dialog.cancel();
                                }
                            })
                    .setNegativeButton(context.getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

            AlertDialog myDialog = myBuilder.create();
            myDialog.show();
        } else {
            AlertDialog.Builder myBuilder = new AlertDialog.Builder(new ContextThemeWrapper(
                    context, android.R.style.Theme_Holo_Dialog));
            myBuilder
                    .setMessage(
                            context.getResources().getString(R.string.dialog_save_bookmark) + " "
                                    + video.getTitle() + "?")
                    .setCancelable(false)
                    .setPositiveButton(context.getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The new bookmark id is the counter's current value. With a
                                    // counter of 7, the video gets bookmark 7, and the counter
                                    // becomes 8 a few lines below.
                                    video.setBookmark(prefs.getCountBookmark());
                                    // A video that is already stored is updated in place rather
                                    // than saved as a second row. Otherwise it goes through
                                    // saveAll as a new row.
                                    if (store.hasVideoId(video.getVideoId())) {
                                        store.updateBookmark(video);
                                    } else {
                                        list.add(video);
                                        store.saveAll(list);
                                    }
                                    DateFormatter.showToast(context, "Add video to favorite success");
                                    // The counter is read again and raised only after the save. As
                                    // a result, every save takes a new, higher id, even when the
                                    // same video is bookmarked, removed and bookmarked again.
                                    prefs.setCountBookmark(prefs.getCountBookmark() + 1);
                                    context.sendBroadcast(new Intent("action.fixbug.add.bookmark"));
                                    dialog.cancel();
                                }
                            })
                    .setNegativeButton(context.getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

            AlertDialog myDialog = myBuilder.create();
            myDialog.show();
        }
    }

    /**
     * Asks for confirmation, then always inserts the video with the next bookmark id. Unlike
     * toggleBookmark, it does not check hasVideoId first.
     */
    public static void addBookmark(final Context context, final VideoObject video) {
        final VideoStore store = new VideoStore(context);
        final AppPreferences appPreferences = new AppPreferences(context);
        final List<VideoObject> videoInfos = new ArrayList<VideoObject>();
        AlertDialog.Builder myBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                android.R.style.Theme_Holo_Dialog));
        // The message is the same prompt as the save branch of toggleBookmark. The wrapper, the
        // non-cancelable setting and the Cancel handling follow the same pattern.
        myBuilder
                .setMessage(
                        context.getResources().getString(R.string.dialog_save_bookmark) + " "
                                + video.getTitle() + "?")
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                video.setBookmark(appPreferences.getCountBookmark());

                                videoInfos.add(video);
                                store.saveAll(videoInfos);
                                // The counter is advanced only after the insert, so the id
                                // assigned above is the value it had before.
                                appPreferences.setCountBookmark(appPreferences.getCountBookmark() + 1);
                                // Here the dialog is cancelled before the broadcast, the reverse
                                // of the order in toggleBookmark. The save and the counter update
                                // have both happened by this point.
                                dialog.cancel();
                                context.sendBroadcast(new Intent("action.fixbug.add.bookmark"));
                            }
                        })
                .setNegativeButton(context.getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
        AlertDialog myDialog = myBuilder.create();
        myDialog.show();
    }

    /**
     * Copies a ChannelInfo into a new local ClipInfo playlist unless PlaylistDao already reports a
     * match for it, and reports the outcome in a toast. Unlike the other methods here, it acts at
     * once, with no dialog or confirmation.
     */
    public static void createPlaylist(final Context context, final ChannelInfo channelInfo) {
        final AppPreferences appPreferences = new AppPreferences(context);
        final PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(context));
        ClipInfo clip = new ClipInfo();
        // When existsByKey reports a match, nothing is written and no counter moves; only the
        // toast in the else branch appears.
        if (!playlistDao.existsByKey(channelInfo)) {
            // The id comes from the playlist counter, and the counter is raised before the insert.
            // With a counter of 5, the playlist gets id 5 and the counter becomes 6. The channel's
            // own id goes into playlistId, separately from this local id.
            clip.setId(appPreferences.getCountPlaylistId());
            appPreferences.setCountPlaylistId(appPreferences.getCountPlaylistId() + 1);
            clip.setName(channelInfo.getName());
            clip.setPlaylistId(channelInfo.getId());
            clip.setVideoCount(channelInfo.getVideoCount());
            playlistDao.insertPlaylist(clip);
            Toast.makeText(context, "Add " + channelInfo.getName() + " successed", Toast.LENGTH_SHORT)
                    .show();
            // Two actions are broadcast: one to refresh the playlist list and one announcing the
            // addition. The same pair follows each local playlist creation in this class.
            Intent intent = new Intent("action.fixbug.refesh.my.playlist");
            context.sendBroadcast(intent);
            context.sendBroadcast(new Intent("action.fixbug.add.playlist"));
        } else {
            Toast.makeText(context, "This list is exits on Playlist", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lists every local playlist by name. A tap hands that playlist to addVideoToPlaylist for a
     * second confirmation, and New Playlist goes to createPlaylistAndAddVideo instead. Playlists
     * are loaded once, when the dialog is built, so the list shown is that snapshot.
     */
    public static void showAddToPlaylistDialog(final Context context, final VideoObject video) {
        final FavoriteVideoDao videoDao = new FavoriteVideoDao(DatabaseManager.getDatabase(context),
                context);
        final PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(context));
        final List<ClipInfo> playlists = playlistDao.getAllPlaylists();
        final AppPreferences appPreferences = new AppPreferences(context);
        // The next playlist id is read once, when this dialog is built, and passed into the create
        // dialog. It is consumed only after a playlist has really been inserted there.
        final int playlistId = appPreferences.getCountPlaylistId();
        // playlistNames is filled in the same order as playlists, so the index the builder reports
        // maps straight back to its ClipInfo. An empty list gives a dialog that shows only the
        // title and buttons.
        final String[] playlistNames = new String[playlists.size()];
        for (int i = 0; i < playlists.size(); i++) {
            playlistNames[i] = playlists.get(i).getName();
        }
        AlertDialog.Builder myBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                android.R.style.Theme_Holo_Dialog));
        myBuilder.setTitle("Add to Playlist");
        myBuilder.setItems(playlistNames, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                ClipInfo playlist = playlists.get(which);
                addVideoToPlaylist(context, video, playlistDao, playlist, videoDao);
            }
        });
        // Pressing this button closes the picker, and the name dialog opens in its place with the
        // id captured above.
        myBuilder.setPositiveButton("New Playlist", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                createPlaylistAndAddVideo(context, video, playlistId, playlistDao, videoDao,
                        appPreferences);
            }
        });

        // The listener is empty because AlertDialog closes itself after any of its buttons is
        // pressed.
        myBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog myDialog = myBuilder.create();
        myDialog.show();
    }

    /**
     * Asks for a name, then creates a playlist with the given id that already holds this video. On
     * Ok, the playlist row, the link row and the video are all written. A blank or taken name
     * shows a toast and calls this method again with the same arguments, so the id stays the one
     * the caller captured.
     */
    public static void createPlaylistAndAddVideo(final Context context,
            final VideoObject video, final int playlistId, final PlaylistDao playlistDao,
            final FavoriteVideoDao videoDao, final AppPreferences appPreferences) {
        final SongPlaylistDao songPlaylistDao = new SongPlaylistDao(
                DatabaseManager.getDatabase(context));
        // The keyboard is forced open before the dialog exists, so the EditText can be typed into
        // at once. The Cancel button and the successful Ok path hide it again through the input's
        // window token.
        final InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(
                InputMethodManager.SHOW_FORCED, 0);
        AlertDialog.Builder myBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                android.R.style.Theme_Holo_Dialog));
        myBuilder.setTitle("Create new playlist");
        myBuilder.setMessage("Name playlist");

        // The EditText is styled with the app's editTextStyle through its own ContextThemeWrapper,
        // and its text colour is set to white on top of that.
        final EditText input = new EditText(new ContextThemeWrapper(context, R.style.editTextStyle));
        input.setTextColor(Color.WHITE);
        myBuilder.setView(input);
        myBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The name is trimmed before any check. So "  Rock " is stored as "Rock", and a
                // name made only of spaces counts as empty.
                String title = input.getText().toString().trim();
                if (TextUtils.isEmpty(title)) {
                    Toast.makeText(context, "Invalid playlist name", Toast.LENGTH_SHORT).show();
                    // This reopens a fresh dialog rather than keeping the old one open. The
                    // keyboard toggle at its start runs again each time.
                    createPlaylistAndAddVideo(context, video, playlistId, playlistDao,
                            videoDao, appPreferences);
                } else {
                    // hasPlaylistName keeps two playlists from sharing a name; a match sends the
                    // user to a new dialog instead.
                    if (!playlistDao.hasPlaylistName(title)) {
                        // This passes the video's thumbnail url and a count of 1, where
                        // showCreatePlaylistDialog passes an empty string and 0, because the video
                        // is linked to the playlist in this same click.
                        ClipInfo clipInfo = new ClipInfo(playlistId, title, video.getThumbnailUrl(), "", 1);
                        playlistDao.insertPlaylist(clipInfo);
                        inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        // The CategoryItem pairs the new playlist id with the video id.
                        // insertVideo then stores the video's own data, as addVideoToPlaylist does
                        // for an existing playlist.
                        songPlaylistDao.insertSongIntoPlaylist(new CategoryItem(playlistId, video.getVideoId()));
                        videoDao.insertVideo(video);
                        // Advancing from the id that showAddToPlaylistDialog captured, rather than
                        // re-reading the counter, keeps the stored playlist and the counter in step.
                        appPreferences.setCountPlaylistId(playlistId + 1);
                        Toast.makeText(context,
                                "Add " + video.getTitle() + " to Playlist " + title + " successed",
                                Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent("action.fixbug.refesh.my.playlist");
                        context.sendBroadcast(intent);
                        context.sendBroadcast(new Intent("action.fixbug.add.playlist"));
                    } else {
                        Toast.makeText(context,
                                "Playlist " + title + " is existed. Please try again",
                                Toast.LENGTH_SHORT).show();
                        // This is the same retry as for a blank name. It reuses playlistId,
                        // because no row was inserted and the counter was not changed.
                        createPlaylistAndAddVideo(context, video, playlistId, playlistDao,
                                videoDao, appPreferences);
                    }
                }

            }
        });

        myBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only hides the keyboard. No counter or row has been touched at this
                // point.
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        myBuilder.show();
    }

    /**
     * Creates an empty local playlist from a typed name, with the same trimming, blank check,
     * duplicate check and retry as createPlaylistAndAddVideo. Here the id is read from the counter
     * at click time instead of being passed in, and the counter is raised last, after both
     * broadcasts.
     */
    public static void showCreatePlaylistDialog(final Context context,
            final PlaylistDao playlistDao) {
        final AppPreferences appPreferences = new AppPreferences(context);
        final InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(
                InputMethodManager.SHOW_FORCED, 0);

        AlertDialog.Builder myBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                android.R.style.Theme_Holo_Dialog));
        myBuilder.setTitle("Create new playlist");
        myBuilder.setMessage("Name playlist");
        final EditText input = new EditText(new ContextThemeWrapper(context, R.style.editTextStyle));
        input.setTextColor(Color.WHITE);
        myBuilder.setView(input);
        myBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String title = input.getText().toString().trim();
                if (TextUtils.isEmpty(title)) {
                    Toast.makeText(context, "Invalid playlist name", Toast.LENGTH_SHORT).show();
                    showCreatePlaylistDialog(context, playlistDao);
                } else {
                    if (!playlistDao.hasPlaylistName(title)) {
                        // The empty thumbnail and the zero count describe a playlist with no
                        // videos. addVideoToPlaylist later fills the thumbnail from the first
                        // video added. With a counter of 12, this playlist gets id 12.
                        ClipInfo clipInfo = new ClipInfo(appPreferences.getCountPlaylistId(), title, "", "", 0);
                        playlistDao.insertPlaylist(clipInfo);
                        inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        Toast.makeText(context, "Create playlist " + title + " successed",
                                Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent("action.fixbug.refesh.my.playlist");
                        context.sendBroadcast(intent);
                        context.sendBroadcast(new Intent("action.fixbug.add.playlist"));
                        // The counter is read a second time here. Nothing else in this click
                        // changes it, so with the earlier example it goes from 12 to 13, one past
                        // the stored id.
                        appPreferences.setCountPlaylistId(appPreferences.getCountPlaylistId() + 1);
                    } else {
                        Toast.makeText(context,
                                "Playlist " + title + " is existed. Please try again",
                                Toast.LENGTH_SHORT).show();
                        showCreatePlaylistDialog(context, playlistDao);
                    }
                }

            }
        });

        myBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        myBuilder.show();
    }

    /**
     * Pre-fills the current name. On Ok, it writes the edited text into the ClipInfo passed in and
     * saves that object with updatePlaylist, so the caller's object changes too. Only the refresh
     * action is broadcast.
     */
    public static void showRenamePlaylistDialog(final Context context, final ClipInfo playlist,
            final PlaylistDao playlistDao) {
        final InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(
                InputMethodManager.SHOW_FORCED, 0);
        AlertDialog.Builder myBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                android.R.style.Theme_Holo_Dialog));
        myBuilder.setTitle("Rename playlist");
        myBuilder.setMessage("New name playlist");
        final EditText input = new EditText(new ContextThemeWrapper(context, R.style.editTextStyle));
        input.setText(playlist.getName() + "");
        input.setTextColor(Color.WHITE);
        myBuilder.setView(input);
        myBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is not trimmed here, unlike in the create dialogs, so leading or
                // trailing spaces become part of the stored name.
                String title = input.getText().toString();
                playlist.setName(title);
                playlistDao.updatePlaylist(playlist);
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                Intent intent = new Intent("action.fixbug.refesh.my.playlist");
                context.sendBroadcast(intent);

            }
        });
        myBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        myBuilder.show();
    }

    /**
     * Confirms, then links a video to an existing local playlist. The playlist's thumbnail and
     * count are updated, the link row and the video are inserted, and two actions are broadcast.
     * If the link already exists, only a toast is shown. Cancel reopens showAddToPlaylistDialog so
     * another playlist can be picked.
     */
    public static void addVideoToPlaylist(final Context context, final VideoObject video,
            final PlaylistDao playlistDao, final ClipInfo playlist, final FavoriteVideoDao videoDao) {
        final SongPlaylistDao songPlaylistDao = new SongPlaylistDao(
                DatabaseManager.getDatabase(context));
        AlertDialog.Builder myBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                android.R.style.Theme_Holo_Dialog));
        myBuilder
                .setMessage(
                        "Do you want add " + video.getTitle() + " to " + playlist.getName() + "?")
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // An empty playlist takes the thumbnail of the added video
                                if (playlist.getThumbnailUrl().equals("")) {
                                    playlist.setThumbnailUrl(video.getThumbnailUrl());
                                } else {
                                    playlist.setThumbnailUrl(playlist.getThumbnailUrl());
                                }
                                // The count is raised before the duplicate check. The raised value
                                // reaches the database only through updatePlaylist below, in
                                // the branch for a new item.
                                playlist.setVideoCount(playlist.getVideoCount() + 1);
                                // isSongInPlaylist is checked with the same playlist id and video
                                // id pair that the CategoryItem below stores, so adding the same
                                // video twice reaches the else branch. For example, a playlist
                                // showing 4 videos is saved with 5 when the video is new.
                                if (!songPlaylistDao.isSongInPlaylist(playlist.getId(), video.getVideoId())) {
                                    // updatePlaylist runs before the link insert and carries both
                                    // the chosen thumbnail and the raised count.
                                    playlistDao.updatePlaylist(playlist);
                                    songPlaylistDao.insertSongIntoPlaylist(new CategoryItem(playlist.getId(), video.getVideoId()));
                                    videoDao.insertVideo(video);
                                    Toast.makeText(context,
                                            "Add " + video.getTitle() + " to Playlist " + playlist.getName()
                                                    + " successed", Toast.LENGTH_SHORT).show();
                                    context.sendBroadcast(new Intent(
                                            "action.fixbug.add.playlist"));
                                    Intent intent = new Intent("action.fixbug.refesh.my.playlist");
                                    context.sendBroadcast(intent);
                                } else {
                                    Toast.makeText(context,
                                            "This video is exits on Playlist " + playlist.getName(),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                .setNegativeButton(context.getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This confirmation is dismissed before the picker is rebuilt.
                                // showAddToPlaylistDialog reloads the playlists from the database
                                // each time it runs.
                                dialog.dismiss();
                                showAddToPlaylistDialog(context, video);
                            }
                        });

        AlertDialog alertDialog = myBuilder.create();
        alertDialog.show();
    }

    /**
     * Deletes a local playlist by id after confirmation and broadcasts only the refresh action.
     * Only PlaylistDao.deletePlaylist is called; SongPlaylistDao is not used in this method.
     */
    public static void confirmDeletePlaylist(final Context context,
            final PlaylistDao playlistDao, final ClipInfo playlist) {
        AlertDialog.Builder myBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                android.R.style.Theme_Holo_Dialog));
        myBuilder.setMessage("Do you want delete " + playlist.getName() + "?").setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                playlistDao.deletePlaylist(playlist.getId());
                                Intent intent = new Intent("action.fixbug.refesh.my.playlist");
                                context.sendBroadcast(intent);
                            }
                        })
                .setNegativeButton(context.getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog alertDialog = myBuilder.create();
        alertDialog.show();

    }

    /**
     * Removes a video from the local playlist given by its getLocalPlaylistId, then lowers that
     * playlist's count. When the video was the only one, it also blanks the playlist image. The
     * video list and the ClipInfo are loaded before the dialog is shown, so the click works on
     * that snapshot.
     */
    public static void removeVideoFromPlaylist(final Context context, final VideoObject video) {
        final SongPlaylistDao songPlaylistDao = new SongPlaylistDao(
                DatabaseManager.getDatabase(context));
        final PlaylistDao playlistDao = new PlaylistDao(DatabaseManager.getDatabase(context));
        FavoriteVideoDao dao = new FavoriteVideoDao(DatabaseManager.getDatabase(context), context);
        // videos is used only for its size, to tell whether this video was the only one in the
        // playlist when the dialog was built.
        final List<VideoObject> videos = dao.getVideosInPlaylist(video.getLocalPlaylistId());
        // The same local playlist id is used for the list and the ClipInfo, so both refer to one
        // playlist.
        final ClipInfo playlist = playlistDao.getPlaylistById(video.getLocalPlaylistId());
        AlertDialog.Builder myBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                android.R.style.Theme_Holo_Dialog));
        myBuilder.setMessage("Do you want remove " + video.getTitle() + "from Playlist?")
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The link row is removed by the same playlist id and video id
                                // pair that addVideoToPlaylist inserts. The video's own row in
                                // FavoriteVideoDao is not removed here.
                                songPlaylistDao
                                        .removeSongFromPlaylist(new CategoryItem(video.getLocalPlaylistId(), video.getVideoId()));
                                // The count never goes below zero: 3 becomes 2, and 0 or any
                                // negative value is written as 0.
                                if (playlist.getVideoCount() > 0) {
                                    playlist.setVideoCount(playlist.getVideoCount() - 1);
                                } else {
                                    playlist.setVideoCount(0);
                                }
                                playlistDao.updatePlaylistCount(playlist);

                                // The last video was removed, so the playlist loses its thumbnail
                                if (videos.size() == 1) {
                                    // This ClipInfo only carries the playlist id that
                                    // updatePlaylistImage needs. Its other fields are blank.
                                    playlistDao.updatePlaylistImage(new ClipInfo(video.getLocalPlaylistId(), "", "", "", 0));
                                }
                                Intent intent = new Intent("action.fixbug.refesh.my.playlist");
                                context.sendBroadcast(intent);
                            }
                        })
                .setNegativeButton(context.getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

        AlertDialog alertDialog = myBuilder.create();
        alertDialog.show();
    }

    // Both branches keep the full length, so the whole string is returned
    public static String truncateTitle(String source) {
        int maxLength = 40;
        if (source.length() < maxLength) {
            maxLength = source.length();
        } else {
            maxLength = source.length();
        }
        // For example, a 55-character title gives maxLength 55 and substring(0, 55), which is the
        // same string. A null source throws at the length() call.
        return source.substring(0, maxLength);
    }

    /**
     * Collects a name and a privacy flag in a vertical layout, then passes a new ChannelInfo to
     * YouTubeService.createPlaylist. Nothing is written to the local database and no broadcast is
     * sent. A blank name reopens the dialog, as in the local create dialogs.
     */
    public static void showCreatePlaylistWithPrivacyDialog(final Context context, final YouTubeService youtube) {
        final InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(
                InputMethodManager.SHOW_FORCED, 0);

        AlertDialog.Builder myBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                android.R.style.Theme_Holo_Dialog));
        myBuilder.setTitle("Create new playlist");
        myBuilder.setMessage("Name playlist");
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(new ContextThemeWrapper(context, R.style.editTextStyle));
        // TYPE_CLASS_TEXT with TYPE_TEXT_FLAG_CAP_SENTENCES asks the keyboard to capitalize the
        // start of the name.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setTextColor(Color.WHITE);
        layout.addView(input);
        final CheckBox privateBox = new CheckBox(context);
        privateBox.setTextColor(Color.WHITE);
        privateBox.setText("Is Private");
        layout.addView(privateBox);
        myBuilder.setView(layout);

        myBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String title = input.getText().toString().trim();
                if (TextUtils.isEmpty(title)) {
                    Toast.makeText(context, "Invalid playlist name", Toast.LENGTH_SHORT).show();
                    showCreatePlaylistWithPrivacyDialog(context, youtube);
                } else {
                    ChannelInfo playlist = new ChannelInfo();
                    playlist.setTitle(title);
                    // The checkbox state at click time is copied straight into the private flag of
                    // the new ChannelInfo.
                    if (privateBox.isChecked()) {
                        playlist.setPrivate(true);

                    } else {
                        playlist.setPrivate(false);
                    }
                    youtube.createPlaylist(playlist);
                }
                // This runs after both branches, once the service call or the replacement dialog
                // has been started.
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        myBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        myBuilder.show();
    }

    /**
     * Edits the title and privacy of an existing ChannelInfo and sends it to
     * YouTubeService.updatePlaylist. The fields are set on the passed object itself before the
     * call, so the caller's object already holds the new values.
     */
    public static void showEditPlaylistDialog(final Context context, final YouTubeService youtube, final ChannelInfo channel) {
        final InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(
                InputMethodManager.SHOW_FORCED, 0);
        AlertDialog.Builder myBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                android.R.style.Theme_Holo_Dialog));
        myBuilder.setTitle("Edit playlist");
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(new ContextThemeWrapper(context, R.style.editTextStyle));
        input.setText(channel.getTitle());
        input.setTextColor(Color.WHITE);
        // Placing the cursor after the last character lets the user append to or erase the current
        // title right away.
        input.setSelection(input.getText().length());
        layout.addView(input);
        final CheckBox privateBox = new CheckBox(context);
        privateBox.setText("Is Private");
        privateBox.setTextColor(Color.WHITE);
        // The checkbox starts from the playlist's current privacy, so pressing Ok without touching
        // it keeps the same flag.
        if (channel.isPrivate()) {
            privateBox.setChecked(true);
        } else {
            privateBox.setChecked(false);
        }
        layout.addView(privateBox);
        myBuilder.setView(layout);

        myBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String title = input.getText().toString().trim();
                if (TextUtils.isEmpty(title)) {
                    Toast.makeText(context, "Invalid playlist name", Toast.LENGTH_SHORT).show();
                    // A blank title reopens this edit dialog for the same playlist.
                    showEditPlaylistDialog(context, youtube, channel);
                } else {
                    channel.setTitle(title);
                    if (privateBox.isChecked()) {
                        channel.setPrivate(true);

                    } else {
                        channel.setPrivate(false);
                    }
                    youtube.updatePlaylist(channel);
                }
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        myBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        myBuilder.show();

    }

    /**
     * Confirms, then asks YouTubeService to delete the given playlist. The prompt reuses the
     * dialog_remove_history string followed by the title. A null Cancel listener is enough,
     * because the dialog closes on any button.
     */
    public static void confirmDeletePlaylistWithVideos(final Context context,
            final YouTubeService youtube, final ChannelInfo channel) {
        AlertDialog.Builder myBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                android.R.style.Theme_Holo_Dialog));
        myBuilder.setTitle("Delete playlist");
        myBuilder
                .setMessage(
                        context.getResources().getString(R.string.dialog_remove_history) + " : "
                                + channel.getTitle() + "?")
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The dialog is dismissed before the service call, the reverse of
                                // the order in confirmDeleteVideo.
                                dialog.dismiss();
                                youtube.deletePlaylist(channel);

                            }
                        })
                .setNegativeButton(context.getResources().getString(R.string.cancel),
                        null);

        AlertDialog alertDialog = myBuilder.create();
        alertDialog.show();
    }

    /**
     * Lists the given YouTube playlists by title. A tap sends the video to that playlist's id
     * through YouTubeService.addVideoToPlaylist, with no further confirmation. The list is passed
     * on to showCreatePlaylistForVideoDialog, which hands it to its own retries.
     */
    public static void showChoosePlaylistDialog(final Context context, final VideoObject video,
                                                final YouTubeService youtube, final ArrayList<ChannelInfo> playlists) {
        // Titles are collected in list order, so the tapped index selects the matching
        // ChannelInfo.
        final String[] playlistNames = new String[playlists.size()];
        for (int i = 0; i < playlists.size(); i++) {
            playlistNames[i] = playlists.get(i).getTitle();
        }
        AlertDialog.Builder myBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                android.R.style.Theme_Holo_Dialog));
        myBuilder.setTitle("Choose a Playlist");
        myBuilder.setItems(playlistNames, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                ChannelInfo playlist = playlists.get(which);
                youtube.addVideoToPlaylist(playlist.getId(), video);
            }
        });
        myBuilder.setPositiveButton("New Playlist", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showCreatePlaylistForVideoDialog(context, video, youtube, playlists);
            }
        });

        myBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog myDialog = myBuilder.create();
        myDialog.show();
    }

    /**
     * Uses the same name and privacy form as showCreatePlaylistWithPrivacyDialog. Here the
     * ChannelInfo goes to createPlaylistWithVideo together with the video, so both reach the
     * service in one call from here.
     */
    public static void showCreatePlaylistForVideoDialog(final Context context,
                                                        final VideoObject video, final YouTubeService youtube, final ArrayList<ChannelInfo> playlists) {
        final InputMethodManager inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(
                InputMethodManager.SHOW_FORCED, 0);

        AlertDialog.Builder myBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                android.R.style.Theme_Holo_Dialog));
        myBuilder.setTitle("Create new playlist");
        myBuilder.setMessage("Name playlist");
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(new ContextThemeWrapper(context, R.style.editTextStyle));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setTextColor(Color.WHITE);
        layout.addView(input);
        final CheckBox privateBox = new CheckBox(context);
        privateBox.setTextColor(Color.WHITE);
        privateBox.setText("Is Private");
        layout.addView(privateBox);
        myBuilder.setView(layout);

        myBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String title = input.getText().toString().trim();
                if (TextUtils.isEmpty(title)) {
                    Toast.makeText(context, "Invalid playlist name", Toast.LENGTH_SHORT).show();
                    showCreatePlaylistForVideoDialog(context, video, youtube, playlists);
                } else {
                    ChannelInfo playlist = new ChannelInfo();
                    playlist.setTitle(title);
                    if (privateBox.isChecked()) {
                        playlist.setPrivate(true);
                    } else {
                        playlist.setPrivate(false);
                    }
                    youtube.createPlaylistWithVideo(playlist, video);
                }
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        myBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        myBuilder.show();
    }

    /**
     * Confirms with the dialog_remove_history prompt and the video title, then passes the
     * VideoObject to YouTubeService.deleteVideoFromPlaylist before dismissing. Cancel has a null
     * listener and only closes the dialog.
     */
    public static void confirmDeleteVideo(final Context context, final YouTubeService youtube,
            final VideoObject video) {
        AlertDialog.Builder myBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                android.R.style.Theme_Holo_Dialog));
        myBuilder.setTitle("Delete Video");
        myBuilder
                .setMessage(
                        context.getResources().getString(R.string.dialog_remove_history) + " : "
                                + video.getTitle() + "?")
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                youtube.deleteVideoFromPlaylist(video);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(context.getResources().getString(R.string.cancel),
                        null);

        AlertDialog alertDialog = myBuilder.create();
        alertDialog.show();
    }

}
