/*
 * Lists every workflow step with its display label, US and UK titles, a dbId key and whether it
 * counts as part of the capture path. Vin, CarSpecs and CarType set isInPath to false, and all
 * others take the default of true. Only Vin has different US and UK titles.
 */
package com.selvefen.glo3d.automotive.workflow

/**
 * RecaptureActivity passes steps as ordinals, so inserting or reordering constants changes those
 * integers; here ExCloseup is 5 and SaveTour is 13. dbId is a var, so it can be reassigned.
 */
enum class WorkFlowState(
    val label: String,
    val usTitle: String,
    val ukTitle: String,
    var dbId: String,
    val isInPath: Boolean = true
) {
    Vin("VIN", "VIN", "Chassis Number", "enterVin", false),
    CarSpecs("Specs", "Specs", "Specs", "carSpecs", false),
    CarType("Type", "Category", "Category", "category", false),
    Capture360Spin("Capture 360 Spin", "Capture 360 Spin", "Capture 360 Spin", "spin"),
    OverallExteriorPhoto("Overall Exterior Photos", "Overall Exterior Photos", "Overall Exterior Photos", "overallExterior"),
    ExCloseup("Exterior Close-ups", "Exterior Close-ups", "Exterior Close-ups", "exteriorCloseup"),
    PanoramaPhoto("Panoramic Photos", "Panoramic Photos", "Panoramic Photos", "panoramicPhoto"),
    InCloseUp("Interior Close-ups", "Interior Close-ups", "Interior Close-ups", "interiorCloseup"),
    ConditionReport("Damage Capture", "Damage Capture", "Damage Capture", "conditionReport"),
    FeatureReport("Feature Report", "Feature Report", "Feature Report", "featureReport"),
    ScanDocument("Scan Documents", "Scan Documents", "Scan Documents", "scanDocument"),
    UndercarriageMirror("Scan Undercarriage", "Scan Undercarriage", "Scan Undercarriage", "undercarriageMirror"),
    WalkaroundVideo("Walk-around Video", "Walk-around Video", "Walk-around Video", "walkaroundVideo"),
    SaveTour("Save", "Save", "Save", "save");
}
