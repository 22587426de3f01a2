/*
 * Holds the six distinct entries of a symmetric 3x3 scatter matrix built from 3-D samples. Two
 * results are derived from it: the eigenvalues in ascending order, from a closed-form
 * trigonometric solution, and a squared Mahalanobis form for a given vector, from the adjugate
 * divided by the determinant. The fields are set only in constructors, and scale returns a new
 * matrix.
 */
package com.draradex.locationengine.lib.machineLearning;

import java.util.Arrays;

public final
class Covariance3D
    {
    private
    double xx, xy, xz, yy, yz, zz;

    private 
    Covariance3D(
        double xx, 
        double xy, 
        double xz, 
        double yy, 
        double yz, 
        double zz
        )
        {
        this.xx = xx;
        this.xy = xy;
        this.xz = xz;
        this.yy = yy;
        this.yz = yz;
        this.zz = zz;
        }

    /**
     * Needs at least one row, each with at least three entries; an empty array throws. Entries are
     * sums of products of deviations from the mean, not divided by n or n - 1: for x values 1 and
     * 3, the shifted values are 0 and 2, so sx = 2, sxx = 4 and xx = 4 - 4/2 = 2, which is (1-2)^2
     * + (3-2)^2.
     */
    public 
    Covariance3D(
        double[][] values
        )
        {
        int n = values.length;
        if(n <= 0) throw new IllegalArgumentException("size must be nonzero");

        double sx  = 0,
               sy  = 0,
               sz  = 0,
               sxx = 0, 
               sxy = 0, 
               sxz = 0,
               syy = 0,
               syz = 0,
               szz = 0;

        double origin_x = values[0][0],
               origin_y = values[0][1],
               origin_z = values[0][2];

        // Deviations from the mean don't depend on the origin, so the shift leaves the result
        // unchanged; it keeps the sums small, so sxx - sx*sx/n loses less precision when the
        // coordinates are large.
        for(int i = 0; i < n; i++)
            {
            // shift the origin to the first sample point
            double x = values[i][0] - origin_x,
                   y = values[i][1] - origin_y,
                   z = values[i][2] - origin_z;

            sx += x;
            sy += y;
            sz += z;

            sxx += x * x;
            sxy += x * y;
            sxz += x * z;

            syy += y * y;
            syz += y * z;

            szz += z * z;
            }

        double fac = 1. / n;

        this.xx = sxx - fac * sx * sx;
        this.xy = sxy - fac * sx * sy;
        this.xz = sxz - fac * sx * sz;

        this.yy = syy - fac * sy * sy;
        this.yz = syz - fac * sy * sz;
        
        this.zz = szz - fac * sz * sz;
        }

    private
    Covariance3D scale(
        double factor
        )
        {
        return new Covariance3D(
            factor * this.xx,
            factor * this.xy,
            factor * this.xz,
            factor * this.yy,
            factor * this.yz,
            factor * this.zz
        );
        }

    private
    double determinant()
        {
        return(
            this.xx * this.yy * this.zz 
                + 2 * this.xy * this.xz * this.yz 
                - this.xx * this.yz * this.yz 
                - this.yy * this.xz * this.xz 
                - this.zz * this.xy * this.xy
            );
        }

    public
    Double mahalanobisSquared(
        double x,
        double y,
        double z
        )
        {
        // Gives null when the determinant is below 1e-16, which includes singular, near-singular
        // and negative values. The vector is used as given, with no mean subtracted.
        double det = this.determinant();

        Covariance3D inverse = null;
        if(!(det < 1e-16))
            inverse = new Covariance3D(
                this.yy * this.zz - this.yz * this.yz,
                this.xz * this.yz - this.xy * this.zz,
                this.xy * this.yz - this.xz * this.yy,
                this.xx * this.zz - this.xz * this.xz,
                this.xz * this.xy - this.xx * this.yz,
                this.xx * this.yy - this.xy * this.xy
                ).scale(1. / det);

        return (
            inverse == null 
            ? null 
            : inverse.xx * x * x 
                + inverse.zz * z * z 
                + inverse.yy * y * y 
                + 2 * (inverse.xy * x * y + inverse.xz * x * z + inverse.yz * y * z)
            );
        }

    public
    double[] eigenvalues()
        {
        double off_diag = this.xy * this.xy + this.xz * this.xz + this.yz * this.yz;

        double[] eigenvalues = new double[3], e = {this.xx, this.yy, this.zz};

        // A squared off-diagonal sum below 1e-16 counts as diagonal, so the diagonal entries,
        // sorted, are the eigenvalues.
        if(off_diag < 1e-16)
            {
            System.arraycopy(e, 0, eigenvalues, 0, 3);

            Arrays.sort(eigenvalues);
            }
        else
            {
            // p squared is the squared Frobenius norm of A - mI over 6, and it is nonzero here
            // because off_diag is at least 1e-16. r is half the determinant of (A - mI)/p. For xx
            // = yy = zz = 2, xy = 1 and the rest 0: m = 2, p = 0.577, r = 0 and phi = pi/6. That
            // gives 3 and 1, and the trace gives the middle value 6 - 1 - 3 = 2.
            double m = (e[0] + e[1] + e[2]) / 3.;

            double p = Math.sqrt(
                (off_diag * 2 
                    + (e[0] - m) * (e[0] - m) 
                    + (e[1] - m) * (e[1] - m) 
                    + (e[2] - m) * (e[2] - m)
                ) / 6);

            double r = 0.5 
                * new Covariance3D(
                    this.xx - m, this.xy,     this.xz, 
                                 this.yy - m, this.yz,
                                              this.zz - m
                ).scale(1. / p)
                 .determinant();

            // In exact arithmetic for a symmetric matrix  -1 <= r <= 1
            // but computation error can leave it slightly outside this range.
            double phi = r <= -1 ? Math.PI / 3 : r >= 1 ? 0 : Math.acos(r) / 3;

            // the eigenvalues satisfy eigenvalues[0] <= eigenvalues[1] <= eigenvalues[2]
            eigenvalues[2] = m + 2 * p * Math.cos(phi);
            eigenvalues[0] = m + 2 * p * Math.cos(phi + (2 * Math.PI / 3) );
            eigenvalues[1] = e[0] + e[1] + e[2] - eigenvalues[0] - eigenvalues[2];
            }
    
        return eigenvalues;
        }
    }
