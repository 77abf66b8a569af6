package com.pelnora.android.car_obd_data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Scrolling plot of five signals, drawn into an offscreen bitmap that onDraw copies. Values passed
 * before the first onSizeChanged are dropped.
 */
public class Graph extends View {
    private static final boolean D = false;
	private Bitmap  mBitmap; 
    private Paint   mPaint = new Paint();
    private Canvas  mCanvas = new Canvas();
    private float   mYOffset;
    private int[][] linepos = new int[40][2];
    private int totlines=0, tenscount=1;
    private int     mMaxX;
    private float   mWidth=0, mHeight;
    private Paint    curvePaint;
    /**
     * Sample ring buffer indexed by datacount, which wraps after mMaxX/graphspeed rows. That
     * quotient must stay below 2000.
     */
    private float[][]   data = new float[2000][5];
    private float[]     sigMax = new float[5];
    private float[]     sigMin = new float[5];
    private float       maxVal=0.01f, minVal=0;
    private float[]     adjScale = new float[5];
    private float[]     offset = new float[5];
    private float       yPoint, yPointLast=0;
    private boolean     firstpass = true, firstline = true; //throw out first value
    private static String TAG = "Graph";
    private int         x; // Current screen x value
    private int         linecount = 0;
    private int         linespace = 5;
    private int[]		mColors = new int[6];
    private int 		datacount = 0, signalnum = 5, graphspeed = 10;
    private long		lineTime;
    
    
    public Graph(Context context, AttributeSet attrs) {
        super(context, attrs);
        mColors[0] = Color.argb(192, 255, 64, 64);
        mColors[1] = Color.argb(192, 64, 128, 64);
        mColors[2] = Color.argb(192, 64, 64, 255);
        mColors[3] = Color.argb(192, 64, 255, 255);
        mColors[4] = Color.argb(192, 128, 64, 128);
        mColors[5] = Color.argb(192, 255, 255, 64);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        curvePaint = new Paint();
        curvePaint.setColor(Color.GREEN);
        curvePaint.setStrokeWidth(2f); // 2 pix wide trace
        curvePaint.setDither(true);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setStrokeJoin(Paint.Join.ROUND);
        curvePaint.setStrokeCap(Paint.Cap.ROUND);
        curvePaint.setPathEffect(new CornerPathEffect(10));
        curvePaint.setAntiAlias(true);

  }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A new white bitmap is made on each resize. Samples stay in data and reappear on the next
        // setValues.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        mCanvas.setBitmap(mBitmap);
        mCanvas.drawColor(0xFFFFFFFF);
        mYOffset = h * 0.5f;
        mWidth = w;
        mHeight = h;
        if (mWidth < mHeight) { 
            mMaxX = w;
        } else {
            mMaxX = w; 
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setValues(float[] value, boolean reset, boolean normalized, int l_spacing, int g_speed) {
    	if (mBitmap != null) {
    		// Pixels advanced per sample. g_speed must be positive, because 0 makes
    		// mMaxX/graphspeed throw ArithmeticException. value needs at least five entries.
    		graphspeed = g_speed*5;
    		linespace = l_spacing;
    		final Canvas canvas = mCanvas;
    		final Paint paint = mPaint;
    		for (int j=0;j<signalnum;j++)
    		{ 
    			if ((firstpass) || reset) { //Just make so its not divide by 0
    				sigMax[j] = value[j];
    				// Keeps sigMax-sigMin nonzero for the scale division.
    				sigMin[j] = value[j]-0.01f;
    				lineTime = System.currentTimeMillis();
    				datacount = 0;
    				firstline = true;
    				linecount = 0;
    				totlines = 0;
    				tenscount = 1;
    			}
    			else { //Change scale ranges from max to min and adjust graph accordingly
    				if (value[j] > sigMax[j]) sigMax[j] = value[j];
    				if (value[j] < sigMin[j]) sigMin[j] = value[j];
    				if (value[j] > maxVal) maxVal = value[j];
    				if (value[j] < minVal) minVal = value[j];
    				if (normalized){ //check if we're normalizing the data
	    				// Maps the signal range into 99% of the height with a 0.5% margin. With
	    				// height 200, min 0 and max 100: adjScale is 1.98 and offset is -1, so 100
	    				// plots at y=1 and 0 plots at y=199.
	    				adjScale[j] = (mHeight * (0.99f)) / (sigMax[j] - sigMin[j]);
	    				offset[j] = ((adjScale[j]*sigMin[j])-(mHeight*0.005f));
    				}
    				else {
    					// maxVal and minVal start at 0.01 and 0 and are never reset, even by
    					// reset, so the shared range always includes 0.
    					adjScale[j] = (mHeight * (0.99f)) / (maxVal - minVal);
	    				offset[j] = ((adjScale[j]*minVal)-(mHeight*0.005f));
    				}
    			}
    			data[datacount][j] = value[j];
    		}
    		firstpass = false;
    	
    		paint.setStrokeWidth(1f);
    		paint.setColor(0xffaaaaaa);
    		canvas.drawColor(0xFFFFFFFF);//Erase back each time
    		canvas.drawLine(0, mYOffset, mMaxX, mYOffset, paint); //main center line
    		canvas.drawLine(0, mHeight * 0.25f, mMaxX, mHeight * 0.25f, paint); //upper quarter line
    		canvas.drawLine(0, mHeight * 0.75f, mMaxX, mHeight * 0.75f, paint); //lower quarter line
    	    String valueString;
    	    float maxText, minText;
    	    // In normalized mode the axis labels follow signal 0 only.
    	    if (normalized){
    	    	maxText = sigMax[0];
    	    	minText = sigMin[0];
    	    }
    	    else {
    	    	maxText = maxVal;
    	    	minText = minVal;
    	    }
    	    valueString = String.format("%.2f",maxText-((maxText-minText)/2));
    	    canvas.drawText(valueString, 0, mHeight * 0.52f, paint);
    	    valueString = String.format("%.2f",maxText-((maxText-minText)*0.25f));
    	    canvas.drawText(valueString, 0, mHeight * 0.27f, paint);
    	    valueString = String.format("%.2f",maxText-((maxText-minText)*0.75f));
    	    canvas.drawText(valueString, 0, mHeight * 0.77f, paint);
    	    valueString = String.format("%.2f",minText);
    	    canvas.drawText(valueString, 0, mHeight * 0.99f, paint);
    	    valueString = String.format("%.2f",maxText);
    	    canvas.drawText(valueString, 0, mHeight * 0.02f, paint); 
    	    if (firstline){
    	    	canvas.drawLine(mMaxX-(datacount*graphspeed), 0, mMaxX-(datacount*graphspeed), mHeight, paint);
    	    	canvas.drawText("0s", mMaxX-(datacount*graphspeed), mHeight/2, paint); //marks the start of the trace during the first pass
    	    }
	    	// Every linespace seconds a marker is added at the right edge, labelled
	    	// tenscount*linespace seconds. At most 40 are drawn: the 41st takes the oldest slot.
	    	if (((System.currentTimeMillis() - lineTime) > linespace*1000) ) {
	    		if (tenscount>40) totlines = 40;  //Checks for max time length
	    		else totlines = tenscount;        //Otherwise adjusts total number of seconds
	    		linepos[linecount][0] = mMaxX; //Generate x value for next line
	    		lineTime = System.currentTimeMillis();
	    		linepos[linecount][1] = tenscount*linespace; //Generate string for next line
	    		linecount = (linecount+1) % 40; 
	    		tenscount++; 
	    	}
			for (int i=0; i<(totlines); i++){
				linepos[i][0] -= graphspeed;
				canvas.drawLine(linepos[i][0], 0, linepos[i][0], mHeight, paint); 
		  		valueString = Integer.toString(linepos[i][1]);
		  		valueString = valueString.concat("s");
	    		canvas.drawText(valueString, linepos[i][0], mHeight/2, paint);
	    		if (linepos[0][0] <0 ) linecount = 0; //Restart line numbering once the first line has left the screen
			}
			for(int i = 0; i < signalnum; i++) { //Check for each set of data and plot on signal number for scale changing of last data
				paint.setColor(mColors[i]);
				paint.setStrokeWidth(2f);
				
		        // Redraws the whole width each call. Column n reads row (datacount+1+n) modulo the
		        // row count, so the oldest sample is at the left and the newest, row datacount, is
		        // at the right edge.
		        for (int n = 0; n <=((mMaxX/graphspeed)+1); n++){ //Plots all the lines at once with necessary overlap as cursor moves across screen
		        	x=datacount+n+1;
		        	if (x<=(mMaxX/graphspeed)) {  //Not quite at end of screen start at beginning
		        		yPoint = (mHeight- ((data[x][i] * adjScale[i]) - offset[i]));
		    	        if ((firstline == false) && (n != 0)) canvas.drawLine((n-1)*graphspeed, yPointLast, graphspeed*n, yPoint, mPaint);
		    		}
		        	else {		          
		        		yPoint = (mHeight- ((data[(datacount+n-(mMaxX/graphspeed))][i] * adjScale[i]) - offset[i]));
		        		// During the first pass, only rows already written are joined.
		        		if (((datacount != 0) || (firstline == false)) && (n != 0) && ((n != ((mMaxX/graphspeed)-datacount)) || (firstline == false)))canvas.drawLine((n-1)*graphspeed, yPointLast, graphspeed*n, yPoint, mPaint);
		        	}
		        	yPointLast = yPoint;
		        }
			}
	        datacount++;
	        // After the first wrap every row holds data, so full-width drawing begins.
	        if (datacount>(mMaxX/graphspeed)) {
	        	datacount = 0;
	        	firstline = false;
	        }
    	}   
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (this) {
            if (mBitmap != null) {
                canvas.drawBitmap(mBitmap, 0, 0, null);
            }				
        }
    }
}
