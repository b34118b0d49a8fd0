/*
 * Plays a slideshow of drawable logos whose names arrive as a list in the launching intent.
 * onCreate shows the image at miCurrentImage and posts this Runnable; each run calls updateBitmap,
 * which advances the index and either finishes or slides a new view in from the right while the
 * current one slides out to the left. onAnimationEnd rotates the view roles and posts the next
 * run, so images change every kTimePerImage plus kAnimTime milliseconds. A full-screen button
 * skips to the end, and onDestroy posts a completion notification.
 */
package com.telvator.bfglib;

import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.view.View.OnClickListener;

import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.List;

public class bfgBrandingViewController extends bfgActivity implements OnClickListener , Runnable, AnimationListener
{
	public static final String BFGBRANDING_BRANDING_RULES = "branding";
    public static final String BFGBRANDING_NOTIFICATION_COMPLETED    = "BFGBRANDING_NOTIFICATION_COMPLETED";
    public static final String BRANDING_LIST_EXTRA_KEY = "brandingList";
    
	private final static int kAnimTime = 1000;
	private final static int kTimePerImage = 500;

	private final static String kSavedStateCurrentImage = "kSavedStateCurrentImage";

	/**
	 * Drawable resource names, one per slide; the name "bfg_logo" gets a blue background with
	 * padding, all others black.
	 */
	private List<String> brandinglist;
	private Handler mHandler;
	/**
	 * Index of the shown image; updateBitmap increments it before use, so reaching
	 * brandinglist.size() ends the slideshow.
	 */
	private int miCurrentImage;
	private Button killbutton;
	private TranslateAnimation mAnimIn;
	private TranslateAnimation mAnimOut;
	/**
	 * The three views rotate roles; previousImage stays in the layout until the next updateBitmap
	 * removes it.
	 */
	private ImageView currentImage;
	private ImageView previousImage;
	private ImageView nextImage;
	private LayoutParams defaultParams;

	public void complete()
	{
		finish();
		overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		mAnimIn.reset();
		mAnimOut.reset();

		nextImage.setAnimation( null );
		currentImage.setAnimation( null );

		previousImage = currentImage;
		currentImage = nextImage;
		nextImage = null;

		// Schedules the next transition only after the slide finishes, so transitions never
		// overlap.
		mHandler.postDelayed( this, kTimePerImage );
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}

	@Override
	public void onClick(View v)
	{
		//go to the last image, then finish the activity
		if( mHandler != null )
		{
			// Drops any pending delayed run so the slideshow does not advance twice.
			mHandler.removeCallbacks( this );
			// updateBitmap increments before testing, so with three images the index goes 3 to 4,
			// which is at least 3, and complete() runs at once.
			miCurrentImage = brandinglist.size();
			mHandler.post( this );
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		miCurrentImage = 0;
		if( savedInstanceState != null )
		{
			// A restored index is clamped below zero here and above the list end further down.
			miCurrentImage = savedInstanceState.getInt( kSavedStateCurrentImage );
			if( miCurrentImage < 0 )
			{
				miCurrentImage = 0;
			}
		}

		mHandler = new Handler();

		Bundle extras = getIntent().getExtras();
		if( extras != null )
		{
			brandinglist = (List<String>) extras.getSerializable( BRANDING_LIST_EXTRA_KEY );
		}
		
		if( brandinglist == null )
		{
			//that's bad. Finish.
			finish();
			return;
		}

		// Keeps a restored index inside the list, e.g. a saved 5 with three images becomes 2.
		if( miCurrentImage > brandinglist.size() - 1 )
		{
			miCurrentImage = brandinglist.size() - 1;
		}

		defaultParams = new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );

		try
		{
			if( brandinglist.get( miCurrentImage ) == null )
			{
				finish();
				return;
			}

			currentImage = new ImageView( this );
			setBrandingLogo( currentImage, miCurrentImage );

			currentImage.invalidate();

			addContentView( currentImage , defaultParams );
		}
		catch( ArrayIndexOutOfBoundsException e )
		{
			finish();
			return;
		}

		// A button with no background covering the whole screen catches taps on any slide.
		killbutton = new Button(this);
		killbutton.setBackgroundResource( 0 );
		killbutton.setOnClickListener( this );
		addContentView( killbutton , defaultParams );

		// Starts the timer; the first image is shown without an animation.
		mHandler.postDelayed( this, kTimePerImage );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if( mHandler != null )
		{
			// Prevents a queued run from touching views after the activity is gone.
			mHandler.removeCallbacks( this );
			mHandler = null;
		}

		// inform anyone who is waiting that we are done
		NSNotificationCenter notificationcenter =
                NSNotificationCenter.defaultCenter();

		if( notificationcenter != null )
		{
			NSNotification notification =
                    NSNotification.notificationWithName( BFGBRANDING_NOTIFICATION_COMPLETED , null );
			// Posted however the activity ended, including the early finish() paths in onCreate.
			notificationcenter.postNotification( notification, 0 );
		}
	}

	public void onSaveInstanceState( Bundle outParams )
	{
		super.onSaveInstanceState( outParams );
		outParams.putInt( kSavedStateCurrentImage , miCurrentImage );
	}

	@Override
	public void run()
	{
		updateBitmap();
	}

	public void setBrandingLogo( ImageView imageView, int brandinglist_index )
	{
		int background = 0;
		
		imageView.setScaleType( ScaleType.CENTER_INSIDE );
		
		if( brandinglist.get( brandinglist_index ).equalsIgnoreCase( "bfg_logo" ) )
		{
	        background = bfgUtils.getColorFromRes( "bfgblue" );
	        imageView.setBackgroundColor( background );
	        imageView.setPadding( 50, 60, 50, 40 );
		}
		else
		{
	        background = bfgUtils.getColorFromRes( "black" );
	        imageView.setBackgroundColor( background );
		}

		// Resolves the drawable by name at runtime from the list entry.
		int resource_id = bfgUtils.getResourceId( bfgManager.getBaseContext() , "drawable" , brandinglist.get( brandinglist_index ) );		
		imageView.setImageResource( resource_id );
	}

	public void updateBitmap()
	{
		// Advances first, e.g. index 1 with two images becomes 2, reaches the size and finishes.
		miCurrentImage++;

		if( miCurrentImage >= brandinglist.size() )
		{
			complete();
			return;
		}

		// Removes the view that slid out during the previous transition and clears its image.
		if( previousImage != null )
		{
			((ViewGroup)previousImage.getParent()).removeView( previousImage );
			previousImage.setImageBitmap(null);
			previousImage = null;
		}

		nextImage = new ImageView( this );

		setBrandingLogo( nextImage, miCurrentImage );

		addContentView( nextImage , defaultParams );

		//move the killbutton to the front
		((ViewGroup)killbutton.getParent()).removeView( killbutton );
		addContentView( killbutton , defaultParams );

		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();

		// Moves from one screen width to the right back to its place, while mAnimOut moves the old
		// view one width to the left.
		mAnimIn = new TranslateAnimation( width, 0, 0, 0 );
		mAnimIn.setDuration( kAnimTime );
		mAnimIn.setAnimationListener( this );		
		mAnimIn.setRepeatCount( 0 );

		mAnimOut = new TranslateAnimation( 0, -width, 0, 0 );
		mAnimOut.setDuration( kAnimTime );
		mAnimOut.setRepeatCount( 0 );

		nextImage.startAnimation( mAnimIn );
		currentImage.startAnimation( mAnimOut );
	}

};
