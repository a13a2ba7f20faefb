/*
 * Enumerates vehicle body types, each with a numeric id, a gray icon drawable and a display title.
 * Each type maps to four silhouette drawables. silhouettes() compares the instance's id with each
 * constant's id in turn and returns the matching list from the companion object, falling back to
 * the sedan list. Every silhouette list holds the same four views in the order left, back, right,
 * front.
 */
package com.selvefen.glo3d.automotive

import com.selvefen.glo3d.R

/**
 * The id is 1-based and differs from ordinal, so values()[id] gives the next type: id 3 is SUV,
 * but values()[3] is Coupe.
 */
enum class CarKindEnum(val id:Int, val iconResId:Int, val title:String) {
    Sedan(1, R.drawable.ic_sedan_gray, "Sedan"),
    Hatchback(2, R.drawable.ic_hatchback_gray, "Hatchback/Mini/Subcompact/Small SUV/Cross over"),
    SUV(3, R.drawable.ic_suv_gray, "SUV"),
    Coupe(4, R.drawable.ic_coupe_gray, "Coupe"),
    Minivan(5, R.drawable.ic_minivan_gray, "Minivan"),
    PickupTruck(6, R.drawable.ic_pickup_gray, "Pickup Truck"),
    StationWagon(7, R.drawable.ic_station_wagon_gray, "Station Wagon"),
    Micro(8, R.drawable.ic_micro_gray, "Micro"),
    Sport(9, R.drawable.ic_sport_gray, "Sport"),
    Limousine(10, R.drawable.ic_limousine_gray, "Limousine"),
    Van(11, R.drawable.ic_van_gray, "Van"),
    Truck(12, R.drawable.ic_truck_gray, "Truck"),
    RV(13, R.drawable.ic_rv_gray, "RV/Motorhomes"),
    BigTruck(14, R.drawable.ic_big_truck_gray, "Big Truck"),
    MiniTruck(15, R.drawable.ic_mini_truck_gray, "Mini Truck"),
    Motorcycle(16, R.drawable.ic_motorcycle_gray, "Motorcycle"),
    Bicycle(17, R.drawable.ic_bicycle_gray, "Bicycle");


    /**
     * It matches by id rather than by identity, which relies on every id being unique; each of the
     * 17 constants has its own branch.
     */
    fun silhouettes(): List<Int> {
        if (id == Sedan.id) {
            return silhouettes_sedan
        } else if (id == Hatchback.id) {
            return silhouettes_hatchback
        } else if (id == SUV.id) {
            return silhouettes_suv
        } else if (id == Minivan.id) {
            // Minivan is tested before Coupe although Coupe's id is lower; because ids do not
            // repeat, the order of branches does not change the result.
            return silhouettes_minivan
        } else if (id == Coupe.id) {
            return silhouettes_coupe
        } else if (id == PickupTruck.id) {
            return silhouettes_pickup_truck
        } else if (id == StationWagon.id) {
            return silhouettes_station_wagon
        } else if (id == Micro.id) {
            return silhouettes_micro
        } else if (id == Sport.id) {
            return silhouettes_sport
        } else if (id == Limousine.id) {
            return silhouettes_limousine
        } else if (id == Truck.id) {
            return silhouettes_truck
        } else if (id == Van.id) {
            return silhouettes_van
        } else if (id == RV.id) {
            return silhouettes_rv
        } else if (id == BigTruck.id) {
            return silhouettes_big_truck
        } else if (id == MiniTruck.id) {
            return silhouettes_mini_truck
        } else if (id == Motorcycle.id) {
            return silhouettes_motorcycle
        } else if (id == Bicycle.id) {
            return silhouettes_bicycle
        }
        // This is reached only if a constant exists without a matching branch above, and such a
        // type then silently shows sedan silhouettes.
        return silhouettes_sedan
    }


    /**
     * Each list is built once when the companion initializes, and the same read-only instance is
     * returned on every call, so all callers share it.
     */
    companion object {
        /**
         * This list serves both Sedan and the fallback at the end of silhouettes().
         */
        val silhouettes_sedan = listOf(
            R.drawable.s_sedan_left,
            R.drawable.s_sedan_back,
            R.drawable.s_sedan_right,
            R.drawable.s_sedan_front
        )
        val silhouettes_hatchback = listOf(
            R.drawable.s_hatchback_left,
            R.drawable.s_hatchback_back,
            R.drawable.s_hatchback_right,
            R.drawable.s_hatchback_front
        )
        val silhouettes_suv = listOf(
            R.drawable.s_suv_left,
            R.drawable.s_suv_back,
            R.drawable.s_suv_right,
            R.drawable.s_suv_front
        )
        val silhouettes_minivan = listOf(
            R.drawable.s_minivan_left,
            R.drawable.s_minivan_back,
            R.drawable.s_minivan_right,
            R.drawable.s_minivan_front
        )
        val silhouettes_coupe = listOf(
            R.drawable.s_coupe_left,
            R.drawable.s_coupe_back,
            R.drawable.s_coupe_right,
            R.drawable.s_coupe_front
        )
        val silhouettes_pickup_truck = listOf(
            R.drawable.s_pickup_truck_left,
            R.drawable.s_pickup_truck_back,
            R.drawable.s_pickup_truck_right,
            R.drawable.s_pickup_truck_front
        )
        val silhouettes_station_wagon = listOf(
            R.drawable.s_station_wagon_left,
            R.drawable.s_station_wagon_back,
            R.drawable.s_station_wagon_right,
            R.drawable.s_station_wagon_front
        )
        val silhouettes_micro = listOf(
            R.drawable.s_micro_left,
            R.drawable.s_micro_back,
            R.drawable.s_micro_right,
            R.drawable.s_micro_front
        )
        val silhouettes_sport = listOf(
            R.drawable.s_sport_left,
            R.drawable.s_sport_back,
            R.drawable.s_sport_right,
            R.drawable.s_sport_front
        )
        val silhouettes_limousine = listOf(
            R.drawable.s_limousine_left,
            R.drawable.s_limousine_back,
            R.drawable.s_limousine_right,
            R.drawable.s_limousine_front
        )
        val silhouettes_truck = listOf(
            R.drawable.s_truck_left,
            R.drawable.s_truck_back,
            R.drawable.s_truck_right,
            R.drawable.s_truck_front
        )
        val silhouettes_van = listOf(
            R.drawable.s_van_left,
            R.drawable.s_van_back,
            R.drawable.s_van_right,
            R.drawable.s_van_front
        )
        val silhouettes_rv = listOf(
            R.drawable.s_rv_left,
            R.drawable.s_rv_back,
            R.drawable.s_rv_right,
            R.drawable.s_rv_front
        )
        val silhouettes_big_truck = listOf(
            R.drawable.s_big_truck_left,
            R.drawable.s_big_truck_back,
            R.drawable.s_big_truck_right,
            R.drawable.s_big_truck_front
        )
        val silhouettes_mini_truck = listOf(
            R.drawable.s_mini_truck_left,
            R.drawable.s_mini_truck_back,
            R.drawable.s_mini_truck_right,
            R.drawable.s_mini_truck_front
        )
        /**
         * Two-wheelers keep the same four-view left, back, right, front order as the cars, so
         * index positions mean the same for every type.
         */
        val silhouettes_motorcycle = listOf(
            R.drawable.s_motorcycle_left,
            R.drawable.s_motorcycle_back,
            R.drawable.s_motorcycle_right,
            R.drawable.s_motorcycle_front
        )
        val silhouettes_bicycle = listOf(
            R.drawable.s_bicycle_left,
            R.drawable.s_bicycle_back,
            R.drawable.s_bicycle_right,
            R.drawable.s_bicycle_front
        )
    }
}
