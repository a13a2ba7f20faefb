/*
 * Activity that hosts TextRecognizeFrag and hands a result back to the caller that launched it
 * through start. On create it fixes the image path and deletes any file already there. getFilename
 * exposes that path, and done receives the capture outcome. end puts the VIN, image path and error
 * into result extras.
 */
package com.selvefen.glo3d.automotive.vin.ocr

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.utils.SaveManager
import java.io.File

class TextRecognizeActivity : ScreenOnActivity(){

    lateinit var mFilename: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_text_recognize)
        // The fragment is added only on first creation; after recreation the FragmentManager
        // restores it, and adding it again would stack a second copy.
        if (null == savedInstanceState) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, TextRecognizeFrag.newInstance())
                .commit()
        }
        // Removes any image left at this path by an earlier run; errors from the delete are
        // ignored.
        mFilename = SaveManager(this).getFile(Constants.PIC_FILE_NAME, ".jpg")
        try {
            File(mFilename).delete()
        } catch (e: java.lang.Exception) {
        }
    }

    //-- Обработчик завершения снимка номера
    fun done(isSuccess: Boolean) {
        if (isSuccess) detectTextFromImage()
        else {
            // A failed capture also returns RESULT_OK, with no extras, so the result code alone
            // does not show failure.
            setResult(Activity.RESULT_OK, Intent())
            finish()
        }
    }

    //-- Возвращает путь, где находится сохраненное изображение
    fun getFilename() : String{
        return mFilename
    }

    private fun detectTextFromImage(){

    }

    //-- Возвращает результат распознавания вызывающей активности
    private fun end(vinNumber: String?, filename: String?, error: String?){
        val data = Intent()
        data.putExtra("vin_number", vinNumber)
        data.putExtra("image_path", filename)
        data.putExtra("error_message", error)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    companion object {

        /**
         * requestCode is returned to the caller together with this activity's result.
         */
        fun start(context: AppCompatActivity, requestCode: Int){
            val data = Intent(context, TextRecognizeActivity::class.java)
            context.startActivityForResult(data, requestCode)
        }

    }
}
