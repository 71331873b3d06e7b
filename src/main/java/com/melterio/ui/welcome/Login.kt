/*
 * Runs the PIN login screen. On start it sends the user to registration when no account id is
 * stored. It then wires ten digit buttons plus Cancel and OK to one click handler. Digit presses
 * rebuild the password field's text. OK looks up a user whose stored PIN equals that text through
 * the content resolver and, on a match, opens Home with that user's id and name.
 */
package com.melterio.ui.welcome

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.Toast
import com.melterio.R
import com.melterio.data.PosandroBase.User
import com.melterio.databinding.LoginBinding
import com.melterio.ui.Home
import com.melterio.utils.BaseActivity
import com.melterio.utils.Common

class Login : BaseActivity(), View.OnClickListener {

    private lateinit var binding: LoginBinding
    /**
     * Collected only so one loop can attach this activity as listener; the order has no effect
     * because onClick dispatches by view id.
     */
    private val loginButtons = ArrayList<Button>()

    companion object {
        private val projections = arrayOf(
            "_id",
            "fldName",
            "fldPin"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // checkAuth runs before configureUI. finish() only schedules closing, so the keypad is
        // still set up even when registration is launched.
        checkAuth()
        configureUI()
    }

    private fun checkAuth() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(baseContext)
        // A missing accountid key reads as 0, the same as a stored 0, and both lead to
        // registration.
        val value = prefs.getInt("accountid", 0)
        if (value == 0) {
            startActivity(Intent(this, Register::class.java))
            finish()
        }
    }

    private fun configureUI() {
        loginButtons.add(binding.n0)
        loginButtons.add(binding.n1)
        loginButtons.add(binding.n2)
        loginButtons.add(binding.n3)
        loginButtons.add(binding.n4)
        loginButtons.add(binding.n5)
        loginButtons.add(binding.n6)
        loginButtons.add(binding.n7)
        loginButtons.add(binding.n8)
        loginButtons.add(binding.n9)
        loginButtons.add(binding.btnCancel)
        loginButtons.add(binding.btnOK)

        for (btn in loginButtons) {
            btn.setOnClickListener(this)
        }
        binding.dev.text = Common.getBuildText(baseContext)
    }

    override fun onClick(v: View?) {
        // Read once before dispatch, so each branch works from the PIN as it stood at the click; a
        // null view matches no branch and does nothing.
        val pin = binding.txtPassword.text.toString()
        when (v?.id) {
            R.id.n0 -> {
                binding.txtPassword.setText(getPinStr(pin, 0))
            }

            R.id.n1 -> {
                binding.txtPassword.setText(getPinStr(pin, 1))
            }

            R.id.n2 -> {
                binding.txtPassword.setText(getPinStr(pin, 2))
            }

            R.id.n3 -> {
                binding.txtPassword.setText(getPinStr(pin, 3))
            }

            R.id.n4 -> {
                binding.txtPassword.setText(getPinStr(pin, 4))
            }

            R.id.n5 -> {
                binding.txtPassword.setText(getPinStr(pin, 5))
            }

            R.id.n6 -> {
                binding.txtPassword.setText(getPinStr(pin, 6))
            }

            R.id.n7 -> {
                binding.txtPassword.setText(getPinStr(pin, 7))
            }

            R.id.n8 -> {
                binding.txtPassword.setText(getPinStr(pin, 8))
            }

            R.id.n9 -> {
                binding.txtPassword.setText(getPinStr(pin, 9))
            }

            R.id.btnCancel -> {
                binding.txtPassword.setText("")
            }

            R.id.btnOK -> {
                login(pin)
            }
        }
    }

    private fun getPinStr(pin: String, value: Int): String {
        // The new field text is whatever the lbl_pin_str format string makes of the current PIN
        // (first argument) and the pressed digit (second argument).
        val res = resources.getString(R.string.lbl_pin_str)
        return String.format(res, pin, value)
    }

    private fun login(pin: String) {
        // An empty PIN shows a toast and skips the query entirely.
        if (pin.isEmpty()) {
            Toast.makeText(
                this,
                resources.getString(R.string.lbl_enter_pin),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val selection = "fldPin=?"
        // Matches fldPin against the typed text as a bound argument; use closes the cursor, and a
        // null cursor shows neither screen nor toast.
        contentResolver.query(
            User.CONTENT_URI,
            projections,
            selection,
            arrayOf(pin),
            null
        )?.use { cur ->
            if (cur.moveToFirst()) {
                val intent = Intent(this, Home::class.java)
                // Only the first matching row is used if several users share a PIN.
                intent.putExtra("userid", cur.getInt(cur.getColumnIndexOrThrow("_id")))
                intent.putExtra("name", cur.getString(cur.getColumnIndexOrThrow("fldName")))
                startActivity(intent)
                // Login stays on the back stack, so clearing here leaves an empty field when the
                // user returns.
                binding.txtPassword.setText("")
            } else {
                Toast.makeText(
                    baseContext,
                    resources.getString(R.string.incorrect_pin),
                    Toast.LENGTH_SHORT
                ).show()
                binding.txtPassword.setText("")
            }
        }

    }
}
