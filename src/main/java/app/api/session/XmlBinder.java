/*
 * Binds one XML element into a new instance of a model class by reflection, starting from an
 * XmlPullParser that is already on that element's START_TAG. Fields carrying a FieldMapping
 * annotation are sorted by mapping kind into three tables keyed by name: text content, attributes
 * and nested tags. The parser then walks events until the END_TAG at the starting depth. Nested
 * tags mapped as a list or a single object are bound by a recursive call, which leaves the parser
 * on the child's END_TAG. Any exception inside that walk becomes a MappingException, and afterLoad
 * runs on the finished model before it is returned.
 */
package app.api.session;

import android.annotation.SuppressLint;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;

import app.api.BaseModel;
import jp.drabelio.android.cl_smart.data.management.MapperType;

import org.xmlpull.v1.XmlPullParser;

/**
 * Holds no fields, so one instance can bind any number of elements, including the nested calls
 * parse makes on itself.
 */
public class XmlBinder {

	/**
	 * Carries no message or cause, so every failure inside parse reaches the caller as this one
	 * bare type.
	 */
	public class MappingException extends Exception {
		private static final long serialVersionUID = 1L;
	};

	// フィールドとそのマッピング定義の組
	public class MappedField {

		private Field field;
		private FieldMapping annotation;

	}

	private void fail() throws MappingException {
		throw new MappingException();
	}

	@SuppressLint("DefaultLocale")
	public BaseModel parse(XmlPullParser xpp, Class<?> type) throws MappingException {
		// Keys are FieldMapping names; if two fields of the same group share a name, the later put
		// replaces the earlier one.
		Hashtable<String, MappedField> textFieldMappings = new Hashtable<String, MappedField>();
		Hashtable<String, MappedField> attrFieldMappings = new Hashtable<String, MappedField>();
		Hashtable<String, MappedField> tagFieldMappings = new Hashtable<String, MappedField>();
		BaseModel data = null;

		try {
			// getDeclaredFields covers only fields declared on this class, so mapped fields
			// inherited from a superclass are not bound.
			for (Field field: type.getDeclaredFields()) {
				Annotation[] anis = field.getDeclaredAnnotations();

				for (Annotation ani: anis) {
					if (ani.annotationType().equals(FieldMapping.class) == false) {
						continue;
					}

					FieldMapping anit =
						field.getAnnotation(FieldMapping.class);
					MappedField mapping = new MappedField();
					mapping.field = field;
					mapping.annotation = anit;

					// MapperType constants not named in this switch are ignored and the field
					// stays unmapped.
					switch (anit.type()) {
						case TextAsInt:			// fall
						case TextAsText:		// fall
						case TextAsBool: {
							textFieldMappings.put(anit.name(), mapping); break;
						}
						case AttrAsInt:			// fall
						case AttrAsText:		// fall
						case AttrAsBool: {
							attrFieldMappings.put(anit.name(), mapping); break;
						}
						case TagAsList:			// fall
						case TagAsClass: {
							tagFieldMappings.put(anit.name(), mapping); break;
						}
					}
				}
			}

			// getConstructor finds only a public no-argument constructor; without one, the
			// exception becomes a MappingException.
			data = (BaseModel) type.getConstructor().newInstance();

			int begin = xpp.getDepth();							// 対象タグの深さ
			// The first event is assumed rather than read, because the caller must hand over a
			// parser already on the target START_TAG.
			int event = XmlPullParser.START_TAG;				// 対象タグの最初のイベント(対象タグは既初期化済み)
			LinkedList<String> names = new LinkedList<String>();	// タグ名格納スタック

			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					String name = xpp.getName();
					names.add(name);

					// タグに対応するフィールドが定義されていれば取得する
					// The target tag itself is never taken as its own child, so a model may map a
					// child tag of its own name.
					MappedField tfm = (xpp.getDepth() > begin) ? tagFieldMappings.get(name) : null;
					// The lookup is null at the starting depth, so only descendants are bound as
					// nested models.
					if (tfm != null) {
						MapperType mtype = tfm.annotation.type();
						if (mtype == MapperType.TagAsList) {
							// タグ(リスト)に対応するフィールドが定義されていれば、リスト化して格納する
							BaseModel child = parse(xpp, tfm.annotation.clazz());
							// The list is created on the first matching child and reused
							// afterwards, so three item tags give a three-element list in document
							// order.
							@SuppressWarnings("unchecked") ArrayList<BaseModel> list =
								  (ArrayList<BaseModel>) tfm.field.get(data);
							if (list == null) {
								list = new ArrayList<BaseModel>();
								tfm.field.set(data, list);
							}
							list.add(child);
							// The child call consumed the child's END_TAG, so its name is popped here.
							names.removeLast();
						} else if (mtype == MapperType.TagAsClass) {
							// タグ(単体)に対応するフィールドが定義されていれば、そのまま格納する
							BaseModel child = parse(xpp, tfm.annotation.clazz());
							// A repeated single-object tag replaces the earlier child, so the last
							// one is kept.
							tfm.field.set(data, child);
							names.removeLast();
						}
					}

					// 属性に対応するフィールドが定義されていれば値を格納する
					int size = xpp.getAttributeCount();
					// Attributes of the target tag and of any unmapped descendant all feed this
					// model. After a nested child is parsed, the parser is on its END_TAG, where
					// getAttributeCount returns -1, so this loop runs zero times.
					for (int i = 0; i < size; i++) {						
						MappedField afm = attrFieldMappings.get(xpp.getAttributeName(i));
						if (afm == null) {
							continue;
						}

						String avalue = xpp.getAttributeValue(i).trim();
						MapperType mtype = afm.annotation.type();

						if (mtype == MapperType.AttrAsText) {
							afm.field.set(data, avalue);
						} else if (mtype == MapperType.AttrAsInt) {
							try {
								// A value that does not parse, such as "12a", is swallowed and the
								// field keeps its previous value.
								afm.field.setInt(data, Integer.parseInt(avalue));
							} catch (Exception ex) { };
						} else if (mtype == MapperType.AttrAsBool) {
							// Only empty, "0" or "false" in any letter case give false; anything
							// else, such as "yes" or "2", gives true.
							boolean bvalue = true;
							if (avalue == null || avalue.length() == 0 ||
								avalue.equals("0") || avalue.toLowerCase().equals("false")) {
								bvalue = false;
							}
							afm.field.setBoolean(data, bvalue);
						}
					}
				} else if (event == XmlPullParser.END_TAG) {
					names.removeLast();
					// The END_TAG at the starting depth closes the target element, and the parser
					// is left on it for the caller to step past.
					if (xpp.getDepth() == begin) {
						break;
					}
				} else if (event == XmlPullParser.TEXT) {
					// タグ内部テキストに対応するフィールドが定義されていれば値を格納する
					MappedField tfm = textFieldMappings.get(names.getLast());
					if (tfm != null) {
						String tvalue = xpp.getText().trim();
						MapperType mtype = tfm.annotation.type();

						if (mtype == MapperType.TextAsText) {
							tfm.field.set(data, tvalue);
						} else if (mtype == MapperType.TextAsInt) {						
							try {
								tfm.field.setInt(data, Integer.parseInt(tvalue));
							} catch (Exception ex) { };
						} else if (mtype == MapperType.TextAsBool) {
							boolean bvalue = true;
							if (tvalue == null || tvalue.length() == 0 ||
								tvalue.equals("0") || tvalue.toLowerCase().equals("false")) {
								bvalue = false;
							}
							tfm.field.setBoolean(data, bvalue);
						}
					}
				}

				event = xpp.next();
			}
		} catch (Exception ex) { fail(); }

		// Runs only after a successful walk, since any failure has already thrown.
		data.afterLoad();

		return data;
	}

}
