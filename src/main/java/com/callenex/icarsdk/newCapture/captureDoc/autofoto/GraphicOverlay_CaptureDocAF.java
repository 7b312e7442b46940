/*
 * Draws the guide overlay for automatic document capture on top of a camera preview. Callers push
 * state in through the setters and public flags: the guide rectangle, the four corner arrays, and
 * the success, stay-still, light and finish flags. onDraw turns that state into one of several
 * frames: a dimmed surround with a colored outline, a dark box with a stay-still message, the
 * detected corner quadrilateral, or the template and header images with an optional low-light
 * message. Guide coordinates are multiplied by the base class scale factors before drawing, and
 * corner coordinates are first divided by the contrast values. Restart clears the phase flags
 * between captures.
 */
package com.callenex.icarsdk.newCapture.captureDoc.autofoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.callenex.icarsdk.R;
import com.callenex.icarsdk.newCapture.IcarCapture_Configuration;
import com.callenex.icarsdk.newCapture.base.GraphicOverlay_Base;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

public class GraphicOverlay_CaptureDocAF extends GraphicOverlay_Base {

	/**
	 * success_autofoto picks the outline color and, together with stayStill, shows the stay-still
	 * box; success_mrz switches onDraw to the corner quadrilateral and turns off the dimmed
	 * surround.
	 */
	public  boolean success_autofoto,success_mrz;
	private int lineTopColor = Color.GRAY, lineRightColor = Color.GRAY, lineLeftColor = Color.GRAY, lineBottomColor = Color.GRAY; // Colors of each line
	/**
	 * One Paint is reused for every fill and stroke in onDraw; each branch sets only the fields it
	 * needs, and anything left unset keeps its value from an earlier draw.
	 */
	private Paint alphaPaint = null;

	private Paint mRectPaint = null;

	/**
	 * When true, onDraw returns right after the base draw, so nothing from this class is painted.
	 */
	public boolean finish = false;
	public boolean notAcquaried = false;

	/**
	 * Divisors applied to raw corner coordinates before they are scaled to the canvas in the MRZ
	 * branch.
	 */
	private float mWidthContrast = 1f,mHeightContrast = 0f;
	public  boolean lightNotEnough = false;
	public  boolean stayStill = false;

	/**
	 * template is stretched into the guide rectangle; header is drawn in the margin to its left.
	 */
	public  Bitmap template = null, header = null;

	private Rect rectangleGuia;
	/**
	 * Corner coordinates as {x, y} arrays; the MRZ branch reads index 0 and 1 of all four, so each
	 * must be set before success_mrz becomes true.
	 */
	private double[] TL, BL, TR, BR;
	
	/**
	 * Field initializers run after the View super constructor, so getResources already works here;
	 * only the stay-still box in the autofoto branch uses this field.
	 */
	public  String msg_processingImage = getResources().getString(R.string.icar_sdk_stay_still);

	private String mText;
	public Paint mInfoTxtPaint;
	
	public GraphicOverlay_CaptureDocAF(Context context, AttributeSet attrs) {
		 super(context,attrs);
		 alphaPaint = new Paint();
		 mRectPaint = new Paint();
		 mInfoTxtPaint = new Paint();
		 mInfoTxtPaint.setColor(Color.WHITE);
		 // Size 20 is only a starting value; each text branch resizes the paint before drawText.
		 mInfoTxtPaint.setTextSize(20);
	}
	 
	 /**
	  * Returns the overlay to the plain guide state; notAcquaried, lightNotEnough and the corner
	  * arrays keep their values.
	  */
	 public void Restart(){
    	
		 success_autofoto = false;
		 success_mrz = false;
		 stayStill = false;

		 finish = false;  
    	 
	 }
	 
     @Override
     protected void onDraw(Canvas canvas) {
         super.onDraw(canvas);
         
         if(finish)return;
         
         // Outline mode: the area outside the guide is dimmed and the guide edges are stroked, but
         // not once success_mrz is set.
         if(rectangleGuia!=null && !success_mrz){
        	 Rect canvas_rectangleGuia = new Rect(rectangleGuia);
        	 
        	 // Ajuste posicion con scaleFactor 
        	 if(mHeightScaleFactor!=1 || mWidthScaleFactor!=1){
        		 // Maps the guide into canvas coordinates, e.g. left 100 with width factor 1.5
        		 // becomes 150; working on the copy keeps rectangleGuia in its original units.
        		 int a = Math.round(canvas_rectangleGuia.left*mWidthScaleFactor);
        		 int b = Math.round((canvas_rectangleGuia.right)*mWidthScaleFactor);
        		 int c = Math.round((canvas_rectangleGuia.bottom)*mHeightScaleFactor);
        		 int d = Math.round(canvas_rectangleGuia.top*mHeightScaleFactor);
            	 canvas_rectangleGuia = new Rect(a,d,b,c);
        	 }
        	 
        	 // Four bands cover everything except the guide: full-width strips above and below,
        	 // and side strips between top and bottom. With a 1000x800 canvas and guide
        	 // (200,150,800,650), r2 is (0,150,200,650) and r3 is (800,150,1000,650).
        	 Rect r1 = new Rect(0, 0, canvas.getWidth(), canvas_rectangleGuia.top);
 	         Rect r2 = new Rect(0, canvas_rectangleGuia.top, canvas_rectangleGuia.left, canvas_rectangleGuia.bottom);
 	         Rect r3 = new Rect(canvas_rectangleGuia.right, canvas_rectangleGuia.top, canvas.getWidth(), canvas_rectangleGuia.bottom);
 	         Rect r4 = new Rect(0, canvas_rectangleGuia.bottom, canvas.getWidth(), canvas.getHeight());
	         
	         alphaPaint.setStyle(Paint.Style.FILL);
	         alphaPaint.setColor(captureConfig.customized_AutoFoto.color_BackgroundLayout);
	         // Set the alpha value
	         int a = (int)(captureConfig.customized_AutoFoto.alpha_BackgroundLayout*255);
	         alphaPaint.setAlpha(a);
	         
	         canvas.drawRect(r1, alphaPaint);
	         canvas.drawRect(r2, alphaPaint);
	         canvas.drawRect(r3, alphaPaint);
	         canvas.drawRect(r4, alphaPaint);
	         
	         // The detected color needs success_autofoto and notAcquaried false; either condition
	         // failing gives the not-detected color.
	         alphaPaint.setColor((success_autofoto && !notAcquaried)? captureConfig.customized_AutoFoto.color_DetectedFrames: captureConfig.customized_AutoFoto.color_NotDetectedFrames);
	        	 
        	 alphaPaint.setStyle(Paint.Style.STROKE);
        	 alphaPaint.setStrokeWidth(4);
        	 
        	 //Lines
        	 
        	 canvas.drawLine(
        			 canvas_rectangleGuia.left,
        			 canvas_rectangleGuia.top,
        			 canvas_rectangleGuia.right,
        			 canvas_rectangleGuia.top,
     				 alphaPaint);
        	 
        	 canvas.drawLine(
        			 canvas_rectangleGuia.left,
        			 canvas_rectangleGuia.bottom,
        			 canvas_rectangleGuia.right, 
        			 canvas_rectangleGuia.bottom,
     				 alphaPaint);
        	 
        	 canvas.drawLine(
        			 canvas_rectangleGuia.left,
        			 canvas_rectangleGuia.top,
        			 canvas_rectangleGuia.left,
        			 canvas_rectangleGuia.bottom,
     				 alphaPaint);
        	 
        	 canvas.drawLine(
        			 canvas_rectangleGuia.right,
        			 canvas_rectangleGuia.top,
        			 canvas_rectangleGuia.right,
        			 canvas_rectangleGuia.bottom,
     				 alphaPaint);

         }
         
         // Stay-still mode: a translucent black box over the guide with a centered message. The
         // early return skips the MRZ, template and low-light branches and onDrawExit.
         if(success_autofoto && stayStill && rectangleGuia!=null){
        	 
        	 Rect canvas_rectangleGuia = new Rect(rectangleGuia);
        	 
              // Ajuste posicion con scaleFactor 
       	 
        	 if(mPreviewHeight!=1|| mWidthScaleFactor!=1){

        		  int a = Math.round(canvas_rectangleGuia.left*mWidthScaleFactor);
        		  int b = Math.round((canvas_rectangleGuia.right)*mWidthScaleFactor);
        		  int c = Math.round((canvas_rectangleGuia.bottom)*mHeightScaleFactor);
        		  int d = Math.round(canvas_rectangleGuia.top*mHeightScaleFactor);
            	  canvas_rectangleGuia = new Rect(a,d,b,c);
        	 }
    	    
    	    alphaPaint.setStyle(Paint.Style.FILL);
    	    alphaPaint.setColor(Color.BLACK);
    	    // 120 of 255, a little under half opacity.
    	    int alpha = 120;
    	    alphaPaint.setAlpha(alpha);
    	    canvas.drawRect(canvas_rectangleGuia, alphaPaint);
    	    
    	    // Text is sized to fit 70% of the guide width, e.g. a 500 px wide guide allows 350 px.
    	    int largoDeSuperficiePermitida = (int)((canvas_rectangleGuia.right - canvas_rectangleGuia.left)*0.7f);
			setTextSizeForWidth(mInfoTxtPaint, largoDeSuperficiePermitida, msg_processingImage);
		    mInfoTxtPaint.setTextAlign(Paint.Align.CENTER);
			int anchoDeSuperficiePermitida = canvas_rectangleGuia.bottom - canvas_rectangleGuia.top;
			// With CENTER alignment the x value is the horizontal middle; y is the baseline, put
			// at the vertical middle of the guide.
			canvas.drawText(msg_processingImage,
					canvas_rectangleGuia.left+(canvas_rectangleGuia.right-canvas_rectangleGuia.left)/2,canvas_rectangleGuia.top+(anchoDeSuperficiePermitida)/2,
					mInfoTxtPaint);

    	    return;
         }
         
         // Corner mode: marks the four detected corners and joins them, optionally adding the
         // stay-still message, then returns.
         if(success_mrz){
	         // TL - BL - TR - BR
	         
	         Point pTL = new Point((float)TL[0]/mWidthContrast*mWidthScaleFactor,(float)TL[1]/mHeightContrast*mHeightScaleFactor);
	         // Each corner maps as x / mWidthContrast * mWidthScaleFactor, e.g. x 400, contrast 2
	         // and factor 1.5 give 300; y uses the height pair.
	         Point pBL = new Point((float)BL[0]/mWidthContrast*mWidthScaleFactor,(float)BL[1]/mHeightContrast*mHeightScaleFactor);
	         Point pTR = new Point((float)TR[0]/mWidthContrast*mWidthScaleFactor,(float)TR[1]/mHeightContrast*mHeightScaleFactor);
	         Point pBR = new Point((float)BR[0]/mWidthContrast*mWidthScaleFactor,(float)BR[1]/mHeightContrast*mHeightScaleFactor);
	         
	         List<Point> points = new ArrayList<>();
	         points.add(pTL);
	         points.add(pTR);
	         points.add(pBR);
	         points.add(pBL);
	         
	         alphaPaint.setColor(Color.CYAN);
	         // Radius 15 dots at each corner, drawn with whatever style alphaPaint currently has.
	         canvas.drawCircle((float)pTL.x, (float)pTL.y,15, alphaPaint);
	         canvas.drawCircle((float)pBL.x, (float)pBL.y,15, alphaPaint);
	         canvas.drawCircle((float)pTR.x, (float)pTR.y,15, alphaPaint);
	         canvas.drawCircle((float)pBR.x, (float)pBR.y,15, alphaPaint);
	         
	         alphaPaint.setColor(captureConfig.customized_AutoFoto.color_DetectedFrames);
			 alphaPaint.setStrokeWidth(4);
			 
			 // Edges are recomputed from the raw arrays with the same formula, tracing TL–TR,
			 // BL–BR, TL–BL and BR–TR.
			 canvas.drawLine(
		        			 (float)TL[0]/mWidthContrast*mWidthScaleFactor,
		        			 (float)TL[1]/mHeightContrast*mHeightScaleFactor,
		        			 (float)TR[0]/mWidthContrast*mWidthScaleFactor,
		        			 (float)TR[1]/mHeightContrast*mHeightScaleFactor,
		     				 alphaPaint);
			 
			 canvas.drawLine(
						 (float)BL[0]/mWidthContrast*mWidthScaleFactor,
						 (float)BL[1]/mHeightContrast*mHeightScaleFactor,
						 (float)BR[0]/mWidthContrast*mWidthScaleFactor,
						 (float)BR[1]/mHeightContrast*mHeightScaleFactor,
						 alphaPaint);
			 
			 canvas.drawLine(
						 (float)TL[0]/mWidthContrast*mWidthScaleFactor,
						 (float)TL[1]/mHeightContrast*mHeightScaleFactor,
						 (float)BL[0]/mWidthContrast*mWidthScaleFactor,
						 (float)BL[1]/mHeightContrast*mHeightScaleFactor,
						 alphaPaint);
       	 
		    canvas.drawLine(
		    			 (float)BR[0]/mWidthContrast*mWidthScaleFactor,
		    			 (float)BR[1]/mHeightContrast*mHeightScaleFactor,
						 (float)TR[0]/mWidthContrast*mWidthScaleFactor,
						 (float)TR[1]/mHeightContrast*mHeightScaleFactor,
		    			 alphaPaint);

			// With no guide rectangle an empty Rect is used, so the message's size and position
			// come from zero-size bounds.
			Rect canvas_rectangleGuia = rectangleGuia!=null ? new Rect(rectangleGuia) : new Rect();
		    if(stayStill){
		    	 
		    	 // Ajuste posicion con scaleFactor 
		    	 
		    	 if(mPreviewHeight!=1|| mWidthScaleFactor!=1){

		    		  // Same mapping into canvas coordinates as in the other branches.
		    		  int a = Math.round(canvas_rectangleGuia.left*mWidthScaleFactor);
		    		  int b = Math.round((canvas_rectangleGuia.right)*mWidthScaleFactor);
		    		  int c = Math.round((canvas_rectangleGuia.bottom)*mHeightScaleFactor);
		    		  int d = Math.round(canvas_rectangleGuia.top*mHeightScaleFactor);
		        	  canvas_rectangleGuia = new Rect(a,d,b,c);
		    	 }
			    
	    	    // The string is loaded from resources on every frame here rather than taken from
	    	    // msg_processingImage.
	    	    int largoDeSuperficiePermitida = (int)((canvas_rectangleGuia.right - canvas_rectangleGuia.left)*0.7f);
				String message = getResources().getString(R.string.icar_sdk_stay_still);
				setTextSizeForWidth(mInfoTxtPaint, largoDeSuperficiePermitida, message);
			    mInfoTxtPaint.setTextAlign(Paint.Align.CENTER);
				int anchoDeSuperficiePermitida = canvas_rectangleGuia.bottom - canvas_rectangleGuia.top;
				canvas.drawText(message,
						canvas_rectangleGuia.left+(canvas_rectangleGuia.right-canvas_rectangleGuia.left)/2,canvas_rectangleGuia.top+(anchoDeSuperficiePermitida)/2,
						mInfoTxtPaint);
			    
		    }

		    // Returning here skips the template, low-light and onDrawExit steps while corners are
		    // shown.
		    return;
         }
         
         // Template mode: reached only when neither early return fired.
         if(rectangleGuia!=null){
        	 
        	 lineTopColor = captureConfig.customized_AutoFoto.color_DetectedFrames;
        	 
        	 Rect canvas_rectangleGuia = new Rect(rectangleGuia);
        	 
        	 // Ajuste posicion con scaleFactor 
        	 
        	 if(mPreviewHeight!=1|| mWidthScaleFactor!=1){

        		  int a = Math.round(canvas_rectangleGuia.left*mWidthScaleFactor);
        		  int b = Math.round((canvas_rectangleGuia.right)*mWidthScaleFactor);
        		  int c = Math.round((canvas_rectangleGuia.bottom)*mHeightScaleFactor);
        		  int d = Math.round(canvas_rectangleGuia.top*mHeightScaleFactor);
            	  canvas_rectangleGuia = new Rect(a,d,b,c);
        	 }
        	 
        	 // The template is skipped while lightNotEnough is set, so only the low-light text is
        	 // drawn over the guide.
        	 if(template!=null && !lightNotEnough)
        		 canvas.drawBitmap(template, null, canvas_rectangleGuia, mRectPaint);
         
             //RECT - HEADER
             int right = canvas_rectangleGuia.right;
             int left = canvas_rectangleGuia.left;
             
             Rect recLeft;
             
             if(header!=null){
            	 // The header keeps its aspect ratio at the guide's height, e.g. 200x100 (ratio 2)
            	 // at height 150 needs width 300.
            	 float ratio_w_h = (float) header.getWidth() / (float) header.getHeight();
            	 
            	 int width = (int) ((canvas_rectangleGuia.bottom- canvas_rectangleGuia.top) * ratio_w_h);
            	 
            	 // If it fits in the left margin it is centered there: left 400 and width 300
            	 // leave space 100, giving x from 50 to 350. Otherwise it is squeezed into the
            	 // whole margin from 0 to the guide's left edge.
            	 if(width < canvas_rectangleGuia.left){
	            	 int space = canvas_rectangleGuia.left - width;
	            	 recLeft = new Rect(
	            			 (int)(space*0.5),
	            			 canvas_rectangleGuia.top,
	            			 width + (int)(space*0.5), // left del rect + ancho del header
	            			 canvas_rectangleGuia.bottom);
            	 }else{
            		  recLeft = new Rect(
            				  0,
            				  canvas_rectangleGuia.top,
            				  canvas_rectangleGuia.left,
            				  canvas_rectangleGuia.bottom);
            	 }
            	 
            	 canvas.drawBitmap(header,null, recLeft, mRectPaint);
             }
             
        }
        
        // Low-light message over the guide; it can follow the template branch in the same frame.
        if(lightNotEnough && rectangleGuia!=null){
       	 
       	 // Ajuste posicion con scaleFactor 
        	
        	 Rect canvas_rectangleGuia = new Rect(rectangleGuia);
        	 
	    	 if(mPreviewHeight!=1|| mWidthScaleFactor!=1){

	    		  int a = Math.round(canvas_rectangleGuia.left*mWidthScaleFactor);
	    		  int b = Math.round((canvas_rectangleGuia.right)*mWidthScaleFactor);
	    		  int c = Math.round((canvas_rectangleGuia.bottom)*mHeightScaleFactor);
	    		  int d = Math.round(canvas_rectangleGuia.top*mHeightScaleFactor);
	        	  canvas_rectangleGuia = new Rect(a,d,b,c);
	    	 }
		    
    	    int largoDeSuperficiePermitida = (int)((canvas_rectangleGuia.right - canvas_rectangleGuia.left)*0.7f);
			String message = getResources().getString(R.string.icar_sdk_notEnoughLight);
			setTextSizeForWidth(mInfoTxtPaint, largoDeSuperficiePermitida, message);
		    mInfoTxtPaint.setTextAlign(Paint.Align.CENTER);
			int anchoDeSuperficiePermitida = canvas_rectangleGuia.bottom - canvas_rectangleGuia.top;
			canvas.drawText(message,
					canvas_rectangleGuia.left+(canvas_rectangleGuia.right-canvas_rectangleGuia.left)/2,canvas_rectangleGuia.top+(anchoDeSuperficiePermitida)/2,
					mInfoTxtPaint);

       }
        
        // Only paths that don't return early reach the base exit hook.
        super.onDrawExit(canvas);
     }
     
     public void setBottomLeft(double[] points) {
         BL = points;
     }
     
     public void setBottomLineColor(int lineBottomColor) {
         this.lineBottomColor = lineBottomColor;
     }
     
     public void setBottomRight(double[] points) {
         BR = points;
     }

	@Override
	public void setConfiguration(IcarCapture_Configuration config) {
		
		super.setConfiguration(config);

		// -1 means no template resource; template then keeps its current value.
		if(captureConfig.customized_AutoFoto.resource_Template!=-1)
			template = BitmapFactory.decodeResource(getResources(),captureConfig.customized_AutoFoto.resource_Template);

	}
	
	/**
	 * Divisor for corner y coordinates in onDraw.
	 */
	public void setHeightContrast(float f){
		 mHeightContrast = f;
	}
  
      public void setLeftLineColor(int lineLeftColor) {
          this.lineLeftColor = lineLeftColor;
      }
  
      /**
       * Stored as given; onDraw works on copies, so drawing never changes this Rect.
       */
      public void setRectangle(Rect rec) {
    	  this.rectangleGuia = rec;
      }
      
      public void setRightLineColor(int lineRightColor) {
          this.lineRightColor = lineRightColor;
      }
      
      /**
       * Read on the next onDraw; this class does not call invalidate here.
       */
      public void setSuccessAutofoto(boolean flag){
   	   
    	  this.success_autofoto = flag;
      }
  
      /**
       * When true, onDraw reads all four corner arrays.
       */
      public void setSuccessMRZ(boolean flag){
   	   
    	  this.success_mrz = flag; 
      }
  
      public void setText(String text) {
          mText = text;
      }
      
      public void setTopLeft(double[] points) {
          TL = points;
      }
  
      public void setTopLineColor(int lineTopColor) {
          this.lineTopColor = lineTopColor;
      }
      
      public void setTopRight(double[] points) {
          TR = points;
      }
      
      /**
       * Divisor for corner x coordinates in onDraw.
       */
      public void setWidthContrast(float f){
		 mWidthContrast = f;
      }
      
}
