/*
 * Holds one received message: sender id and name, receive time, a creation date and glucose value
 * kept as text, and the message body. The two filling constructors differ only in whether
 * receivedate is given. Without it, receivedate stays 0, and no constructor sets _idx.
 */
package air.SmartLog.android.datatypes;

import air.SmartLog.android.util.Util;

//
//  PushMessage.java
//  SmartLog
//

public class PushMessage {
	
	public int	_idx;
	public String	from_id;
	public String	from_name;
	public long		receivedate;
	public String	createdate;
	public String	glucose;
	public String	message;

	
	// コンストラクタ
	public PushMessage() {
	}

	// コンストラクタ
	public PushMessage( String from_id, String from_name, String createdate, String glucose, String message ) {
		this.from_id     = from_id;
		this.from_name   = from_name;
		this.createdate  = createdate;
		this.glucose     = glucose;
		this.message     = message;
	}
	
	// コンストラクタ
	public PushMessage( String from_id, String from_name, long receivedate, String createdate, String glucose, String message ) {
		this.from_id     = from_id;
		this.from_name   = from_name;
		this.receivedate = receivedate;
		this.createdate  = createdate;
		this.glucose     = glucose;
		this.message     = message;
	}
	
	// --------------------------------------------------------------------------------
	public String toString() {
		StringBuffer sb=new StringBuffer();
		
		sb.append( "idx="+this._idx );
		sb.append( ", from_id="+this.from_id );
		sb.append( ", from_name="+this.from_name );
		// receivedate is formatted through Util.getDate with seconds in the pattern, while
		// createdate is printed as stored.
		sb.append( ", receivedate="+Util.getDate( this.receivedate, "yyyy-MM-dd kk:mm:ss" ) );
		sb.append( ", createdate="+this.createdate );
		sb.append( ", glucose="+this.glucose );
		sb.append( ", message="+this.message );
		
		return sb.toString();
	}
	
}
