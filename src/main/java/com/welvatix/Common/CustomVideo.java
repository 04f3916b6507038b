/*
 * VideoView that takes the full height it is offered and derives its width from a stored aspect
 * ratio, which SetVideoSize sets and which defaults to 3360:1440.
 */
package com.welvatix.Common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.welvatix.Utils.LogWriter;

public class CustomVideo extends VideoView {
	public CustomVideo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CustomVideo(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomVideo(Context context) {
		super(context);
	}
	
	private int m_Width = 3360;
	private int m_heigth = 1440;
	
	public void SetVideoSize(int width, int heigth)
	{
		// A zero in either dimension is ignored and the previous ratio is kept.
		if(width==0||heigth==0)
		{
			return;
		}
		m_Width = width;
		m_heigth = heigth;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);

		LogWriter.writeLog("onMeasure1 " + width + " "+height);
		
		if(m_heigth<=0)
		{
			LogWriter.writeLog("m_heigth <=0 ");
			m_Width = 3360;
			m_heigth = 1440;
		}
		
		// The width spec is ignored: for example, height 1080 at 3360:1440 gives 3360*1080/1440 =
		// 2520.
		setMeasuredDimension(m_Width * height / m_heigth, height);
	}
}
