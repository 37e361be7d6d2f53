/*
 * Hosts the change-email flow. It sets up a header with a title, a back button and a help button,
 * then puts the first step fragment into the fragment container. Back finishes the activity, and
 * help opens a support page through an external view intent. Any activity result is also shown as
 * a toast of its request code.
 */
package com.calralor.activities.new_process

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.calralor.R
import com.calralor.fragment.new_process.ChangeEmailProcessStep1

class ChangeEmailProcessActivity : AppCompatActivity(), View.OnClickListener {

    fun getActivity(): Activity {
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_email_process)

        var img_back = findViewById(R.id.img_back) as ImageView
        var txt_title = findViewById(R.id.txt_title) as TextView
        var img_help = findViewById(R.id.idIvHelp) as ImageView


        img_help.visibility = View.VISIBLE
        txt_title.text = getString(R.string.change_email)
        img_back.setOnClickListener(this)
        img_help.setOnClickListener(this)

        // Only done on a fresh start, because after recreation the fragment manager restores the
        // existing step; adding again would stack a second copy.
        if (savedInstanceState == null) {
            initViews()
        }
    }

    private fun initViews() {
        supportFragmentManager.beginTransaction().add(R.id.fragment_container,
            ChangeEmailProcessStep1(), ChangeEmailProcessStep1::class.java.name).commit()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_back -> {
                // Does not call finish again once the activity is already destroyed.
                if (!getActivity().isDestroyed) {
                    getActivity().finish()
                }
            }
            R.id.idIvHelp -> {
                val url = "https://support.example"
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                startActivity(i)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Shows the request code after a dash, so request 5 displays "-5".
        Toast.makeText(getActivity(), "-$requestCode", Toast.LENGTH_LONG).show()
    }
}
