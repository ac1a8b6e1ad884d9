package com.lannotra.sisoft.youtube;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.ActivityListResponse;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.Comment;
import com.google.api.services.youtube.model.CommentSnippet;
import com.google.api.services.youtube.model.CommentThread;
import com.google.api.services.youtube.model.CommentThreadSnippet;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.PlaylistItemSnippet;
import com.google.api.services.youtube.model.PlaylistItemStatus;
import com.google.api.services.youtube.model.PlaylistListResponse;
import com.google.api.services.youtube.model.PlaylistSnippet;
import com.google.api.services.youtube.model.PlaylistStatus;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.Subscription;
import com.google.api.services.youtube.model.SubscriptionListResponse;
import com.google.api.services.youtube.model.SubscriptionSnippet;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoGetRatingResponse;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoRating;
import com.lannotra.sisoft.VideoObject;
import com.lannotra.sisoft.ApiKeys;
import com.lannotra.sisoft.AppPreferences;
import com.lannotra.sisoft.format.DateFormatter;
import com.lannotra.sisoft.format.NumberFormatter;
import com.lannotra.sisoft.model.ChannelInfo;
import com.lannotra.sisoft.utils.ytube.YoutubeApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Paging state lives per instance: the stored requests, nextPageToken, totalResults and
 * lastPageSize all describe whichever list was loaded last through this object.
 */
public class YouTubeService {
    /**
     * Used to build AppPreferences, to look up the API key for YoutubeApi, as the context of every
     * BackgroundLoadTask and as the sender of every broadcast.
     */
    private Activity activity;
    /**
     * Replaced on every rebuildYouTubeClient call; a request stored in a field keeps the client it
     * was built from, so loadNextX calls page with that older client.
     */
    private YouTube youTube;
    /**
     * Source of the connected flag, the access token and the API root URL that
     * rebuildYouTubeClient reads on every call.
     */
    AppPreferences authPrefs;
    /**
     * Created once per instance and shared by every client that rebuildYouTubeClient builds, so a
     * rebuild does not open a new transport.
     */
    final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = new GsonFactory();
    /**
     * A single token shared by every list. Each loadX overwrites it with the first page's token
     * and each loadNextX overwrites it with the following one, so loading a second list between
     * load and loadNext of the first makes the next call send the wrong token.
     */
    private String nextPageToken = "";
    /**
     * Set only by the loadX methods from the response's pageInfo; the loadNextX methods leave it
     * as the first page set it.
     */
    private int totalResults = 0;

    /**
     * Raw item count of the last page fetched, counted before any filtering. For example, an
     * uploads page of 25 items where 3 are not public returns 22 videos but stores 25 here. When a
     * load fails before the set, the previous value stays.
     */
    public int lastPageSize = 0;
    public int getLastPageSize() { return lastPageSize; }

    public void setLastPageSize(int lastPageSize) { this.lastPageSize = lastPageSize; }

    /**
     * Shared by the uploads, favorites, likes and playlist-video loaders, so a later loadNextX call
     * pages the list that was loaded last.
     */
    private YouTube.PlaylistItems.List playlistItemsRequest;

    /**
     * Kept by loadPlaylists so that loadNextPlaylists can reissue the same query with a new page
     * token.
     */
    private YouTube.Playlists.List playlistsRequest;

    /**
     * Kept by loadSubscriptions together with its fields filter, which loadNextSubscriptions
     * therefore reuses.
     */
    private YouTube.Subscriptions.List subscriptionsRequest;

    /**
     * Kept by loadActivities so that loadNextActivities reuses the home flag, the page size and
     * the fields filter.
     */
    private YouTube.Activities.List activitiesRequest;


    /**
     * The preferences are created before both the YoutubeApi.setSettings call and the first client
     * build, because both of them read them.
     */
    public YouTubeService(Activity activity) {
        this.activity = activity;
        authPrefs = new AppPreferences(this.activity);
        YoutubeApi.setSettings(authPrefs);
        rebuildYouTubeClient();
    }

    /**
     * Picks between an authorised client and an anonymous one each time it is called. Both clients
     * use the root URL from the preferences, so changing that setting takes effect on the next
     * call.
     */
    public void rebuildYouTubeClient() {
        if (authPrefs.isConnected()) {
            // Only an access token is placed on the credential, so every request sends the token
            // that was in the preferences when this line ran, as a bearer Authorization header.
            Credential credential = new Credential(BearerToken.authorizationHeaderAccessMethod()).setAccessToken(authPrefs.getAccessToken());
            youTube = new YouTube.Builder(httpTransport, jsonFactory, credential).setRootUrl(authPrefs.getApiUrl()).setApplicationName("MusicVideoTube").build();
        } else {
            // The initializer leaves each request untouched, so this client sends no Authorization
            // header at all.
            youTube = new YouTube.Builder(httpTransport, jsonFactory, new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) throws IOException {
                }
            }).setRootUrl(authPrefs.getApiUrl()).setApplicationName("MusicTube").build();
        }
    }

    // ------------------------------- Uploads YouTube -------------------------------------
    public ArrayList<VideoObject> loadUploads() {
        // Rebuilding at the start of every load picks up a token that was stored in the
        // preferences since the previous call.
        rebuildYouTubeClient();
        ArrayList<VideoObject> videos = new ArrayList<>();

        try {
            // With mine set, the channel list returns the signed-in user's own channel. If that
            // call fails, or no item comes back, get(0) or the call itself throws and the catch
            // returns the still-empty list.
            YouTube.Channels.List channelsListMine =
                    youTube.channels().list("contentDetails")
                            .setMine(true);
            ChannelListResponse channelsListResponse =
                    channelsListMine.execute();

            Channel channel =
                    channelsListResponse.getItems().get(0);
            // The uploads list is an ordinary playlist whose id comes from the channel's related
            // playlists, so it can be paged like any other playlist.
            String uploadsPlaylistId =
                    channel.getContentDetails().getRelatedPlaylists().
                            getUploads();

            // Replaces the shared playlist-item request. The status part is requested here, unlike
            // in the other playlist loaders, because the loop below filters items by privacy.
            playlistItemsRequest =
                    youTube.playlistItems().list("id,contentDetails,status");
            playlistItemsRequest.setPlaylistId(uploadsPlaylistId);
            // Sets 25 items per page; the same limit then applies to every loadNextUploads call,
            // since they reuse this request.
            playlistItemsRequest.setMaxResults(25L);

            PlaylistItemListResponse response = playlistItemsRequest.execute();
            // Saved for loadNextUploads.
            nextPageToken = response.getNextPageToken();
            // The total counts every item in the playlist, including those the privacy filter
            // drops.
            totalResults = response.getPageInfo().getTotalResults();

            for (PlaylistItem item : response.getItems()) {
                PlaylistItemStatus status = item.getStatus();
                // The constant comes first so a null privacy status compares false instead of
                // throwing. Items that are not public are skipped but still count toward
                // lastPageSize.
                if ("public".equals(status.getPrivacyStatus())) {
                    VideoObject videoEntity = new VideoObject();
                    // Only the video id and the playlist item id are known at this point; the
                    // playlist item id is what deleteVideoFromPlaylist needs later.
                    videoEntity.setVideoId(item.getContentDetails().getVideoId());
                    videoEntity.setPlaylistItemId(item.getId());
                    videos.add(videoEntity);
                }
            }

            // The list is replaced by whatever YoutubeApi.attachDetails returns for it and the
            // app's API key. If that call throws, the catch returns the id-only objects built
            // above.
            videos = YoutubeApi.attachDetails(videos, ApiKeys.fetchApiKey(activity));

            setLastPageSize(response.getItems().size());

        } catch (Exception e) {
            // Any failure, network errors included, ends up here, and the method still returns the
            // list in whatever state it reached.
            e.printStackTrace();
        }

        return videos;
    }

    /**
     * Pages whichever playlist the shared playlistItemsRequest was last set to, so it must follow
     * a loader that set it. It does not rebuild the client.
     */
    public ArrayList<VideoObject> loadNextUploads() {
        ArrayList<VideoObject> videos = new ArrayList<>();

        // This call is outside the try, so if no loader has run yet the null request throws to the
        // caller rather than being caught.
        playlistItemsRequest.setPageToken(nextPageToken);
        try {
            PlaylistItemListResponse response = playlistItemsRequest.execute();
            // totalResults is not touched here and keeps the first page's value.
            nextPageToken = response.getNextPageToken();

            for (PlaylistItem item : response.getItems()) {
                PlaylistItemStatus status = item.getStatus();
                // The same privacy filter as loadUploads keeps pages consistent with the first
                // one, provided the stored request is still the uploads request.
                if ("public".equals(status.getPrivacyStatus())) {
                    VideoObject videoEntity = new VideoObject();
                    videoEntity.setVideoId(item.getContentDetails().getVideoId());
                    videoEntity.setPlaylistItemId(item.getId());
                    videos.add(videoEntity);
                }
            }

            // Details are attached per page, with a fresh API key lookup on each call.
            videos = YoutubeApi.attachDetails(videos, ApiKeys.fetchApiKey(activity));

            // Counts raw items, so a caller comparing it with the page size of 25 can tell whether
            // the page was full even after filtering.
            setLastPageSize(response.getItems().size());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return videos;
    }

    // ------------------------------- Favorite YouTube -------------------------------------
    public ArrayList<VideoObject> loadFavorites() {
        // Same flow as loadUploads, but for the favorites playlist and without a privacy filter.
        rebuildYouTubeClient();
        ArrayList<VideoObject> videos = new ArrayList<>();
        try {
            YouTube.Channels.List channelsListMine =
                    youTube.channels().list("contentDetails")
                            .setMine(true);
            ChannelListResponse channelsListResponse =
                    channelsListMine.execute();

            // A user without a channel makes this get(0) throw, and the method returns an empty
            // list.
            Channel channel =
                    channelsListResponse.getItems().get(0);

            String favoritesPlaylistId =
                    channel.getContentDetails().getRelatedPlaylists().
                            getFavorites();

            // Only id and contentDetails are requested, because no item is filtered by status
            // here.
            playlistItemsRequest =
                    youTube.playlistItems().list("id,contentDetails");

            playlistItemsRequest.setPlaylistId(favoritesPlaylistId);
            // 25 items per page, which the later loadNextFavorites calls reuse.
            playlistItemsRequest.setMaxResults(25L);

            PlaylistItemListResponse response = playlistItemsRequest.execute();
            nextPageToken = response.getNextPageToken();
            // Taken from pageInfo of the first page only.
            totalResults = response.getPageInfo().getTotalResults();

            // Every item on the page is kept, whatever its privacy.
            for (PlaylistItem item : response.getItems()) {
                VideoObject videoEntity = new VideoObject();
                videoEntity.setVideoId(item.getContentDetails().getVideoId());
                videoEntity.setPlaylistItemId(item.getId());
                videos.add(videoEntity);
            }

            // If attachDetails throws, the returned objects carry only their two ids.
            videos = YoutubeApi.attachDetails(videos, ApiKeys.fetchApiKey(activity));

            setLastPageSize(response.getItems().size());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return videos;
    }

    /**
     * Continues the playlist the shared request was last set to, which is the favorites list only
     * if loadFavorites was the most recent loader.
     */
    public ArrayList<VideoObject> loadNextFavorites() {
        ArrayList<VideoObject> videos = new ArrayList<>();

        // Outside the try, so a null request throws to the caller.
        playlistItemsRequest.setPageToken(nextPageToken);
        try {
            PlaylistItemListResponse response = playlistItemsRequest.execute();
            // After the last page this holds whatever the response carried as its next token.
            nextPageToken = response.getNextPageToken();

            for (PlaylistItem item : response.getItems()) {
                VideoObject videoEntity = new VideoObject();
                videoEntity.setVideoId(item.getContentDetails().getVideoId());
                videoEntity.setPlaylistItemId(item.getId());
                videos.add(videoEntity);
            }

            // The attached-detail list replaces the id-only list for this page.
            videos = YoutubeApi.attachDetails(videos, ApiKeys.fetchApiKey(activity));

            setLastPageSize(response.getItems().size());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return videos;
    }

    // ------------------------------- Liked YouTube -------------------------------------
    public ArrayList<VideoObject> loadLikes() {
        // Same flow as loadFavorites, using the likes playlist of the user's channel.
        rebuildYouTubeClient();

        ArrayList<VideoObject> videos = new ArrayList<>();
        try {
            YouTube.Channels.List channelsListMine =
                    youTube.channels().list("contentDetails")
                            .setMine(true);

            ChannelListResponse channelsListResponse =
                    channelsListMine.execute();

            // An empty or failed channel lookup throws here and yields an empty list.
            Channel channel =
                    channelsListResponse.getItems().get(0);

            String likesPlaylistId =
                    channel.getContentDetails().getRelatedPlaylists().
                            getLikes();

            // Overwrites the request that any earlier uploads, favorites or playlist-video load
            // left, so their loadNextX calls page the likes list from now on.
            playlistItemsRequest =
                    youTube.playlistItems().list("id,contentDetails");

            playlistItemsRequest.setPlaylistId(likesPlaylistId);
            playlistItemsRequest.setMaxResults(25L);

            // First page of at most 25 items.
            PlaylistItemListResponse response = playlistItemsRequest.execute();
            nextPageToken = response.getNextPageToken();
            // Total from the first page's pageInfo.
            totalResults = response.getPageInfo().getTotalResults();

            for (PlaylistItem item : response.getItems()) {
                VideoObject videoEntity = new VideoObject();
                videoEntity.setVideoId(item.getContentDetails().getVideoId());
                videoEntity.setPlaylistItemId(item.getId());
                videos.add(videoEntity);
            }

            // Ids are handed to YoutubeApi.attachDetails together with the API key from ApiKeys.
            videos = YoutubeApi.attachDetails(videos, ApiKeys.fetchApiKey(activity));

            // Raw item count of this page.
            setLastPageSize(response.getItems().size());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return videos;
    }

    /**
     * Needs a prior loader to have set playlistItemsRequest; it reuses its playlist id and page
     * size.
     */
    public ArrayList<VideoObject> loadNextLikes() {
        ArrayList<VideoObject> videos = new ArrayList<>();

        // Runs before the try, so a null request is not caught here.
        playlistItemsRequest.setPageToken(nextPageToken);
        try {
            PlaylistItemListResponse response = playlistItemsRequest.execute();
            // Saved token for the following call; totalResults stays unchanged.
            nextPageToken = response.getNextPageToken();
            for (PlaylistItem item : response.getItems()) {
                VideoObject videoEntity = new VideoObject();
                videoEntity.setVideoId(item.getContentDetails().getVideoId());
                videoEntity.setPlaylistItemId(item.getId());
                videos.add(videoEntity);
            }

            // Detail lookup for this page only.
            videos = YoutubeApi.attachDetails(videos, ApiKeys.fetchApiKey(activity));

            // Overwritten on every successful page.
            setLastPageSize(response.getItems().size());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return videos;
    }

    // ------------------------------- Playlists YouTube -------------------------------------
    public ArrayList<ChannelInfo> loadPlaylists() {
        // Builds one ChannelInfo per playlist owned by the signed-in user.
        rebuildYouTubeClient();

        // Returned even when the request fails, in which case it is empty or holds only the
        // playlists added before the failure.
        ArrayList<ChannelInfo> playlists = new ArrayList<>();

        try {
            // Stored so loadNextPlaylists can reissue it; contentDetails supplies the item count
            // and status supplies the privacy.
            playlistsRequest =
                    youTube.playlists().
                            list("id,snippet,status,contentDetails");

            // Page size of 25, which the later pages reuse.
            playlistsRequest.setMaxResults(25L);
            // Restricts the list to playlists owned by the authorised user, so an unauthorised
            // client makes execute throw.
            playlistsRequest.setMine(true);

            PlaylistListResponse playlistResponse = playlistsRequest.execute();
            // Shares the single token with every other list, so another load between this call and
            // loadNextPlaylists changes which page comes next.
            nextPageToken = playlistResponse.getNextPageToken();
            totalResults = playlistResponse.getPageInfo().getTotalResults();

            List<Playlist> playlistList = playlistResponse.getItems();

            // The response may carry no items list, in which case an empty result is returned.
            if (playlistList != null) {
                for (Playlist playlist : playlistList) {

                    String title = "";
                    String id = playlist.getId();
                    // This and the lines after it are outside any inner try, so a playlist without
                    // a medium thumbnail throws, ends the loop, and returns only the playlists
                    // added before it.
                    String icon = playlist.getSnippet().getThumbnails().getMedium().getUrl();
                    title = playlist.getSnippet().getTitle();

                    ChannelInfo playlistEntity = new ChannelInfo();
                    playlistEntity.setThumbnailUrl(icon);
                    playlistEntity.setTitle(title);
                    // Title and name are set to the same playlist title.
                    playlistEntity.setName(title);
                    playlistEntity.setId(id);

                    // Set here first, then overwritten by the try below.
                    playlistEntity.setSubtitle(playlist.getSnippet().getChannelTitle());

                    // The publish time is converted to milliseconds, as for subscriptions.
                    playlistEntity.setPublishedAt(NumberFormatter.toMillis(playlist.getSnippet().getPublishedAt().toString()));

                    try {
                        // Falls back to the playlist's own title when the channel title is empty
                        // or null; for example, a channel title of "" gives the playlist title as
                        // subtitle.
                        if (!TextUtils.isEmpty(playlist.getSnippet().getChannelTitle()))
                            playlistEntity.setSubtitle(playlist.getSnippet().getChannelTitle());
                        else
                            playlistEntity.setSubtitle(playlist.getSnippet().getTitle());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // The count is converted through its string form, so a value above
                        // Integer.MAX_VALUE throws NumberFormatException, which is caught and
                        // leaves the video count at ChannelInfo's initial value.
                        playlistEntity.setVideoCount(Integer.parseInt(playlist.getContentDetails().getItemCount().toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Only "private" sets the flag; any other status, such as "public" or
                    // "unlisted", counts as not private. A missing status throws and ends the
                    // loop.
                    if (playlist.getStatus().getPrivacyStatus().equals("private")) {
                        playlistEntity.setPrivate(true);
                    } else {
                        playlistEntity.setPrivate(false);
                    }

                    playlists.add(playlistEntity);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return playlists;
    }

    /**
     * Unlike the playlist-item pagers, setting the token happens inside the try, so calling this
     * before loadPlaylists returns an empty list instead of throwing.
     */
    public ArrayList<ChannelInfo> loadNextPlaylists() {
        ArrayList<ChannelInfo> playlists = new ArrayList<>();

        try {

            playlistsRequest.setPageToken(nextPageToken);
            // Retrieve next set of items in the playlist.
            PlaylistListResponse playlistResponse = playlistsRequest.execute();
            // totalResults keeps the value loadPlaylists stored.
            nextPageToken = playlistResponse.getNextPageToken();


            // Same conversion as in loadPlaylists, applied to the next page.
            List<Playlist> playlistList = playlistResponse.getItems();

            if (playlistList != null) {
                for (Playlist playlist : playlistList) {

                    String title = "";
                    String id = playlist.getId();
                    // A missing medium thumbnail here also stops the page at that playlist.
                    String icon = playlist.getSnippet().getThumbnails().getMedium().getUrl();
                    title = playlist.getSnippet().getTitle();

                    ChannelInfo playlistEntity = new ChannelInfo();
                    playlistEntity.setThumbnailUrl(icon);
                    playlistEntity.setTitle(title);
                    playlistEntity.setName(title);
                    playlistEntity.setId(id);

                    // Overwritten below with the channel title or, when that is empty, the
                    // playlist title.
                    playlistEntity.setSubtitle(playlist.getSnippet().getChannelTitle());

                    playlistEntity.setPublishedAt(NumberFormatter.toMillis(playlist.getSnippet().getPublishedAt().toString()));

                    try {
                        if (!TextUtils.isEmpty(playlist.getSnippet().getChannelTitle()))
                            playlistEntity.setSubtitle(playlist.getSnippet().getChannelTitle());
                        else
                            playlistEntity.setSubtitle(playlist.getSnippet().getTitle());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // A failed count conversion leaves only the video count unset for that
                        // playlist.
                        playlistEntity.setVideoCount(Integer.parseInt(playlist.getContentDetails().getItemCount().toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Same private-or-not rule as the first page.
                    if (playlist.getStatus().getPrivacyStatus().equals("private")) {
                        playlistEntity.setPrivate(true);
                    } else {
                        playlistEntity.setPrivate(false);
                    }

                    playlists.add(playlistEntity);

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return playlists;
    }

    // ------------------------------- Create Playlist YouTube -------------------------------------
    public void createPlaylist(final ChannelInfo channel) {
        // Rebuilt before the task starts, so the task uses the client that holds the token current
        // at call time.
        rebuildYouTubeClient();

        // Sent before any work starts, asking listeners to show progress.
        activity.sendBroadcast(new Intent("action.fixbug.enable.youtube.progress"));

        // doWork holds the API call and onFinished sends the reload broadcast; start() at the end
        // sets it going.
        BackgroundLoadTask task = new BackgroundLoadTask(activity) {
            @Override
            protected void doWork() {
                try {
                    PlaylistSnippet playlistSnippet = new PlaylistSnippet();
                    playlistSnippet.setTitle(channel.getTitle());
                    // The description is set to the title as well, since ChannelInfo is only read
                    // for a title and a privacy flag here.
                    playlistSnippet.setDescription(channel.getTitle());

                    PlaylistStatus playlistStatus = new PlaylistStatus();
                    // Only "private" or "public" can be produced; there is no way to ask for any
                    // other privacy status from this method.
                    if (channel.isPrivate()) {
                        playlistStatus.setPrivacyStatus("private");
                    } else {
                        playlistStatus.setPrivacyStatus("public");
                    }

                    Playlist youTubePlaylist = new Playlist();
                    youTubePlaylist.setSnippet(playlistSnippet);
                    youTubePlaylist.setStatus(playlistStatus);

                    YouTube.Playlists.Insert playlistInsert =
                            youTube.playlists().insert("snippet,status",
                                    youTubePlaylist);
                    // The created playlist is not read back; a failure is only printed, and the
                    // reload broadcast is still sent.
                    playlistInsert.execute();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onFinished() {
                super.onFinished();
                try {
                    // Delays the reload broadcast by one second after the work ends.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Listeners reload the playlist list, whether the insert succeeded or not.
                activity.sendBroadcast(new Intent("action.fixbug.reload.youtube.playlist"));

            }
        };
        task.start();


    }

    /**
     * Creates a playlist and then adds one video to it. No progress broadcast is sent here, unlike
     * createPlaylist.
     */
    public void createPlaylistWithVideo(final ChannelInfo channel, final VideoObject videoEntity) {
        rebuildYouTubeClient();

        BackgroundLoadTask task = new BackgroundLoadTask(activity) {
            @Override
            protected void doWork() {
                try {
                    PlaylistSnippet playlistSnippet = new PlaylistSnippet();
                    playlistSnippet.setTitle(channel.getTitle());
                    // As in createPlaylist, the title doubles as the description.
                    playlistSnippet.setDescription(channel.getTitle());

                    PlaylistStatus playlistStatus = new PlaylistStatus();
                    // A true isPrivate flag gives "private", anything else "public".
                    if (channel.isPrivate()) {
                        playlistStatus.setPrivacyStatus("private");
                    } else {
                        playlistStatus.setPrivacyStatus("public");
                    }

                    Playlist youTubePlaylist = new Playlist();
                    youTubePlaylist.setSnippet(playlistSnippet);
                    youTubePlaylist.setStatus(playlistStatus);

                    YouTube.Playlists.Insert playlistInsert =
                            youTube.playlists().insert("snippet,status",
                                    youTubePlaylist);
                    // The returned playlist is kept because its server-assigned id is needed for
                    // the add below.
                    Playlist returnedPlaylist = playlistInsert.execute();

                    // addVideoToPlaylist rebuilds the client, sends its own broadcasts and starts
                    // a second task; if the insert above throws, this line is skipped and no video
                    // is added.
                    addVideoToPlaylist(returnedPlaylist.getId(), videoEntity);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onFinished() {
                super.onFinished();
                // Sent straight away with no delay; when the add does happen, its own task sends
                // another reload once it finishes.
                activity.sendBroadcast(new Intent("action.fixbug.reload.youtube.playlist"));

            }
        };
        task.start();
    }

    // ------------------------------- Update Playlist YouTube -------------------------------------
    public void updatePlaylist(final ChannelInfo channel) {
        // Here the progress broadcast is sent before the client rebuild, the reverse of the order
        // in createPlaylist and deletePlaylist.
        activity.sendBroadcast(new Intent("action.fixbug.enable.youtube.progress"));

        rebuildYouTubeClient();

        BackgroundLoadTask task = new BackgroundLoadTask(activity) {
            @Override
            protected void doWork() {
                try {
                    PlaylistSnippet playlistSnippet = new PlaylistSnippet();
                    playlistSnippet.setTitle(channel.getTitle());
                    // Both snippet and status are replaced, so any existing description becomes
                    // the title.
                    playlistSnippet.setDescription(channel.getTitle());

                    PlaylistStatus playlistStatus = new PlaylistStatus();
                    // The privacy is recomputed from the ChannelInfo flag on every update.
                    if (channel.isPrivate()) {
                        playlistStatus.setPrivacyStatus("private");
                    } else {
                        playlistStatus.setPrivacyStatus("public");
                    }

                    Playlist youTubePlaylist = new Playlist();
                    // The id picks which playlist is updated; it is the playlist id that
                    // loadPlaylists stored through setId.
                    youTubePlaylist.setId(channel.getId());
                    youTubePlaylist.setSnippet(playlistSnippet);
                    youTubePlaylist.setStatus(playlistStatus);

                    YouTube.Playlists.Update playlistUpdate =
                            youTube.playlists().update("snippet,status",
                                    youTubePlaylist);
                    // The updated playlist is not read back; only failures are printed.
                    playlistUpdate.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onFinished() {
                super.onFinished();
                try {
                    // One-second delay before listeners are told to reload.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                activity.sendBroadcast(new Intent("action.fixbug.reload.youtube.playlist"));

            }
        };
        task.start();
    }

    /**
     * Deletes the playlist whose id is stored in the ChannelInfo, which loadPlaylists fills from
     * the playlist id.
     */
    public void deletePlaylist(final ChannelInfo channel) {
        rebuildYouTubeClient();
        // Progress broadcast sent before the task starts.
        activity.sendBroadcast(new Intent("action.fixbug.enable.youtube.progress"));

        BackgroundLoadTask task = new BackgroundLoadTask(activity) {
            @Override
            protected void doWork() {
                try {
                    YouTube.Playlists.Delete playlistDelete =
                            youTube.playlists().delete(channel.getId());
                    // A failure is only printed, and the reload broadcast below is still sent.
                    playlistDelete.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onFinished() {
                super.onFinished();
                try {
                    // Same one-second delay before reload as the other playlist writes.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                activity.sendBroadcast(new Intent("action.fixbug.reload.youtube.playlist"));

            }
        };
        task.start();
    }
    // ------------------------------- Add Video to Playlist YouTube -------------------------------------

    public void addVideoToPlaylist(final String playlistId,
                                   final VideoObject video) {
        // The client is rebuilt on the calling thread before the task is created.
        rebuildYouTubeClient();
        // Paired with the end broadcast in onFinished, which is sent whatever the outcome.
        activity.sendBroadcast(new Intent("action.fixbug.start.video.account"));
        BackgroundLoadTask task = new BackgroundLoadTask(activity) {
            // Instance fields of the task carry the outcome from doWork to onFinished. The item
            // starts out as an empty PlaylistItem with no id, so onFinished treats it as a failure
            // unless the insert replaces it.
            PlaylistItem playlistItem = new PlaylistItem();
            // Set only when the lookup below finds the video already in the playlist.
            boolean exists = false;

            @Override
            protected void doWork() {
                try {
                    // Logs the playlist id and video id at error level before the lookup.
                    Log.e("HelperGetData.insertPlaylistItem(...).new MyAsyncTask() {...}", "doInBackground()----> playlistId: " + playlistId + "----------songEntity.getYoutubeId(): " + video.getVideoId());

                    // A request of its own, so the shared playlistItemsRequest that loadNextX pages
                    // is left as it was.
                    YouTube.PlaylistItems.List existsRequest = youTube.playlistItems().list("snippet")
                            .setPlaylistId(playlistId)
                            .setVideoId(video.getVideoId());

                    // Filtered by both the playlist id and the video id, so any item returned
                    // means the video is already in the playlist.
                    PlaylistItemListResponse playlistItemListResponse = existsRequest.execute();
                    Log.e("HelperGetData.insertPlaylistItem(...).new MyAsyncTask() {...}", "doInBackground()----> playlistItemListResponse: " + playlistItemListResponse.toPrettyString());

                    // If the items list is absent, size() throws, the catch prints it, and
                    // playlistItem stays the empty one, so onFinished reports failure.
                    if (playlistItemListResponse != null && playlistItemListResponse.getItems().size() > 0) {
                        exists = true;
                    } else {
                        ResourceId resourceId = new ResourceId();
                        // The resource id names a video by its id; the playlist is named through
                        // the snippet.
                        resourceId.setKind("youtube#video");
                        resourceId.setVideoId(video.getVideoId());

                        PlaylistItemSnippet playlistItemSnippet = new PlaylistItemSnippet();
                        // The title comes from the VideoObject as the caller filled it.
                        playlistItemSnippet.setTitle(video.getTitle());
                        playlistItemSnippet.setPlaylistId(playlistId);
                        playlistItemSnippet.setResourceId(resourceId);

                        playlistItem = new PlaylistItem();
                        playlistItem.setSnippet(playlistItemSnippet);

                        // Call the API to add the playlist item to the specified playlist.
                        // In the API call, the first argument identifies the resource parts
                        // that the API response should contain, and the second argument is
                        // the playlist being updated.
                        YouTube.PlaylistItems.Insert playlistItemInsert =
                                youTube.playlistItems().insert("snippet,contentDetails", playlistItem);

                        // The server's copy replaces the local item, and its id is what onFinished
                        // checks for success.
                        playlistItem = playlistItemInsert.execute();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            protected void onFinished() {
                super.onFinished();
                activity.sendBroadcast(new Intent("action.fixbug.end.video.account"));
                // A duplicate gives a toast and no reload, because nothing changed.
                if (exists) {
                    DateFormatter.showToast(activity, "This video exitsted in Playlist");
                } else {
                    activity.sendBroadcast(new Intent("action.fixbug.reload.youtube.playlist"));
                    // An empty id means no insert result replaced the initial item, either because
                    // the insert threw or the lookup failed; a null id counts as empty for
                    // TextUtils.isEmpty.
                    if (TextUtils.isEmpty(playlistItem.getId()))
                        DateFormatter.showToast(activity, "Add video failed");
                    else
                        DateFormatter.showToast(activity, "Add video successed");
                }
            }
        };
        task.start();
    }

    /**
     * Uses the playlist item id, not the video id. It must come from one of the playlist loaders,
     * which keep it in playlistItemId (parcelled, so it survives the broadcast that brings the video here).
     */
    public void deleteVideoFromPlaylist(final VideoObject video) {
        // Logs the playlist item id that is about to be deleted.
        Log.e("HelperGetData", "deleteVideoOnPlaylistAccount()----> : " + video.getPlaylistItemId());

        // Rebuilt before the task, as in the other writes.
        rebuildYouTubeClient();
        // This start broadcast is followed only by the video reload broadcast in onFinished.
        activity.sendBroadcast(new Intent("action.fixbug.start.video.account"));
        BackgroundLoadTask task = new BackgroundLoadTask(activity) {
            @Override
            protected void doWork() {
                try {
                    // A failure, such as an id that does not name a current playlist item, is
                    // printed and swallowed.
                    YouTube.PlaylistItems.Delete playlistItemsDelete = youTube.playlistItems().delete(video.getPlaylistItemId());
                    playlistItemsDelete.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onFinished() {
                super.onFinished();
                try {
                    // Waits two seconds, twice the delay the playlist writes use, before asking
                    // for the videos to be reloaded.
                    Thread.sleep(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A different action from the playlist reload, aimed at the video list.
                activity.sendBroadcast(new Intent("action.fixbug.reload.video.account"));
            }
        };
        task.start();
    }

    // ------------------------------- Subscriptions YouTube -------------------------------------
    public ArrayList<ChannelInfo> loadSubscriptions() {
        // Rebuilt so the subscription list is read with the current token.
        rebuildYouTubeClient();
        ArrayList<ChannelInfo> subscriptions = new ArrayList<>();
        try {
            // Stored for loadNextSubscriptions, which also inherits the fields filter set below.
            subscriptionsRequest =
                    youTube.subscriptions().
                            list("snippet,contentDetails");

            // 25 subscriptions per page.
            subscriptionsRequest.setMaxResults(25L);
            // Mine restricts the list to the authorised user's own subscriptions.
            subscriptionsRequest.setMine(true);
            // The filter keeps pageInfo because totalResults is read from it, and nextPageToken
            // because paging depends on it.
            subscriptionsRequest.setFields("nextPageToken,pageInfo," +
                    "items(id,snippet,contentDetails)");

            SubscriptionListResponse subscriptionResponse =
                    subscriptionsRequest.execute();
            nextPageToken = subscriptionResponse.getNextPageToken();
            // Total subscription count from the first page.
            totalResults = subscriptionResponse.getPageInfo().getTotalResults();

            List<Subscription> subscriptionList = subscriptionResponse.getItems();

            // An absent items list skips both the conversion and the detail lookup.
            if (subscriptionList != null) {
                for (Subscription subscription : subscriptionList) {

                    ChannelInfo subscriptionEntity = new ChannelInfo();

                    // Each field is copied in its own try, so a missing part leaves only that
                    // field unset and the entry is still added.
                    try {
                        subscriptionEntity.setTitle(subscription.getSnippet().getTitle());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Uses the high-resolution thumbnail, where the playlist loaders use the
                        // medium one.
                        subscriptionEntity.setThumbnailUrl(subscription.getSnippet().getThumbnails().getHigh().getUrl());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // The id is the subscribed channel's id, taken from the resource id, not
                        // the subscription's own id.
                        subscriptionEntity.setId(subscription.getSnippet().getResourceId().getChannelId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // The subscription resource id, which unsubscribe needs in order to delete
                        // the subscription.
                        subscriptionEntity.setSubscriptionId(subscription.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Publish time in milliseconds, converted through NumberFormatter from its
                        // string form.
                        subscriptionEntity.setPublishedAt(NumberFormatter.toMillis(subscription.getSnippet().getPublishedAt().toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    subscriptions.add(subscriptionEntity);

                }

                // If attachChannelDetails throws, the catch below returns the list as built before
                // this call.
                subscriptions = YoutubeApi.attachChannelDetails(subscriptions, ApiKeys.fetchApiKey(activity));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return subscriptions;
    }

    /**
     * Reuses the stored request with its fields filter and does not rebuild the client.
     */
    public ArrayList<ChannelInfo> loadNextSubscriptions() {
        ArrayList<ChannelInfo> subscriptions = new ArrayList<>();
        try {
            // Inside the try, so a call before loadSubscriptions returns an empty list instead of
            // throwing.
            subscriptionsRequest.setPageToken(nextPageToken);
            SubscriptionListResponse subscriptionResponse =
                    subscriptionsRequest.execute();
            // totalResults is left as loadSubscriptions set it.
            nextPageToken = subscriptionResponse.getNextPageToken();

            List<Subscription> subscriptionList = subscriptionResponse.getItems();

            if (subscriptionList != null) {
                for (Subscription subscription : subscriptionList) {

                    ChannelInfo subscriptionEntity = new ChannelInfo();

                    try {
                        // Per-field tries, as on the first page, so a partial subscription is
                        // still returned.
                        subscriptionEntity.setTitle(subscription.getSnippet().getTitle());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        subscriptionEntity.setThumbnailUrl(subscription.getSnippet().getThumbnails().getHigh().getUrl());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Channel id of the subscribed channel.
                        subscriptionEntity.setId(subscription.getSnippet().getResourceId().getChannelId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Subscription id for a later unsubscribe.
                        subscriptionEntity.setSubscriptionId(subscription.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        subscriptionEntity.setPublishedAt(NumberFormatter.toMillis(subscription.getSnippet().getPublishedAt().toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    subscriptions.add(subscriptionEntity);

                }

                // Channel details are attached per page with a fresh API key lookup.
                subscriptions = YoutubeApi.attachChannelDetails(subscriptions, ApiKeys.fetchApiKey(activity));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return subscriptions;
    }

    // ------------------------------- Activity YouTube -------------------------------------
    public ArrayList<VideoObject> loadActivities() {
        // Rebuilt so the home feed is read with the current token.
        rebuildYouTubeClient();
        ArrayList<VideoObject> activities = new ArrayList<>();
        try {
            // Stored for loadNextActivities with its flags and filter.
            activitiesRequest = youTube.activities().
                    list("snippet,contentDetails");

            // Home selects the authorised user's home feed rather than one channel's activity.
            activitiesRequest.setHome(true);
            activitiesRequest.setMaxResults(25L);
            // Of the snippet only the title is kept; contentDetails is what the video id is pulled
            // from.
            activitiesRequest.setFields("nextPageToken,pageInfo," +
                    "items(snippet(title),contentDetails)");

            ActivityListResponse activityResponse = activitiesRequest.execute();
            nextPageToken = activityResponse.getNextPageToken();
            // Total taken from the first page's pageInfo.
            totalResults = activityResponse.getPageInfo().getTotalResults();

            // Not null-checked: an absent items list throws in the loop and the method returns an
            // empty list.
            List<com.google.api.services.youtube.model.Activity> activityList = activityResponse.getItems();
            List<String> videoIds = new ArrayList<>();

            for (com.google.api.services.youtube.model.Activity activityItem : activityList) {
                // Stays empty for any content that none of the four branches below matches, and is
                // still added to the id list.
                String id = "";
                try {
                    // The kind of activity is chosen by searching the content details' string form
                    // for a key name, tried in the order upload, recommendation, playlistItem,
                    // bulletin; the first match wins, and a name appearing anywhere in that text
                    // selects its branch.
                    if (activityItem.getContentDetails().toString().contains("upload")) {
                        id = activityItem.getContentDetails().getUpload().getVideoId();
                    } else if (activityItem.getContentDetails().toString().contains("recommendation")) {
                        // Recommendations, playlist items and bulletins carry the video inside a
                        // resource id, while uploads carry it directly.
                        id = activityItem.getContentDetails().getRecommendation().getResourceId().getVideoId();
                    } else if (activityItem.getContentDetails().toString().contains("playlistItem")) {
                        id = activityItem.getContentDetails().getPlaylistItem().getResourceId().getVideoId();
                    } else if (activityItem.getContentDetails().toString().contains("bulletin")) {
                        id = activityItem.getContentDetails().getBulletin().getResourceId().getVideoId();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // One entry per activity, empty or not, so the id list has exactly as many entries
                // as the page.
                videoIds.add(id);
            }

            // All videos of the page are fetched in one call, with statistics for the counts and
            // contentDetails for the duration.
            YouTube.Videos.List videosListRequest =
                    youTube.videos().list("id,snippet,statistics,contentDetails,status");
            // Ids are joined with commas; for example ids a, "" and b become "a,,b", so an empty
            // id leaves an empty slot in the list.
            videosListRequest.setId(TextUtils.join(",", videoIds));

            VideoListResponse videosListResponse =
                    videosListRequest.execute();

            // The videos come back as the server lists them, so this list can be shorter than the
            // activity page.
            List<Video> videoList = videosListResponse.getItems();

            if (videoList != null) {
                for (Video video : videoList) {

                    VideoObject videoEntity = new VideoObject();

                    // Each field is copied in its own try, so one missing part leaves only that
                    // field unset.
                    try {
                        videoEntity.setVideoId(video.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        videoEntity.setChannelTitle(video.getSnippet().getChannelTitle());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        videoEntity.setTitle(video.getSnippet().getTitle());
                        // Shares a try with the title, so the title is kept when the date is
                        // missing, while a failure on the title skips the date.
                        videoEntity.setPublishedDate(video.getSnippet().getPublishedAt().toStringRfc3339());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Uses the high-resolution thumbnail URL.
                        videoEntity.setThumbnailUrl(video.getSnippet().getThumbnails().getHigh().
                                getUrl().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // The parsed duration is cast to int milliseconds, which holds at most
                        // 2,147,483,647 ms, about 596 hours; a longer video wraps to a wrong
                        // value.
                        videoEntity.setDuration((int) NumberFormatter.parseDurationMs(video.getContentDetails().getDuration()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // The view count is kept as a long.
                        videoEntity.setViewCount(video.getStatistics().getViewCount().
                                longValue());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Converted through its string form with parseInt, so a count above
                        // Integer.MAX_VALUE throws, is caught and leaves the like count unset.
                        videoEntity.setLikeCount(Integer.parseInt(video.getStatistics().getLikeCount().toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // A missing dislike count throws on toString, is caught, and leaves the
                        // field unset.
                        videoEntity.setDislikeCount(Integer.parseInt(video.getStatistics().getDislikeCount().toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // A further detail pass through YoutubeApi for each video; its failure
                        // does not drop the video.
                        YoutubeApi.fillDetails(videoEntity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    activities.add(videoEntity);
                }

                // Stores the number of activities, not of videos. For example, 25 activities that
                // yield 20 videos store 25. It is only set when the video list is present.
                setLastPageSize(activityResponse.getItems().size());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return activities;
    }

    /**
     * Reuses the stored home-feed request and does not rebuild the client.
     */
    public ArrayList<VideoObject> loadNextActivities() {
        ArrayList<VideoObject> activities = new ArrayList<>();

        try {
            // Inside the try, so a call before loadActivities returns an empty list.
            activitiesRequest.setPageToken(nextPageToken);
            ActivityListResponse activityResponse = activitiesRequest.execute();
            // totalResults keeps the first page's value.
            nextPageToken = activityResponse.getNextPageToken();

            List<com.google.api.services.youtube.model.Activity> activityList = activityResponse.getItems();
            List<String> videoIds = new ArrayList<>();

            for (com.google.api.services.youtube.model.Activity activityItem : activityList) {
                // Empty unless one of the four key names below matches.
                String id = "";
                try {
                    // Same first-match search over the string form as on the first page.
                    if (activityItem.getContentDetails().toString().contains("upload")) {
                        id = activityItem.getContentDetails().getUpload().getVideoId();
                    } else if (activityItem.getContentDetails().toString().contains("recommendation")) {
                        id = activityItem.getContentDetails().getRecommendation().getResourceId().getVideoId();
                    } else if (activityItem.getContentDetails().toString().contains("playlistItem")) {
                        id = activityItem.getContentDetails().getPlaylistItem().getResourceId().getVideoId();
                    } else if (activityItem.getContentDetails().toString().contains("bulletin")) {
                        id = activityItem.getContentDetails().getBulletin().getResourceId().getVideoId();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Every activity adds an entry, so an unmatched one leaves an empty slot in the
                // joined ids.
                videoIds.add(id);
            }

            // One batched video request per page.
            YouTube.Videos.List videosListRequest =
                    youTube.videos().list("id,snippet,statistics,contentDetails,status");
            // Comma-joined ids, empty slots included.
            videosListRequest.setId(TextUtils.join(",", videoIds));

            VideoListResponse videosListResponse =
                    videosListRequest.execute();

            List<Video> videoList = videosListResponse.getItems();

            // An absent video list leaves lastPageSize as it was.
            if (videoList != null) {
                for (Video video : videoList) {

                    VideoObject videoEntity = new VideoObject();

                    try {
                        videoEntity.setVideoId(video.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        videoEntity.setChannelTitle(video.getSnippet().getChannelTitle());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Title and date share one try, as on the first page.
                        videoEntity.setTitle(video.getSnippet().getTitle());
                        videoEntity.setPublishedDate(video.getSnippet().getPublishedAt().toStringRfc3339());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        videoEntity.setThumbnailUrl(video.getSnippet().getThumbnails().getHigh().
                                getUrl().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Same int cast of the duration in milliseconds as on the first page.
                        videoEntity.setDuration((int) NumberFormatter.parseDurationMs(video.getContentDetails().getDuration()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        videoEntity.setViewCount(video.getStatistics().getViewCount().
                                longValue());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // A like count too large for int is caught and left unset.
                        videoEntity.setLikeCount(Integer.parseInt(video.getStatistics().getLikeCount().toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        videoEntity.setDislikeCount(Integer.parseInt(video.getStatistics().getDislikeCount().toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // The YoutubeApi detail pass runs per video; a failure only prints.
                        YoutubeApi.fillDetails(videoEntity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    activities.add(videoEntity);

                }

                // Counts activities, not the videos returned.
                setLastPageSize(activityResponse.getItems().size());

            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        return activities;
    }

    /**
     * Returns the total from the most recent loadX call, whichever list that was.
     */
    public int getTotalResults() {
        return totalResults;
    }

    // ------------------------------- Subscriptions Actions YouTube -------------------------------------
    public boolean subscribe(final VideoObject subscription) {
        // Runs on the calling thread and returns only after the API answers.
        rebuildYouTubeClient();
        boolean subscribed = false;
        try {
            ResourceId resourceId = new ResourceId();
            // The channel to subscribe to comes from the VideoObject's channel id.
            resourceId.setChannelId(subscription.getChannelId());
            resourceId.setKind("youtube#channel");

            SubscriptionSnippet subscriptionSnippet = new SubscriptionSnippet();
            subscriptionSnippet.setResourceId(resourceId);

            Subscription youTubeSubscription = new Subscription();
            youTubeSubscription.setSnippet(subscriptionSnippet);


            // Call the API's youtube.subscriptions.insert method to create a
            // subscription resource. This method returns a snippet containing
            // details for the new subscription.
            YouTube.Subscriptions.Insert subscriptionInsert =
                    youTube.subscriptions().insert("snippet,contentDetails",
                            youTubeSubscription);
            // The returned subscription is checked below rather than trusting the call alone.
            Subscription returnedSubscription = subscriptionInsert.execute();

            if (null != returnedSubscription) {
                try {
                    // Stores the new subscription id on the object so it can be passed to
                    // unsubscribe later.
                    subscription.setSubscriptionId(returnedSubscription.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Success is confirmed only when the returned channel id matches the one
                // requested.
                if (returnedSubscription.getSnippet().getResourceId().getChannelId().equals(subscription.getChannelId()))
                    subscribed = true;
            }
        } catch (GoogleJsonResponseException e) {
            e.printStackTrace();
            // Appending "" turns a null message into the text "null", so the contains check below
            // never throws.
            String message = e.getMessage() + "";
            // An API error whose message names a duplicate subscription counts as subscribed and
            // returns true; any other API error returns false.
            return message.contains("subscriptionDuplicate");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            // Catching Throwable also swallows errors, so the method returns false for those too.
            t.printStackTrace();
        }

        return subscribed;
    }

    /**
     * Expects the subscription resource id, as filled by loadSubscriptions, subscribe or
     * findSubscription, not a channel id.
     */
    public boolean unsubscribe(final String subscriptionId) {
        rebuildYouTubeClient();
        boolean unsubscribed = false;
        try {
            // Call the API's youtube.subscriptions.delete method to unsubscribe
            // from the specified channel.
            YouTube.Subscriptions.Delete subscriptionDelete =
                    youTube.subscriptions().delete(subscriptionId);
            subscriptionDelete.execute();
            // Reached only when the delete call returns without throwing, so true means the API
            // accepted the request.
            unsubscribed = true;
        } catch (GoogleJsonResponseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return unsubscribed;
    }

    /**
     * Asks whether the authorised user is subscribed to the VideoObject's channel, and stores the
     * subscription id when one is found.
     */
    public boolean findSubscription(VideoObject subscription) {
        rebuildYouTubeClient();
        boolean exists = false;

        try {
            YouTube.Subscriptions.List listRequest = youTube.subscriptions().
                    list("snippet");
            // ForChannelId together with mine narrows the list to the user's subscription to that
            // one channel.
            listRequest.setForChannelId(subscription.getChannelId());
            listRequest.setMine(true);

            SubscriptionListResponse listSubscriptions = listRequest.execute();

            // An absent items list makes size() throw; the catch then returns false.
            if (null != listSubscriptions
                    && listSubscriptions.getItems().size() > 0) {
                //subscribed
                exists = true;
                // Every matching item writes its id in turn, so the last one returned is the id
                // that remains.
                for (Subscription item : listSubscriptions.getItems()) {
                    try {
                        subscription.setSubscriptionId(item.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return exists;
    }

    public boolean postComment(final String videoId, final String commentText) {

        // Runs on the calling thread and returns only after the API answers.
        rebuildYouTubeClient();
        boolean isSuccess = false;
        try {
            CommentSnippet commentSnippet = new CommentSnippet();
            // The text goes in as the original text of a new top-level comment on the video.
            commentSnippet.setTextOriginal(commentText);

            Comment comment = new Comment();
            comment.setSnippet(commentSnippet);

            CommentThreadSnippet commentThreadSnippet =
                    new CommentThreadSnippet();
            commentThreadSnippet.setTopLevelComment(comment);
            commentThreadSnippet.setVideoId(videoId);

            CommentThread commentThread = new CommentThread();
            commentThread.setSnippet(commentThreadSnippet);

            YouTube.CommentThreads.Insert commentThreadInsert =
                    youTube.commentThreads().insert("snippet", commentThread);
            // The returned thread is read to compare the text the server stored.
            CommentThread commentThreadResponse = commentThreadInsert.execute();
            CommentSnippet returnedSnippet = commentThreadResponse.getSnippet().getTopLevelComment().getSnippet();

            try {
                // Blocks the calling thread for two seconds after the insert, before the result is
                // compared.
                Thread.sleep(2000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Success means the stored text equals the sent text after trimming both. For example,
            // " hi " sent and "hi" stored gives true, while any other change the server makes
            // gives false even though the comment exists.
            isSuccess = returnedSnippet.getTextOriginal().trim().equals(commentText.trim());
            return isSuccess;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSuccess;
    }

    // ------------------------------- Playlist Videos YouTube -------------------------------------
    public ArrayList<VideoObject> loadPlaylistVideos(final String playlistId) {

        // Rebuilt so the playlist is read with the current token.
        rebuildYouTubeClient();

        ArrayList<VideoObject> videos = new ArrayList<>();
        try {
            // Overwrites the shared request, so loadNextPlaylistVideos, or any other loadNextX on
            // the playlist-item list, continues this playlist.
            playlistItemsRequest =
                    youTube.playlistItems().list("id,contentDetails");

            // The caller supplies the playlist id, for example one that loadPlaylists stored
            // through setId.
            playlistItemsRequest.setPlaylistId(playlistId);
            playlistItemsRequest.setMaxResults(25L);

            PlaylistItemListResponse response = playlistItemsRequest.execute();
            // Saved for loadNextPlaylistVideos.
            nextPageToken = response.getNextPageToken();
            totalResults = response.getPageInfo().getTotalResults();

            for (PlaylistItem item : response.getItems()) {
                VideoObject videoEntity = new VideoObject();
                // Video id for details and playlist item id for deleteVideoFromPlaylist.
                videoEntity.setVideoId(item.getContentDetails().getVideoId());
                videoEntity.setPlaylistItemId(item.getId());
                videos.add(videoEntity);
            }

            // The id-only list is swapped for what YoutubeApi.attachDetails returns.
            videos = YoutubeApi.attachDetails(videos, ApiKeys.fetchApiKey(activity));

            // Raw count of items on this page.
            setLastPageSize(response.getItems().size());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return videos;
    }

    /**
     * Pages whatever playlist the shared request was last set to and does not rebuild the client.
     */
    public ArrayList<VideoObject> loadNextPlaylistVideos() {
        ArrayList<VideoObject> videos = new ArrayList<>();

        try {
            // Inside the try, so a call with no prior loader returns an empty list rather than
            // throwing.
            playlistItemsRequest.setPageToken(nextPageToken);

            PlaylistItemListResponse response = playlistItemsRequest.execute();
            // totalResults keeps the first page's value.
            nextPageToken = response.getNextPageToken();

            for (PlaylistItem item : response.getItems()) {
                VideoObject videoEntity = new VideoObject();
                videoEntity.setVideoId(item.getContentDetails().getVideoId());
                videoEntity.setPlaylistItemId(item.getId());
                videos.add(videoEntity);
            }

            // Details are attached for this page only.
            videos = YoutubeApi.attachDetails(videos, ApiKeys.fetchApiKey(activity));

            setLastPageSize(response.getItems().size());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return videos;
    }

    // ------------------------------- Rating YouTube -------------------------------------
    public void loadRating(final VideoObject video) {
        // Runs synchronously and writes the result into the given object instead of returning it.
        rebuildYouTubeClient();

        try {
            YouTube.Videos.GetRating videoGetRating =
                    youTube.videos().getRating(video.getVideoId());

            // Asks for the authorised user's rating of one video.
            VideoGetRatingResponse rating = videoGetRating.execute();

            if (null != rating
                    && rating.getItems().size() > 0) {
                // Each returned item overwrites the rating, so the last one returned wins; when
                // the call fails, the earlier rating stays.
                for (VideoRating item : rating.getItems()) {
                    video.setMyRating(item.getRating());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Toggles the user's like and adjusts the like count locally: none or dislike becomes like
     * with one added, and like becomes none with one taken away. For example, a count of 10 with
     * rating "like" sends "none" and stores 9.
     */
    public boolean likeVideo(final VideoObject videoEntity) {
        rebuildYouTubeClient();
        boolean isOK = false;
        long likeCount = videoEntity.getLikeCount();
        String rating = "";
        // These comparisons run before the try, so a null rating throws to the caller. A rating
        // matching none of the three keeps an empty rating and the unchanged count.
        if (videoEntity.getMyRating().equals("none")) {
            rating = "like";
            likeCount = likeCount + 1;
        } else if (videoEntity.getMyRating().equals("dislike")) {
            rating = "like";
            likeCount = likeCount + 1;
        } else if (videoEntity.getMyRating().equals("like")) {
            rating = "none";
            likeCount = likeCount - 1;
        }

        try {
            YouTube.Videos.Rate videoRate =
                    youTube.videos().rate(videoEntity.getVideoId(), rating);

            // The rating is sent before the statistics are fetched again.
            videoRate.execute();

            // The statistics are fetched again after rating, but only the dislike count is taken
            // from the server, when it sends one. The like count is the locally adjusted value.
            YouTube.Videos.List videosListRequest = youTube.videos().list("statistics");
            videosListRequest.setId(videoEntity.getVideoId());

            // If the response has no items, the loop body never runs and the object keeps its old
            // rating and count, yet the method still returns true.
            VideoListResponse response = videosListRequest.execute();

            for (Video videoLike : response.getItems()) {
                // The rating sent, not one read from the server, is stored on the object.
                videoEntity.setMyRating(rating);

                videoEntity.setLikeCount(likeCount);

                if (videoLike.getStatistics().getDislikeCount() != null)
                    videoEntity.setDislikeCount(videoLike.getStatistics().getDislikeCount().longValue());
            }

            // True means the rate and list calls both returned without throwing.
            isOK = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return isOK;
    }

    /**
     * Toggles the user's dislike: none becomes dislike, dislike becomes none, and like becomes
     * dislike with one like taken away. For example, 10 likes with rating "like" sends "dislike"
     * and stores 9. No dislike count is adjusted locally.
     */
    public boolean dislikeVideo(final VideoObject videoEntity) {
        rebuildYouTubeClient();
        boolean isOK = false;
        long likeCount = videoEntity.getLikeCount();
        String rating = "";
        // Runs before the try, so a null rating throws to the caller, and any other value keeps an
        // empty rating.
        if (videoEntity.getMyRating().equals("none")) {
            rating = "dislike";
        } else if (videoEntity.getMyRating().equals("dislike")) {
            rating = "none";

        } else if (videoEntity.getMyRating().equals("like")) {
            rating = "dislike";
            likeCount = likeCount - 1;
        }

        try {
            YouTube.Videos.Rate videoRate =
                    youTube.videos().rate(videoEntity.getVideoId(), rating);

            // The rating is sent first; the statistics call follows it.
            videoRate.execute();

            YouTube.Videos.List videosListRequest = youTube.videos().list("statistics");
            videosListRequest.setId(videoEntity.getVideoId());

            // An empty item list leaves the object unchanged while the method still reports
            // success.
            VideoListResponse response = videosListRequest.execute();

            for (Video videoLike : response.getItems()) {
                // Stores the rating that was sent, along with the locally adjusted like count.
                videoEntity.setMyRating(rating);

                videoEntity.setLikeCount(likeCount);

                // The dislike count is read back from the server. Without one the count shown
                // stays as it was.
                if (videoLike.getStatistics().getDislikeCount() != null)
                    videoEntity.setDislikeCount(videoLike.getStatistics().getDislikeCount().longValue());
            }

            // Reached only when both calls returned without throwing.
            isOK = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return isOK;
    }
}
