/*
 * Registers a new member from a MemberData form, parsed as a SignupCheck. In general-purpose mode
 * headcode comes from the stored head code preference, otherwise from the company code.
 * appHeadCode carries the FC company code when FC is enabled and an empty string otherwise.
 */
package app.api.request;

import app.api.SignupCheck;
import app.core.SessionManager;
import jp.drabelio.android.cl_smart.CLApplication;

public class MemberRegisterRequest extends BaseRequest {

    /**
     * Plain mutable holder of the form values; the constructor copies its fields into params as
     * they stand.
     */
    public static class MemberData {
        public String name;
        public String furigana;
        public String phone;
        public String sex;
        public String zip;
        public String address1;
        public String address2;
        public String birthday;
        public String emailAddress;
        public String password;
        public String remark;
    }

    public MemberRegisterRequest(MemberData m) {
        super(ApiEndpoints.MEMBER_REGISTER);
        responseType = SignupCheck.class;
        addCommonParams();

        String headcode;
        if (CLApplication.instance.isGeneralPurpose()) {
            headcode = CLApplication.instance.getSettingsStore().getPref(
                    SessionManager.prefKeyHeadCode);
        } else {
            headcode = CLApplication.instance.getCompanyCode();
        }

        // Stays empty unless FC is enabled, so appHeadCode is sent in both cases.
        String appheadcode = "";
        if (CLApplication.instance.isFcEnabled()) {
            appheadcode = CLApplication.instance.getFcCompanyCode();
        }

        addParam("headcode", headcode);

        addParam("name", m.name);
        addParam("furigana", m.furigana);
        addParam("phone", m.phone);
        addParam("sex", m.sex);
        addParam("zip", m.zip);
        addParam("address1", m.address1);
        addParam("address2", m.address2);
        addParam("birthday", m.birthday);
        addParam("emailaddress", m.emailAddress);
        addParam("password", m.password);

        addParam("appHeadCode", appheadcode);
    }
}
