/*
 * Shows a logo sized to the screen, then waits for a state from SplashScreenViewModel to decide
 * where to go next. Each emitted state runs the observer. It either opens LobbyActivity directly,
 * shows an error dialog first, or shows an update prompt.
 */
package com.evbevik.digital_signature_apk.kotlin.ui.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.evbevik.digital_signature_apk.R
import com.evbevik.digital_signature_apk.kotlin.ui.components.CustomAlertDialog
import com.evbevik.digital_signature_apk.kotlin.ui.viewmodel.SplashScreenViewModel
import com.evbevik.digital_signature_apk.util.AndroidAppUtils
import com.squareup.picasso.Picasso

@Suppress("DEPRECATION")
class SplashScreenActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Notifiers
        val model: SplashScreenViewModel =
            ViewModelProvider(this)[SplashScreenViewModel::class.java]
        // Without internet the checks are skipped. With internet, a non-empty error message takes
        // priority over the version result.
        model.getSplashStateNotifier().observe(this, Observer { state ->
            if (state.isInternetAvailable) {
                if (state.errorMessage.isNotEmpty()){
                    CustomAlertDialog.showAlertDialogError(this, state.errorMessage){
                        goToLobbyActivity()
                    }
                } else if (state.isVersionValid) {
                    goToLobbyActivity()
                }else{
                    // onClickYes continues to the lobby. onClickNo opens the fixed URI with
                    // ACTION_VIEW and closes the splash without going to the lobby.
                    val onClickYes:() -> Unit = {goToLobbyActivity()}
                    val onClickNo:() -> Unit = {
                        val uri: Uri = Uri.parse("https://www.apklis.cu/6c745a52-f409-43d5-bf95-4f6eab04eb96")
                        val intent: Intent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(intent)
                        finish()
                    }

                    val question: String = resources.getString(R.string.update_necessary)

                    val leftButton: String = resources.getString(R.string.cancel_button)
                    val rightButton: String = resources.getString(R.string.update_button)

                    CustomAlertDialog.showActionAlertDialog(this, R.drawable.ic_question, R.color.circleBackgroundBlue, question, leftButton, rightButton, onClickYes, onClickNo)
                }

            } else {
               goToLobbyActivity()
            }
        })

        val ivSplash: ImageView = findViewById<ImageView>(R.id.ivlogoScreen)

        // The !! throws if the utility returns no resolution. For a 1920-pixel height, heightRes
        // is 384 and widthRes is 445 after truncating 445.44.
        val resolution = AndroidAppUtils.getDisplayResolution(this)!!
        val heightRes = resolution.height/5
        val widthRes = (heightRes* (1.160)).toInt()

        Picasso.get()
            .load(R.drawable.logo6)
            .resize(widthRes, heightRes)
            .into(ivSplash)
    }

    fun goToLobbyActivity(){
        // finish only schedules the splash to close, so starting the next activity afterwards
        // still works, and the splash does not stay on the back stack.
        finish()
        val lobbyIntent = Intent(this, LobbyActivity::class.java)
        startActivity(lobbyIntent)
    }
}
