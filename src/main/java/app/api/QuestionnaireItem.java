/*
 * Holds one questionnaire record whose fields are bound through FieldMapping. afterLoad turns the
 * two date texts into dates and rewrites the texts from those dates.
 */
package app.api;

import app.api.session.FieldMapping;
import jp.drabelio.android.cl_smart.data.management.MapperType;

public class QuestionnaireItem extends BaseModel {
    private static final long serialVersionUID = 1L;

    @FieldMapping(name = "storecode", type = MapperType.AttrAsText)
    public String storeCode;

    @FieldMapping(name = "questionid", type = MapperType.AttrAsText)
    public String questionId;

    @FieldMapping(name = "answer", type = MapperType.AttrAsBool)
    public boolean answer;

    @FieldMapping(name = "headcode", type = MapperType.AttrAsText)
    public String headCode;

    @FieldMapping(name = "head_name", type = MapperType.AttrAsText)
    public String headName;

    @FieldMapping(name = "title", type = MapperType.AttrAsText)
    public String title;

    @FieldMapping(name = "incentive", type = MapperType.AttrAsInt)
    public int incentive;

    @FieldMapping(name = "start_date", type = MapperType.AttrAsText)
    public String startDateText;

    @FieldMapping(name = "end_date", type = MapperType.AttrAsText)
    public String endDateText;

    @FieldMapping(name = "ref", type = MapperType.AttrAsBool)
    public boolean ref;

    /**
     * Not bound by FieldMapping, so it starts false.
     */
    public boolean flagged;

    @Override
    public void afterLoad() {
        // Parsing must come first, because the texts are then rewritten from the parsed dates.
        // Afterward both texts follow formatDate's form rather than the source's.
        startDate = parseDate(startDateText);
        endDate   = parseDate(endDateText);

        startDateText = formatDate(startDate);
        endDateText = formatDate(endDate);
    }
}
