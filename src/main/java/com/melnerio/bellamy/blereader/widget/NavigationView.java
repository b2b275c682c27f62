/*
 * Custom title bar that inflates its own layout and sends clicks on its three controls to one
 * NavigationCallback. Screens set the title with setTitle and can change the public views
 * directly, for example an icon or its visibility. Until setClickCallback is called, or after it
 * is called with null, clicks do nothing.
 */
package com.melnerio.bellamy.blereader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnerio.bellamy.blereader.R;

/**
 * Title bar: a left icon, the title, and on the right an icon and a text.
 */
public class NavigationView extends RelativeLayout {

    /**
     * A screen implements all three methods, even for controls it hides.
     */
    public interface NavigationCallback {
        void onLeftClick();

        void onRightImageClick();

        void onRightTextClick();
    }

    public ImageView leftImage;
    public ImageView rightImage;
    public TextView rightText;
    private TextView titleView;
    private NavigationCallback callback;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this view makes the inflated children its own, so the findViewById calls
        // below can find them; it must come before those lookups.
        LayoutInflater.from(context).inflate(R.layout.view_navigation, this, true);
        leftImage = (ImageView) findViewById(R.id.nav_left_image);
        titleView = (TextView) findViewById(R.id.nav_title);
        rightImage = (ImageView) findViewById(R.id.nav_right_image);
        rightText = (TextView) findViewById(R.id.nav_right_text);
        leftImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is read when the click happens, so a callback set after
                // construction still receives clicks.
                if (callback != null) {
                    callback.onLeftClick();
                }
            }
        });
        rightImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onRightImageClick();
                }
            }
        });
        rightText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onRightTextClick();
                }
            }
        });
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Replaces any earlier callback; null turns the clicks off.
     */
    public void setClickCallback(NavigationCallback callback) {
        this.callback = callback;
    }
}
