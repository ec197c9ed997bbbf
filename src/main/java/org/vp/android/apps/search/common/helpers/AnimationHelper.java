/*
 * Static helpers that run Android view animations and change a view's visibility from the
 * animation listeners, so the view shows or hides at a chosen point of the run. Most methods load
 * an animation from the app's anim resources, clear any animation still on the view, attach a
 * listener and start it. Whether the visibility changes when the animation starts or when it ends
 * differs from method to method. The flip helpers chain a shrink and an expand animation through
 * one shared listener. The expand and collapse helpers build custom animations that rewrite the
 * layout height on every frame. Optional VPCallback arguments get onPostExecute once a stage ends.
 */
package org.vp.android.apps.search.common.helpers;

import android.content.Context;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.callbacks.VPCallback;

public class AnimationHelper {
	/**
	 * Log tag for the VPLog warnings and debug lines below; it holds the full class name.
	 */
	private static final String _TAG =  AnimationHelper.class.getName();

	// -----------------------------------------------------------------------------------------
	// AnimationHelper - pulseView
	// -----------------------------------------------------------------------------------------
    /**
     * Method pulseView.
     *
     * @param pulseView final View
     * @param duration final long
     * @param repeatCount final int
     */
    public static void pulseView(final View pulseView, final long duration, final int repeatCount){
    	// Fades from 30% to full opacity. REVERSE makes it pulse back and forth for repeatCount
    	// repeats, or until the view's animation is cleared or replaced. Each leg takes duration
    	// ms after a 100 ms start offset.
    	AlphaAnimation anim = new AlphaAnimation(0.3f, 1.0f);
    	anim.setDuration(duration);
    	anim.setStartOffset(100);
    	anim.setRepeatMode(Animation.REVERSE);
    	// With repeatCount 3 the view runs four legs (in, out, in, out); with 0 it makes one
    	// fade-in and no reverse leg.
    	anim.setRepeatCount(repeatCount);

    	pulseView.startAnimation(anim); 
    } // AnimationHelper - pulseView

	// -----------------------------------------------------------------------------------------
	// AnimationHelper - animateTextChange
	// -----------------------------------------------------------------------------------------
	/**
	 * Method animateTextChange.
	 *
     * @param context Context
	 * @param textView TextView
	 * @param newValue final String
	 */
	public static void animateTextChange(Context context, final TextView textView, final String newValue){    	
		// loadAnimation returns a new Animation on each call, so this listener is tied only to
		// this call's text change.
		Animation anim =  
				AnimationUtils.loadAnimation(context, R.anim.fade_in);
		// Stops any animation still attached to the text view so the new fade replaces it rather
		// than competing with it.
		textView.clearAnimation();
		anim.setAnimationListener(
				new Animation.AnimationListener() {
					// The text is swapped as the fade-in starts, so the new value is the one that
					// fades in.
					public void onAnimationStart(Animation anim){
						textView.setText(newValue);
					}
					public void onAnimationRepeat(Animation anim){}
					public void onAnimationEnd(Animation arg0){}
				});
		textView.startAnimation(anim);
	} // AnimationHelper - animateTextChange

	// -----------------------------------------------------------------------------------------
	// AnimationHelper - animateTextChange
	// -----------------------------------------------------------------------------------------
	/**
	 * Method animateTextChange.
	 *
     * @param context Context
	 * @param textView TextView
	 * @param newValue final Spannable
	 */
	public static void animateTextChange(Context context, final TextView textView, final Spannable newValue){    	
		Animation anim =  
				AnimationUtils.loadAnimation(context, R.anim.fade_in);
		textView.clearAnimation();
		anim.setAnimationListener(
				new Animation.AnimationListener() {
					public void onAnimationStart(Animation anim){}
					public void onAnimationRepeat(Animation anim){}
					// Unlike the String overload, the Spannable is set only when the fade ends, so
					// the old text fades in and the new text then appears at once.
					public void onAnimationEnd(Animation arg0){
						textView.setText(newValue);
					}
				});
		textView.startAnimation(anim);
	} // AnimationHelper - animateTextChange

	// -----------------------------------------------------------------------------------------
	// AnimationHelper - fadeViewOut
	// -----------------------------------------------------------------------------------------
	/**
	 * Method fadeViewOut.
	 *
     * @param context Context
	 * @param container View
	 * @param resource int
	 */
	public static void fadeViewOut(Context context, View container, int resource){
		if(container != null) {
			// findViewById returns null when no child of container has that id; the View overload
			// then logs a warning instead of animating.
			fadeViewOut(context, container.findViewById(resource) );
		}
		else {
			VPLog.w(_TAG, "Warn: container is null" );
		}

	} // AnimationHelper - fadeViewOut

	// -----------------------------------------------------------------------------------------
	// AnimationHelper - fadeViewIn
	// -----------------------------------------------------------------------------------------
	/**
	 * Method fadeViewIn.
	 *
     * @param context Context
	 * @param container View
	 * @param resource int
	 */
	public static void fadeViewIn(Context context, View container, int resource){
		if(container != null) {
			// A missing id gives a null view, which the View overload logs instead of animating.
			fadeViewIn(context, container.findViewById(resource) );
		}
		else {
			VPLog.w(_TAG, "Warn: container is null" );
		}

	} // AnimationHelper - fadeViewIn


	// -----------------------------------------------------------------------------------------
	// AnimationHelper - fadeViewOut
	// -----------------------------------------------------------------------------------------
	/**
	 * Method fadeViewOut.
	 *
     * @param context Context
	 * @param view final View
	 */
	public static void fadeViewOut(Context context, final View view){
		// Delegates with no callback, so nothing runs after the fade finishes.
		fadeViewOut(context, view, null);
	} // AnimationHelper - fadeViewOut

	// -----------------------------------------------------------------------------------------
	// AnimationHelper - fadeViewOut
	// -----------------------------------------------------------------------------------------
	/**
	 * Method fadeViewOut.
	 *
     * @param context Context
	 * @param view View
	 * @param callback of type VPCallback
	 */
	public static void fadeViewOut(Context context,  final View view, final VPCallback callback){

		//----------------------------------------
		// validate
		//----------------------------------------
		if(view != null) {
			Animation anim =
					AnimationUtils.loadAnimation(context, R.anim.fade_out);
			view.clearAnimation();
			anim.setAnimationListener(
					new Animation.AnimationListener() {
						public void onAnimationStart(Animation anim) {
							// The view becomes GONE as soon as the fade starts, so its layout
							// space is released at once; the callback, when given, gets
							// onPostExecute(null) only after the animation ends.
							view.setVisibility(View.GONE);
						}

						public void onAnimationRepeat(Animation anim) {
						}

						public void onAnimationEnd(Animation arg0) {
							if (callback != null) {
								callback.onPostExecute(null);
							}
						}
					});
			view.startAnimation(anim);
		}
		else {
			VPLog.w(_TAG, "Warn: view is null" );
		}

	} // AnimationHelper - fadeViewOut


	// -----------------------------------------------------------------------------------------
	// AnimationHelper - fadeViewOutToInvisible
	// -----------------------------------------------------------------------------------------
	/**
	 * Method fadeViewOutToInvisible.
	 *
     * @param context Context
	 * @param view final View
	 */
	public static void fadeViewOutToInvisible(Context context, final View view){
		// Delegates with no callback, so nothing runs after the fade finishes.
		fadeViewOutToInvisible(context, view, null);
	} // AnimationHelper - fadeViewOutToInvisible

	// -----------------------------------------------------------------------------------------
	// AnimationHelper - fadeViewOutToInvisible
	// -----------------------------------------------------------------------------------------
	/**
	 * Method fadeViewOutToInvisible.
	 *
     * @param context Context
	 * @param view final View
	 * @param callback of type VPCallback
	 */
	public static void fadeViewOutToInvisible(Context context,  final View view, final VPCallback callback){

		//----------------------------------------
		// validate
		//----------------------------------------
		if(view != null) {
			Animation anim =
					AnimationUtils.loadAnimation(context, R.anim.fade_out);
			view.clearAnimation();
			anim.setAnimationListener(
					new Animation.AnimationListener() {
						public void onAnimationStart(Animation anim) {
							// INVISIBLE keeps the view's space in the layout, unlike fadeViewOut's
							// GONE, so neighbouring views don't move when this one hides.
							view.setVisibility(View.INVISIBLE);
						}

						public void onAnimationRepeat(Animation anim) {
						}

						public void onAnimationEnd(Animation arg0) {
							if (callback != null) {
								callback.onPostExecute(null);
							}
						}
					});
			view.startAnimation(anim);
		}
		else {
			VPLog.w(_TAG, "Warn: view is null" );
		}

	} // AnimationHelper - fadeViewOutToInvisible


	// -----------------------------------------------------------------------------------------
	// AnimationHelper - fadeViewIn
	// -----------------------------------------------------------------------------------------
	/**
	 * Method fadeViewIn.
	 *
     * @param context Context
	 * @param view View - This view begins invisible & out fades in...
	 */
	public static void fadeViewIn(Context context, final View view){

		//----------------------------------------
		// validate
		//----------------------------------------
		if(view != null) {
			Animation anim =
					AnimationUtils.loadAnimation(context, R.anim.fade_in);
			view.clearAnimation();
			anim.setAnimationListener(
					new Animation.AnimationListener() {
						public void onAnimationStart(Animation anim) {
							// Made VISIBLE when the fade starts, so a view that begins GONE or
							// INVISIBLE shows up as it fades in.
							view.setVisibility(View.VISIBLE);
						}

						public void onAnimationRepeat(Animation anim) {
						}

						public void onAnimationEnd(Animation arg0) {
						}
					});
			view.startAnimation(anim);
		}
		else {
			VPLog.w(_TAG, "Warn: view is null" );
		}

	} // AnimationHelper - fadeViewIn

	// -----------------------------------------------------------------------------------------
	// AnimationHelper - slideViewOutToTop
	// -----------------------------------------------------------------------------------------
	/**
	 * Method slideViewOutToTop.
	 *
     * @param context Context
	 * @param view final View
	 */
	public static void slideViewOutToTop(Context context, final View view){
		VPLog.d(_TAG, "--- Start slideViewInFromTop ---");
		Animation anim =
				AnimationUtils.loadAnimation(context, R.anim.slide_up_from_top);
		// There is no null check in this method: view must be non-null.
		view.clearAnimation();
		anim.setAnimationListener(
				new Animation.AnimationListener(){
					public void onAnimationStart(Animation anim){
						VPLog.d(_TAG, "--- Start slideViewInFromLeft.onAnimationStart ---");
						// Hidden as soon as the slide starts, as in slideViewOutToBottom; the left
						// and right slide-outs hide the view only when the slide ends.
						view.setVisibility(View.GONE);
					}
					public void onAnimationRepeat(Animation anim){}
					public void onAnimationEnd(Animation arg0){}
				});
		view.startAnimation(anim);
	} // AnimationHelper - slideViewOutToTop

	// -----------------------------------------------------------------------------------------
	// AnimationHelper - slideViewInFromTop
	// -----------------------------------------------------------------------------------------
	/**
	 * Method slideViewInFromTop.
	 *
     * @param context Context
	 * @param view final View
	 */
	public static void slideViewInFromTop(Context context, final View view){
		VPLog.d(_TAG, "--- Start slideViewInFromTop ---");
		Animation anim =
				AnimationUtils.loadAnimation(context, R.anim.slide_down_from_top);
		view.clearAnimation();
		anim.setAnimationListener(
				new Animation.AnimationListener(){
					public void onAnimationStart(Animation anim){
						VPLog.d(_TAG, "--- Start slideViewInFromLeft.onAnimationStart ---");
						// Shown when the slide starts, so the view is visible while it moves down
						// into place.
						view.setVisibility(View.VISIBLE);
					}
					public void onAnimationRepeat(Animation anim){}
					public void onAnimationEnd(Animation arg0){}
				});
		view.startAnimation(anim);
	} // AnimationHelper - slideViewInFromTop

	// -----------------------------------------------------------------------------------------
	// AnimationHelper - slideViewInFromBottom
	// -----------------------------------------------------------------------------------------
	/**
	 * Method slideViewInFromBottom.
	 *
     * @param context Context
	 * @param view final View
	 */
	public static void slideViewInFromBottom(Context context, final View view){

		VPLog.d(_TAG, "--- Start slideViewInFromBottom ---");		
		Animation anim =  
				AnimationUtils.loadAnimation(context, R.anim.slide_up_from_bottom);
		view.clearAnimation();
		anim.setAnimationListener( 
				new Animation.AnimationListener(){  
					public void onAnimationStart(Animation anim){
						VPLog.d(_TAG, "--- Start slideViewInFromLeft.onAnimationStart ---");
						// Shown when the slide starts; view must be non-null, as this method does
						// not check it.
						view.setVisibility(View.VISIBLE);
					}  
					public void onAnimationRepeat(Animation anim){}  
					public void onAnimationEnd(Animation arg0){}  
				});  
		view.startAnimation(anim);
	} // AnimationHelper - slideViewInFromBottom
	
	// -----------------------------------------------------------------------------------------
	// AnimationHelper - slideViewOutToBottom
	// -----------------------------------------------------------------------------------------
	/**
	 * Method slideViewOutToBottom.
	 *
     * @param context Context
	 * @param view final View
	 */
	public static void slideViewOutToBottom(Context context, final View view){
		VPLog.d(_TAG, "--- Start slideViewOutToBottom ---");		
		Animation anim =  
				AnimationUtils.loadAnimation(context, R.anim.slide_down_to_bottom);
		view.clearAnimation();
		anim.setAnimationListener( 
				new Animation.AnimationListener(){  
					public void onAnimationStart(Animation anim){
						// GONE as soon as the slide starts, so the layout closes the gap at once
						// rather than after the slide.
						view.setVisibility(View.GONE);
					}  
					public void onAnimationRepeat(Animation anim){}  
					public void onAnimationEnd(Animation arg0){}  
				});  
		view.startAnimation(anim);
	} // AnimationHelper - slideViewOutToBottom

	// -----------------------------------------------------------------------------------------
	// AnimationHelper - slideViewInFromLeft
	// -----------------------------------------------------------------------------------------
	/**
	 * Method slideViewInFromLeft.
	 *
     * @param context Context
	 * @param view final View
	 */
	public static void slideViewInFromLeft(Context context, final View view){  

		VPLog.d(_TAG, "--- Start slideViewInFromLeft ---");
		Animation anim =  
				AnimationUtils.loadAnimation(context, R.anim.slide_in_from_left);
		view.clearAnimation();
		anim.setAnimationListener( 
				new Animation.AnimationListener(){  
					public void onAnimationStart(Animation anim){
						VPLog.d(_TAG, "--- Start slideViewInFromLeft.onAnimationStart ---");
						// Shown at the start, so the view is visible for the whole slide in from
						// the left.
						view.setVisibility(View.VISIBLE);
					}  
					public void onAnimationRepeat(Animation anim){}  
					public void onAnimationEnd(Animation arg0){}  
				});  
		view.startAnimation(anim);
	} // AnimationHelper - slideViewInFromLeft

	// -----------------------------------------------------------------------------------------
	// AnimationHelper - slideViewOutToLeft
	// -----------------------------------------------------------------------------------------
	public static void slideViewOutToLeft(Context context, final View view){
		VPLog.d(_TAG, "--- Start slideViewOutToLeft ---");
		Animation anim =  
				AnimationUtils.loadAnimation(context, R.anim.slide_out_to_left);
		// No null check here either; view must be non-null.
		view.clearAnimation();
		anim.setAnimationListener( 
				new Animation.AnimationListener(){  
					public void onAnimationStart(Animation anim){}  
					public void onAnimationRepeat(Animation anim){}  
					public void onAnimationEnd(Animation arg0){
						VPLog.d(_TAG, "--- Start slideViewOutToLeft.onAnimationEnd ---");
						// Set GONE only after the slide ends, so the view stays in the layout
						// while it moves out.
						view.setVisibility(View.GONE);}      
				});
		view.startAnimation(anim);
	} // AnimationHelper - slideViewOutToLeft

	// -----------------------------------------------------------------------------------------
	// AnimationHelper - slideViewInFromRight
	// -----------------------------------------------------------------------------------------
	/**
	 * Method slideViewInFromRight.
	 *
     * @param context Context
	 * @param view final View
	 */
	public static void slideViewInFromRight(Context context, final View view){
		VPLog.d(_TAG, "--- Start slideViewInFromRight ---");
		Animation anim =  
				AnimationUtils.loadAnimation(context, R.anim.slide_in_from_right);
		view.clearAnimation();
		anim.setAnimationListener( 
				new Animation.AnimationListener(){  
					public void onAnimationStart(Animation anim){}  
					public void onAnimationRepeat(Animation anim){}  
					public void onAnimationEnd(Animation arg0){
						VPLog.d(_TAG, "--- Start slideViewInFromRight.onAnimationEnd ---");
						// Here VISIBLE is set only when the slide ends, unlike
						// slideViewInFromLeft, which shows the view when the slide starts.
						view.setVisibility(View.VISIBLE);
					}  
				});  
		view.startAnimation(anim); 
	} // AnimationHelper - slideViewInFromRight

	// -----------------------------------------------------------------------------------------
	// AnimationHelper - slideViewOutToRight
	// -----------------------------------------------------------------------------------------
	/**
	 * Method slideViewOutToRight.
	 *
     * @param context Context
	 * @param view final View
	 */
	public static void slideViewOutToRight(Context context, final View view){ 
		VPLog.d(_TAG, "--- Start slideViewOutToRight ---");
		Animation anim =  
				AnimationUtils.loadAnimation(context, R.anim.slide_out_to_right);
		view.clearAnimation();
		anim.setAnimationListener( 
				new Animation.AnimationListener(){  
					public void onAnimationStart(Animation anim){}  
					public void onAnimationRepeat(Animation anim){}  
					public void onAnimationEnd(Animation arg0){
						VPLog.d(_TAG, "--- Start slideViewOutToRight.onAnimationEnd ---");
						// GONE only after the slide ends, matching slideViewOutToLeft.
						view.setVisibility(View.GONE);}  
				});
		view.startAnimation(anim);
	} // AnimationHelper - slideViewOutToRight

	// -----------------------------------------------------------------------------------------
	// AnimationHelper - flipViews
	// -----------------------------------------------------------------------------------------
	/**
	 * Method flipViews.
	 *
     * @param context Context
	 * @param hideView final View
	 * @param showView final View
	 */
	public static void flipViews(Context context, final View hideView, final View showView){

		// Two separate animation objects let the shared listener tell the shrink stage from the
		// expand stage by reference.
		final Animation animToMiddle =
				AnimationUtils.loadAnimation(context, R.anim.shrink_to_middle_horizontal);
		final Animation animFromMiddle =
				AnimationUtils.loadAnimation(context, R.anim.expand_from_middle_horizontal);



		// One listener serves both stages: the shrink starting hides hideView, the shrink ending
		// starts the expand on showView, and the expand starting shows showView. hideView and
		// showView must both be non-null.
		Animation.AnimationListener animListener =
				new Animation.AnimationListener() {
					public void onAnimationStart(Animation anim) {
						if(anim == animFromMiddle) {
							showView.setVisibility(View.VISIBLE);
						}
						else if(anim == animToMiddle) {
							hideView.setVisibility(View.INVISIBLE);

						}
					}

					public void onAnimationRepeat(Animation anim) {
					}

					public void onAnimationEnd(Animation arg0) {
						if(arg0== animToMiddle) {
							showView.clearAnimation();
							// Attaches the expand to showView and starts it straight away, after
							// any earlier animation on it is cleared.
							showView.setAnimation(animFromMiddle);
							showView.startAnimation(animFromMiddle);
						}
					}
				};
		animToMiddle.setAnimationListener(animListener);
		animFromMiddle.setAnimationListener(animListener);

		// Only the shrink is started here; the expand is started from the listener when the shrink
		// ends.
		hideView.clearAnimation();
		hideView.setAnimation(animToMiddle);
		hideView.startAnimation(animToMiddle);

	} // AnimationHelper - flipViews

	// -----------------------------------------------------------------------------------------
	// AnimationHelper - flipImageViewResource
	// -----------------------------------------------------------------------------------------
	/**
	 * Method flipImageViewResource.
	 *
	 * @param context Context
	 * @param view android.widget.ImageView
	 * @param newResource int
	 * @param callback of type VPCallback
	 */
	public static void flipImageViewResource(Context context, final ImageView view, final int newResource, final VPCallback callback){

		// A null ImageView is only logged; no animation or callback runs.
		if((view != null)) {

			final Animation animToMiddle =
					AnimationUtils.loadAnimation(context, R.anim.shrink_to_middle_horizontal);
			final Animation animFromMiddle =
					AnimationUtils.loadAnimation(context, R.anim.expand_from_middle_horizontal);

			Animation.AnimationListener animListener =
					new Animation.AnimationListener() {
						public void onAnimationStart(Animation anim) {
							// This runs when either stage starts, so the new image is set as the
							// shrink begins and set again, unchanged, as the expand begins.
							view.setImageResource(newResource);
						}

						public void onAnimationRepeat(Animation anim) {
						}

						public void onAnimationEnd(Animation arg0) {
							if(arg0 == animToMiddle) {
								view.clearAnimation();
								view.setAnimation(animFromMiddle);
								view.startAnimation(animFromMiddle);
								// The callback fires when the shrink ends and the expand is
								// started, not after the whole flip has finished.
								if(callback != null) {
									callback.onPostExecute(null);
								}
							}
						}
					};

			animToMiddle.setAnimationListener(animListener);
			animFromMiddle.setAnimationListener(animListener);

			// Only the shrink is started here; the listener chains the expand on the same view
			// when the shrink ends.
			view.clearAnimation();
			view.setAnimation(animToMiddle);
			view.startAnimation(animToMiddle);
		}
		else {
			VPLog.w(_TAG, "view is null" );
		}
	} // AnimationHelper - flipImageViewResource

	// -----------------------------------------------------------------------------------------
	// AnimationHelper - expandFromTopVertical
	// -----------------------------------------------------------------------------------------
	/**
	 * Method expandFromTopVertical.
	 *
     * @param container View
	 * @param resource int
	 */
	public static void expandFromTopVertical(View container, int resource){
		if(container != null) {
			// A missing id gives null, which the single-view overload logs.
			expandFromTopVertical(container.findViewById(resource));
		}
		else {
			VPLog.w(_TAG, "Warn: container is null" );
		}

	} // AnimationHelper - expandFromTopVertical

	// -----------------------------------------------------------------------------------------
	// AnimationHelper - expandFromTopVertical
	// -----------------------------------------------------------------------------------------
	/**
	 * Method expandFromTopVertical.
	 *
     * @param view View - This view will expand from top vertical
	 */
	public static void expandFromTopVertical(final View view){
		//----------------------------------------
		// validate
		//----------------------------------------
		if(view != null) {
			// Measures the view to learn the full height it needs before its height is forced to
			// 0.
			view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			final int targtetHeight = view.getMeasuredHeight();

			// Height is set to 0 before the view becomes VISIBLE, so it appears collapsed and then
			// grows.
			view.getLayoutParams().height = 0;

			view.setVisibility(View.VISIBLE);
			Animation a = new Animation() {
				@Override
				public boolean willChangeBounds() {
					// Tells the animation system the view's bounds change during the run, so
					// layout is redone on each frame.
					return true;
				}

				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					// Height grows in step with interpolatedTime: a target of 400 px at 0.5 gives
					// 200 px; at exactly 1 it becomes WRAP_CONTENT so the view can follow later
					// changes in its content.
					view.getLayoutParams().height = (interpolatedTime == 1)
							? ViewGroup.LayoutParams.WRAP_CONTENT
							: (int) (targtetHeight * interpolatedTime);
					view.requestLayout();
				}
			};

			// 1dp/ms
			a.setDuration((int) (targtetHeight / view.getContext().getResources().getDisplayMetrics().density) + 100);
			// The duration set just above is the target height in dp plus 100 ms: 300 px at
			// density 2.0 gives 150 + 100 = 250 ms.
			view.startAnimation(a);
		}
		else {
			VPLog.w(_TAG, "Warn: v is null" );
		}

	} // AnimationHelper - expandFromTopVertical

	// -----------------------------------------------------------------------------------------
	// AnimationHelper - collapseToTopVertical
	// -----------------------------------------------------------------------------------------
	/**
	 * Method collapseToTopVertical.
	 *
     * @param container View
	 * @param resource int
	 */
	public static void collapseToTopVertical(View container, int resource){

		if(container != null) {
			// Delegates with no callback; a missing id gives a null view, which the two-argument
			// overload logs.
			collapseToTopVertical(container.findViewById(resource), null);
		}
		else {
			VPLog.w(_TAG, "Warn: container is null" );
		}
	} // AnimationHelper - collapseToTopVertical

	// -----------------------------------------------------------------------------------------
	// AnimationHelper - collapseToTopVertical
	// -----------------------------------------------------------------------------------------
	/**
	 * Method collapseToTopVertical.
	 *
     * @param view View - This view will collapse to top vertical
	 */
	public static void collapseToTopVertical(final View view){
		// Delegates with no callback, so nothing runs once the view is gone.
		collapseToTopVertical(view, null);

	} // AnimationHelper - collapseToTopVertical

	// -----------------------------------------------------------------------------------------
	// AnimationHelper - collapseToTopVertical
	// -----------------------------------------------------------------------------------------
	/**
	 * Method collapseToTopVertical.
	 *
     * @param view View - This view will collapse to top vertical
     * @param callback VPCallback - (Optional) Call back after collapse animation ends.
	 */
	public static void collapseToTopVertical(final View view, final VPCallback callback){
		//----------------------------------------
		// validate
		//----------------------------------------
		if(view != null) {
			// Starts from the height of the last measure pass; a view that has never been measured
			// reports 0, which gives a 100 ms run with nothing to shrink.
			final int initialHeight = view.getMeasuredHeight();

			Animation a = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					// On the final frame the view is set GONE instead of being given height 0, and
					// the callback receives the view itself.
					if (interpolatedTime == 1) {
						view.setVisibility(View.GONE);
						if(callback != null) {
							callback.onPostExecute(view);
						}
					} else {
						// Shrinks in step with interpolatedTime: an initialHeight of 200 px at
						// 0.25 gives 200 - 50 = 150 px.
						view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
						view.requestLayout();
					}
				}

				@Override
				public boolean willChangeBounds() {
					// Reports that bounds change, so the parent lays out again as the height
					// shrinks.
					return true;
				}
			};

			// 1dp/ms
			a.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density) + 100);
			// The duration set just above works out as 200 px at density 2.0 giving 100 + 100 =
			// 200 ms.
			view.startAnimation(a);
		}
		else {
			VPLog.w(_TAG, "Warn: v is null" );
		}

	} // AnimationHelper - collapseToTopVertical

} // Class AnimationHelper
