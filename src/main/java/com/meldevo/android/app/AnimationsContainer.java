/*
 * Holds one shared ping-pong list of frame resources and plays frame-sequence animations into an
 * ImageView. Each animation posts a self-rescheduling runnable on a Handler and, where the
 * platform allows, decodes every frame into one reusable bitmap. An animation runs from start()
 * until stop() is called or its ImageView is collected, then notifies an optional listener.
 * blinkText loops a text view between fading out and fading in.
 */
package com.meldevo.android.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.meldevo.android.R;

import java.lang.ref.SoftReference;

public class AnimationsContainer {
	/**
	 * Frames per second for createMayorinoAnim; at 30 the frame delay is 1000 / 30 = 33 ms by
	 * integer division.
	 */
	public static int DEFAULT_FPS = 30;
	
	/**
	 * Lazily created by getInstance, which does not synchronize.
	 */
	private static AnimationsContainer mInstance;
	/**
	 * Frames 1 to 58, then 58 back to 1, for 116 entries. Frame 58 shows twice in the middle and
	 * frame 1 twice across the wrap. At 30 fps one loop lasts 116 × 33 ms ≈ 3.8 s.
	 */
	private int[] mMayorinoAnimFrames;

	private AnimationsContainer() {
		// Mayorino Animation Frames Resource Id's
		mMayorinoAnimFrames = new int[] {
				R.drawable.mayorino1, R.drawable.mayorino2, R.drawable.mayorino3, R.drawable.mayorino4,
				R.drawable.mayorino5, R.drawable.mayorino6, R.drawable.mayorino7, R.drawable.mayorino8,
				R.drawable.mayorino9, R.drawable.mayorino10, R.drawable.mayorino11, R.drawable.mayorino12,
				R.drawable.mayorino13, R.drawable.mayorino14, R.drawable.mayorino15, R.drawable.mayorino16, 
				R.drawable.mayorino17, R.drawable.mayorino18, R.drawable.mayorino19, R.drawable.mayorino20,
				R.drawable.mayorino21, R.drawable.mayorino22, R.drawable.mayorino23, R.drawable.mayorino24,
				R.drawable.mayorino25, R.drawable.mayorino26, R.drawable.mayorino27, R.drawable.mayorino28,
				R.drawable.mayorino29, R.drawable.mayorino30, R.drawable.mayorino31, R.drawable.mayorino32,
				R.drawable.mayorino33, R.drawable.mayorino34, R.drawable.mayorino35, R.drawable.mayorino36,
				R.drawable.mayorino37, R.drawable.mayorino38, R.drawable.mayorino39, R.drawable.mayorino40,
				R.drawable.mayorino41, R.drawable.mayorino42, R.drawable.mayorino43, R.drawable.mayorino44, 
				R.drawable.mayorino45, R.drawable.mayorino46, R.drawable.mayorino47, R.drawable.mayorino48, 
				R.drawable.mayorino49, R.drawable.mayorino50, R.drawable.mayorino51, R.drawable.mayorino52,
				R.drawable.mayorino53, R.drawable.mayorino54, R.drawable.mayorino55, R.drawable.mayorino56,
				R.drawable.mayorino57, R.drawable.mayorino58, 
				R.drawable.mayorino58, R.drawable.mayorino57, R.drawable.mayorino56,
				R.drawable.mayorino55, R.drawable.mayorino54, R.drawable.mayorino53, R.drawable.mayorino52,
				R.drawable.mayorino51, R.drawable.mayorino50, R.drawable.mayorino49, R.drawable.mayorino48, 
				R.drawable.mayorino47, R.drawable.mayorino46, R.drawable.mayorino45, R.drawable.mayorino44, 
				R.drawable.mayorino43, R.drawable.mayorino42, R.drawable.mayorino41, R.drawable.mayorino40,
				R.drawable.mayorino39, R.drawable.mayorino38, R.drawable.mayorino37, R.drawable.mayorino36,
				R.drawable.mayorino35, R.drawable.mayorino34, R.drawable.mayorino33, R.drawable.mayorino32,
				R.drawable.mayorino31, R.drawable.mayorino30, R.drawable.mayorino29, R.drawable.mayorino28,
				R.drawable.mayorino27, R.drawable.mayorino26, R.drawable.mayorino25, R.drawable.mayorino24,
				R.drawable.mayorino23, R.drawable.mayorino22, R.drawable.mayorino21, R.drawable.mayorino20,
				R.drawable.mayorino19, R.drawable.mayorino18, R.drawable.mayorino17, R.drawable.mayorino16, 
				R.drawable.mayorino15, R.drawable.mayorino14, R.drawable.mayorino13, R.drawable.mayorino12,
				R.drawable.mayorino11, R.drawable.mayorino10, R.drawable.mayorino9, R.drawable.mayorino8,
				R.drawable.mayorino7, R.drawable.mayorino6, R.drawable.mayorino5, R.drawable.mayorino4,
				R.drawable.mayorino3, R.drawable.mayorino2, R.drawable.mayorino1,
		};
	}

	public static AnimationsContainer getInstance() {
		if (mInstance == null) {
			mInstance = new AnimationsContainer();
		}
		return mInstance;
	}

	/**
	 * Each call builds a new animation that shares the same frame array.
	 */
	public FramesSequenceAnimation createMayorinoAnim(ImageView imageView) {
		return new FramesSequenceAnimation(imageView, mMayorinoAnimFrames, DEFAULT_FPS);
	}

	/**
	 * Ticks run on the Looper of the thread that built the instance, since the Handler binds to
	 * it, so construction needs a thread with a Looper, such as the UI thread.
	 */
	public class FramesSequenceAnimation {
		private int[] mFrames; // Animation frames
		private int mIndex; // Current frame index
		private boolean mShouldRun; // Defines if the animation should keep running
		private boolean mIsRunning; // Defines if the animation is running
		/**
		 * The view may be reclaimed under memory pressure; once the reference is cleared the next
		 * tick ends the animation.
		 */
		private SoftReference<ImageView> mSoftReferenceImageView; // Soft reference to ImageView
		private Handler mHandler; // Handler
		private int mDelayMillis;
		private OnAnimationStoppedListener mOnAnimationStoppedListener;

		private Bitmap mBitmap = null;
		private BitmapFactory.Options mBitmapOptions; // reuse Android objects

		public FramesSequenceAnimation(ImageView imageView, int[] frames, int fps) {
			mHandler = new Handler();
			mFrames = frames;
			
			// Starts at -1 so the first getNext returns index 0.
			mIndex = -1;
			mSoftReferenceImageView = new SoftReference<ImageView>(imageView);
			mShouldRun = false;
			mIsRunning = false;
			// An fps of 0 throws ArithmeticException here.
			mDelayMillis = 1000 / fps;

			// Showing the first frame also supplies the size and config for the reusable bitmap
			// taken from the drawable below.
			imageView.setImageResource(mFrames[0]);

			// Use BitmapFactory.Options with inBitmap for Android 3.0+
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				try {
					Bitmap bmp = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
					int width = bmp.getWidth();
					int height = bmp.getHeight();
					Bitmap.Config config = bmp.getConfig();
					// One mutable bitmap the size of frame 0; with inBitmap set, each decode
					// writes into it instead of allocating, so every frame must fit it.
					mBitmap = Bitmap.createBitmap(width, height, config);
					mBitmapOptions = new BitmapFactory.Options();
					mBitmapOptions.inBitmap = mBitmap;	// Bitmap that we are reusing
					mBitmapOptions.inMutable = true;
					mBitmapOptions.inSampleSize = 1;
				} catch (OutOfMemoryError e) {
					mBitmap = null;
					Crittercism.logHandledException(e);
				}
			}
		}

		private int getNext() {
			mIndex++;
			// Wraps after the last of the 116 entries back to 0.
			if (mIndex >= mFrames.length) mIndex = 0;

			return mFrames[mIndex];
		}

		public synchronized void start() {
			mShouldRun = true;
			// A running loop just keeps going, so calling start after stop but before the next
			// tick cancels the stop.
			if (mIsRunning) return;
			// Set here, not first in the runnable, so a second start() before the first tick sees it.
			mIsRunning = true;

			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					ImageView imageView = mSoftReferenceImageView.get();
			      	    
					// stop() takes effect here, up to one frame delay later, and the listener is
					// called on the handler thread.
					if (!mShouldRun || imageView == null) {
				        mIsRunning = false;
				        if (mOnAnimationStoppedListener != null) {
				        	mOnAnimationStoppedListener.AnimationStopped();
				        }
				        return;
					}

					mIsRunning = true;
					// Rescheduling before decoding keeps the interval close to mDelayMillis
					// regardless of decode time.
					mHandler.postDelayed(this, mDelayMillis);

					// While the view is not shown, ticks continue but the frame index does not
					// advance.
					if (imageView.isShown()) {
						int imageRes = getNext();
						// Use BitmapFactory.Options with inBitmap for Android 3.0+
						if (mBitmap != null) {
							Bitmap bitmap = null;
							try {
								bitmap = BitmapFactory.decodeResource(imageView.getResources(), imageRes, mBitmapOptions);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Fall back to plain resources once reusing the bitmap fails
							if (bitmap != null) {
								imageView.setImageBitmap(bitmap);
							} else {
								imageView.setImageResource(imageRes);
								mBitmap.recycle();
								mBitmap = null;
							}
						} else {
							imageView.setImageResource(imageRes);
						}
					}
				}
			};

			mHandler.post(runnable);
		}

		public synchronized void stop() {
			// Only clears the flag; the loop ends on its next tick.
			mShouldRun = false;
		}
		
        public void setOnAnimationStoppedListener(OnAnimationStoppedListener onAnimationStoppedListener) {
        	mOnAnimationStoppedListener = onAnimationStoppedListener;
        }
	}

	// Blinking text: fades out and in endlessly
	public void blinkText(final TextView text_to_animate) {
        // 750 ms out and 500 ms in, with each end starting the other, so one cycle lasts 1.25 s
        // and the loop never stops by itself.
        final AlphaAnimation fade_out = new AlphaAnimation(1.0f , 0.0f);
        fade_out.setDuration(750);
        
        final AlphaAnimation fade_in = new AlphaAnimation(0.0f , 1.0f);
        fade_in.setDuration(500);

        fade_out.setAnimationListener(new Animation.AnimationListener(){
                public void onAnimationEnd(Animation arg0) {
                        text_to_animate.startAnimation(fade_in);
                }

				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationStart(Animation animation) {}
        });
               
        fade_in.setAnimationListener(new Animation.AnimationListener(){
	        public void onAnimationEnd(Animation arg0) {
	        	text_to_animate.startAnimation(fade_out);
	        }
	        public void onAnimationRepeat(Animation animation) {}
	        public void onAnimationStart(Animation animation) {}
        });
                
        text_to_animate.startAnimation(fade_out);
	}
	
	/**
	 * Called on the handler's thread when a frame loop ends.
	 */
	public interface OnAnimationStoppedListener {
		public void AnimationStopped();
	}
}
