/*
 * Binds agreement items to rows that show a title, a required or optional label, an agreement
 * checkbox and a body that opens when the row is tapped. User actions change the AgreementData
 * objects in place: the checkbox sets _agree to 1 or 0 and sends the
 * INTENT_AGREEMENT_CHECK_CHANGED broadcast, and a row tap flips _isOpen and redraws the list.
 * getAllItems returns those same objects, so callers read the user's choices from them. In
 * read-only mode the checkbox is hidden.
 */
package air.SmartLog.android.adapter;

import air.SmartLog.android.R;
import air.SmartLog.android.datatypes.AgreementData;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 약관 목록 (제목, 필수/선택, 동의 체크, 펼치면 본문)
 */
public class AgreementListAdapter extends ArrayAdapter<AgreementData> {

	private Context						mContext;
	private int							mResource;
	private ArrayList<AgreementData>	mData;
	/** 보기 전용 (동의 체크 없음) */
	private boolean						mReadOnly;

	public class AgreementListHolder {
		CheckBox	chk_agree;
		TextView	txt_title;
		TextView	txt_required_flag;
		ImageView	img_unfold;
		View		layout_detail;
		TextView	txt_contents;
	}

	public AgreementListAdapter(Context context, int resource, ArrayList<AgreementData> data, boolean readOnly) {
		super(context, resource, data);

		mContext	= context;
		mResource	= resource;
		mData		= data;
		mReadOnly	= readOnly;
	}

	/**
	 * Returns the list this adapter edits, not a copy, so it reflects every check and open state
	 * so far.
	 */
	public ArrayList<AgreementData> getAllItems() { return mData; }

	@Override
	public AgreementData getItem(int position) {
		return mData.get(position);
	}

	@Override
	public int getCount() {
		return (mData != null) ? mData.size() : 0;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		View rowView = v;
		AgreementListHolder holder;

		if(rowView == null) {
			LayoutInflater inflater = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			rowView = inflater.inflate(mResource, parent, false);

			holder = new AgreementListHolder();
			holder.chk_agree			= (CheckBox)	rowView.findViewById(R.id.chk_agree);
			holder.txt_title			= (TextView)	rowView.findViewById(R.id.txt_title);
			holder.txt_required_flag	= (TextView)	rowView.findViewById(R.id.txt_required_flag);
			holder.img_unfold			= (ImageView)	rowView.findViewById(R.id.img_unfold);
			holder.layout_detail		= rowView.findViewById(R.id.layout_detail);
			holder.txt_contents			= (TextView)	rowView.findViewById(R.id.txt_contents);
			rowView.setTag(holder);
		} else {
			holder = (AgreementListHolder) rowView.getTag();
		}

		final AgreementData item = getItem(position);

		holder.txt_title.setText(item._title);
		holder.txt_contents.setText(item._body);
		// Only the exact value "optional" shows the optional label; any other value, including
		// null, shows required.
		if("optional".equals(item._required))
			holder.txt_required_flag.setText(R.string.agreement_optional);
		else
			holder.txt_required_flag.setText(R.string.agreement_required);

		// The unfold icon's selected state follows the open state, so the icon and the body stay
		// in step.
		holder.img_unfold.setSelected(item._isOpen);
		holder.layout_detail.setVisibility(item._isOpen ? View.VISIBLE : View.GONE);

		holder.chk_agree.setVisibility(mReadOnly ? View.GONE : View.VISIBLE);
		// Only _agree == 1 shows as checked; any other value shows unchecked.
		holder.chk_agree.setChecked(item._agree == 1);
		// Listeners are set again on every bind so they capture this position's item; a recycled
		// row would otherwise change the item it showed before.
		holder.chk_agree.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A click listener is used, not a checked-change listener, so setChecked above
				// does not change the item or send the broadcast.
				item._agree = ((CheckBox) v).isChecked() ? 1 : 0;
				// The broadcast carries no extras; receivers must read the items again to see the
				// change.
				mContext.sendBroadcast(new Intent("air.SmartLog.android.INTENT_AGREEMENT_CHECK_CHANGED"));
			}
		});

		rowView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				item._isOpen = !item._isOpen;
				// Redraws all rows so the body shows or hides to match the new open state.
				notifyDataSetChanged();
			}
		});

		return rowView;
	}
}
