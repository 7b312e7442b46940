/*
 * Draws the face-capture guide over the camera preview and picks the hint text and countdown image
 * from the face box last reported by IcarImageProcess_Face. The processor calls setFaceDetected or
 * setNullFaceDetected for each frame; both store the result and request a redraw. onDraw then
 * tests the box with isFaceInsideTemplate and isSmall. onDraw and the processor share
 * isInsideCounter and secondsToTakePhoto: onDraw counts good draws and resets the countdown on bad
 * ones, while the processor lowers the countdown and takes the picture once it drops below zero.
 */
package com.callenex.icarsdk.newCapture.faceDetection.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.callenex.icarsdk.R;
import com.callenex.icarsdk.newCapture.IcarCapture_Configuration;
import com.callenex.icarsdk.newCapture.base.GraphicOverlay_Base;

public class GraphicOverlay_Face extends GraphicOverlay_Base {

	
	/**
	 * Drawn template width as a share of the canvas width; its height is that width times
	 * aspectRatio.
	 */
	public float percent=0.7f;
	/**
	 * Share used by the inside and size tests and by the crop in IcarCaptureActivity_Face, not by
	 * the drawing.
	 */
	public float percentTemplate=0.8f;
	public float small_percent=0.55f;
	public float aspectRatio=1.25f;
	
	public Paint mInfoTxtPaint;
	
	/**
	 * Last face box as fractions of the processed frame; drawDetectedFace says whether one is
	 * current.
	 */
	public float x_percent=0;
	public float y_percent=0;
	public float w_percent=15;
	public float h_percent=15;
	public boolean drawDetectedFace=false;
	

	/**
	 * Shared with IcarImageProcess_Face, which subtracts elapsed time from secondsToTakePhoto
	 * while this counter is above 3.
	 */
	public int isInsideCounter=0;
	public float secondsToTakePhoto=3.9f;
	
	
	Bitmap drawableTime_3;
	Bitmap drawableTime_2;
	Bitmap drawableTime_1;
	
	boolean outOfmemory=false;
	
	private Paint mRectPaint = new Paint();
	
	public GraphicOverlay_Face(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRectPaint.setColor(Color.WHITE);
		mRectPaint.setStyle(Paint.Style.FILL);
		mRectPaint.setStrokeWidth(4.0f);

		try{
			drawableTime_3=BitmapFactory.decodeResource(getResources(), R.drawable.counter_three);
			drawableTime_2=BitmapFactory.decodeResource(getResources(), R.drawable.counter_two);
			drawableTime_1=BitmapFactory.decodeResource(getResources(), R.drawable.counter_one);
		}catch(OutOfMemoryError o){
			outOfmemory=true;
		}
		
	    isInsideCounter=0;
	    
	    mInfoTxtPaint = new Paint();
		mInfoTxtPaint.setColor(Color.WHITE);
		mInfoTxtPaint.setTextSize(20);
	}

	@Override
	public void Release(){
		drawableTime_1.recycle();
		drawableTime_1=null;
		
		drawableTime_2.recycle();
		drawableTime_2=null;
	
		drawableTime_3.recycle();
		drawableTime_3=null;
	}

    /**
     * Maps the face box to canvas pixels and requires it to lie within the centered test template;
     * the horizontal position is mirrored, left = width - x*width - w*width. On a 1000 by 1600
     * canvas the template spans 100..900 across and 300..1300 down, and a face with x=0.2, w=0.5
     * spans 300..800, so it passes horizontally.
     */
    public boolean isFaceInsideTemplate(Canvas canvas){
    	int canvasWidth=canvas.getWidth();
    	int canvasHeight=canvas.getHeight();
    	
    	int templateWidth=(int)(percentTemplate*canvasWidth);
		int templateHeight=(int)(percentTemplate*canvasWidth*aspectRatio);
		int templateRect_LEFT=(int)(canvasWidth*0.5f - templateWidth*0.5f);
		int templateRect_BOTTOM=(int)(canvasHeight*0.5f + templateHeight*0.5f);
		int templateRect_RIGHT=(int)(canvasWidth*0.5f + templateWidth*0.5f);
		int templateRect_TOP=(int)(canvasHeight*0.5f - templateHeight*0.5f);
    	
		float faceRect_LEFT=(canvasWidth-x_percent*canvasWidth-w_percent*canvasWidth);
		float faceRect_RIGHT=(canvasWidth-x_percent*canvasWidth);
		float faceRect_BOTTOM=y_percent*canvasHeight+h_percent*canvasHeight;
		float faceRect_TOP=y_percent*canvasHeight;
		
		if(faceRect_LEFT<templateRect_LEFT){
			return false;
		}
		
		if(faceRect_LEFT>templateRect_RIGHT){
			return false;
		}
		
		if(faceRect_RIGHT>templateRect_RIGHT){
			return false;
		}
		
		if(faceRect_TOP<templateRect_TOP){
			return false;
		}
		
		if(faceRect_TOP>templateRect_BOTTOM){
			return false;
		}
		
		if(faceRect_BOTTOM>templateRect_BOTTOM){
			return false;
		}
		
		return true;
    }
    
    /**
     * Both widths are in pixels, so the canvas width cancels and the test is
     * w_percent/percentTemplate < small_percent; w_percent 0.3 gives 0.375, below 0.55, so the
     * face counts as too small.
     */
    public boolean isSmall(Canvas canvas){
    	int canvasWidth=canvas.getWidth();
    	
    	float templateWidth=percentTemplate*canvasWidth;

		float faceRect_LEFT=(canvasWidth-x_percent*canvasWidth-w_percent*canvasWidth);
		float faceRect_RIGHT=(canvasWidth-x_percent*canvasWidth);

		float relFaceWidth=faceRect_RIGHT-faceRect_LEFT;
		
		if(relFaceWidth/templateWidth<small_percent){	
			return true;
		}
		
		return false;
    }
    
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		int intecounter=40;
		
		String info1="";
		String info2="";
		mInfoTxtPaint.setColor(Color.WHITE);
		
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		RectF rect = new RectF(0.0f, 0.0f, w, h);
		
		//Dibujar pantalla semitransparente exterior
		mRectPaint.setColor(Color.WHITE);
		mRectPaint.setAlpha(75);	
		// A white veil at alpha 75 of 255 covers the whole view before anything else is drawn.
		canvas.drawRect(rect, mRectPaint);
		
		//Calcular Rectangulo de la plantilla
		int width=(int)(percent*w);
		// Drawn template centered in the canvas; on a 1000 by 1600 canvas it is 700 by 875, with
		// left 150, right 850, top 362 and bottom 1237.
		int height=(int)(percent*w*aspectRatio);
		int rect_LEFT=(int)(w*0.5f - width*0.5f);
		int rect_BOTTOM=(int)(h*0.5f + height*0.5f);
		int rect_RIGHT=(int)(w*0.5f + width*0.5f);
		int rect_TOP=(int)(h*0.5f - height*0.5f);
		
		// Countdown square, 15% of the width, centered and resting on the template top; with
		// w=1000 it is 150 px wide, spanning 425..575.
		int sizeSquareCounter=(int) (w*0.15f);
		int square_LEFT=(int)(w*0.5f-sizeSquareCounter*0.5f);
		int square_RIGHT= (int)(w*0.5f+sizeSquareCounter*0.5f);
		int square_TOP=(int)(rect_TOP-sizeSquareCounter);
		int square_BOTTOM=(int)(square_TOP+sizeSquareCounter);
		
				
		
		if (drawDetectedFace){
			if (isFaceInsideTemplate(canvas)){
				if (isSmall(canvas)){
					info1=getContext().getString(R.string.icar_sdk_please_come_closer_1);
					info2=getContext().getString(R.string.icar_sdk_please_come_closer_2);
					
					// A too-small face restarts the countdown at 2.7 and the good-draw count at
					// zero.
					secondsToTakePhoto=2.7f;
					isInsideCounter=0;

					//Dibuja Rectangulo Rojo fuera de la plantilla
					mRectPaint.setColor(Color.RED);
					mRectPaint.setAlpha(255);
					// The outline is stroked, then the style returns to FILL so the next draw's
					// veil fills the view.
					mRectPaint.setStyle(Paint.Style.STROKE); 
					rect.left = rect_LEFT;
					rect.bottom = rect_BOTTOM;
					rect.right = rect_RIGHT;
	                rect.top = rect_TOP;
	                canvas.drawRect(rect, mRectPaint);
	                //Fin Dibujar Rectangulo
					
	                mRectPaint.setStyle(Paint.Style.FILL);
				} else {
					//Dibuja Rectangulo Verde fuera de la plantilla
					mRectPaint.setColor(Color.GREEN);
					mRectPaint.setAlpha(255);
					mRectPaint.setStyle(Paint.Style.STROKE); 
					rect.left = rect_LEFT;
					rect.bottom = rect_BOTTOM;
					rect.right = rect_RIGHT;
	                rect.top = rect_TOP;
	                canvas.drawRect(rect, mRectPaint);
	                //Fin Dibujar Rectangulo
	                
	                mRectPaint.setStyle(Paint.Style.FILL);
	                
					mRectPaint.setColor(Color.GREEN);
					
					// From the fourth good draw in a row the counter is held at 4, and the
					// stay-still hint and countdown image appear.
					isInsideCounter++;
					
					if (isInsideCounter>3){
						isInsideCounter=4;
						
						//Empieza a sacar Fotografia
						info1=getContext().getString(R.string.icar_sdk_ok_stay_still_1);
						info2=getContext().getString(R.string.icar_sdk_ok_stay_still_2);
						
				    	//Dibujar Contador
						if (secondsToTakePhoto>2){
							RectF fRect=new RectF(square_LEFT,square_TOP-intecounter,square_RIGHT,square_BOTTOM-intecounter);
				    		canvas.drawBitmap(drawableTime_3,null, fRect, null);
				    	}else if (secondsToTakePhoto>1){
				    		RectF fRect=new RectF(square_LEFT,square_TOP-intecounter,square_RIGHT,square_BOTTOM-intecounter);
				    		canvas.drawBitmap(drawableTime_2,null, fRect, null);
				    	}else if (secondsToTakePhoto>0){
				    		RectF fRect=new RectF(square_LEFT,square_TOP-intecounter,square_RIGHT,square_BOTTOM-intecounter);
				    		canvas.drawBitmap(drawableTime_1,null, fRect, null);
				    	}
					}
				}
			} else {
				
				secondsToTakePhoto=2.7f;
				isInsideCounter=0;
				
				//Dibuja Rectangulo Rojo fuera de la plantilla
				mRectPaint.setColor(Color.RED);
				mRectPaint.setAlpha(255);
				mRectPaint.setStyle(Paint.Style.STROKE); 
				rect.left = rect_LEFT;
				rect.bottom = rect_BOTTOM;
				rect.right = rect_RIGHT;
                rect.top = rect_TOP;
                canvas.drawRect(rect, mRectPaint);
                //Fin Dibujar Rectangulo
                
                mRectPaint.setStyle(Paint.Style.FILL);
                
				mRectPaint.setColor(Color.RED);
				info1=getContext().getString(R.string.icar_sdk_place_face_inside_1);
				info2=getContext().getString(R.string.icar_sdk_place_face_inside_2);

			}
			
			// Once the processor has driven the countdown to zero or below, the hints give way to
			// the picture-taken message in green.
			if (secondsToTakePhoto<=0){
				mInfoTxtPaint.setColor(Color.GREEN);
				info1="";
				info2=getContext().getString(R.string.icar_sdk_picture_token);
			}
			
		}else{
			mRectPaint.setColor(Color.RED);
			mRectPaint.setAlpha(255);
			mRectPaint.setStyle(Paint.Style.STROKE); 
			rect.left = rect_LEFT;
			rect.bottom = rect_BOTTOM;
			rect.right = rect_RIGHT;
            rect.top = rect_TOP;
            canvas.drawRect(rect, mRectPaint);
            //Fin Dibujar Rectangulo
            
            mRectPaint.setStyle(Paint.Style.FILL);
			
			isInsideCounter=0;
			secondsToTakePhoto=2.7f;
			//Si no hay resultado de Face Detection
			info1=getContext().getString(R.string.icar_sdk_place_face_inside_1);
			info2=getContext().getString(R.string.icar_sdk_place_face_inside_2);
		}
		
		// setTextSizeForWidth is given 60% of the drawn template width and the second
		// place-face-inside string; its return value spaces both hint lines below a point 50 px
		// under the template top, whichever messages are shown.
		int maxWidth=(int)((rect_RIGHT-rect_LEFT)*0.6f);
		float textSizeForWidth=setTextSizeForWidth(mInfoTxtPaint,maxWidth, getContext().getString(R.string.icar_sdk_place_face_inside_2));

		
		//Dibujar Texto con Ficha
		mInfoTxtPaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(info1, (int)(w*0.5f), rect_TOP+50+textSizeForWidth, mInfoTxtPaint);
		canvas.drawText(info2, (int)(w*0.5f), rect_TOP+50+(2*textSizeForWidth), mInfoTxtPaint);
		
		super.onDrawExit(canvas);
	}
	
	@Override
	public void setConfiguration(IcarCapture_Configuration configuration){
		super.setConfiguration(configuration);
	}
	
	// We need to check if a face contour is detected and get the x,y and width and height of this

	public void setFaceDetected(float x_percent, float y_percent, float w_percent, float h_percent) {
		
		// Called by the frame processor for each detected face; postInvalidate may be called off
		// the UI thread and schedules onDraw to test the new box.
		this.drawDetectedFace=true;
		
		this.x_percent=x_percent;
		this.y_percent=y_percent;
		this.w_percent=w_percent;
		this.h_percent=h_percent;
		
	    postInvalidate();
  }
	
  /**
   * The next onDraw then draws the red outline, resets both counters and asks for a face.
   */
  public void setNullFaceDetected(){
		this.drawDetectedFace=false;
	    postInvalidate();
  }

}
