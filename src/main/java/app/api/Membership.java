/*
 * Membership in one head, mapped from attributes plus a list of stores; afterLoad parses two date
 * texts and groups the stores by head name into TradeGroups in first-seen order. Static helpers
 * turn rank and point codes into display labels and test head codes against two fixed lists.
 * joinTradeNames reads headGroups, so it gives nothing useful before afterLoad has run.
 */
package app.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public final class Membership extends BaseModel {
	private static final long serialVersionUID = 1L;

	public static final String SEPARATOR="/";
	public static final String LIST_SEPARATOR=" , ";
	
	/**
	 * Point tier codes read by pointLabel; nextRankLabel looks nextRank up against these, not
	 * against the RANK values.
	 */
	public static final int POINT_PLATINUM=40;
	public static final int POINT_GOLD=30;
	public static final int POINT_SILVER=20;
	public static final int POINT_BRONZE=10;

	/**
	 * Rank codes read by rankLabel; RANK_NONE has no label of its own and falls through to the
	 * empty string.
	 */
	public static final int RANK_PREMIUM=4;
	public static final int RANK_PLATINUM=3;
	public static final int RANK_GOLD=2;
	
	public static final int RANK_REGULAR=1;
	
	public static final int RANK_NONE=0;
	
	public static final String LABEL_PLATINUM="プラチナ";
	public static final String LABEL_GOLD="ゴールド";
	public static final String LABEL_SILVER="シルバー";
	public static final String LABEL_BRONZE="ブロンズ";
	
	
	public static final String LABEL_PREMIUM="プレミアム";
	public static final String LABEL_REGULAR="レギュラー";
	
	public static String rankLabel(int rank){
		if(rank==RANK_PREMIUM)return LABEL_PREMIUM;
		if(rank==RANK_PLATINUM)return LABEL_PLATINUM;
		if(rank==RANK_GOLD)return LABEL_GOLD;
		if(rank==RANK_REGULAR)return LABEL_REGULAR;
		//何らかの理由で分からない場合は、空欄を返します。
		return "";
	}

	public static String pointLabel(int point){
		if(point==POINT_PLATINUM)return LABEL_PLATINUM;
		if(point==POINT_GOLD)return LABEL_GOLD;
		if(point==POINT_SILVER)return LABEL_SILVER;
		if(point==POINT_BRONZE)return LABEL_BRONZE;
		//何らかの理由で分からない場合は、空欄を返します。
		return "";
	}
	
	@FieldMapping(type=MapperType.AttrAsText, name="takeover_url")
	public String takeoverUrl;
	@FieldMapping(type=MapperType.AttrAsBool, name="notice")
	public boolean notice;
	/** レコード更新時間 */
	@FieldMapping(type=MapperType.AttrAsText, name="updatedate")
	public String updateDate;
	/** エヌシーのコード更新次回時間 */
	@FieldMapping(type=MapperType.AttrAsText, name="nc_checknextdate")
	public String ncCheckNextDate;
	
	public Date parsedUpdateDate;
	public Date parsedCheckNextDate;
	
	public ArrayList<TradeGroup> headGroups;
	/**
	 * Stores that share one headName; the constructor takes its name from the first store and adds
	 * that store.
	 */
	public static class TradeGroup implements Serializable{
		private static final long serialVersionUID = 1L;
		public String tradeName;
		public ArrayList<StoreInfo> stores;
		
		public TradeGroup(StoreInfo store){
			tradeName=store.headName;
			stores=new ArrayList<StoreInfo>();
			addStore(store);
		}
		
		/**
		 * Throws RuntimeException for a store with a different headName, so callers must compare
		 * names before adding.
		 */
		public void addStore(StoreInfo store){
			if(tradeName.equals(store.headName))stores.add(store);
			else throw new RuntimeException("Invalid TradeName");
		}
	}
	
	@FieldMapping(type=MapperType.AttrAsInt, name="rank")
	public int rank;
	@FieldMapping(type=MapperType.AttrAsInt, name="nc_rank")
	public int ncRank;
	
	@FieldMapping(type=MapperType.AttrAsInt, name="point")
	public int point;
	@FieldMapping(type=MapperType.AttrAsInt, name="nc_amount")
	public int ncAmount;
	@FieldMapping(type=MapperType.AttrAsBool, name="point_disappear_flag")
	public boolean pointDisappears;
	@FieldMapping(type=MapperType.AttrAsInt, name="use_point")
	public int usePoint;
	
	@FieldMapping(type=MapperType.AttrAsInt, name="next_rank")
	public int nextRank;
	@FieldMapping(type=MapperType.AttrAsInt, name="nc_next_rank")
	public int ncNextRank;
	@FieldMapping(type=MapperType.AttrAsInt, name="next_point")
	public int nextPoint;
	@FieldMapping(type=MapperType.AttrAsInt, name="nc_next_amount")
	public int ncNextAmount;
	
	@FieldMapping(type=MapperType.AttrAsText, name="headcode")
	public String headCode;
	@FieldMapping(type=MapperType.AttrAsText, name="smart_name_caption")
	public String smartNameCaption;
	@FieldMapping(type=MapperType.AttrAsText, name="incorporateid")
	public String incorporateId;
	@FieldMapping(type=MapperType.AttrAsText, name="phone_last_four_digits")
	public String phoneLastFourDigits;
	@FieldMapping(type=MapperType.AttrAsText, name="takeover")
	public String takeover;
	@FieldMapping(type=MapperType.TagAsList, name="stores", clazz=StoreInfo.class)
	public ArrayList<StoreInfo> stores=new ArrayList<StoreInfo>();
	
	
	/**
	 * Matching is exact string comparison, so "0617" and "617" are separate entries and each
	 * matches only itself.
	 */
	final private static String PRIMARY_HEAD_CODES[]={"3807","3808","0617","617"};
	final private static String SECONDARY_HEAD_CODES[]={"0034"};
	
	/**
	 * A null headCode never matches, since equals is called on the listed code.
	 */
	static public boolean isSecondaryHeadCode(String headCode){
		for(String code:SECONDARY_HEAD_CODES)
			if(code.equals(headCode))
				return true;
		return false;
	}
	
	static public boolean isPrimaryHeadCode(String headCode){
		for(String code:PRIMARY_HEAD_CODES)
			if(code.equals(headCode))
				return true;
		return false;
	}
	
	@Override
	public void afterLoad(){
		// Each stays null when its text is missing or not a valid yyyyMMdd.
		parsedUpdateDate=parseDate(updateDate);
		parsedCheckNextDate=parseDate(ncCheckNextDate);

		// Rebuilt on every call, so repeated afterLoad calls do not duplicate groups. Each store
		// goes to a group with the same head name, and a new group starts only when none matched;
		// for example, stores named A, B, A give group A with two stores and group B with one.
		headGroups=new ArrayList<TradeGroup>();
		for(StoreInfo store:stores){
			boolean match=true;
			
			for(TradeGroup group:headGroups){
				if(group.tradeName.equals(store.headName)){
					match=false;
					group.addStore(store);
				}
			}
			if(match){
				TradeGroup g=new TradeGroup(store);
				headGroups.add(g);
			}
		}
	}
	
	/**
	 * Appends each name followed by the separator, then cuts at the last separator to drop the
	 * trailing one; for example, groups X and Y give "X/Y".
	 */
	public String joinTradeNames(){
		StringBuffer sb=new StringBuffer();
		for(TradeGroup group:headGroups){
			sb.append(group.tradeName);
			sb.append(Membership.SEPARATOR);
		}
		String str=sb.toString();
		int end=str.lastIndexOf(Membership.SEPARATOR);
		// 店舗が無い場合は区切りも無い
		if(end<0)return str;
		return str.substring(0, end);
	}
	
	/**
	 * ncNextRank holds a rank code, while nextRankLabel passes nextRank to pointLabel, so the two
	 * fields use different code sets.
	 */
	public String ncNextRankLabel(){
		return rankLabel(ncNextRank);
	}
	public String nextRankLabel(){
		return pointLabel(nextRank);
	}
}
