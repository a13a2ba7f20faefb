/*
 * Maps each turntable start side, identified by a display title, to angle offsets.
 * getOutlineDegree and getFrameDegree shift an input degree by a per-side constant through two
 * shared helpers; these pick the rotation direction and wrap the result. carDegree returns a fixed
 * car angle for each side. getByTitle turns a stored title back into a constant and falls back to
 * Passenger when no title matches.
 */
package com.selvefen.glo3d.automotive.pack

enum class TurntableStartPos(val title: String) {
    Passenger("Passenger Side") {
        override fun getOutlineDegree(isUsa: Boolean, isRtl: Boolean, degree: Float): Float =
            calcOutlineDegree(isUsa, isRtl, degree, 180F)

        override fun getFrameDegree(isUsa: Boolean, isRtl: Boolean, degree: Float): Float =
            calcFrameDegree(isUsa, isRtl, degree, 0F)

        // Only Passenger and Driver swap between 0 and 180 with isUsa; Back and Front return the
        // same value either way.
        override fun carDegree(isUsa: Boolean): Int = if (isUsa) 0 else 180
    },
    Back("Back Side") {
        override fun getOutlineDegree(isUsa: Boolean, isRtl: Boolean, degree: Float): Float =
            calcOutlineDegree(isUsa, isRtl, degree, if (isUsa) -90F else 90F)

        override fun getFrameDegree(isUsa: Boolean, isRtl: Boolean, degree: Float): Float =
            calcFrameDegree(isUsa, isRtl, degree, 90F)

        override fun carDegree(isUsa: Boolean): Int = -90
    },
    Driver("Driver Side") {
        override fun getOutlineDegree(isUsa: Boolean, isRtl: Boolean, degree: Float): Float =
            calcOutlineDegree(isUsa, isRtl, degree, 0F)

        override fun getFrameDegree(isUsa: Boolean, isRtl: Boolean, degree: Float): Float =
            calcFrameDegree(isUsa, isRtl, degree, 180F)

        override fun carDegree(isUsa: Boolean): Int = if (isUsa) 180 else 0
    },
    Front("Front Side") {
        override fun getOutlineDegree(isUsa: Boolean, isRtl: Boolean, degree: Float): Float =
            calcOutlineDegree(isUsa, isRtl, degree, if (isUsa) 90F else -90F)

        override fun getFrameDegree(isUsa: Boolean, isRtl: Boolean, degree: Float): Float =
            calcFrameDegree(isUsa, isRtl, degree, 270F)

        override fun carDegree(isUsa: Boolean): Int = 90
    };

    abstract fun getOutlineDegree(isUsa: Boolean, isRtl: Boolean, degree: Float): Float

    abstract fun getFrameDegree(isUsa: Boolean, isRtl: Boolean, degree: Float): Float

    abstract fun carDegree(isUsa: Boolean): Int

    companion object {
        fun getByTitle(title: String): TurntableStartPos =
            TurntableStartPos.values().firstOrNull { it.title == title }
                ?: TurntableStartPos.Passenger

        /**
         * The result is degree + diff when exactly one of isUsa and isRtl is true, and diff -
         * degree when both are equal. Each branch wraps once in its own direction. For example,
         * Back (diff 90) with USA, not RTL and degree 300 gives 390, which wraps to 30. Non-USA,
         * not RTL and degree 120 gives -30, which wraps to 330.
         */
        private fun calcFrameDegree(isUsa: Boolean, isRtl: Boolean, degree: Float, diff: Float) =
            if (isUsa) {
                if (isRtl) {
                    (diff - degree).let {
                        if (it < 0) {
                            it + 360
                        } else {
                            it
                        }
                    }
                } else {
                    (degree + diff).let {
                        if (it > 360) {
                            it - 360
                        } else {
                            it
                        }
                    }
                }
            } else {
                if (isRtl) {
                    (degree + diff).let {
                        if (it > 360) {
                            it - 360
                        } else {
                            it
                        }
                    }
                } else {
                    (diff - degree).let {
                        if (it < 0) {
                            it + 360
                        } else {
                            it
                        }
                    }
                }
            }

        /**
         * isUsa is not read here; it matters only through the per-side diff the caller passes.
         * Both wraps run once each. For example, Front non-USA (-90), not RTL, degree 30 gives -60
         * and then 300. A sum of exactly 360 stays 360.
         */
        private fun calcOutlineDegree(isUsa: Boolean, isRtl: Boolean, degree: Float, diff: Float) =
            (if (isRtl) {
                diff - degree
            } else {
                diff + degree
            }).let {
                if (it > 360) {
                    it - 360
                } else {
                    it
                }
            }.let {
                if (it < 0) {
                    it + 360
                } else {
                    it
                }
            }
    }
}
