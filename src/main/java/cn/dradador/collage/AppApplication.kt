/*
 * Process-wide holder that publishes itself as the singleton in onCreate, sets up device identity,
 * starts an OAID request and starts NotificationService.
 */
package cn.dradador.collage

import android.app.Application
import android.content.Intent
import cn.dradador.collage.data.UserInfo
import cn.dradador.collage.service.NotificationService
import cn.dradador.collage.utils.DeviceInfoUtils
import cn.dradador.collage.utils.OaidHelper

/**
 * The app's process-wide state: device identity, the install channel, the OAID once the MSA SDK
 * reports it, and the signed-in user's session that ApiClient puts in every request head.
 */
class AppApplication : Application() {
    var oaid: String = ""
    val channel: String by lazy { DeviceInfoUtils.getMetaData(this, "UMENG_CHANNEL") }
    var userSession: UserInfo? = UserInfo()

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so getInstance already answers during the calls that follow. Calling it
        // before onCreate throws UninitializedPropertyAccessException.
        instance = this
        DeviceInfoUtils.initIdentity(this)
        // oaid stays empty until the callback runs, and a null result also leaves it empty.
        OaidHelper { oaid = it ?: "" }.requestOaid(this)
        startService(Intent(this, NotificationService::class.java))
    }

    companion object {
        private lateinit var instance: AppApplication

        @JvmStatic
        fun getInstance(): AppApplication = instance
    }
}
