/*
 * Shows a splash screen with the build text in its dev label. After 2000 ms on the main looper it
 * opens Login and finishes itself, so Back does not return here.
 */
package com.melterio.ui.welcome

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.melterio.databinding.SplashBinding
import com.melterio.utils.BaseActivity
import com.melterio.utils.Common

class Splash : BaseActivity() {
    private lateinit var binding: SplashBinding

    companion object {}
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        handleDelayed()

        binding.dev.text = Common.getBuildText(baseContext)
    }

    private fun handleDelayed() {
        // The posted callback keeps a reference to this activity until it runs.
        Handler(Looper.getMainLooper()).postDelayed({
            startActivity(Intent(this, Login::class.java))
            finish()
        }, 2000)
    }
}
