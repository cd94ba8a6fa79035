/*
 * Starts the app's Compose UI, l32App, always in night mode and drawn edge-to-edge under a dark
 * status bar. Night mode is forced before setContent so the first frame already uses dark
 * resources.
 */
package com.example.f64

import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)

        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(0xFF1A1A1A.toInt())
        )
        
        setContent {
            l32App()
        }
    }
}
