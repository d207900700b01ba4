/*
 * Pairs a phone number with a name and prints both as telno and name in toString. A field that was
 * never set prints as null.
 */
package air.SmartLog.android.datatypes;

//
//  SmsInfo.java
//  SmartLog
//

public class SmsInfo {
	public String	telno;
	public String	name;
	
	public SmsInfo() {
	}

	public SmsInfo(  String telno, String name ) {
		this.telno=telno;
		this.name=name;
	}

	public String toString() {
		StringBuffer sb=new StringBuffer();

		sb.append( "telno="+this.telno );
		sb.append( ", name="+this.name );
		
		return sb.toString();
	}

}
