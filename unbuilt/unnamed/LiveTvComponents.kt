/*
 * Builds the live TV screen's Compose pieces: a focusable row, a host for a Media3 PlayerView,
 * styled text with an optional marquee, a channel logo with a placeholder fallback, and a dialog
 * that filters out a key press carried over from before it opened. It also provides a lifecycle
 * hook that pauses playback in the background, and clock and duration formatters. Most composable
 * functions here follow one order. They fold their arguments into a `dirty` bit mask and fill in
 * defaults. They keep state and callbacks in slots that are rebuilt only when a compared argument
 * changes. Then they emit their content and register a restart lambda that calls the matching
 * restartX function with the resolved values. Shared state lives in er4 holders, which are read
 * and written through small getter and setter helpers. Disposable classes at the end undo what the
 * effects set up: they remove listeners and observers and unbind the player from the view.
 */
package unnamed

import android.content.Context
import android.content.ContextWrapper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.ui.PlayerView
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Logo URLs handed to the channel logo resolver. */
val LocalEpgLogos: xo5 = lj0.j(qy1 { defaultEpgLogos() })

/** Per-channel logo source; a value of "epg" selects the EPG logo. */
val LocalChannelLogoSources: xo5 = lj0.j(qy1 { defaultChannelLogoSources() })

/** Per-thread cache of date formats, keyed by pattern and locale. */
val dateFormatCache: ThreadLocal<HashMap<String, SimpleDateFormat>> =
    ThreadLocal.withInitial { newDateFormatCache() }

/**
 * Only DialogKeyFilter.filter calls this, and always with true. Once set, the flag stays true for
 * as long as the dialog's remembered state lives.
 */
fun setDialogKeyDown(state: er4, value: Boolean) {
    state.setValue(value)
}

/**
 * Draws a clickable, focus-aware row with rounded corners of 4, inner spacing 12 and padding
 * values 14 and 9. Its base color is guideSurfaceVariant when selected, otherwise the color the
 * border check treats as transparent. The focus flag is kept inside the row and is passed to
 * content, so children can restyle themselves when focused. The defaults bits map as follows: 1 is
 * the modifier, 2 is selected, 8 is onLongClick and 0x10 is onFocused. onClick and content have no
 * default.
 */
fun LiveFocusRow(
    modifier: wm4?,
    selected: Boolean,
    onClick: qy1,
    onLongClick: qy1?,
    onFocused: qy1?,
    content: jz1,
    composer: hi0,
    changed: Int,
    defaults: Int,
) {
    // Each parameter owns a slot in `dirty`: the modifier 6, selected 0x30, onClick 0x180,
    // onLongClick 0xc00, onFocused 0x6000 and content 0x30000. A defaulted parameter fills both
    // bits of its slot. A slot already set in `changed` is left as the caller gave it.
    var dirty = changed
    val rowComposer = composer.p(-1532024670)
    val modifierDefault = defaults and 1
    var rowModifier: wm4?
    if (modifierDefault != 0) {
        dirty = changed or 6
        rowModifier = modifier
    } else if ((changed and 6) == 0) {
        rowModifier = modifier
        dirty = (if (rowComposer.T(modifier)) 4 else 2) or changed
    } else {
        rowModifier = modifier
    }
    val selectedDefault = defaults and 2
    if (selectedDefault != 0) {
        dirty = dirty or 0x30
    } else if ((changed and 0x30) == 0) {
        dirty = dirty or (if (rowComposer.c(selected)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (if (rowComposer.k(onClick)) 256 else 128)
    }
    val longClickDefault = defaults and 8
    if (longClickDefault != 0) {
        dirty = dirty or 0xc00
    } else if ((changed and 0xc00) == 0) {
        dirty = dirty or (if (rowComposer.k(onLongClick)) 2048 else 1024)
    }
    val focusedDefault = defaults and 0x10
    var focusCallback: qy1?
    if (focusedDefault != 0) {
        dirty = dirty or 0x6000
        focusCallback = onFocused
    } else if ((changed and 0x6000) == 0) {
        focusCallback = onFocused
        dirty = dirty or (if (rowComposer.k(onFocused)) 16384 else 8192)
    } else {
        focusCallback = onFocused
    }
    if ((changed and 0x30000) == 0) {
        dirty = dirty or (if (rowComposer.k(content)) 131072 else 65536)
    }
    var isSelected = selected
    var longClick: qy1?
    if (rowComposer.C((dirty and 0x12493) != 74898, dirty and 1)) {
        // Defaults are resolved only here, inside the body. The modifier becomes wm4.a_4, selected
        // becomes false, and both optional callbacks become null.
        if (modifierDefault != 0) {
            rowModifier = wm4.a_4
        }
        if (selectedDefault != 0) {
            isSelected = false
        }
        if (longClickDefault != 0) {
            longClick = null
        } else {
            longClick = onLongClick
        }
        if (focusedDefault != 0) {
            focusCallback = null
        }
        if (ki0.j()) {
            ki0.m(-1532024670, dirty, -1, "dev.example.openstrm.livetv.ui.LiveFocusRow (LiveTvComponents.kt:164)")
        }
        // The focus flag is created once, holding false, so a newly composed row starts unfocused.
        // After that, only onRowFocusChanged writes it.
        var focusedSlot = rowComposer.f()
        val composerCompanion: hi0.a = hi0.a_4
        if (focusedSlot === composerCompanion.a()) {
            focusedSlot = wo6.j(false, null, 2, null)
            rowComposer.K(focusedSlot)
        }
        val focusedState = focusedSlot as er4
        // Built once and reused, so the clickable modifier gets the same interaction source on
        // every recomposition.
        var interactionSlot = rowComposer.f()
        if (interactionSlot === composerCompanion.a()) {
            interactionSlot = kl2.a()
            rowComposer.K(interactionSlot)
        }
        val interactionSource = interactionSlot as fq4
        val focused = isRowFocused(focusedState)
        val baseColor: Long
        if (isSelected) {
            rowComposer.U(898090135)
            baseColor = guideSurfaceVariant(rowComposer, 0)
            rowComposer.J()
        } else {
            rowComposer.U(898091181)
            rowComposer.J()
            baseColor = n90.b.d()
        }
        // defaults 4 makes liveCellColors take the theme's content color, so the 0L passed as
        // content is ignored.
        val colors = liveCellColors(focused, baseColor, 0L, rowComposer, 0, 4)
        // No border is drawn while the border color is transparent.
        val decorated = tv.h(
            wr.d(s70.a(rowModifier, uz5.c(vc1.l(4.0f))), colors.getContainer(), null, 2, null),
            vc1.l(if (n90.m(colors.getBorder(), n90.b.d())) 0.0f else 2.0f), colors.getBorder(), uz5.c(vc1.l(4.0f)),
        )
        // A new focus handler is built only when onFocused's slot, masked with 0xe000, reads
        // 16384, the value set above when onFocused was compared. Otherwise the cached handler
        // keeps the callback it captured at creation.
        val focusCallbackChanged = if ((0xe000 and dirty) == 16384) 1 else 0
        var focusSlot = rowComposer.f()
        if (focusCallbackChanged != 0 || focusSlot === composerCompanion.a()) {
            val callback = focusCallback
            focusSlot = sy1 { onRowFocusChanged(callback, focusedState, it as vu1) }
            rowComposer.K(focusSlot)
        }
        // The focus handler is attached before the click modifier. onLongClick may be null here,
        // while onClick is always passed.
        val clickable = p65.l(
            h70.p(
                ht1.a(decorated, focusSlot as sy1), interactionSource, null, false, null, null, null, longClick, null,
                false, onClick, 444, null,
            ),
            vc1.l(14.0f), vc1.l(9.0f),
        )
        val verticalAlignment: m8.c = m8.a_4.i()
        val measurePolicy = g06.b(am.a.o(vc1.l(12.0f)), verticalAlignment, rowComposer, 54)
        val hashCode = java.lang.Long.hashCode(ah0.b(rowComposer, 0))
        val localMap = rowComposer.G()
        val materialized = gi0.e(rowComposer, clickable)
        val nodeFactory: bi0.a = bi0.b_3
        val constructor = nodeFactory.b()
        // The same node setup appears in liveDialogContent and twice in ChannelLogo: create or
        // reuse the node, then write the measure policy, locals, hash, a fourth updater call and
        // the modifier. A change to the order should be mirrored in every copy.
        if (rowComposer.u() == null) {
            ah0.d()
        }
        rowComposer.r()
        if (rowComposer.m()) {
            rowComposer.l(constructor)
        } else {
            rowComposer.I()
        }
        val updater = am7.b(rowComposer)
        am7.e(updater, measurePolicy, nodeFactory.d())
        am7.e(updater, localMap, nodeFactory.f())
        am7.e(updater, hashCode, nodeFactory.c())
        am7.d(updater, nodeFactory.a())
        am7.e(updater, materialized, nodeFactory.e())
        // (dirty shr 9) and 0x380 moves content's slot from 0x30000 into bits 7 to 9 for content's
        // own mask, and 6 fills its first slot. The focus flag is read fresh at this point rather
        // than taken from `focused`.
        content.invoke(k06.a, isRowFocused(focusedState), rowComposer, ((dirty shr 9) and 0x380) or 6)
        rowComposer.R()
        if (ki0.j()) {
            ki0.l()
        }
    } else {
        // On the skip path no defaults are resolved, so the restart lambda receives the caller's
        // onLongClick as it was passed.
        rowComposer.A()
        longClick = onLongClick
    }
    // The restart lambda captures the resolved values but passes the original changed and
    // defaults. restartLiveFocusRow adds bit 0 to changed through ss5.a(changed or 1).
    val restartScope = rowComposer.x()
    if (restartScope != null) {
        val restartModifier = rowModifier
        val restartSelected = isSelected
        val restartLongClick = longClick
        val restartFocused = focusCallback
        restartScope.a { restartComposer, force ->
            restartLiveFocusRow(
                restartModifier, restartSelected, onClick, restartLongClick, restartFocused, content, changed,
                defaults, restartComposer as hi0, force as Int,
            )
        }
    }
}

fun isRowFocused(state: er4): Boolean {
    // The cast fails unless the state holds a Boolean. The row's state is always created with
    // false.
    return state.getValue() as Boolean
}

fun setRowFocused(state: er4, value: Boolean) {
    state.setValue(value)
}

/**
 * Hosts a PlayerView inflated from one of two layouts, chosen by useTextureView, and binds the
 * player to it. It also follows the player's video size. It reapplies the aspect mode whenever the
 * view, player, mode or video size changes, and on each layout pass of the view. On dispose, the
 * player is unbound from the view. The defaults bits map as follows: 2 is the modifier, 8 is
 * resizeMode (0), 0x10 is aspectMode (null), 0x20 is onPlayerAttached (a no-op) and 0x40 is key
 * (null).
 */
fun LivePlayerSurface(
    player: je5?,
    modifier: wm4?,
    useTextureView: Boolean,
    resizeMode: Int,
    aspectMode: AspectMode?,
    onPlayerAttached: qy1?,
    key: Any?,
    composer: hi0,
    changed: Int,
    defaults: Int,
) {
    // The slots are: player 6, modifier 0x30, useTextureView 0x180, resizeMode 0xc00, aspectMode
    // 0x6000, onPlayerAttached 0x30000 and key 0x180000.
    var dirty = changed
    val surfaceComposer = composer.p(-822612514)
    if ((changed and 6) == 0) {
        dirty = (if (surfaceComposer.k(player)) 4 else 2) or changed
    }
    val modifierDefault = defaults and 2
    var surfaceModifier: wm4?
    if (modifierDefault != 0) {
        dirty = dirty or 0x30
        surfaceModifier = modifier
    } else if ((changed and 0x30) == 0) {
        surfaceModifier = modifier
        dirty = dirty or (if (surfaceComposer.T(modifier)) 32 else 16)
    } else {
        surfaceModifier = modifier
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (if (surfaceComposer.c(useTextureView)) 256 else 128)
    }
    val resizeDefault = defaults and 8
    if (resizeDefault != 0) {
        dirty = dirty or 0xc00
    } else if ((changed and 0xc00) == 0) {
        dirty = dirty or (if (surfaceComposer.h(resizeMode)) 2048 else 1024)
    }
    val aspectDefault = defaults and 0x10
    if (aspectDefault != 0) {
        dirty = dirty or 0x6000
    } else if ((changed and 0x6000) == 0) {
        // The aspect mode is compared by ordinal. A null mode maps to -1, so switching between
        // null and the first enum entry still counts as a change.
        dirty = dirty or (if (surfaceComposer.h(aspectMode?.ordinal ?: -1)) 16384 else 8192)
    }
    val attachedDefault = defaults and 0x20
    var attachCallback: qy1?
    if (attachedDefault != 0) {
        dirty = dirty or 0x30000
        attachCallback = onPlayerAttached
    } else {
        attachCallback = onPlayerAttached
        if ((changed and 0x30000) == 0) {
            dirty = dirty or (if (surfaceComposer.k(onPlayerAttached)) 131072 else 65536)
        }
    }
    val keyDefault = defaults and 0x40
    var groupKey: Any?
    if (keyDefault != 0) {
        dirty = dirty or 0x180000
        groupKey = key
    } else {
        groupKey = key
        if ((changed and 0x180000) == 0) {
            dirty = dirty or (if (surfaceComposer.k(key)) 1048576 else 524288)
        }
    }
    var currentResize = resizeMode
    var currentAspect: AspectMode?
    if (surfaceComposer.C((dirty and 0x92493) != 599186, dirty and 1)) {
        if (modifierDefault != 0) {
            surfaceModifier = wm4.a_4
        }
        if (resizeDefault != 0) {
            currentResize = 0
        }
        if (aspectDefault != 0) {
            currentAspect = null
        } else {
            currentAspect = aspectMode
        }
        if (attachedDefault != 0) {
            // The no-op callback is cached once, so updatePlayerView is always handed a non-null
            // callback when the argument is defaulted, and it is the same instance on every
            // recomposition.
            var noOpSlot = surfaceComposer.f()
            if (noOpSlot === hi0.a_4.a()) {
                noOpSlot = qy1 { noOp() }
                surfaceComposer.K(noOpSlot)
            }
            attachCallback = noOpSlot as qy1
        }
        if (keyDefault != 0) {
            groupKey = null
        }
        if (ki0.j()) {
            ki0.m(-822612514, dirty, -1, "dev.example.openstrm.livetv.ui.LivePlayerSurface (LiveTvComponents.kt:345)")
        }
        val layout: Int
        // The layout id picks the PlayerView variant. A change here rebuilds the factory below.
        if (useTextureView) {
            layout = LivePlayerLayouts.textureView
        } else {
            layout = LivePlayerLayouts.surfaceView
        }
        // Holds null until createPlayerView records the inflated view. The effects, the layout
        // listener and PlayerViewReleaser all read the view from here.
        var viewSlot = surfaceComposer.f()
        val composerCompanion: hi0.a = hi0.a_4
        if (viewSlot === composerCompanion.a()) {
            viewSlot = wo6.j(null, null, 2, null)
            surfaceComposer.K(viewSlot)
        }
        val playerViewState = viewSlot as er4
        // onPlayerViewLayoutChange reads this value each time a layout change arrives, rather than
        // the mode captured when the listener was added.
        val aspectState = wo6.q(currentAspect, surfaceComposer, (dirty shr 12) and 0xe)
        val initialVideoSize: Int = 0
        val playerChanged = surfaceComposer.k(player)
        var producerSlot = surfaceComposer.f()
        // The producer is rebuilt whenever the player differs, so it always captures the current
        // player.
        if (playerChanged || producerSlot === composerCompanion.a()) {
            // Publishes the player's video size while the producer is active.
            class VideoSizeProducer(completion: zn0?) : f07(2, completion), gz1 {
                var spilledPlayer: Any? = null
                var spilledListener: Any? = null
                var label = 0
                var scope: Any? = null

                /**
                 * Receives the same listener instance that invokeSuspend passed to n, so the
                 * registration made there is the one handed back to V.
                 */
                fun detach(target: je5, listener: VideoSizeListener): al7 {
                    target.V(listener)
                    return al7.a
                }

                override fun create(input: Any?, completion: zn0): zn0 {
                    val producer = VideoSizeProducer(completion)
                    producer.scope = input
                    return producer
                }

                fun invoke(producerScope: hn5, completion: zn0): Any? {
                    return (create(producerScope, completion) as VideoSizeProducer).invokeSuspend(al7.a)
                }

                override fun invoke(first: Any?, second: Any?): Any? {
                    return invoke(first as hn5, second as zn0)
                }

                /**
                 * label 0 is the first run and label 1 is the resume after the suspension point.
                 * Any other label reaches the error call and returns null.
                 */
                override fun invokeSuspend(result: Any?): Any? {
                    val producerScope = scope as hn5
                    val suspended = im2.e()
                    val state = label
                    if (state != 0) {
                        if (state != 1) {
                            ob6.a("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                        tx5.b(result)
                    } else {
                        tx5.b(result)
                        val target = player
                        if (target == null) {
                            // A null player yields 0, the same value as the initial size below.
                            // Consumers therefore cannot tell it apart from a packed size of 0 by
                            // 0.
                            producerScope.setValue(kx.c(0))
                            return al7.a
                        }
                        val listener = VideoSizeListener(producerScope)
                        target.n(listener)
                        // Example: r() with a = 1920 and b = 1080 publishes 1920 * 100000 + 1080 =
                        // 192001080. VideoSizeListener uses the same formula, so the initial value
                        // and later updates compare alike.
                        producerScope.setValue(kx.c(target.r().a * 100000 + target.r().b))
                        val onDispose = qy1 { detach(target, listener) }
                        // The scope, player and listener are kept in fields so they survive the
                        // suspension. They are wrapped through qr6.a first.
                        scope = qr6.a(producerScope)
                        spilledPlayer = qr6.a(target)
                        spilledListener = qr6.a(listener)
                        label = 1
                        // When the wait suspends, the sentinel is returned and the coroutine
                        // resumes later with label 1, falling through to the calls after this
                        // block.
                        if (producerScope.i(onDispose, this) === suspended) {
                            return suspended
                        }
                    }
                    f41.a()
                    return null
                }
            }
            producerSlot = VideoSizeProducer(null)
            surfaceComposer.K(producerSlot)
        }
        // Starts at 0. Its value becomes the fourth effect key below, so every new video size
        // reruns the aspect applier.
        val videoSizeState =
            wo6.m(initialVideoSize, player, producerSlot as gz1, surfaceComposer, ((dirty shl 3) and 0x70) or 6)
        surfaceComposer.q(-256575707, groupKey)
        val layoutChanged = surfaceComposer.h(layout)
        var factorySlot = surfaceComposer.f()
        // The factory lambda is rebuilt only when the layout id changes. It inflates the view and
        // records it into playerViewState.
        if (layoutChanged || factorySlot === composerCompanion.a()) {
            val layoutId = layout
            factorySlot = sy1 { createPlayerView(layoutId, playerViewState, it as Context) }
            surfaceComposer.K(factorySlot)
        }
        val factory = factorySlot as sy1
        val playerChangedForUpdate = surfaceComposer.k(player)
        val aspectBits = 0xe000 and dirty
        // The update lambda is rebuilt when resizeMode reads 2048, onPlayerAttached reads 131072,
        // the player differs, or the aspect slot reads 16384. It captures the resolved callback,
        // mode and resize values.
        val updateChanged = ((dirty and 0x1c00) == 2048) or
            (((0x70000 and dirty) == 131072) or playerChangedForUpdate or (aspectBits == 16384))
        var updateSlot = surfaceComposer.f()
        if (updateChanged || updateSlot === composerCompanion.a()) {
            val callback = attachCallback
            val mode = currentAspect
            val resize = currentResize
            updateSlot = sy1 { updatePlayerView(player, callback, mode, resize, it as PlayerView) }
            surfaceComposer.K(updateSlot)
        }
        val update = updateSlot as sy1
        // The keys are the hosted view, the player, the aspect mode and the packed video size. A
        // change in any one of them reruns the aspect applier.
        val effectKeys = arrayOfNulls<Any>(4)
        // The factory inflates and records the PlayerView, and update binds the player and resize
        // mode on each pass. Only the modifier's slot bits are forwarded.
        kh.a(factory, surfaceModifier, update, surfaceComposer, dirty and 0x70, 0)
        surfaceComposer.N()
        effectKeys[0] = playerView(playerViewState)
        effectKeys[1] = player
        effectKeys[2] = currentAspect
        effectKeys[3] = stateInt(videoSizeState)
        val aspectChanged = if (aspectBits == 16384) 1 else 0
        var applySlot = surfaceComposer.f()
        // The applier is rebuilt only when the aspect slot reads 16384, so it always captures the
        // mode from its latest rebuild.
        if (aspectChanged != 0 || applySlot === composerCompanion.a()) {
            val mode = currentAspect
            // Re-applies the aspect mode once the view has been laid out.
            class AspectApplier(completion: zn0?) : f07(2, completion), gz1 {
                var label = 0
                var scope: Any? = null

                /**
                 * Any Throwable from PlayerViewAspect.apply is caught and wrapped, and nothing is
                 * rethrown, so a failed apply leaves the view as it was.
                 */
                fun applyAspect(coroutineScope: sq0, view: PlayerView, target: AspectMode) {
                    try {
                        PlayerViewAspect.apply(view, target)
                        sx5.b(al7.a)
                        return
                    } catch (e: Throwable) {
                        sx5.b(tx5.a(e))
                        return
                    }
                }

                override fun create(input: Any?, completion: zn0): zn0 {
                    val applier = AspectApplier(completion)
                    applier.scope = input
                    return applier
                }

                fun invoke(coroutineScope: sq0, completion: zn0): Any? {
                    return (create(coroutineScope, completion) as AspectApplier).invokeSuspend(al7.a)
                }

                override fun invokeSuspend(result: Any?): Any? {
                    val coroutineScope = scope as sq0
                    im2.e()
                    if (label == 0) {
                        tx5.b(result)
                        val view = playerView(playerViewState)
                        if (view == null) {
                            return al7.a
                        }
                        val target = mode ?: AspectMode.ORIGINAL
                        // Posting to the view queues the apply on the view's thread after work
                        // already queued there, such as a pending layout.
                        view.post { applyAspect(coroutineScope, view, target) }
                        return al7.a
                    }
                    ob6.a("call to 'resume' before 'invoke' with coroutine")
                    return null
                }

                override fun invoke(first: Any?, second: Any?): Any? {
                    return invoke(first as sq0, second as zn0)
                }
            }
            applySlot = AspectApplier(null)
            surfaceComposer.K(applySlot)
        }
        eh1.h(effectKeys, applySlot as gz1, surfaceComposer, 0)
        val currentView = playerView(playerViewState)
        // The layout listener effect is keyed by the current view and by whether a mode is set.
        // Moving between two non-null modes keeps the existing listener, which reads the newest
        // mode from aspectState.
        val hasAspect: Boolean = currentAspect != null
        val aspectStateRef = aspectState
        val listenerChanged = (aspectBits == 16384) or surfaceComposer.T(aspectStateRef)
        var layoutSlot = surfaceComposer.f()
        // The listener lambda is rebuilt when the aspect slot reads 16384 or when aspectState
        // differs.
        if (listenerChanged || layoutSlot === composerCompanion.a()) {
            val mode = currentAspect
            layoutSlot = sy1 { observeAspectLayout(mode, playerViewState, aspectStateRef, it as yb1) }
            surfaceComposer.K(layoutSlot)
        }
        eh1.b(currentView, hasAspect, layoutSlot as sy1, surfaceComposer, 0)
        val unit = al7.a
        var releaseSlot = surfaceComposer.f()
        // Keyed on the constant al7.a, so the release effect is set up once per composition.
        // PlayerViewReleaser runs only when the surface leaves.
        if (releaseSlot === composerCompanion.a()) {
            releaseSlot = sy1 { releasePlayerViewOnDispose(playerViewState, it as yb1) }
            surfaceComposer.K(releaseSlot)
        }
        eh1.a(unit, releaseSlot as sy1, surfaceComposer, 54)
        if (ki0.j()) {
            ki0.l()
        }
    } else {
        // On the skip path the restart lambda receives the caller's aspectMode, resizeMode and
        // callback without defaults applied.
        surfaceComposer.A()
        currentAspect = aspectMode
    }
    val restartScope = surfaceComposer.x()
    if (restartScope != null) {
        val restartModifier = surfaceModifier
        val restartResize = currentResize
        val restartAspect = currentAspect
        val restartCallback = attachCallback
        val restartKey = groupKey
        restartScope.a { restartComposer, force ->
            restartLivePlayerSurface(
                player, restartModifier, useTextureView, restartResize, restartAspect, restartCallback, restartKey,
                changed, defaults, restartComposer as hi0, force as Int,
            )
        }
    }
}

fun playerView(state: er4): PlayerView? {
    // Yields null until the factory has run, so every caller checks for null.
    return state.getValue() as PlayerView?
}

fun setPlayerView(state: er4, view: PlayerView?) {
    state.setValue(view)
}

fun stateInt(state: bt6): Int {
    // Reads the packed video size. The cast fails unless the state holds a Number.
    return (state.getValue() as Number).toInt()
}

/**
 * Shows text with theme-based defaults and, for a single line, an optional marquee. Defaults are:
 * color (bit 4) from the theme's X(), fontSize (8) cb7.e(16), fontWeight (0x10) qw1.o.c(),
 * maxLines (0x20) 1, and marquee (0x80) false. textAlign (0x40), lineHeight (0x100) and shadow
 * (0x200) default to null.
 */
fun LiveText(
    text: String,
    modifier: wm4?,
    color: Long,
    fontSize: Long,
    fontWeight: qw1?,
    maxLines: Int,
    textAlign: j27?,
    marquee: Boolean,
    lineHeight: bb7?,
    shadow: hj6?,
    composer: hi0,
    changed: Int,
    defaults: Int,
) {
    // There are ten slots, from text at 6 up to shadow at 0x30000000. Each slot is three bits wide
    // and sits three bits above the previous one.
    var dirty = changed
    val textComposer = composer.p(-974813682)
    if ((changed and 6) == 0) {
        dirty = (if (textComposer.T(text)) 4 else 2) or changed
    }
    val modifierDefault = defaults and 2
    var textModifier: wm4?
    if (modifierDefault != 0) {
        dirty = dirty or 0x30
        textModifier = modifier
    } else if ((changed and 0x30) == 0) {
        textModifier = modifier
        dirty = dirty or (if (textComposer.T(modifier)) 32 else 16)
    } else {
        textModifier = modifier
    }
    var textColor = color
    if ((changed and 0x180) == 0) {
        val colorBits: Int
        // A defaulted color is never compared and always gets 128, because its value is chosen
        // from the theme later.
        if ((defaults and 4) == 0 && textComposer.i(color)) {
            colorBits = 256
        } else {
            colorBits = 128
        }
        dirty = dirty or colorBits
    }
    val sizeDefault = defaults and 8
    if (sizeDefault != 0) {
        dirty = dirty or 0xc00
    } else if ((changed and 0xc00) == 0) {
        dirty = dirty or (if (textComposer.i(fontSize)) 2048 else 1024)
    }
    val weightDefault = defaults and 0x10
    var textWeight: qw1?
    if (weightDefault != 0) {
        dirty = dirty or 0x6000
        textWeight = fontWeight
    } else if ((changed and 0x6000) == 0) {
        textWeight = fontWeight
        dirty = dirty or (if (textComposer.T(fontWeight)) 16384 else 8192)
    } else {
        textWeight = fontWeight
    }
    val linesDefault = defaults and 0x20
    if (linesDefault != 0) {
        dirty = dirty or 0x30000
    } else if ((changed and 0x30000) == 0) {
        dirty = dirty or (if (textComposer.h(maxLines)) 131072 else 65536)
    }
    val alignDefault = defaults and 0x40
    if (alignDefault != 0) {
        dirty = dirty or 0x180000
    } else if ((changed and 0x180000) == 0) {
        dirty = dirty or (if (textComposer.T(textAlign)) 1048576 else 524288)
    }
    val marqueeDefault = defaults and 0x80
    if (marqueeDefault != 0) {
        dirty = dirty or 0xc00000
    } else if ((changed and 0xc00000) == 0) {
        dirty = dirty or (if (textComposer.c(marquee)) 8388608 else 4194304)
    }
    val lineHeightDefault = defaults and 0x100
    if (lineHeightDefault != 0) {
        dirty = dirty or 0x6000000
    } else if ((changed and 0x6000000) == 0) {
        dirty = dirty or (if (textComposer.T(lineHeight)) 67108864 else 33554432)
    }
    val shadowDefault = defaults and 0x200
    if (shadowDefault != 0) {
        dirty = dirty or 0x30000000
    } else if ((changed and 0x30000000) == 0) {
        dirty = dirty or (if (textComposer.T(shadow)) 536870912 else 268435456)
    }
    var textSize = fontSize
    var lines = maxLines
    var isMarquee = marquee
    var resolvedAlign: j27?
    var resolvedShadow: hj6?
    var resolvedLineHeight: bb7?
    if (textComposer.C((dirty and 0x12492493) != 306783378, dirty and 1)) {
        textComposer.o()
        // When bit 0 of changed is set and H() returns false, the passed values are kept as they
        // are. A defaulted color then keeps the argument, and its slot is cleared.
        if ((changed and 1) != 0 && !textComposer.H()) {
            textComposer.A()
            resolvedAlign = textAlign
            resolvedShadow = shadow
            dirty = if ((defaults and 4) != 0) dirty and 0x380.inv() else dirty
            resolvedLineHeight = lineHeight
        } else {
            if (modifierDefault != 0) {
                textModifier = wm4.a_4
            }
            // The theme color replaces the argument, and the color slot is cleared so that the
            // text call below does not treat it as a caller value.
            if ((defaults and 4) != 0) {
                textColor = m45.a.a(textComposer, 6).X()
                dirty = dirty and 0x380.inv()
            }
            if (sizeDefault != 0) {
                textSize = cb7.e(16)
            }
            if (weightDefault != 0) {
                textWeight = qw1.o.c()
            }
            if (linesDefault != 0) {
                lines = 1
            }
            if (alignDefault != 0) {
                resolvedAlign = null
            } else {
                resolvedAlign = textAlign
            }
            if (marqueeDefault != 0) {
                isMarquee = false
            }
            if (lineHeightDefault != 0) {
                resolvedLineHeight = null
            } else {
                resolvedLineHeight = lineHeight
            }
            if (shadowDefault != 0) {
                resolvedShadow = null
            } else {
                resolvedShadow = shadow
            }
        }
        textComposer.S()
        if (ki0.j()) {
            ki0.m(-974813682, dirty, -1, "dev.example.openstrm.livetv.ui.LiveText (LiveTvComponents.kt:99)")
        }
        // A single-line marquee scrolls instead of wrapping or ellipsizing.
        val displayModifier: wm4?
        if (isMarquee && lines == 1) {
            displayModifier = ft.c(textModifier, 2, 0, 1500, 1200, null, 0.0f, 50, null)
        } else {
            displayModifier = textModifier
        }
        // A null lineHeight falls back to bb7.b.a().
        val lineHeightValue = resolvedLineHeight?.k() ?: bb7.b.a()
        val softWrap = !isMarquee || lines != 1
        c97.c(
            text, displayModifier, textColor, null, textSize, null, textWeight, null, 0L, null, resolvedAlign,
            lineHeightValue, if (isMarquee && lines == 1) s97.a.a() else s97.a.b(), softWrap, lines,
            0, null,
            na7.c(
                textComposer.z(c97.d()) as na7, 0L, 0L, null, null, null, null, null, 0L, null, null, null, 0L, null,
                resolvedShadow, null, 0, 0, 0L, null, null, null, 0, 0, null, 16769023, null,
            ),
            textComposer,
            (dirty and 0x38e) or ((dirty shl 3) and 0xe000) or ((dirty shl 6) and 0x380000),
            ((dirty shr 18) and 0xe) or ((dirty shr 3) and 0xe000), 99240,
        )
        if (ki0.j()) {
            ki0.l()
        }
    } else {
        // On the skip path, align, line height and shadow keep the caller's values for the restart
        // lambda.
        textComposer.A()
        resolvedLineHeight = lineHeight
        resolvedAlign = textAlign
        resolvedShadow = shadow
    }
    val restartScope = textComposer.x()
    if (restartScope != null) {
        val restartModifier = textModifier
        val restartColor = textColor
        val restartSize = textSize
        val restartWeight = textWeight
        val restartLines = lines
        val restartAlign = resolvedAlign
        val restartMarquee = isMarquee
        val restartLineHeight = resolvedLineHeight
        val restartShadow = resolvedShadow
        restartScope.a { restartComposer, force ->
            restartLiveText(
                text, restartModifier, restartColor, restartSize, restartWeight, restartLines, restartAlign,
                restartMarquee, restartLineHeight, restartShadow, changed, defaults, restartComposer as hi0,
                force as Int,
            )
        }
    }
}

/**
 * Ties playback to the hosting lifecycle through observeBackground. The effect is keyed by the
 * context and the playback, so replacing either removes the old observer and adds a new one. There
 * are no default parameters, and its slot mask is just 3.
 */
fun PauseLiveTvInBackground(playback: LiveTvPlayback, composer: hi0, changed: Int) {
    val pauseComposer = composer.p(-1007173566)
    val dirty: Int
    if ((changed and 6) == 0) {
        dirty = (if (pauseComposer.k(playback)) 4 else 2) or changed
    } else {
        dirty = changed
    }
    if (pauseComposer.C((dirty and 3) != 2, dirty and 1)) {
        if (ki0.j()) {
            ki0.m(
                -1007173566, dirty, -1,
                "dev.example.openstrm.livetv.ui.PauseLiveTvInBackground (LiveTvComponents.kt:409)",
            )
        }
        // Reads the current Android Context from the composition, and observeBackground then
        // unwraps it. A new context rebuilds the effect.
        val context = pauseComposer.z(AndroidCompositionLocals_androidKt.c()) as Context
        val keysChanged = pauseComposer.k(context) or pauseComposer.k(playback)
        var effectSlot = pauseComposer.f()
        if (keysChanged || effectSlot === hi0.a_4.a()) {
            effectSlot = sy1 { observeBackground(context, playback, it as yb1) }
            pauseComposer.K(effectSlot)
        }
        eh1.b(context, playback, effectSlot as sy1, pauseComposer, (dirty shl 3) and 0x70)
        if (ki0.j()) {
            ki0.l()
        }
    } else {
        pauseComposer.A()
    }
    val restartScope = pauseComposer.x()
    if (restartScope != null) {
        restartScope.a { restartComposer, force ->
            restartPauseLiveTvInBackground(playback, changed, restartComposer as hi0, force as Int)
        }
    }
}

/**
 * Returns a per-thread cached SimpleDateFormat. Callers on the same thread share one instance per
 * key, so they must not change its pattern or locale.
 */
fun cachedDateFormat(pattern: String, locale: Locale = Locale.getDefault()): SimpleDateFormat {
    val cache: MutableMap<String, SimpleDateFormat> = dateFormatCache.get()
    // Keyed by the full locale tag, e.g. "HH:mm|en-US". Locales that share a language but differ in
    // country or script each get their own format.
    val cacheKey = pattern + "|" + locale.toLanguageTag()
    var format = cache[cacheKey]
    if (format == null) {
        // The first call for a key creates and stores the format. Later calls on the same thread
        // return that instance.
        format = SimpleDateFormat(pattern, locale)
        cache[cacheKey] = format
    }
    // The zone is reset on every call, so a change to the default time zone reaches formats that
    // were cached earlier.
    format.timeZone = TimeZone.getDefault()
    return format
}

/**
 * Picks the logo for a channel. The per-channel source from LocalChannelLogoSources is used if
 * present, otherwise defaultSource. The result of gm2.a comparing that source with "epg" is passed
 * to ChannelLogoResolver.resolve together with the EPG logo map.
 */
fun effectiveChannelLogo(channel: LiveChannel, defaultSource: String, composer: hi0, changed: Int): String {
    if (ki0.j()) {
        ki0.m(586315034, changed, -1, "dev.example.openstrm.livetv.ui.effectiveChannelLogo (LiveTvComponents.kt:202)")
    }
    @Suppress("UNCHECKED_CAST")
    val channelSource = (composer.z(LocalChannelLogoSources) as Map<Any?, Any?>)[channel.getId()] as String?
    val logo = ChannelLogoResolver.resolve(
        channel, gm2.a(channelSource ?: defaultSource, "epg"), composer.z(LocalEpgLogos) as Map<*, *>,
    )
    if (ki0.j()) {
        ki0.l()
    }
    return logo
}

/**
 * When focused, the theme's r() color is passed through n90.k with 0.78. Otherwise the theme's Y()
 * is used. Each branch opens and closes its own group keyed by a distinct number.
 */
fun focusedSecondaryTextColor(focused: Boolean, composer: hi0, changed: Int): Long {
    if (ki0.j()) {
        ki0.m(
            -1707943010, changed, -1,
            "dev.example.openstrm.livetv.ui.focusedSecondaryTextColor (LiveTvComponents.kt:197)",
        )
    }
    val color: Long
    if (focused) {
        composer.U(-655721295)
        color = n90.k(m45.a.a(composer, 6).r(), 0.78f, 0.0f, 0.0f, 0.0f, 14, null)
        composer.J()
    } else {
        composer.U(-655719765)
        color = m45.a.a(composer, 6).Y()
        composer.J()
    }
    if (ki0.j()) {
        ki0.l()
    }
    return color
}

/**
 * When focused, the theme's r() is used, otherwise X(). Here a single J() closes whichever group
 * was opened, unlike focusedSecondaryTextColor.
 */
fun focusedTextColor(focused: Boolean, composer: hi0, changed: Int): Long {
    if (ki0.j()) {
        ki0.m(498931584, changed, -1, "dev.example.openstrm.livetv.ui.focusedTextColor (LiveTvComponents.kt:193)")
    }
    val color: Long
    if (focused) {
        composer.U(-1563081551)
        color = m45.a.a(composer, 6).r()
    } else {
        composer.U(-1563080213)
        color = m45.a.a(composer, 6).X()
    }
    composer.J()
    if (ki0.j()) {
        ki0.l()
    }
    return color
}

/**
 * Uses the default locale and time zone. Example: 13:05 gives "13:05" in 24-hour mode, and "1:05
 * PM" in 12-hour mode with an English locale.
 */
fun formatClock(time: Long, use24Hour: Boolean): String {
    val formatted = cachedDateFormat(if (use24Hour) "HH:mm" else "h:mm a").format(Date(time))
    return formatted
}

/** Prefixes the weekday when [time] falls on another day than [now]. */
fun formatTimeWithDay(time: Long, now: Long, use24Hour: Boolean): String {
    // The day key uses Locale.US so both dates format with the same digits. Both go through the
    // default time zone, so the day boundary is local midnight.
    val locale = Locale.US
    val dayFormat: DateFormat = cachedDateFormat("yyyyMMdd", locale)
    // Only when the days differ is the "EEE " prefix added. Example: now is Tuesday and time is
    // Monday 21:30 with 24-hour mode, giving "Mon 21:30" in an English locale. A time on the same
    // day gives just "21:30".
    return (if (gm2.a(dayFormat.format(Date(time)), dayFormat.format(Date(now)))) ""
    else cachedDateFormat("EEE ").format(Date(time))) + formatClock(time, use24Hour)
}

/**
 * Both ends use formatClock. Example: 13:00 to 14:30 in 24-hour mode gives "13:00 - 14:30". The
 * end is not checked against the start.
 */
fun formatTimeRange(start: Long, end: Long, use24Hour: Boolean): String {
    return formatClock(start, use24Hour) + " - " + formatClock(end, use24Hour)
}

/** Falls back to a fixed dark color when the theme surface is nearly black. */
fun guideSurface(composer: hi0, changed: Int): Long {
    if (ki0.j()) {
        ki0.m(-1477250820, changed, -1, "dev.example.openstrm.livetv.ui.guideSurface (LiveTvComponents.kt:128)")
    }
    var surface = m45.a.a(composer, 6).Q()
    // The theme surface is replaced only when r90.j returns below 0.01. The fallback is a fixed
    // packed color built by r90.d.
    if (r90.j(surface) < 0.01f) {
        surface = r90.d(4280032287L)
    }
    if (ki0.j()) {
        ki0.l()
    }
    return surface
}

/** Falls back to a fixed dark color when the theme surface variant is nearly black. */
fun guideSurfaceVariant(composer: hi0, changed: Int): Long {
    if (ki0.j()) {
        ki0.m(
            -1951892203, changed, -1,
            "dev.example.openstrm.livetv.ui.guideSurfaceVariant (LiveTvComponents.kt:134)",
        )
    }
    var surface = m45.a.a(composer, 6).R()
    // Uses the same 0.01 threshold as guideSurface, with its own fixed fallback color.
    // LiveFocusRow uses this as the background for selected rows.
    if (r90.j(surface) < 0.01f) {
        surface = r90.d(4281019184L)
    }
    if (ki0.j()) {
        ki0.l()
    }
    return surface
}

/**
 * Only a state of type hn.c.b with both pixel sizes positive sets the failure flag, and every
 * other state leaves it alone. Once set, ChannelLogo shows its placeholder until the URL changes.
 */
fun onLogoState(widthPx: Int, heightPx: Int, failedState: er4, state: hn.c): al7 {
    if (state is hn.c.b && widthPx > 0 && heightPx > 0) {
        setLogoFailed(failedState, true)
    }
    return al7.a
}

/**
 * When not focused, the container takes the given background. When focused, it takes the theme's
 * j() and k() colors. In the unfocused case the content color is the argument, or the theme's X()
 * when defaults bit 4 is set.
 */
fun liveCellColors(
    focused: Boolean,
    background: Long,
    content: Long,
    composer: hi0,
    changed: Int,
    defaults: Int,
): LiveCellColors {
    composer.U(1536719750)
    val contentColor = if ((defaults and 4) != 0) m45.a.a(composer, 6).X() else content
    if (ki0.j()) {
        ki0.m(1536719750, changed, -1, "dev.example.openstrm.livetv.ui.liveCellColors (LiveTvComponents.kt:143)")
    }
    // Each return path ends the tracing and calls J() before returning, matching the U() opened at
    // entry.
    if (!focused) {
        val colors = LiveCellColors(background, n90.b.d(), contentColor, null)
        if (ki0.j()) {
            ki0.l()
        }
        composer.J()
        return colors
    }
    val theme = m45.a
    val colors = LiveCellColors(theme.a(composer, 6).j(), n90.b.d(), theme.a(composer, 6).k(), null)
    if (ki0.j()) {
        ki0.l()
    }
    composer.J()
    return colors
}

fun createPlayerView(layoutId: Int, viewState: er4, context: Context): PlayerView {
    // Inflated without a parent. The cast fails if the layout's root is not a PlayerView. The view
    // is recorded first so that effects and PlayerViewReleaser can reach it.
    val inflated = LayoutInflater.from(context).inflate(layoutId, null)
    val view = inflated as PlayerView
    setPlayerView(viewState, view)
    return view
}

fun formatTimeLeft(end: Long, now: Long): String {
    // Integer division truncates, so 119,999 ms counts as 1 minute. The minute value then passes
    // through br5.f with 0L.
    var minutes = br5.f((end - now) / 60000L, 0L)
    val builder: StringBuilder
    // Example: a minute value of 90 gives hours 1 and minutes 30, so the result is "1h 30m left".
    // A value of 45 skips the hour part and gives "45m left".
    if (minutes >= 60L) {
        val hours = minutes / 60L
        minutes %= 60L
        builder = StringBuilder()
        builder.append(hours)
        builder.append("h ")
    } else {
        builder = StringBuilder()
    }
    return builder.append(minutes).append("m left").toString()
}

/**
 * The scope argument is not used. Unbinding happens only when the returned PlayerViewReleaser is
 * disposed.
 */
fun releasePlayerViewOnDispose(viewState: er4, scope: yb1): xb1 {
    return PlayerViewReleaser(viewState)
}

/** Becomes true only after [value] has stayed true for [delayMillis]. */
fun rememberDelayedTrue(value: Boolean, delayMillis: Long, composer: hi0, changed: Int): Boolean {
    if (ki0.j()) {
        ki0.m(628220715, changed, -1, "dev.example.openstrm.livetv.ui.rememberDelayedTrue (LiveTvComponents.kt:464)")
    }
    var stateSlot = composer.f()
    val composerCompanion: hi0.a = hi0.a_4
    if (stateSlot === composerCompanion.a()) {
        stateSlot = wo6.j(false, null, 2, null)
        composer.K(stateSlot)
    }
    val delayedState = stateSlot as er4
    val effectKey: Boolean = value
    val valueBits = changed and 0xe
    var delayedTrue = false
    // value occupies the 0xe slot of changed and delayMillis the 0x70 slot. Either one differing
    // rebuilds the effect lambda so it captures the new pair.
    val valueChanged = if (((valueBits xor 6) > 4 && composer.c(value)) || (changed and 6) == 4) 1 else 0
    val keysChanged = (if ((((changed and 0x70) xor 0x30) > 32 && composer.i(delayMillis)) ||
        (changed and 0x30) == 32
    ) 1 else 0) or valueChanged
    var effectSlot = composer.f()
    if (keysChanged != 0 || effectSlot === composerCompanion.a()) {
        class DelayedTrueEffect(completion: zn0?) : f07(2, completion), gz1 {
            var label = 0

            override fun create(input: Any?, completion: zn0): zn0 {
                return DelayedTrueEffect(completion)
            }

            fun invoke(coroutineScope: sq0, completion: zn0): Any? {
                return (create(coroutineScope, completion) as DelayedTrueEffect).invokeSuspend(al7.a)
            }

            override fun invokeSuspend(result: Any?): Any? {
                val suspended = im2.e()
                val state = label
                if (state != 0) {
                    if (state != 1) {
                        ob6.a("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    tx5.b(result)
                } else {
                    tx5.b(result)
                    // A false value resets the flag immediately and ends without waiting. This
                    // keeps a later true from reusing an old true flag.
                    if (!value) {
                        setDelayedTrue(delayedState, false)
                        return al7.a
                    }
                    val delay = delayMillis
                    label = 1
                    // When the wait suspends, the sentinel is returned. The resume arrives with
                    // label 1 and falls through to set the flag.
                    if (g41.b(delay, this) === suspended) {
                        return suspended
                    }
                }
                setDelayedTrue(delayedState, true)
                return al7.a
            }

            override fun invoke(first: Any?, second: Any?): Any? {
                return invoke(first as sq0, second as zn0)
            }
        }
        effectSlot = DelayedTrueEffect(null)
        composer.K(effectSlot)
    }
    // The effect is keyed only on value, and it runs the most recently cached lambda.
    eh1.e(effectKey, effectSlot as gz1, composer, valueBits)
    if (value && isDelayedTrue(delayedState)) {
        delayedTrue = true
    }
    if (ki0.j()) {
        ki0.l()
    }
    return delayedTrue
}

fun restartChannelLogo(
    logoUrl: String?,
    height: Float,
    modifier: wm4?,
    aspectRatio: Float,
    changed: Int,
    defaults: Int,
    composer: hi0,
    force: Int,
): al7 {
    // force is not used. Bit 0 is added to changed through ss5.a(changed or 1), and the resolved
    // modifier and ratio captured by ChannelLogo are passed back in.
    ChannelLogo(logoUrl, height, modifier, aspectRatio, composer, ss5.a(changed or 1), defaults)
    return al7.a
}

fun isDelayedTrue(state: er4): Boolean {
    return state.getValue() as Boolean
}

/**
 * ON_STOP pauses only when keepPlayingInBackground holds false. ON_START always calls
 * resumeFromBackground and then notifies AppForegroundEvents. All other events are ignored.
 */
fun onLifecycleEvent(playback: LiveTvPlayback, source: t23, event: Lifecycle.Event) {
    when (event) {
        Lifecycle.Event.ON_STOP -> {
            if (!(playback.keepPlayingInBackground().getValue() as Boolean)) {
                playback.pauseForBackground()
            }
        }
        Lifecycle.Event.ON_START -> {
            playback.resumeFromBackground()
            AppForegroundEvents.INSTANCE.onAppForeground()
            return
        }
        else -> {}
    }
}

fun setDelayedTrue(state: er4, value: Boolean) {
    state.setValue(value)
}

fun onRowFocusChanged(onFocused: qy1?, focusedState: er4, focus: vu1): al7 {
    // Every focus change updates the row's flag with focus.b(). onFocused runs only when that
    // value is true and a callback was given.
    setRowFocused(focusedState, focus.b())
    if (focus.b() && onFocused != null) {
        onFocused.invoke()
    }
    return al7.a
}

/**
 * A layout listener is added only when the view exists and a mode is set. Otherwise a no-op
 * disposable is returned. Because the effect is keyed on view and on whether a mode is present,
 * the listener is added once the view appears.
 */
fun observeAspectLayout(mode: AspectMode?, viewState: er4, aspectState: bt6, scope: yb1): xb1 {
    val view = playerView(viewState)
    if (view != null && mode != null) {
        val removeListener = PlayerViewAspect.addLayoutListener(view) { changedView, left, top, right, bottom,
                                                                      oldLeft, oldTop, oldRight, oldBottom ->
            onPlayerViewLayoutChange(
                aspectState, view, changedView, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom,
            )
        }
        return LayoutListenerDisposable(removeListener)
    }
    return LiveNoOpDisposable()
}

/**
 * Builds the dialog body. The DialogKeyFilter is created once and then reused. The key handler
 * comes first in the modifier chain, followed by the sizes from hm6.s (320 and width) and hm6.k
 * (620), the rounded 4 shape, the theme's R() background, and padding values 20 and 16.
 */
fun liveDialogContent(width: Float, keyDownState: er4, content: gz1, composer: hi0, changed: Int): al7 {
    if (composer.C((changed and 3) != 2, changed and 1)) {
        if (ki0.j()) {
            ki0.m(
                -248179830, changed, -1,
                "dev.example.openstrm.livetv.ui.LiveDialog.<anonymous> (LiveTvComponents.kt:301)",
            )
        }
        val modifierCompanion: wm4.a = wm4.a_4
        var filterSlot = composer.f()
        if (filterSlot === hi0.a_4.a()) {
            filterSlot = DialogKeyFilter(keyDownState)
            composer.K(filterSlot)
        }
        val dialogModifier = p65.l(
            wr.d(
                s70.a(
                    hm6.k(hm6.s(hp2.b(modifierCompanion, filterSlot as sy1), vc1.l(320.0f), width), 0.0f,
                        vc1.l(620.0f), 1, null),
                    uz5.c(vc1.l(4.0f)),
                ),
                m45.a.a(composer, 6).R(), null, 2, null,
            ),
            vc1.l(20.0f), vc1.l(16.0f),
        )
        // Uses the layout policy from xa0.a with am.a.h() and m8.a_4.k(). content is emitted into
        // this node after the updater writes.
        val measurePolicy = xa0.a(am.a.h(), m8.a_4.k(), composer, 0)
        val hashCode = java.lang.Long.hashCode(ah0.b(composer, 0))
        val localMap = composer.G()
        val materialized = gi0.e(composer, dialogModifier)
        val nodeFactory: bi0.a = bi0.b_3
        val constructor = nodeFactory.b()
        if (composer.u() == null) {
            ah0.d()
        }
        composer.r()
        if (composer.m()) {
            composer.l(constructor)
        } else {
            composer.I()
        }
        val updater = am7.b(composer)
        am7.e(updater, measurePolicy, nodeFactory.d())
        am7.e(updater, localMap, nodeFactory.f())
        am7.e(updater, hashCode, nodeFactory.c())
        am7.d(updater, nodeFactory.a())
        am7.e(updater, materialized, nodeFactory.e())
        content.invoke(composer, 0)
        composer.R()
        if (ki0.j()) {
            ki0.l()
        }
    } else {
        // When skipped, nothing is emitted and the existing dialog body stays.
        composer.A()
    }
    return al7.a
}

fun noOp(): al7 {
    return al7.a
}

fun restartLiveText(
    text: String,
    modifier: wm4?,
    color: Long,
    fontSize: Long,
    fontWeight: qw1?,
    maxLines: Int,
    textAlign: j27?,
    marquee: Boolean,
    lineHeight: bb7?,
    shadow: hj6?,
    changed: Int,
    defaults: Int,
    composer: hi0,
    force: Int,
): al7 {
    // Called from LiveText's restart lambda with the resolved values. Adding bit 0 through
    // ss5.a(changed or 1) is the only change to changed.
    LiveText(
        text, modifier, color, fontSize, fontWeight, maxLines, textAlign, marquee, lineHeight, shadow, composer,
        ss5.a(changed or 1), defaults,
    )
    return al7.a
}

fun updatePlayerView(
    player: je5?,
    onAttached: qy1?,
    mode: AspectMode?,
    resizeMode: Int,
    view: PlayerView,
): al7 {
    // The player is set only when the view holds a different instance by reference, so recomposing
    // with the same player does not rebind it. onAttached runs only after a non-null player is
    // bound. LivePlayerSurface passes a no-op when the argument is defaulted.
    if (view.getPlayer() !== player) {
        view.setPlayer(player)
        if (player != null) {
            onAttached!!.invoke()
        }
    }
    // Any non-null aspect mode forces resize mode 0 and leaves sizing to PlayerViewAspect. Without
    // a mode, the caller's resizeMode applies. Example: mode null with resizeMode 3 sets 3.
    view.setResizeMode(if (mode != null) 0 else resizeMode)
    return al7.a
}

fun applyAspectMode(view: PlayerView, mode: AspectMode) {
    PlayerViewAspect.apply(view, mode)
}

fun restartPauseLiveTvInBackground(playback: LiveTvPlayback, changed: Int, composer: hi0, force: Int): al7 {
    // Called from PauseLiveTvInBackground's restart lambda. force is not used.
    PauseLiveTvInBackground(playback, composer, ss5.a(changed or 1))
    return al7.a
}

/**
 * Starts with the map from fe4.h(), so every channel falls back to the defaultSource argument of
 * effectiveChannelLogo.
 */
fun defaultChannelLogoSources(): Map<*, *> {
    return fe4.h()
}

/** Pauses playback when the hosting lifecycle stops and resumes it when it starts again. */
fun observeBackground(context: Context, playback: LiveTvPlayback, scope: yb1): xb1 {
    var current = context
    // The loop stops at the first context that is a t23 or is not a ContextWrapper, so it ends at
    // the base of the chain.
    while (current is ContextWrapper && current !is t23) {
        current = (current as ContextWrapper).baseContext
    }
    val isOwner = current is t23
    var lifecycle: Lifecycle? = null
    val owner: t23?
    if (isOwner) {
        owner = current as t23
    } else {
        owner = null
    }
    if (owner != null) {
        lifecycle = owner.getLifecycle()
    }
    val observer = LifecycleEventObserver { source, event -> onLifecycleEvent(playback, source, event) }
    if (lifecycle != null) {
        lifecycle.addObserver(observer)
    }
    return LifecycleObserverDisposable(lifecycle, observer)
}

fun onPlayerViewLayoutChange(
    aspectState: bt6,
    view: PlayerView,
    changedView: View,
    left: Int,
    top: Int,
    right: Int,
    bottom: Int,
    oldLeft: Int,
    oldTop: Int,
    oldRight: Int,
    oldBottom: Int,
) {
    // The coordinates are ignored. The mode is read from aspectState when the change arrives, and
    // a null mode posts nothing.
    val mode = aspectState.getValue() as AspectMode?
    if (mode != null) {
        view.post { applyAspectMode(view, mode) }
    }
}

/**
 * Starts with the map from fe4.h(). effectiveChannelLogo hands it unchanged to the resolver.
 */
fun defaultEpgLogos(): Map<*, *> {
    return fe4.h()
}

fun restartLiveDialog(
    onDismiss: qy1,
    width: Float,
    content: gz1,
    changed: Int,
    defaults: Int,
    composer: hi0,
    force: Int,
): al7 {
    // Called from LiveDialog's restart lambda with the resolved width. force is not used.
    LiveDialog(onDismiss, width, content, composer, ss5.a(changed or 1), defaults)
    return al7.a
}

fun restartLivePlayerSurface(
    player: je5?,
    modifier: wm4?,
    useTextureView: Boolean,
    resizeMode: Int,
    aspectMode: AspectMode?,
    onPlayerAttached: qy1?,
    key: Any?,
    changed: Int,
    defaults: Int,
    composer: hi0,
    force: Int,
): al7 {
    // Passes the resolved modifier, resize mode, aspect mode, callback and key, together with the
    // caller's original defaults.
    LivePlayerSurface(
        player, modifier, useTextureView, resizeMode, aspectMode, onPlayerAttached, key, composer,
        ss5.a(changed or 1), defaults,
    )
    return al7.a
}

/**
 * Runs once per thread, on the first get of dateFormatCache in that thread.
 */
fun newDateFormatCache(): HashMap<String, SimpleDateFormat> {
    return HashMap()
}

fun restartLiveFocusRow(
    modifier: wm4?,
    selected: Boolean,
    onClick: qy1,
    onLongClick: qy1?,
    onFocused: qy1?,
    content: jz1,
    changed: Int,
    defaults: Int,
    composer: hi0,
    force: Int,
): al7 {
    // Passes the resolved modifier, selection and callbacks. onClick and content go through
    // unchanged.
    LiveFocusRow(modifier, selected, onClick, onLongClick, onFocused, content, composer, ss5.a(changed or 1), defaults)
    return al7.a
}

/**
 * Draws a box of size height * ratio by height, where ratio defaults to 1.6 (defaults bit 8).
 * Example: height 40 gives width 64. A non-blank URL with positive pixel sizes loads the image. A
 * failed load, or a null or blank URL, shows a tinted square of height * 0.6 with an icon of
 * height * 0.45. Zero pixel sizes show the tinted square only. The modifier defaults under bit 4.
 */
fun ChannelLogo(
    logoUrl: String?,
    height: Float,
    modifier: wm4?,
    aspectRatio: Float,
    composer: hi0,
    changed: Int,
    defaults: Int,
) {
    // The slots are: logoUrl 6, height 0x30, modifier 0x180 and aspectRatio 0xc00.
    var dirty = changed
    val logoComposer = composer.p(1043821586)
    if ((changed and 6) == 0) {
        dirty = (if (logoComposer.T(logoUrl)) 4 else 2) or changed
    }
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (logoComposer.g(height)) 32 else 16)
    }
    val modifierDefault = defaults and 4
    var logoModifier: wm4?
    if (modifierDefault != 0) {
        dirty = dirty or 0x180
        logoModifier = modifier
    } else if ((changed and 0x180) == 0) {
        logoModifier = modifier
        dirty = dirty or (if (logoComposer.T(modifier)) 256 else 128)
    } else {
        logoModifier = modifier
    }
    val ratioDefault = defaults and 8
    if (ratioDefault != 0) {
        dirty = dirty or 0xc00
    } else if ((changed and 0xc00) == 0) {
        dirty = dirty or (if (logoComposer.g(aspectRatio)) 2048 else 1024)
    }
    var ratio = aspectRatio
    // 0x493 is bit 0 plus the lower bit of the four slots, and 1170 is that mask without bit 0.
    if (logoComposer.C((dirty and 0x493) != 1170, dirty and 1)) {
        if (modifierDefault != 0) {
            logoModifier = wm4.a_4
        }
        if (ratioDefault != 0) {
            ratio = 1.6f
        }
        if (ki0.j()) {
            ki0.m(1043821586, dirty, -1, "dev.example.openstrm.livetv.ui.ChannelLogo (LiveTvComponents.kt:208)")
        }
        val logoWidth = height * ratio
        val sized = hm6.p(logoModifier, vc1.l(logoWidth), height)
        val alignments: m8.a = m8.a_4
        val boxPolicy = ww.h(alignments.e(), false)
        val hashCode = java.lang.Long.hashCode(ah0.b(logoComposer, 0))
        val localMap = logoComposer.G()
        val materialized = gi0.e(logoComposer, sized)
        val nodeFactory: bi0.a = bi0.b_3
        val constructor = nodeFactory.b()
        if (logoComposer.u() == null) {
            ah0.d()
        }
        logoComposer.r()
        if (logoComposer.m()) {
            logoComposer.l(constructor)
        } else {
            logoComposer.I()
        }
        val updater = am7.b(logoComposer)
        am7.e(updater, boxPolicy, nodeFactory.d())
        am7.e(updater, localMap, nodeFactory.f())
        am7.e(updater, hashCode, nodeFactory.c())
        am7.d(updater, nodeFactory.a())
        am7.e(updater, materialized, nodeFactory.e())
        // The image path is taken only when the URL is non-null and nw6.h0 returns false for it.
        if (logoUrl != null && !nw6.h0(logoUrl)) {
            logoComposer.U(-1630404545)
            val context = logoComposer.z(AndroidCompositionLocals_androidKt.c()) as Context
            val density = logoComposer.z(oj0.e()) as x41
            // The pixel sizes come from the density read from oj0.e(), converting logoWidth and
            // height. Both are needed both for the request and for the zero-size check.
            val widthPx = density.E1(vc1.l(logoWidth))
            val heightPx = density.E1(height)
            // If either pixel size is 0, no request is built, and only the tinted square without
            // an icon is shown.
            if (widthPx > 0 && heightPx > 0) {
                logoComposer.U(-1629964841)
                val urlBits = dirty and 0xe
                // The request is rebuilt when the URL slot reads 4, when either pixel size
                // differs, or when the context differs. The URL is passed to three builder calls
                // along with the pixel size.
                val requestChanged = (urlBits == 4) or logoComposer.h(widthPx) or logoComposer.h(heightPx) or
                    logoComposer.T(context)
                var requestSlot = logoComposer.f()
                if (requestChanged || requestSlot === hi0.a_4.a()) {
                    requestSlot = sf2.b(rf2.a(context).c(logoUrl).j(widthPx, heightPx).g(logoUrl).e(logoUrl), false).a()
                    logoComposer.K(requestSlot)
                }
                val request = requestSlot as rf2
                // The failure flag starts over whenever the URL changes.
                val urlChanged = if (urlBits == 4) 1 else 0
                var failedSlot = logoComposer.f()
                // For example, a logo that failed for one URL gets a fresh false flag when the
                // channel moves to another URL, so the new image is tried.
                if (urlChanged != 0 || failedSlot === hi0.a_4.a()) {
                    failedSlot = wo6.j(false, null, 2, null)
                    logoComposer.K(failedSlot)
                }
                val failedState = failedSlot as er4
                // While the flag is false, the image is shown with onLogoState as its state
                // callback. The flag can only move from false to true here.
                if (!isLogoFailed(failedState)) {
                    logoComposer.U(-1629515713)
                    val contentScale = am0.a_4.b()
                    val imageModifier = p65.k(hm6.f(wm4.a_4, 0.0f, 1, null), vc1.l(1.0f))
                    val stateChanged = logoComposer.h(widthPx) or logoComposer.h(heightPx) or
                        logoComposer.T(failedState)
                    var stateSlot = logoComposer.f()
                    // The state callback is rebuilt when a pixel size or the failure state
                    // differs, so onLogoState always writes the current flag.
                    if (stateChanged || stateSlot === hi0.a_4.a()) {
                        stateSlot = sy1 { onLogoState(widthPx, heightPx, failedState, it as hn.c) }
                        logoComposer.K(stateSlot)
                    }
                    wl6.a(
                        request, null, imageModifier, null, stateSlot as sy1, null, contentScale, 0.0f, null, 0, false,
                        logoComposer, 1573296, 0, 1960,
                    )
                    logoComposer.J()
                } else {
                    // The failure branch emits a nested box with the placeholder square and the
                    // icon tinted with the theme's Z(). It mirrors the branch for a null or blank
                    // URL.
                    logoComposer.U(-1628893760)
                    val modifierCompanion: wm4.a = wm4.a_4
                    val placeholderShape = s70.a(hm6.o(modifierCompanion, vc1.l(height * 0.6f)), uz5.c(vc1.l(4.0f)))
                    val theme = m45.a
                    val placeholder = wr.d(
                        placeholderShape, n90.k(theme.a(logoComposer, 6).l(), 0.25f, 0.0f, 0.0f, 0.0f, 14, null),
                        null, 2, null,
                    )
                    val placeholderPolicy = ww.h(alignments.e(), false)
                    val placeholderHash = java.lang.Long.hashCode(ah0.b(logoComposer, 0))
                    val placeholderLocals = logoComposer.G()
                    val placeholderMaterialized = gi0.e(logoComposer, placeholder)
                    val placeholderConstructor = nodeFactory.b()
                    if (logoComposer.u() == null) {
                        ah0.d()
                    }
                    logoComposer.r()
                    if (logoComposer.m()) {
                        logoComposer.l(placeholderConstructor)
                    } else {
                        logoComposer.I()
                    }
                    val placeholderUpdater = am7.b(logoComposer)
                    am7.e(placeholderUpdater, placeholderPolicy, nodeFactory.d())
                    am7.e(placeholderUpdater, placeholderLocals, nodeFactory.f())
                    am7.e(placeholderUpdater, placeholderHash, nodeFactory.c())
                    am7.d(placeholderUpdater, nodeFactory.a())
                    am7.e(placeholderUpdater, placeholderMaterialized, nodeFactory.e())
                    val icon = uh7.a(je2.a_4.a())
                    val tint = theme.a(logoComposer, 6).Z()
                    ie2.d(icon, null, hm6.o(modifierCompanion, vc1.l(height * 0.45f)), tint, logoComposer, 48, 0)
                    logoComposer.R()
                    logoComposer.J()
                }
                logoComposer.J()
            } else {
                // In the zero-size branch, ww.b draws only the tinted square, with no icon.
                logoComposer.U(-1628209931)
                ww.b(
                    wr.d(
                        s70.a(hm6.o(wm4.a_4, vc1.l(height * 0.6f)), uz5.c(vc1.l(4.0f))),
                        n90.k(m45.a.a(logoComposer, 6).l(), 0.25f, 0.0f, 0.0f, 0.0f, 14, null), null, 2, null,
                    ),
                    logoComposer, 0,
                )
                logoComposer.J()
            }
            logoComposer.J()
        } else {
            // A null or blank URL shows the same placeholder as a failed load: a square at 0.6 of
            // height with the theme's l() at 0.25, and an icon at 0.45 of height.
            logoComposer.U(-1627910440)
            val modifierCompanion: wm4.a = wm4.a_4
            val placeholderShape = s70.a(hm6.o(modifierCompanion, vc1.l(height * 0.6f)), uz5.c(vc1.l(4.0f)))
            val theme = m45.a
            val placeholder = wr.d(
                placeholderShape, n90.k(theme.a(logoComposer, 6).l(), 0.25f, 0.0f, 0.0f, 0.0f, 14, null),
                null, 2, null,
            )
            val placeholderPolicy = ww.h(alignments.e(), false)
            val placeholderHash = java.lang.Long.hashCode(ah0.b(logoComposer, 0))
            val placeholderLocals = logoComposer.G()
            val placeholderMaterialized = gi0.e(logoComposer, placeholder)
            val placeholderConstructor = nodeFactory.b()
            if (logoComposer.u() == null) {
                ah0.d()
            }
            logoComposer.r()
            if (logoComposer.m()) {
                logoComposer.l(placeholderConstructor)
            } else {
                logoComposer.I()
            }
            val placeholderUpdater = am7.b(logoComposer)
            am7.e(placeholderUpdater, placeholderPolicy, nodeFactory.d())
            am7.e(placeholderUpdater, placeholderLocals, nodeFactory.f())
            am7.e(placeholderUpdater, placeholderHash, nodeFactory.c())
            am7.d(placeholderUpdater, nodeFactory.a())
            am7.e(placeholderUpdater, placeholderMaterialized, nodeFactory.e())
            val icon = uh7.a(je2.a_4.a())
            val tint = theme.a(logoComposer, 6).Z()
            ie2.d(icon, null, hm6.o(modifierCompanion, vc1.l(height * 0.45f)), tint, logoComposer, 48, 0)
            logoComposer.R()
            logoComposer.J()
        }
        logoComposer.R()
        if (ki0.j()) {
            ki0.l()
        }
    } else {
        logoComposer.A()
    }
    // The restart lambda carries the resolved modifier and ratio, while logoUrl and height go
    // through unchanged.
    val restartScope = logoComposer.x()
    if (restartScope != null) {
        val restartModifier = logoModifier
        val restartRatio = ratio
        restartScope.a { restartComposer, force ->
            restartChannelLogo(
                logoUrl, height, restartModifier, restartRatio, changed, defaults, restartComposer as hi0,
                force as Int,
            )
        }
    }
}

fun isLogoFailed(state: er4): Boolean {
    return state.getValue() as Boolean
}

fun setLogoFailed(state: er4, value: Boolean) {
    state.setValue(value)
}

/**
 * Shows a dialog through rc.a with onDismiss and content. The width defaults to 520 under defaults
 * bit 2. The key-down flag is created once per dialog, holding false, and handed to
 * DialogKeyFilter inside liveDialogContent.
 */
fun LiveDialog(onDismiss: qy1, width: Float, content: gz1, composer: hi0, changed: Int, defaults: Int) {
    var dirty = changed
    val dialogComposer = composer.p(875327937)
    // The slots are: onDismiss 6, width 0x30 and content 0x180.
    if ((changed and 6) == 0) {
        dirty = (if (dialogComposer.k(onDismiss)) 4 else 2) or changed
    }
    val widthDefault = defaults and 2
    if (widthDefault != 0) {
        dirty = dirty or 0x30
    } else if ((changed and 0x30) == 0) {
        dirty = dirty or (if (dialogComposer.g(width)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (if (dialogComposer.k(content)) 256 else 128)
    }
    var dialogWidth = width
    // 0x93 is bit 0 plus the lower bit of the three slots, and 146 is that mask without bit 0.
    if (dialogComposer.C((dirty and 0x93) != 146, dirty and 1)) {
        if (widthDefault != 0) {
            dialogWidth = vc1.l(520.0f)
        }
        if (ki0.j()) {
            ki0.m(875327937, dirty, -1, "dev.example.openstrm.livetv.ui.LiveDialog (LiveTvComponents.kt:296)")
        }
        // The flag is false when the dialog first composes. Because it is created only once, a
        // dialog that stays composed never returns to filtering keys.
        var keySlot = dialogComposer.f()
        if (keySlot === hi0.a_4.a()) {
            keySlot = wo6.j(false, null, 2, null)
            dialogComposer.K(keySlot)
        }
        val keyDownState = keySlot as er4
        val contentWidth = dialogWidth
        // The inner lambda uses the same group key, -248179830, as liveDialogContent's tracing. It
        // captures the resolved width and the shared key-down flag.
        rc.a(
            onDismiss, v71(false, false, false, 3, null),
            be0.d(-248179830, true, gz1 { innerComposer, innerChanged ->
                liveDialogContent(contentWidth, keyDownState, content, innerComposer as hi0, innerChanged as Int)
            }, dialogComposer, 54),
            dialogComposer, (dirty and 0xe) or 0x1b0, 0,
        )
        if (ki0.j()) {
            ki0.l()
        }
    } else {
        dialogComposer.A()
    }
    val restartScope = dialogComposer.x()
    if (restartScope != null) {
        val restartWidth = dialogWidth
        restartScope.a { restartComposer, force ->
            restartLiveDialog(onDismiss, restartWidth, content, changed, defaults, restartComposer as hi0, force as Int)
        }
    }
}

fun isDialogKeyDown(state: er4): Boolean {
    // The cast fails unless the state holds a Boolean. LiveDialog always creates it with false.
    return state.getValue() as Boolean
}

/**
 * Consumes repeats and releases of a key that was already held when the dialog opened,
 * so the key press that opened the dialog does not act inside it.
 */
class DialogKeyFilter(@JvmField val keyDownState: er4) : sy1 {

    /**
     * A key down sets the flag and passes through when the flag is already true or when the
     * event's repeatCount is 0 or less. Otherwise it is consumed. A key up is consumed while the
     * flag is still false. Example: OK is held to open the dialog. A repeat with repeatCount 3 and
     * the following release are both consumed. The next fresh press sets the flag, and from then
     * on every event passes through.
     */
    fun filter(event: KeyEvent): Boolean {
        val type = ep2.b(event)
        val types: dp2.a = dp2.a
        val isKeyDown = dp2.e(type, types.a())
        var consumed = false
        if (isKeyDown) {
            if (isDialogKeyDown(keyDownState) || event.repeatCount <= 0) {
                setDialogKeyDown(keyDownState, true)
            } else {
                consumed = true
            }
        } else if (dp2.e(type, types.b()) && !isDialogKeyDown(keyDownState)) {
            consumed = true
        }
        return consumed
    }

    override fun invoke(input: Any?): Any? {
        // Takes the KeyEvent from the ap2 input and returns filter's answer, where true means the
        // event was consumed.
        return filter((input as ap2).f())
    }
}

/**
 * Returned by observeAspectLayout when no listener was added, so disposal has nothing to undo.
 */
class LiveNoOpDisposable : xb1 {
    override fun a() {}
}

class LayoutListenerDisposable(@JvmField val removeListener: qy1) : xb1 {
    /**
     * Calls the function returned by PlayerViewAspect.addLayoutListener, which detaches the
     * listener added for this effect.
     */
    override fun a() {
        removeListener.invoke()
    }
}

class PlayerViewReleaser(@JvmField val viewState: er4) : xb1 {
    /**
     * Only unbinds the player. The view stays recorded in viewState, and the player itself is not
     * released here.
     */
    override fun a() {
        val view = playerView(viewState)
        if (view != null) {
            view.setPlayer(null)
        }
    }
}

/** Packs width and height into one value so that any size change updates the state. */
class VideoSizeListener(@JvmField val producerScope: hn5) : je5.d {
    /**
     * Example: a = 1280 and b = 720 gives 128000720. Because both values share one Int, a change
     * in either one changes the published value.
     */
    override fun a(size: rr7) {
        producerScope.setValue(size.a * 100000 + size.b)
    }
}

class LifecycleObserverDisposable(
    @JvmField val lifecycle: Lifecycle?,
    @JvmField val observer: LifecycleEventObserver,
) : xb1 {
    /**
     * With a null lifecycle, nothing was registered, so nothing is removed.
     */
    override fun a() {
        val current = lifecycle
        if (current != null) {
            current.removeObserver(observer)
        }
    }
}
