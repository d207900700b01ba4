/*
 * Plain dialog showing a photo decoded from the "photo" byte array in the Bundle passed to the
 * constructor. Decoding happens at construction. onCreate then builds a titleless, transparent,
 * cancelable window and sets the bitmap if decoding produced one.
 */
package air.SmartLog.android.dialog;

import air.SmartLog.android.R;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

public class DialogPhoto extends Dialog {

	public ImageView img_photo;
	public byte[] _photo;
	public Bitmap _bitmap;

	/**
	 * The bundle must hold a "photo" byte array. decodeByteArray returns null for bytes that
	 * aren't a decodable image.
	 */
	public DialogPhoto(Activity activity, Bundle b) {
		super(activity);

		_photo = b.getByteArray("photo");
		_bitmap = BitmapFactory.decodeByteArray(_photo, 0, _photo.length);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_photo);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.setCancelable(true);

		img_photo = (ImageView) this.findViewById(R.id.img_photo);
		// An undecodable photo leaves the image view as the layout defines it.
		if (_bitmap != null)
			img_photo.setImageBitmap(_bitmap);
	}
}
