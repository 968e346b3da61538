/*
 * Converts LiveTvSettings to and from a DataStore Preferences map, one typed key per field.
 * toLiveTvSettings reads each key and falls back to the default instance's field when the key is
 * absent. putLiveTvSettings writes every field back under the same names. The two enum settings
 * travel as their constant names and are parsed back with a fallback. copy rebuilds the object
 * positionally with any named fields replaced. A new setting has to be added to the constructor
 * call, the writer and copy, in the same position and with the same key name and type.
 */
package unnamed

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

// LiveTvSettings in the live-TV settings store, one key per setting named after its field; the
// settings that AppSettings reads as well share their keys with it, so both see one value.

/** The stored settings; a setting missing from the store takes its default. */
fun Preferences.toLiveTvSettings(): LiveTvSettings {
    // Built once per read. Every absent key takes its value from this instance, so the defaults
    // live only in the LiveTvSettings no-argument constructor.
    val defaults = LiveTvSettings()
    // Arguments are positional and must follow the constructor's parameter order exactly. Two
    // adjacent Boolean lines swapped would still compile but would silently exchange two settings.
    // No value is clamped or validated here; any stored Int or String comes back as stored.
    return LiveTvSettings(
        this[booleanPreferencesKey("show_in_sidebar")] ?: defaults.showInSidebar,
        this[booleanPreferencesKey("confirm_exit_by_back")] ?: defaults.confirmExitByBack,
        this[booleanPreferencesKey("back_opens_fullscreen")] ?: defaults.backOpensFullscreen,
        this[booleanPreferencesKey("show_channel_names")] ?: defaults.showChannelNames,
        this[booleanPreferencesKey("show_channel_numbers")] ?: defaults.showChannelNumbers,
        this[booleanPreferencesKey("show_channel_logos")] ?: defaults.showChannelLogos,
        this[stringPreferencesKey("logo_source")] ?: defaults.logoSource,
        this[booleanPreferencesKey("show_preview")] ?: defaults.showPreview,
        this[booleanPreferencesKey("show_program_details")] ?: defaults.showProgramDetails,
        this[booleanPreferencesKey("show_favorites_group")] ?: defaults.showFavoritesGroup,
        this[booleanPreferencesKey("show_recent_group")] ?: defaults.showRecentGroup,
        this[booleanPreferencesKey("compact_rows")] ?: defaults.compactRows,
        this[intPreferencesKey("epg_offset_minutes")] ?: defaults.epgOffsetMinutes,
        this[booleanPreferencesKey("reverse_zap")] ?: defaults.reverseZap,
        this[stringPreferencesKey("zap_mode")]?.let { name -> runCatching { ZapMode.valueOf(name) }.getOrNull() } ?: defaults.zapMode,
        this[booleanPreferencesKey("auto_play_last_channel")] ?: defaults.autoPlayLastChannel,
        this[booleanPreferencesKey("remember_last_group")] ?: defaults.rememberLastGroup,
        this[booleanPreferencesKey("open_fullscreen_on_select")] ?: defaults.openFullscreenOnSelect,
        this[intPreferencesKey("info_banner_seconds")] ?: defaults.infoBannerSeconds,
        this[intPreferencesKey("playlist_refresh_hours")] ?: defaults.playlistRefreshHours,
        this[intPreferencesKey("epg_refresh_hours")] ?: defaults.epgRefreshHours,
        this[intPreferencesKey("epg_past_hours")] ?: defaults.epgPastHours,
        this[intPreferencesKey("epg_future_days")] ?: defaults.epgFutureDays,
        this[booleanPreferencesKey("store_epg_descriptions")] ?: defaults.storeEpgDescriptions,
        this[booleanPreferencesKey("use_24hour_clock")] ?: defaults.use24HourClock,
        this[booleanPreferencesKey("auto_reconnect")] ?: defaults.autoReconnect,
        this[stringPreferencesKey("channel_sort")]?.let { name -> runCatching { ChannelSort.valueOf(name) }.getOrNull() } ?: defaults.channelSort,
        this[booleanPreferencesKey("show_in_search")] ?: defaults.showInSearch,
        this[booleanPreferencesKey("show_all_channels_group")] ?: defaults.showAllChannelsGroup,
        this[booleanPreferencesKey("resume_last_in_preview")] ?: defaults.resumeLastInPreview,
        this[booleanPreferencesKey("show_group_counts")] ?: defaults.showGroupCounts,
        this[booleanPreferencesKey("small_header")] ?: defaults.smallHeader,
        this[stringPreferencesKey("aspect_mode")] ?: defaults.aspectMode,
        this[booleanPreferencesKey("sequential_numbers")] ?: defaults.sequentialNumbers,
        this[booleanPreferencesKey("overlay_mode")] ?: defaults.overlayMode,
        this[booleanPreferencesKey("start_on_live_tv")] ?: defaults.startOnLiveTv,
        this[stringPreferencesKey("start_page")] ?: defaults.startPage,
        this[booleanPreferencesKey("catchup_prefer_hls")] ?: defaults.catchupPreferHls,
        this[stringPreferencesKey("parental_pin")] ?: defaults.parentalPin,
        this[booleanPreferencesKey("lock_adult_content")] ?: defaults.lockAdultContent,
        this[booleanPreferencesKey("show_quality_badges")] ?: defaults.showQualityBadges,
        this[booleanPreferencesKey("match_frame_rate")] ?: defaults.matchFrameRate,
        this[booleanPreferencesKey("on_demand_in_streams")] ?: defaults.onDemandInStreams,
        this[booleanPreferencesKey("on_demand_addon_posters")] ?: defaults.onDemandAddonPosters,
        this[booleanPreferencesKey("group_playlist_headings")] ?: defaults.groupPlaylistHeadings,
        this[stringPreferencesKey("name_removals")] ?: defaults.nameRemovals,
        this[booleanPreferencesKey("developer_tools")] ?: defaults.developerTools,
        this[booleanPreferencesKey("browse_by_channel_name")] ?: defaults.browseByChannelName,
        this[booleanPreferencesKey("show_playlist_in_info")] ?: defaults.showPlaylistInInfo,
        this[booleanPreferencesKey("info_show_clock")] ?: defaults.infoShowClock,
        this[booleanPreferencesKey("info_show_description")] ?: defaults.infoShowDescription,
        this[booleanPreferencesKey("info_show_chips")] ?: defaults.infoShowChips,
        this[booleanPreferencesKey("info_resolution_raw")] ?: defaults.infoResolutionRaw,
        this[booleanPreferencesKey("dim_past_programs")] ?: defaults.dimPastPrograms,
        this[booleanPreferencesKey("highlight_current_programs")] ?: defaults.highlightCurrentPrograms,
        this[booleanPreferencesKey("show_catchup_icon")] ?: defaults.showCatchupIcon,
        this[intPreferencesKey("reminder_lead_minutes")] ?: defaults.reminderLeadMinutes,
        this[booleanPreferencesKey("show_now_line")] ?: defaults.showNowLine,
        this[booleanPreferencesKey("audio_passthrough")] ?: defaults.audioPassthrough,
        this[booleanPreferencesKey("show_posters")] ?: defaults.showPosters,
        this[booleanPreferencesKey("guide_poster")] ?: defaults.guidePoster,
        this[booleanPreferencesKey("vod_merge_duplicates")] ?: defaults.vodMergeDuplicates,
        this[booleanPreferencesKey("home_edit_enabled")] ?: defaults.homeEditEnabled,
        this[booleanPreferencesKey("home_row_enabled")] ?: defaults.homeRowEnabled,
        this[booleanPreferencesKey("home_row_above_continue_watching")] ?: defaults.homeRowAboveContinueWatching,
        this[stringPreferencesKey("home_row_source")] ?: defaults.homeRowSource,
        this[stringPreferencesKey("home_row_title")] ?: defaults.homeRowTitle,
        this[stringPreferencesKey("home_row_sort")] ?: defaults.homeRowSort,
        this[intPreferencesKey("home_row_limit")] ?: defaults.homeRowLimit,
        this[booleanPreferencesKey("home_row_hide_placeholders")] ?: defaults.homeRowHidePlaceholders,
        this[booleanPreferencesKey("home_row_opens_guide")] ?: defaults.homeRowOpensGuide,
        this[booleanPreferencesKey("home_row_show_next")] ?: defaults.homeRowShowNext,
        this[booleanPreferencesKey("home_row_compact")] ?: defaults.homeRowCompact,
        this[stringPreferencesKey("buffer_size")] ?: defaults.bufferSize,
        this[stringPreferencesKey("group_sort")] ?: defaults.groupSort,
        this[stringPreferencesKey("video_decoder")] ?: defaults.videoDecoder,
        this[stringPreferencesKey("audio_decoder")] ?: defaults.audioDecoder,
        this[booleanPreferencesKey("udp_proxy_enabled")] ?: defaults.udpProxyEnabled,
        this[stringPreferencesKey("udp_proxy_host")] ?: defaults.udpProxyHost,
        this[intPreferencesKey("udp_proxy_port")] ?: defaults.udpProxyPort,
        this[booleanPreferencesKey("pip_enabled")] ?: defaults.pipEnabled,
        this[stringPreferencesKey("pip_display")] ?: defaults.pipDisplay,
        this[stringPreferencesKey("pip_size")] ?: defaults.pipSize,
        this[booleanPreferencesKey("pip_sound")] ?: defaults.pipSound,
        this[booleanPreferencesKey("pip_auto_on_home")] ?: defaults.pipAutoOnHome,
        this[booleanPreferencesKey("pip_show_label")] ?: defaults.pipShowLabel,
        this[stringPreferencesKey("pip_video_decoder")] ?: defaults.pipVideoDecoder
    )
}

/** Writes every setting of [settings]. */
fun MutablePreferences.putLiveTvSettings(settings: LiveTvSettings) {
    // Every key is written unconditionally, defaults included. After the first save the store
    // holds an explicit value for each setting, so a later change to a default in LiveTvSettings
    // does not reach a store that was already written.
    this[booleanPreferencesKey("show_in_sidebar")] = settings.showInSidebar
    // Each key name must match the name read in toLiveTvSettings. A value written under a
    // different name is never read back, and the setting silently reverts to its default.
    this[booleanPreferencesKey("confirm_exit_by_back")] = settings.confirmExitByBack
    this[booleanPreferencesKey("back_opens_fullscreen")] = settings.backOpensFullscreen
    this[booleanPreferencesKey("show_channel_names")] = settings.showChannelNames
    this[booleanPreferencesKey("show_channel_numbers")] = settings.showChannelNumbers
    this[booleanPreferencesKey("show_channel_logos")] = settings.showChannelLogos
    // Written as the raw string and returned unchanged on read, with no check against a fixed set
    // of values.
    this[stringPreferencesKey("logo_source")] = settings.logoSource
    this[booleanPreferencesKey("show_preview")] = settings.showPreview
    this[booleanPreferencesKey("show_program_details")] = settings.showProgramDetails
    this[booleanPreferencesKey("show_favorites_group")] = settings.showFavoritesGroup
    this[booleanPreferencesKey("show_recent_group")] = settings.showRecentGroup
    this[booleanPreferencesKey("compact_rows")] = settings.compactRows
    // A plain Int with no range applied in either direction, so negative offsets round-trip
    // unchanged.
    this[intPreferencesKey("epg_offset_minutes")] = settings.epgOffsetMinutes
    this[booleanPreferencesKey("reverse_zap")] = settings.reverseZap
    // Stored by constant name. The reader turns it back with ZapMode.valueOf inside runCatching. A
    // stored name that no longer matches any constant, for example after a constant is renamed or
    // removed, yields null and then the default, rather than an exception.
    this[stringPreferencesKey("zap_mode")] = settings.zapMode.name
    this[booleanPreferencesKey("auto_play_last_channel")] = settings.autoPlayLastChannel
    this[booleanPreferencesKey("remember_last_group")] = settings.rememberLastGroup
    this[booleanPreferencesKey("open_fullscreen_on_select")] = settings.openFullscreenOnSelect
    // Stored as given; a zero or negative value is not altered here, and what it means is left to
    // the code that reads the setting.
    this[intPreferencesKey("info_banner_seconds")] = settings.infoBannerSeconds
    // The refresh intervals and the EPG window on the next lines are stored independently. Nothing
    // here cross-checks them against each other.
    this[intPreferencesKey("playlist_refresh_hours")] = settings.playlistRefreshHours
    this[intPreferencesKey("epg_refresh_hours")] = settings.epgRefreshHours
    this[intPreferencesKey("epg_past_hours")] = settings.epgPastHours
    this[intPreferencesKey("epg_future_days")] = settings.epgFutureDays
    this[booleanPreferencesKey("store_epg_descriptions")] = settings.storeEpgDescriptions
    // The search screen reads this setting when formatting times in its result rows and programme
    // menu.
    this[booleanPreferencesKey("use_24hour_clock")] = settings.use24HourClock
    this[booleanPreferencesKey("auto_reconnect")] = settings.autoReconnect
    // Uses the same name-and-valueOf scheme as zap_mode. Writing the ordinal or toString instead
    // of name would make the reader fall back to the default on every read.
    this[stringPreferencesKey("channel_sort")] = settings.channelSort.name
    this[booleanPreferencesKey("show_in_search")] = settings.showInSearch
    this[booleanPreferencesKey("show_all_channels_group")] = settings.showAllChannelsGroup
    this[booleanPreferencesKey("resume_last_in_preview")] = settings.resumeLastInPreview
    this[booleanPreferencesKey("show_group_counts")] = settings.showGroupCounts
    this[booleanPreferencesKey("small_header")] = settings.smallHeader
    // Stored as a free-form string rather than an enum, so an unknown value passes through this
    // file untouched.
    this[stringPreferencesKey("aspect_mode")] = settings.aspectMode
    this[booleanPreferencesKey("sequential_numbers")] = settings.sequentialNumbers
    this[booleanPreferencesKey("overlay_mode")] = settings.overlayMode
    this[booleanPreferencesKey("start_on_live_tv")] = settings.startOnLiveTv
    this[stringPreferencesKey("start_page")] = settings.startPage
    this[booleanPreferencesKey("catchup_prefer_hls")] = settings.catchupPreferHls
    // Written and read back verbatim, with no transformation in either direction.
    this[stringPreferencesKey("parental_pin")] = settings.parentalPin
    this[booleanPreferencesKey("lock_adult_content")] = settings.lockAdultContent
    this[booleanPreferencesKey("show_quality_badges")] = settings.showQualityBadges
    this[booleanPreferencesKey("match_frame_rate")] = settings.matchFrameRate
    this[booleanPreferencesKey("on_demand_in_streams")] = settings.onDemandInStreams
    this[booleanPreferencesKey("on_demand_addon_posters")] = settings.onDemandAddonPosters
    this[booleanPreferencesKey("group_playlist_headings")] = settings.groupPlaylistHeadings
    // Kept as one string; this file neither splits nor validates it, and any parsing happens
    // wherever the setting is used.
    this[stringPreferencesKey("name_removals")] = settings.nameRemovals
    this[booleanPreferencesKey("developer_tools")] = settings.developerTools
    this[booleanPreferencesKey("browse_by_channel_name")] = settings.browseByChannelName
    this[booleanPreferencesKey("show_playlist_in_info")] = settings.showPlaylistInInfo
    this[booleanPreferencesKey("info_show_clock")] = settings.infoShowClock
    this[booleanPreferencesKey("info_show_description")] = settings.infoShowDescription
    this[booleanPreferencesKey("info_show_chips")] = settings.infoShowChips
    this[booleanPreferencesKey("info_resolution_raw")] = settings.infoResolutionRaw
    this[booleanPreferencesKey("dim_past_programs")] = settings.dimPastPrograms
    this[booleanPreferencesKey("highlight_current_programs")] = settings.highlightCurrentPrograms
    this[booleanPreferencesKey("show_catchup_icon")] = settings.showCatchupIcon
    // Plain Int minutes, stored without bounds like the other numeric settings.
    this[intPreferencesKey("reminder_lead_minutes")] = settings.reminderLeadMinutes
    this[booleanPreferencesKey("show_now_line")] = settings.showNowLine
    this[booleanPreferencesKey("audio_passthrough")] = settings.audioPassthrough
    this[booleanPreferencesKey("show_posters")] = settings.showPosters
    this[booleanPreferencesKey("guide_poster")] = settings.guidePoster
    this[booleanPreferencesKey("vod_merge_duplicates")] = settings.vodMergeDuplicates
    this[booleanPreferencesKey("home_edit_enabled")] = settings.homeEditEnabled
    // The home-row settings on the following lines are independent keys. The enabled flag does not
    // clear the others, so source, title, sort and limit survive being switched off and on.
    this[booleanPreferencesKey("home_row_enabled")] = settings.homeRowEnabled
    this[booleanPreferencesKey("home_row_above_continue_watching")] = settings.homeRowAboveContinueWatching
    this[stringPreferencesKey("home_row_source")] = settings.homeRowSource
    this[stringPreferencesKey("home_row_title")] = settings.homeRowTitle
    this[stringPreferencesKey("home_row_sort")] = settings.homeRowSort
    // No upper or lower bound is applied to the row limit on either write or read.
    this[intPreferencesKey("home_row_limit")] = settings.homeRowLimit
    this[booleanPreferencesKey("home_row_hide_placeholders")] = settings.homeRowHidePlaceholders
    this[booleanPreferencesKey("home_row_opens_guide")] = settings.homeRowOpensGuide
    this[booleanPreferencesKey("home_row_show_next")] = settings.homeRowShowNext
    this[booleanPreferencesKey("home_row_compact")] = settings.homeRowCompact
    // Buffer size and the decoder choices below are strings, so the store accepts any value and
    // only their users interpret them.
    this[stringPreferencesKey("buffer_size")] = settings.bufferSize
    this[stringPreferencesKey("group_sort")] = settings.groupSort
    this[stringPreferencesKey("video_decoder")] = settings.videoDecoder
    this[stringPreferencesKey("audio_decoder")] = settings.audioDecoder
    // The proxy flag, host and port are three separate keys written together, so a host and port
    // entered earlier remain stored while the proxy is disabled.
    this[booleanPreferencesKey("udp_proxy_enabled")] = settings.udpProxyEnabled
    this[stringPreferencesKey("udp_proxy_host")] = settings.udpProxyHost
    // DataStore matches keys by name. Reusing an existing name with a different key type would
    // meet the value already stored under the old type, so a setting whose type changes needs a
    // new key name.
    this[intPreferencesKey("udp_proxy_port")] = settings.udpProxyPort
    // The picture-in-picture settings are kept apart from the main player's. pip_video_decoder is
    // its own key, independent of video_decoder.
    this[booleanPreferencesKey("pip_enabled")] = settings.pipEnabled
    this[stringPreferencesKey("pip_display")] = settings.pipDisplay
    this[stringPreferencesKey("pip_size")] = settings.pipSize
    this[booleanPreferencesKey("pip_sound")] = settings.pipSound
    this[booleanPreferencesKey("pip_auto_on_home")] = settings.pipAutoOnHome
    this[booleanPreferencesKey("pip_show_label")] = settings.pipShowLabel
    // The writes mirror the read order one for one, which keeps the two lists easy to compare. The
    // order of writes itself has no effect on what the store holds.
    this[stringPreferencesKey("pip_video_decoder")] = settings.pipVideoDecoder
}

/** The Kotlin form of the Java class's copy: named settings change, the others keep this instance's values. */
fun LiveTvSettings.copy(
    showInSidebar: Boolean = this.showInSidebar,
    confirmExitByBack: Boolean = this.confirmExitByBack,
    backOpensFullscreen: Boolean = this.backOpensFullscreen,
    showChannelNames: Boolean = this.showChannelNames,
    showChannelNumbers: Boolean = this.showChannelNumbers,
    showChannelLogos: Boolean = this.showChannelLogos,
    logoSource: String = this.logoSource,
    showPreview: Boolean = this.showPreview,
    showProgramDetails: Boolean = this.showProgramDetails,
    showFavoritesGroup: Boolean = this.showFavoritesGroup,
    showRecentGroup: Boolean = this.showRecentGroup,
    compactRows: Boolean = this.compactRows,
    epgOffsetMinutes: Int = this.epgOffsetMinutes,
    reverseZap: Boolean = this.reverseZap,
    zapMode: ZapMode = this.zapMode,
    autoPlayLastChannel: Boolean = this.autoPlayLastChannel,
    rememberLastGroup: Boolean = this.rememberLastGroup,
    openFullscreenOnSelect: Boolean = this.openFullscreenOnSelect,
    infoBannerSeconds: Int = this.infoBannerSeconds,
    playlistRefreshHours: Int = this.playlistRefreshHours,
    epgRefreshHours: Int = this.epgRefreshHours,
    epgPastHours: Int = this.epgPastHours,
    epgFutureDays: Int = this.epgFutureDays,
    storeEpgDescriptions: Boolean = this.storeEpgDescriptions,
    use24HourClock: Boolean = this.use24HourClock,
    autoReconnect: Boolean = this.autoReconnect,
    channelSort: ChannelSort = this.channelSort,
    showInSearch: Boolean = this.showInSearch,
    showAllChannelsGroup: Boolean = this.showAllChannelsGroup,
    resumeLastInPreview: Boolean = this.resumeLastInPreview,
    showGroupCounts: Boolean = this.showGroupCounts,
    smallHeader: Boolean = this.smallHeader,
    aspectMode: String = this.aspectMode,
    sequentialNumbers: Boolean = this.sequentialNumbers,
    overlayMode: Boolean = this.overlayMode,
    startOnLiveTv: Boolean = this.startOnLiveTv,
    startPage: String = this.startPage,
    catchupPreferHls: Boolean = this.catchupPreferHls,
    parentalPin: String = this.parentalPin,
    lockAdultContent: Boolean = this.lockAdultContent,
    showQualityBadges: Boolean = this.showQualityBadges,
    matchFrameRate: Boolean = this.matchFrameRate,
    onDemandInStreams: Boolean = this.onDemandInStreams,
    onDemandAddonPosters: Boolean = this.onDemandAddonPosters,
    groupPlaylistHeadings: Boolean = this.groupPlaylistHeadings,
    nameRemovals: String = this.nameRemovals,
    developerTools: Boolean = this.developerTools,
    browseByChannelName: Boolean = this.browseByChannelName,
    showPlaylistInInfo: Boolean = this.showPlaylistInInfo,
    infoShowClock: Boolean = this.infoShowClock,
    infoShowDescription: Boolean = this.infoShowDescription,
    infoShowChips: Boolean = this.infoShowChips,
    infoResolutionRaw: Boolean = this.infoResolutionRaw,
    dimPastPrograms: Boolean = this.dimPastPrograms,
    highlightCurrentPrograms: Boolean = this.highlightCurrentPrograms,
    showCatchupIcon: Boolean = this.showCatchupIcon,
    reminderLeadMinutes: Int = this.reminderLeadMinutes,
    showNowLine: Boolean = this.showNowLine,
    audioPassthrough: Boolean = this.audioPassthrough,
    showPosters: Boolean = this.showPosters,
    guidePoster: Boolean = this.guidePoster,
    vodMergeDuplicates: Boolean = this.vodMergeDuplicates,
    homeEditEnabled: Boolean = this.homeEditEnabled,
    homeRowEnabled: Boolean = this.homeRowEnabled,
    homeRowAboveContinueWatching: Boolean = this.homeRowAboveContinueWatching,
    homeRowSource: String = this.homeRowSource,
    homeRowTitle: String = this.homeRowTitle,
    homeRowSort: String = this.homeRowSort,
    homeRowLimit: Int = this.homeRowLimit,
    homeRowHidePlaceholders: Boolean = this.homeRowHidePlaceholders,
    homeRowOpensGuide: Boolean = this.homeRowOpensGuide,
    homeRowShowNext: Boolean = this.homeRowShowNext,
    homeRowCompact: Boolean = this.homeRowCompact,
    bufferSize: String = this.bufferSize,
    groupSort: String = this.groupSort,
    videoDecoder: String = this.videoDecoder,
    audioDecoder: String = this.audioDecoder,
    udpProxyEnabled: Boolean = this.udpProxyEnabled,
    udpProxyHost: String = this.udpProxyHost,
    udpProxyPort: Int = this.udpProxyPort,
    pipEnabled: Boolean = this.pipEnabled,
    pipDisplay: String = this.pipDisplay,
    pipSize: String = this.pipSize,
    pipSound: Boolean = this.pipSound,
    pipAutoOnHome: Boolean = this.pipAutoOnHome,
    pipShowLabel: Boolean = this.pipShowLabel,
    pipVideoDecoder: String = this.pipVideoDecoder,
): LiveTvSettings = LiveTvSettings(
    showInSidebar, confirmExitByBack, backOpensFullscreen, showChannelNames, showChannelNumbers,
    showChannelLogos, logoSource, showPreview, showProgramDetails, showFavoritesGroup,
    showRecentGroup, compactRows, epgOffsetMinutes, reverseZap, zapMode, autoPlayLastChannel,
    rememberLastGroup, openFullscreenOnSelect, infoBannerSeconds, playlistRefreshHours,
    epgRefreshHours, epgPastHours, epgFutureDays, storeEpgDescriptions, use24HourClock,
    autoReconnect, channelSort, showInSearch, showAllChannelsGroup, resumeLastInPreview,
    showGroupCounts, smallHeader, aspectMode, sequentialNumbers, overlayMode, startOnLiveTv,
    startPage, catchupPreferHls, parentalPin, lockAdultContent, showQualityBadges, matchFrameRate,
    onDemandInStreams, onDemandAddonPosters, groupPlaylistHeadings, nameRemovals, developerTools,
    browseByChannelName, showPlaylistInInfo, infoShowClock, infoShowDescription, infoShowChips,
    infoResolutionRaw, dimPastPrograms, highlightCurrentPrograms, showCatchupIcon,
    reminderLeadMinutes, showNowLine, audioPassthrough, showPosters, guidePoster,
    vodMergeDuplicates, homeEditEnabled, homeRowEnabled, homeRowAboveContinueWatching,
    homeRowSource, homeRowTitle, homeRowSort, homeRowLimit, homeRowHidePlaceholders,
    homeRowOpensGuide, homeRowShowNext, homeRowCompact, bufferSize, groupSort, videoDecoder,
    audioDecoder, udpProxyEnabled, udpProxyHost, udpProxyPort, pipEnabled, pipDisplay, pipSize,
    pipSound, pipAutoOnHome, pipShowLabel, pipVideoDecoder
)
