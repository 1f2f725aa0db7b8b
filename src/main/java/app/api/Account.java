/*
 * Holds an account's mapped fields and derives from them a flat list of entries, one for each
 * store of each membership head, each with a 13-digit barcode. afterLoad must run before
 * findIncorporateId, because that method searches only those entries.
 */
package app.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public final class Account extends BaseModel {
	private static final long serialVersionUID = 1L;
	
	@FieldMapping(type=MapperType.TextAsText, name="accountid")
	public String accountId;
	@FieldMapping(type=MapperType.TextAsBool, name="longtermstorageflag")
	public boolean longTermStorage;
	@FieldMapping(type=MapperType.TagAsList, name="heads", clazz=Membership.class)
	public ArrayList<Membership> heads=new ArrayList<Membership>();
	
	public ArrayList<Entry> entries=new ArrayList<Entry>();

	public static Account create(){
		Account acc=new Account();
		return acc;
	}
	
	public class Entry implements Serializable{
		private static final long serialVersionUID = 1L;
		public StoreInfo store;
		public Membership head;
		public String barcode;
	}
	
	/**
	 * Returns null for a null or empty country code, unparsable text, a prefix above 99 or a code
	 * longer than ten digits. Otherwise it builds a 12-digit seed and appends a mod-10 check digit
	 * that weights alternate digits 3 and 1 from the right, e.g. "1" and "5" give seed
	 * 10000000005, 6*3+0=18, check 2, "0100000000052".
	 */
	private String buildBarcode(String countryCode, String code){
		if(countryCode==null || countryCode.equals(""))return null;
		try{
			long prefix=Long.parseLong(countryCode), suffix=Long.parseLong(code);
			if(prefix<0 || prefix>=100 || suffix<0 || suffix>=10000000000L)return null;
			
			long seed=prefix*10000000000L+suffix;
			long mod=10;
			long sum0=0,sum1=0;
			long value=seed;
			for(int i=0;i<6;++i){
				sum0+=value%mod;
				value/=10;
				sum1+=value%mod;
				value/=10;
			}
			long weight=3;
			long xsums=sum0*weight+sum1;
			mod=10;
			long margin=(mod-(xsums%mod))%mod;
			
			return String.format(Locale.US, "%013d", seed*10+margin);
		}catch(Exception  e){}
		return null;
	}

	@Override
	public void afterLoad(){
		entries=new ArrayList<Entry>();
		for(Membership head:heads){
			for(StoreInfo store:head.stores){
				Entry entry=new Entry();
				entry.head=head;
				entry.store=store;
				entry.barcode=buildBarcode(store.flag, head.incorporateId);
				entries.add(entry);
			}
		}
	}
	
	public String findIncorporateId(String headCode){
		for(Entry e:entries){
			if(e.head.headCode.equals(headCode))
				return e.head.incorporateId;
		}
		return null;
	}
}
