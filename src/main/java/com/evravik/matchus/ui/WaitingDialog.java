/*
 * Shows a progress dialog with its own layout: a message given at construction and an image that
 * spins while the dialog is visible. onCreate inflates the layout and loads the animation; show
 * starts the spin and dismiss stops it, and both skip the image until onCreate has found it.
 */
package com.evravik.matchus.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.evravik.matchus.R;

public class WaitingDialog extends ProgressDialog {

    private Context ctx;
	private ImageView iv_loading_bar_dialog;
	private TextView tv_loading_bar_dialog;	
	private String showingMessage = "";
    private Animation rotateForever;
	
    public WaitingDialog(Context context, String msg) {
		super(context);
		this.ctx = context;
		this.showingMessage = msg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.waiting_dialog);	
        
        rotateForever = AnimationUtils.loadAnimation(this.ctx, R.anim.rotate_forever);
        // A linear interpolator keeps the rotation speed constant across repeated turns.
        rotateForever.setInterpolator(new LinearInterpolator());
        iv_loading_bar_dialog = (ImageView)findViewById(R.id.iv_loading_bar_dialog);
        tv_loading_bar_dialog = (TextView)findViewById(R.id.tv_loading_bar_dialog);

        this.tv_loading_bar_dialog.setText(this.showingMessage);
    }

    @Override
    public void show(){
    	// Calling super.show() first runs onCreate on the first showing, so the image view exists
    	// before the animation starts.
    	super.show();
    	
    	if(iv_loading_bar_dialog != null){
    		iv_loading_bar_dialog.startAnimation(this.rotateForever);
    	}
    }
    
    @Override
    public void dismiss(){
    	super.dismiss();
    	
    	if(iv_loading_bar_dialog != null){
    		iv_loading_bar_dialog.clearAnimation();
    	}
    }
}
