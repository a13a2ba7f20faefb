/*
 * Hosts the camera fragment and turns the captured picture into text for the calling activity.
 * getFilename exposes the JPEG path and done receives the capture outcome. On success the file is
 * decoded and run through ML Kit text recognition, and end packs the text, image path and error
 * message into the result. Every path finishes with RESULT_OK, so callers tell the outcomes apart
 * by the extras.
 */
package com.selvefen.glo3d.activity.textrecognize

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.selvefen.glo3d.R
import com.selvefen.glo3d.utils.SaveManager
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import java.io.File

class TextRecognizeActivity : AppCompatActivity() {

    lateinit var mFilename: String

    companion object {
        fun start(context: AppCompatActivity, requestCode: Int) {
            context.startActivityForResult(Intent(context, TextRecognizeActivity::class.java), requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_recognize)
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing one, and replacing it again would discard that state.
        if (null == savedInstanceState) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, TextRecognizeFrag.newInstance())
                    .commit()
        }
        // Any picture left from an earlier run is deleted, so the exists() check in
        // detectTextFromImage only finds a file written in this session. A failed delete is
        // ignored.
        mFilename = SaveManager(this).getFile(Constants.PIC_FILE_NAME, ".jpg")
        try {
            File(mFilename).delete()
        } catch (e: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onPause() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onPause()
    }

    fun done(isSuccess: Boolean) {
        if (isSuccess) {
            detectTextFromImage()
        } else {
            // Failure still returns RESULT_OK but without extras, so callers must check for the
            // missing extras.
            setResult(Activity.RESULT_OK, Intent())
            finish()
        }
    }

    fun getFilename(): String {
        return mFilename
    }

    private fun detectTextFromImage() {
        val imgFile = File(mFilename)
        if (imgFile.exists()) {
            val myBitmap = BitmapFactory.decodeFile(mFilename)
            val image = InputImage.fromBitmap(myBitmap, 0)
            val recognizer = TextRecognition.getClient()
            with(recognizer.process(image)) {
                addOnSuccessListener { extractText(it) }
                addOnFailureListener {
                    end("", mFilename, "${it.message}.")
                    Log.e("TextRecognition", "${it.message}:")
                }
            }
        } else {
            end("", "", "Error in saving image!")
        }
    }

    private fun extractText(texts: Text?) {
        // Line breaks between recognized lines become spaces so the result is a single line, and a
        // null result gives an empty string.
        end(texts?.text?.replace("\n", " ") ?: "", mFilename, "")
    }

    private fun end(vinNumber: String, filename: String, error: String) {
        val intent = Intent()
        intent.putExtra("vin_number", vinNumber)
        intent.putExtra("image_path", filename)
        intent.putExtra("error_message", error)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
