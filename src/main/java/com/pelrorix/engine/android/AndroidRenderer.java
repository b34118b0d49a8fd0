/*
 * Drives the native engine from the GL thread. Surface creation calls nativeInit, size changes
 * call nativeResize with the longer side first, and each frame passes the newsletter flag to
 * native code before nativeRender. The static screenshot flag is set by setScreen from any thread.
 * It makes the next frame read the framebuffer back into an RGB_565 bitmap, save it as a PNG in
 * the external Pictures folder, and ask the media scanner to index it. The static keyboard helpers
 * and the gallery broadcast reach the UI through MainActivity._Instance, so that activity must
 * exist before they run.
 */
package com.pelrorix.engine.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgSplash;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class AndroidRenderer implements GLSurfaceView.Renderer
{
    public GLSurfaceView mGLView;
    /**
     * Set by setScreen and cleared by onDrawFrame once the bitmap is built. Because it is static,
     * one request captures exactly one drawn frame.
     */
    public static Boolean screenshot = false;
    /**
     * Last size passed to onSurfaceChanged, stored unswapped so glReadPixels covers the whole
     * framebuffer in its own orientation.
     */
    public int width = 0,height=0;
    /**
     * Most recent capture; each new screenshot replaces it.
     */
    public Bitmap lastScreenshot;

    private static native void nativeInit();
    private static native void nativeResize(int w, int h);
    private static native void nativeRender();
    private static native void nativeDone();

	/**
	 * Instance native method, unlike the static ones above. It is called every frame with the 1 or
	 * 0 from getNewsletterSent.
	 */
	public native void nativeSpash (int newsletterSent);

    /**
     * Only raises the flag. The capture itself happens on the GL thread during the next
     * onDrawFrame, so the caller gets nothing back here.
     */
    public static void setScreen() {
        screenshot=true;

    }

    public static void CloseKeyBoard() {

    }

    /**
     * Runs on the calling thread, unlike OpenKeyBoardConsole, which posts its work to the UI
     * thread.
     */
    public static void CloseKeyBoardConsole() {
        InputMethodManager imm = (InputMethodManager) MainActivity._Instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(MainActivity._Instance.getWindow().getDecorView().getWindowToken(), 0);
    }

    public static void OpenKeyBoardConsole() {

        // Posted to the UI thread because the static call may arrive from the GL thread.
        MainActivity._Instance.runOnUiThread(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) MainActivity._Instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(MainActivity._Instance.getWindow().getDecorView(), 0);

            }
        });

    }

    public static void OpenKeyBoard(int key )
    {
				
				MainActivity._Instance.KeyboardTextField(key);
    }






    public void onDrawFrame(GL10 gl)
    {
        try
        {
		  // The newsletter state is pushed before rendering so this frame draws with the current
		  // value. It also rewrites the newsletter setting on every frame.
		  nativeSpash(getNewsletterSent());
	          nativeRender();	         
		
            if(screenshot)
            {
                // Four bytes per RGBA pixel: for example, 1280x720 gives 921,600 pixels and a
                // 3,686,400-byte buffer.
                int screenshotSize =width * height;
                ByteBuffer bb = ByteBuffer.	allocateDirect(screenshotSize * 4);
                bb.order(ByteOrder.nativeOrder());
                gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA,
                        GL10.GL_UNSIGNED_BYTE, bb);
                int pixelsBuffer[] = new int[screenshotSize];
                // Each four-byte pixel is read as one int in native byte order. The channel order
                // this yields is what the swap loop below adjusts.
                bb.asIntBuffer().get(pixelsBuffer);
                bb = null;
                Bitmap bitmap = Bitmap.createBitmap(width, height,
                        Bitmap.Config.RGB_565);
                // The offset screenshotSize - width with a stride of -width starts at the last row
                // and walks upward. This flips the image, because GL rows start at the bottom.
                bitmap.setPixels(pixelsBuffer, screenshotSize - width, -width, 0, 0, width, height);
                pixelsBuffer = null;

                short sBuffer[] = new short[screenshotSize];
                ShortBuffer sb = ShortBuffer.wrap(sBuffer);
                bitmap.copyPixelsToBuffer(sb);

                //Making created bitmap (from OpenGL points) compatible with Android bitmap
                for (int i = 0; i < screenshotSize; ++i) {
                    short v = sBuffer[i];
                    // Exchanges the 5-bit fields at bits 0-4 and 11-15 and keeps the 6-bit middle
                    // field, swapping red and blue in each RGB_565 pixel. For example, 0x001F
                    // becomes 0xF800.
                    sBuffer[i] = (short) (((v&0x1f) << 11) | (v&0x7e0) | ((v&0xf800) >> 11));
                }
                // copyPixelsToBuffer left the position at the end of the buffer. Without the
                // rewind, copyPixelsFromBuffer would read from the end.
                sb.rewind();
                bitmap.copyPixelsFromBuffer(sb);
                lastScreenshot = bitmap;
                screenshot=false;

                Random rand = new Random();

                // The file name takes a random number from 0 to 99999; for example, n = 42 gives
                // HE842.png.
                int n = rand.nextInt(100000);
                Log.d("HoEngine","Generated : " + n );

                String ExternalStorageDirectoryPath = Environment.getExternalStorageDirectory().toString();

                String path = ExternalStorageDirectoryPath + "/Pictures/HE8" +n + ".png";
                // Creates the Pictures folder only when it is absent. mkdir makes a single level,
                // and its failure is only printed, so a failed create surfaces as the
                // FileNotFoundException below.
                if(!(new File(Environment.getExternalStorageDirectory().toString() + "/Pictures/")).exists()){
                    File dir = new File(Environment.getExternalStorageDirectory().toString() + "/Pictures/");

                    try
                    {
                        dir.mkdir();

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }


                Log.d("HoEngine", "takeScreenShoot Path: " + path);

                FileOutputStream mediaIn;
                Bitmap bmp = lastScreenshot;

                try {
                    mediaIn = new FileOutputStream(new File(path));

                    // The quality value has no effect on PNG, which is lossless.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, mediaIn);
                    galleryAddPic(path);

                    mediaIn.flush();
                    mediaIn.close();


                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }



            }
        } catch (Exception e)
        {
            // Any exception from the native calls or the capture is printed and swallowed so
            // drawing continues. If it happens before the flag is cleared, the next frame tries
            // the capture again.
            e.printStackTrace();
        }
    }
    /**
     * Sends a media-scanner broadcast from the activity so the saved PNG gets indexed by the
     * device's media store.
     */
    private void galleryAddPic(String mCurrentPhotoPath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        MainActivity._Instance.sendBroadcast(mediaScanIntent);
    }

    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        try
        {
            this.height=height;
            this.width=width;
            // Native code always gets the longer side first, so a 720x1280 portrait surface is
            // reported as 1280x720. The width and height fields stay unswapped for screenshots.
            if(height>width)
            {
                nativeResize(height, width);
                MainActivity._Instance.setAutoOrientationEnabled();
            }
            else
            {
                nativeResize(width, height);
                MainActivity._Instance.setAutoOrientationEnabled();
            }
        }
        catch(Exception e)
        {
            System.out.println("nativeResize error");
        }
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {

        // Gives the GL thread a Looper only if it has none, since Looper.prepare throws when one
        // already exists. This keeps a second surface creation from failing here.
        if (Looper.myLooper() == null)
            Looper.prepare();
        try
        {
            // Any exception is swallowed, so rendering goes on even if init failed.
            nativeInit();
        }
        catch(Exception e)
        {

        }
    }



    /**
     * Returns 1 when the bfg splash reports the newsletter was sent and 0 otherwise. On each call
     * it writes the matching boolean to the newsletter_subscribed setting.
     */
    public static int  getNewsletterSent() {
		int ret ;	
		if (bfgSplash.getNewsletterSent()){
			ret = 1;
			bfgSettings.set("newsletter_subscribed", true);	
			
		} else if (!bfgSplash.getNewsletterSent()) {
			ret = 0; 
			bfgSettings.set("newsletter_subscribed", false); 
		} else {
			ret = 5;
		}
               
	   return ret ;

    }
}
