package com.renledor.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import org.opencv.android.OpenCVLoader

/**
 * Base of the document screens. Every one of them works on OpenCV Mats, and the scanner can be
 * opened without passing through MainDocActivity, so the native library is loaded here first.
 */
open class BaseDocActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OpenCVLoader.initDebug()
    }
}
