package unnamed;

import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.SnapshotIntStateKt;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.snapshots.SnapshotStateMap;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import java.util.Objects;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import kotlin.Unit;

public final class PlayerPool {
    public static final int MAX_PLAYERS = 8;
    public final LiveTvPlayback playerFactory;
    /**
     * Live players by channel id; findKeyOfPlayer scans this map to map a player back to its
     * channel.
     */
    public final Map<Integer, ExoPlayer> players;
    /**
     * Decoder mode and decoder flag per channel, read when a player is created; releasePlayer
     * keeps them, so a recreated player gets the same settings, while clearTrack and releaseAll
     * drop them.
     */
    public final Map<Integer, TrackState> trackStates;
    /**
     * URL last loaded into each channel's player; setMediaItem compares against it to avoid
     * reloading the same stream.
     */
    public final Map<Integer, String> lastUrls = new LinkedHashMap();
    /**
     * Decoder name last reported per channel, held in snapshot state so composition readers see
     * updates.
     */
    public final SnapshotStateMap<Integer, String> messages = SnapshotStateKt.mutableStateMapOf();
    /**
     * Listener attached to each player, kept so releasePlayer can detach it before releasing the
     * player.
     */
    public final Map<Integer, AnalyticsListener> listeners = new LinkedHashMap();
    /**
     * Snapshot int state that removePlayer and updateTrack increment; no shown code decreases it.
     */
    public final MutableIntState playerCount = SnapshotIntStateKt.mutableIntStateOf(0);

    public PlayerPool(LiveTvPlayback playerFactory) {
        this.playerFactory = playerFactory;
        this.players = new LinkedHashMap();
        this.trackStates = new LinkedHashMap();
    }

    /**
     * Linear scan that matches by identity (==), not equals; returns null when the player is no
     * longer in players, for example after releasePlayer.
     */
    public final Integer findKeyOfPlayer(ExoPlayer exo) {
        Object next;
        Iterator<Map.Entry<Integer, ExoPlayer>> it = this.players.entrySet().iterator();
        do {
            if (!it.hasNext()) {
                next = null;
                break;
            } else {
                next = it.next();
                if (((Map.Entry) next).getValue() == exo) {
                    break;
                }
            }
        } while (next != null);
        Map.Entry entry = (Map.Entry) next;
        if (entry != null) {
            return (Integer) entry.getKey();
        }
        return null;
    }

    public final String getMessage(int channelId) {
        return (String) this.messages.get(channelId);
    }

    public final TrackState getTrackState(int channelId) {
        TrackState trackState = this.trackStates.get(Integer.valueOf(channelId));
        // A missing entry yields a fresh default TrackState that is not stored, so callers always
        // get a non-null value.
        return trackState == null ? new TrackState() : trackState;
    }

    /**
     * Detaches the listener while the player is still in players, then removes and releases the
     * player; track settings and the last URL stay.
     */
    public final void releasePlayer(int channelId) {
        // The listener entry is removed even when there is no player to detach it from.
        AnalyticsListener listener = this.listeners.remove(Integer.valueOf(channelId));
        if (listener != null) {
            ExoPlayer player = this.players.get(Integer.valueOf(channelId));
            if (player != null) {
                player.removeAnalyticsListener(listener);
            }
        }
        // The decoder name goes together with the player, so getMessage returns null until a new
        // player reports one.
        this.messages.remove(Integer.valueOf(channelId));
        ExoPlayer removedPlayer = this.players.remove(Integer.valueOf(channelId));
        if (removedPlayer != null) {
            removedPlayer.release();
        }
    }

    /**
     * Also forgets the last URL, so the next setMediaItem reloads even with the same URL; track
     * settings are kept.
     */
    public final void removePlayer(int channelId) {
        releasePlayer(channelId);
        this.lastUrls.remove(Integer.valueOf(channelId));
        setPlayerCount(getPlayerCount() + 1);
    }

    /**
     * Drops the track settings too, so the next player is built with DecoderMode.AUTO and the
     * decoder flag off; playerCount is not changed.
     */
    public final void clearTrack(int channelId) {
        releasePlayer(channelId);
        this.trackStates.remove(Integer.valueOf(channelId));
        this.lastUrls.remove(Integer.valueOf(channelId));
    }

    public final ExoPlayer getOrCreatePlayer(int channelId) {
        ExoPlayer existing = this.players.get(Integer.valueOf(channelId));
        if (existing != null) {
            return existing;
        }
        TrackState trackState = this.trackStates.get(Integer.valueOf(channelId));
        LiveTvPlayback liveTvPlayback = this.playerFactory;
        // With no stored state or a null resolution, the mode falls back to DecoderMode.AUTO and
        // the decoder flag to false.
        DecoderMode resolution = trackState != null ? trackState.getResolution() : null;
        if (resolution == null) {
            resolution = DecoderMode.AUTO;
        }
        ExoPlayer player = liveTvPlayback.createPlayer(LiveTvMultiviewKt.resolveModeFlagNullable(resolution), trackState != null ? trackState.getUseDecoder() : false);
        // The channel key is looked up by player identity when the event fires; once this player
        // has left players, the lookup yields null and nothing is written.
        AnalyticsListener listener = new AnalyticsListener() {
            // Remembers the decoder name reported for the player's channel.
            @Override
            public void onVideoDecoderInitialized(AnalyticsListener.EventTime eventTime, String decoderName, long timestampMs, long durationMs) {
                Integer key = findKeyOfPlayer(player);
                if (key != null) {
                    messages.put(key.intValue(), decoderName);
                }
            }
        };
        // The listener is registered and attached before the player enters players, so
        // releasePlayer always finds both.
        this.listeners.put(Integer.valueOf(channelId), listener);
        player.addAnalyticsListener(listener);
        this.players.put(Integer.valueOf(channelId), player);
        return player;
    }

    public final int getPlayerCount() {
        return this.playerCount.getIntValue();
    }

    public final void setMediaItem(int channelId, Channel item) {
        ExoPlayer orCreatePlayer = getOrCreatePlayer(channelId);
        // Same URL with a player that is not in playback state 1 counts as already loaded: a
        // playing player is left alone and a paused one resumes.
        if (Objects.equals(this.lastUrls.get(Integer.valueOf(channelId)), item.getUrl()) && orCreatePlayer.getPlaybackState() != 1) {
            if (orCreatePlayer.isPlaying()) {
                return;
            }
            orCreatePlayer.play();
        } else {
            // The URL is recorded before loading, and the player is muted; updateTrack sets the
            // final volume afterwards.
            this.lastUrls.put(Integer.valueOf(channelId), item.getUrl());
            orCreatePlayer.setVolume(0.0f);
            if (item.getUrl().startsWith("openstrm-addon://")) {
                // Resolution is asynchronous; the callback goes through applyMediaItemIfCurrent,
                // so a player released or replaced in the meantime is left untouched.
                this.playerFactory.resolveAddonItem(item, resolved -> applyMediaItemIfCurrent(this, channelId, orCreatePlayer, resolved));
            } else {
                // A direct URL is built into a media source, prepared and started at once.
                orCreatePlayer.setMediaSource(this.playerFactory.buildMediaItem(item));
                orCreatePlayer.prepare();
                orCreatePlayer.play();
            }
        }
    }

    /**
     * Releases every player, then clears all maps; playerCount keeps its value.
     */
    public final void releaseAll() {
        Iterator<ExoPlayer> it = this.players.values().iterator();
        while (it.hasNext()) {
            it.next().release();
        }
        this.players.clear();
        this.trackStates.clear();
        this.lastUrls.clear();
        this.messages.clear();
        this.listeners.clear();
    }

    public final void setPlayerCount(int i) {
        this.playerCount.setIntValue(i);
    }

    /**
     * Compares old and new settings by the resolved mode flag, not the raw enum, plus the decoder
     * flag, so two modes that resolve to the same flag cause no rebuild. When nothing effective
     * changes, only the volume is set (1 when selected, 0 otherwise); when something changes, the
     * player is released, its URL is forgotten and, if an item is given, a new player is built and
     * loaded.
     */
    public final void updateTrack(int channelId, DecoderMode resolution, boolean useDecoder, Channel item, boolean isSelected) {
        // The old state must be read before the put below overwrites it.
        TrackState trackState = getTrackState(channelId);
        Boolean modePreference = this.playerFactory.getModePreference();
        Boolean resolveModeFlag = LiveTvMultiviewKt.resolveModeFlag(trackState.getResolution(), modePreference);
        Boolean resolveModeFlag2 = LiveTvMultiviewKt.resolveModeFlag(resolution, modePreference);
        // Stored before releasePlayer and getOrCreatePlayer, so the recreated player reads the new
        // settings.
        this.trackStates.put(Integer.valueOf(channelId), new TrackState(resolution, useDecoder));
        if (Objects.equals(resolveModeFlag, resolveModeFlag2) && trackState.getUseDecoder() == useDecoder) {
            if (item != null) {
                // Can create a player here if none exists, but it loads no media.
                getOrCreatePlayer(channelId).setVolume(isSelected ? 1.0f : 0.0f);
            }
            setPlayerCount(getPlayerCount() + 1);
            return;
        }
        releasePlayer(channelId);
        // Forgetting the URL makes the setMediaItem below load the stream into the new player.
        this.lastUrls.remove(Integer.valueOf(channelId));
        setPlayerCount(getPlayerCount() + 1);
        if (item == null) {
            return;
        }
        setMediaItem(channelId, item);
        // Runs after setMediaItem, which muted the player, so the selected channel becomes
        // audible.
        getOrCreatePlayer(channelId).setVolume(isSelected ? 1.0f : 0.0f);
    }

    // Applies a resolved item only if the player is still the one registered for the channel.
    public static final Unit applyMediaItemIfCurrent(PlayerPool playerPool, int channelId, ExoPlayer exoPlayer, Channel resolved) {
        // A failed resolution (null) leaves the player as it is.
        if (resolved == null) {
            return Unit.INSTANCE;
        }
        ExoPlayer current = playerPool.players.get(Integer.valueOf(channelId));
        // Identity check: a player released or replaced while resolution ran no longer matches.
        if (current != null && current == exoPlayer) {
            exoPlayer.setMediaSource(playerPool.playerFactory.buildMediaItem(resolved));
            exoPlayer.prepare();
            exoPlayer.play();
        }
        return Unit.INSTANCE;
    }
}
