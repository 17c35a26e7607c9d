/*
 * Sets up Firebase Remote Config and exposes the configured host name. setup applies the XML
 * defaults and fetch settings, then starts fetchAndActivate. Callers can wait on fetchTask before
 * reading hostName.
 */
package cz.symerex.symerex.firebase

import com.google.android.gms.tasks.Task
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import cz.symerex.symerex.R

object RemoteConfig {

    var fetchTask: Task<Boolean>? = null
        private set

    fun setup() {
        val remoteConfig = Firebase.remoteConfig

        val configSettings = remoteConfigSettings {
            // 3600 seconds is one hour, so fetches within that window reuse cached values.
            minimumFetchIntervalInSeconds = 3600
        }
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        remoteConfig.setConfigSettingsAsync(configSettings)

        fetchTask = remoteConfig.fetchAndActivate()
    }

    val hostName: String
        get() = Firebase.remoteConfig.getString(HOST_NAME)

    private const val HOST_NAME = "pwa_host_name"
}
