/*
 * Maps a remote key, the current on-screen display state and a strip flag to a panel id, then
 * hands that id to OsdPanelResolver to get the panel. Rules live in one fixed list that is
 * searched in order, and findLayout prefers a rule for the exact state before falling back to one
 * registered for OsdState.ANY.
 */
package unnamed;

import java.util.List;
import kotlin.collections.CollectionsKt;

public final class PlayerPanelRegistry {
    public static final PlayerPanelRegistry instance = new PlayerPanelRegistry();
    /**
     * List order matters because each search stops at the first match. For OK with strip false,
     * the ANY rule for player.iconStrip is the one found.
     */
    public static final List<OsdPanelRule> layouts = CollectionsKt.listOf(new OsdPanelRule(OsdKey.OK, OsdState.ANY, "player.iconStrip", false), new OsdPanelRule(OsdKey.LEFT, OsdState.CLEAN, "player.zapper.browse", false), new OsdPanelRule(OsdKey.RIGHT, OsdState.CLEAN, "player.info", false), new OsdPanelRule(OsdKey.UP, OsdState.CLEAN, "player.zapper.tune", false), new OsdPanelRule(OsdKey.UP, OsdState.ICON_STRIP, "player.details", false), new OsdPanelRule(OsdKey.UP, OsdState.DETAILS, "player.transport", false), new OsdPanelRule(OsdKey.OK, OsdState.ANY, "player.sideSheet", true), new OsdPanelRule(OsdKey.MENU, OsdState.ANY, "player.sideSheet", false));
    /**
     * Equals the number of rules in layouts, but it is a literal and is not derived from the list.
     */
    public static final int layoutCount = 8;

    public static final List<String> defaultHiddenIds = CollectionsKt.listOf("player.topStatus", "player.info");

    /**
     * Bit 4 of mask marks strip as omitted, so it defaults to false; marker is not read.
     */
    public static OsdPanel findLayout$default(PlayerPanelRegistry registry, OsdKey anchor, OsdState state, boolean strip, int mask, Object marker) {
        return registry.findLayout(anchor, state, (mask & 4) != 0 ? false : strip);
    }

    public final OsdPanel findLayout(OsdKey anchor, OsdState state, boolean strip) {
        // A rule for the exact state wins over one registered for any state
        OsdPanelRule exact = null;
        for (OsdPanelRule rule : layouts) {
            if (rule.getAnchor() == anchor && rule.getStrip() == strip && rule.getState() == state) {
                exact = rule;
                break;
            }
        }
        OsdPanelRule fallback = null;
        for (OsdPanelRule rule : layouts) {
            if (rule.getAnchor() == anchor && rule.getStrip() == strip && rule.getState() == OsdState.ANY) {
                fallback = rule;
                break;
            }
        }
        // Example: UP in ICON_STRIP gives player.details from the exact pass. OK in DETAILS has no
        // exact rule and takes the ANY rule, player.iconStrip. LEFT in ICON_STRIP matches nothing,
        // so null is passed to resolve.
        OsdPanelRule match = exact != null ? exact : fallback;
        return OsdPanelResolver.instance.resolve(match != null ? match.getPanelId() : null);
    }
}
