package com.norralin.ubimaplib.model.map;

import com.norralin.ubimaplib.internal.Preconditions;

/**
 * Shared base of Area, Mark and FloorArea: id, clickability, owning floor and an optional attached
 * path node.
 */
public abstract class MapModel implements Comparable {
    public int weight; // for sort
    /**
     * Marks that no floor has been set, and getArea throws while it holds. A real floor of -99
     * cannot be told apart from this.
     */
    private static final int NO_FLOOR = -99;
    protected final long id;
    protected boolean clickable;
    protected int areaBelong = NO_FLOOR;
    private PathNode attachNode;

    public MapModel(long id, boolean clickable) {
        // Zero passes this check. Only negative ids are rejected.
        Preconditions.checkArgument(id >= 0L, "id must be positive");
        this.id = id;
        this.clickable = clickable;
    }

    /**
     * the id of this model
     *
     * @return the id of this model
     */
    public final long getId() {
        return id;
    }

    /**
     * test if container is clickable or other words "activated"(can receive touch event)
     *
     * @return true if container is clickable or false
     */
    public final boolean isClickable() {
        return clickable;
    }

    /**
     * to test if container is a Area
     *
     * @return true if container is Area else false
     */
    public final boolean isArea() {
        return this instanceof Area;
    }

    /**
     * to test if container is a Mark
     *
     * @return true if container is Mark else false
     */
    public final boolean isMark() {
        return this instanceof Mark;
    }

    public void setAttachNode(PathNode attachNode) {
        this.attachNode = attachNode;
    }

    public PathNode getAttachNode() {
        return attachNode;
    }

    public void setArea(int areaBelong) {
        this.areaBelong = areaBelong;
    }

    public int getArea() throws IllegalStateException {
        if (areaBelong == NO_FLOOR)
            throw new IllegalStateException("you must set the current floor of this model");
        return areaBelong;
    }

    /**
     * Sorts by weight, highest first. Weights must differ by less than the int range, or the
     * subtraction wraps and the order flips.
     */
    public int compareTo(MapModel another) {
        return another.weight - weight;
    }

    @Override
    public int compareTo(Object another) {
        // Comparing with anything that is not a MapModel throws ClassCastException.
        return compareTo((MapModel) another);
    }
}
