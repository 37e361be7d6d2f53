/*
 * Checks CheckLatLongContainer.isInside against a fixed 10-by-10 square and a diamond, covering
 * inside, boundary and outside points, with the app host started before each test.
 */
package com.calralor.auto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.service.CheckLatLongContainer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The driveway rule: is a position (latitude, longitude) inside the polygon of its first n corners. */
@RunWith(HostRunner.class)
public class DrivewayRuleTest {
    /**
     * Corners run (0,0), (0,10), (10,10), (10,0), so the square spans 0 to 10 on both axes, and
     * every call passes all four corners as n.
     */
    private static final PointF[] SQUARE = {new PointF(0, 0), new PointF(0, 10), new PointF(10, 10), new PointF(10, 0)};

    @Before
    public void start() {
        AppHost.start();
    }

    @Test
    public void insideOutsideAndOnTheEdge() {
        assertTrue(CheckLatLongContainer.isInside(SQUARE, 4, new PointF(5, 5)));
        // A point lying on the x = 0 edge is expected to count as inside.
        assertTrue(CheckLatLongContainer.isInside(SQUARE, 4, new PointF(0, 5)));
        assertFalse(CheckLatLongContainer.isInside(SQUARE, 4, new PointF(-5, 5)));
        assertFalse(CheckLatLongContainer.isInside(SQUARE, 4, new PointF(5, 15)));
        // Half a unit past the x = 10 edge is outside.
        assertFalse(CheckLatLongContainer.isInside(SQUARE, 4, new PointF(10.5f, 5)));
    }

    @Test
    public void aRayThroughACornerCountsThatCornerOnce() {
        PointF[] diamond = {new PointF(0, 5), new PointF(5, 10), new PointF(10, 5), new PointF(5, 0)};
        // The centre (5,5) is level with corners (0,5) and (10,5). As the test's name says, a ray
        // through a corner must count that corner once for the centre to come out inside.
        assertTrue(CheckLatLongContainer.isInside(diamond, 4, new PointF(5, 5)));
    }
}
