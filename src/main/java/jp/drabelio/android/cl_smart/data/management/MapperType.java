package jp.drabelio.android.cl_smart.data.management;

/**
 * How XmlBinder fills a field marked with FieldMapping.
 */
public enum MapperType {
    TextAsText,
    TextAsInt,
    TextAsBool,
    AttrAsText,
    AttrAsInt,
    AttrAsBool,
    TagAsList,
    TagAsClass
}
