/*
 * Reads a response envelope in which a response element holds a status (with code and
 * status_message) and a body. It copies the status code and message into a Response and hands the
 * body element to XmlBinder for the caller's model class. Four flags track which known element is
 * open, and depth checks from 1 to 3 make sure each tag sits at its expected level. Parse, mapping
 * and number errors set the code to 10001 and return whatever was filled in before the error.
 */
package app.api.session;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import app.api.BaseModel;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlResponseParser {

	/**
	 * With no code or body tag in the input, code stays 0, message stays empty and body stays
	 * null.
	 */
	public final class Response {
		public int code;
		public String message = "";
		public BaseModel body;
	}

	/**
	 * レスポンスXMLを解析し、ステータスコード・メッセージ・ボディを取り出す。
	 * 解析に失敗した場合はコードに10001を設定する。
	 */
	public Response parseResponse(String data, Class<?> type) {
		Response response = new Response();
		XmlPullParser xpp = Xml.newPullParser();
		XmlBinder xmb = null;

		boolean waitingTagsInResponse = false;			// <response>タグを除いた子タグ解析中フラグ
		boolean waitingTagsInStatus = false;			// <status>タグを除いた子タグ解析中フラグ
		boolean waitingTagsCode = false;				// <code>タグ解析中フラグ
		boolean waitingTagsStatusMessage = false;		// <status_message>タグ解析中フラグ

		try {
			xpp.setInput(new StringReader(data));
			xmb = new XmlBinder();
			// The first event is START_DOCUMENT, which the loop passes over until the root tag
			// arrives.
			int event = xpp.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {
				int depth = xpp.getDepth();

				if (event == XmlPullParser.START_TAG) {
					String name = xpp.getName();

					if (depth == 1 && name.equals("response")) {
						waitingTagsInResponse = true;
					} else if (depth == 2 && waitingTagsInResponse) {
						// Only the status tag sets a flag. The body is bound in one call that
						// leaves the parser on its END_TAG, so next() resumes after it, whether
						// the body comes before or after the status.
						if (name.equals("status")) {
							waitingTagsInStatus = true;
						} else if (name.equals("body")) {
							// <body>タグ以下を指定クラスにマッピングする
							response.body = xmb.parse(xpp, type);
						}
					} else if (depth == 3 && waitingTagsInStatus && name.equals("code")) {
						waitingTagsCode = true;
					} else if (depth == 3 && waitingTagsInStatus && name.equals("status_message")) {
						waitingTagsStatusMessage = true;
					}
				} else if (event == XmlPullParser.END_TAG) {
					String name = xpp.getName();

					if (depth == 1 && name.equals("response")) {
						waitingTagsInResponse = false;
					} else if (depth == 2 && waitingTagsInResponse && name.equals("status")) {
						waitingTagsInStatus = false;
					} else if (depth == 3 && waitingTagsInStatus && name.equals("code")) {
						waitingTagsCode = false;
					} else if (depth == 3 && waitingTagsInStatus && name.equals("status_message")) {
						waitingTagsStatusMessage = false;
					}
				} else if (event == XmlPullParser.TEXT) {
					if (waitingTagsCode) {
						// parseInt does not trim, so text such as " 0 " with spaces throws
						// NumberFormatException and the code ends up as 10001.
						response.code = Integer.parseInt(xpp.getText());
					}
					if (waitingTagsStatusMessage) {
						// Each text event inside status_message replaces the message, so only the
						// last chunk is kept.
						response.message = xpp.getText();
					}
				}

				event = xpp.next();
			}
		} catch (XmlPullParserException | IOException
			| XmlBinder.MappingException | NumberFormatException ex) {
			// Overwrites any code already read. Runtime exceptions other than
			// NumberFormatException are not caught here and reach the caller.
			response.code = 10001;
		}

		return response;
	}

}
