/*
 * Launcher activity that puts the number fragment into the window's content area.
 */
package ui.main

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Launcher activity: shows the number screen.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // After recreation the fragment manager restores the fragment; replacing it again would
        // swap in a fresh instance.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, NumberGeneratorFragment.newInstance())
                .commit()
        }
    }
}
