/*
 * Converts between screen touches, 3D points and pitch/yaw angles on a panorama's unit sphere.
 * getCoord unprojects a touch at two depths, blends the results into one point, normalizes it and
 * converts it to angles. convertPitchAndYawToPosition goes the other way, and calculatePoints
 * builds four unit-length corners around a centre.
 */
package com.tortelio.adnv;

import com.tortelio.PLIView;
import com.tortelio.computation.PLVector3;
import com.tortelio.ios.UITouch;
import com.tortelio.ios.structs.CGPoint;
import com.tortelio.structs.PLPosition;

import java.util.ArrayList;
import java.util.List;

public class HotspotHelper {

    private final PLIView mView;
    public HotspotHelper(PLIView plView) {
        mView = plView;
    }

    public Coord getCoord(UITouch touch) {
        PLVector3 results[] = new PLVector3[2];
        CGPoint point = touch.locationInView(mView.getGLSurfaceView());
        PLPosition nearPosition = mView.getPanorama().convertPointTo3DPoint(mView.getGLContext(), point, 0f);
        PLPosition farPosition = mView.getPanorama().convertPointTo3DPoint(mView.getGLContext(), point, 1f);
        results[0] = PLVector3.vector3(nearPosition.x, nearPosition.y, nearPosition.z);
        results[1] = PLVector3.vector3(farPosition.x, farPosition.y, farPosition.z);

        // point on the ray between the near and far plane, projected onto the unit sphere
        PLVector3 direction = new PLVector3().setValues(results[1]).sub(results[0], false)
                .multf(0.056992456f, false).add(results[0], false);
        direction.normalize();


        return convertPositionToPitchAndYaw(direction.x, direction.y, direction.z);
    }

    public static Coord toSphereCoord(PLPosition pos) {
        float radius = (float) Math.sqrt(Math.pow(pos.x, 2) + Math.pow(pos.y, 2) + Math.pow(pos.z, 2));
        // With x == 0 the float division gives ±Infinity, so pitch becomes ±90, or NaN when y is
        // also 0.
        float pitch = (float) Math.toDegrees(Math.atan(pos.y / pos.x));
        float yaw = (float) Math.toDegrees(Math.acos(pos.z / radius));

        // For x < 0, yaw shifts by +180 when y > 0 and by -180 when y < 0. If y == 0 or x >= 0,
        // yaw stays as it is.
        if (pos.x < 0.0f && pos.y > 0.0f) {
            yaw += 180.0f;
        } else if (pos.x < 0.0f && pos.y < 0.0f) {
            yaw -= 180.0f;
        }

        return new Coord(radius, pitch, yaw);
    }

    public static PLPosition convertPitchAndYawToPosition(float pitch, float yaw) {
        pitch = ((float) 90.0 - pitch) * (float) (Math.PI / 180.0);
        yaw = -yaw;
        yaw = yaw * (float) (Math.PI / 180.0);
        float radius = 1.0f;

        float x = (float) (radius * Math.sin(pitch) * Math.cos(yaw));
        float y = (float) (radius * Math.sin(pitch) * Math.sin(yaw));
        float z = (float) (radius * Math.cos(pitch));

        // For example, pitch 0 and yaw 0 give x=1, y=0, z≈0, which is returned as (0, ≈0, 1).
        return PLPosition.PLPositionMake(y, z, x);
    }

    public static Coord convertPositionToPitchAndYaw(float x, float y, float z) {

        // Expects a unit vector. At the poles sin(pitch) is 0, so yaw becomes NaN.
        float pitch = (float) Math.acos(y);
        float yaw = -(float) Math.acos(z / Math.sin(pitch));

        // For example, (0, 0, 1) gives acos(0)=π/2, so pitch is 0, and yaw is -acos(1)=0, the
        // inverse of convertPitchAndYawToPosition(0, 0).
        pitch = (float) 90.0 - pitch / (float) (Math.PI / 180.0);
        yaw = yaw / (float) (Math.PI / 180.0);

        // Yaw is negated for any x below 0.
        if (x < 0.0f) yaw *= -1.0f;

        return new Coord(1.0f, pitch, yaw);

    }

    public static List<PLVector3> calculatePoints(PLPosition center, PLPosition startPoint) {
        List<PLVector3> result = new ArrayList<>(4);
        float width = 0.02f;
        // The radius, sqrt(0.02²/2) ≈ 0.01414, is half the diagonal of a 0.02 square.
        float radius = (float) Math.sqrt((width * width) / 2);

        PLVector3 u = new PLVector3(center.x, center.y, center.z);
        PLVector3 centerVector = new PLVector3(0, 0, 0);
        PLVector3 j = centerVector.sub(u);

        PLVector3 v = new PLVector3(startPoint.x, startPoint.y, startPoint.z);
        PLVector3 diff = v.sub(u);
        PLVector3 vu = j.crossProduct(diff);
        // Both vu and vv are perpendicular to j, the direction from the centre to the origin, so
        // they span the plane the corners lie in.
        PLVector3 vv = j.crossProduct(vu);

        vu.normalize();
        vv.normalize();

        // width/2/radius ≈ 0.7071, so margin ≈ π/4 and the four angles are 3π/4, π/4, 5π/4 and
        // 7π/4.
        float margin = (float) Math.asin(width / 2 / radius);
        float[] angles = {
                (float) Math.PI - margin,
                margin,
                (float) Math.PI + margin,
                (float) (2 * Math.PI) - margin
        };

        PLVector3 temp = new PLVector3(0, 0, 0);
        for (float angle : angles) {
            temp.x = (float) (u.x + radius * Math.cos(angle) * vu.x + radius * Math.sin(angle) * vv.x);
            temp.y = (float) (u.y + radius * Math.cos(angle) * vu.y + radius * Math.sin(angle) * vv.y);
            temp.z = (float) (u.z + radius * Math.cos(angle) * vu.z + radius * Math.sin(angle) * vv.z);
            // Normalizing puts each corner on the unit sphere. A new vector is added to the list
            // because temp is overwritten on the next pass.
            temp.normalize();
            result.add(PLVector3.vector3(temp.x, temp.y, temp.z));
        }

        return result;
    }
}
