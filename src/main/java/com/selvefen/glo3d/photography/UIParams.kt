package com.selvefen.glo3d.photography

/**
 * UI capability flags. Each starts false until enabled.
 */
class UIParams {
    //밝기 조절 가능 여부
    internal var supportBrightness = false

    //손전등 가능 여부
    internal var supportTorch = false

    //비디오 녹화 카운터 타이머
    internal var isVideoTimerCounterDown = false

    //수동 옵션 가능 여부
    internal var supportSemiAutoControl = false

    //전방/후방 카메라 교환 활성화 여부
    internal var supportChangeCamera = false
}
