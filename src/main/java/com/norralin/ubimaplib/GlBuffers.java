package com.norralin.ubimaplib;

/**
 * GL names and draw data of one drawn object (the background, an icon or the route line). The
 * one-element arrays are handed to glGen* as they are.
 */
final class GlBuffers {
    final int[] vertexBufferIds = new int[1];
    final int[] indexBufferIds = new int[1];
    final int[] textureIds = new int[1];
    int color;
    int indexCount;
}
