package app.api.session;

import app.api.Coupon;
import app.api.CouponBook;
import app.api.InfoNotice;
import app.api.NoticeStore;
import app.api.PushTicket;
import app.api.PushTicketList;
import app.api.QuestionnaireItem;
import app.api.QuestionnaireStore;
import app.api.SaleList;

import java.util.Iterator;

import jp.drabelio.android.cl_smart.CLApplication;

/**
 * PushTicketの一覧から不要なレコードを取り除く
 */
public class RecordFilter {
    private PushTicketList records;

    public RecordFilter(PushTicketList records) {
        this.records = records;
    }

    /**
     * Removes type 3 tickets for the coupon company code whose coupon is gone or used. Other
     * tickets are kept. Works on the list it was given.
     */
    public PushTicketList pruneCoupons(CouponBook mine) {
        // 正しいレコードのみを抽出
        Iterator<PushTicket> zNewestIterator = records.pushTickets.iterator();
        while (zNewestIterator.hasNext()) {
            PushTicket ticket = zNewestIterator.next();
            if (ticket.ticketType != 3)
                continue;
            if (!ticket.headCode.equals(CLApplication.instance.getCouponCompanyCode()))
                continue;
            Coupon coupon = mine.findCoupon(ticket);
            if (coupon != null && !coupon.used)
                continue;
            zNewestIterator.remove();
        }
        // 配分
        records.rebuildTypeLists();
        return records;
    }

    /**
     * Both branches return the list unchanged.
     */
    public PushTicketList currentRecords(SaleList saleHistory) {
        // どちらの場合もそのまま返す
        if (saleHistory.endOfData && !saleHistory.hasFilter())
            return records;

        return records;
    }
    /**
     * Removes type 2 tickets for the notice company code that no longer have a matching notice.
     */
    public PushTicketList pruneNotices(NoticeStore noticeStore) {
        // 正しいレコードのみを抽出
        Iterator<PushTicket> zNewestIterator = records.pushTickets.iterator();
        while (zNewestIterator.hasNext()) {
            PushTicket ticket = zNewestIterator.next();
            if (ticket.ticketType != 2)
                continue;           // Not our records
            if (!ticket.headCode.equals(CLApplication.instance.getNoticeCompanyCode()))
                continue;
            InfoNotice notice = noticeStore.findNotice(ticket);
            if (notice != null)
                continue;
            zNewestIterator.remove();
        }
        // 配分
        records.rebuildTypeLists();
        return records;
    }

    /**
     * Removes type 4 tickets for the questionnaire company code whose questionnaire is gone or
     * already answered.
     */
    public PushTicketList pruneQuestionnaires(QuestionnaireStore questionnaireStore) {
        // 正しいレコードのみを抽出
        Iterator<PushTicket> zNewestIterator = records.pushTickets.iterator();
        while (zNewestIterator.hasNext()) {
            PushTicket ticket = zNewestIterator.next();
            if (ticket.ticketType != 4)
                continue;           // Not our records
            if (!ticket.headCode.equals(CLApplication.instance.getQuestionCompanyCode()))
                continue;
            QuestionnaireItem item = questionnaireStore.findAnswer(ticket);
            if (item != null && !item.answer)
                continue;
            zNewestIterator.remove();
        }
        // 配分
        records.rebuildTypeLists();
        return records;
    }
}
