/*
 * Holds one alarm's time, sound, repeat and on/off settings, and turns them into a single-line
 * debug string. createtime is formatted with Util.getDate using the pattern yyyy-MM-dd kk:mm.
 */
package air.SmartLog.android.datatypes;

import air.SmartLog.android.util.Util;

//
//  AlarmData.java
//  SmartLog
//

public class AlarmData {
	public int _idx;
	public long createtime;	// 作成日
	public int hour;			// 時間
	public int minute;			// 分
	public int event;			// イベントNo.
	public String event_name;	// イベント名
	public String name;			// アラーム名
	public String sound;			// サウンド
	public String sound_name;		// サウンド名
	public boolean vibrate;	// 振動
	public int snooze;			// スヌーズ
	public boolean weekly=true;	// 毎週
	/**
	 * Holds seven flags, one per weekday, all false by default. toString reads exactly indices 0
	 * to 6, so the array must keep length 7.
	 */
	public boolean[] dayofweek=new boolean[7];	// 曜日
	public boolean alive;		// 有効/無効
	
	// --------------------------------------------------------------------------------
	public String toString() {
		StringBuffer sb=new StringBuffer();
		
		sb.append( "_idx="+_idx );
		sb.append( ", createdate="+Util.getDate( createtime, "yyyy-MM-dd kk:mm" ) );
		sb.append( ", hour="+hour );
		sb.append( ", minute="+minute );
		sb.append( ", event="+event );
		sb.append( ", event_name="+event_name );
		sb.append( ", name="+name );
		sb.append( ", sound="+sound );
		sb.append( ", sound_name="+sound_name );
		sb.append( ", vibrate="+vibrate );
		sb.append( ", snooze="+snooze );
		sb.append( ", weekly="+weekly );
		for ( int i=0; i<7; i++ ) {
			sb.append( ", dayofweek"+i+"="+dayofweek[i] );
		}
		sb.append( ", alive="+alive );
		
		return sb.toString();
	}
	
}
