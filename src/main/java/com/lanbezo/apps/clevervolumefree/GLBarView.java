/*
 * Renders one vertical bar per entry of MainActivity.amplitudes with OpenGL ES 1.x, acting as its
 * own renderer. onSurfaceChanged stores the surface size and builds the bar geometry once for the
 * current numAmplitudes: the x positions and bottom corners of every bar, and the triangle
 * indices. onDrawFrame then only rewrites the top y values of each bar from the latest amplitudes,
 * copies the arrays into native buffers and draws. It finally sleeps to hold a frame period of
 * BarView.barRefreshTime. setColors supplies the background and bar colours read on each frame.
 */
package com.lanbezo.apps.clevervolumefree;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLBarView extends GLSurfaceView implements GLSurfaceView.Renderer {

    int colorBar, colorBackground, width, height;
    float[] vertices;
    short[] indices;
    byte[] colors;
    long deltaTime;


    long time = 0;

    public GLBarView (Context context) {
        super (context);
        this.setRenderer(this);
    }

    public GLBarView (Context context, AttributeSet attributeSet) {
        super (context, attributeSet);
        this.setRenderer(this);
    }
    public void setColors (int colorBar, int colorBackground) {
        this.colorBar = colorBar;
        this.colorBackground = colorBackground;
    }

    public void onDrawFrame (GL10 gl) {
        long time =System.currentTimeMillis();
        float r =Color.red (colorBackground) / 255.0f;
        float g =Color.green (colorBackground) / 255.0f;
        float b =Color.blue (colorBackground) / 255.0f;
        gl.glViewport(0, 0, width, height);
        gl.glClearColor(r, g, b, 1);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity ();
        // Maps pixel coordinates directly with the origin in the lower-left corner, so y grows
        // upward and bars stand on the bottom edge.
        gl.glOrthof(0, width,0,height,1, -1);
        r =Color.red (colorBar) / 255.0f;
        g =Color.green (colorBar) / 255.0f;
        b =Color.blue (colorBar) / 255.0f;
        gl.glColor4f(r, g, b, 1);

        gl.glEnableClientState (GL10.GL_VERTEX_ARRAY);



        // Relies on onSurfaceChanged having allocated vertices for the same numAmplitudes;
        // GLSurfaceView calls it before the first frame.
        for(int i =0; i<MainActivity.numAmplitudes; i++) {
            // Elements 5 and 7 are the y of the top-right and top-left corners. The height is the
            // amplitude as a fraction of the active profile's constant, e.g. 17500 / 35000 on an
            // 800 pixel surface gives 400.
            vertices[i*8 +5] = MainActivity.amplitudes.get(i)/MainActivity.profiles.get(MainActivity.actualProfile).constant*height;
            vertices[i*8 +7] = MainActivity.amplitudes.get(i)/MainActivity.profiles.get(MainActivity.actualProfile).constant*height;
        }

        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length*6*(vertices.length/8));
        vbb.order(ByteOrder.nativeOrder());
        FloatBuffer vertexBuffer = vbb.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.flip();
        vertexBuffer.position(0);

        ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length*2);
        ibb.order(ByteOrder.nativeOrder());
        ShortBuffer indexBuffer = ibb.asShortBuffer();
        indexBuffer.put(indices);
        indexBuffer.flip();
        indexBuffer.position(0);

        gl.glVertexPointer (2, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glDrawElements(GL10.GL_TRIANGLES, (vertices.length/8)*6,
                GL10.GL_UNSIGNED_SHORT, indexBuffer);


        long now = System.currentTimeMillis();
        // The local time shadows the field, so this measures only the current call: if drawing
        // took 12 ms the thread sleeps 50 - 12 = 38 ms, and a frame slower than 50 ms sleeps zero.
        deltaTime = BarView.barRefreshTime -(now-time);
        if(deltaTime <0)
            deltaTime =0;
        try {
            Thread.sleep(deltaTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        this.time = System.currentTimeMillis();
    }

    public void onSurfaceChanged (GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;

        // Eight floats per bar: four corners as x, y in the order bottom-left, bottom-right,
        // top-right, top-left.
        vertices = new float[MainActivity.numAmplitudes*8];

        for (int i =0; i<MainActivity.numAmplitudes; i++){
            vertices[i*8] = i*((float)width/MainActivity.numAmplitudes);
            vertices[i*8 +1] = 0;
            // The right edge is two slots from the left, so each bar spans 2 * width /
            // numAmplitudes; e.g. width 400 and 100 amplitudes put bar 3 between x 12 and 20.
            vertices[i*8 +2] = (i+2)*((float)width/MainActivity.numAmplitudes);
            vertices[i*8 +3] = 0;
            vertices[i*8 +4] = (i+2)*((float)width/MainActivity.numAmplitudes);
            vertices[i*8 +6] = i*((float)width/MainActivity.numAmplitudes);
        }


        indices = new short[MainActivity.numAmplitudes*6];
        // For bar k, i is 6k and (i*4)/6 is 4k, its first corner; the two triangles are
        // bottom-left, top-left, bottom-right and bottom-right, top-left, top-right. Indices are
        // shorts, so 4 * numAmplitudes must stay at most 32768.
        for (int i =0; i < indices.length; i+=6) {

            indices[i] = (short)((i*4)/6);
            indices[i + 1] = (short)((i*4)/6 +3);
            indices[i + 2] = (short)((i*4)/6 +1);

            indices[i + 3] = (short)((i*4)/6 +1);
            indices[i + 4] = (short)((i*4)/6 + 3);
            indices[i + 5] = (short)((i*4)/6 + 2);
        }


        colors = new byte[vertices.length*2];
        for (int i =0; i < colors.length; i+=4) {
            colors[i]   =(byte)Color.red(colorBar);
            colors[i+1] =(byte)Color.green(colorBar);
            colors[i+2] =(byte)Color.blue(colorBar);
            colors[i+3] = -1;
        }
    }

    public void onSurfaceCreated (GL10 gl, EGLConfig config) {
        time = System.currentTimeMillis();
    }
}
