package com.calralor.service;

import android.graphics.PointF;

/**
 * Point-in-polygon test by ray casting on PointF coordinates.
 */
public class CheckLatLongContainer {

    /**
     * This is the x where the horizontal test ray ends. Polygon edges lying entirely beyond x =
     * 10000 are never crossed and so are not counted.
     */
    static int farX = 10000;

    /**
     * Bounding-box check only. Callers use it after finding the points collinear, and then it
     * means q lies on segment pr.
     */
    static boolean onSegment(PointF p, PointF q, PointF r) {
        return q.x <= Math.max(p.x, r.x) && q.x >= Math.min(p.x, r.x)
                && q.y <= Math.max(p.y, r.y) && q.y >= Math
                .min(p.y, r.y);
    }

    static int orientation(PointF p, PointF q, PointF r) {
        // This is the sign of the cross product of pq and qr. For p=(0,0), q=(1,0), r=(1,1): val =
        // 0*0 - 1*1 = -1, which gives 2.
        float val = (q.y - p.y) * (r.x - q.x) - (q.x - p.x) * (r.y - q.y);

        // The float comparison is exact, so nearly collinear points count as a turn.
        if (val == 0) {
            return 0;  // collinear
        }
        return (val > 0) ? 1 : 2; // clock or counterClock wise
    }

    static boolean segmentsIntersect(PointF p1, PointF q1, PointF p2, PointF q2) {
        // Find the four orientation needed for general and
        // special cases
        int o1 = orientation(p1, q1, p2);
        int o2 = orientation(p1, q1, q2);
        int o3 = orientation(p2, q2, p1);
        int o4 = orientation(p2, q2, q1);

        // General case
        if ((o1 != o2) && (o3 != o4)) {
            return true;
        }

        // Special Cases
        // p1, q1 and p2 are colinear and p2 lies on segment p1q1
        if ((o1 == 0) && onSegment(p1, p2, q1)) {
            return true;
        }

        // p1, q1 and p2 are colinear and q2 lies on segment p1q1
        if ((o2 == 0) && onSegment(p1, q2, q1)) {
            return true;
        }

        // p2, q2 and p1 are colinear and p1 lies on segment p2q2
        if ((o3 == 0) && onSegment(p2, p1, q2)) {
            return true;
        }

         /* p2, q2 and q1 are colinear and q1 lies on segment p2q2 */
        return (o4 == 0) && onSegment(p2, q1, q2);
    }

    /**
     * n is the vertex count used and must not exceed polygon.length. A point lying on an edge
     * counts as inside.
     */
    public static boolean isInside(PointF polygon[], int n, PointF p) {
        // There must be at least 3 vertices in polygon[]
        if (n < 3) return false;

        // Create a point for line segment from p to infinite
        PointF extreme = new PointF(farX, p.y);

        // Count intersections of the above line with sides of polygon
        int count = 0, i = 0;
        // The do-while visits every edge once, including the closing edge from n-1 back to 0.
        do {
            int next = (i + 1) % n;

            // Check if the line segment from 'p' to 'extreme' intersects
            // with the line segment from 'polygon[i]' to 'polygon[next]'
            if (segmentsIntersect(polygon[i], polygon[next], p, extreme)) {
               /* If the point 'p' is colinear with line
                  segment 'i-next', then check if it lies
                  on segment. If it lies, return true*/
                if (orientation(polygon[i], p, polygon[next]) == 0
                        && onSegment(polygon[i], p, polygon[next])) {
                    // A point on this edge decides the result at once, without counting any
                    // further edges.
                    return true;
                }

                // Count the edge only if its ends lie on different sides of the ray's y,
                // with an end at that y taken as below, so a vertex on the ray counts once.
                if ((polygon[i].y > p.y) != (polygon[next].y > p.y)) {
                    count++;
                }
            }
            i = next;
        } while (i != 0);

        // Return true if count is odd, false otherwise
        return (count % 2 == 1);
    }

    static class Point
    {
        int x, y;

        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

}
