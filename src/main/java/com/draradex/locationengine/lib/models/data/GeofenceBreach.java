package com.draradex.locationengine.lib.models.data;

import com.draradex.maputils.GeoUtils;
import java.io.Serializable;

/**
 * Information relating to the crossing of a geofence boundary
 */
public final class GeofenceBreach implements Serializable {

    /**
     * Instantiate GeofenceBreach for this geofence and position
     *
     * @param geofence the geofence to associate with this data
     * @param position the position that was calculated to breach the geofence
     */
    public GeofenceBreach(final Geofence geofence, final Position position) {

        // Geofence latitude and longitude pair with position x and y. Both accuracies must be in
        // the unit GeoUtils.distance returns.
        final double x0, y0, s0, x1, y1, s1;
        x0 = geofence.latitude;
        y0 = geofence.longitude;
        s0 = geofence.accuracy;
        x1 = position.x;
        y1 = position.y;
        s1 = position.accuracy;

        // Calculate distance and accuracy between geofence and mobile
        final double d, dmin_ingress, dmax_ingress, dmin_egress, dmax_egress, sigma, nSigmaIngress, nSigmaEgress;
        d = GeoUtils.distance(x0, y0, x1, y1);
        // The two accuracies are combined in quadrature. Example: s0 = 30 and s1 = 40 give sigma =
        // 50, so the ingress band is 12.5 and the egress band is 116.
        sigma = Math.sqrt(s0 * s0 + s1 * s1);

	    /*
         * Use a much smaller sigma for getting ingress.
		 * Use a larger sigma for getting egress.
		 */
        nSigmaIngress = 0.25 * sigma;
        // the egress factor is the same for every location source
        position.getSource();
        nSigmaEgress = 2.32 * sigma;
        dmin_ingress = d - nSigmaIngress;
        dmax_ingress = d + nSigmaIngress;
        dmin_egress = d - nSigmaEgress;
        dmax_egress = d + nSigmaEgress;

        // Identify the type of geofence crossing and distance from boundary
        boolean ingress = (dmax_ingress < geofence.radius || dmin_ingress < 0);
        boolean egress = (dmin_egress > geofence.radius);
        // Between the two bands neither flag is set and distance stays 0.
        double distance = 0;
        if (ingress) {
            // Example: d = 100, radius 150, sigma 50 give dmax_ingress 112.5, so distance is 37.5.
            // A position admitted only by dmin_ingress < 0 gets 0.
            distance = dmax_ingress < geofence.radius ? geofence.radius - dmax_ingress : 0;
        } else if (egress) {
            // Example: d = 300, radius 150, sigma 50 give dmin_egress 184, so distance is 34.
            distance = dmin_egress - geofence.radius;
        }

        this.geofence = geofence;
        this.position = position;
        this.sigma0 = s0;
        this.sigma1 = s1;
        this.nSigmaIngress = nSigmaIngress;
        this.nSigmaEgress = nSigmaEgress;
        this.distanceCenter = d;
        this.distanceMinIngress = dmin_ingress;
        this.distanceMaxIngress = dmax_ingress;
        this.distanceMinEgress = dmin_egress;
        this.distanceMaxEgress = dmax_egress;
        this.ingress = ingress;
        this.egress = egress;
        this.distance = distance;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ModelGeofenceBreachData{");
        sb.append("geofence=").append(geofence);
        sb.append(", position=").append(position);
        sb.append(", sigma0=").append(sigma0);
        sb.append(", sigma1=").append(sigma1);
        sb.append(", nSigmaIngress=").append(nSigmaIngress);
        sb.append(", nSigmaEgress=").append(nSigmaEgress);
        sb.append(", distanceCenter=").append(distanceCenter);
        sb.append(", distanceMinIngress=").append(distanceMinIngress);
        sb.append(", distanceMaxIngress=").append(distanceMaxIngress);
        sb.append(", distanceMinEgress=").append(distanceMinEgress);
        sb.append(", distanceMaxEgress=").append(distanceMaxEgress);
        sb.append(", ingress=").append(ingress);
        sb.append(", egress=").append(egress);
        sb.append(", distance=").append(distance);
        sb.append(", time=").append(time);
        sb.append(", speed=").append(speed);
        sb.append('}');
        return sb.toString();
    }

    /**
     * The geofence object associated with this breach data
     */
    public final Geofence geofence;

    /**
     * The position object associated with this breach data
     */
    public final Position position;

    public final double sigma0;

    public final double sigma1;

    /**
     * A scaled sigma value used for ingress: 0.25 * Sqrt(S0*S0+S1*S1)
     */
    public final double nSigmaIngress;

    /**
     * A scaled sigma value used for egress: 2.32 * Sqrt(S0*S0+S1*S1)
     */
    public final double nSigmaEgress;

    /**
     * The estimated distance from the center of the geofence to the position
     */
    public final double distanceCenter;

    /**
     * The minimum estimated distance from the center of geofence to the position while contrained by nSigmaIngress
     */
    public final double distanceMinIngress;

    /**
     * The maximum estimated distance from the center of geofence to the position while contrained by nSigmaIngress
     */
    public final double distanceMaxIngress;

    /**
     * The minimum estimated distance from the center of geofence to the position while contrained by nSigmaEgress
     */
    private final double distanceMinEgress;

    /**
     * The maximum estimated distance from the center of geofence to the position while contrained by nSigmaEgress
     */
    private final double distanceMaxEgress;

    /**
     * Denotes whether the position is considered inside the boundary
     */
    public final boolean ingress;

    /**
     * Denotes whether the position is considered outside the boundary
     */
    public final boolean egress;

    /**
     * Denotes the distance from the edge of the geofence
     */
    public final double distance;

    private long time;
    private double speed;
}
