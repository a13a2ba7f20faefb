/*
 * Base activity that lets subclasses run one-shot speech-to-text sessions and receive the
 * recognized text through three abstract hooks. startListenForSpeechToText asks for microphone
 * permission, then builds a fresh SpeechRecognizer and intent and starts listening. The listener
 * reports readiness, passes on the top result, and ends the session on a result or an error.
 * stopListenForSpeechToText destroys the recognizer, so every session begins with a new one, and
 * onDestroy releases any recognizer still held.
 */
package com.selvefen.glo3d.automotive.common

import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.selvefen.glo3d.SensitivePermit
import com.selvefen.glo3d.activity.ScreenOnActivity
import java.util.Locale

abstract class VoiceCommandActivity : ScreenOnActivity() {


    abstract fun onTextRecognized(result:String)
    abstract fun onTextRecognizerStarted()
    abstract fun onTextRecognizerStopped()
    /**
     * This is not set until the first granted start, so stopListenForSpeechToText must not run
     * before then.
     */
    private lateinit var speechRecognizer : SpeechRecognizer
    private lateinit var speechRecognizerIntent : Intent
    private fun initSpeechToText(){
        // Releases the recognizer of an earlier session before replacing it, so its resources are
        // not left held.
        if (::speechRecognizer.isInitialized) speechRecognizer.destroy()
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this)
        speechRecognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        speechRecognizerIntent.putExtra(
            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        )
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())

        speechRecognizer.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(bundle:Bundle){
                onTextRecognizerStarted()
            }
            override fun onResults(bundle: Bundle) {
                val result = bundle!!.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                // Only the first entry, the recognizer's most confident match, reaches
                // onTextRecognized; a null list skips the hook but still ends the session.
                result?.let {onTextRecognized(it[0])}
                stopListenForSpeechToText()
            }

            override fun onError(i: Int) {
                stopListenForSpeechToText()
            }

            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(v: Float) {}
            override fun onBufferReceived(bytes: ByteArray) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(bundle: Bundle) {}
            override fun onEvent(i: Int, bundle: Bundle) {}
        })
    }
    protected fun stopListenForSpeechToText(){
        onTextRecognizerStopped()
        // The recognizer is destroyed after every session, so startListenForSpeechToText always
        // builds a new one.
        speechRecognizer.stopListening()
        speechRecognizer.destroy()
    }
    protected fun startListenForSpeechToText(){
        SensitivePermit(this).micPermit(object: SensitivePermit.Companion.IPermissionListener{
            override fun onPermissionResult(isGranted: Boolean) {
                // A denied permission starts no recognizer and calls none of the hooks.
                if (isGranted) {
                    initSpeechToText()
                    speechRecognizer.startListening(speechRecognizerIntent)
                }
            }
        })

    }

    override fun onDestroy() {
        if (::speechRecognizer.isInitialized) speechRecognizer.destroy()
        super.onDestroy()
    }


}
