/*
 * Maps car-kind id strings to drawable resources, icons and text for a capture flow, and builds
 * the list of exterior photo angles. The id constants in the companion are the keys that every
 * lookup matches with when. Unknown ids fall back to 0, null, "Not defined!" or the large sedan
 * set, depending on the method. getMultiImagesList produces ids of the form "angle_<degree>" that
 * getOverallExTitle and getOverallExSilhouette then look up. isUK shifts the angles by half a turn
 * in the list and swaps driver and passenger in the titles.
 */
package com.selvefen.glo3d.automotive.common

import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.CarKindEnum
import com.selvefen.glo3d.automotive.pack.OEPack

class Resources {
    companion object {
        /**
         * These are the keys accepted by the lookups below; any other string takes each method's
         * fallback.
         */
        private val smallSedan = "smallSedan"
        private val largeSedan = "largeSedan"
        private val hatchback = "hatchback"
        private val suv = "suv"
        private val minivan = "minivan"
        private val coupe = "coupe"
        private val pickupTruck = "pickupTruck"
        private val stationWagon = "stationWagon"
        private val micro = "micro"
        private val sport = "sport"
        private val limousine = "limousine"
        private val truck = "truck"
        private val van = "van"
        private val rv = "rv"
        private val bigTruck = "bigTruck"
        private val miniTruck = "miniTruck"
        private val motorcycle = "motorcycle"
        private val bicycle = "bicycle"
        private val other = "other"

        /**
         * Returns the front interior silhouette for a car kind. Kinds without an interior drawable
         * give 0 rather than a fallback picture, while "other" reuses the SUV picture, matching
         * the exterior and icon lookups.
         */
        fun getInteriorSilhouettes(id: String): Int {
            return when (id) {
                smallSedan -> R.drawable.s_sedan_small_front_interior
                largeSedan -> R.drawable.s_sedan_large_front_interior
                hatchback -> R.drawable.s_hatchback_front_interior
                suv -> R.drawable.s_suv_front_interior
                minivan -> R.drawable.s_minivan_front_interior
                coupe -> R.drawable.s_coupe_front_interior2
                pickupTruck -> R.drawable.s_pickup_truck_front_interior
                stationWagon -> 0
                micro -> 0
                sport -> R.drawable.s_sport_front_interior
                limousine -> 0
                truck -> 0
                van -> 0
                rv -> 0
                bigTruck -> 0
                miniTruck -> 0
                motorcycle -> 0
                bicycle -> 0
                other -> R.drawable.s_suv_front_interior
                else -> 0
            }
        }

        /**
         * Exterior silhouettes in the order left, back, right, front, or null for an unknown id.
         * Both sedan sizes share the sedan set, and "other" uses the SUV set as for interiors.
         */
        fun getExSilhouettes(id: String): List<Int>? {
            return when (id) {
                smallSedan, largeSedan -> CarKindEnum.silhouettes_sedan
                hatchback -> CarKindEnum.silhouettes_hatchback
                suv, other -> CarKindEnum.silhouettes_suv
                minivan -> CarKindEnum.silhouettes_minivan
                coupe -> CarKindEnum.silhouettes_coupe
                pickupTruck -> CarKindEnum.silhouettes_pickup_truck
                stationWagon -> CarKindEnum.silhouettes_station_wagon
                micro -> CarKindEnum.silhouettes_micro
                sport -> CarKindEnum.silhouettes_sport
                limousine -> CarKindEnum.silhouettes_limousine
                truck -> CarKindEnum.silhouettes_truck
                van -> CarKindEnum.silhouettes_van
                rv -> CarKindEnum.silhouettes_rv
                bigTruck -> CarKindEnum.silhouettes_big_truck
                miniTruck -> CarKindEnum.silhouettes_mini_truck
                motorcycle -> CarKindEnum.silhouettes_motorcycle
                bicycle -> CarKindEnum.silhouettes_bicycle
                else -> null
            }
        }

        /**
         * The car kind icon, or 0 for an unknown id.
         */
        fun getFillIcon(id: String): Int {
            return when (id) {
                // Icons follow the same grouping as the exterior sets: both sedan sizes share the
                // Sedan icon and "other" uses the SUV icon.
                smallSedan, largeSedan -> CarKindEnum.Sedan.iconResId
                hatchback -> CarKindEnum.Hatchback.iconResId
                suv, other -> CarKindEnum.SUV.iconResId
                minivan -> CarKindEnum.Minivan.iconResId
                coupe -> CarKindEnum.Coupe.iconResId
                pickupTruck -> CarKindEnum.PickupTruck.iconResId
                stationWagon -> CarKindEnum.StationWagon.iconResId
                micro -> CarKindEnum.Micro.iconResId
                sport -> CarKindEnum.Sport.iconResId
                limousine -> CarKindEnum.Limousine.iconResId
                truck -> CarKindEnum.Truck.iconResId
                van -> CarKindEnum.Van.iconResId
                rv -> CarKindEnum.RV.iconResId
                bigTruck -> CarKindEnum.BigTruck.iconResId
                miniTruck -> CarKindEnum.MiniTruck.iconResId
                motorcycle -> CarKindEnum.Motorcycle.iconResId
                bicycle -> CarKindEnum.Bicycle.iconResId
                else -> 0
            }
        }

        /**
         * Hint drawable of a hotspot reference. The app ships none, so every id gives 0 and callers
         * show their placeholder.
         */
        fun getHint(id: String): Int = 0

        /**
         * Silhouette of an overall exterior photo id ("angle_<degree>"): the side and end views
         * of the car type's exterior set, 0 for the 3/4 views and unknown ids. The same drawable
         * serves the high and the low point.
         */
        fun getOverallExSilhouette(carType: String, id: String, isHighPoint: Boolean): Int {
            // The four indices below assume the returned set holds at least the left, back, right
            // and front entries.
            val sils = getExSilhouettes(carType) ?: return 0
            return when (id) {
                "angle_0" -> sils[0]
                "angle_90" -> sils[1]
                "angle_180" -> sils[2]
                "angle_270" -> sils[3]
                else -> 0
            }
        }

        /**
         * Builds one evenly spaced pack per frame around the car. Example: frameRate 8 gives a 45
         * degree step; at i = 3 the angle is 135, so the id is "angle_135" ("angle_315" with
         * isUK), outputOrder is 3 and order is (3 + 4) % 8 = 7. A frameRate of 0 or less gives an
         * empty list.
         */
        fun getMultiImagesList(frameRate: Int, isUK: Boolean): List<OEPack> {
            val list: ArrayList<OEPack> = ArrayList()
            val step = 360f / frameRate
            for (i in 0 until frameRate) {
                var degreeText = i.times(step)
                // UK captures start on the opposite side of the car
                if (isUK) degreeText = (degreeText + 180f) % 360f
                val pack = OEPack()
                // The angle is floored to a whole degree, so a step that is not a whole number, as
                // with frameRate 7, yields ids such as "angle_51". Only multiples of 45 have
                // titles, and only multiples of 90 have silhouettes.
                pack.id = "angle_${degreeText?.let { Math.floor(it.toDouble()) }?.toFloat()?.toInt()}"
                pack.outputOrder = i
                // order is the capture index shifted by half the frame count: with frameRate 8, i
                // = 0 gets order 4 and i = 4 gets order 0.
                pack.order = (i + (frameRate / 2)) % frameRate
                list.add(pack)
            }
            return list
        }

        /**
         * Each condition set holds the exterior drawable first and the interior drawable second.
         */
        private val condition_silhouettes_large_sedan =
            listOf(R.drawable.s_c_ex_large_sedan, R.drawable.s_c_in_large_sedan)
        private val condition_silhouettes_small_sedan =
            listOf(R.drawable.s_c_ex_small_sedan, R.drawable.s_c_in_small_sedan)
        private val condition_silhouettes_hatchback =
            listOf(R.drawable.s_c_ex_hatchback, R.drawable.s_c_in_hatchback)
        private val condition_silhouettes_suv =
            listOf(R.drawable.s_c_ex_suv, R.drawable.s_c_in_suv)
        private val condition_silhouettes_minivan =
            listOf(R.drawable.s_c_ex_minivan, R.drawable.s_c_in_minivan)
        private val condition_silhouettes_coupe =
            listOf(R.drawable.s_c_ex_coupe, R.drawable.s_c_in_coupe)
        private val condition_silhouettes_pickup_truck =
            listOf(R.drawable.s_c_ex_pickup_truck, R.drawable.s_c_in_pickup_truck)
        private val condition_silhouettes_sport =
            listOf(R.drawable.s_c_ex_sport, R.drawable.s_c_in_sport)

        /**
         * Only eight kinds have their own condition set. Every other id, including "other", gets
         * the large sedan set, so the result is never null.
         */
        fun getConditionSilhouettes(id: String): List<Int> {
            return when (id) {
                smallSedan -> condition_silhouettes_small_sedan
                largeSedan -> condition_silhouettes_large_sedan
                hatchback -> condition_silhouettes_hatchback
                suv -> condition_silhouettes_suv
                minivan -> condition_silhouettes_minivan
                coupe -> condition_silhouettes_coupe
                pickupTruck -> condition_silhouettes_pickup_truck
                sport -> condition_silhouettes_sport
                else -> condition_silhouettes_large_sedan
            }
        }

        /**
         * Gives titles for the eight 45 degree ids. With isUK, the side views and the 3/4 views
         * swap driver and passenger, while the rear and front views stay the same.
         */
        fun getOverallExTitle(id: String, isUK: Boolean): String {
            return when (id) {
                "angle_0" -> if (!isUK) "Passenger Side View" else "Driver Side View"
                "angle_45" -> if (!isUK) "Rear-Passenger 3/4 View" else "Rear-Driver 3/4 View"
                "angle_90" -> "Rear View"
                "angle_135" -> if (!isUK) "Rear-Driver 3/4 View" else "Rear-Passenger 3/4 View"
                "angle_180" -> if (!isUK) "Driver Side View" else "Passenger Side View"
                "angle_225" -> if (!isUK) "Front-Driver 3/4 View" else "Front-Passenger 3/4 View"
                "angle_270" -> "Front View"
                "angle_315" -> if (!isUK) "Front-Passenger 3/4 View" else "Front-Driver 3/4 View"

                else -> "Not defined!"
            }
        }

        /**
         * The coupe and sport check returns the same low-point text as the general branch, so the
         * result depends only on isHighPoint.
         */
        fun getOverallExCameraHeightHint(carType: String, isHighPoint: Boolean): String {
            if (!isHighPoint) {
                if (carType == coupe || carType == sport) {
                    return "Low Point - Hold the camera around the bumper height"
                }
            }
            if (isHighPoint) {
                return "High Point - Hold the camera around the roof height"
            } else {
                return "Low Point - Hold the camera around the bumper height"
            }
        }

    }
}
