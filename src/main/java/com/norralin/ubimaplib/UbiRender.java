/*
 * Draws an indoor map with OpenGL ES 2.0 as a GLSurfaceView renderer. onSurfaceCreated builds the
 * shader program, onSurfaceChanged sets the projection and loads the background, the icons and the
 * route buffer, and onDrawFrame draws the background, then the floor polygons (textured, or flat
 * with borders), then the route line and the position, start, end and highlight icons. Loader
 * tasks and other threads only leave data and flags behind: pendingPolygons with staticDataDirty,
 * and pendingVertices with pendingPolylineUpload. The next frame uploads them on the GL thread.
 * Gestures and location updates change ModelViewMatrix and positionCenterPointCache, and
 * updateMatrices derives the icon matrix from them; most of these paths also call the native
 * translateStaticPolygonNative. A single-thread executor runs the 30-step scroll animation through
 * call().
 */
package com.norralin.ubimaplib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView.Renderer;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.norralin.ubimaplib.Utils.AppUtils;
import com.norralin.ubimaplib.Utils.DirtyIntHolder;
import com.norralin.ubimaplib.data.MapQuery;
import com.norralin.ubimaplib.internal.Preconditions;
import com.norralin.ubimaplib.model.ModelEntry;
import com.norralin.ubimaplib.model.ModelManager;
import com.norralin.ubimaplib.model.gl.CenteredSprite;
import com.norralin.ubimaplib.model.gl.RepeatedQuad;
import com.norralin.ubimaplib.model.gl.ScaledSprite;
import com.norralin.ubimaplib.model.gl.TextureRef;
import com.norralin.ubimaplib.model.gl.TextureSprite;
import com.norralin.ubimaplib.model.map.MapModel;
import com.norralin.ubimaplib.model.map.Path;
import com.norralin.ubimaplib.model.map.PathGraph;
import com.norralin.ubimaplib.model.map.PlanePoint;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Implements Renderer for the GL callbacks and Callable so that animateTo can submit this object
 * to its own executor; call() runs the scroll animation.
 */
final class UbiRender implements Renderer, Callable {
   /**
    * When true, onDrawFrame draws the locate icon. animateTo and updateHeading set it, and
    * clearLocating clears it.
    */
   private volatile boolean isLocating = false;
   /**
    * Guards the floor model's hit test; selectModelAt only tries the lock and returns null if
    * another thread holds it.
    */
   ReentrantLock mapLock = new ReentrantLock();
   /**
    * Can only become true through setFollowMode once followEnabled is set; it switches
    * updateMatrices to centring the map on the current position.
    */
   private boolean isFollowMode = false;
   /**
    * One thread, so scroll animations run one after another; release shuts it down, after which
    * animateTo stops submitting.
    */
   private ExecutorService executor = Executors.newSingleThreadExecutor();
   /**
    * Set at the end of onSurfaceChanged, once the projection, icons and route buffer exist.
    */
   public volatile boolean surfaceReady = false;
   /**
    * This flag and the four below are set only after their bitmap decodes and uploads, so a
    * missing image file just leaves that layer out of every frame.
    */
   private volatile boolean hasBackground;
   private volatile boolean hasLocateIcon;
   private volatile boolean hasStartIcon;
   private volatile boolean hasEndIcon;
   private volatile boolean hasHighlightIcon;
   /**
    * Filled once by the static initializer with 1024 floats; its only use is as the initial data
    * for the route buffer in initPolyline.
    */
   private static FloatBuffer scratchBuffer;
   /**
    * Route points written by findRoute or findPathTo on the caller's thread and read on the GL
    * thread by uploadPolyline; after flip, the limit is the number of floats.
    */
   private FloatBuffer pendingVertices;
   /**
    * A count of floats, not points; the draw call halves it because each point has x and y.
    */
   private int pendingVertexCount;
   private GlBuffers polylineObject;
   private volatile boolean drawPolyline = false;
   /**
    * Hands a new route from the calling thread to the next frame, which does the GL upload.
    */
   private volatile boolean pendingPolylineUpload = false;
   private volatile boolean showStart = false;
   private volatile boolean showEnd = false;
   volatile boolean showHighlight = false;
   /**
    * The scroll loop in runScrollAnimation keeps stepping only while this is true.
    */
   private AtomicBoolean isScrolling = new AtomicBoolean(false);
   /**
    * Per-step offsets of the scroll animation, each one thirtieth of the distance to the target,
    * so 30 steps land on it.
    */
   private float scrollStepX;
   private float scrollStepY;
   /**
    * Handle of the running scroll; the next animateTo cancels it with interruption before starting
    * its own.
    */
   private Future scrollTask;
   /**
    * Pixel size of the surface, kept for screenToMap so it can measure touches from the centre of
    * the view.
    */
   private int viewWidth;
   private int viewHeight;
   /**
    * Identity model-view used for the background, so the background stays fixed on screen while
    * the map moves.
    */
   private static final float[] identityMatrix;
   Context context;
   MapQuery mapDataStore;
   /**
    * When true, the next onDrawFrame rebuilds every polygon GL object from pendingPolygons, and
    * pan and zoom do nothing until then.
    */
   volatile boolean staticDataDirty;
   private volatile boolean pendingCenterUpdate;
   /**
    * Together with MapConfig.isProcessing(), hides textured polygons and polygon borders in
    * onDrawFrame.
    */
   private volatile boolean isHighlightSuppressed = false;
   MapLoadListener listener;
   /**
    * List of TextureSprite for the next rebuild; rebuildStaticPolygons reads it and then sets it
    * to null, so it must be non-null whenever staticDataDirty is set.
    */
   volatile List pendingPolygons;
   private GlBuffers backgroundIcon;
   private GlBuffers locateIcon;
   private GlBuffers startIcon;
   private GlBuffers endIcon;
   private GlBuffers highlightIcon;
   /**
    * GL vertex buffer name of the selected polygon. Names made by glGenBuffers are positive, so -1
    * matches nothing.
    */
   int selectedPolygonId = -1;
   DirtyIntHolder currentFloor;
   private int shaderProgram;
   /**
    * This array and the three below are parallel and indexed by each sprite's position in
    * pendingPolygons, which is also the order of drawing.
    */
   private int[] polygonVertexBuffers;
   private int[] polygonIndexBuffers;
   private int[] polygonTextures;
   private int[] polygonIndexCounts;
   private ArgbColor[] polygonColors;
   /**
    * Null for polygons whose sprite layer is -1; those polygons get no outline.
    */
   private ArgbColor[] polygonBorderColors;
   /**
    * For each static entry, the index of its polygon in the parallel arrays; entries are stored in
    * ascending order.
    */
   private int[] centerPolygonIndices;
   /**
    * One control byte per static entry, read by the draw loop. onDrawFrame also locks on this
    * array, and rebuildStaticPolygons replaces it, so the lock object changes with each rebuild.
    */
   volatile byte[] polygonStaticDrawControlCache;
   /**
    * Width and height pairs per static entry: entry k uses slots 2k and 2k + 1.
    */
   private volatile float[] polygonSizes;
   volatile int polygonStaticCount;
   /**
    * Centre x and y pairs per static entry, in the same layout as polygonSizes.
    */
   private volatile float[] polygonStaticCenterPointCache;
   /**
    * Current position: x and y in map units at 0 and 1, and the icon angle in degrees at 2.
    */
   private volatile float[] positionCenterPointCache;
   /**
    * Three triples: start at 0 and 1, end at 3 and 4, highlight at 6 and 7. The third slot of each
    * triple is not written here.
    */
   private volatile float[] startAndEndCenterPointCache;
   ModelManager floorModel;
   /**
    * Shader attribute and uniform locations, looked up once by initLocations after the program
    * links.
    */
   private volatile int positionAttrib;
   private volatile int colorAttrib;
   private volatile int texCoordAttrib;
   private int modelViewUniform;
   private int useTextureUniform;
   private int alphaUniform;
   /**
    * Transform applied to the polygons and the route; pan, zoom, rotate and follow mode all change
    * it.
    */
   private volatile float[] ModelViewMatrix;
   /**
    * 16 floats per static entry, reset to identity at each rebuild. polygonsOverlap reads slots 12
    * and 13 of each matrix as its translation.
    */
   private volatile float[] ModelViewStaticMatrix;
   /**
    * Matrix for the locate icon: a rotation by heading plus view rotation, placed at the
    * position's coordinates after ModelViewMatrix.
    */
   private volatile float[] PositionViewMatrix;
   /**
    * Three matrices at offsets 0, 16 and 32, for the start, end and highlight icons.
    */
   private volatile float[] StartAndEndViewMatrix;
   private long lastFrameTime;
   MapSurfaceView renderView;
   /**
    * True after loadFloor and false after loadMap. It picks the scale used in animateTo and turns
    * on static-entry handling in the draw loop.
    */
   private volatile boolean isPolygonFocused;
   volatile boolean isMapDataLoaded;
   /**
    * Latches to true the first time animateTo gets a target with both coordinates above 1; until
    * then setFollowMode has no effect.
    */
   private boolean followEnabled;
   /**
    * Map point under the zoom focus, captured by setScaleFocus before the gesture scales the view.
    */
   private float scaleAnchorX;
   private float scaleAnchorY;
   /**
    * Screen point of the zoom focus, mapped again after each scale step.
    */
   private float scaleFocusX;
   private float scaleFocusY;
   /**
    * Scratch matrix reused by screenToMap to avoid allocating on every touch.
    */
   private float[] inverseMatrix;
   /**
    * Counts scroll steps from 0 up to 30 and is reset by animateTo.
    */
   private volatile int animationStep;
   /**
    * Fade level used by the draw loop for covered and clipped static entries.
    */
   volatile float highlightAlpha;
   private Thread animationThread;
   /**
    * Angle last folded into the view; follow mode turns the view by the difference between the
    * heading and this value.
    */
   float lastPositionCenterPointAngle;

   /**
    * Called once from the static initializer, right after the native library loads.
    */
   static native void initNative();

   /**
    * Requires a non-null context and data store; the view may be null here, but pan, rotation,
    * zoom and requestRender all use it later.
    */
   UbiRender(Context context, MapQuery mapDataStore, MapSurfaceView mapSurfaceView) {
      // A one-element array, so onDrawFrame has an object to lock on before the first rebuild.
      this.polygonStaticDrawControlCache = new byte[]{PolygonFadeThread.KPgnOutofSelected};
      this.polygonStaticCount = 0;
      this.positionCenterPointCache = new float[3];
      this.startAndEndCenterPointCache = new float[9];
      // Zero-filled until onSurfaceCreated sets ModelViewMatrix to identity and loadIcons resets
      // the icon matrices.
      this.ModelViewMatrix = new float[16];
      this.PositionViewMatrix = new float[16];
      this.StartAndEndViewMatrix = new float[48];
      // -1 marks that no frame has been timed yet.
      this.lastFrameTime = -1L;
      this.isPolygonFocused = false;
      this.isMapDataLoaded = false;
      this.followEnabled = false;
      this.inverseMatrix = new float[16];
      this.animationStep = 0;
      this.highlightAlpha = 1.0F;
      this.lastPositionCenterPointAngle = 0.0F;
      this.context = Preconditions.checkNotNull(context);
      this.mapDataStore = Preconditions.checkNotNull(mapDataStore);
      this.staticDataDirty = false;
      this.pendingCenterUpdate = false;
      this.currentFloor = new DirtyIntHolder();
      this.renderView = mapSurfaceView;
   }

   void setListener(MapLoadListener listener) {
      // Rejects null, so the field is never cleared through this setter.
      this.listener = Preconditions.checkNotNull(listener);
   }

   /**
    * Prints only when MapConfig.debugMode is on, unlike logError.
    */
   private static void logDebug(String message) {
      if (MapConfig.debugMode) {
         Log.d("UbiRender", message);
      }

   }

   private static void logError(String message) {
      Log.e("UbiRender", message);
   }

   /**
    * Loops because GL can queue several error codes; one glGetError call returns only one of them,
    * and the loop ends when it returns 0.
    */
   static void checkGlError(String op) {
      int error;
      while((error = GLES20.glGetError()) != 0) {
         logError("OpenGL internal error [" + op + "]: " + error);
      }
   }

   @Override
   public void onSurfaceCreated(GL10 gl, EGLConfig config) {
      this.initShaders();
      this.initLocations();
      Matrix.setIdentityM(this.ModelViewMatrix, 0);
      this.uploadModelViewMatrix();
      this.enableBlend();
   }

   @Override
   public void onSurfaceChanged(GL10 gl, int width, int height) {
      GLES20.glViewport(0, 0, width, height);
      this.viewHeight = height;
      this.viewWidth = width;
      // For a 1080 by 1920 surface this is 1.778; x is scaled by height over width so that one map
      // unit covers the same pixels on both axes, and y from -1 to 1 spans the full height.
      float aspect = (float)height / width;
      // Column-major order; it scales x by the aspect ratio and negates z.
      float[] projection = new float[]{aspect, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F};
      MapConfig.setScreenSize(width, height);
      // Projection is uploaded only here and stays valid because the program from initShaders
      // remains the current program.
      GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.shaderProgram, "Projection"), 1, false, projection, 0);
      // Does work only when no background exists yet, so the quad keeps the ratio of the first
      // surface.
      this.loadBackgroundIcon(this.viewWidth, this.viewHeight);
      this.loadIcons();
      // Makes a new route buffer without deleting the previous one.
      this.initPolyline();
      this.surfaceReady = true;
   }

   @Override
   public final synchronized void onDrawFrame(GL10 gl) {
      // GL uploads have to happen on this thread, so loader threads only set flags and these two
      // calls act on them before drawing.
      this.rebuildStaticPolygons();
      this.uploadPolyline();
      this.updateFps();
      // Channels come from MapConfig.backgroundColor in red, green, blue, alpha order.
      GLES20.glClearColor(MapConfig.backgroundColor[0], MapConfig.backgroundColor[1], MapConfig.backgroundColor[2], MapConfig.backgroundColor[3]);
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
      if (this.hasBackground) {
         // Background is drawn full-opacity with the identity matrix, so it fills the view
         // regardless of pan or zoom.
         this.uploadIdentityMatrix();
         this.setUseTexture(true);
         this.setAlpha(1.0F);
         GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.backgroundIcon.vertexBufferIds[0]);
         GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.backgroundIcon.indexBufferIds[0]);
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.backgroundIcon.textureIds[0]);
         // Vertices interleave 3 position floats and 2 texture floats, a stride of 20 bytes with
         // texture data at byte 12.
         GLES20.glVertexAttribPointer(this.positionAttrib, 3, GLES20.GL_FLOAT, false, 20, 0);
         GLES20.glVertexAttribPointer(this.texCoordAttrib, 2, GLES20.GL_FLOAT, false, 20, 12);
         // Each quad or fan of n vertices has n - 2 triangles of 3 indices, e.g. 4 vertices give 6
         // indices.
         GLES20.glDrawElements(GLES20.GL_TRIANGLES, (this.backgroundIcon.indexCount - 2) * 3, GLES20.GL_UNSIGNED_SHORT, 0);
      }

      checkGlError("onDraw3");

      int staticIndex = 0;
      synchronized (this.polygonStaticDrawControlCache) {
         // Starts the polygon pass with the map transform; static entries swap in their own matrix
         // as they come up.
         this.uploadModelViewMatrix();
         if (this.polygonVertexBuffers != null) {
            for (int polygonIndex = 0; polygonIndex < this.polygonVertexBuffers.length; ++polygonIndex) {
               // Polygon 0 outlines with 8-pixel lines and all later polygons with 2-pixel lines;
               // the width only affects the GL_LINE_LOOP borders.
               if (polygonIndex == 0) {
                  GLES20.glLineWidth(8.0F);
               } else if (polygonIndex == 1) {
                  GLES20.glLineWidth(2.0F);
               }

               // Texture names are positive, and polygons without a texture keep the -1 fill from
               // the rebuild.
               if (this.polygonTextures[polygonIndex] > 0) {
                  if (MapConfig.isProcessing() && this.isHighlightSuppressed) {
                     continue;
                  }

                  // centerPolygonIndices is filled in list order, so it is ascending; staticIndex
                  // advances only on a match, which keeps it in step with the ScaledSprite entries
                  // as the loop walks forward.
                  // A floor shown as a bitmap has no static entries at all.
                  if (this.isPolygonFocused && staticIndex < this.centerPolygonIndices.length && polygonIndex == this.centerPolygonIndices[staticIndex]) {
                     ++staticIndex;
                     // Control byte per static entry: KPgnCover draws with highlightAlpha,
                     // KPgnSelected fully opaque, KPgnSelectedClipped with 1 - highlightAlpha, and
                     // any other value (KPgnOutofSelected after a rebuild) skips the polygon.
                     if (this.polygonStaticDrawControlCache[staticIndex - 1] == PolygonFadeThread.KPgnCover) {
                        this.setAlpha(this.highlightAlpha);
                        this.uploadStaticPolygonMatrix(staticIndex - 1);
                     } else if (this.polygonStaticDrawControlCache[staticIndex - 1] == PolygonFadeThread.KPgnSelected) {
                        this.setAlpha(1.0F);
                        this.uploadStaticPolygonMatrix(staticIndex - 1);
                     } else {
                        if (this.polygonStaticDrawControlCache[staticIndex - 1] != PolygonFadeThread.KPgnSelectedClipped) {
                           continue;
                        }

                        this.setAlpha(1.0F - this.highlightAlpha);
                        this.uploadStaticPolygonMatrix(staticIndex - 1);
                     }
                  }

                  // Textured polygons use the interleaved 20-byte layout, as the background does.
                  this.setUseTexture(true);
                  GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.polygonTextures[polygonIndex]);
                  GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.polygonVertexBuffers[polygonIndex]);
                  GLES20.glVertexAttribPointer(this.positionAttrib, 3, GLES20.GL_FLOAT, false, 20, 0);
                  GLES20.glVertexAttribPointer(this.texCoordAttrib, 2, GLES20.GL_FLOAT, false, 20, 12);
                  GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.polygonIndexBuffers[polygonIndex]);
                  GLES20.glDrawElements(GLES20.GL_TRIANGLES, (this.polygonIndexCounts[polygonIndex] - 2) * 3, GLES20.GL_UNSIGNED_SHORT, 0);
               } else {
                  // Flat polygons hold positions only, tightly packed. The colour attribute array
                  // is never enabled, so glVertexAttrib4f supplies one colour for the whole draw.
                  this.setUseTexture(false);
                  GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.polygonVertexBuffers[polygonIndex]);
                  GLES20.glVertexAttribPointer(this.positionAttrib, 3, GLES20.GL_FLOAT, false, 0, 0);
                  ArgbColor fillColor = this.polygonColors[polygonIndex];
                  // Selection is matched by GL vertex buffer name: rebuildStaticPolygons stores
                  // that name on the sprite via setVertexBufferId, and selectModelAt copies it back
                  // into selectedPolygonId.
                  if (this.selectedPolygonId == this.polygonVertexBuffers[polygonIndex]) {
                     if (!MapConfig.hasTheme()) {
                        GLES20.glVertexAttrib4f(this.colorAttrib, MapConfig.accentColor[0], MapConfig.accentColor[1], MapConfig.accentColor[2], MapConfig.accentColor[3]);
                     } else {
                        // Theme colours are packed ARGB ints; each channel is divided by 255 to
                        // give the 0 to 1 range the shader expects.
                        GLES20.glVertexAttrib4f(this.colorAttrib, Color.red(MapConfig.getTheme().highlightColor()) / 255f, Color.green(MapConfig.getTheme().highlightColor()) / 255f, Color.blue(MapConfig.getTheme().highlightColor()) / 255f, Color.alpha(MapConfig.getTheme().highlightColor()) / 255f);
                     }
                  } else {
                     GLES20.glVertexAttrib4f(this.colorAttrib, fillColor.red, fillColor.green, fillColor.blue, fillColor.alpha);
                  }

                  GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.polygonIndexBuffers[polygonIndex]);
                  GLES20.glDrawElements(GLES20.GL_TRIANGLES, (this.polygonIndexCounts[polygonIndex] - 2) * 3, GLES20.GL_UNSIGNED_SHORT, 0);
                  // Borders need a colour, and in processing mode they are dropped when
                  // suppression is on.
                  if (this.polygonBorderColors[polygonIndex] != null && (!MapConfig.isProcessing() || !this.isHighlightSuppressed)) {
                     ArgbColor borderColor = this.polygonBorderColors[polygonIndex];
                     if (this.selectedPolygonId == this.polygonVertexBuffers[polygonIndex]) {
                        if (!MapConfig.hasTheme()) {
                           GLES20.glVertexAttrib4f(this.colorAttrib, MapConfig.accentDarkColor[0], MapConfig.accentDarkColor[1], MapConfig.accentDarkColor[2], MapConfig.accentDarkColor[3]);
                        } else {
                           GLES20.glVertexAttrib4f(this.colorAttrib, Color.red(MapConfig.getTheme().highlightColor()) / 255f, Color.green(MapConfig.getTheme().highlightColor()) / 255f, Color.blue(MapConfig.getTheme().highlightColor()) / 255f, Color.alpha(MapConfig.getTheme().highlightColor()) / 255f);
                        }
                     } else {
                        GLES20.glVertexAttrib4f(this.colorAttrib, borderColor.red, borderColor.green, borderColor.blue, borderColor.alpha);
                     }

                     // Outlines the first indexCount vertices of the polygon's own vertex buffer
                     // in stored order, using the stride-0 position pointer set above.
                     GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, this.polygonIndexCounts[polygonIndex]);
                  }
               }
            }
         }

         if (this.drawPolyline) {
            // Route is drawn flat with the map transform, so it pans and zooms with the polygons.
            this.setUseTexture(false);
            this.uploadModelViewMatrix();
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.polylineObject.vertexBufferIds[0]);
            GLES20.glLineWidth(8.0F);
            // Fixed route colour, given as a constant attribute like the polygon fills.
            GLES20.glVertexAttrib4f(this.colorAttrib, 0.38039216F, 0.8235294F, 0.9529412F, 1.0F);
            // Route vertices carry only x and y, so the position pointer reads 2 components.
            GLES20.glVertexAttribPointer(this.positionAttrib, 2, GLES20.GL_FLOAT, false, 0, 0);
            // pendingVertexCount counts floats and each point has x and y, so 10 floats draw 5
            // points as a line strip.
            GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, this.pendingVertexCount / 2);
         }
      }

      // Shared shader state for all four icons, set once instead of per icon.
      if (this.showStart || this.showEnd || this.showHighlight || this.isLocating) {
         this.setAlpha(1.0F);
         this.setUseTexture(true);
      }

      checkGlError("onDraw2");
      if (this.isLocating && this.hasLocateIcon) {
         // Position icon uses its own matrix, which already holds the screen placement and
         // heading.
         this.uploadPositionMatrix();
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.locateIcon.textureIds[0]);
         GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.locateIcon.vertexBufferIds[0]);
         GLES20.glVertexAttribPointer(this.positionAttrib, 3, GLES20.GL_FLOAT, false, 20, 0);
         GLES20.glVertexAttribPointer(this.texCoordAttrib, 2, GLES20.GL_FLOAT, false, 20, 12);
         GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.locateIcon.indexBufferIds[0]);
         GLES20.glDrawElements(GLES20.GL_TRIANGLES, (this.locateIcon.indexCount - 2) * 3, GLES20.GL_UNSIGNED_SHORT, 0);
      }

      if (this.showStart && this.hasStartIcon) {
         // Start, end and highlight each upload their own 16-float slice of StartAndEndViewMatrix.
         this.uploadStartMatrix();
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.startIcon.textureIds[0]);
         GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.startIcon.vertexBufferIds[0]);
         GLES20.glVertexAttribPointer(this.positionAttrib, 3, GLES20.GL_FLOAT, false, 20, 0);
         GLES20.glVertexAttribPointer(this.texCoordAttrib, 2, GLES20.GL_FLOAT, false, 20, 12);
         GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.startIcon.indexBufferIds[0]);
         GLES20.glDrawElements(GLES20.GL_TRIANGLES, (this.startIcon.indexCount - 2) * 3, GLES20.GL_UNSIGNED_SHORT, 0);
      }

      if (this.showEnd && this.hasEndIcon) {
         this.uploadEndMatrix();
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.endIcon.textureIds[0]);
         GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.endIcon.vertexBufferIds[0]);
         GLES20.glVertexAttribPointer(this.positionAttrib, 3, GLES20.GL_FLOAT, false, 20, 0);
         GLES20.glVertexAttribPointer(this.texCoordAttrib, 2, GLES20.GL_FLOAT, false, 20, 12);
         GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.endIcon.indexBufferIds[0]);
         GLES20.glDrawElements(GLES20.GL_TRIANGLES, (this.endIcon.indexCount - 2) * 3, GLES20.GL_UNSIGNED_SHORT, 0);
      }

      if (this.showHighlight && this.hasHighlightIcon) {
         this.uploadHighlightMatrix();
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.highlightIcon.textureIds[0]);
         GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.highlightIcon.vertexBufferIds[0]);
         GLES20.glVertexAttribPointer(this.positionAttrib, 3, GLES20.GL_FLOAT, false, 20, 0);
         GLES20.glVertexAttribPointer(this.texCoordAttrib, 2, GLES20.GL_FLOAT, false, 20, 12);
         GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.highlightIcon.indexBufferIds[0]);
         GLES20.glDrawElements(GLES20.GL_TRIANGLES, (this.highlightIcon.indexCount - 2) * 3, GLES20.GL_UNSIGNED_SHORT, 0);
      }

      checkGlError("onDraw");
   }

   /**
    * Clears polygon focus and starts a MapLoadTask given this renderer and the file name.
    */
   synchronized void loadMap(String fileName) {
      this.isPolygonFocused = false;
      new MapLoadTask(this, fileName).execute();
   }

   /**
    * Turns polygon focus on, which the draw loop needs to treat static entries, and starts a
    * FloorLoadTask for this floor of the map.
    */
   synchronized void loadFloor(long mapId, int floorTag) {
      this.isPolygonFocused = true;
      new FloorLoadTask(this, floorTag, mapId).execute();
   }

   /**
    * Runs at the start of a frame on the GL thread. It deletes the previous GL objects, sizes
    * fresh arrays to the sprite list, uploads each sprite in list order, then resets the static
    * matrices, switches processing mode, calls the native step, updates the matrices and restarts
    * the fade thread.
    */
   private void rebuildStaticPolygons() {
      if(this.staticDataDirty) {
         // pendingPolygons must be set before the dirty flag, or this line fails.
         int polygonCount = this.pendingPolygons.size();
         this.polygonStaticCount = 0;
         int polygonIndex;
         int staticIndex;
         // On the first rebuild these arrays are still null and there is nothing to delete.
         if(this.polygonVertexBuffers != null && this.polygonIndexBuffers != null && this.polygonTextures != null) {
            for(staticIndex = 0; staticIndex < this.polygonVertexBuffers.length; ++staticIndex) {
               GLES20.glDeleteBuffers(1, this.polygonIndexBuffers, staticIndex);
               GLES20.glDeleteBuffers(1, this.polygonVertexBuffers, staticIndex);
               GLES20.glDeleteTextures(1, this.polygonTextures, staticIndex);
            }
         }

         // All parallel arrays are replaced, not reused, so their length always equals the number
         // of sprites in this load.
         this.polygonVertexBuffers = new int[polygonCount];
         this.polygonIndexBuffers = new int[polygonCount];
         this.polygonTextures = new int[polygonCount];
         this.polygonColors = new ArgbColor[polygonCount];
         this.polygonIndexCounts = new int[polygonCount];
         this.polygonBorderColors = new ArgbColor[polygonCount];
         // These arrays are sized by getStaticSpriteCount(), and that count also becomes
         // polygonStaticCount.
         this.centerPolygonIndices = new int[this.floorModel.getStaticSpriteCount()];
         this.polygonStaticDrawControlCache = new byte[this.floorModel.getStaticSpriteCount()];
         this.polygonSizes = new float[this.floorModel.getStaticSpriteCount() * 2];
         this.polygonStaticCenterPointCache = new float[this.floorModel.getStaticSpriteCount() * 2];
         // -1 marks an untextured polygon for the texture test in the draw loop.
         Arrays.fill(this.polygonTextures, -1);
         Arrays.fill(this.centerPolygonIndices, -1);
         // KPgnOutofSelected is a value the draw loop skips, so static polygons stay hidden until
         // their control byte is changed.
         Arrays.fill(this.polygonStaticDrawControlCache, PolygonFadeThread.KPgnOutofSelected);
         this.polygonStaticCount = this.floorModel.getStaticSpriteCount();
         Iterator iterator = this.pendingPolygons.iterator();
         polygonIndex = 0;
         staticIndex = 0;

         // Iteration order fixes each polygon's index and so its draw order; the first sprite gets
         // the 8-pixel outline.
         while(iterator.hasNext()) {
            TextureSprite sprite = (TextureSprite)iterator.next();
            if(sprite.hasTexture()) {
               // A sprite that already holds a texture name reuses it and skips the upload, which
               // keeps a texture alive across rebuilds of the same sprite.
               if(sprite.getHandle() > 0) {
                  this.polygonTextures[polygonIndex] = sprite.getHandle();
               } else {
                  GLES20.glGenTextures(1, this.polygonTextures, polygonIndex);
                  GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.polygonTextures[polygonIndex]);
                  GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                  GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                  // Polygon textures clamp to the edge, while the background and icons use
                  // GL_REPEAT.
                  GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                  GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                  ByteBuffer pixels = AppUtils.toByteBuffer(sprite.getBitmap(), true);
                  // Size comes from the sprite's texture dimensions rather than the bitmap's, so
                  // the uploaded buffer must match those dimensions.
                  GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLUtils.getInternalFormat(sprite.getBitmap()), sprite.getTextureWidth(), sprite.getTextureHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
                  // The name is stored on the sprite before recycle, so a later rebuild with the
                  // same sprite takes the reuse branch above.
                  sprite.setHandle(this.polygonTextures[polygonIndex]);
                  sprite.recycle();
               }
            }

            // Fill colour comes from the sprite's group value and the border from its layer value,
            // each wrapped in ArgbColor.
            this.polygonColors[polygonIndex] = new ArgbColor(sprite.getGroup());
            this.polygonIndexCounts[polygonIndex] = sprite.getVertexCount();
            if(sprite.getLayer() != -1) {
               this.polygonBorderColors[polygonIndex] = new ArgbColor(sprite.getLayer());
            }

            // Only ScaledSprite entries count as static. Their number must equal
            // getStaticSpriteCount(), or the static arrays overflow or keep -1 slots.
            if(sprite instanceof ScaledSprite) {
               this.centerPolygonIndices[staticIndex] = polygonIndex;
               // Entry k stores its centre at slots 2k and 2k + 1; for example entry 3 uses slots
               // 6 and 7.
               this.polygonStaticCenterPointCache[staticIndex << 1] = ((ScaledSprite)sprite).getCenter().x;
               this.polygonStaticCenterPointCache[(staticIndex << 1) + 1] = ((ScaledSprite)sprite).getCenter().y;
               this.polygonSizes[staticIndex << 1] = ((ScaledSprite)sprite).getWidth();
               this.polygonSizes[(staticIndex << 1) + 1] = ((ScaledSprite)sprite).getHeight();
               ++staticIndex;
            }

            GLES20.glGenBuffers(1, this.polygonVertexBuffers, polygonIndex);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.polygonVertexBuffers[polygonIndex]);
            // Byte size is stride floats times 4 bytes times the vertex count; a stride of 5
            // floats over 4 vertices gives 80 bytes.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, sprite.getStride() * 4 * sprite.getVertexCount(), sprite.getVertexBuffer(), GLES20.GL_STATIC_DRAW);
            // This buffer name is what selection later compares against selectedPolygonId.
            sprite.setVertexBufferId(this.polygonVertexBuffers[polygonIndex]);
            GLES20.glGenBuffers(1, this.polygonIndexBuffers, polygonIndex);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.polygonIndexBuffers[polygonIndex]);
            // Index bytes are (n - 2) triangles times 3 indices times 2 bytes, so 4 vertices give
            // 12 bytes.
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, (sprite.getVertexCount() - 2) * 6, sprite.getIndexBuffer(), GLES20.GL_STATIC_DRAW);
            ++polygonIndex;
         }

         // One 4x4 matrix per static entry; a new float array is zero-filled, so only the diagonal
         // needs setting below.
         this.ModelViewStaticMatrix = new float[this.polygonStaticCount * 16];
         // Processing mode is switched on when there are more static entries than maxStaticCount or
         // more polygons than maxPolygonCount; in that mode, with suppression enabled, textured
         // polygons and borders are not drawn.
         if(this.polygonStaticCount <= MapConfig.maxStaticCount && polygonCount <= MapConfig.maxPolygonCount) {
            MapConfig.endProcessing();
         } else {
            MapConfig.beginProcessing();
         }

         for(staticIndex = 0; staticIndex < this.polygonStaticCount; ++staticIndex) {
            this.ModelViewStaticMatrix[staticIndex * 16 + 0] = 1.0F;
            this.ModelViewStaticMatrix[staticIndex * 16 + 5] = 1.0F;
            this.ModelViewStaticMatrix[staticIndex * 16 + 10] = 1.0F;
            this.ModelViewStaticMatrix[staticIndex * 16 + 15] = 1.0F;
         }

         // Dropping the list and clearing the flag here lets pan and zoom work again.
         this.pendingPolygons = null;
         this.staticDataDirty = false;
         // Native step, then matrices, then a fresh fade thread, all with the new static arrays in
         // place.
         this.translateStaticPolygonNative();
         this.updateMatrices();
         this.startAnimationThread();
      }
   }

   /**
    * Runs on the GL thread each frame and does nothing until a route arrives.
    */
   private void uploadPolyline() {
      if(this.pendingPolylineUpload) {
         // In GLES 2.0, binding a name that has just been deleted creates a new buffer under that
         // same name, so the draw code keeps using vertexBufferIds[0].
         if(this.polylineObject.vertexBufferIds[0] > 0) {
            GLES20.glDeleteBuffers(1, this.polylineObject.vertexBufferIds, 0);
         }

         GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.polylineObject.vertexBufferIds[0]);
         // After flip the limit is the count of floats written; times 4 gives bytes, so 10 floats
         // upload 40 bytes.
         GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, this.pendingVertices.limit() * 4, this.pendingVertices, GLES20.GL_STATIC_DRAW);
         this.pendingVertexCount = this.pendingVertices.limit();
         this.pendingPolylineUpload = false;
      }

   }

   /**
    * Builds the background once. The GlBuffers object is assigned before decoding, so a failed
    * decode is not retried on later surface changes.
    */
   private void loadBackgroundIcon(float width, float height) {
      if(this.backgroundIcon == null) {
         this.backgroundIcon = new GlBuffers();
         Bitmap bitmap = BitmapFactory.decodeFile(MapConfig.getResDir() + "android_bg.png");
         if(bitmap != null) {
            // Second argument is the view's width-to-height ratio and third is view width over
            // bitmap width times 6; a 1080 by 1920 view with a 180-pixel bitmap gives 0.5625 and
            // 36.
            RepeatedQuad quad = new RepeatedQuad(bitmap, width / height, (width / bitmap.getWidth()) * 6.0F);
            GLES20.glGenTextures(1, this.backgroundIcon.textureIds, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.backgroundIcon.textureIds[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // Background and icon textures use GL_REPEAT, while polygon textures clamp to the
            // edge.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            ByteBuffer pixels = AppUtils.toByteBuffer(bitmap, true);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLUtils.getInternalFormat(bitmap), quad.getTextureWidth(), quad.getTextureHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            quad.recycle();
            this.backgroundIcon.color = Color.BLACK;
            // Stored so the draw call can derive its index count, (n - 2) * 3.
            this.backgroundIcon.indexCount = quad.getVertexCount();
            GLES20.glGenBuffers(1, this.backgroundIcon.vertexBufferIds, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.backgroundIcon.vertexBufferIds[0]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, quad.getStride() * 4 * quad.getVertexCount(), quad.getVertexBuffer(), GLES20.GL_STATIC_DRAW);
            GLES20.glGenBuffers(1, this.backgroundIcon.indexBufferIds, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.backgroundIcon.indexBufferIds[0]);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, (quad.getVertexCount() - 2) * 6, quad.getIndexBuffer(), GLES20.GL_STATIC_DRAW);
            this.hasBackground = true;
         } else {
            Log.e("UbiMap", "failed to load background icon");
         }
      }

   }

   private void loadIcons() {
      ByteBuffer pixels;
      // Built once per renderer; a null check keeps later surface changes from uploading it again.
      if(this.locateIcon == null) {
         this.locateIcon = new GlBuffers();
         Bitmap locateBitmap = BitmapFactory.decodeFile(MapConfig.getResDir() + "android_locate.png");
         if(locateBitmap != null) {
            int width = locateBitmap.getWidth();
            int height = locateBitmap.getHeight();
            // Pixel scale turns bitmap pixels into map units on both axes, so the icon keeps its
            // pixel size on screen.
            float scaleX = MapConfig.getPixelScale();
            float scaleY = MapConfig.getPixelScale();
            // Centred on the origin; PositionViewMatrix moves and turns it at draw time.
            CenteredSprite sprite = new CenteredSprite(new TextureRef(locateBitmap), new PointF(0.0F, 0.0F), width * scaleX, height * scaleY, 0, 0);
            GLES20.glGenTextures(1, this.locateIcon.textureIds, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.locateIcon.textureIds[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            pixels = AppUtils.toByteBuffer(locateBitmap, true);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLUtils.getInternalFormat(locateBitmap), sprite.getTextureWidth(), sprite.getTextureHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            sprite.recycle();
            this.locateIcon.color = Color.BLACK;
            this.locateIcon.indexCount = sprite.getVertexCount();
            GLES20.glGenBuffers(1, this.locateIcon.vertexBufferIds, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.locateIcon.vertexBufferIds[0]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, sprite.getStride() * 4 * sprite.getVertexCount(), sprite.getVertexBuffer(), GLES20.GL_STATIC_DRAW);
            GLES20.glGenBuffers(1, this.locateIcon.indexBufferIds, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.locateIcon.indexBufferIds[0]);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, (sprite.getVertexCount() - 2) * 6, sprite.getIndexBuffer(), GLES20.GL_STATIC_DRAW);
            // Identity until updateMatrices places the icon.
            Matrix.setIdentityM(this.PositionViewMatrix, 0);
            this.hasLocateIcon = true;
         } else {
            Log.e("UbiMap", "failed to load locate icon");
         }
      }

      // All three GlBuffers are assigned before any decode, so after the first pass this test is
      // false even if a decode failed, and a failed icon stays hidden by its has-flag.
      if(this.startIcon == null || this.endIcon == null || this.highlightIcon == null) {
         this.startIcon = new GlBuffers();
         Bitmap startBitmap = BitmapFactory.decodeFile(MapConfig.getResDir() + "android_start.png");
         if(startBitmap != null) {
            int width = startBitmap.getWidth();
            int height = startBitmap.getHeight();
            float scaleX = MapConfig.getPixelScale();
            float scaleY = MapConfig.getPixelScale();
            CenteredSprite sprite = new CenteredSprite(new TextureRef(startBitmap), new PointF(0.0F, 0.0F), width * scaleX, height * scaleY, 0, 0);
            GLES20.glGenTextures(1, this.startIcon.textureIds, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.startIcon.textureIds[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            pixels = AppUtils.toByteBuffer(startBitmap, true);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLUtils.getInternalFormat(startBitmap), sprite.getTextureWidth(), sprite.getTextureHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            sprite.recycle();
            this.startIcon.color = 0;
            this.startIcon.indexCount = sprite.getVertexCount();
            GLES20.glGenBuffers(1, this.startIcon.vertexBufferIds, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.startIcon.vertexBufferIds[0]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, sprite.getStride() * 4 * sprite.getVertexCount(), sprite.getVertexBuffer(), GLES20.GL_STATIC_DRAW);
            GLES20.glGenBuffers(1, this.startIcon.indexBufferIds, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.startIcon.indexBufferIds[0]);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, (sprite.getVertexCount() - 2) * 6, sprite.getIndexBuffer(), GLES20.GL_STATIC_DRAW);
            // Start icon matrix occupies floats 0 to 15.
            Matrix.setIdentityM(this.StartAndEndViewMatrix, 0);
            this.hasStartIcon = true;
         } else {
            Log.e("UbiMap", "failed to load start icon");
         }

         this.endIcon = new GlBuffers();
         Bitmap endBitmap = BitmapFactory.decodeFile(MapConfig.getResDir() + "android_end.png");
         if(endBitmap != null) {
            int width = endBitmap.getWidth();
            int height = endBitmap.getHeight();
            float scaleX = MapConfig.getPixelScale();
            float scaleY = MapConfig.getPixelScale();
            CenteredSprite sprite = new CenteredSprite(new TextureRef(endBitmap), new PointF(0.0F, 0.0F), width * scaleX, height * scaleY, 0, 0);
            GLES20.glGenTextures(1, this.endIcon.textureIds, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.endIcon.textureIds[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            pixels = AppUtils.toByteBuffer(endBitmap, true);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLUtils.getInternalFormat(endBitmap), sprite.getTextureWidth(), sprite.getTextureHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            sprite.recycle();
            this.endIcon.color = 0;
            this.endIcon.indexCount = sprite.getVertexCount();
            GLES20.glGenBuffers(1, this.endIcon.vertexBufferIds, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.endIcon.vertexBufferIds[0]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, sprite.getStride() * 4 * sprite.getVertexCount(), sprite.getVertexBuffer(), GLES20.GL_STATIC_DRAW);
            GLES20.glGenBuffers(1, this.endIcon.indexBufferIds, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.endIcon.indexBufferIds[0]);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, (sprite.getVertexCount() - 2) * 6, sprite.getIndexBuffer(), GLES20.GL_STATIC_DRAW);
            // End icon matrix occupies floats 16 to 31.
            Matrix.setIdentityM(this.StartAndEndViewMatrix, 16);
            this.hasEndIcon = true;
         } else {
            Log.e("UbiMap", "failed to load end icon");
         }

         this.highlightIcon = new GlBuffers();
         Bitmap highlightBitmap = BitmapFactory.decodeFile(MapConfig.getResDir() + "android_highlight.png");
         if(highlightBitmap != null) {
            int width = highlightBitmap.getWidth();
            int height = highlightBitmap.getHeight();
            float scaleX = MapConfig.getPixelScale();
            float scaleY = MapConfig.getPixelScale();
            CenteredSprite sprite = new CenteredSprite(new TextureRef(highlightBitmap), new PointF(0.0F, 0.0F), width * scaleX, height * scaleY, 0, 0);
            GLES20.glGenTextures(1, this.highlightIcon.textureIds, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.highlightIcon.textureIds[0]);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
            pixels = AppUtils.toByteBuffer(highlightBitmap, true);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLUtils.getInternalFormat(highlightBitmap), sprite.getTextureWidth(), sprite.getTextureHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            sprite.recycle();
            this.highlightIcon.color = 0;
            this.highlightIcon.indexCount = sprite.getVertexCount();
            GLES20.glGenBuffers(1, this.highlightIcon.vertexBufferIds, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.highlightIcon.vertexBufferIds[0]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, sprite.getStride() * 4 * sprite.getVertexCount(), sprite.getVertexBuffer(), GLES20.GL_STATIC_DRAW);
            GLES20.glGenBuffers(1, this.highlightIcon.indexBufferIds, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, this.highlightIcon.indexBufferIds[0]);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, (sprite.getVertexCount() - 2) * 6, sprite.getIndexBuffer(), GLES20.GL_STATIC_DRAW);
            // Highlight icon matrix occupies floats 32 to 47.
            Matrix.setIdentityM(this.StartAndEndViewMatrix, 32);
            this.hasHighlightIcon = true;
         } else {
            Log.e("UbiMap", "failed to load highlight icon");
         }
      }

   }

   /**
    * Creates a dynamic buffer of 4000 bytes, 1000 floats or 500 points; uploadPolyline later
    * replaces its contents.
    */
   private void initPolyline() {
      this.polylineObject = new GlBuffers();
      // Requires the static initializer, which allocates 1024 floats; 1000 of them make the
      // initial 4000-byte dynamic buffer.
      scratchBuffer.position(0);
      scratchBuffer.limit(1000);
      GLES20.glGenBuffers(1, this.polylineObject.vertexBufferIds, 0);
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.polylineObject.vertexBufferIds[0]);
      GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 4000, scratchBuffer, GLES20.GL_DYNAMIC_DRAW);
   }

   /**
    * Returns the shader name, or -1 after logging the compiler message and deleting the shader
    * when compilation fails.
    */
   private int compileShader(int type, String source) {
      int shader = GLES20.glCreateShader(type);
      GLES20.glShaderSource(shader, source);
      GLES20.glCompileShader(shader);
      int[] status = new int[]{0};
      GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
      int result;
      if(status[0] == 0) {
         logError("shader complied failed, " + GLES20.glGetShaderInfoLog(shader));
         GLES20.glDeleteShader(shader);
         result = -1;
      } else {
         result = shader;
      }

      return result;
   }

   /**
    * Stores the program name before linking; on failure it logs, deletes the program and returns
    * false. initShaders does not check the result.
    */
   private boolean linkProgram(int vertexShader, int fragmentShader) {
      this.shaderProgram = GLES20.glCreateProgram();
      GLES20.glAttachShader(this.shaderProgram, vertexShader);
      GLES20.glAttachShader(this.shaderProgram, fragmentShader);
      GLES20.glLinkProgram(this.shaderProgram);
      int[] status = new int[]{0};
      GLES20.glGetProgramiv(this.shaderProgram, GLES20.GL_LINK_STATUS, status, 0);
      if(status[0] == 0) {
         logError("program linked failed" + GLES20.glGetProgramInfoLog(this.shaderProgram));
         GLES20.glDeleteProgram(this.shaderProgram);
         return false;
      } else {
         return true;
      }
   }

   private void initShaders() {
      // Vertex shader multiplies each position by Projection and then ModelView, and passes the
      // colour and texture coordinate through.
      int vertexShader = this.compileShader(GLES20.GL_VERTEX_SHADER, "uniform mat4 ModelView;   \nuniform mat4 Projection;\nattribute vec4 Position;  \nattribute vec4 SourceColor;\nattribute vec2 textureCoor;\nvarying vec4 DestinationColor;\nvarying vec2 textureCoorOut;\nvoid main(){               \n gl_Position = Projection * ModelView * Position; \nDestinationColor =  SourceColor;\ntextureCoorOut = textureCoor;\n}  \n");
      // Fragment shader outputs the texture colour times alpha when useTexture is 1, and the
      // vertex colour otherwise.
      int fragmentShader = this.compileShader(GLES20.GL_FRAGMENT_SHADER, "varying mediump vec4 DestinationColor;\nuniform int useTexture;\nuniform sampler2D Sampler;\nuniform mediump float alpha;\nvarying mediump vec2 textureCoorOut;\nvoid main(void){\nmediump vec4 texcolor = texture2D(Sampler, textureCoorOut);\nif(useTexture == 1){\ngl_FragColor = texcolor * alpha;\n}else{\ngl_FragColor = DestinationColor;}}");
      this.linkProgram(vertexShader, fragmentShader);
      // The program stays current for the life of the context; every uniform upload in this class
      // depends on that.
      GLES20.glUseProgram(this.shaderProgram);
   }

   /**
    * Only the position and texture-coordinate arrays are enabled. Colour stays a constant
    * attribute set with glVertexAttrib4f before each flat draw.
    */
   private void initLocations() {
      this.positionAttrib = GLES20.glGetAttribLocation(this.shaderProgram, "Position");
      this.colorAttrib = GLES20.glGetAttribLocation(this.shaderProgram, "SourceColor");
      this.texCoordAttrib = GLES20.glGetAttribLocation(this.shaderProgram, "textureCoor");
      this.modelViewUniform = GLES20.glGetUniformLocation(this.shaderProgram, "ModelView");
      this.useTextureUniform = GLES20.glGetUniformLocation(this.shaderProgram, "useTexture");
      this.alphaUniform = GLES20.glGetUniformLocation(this.shaderProgram, "alpha");
      GLES20.glEnableVertexAttribArray(this.positionAttrib);
      GLES20.glEnableVertexAttribArray(this.texCoordAttrib);
   }

   private void enableBlend() {
      GLES20.glEnable(GLES20.GL_BLEND);
      // Source factor GL_ONE suits premultiplied colour; since the shader multiplies all four
      // texture channels by alpha, an icon at alpha 0.5 blends at half strength.
      GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
   }

   protected final void uploadModelViewMatrix() {
      GLES20.glUniformMatrix4fv(this.modelViewUniform, 1, false, this.ModelViewMatrix, 0);
   }

   protected final void uploadIdentityMatrix() {
      GLES20.glUniformMatrix4fv(this.modelViewUniform, 1, false, identityMatrix, 0);
   }

   protected final void uploadPositionMatrix() {
      GLES20.glUniformMatrix4fv(this.modelViewUniform, 1, false, this.PositionViewMatrix, 0);
   }

   protected final void setAlpha(float alpha) {
      GLES20.glUniform1f(this.alphaUniform, alpha);
   }

   /**
    * Entry index selects a 16-float slice; entry 2 reads floats 32 to 47.
    */
   protected final void uploadStaticPolygonMatrix(int index) {
      if(this.ModelViewStaticMatrix != null) {
         GLES20.glUniformMatrix4fv(this.modelViewUniform, 1, false, this.ModelViewStaticMatrix, index * 16);
      }

   }

   protected final void uploadStartMatrix() {
      if(this.StartAndEndViewMatrix != null) {
         GLES20.glUniformMatrix4fv(this.modelViewUniform, 1, false, this.StartAndEndViewMatrix, 0);
      }

   }

   protected final void uploadEndMatrix() {
      if(this.StartAndEndViewMatrix != null) {
         GLES20.glUniformMatrix4fv(this.modelViewUniform, 1, false, this.StartAndEndViewMatrix, 16);
      }

   }

   protected final void uploadHighlightMatrix() {
      if(this.StartAndEndViewMatrix != null) {
         GLES20.glUniformMatrix4fv(this.modelViewUniform, 1, false, this.StartAndEndViewMatrix, 32);
      }

   }

   private final void setUseTexture(boolean useTexture) {
      GLES20.glUniform1i(this.useTextureUniform, useTexture?1:0);
   }

   /**
    * Converts a screen drag into map units: times pixel scale, divided by zoom, with y negated
    * because screen y grows downward. A 100-pixel drag at scale 0.002 and zoom 2 moves 0.1 units.
    */
   final synchronized void pan(float dx, float dy) {
      this.translateView(dx * MapConfig.getPixelScale() / this.renderView.zoom, -dy * MapConfig.getPixelScale() / this.renderView.zoom);
   }

   /**
    * Skipped while a rebuild is pending. The delta is rotated by the view rotation so the map
    * follows the finger after the view has turned.
    */
   private final void translateView(float dx, float dy) {
      if(!this.staticDataDirty) {
         float cos = (float)Math.cos(Math.toRadians(this.renderView.rotation));
         float sin = (float)Math.sin(Math.toRadians(this.renderView.rotation));
         // This rotates the delta by minus the view angle; at 90 degrees, a drag of (1, 0) becomes
         // (0, -1).
         Matrix.translateM(this.ModelViewMatrix, 0, dx * cos + dy * sin, cos * dy - dx * sin, 0.0F);
         this.translateStaticPolygonNative();
         this.updateMatrices();
      }

   }

   /**
    * Starts a 30-step scroll of the position icon to a target given in map pixels; it does nothing
    * until map data has loaded.
    */
   final void animateTo(float targetX, float targetY) {
      if(this.isMapDataLoaded) {
         if(this.floorModel != null && this.floorModel.hasMap()) {
            // Follow mode unlocks only on a target with both coordinates above 1, and the flag
            // never returns to false here.
            if(!this.followEnabled && targetX > 1.0F && targetY > 1.0F) {
               this.followEnabled = !this.followEnabled;
            }

            float mapWidth = this.floorModel.getMapWidth();
            float mapHeight = this.floorModel.getMapHeight();
            float scale;
            // For a floor, 2 / mapHeight makes the map's height span the projection's 2 units;
            // otherwise the global pixel scale applies.
            if(this.isPolygonFocused) {
               scale = 2.0F / mapHeight;
            } else {
               scale = MapConfig.getPixelScale();
            }

            // With a 1000 by 1000 map and scale 0.002, target (750, 250) becomes (0.5, 0.5):
            // centred and with y flipped upward.
            float mapX = (targetX - mapWidth / 2.0F) * scale;
            float mapY = (mapHeight / 2.0F - targetY) * scale;
            if(!this.isLocating) {
               this.isLocating = true;
            }

            // Interrupts the previous scroll, whose sleep then throws and ends it partway.
            if(this.scrollTask != null) {
               this.scrollTask.cancel(true);
            }

            this.animationStep = 0;
            // Distance is measured from where the icon is now, so a retarget mid-scroll starts
            // from the partial position.
            this.scrollStepX = (mapX - this.positionCenterPointCache[0]) / 30.0F;
            this.scrollStepY = (mapY - this.positionCenterPointCache[1]) / 30.0F;
            this.isScrolling.set(true);
            // After release the executor is shut down and the scroll is not started.
            if(!this.executor.isShutdown()) {
               this.scrollTask = this.executor.submit(this);
            }
         } else {
            Log.e("UbiMap", "floor data is not loaded yet");
         }

      }
   }

   /**
    * Applies a new heading to the position icon and sets locating once follow mode has been
    * unlocked.
    */
   final void updateHeading(float heading) {
      if(this.followEnabled && !this.isLocating) {
         this.isLocating = true;
      }

      if(this.floorModel != null) {
         // Index 2 is set to the floor's offset angle from north plus the heading given here.
         this.positionCenterPointCache[2] = this.floorModel.getOffsetAngle() + heading;
         this.updateMatrices();
      }

   }

   /**
    * Hides the locate icon from the next frame onward.
    */
   final void clearLocating() {
      this.isLocating = false;
   }

   /**
    * Rejects non-positive factors. After scaling, it translates so the map point captured by
    * setScaleFocus stays under the focus on screen, which makes setScaleFocus a precondition.
    */
   final synchronized void zoom(float scaleX, float scaleY, float scaleZ) {
      if(!this.staticDataDirty) {
         if(scaleX <= 0.0F || scaleY <= 0.0F || scaleZ <= 0.0F) {
            throw new IllegalArgumentException("scale must be positive");
         }

         Matrix.scaleM(this.ModelViewMatrix, 0, scaleX, scaleY, scaleZ);
         // Example: with the anchor at map x 0.2 and the focus now mapping to 0.1, translating by
         // -0.1 brings map point 0.2 back under the focus.
         float[] focus = this.screenToMap(this.scaleFocusX, this.scaleFocusY);
         Matrix.translateM(this.ModelViewMatrix, 0, focus[0] - this.scaleAnchorX, focus[1] - this.scaleAnchorY, 0.0F);
         this.translateStaticPolygonNative();
         this.updateMatrices();
      }

   }

   /**
    * Turns the map about the screen centre and lowers lastPositionCenterPointAngle by the same
    * angle. It calls neither the native step nor updateMatrices.
    */
   final synchronized void rotate(float angle) {
      this.lastPositionCenterPointAngle -= angle;
      Matrix.rotateM(this.ModelViewMatrix, 0, angle, 0.0F, 0.0F, 1.0F);
   }

   /**
    * Records the focus and the map point under it for the next zoom calls, and raises
    * pendingCenterUpdate.
    */
   final void setScaleFocus(float focusX, float focusY) {
      this.scaleFocusX = focusX;
      this.scaleFocusY = focusY;
      float[] anchor = this.screenToMap(this.scaleFocusX, this.scaleFocusY);
      this.scaleAnchorX = anchor[0];
      this.scaleAnchorY = anchor[1];
      this.pendingCenterUpdate = true;
   }

   final void enableHighlightSuppression() {
      this.isHighlightSuppressed = true;
   }

   final void disableHighlightSuppression() {
      this.isHighlightSuppressed = false;
   }

   final void markPositionDirty() {
      this.pendingCenterUpdate = true;
   }

   /**
    * Hit-tests a screen point by mapping it into map coordinates first.
    */
   final MapModel findModelAt(float screenX, float screenY) {
      float[] mapPoint = this.screenToMap(screenX, screenY);
      return this.selectModelAt(mapPoint[0], mapPoint[1]);
   }

   /**
    * Selects the entry hit at a map point and moves the highlight icon to its attach node; a miss
    * clears the selection, and a busy lock leaves the selection as it was and returns null.
    */
   final MapModel selectModelAt(float geoX, float geoY) {
      if(this.floorModel != null && this.mapLock.tryLock()) {
         ModelEntry entry = this.floorModel.hitTest(geoX, geoY);
         this.mapLock.unlock();
         if(entry != null) {
            this.selectedPolygonId = entry.sprite.getVertexBufferId();
            this.showHighlight = true;
            this.setHighlightPosition(entry.model.getAttachNode().x, entry.model.getAttachNode().y);
            return entry.model;
         } else {
            this.selectedPolygonId = -1;
            this.showHighlight = false;
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Requires floorModel to be set. An unknown model returns false and leaves the current
    * selection unchanged.
    */
   final boolean selectModel(MapModel model) {
      ModelEntry entry = this.floorModel.findEntry(model);
      if(entry != null) {
         this.selectedPolygonId = entry.sprite.getVertexBufferId();
         this.showHighlight = true;
         this.setHighlightPosition(entry.model.getAttachNode().x, entry.model.getAttachNode().y);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Search is done entirely by the floor model; floorModel must be set.
    */
   final List findModels(String keyword) {
      return this.floorModel.search(keyword);
   }

   /**
    * In debug mode it times the gap between frames; a 16 ms gap gives 62.5 frames per second.
    */
   private final void updateFps() {
      if(MapConfig.debugMode) {
         if(this.lastFrameTime != -1L) {
            float fps = 1000.0F / (float)(System.currentTimeMillis() - this.lastFrameTime);
            this.lastFrameTime = System.currentTimeMillis();
         } else {
            this.lastFrameTime = System.currentTimeMillis();
         }
      }

   }

   // Maps a screen point to map coordinates through the inverse model-view matrix.
   float[] screenToMap(float screenX, float screenY) {
      float[] result = new float[2];
      // Offsets from the view centre, with y pointing up; on a 1080 by 1920 view, the touch (540,
      // 960) becomes (0, 0) before scaling.
      float offsetX = screenX - this.viewWidth / 2;
      float offsetY = this.viewHeight / 2 - screenY;
      offsetX *= MapConfig.getPixelScale();
      offsetY *= MapConfig.getPixelScale();
      // Inverted on every call, so the result tracks the current pan, zoom and rotation.
      Matrix.invertM(this.inverseMatrix, 0, this.ModelViewMatrix, 0);
      // Only the x and y rows are used, taking z as 0 and w as 1.
      result[0] = this.inverseMatrix[0] * offsetX + this.inverseMatrix[4] * offsetY + this.inverseMatrix[12];
      result[1] = this.inverseMatrix[1] * offsetX + this.inverseMatrix[5] * offsetY + this.inverseMatrix[13];
      return result;
   }

   /**
    * Moves the position by the step values 30 times, 24 ms apart, about 720 ms in all, redrawing
    * after each step.
    */
   public Void runScrollAnimation() {
      while(this.isScrolling.get() && this.animationStep < 30) {
         this.positionCenterPointCache[0] += this.scrollStepX;
         this.positionCenterPointCache[1] += this.scrollStepY;
         this.updateMatrices();
         this.renderView.requestRender();

         try {
            TimeUnit.MILLISECONDS.sleep(24L);
         } catch (InterruptedException interrupted) {
            return null;
         }

         ++this.animationStep;
      }

      return null;
   }

   /**
    * Interrupts any earlier fade thread before starting one bound to the new static arrays.
    */
   void startAnimationThread() {
      if(this.animationThread != null) {
         this.animationThread.interrupt();
      }

      this.animationThread = new PolygonFadeThread(this);
      this.animationThread.start();
   }

   /**
    * Axis-aligned box test between two static entries, using their centres shifted by each entry's
    * matrix translation. Centres 0.3 apart with widths of 0.4 each overlap, since 0.3 <= 0.2 +
    * 0.2.
    */
   final boolean polygonsOverlap(int first, int second) {
      float x1 = this.polygonStaticCenterPointCache[first << 1] + this.ModelViewStaticMatrix[12 + first * 16];
      float y1 = this.polygonStaticCenterPointCache[(first << 1) + 1] + this.ModelViewStaticMatrix[13 + first * 16];
      float x2 = this.polygonStaticCenterPointCache[second << 1] + this.ModelViewStaticMatrix[12 + second * 16];
      float y2 = this.polygonStaticCenterPointCache[(second << 1) + 1] + this.ModelViewStaticMatrix[13 + second * 16];
      float width1 = this.polygonSizes[first << 1];
      float height1 = this.polygonSizes[(first << 1) + 1];
      float width2 = this.polygonSizes[second << 1];
      float height2 = this.polygonSizes[(second << 1) + 1];
      return Math.abs(x1 - x2) <= width1 / 2.0F + width2 / 2.0F && Math.abs(y1 - y2) <= height1 / 2.0F + height2 / 2.0F;
   }

   private final native void translateStaticPolygonNative();

   /**
    * Places the start icon at the model's attach node and runs the native step.
    */
   void setStartModel(MapModel model) {
      this.setStartPosition(model.getAttachNode().x, model.getAttachNode().y);
      logDebug("x = " + model.getAttachNode().x + ",y=" + model.getAttachNode().y);
      this.translateStaticPolygonNative();
   }

   void setEndModel(MapModel model) {
      this.setEndPosition(model.getAttachNode().x, model.getAttachNode().y);
      logDebug("x = " + model.getAttachNode().x + ",y=" + model.getAttachNode().y);
      this.translateStaticPolygonNative();
   }

   /**
    * Writes only x and y of the start triple and shows the icon.
    */
   private void setStartPosition(float x, float y) {
      this.startAndEndCenterPointCache[0] = x;
      this.startAndEndCenterPointCache[1] = y;
      this.showStart = true;
      this.renderView.requestRender();
   }

   private void setEndPosition(float x, float y) {
      this.startAndEndCenterPointCache[3] = x;
      this.startAndEndCenterPointCache[4] = y;
      this.showEnd = true;
      this.renderView.requestRender();
   }

   void setShowStart(boolean show) {
      this.showStart = show;
      this.renderView.requestRender();
   }

   void setShowEnd(boolean show) {
      this.showEnd = show;
      this.renderView.requestRender();
   }

   /**
    * Runs the native step before the redraw request, so the next frame sees the updated static
    * state.
    */
   private void setHighlightPosition(float x, float y) {
      this.startAndEndCenterPointCache[6] = x;
      this.startAndEndCenterPointCache[7] = y;
      this.translateStaticPolygonNative();
      this.renderView.requestRender();
   }

   /**
    * In follow mode it rebuilds the map transform around the position and heading; otherwise it
    * leaves the map alone and places the locate icon.
    */
   private final synchronized void updateMatrices() {
      if(this.isFollowMode) {
         Matrix.setIdentityM(this.ModelViewMatrix, 0);
         // The view turns against heading changes: a heading moving from 30 to 40 degrees lowers
         // the view rotation by 10.
         float angleDelta = this.positionCenterPointCache[2] - this.lastPositionCenterPointAngle;
         this.renderView.rotation -= angleDelta;
         Matrix.rotateM(this.ModelViewMatrix, 0, this.renderView.rotation, 0.0F, 0.0F, 1.0F);
         Matrix.scaleM(this.ModelViewMatrix, 0, this.renderView.zoom, this.renderView.zoom, 1.0F);
         // Rotate, scale, then translate, so the position lands at the screen centre before zoom
         // and rotation act.
         Matrix.translateM(this.ModelViewMatrix, 0, -this.positionCenterPointCache[0], -this.positionCenterPointCache[1], 0.0F);
         this.lastPositionCenterPointAngle = this.positionCenterPointCache[2];
         this.translateStaticPolygonNative();
      } else {
         float[] screenPoint = new float[4];
         Matrix.setIdentityM(this.PositionViewMatrix, 0);
         float cos = (float)Math.cos(Math.toRadians(this.positionCenterPointCache[2] + this.renderView.rotation));
         float sin = (float)Math.sin(Math.toRadians(this.positionCenterPointCache[2] + this.renderView.rotation));
         // Places the icon at the position after ModelViewMatrix, then rotates it by heading plus
         // view rotation, so it points the same way on the map whatever the view angle.
         Matrix.multiplyMV(screenPoint, 0, this.ModelViewMatrix, 0, new float[]{this.positionCenterPointCache[0], this.positionCenterPointCache[1], 0.0F, 1.0F}, 0);
         float x = screenPoint[0];
         float y = screenPoint[1];
         // Column-major 2D rotation in the upper-left block, with the translation in slots 12 and
         // 13.
         this.PositionViewMatrix[0] = cos;
         this.PositionViewMatrix[1] = sin;
         this.PositionViewMatrix[4] = -sin;
         this.PositionViewMatrix[5] = cos;
         this.PositionViewMatrix[12] = x;
         this.PositionViewMatrix[13] = y;
      }

   }

   /**
    * Stops new scroll tasks and frees native state; the finalizer also calls this.
    */
   final void release() {
      if(!this.executor.isShutdown()) {
         this.executor.shutdown();
      }

      this.destroyNative();
   }

   final native void destroyNative();

   /**
    * Requires floorModel. A route shorter than PathGraph.INFINITY is kept for upload on the next
    * frame and makes the route visible; otherwise nothing changes and false returns.
    */
   final boolean findRoute(MapModel fromModel, MapModel toModel) {
      Path path = this.floorModel.findRoute(fromModel, toModel);
      if(path.getDistance() < PathGraph.INFINITY) {
         logDebug(path.toString());
         this.pendingVertices = path.getPoints();
         // Flip sets the limit to the floats written and rewinds to 0, which uploadPolyline
         // depends on.
         this.pendingVertices.flip();
         this.drawPolyline = true;
         this.pendingPolylineUpload = true;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Converts the start point from map pixels with the same 2 / mapHeight scale that animateTo
    * uses for floors, then routes from there to the model.
    */
   final boolean findPathTo(float x, float y, MapModel destinationModel) {
      if(this.floorModel != null && this.floorModel.hasMap()) {
         float mapWidth = this.floorModel.getMapWidth();
         float mapHeight = this.floorModel.getMapHeight();
         float scale = 2.0F / mapHeight;
         float mapX = (x - mapWidth / 2.0F) * scale;
         float mapY = (mapHeight / 2.0F - y) * scale;
         Path path = this.floorModel.findRouteFromPoint(new PlanePoint(mapX, mapY), destinationModel);
         if(path.getDistance() < PathGraph.INFINITY) {
            logDebug(path.toString());
            this.pendingVertices = path.getPoints();
            this.pendingVertices.flip();
            this.drawPolyline = true;
            this.pendingPolylineUpload = true;
            return true;
         } else {
            return false;
         }
      } else {
         Log.e("UbiMap", "floor is not ready");
         return false;
      }
   }

   /**
    * Hides the route and the start and end icons; the highlight and the uploaded buffer stay as
    * they are.
    */
   final void clearRoute() {
      this.drawPolyline = false;
      this.showEnd = false;
      this.showStart = false;
   }

   /**
    * Ignored until followEnabled has latched.
    */
   final void setFollowMode(boolean followMode) {
      if(this.followEnabled) {
         this.isFollowMode = followMode;
      }

   }

   /**
    * Folds the locate icon's transform into the map transform by multiplying its inverse in, then
    * resets the icon matrix and syncs the stored angle.
    */
   final void applyFollow() {
      if(this.isFollowMode) {
         float[] inverted = new float[16];
         Matrix.invertM(inverted, 0, this.PositionViewMatrix, 0);
         float[] combined = new float[16];
         Matrix.multiplyMM(combined, 0, inverted, 0, this.ModelViewMatrix, 0);
         this.ModelViewMatrix = combined;
         this.renderView.rotation -= this.positionCenterPointCache[2] - this.lastPositionCenterPointAngle;
         this.translateStaticPolygonNative();
         Matrix.setIdentityM(this.PositionViewMatrix, 0);
         this.lastPositionCenterPointAngle = this.positionCenterPointCache[2];
      }

   }

   @Override
   protected void finalize() {
      try {
         super.finalize();
         // Release runs after the superclass finalizer and shuts down the executor and the native
         // state.
         this.release();
      } catch (Throwable thrown) {
         // Rethrows any failure unchanged, even checked ones, which finalize cannot declare.
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public Object call() {
      // Executor entry point; it returns null once the scroll finishes or is interrupted.
      return this.runScrollAnimation();
   }

   // Rethrows a checked throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // Erased cast lets a checked throwable pass as unchecked; the return type only lets callers
      // write throw.
      throw (T) thrown;
   }

   static {
      // Native library loads and initializes before any instance exists; the scratch buffer and
      // identity matrix are then ready for the first surface.
      System.loadLibrary("ubimap");
      initNative();
      scratchBuffer = FloatBuffer.allocate(1024);
      identityMatrix = new float[16];
      Matrix.setIdentityM(identityMatrix, 0);
   }
}
