/*
 * Starts Koin when the process starts and registers the app's object graph. It holds single
 * instances of the identity manager, the session manager, the biometric manager, the logs database
 * and the exporter, each resolved by type through get(), plus a LoginViewModel built per owner.
 * startKoin throws if Koin is already running in the process.
 */
package com.p97.authui

import android.app.Application
import androidx.room.Room
import com.p97.auth.common.AuthSessionManager
import com.p97.auth.common.biometric.BiometricManager
import com.p97.auth.p97identity.P97IdentityManager
import com.p97.authui.p97identity.login.LoginViewModel
import com.p97.logsexporter.LogsExporterManager
import com.p97.logsexporter.data.LogsDatabase
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.dsl.module

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@App)
            modules(module {
                // The identity URL comes from a string resource, and P97IdentityManager appends
                // paths to it directly.
                single { P97IdentityManager(androidContext(), androidContext().getString(R.string.identity_url)) }
                single { AuthSessionManager(get()) }
                single { BiometricManager(androidContext()) }
                single { Room.databaseBuilder(androidContext(), LogsDatabase::class.java, "logs").build() }
                single { LogsExporterManager(get()) }
                // The two get() calls resolve the constructor parameters by type: the identity
                // manager singleton and the biometric manager singleton.
                viewModel { LoginViewModel(get(), get()) }
            })
        }
    }
}
