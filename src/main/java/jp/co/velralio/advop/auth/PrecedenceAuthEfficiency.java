/*
 * Holds an enable flag plus hour, minute and term values, set only by the constructor and exposed
 * through getters; toString lists all four for logging.
 */
package jp.co.velralio.advop.auth;

public class PrecedenceAuthEfficiency {
	//アプリの競合判別・認証有効時間設定
	private boolean enable;
	private int hour;
	private int minute;
	private int term;
	
	public PrecedenceAuthEfficiency(boolean enable, int hour, int minute, int term){
		this.enable = enable;
		this.hour = hour;
		this.minute = minute;
		this.term = term;
	}
	
	public boolean isEnable(){
		return enable;
	}
	
	public int getHour(){
		return hour;
	}
	
	public int getMinute(){
		return minute;
	}
	
	public int getTerm(){
		return term;
	}
	
	@Override
	public String toString(){
		return "PrecedenceAuthEfficiency[enable=" + enable + ", hour=" + hour + ", minute=" + minute + ", term=" + term + "]";
	}

}
