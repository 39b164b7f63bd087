/*
 * Recomputes each static polygon's draw state from its previous state and its overlaps with other
 * polygons, then fades the highlight out. The renderer's draw-state array is both read and
 * rewritten while synchronized on that array, so drawing code locking the same array never sees a
 * half-updated set. Between the two locked passes, highlightAlpha is lowered step by step and a
 * render is requested after each step. The last pass settles the transitional states once the fade
 * has finished.
 */
package com.norralin.ubimaplib;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

class PolygonFadeThread extends Thread {
    static final byte KPgnSelected = 1;
    static final byte KPgnCover = 2;
    static final byte KPgnOutofSelected = 3;
    static final byte KPgnSelectedClipped = 4;

    final UbiRender render;
    PolygonFadeThread(UbiRender renderer) {
        render = renderer;
    }

    @Override
    public void run() {

        synchronized (render.polygonStaticDrawControlCache) {
            byte[] lastPolygonStaticDrawControlCache = render.polygonStaticDrawControlCache.clone();
            // Every state is reset to KPgnSelected, so inside the loop only entries already marked
            // by an earlier overlapping polygon hold KPgnCover or KPgnOutofSelected and get
            // skipped.
            Arrays.fill(render.polygonStaticDrawControlCache, KPgnSelected);
            render.highlightAlpha = 1f;
            for(int pgnDrawIx=0; pgnDrawIx< render.polygonStaticCount; pgnDrawIx++){
                if(render.polygonStaticDrawControlCache[pgnDrawIx]==KPgnCover || render.polygonStaticDrawControlCache[pgnDrawIx]==KPgnOutofSelected) continue;
                if(lastPolygonStaticDrawControlCache[pgnDrawIx]== KPgnOutofSelected){
                    render.polygonStaticDrawControlCache[pgnDrawIx]= KPgnSelectedClipped;
                }else if(lastPolygonStaticDrawControlCache[pgnDrawIx]== KPgnSelected){
                    render.polygonStaticDrawControlCache[pgnDrawIx]= KPgnSelected;
                }

                // Each later polygon that overlaps this one is demoted: a previously selected
                // state becomes KPgnCover, and a previously hidden one becomes KPgnOutofSelected.
                for(int pgnEmbraIx=pgnDrawIx+1; pgnEmbraIx< render.polygonStaticCount; pgnEmbraIx++) {
                    if(!render.polygonsOverlap(pgnDrawIx, pgnEmbraIx)) continue;
                    if(lastPolygonStaticDrawControlCache[pgnEmbraIx]== KPgnSelected || lastPolygonStaticDrawControlCache[pgnEmbraIx]== KPgnSelectedClipped){
                        render.polygonStaticDrawControlCache[pgnEmbraIx]= KPgnCover;
                    }else if(lastPolygonStaticDrawControlCache[pgnEmbraIx]== KPgnOutofSelected || lastPolygonStaticDrawControlCache[pgnEmbraIx]== KPgnCover){
                        render.polygonStaticDrawControlCache[pgnEmbraIx]= KPgnOutofSelected;
                    }
                }
            }
        }

        // Alpha starts at 1 and falls by about 0.049 every 24 ms, so 21 steps (about half a
        // second) until it ends just below zero.
        float deta = -0.04901961F;
        while(render.highlightAlpha>0){
            render.highlightAlpha+=deta;
            render.renderView.requestRender();
            try {
                TimeUnit.MILLISECONDS.sleep(24);
            } catch (InterruptedException e) {
                return;
            }
        }
        if(isInterrupted()) return;

        // KPgnCover settles to KPgnOutofSelected and KPgnSelectedClipped to KPgnSelected; an
        // interrupt during the fade returns before this pass.
        synchronized (render.polygonStaticDrawControlCache) {
            for (int pgnIx = 0; pgnIx < render.polygonStaticDrawControlCache.length; pgnIx++) {
                if (render.polygonStaticDrawControlCache[pgnIx] == KPgnCover) {
                    render.polygonStaticDrawControlCache[pgnIx] = KPgnOutofSelected;
                } else if (render.polygonStaticDrawControlCache[pgnIx] == KPgnSelectedClipped) {
                    render.polygonStaticDrawControlCache[pgnIx] = KPgnSelected;
                }
            }
        }
    }
}
