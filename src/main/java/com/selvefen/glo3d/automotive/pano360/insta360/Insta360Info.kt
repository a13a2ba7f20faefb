/*
 * Holds display labels for camera settings and turns numeric setting codes into those labels or
 * view visibilities. Codes outside the known ranges give "ERR" or GONE.
 */
package com.selvefen.glo3d.automotive.pano360.insta360

import android.view.View

//region Insta360Info
object Insta360Info{
    val CAPTURE_MODES = arrayListOf( "Normal","HDR")
    val EP            = arrayListOf( "Auto","ISO Priority","Shutter Priority","Manual")
    val ISO           = arrayListOf("0","100","200","400","800","1600","3200","6400","12800","25600")
    /**
     * These are shutter-speed denominators, so 500 stands for a setting of 1/500.
     */
    val SS            = arrayListOf(2,5,10,15,25,30,50,60,80,120,200,320,400,500,800,1000,1250,1600,2000,2500,3200,4000,5000,6400,8000)
    val SM            = arrayListOf("OFF","Sport","Faster")
    val WB            = arrayListOf("Auto","Incandescent","Fluorescent","Sunny","Cloudy","Outdoor")

    //region Getters
    fun getWB(wb:Int)=when(wb){
        0 -> "Auto"
        1 -> "Incandescent"
        2 -> "Fluorescent"
        3 -> "Sunny"
        4 -> "Cloudy"
        5 -> "Outdoor"
        else -> "ERR"
    }

    fun getEP(ep:Int)=when(ep){
        0 -> "Auto"
        1 -> "ISO Priority"
        2 -> "Shutter Priority"
        3 -> "Manual"
        else -> "ERR"
    }

    /**
     * The shutter control is shown only for codes 2 and 3, which getEP labels Shutter Priority and
     * Manual.
     */
    fun getShutterStat(ep:Int)=when(ep){
        0 -> View.GONE
        1 -> View.GONE
        2 -> View.VISIBLE
        3 -> View.VISIBLE
        else -> View.GONE
    }

    /**
     * The ISO control is shown only for codes 1 and 3, which getEP labels ISO Priority and Manual.
     */
    fun getISOStat(ep:Int)=when(ep){
        0 -> View.GONE
        1 -> View.VISIBLE
        2 -> View.GONE
        3 -> View.VISIBLE
        else -> View.GONE
    }

    /**
     * This looks for an i from 1 to 8000 whose value 1.0/i exactly equals ss. For example, if ss
     * equals 1.0/500, the result is "1/500". Any value that is not exactly such a fraction gives
     * "ERR".
     */
    fun getSS(ss:Double): String {
        for(i in 1..8000){
            val settings = 1.0/i
            if(settings==ss) return "1/$i"
        }
        return "ERR"
    }

    fun getSM(sm:Int)=when(sm){
        0 -> "OFF"
        1 -> "Sport"
        2 -> "Faster"
        else -> "ERR"
    }

    /**
     * The codes 6 and 8 are not positions in CAPTURE_MODES, so don't index that list with them.
     */
    fun getCaptureMode(cp: Int)=when(cp){
        6 -> "Normal"
        8 -> "HDR"
        else -> "ERR"
    }
    //endregion
}
//endregion
