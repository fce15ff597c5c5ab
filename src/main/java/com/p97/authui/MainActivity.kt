/*
 * Hosts the navigation container and a hidden log export gesture laid over it.
 */
package com.p97.authui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.p97.logsexporter.LogsExporterManager
import org.koin.android.ext.android.inject

class MainActivity : AppCompatActivity() {
    private val logsExporterManager: LogsExporterManager by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // This runs only on a fresh start. After recreation the NavHostFragment restores its own
        // back stack, and navigating again would push a second login screen.
        if (savedInstanceState == null) {
            (supportFragmentManager.findFragmentById(R.id.container) as NavHostFragment).navController.navigate(R.id.loginFragment)
        }
        logsExporterManager.initGestures(this, findViewById(R.id.container)) { logsExporterManager.loadLogs(this) }
    }
}
