/*
 * Computes numbered summary features from windows of 3-D sensor samples and memoizes them in a
 * per-instance cache. A request for an uncached id runs the computation for its whole group and
 * stores the group's results, so later requests for stored ids are lookups. Ids 0 to 15 use the
 * primary samples: magnitude statistics, spread along principal axes and per-axis ranges. Ids 100
 * to 112 read the secondary samples as roll, pitch and yaw and summarise their rotations. The
 * covariance groups fetch their mean features through getFeature, so the results don't depend on
 * the order of requests.
 */
package com.draradex.locationengine.lib.machineLearning;

import com.draradex.locationengine.lib.models.data.SensorData;
import com.draradex.locationengine.lib.models.data.SensorDataArray;

import java.util.HashMap;
import java.util.Map;

public final
class FeatureExtractor
    {
    /**
     * Maps feature id to its Double result; a key holding null marks a feature computed as
     * unavailable, which containsKey tells apart from one never computed.
     */
    private
    Map cache;

    /**
     * Source for ids 0 to 15; when null, those features are null.
     */
    private
    SensorDataArray primaryData;

    /**
     * Source for ids 100 to 112, passed to fromEulerAngles as angles in radians; null when built
     * with the one-argument constructor.
     */
    private
    SensorDataArray secondaryData;

    public
    FeatureExtractor(
        SensorDataArray primaryData
        )
        {
        this(primaryData, null);
        }

    public
    FeatureExtractor(
        SensorDataArray primaryData,
        SensorDataArray secondaryData
        )
        {
        this.cache = new HashMap();

        this.primaryData = primaryData;
        this.secondaryData = secondaryData;
        }

    /**
     * Returns null for an unavailable feature and for any id outside the listed groups; unknown
     * ids are never cached, so each request for one falls through the switch again.
     */
    public final
    Double getFeature(
        int featureId
        )
        {
        if(this.cache.containsKey(featureId) == false)
            switch(featureId)
                {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    // Two samples are needed because feature 6 divides by n - 1.
                    if( this.primaryData == null 
                        || this.primaryData.samples.size() < 2 
                        )
                        {
                        this.cache.put(0, null);
                        this.cache.put(1, null);
                        this.cache.put(2, null);
                        this.cache.put(3, null);
                        this.cache.put(4, null);
                        this.cache.put(5, null);
                        this.cache.put(6, null);
                        this.cache.put(7, null);
                        this.cache.put(8, null);
                        }
                    else
                        {
                        // Magnitudes are accumulated as deviations from the first sample's
                        // magnitude to limit cancellation; that sample's own deviation is zero, so
                        // starting the loop at 1 leaves both sums exact.
                        final int n = this.primaryData.samples.size();

                        {
                        SensorData data = this.primaryData.get(0);
                        
                        double  first_x = data.x,
                                first_y = data.y,
                                first_z = data.z,

                                sx = first_x,
                                sy = first_y,
                                sz = first_z,

                                first_norm = Math.sqrt(first_x * first_x + first_y * first_y + first_z * first_z),

                                max = first_norm,
                                min = first_norm,

                                sigma_norm = 0,
                                sigma_norm_2 = 0;

                        for(int i = 1; i < n; i++)
                            {
                            data = this.primaryData.get(i);

                            double  x = data.x,
                                    y = data.y,
                                    z = data.z,

                                    norm = Math.sqrt(x * x + y * y + z * z);

                            sx += x;
                            sy += y;
                            sz += z;

                            max = Math.max(max, norm);
                            min = Math.min(min, norm);

                            double delta = norm - first_norm;

                            sigma_norm += delta;
                            sigma_norm_2 += delta * delta;
                            }

                        double  avg_norm = first_norm + sigma_norm / n,

                                fac = 1. / n,

                                avg_x = fac * sx,
                                avg_y = fac * sy,
                                avg_z = fac * sz,

                                norm_avg = Math.sqrt(avg_x * avg_x + avg_y * avg_y + avg_z * avg_z);

                        // For samples (3, 4, 0) and (3, -4, 0): the means are (3, 0, 0), max = min
                        // = 5, the mean magnitude is 5, the deviation is 0, the magnitude of the
                        // mean is 3, and feature 8 is -ln(1 - 3/5), about 0.92.
                        this.cache.put(0, avg_x);
                        this.cache.put(1, avg_y);
                        this.cache.put(2, avg_z);

                        this.cache.put(3, max);
                        this.cache.put(4, min);

                        this.cache.put(5, avg_norm);

                        // Sample standard deviation of the magnitudes: the sum of squared shifts
                        // minus the squared sum over n, divided by n - 1.
                        this.cache.put(6, Math.sqrt((sigma_norm_2 - (sigma_norm * sigma_norm) / n) / (n - 1) ) );

                        this.cache.put(7, norm_avg);

                        // The magnitude of the mean vector can't exceed the mean magnitude, so the
                        // ratio lies in [0, 1] and nears 1 when the samples point the same way.
                        // The 1e-16 floors keep the log finite and cap the feature near 36.84.
                        this.cache.put(8, -Math.log(
                            Math.max(1e-16, 1 - (norm_avg / Math.max(1e-16, avg_norm) ) )
                        ) );
                        }
                        }

                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                    if( this.primaryData == null 
                        || this.primaryData.samples.size() < 2 
                        )
                        {
                        this.cache.put(9, null);
                        this.cache.put(10, null);
                        this.cache.put(11, null);
                        this.cache.put(12, null);
                        }
                    else
                        {
                        // Features 9 to 11 are square roots of the scatter matrix eigenvalues,
                        // largest first; the matrix is not divided by the sample count, so at a
                        // fixed spread they grow with the number of samples.
                        Covariance3D covariance = new Covariance3D(this.primaryData.toMatrix() );

                        double[] eigenvalues = covariance.eigenvalues();
                        
                        this.cache.put(9, Math.sqrt(eigenvalues[2]) );
                        this.cache.put(10, Math.sqrt(eigenvalues[1]) );
                        this.cache.put(11, Math.sqrt(eigenvalues[0]) );

                        // These calls fill or reuse features 0 to 2, which are non-null here
                        // because their group has the same two-sample guard, so unboxing them
                        // cannot throw.
                        Double mahalanobis_squared = covariance.mahalanobisSquared(
                            this.getFeature(0),
                            this.getFeature(1),
                            this.getFeature(2)
                            );

                        // A singular matrix gives null, which is treated as 0, so feature 12
                        // becomes ln(1e-16), about -36.84.
                        if(mahalanobis_squared == null) mahalanobis_squared = 0d;

                        this.cache.put(12, Math.log( Math.max(1e-16, mahalanobis_squared) ) );
                        }

                    break;
                case 13:
                case 14:
                case 15:
                    // Ranges need only one sample; with exactly one they are all 0.
                    if(this.primaryData == null || this.primaryData.samples.size() == 0)
                        {
                        this.cache.put(13, null);
                        this.cache.put(14, null);
                        this.cache.put(15, null);
                        }
                    else
                        {
                        SensorData data = this.primaryData.get(0);

                        double  min_x = data.x,
                                max_x = data.x,

                                min_y = data.y,
                                max_y = data.y,

                                min_z = data.z,
                                max_z = data.z;

                        for(int i = 1; i < this.primaryData.samples.size(); i++)
                            {
                            data = this.primaryData.get(i);

                            double  x = data.x,
                                    y = data.y,
                                    z = data.z;

                            min_x = Math.min(min_x, x);
                            max_x = Math.max(max_x, x);

                            min_y = Math.min(min_y, y);
                            max_y = Math.max(max_y, y);

                            min_z = Math.min(min_z, z);
                            max_z = Math.max(max_z, z);
                            }
                        
                        this.cache.put(13, max_x - min_x);
                        this.cache.put(14, max_y - min_y);
                        this.cache.put(15, max_z - min_z);
                        }

                    break;
                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                case 105:
                case 106:
                case 107:
                case 108:
                    if( this.secondaryData == null 
                        || this.secondaryData.samples.size() < 2 
                        )
                        {
                        this.cache.put(100, null);
                        this.cache.put(101, null);
                        this.cache.put(102, null);
                        this.cache.put(103, null);
                        this.cache.put(104, null);
                        this.cache.put(105, null);
                        this.cache.put(106, null);
                        this.cache.put(107, null);
                        }
                    else
                        {
                        // Each sample is turned into a quaternion. Its absolute angle feeds the
                        // min, max, mean and deviation in the same way as the magnitudes above,
                        // while the quaternions themselves are multiplied in sample order into
                        // total.
                        SensorData data = this.secondaryData.get(0);

                        double  sx = data.x,
                                sy = data.y,
                                sz = data.z,

                                sigma_rotation = 0,
                                sigma_rotation_2 = 0,

                                first_rotation = Math.abs(Quaternion.fromEulerAngles(sx, sy, sz).angle()),
                                min_rotation = first_rotation,
                                max_rotation = first_rotation;

                        Quaternion total = Quaternion.fromEulerAngles(sx, sy, sz);

                        final int n = this.secondaryData.samples.size();

                        for(int i = 1; i < n; i++)
                            {
                            data = this.secondaryData.get(i);

                            double  x = data.x,
                                    y = data.y,
                                    z = data.z;

                            // The angle sums must be taken here, before x, y and z are reused
                            // below as temporaries for the product.
                            sx += x;
                            sy += y;
                            sz += z;

                            Quaternion q = Quaternion.fromEulerAngles(x, y, z);

                            double rotation = Math.abs(q.angle() );

                            // accumulate the total rotation as the product of the sample rotations
                            x = total.w * q.x + total.x * q.w + total.y * q.z - total.z * q.y;
                            y = total.w * q.y - total.x * q.z + total.y * q.w + total.z * q.x;
                            z = total.w * q.z + total.x * q.y - total.y * q.x + total.z * q.w;

                            // The new w is computed from the old total inside this call and the
                            // temporaries already hold the new vector part, so no old component is
                            // overwritten before all four are computed.
                            total = new Quaternion(
                                total.w * q.w - total.x * q.x - total.y * q.y - total.z * q.z,
                                x,
                                y,
                                z
                                );

                            // Renormalizing after each product stops rounding drift from pushing w
                            // outside [-1, 1], where angle() would return NaN.
                            double inverse_norm = 1. / Math.sqrt(
                                total.w * total.w 
                                + total.x * total.x 
                                + total.y * total.y 
                                + total.z * total.z
                                );

                            total.w *= inverse_norm;
                            total.x *= inverse_norm;
                            total.y *= inverse_norm;
                            total.z *= inverse_norm;

                            max_rotation = Math.max(max_rotation, rotation);
                            min_rotation = Math.min(min_rotation, rotation);

                            double delta = rotation - first_rotation;

                            sigma_rotation_2 += delta * delta;
                            sigma_rotation += delta;
                            }

                        double avg_rotation = first_rotation + sigma_rotation / n;

                        double fac = 1. / n;

                        // Net rotation angle of the whole product divided by n, set against the
                        // mean per-sample angle in feature 108.
                        double final_rotation = fac * Math.abs(total.angle() );

                        this.cache.put(100, fac * sx);
                        this.cache.put(101, fac * sy);
                        this.cache.put(102, fac * sz);

                        this.cache.put(103, max_rotation);
                        this.cache.put(104, min_rotation);
                        this.cache.put(105, avg_rotation);
                        this.cache.put(106, Math.sqrt((sigma_rotation_2 - (sigma_rotation * sigma_rotation) / n) / (n - 1)));

                        this.cache.put(107, final_rotation);

                        // As with feature 8, the floors keep the log finite when the ratio of
                        // feature 107 to feature 105 reaches or passes 1, capping the value near
                        // 36.84.
                        this.cache.put(108, -Math.log(Math.max(1e-16, 1 - (final_rotation / Math.max(1e-16, avg_rotation) ) ) ) );
                        }

                    break;
                case 109:
                case 110:
                case 111:
                case 112:
                    if( this.secondaryData == null 
                        || this.secondaryData.samples.size() < 2 
                        )
                        {
                        this.cache.put(109, null);
                        this.cache.put(110, null);
                        this.cache.put(111, null);
                        this.cache.put(112, null);
                        }
                    else
                        {
                        // Same computation as features 9 to 12, on the secondary samples and with
                        // means 100 to 102; the shared two-sample guard keeps those means
                        // non-null.
                        Covariance3D covariance = new Covariance3D(this.secondaryData.toMatrix() );

                        double[] eigenvalues = covariance.eigenvalues();
                        
                        this.cache.put(109, Math.sqrt(eigenvalues[2]) );
                        this.cache.put(110, Math.sqrt(eigenvalues[1]) );
                        this.cache.put(111, Math.sqrt(eigenvalues[0]) );

                        Double mahalanobis_squared = covariance.mahalanobisSquared(
                            this.getFeature(100),
                            this.getFeature(101),
                            this.getFeature(102)
                            );

                        if(mahalanobis_squared == null) mahalanobis_squared = 0d;

                        this.cache.put(112, Math.log( Math.max(1e-16, mahalanobis_squared) ) );
                        }

                    break;
                }

        return (Double) this.cache.get(featureId);
        }
    }
