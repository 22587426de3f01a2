/*
 * Rotation quaternion with mutable components, built from three Euler angles in radians and able
 * to report its rotation angle.
 */
package com.draradex.locationengine.lib.machineLearning;

/**
* Quaternion representation of rotations.
*/
public final
class Quaternion
    {
    double  w, x, y, z;

    public 
    Quaternion(
        double w, 
        double x, 
        double y, 
        double z
        )
        {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
        }

    public static 
    Quaternion fromEulerAngles(
        double roll,
        double pitch,
        double yaw
        )
        {
        Quaternion q = new Quaternion(
              Math.cos(roll * 0.5) * Math.cos(pitch * 0.5) * Math.cos(yaw * 0.5)
            - Math.sin(roll * 0.5) * Math.sin(pitch * 0.5) * Math.sin(yaw * 0.5),
              Math.sin(roll * 0.5) * Math.sin(pitch * 0.5) * Math.cos(yaw * 0.5)
            + Math.cos(roll * 0.5) * Math.cos(pitch * 0.5) * Math.sin(yaw * 0.5),
              Math.sin(roll * 0.5) * Math.cos(pitch * 0.5) * Math.cos(yaw * 0.5)
            + Math.cos(roll * 0.5) * Math.sin(pitch * 0.5) * Math.sin(yaw * 0.5),
              Math.cos(roll * 0.5) * Math.sin(pitch * 0.5) * Math.cos(yaw * 0.5)
            - Math.cos(pitch * 0.5) * Math.sin(roll * 0.5) * Math.sin(yaw * 0.5)
            );

        // q and -q give the same rotation; angle() is negative exactly when w is negative, so the
        // flip keeps w non-negative and the reported angle in [0, pi].
        if(q.angle() < 0)
            {
            q.w = -q.w;
            q.x = -q.x;
            q.y = -q.y;
            q.z = -q.z;
            }

        return q;
        }

    public final
    double angle()
        {
        // acos gives [0, pi], so the doubled angle lies in [0, 2pi], and the first branch moves
        // values above pi into (-pi, 0]: w = -0.5 gives 4pi/3, which becomes -2pi/3. w must stay
        // within [-1, 1] or acos returns NaN.
        double angle = 2 * Math.acos(this.w);
        if(angle > Math.PI) angle -= Math.ceil( (angle - Math.PI) / (2 * Math.PI) ) * (2 * Math.PI);
            else
            if(angle < -Math.PI) angle += Math.ceil( (-Math.PI - angle) / (2 * Math.PI) ) * (2 * Math.PI);

        return angle;
        }
}
