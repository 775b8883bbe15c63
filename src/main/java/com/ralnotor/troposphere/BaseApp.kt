/*
 * Keeps the running Application in a static field and, before any activity is created, hands the
 * full text of the bundled config.json to Config.
 */
package com.ralnotor.troposphere

import android.app.Application
import com.ralnotor.troposphere.utils.Config

/**
 * The app: loads its config from assets/config.json.
 */
class BaseApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        Config.load(assets.open("config.json").bufferedReader().use { it.readText() })
    }

    companion object {
        @JvmStatic
        lateinit var instance: BaseApp
            private set
    }
}
