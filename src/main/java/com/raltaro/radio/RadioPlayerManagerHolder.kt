/*
 * Process-wide holder for one RadioPlayerManager. initialize must run first to store the
 * application context, and getOrCreateInstance then returns the existing manager or builds the
 * full graph of managers and caches the new player. setInstance lets another owner install its own
 * manager. clear drops the manager, navigation playlist and context, so creation returns null
 * until initialize runs again.
 */
package com.raltaro.radio

import android.content.Context

object RadioPlayerManagerHolder {
    private var instance: RadioPlayerManager? = null

    var navigationPlaylistManager: NavigationPlaylistManager? = null
        private set

    private var context: Context? = null

    fun getInstance(): RadioPlayerManager? = instance

    fun initialize(context: Context) {
        // Keeping the application context rather than the given one stops this singleton from
        // holding an Activity.
        this.context = context.applicationContext
    }

    fun setInstance(manager: RadioPlayerManager) {
        instance = manager
    }

    fun getOrCreateInstance(): RadioPlayerManager? {
        val existing = instance
        if (existing != null) {
            return existing
        }

        val ctx = context
        if (ctx == null) {
            return null
        }

        // Any constructor exception returns null and leaves instance unset, so a later call
        // rebuilds everything. navigationPlaylistManager may already point at the new playlist
        // from the failed attempt.
        return try {
            val storageManager = StorageManager(ctx)
            val favoritesManager = FavoritesManager(ctx)
            val autoSwitchManager = AutoSwitchManager(ctx, favoritesManager)
            val timeAnnouncer = TimeAnnouncer(ctx)
            val blacklistManager = BlacklistManager(ctx)
            val playlistManager = PlaylistManager(ctx)

            val navigationPlaylist = NavigationPlaylistManager(favoritesManager, storageManager)
            // Published before the player is built, so readers of this property get the same
            // playlist object the player receives.
            navigationPlaylistManager = navigationPlaylist

            val newInstance = RadioPlayerManager(
                context = ctx,
                storageManager = storageManager,
                favoritesManager = favoritesManager,
                autoSwitchManager = autoSwitchManager,
                timeAnnouncer = timeAnnouncer,
                blacklistManager = blacklistManager,
                playlistManager = playlistManager,
                navigationPlaylistManager = navigationPlaylist,
                null
            )
            // Joined as MainActivity joins them, so auto-switching also works without the activity.
            autoSwitchManager.setBlacklistManager(blacklistManager)
            autoSwitchManager.setRadioPlayerManager(newInstance)
            instance = newInstance
            newInstance
        } catch (e: Exception) {
            null
        }
    }

    fun clear() {
        instance = null
        navigationPlaylistManager = null
        context = null
    }
}
