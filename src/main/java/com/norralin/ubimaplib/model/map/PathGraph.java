package com.norralin.ubimaplib.model.map;

import android.util.Log;

/*
   *******************************************
   path planning process:
        1. Initialize the PathGraph by adding all nodes
        2. Set weight of each edge(by calling setWeight() multi times) for building graph
        3. For finding the nearest node of one user input point , call nearestNode() api
            input: PlanePoint
            output: PathNode (the nearest node of input point)
        4. Search the shortest path. call findPath() api
            input: start and end PathNode
            output: shortest path,type: path
 * *******************************************
 */
public final class PathGraph {
    // node list of a PathGraph
    private final PathNode[] nodes;
    // edge weights array which means weights between two points
    private final float[][] weights;
    // weight meaning there is no edge between two nodes
    public static float INFINITY = 9999.0f;
    // a PathGraph node number
    private final int size;
    /**
     * Number of nodes added so far. Slots from here to size stay null.
     */
    private int count = 0;

    public PathGraph(int nodeCount) {
        nodes = new PathNode[nodeCount];
        // A size-by-size matrix. Every pair means "no edge" until setWeight changes it.
        weights = new float[nodeCount][nodeCount];
        size = nodeCount;
        for (int i = 0; i < nodeCount; ++i)
            for (int j = 0; j < nodeCount; ++j)
                weights[i][j] = INFINITY;
    }

    /**
     * A node's index is its insertion order, and setWeight refers to nodes by that index. Adding
     * more than size nodes throws.
     */
    public void addNode(PathNode node) throws IllegalAccessException {
        if (count >= size) throw new IllegalAccessException();
        nodes[count++] = node;
    }

    public PathNode findNodeById(long id) {
        // Expects every slot to be filled. A null slot reached before a match throws
        // NullPointerException.
        for (PathNode node : nodes) {
            if (node.id == id) return node;
        }
        return null;
    }


    /**
     * Edges are undirected, so both directions are set. A weight of INFINITY or more acts as no
     * edge.
     */
    public void setWeight(int m, int n, float w) {
        if (m < 0 || m >= nodes.length || n < 0 || n >= nodes.length)
            throw new IllegalArgumentException("index1 and index2 must be positive " +
                    "and no more than pathnode list size");
        weights[m][n] = w;
        weights[n][m] = w;
    }

    /**
     * Matches by id and skips empty slots. A node whose id is absent throws.
     */
    private int indexOf(PathNode node) throws IllegalStateException {
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i] == null) continue;
            if (node.id == nodes[i].id) return i;
        }
        throw new IllegalStateException("getIndex: Can't find node by" + node);
    }


    private PathNode getNode(int index) {
        if (index < 0 || index >= size)
            throw new IllegalArgumentException("getPathNode: index(=" + index + ") is wrong");
        return nodes[index];
    }

    /**
     * Dijkstra over the full matrix, O(size²). Each result path starts with the start node and
     * ends with the target once the target is reached. Example: with A–B 3, B–C 4 and A–C 10, C
     * first gets 10, then 7 with the path A,B,C once B is settled.
     */
    private synchronized Path[] computeShortestPaths(final PathNode start) {
        final Path[] paths = new Path[size];
        int k = 0;
        final boolean[] isVisited = new boolean[size]; // record used or not
        final int index = indexOf(start);    // start index in nodes
        for (int i = 0; i < size; ++i) {
            isVisited[i] = false;
            paths[i] = new Path();
            paths[i].setDistance(weights[index][i]);
            paths[i].addPoint(start);
        }
        // The start's own distance is forced to 0 rather than read from the diagonal.
        paths[index].setDistance(0f);
        isVisited[index] = true;
        for (int i = 1; i < size; ++i) {
            float min = INFINITY;
            for (int j = 0; j < size; ++j) {
                if (!isVisited[j] && paths[j].getDistance() < min) {
                    k = j;
                    min = paths[j].getDistance();
                }
            }
            // Nodes left unvisited keep their direct weight and hold only the start point.
            if (min == INFINITY) break; // the remaining nodes are unreachable from the start node.
            isVisited[k] = true;
            // A node is appended to its own path only when it is settled, so a path never lists an
            // unsettled endpoint.
            paths[k].addPoint(getNode(k));
            for (int j = 0; j < size; j++) { // recompute all distances from start by using new node k
                if (!isVisited[j]) {
                    float newDist = paths[k].getDistance() + weights[k][j];
                    if (newDist < paths[j].getDistance()) {
                        // The path is rebuilt from k's points rather than shared, so later changes
                        // to one path cannot alter another.
                        paths[j] = new Path();
                        for (int  kk = 0; kk < paths[k].getPointCount(); kk++) {
                            paths[j].addPoint(paths[k].getPoint(kk));
                        }
                        paths[j].setDistance(paths[k].getDistance() + weights[k][j]);
                    }
                }
            }
        }
        return paths;
    }


    public PathNode nearestNode(PlanePoint p) {
        // Nodes INFINITY or more away never match, and null is returned when none is closer. A
        // null slot throws NullPointerException.
        float min = INFINITY;
        float current;
        PathNode matched = null;
        for (PathNode node : nodes) {
            current = p.distanceTo(node);
            if (current < min) {
                min = current;
                matched = node;
            }
        }
        return matched;
    }

    /**
     * Returns null if either node is null. An end node whose id is not in the graph throws
     * IllegalStateException.
     */
    public Path findPath(PathNode startPoint, PathNode endPoint) {
        if (startPoint == null || endPoint == null) {
            Log.w("UbiMap", "startPoint or endPoint is null");
            return null;
        }
        Path[] paths = computeShortestPaths(startPoint);
        return paths[indexOf(endPoint)];
    }
}
