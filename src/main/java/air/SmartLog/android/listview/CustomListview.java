package air.SmartLog.android.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class CustomListview extends ListView{

	public CustomListview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CustomListview(Context context) {
		super(context);
	}
	public CustomListview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	// Measure with a very large AT_MOST height so every row is laid out (e.g. inside a ScrollView)
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // A MeasureSpec keeps its mode in the top two bits, so the size is shifted right by two to fit
    // the remaining 30. AT_MOST lets the list measure all of its rows.
    int expandSpec = View.MeasureSpec.makeMeasureSpec(
        Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
    super.onMeasure(widthMeasureSpec, expandSpec);
    }
  
}
