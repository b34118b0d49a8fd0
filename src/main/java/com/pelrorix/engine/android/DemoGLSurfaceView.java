/*
 * Hosts the game's OpenGL ES 2.0 surface, attaching an AndroidRenderer and turning touch events
 * into native input calls. Down, up and move events go to AndroidInput with action codes 0, 2 and
 * 1, plus the pointer count and id. A move with exactly two pointers goes to sendPinchInput
 * instead, carrying the change in finger spacing since the previous event and a midpoint scaled to
 * a 1280x768 space. That scaling divides by sw and sh, which only getScreenResolution fills, so it
 * must run before the first pinch.
 */
package com.pelrorix.engine.android;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGL10;

class DemoGLSurfaceView extends CustomGLSurfaceView
{
    AndroidRenderer mRenderer;
    /**
     * oldSpace holds the finger spacing from the last down or move, so each pinch sends the change
     * since then. MidX and MidY hold the latest pinch midpoint in view pixels.
     */
    float newSpace,oldSpace,MidX, MidY;
    /**
     * Display size set by getScreenResolution and used as the pinch-scaling divisors; both are 0
     * until it runs.
     */
    int sw,sh;
    private int mActivePointerId;
    private static String TAG = "HoEngine";
    public static native void adsAndroid(int i);

    public static native void AndroidInput(float x, float y, int action, int pointerCount, int pointerId);

    public static native void sendPinchInput(float pinchDelta, float MidXCenter, float MidYCenter, float xTpp0, float yTpp0, float xTpp1, float yTpp1);

    public DemoGLSurfaceView(Context context)
    {
        super(context);
        init(false, 0, 0);
    }

    private void init(boolean translucent, int depth, int stencil)
    {
        if (translucent) {
            this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }

        // Requests an ES 2.0 context. This and the config chooser must be set before setRenderer.
        setEGLContextClientVersion(2);

        // Asks for 5-6-5 RGB colour with no alpha, a 16-bit depth buffer and an 8-bit stencil
        // buffer.
        setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        mRenderer = new AndroidRenderer();
        setRenderer(mRenderer);
    }

    private static void checkEglError(String s, EGL10 egl)
    {
        int error;
        // Loops because EGL can hold several pending errors; each eglGetError call returns one and
        // clears it.
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS)
        {
            Log.e(TAG, String.format("%s: EGL error: 0x%x", s, error));

        }
    }

    /**
     * Distance between the first two pointers, or 0 with fewer than two. For example, (100,100)
     * and (400,500) give sqrt(300²+400²) = 500.
     */
    private float spacing(MotionEvent event) {
        float x=0,y=0;
        if (event.getPointerCount()>= 2 ) {
            x = event.getX(0) - event.getX(1);
            y = event.getY(0) - event.getY(1);

        }
        return (float) Math.sqrt(x * x + y * y);
    }

    public void getScreenResolution()
    {
        WindowManager wm = (WindowManager) MainActivity._Instance.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        this.sw=width;
        this.sh=height;





    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        boolean retValue=true;
        int pointerIndex;
        int action = e.getActionMasked();
        int actionIndex = e.getActionIndex();



        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                // Spacing is recorded at each down so the first move measures the pinch from here;
                // with a single finger it is 0.
                oldSpace = spacing(e);
                mActivePointerId = e.getPointerId(0);
                // The id of the pointer that changed replaces the index-0 id just read, so the
                // call reports the finger that went down.
                mActivePointerId = e.getPointerId(actionIndex);
                pointerIndex = e.findPointerIndex(mActivePointerId);
                AndroidInput(e.getX(pointerIndex), e.getY(pointerIndex), 0, e.getPointerCount(),mActivePointerId);
                break;
            case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                mActivePointerId = e.getPointerId(actionIndex);
                pointerIndex = e.findPointerIndex(mActivePointerId);
                // Sends action 2 for the finger that lifted, using its own id.
                AndroidInput(e.getX(pointerIndex), e.getY(pointerIndex), 2, e.getPointerCount(),mActivePointerId);
                break;

            case MotionEvent.ACTION_MOVE:
                mActivePointerId = e.getPointerId(0);

                newSpace = spacing(e);
                // Exactly two pointers means a pinch; one pointer, or three or more, gets
                // per-pointer move input.
                if (e.getPointerCount() == 2){
                    float PinchDelta= newSpace-oldSpace;
                    MidX=((e.getX(0)+e.getX(1))/2);
                    // For example, on a 1920x1080 display a midpoint of (960, 540) becomes (640,
                    // 384) in game space. The raw coordinates of both pointers go along too.
                    MidY=((e.getY(0)+e.getY(1))/2);
                    // pinch center scaled to the 1280x768 game space
                    sendPinchInput(PinchDelta,  MidX/sw*1280 ,  MidY/sh*768, e.getX(0), e.getY(0), e.getX(1), e.getY(1));


                }  else
                {
                    // Each pointer is sent with action 1 and its own id, so the engine sees every
                    // finger's position.
                    for (int i = 0; i < e.getPointerCount(); ++i)
                    {
                        mActivePointerId = e.getPointerId(i);
                        pointerIndex = e.findPointerIndex(mActivePointerId);
                        AndroidInput(e.getX(pointerIndex), e.getY(pointerIndex), 1, e.getPointerCount(),mActivePointerId);
                    }

                }
                // oldSpace is updated on every move, pinch or not, so the next delta is measured
                // from this event.
                oldSpace = newSpace;
                break;
            default:
                // Other actions, such as cancel, go to the base class, and its return value is
                // passed back.
                retValue = super.onTouchEvent(e);
        }
        return retValue;
    }
}
