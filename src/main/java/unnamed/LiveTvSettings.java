/*
 * Holds a fixed set of display, guide, home-row, playback, proxy and picture-in-picture options as
 * public final fields, with a getter for each. There are three ways to build an instance. The full
 * constructor stores its arguments unchecked. The defaulting constructor swaps arguments for
 * built-in defaults wherever a bit is set in one of three int masks, and the no-arg constructor
 * sets every bit. Changed settings are new instances: copy$default keeps the source's value for
 * each set bit and hands the merged list to copy, which calls the full constructor. equals,
 * hashCode and toString each walk all fields in declaration order, and hashCode dereferences every
 * String and enum field.
 */
package unnamed;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * The class is final, so the instanceof check in equals never meets a subclass and equality stays
 * symmetric.
 */
public final class LiveTvSettings {
   /**
    * First field and first argument everywhere: mask0 bit value 1 gives true in the defaulting
    * constructor and keeps the source value in copy$default. Field order is also the argument
    * order of both constructors and copy, and the order of the checks in equals, hashCode and
    * toString.
    */
   public final boolean showInSidebar;
   /**
    * mask0 bit value 2; defaults to true.
    */
   public final boolean confirmExitByBack;
   /**
    * mask0 bit value 4; defaults to true.
    */
   public final boolean backOpensFullscreen;
   /**
    * mask0 bit value 8; defaults to true.
    */
   public final boolean showChannelNames;
   /**
    * mask0 bit value 16; defaults to true.
    */
   public final boolean showChannelNumbers;
   /**
    * mask0 bit value 32; defaults to true.
    */
   public final boolean showChannelLogos;
   /**
    * mask0 bit value 64; defaults to "playlist". Any string is stored without checks, and so is
    * null when it arrives through the full constructor or with the bit clear.
    */
   public final String logoSource;
   /**
    * mask0 bit value 128; defaults to true.
    */
   public final boolean showPreview;
   /**
    * mask0 bit value 256; defaults to true.
    */
   public final boolean showProgramDetails;
   /**
    * mask0 bit value 512; defaults to true.
    */
   public final boolean showFavoritesGroup;
   /**
    * mask0 bit value 1024; defaults to true.
    */
   public final boolean showRecentGroup;
   /**
    * mask0 bit value 2048; defaults to false, unlike most of the flags around it.
    */
   public final boolean compactRows;
   /**
    * mask0 bit value 4096; defaults to 0. Any int is kept, negative ones included, because no
    * constructor checks a range.
    */
   public final int epgOffsetMinutes;
   /**
    * mask0 bit value 8192; defaults to false.
    */
   public final boolean reverseZap;
   /**
    * mask0 bit value 16384; defaults to ZapMode.GROUP. equals compares it by reference, and
    * hashCode hashes the constant by identity.
    */
   public final ZapMode zapMode;
   /**
    * mask0 bit value 32768; defaults to false.
    */
   public final boolean autoPlayLastChannel;
   /**
    * mask0 bit value 65536; defaults to true.
    */
   public final boolean rememberLastGroup;
   /**
    * mask0 bit value 131072; defaults to false.
    */
   public final boolean openFullscreenOnSelect;
   /**
    * mask0 bit value 262144; defaults to 5. Zero or negative values are stored as given.
    */
   public final int infoBannerSeconds;
   /**
    * mask0 bit value 524288; defaults to 24.
    */
   public final int playlistRefreshHours;
   /**
    * mask0 bit value 1048576; defaults to 12.
    */
   public final int epgRefreshHours;
   /**
    * mask0 bit value 2097152; defaults to 24.
    */
   public final int epgPastHours;
   /**
    * mask0 bit value 4194304; defaults to 3.
    */
   public final int epgFutureDays;
   /**
    * mask0 bit value 8388608; defaults to true.
    */
   public final boolean storeEpgDescriptions;
   /**
    * mask0 bit value 16777216; defaults to false.
    */
   public final boolean use24HourClock;
   /**
    * mask0 bit value 33554432; defaults to true.
    */
   public final boolean autoReconnect;
   /**
    * mask0 bit value 67108864; defaults to ChannelSort.PLAYLIST. This is an enum and is kept apart
    * from the String groupSort.
    */
   public final ChannelSort channelSort;
   /**
    * mask0 bit value 134217728; defaults to true.
    */
   public final boolean showInSearch;
   /**
    * mask0 bit value 268435456; defaults to true.
    */
   public final boolean showAllChannelsGroup;
   /**
    * mask0 bit value 536870912; defaults to true.
    */
   public final boolean resumeLastInPreview;
   /**
    * mask0 bit value 1073741824; defaults to true.
    */
   public final boolean showGroupCounts;
   /**
    * Last member of mask0, selected by its sign bit Integer.MIN_VALUE; defaults to false.
    */
   public final boolean smallHeader;
   /**
    * First member of mask1, bit value 1; defaults to "ORIGINAL", the only upper-case string
    * default in the class.
    */
   public final String aspectMode;
   /**
    * mask1 bit value 2; defaults to false.
    */
   public final boolean sequentialNumbers;
   /**
    * mask1 bit value 4; defaults to true.
    */
   public final boolean overlayMode;
   /**
    * mask1 bit value 8; defaults to false.
    */
   public final boolean startOnLiveTv;
   /**
    * mask1 bit value 16; defaults to an empty string.
    */
   public final String startPage;
   /**
    * mask1 bit value 32; defaults to true.
    */
   public final boolean catchupPreferHls;
   /**
    * mask1 bit value 64; defaults to an empty string. It is held as a plain String, compared by
    * content in equals and printed in full by toString.
    */
   public final String parentalPin;
   /**
    * mask1 bit value 128; defaults to true.
    */
   public final boolean lockAdultContent;
   /**
    * mask1 bit value 256; defaults to true.
    */
   public final boolean showQualityBadges;
   /**
    * mask1 bit value 512; defaults to false.
    */
   public final boolean matchFrameRate;
   /**
    * mask1 bit value 1024; defaults to true.
    */
   public final boolean onDemandInStreams;
   /**
    * mask1 bit value 2048; defaults to true.
    */
   public final boolean onDemandAddonPosters;
   /**
    * mask1 bit value 4096; defaults to false.
    */
   public final boolean groupPlaylistHeadings;
   /**
    * mask1 bit value 8192; defaults to an empty string. It is kept as one string, and nothing here
    * splits or parses it.
    */
   public final String nameRemovals;
   /**
    * mask1 bit value 16384; defaults to false.
    */
   public final boolean developerTools;
   /**
    * mask1 bit value 32768; defaults to false.
    */
   public final boolean browseByChannelName;
   /**
    * mask1 bit value 65536; defaults to true.
    */
   public final boolean showPlaylistInInfo;
   /**
    * mask1 bit value 131072; defaults to true.
    */
   public final boolean infoShowClock;
   /**
    * mask1 bit value 262144; defaults to true.
    */
   public final boolean infoShowDescription;
   /**
    * mask1 bit value 524288; defaults to true.
    */
   public final boolean infoShowChips;
   /**
    * mask1 bit value 1048576; defaults to false.
    */
   public final boolean infoResolutionRaw;
   /**
    * mask1 bit value 2097152; defaults to true.
    */
   public final boolean dimPastPrograms;
   /**
    * mask1 bit value 4194304; defaults to true.
    */
   public final boolean highlightCurrentPrograms;
   /**
    * mask1 bit value 8388608; defaults to true.
    */
   public final boolean showCatchupIcon;
   /**
    * mask1 bit value 16777216; defaults to 1. Any int is stored, with no lower or upper bound.
    */
   public final int reminderLeadMinutes;
   /**
    * mask1 bit value 33554432; defaults to true.
    */
   public final boolean showNowLine;
   /**
    * mask1 bit value 67108864; defaults to true.
    */
   public final boolean audioPassthrough;
   /**
    * mask1 bit value 134217728; defaults to true.
    */
   public final boolean showPosters;
   /**
    * mask1 bit value 268435456; defaults to false.
    */
   public final boolean guidePoster;
   /**
    * mask1 bit value 536870912; defaults to true.
    */
   public final boolean vodMergeDuplicates;
   /**
    * mask1 bit value 1073741824; defaults to false.
    */
   public final boolean homeEditEnabled;
   /**
    * Last member of mask1, selected by its sign bit Integer.MIN_VALUE; defaults to true.
    */
   public final boolean homeRowEnabled;
   /**
    * First member of mask2, bit value 1; defaults to false.
    */
   public final boolean homeRowAboveContinueWatching;
   /**
    * mask2 bit value 2; defaults to "favorites".
    */
   public final String homeRowSource;
   /**
    * mask2 bit value 4; defaults to an empty string.
    */
   public final String homeRowTitle;
   /**
    * mask2 bit value 8; defaults to "yours".
    */
   public final String homeRowSort;
   /**
    * mask2 bit value 16; defaults to 20. Zero and negative limits are stored unchanged, because
    * nothing clamps them.
    */
   public final int homeRowLimit;
   /**
    * mask2 bit value 32; defaults to true.
    */
   public final boolean homeRowHidePlaceholders;
   /**
    * mask2 bit value 64; defaults to false.
    */
   public final boolean homeRowOpensGuide;
   /**
    * mask2 bit value 128; defaults to false.
    */
   public final boolean homeRowShowNext;
   /**
    * mask2 bit value 256; defaults to false.
    */
   public final boolean homeRowCompact;

   /**
    * mask2 bit value 512; defaults to "normal". It is a free-form string, not an enum, so an
    * unknown name is stored as readily as a known one.
    */
   public final String bufferSize;
   /**
    * mask2 bit value 1024; defaults to "custom".
    */
   public final String groupSort;
   /**
    * mask2 bit value 2048; defaults to "auto". It is independent of pipVideoDecoder, which has its
    * own bit and value.
    */
   public final String videoDecoder;
   /**
    * mask2 bit value 4096; defaults to "auto".
    */
   public final String audioDecoder;
   /**
    * mask2 bit value 8192; defaults to false. It is stored separately from host and port, which
    * keep their values whatever this flag holds.
    */
   public final boolean udpProxyEnabled;
   /**
    * mask2 bit value 16384; defaults to an empty string.
    */
   public final String udpProxyHost;
   /**
    * mask2 bit value 32768; defaults to 4022. It is a plain int, so values outside the usual port
    * range are stored without complaint.
    */
   public final int udpProxyPort;

   // Picture-in-Picture.
   public final boolean pipEnabled;
   /**
    * mask2 bit value 131072; defaults to "bottom_right".
    */
   public final String pipDisplay;
   /**
    * mask2 bit value 262144; defaults to "medium".
    */
   public final String pipSize;
   /**
    * mask2 bit value 524288; defaults to false.
    */
   public final boolean pipSound;
   /**
    * mask2 bit value 1048576; defaults to false.
    */
   public final boolean pipAutoOnHome;
   /**
    * mask2 bit value 2097152; defaults to true.
    */
   public final boolean pipShowLabel;
   /**
    * Last field and last argument, mask2 bit value 4194304 (bit 22, the highest bit any mask code
    * reads); defaults to "auto".
    */
   public final String pipVideoDecoder;

   /** Every setting at its default, as the Kotlin callers write LiveTvSettings(). */
   public LiveTvSettings() {
      // Passes false, zero or null placeholders for every value and -1 for all three masks. -1 has
      // all 32 bits set, so the defaulting constructor throws away each placeholder and uses its
      // built-in value, for example logoSource "playlist", infoBannerSeconds 5 and udpProxyPort
      // 4022. The extra high bits of mask2 are set too but never read. The null marker only picks
      // that overload.
      this(false, false, false, false, false, false, null, false, false, false, false, false, 0, false, null, false, false, false, 0, 0, 0, 0, 0, false, false, false, null, false, false, false, false, false, null, false, false, false, null, false, null, false, false, false, false, false, false, null, false, false, false, false, false, false, false, false, false, false, 0, false, false, false, false, false, false, false, false, null, null, null, 0, false, false, false, false, null, null, null, null, false, null, 0, false, null, null, false, false, false, null, -1, -1, -1, null);
   }

   /**
    * Stores each argument exactly as passed, with no null, range or string-value check; both the
    * defaulting constructor and copy end up here. A null String or enum passed in is kept, and
    * hashCode later throws NullPointerException on it.
    */
   public LiveTvSettings(boolean showInSidebar, boolean confirmExitByBack, boolean backOpensFullscreen, boolean showChannelNames, boolean showChannelNumbers, boolean showChannelLogos, String logoSource, boolean showPreview, boolean showProgramDetails, boolean showFavoritesGroup, boolean showRecentGroup, boolean compactRows, int epgOffsetMinutes, boolean reverseZap, ZapMode zapMode, boolean autoPlayLastChannel, boolean rememberLastGroup, boolean openFullscreenOnSelect, int infoBannerSeconds, int playlistRefreshHours, int epgRefreshHours, int epgPastHours, int epgFutureDays, boolean storeEpgDescriptions, boolean use24HourClock, boolean autoReconnect, ChannelSort channelSort, boolean showInSearch, boolean showAllChannelsGroup, boolean resumeLastInPreview, boolean showGroupCounts, boolean smallHeader, String aspectMode, boolean sequentialNumbers, boolean overlayMode, boolean startOnLiveTv, String startPage, boolean catchupPreferHls, String parentalPin, boolean lockAdultContent, boolean showQualityBadges, boolean matchFrameRate, boolean onDemandInStreams, boolean onDemandAddonPosters, boolean groupPlaylistHeadings, String nameRemovals, boolean developerTools, boolean browseByChannelName, boolean showPlaylistInInfo, boolean infoShowClock, boolean infoShowDescription, boolean infoShowChips, boolean infoResolutionRaw, boolean dimPastPrograms, boolean highlightCurrentPrograms, boolean showCatchupIcon, int reminderLeadMinutes, boolean showNowLine, boolean audioPassthrough, boolean showPosters, boolean guidePoster, boolean vodMergeDuplicates, boolean homeEditEnabled, boolean homeRowEnabled, boolean homeRowAboveContinueWatching, String homeRowSource, String homeRowTitle, String homeRowSort, int homeRowLimit, boolean homeRowHidePlaceholders, boolean homeRowOpensGuide, boolean homeRowShowNext, boolean homeRowCompact, String bufferSize, String groupSort, String videoDecoder, String audioDecoder, boolean udpProxyEnabled, String udpProxyHost, int udpProxyPort, boolean pipEnabled, String pipDisplay, String pipSize, boolean pipSound, boolean pipAutoOnHome, boolean pipShowLabel, String pipVideoDecoder) {
      super();
      // Assignments follow declaration order; any new field needs a matching parameter in the same
      // position in copy and copy$default, and a new mask bit.
      this.showInSidebar = showInSidebar;
      this.confirmExitByBack = confirmExitByBack;
      this.backOpensFullscreen = backOpensFullscreen;
      this.showChannelNames = showChannelNames;
      this.showChannelNumbers = showChannelNumbers;
      this.showChannelLogos = showChannelLogos;
      this.logoSource = logoSource;
      this.showPreview = showPreview;
      this.showProgramDetails = showProgramDetails;
      this.showFavoritesGroup = showFavoritesGroup;
      this.showRecentGroup = showRecentGroup;
      this.compactRows = compactRows;
      this.epgOffsetMinutes = epgOffsetMinutes;
      this.reverseZap = reverseZap;
      this.zapMode = zapMode;
      this.autoPlayLastChannel = autoPlayLastChannel;
      this.rememberLastGroup = rememberLastGroup;
      this.openFullscreenOnSelect = openFullscreenOnSelect;
      this.infoBannerSeconds = infoBannerSeconds;
      this.playlistRefreshHours = playlistRefreshHours;
      this.epgRefreshHours = epgRefreshHours;
      this.epgPastHours = epgPastHours;
      this.epgFutureDays = epgFutureDays;
      this.storeEpgDescriptions = storeEpgDescriptions;
      this.use24HourClock = use24HourClock;
      this.autoReconnect = autoReconnect;
      this.channelSort = channelSort;
      this.showInSearch = showInSearch;
      this.showAllChannelsGroup = showAllChannelsGroup;
      this.resumeLastInPreview = resumeLastInPreview;
      this.showGroupCounts = showGroupCounts;
      this.smallHeader = smallHeader;
      this.aspectMode = aspectMode;
      this.sequentialNumbers = sequentialNumbers;
      this.overlayMode = overlayMode;
      this.startOnLiveTv = startOnLiveTv;
      this.startPage = startPage;
      this.catchupPreferHls = catchupPreferHls;
      this.parentalPin = parentalPin;
      this.lockAdultContent = lockAdultContent;
      this.showQualityBadges = showQualityBadges;
      this.matchFrameRate = matchFrameRate;
      this.onDemandInStreams = onDemandInStreams;
      this.onDemandAddonPosters = onDemandAddonPosters;
      this.groupPlaylistHeadings = groupPlaylistHeadings;
      this.nameRemovals = nameRemovals;
      this.developerTools = developerTools;
      this.browseByChannelName = browseByChannelName;
      this.showPlaylistInInfo = showPlaylistInInfo;
      this.infoShowClock = infoShowClock;
      this.infoShowDescription = infoShowDescription;
      this.infoShowChips = infoShowChips;
      this.infoResolutionRaw = infoResolutionRaw;
      this.dimPastPrograms = dimPastPrograms;
      this.highlightCurrentPrograms = highlightCurrentPrograms;
      this.showCatchupIcon = showCatchupIcon;
      this.reminderLeadMinutes = reminderLeadMinutes;
      this.showNowLine = showNowLine;
      this.audioPassthrough = audioPassthrough;
      this.showPosters = showPosters;
      this.guidePoster = guidePoster;
      this.vodMergeDuplicates = vodMergeDuplicates;
      this.homeEditEnabled = homeEditEnabled;
      this.homeRowEnabled = homeRowEnabled;
      this.homeRowAboveContinueWatching = homeRowAboveContinueWatching;
      this.homeRowSource = homeRowSource;
      this.homeRowTitle = homeRowTitle;
      this.homeRowSort = homeRowSort;
      this.homeRowLimit = homeRowLimit;
      this.homeRowHidePlaceholders = homeRowHidePlaceholders;
      this.homeRowOpensGuide = homeRowOpensGuide;
      this.homeRowShowNext = homeRowShowNext;
      this.homeRowCompact = homeRowCompact;
      this.bufferSize = bufferSize;
      this.groupSort = groupSort;
      this.videoDecoder = videoDecoder;
      this.audioDecoder = audioDecoder;
      this.udpProxyEnabled = udpProxyEnabled;
      this.udpProxyHost = udpProxyHost;
      this.udpProxyPort = udpProxyPort;
      this.pipEnabled = pipEnabled;
      this.pipDisplay = pipDisplay;
      this.pipSize = pipSize;
      this.pipSound = pipSound;
      this.pipAutoOnHome = pipAutoOnHome;
      this.pipShowLabel = pipShowLabel;
      this.pipVideoDecoder = pipVideoDecoder;
   }

   // Each set bit in the masks replaces the matching argument with its default value.
   public LiveTvSettings(boolean showInSidebar, boolean confirmExitByBack, boolean backOpensFullscreen, boolean showChannelNames, boolean showChannelNumbers, boolean showChannelLogos, String logoSource, boolean showPreview, boolean showProgramDetails, boolean showFavoritesGroup, boolean showRecentGroup, boolean compactRows, int epgOffsetMinutes, boolean reverseZap, ZapMode zapMode, boolean autoPlayLastChannel, boolean rememberLastGroup, boolean openFullscreenOnSelect, int infoBannerSeconds, int playlistRefreshHours, int epgRefreshHours, int epgPastHours, int epgFutureDays, boolean storeEpgDescriptions, boolean use24HourClock, boolean autoReconnect, ChannelSort channelSort, boolean showInSearch, boolean showAllChannelsGroup, boolean resumeLastInPreview, boolean showGroupCounts, boolean smallHeader, String aspectMode, boolean sequentialNumbers, boolean overlayMode, boolean startOnLiveTv, String startPage, boolean catchupPreferHls, String parentalPin, boolean lockAdultContent, boolean showQualityBadges, boolean matchFrameRate, boolean onDemandInStreams, boolean onDemandAddonPosters, boolean groupPlaylistHeadings, String nameRemovals, boolean developerTools, boolean browseByChannelName, boolean showPlaylistInInfo, boolean infoShowClock, boolean infoShowDescription, boolean infoShowChips, boolean infoResolutionRaw, boolean dimPastPrograms, boolean highlightCurrentPrograms, boolean showCatchupIcon, int reminderLeadMinutes, boolean showNowLine, boolean audioPassthrough, boolean showPosters, boolean guidePoster, boolean vodMergeDuplicates, boolean homeEditEnabled, boolean homeRowEnabled, boolean homeRowAboveContinueWatching, String homeRowSource, String homeRowTitle, String homeRowSort, int homeRowLimit, boolean homeRowHidePlaceholders, boolean homeRowOpensGuide, boolean homeRowShowNext, boolean homeRowCompact, String bufferSize, String groupSort, String videoDecoder, String audioDecoder, boolean udpProxyEnabled, String udpProxyHost, int udpProxyPort, boolean pipEnabled, String pipDisplay, String pipSize, boolean pipSound, boolean pipAutoOnHome, boolean pipShowLabel, String pipVideoDecoder, int mask0, int mask1, int mask2, DefaultConstructorMarker marker) {
      // The argument at index n (counting from 0) is governed by bit value 2 to the power (n mod
      // 32) in mask number n / 32. So mask0 covers showInSidebar to smallHeader, mask1 covers
      // aspectMode to homeRowEnabled, and mask2 covers homeRowAboveContinueWatching to
      // pipVideoDecoder. Bit 31 is written Integer.MIN_VALUE, since 1 << 31 is negative as an int.
      // Example: mask0 = 64, mask1 = 0, mask2 = 32768 replaces only logoSource with "playlist" and
      // udpProxyPort with 4022. The marker is never read.
      this((mask0 & 1) != 0 ? true : showInSidebar,
         (mask0 & 2) != 0 ? true : confirmExitByBack,
         (mask0 & 4) != 0 ? true : backOpensFullscreen,
         (mask0 & 8) != 0 ? true : showChannelNames,
         (mask0 & 16) != 0 ? true : showChannelNumbers,
         (mask0 & 32) != 0 ? true : showChannelLogos,
         (mask0 & 64) != 0 ? "playlist" : logoSource,
         (mask0 & 128) != 0 ? true : showPreview,
         (mask0 & 256) != 0 ? true : showProgramDetails,
         (mask0 & 512) != 0 ? true : showFavoritesGroup,
         (mask0 & 1024) != 0 ? true : showRecentGroup,
         (mask0 & 2048) != 0 ? false : compactRows,
         (mask0 & 4096) != 0 ? 0 : epgOffsetMinutes,
         (mask0 & 8192) != 0 ? false : reverseZap,
         (mask0 & 16384) != 0 ? ZapMode.GROUP : zapMode,
         (mask0 & 32768) != 0 ? false : autoPlayLastChannel,
         (mask0 & 65536) != 0 ? true : rememberLastGroup,
         (mask0 & 131072) != 0 ? false : openFullscreenOnSelect,
         (mask0 & 262144) != 0 ? 5 : infoBannerSeconds,
         (mask0 & 524288) != 0 ? 24 : playlistRefreshHours,
         (mask0 & 1048576) != 0 ? 12 : epgRefreshHours,
         (mask0 & 2097152) != 0 ? 24 : epgPastHours,
         (mask0 & 4194304) != 0 ? 3 : epgFutureDays,
         (mask0 & 8388608) != 0 ? true : storeEpgDescriptions,
         (mask0 & 16777216) != 0 ? false : use24HourClock,
         (mask0 & 33554432) != 0 ? true : autoReconnect,
         (mask0 & 67108864) != 0 ? ChannelSort.PLAYLIST : channelSort,
         (mask0 & 134217728) != 0 ? true : showInSearch,
         (mask0 & 268435456) != 0 ? true : showAllChannelsGroup,
         (mask0 & 536870912) != 0 ? true : resumeLastInPreview,
         (mask0 & 1073741824) != 0 ? true : showGroupCounts,
         (mask0 & Integer.MIN_VALUE) != 0 ? false : smallHeader,
         (mask1 & 1) != 0 ? "ORIGINAL" : aspectMode,
         (mask1 & 2) != 0 ? false : sequentialNumbers,
         (mask1 & 4) != 0 ? true : overlayMode,
         (mask1 & 8) != 0 ? false : startOnLiveTv,
         (mask1 & 16) != 0 ? "" : startPage,
         (mask1 & 32) != 0 ? true : catchupPreferHls,
         (mask1 & 64) != 0 ? "" : parentalPin,
         (mask1 & 128) != 0 ? true : lockAdultContent,
         (mask1 & 256) != 0 ? true : showQualityBadges,
         (mask1 & 512) != 0 ? false : matchFrameRate,
         (mask1 & 1024) != 0 ? true : onDemandInStreams,
         (mask1 & 2048) != 0 ? true : onDemandAddonPosters,
         (mask1 & 4096) != 0 ? false : groupPlaylistHeadings,
         (mask1 & 8192) != 0 ? "" : nameRemovals,
         (mask1 & 16384) != 0 ? false : developerTools,
         (mask1 & 32768) != 0 ? false : browseByChannelName,
         (mask1 & 65536) != 0 ? true : showPlaylistInInfo,
         (mask1 & 131072) != 0 ? true : infoShowClock,
         (mask1 & 262144) != 0 ? true : infoShowDescription,
         (mask1 & 524288) != 0 ? true : infoShowChips,
         (mask1 & 1048576) != 0 ? false : infoResolutionRaw,
         (mask1 & 2097152) != 0 ? true : dimPastPrograms,
         (mask1 & 4194304) != 0 ? true : highlightCurrentPrograms,
         (mask1 & 8388608) != 0 ? true : showCatchupIcon,
         (mask1 & 16777216) != 0 ? 1 : reminderLeadMinutes,
         (mask1 & 33554432) != 0 ? true : showNowLine,
         (mask1 & 67108864) != 0 ? true : audioPassthrough,
         (mask1 & 134217728) != 0 ? true : showPosters,
         (mask1 & 268435456) != 0 ? false : guidePoster,
         (mask1 & 536870912) != 0 ? true : vodMergeDuplicates,
         (mask1 & 1073741824) != 0 ? false : homeEditEnabled,
         (mask1 & Integer.MIN_VALUE) != 0 ? true : homeRowEnabled,
         (mask2 & 1) != 0 ? false : homeRowAboveContinueWatching,
         (mask2 & 2) != 0 ? "favorites" : homeRowSource,
         (mask2 & 4) != 0 ? "" : homeRowTitle,
         (mask2 & 8) != 0 ? "yours" : homeRowSort,
         (mask2 & 16) != 0 ? 20 : homeRowLimit,
         (mask2 & 32) != 0 ? true : homeRowHidePlaceholders,
         (mask2 & 64) != 0 ? false : homeRowOpensGuide,
         (mask2 & 128) != 0 ? false : homeRowShowNext,
         (mask2 & 256) != 0 ? false : homeRowCompact,
         (mask2 & 512) != 0 ? "normal" : bufferSize,
         (mask2 & 1024) != 0 ? "custom" : groupSort,
         (mask2 & 2048) != 0 ? "auto" : videoDecoder,
         (mask2 & 4096) != 0 ? "auto" : audioDecoder,
         (mask2 & 8192) != 0 ? false : udpProxyEnabled,
         (mask2 & 16384) != 0 ? "" : udpProxyHost,
         (mask2 & 32768) != 0 ? 4022 : udpProxyPort,
         (mask2 & 65536) != 0 ? false : pipEnabled,
         (mask2 & 131072) != 0 ? "bottom_right" : pipDisplay,
         (mask2 & 262144) != 0 ? "medium" : pipSize,
         (mask2 & 524288) != 0 ? false : pipSound,
         (mask2 & 1048576) != 0 ? false : pipAutoOnHome,
         (mask2 & 2097152) != 0 ? true : pipShowLabel,
         (mask2 & 4194304) != 0 ? "auto" : pipVideoDecoder);
   }

   public final boolean getShowInSidebar() {
      return this.showInSidebar;
   }

   public final boolean getConfirmExitByBack() {
      return this.confirmExitByBack;
   }

   public final boolean getShowChannelNames() {
      return this.showChannelNames;
   }

   public final boolean getShowChannelNumbers() {
      return this.showChannelNumbers;
   }

   public final boolean getShowChannelLogos() {
      return this.showChannelLogos;
   }

   /**
    * Returns the stored reference as is; no default is applied on read, so a null passed through
    * the full constructor or copy comes back as null.
    */
   public final String getLogoSource() {
      return this.logoSource;
   }

   public final boolean getShowProgramDetails() {
      return this.showProgramDetails;
   }

   public final boolean getShowFavoritesGroup() {
      return this.showFavoritesGroup;
   }

   public final boolean getShowRecentGroup() {
      return this.showRecentGroup;
   }

   /**
    * Can return null if the instance was built with the mask bit clear and a null argument; a
    * switch over a null enum throws NullPointerException.
    */
   public final ZapMode getZapMode() {
      return this.zapMode;
   }

   public final boolean getShowInSearch() {
      return this.showInSearch;
   }

   public final boolean getShowAllChannelsGroup() {
      return this.showAllChannelsGroup;
   }

   public final boolean getDeveloperTools() {
      return this.developerTools;
   }

   public final boolean getShowPlaylistInInfo() {
      return this.showPlaylistInInfo;
   }

   public final boolean getShowNowLine() {
      return this.showNowLine;
   }

   public final boolean getVodMergeDuplicates() {
      return this.vodMergeDuplicates;
   }

   public final boolean getHomeEditEnabled() {
      return this.homeEditEnabled;
   }

   /**
    * Returns whatever string was stored; the only value this class supplies itself is "favorites".
    */
   public final String getHomeRowSource() {
      return this.homeRowSource;
   }

   /**
    * An empty string is the built-in value, and it is returned untrimmed and unchanged.
    */
   public final String getHomeRowTitle() {
      return this.homeRowTitle;
   }

   /**
    * Returns the raw string, unchecked against any list of sort names.
    */
   public final String getHomeRowSort() {
      return this.homeRowSort;
   }

   public final boolean getHomeRowShowNext() {
      return this.homeRowShowNext;
   }

   public final boolean getHomeRowCompact() {
      return this.homeRowCompact;
   }

   /**
    * Returns the raw string; equals compares it case-sensitively by content.
    */
   public final String getBufferSize() {
      return this.bufferSize;
   }

   /**
    * String counterpart to the ChannelSort enum, returned without any mapping.
    */
   public final String getGroupSort() {
      return this.groupSort;
   }

   /**
    * Read separately from getPipVideoDecoder; the two can differ even though both default to
    * "auto".
    */
   public final String getVideoDecoder() {
      return this.videoDecoder;
   }

   public final boolean getUdpProxyEnabled() {
      return this.udpProxyEnabled;
   }

   /**
    * Returns the stored host text, not resolved or validated here.
    */
   public final String getUdpProxyHost() {
      return this.udpProxyHost;
   }

   /**
    * Returns the int unchanged; this class enforces no port range.
    */
   public final int getUdpProxyPort() {
      return this.udpProxyPort;
   }

   public final boolean getPipEnabled() {
      return this.pipEnabled;
   }

   /**
    * Returns the stored position string; only "bottom_right" is ever supplied by this class.
    */
   public final String getPipDisplay() {
      return this.pipDisplay;
   }

   public final boolean getPipAutoOnHome() {
      return this.pipAutoOnHome;
   }

   public final boolean getShowQualityBadges() {
      return this.showQualityBadges;
   }

   public final boolean getShowPreview() {
      return this.showPreview;
   }

   public final boolean getShowGroupCounts() {
      return this.showGroupCounts;
   }

   /**
    * Returned as stored; zero and negative values pass through, because no constructor clamps
    * them.
    */
   public final int getInfoBannerSeconds() {
      return this.infoBannerSeconds;
   }

   public final boolean getResumeLastInPreview() {
      return this.resumeLastInPreview;
   }

   public final boolean getSmallHeader() {
      return this.smallHeader;
   }

   public final boolean getStartOnLiveTv() {
      return this.startOnLiveTv;
   }

   /**
    * Returns the stored text, empty by default, with no check that it names a real page.
    */
   public final String getStartPage() {
      return this.startPage;
   }

   public final boolean getOverlayMode() {
      return this.overlayMode;
   }

   /**
    * equals compares this value case-sensitively, so "original" and "ORIGINAL" count as different
    * settings.
    */
   public final String getAspectMode() {
      return this.aspectMode;
   }

   public final boolean getBrowseByChannelName() {
      return this.browseByChannelName;
   }

   public final boolean getGroupPlaylistHeadings() {
      return this.groupPlaylistHeadings;
   }

   public final boolean getOpenFullscreenOnSelect() {
      return this.openFullscreenOnSelect;
   }

   public final boolean getStoreEpgDescriptions() {
      return this.storeEpgDescriptions;
   }

   /**
    * Returns the single stored string; splitting it into parts is left to callers.
    */
   public final String getNameRemovals() {
      return this.nameRemovals;
   }

   public final boolean getShowCatchupIcon() {
      return this.showCatchupIcon;
   }

   public final boolean getUse24HourClock() {
      return this.use24HourClock;
   }

   public final boolean getInfoShowClock() {
      return this.infoShowClock;
   }

   public final boolean getInfoShowDescription() {
      return this.infoShowDescription;
   }

   public final boolean getInfoShowChips() {
      return this.infoShowChips;
   }

   public final boolean getInfoResolutionRaw() {
      return this.infoResolutionRaw;
   }

   /**
    * Returns the stored text itself; toString also prints it in full.
    */
   public final String getParentalPin() {
      return this.parentalPin;
   }

   public final boolean getLockAdultContent() {
      return this.lockAdultContent;
   }

   public final boolean getShowPosters() {
      return this.showPosters;
   }

   public final boolean getGuidePoster() {
      return this.guidePoster;
   }

   public final boolean getOnDemandInStreams() {
      return this.onDemandInStreams;
   }

   public final boolean getOnDemandAddonPosters() {
      return this.onDemandAddonPosters;
   }

   public final boolean getMatchFrameRate() {
      return this.matchFrameRate;
   }

   public final boolean getDimPastPrograms() {
      return this.dimPastPrograms;
   }

   public final boolean getHighlightCurrentPrograms() {
      return this.highlightCurrentPrograms;
   }

   public final boolean getAutoReconnect() {
      return this.autoReconnect;
   }

   public final boolean getHomeRowAboveContinueWatching() {
      return this.homeRowAboveContinueWatching;
   }

   public final boolean getHomeRowOpensGuide() {
      return this.homeRowOpensGuide;
   }

   public final boolean getHomeRowEnabled() {
      return this.homeRowEnabled;
   }

   public final boolean getHomeRowHidePlaceholders() {
      return this.homeRowHidePlaceholders;
   }

   /**
    * Returned as stored, so a caller using it as a count gets whatever int was passed, zero or
    * negative included.
    */
   public final int getHomeRowLimit() {
      return this.homeRowLimit;
   }

   public final boolean getBackOpensFullscreen() {
      return this.backOpensFullscreen;
   }

   public final boolean getCompactRows() {
      return this.compactRows;
   }

   /**
    * Can be negative; no sign or range rule is applied by this class.
    */
   public final int getEpgOffsetMinutes() {
      return this.epgOffsetMinutes;
   }

   public final boolean getReverseZap() {
      return this.reverseZap;
   }

   public final boolean getAutoPlayLastChannel() {
      return this.autoPlayLastChannel;
   }

   public final boolean getRememberLastGroup() {
      return this.rememberLastGroup;
   }

   /**
    * Returned unchanged; only the defaulting path supplies the value 24.
    */
   public final int getPlaylistRefreshHours() {
      return this.playlistRefreshHours;
   }

   /**
    * Returned unchanged; the built-in value is 12.
    */
   public final int getEpgRefreshHours() {
      return this.epgRefreshHours;
   }

   /**
    * Returned unchanged; the built-in value is 24.
    */
   public final int getEpgPastHours() {
      return this.epgPastHours;
   }

   /**
    * Returned unchanged; the built-in value is 3.
    */
   public final int getEpgFutureDays() {
      return this.epgFutureDays;
   }

   /**
    * Can be null under the same conditions as getZapMode.
    */
   public final ChannelSort getChannelSort() {
      return this.channelSort;
   }

   public final boolean getSequentialNumbers() {
      return this.sequentialNumbers;
   }

   public final boolean getCatchupPreferHls() {
      return this.catchupPreferHls;
   }

   /**
    * Returned unchanged; the built-in value is 1.
    */
   public final int getReminderLeadMinutes() {
      return this.reminderLeadMinutes;
   }

   public final boolean getAudioPassthrough() {
      return this.audioPassthrough;
   }

   /**
    * Independent of getVideoDecoder; both hold their own string.
    */
   public final String getAudioDecoder() {
      return this.audioDecoder;
   }

   /**
    * Returns the stored size name; only "medium" is supplied here.
    */
   public final String getPipSize() {
      return this.pipSize;
   }

   public final boolean getPipSound() {
      return this.pipSound;
   }

   public final boolean getPipShowLabel() {
      return this.pipShowLabel;
   }

   /**
    * Last getter; it returns the value of mask2 bit value 4194304, the highest bit any mask uses.
    */
   public final String getPipVideoDecoder() {
      return this.pipVideoDecoder;
   }

   /**
    * Builds a new instance straight through the full constructor from the arguments alone. No
    * field of the receiver is read and no default is applied, so every value must be supplied, and
    * a null String or enum is stored as given.
    */
   public final LiveTvSettings copy(boolean showInSidebar, boolean confirmExitByBack, boolean backOpensFullscreen, boolean showChannelNames, boolean showChannelNumbers, boolean showChannelLogos, String logoSource, boolean showPreview, boolean showProgramDetails, boolean showFavoritesGroup, boolean showRecentGroup, boolean compactRows, int epgOffsetMinutes, boolean reverseZap, ZapMode zapMode, boolean autoPlayLastChannel, boolean rememberLastGroup, boolean openFullscreenOnSelect, int infoBannerSeconds, int playlistRefreshHours, int epgRefreshHours, int epgPastHours, int epgFutureDays, boolean storeEpgDescriptions, boolean use24HourClock, boolean autoReconnect, ChannelSort channelSort, boolean showInSearch, boolean showAllChannelsGroup, boolean resumeLastInPreview, boolean showGroupCounts, boolean smallHeader, String aspectMode, boolean sequentialNumbers, boolean overlayMode, boolean startOnLiveTv, String startPage, boolean catchupPreferHls, String parentalPin, boolean lockAdultContent, boolean showQualityBadges, boolean matchFrameRate, boolean onDemandInStreams, boolean onDemandAddonPosters, boolean groupPlaylistHeadings, String nameRemovals, boolean developerTools, boolean browseByChannelName, boolean showPlaylistInInfo, boolean infoShowClock, boolean infoShowDescription, boolean infoShowChips, boolean infoResolutionRaw, boolean dimPastPrograms, boolean highlightCurrentPrograms, boolean showCatchupIcon, int reminderLeadMinutes, boolean showNowLine, boolean audioPassthrough, boolean showPosters, boolean guidePoster, boolean vodMergeDuplicates, boolean homeEditEnabled, boolean homeRowEnabled, boolean homeRowAboveContinueWatching, String homeRowSource, String homeRowTitle, String homeRowSort, int homeRowLimit, boolean homeRowHidePlaceholders, boolean homeRowOpensGuide, boolean homeRowShowNext, boolean homeRowCompact, String bufferSize, String groupSort, String videoDecoder, String audioDecoder, boolean udpProxyEnabled, String udpProxyHost, int udpProxyPort, boolean pipEnabled, String pipDisplay, String pipSize, boolean pipSound, boolean pipAutoOnHome, boolean pipShowLabel, String pipVideoDecoder) {
      return new LiveTvSettings(showInSidebar, confirmExitByBack, backOpensFullscreen, showChannelNames, showChannelNumbers, showChannelLogos, logoSource, showPreview, showProgramDetails, showFavoritesGroup, showRecentGroup, compactRows, epgOffsetMinutes, reverseZap, zapMode, autoPlayLastChannel, rememberLastGroup, openFullscreenOnSelect, infoBannerSeconds, playlistRefreshHours, epgRefreshHours, epgPastHours, epgFutureDays, storeEpgDescriptions, use24HourClock, autoReconnect, channelSort, showInSearch, showAllChannelsGroup, resumeLastInPreview, showGroupCounts, smallHeader, aspectMode, sequentialNumbers, overlayMode, startOnLiveTv, startPage, catchupPreferHls, parentalPin, lockAdultContent, showQualityBadges, matchFrameRate, onDemandInStreams, onDemandAddonPosters, groupPlaylistHeadings, nameRemovals, developerTools, browseByChannelName, showPlaylistInInfo, infoShowClock, infoShowDescription, infoShowChips, infoResolutionRaw, dimPastPrograms, highlightCurrentPrograms, showCatchupIcon, reminderLeadMinutes, showNowLine, audioPassthrough, showPosters, guidePoster, vodMergeDuplicates, homeEditEnabled, homeRowEnabled, homeRowAboveContinueWatching, homeRowSource, homeRowTitle, homeRowSort, homeRowLimit, homeRowHidePlaceholders, homeRowOpensGuide, homeRowShowNext, homeRowCompact, bufferSize, groupSort, videoDecoder, audioDecoder, udpProxyEnabled, udpProxyHost, udpProxyPort, pipEnabled, pipDisplay, pipSize, pipSound, pipAutoOnHome, pipShowLabel, pipVideoDecoder);
   }

   // Each set bit in the masks keeps the value of the given settings instead of the argument.
   public static LiveTvSettings copy$default(LiveTvSettings settings, boolean showInSidebar, boolean confirmExitByBack, boolean backOpensFullscreen, boolean showChannelNames, boolean showChannelNumbers, boolean showChannelLogos, String logoSource, boolean showPreview, boolean showProgramDetails, boolean showFavoritesGroup, boolean showRecentGroup, boolean compactRows, int epgOffsetMinutes, boolean reverseZap, ZapMode zapMode, boolean autoPlayLastChannel, boolean rememberLastGroup, boolean openFullscreenOnSelect, int infoBannerSeconds, int playlistRefreshHours, int epgRefreshHours, int epgPastHours, int epgFutureDays, boolean storeEpgDescriptions, boolean use24HourClock, boolean autoReconnect, ChannelSort channelSort, boolean showInSearch, boolean showAllChannelsGroup, boolean resumeLastInPreview, boolean showGroupCounts, boolean smallHeader, String aspectMode, boolean sequentialNumbers, boolean overlayMode, boolean startOnLiveTv, String startPage, boolean catchupPreferHls, String parentalPin, boolean lockAdultContent, boolean showQualityBadges, boolean matchFrameRate, boolean onDemandInStreams, boolean onDemandAddonPosters, boolean groupPlaylistHeadings, String nameRemovals, boolean developerTools, boolean browseByChannelName, boolean showPlaylistInInfo, boolean infoShowClock, boolean infoShowDescription, boolean infoShowChips, boolean infoResolutionRaw, boolean dimPastPrograms, boolean highlightCurrentPrograms, boolean showCatchupIcon, int reminderLeadMinutes, boolean showNowLine, boolean audioPassthrough, boolean showPosters, boolean guidePoster, boolean vodMergeDuplicates, boolean homeEditEnabled, boolean homeRowEnabled, boolean homeRowAboveContinueWatching, String homeRowSource, String homeRowTitle, String homeRowSort, int homeRowLimit, boolean homeRowHidePlaceholders, boolean homeRowOpensGuide, boolean homeRowShowNext, boolean homeRowCompact, String bufferSize, String groupSort, String videoDecoder, String audioDecoder, boolean udpProxyEnabled, String udpProxyHost, int udpProxyPort, boolean pipEnabled, String pipDisplay, String pipSize, boolean pipSound, boolean pipAutoOnHome, boolean pipShowLabel, String pipVideoDecoder, int mask0, int mask1, int mask2, Object marker) {
      // Uses the same bit layout as the defaulting constructor, but here a set bit takes the value
      // from settings instead of a built-in default. Example: to change only pipEnabled, pass
      // mask0 = -1, mask1 = -1 and mask2 = -65537 (every bit but 65536); every other argument is
      // then overwritten from settings.
      if ((mask0 & 1) != 0) {
         showInSidebar = settings.showInSidebar;
      }

      if ((mask0 & 2) != 0) {
         confirmExitByBack = settings.confirmExitByBack;
      }

      if ((mask0 & 4) != 0) {
         backOpensFullscreen = settings.backOpensFullscreen;
      }

      if ((mask0 & 8) != 0) {
         showChannelNames = settings.showChannelNames;
      }

      if ((mask0 & 16) != 0) {
         showChannelNumbers = settings.showChannelNumbers;
      }

      if ((mask0 & 32) != 0) {
         showChannelLogos = settings.showChannelLogos;
      }

      // String and enum values are taken over as references from settings, so a null stored there
      // carries across as null.
      if ((mask0 & 64) != 0) {
         logoSource = settings.logoSource;
      }

      if ((mask0 & 128) != 0) {
         showPreview = settings.showPreview;
      }

      if ((mask0 & 256) != 0) {
         showProgramDetails = settings.showProgramDetails;
      }

      if ((mask0 & 512) != 0) {
         showFavoritesGroup = settings.showFavoritesGroup;
      }

      if ((mask0 & 1024) != 0) {
         showRecentGroup = settings.showRecentGroup;
      }

      if ((mask0 & 2048) != 0) {
         compactRows = settings.compactRows;
      }

      if ((mask0 & 4096) != 0) {
         epgOffsetMinutes = settings.epgOffsetMinutes;
      }

      if ((mask0 & 8192) != 0) {
         reverseZap = settings.reverseZap;
      }

      if ((mask0 & 16384) != 0) {
         zapMode = settings.zapMode;
      }

      if ((mask0 & 32768) != 0) {
         autoPlayLastChannel = settings.autoPlayLastChannel;
      }

      if ((mask0 & 65536) != 0) {
         rememberLastGroup = settings.rememberLastGroup;
      }

      if ((mask0 & 131072) != 0) {
         openFullscreenOnSelect = settings.openFullscreenOnSelect;
      }

      // Ints are copied by value; a clear bit here keeps the caller's number even if it is zero.
      if ((mask0 & 262144) != 0) {
         infoBannerSeconds = settings.infoBannerSeconds;
      }

      if ((mask0 & 524288) != 0) {
         playlistRefreshHours = settings.playlistRefreshHours;
      }

      if ((mask0 & 1048576) != 0) {
         epgRefreshHours = settings.epgRefreshHours;
      }

      if ((mask0 & 2097152) != 0) {
         epgPastHours = settings.epgPastHours;
      }

      if ((mask0 & 4194304) != 0) {
         epgFutureDays = settings.epgFutureDays;
      }

      if ((mask0 & 8388608) != 0) {
         storeEpgDescriptions = settings.storeEpgDescriptions;
      }

      if ((mask0 & 16777216) != 0) {
         use24HourClock = settings.use24HourClock;
      }

      if ((mask0 & 33554432) != 0) {
         autoReconnect = settings.autoReconnect;
      }

      if ((mask0 & 67108864) != 0) {
         channelSort = settings.channelSort;
      }

      if ((mask0 & 134217728) != 0) {
         showInSearch = settings.showInSearch;
      }

      if ((mask0 & 268435456) != 0) {
         showAllChannelsGroup = settings.showAllChannelsGroup;
      }

      if ((mask0 & 536870912) != 0) {
         resumeLastInPreview = settings.resumeLastInPreview;
      }

      if ((mask0 & 1073741824) != 0) {
         showGroupCounts = settings.showGroupCounts;
      }

      // Integer.MIN_VALUE is bit 31, the last bit of mask0, which belongs to smallHeader.
      if ((mask0 & Integer.MIN_VALUE) != 0) {
         smallHeader = settings.smallHeader;
      }

      // mask1 starts here; its bit value 1 stands for aspectMode, the thirty-third argument.
      if ((mask1 & 1) != 0) {
         aspectMode = settings.aspectMode;
      }

      if ((mask1 & 2) != 0) {
         sequentialNumbers = settings.sequentialNumbers;
      }

      if ((mask1 & 4) != 0) {
         overlayMode = settings.overlayMode;
      }

      if ((mask1 & 8) != 0) {
         startOnLiveTv = settings.startOnLiveTv;
      }

      if ((mask1 & 16) != 0) {
         startPage = settings.startPage;
      }

      if ((mask1 & 32) != 0) {
         catchupPreferHls = settings.catchupPreferHls;
      }

      if ((mask1 & 64) != 0) {
         parentalPin = settings.parentalPin;
      }

      if ((mask1 & 128) != 0) {
         lockAdultContent = settings.lockAdultContent;
      }

      if ((mask1 & 256) != 0) {
         showQualityBadges = settings.showQualityBadges;
      }

      if ((mask1 & 512) != 0) {
         matchFrameRate = settings.matchFrameRate;
      }

      if ((mask1 & 1024) != 0) {
         onDemandInStreams = settings.onDemandInStreams;
      }

      if ((mask1 & 2048) != 0) {
         onDemandAddonPosters = settings.onDemandAddonPosters;
      }

      if ((mask1 & 4096) != 0) {
         groupPlaylistHeadings = settings.groupPlaylistHeadings;
      }

      if ((mask1 & 8192) != 0) {
         nameRemovals = settings.nameRemovals;
      }

      if ((mask1 & 16384) != 0) {
         developerTools = settings.developerTools;
      }

      if ((mask1 & 32768) != 0) {
         browseByChannelName = settings.browseByChannelName;
      }

      if ((mask1 & 65536) != 0) {
         showPlaylistInInfo = settings.showPlaylistInInfo;
      }

      if ((mask1 & 131072) != 0) {
         infoShowClock = settings.infoShowClock;
      }

      if ((mask1 & 262144) != 0) {
         infoShowDescription = settings.infoShowDescription;
      }

      if ((mask1 & 524288) != 0) {
         infoShowChips = settings.infoShowChips;
      }

      if ((mask1 & 1048576) != 0) {
         infoResolutionRaw = settings.infoResolutionRaw;
      }

      if ((mask1 & 2097152) != 0) {
         dimPastPrograms = settings.dimPastPrograms;
      }

      if ((mask1 & 4194304) != 0) {
         highlightCurrentPrograms = settings.highlightCurrentPrograms;
      }

      if ((mask1 & 8388608) != 0) {
         showCatchupIcon = settings.showCatchupIcon;
      }

      if ((mask1 & 16777216) != 0) {
         reminderLeadMinutes = settings.reminderLeadMinutes;
      }

      if ((mask1 & 33554432) != 0) {
         showNowLine = settings.showNowLine;
      }

      if ((mask1 & 67108864) != 0) {
         audioPassthrough = settings.audioPassthrough;
      }

      if ((mask1 & 134217728) != 0) {
         showPosters = settings.showPosters;
      }

      if ((mask1 & 268435456) != 0) {
         guidePoster = settings.guidePoster;
      }

      if ((mask1 & 536870912) != 0) {
         vodMergeDuplicates = settings.vodMergeDuplicates;
      }

      if ((mask1 & 1073741824) != 0) {
         homeEditEnabled = settings.homeEditEnabled;
      }

      // The sign bit of mask1 closes that mask with homeRowEnabled.
      if ((mask1 & Integer.MIN_VALUE) != 0) {
         homeRowEnabled = settings.homeRowEnabled;
      }

      // mask2 starts here; only its bit values 1 through 4194304 are tested, so higher bits have
      // no effect.
      if ((mask2 & 1) != 0) {
         homeRowAboveContinueWatching = settings.homeRowAboveContinueWatching;
      }

      if ((mask2 & 2) != 0) {
         homeRowSource = settings.homeRowSource;
      }

      if ((mask2 & 4) != 0) {
         homeRowTitle = settings.homeRowTitle;
      }

      if ((mask2 & 8) != 0) {
         homeRowSort = settings.homeRowSort;
      }

      if ((mask2 & 16) != 0) {
         homeRowLimit = settings.homeRowLimit;
      }

      if ((mask2 & 32) != 0) {
         homeRowHidePlaceholders = settings.homeRowHidePlaceholders;
      }

      if ((mask2 & 64) != 0) {
         homeRowOpensGuide = settings.homeRowOpensGuide;
      }

      if ((mask2 & 128) != 0) {
         homeRowShowNext = settings.homeRowShowNext;
      }

      if ((mask2 & 256) != 0) {
         homeRowCompact = settings.homeRowCompact;
      }

      if ((mask2 & 512) != 0) {
         bufferSize = settings.bufferSize;
      }

      if ((mask2 & 1024) != 0) {
         groupSort = settings.groupSort;
      }

      if ((mask2 & 2048) != 0) {
         videoDecoder = settings.videoDecoder;
      }

      if ((mask2 & 4096) != 0) {
         audioDecoder = settings.audioDecoder;
      }

      if ((mask2 & 8192) != 0) {
         udpProxyEnabled = settings.udpProxyEnabled;
      }

      if ((mask2 & 16384) != 0) {
         udpProxyHost = settings.udpProxyHost;
      }

      // A set bit here copies the source port even when the caller passed a different one, e.g.
      // settings holding 4022 wins over an argument of 0.
      if ((mask2 & 32768) != 0) {
         udpProxyPort = settings.udpProxyPort;
      }

      if ((mask2 & 65536) != 0) {
         pipEnabled = settings.pipEnabled;
      }

      if ((mask2 & 131072) != 0) {
         pipDisplay = settings.pipDisplay;
      }

      if ((mask2 & 262144) != 0) {
         pipSize = settings.pipSize;
      }

      if ((mask2 & 524288) != 0) {
         pipSound = settings.pipSound;
      }

      if ((mask2 & 1048576) != 0) {
         pipAutoOnHome = settings.pipAutoOnHome;
      }

      if ((mask2 & 2097152) != 0) {
         pipShowLabel = settings.pipShowLabel;
      }

      if ((mask2 & 4194304) != 0) {
         pipVideoDecoder = settings.pipVideoDecoder;
      }

      // copy is always invoked on settings, so settings must be non-null even when every mask bit
      // is clear. copy ignores settings' own fields and uses only the merged arguments; marker is
      // never read.
      return settings.copy(showInSidebar, confirmExitByBack, backOpensFullscreen, showChannelNames, showChannelNumbers, showChannelLogos, logoSource, showPreview, showProgramDetails, showFavoritesGroup, showRecentGroup, compactRows, epgOffsetMinutes, reverseZap, zapMode, autoPlayLastChannel, rememberLastGroup, openFullscreenOnSelect, infoBannerSeconds, playlistRefreshHours, epgRefreshHours, epgPastHours, epgFutureDays, storeEpgDescriptions, use24HourClock, autoReconnect, channelSort, showInSearch, showAllChannelsGroup, resumeLastInPreview, showGroupCounts, smallHeader, aspectMode, sequentialNumbers, overlayMode, startOnLiveTv, startPage, catchupPreferHls, parentalPin, lockAdultContent, showQualityBadges, matchFrameRate, onDemandInStreams, onDemandAddonPosters, groupPlaylistHeadings, nameRemovals, developerTools, browseByChannelName, showPlaylistInInfo, infoShowClock, infoShowDescription, infoShowChips, infoResolutionRaw, dimPastPrograms, highlightCurrentPrograms, showCatchupIcon, reminderLeadMinutes, showNowLine, audioPassthrough, showPosters, guidePoster, vodMergeDuplicates, homeEditEnabled, homeRowEnabled, homeRowAboveContinueWatching, homeRowSource, homeRowTitle, homeRowSort, homeRowLimit, homeRowHidePlaceholders, homeRowOpensGuide, homeRowShowNext, homeRowCompact, bufferSize, groupSort, videoDecoder, audioDecoder, udpProxyEnabled, udpProxyHost, udpProxyPort, pipEnabled, pipDisplay, pipSize, pipSound, pipAutoOnHome, pipShowLabel, pipVideoDecoder);
   }

   /**
    * Lists every field as name=value in declaration order inside LiveTvSettings(...). Null
    * references print as null and enums print through their toString. parentalPin and udpProxyHost
    * appear as stored.
    */
   @Override
   public String toString() {
      // Every field is read into a local first, and the text below is built only from these
      // locals.
      boolean showInSidebar = this.showInSidebar;
      boolean confirmExitByBack = this.confirmExitByBack;
      boolean backOpensFullscreen = this.backOpensFullscreen;
      boolean showChannelNames = this.showChannelNames;
      boolean showChannelNumbers = this.showChannelNumbers;
      boolean showChannelLogos = this.showChannelLogos;
      String logoSource = this.logoSource;
      boolean showPreview = this.showPreview;
      boolean showProgramDetails = this.showProgramDetails;
      boolean showFavoritesGroup = this.showFavoritesGroup;
      boolean showRecentGroup = this.showRecentGroup;
      boolean compactRows = this.compactRows;
      int epgOffsetMinutes = this.epgOffsetMinutes;
      boolean reverseZap = this.reverseZap;
      ZapMode zapMode = this.zapMode;
      boolean autoPlayLastChannel = this.autoPlayLastChannel;
      boolean rememberLastGroup = this.rememberLastGroup;
      boolean openFullscreenOnSelect = this.openFullscreenOnSelect;
      int infoBannerSeconds = this.infoBannerSeconds;
      int playlistRefreshHours = this.playlistRefreshHours;
      int epgRefreshHours = this.epgRefreshHours;
      int epgPastHours = this.epgPastHours;
      int epgFutureDays = this.epgFutureDays;
      boolean storeEpgDescriptions = this.storeEpgDescriptions;
      boolean use24HourClock = this.use24HourClock;
      boolean autoReconnect = this.autoReconnect;
      ChannelSort channelSort = this.channelSort;
      boolean showInSearch = this.showInSearch;
      boolean showAllChannelsGroup = this.showAllChannelsGroup;
      boolean resumeLastInPreview = this.resumeLastInPreview;
      boolean showGroupCounts = this.showGroupCounts;
      boolean smallHeader = this.smallHeader;
      String aspectMode = this.aspectMode;
      boolean sequentialNumbers = this.sequentialNumbers;
      boolean overlayMode = this.overlayMode;
      boolean startOnLiveTv = this.startOnLiveTv;
      String startPage = this.startPage;
      boolean catchupPreferHls = this.catchupPreferHls;
      String parentalPin = this.parentalPin;
      boolean lockAdultContent = this.lockAdultContent;
      boolean showQualityBadges = this.showQualityBadges;
      boolean matchFrameRate = this.matchFrameRate;
      boolean onDemandInStreams = this.onDemandInStreams;
      boolean onDemandAddonPosters = this.onDemandAddonPosters;
      boolean groupPlaylistHeadings = this.groupPlaylistHeadings;
      String nameRemovals = this.nameRemovals;
      boolean developerTools = this.developerTools;
      boolean browseByChannelName = this.browseByChannelName;
      boolean showPlaylistInInfo = this.showPlaylistInInfo;
      boolean infoShowClock = this.infoShowClock;
      boolean infoShowDescription = this.infoShowDescription;
      boolean infoShowChips = this.infoShowChips;
      boolean infoResolutionRaw = this.infoResolutionRaw;
      boolean dimPastPrograms = this.dimPastPrograms;
      boolean highlightCurrentPrograms = this.highlightCurrentPrograms;
      boolean showCatchupIcon = this.showCatchupIcon;
      int reminderLeadMinutes = this.reminderLeadMinutes;
      boolean showNowLine = this.showNowLine;
      boolean audioPassthrough = this.audioPassthrough;
      boolean showPosters = this.showPosters;
      boolean guidePoster = this.guidePoster;
      boolean vodMergeDuplicates = this.vodMergeDuplicates;
      boolean homeEditEnabled = this.homeEditEnabled;
      boolean homeRowEnabled = this.homeRowEnabled;
      boolean homeRowAboveContinueWatching = this.homeRowAboveContinueWatching;
      String homeRowSource = this.homeRowSource;
      String homeRowTitle = this.homeRowTitle;
      String homeRowSort = this.homeRowSort;
      int homeRowLimit = this.homeRowLimit;
      boolean homeRowHidePlaceholders = this.homeRowHidePlaceholders;
      boolean homeRowOpensGuide = this.homeRowOpensGuide;
      boolean homeRowShowNext = this.homeRowShowNext;
      boolean homeRowCompact = this.homeRowCompact;
      String bufferSize = this.bufferSize;
      String groupSort = this.groupSort;
      String videoDecoder = this.videoDecoder;
      String audioDecoder = this.audioDecoder;
      boolean udpProxyEnabled = this.udpProxyEnabled;
      String udpProxyHost = this.udpProxyHost;
      int udpProxyPort = this.udpProxyPort;
      boolean pipEnabled = this.pipEnabled;
      String pipDisplay = this.pipDisplay;
      String pipSize = this.pipSize;
      boolean pipSound = this.pipSound;
      boolean pipAutoOnHome = this.pipAutoOnHome;
      boolean pipShowLabel = this.pipShowLabel;
      String pipVideoDecoder = this.pipVideoDecoder;
      // For the no-arg instance the text begins LiveTvSettings(showInSidebar=true,
      // confirmExitByBack=true, backOpensFullscreen=true and later shows logoSource=playlist. A
      // new field has to be added here by hand, as well as in equals and hashCode.
      return "LiveTvSettings(showInSidebar=" + showInSidebar + ", confirmExitByBack=" + confirmExitByBack + ", backOpensFullscreen=" + backOpensFullscreen + ", showChannelNames=" + showChannelNames + ", showChannelNumbers=" + showChannelNumbers + ", showChannelLogos=" + showChannelLogos + ", logoSource=" + logoSource + ", showPreview=" + showPreview + ", showProgramDetails=" + showProgramDetails + ", showFavoritesGroup=" + showFavoritesGroup + ", showRecentGroup=" + showRecentGroup + ", compactRows=" + compactRows + ", epgOffsetMinutes=" + epgOffsetMinutes + ", reverseZap=" + reverseZap + ", zapMode=" + zapMode + ", autoPlayLastChannel=" + autoPlayLastChannel + ", rememberLastGroup=" + rememberLastGroup + ", openFullscreenOnSelect=" + openFullscreenOnSelect + ", infoBannerSeconds=" + infoBannerSeconds + ", playlistRefreshHours=" + playlistRefreshHours + ", epgRefreshHours=" + epgRefreshHours + ", epgPastHours=" + epgPastHours + ", epgFutureDays=" + epgFutureDays + ", storeEpgDescriptions=" + storeEpgDescriptions + ", use24HourClock=" + use24HourClock + ", autoReconnect=" + autoReconnect + ", channelSort=" + channelSort + ", showInSearch=" + showInSearch + ", showAllChannelsGroup=" + showAllChannelsGroup + ", resumeLastInPreview=" + resumeLastInPreview + ", showGroupCounts=" + showGroupCounts + ", smallHeader=" + smallHeader + ", aspectMode=" + aspectMode + ", sequentialNumbers=" + sequentialNumbers + ", overlayMode=" + overlayMode + ", startOnLiveTv=" + startOnLiveTv + ", startPage=" + startPage + ", catchupPreferHls=" + catchupPreferHls + ", parentalPin=" + parentalPin + ", lockAdultContent=" + lockAdultContent + ", showQualityBadges=" + showQualityBadges + ", matchFrameRate=" + matchFrameRate + ", onDemandInStreams=" + onDemandInStreams + ", onDemandAddonPosters=" + onDemandAddonPosters + ", groupPlaylistHeadings=" + groupPlaylistHeadings + ", nameRemovals=" + nameRemovals + ", developerTools=" + developerTools + ", browseByChannelName=" + browseByChannelName + ", showPlaylistInInfo=" + showPlaylistInInfo + ", infoShowClock=" + infoShowClock + ", infoShowDescription=" + infoShowDescription + ", infoShowChips=" + infoShowChips + ", infoResolutionRaw=" + infoResolutionRaw + ", dimPastPrograms=" + dimPastPrograms + ", highlightCurrentPrograms=" + highlightCurrentPrograms + ", showCatchupIcon=" + showCatchupIcon + ", reminderLeadMinutes=" + reminderLeadMinutes + ", showNowLine=" + showNowLine + ", audioPassthrough=" + audioPassthrough + ", showPosters=" + showPosters + ", guidePoster=" + guidePoster + ", vodMergeDuplicates=" + vodMergeDuplicates + ", homeEditEnabled=" + homeEditEnabled + ", homeRowEnabled=" + homeRowEnabled + ", homeRowAboveContinueWatching=" + homeRowAboveContinueWatching + ", homeRowSource=" + homeRowSource + ", homeRowTitle=" + homeRowTitle + ", homeRowSort=" + homeRowSort + ", homeRowLimit=" + homeRowLimit + ", homeRowHidePlaceholders=" + homeRowHidePlaceholders + ", homeRowOpensGuide=" + homeRowOpensGuide + ", homeRowShowNext=" + homeRowShowNext + ", homeRowCompact=" + homeRowCompact + ", bufferSize=" + bufferSize + ", groupSort=" + groupSort + ", videoDecoder=" + videoDecoder + ", audioDecoder=" + audioDecoder + ", udpProxyEnabled=" + udpProxyEnabled + ", udpProxyHost=" + udpProxyHost + ", udpProxyPort=" + udpProxyPort + ", pipEnabled=" + pipEnabled + ", pipDisplay=" + pipDisplay + ", pipSize=" + pipSize + ", pipSound=" + pipSound + ", pipAutoOnHome=" + pipAutoOnHome + ", pipShowLabel=" + pipShowLabel + ", pipVideoDecoder=" + pipVideoDecoder + ")";
   }

   /**
    * Folds each field, in declaration order, into one int using a multiplier of 31, over exactly
    * the fields equals compares, so equal instances always hash alike.
    */
   @Override
   public int hashCode() {
      // Boolean.hashCode gives 1231 for true and 1237 for false. For the no-arg instance result
      // starts at 1231, becomes 1231 * 31 + 1231 = 39392 after confirmExitByBack, then 39392 * 31
      // + 1231 = 1222383 after backOpensFullscreen. Later steps overflow and wrap, as int
      // arithmetic does.
      int result = Boolean.hashCode(this.showInSidebar);
      result = result * 31 + Boolean.hashCode(this.confirmExitByBack);
      result = result * 31 + Boolean.hashCode(this.backOpensFullscreen);
      result = result * 31 + Boolean.hashCode(this.showChannelNames);
      result = result * 31 + Boolean.hashCode(this.showChannelNumbers);
      result = result * 31 + Boolean.hashCode(this.showChannelLogos);
      // String fields are dereferenced with no null check, so a null here or in any later String
      // field throws NullPointerException. Only the defaulting paths with their bits set are sure
      // to give non-null values.
      result = result * 31 + this.logoSource.hashCode();
      result = result * 31 + Boolean.hashCode(this.showPreview);
      result = result * 31 + Boolean.hashCode(this.showProgramDetails);
      result = result * 31 + Boolean.hashCode(this.showFavoritesGroup);
      result = result * 31 + Boolean.hashCode(this.showRecentGroup);
      result = result * 31 + Boolean.hashCode(this.compactRows);
      // Integer.hashCode returns the int itself, so an offset of -30 adds exactly -30 at this
      // step.
      result = result * 31 + Integer.hashCode(this.epgOffsetMinutes);
      result = result * 31 + Boolean.hashCode(this.reverseZap);
      // An enum's hashCode is the identity hash of its constant, so the total can differ between
      // runs even for equal settings. That suits in-memory maps but not stored keys. A null
      // zapMode throws here.
      result = result * 31 + this.zapMode.hashCode();
      result = result * 31 + Boolean.hashCode(this.autoPlayLastChannel);
      result = result * 31 + Boolean.hashCode(this.rememberLastGroup);
      result = result * 31 + Boolean.hashCode(this.openFullscreenOnSelect);
      result = result * 31 + Integer.hashCode(this.infoBannerSeconds);
      result = result * 31 + Integer.hashCode(this.playlistRefreshHours);
      result = result * 31 + Integer.hashCode(this.epgRefreshHours);
      result = result * 31 + Integer.hashCode(this.epgPastHours);
      result = result * 31 + Integer.hashCode(this.epgFutureDays);
      result = result * 31 + Boolean.hashCode(this.storeEpgDescriptions);
      result = result * 31 + Boolean.hashCode(this.use24HourClock);
      result = result * 31 + Boolean.hashCode(this.autoReconnect);
      // Same identity-based hashing and null rule as zapMode.
      result = result * 31 + this.channelSort.hashCode();
      result = result * 31 + Boolean.hashCode(this.showInSearch);
      result = result * 31 + Boolean.hashCode(this.showAllChannelsGroup);
      result = result * 31 + Boolean.hashCode(this.resumeLastInPreview);
      result = result * 31 + Boolean.hashCode(this.showGroupCounts);
      result = result * 31 + Boolean.hashCode(this.smallHeader);
      result = result * 31 + this.aspectMode.hashCode();
      result = result * 31 + Boolean.hashCode(this.sequentialNumbers);
      result = result * 31 + Boolean.hashCode(this.overlayMode);
      result = result * 31 + Boolean.hashCode(this.startOnLiveTv);
      result = result * 31 + this.startPage.hashCode();
      result = result * 31 + Boolean.hashCode(this.catchupPreferHls);
      // parentalPin adds the content-based String hash, so two instances differing only in this
      // text almost always hash differently.
      result = result * 31 + this.parentalPin.hashCode();
      result = result * 31 + Boolean.hashCode(this.lockAdultContent);
      result = result * 31 + Boolean.hashCode(this.showQualityBadges);
      result = result * 31 + Boolean.hashCode(this.matchFrameRate);
      result = result * 31 + Boolean.hashCode(this.onDemandInStreams);
      result = result * 31 + Boolean.hashCode(this.onDemandAddonPosters);
      result = result * 31 + Boolean.hashCode(this.groupPlaylistHeadings);
      result = result * 31 + this.nameRemovals.hashCode();
      result = result * 31 + Boolean.hashCode(this.developerTools);
      result = result * 31 + Boolean.hashCode(this.browseByChannelName);
      result = result * 31 + Boolean.hashCode(this.showPlaylistInInfo);
      result = result * 31 + Boolean.hashCode(this.infoShowClock);
      result = result * 31 + Boolean.hashCode(this.infoShowDescription);
      result = result * 31 + Boolean.hashCode(this.infoShowChips);
      result = result * 31 + Boolean.hashCode(this.infoResolutionRaw);
      result = result * 31 + Boolean.hashCode(this.dimPastPrograms);
      result = result * 31 + Boolean.hashCode(this.highlightCurrentPrograms);
      result = result * 31 + Boolean.hashCode(this.showCatchupIcon);
      result = result * 31 + Integer.hashCode(this.reminderLeadMinutes);
      result = result * 31 + Boolean.hashCode(this.showNowLine);
      result = result * 31 + Boolean.hashCode(this.audioPassthrough);
      result = result * 31 + Boolean.hashCode(this.showPosters);
      result = result * 31 + Boolean.hashCode(this.guidePoster);
      result = result * 31 + Boolean.hashCode(this.vodMergeDuplicates);
      result = result * 31 + Boolean.hashCode(this.homeEditEnabled);
      result = result * 31 + Boolean.hashCode(this.homeRowEnabled);
      result = result * 31 + Boolean.hashCode(this.homeRowAboveContinueWatching);
      result = result * 31 + this.homeRowSource.hashCode();
      result = result * 31 + this.homeRowTitle.hashCode();
      result = result * 31 + this.homeRowSort.hashCode();
      result = result * 31 + Integer.hashCode(this.homeRowLimit);
      result = result * 31 + Boolean.hashCode(this.homeRowHidePlaceholders);
      result = result * 31 + Boolean.hashCode(this.homeRowOpensGuide);
      result = result * 31 + Boolean.hashCode(this.homeRowShowNext);
      result = result * 31 + Boolean.hashCode(this.homeRowCompact);
      result = result * 31 + this.bufferSize.hashCode();
      result = result * 31 + this.groupSort.hashCode();
      result = result * 31 + this.videoDecoder.hashCode();
      result = result * 31 + this.audioDecoder.hashCode();
      result = result * 31 + Boolean.hashCode(this.udpProxyEnabled);
      result = result * 31 + this.udpProxyHost.hashCode();
      // udpProxyPort adds its own value, 4022 for the built-in default.
      result = result * 31 + Integer.hashCode(this.udpProxyPort);
      result = result * 31 + Boolean.hashCode(this.pipEnabled);
      result = result * 31 + this.pipDisplay.hashCode();
      result = result * 31 + this.pipSize.hashCode();
      result = result * 31 + Boolean.hashCode(this.pipSound);
      result = result * 31 + Boolean.hashCode(this.pipAutoOnHome);
      result = result * 31 + Boolean.hashCode(this.pipShowLabel);
      // pipVideoDecoder is the last term; the result is returned with any wraparound from the
      // steps above.
      result = result * 31 + this.pipVideoDecoder.hashCode();
      return result;
   }

   /**
    * Compares every field in the same order as hashCode and returns false at the first difference,
    * so cost grows with how far the instances agree.
    */
   @Override
   public boolean equals(Object other) {
      // The same reference returns true at once, without reading any field.
      if (this == other) {
         return true;
      } else if (!(other instanceof LiveTvSettings)) {
         return false;
      } else {
         LiveTvSettings that = (LiveTvSettings)other;
         // Booleans and ints are compared with !=, which is exact for primitives.
         if (this.showInSidebar != that.showInSidebar) {
            return false;
         } else if (this.confirmExitByBack != that.confirmExitByBack) {
            return false;
         } else if (this.backOpensFullscreen != that.backOpensFullscreen) {
            return false;
         } else if (this.showChannelNames != that.showChannelNames) {
            return false;
         } else if (this.showChannelNumbers != that.showChannelNumbers) {
            return false;
         } else if (this.showChannelLogos != that.showChannelLogos) {
            return false;
         } else if (!Intrinsics.areEqual(this.logoSource, that.logoSource)) {
            return false;
         } else if (this.showPreview != that.showPreview) {
            return false;
         } else if (this.showProgramDetails != that.showProgramDetails) {
            return false;
         } else if (this.showFavoritesGroup != that.showFavoritesGroup) {
            return false;
         } else if (this.showRecentGroup != that.showRecentGroup) {
            return false;
         } else if (this.compactRows != that.compactRows) {
            return false;
         } else if (this.epgOffsetMinutes != that.epgOffsetMinutes) {
            return false;
         } else if (this.reverseZap != that.reverseZap) {
            return false;
         } else if (this.zapMode != that.zapMode) {
            return false;
         } else if (this.autoPlayLastChannel != that.autoPlayLastChannel) {
            return false;
         } else if (this.rememberLastGroup != that.rememberLastGroup) {
            return false;
         } else if (this.openFullscreenOnSelect != that.openFullscreenOnSelect) {
            return false;
         } else if (this.infoBannerSeconds != that.infoBannerSeconds) {
            return false;
         } else if (this.playlistRefreshHours != that.playlistRefreshHours) {
            return false;
         } else if (this.epgRefreshHours != that.epgRefreshHours) {
            return false;
         } else if (this.epgPastHours != that.epgPastHours) {
            return false;
         } else if (this.epgFutureDays != that.epgFutureDays) {
            return false;
         } else if (this.storeEpgDescriptions != that.storeEpgDescriptions) {
            return false;
         } else if (this.use24HourClock != that.use24HourClock) {
            return false;
         } else if (this.autoReconnect != that.autoReconnect) {
            return false;
         } else if (this.channelSort != that.channelSort) {
            return false;
         } else if (this.showInSearch != that.showInSearch) {
            return false;
         } else if (this.showAllChannelsGroup != that.showAllChannelsGroup) {
            return false;
         } else if (this.resumeLastInPreview != that.resumeLastInPreview) {
            return false;
         } else if (this.showGroupCounts != that.showGroupCounts) {
            return false;
         } else if (this.smallHeader != that.smallHeader) {
            return false;
         } else if (!Intrinsics.areEqual(this.aspectMode, that.aspectMode)) {
            return false;
         } else if (this.sequentialNumbers != that.sequentialNumbers) {
            return false;
         } else if (this.overlayMode != that.overlayMode) {
            return false;
         } else if (this.startOnLiveTv != that.startOnLiveTv) {
            return false;
         } else if (!Intrinsics.areEqual(this.startPage, that.startPage)) {
            return false;
         } else if (this.catchupPreferHls != that.catchupPreferHls) {
            return false;
         } else if (!Intrinsics.areEqual(this.parentalPin, that.parentalPin)) {
            return false;
         } else if (this.lockAdultContent != that.lockAdultContent) {
            return false;
         } else if (this.showQualityBadges != that.showQualityBadges) {
            return false;
         } else if (this.matchFrameRate != that.matchFrameRate) {
            return false;
         } else if (this.onDemandInStreams != that.onDemandInStreams) {
            return false;
         } else if (this.onDemandAddonPosters != that.onDemandAddonPosters) {
            return false;
         } else if (this.groupPlaylistHeadings != that.groupPlaylistHeadings) {
            return false;
         } else if (!Intrinsics.areEqual(this.nameRemovals, that.nameRemovals)) {
            return false;
         } else if (this.developerTools != that.developerTools) {
            return false;
         } else if (this.browseByChannelName != that.browseByChannelName) {
            return false;
         } else if (this.showPlaylistInInfo != that.showPlaylistInInfo) {
            return false;
         } else if (this.infoShowClock != that.infoShowClock) {
            return false;
         } else if (this.infoShowDescription != that.infoShowDescription) {
            return false;
         } else if (this.infoShowChips != that.infoShowChips) {
            return false;
         } else if (this.infoResolutionRaw != that.infoResolutionRaw) {
            return false;
         } else if (this.dimPastPrograms != that.dimPastPrograms) {
            return false;
         } else if (this.highlightCurrentPrograms != that.highlightCurrentPrograms) {
            return false;
         } else if (this.showCatchupIcon != that.showCatchupIcon) {
            return false;
         } else if (this.reminderLeadMinutes != that.reminderLeadMinutes) {
            return false;
         } else if (this.showNowLine != that.showNowLine) {
            return false;
         } else if (this.audioPassthrough != that.audioPassthrough) {
            return false;
         } else if (this.showPosters != that.showPosters) {
            return false;
         } else if (this.guidePoster != that.guidePoster) {
            return false;
         } else if (this.vodMergeDuplicates != that.vodMergeDuplicates) {
            return false;
         } else if (this.homeEditEnabled != that.homeEditEnabled) {
            return false;
         } else if (this.homeRowEnabled != that.homeRowEnabled) {
            return false;
         } else if (this.homeRowAboveContinueWatching != that.homeRowAboveContinueWatching) {
            return false;
         } else if (!Intrinsics.areEqual(this.homeRowSource, that.homeRowSource)) {
            return false;
         } else if (!Intrinsics.areEqual(this.homeRowTitle, that.homeRowTitle)) {
            return false;
         } else if (!Intrinsics.areEqual(this.homeRowSort, that.homeRowSort)) {
            return false;
         } else if (this.homeRowLimit != that.homeRowLimit) {
            return false;
         } else if (this.homeRowHidePlaceholders != that.homeRowHidePlaceholders) {
            return false;
         } else if (this.homeRowOpensGuide != that.homeRowOpensGuide) {
            return false;
         } else if (this.homeRowShowNext != that.homeRowShowNext) {
            return false;
         } else if (this.homeRowCompact != that.homeRowCompact) {
            return false;
         } else if (!Intrinsics.areEqual(this.bufferSize, that.bufferSize)) {
            return false;
         } else if (!Intrinsics.areEqual(this.groupSort, that.groupSort)) {
            return false;
         } else if (!Intrinsics.areEqual(this.videoDecoder, that.videoDecoder)) {
            return false;
         } else if (!Intrinsics.areEqual(this.audioDecoder, that.audioDecoder)) {
            return false;
         } else if (this.udpProxyEnabled != that.udpProxyEnabled) {
            return false;
         } else if (!Intrinsics.areEqual(this.udpProxyHost, that.udpProxyHost)) {
            return false;
         } else if (this.udpProxyPort != that.udpProxyPort) {
            return false;
         } else if (this.pipEnabled != that.pipEnabled) {
            return false;
         } else if (!Intrinsics.areEqual(this.pipDisplay, that.pipDisplay)) {
            return false;
         } else if (!Intrinsics.areEqual(this.pipSize, that.pipSize)) {
            return false;
         } else if (this.pipSound != that.pipSound) {
            return false;
         } else if (this.pipAutoOnHome != that.pipAutoOnHome) {
            return false;
         } else if (this.pipShowLabel != that.pipShowLabel) {
            return false;
         } else {
            return Intrinsics.areEqual(this.pipVideoDecoder, that.pipVideoDecoder);
         }
      }
   }
}
