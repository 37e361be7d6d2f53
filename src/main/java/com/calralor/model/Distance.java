/*
 * Holds a distance and a duration as ints and supplies a fixed table of pairs keyed by an
 * occurrence number.
 */
package com.calralor.model;

public class Distance {

    private int distance;
    private int duration;

    /**
     * Parameters come duration first, then distance, the reverse of the field order, so new
     * Distance(20, 400) gives duration 20 and distance 400.
     */
    public Distance(int duration, int distance) {
        this.distance = distance;
        this.duration = duration;
    }

    public Distance()
    {

    }

    /**
     * Shows only the distance, for example "Distance from home =400" for the pair above; duration
     * is left out.
     */
    public String getDistanceINFormate()
    {
        return "Distance from home ="+getDistance();
    }

    @Override
    public String toString() {
        return "Distance{" +
                "distance=" + distance +
                ", duration=" + duration +
                '}';
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Each call builds a new object. Occurrences 1 to 11 map to fixed pairs, and any other value,
     * including 0 or a negative, falls to the default. So 12 yields duration 50 and distance 1000,
     * the same pair as 9 and 11.
     */
    public static Distance getDistanceByOccurance(int occurance)
    {
        switch (occurance)
        {
            case 1:
                return new Distance(0,0);
            case 2:
                return new Distance(20,400);
            case 3:
                return new Distance(40,900);
            case 4:
                return new Distance(60,1600);
            case 5:
                return new Distance(80,1000);
            case 6:
                return new Distance(50,400);
            case 7:
                return new Distance(50,1000);
            case 8:
                return new Distance(50,1800);
            case 9:
                return new Distance(50,1000);
            case 10:
                return new Distance(50,200);
            case 11:
                return new Distance(50,1000);
            default:
                return new Distance(50,1000);
        }
    }
}
