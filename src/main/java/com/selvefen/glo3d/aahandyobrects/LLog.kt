package com.selvefen.glo3d.aahandyobrects

import android.util.Log

object LLog{
    // Logcat truncates long lines, so log in 4000-char chunks
    fun longLog(key: String , str: String){
        if(str.length > 4000){
            Log.e(key, str.substring(0, 4000))
            // Each call logs one chunk and recurses on the rest, so a 9000-char string becomes
            // 4000, 4000 and 1000.
            longLog(key, str.substring(4000))
        } else
            Log.e(key, str)
    }
}
