/*
 * Shows the result of a finished level, with the user's name and picture from MyApplication and
 * the level and total scores passed in by the launching Intent, and lets the user share a snapshot
 * of the score card. Tapping share asks for storage write permission through Dexter. Once granted,
 * the share layout briefly gets its background and download label, is drawn into a bitmap and then
 * restored, and the bitmap is saved as a JPEG in the external cache and offered through a share
 * chooser. On older Android versions a denial leads to a dialog that either opens the app's system
 * settings page or closes the screen.
 */
package com.norrolor.patwari

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.norrolor.db.DatabaseHelper
import com.norrolor.util.IsRTL
import com.norrolor.util.StatusBarUtil
import com.github.siyamed.shapeimageview.CircularImageView
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.squareup.picasso.Picasso

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.io.File
import java.io.FileOutputStream

class ScoreBoardActivity : AppCompatActivity() {

    /**
     * Filled from Intent extras in onCreate.
     */
    private var levelName: String? = null
    private var levelId: String? = null
    /**
     * Both scores fall back to 0 when the launching Intent omits them.
     */
    private var score: Int = 0
    private var totalScore: Int = 0
    private var myApplication: MyApplication? = null
    private var textUserName: TextView? = null
    private var imageUser: CircularImageView? = null
    private var textLevelScore: TextView? = null
    private var textTotalScore: TextView? = null
    private var textDownload: TextView? =  null
    private var imageClose: ImageView? = null
    private var databaseHelper: DatabaseHelper? = null
    private var lytShare: RelativeLayout? = null

    /*Share*/
    private var imgShare: ImageView? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtil.setStatusBarGradiant(this@ScoreBoardActivity)
        setContentView(R.layout.activity_score_board)
        IsRTL.ifSupported(this@ScoreBoardActivity)

        databaseHelper = DatabaseHelper(this@ScoreBoardActivity)
        // Application.onCreate runs before any activity is created, so the singleton is already
        // set here, which the later !! relies on.
        myApplication = MyApplication.getInstance()

        levelName = intent.getStringExtra("levelName")
        levelId = intent.getStringExtra("levelId")
        score = intent.getIntExtra("score", 0)
        totalScore = intent.getIntExtra("totalScore", 0)

        imageUser = findViewById(R.id.image_profile)
        textUserName = findViewById(R.id.textUser)
        textLevelScore = findViewById(R.id.textLevelScore)
        textTotalScore = findViewById(R.id.textTotalScore)
        textDownload = findViewById(R.id.textDownload)
        imageClose = findViewById(R.id.imageClose)

        textLevelScore?.text = ": $score"
        textTotalScore?.text = ": $totalScore"
        imgShare = findViewById(R.id.imageShare)

        lytShare = findViewById(R.id.lytShare)

        // userImage returns an empty string when no image was saved, so Picasso only loads when
        // something was stored; otherwise the view keeps its layout image.
        if (myApplication!!.userImage!!.length > 0) {
            Picasso.get().load(myApplication!!.userImage).into(imageUser)
        }

        textUserName?.text = myApplication?.userName

        imageClose?.setOnClickListener{
            this@ScoreBoardActivity.finish()
        }

        imgShare?.setOnClickListener{
            requestStoragePermission()
        }

    }

    private fun requestStoragePermission() {
        Dexter.withActivity(this)
            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {

                    // The label and background are visible only while the snapshot is drawn, so
                    // the shared picture includes them but the screen does not keep them.
                    textDownload!!.visibility  = View.VISIBLE
                    lytShare!!.setBackgroundResource(R.drawable.score_board)
                    // Uses the laid-out size of lytShare; the tap can only happen after layout, so
                    // both dimensions are positive as createBitmap requires.
                    val bitmap: Bitmap = Bitmap.createBitmap(lytShare!!.width, lytShare!!.height, Bitmap.Config.ARGB_8888)
                    // draw renders synchronously with the view's current state, so the visibility
                    // and background changes made just above are captured without waiting for a
                    // screen refresh.
                    lytShare!!.draw(Canvas(bitmap))
                    saveImage(bitmap)
                    textDownload!!.visibility  = View.INVISIBLE
                    lytShare!!.setBackgroundResource(0)

                }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    // Android 13 and later never grant this permission, and the picture goes to the
                    // app's external cache, which needs none, so it is shared all the same.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        onPermissionGranted(PermissionGrantedResponse(response.requestedPermission))
                    } else {
                        showSettingsDialog()
                    }
                }

                // Continues straight to the system prompt without showing any explanation first.
                override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) {
                    token.continuePermissionRequest()
                }

            }).check()
    }

    private fun saveImage(finalBitmap: Bitmap) {

        // Each share uses the same file name in the app's external cache, and any earlier file is
        // deleted first so only the latest snapshot remains.
        val file = File(externalCacheDir!!.absolutePath, "quiz_share.jpg")
        if (file.exists()) file.delete()
        try {
            // use closes the stream even if compress throws; quality 100 keeps the JPEG at maximum
            // quality.
            FileOutputStream(file).use { out ->
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
            }
            val share = Intent(Intent.ACTION_SEND)
            // The share text is the share_msg string with the package name appended directly after
            // it.
            share.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.share_msg) + packageName)
            share.type = "image/*"
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
            startActivity(Intent.createChooser(share, "Share Image"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Choosing Cancel closes the whole score board, not just the dialog.
     */
    private fun showSettingsDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle("Need Permissions")
        builder.setMessage("This app needs permission to use back up feature. You can grant them in app settings.")
        builder.setPositiveButton("GOTO SETTINGS",
                object  : DialogInterface.OnClickListener{
                    override fun onClick(dialogInterface: DialogInterface, which: Int) {
                        dialogInterface.cancel()
                        openSettings()
                    }
                }
        )
        builder.setNegativeButton("Cancel",
                object : DialogInterface.OnClickListener{
                    override fun onClick(dialogInterface: DialogInterface, which: Int) {
                        dialogInterface.cancel()
                        this@ScoreBoardActivity.finish()
                    }
                }
        )
        builder.show()

    }

    // navigating user to app settings
    private fun openSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", packageName, null)
        // No result handling for request code 101 exists in this class, so after returning from
        // settings the user must tap share again to re-check the permission.
        startActivityForResult(intent, 101)
    }

}
