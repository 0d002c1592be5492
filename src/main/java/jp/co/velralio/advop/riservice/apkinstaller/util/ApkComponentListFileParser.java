/*
 * Reads an XML list file and turns each entry element into a map of string fields, sorting the
 * maps into an application list and a firmware list. parse opens the file, resets both lists and
 * scans for entry start tags. Each entry tag hands the parser to parseAppEntry, which fills a map
 * pre-seeded by createDefaultAppMap until the matching entry end tag. toFixedDateString supplies
 * the default update time. Callers read the results through getAppList and getFirmwareList after
 * parse returns.
 */
package jp.co.velralio.advop.riservice.apkinstaller.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * アプリケーションアップデートのリスト情報を解析するクラスです。
 */
public class ApkComponentListFileParser {
    /** リストXMLのルートタグ */
    public static final String TAG_ROOT = "root";
    /** リストXMLのエントリータグ */
    public static final String TAG_ENTRY = "entry";
    /** リストXMLのアプリリスト用キー名 */
    public static final String APP_TITLE = "title";
    /**
     * Each of these names is both the element name, matched ignoring case, and the map key the
     * element's text is stored under, except uid, whose text parseAppEntry stores under
     * licenseUID.
     */
    public static final String APP_VENDOR_NAME = "name";
    public static final String APP_TEL = "tel";
    public static final String APP_FAX = "fax";
    public static final String APP_EMAIL = "email";
    public static final String APP_UPDATED = "updated";
    public static final String APP_CATEGORY = "category";
    public static final String APP_SUMMARY = "summary";
    public static final String APP_PRODUCT_ID = "productId";
    public static final String APP_VERSION = "version";
    public static final String APP_ACTIVATED = "activated";
    public static final String APP_LICENSE_TYPE = "licenseType";
    public static final String APP_LICENSE_UID = "uid";
    public static final String APP_UPDATABLE_DATE = "updatableDate";
    public static final String APP_FILE_SIZE = "fileSize";
    public static final String APP_DOWNLOAD_DATE = "downloadDate";
    public static final String APP_DOWNLOAD_EXECUTIONER = "downloadExecutioner";
    public static final String APP_LATEST_UPDATE_EXECUTIONER = "latestUpdateExecutioner";
    public static final String APP_VALIDATED = "validated";
    public static final String APP_LIMIT_UNINSTALL = "limitUninstall";
    public static final String APP_APK_CATEGORY = "apkCategory";
    public static final String APP_PART_NO = "partNo";
    public static final String APP_MODULE_ID = "moduleId";

    /**
     * Null until the first parse call; each parse assigns a new list, so a reference fetched
     * earlier keeps the old entries.
     */
    private List appList = null;
    /**
     * Receives entries whose category equals FIRMWARE ignoring case; it has the same lifetime as
     * appList.
     */
    private List firmwareList;
    
    /**
     * リストファイル格納用のバッファを作成し、デフォルト値をセットしたMapを返す
     * @return デフォルト値を含むリストデータ格納Map
     */
    private Map createDefaultAppMap() {
        // Every value is a String, so callers convert numbers and flags themselves. An entry that
        // omits an element keeps the default set here: with no category element the map holds
        // TYPEJ_APPLICATION and lands in appList. limitUninstall has no default, so get returns
        // null for it when the element is absent.
        Map buf = new HashMap();
        
        buf.put(APP_TITLE, "");
        buf.put(APP_VENDOR_NAME, "");
        buf.put(APP_TEL, "");
        buf.put(APP_FAX, "");
        buf.put(APP_EMAIL, "");
        // The default update time is the moment the map is built, formatted in UTC with a literal
        // T and Z by toFixedDateString.
        buf.put(APP_UPDATED, toFixedDateString(Calendar.getInstance().getTime()));
        buf.put(APP_CATEGORY, "TYPEJ_APPLICATION");
        buf.put(APP_SUMMARY, "");
        buf.put(APP_PRODUCT_ID, "");
        buf.put(APP_VERSION, "");
        buf.put(APP_ACTIVATED, "false");
        buf.put(APP_LICENSE_TYPE, "");
        buf.put(APP_LICENSE_UID, "");
        buf.put(APP_UPDATABLE_DATE, "1970/01/01 09:00:00");
        buf.put(APP_FILE_SIZE, "0");
        buf.put(APP_DOWNLOAD_DATE, "");
        buf.put(APP_DOWNLOAD_EXECUTIONER, "");
        buf.put(APP_LATEST_UPDATE_EXECUTIONER, "");
        buf.put(APP_VALIDATED, "true");
        buf.put(APP_APK_CATEGORY, "single");
        buf.put(APP_PART_NO, "");
        buf.put(APP_MODULE_ID, "");
        
        return buf;
    }
    
    /**
     * リストデータのEntry要素のDetail要素を解析する
     * @param xpp リストファイルの読込みに使用するXmlPullParser
     * @throws XmlPullParserException 
     * @throws IOException 
     */
    private void parseAppEntry(XmlPullParser xpp) throws XmlPullParserException, IOException {

        // Called with the parser on an entry start tag. It steps forward event by event, so known
        // elements are picked up at any depth inside the entry, and it stops at the first entry
        // end tag.
        String tag;

        //一時ストレージ
        Map buf = createDefaultAppMap();

        // Entry要素の中の なくなるまでループで見ていく
        int eventType = xpp.next();
        // If the document ends before an entry end tag, the loop exits and the partly filled map
        // is added to neither list.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {    // 開始タグ発見
                tag = xpp.getName();
                if (APP_TITLE.equalsIgnoreCase(tag)) {
                    // nextText returns the element's text and leaves the parser on that element's
                    // end tag, so the END_TAG branch below sees this element's name, not entry. An
                    // element with child tags makes nextText throw XmlPullParserException.
                    String value = xpp.nextText();
                    if (value != null) buf.put(APP_TITLE, value);
                } else if (APP_VENDOR_NAME.equalsIgnoreCase(tag)) {
                    String value = xpp.nextText();
                    if (value != null) buf.put(APP_VENDOR_NAME, value);
                } else if (APP_TEL.equalsIgnoreCase(tag)) {
                    String value = xpp.nextText();
                    if (value != null) buf.put(APP_TEL, value);
                } else if (APP_FAX.equalsIgnoreCase(tag)) {
                    String value = xpp.nextText();
                    if (value != null) buf.put(APP_FAX, value);
                } else if (APP_EMAIL.equalsIgnoreCase(tag)) {
                    String value = xpp.nextText();
                    if (value != null) buf.put(APP_EMAIL, value);
                } else if (APP_UPDATED.equalsIgnoreCase(tag)) {
                    String value = xpp.nextText();
                    if (value != null) buf.put(APP_UPDATED, value);
                } else if (APP_CATEGORY.equalsIgnoreCase(tag)) {
                    String value = xpp.nextText();
                    if (value != null) buf.put(APP_CATEGORY, value);
                } else if (APP_SUMMARY.equalsIgnoreCase(tag)) {
                    String value = xpp.nextText();
                    if (value != null) buf.put(APP_SUMMARY, value);
                } else if (APP_PRODUCT_ID.equalsIgnoreCase(tag)) {
                    String value = xpp.nextText();
                    if (value != null) buf.put(APP_PRODUCT_ID, value);
                } else if (APP_VERSION.equalsIgnoreCase(tag)) {
                    String value = xpp.nextText();
                    if (value != null) buf.put(APP_VERSION, value);
                } else if (APP_ACTIVATED.equalsIgnoreCase(tag)) {
                    String value = xpp.nextText();
                    if (value != null) buf.put(APP_ACTIVATED, value);
                } else if (APP_LICENSE_TYPE.equalsIgnoreCase(tag)) {
                    String value = xpp.nextText();
                    if (value != null) buf.put(APP_LICENSE_TYPE, value);
                } else if (APP_LICENSE_UID.equalsIgnoreCase(tag)) {
                    String value = xpp.nextText();
                    if (value != null) buf.put("licenseUID", value);
                    // uid なので注意
                } else if (APP_UPDATABLE_DATE.equalsIgnoreCase(tag)) {
                    String value = xpp.nextText();
                    if (value != null) buf.put(APP_UPDATABLE_DATE, value);
                } else if (APP_FILE_SIZE.equalsIgnoreCase(tag)) {
                    String value = xpp.nextText();
                    if (value != null) buf.put(APP_FILE_SIZE, value);
                } else if (APP_DOWNLOAD_DATE.equalsIgnoreCase(tag)) {
                    String value = xpp.nextText();
                    if (value != null) buf.put(APP_DOWNLOAD_DATE, value);
                } else if (APP_DOWNLOAD_EXECUTIONER.equalsIgnoreCase(tag)) {
                    String value = xpp.nextText();
                    if (value != null) buf.put(APP_DOWNLOAD_EXECUTIONER, value);
                } else if (APP_LATEST_UPDATE_EXECUTIONER.equalsIgnoreCase(tag)) {
                    String value = xpp.nextText();
                    if (value != null) buf.put(APP_LATEST_UPDATE_EXECUTIONER, value);
                } else if (APP_VALIDATED.equalsIgnoreCase(tag)) {
                    String value = xpp.nextText();
                    if (value != null) buf.put(APP_VALIDATED, value);
                } else if (APP_APK_CATEGORY.equalsIgnoreCase(tag)) {
                    String value = xpp.nextText();
                    if (value != null) buf.put(APP_APK_CATEGORY, value);
                }
                
                // These checks are separate ifs after the chain above. A tag already handled there
                // cannot match them, because tag still holds that same name.
                if (APP_PART_NO.equalsIgnoreCase(tag)) {
                    String value = xpp.nextText();
                    if (value != null) buf.put(APP_PART_NO, value);
                } else if (APP_MODULE_ID.equalsIgnoreCase(tag)) {
                    String value = xpp.nextText();
                    if (value != null) buf.put(APP_MODULE_ID, value);
                }
                
                if (APP_LIMIT_UNINSTALL.equalsIgnoreCase(tag)) {
                    String value = xpp.nextText();
                    if (value != null) buf.put(APP_LIMIT_UNINSTALL, value);
                } 
                
            } else if (eventType == XmlPullParser.END_TAG) {  // 終了タグ発見
                tag = xpp.getName();
                if (TAG_ENTRY.equalsIgnoreCase(tag)) {

                    // The category is checked only after all fields are read, so a category
                    // element anywhere in the entry counts.
                    if ("FIRMWARE".equalsIgnoreCase((String)buf.get(APP_CATEGORY))) {

                        if (firmwareList == null) {
                            firmwareList = new ArrayList();
                        }

                        //リストに一時ストレージの内容を格納
                        firmwareList.add(buf);
                    } else {
                        //リストに一時ストレージの内容を格納
                        appList.add(buf);
                    }
                    // Returning here lets parse resume right after this entry; parse's own next()
                    // then moves past the end tag.
                    break;
                }
            }
            //次のタグへ進む
            eventType = xpp.next();
        }
    }

    /**
     * 日付型に格納された日時を指定フォーマットの文字列に変換して取得します
     * @param obj 変換元日時オブジェクト
     * @return 変換後文字列
     */
    private String toFixedDateString(Object obj) {
        // Null gives an empty string. A Date is formatted in UTC as yyyy-MM-dd'T'HH:mm:ss'Z'
        // whatever the device time zone is. Anything else falls back to toString.
        if (obj == null) {
            return "";
        } else if (obj instanceof Date) {
            SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format((Date)obj);
        } else {
            return obj.toString();
        }
    }
    
    /**
     * リストファイル解析結果のアプリケーションリストを取得します
     * @return アプリケーションリスト
     */
    public List getAppList() {
        // Null before any parse; otherwise it holds field-name-to-text maps in document order.
        return appList;
    }
    
    /**
     * リストファイル解析結果のファームウェアリストを取得します
     * @return ファームウェアリスト
     */
    public List getFirmwareList() {
        // Null before any parse; otherwise it holds the FIRMWARE entries in document order.
        return firmwareList;
    }
    
    /**
     * 指定のファイルを解析し、アプリケーションリストを作成します
     * @param filePath 解析対象のファイルを示す絶対パス文字列
     * @throws XmlPullParserException 
     * @throws IOException 
     */
    public void parse(String filePath) throws XmlPullParserException, IOException {
        
        // Each call builds a new parser and stream; nothing carries over between calls except the
        // two result lists.
        XmlPullParser xpp = null;
        xpp = new KXmlParser();
        BufferedInputStream bis = null;
        // read xml file
        try {
            // If the file cannot be opened, the exception propagates before the lists are reset,
            // so the results of an earlier parse stay visible.
            bis = new BufferedInputStream(new FileInputStream(filePath));
            // A null encoding lets the parser work out the character encoding from the document
            // itself.
            xpp.setInput(bis, null);

            // リスト初期化
            appList = new ArrayList();
            // Both lists are reset before scanning, so a parse that throws midway leaves only the
            // entries completed before the error.
            firmwareList = new ArrayList();

            // Only start tags named entry, in any case, are acted on; root and all other tags are
            // stepped over.
            int eventType = xpp.getEventType();
            String tag;

            //XmlPullParserの終了まで
            while (eventType != XmlPullParser.END_DOCUMENT) {
                //エントリーの開始タグ発見時
                if (eventType == XmlPullParser.START_TAG) {  
                    tag = xpp.getName();
                    //エントリーを探す
                    if (TAG_ENTRY.equalsIgnoreCase(tag)) {
                        // エントリーを解析する
                        parseAppEntry(xpp);
                    }
                }    
                // 次のタグへ
                eventType = xpp.next();
            } 
            
            
        } finally {
            // Close failures are printed, not thrown, so they do not replace the parse result or
            // an exception already in flight.
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
