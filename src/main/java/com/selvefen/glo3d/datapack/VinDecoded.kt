/*
 * Holds a vehicle's attributes as nullable strings and turns 21 of them into a list of feature
 * code strings. fillFeatures is the only method. It reads only the safety and convenience fields,
 * never descriptive ones such as Make or ModelYear, and writes codes into a list the caller passes
 * in. Every field is a mutable var, so the result reflects whatever values are set when the method
 * is called.
 */
package com.selvefen.glo3d.datapack

//Public data class to hold the decoded VIN information
data class VinDecoded (
    var BodyClass : String? = null,
    var EngineCylinders : String? = null,
    var DisplacementL : String? = null,
    var Doors : String? = null,
    var FuelTypePrimary : String? = null,
    var Make : String? = null,
    var Model : String? = null,
    var ModelYear : String? = null,
    var Seats : String? = null,
    var TransmissionStyle : String? = null,
    var Trim : String? = null,
    var Axles : String? = null,
    var SeatRows : String? = null,
    var TransmissionSpeeds : String? = null,
    var EngineHP : String? = null,
    var VIN : String? = null,
    var WheelSizeFront : String? = null,
    var WheelSizeRear : String? = null,
    var AdaptiveCruiseControl : String? = null,
    var AdaptiveHeadlights : String? = null,
    var ABS : String? = null,
    var CIB : String? = null,
    var BlindSpotMon : String? = null,
    var ESC : String? = null,
    var TractionControl : String? = null,
    var ForwardCollisionWarning : String? = null,
    var LaneDepartureWarning : String? = null,
    var LaneKeepSystem : String? = null,
    var RearVisibilitySystem : String? = null,
    var ParkAssist : String? = null,
    var TPMS : String? = null,
    var ActiveSafetySysNote : String? = null,
    var DynamicBrakeSupport : String? = null,
    var PedestrianAutomaticEmergencyBraking : String? = null,
    var AutoReverseSystem : String? = null,
    var AutomaticPedestrianAlertingSound : String? = null,
    var KeylessIgnition : String? = null,
    var DaytimeRunningLight : String? = null,
    var SemiautomaticHeadlampBeamSwitching : String? = null,
    var AdaptiveDrivingBeam : String? = null
) {
    // Fills the caller's list in place instead of returning a new one, so the caller owns the list
    // and loses its earlier contents. Codes come out in the fixed order of the checks below,
    // starting with cl_016.
    fun fillFeatures(features : ArrayList<String>) {
        // Clearing first stops repeated calls on the same list from piling up duplicate codes.
        features.clear()
        //Fill Features: a feature is skipped only when its value is an empty string
        if (KeylessIgnition == null || KeylessIgnition?.isNotEmpty() == true) features.add("cl_016")                     //Keyless Ignition / Push to Start
        if (BlindSpotMon == null || BlindSpotMon?.isNotEmpty() == true) features.add("sft_002")                         //Available Blind Spot Warning
        if (ESC == null || ESC?.isNotEmpty() == true) features.add("sft_003")                                           //Available Electronic Stability Control
        if (TractionControl == null || TractionControl?.isNotEmpty() == true) features.add("sft_004")                   //Available Traction Control
        if (ForwardCollisionWarning == null || ForwardCollisionWarning?.isNotEmpty() == true) features.add("sft_005")   //Available Forward Collision Warning
        if (LaneDepartureWarning == null || LaneDepartureWarning?.isNotEmpty() == true) features.add("sft_006")          //Available Lane Departure Warning
        // The same rule as its neighbours applies here: a null or non-empty
        // PedestrianAutomaticEmergencyBraking adds sft_007.
        if (PedestrianAutomaticEmergencyBraking == null || PedestrianAutomaticEmergencyBraking?.isNotEmpty() == true) features.add("sft_007")
        if (TPMS == null || TPMS?.isNotEmpty() == true) features.add("sft_008")                                         //Available TPMS
        if (AdaptiveCruiseControl == null || AdaptiveCruiseControl?.isNotEmpty() == true) features.add("sft_009")       //Available Adaptive Cruise Control
        if (AdaptiveHeadlights == null || AdaptiveHeadlights?.isNotEmpty() == true) features.add("sft_010")             //Available Adaptive Headlights
        if (CIB == null || CIB?.isNotEmpty() == true) features.add("sft_011")                                           //Available City Safety
        if (RearVisibilitySystem == null || RearVisibilitySystem?.isNotEmpty() == true) features.add("sft_012")          //Available RearVisibility System
        if (ABS == null || ABS?.isNotEmpty() == true) features.add("sft_014")                                           //Available ABS Technology
        if (LaneKeepSystem == null || LaneKeepSystem?.isNotEmpty() == true) features.add("sft_015")                     //Available LaneKeepSystem
        if (ParkAssist == null || ParkAssist?.isNotEmpty() == true) features.add("sft_016")                             //Available Park Assist / Automatic Parking
        // ActiveSafetySysNote is tested like the other fields, so any non-empty note text adds
        // sft_017.
        if (ActiveSafetySysNote == null || ActiveSafetySysNote?.isNotEmpty() == true) features.add("sft_017")           //ActiveSafetySysNote
        if (DynamicBrakeSupport == null || DynamicBrakeSupport?.isNotEmpty() == true) features.add("sft_018")           //DynamicBrakeSupport
        if (AutomaticPedestrianAlertingSound == null || AutomaticPedestrianAlertingSound?.isNotEmpty() == true) features.add("sft_020")   //AutomaticPedestrianAlertingSound
        if (DaytimeRunningLight == null || DaytimeRunningLight?.isNotEmpty() == true) features.add("sft_021")           //DaytimeRunningLight
        if (SemiautomaticHeadlampBeamSwitching == null || SemiautomaticHeadlampBeamSwitching?.isNotEmpty() == true) features.add("sft_022")  //SemiautomaticHeadlampBeamSwitching
        // This is the last check. Afterwards the list holds from zero to 21 codes, and it is empty
        // only when all 21 tested fields are empty strings.
        if (AdaptiveDrivingBeam == null || AdaptiveDrivingBeam?.isNotEmpty() == true) features.add("sft_023")           //AdaptiveDrivingBeam
    }
}
