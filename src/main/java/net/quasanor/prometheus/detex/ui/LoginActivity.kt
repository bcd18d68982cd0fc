/*
 * Shows the sign-in screen by placing SignInFragment as the activity's whole content.
 */
package net.quasanor.prometheus.detex.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import net.quasanor.prometheus.detex.ui.login.SignInFragment

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            // Puts the fragment straight into the window's content view; the activity has no
            // layout of its own.
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SignInFragment.newInstance())
                .commit()
        }
    }
}
