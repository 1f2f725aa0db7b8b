/*
 * Sends one notice setting per membership for the account, each as an indexed group under heads
 * carrying incorporateid, headcode and notice.
 */
package app.api.request;

import app.api.Membership;

import java.util.List;

public class HeadNoticeRequest extends BaseRequest {
    public HeadNoticeRequest(List<Membership> ms, boolean[] bs) {
        super(ApiEndpoints.HEAD_NOTICE);
        addCommonParams();
        addAccountId();

        // The loop runs over bs, so ms needs at least bs.length items; memberships past that
        // length are not sent.
        for (int i = 0; i < bs.length; i++) {
            Membership m = ms.get(i);
            addIndexedParam("heads", i, "incorporateid", m.incorporateId);
            addIndexedParam("heads", i, "headcode", m.headCode);
            addIndexedParam("heads", i, "notice",
                    booleanToFlag(bs[i]));
        }
    }
}
