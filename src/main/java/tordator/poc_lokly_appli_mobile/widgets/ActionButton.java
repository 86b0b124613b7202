/*
 * Builds a vertical bottom-bar button in code: a caption on top, a dark-gray box holding an icon,
 * then a thin colored indicator strip. initView lays out these views once, from whichever
 * constructor runs. Afterwards, setStatus changes the icon for each
 * BluetoothViewUtils.ButtonState, and setText changes the caption. The WAITING state starts an
 * endless spin. The next setStatus call ends it by swapping in a fresh icon, and detaching from
 * the window also cancels it.
 */
package tordator.poc_lokly_appli_mobile.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tordator.lokly_appli_mobile.R;
import tordator.poc_lokly_appli_mobile.utils.BluetoothViewUtils;

/**
 * A button
 */
public class ActionButton extends LinearLayout{

    /**
     * Refers to the ImageView currently inside the img_action box. setStatus replaces it with a
     * new view when it ends a spin, so any reference kept elsewhere goes stale.
     */
    private ImageView icon;
    private TextView label;
    /**
     * Set only by the WAITING branch of setStatus and reset to null at the start of the next
     * setStatus call. That null check is how setStatus knows a spin must be torn down.
     */
    private ObjectAnimator spinAnimator = null;
    /**
     * Kept because setStatus and setText resolve drawables and strings long after construction.
     */
    private Context context = null;

    public ActionButton(Context context) {
        super(context);
        initView(context);
    }

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        this.setOrientation(LinearLayout.VERTICAL);

        // The icon height is the button-width dimension minus the indicator height, so icon plus
        // strip fill a square. For example, a 64 px width and a 4 px indicator give a 60 px icon.
        int indicatorH = (int) getResources().getDimension(R.dimen.bottom_button_indicator_height);
        int buttonIconH = (int) getResources().getDimension(R.dimen.bottom_button_width) - indicatorH;
        int textViewMB = (int) getResources().getDimension(R.dimen.bottom_button_textview_margin_bottom);

        // Views stack in the order they are added: caption first, then the icon box, then the
        // indicator at the bottom.
        label = new TextView(context);
        label.setTextColor(ContextCompat.getColor(context, R.color.white40));
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams labelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(0, 0, 0, textViewMB);
        label.setLayoutParams(labelParams);
        this.addView(label);

        LinearLayout imageLayout = new LinearLayout(context);
        imageLayout.setOrientation(LinearLayout.VERTICAL);
        // setStatus finds this box again by this id when it swaps the icon, so the id must stay
        // unique within the button.
        imageLayout.setId(R.id.img_action);
        imageLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, buttonIconH));
        imageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.dkgray));

        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        icon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, buttonIconH));
        icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icn_unlock_ignore));
        
        imageLayout.addView(icon);

        this.addView(imageLayout);

        View indicator = new View(context);
        indicator.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, indicatorH));
        indicator.setBackgroundColor(ContextCompat.getColor(context, R.color.peter_river));
        this.addView(indicator);
    }


    /**
     * Ends any running spin, then picks the drawable for the new state. WAITING also starts a new
     * spin on the current icon.
     */
    public void setStatus(BluetoothViewUtils.ButtonState st)
    {
    	if(spinAnimator!=null) {
            int indicatorH = (int) getResources().getDimension(R.dimen.bottom_button_indicator_height);
            int buttonIconH = (int) getResources().getDimension(R.dimen.bottom_button_width) - indicatorH;
            
    		// A new ImageView replaces the spun one, so the next state starts from an unrotated
    		// view with the default icon. The old view is dropped from the box.
    		icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            icon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, buttonIconH));
            icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icn_unlock_ignore));
        	((LinearLayout)findViewById(R.id.img_action)).removeAllViews();
        	((LinearLayout)findViewById(R.id.img_action)).addView(icon);
        	// Cancelling fires the end listener attached in the WAITING branch. That listener then
        	// snaps the old icon back to its start angle.
        	spinAnimator.cancel();
        	icon.clearAnimation();
    		spinAnimator = null;
    	}

    	// States with no case here keep whatever drawable the icon already has.
    	switch(st)
    	{
	    	case UNLOCK:
	        case UNLOCKED:
	        		icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icn_unlock_pass));
	    		break;
	        case WAITING:
	                icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icn_partition_waiting));

		            // One full turn every 2000 ms, restarting forever at a constant speed, until
		            // setStatus or onDetachedFromWindow cancels it.
		            spinAnimator = ObjectAnimator.ofFloat(icon,"rotation", 0,360);
		            spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
		            spinAnimator.setRepeatMode(ValueAnimator.RESTART);
		            spinAnimator.setDuration(2000);
		            spinAnimator.setInterpolator(new LinearInterpolator());
		            spinAnimator.addListener(new AnimatorListenerAdapter() {
		                @Override
		                public void onAnimationEnd(Animator animation) {
		                	// Runs only once, because it removes itself first; it then reverses
		                	// with a zero duration, which jumps the rotation straight back to 0.
		                	animation.removeListener(this);
		                	animation.setDuration(0);
						    ((ValueAnimator)animation).reverse();
		                }
		            });
		            spinAnimator.start();
	    		break;
	    	case RESCAN:
	            icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icn_unlock_retry));
	    		break;
	    	case NEXT:
            case TIMER_FINISHED:
	            icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icn_unlock_ignore));
	    		break;
	    	case SCAN_ON:
	            icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icn_unlock_cancel));
	    		break;
	    	case SCAN_OFF:
	            icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icn_bluetooth_nosignal_white));
	    		break;

	    	case PARAMS:
	            icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icn_params));
	    		break;
    	}
    	
    	
    }

    /**
     * A closed screen stops the waiting spin, which would otherwise run on and hold this view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (spinAnimator != null) {
            spinAnimator.cancel();
        }
    }

    /**
     * Resolves the id with the context stored by initView.
     */
    public void setText(int resId){
        this.label.setText(context.getString(resId));
    }

    public void setText(String text){
        this.label.setText(text);
    }

}
