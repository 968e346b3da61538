package unnamed

/** The art the TV home-screen cards show for a channel without a logo. */
internal object ChannelLogoDefaults {
    /** A plain placeholder tile, referenced as an android.resource:// URI by the launcher. */
    val resId: Int = R.drawable.channel_logo_placeholder
}
