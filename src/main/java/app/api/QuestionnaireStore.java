/*
 * Keeps QuestionnaireItem records sorted by start date and reports whether the newest ticket list
 * holds a type-four ticket that no questionnaire matches. Unlike the notice store it has no
 * grouped view. afterLoad sorts questionnaires in place, and findAnswer and filterByStore read
 * that list directly.
 */
package app.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;

import app.api.session.DateGrouper;
import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.CLApplication;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public class QuestionnaireStore extends BaseModel {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so after Java serialization restores a store this field is null, not an empty
     * map.
     */
    public transient WeakHashMap<QuestionnaireItem, PushTicket> weakCache = new WeakHashMap<>();

    @FieldMapping(clazz = QuestionnaireItem.class, name = "questionnaire", type = MapperType.TagAsList)
    public ArrayList<QuestionnaireItem> questionnaires = new ArrayList<>();

    public HashMap<QuestionnaireItem, PushTicket> answerStates;
    public boolean enabled;

    public QuestionnaireStore() {
    }

    public static QuestionnaireStore create() {
        QuestionnaireStore nt = new QuestionnaireStore();
        // The constructor alone leaves enabled false.
        nt.enabled = true;

        return nt;
    }

    private boolean containsAnswer(PushTicket ticket) {
        return findAnswer(ticket) != null;
    }

    @Override
    public void afterLoad() {
        // Sorts in place, so any list that filterByStore(null) already returned sees the new
        // order.
        DateGrouper.sortByDate(questionnaires, BaseModel.class, startDateKey, DateGrouper.ORDER_DESC);
    }

    /**
     * True when the newest list has a type-four ticket for the questionnaire company code that no
     * questionnaire matches yet.
     */
    public boolean hasPending() {
        for (PushTicket ticket : CLApplication.instance.getNewestList().typeFourTickets) {
            // A ticket whose headCode is null is never counted, since equals is called on the
            // questionnaire company code.
            if (!containsAnswer(ticket) &&
                CLApplication.instance.getQuestionCompanyCode().equals(ticket.headCode))
                return true;
        }

        return false;
    }

    public ArrayList<QuestionnaireItem> filterByStore(String code) {
        ArrayList<QuestionnaireItem> itemList;

        if (code == null)
            itemList = this.questionnaires;
        else {
            itemList = new ArrayList<>();

            for (QuestionnaireItem item : this.questionnaires) {
                // Items with a null headCode never match.
                if (code.equals(item.headCode))
                    itemList.add(item);
            }
        }

        return itemList;
    }

    public QuestionnaireItem findAnswer(PushTicket ticket) {
        for (QuestionnaireItem item : this.questionnaires) {
            // Each item needs a non-null headCode and questionId, since equals is called on them.
            if (item.headCode.equals(ticket.headCode) &&
                item.questionId.equals(ticket.ticketId))
                return item;
        }

        return null;
    }
}
