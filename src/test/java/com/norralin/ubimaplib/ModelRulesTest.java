/*
 * Unit tests for four model rules, each building its own objects so no state is shared between
 * tests. They cover shortest routes over a weighted PathGraph, hit tests on a concave polygon, the
 * longest common substring that search relies on, and a change flag that decides when a floor is
 * reloaded.
 */
package com.norralin.ubimaplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norralin.ubimaplib.Utils.DirtyIntHolder;
import com.norralin.ubimaplib.model.gl.Polygon;
import com.norralin.ubimaplib.model.map.Path;
import com.norralin.ubimaplib.model.map.PathGraph;
import com.norralin.ubimaplib.model.map.PathNode;
import com.norralin.ubimaplib.model.map.PlanePoint;
import com.norralin.ubimaplib.mozz.SubstringMatcher;

import org.junit.Test;

/** The rules under routing, hit tests, search and reloads. */
public class ModelRulesTest {

    @Test
    public void shortestPathsAndUnreachableNodes() throws Exception {
        // The third argument is the id that findNodeById matches, and the first is the x that path
        // points report. Weights refer to nodes by the order in which they are added, so a, b, c
        // and lone are 0 to 3.
        PathNode a = new PathNode(0, 0, 1), b = new PathNode(1, 0, 2), c = new PathNode(2, 0, 3),
                lone = new PathNode(5, 5, 4);
        PathGraph graph = new PathGraph(4);
        graph.addNode(a);
        graph.addNode(b);
        graph.addNode(c);
        graph.addNode(lone);
        graph.setWeight(0, 1, 3);
        graph.setWeight(1, 2, 4);
        // The direct edge from a to c costs 10, but going through b costs 3 + 4 = 7, so the search
        // must pick the two-hop route.
        graph.setWeight(0, 2, 10);

        Path path = graph.findPath(a, c);
        assertEquals(7f, path.getDistance(), 0f);
        assertEquals(3, path.getPointCount());
        assertEquals(1f, path.getPoint(1).x, 0f);
        // The reverse query also costs 7, so each weight serves both directions.
        assertEquals(7f, graph.findPath(c, a).getDistance(), 0f);
        // No weight touches lone, so an unreachable target reports PathGraph.INFINITY as its
        // distance.
        assertEquals(PathGraph.INFINITY, graph.findPath(a, lone).getDistance(), 0f);
        // The point (4,4) lies about 1.41 from lone at (5,5) and about 4.47 from c at (2,0).
        assertEquals(lone, graph.nearestNode(new PlanePoint(4, 4)));
        assertEquals(b, graph.findNodeById(2));
    }

    @Test
    public void containsPointFollowsTheOutline() {
        // an L shape: the notch at the upper right is outside
        float[] xs = {0, 2, 2, 1, 1, 0}, ys = {0, 0, 1, 1, 2, 2};
        Polygon shape = new Polygon(6, 2, null, 0);
        for (int i = 0; i < 6; i++) shape.setVertex2D(xs[i], ys[i], i);

        // (0.5,1.5) is in the upright arm and (1.5,0.5) in the foot; (1.5,1.5) is in the notch
        // spanning x 1..2 and y 1..2.
        assertTrue(shape.containsPoint(0.5f, 1.5f));
        assertTrue(shape.containsPoint(1.5f, 0.5f));
        assertFalse(shape.containsPoint(1.5f, 1.5f));
        assertFalse(shape.containsPoint(-0.5f, 0.5f));
    }

    @Test
    public void longestCommonSubstring() {
        assertEquals(3, SubstringMatcher.longestCommonSubstring("abcde", "xbcdy", null));
        assertEquals(4, SubstringMatcher.longestCommonSubstring("Coffee", "Coff", null));
        assertEquals(0, SubstringMatcher.longestCommonSubstring("", "abc", null));
        // The match is case-sensitive.
        assertEquals(0, SubstringMatcher.longestCommonSubstring("abc", "ABC", null));
        // The builder starts with "old", so the result shows its contents are replaced rather than
        // appended to.
        StringBuilder common = new StringBuilder("old");
        SubstringMatcher.longestCommonSubstring("abcde", "xbcdy", common);
        assertEquals("bcd", common.toString());
    }

    @Test
    public void floorTagReloadsOnlyWhenItChanges() {
        DirtyIntHolder floorTag = new DirtyIntHolder();
        // Setting a value that differs from the initial one raises the flag, and takeChanged
        // clears it.
        floorTag.setValue(-99);
        assertTrue(floorTag.takeChanged());
        assertFalse(floorTag.takeChanged());
        floorTag.setValue(-99);
        assertFalse(floorTag.takeChanged());
        // setValueSilently stores the value without raising the flag. A later request for -99 then
        // differs from the stored 1, so it still reloads.
        floorTag.setValueSilently(1); // the loader's resolved floor
        assertFalse(floorTag.takeChanged());
        floorTag.setValue(-99);
        assertTrue(floorTag.takeChanged());
    }
}
