/*
 * Keeps coupons in descending date order and matches them against pushed tickets. findCoupon pairs
 * a ticket with a coupon by head code and id. hasAvailableCoupon uses that to look in the newest
 * pushed list for tickets that belong to the coupon company but have no coupon yet.
 */
package app.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;

import app.api.session.DateGrouper;
import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public class CouponBook extends BaseModel {

	private static final long serialVersionUID = 1L;

	public static CouponBook create() {
		CouponBook book = new CouponBook();
		book.ready = true;
		return book;
	}
	
	@FieldMapping(clazz=Coupon.class, name="coupon", type=MapperType.TagAsList)
	public ArrayList<Coupon> coupons = new ArrayList<Coupon>();
	
	public HashMap<Coupon, PushTicket> couponMap;
	public transient WeakHashMap<Coupon, PushTicket> weakCouponMap = new WeakHashMap<Coupon, PushTicket>();
	public boolean ready;
	
	private boolean containsEntry(PushTicket entry) {
		return findCoupon(entry) != null;
	}

	@Override
	public void afterLoad() {
		DateGrouper.sortByDate(coupons, BaseModel.class, startDateKey, DateGrouper.ORDER_DESC);
	}

	/**
	 * True when the newest pushed list has a ticket that has no matching coupon yet and whose
	 * headCode equals the coupon company code. An empty ticket list gives false.
	 */
	public boolean hasAvailableCoupon() {
		PushTicketList jumpList = CLApplication.instance.getNewestList();		
		for (PushTicket entry : jumpList.typeThreeTickets) {
			// Every ticket rescans all coupons. Because equals runs on the company code, a ticket
			// with a null headCode simply fails the test.
			if (!containsEntry(entry) && CLApplication.instance.getCouponCompanyCode().equals(entry.headCode)) {
				return true;
			} 
		}
		return false;
	}
	
	public ArrayList<Coupon> filterByCode(String headCode) {
		ArrayList<Coupon> filtered;
		// A null code returns the book's own list, not a copy, so changing the result changes the
		// book.
		if (headCode == null) {
			filtered = coupons;
		} else {
			filtered = new ArrayList<Coupon>();
			for(Coupon coupon : coupons) {
				if (headCode.equals(coupon.headCode)) {
					filtered.add(coupon);
				}
			}
		}
		return filtered;
	}

	public Coupon findCoupon(PushTicket entry) {
		for(Coupon coupon : coupons) {
			// The first match in list order wins; coupon.headCode and couponId must be non-null.
			if (coupon.headCode.equals(entry.headCode) && coupon.couponId.equals(entry.ticketId)) {
				return coupon;
			}
		}
		return null;
	}
	
}
