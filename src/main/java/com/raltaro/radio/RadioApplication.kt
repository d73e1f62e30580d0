/*
 * On creation the application publishes itself in a static field, starts Firebase and builds one
 * shared Coil ImageLoader. The companion exposes that instance and loader to code without a
 * Context, and reading either before onCreate throws IllegalStateException.
 */
package com.raltaro.radio

import android.app.Application
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.google.firebase.FirebaseApp

class RadioApplication : Application() {
    
    private lateinit var loader: ImageLoader

    override fun onCreate() {
        super.onCreate()
        appInstance = this
        
        initFirebase()
        initImageLoader()
    }
    
    private fun initFirebase() {
        // A Firebase startup exception is swallowed, so image loader setup still runs.
        try {
            FirebaseApp.initializeApp(this)
        } catch (e: Exception) {
        }
    }
    
    private fun initImageLoader() {
        loader = ImageLoader.Builder(this)
            .memoryCache {
                // The memory cache may use a quarter of the memory available to the app.
                MemoryCache.Builder(this)
                    .maxSizePercent(0.25)
                    .build()
            }
            .diskCache {
                // The disk cache is capped at 100 * 1024 * 1024 = 104,857,600 bytes under
                // cacheDir/image_cache.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(100 * 1024 * 1024L)
                    .build()
            }
            .crossfade(false)
            .build()
    }

    companion object {
        @Volatile
        private var appInstance: RadioApplication? = null
        
        val instance: RadioApplication
            get() = appInstance ?: throw IllegalStateException("RadioApplication not initialized")
        
        val imageLoader: ImageLoader
            get() = instance.loader
    }
}
