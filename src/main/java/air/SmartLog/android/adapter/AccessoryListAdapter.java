/*
 * Binds AccessoryData rows to a device list layout, showing the product image or a default one,
 * the product name or an unknown-device text, the maker or else the serial, and an IoT badge. Row
 * views are reused, with their child views kept in a holder stored in the view's tag. The row
 * whose position equals mSelectedItem is drawn as selected.
 */
package air.SmartLog.android.adapter;

import air.SmartLog.android.R;
import air.SmartLog.android.datatypes.AccessoryData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 機器一覧（登録済み機器・対応機器）
 */
public class AccessoryListAdapter extends ArrayAdapter<AccessoryData> {
	/** 選択された行（-1：なし） */
	public static int mSelectedItem = -1;

	private Context mContext;
	private int mResource;
	private ArrayList<AccessoryData> mData;

	public class AccessoryListHolder {
		ImageView img_logo;
		TextView txt_name;
		TextView txt_manufacturer_name;
		ImageView img_iot;
	}

	public AccessoryListAdapter(Context context, int resource, ArrayList<AccessoryData> data) {
		super(context, resource, data);
		mContext = context;
		mResource = resource;
		mData = data;
	}

	@Override
	public AccessoryData getItem(int position) {
		return mData.get(position);
	}

	@Override
	public int getCount() {
		// A null list gives an empty list view instead of a crash.
		return (mData != null) ? mData.size() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		AccessoryListHolder holder;

		// Views are looked up only when a row is first inflated; recycled rows take them from the
		// tag.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(mResource, parent, false);
			holder = new AccessoryListHolder();
			holder.img_logo = (ImageView) view.findViewById(R.id.img_logo);
			holder.txt_name = (TextView) view.findViewById(R.id.txt_name);
			holder.txt_manufacturer_name = (TextView) view.findViewById(R.id.txt_manufacturer_name);
			holder.img_iot = (ImageView) view.findViewById(R.id.img_iot);
			view.setTag(holder);
		} else {
			holder = (AccessoryListHolder) view.getTag();
		}

		AccessoryData item = getItem(position);
		// Every field is set on each bind, because a recycled row still shows the previous item's
		// image and texts.
		if (item._product_img_thumb != null) {
			holder.img_logo.setImageBitmap(item._product_img_thumb);
		} else {
			holder.img_logo.setImageResource(R.drawable.product_img_device);
		}
		holder.txt_name.setText(item._product_name == null ? mContext.getString(R.string.unknown_device) : item._product_name);
		// 機種不明の登録機器はシリアル番号
		holder.txt_manufacturer_name.setText(item._maker != null ? item._maker : item._serial);
		holder.img_iot.setVisibility(item._is_iot == 1 ? View.VISIBLE : View.GONE);
		// Selection is also set on each bind, so a recycled row does not keep another row's
		// highlight.
		view.setSelected(position == mSelectedItem);

		return view;
	}
}
