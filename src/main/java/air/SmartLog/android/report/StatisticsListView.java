/*
 * Builds one statistics row by inflating a four-column layout inside this LinearLayout and filling
 * the columns from the StatisticsItem given at construction.
 */
package air.SmartLog.android.report;

import air.SmartLog.android.R;
import air.SmartLog.android.datatypes.StatisticsItem;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StatisticsListView extends LinearLayout {

    private StatisticsItem mItem;
    private TextView txt_col01;
    private TextView txt_col02;
    private TextView txt_col03;
    private TextView txt_col04;

    public StatisticsListView(Context context) {
        super(context);
    }

    /**
     * mItem is set before init because init reads its four columns. The one-argument constructor
     * leaves mItem null and adds no child view.
     */
    public StatisticsListView(Context context, android.widget.LinearLayout.LayoutParams layoutParams, StatisticsItem item) {
        super(context);

        mItem = item;

        init(context, layoutParams);
    }

    /**
     * 初期化
     *
     * @param context
     *            カレントコンテキスト
     */
    private void init(Context context, android.widget.LinearLayout.LayoutParams layoutParams) {
        // レイアウトインフレータの取得
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // レイアウトビューの取得
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.statistics_list_item, null);
        // Without layout params, the row fills the parent's width and wraps its content's height.
        if (layoutParams == null)
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);

        txt_col01 = (TextView) view.findViewById(R.id.txt_col01);
        txt_col02 = (TextView) view.findViewById(R.id.txt_col02);
        txt_col03 = (TextView) view.findViewById(R.id.txt_col03);
        txt_col04 = (TextView) view.findViewById(R.id.txt_col04);

        txt_col01.setText(mItem.col01);
        txt_col02.setText(mItem.col02);
        txt_col03.setText(mItem.col03);
        txt_col04.setText(mItem.col04);

        // The inflated row becomes the only child of this view.
        addView(view);
    }

    /**
     * Returns the item this row shows, or null if the one-argument constructor was used.
     */
    public StatisticsItem getItem() {
        return mItem;
    }

}
