package jp.co.velralio.advop.auth.cache.webapi.resource;

/**
 * Counts default to 0 and the strings stay null until the response fills them in.
 */
public class AddressBookStatus {
	//エントリ件数
	public int entryNum = 0;

	//世代番号
	public String generationNum;
	
	//全体の変更フラグ
	public String allChangeNum;
	
	//グループ数
	public int groupNum;
	
	//タグ数
	public int tagNum;
}
