/*
 * Draws a navigation sidebar whose expanded width follows its longest label and whose rows expand
 * or collapse it on focus. AppSidebar splits items into a main column and a bottom group holding
 * SETTINGS when present, resolves the current item from the route, and keeps one mu1 focus
 * requester per destination. appItemRow links each row's requester to its neighbours in
 * orderedItems and builds SidebarRow's callbacks. A row's focus change flows through
 * handleSwipeDismiss into toggleItemVisibility, which updates the focusedItem state, the shared
 * SidebarFocusRegistry and onExpandedChange. recordNavigation feeds that registry, and the
 * sidebar's disposable effect clears it.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AppSidebarKt {

    /**
     * Clamp bounds for expandedWidth in AppSidebar; the collapsed width comes from the caller and
     * is not bounded by them.
     */
    public static final float MinDrawerWidth = vc1.l(219f);
    public static final float MaxDrawerWidth = vc1.l(240f);
    /**
     * Base row height; SidebarRow multiplies it by the scale read from ub7.k(), e.g. 40 times 1.5
     * gives 60.
     */
    public static final float RowHeight = vc1.l(40f);
    public static final float RowSpacing = vc1.l(8f);
    public static final tz5 RowShape = uz5.c(vc1.l(4f));

    /**
     * Body of the route-match effect: a null match leaves lastSelected untouched, so a route with
     * no sidebar item keeps the previous selection for the fallback in AppSidebar.
     */
    public static al7 selectItemIfNotNull(SidebarDestination item, er4 lastSelected) {
        if (item != null) {
            lastSelected.setValue(item);
        }
        return al7.a;
    }

    /**
     * Re-enters AppSidebar with the original arguments and bit 0 of changed set through ss5.a;
     * force is not read.
     */
    public static al7 restartAppSidebar(List items, String currentRoute, boolean isExpanded, float collapsedWidth,
            sy1 onItemClick, sy1 onExpandedChange, int changed, hi0 composer, int force) {
        AppSidebar(items, currentRoute, isExpanded, collapsedWidth, onItemClick, onExpandedChange, composer,
                ss5.a(changed | 1));
        return al7.a;
    }

    public static al7 invokeItemClick(sy1 onItemClick, SidebarDestination item) {
        onItemClick.invoke(item);
        return al7.a;
    }

    /**
     * t gets the previous item's requester and r the next one's; a missing neighbour or a
     * destination absent from the map falls back to mu1.b.a().
     */
    public static al7 bindNeighborBounds(SidebarDestination previous, SidebarDestination next, Map focusRequesters,
            eu1 properties) {
        properties.getClass();
        mu1 previousRequester = getItemState(focusRequesters, previous);
        properties.t(previousRequester == null ? mu1.b.a() : previousRequester);
        mu1 nextRequester = getItemState(focusRequesters, next);
        properties.r(nextRequester == null ? mu1.b.a() : nextRequester);
        return al7.a;
    }

    public static al7 restartSidebarRow(SidebarDestination item, boolean selected, boolean isExpanded, wm4 modifier,
            qy1 onClick, sy1 onFocusChange, int changed, int defaults, hi0 composer, int force) {
        SidebarRow(item, selected, isExpanded, modifier, onClick, onFocusChange, composer, ss5.a(changed | 1),
                defaults);
        return al7.a;
    }

    /**
     * The returned object clears SidebarFocusRegistry when disposed, so a removed sidebar leaves
     * no focused destination behind.
     */
    public static xb1 createFocusDisposable(yb1 scope) {
        scope.getClass();
        return new SidebarFocusDisposable();
    }

    /**
     * Focus gain records the item in focusedItem and the registry, then asks for expansion. Focus
     * loss acts only while this item is still the recorded one, so if another row has already
     * recorded itself the loss is ignored and nothing collapses; the registry is cleared only if
     * it still names this item.
     */
    public static al7 toggleItemVisibility(SidebarDestination item, sy1 onExpandedChange, er4 focusedItem,
            boolean focused) {
        if (focused) {
            setSelectedItem(focusedItem, item);
            SidebarFocusRegistry.INSTANCE.setFocusedDestination(item);
            onExpandedChange.invoke(Boolean.TRUE);
        } else if (getSelectedItem(focusedItem) == item) {
            setSelectedItem(focusedItem, null);
            SidebarFocusRegistry registry = SidebarFocusRegistry.INSTANCE;
            if (registry.getFocusedDestination() == item) {
                registry.setFocusedDestination(null);
            }
            onExpandedChange.invoke(Boolean.FALSE);
        }
        return al7.a;
    }

    /**
     * Stores the flag from state.b() in the row's own focusState, which drives its colours, then
     * forwards the same flag to the row's onFocusChange.
     */
    public static al7 handleSwipeDismiss(sy1 onFocusChange, er4 focusState, vu1 state) {
        state.getClass();
        setExpanded(focusState, state.b());
        onFocusChange.invoke(state.b());
        return al7.a;
    }

    /**
     * Hands the route, the resolved item (possibly a fallback rather than a route match) and the
     * requester map to the shared registry.
     */
    public static al7 recordNavigation(String currentRoute, SidebarDestination item, Map focusRequesters) {
        SidebarFocusRegistry.INSTANCE.update(currentRoute, item, focusRequesters);
        return al7.a;
    }

    /**
     * items, onItemClick and onExpandedChange are dereferenced through getClass first, so null
     * fails before any composition work; currentRoute is not checked.
     */
    public static final void AppSidebar(List items, String currentRoute, boolean isExpanded, float collapsedWidth,
            sy1 onItemClick, sy1 onExpandedChange, hi0 composer, int changed) {
        int dirty = changed;
        items.getClass();
        onItemClick.getClass();
        onExpandedChange.getClass();
        hi0 restarted = composer.p(927300881);
        // Each parameter owns three bits of dirty: for items 4 means changed and 2 unchanged,
        // checked with k only when the caller left those bits zero; later parameters repeat this
        // at 16/32, 128/256 and so on.
        if ((changed & 6) == 0) {
            dirty = (restarted.k(items) ? 4 : 2) | changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= restarted.T(currentRoute) ? 32 : 16;
        }
        if ((changed & 0x180) == 0) {
            dirty |= restarted.c(isExpanded) ? 256 : 128;
        }
        if ((changed & 0xc00) == 0) {
            dirty |= restarted.g(collapsedWidth) ? 2048 : 1024;
        }
        if ((changed & 0x6000) == 0) {
            dirty |= restarted.k(onItemClick) ? 16384 : 8192;
        }
        if ((0x30000 & changed) == 0) {
            dirty |= restarted.k(onExpandedChange) ? 131072 : 65536;
        }
        // 0x12493 keeps bit 0 and each parameter's unchanged bit. With all six unchanged, dirty
        // holds 2|16|128|1024|8192|65536 = 74898, the test is false and A() runs instead; if only
        // items changed, its 4 replaces the 2, the masked value is 74896 and the body runs.
        if (restarted.C((0x12493 & dirty) != 74898, dirty & 1)) {
            if (ki0.j()) {
                ki0.m(927300881, dirty, -1, "dev.example.openstrm.ui.shell.AppSidebar (AppSidebar.kt:159)");
            }
            // The bottom group is rebuilt only when T reports items changed or the slot still
            // holds the hi0.a_4.a() sentinel; otherwise the list from f is reused.
            boolean itemsChanged = restarted.T(items);
            Object cachedBottom = restarted.f();
            if (itemsChanged || cachedBottom == hi0.a_4.a()) {
                // SETTINGS is the only bottom candidate and is kept only if items contains it, so
                // without it the bottom column is empty.
                Iterable bottomCandidates = b90.e(SidebarDestination.SETTINGS);
                ArrayList bottomFiltered = new ArrayList<>();
                cachedBottom = bottomFiltered;
                for (Object candidate : bottomCandidates) {
                    if (items.contains((SidebarDestination) candidate)) {
                        bottomFiltered.add(candidate);
                    }
                }
                restarted.K(cachedBottom);
            }
            List bottomItems = (List) cachedBottom;
            ArrayList mainItems = new ArrayList<>();
            Iterator iterator = items.iterator();
            while (iterator.hasNext()) {
                Object item = iterator.next();
                if (!bottomItems.contains((SidebarDestination) item)) {
                    mainItems.add(item);
                }
            }
            // orderedItems, built by l90.q0 from both lists, is the sequence used for route
            // lookup, the fallback search and each row's focus neighbours.
            List orderedItems = l90.q0(mainItems, bottomItems);
            x41 density = (x41) restarted.z(oj0.e());
            n97 textMeasurer = o97.a(0, restarted, 0, 1);
            boolean widthInputsChanged = restarted.T(items) | restarted.T(density) | restarted.T(textMeasurer);
            Object cachedWidth = restarted.f();
            if (widthInputsChanged || cachedWidth == hi0.a_4.a()) {
                // Widest label, measured in pixels
                Iterator labelIterator = items.iterator();
                Integer maxLabelWidth;
                if (!labelIterator.hasNext()) {
                    maxLabelWidth = null;
                } else {
                    // The upper 32 bits of the long from B() are taken as the label width; every
                    // label uses the same style built from cb7.e(15).
                    maxLabelWidth = (int) (n97.b(textMeasurer, ((SidebarDestination) labelIterator.next()).getLabel(),
                            new na7(0L, cb7.e(15), null, null, null, null, null, 0L, null, null, null, 0L, null, null,
                            null, 0, 0, 0L, null, null, null, 0, 0, null, 16777213, null), 0, false, 0, 0L, null, null,
                            null, false, 1020, null).B() >> 32);
                    while (labelIterator.hasNext()) {
                        Integer labelWidth = (int) (n97.b(textMeasurer,
                                ((SidebarDestination) labelIterator.next()).getLabel(),
                                new na7(0L, cb7.e(15), null, null, null, null, null, 0L, null, null, null, 0L, null,
                                null, null, 0, 0, 0L, null, null, null, 0, 0, null, 16777213, null), 0, false, 0, 0L,
                                null, null, null, false, 1020, null).B() >> 32);
                        // Only a strictly larger width replaces the maximum, so ties keep the
                        // earlier label; empty items leave maxLabelWidth null, later counted as 0.
                        if (maxLabelWidth.compareTo(labelWidth) < 0) {
                            maxLabelWidth = labelWidth;
                        }
                    }
                }
                // Label width plus fixed space, clamped between the minimum and maximum drawer width
                cachedWidth = vc1.h(((vc1) br5.q(
                        vc1.h(vc1.l(density.M0(maxLabelWidth != null ? maxLabelWidth.intValue() : 0) + vc1.l(76.0F))),
                        vc1.h(MinDrawerWidth), vc1.h(MaxDrawerWidth))).q());
                // If density.M0 turns the widest label into 100, adding 76 gives 176, which the
                // clamp raises to 219; at 200 the sum 276 is lowered to 240.
                restarted.K(cachedWidth);
            }
            float expandedWidth = ((vc1) cachedWidth).q();
            Object cachedFocused = restarted.f();
            if (cachedFocused == hi0.a_4.a()) {
                cachedFocused = wo6.j(null, null, 2, null);
                restarted.K(cachedFocused);
            }
            er4 focusedItem = (er4) cachedFocused;
            // Finds the first item whose route gm2.a matches currentRoute; routeMatch ends null
            // when none match.
            Iterator routeIterator = orderedItems.iterator();
            Object routeMatch;
            do {
                if (!routeIterator.hasNext()) {
                    routeMatch = null;
                    break;
                }
                routeMatch = routeIterator.next();
            } while (!gm2.a(((SidebarDestination) routeMatch).getRoute(), currentRoute));
            SidebarDestination currentItem = (SidebarDestination) routeMatch;
            Object cachedSelected = restarted.f();
            hi0.a companion = hi0.a_4;
            // lastSelected is seeded with the first route match and afterwards changes only
            // through the effect below.
            if (cachedSelected == companion.a()) {
                cachedSelected = wo6.j(currentItem, null, 2, null);
                restarted.K(cachedSelected);
            }
            er4 lastSelected = (er4) cachedSelected;
            // Keyed on the match's ordinal with -1 for no match, so the effect is rebuilt whenever
            // the matched destination changes, including to no match.
            boolean currentChanged = restarted.h(currentItem == null ? -1 : currentItem.ordinal());
            Object selectEffect = restarted.f();
            if (currentChanged || selectEffect == companion.a()) {
                SidebarDestination matched = currentItem;
                selectEffect = (qy1) () -> selectItemIfNotNull(matched, lastSelected);
                restarted.K(selectEffect);
            }
            eh1.i((qy1) selectEffect, restarted, 0);
            // Without a route match, fall back to the last selection, then "guide", then the first item
            if (currentItem == null) {
                // A remembered selection no longer in orderedItems, such as after the caller drops
                // that destination, is discarded before the guide and first-item fallbacks.
                currentItem = (SidebarDestination) lastSelected.getValue();
                if (currentItem == null || !orderedItems.contains(currentItem)) {
                    currentItem = null;
                }
                if (currentItem == null) {
                    Iterator guideIterator = orderedItems.iterator();
                    Object guideMatch;
                    do {
                        if (!guideIterator.hasNext()) {
                            guideMatch = null;
                            break;
                        }
                        guideMatch = guideIterator.next();
                    } while (!gm2.a(((SidebarDestination) guideMatch).getRoute(), "guide"));
                    currentItem = (SidebarDestination) guideMatch;
                    if (currentItem == null) {
                        currentItem = (SidebarDestination) l90.b0(orderedItems);
                    }
                }
            }
            Object cachedRequesters = restarted.f();
            // Requesters are made once for every SidebarDestination entry, not just the shown
            // items, so any destination finds one and the map survives changes to items.
            if (cachedRequesters == hi0.a_4.a()) {
                Iterable allDestinations = SidebarDestination.getEntries();
                Map requesterMap = new LinkedHashMap<>(br5.e(ee4.e(d90.x(allDestinations, 10)), 16));
                for (Object destination : allDestinations) {
                    requesterMap.put(destination, new mu1());
                }
                restarted.K(requesterMap);
                cachedRequesters = requesterMap;
            }
            Map focusRequesters = (Map) cachedRequesters;
            // (dirty & 0x70) == 32 means currentRoute was flagged changed; with the resolved
            // item's ordinal and the map identity it decides whether the registry effect is
            // rebuilt.
            boolean registerChanged = (dirty & 0x70) == 32
                    | restarted.h(currentItem == null ? -1 : currentItem.ordinal()) | restarted.k(focusRequesters);
            Object registerEffect = restarted.f();
            if (registerChanged || registerEffect == hi0.a_4.a()) {
                SidebarDestination active = currentItem;
                registerEffect = (qy1) () -> recordNavigation(currentRoute, active, focusRequesters);
                restarted.K(registerEffect);
            }
            eh1.i((qy1) registerEffect, restarted, 0);
            al7 unit = al7.a;
            Object disposeEffect = restarted.f();
            // Stored once and keyed on the constant unit; its result, a SidebarFocusDisposable,
            // clears the registry on dispose.
            if (disposeEffect == hi0.a_4.a()) {
                disposeEffect = (sy1) scope -> createFocusDisposable((yb1) scope);
                restarted.K(disposeEffect);
            }
            eh1.a(unit, (sy1) disposeEffect, restarted, 54);
            wm4.a modifierCompanion = wm4.a_4;
            wm4 sidebarModifier = wr.d(hm6.r(hm6.d(modifierCompanion, 0.0F, 1, null),
                    !isExpanded ? collapsedWidth : expandedWidth), m45.a.a(restarted, 6).G(), null, 2, null);
            am arrangement = am.a;
            am.e rowArrangement = arrangement.g();
            m8.a alignment = m8.a_4;
            uf4 rowPolicy = g06.b(rowArrangement, alignment.l(), restarted, 0);
            int rowHash = Long.hashCode(ah0.b(restarted, 0));
            mj0 rowLocals = restarted.G();
            wm4 rowModifier = gi0.e(restarted, sidebarModifier);
            bi0.a node = bi0.b_3;
            qy1 rowFactory = node.b();
            // Every layout node here follows one order: check u(), open with r(), create through l
            // when m() is true or reuse with I(), then set policy, locals, hash and modifier; a
            // matching R() closes it.
            if (restarted.u() == null) {
                ah0.d();
            }
            restarted.r();
            if (restarted.m()) {
                restarted.l(rowFactory);
            } else {
                restarted.I();
            }
            hi0 rowComposer = am7.b(restarted);
            am7.e(rowComposer, rowPolicy, node.d());
            am7.e(rowComposer, rowLocals, node.f());
            am7.e(rowComposer, rowHash, node.c());
            am7.d(rowComposer, node.a());
            am7.e(rowComposer, rowModifier, node.e());
            wm4 boxWeight = j06.b(k06.a, hm6.d(modifierCompanion, 0.0F, 1, null), 1.0F, false, 2, null);
            uf4 boxPolicy = ww.h(alignment.o(), false);
            int boxHash = Long.hashCode(ah0.b(restarted, 0));
            mj0 boxLocals = restarted.G();
            wm4 boxModifier = gi0.e(restarted, boxWeight);
            qy1 boxFactory = node.b();
            if (restarted.u() == null) {
                ah0.d();
            }
            restarted.r();
            if (restarted.m()) {
                restarted.l(boxFactory);
            } else {
                restarted.I();
            }
            hi0 boxComposer = am7.b(restarted);
            am7.e(boxComposer, boxPolicy, node.d());
            am7.e(boxComposer, boxLocals, node.f());
            am7.e(boxComposer, boxHash, node.c());
            am7.d(boxComposer, node.a());
            am7.e(boxComposer, boxModifier, node.e());
            cx boxScope = dx.a;
            wm4 mainPadding = p65.m(boxScope.b(hm6.h(modifierCompanion, 0.0F, 1, null), alignment.e()), 0.0F,
                    vc1.l(16.0F), 1, null);
            m8.b mainHorizontal = alignment.g();
            uf4 mainPolicy = xa0.a(arrangement.o(RowSpacing), mainHorizontal, restarted, 54);
            int mainHash = Long.hashCode(ah0.b(restarted, 0));
            mj0 mainLocals = restarted.G();
            wm4 mainModifier = gi0.e(restarted, mainPadding);
            qy1 mainFactory = node.b();
            if (restarted.u() == null) {
                ah0.d();
            }
            restarted.r();
            if (restarted.m()) {
                restarted.l(mainFactory);
            } else {
                restarted.I();
            }
            hi0 mainComposer = am7.b(restarted);
            am7.e(mainComposer, mainPolicy, node.d());
            am7.e(mainComposer, mainLocals, node.f());
            am7.e(mainComposer, mainHash, node.c());
            am7.d(mainComposer, node.a());
            am7.e(mainComposer, mainModifier, node.e());
            bb0 mainScope = bb0.a;
            // The U/J pair brackets the row loop as its own group; rows receive orderedItems
            // rather than mainItems, so neighbour lookup spans both columns.
            restarted.U(-1071599658);
            int size = mainItems.size();
            for (int index = 0; index < size; index++) {
                appItemRow(orderedItems, currentRoute, isExpanded, focusRequesters, onItemClick, onExpandedChange,
                        focusedItem, (SidebarDestination) mainItems.get(index), null, restarted, 0, 2);
            }
            restarted.J();
            restarted.R();
            wm4.a bottomCompanion = wm4.a_4;
            m8.a bottomAlignment = m8.a_4;
            wm4 bottomPadding = p65.o(boxScope.b(bottomCompanion, bottomAlignment.b()), 0.0F, 0.0F, 0.0F,
                    vc1.l(19.0F), 7, null);
            m8.b bottomHorizontal = bottomAlignment.g();
            uf4 bottomPolicy = xa0.a(am.a.o(RowSpacing), bottomHorizontal, restarted, 54);
            int bottomHash = Long.hashCode(ah0.b(restarted, 0));
            mj0 bottomLocals = restarted.G();
            wm4 bottomModifier = gi0.e(restarted, bottomPadding);
            bi0.a bottomNode = bi0.b_3;
            qy1 bottomFactory = bottomNode.b();
            if (restarted.u() == null) {
                ah0.d();
            }
            restarted.r();
            if (restarted.m()) {
                restarted.l(bottomFactory);
            } else {
                restarted.I();
            }
            hi0 bottomComposer = am7.b(restarted);
            am7.e(bottomComposer, bottomPolicy, bottomNode.d());
            am7.e(bottomComposer, bottomLocals, bottomNode.f());
            am7.e(bottomComposer, bottomHash, bottomNode.c());
            am7.d(bottomComposer, bottomNode.a());
            am7.e(bottomComposer, bottomModifier, bottomNode.e());
            bb0 bottomScope = bb0.a;
            restarted.U(-1484472147);
            for (SidebarDestination destination : (Iterable<SidebarDestination>) bottomItems) {
                appItemRow(orderedItems, currentRoute, isExpanded, focusRequesters, onItemClick, onExpandedChange,
                        focusedItem, destination, null, restarted, 0, 2);
            }
            restarted.J();
            // These three R() calls close the bottom column, the weighted box and the outer row,
            // in reverse of their opening; each r() above needs its R().
            restarted.R();
            restarted.R();
            restarted.R();
            if (ki0.j()) {
                ki0.l();
            }
        } else {
            restarted.A();
        }
        // When x() returns null no restart lambda is registered; otherwise it re-enters through
        // restartAppSidebar with the original changed mask.
        n76 scope = restarted.x();
        if (scope != null) {
            scope.a((nextComposer, force) -> restartAppSidebar(items, currentRoute, isExpanded, collapsedWidth,
                    onItemClick, onExpandedChange, changed, (hi0) nextComposer, (Integer) force));
        }
    }

    public static final void appItemRow(List orderedItems, String currentRoute, boolean isExpanded,
            Map focusRequesters, sy1 onItemClick, sy1 onExpandedChange, er4 focusedItem, SidebarDestination item,
            wm4 modifier, hi0 composer, int changed, int defaults) {
        // Bit 2 of defaults means no modifier was given; AppSidebar passes 2 in both calls, so
        // rows start from wm4.a_4.
        wm4 rowModifier = (defaults & 2) != 0 ? wm4.a_4 : modifier;
        boolean tracing = ki0.j();
        int noOrdinal = -1;
        if (tracing) {
            ki0.m(743126540, changed, -1, "dev.example.openstrm.ui.shell.AppSidebar.itemRow (AppSidebar.kt:207)");
        }
        // An item missing from orderedItems gives indexOf -1; the neighbour index is taken from
        // br5.e(indexOf, 0) instead.
        int indexOf = orderedItems.indexOf(item);
        boolean notChanged = false;
        int index = br5.e(indexOf, 0);
        // The first row asks l90.c0 for position -1 and the last for one past the end;
        // bindNeighborBounds handles a null neighbour.
        SidebarDestination previous = (SidebarDestination) l90.c0(orderedItems, index - 1);
        SidebarDestination next = (SidebarDestination) l90.c0(orderedItems, index + 1);
        mu1 requester = getItemState(focusRequesters, item);
        // selected compares against the raw route, not the fallback currentItem, so on a route
        // without a sidebar match no row is marked selected.
        boolean selected = gm2.a(item.getRoute(), currentRoute);
        wm4 requesterModifier = rowModifier.c(requester != null ? ou1.a(wm4.a_4, requester) : wm4.a_4);
        // Rebuilt when the map identity or either neighbour's ordinal changes, -1 meaning no
        // neighbour.
        boolean neighborsChanged = composer.k(focusRequesters)
                | composer.h(previous == null ? -1 : previous.ordinal())
                | composer.h(next != null ? next.ordinal() : noOrdinal);
        Object focusProperties = composer.f();
        if (neighborsChanged || focusProperties == hi0.a_4.a()) {
            focusProperties = (sy1) properties -> bindNeighborBounds(previous, next, focusRequesters,
                    (eu1) properties);
            composer.K(focusProperties);
        }
        wm4 propertiesModifier = hu1.a(requesterModifier, (sy1) focusProperties);
        boolean clickChanged = composer.T(onItemClick);
        int itemChanged = changed & 0xe;
        // Item bits are masked with 0xe and flipped with 6: AppSidebar passes 0, giving 6, above
        // 4, so the ordinal is compared through h; a reported 2 (unchanged) flips to 4 and skips
        // h, while a reported 4 forces the rebuild.
        int itemChangedFlipped = itemChanged ^ 6;
        boolean clickInputsChanged = clickChanged
                | (itemChangedFlipped > 4 && composer.h(item.ordinal()) || (changed & 6) == 4);
        Object onClick = composer.f();
        if (clickInputsChanged || onClick == hi0.a_4.a()) {
            onClick = (qy1) () -> invokeItemClick(onItemClick, item);
            composer.K(onClick);
        }
        qy1 clickAction = (qy1) onClick;
        boolean itemOrdinalChanged = itemChangedFlipped > 4 && composer.h(item.ordinal()) || (changed & 6) == 4
                ? true : notChanged;
        boolean focusInputsChanged = composer.T(onExpandedChange) | itemOrdinalChanged;
        Object onFocusChange = composer.f();
        if (focusInputsChanged || onFocusChange == hi0.a_4.a()) {
            onFocusChange = (sy1) focused -> toggleItemVisibility(item, onExpandedChange, focusedItem,
                    (Boolean) focused);
            composer.K(onFocusChange);
        }
        // Only the item bits are forwarded as SidebarRow's changed mask, and defaults 0 means the
        // built modifier is used as given.
        SidebarRow(item, selected, isExpanded, propertiesModifier, clickAction, (sy1) onFocusChange, composer,
                itemChanged, 0);
        if (ki0.j()) {
            ki0.l();
        }
    }

    public static final SidebarDestination getSelectedItem(er4 state) {
        return (SidebarDestination) state.getValue();
    }

    public static final void setSelectedItem(er4 state, SidebarDestination item) {
        state.setValue(item);
    }

    public static final mu1 getItemState(Map focusRequesters, SidebarDestination item) {
        if (item != null) {
            return (mu1) focusRequesters.get(item);
        }
        return null;
    }

    public static final void SidebarRow(SidebarDestination item, boolean selected, boolean isExpanded, wm4 modifier,
            qy1 onClick, sy1 onFocusChange, hi0 composer, int changed, int defaults) {
        int dirty = changed;
        hi0 restarted = composer.p(1427038892);
        if ((changed & 6) == 0) {
            dirty = (restarted.h(item.ordinal()) ? 4 : 2) | changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= restarted.c(selected) ? 32 : 16;
        }
        if ((changed & 0x180) == 0) {
            dirty |= restarted.c(isExpanded) ? 256 : 128;
        }
        // Bit 8 of defaults marks the modifier as omitted; dirty then gets 0xc00 so it never
        // counts as changed, and wm4.a_4 is substituted only inside the body.
        int modifierDefault = defaults & 8;
        wm4 rowModifier;
        if (modifierDefault != 0) {
            dirty |= 0xc00;
            rowModifier = modifier;
        } else if ((changed & 0xc00) == 0) {
            rowModifier = modifier;
            dirty |= restarted.T(modifier) ? 2048 : 1024;
        } else {
            rowModifier = modifier;
        }
        if ((changed & 0x6000) == 0) {
            dirty |= restarted.k(onClick) ? 16384 : 8192;
        }
        if ((0x30000 & changed) == 0) {
            dirty |= restarted.k(onFocusChange) ? 131072 : 65536;
        }
        if (restarted.C((0x12493 & dirty) != 74898, dirty & 1)) {
            if (modifierDefault != 0) {
                rowModifier = wm4.a_4;
            }
            if (ki0.j()) {
                ki0.m(1427038892, dirty, -1, "dev.example.openstrm.ui.shell.SidebarRow (AppSidebar.kt:290)");
            }
            Object cachedFocus = restarted.f();
            hi0.a companion = hi0.a_4;
            if (cachedFocus == companion.a()) {
                // The row's own focus flag, starting false; in this code only handleSwipeDismiss
                // writes it.
                cachedFocus = wo6.j(Boolean.FALSE, null, 2, null);
                restarted.K(cachedFocus);
            }
            er4 focusState = (er4) cachedFocus;
            boolean selectedExpanded = selected && isExpanded;
            long background;
            // A collapsed row always gets n90.b.d(); an expanded row uses M() when focused, else
            // H() when selected, else n90.b.d(), so focus wins over selection.
            if (!isExpanded) {
                restarted.U(1289822103);
                restarted.J();
                background = n90.b.d();
            } else if (isExpanded(focusState)) {
                restarted.U(1289831705);
                background = m45.a.a(restarted, 6).M();
                restarted.J();
            } else if (selectedExpanded) {
                restarted.U(1289836088);
                background = m45.a.a(restarted, 6).H();
                restarted.J();
            } else {
                restarted.U(1289837207);
                restarted.J();
                background = n90.b.d();
            }
            long contentColor;
            // Expanded and focused uses L(); collapsed and unselected uses X() passed through
            // n90.k with 0.35; every other case, including a selected collapsed row, uses plain
            // X().
            if (isExpanded && isExpanded(focusState)) {
                restarted.U(1289842812);
                contentColor = m45.a.a(restarted, 6).L();
                restarted.J();
            } else if (!isExpanded && !selected) {
                restarted.U(1289848479);
                contentColor = n90.k(m45.a.a(restarted, 6).X(), 0.35F, 0.0F, 0.0F, 0.0F, 14, null);
                restarted.J();
            } else {
                restarted.U(1289850231);
                contentColor = m45.a.a(restarted, 6).X();
                restarted.J();
            }
            // Row height follows the scale factor provided by the composition local
            wm4 backgroundModifier = wr.d(s70.a(hm6.i(p65.m(hm6.h(rowModifier, 0.0F, 1, null),
                    isExpanded ? vc1.l(16.0F) : vc1.l(0.0F), 0.0F, 2, null),
                    vc1.l(RowHeight * ((Number) restarted.z(ub7.k())).floatValue())), RowShape), background, null, 2,
                    null);
            // (dirty & 0x70000) == 131072 means onFocusChange was reported changed, so the lambda
            // is rebuilt to capture the new callback.
            boolean focusCallbackChanged = (dirty & 0x70000) == 131072;
            Object onFocusChanged = restarted.f();
            if (focusCallbackChanged || onFocusChanged == companion.a()) {
                onFocusChanged = (sy1) state -> handleSwipeDismiss(onFocusChange, focusState, (vu1) state);
                restarted.K(onFocusChanged);
            }
            wm4 focusModifier = ht1.a(backgroundModifier, (sy1) onFocusChanged);
            Object interactionSource = restarted.f();
            if (interactionSource == companion.a()) {
                interactionSource = kl2.a();
                restarted.K(interactionSource);
            }
            // dc6.b receives selected, the row's single interaction source and onClick; the 12
            // padding applies only when expanded, like the 16 outer padding.
            wm4 selectableModifier = p65.m(dc6.b(focusModifier, selected, (fq4) interactionSource, null, false, null,
                    onClick, 24, null), isExpanded ? vc1.l(12.0F) : vc1.l(0.0F), 0.0F, 2, null);
            am arrangement = am.a;
            uf4 rowPolicy = g06.b(isExpanded ? arrangement.g() : arrangement.d(), m8.a_4.i(), restarted, 48);
            int rowHash = Long.hashCode(ah0.b(restarted, 0));
            mj0 rowLocals = restarted.G();
            wm4 materialized = gi0.e(restarted, selectableModifier);
            bi0.a node = bi0.b_3;
            qy1 rowFactory = node.b();
            if (restarted.u() == null) {
                ah0.d();
            }
            restarted.r();
            if (restarted.m()) {
                restarted.l(rowFactory);
            } else {
                restarted.I();
            }
            hi0 rowComposer = am7.b(restarted);
            am7.e(rowComposer, rowPolicy, node.d());
            am7.e(rowComposer, rowLocals, node.f());
            am7.e(rowComposer, rowHash, node.c());
            am7.d(rowComposer, node.a());
            am7.e(rowComposer, materialized, node.e());
            k06 rowScope = k06.a;
            ag2 icon = item.getIcon();
            String label = item.getLabel();
            wm4.a modifierCompanion = wm4.a_4;
            he2.d(icon, label, hm6.o(modifierCompanion, vc1.l(20.0F)), contentColor, restarted, 384, 0);
            // Label and its 12 spacer appear only when expanded; each branch opens a group with
            // its own U key, closed by the shared J() below.
            if (isExpanded) {
                restarted.U(692515779);
                vq6.a(hm6.r(modifierCompanion, vc1.l(12.0F)), restarted, 6);
                b97.g(item.getLabel(), null, contentColor, cb7.e(15), null, null, null, 0L, null, null, 0L,
                        s97.a.b(), false, 1, 0, null, null, restarted, 3072, 3120, 120818);
            } else {
                restarted.U(677813874);
            }
            restarted.J();
            restarted.R();
            if (ki0.j()) {
                ki0.l();
            }
        } else {
            restarted.A();
        }
        n76 scope = restarted.x();
        if (scope != null) {
            wm4 finalModifier = rowModifier;
            scope.a((nextComposer, force) -> restartSidebarRow(item, selected, isExpanded, finalModifier, onClick,
                    onFocusChange, changed, defaults, (hi0) nextComposer, (Integer) force));
        }
    }

    /**
     * Unboxes the Boolean held by state; SidebarRow calls it on focusState to test whether the row
     * is focused.
     */
    public static final boolean isExpanded(er4 state) {
        return (Boolean) state.getValue();
    }

    public static final void setExpanded(er4 state, boolean value) {
        state.setValue(value);
    }
}
