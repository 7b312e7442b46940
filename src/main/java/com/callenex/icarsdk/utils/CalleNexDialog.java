/*
 * Builds a title-less modal dialog from the custom_dialog layout that shows either a logo image or
 * a white please-wait label, plus a recoloured loading label; callers show and dismiss it through
 * the public dialog field.
 */
package com.callenex.icarsdk.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callenex.icarsdk.R;

public class CalleNexDialog {

	public Dialog dialog = null;
	
	public CalleNexDialog(Context con, int background_color, int txt_appearance, float dim_background_bottom, boolean isLogoVisible){
		
		dialog = new Dialog(con);
        // The title feature must be requested before setContentView; requesting it after content
        // is added makes the platform throw.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);        
        dialog.setContentView(R.layout.custom_dialog);
        
        LinearLayout llnew = (LinearLayout)dialog.findViewById(R.id.layoutGeneralID);

        ImageView powered_Image = (ImageView) dialog.findViewById(R.id.img_powered_icar);
        TextView lbl_please_wait = (TextView)dialog.findViewById(R.id.lbl_please_wait);
        if (isLogoVisible)
        {
            lbl_please_wait.setVisibility(View.INVISIBLE);
            powered_Image.setVisibility(View.VISIBLE);
        }
        else
        {
            lbl_please_wait.setVisibility(View.VISIBLE);
            lbl_please_wait.setTextColor(Color.WHITE);
            lbl_please_wait.setText(R.string.icar_sdk_please_wait);
            powered_Image.setVisibility(View.INVISIBLE);
        }
        llnew.setBackgroundColor(background_color);
        
        TextView lbl = (TextView)dialog.findViewById(R.id.lblLoading);
        lbl.setTextColor(Color.parseColor("#3399B5"));
        // Passing -1 keeps the layout's own text style; a style applied here comes after the fixed
        // colour, so a text colour in that style replaces it.
        if (txt_appearance != -1)
        	lbl.setTextAppearance(con, txt_appearance);
	}
}
