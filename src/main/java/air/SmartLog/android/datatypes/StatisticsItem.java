/*
 * Holds the four text cells of one statistics row. The four-argument constructor sets them
 * together, the empty one leaves them null, and toString joins them as col01 to col04.
 */
package air.SmartLog.android.datatypes;

//
//  StatisticsItem.java
//  SmartLog
//

public class StatisticsItem {
	public String	col01;
	public String	col02;
	public String	col03;
	public String	col04;

	
	// コンストラクタ
	public StatisticsItem() {
	}

	// コンストラクタ
	public StatisticsItem( String col01, String col02, String col03, String col04 ) {
		this.col01=col01;
		this.col02=col02;
		this.col03=col03;
		this.col04=col04;
	}

	// --------------------------------------------------------------------------------
	public String toString() {
		StringBuffer sb=new StringBuffer();
		
		sb.append( "col01="+this.col01 );
		sb.append( ", col02="+this.col02 );
		sb.append( ", col03="+this.col03 );
		sb.append( ", col04="+this.col04 );
		
		return sb.toString();
	}
	
}
