/*
 * Two tutorial levels, each with a tab title and a map from the language names offered in
 * TutorialActivity3 to an identifier string.
 */
package com.selvefen.glo3d.activity.tutorial

/**
 * Looking up a language that is not one of the three keys returns null from the HashMap.
 */
enum class TutorialType(val title: String, val urls: HashMap<String, String>) {
    Essential("Essential", hashMapOf(
        Pair("English", "PLXCRyjY8Jt0bjpizIzLPxUV282vlorZVE"),
        Pair("Spanish", "PLXCRyjY8Jt0ZxmaC4XW4wPhAAXEKkME5D"),
        Pair("Portuguese", "PLXCRyjY8Jt0aJyM4DqS0ruY5p548t-you")
    )),
    Advanced("Advanced", hashMapOf(
        Pair("English", "PLXCRyjY8Jt0ach3UKdmLkftP2Ju1acCxH"),
        Pair("Spanish", "PLXCRyjY8Jt0ayG6qoLnllDOEEmIFo5FvD"),
        Pair("Portuguese", "PLXCRyjY8Jt0aUgFBDxRfK85jaTj2bXw1l")
    ))
}
