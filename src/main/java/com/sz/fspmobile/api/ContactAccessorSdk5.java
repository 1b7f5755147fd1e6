/*
 * Reads and writes device contacts through the Android ContactsContract provider, converting
 * between JSON contact objects and Data rows. save picks a device account and then calls either
 * insert or update. insert queues a raw contact plus one Data row per field and list entry. update
 * rewrites rows by contact id or by row id, and inserts list entries that have no id. Each write
 * path applies its operations as one batch. query turns parallel condKeys/condValues arrays into a
 * LIKE selection over Data rows, and both query and getContractById pass the sorted cursor to
 * fetch, which folds consecutive rows with the same contact id into one JSON object and pages by
 * whole contacts.
 */
package com.sz.fspmobile.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.webkit.WebView;

import com.sz.fspmobile.api.spec.FSPApiLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact storage backed by ContactsContract, keyed by the same JSON field names on the write and
 * read paths; fetched objects carry id and rawId, the two values that update selects rows by.
 */
public class ContactAccessorSdk5 extends ContactAccessor{

	private WebView webView;
	/**
	 * Source of the AccountManager in save and of the ContentResolver used for every batch, query
	 * and delete.
	 */
	private Activity activity;
	/**
	 * Receives each caught JSON, remote and batch exception; the caller only sees a null id or a
	 * contact with fewer fields.
	 */
	private FSPApiLogger logger;
	
	//字段名定义
	private static final Map<String, String> DB_COLS = new HashMap<String, String>();
	
	//email格式验证
	private static final String EMAIL_REGEXP = ".+@.+\\.+.+";
	
	static {
        // Maps each filter key accepted in query's condKeys to the Data column it is matched
        // against; keys absent here are skipped along with their value. Several keys share one
        // column, for example names and names.value both test StructuredName.DISPLAY_NAME, and the
        // mime type that query adds to each clause decides which kind of row a key can hit.
        DB_COLS.put("id", ContactsContract.Data.CONTACT_ID);
        DB_COLS.put("displayName", ContactsContract.Contacts.DISPLAY_NAME);
        DB_COLS.put("names", ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
        DB_COLS.put("names.value", ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
        DB_COLS.put("names.familyName", ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
        DB_COLS.put("names.givenName", ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
        DB_COLS.put("names.middleName", ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
        DB_COLS.put("names.prefix", ContactsContract.CommonDataKinds.StructuredName.PREFIX);
        DB_COLS.put("names.suffix", ContactsContract.CommonDataKinds.StructuredName.SUFFIX);
        DB_COLS.put("nickname", ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
        DB_COLS.put("phoneNums", ContactsContract.CommonDataKinds.Phone.NUMBER);
        DB_COLS.put("phoneNums.value", ContactsContract.CommonDataKinds.Phone.NUMBER);
        // phoneNums.type is the one type key in this map; query converts its value from a type
        // word to the numeric code before matching, so "mobile" is matched as the string form of
        // Phone.TYPE_MOBILE.
        DB_COLS.put("phoneNums.type", ContactsContract.CommonDataKinds.Phone.TYPE);
        DB_COLS.put("emails", ContactsContract.CommonDataKinds.Email.ADDRESS);
        DB_COLS.put("emails.value", ContactsContract.CommonDataKinds.Email.ADDRESS);
        DB_COLS.put("addresses", ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
        DB_COLS.put("addresses.value", ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
        DB_COLS.put("addresses.street", ContactsContract.CommonDataKinds.StructuredPostal.STREET);
        DB_COLS.put("addresses.city", ContactsContract.CommonDataKinds.StructuredPostal.CITY);
        DB_COLS.put("addresses.region", ContactsContract.CommonDataKinds.StructuredPostal.REGION);
        DB_COLS.put("addresses.postCode", ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
        DB_COLS.put("addresses.country", ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
        DB_COLS.put("ims", ContactsContract.CommonDataKinds.Im.DATA);
        DB_COLS.put("ims.value", ContactsContract.CommonDataKinds.Im.DATA);
        DB_COLS.put("orgs", ContactsContract.CommonDataKinds.Organization.COMPANY);
        DB_COLS.put("orgs.company", ContactsContract.CommonDataKinds.Organization.COMPANY);
        DB_COLS.put("orgs.value", ContactsContract.CommonDataKinds.Organization.COMPANY);
        DB_COLS.put("orgs.dept", ContactsContract.CommonDataKinds.Organization.DEPARTMENT);
        DB_COLS.put("orgs.title", ContactsContract.CommonDataKinds.Organization.TITLE);
        // A birthday filter matches Event.DATA1 on any Event row, since the query clause adds only
        // the Event mime type and not the birthday event type.
        DB_COLS.put("birthday", ContactsContract.CommonDataKinds.Event.DATA1);
        DB_COLS.put("note", ContactsContract.CommonDataKinds.Note.NOTE);
        DB_COLS.put("photos", ContactsContract.CommonDataKinds.Photo.PHOTO);
        DB_COLS.put("photos.value", ContactsContract.CommonDataKinds.Photo.PHOTO);
        DB_COLS.put("urls", ContactsContract.CommonDataKinds.Website.URL);
        DB_COLS.put("urls.value", ContactsContract.CommonDataKinds.Website.URL);
    }
	
	public ContactAccessorSdk5(Activity activity,WebView webView,FSPApiLogger logger){
		this.activity = activity;
		this.webView = webView;
		this.logger = logger;
	}
	/**
	 * Writes one contact and returns its contact id, or null when no account could be chosen or
	 * the batch failed. A missing or empty "id" means a new contact; any other id is passed to
	 * update together with the rawId field of the same object.
	 */
	public String save(JSONObject contact){
		String newId = null;
		Account[] accounts = AccountManager.get(activity).getAccounts();
		Account account = null;
		// A single account is used whatever its type or name.
		if(accounts.length == 1){
			account = accounts[0];
		}else if(accounts.length > 1){
			for(Account easAccount:accounts){
				if(easAccount.type.contains("eas") && easAccount.name.matches(EMAIL_REGEXP)){
					account = easAccount;
					break;
				}
			}
			
			if(account == null){
				for(Account gAccount : accounts){
					if(gAccount.type.contains("com.google") && gAccount.name.matches(EMAIL_REGEXP)){
						account = gAccount;
						break;
					}
				}
			}
			
			if(account == null){
				for(Account anyAccount : accounts){
					if(anyAccount.name.matches(EMAIL_REGEXP)){
						account = anyAccount;
						break;
					}
				}
			}
		}
		// No accounts at all, or several with none passing the name test, end here with nothing
		// written.
		if(account == null) return null;
		
		// Both an absent and an empty id choose the insert path.
		String id = JsonHelper.getJsonString(contact, "id");
		if(id == null || id.equals("")){
			//Insert 
			newId = insert(contact,account);
		}else{
			//Update 
			newId = update(id,contact,account);
		}
		return newId;
	}

	/**
	 * Builds the whole new contact as one batch. Operation 0 inserts the raw contact under the
	 * chosen account, and every later operation inserts a Data row whose RAW_CONTACT_ID is a back
	 * reference to index 0, so operation 0 must stay first in the list. Returns the contact id the
	 * provider assigned, or null when applyBatch throws.
	 */
	private String insert(JSONObject contact,Account account){
		String newId = null;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// This is index 0 of ops; the insert helpers are called with -1 so that they reference
		// this operation's result instead of a known row id.
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
				.build());
		//Name==================================================
		String displayName = JsonHelper.getJsonStringNull(contact, "displayName");
		JSONObject names = JsonHelper.getJsonObject(contact, "names");
		// One StructuredName row is written when either displayName or a names object is present;
		// a contact with neither gets no name row.
		if(displayName != null || names != null){
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
					ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
			if(displayName != null){
				builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,displayName);
			}
			// On insert all five name parts are written with whatever getJsonString returns for
			// them. update, by contrast, skips each part whose value is null.
			if(names != null){
				builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,JsonHelper.getJsonString(names, "familyName"));
				builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,JsonHelper.getJsonString(names, "givenName"));
				builder.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,JsonHelper.getJsonString(names, "middleName"));
				builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX,JsonHelper.getJsonString(names, "prefix"));
				builder.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX,JsonHelper.getJsonString(names, "suffix"));
			}
			ops.add(builder.build());
		}
		
		//BirthDay=============================================
		String birthday = JsonHelper.getJsonStringNull(contact,"birthday");
		// The birthday goes into an Event row tagged TYPE_BIRTHDAY, the same type that fetch
		// filters on and update selects by; the string is stored as given, with no date parsing.
		if(birthday != null){
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
					.withValue(ContactsContract.CommonDataKinds.Event.DATA1, birthday)
					.build());
			
		}
		
		//nickName===========
		String nickName = JsonHelper.getJsonStringNull(contact, "nickname");
		if(nickName != null){
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Nickname.NAME,nickName)
					.build());
		}
		//Note========
		String note = JsonHelper.getJsonStringNull(contact, "note");
		if(note != null){
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Note.NOTE, note)
					.build());
		}
		//Phone========
		JSONArray phones = JsonHelper.getJsonArray(contact, "phoneNums");
		// Each list is handled in its own try block. A JSONException, such as an element that is
		// not an object, stops the rest of that list and is logged, while the other lists and the
		// batch still go ahead. The same pattern repeats for emails, addresses, orgs, ims and
		// urls.
		if(phones != null && phones.length() > 0){
			try {
				for(int i=0; i<phones.length();i++){
					JSONObject phone = phones.getJSONObject(i);
					insertPhone(ops,phone,-1);
				}
				
			} catch (JSONException e) {
				logger.writeException("ContactAccessSdk5#insert#phone", e);
			}
		}
		//Email===========
		JSONArray emails = JsonHelper.getJsonArray(contact, "emails");
		if(emails != null && emails.length() > 0){
			try {
				for(int i=0; i<emails.length(); i++){
					JSONObject email = emails.getJSONObject(i);
					insertEmail(ops,email,-1);
				}
			} catch (JSONException e) {
				logger.writeException("ContactAccessSdk5#insert#email", e);
			}
		}
		//Address=========
		JSONArray addresses = JsonHelper.getJsonArray(contact, "addresses");
		if(addresses != null && addresses.length() > 0){
			try {
				for(int i=0; i<addresses.length();i++){
					JSONObject address = addresses.getJSONObject(i);
					insertAddress(ops,address,-1);
				}
			} catch (JSONException e) {
				logger.writeException("ContactAccessSdk5", e);
			}
		}
		//Orgs================
		JSONArray orgs = JsonHelper.getJsonArray(contact, "orgs");
		if(orgs != null && orgs.length() > 0){
			try {
				for(int i=0; i<orgs.length();i++){
					JSONObject org = orgs.getJSONObject(i);
					insertOrg(ops,org,-1);
				}
			} catch (JSONException e) {
				logger.writeException("ContactAccessSdk5", e);
			}
		}
		//IM=================
		JSONArray ims = JsonHelper.getJsonArray(contact, "ims");
		if(ims != null && ims.length() > 0){
			try {
				for(int i=0; i<ims.length();i++){
					JSONObject im = ims.getJSONObject(i);
					insertIm(ops,im,-1);
				}
			} catch (JSONException e) {
				logger.writeException("ContactAccessSdk5", e);
			}
		}
		//Website
		JSONArray urls = JsonHelper.getJsonArray(contact, "urls");
		if(urls != null && urls.length() > 0){
			try {
				for(int i=0; i<urls.length();i++){
					JSONObject url = urls.getJSONObject(i);
					insertWebsite(ops,url,-1);
				}
			} catch (JSONException e) {
				logger.writeException("ContactAccessSdk5", e);
			}
		}
		
		//insert DB
		try {
			// All queued operations are applied as one batch. On failure the exception is logged
			// and null is returned. results[0] belongs to the raw contact insert, so the returned
			// id is the CONTACT_ID of the new raw contact's data rows, the id update, get and
			// delete take.
			ContentProviderResult[] results = activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			if(results.length >= 0){
				Cursor cursor = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
						new String[]{ContactsContract.Data.CONTACT_ID},
						ContactsContract.Data.RAW_CONTACT_ID + " = ?",
						new String[]{results[0].uri.getLastPathSegment()}, null);
				// Only the first matching row is read, since every Data row of one raw contact
				// carries the same CONTACT_ID.
				if(cursor.moveToFirst()) newId = cursor.getString(0);
				cursor.close();
			}
		} catch (RemoteException e) {
			logger.writeException("ContactAccessSdk5", e);
		} catch (OperationApplicationException e){
			logger.writeException("ContactAccessSdk5", e);
		}
		return newId;
	}
	
	/**
	 * Rewrites an existing contact in one batch and returns the given id on success, or null when
	 * applyBatch throws. Name, birthday, nickname and note are updated by CONTACT_ID and mime
	 * type, so they change matching rows under every raw contact of the contact. List entries with
	 * an id are updated by their own Data row id, and entries without one are inserted under
	 * rawId. Stored entries missing from the JSON arrays are left untouched, and an update
	 * matching no row changes nothing, so a birthday, nickname or note the contact never had is
	 * not created here.
	 */
	private String update(String id,JSONObject contact,Account account){
		String newId = null;
		// This value is written as an explicit RAW_CONTACT_ID for new list entries, so it must not
		// be -1, which is the back-reference sentinel of the insert helpers. It also names the one
		// raw contact whose account is set below.
		int rawContactId = JsonHelper.getJsonInt(contact, "rawId");
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Moves the raw contact named by rawId to the account that save chose; when rawId matches
		// no row this operation changes nothing and the rest of the batch still runs.
		ops.add(ContentProviderOperation.newUpdate(ContactsContract.RawContacts.CONTENT_URI)
				.withSelection(ContactsContract.RawContacts._ID + " = ?", new String[]{String.valueOf(rawContactId)})
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
				.build());
		
		//Name========
		String displayName = JsonHelper.getJsonStringNull(contact, "displayName");
		JSONObject names = JsonHelper.getJsonObject(contact, "names");
		// Only parts that are present are written, so sending names with just givenName keeps the
		// stored family name, prefix and other parts.
		if(displayName != null || names != null){
			ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
					.withSelection(ContactsContract.Data.CONTACT_ID+" = ? AND "+
							ContactsContract.Data.MIMETYPE + " = ? ", 
							new String[]{id,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
			if(displayName != null) builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,displayName);
			if(names != null){
				String familyName = JsonHelper.getJsonStringNull(names, "familyName");
				if(familyName != null) builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,familyName);
				
				String givenName = JsonHelper.getJsonStringNull(names, "givenName");
				if(givenName != null) builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,givenName);
				
				String middleName = JsonHelper.getJsonStringNull(names, "middleName");
				if(middleName != null) builder.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,middleName);
				
				String prefix = JsonHelper.getJsonStringNull(names, "prefix");
				if(prefix != null) builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX,prefix);
				
				String suffix = JsonHelper.getJsonStringNull(names, "suffix");
				if(suffix != null) builder.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX,suffix);
			}
			ops.add(builder.build());
		}
		
		//BirthDay=============================================
		String birthday = JsonHelper.getJsonStringNull(contact,"birthday");
		if(birthday != null){
			// The selection includes Event.TYPE, so only the birthday event is rewritten and other
			// events of the contact are not touched.
			ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
					.withSelection(ContactsContract.Data.CONTACT_ID+" = ? AND "+
							ContactsContract.Data.MIMETYPE + " = ? AND "+ContactsContract.CommonDataKinds.Event.TYPE+"=?", 
							new String[]{id,ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)})
					.withValue(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
					.withValue(ContactsContract.CommonDataKinds.Event.DATA1, birthday)
					.build());
			
		}
		
		//nickName===========
		String nickName = JsonHelper.getJsonStringNull(contact, "nickname");
		if(nickName != null){
			ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
					.withSelection(ContactsContract.Data.CONTACT_ID+" = ? AND "+
							ContactsContract.Data.MIMETYPE+" = ?", 
							new String[]{id,ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE})
					.withValue(ContactsContract.CommonDataKinds.Nickname.NAME,nickName)
					.build());
		}
		//Note========
		String note = JsonHelper.getJsonStringNull(contact, "note");
		if(note != null){
			ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
					.withSelection(ContactsContract.Data.CONTACT_ID+" = ? AND "+
							ContactsContract.Data.MIMETYPE+" = ?", 
							new String[]{id,ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE})
					.withValue(ContactsContract.CommonDataKinds.Note.NOTE, note)
					.build());
		}
		
		//Phone
		JSONArray phones = JsonHelper.getJsonArray(contact, "phoneNums");
		// The entry's id decides between insert and update. An entry such as
		// {"value":"123","type":"mobile"} with no id becomes a new Phone row under rawContactId,
		// while {"id":"57",...} rewrites Data row 57 only if that row is a phone row.
		if(phones != null && phones.length() > 0){
			try {
			
				for(int i=0; i<phones.length(); i++){
					JSONObject phone = phones.getJSONObject(i);
					String phoneId = JsonHelper.getJsonString(phone, "id");
					if(phoneId.equals("")){
						insertPhone(ops,phone,rawContactId);
					}else{
						updatePhone(ops, phone, phoneId);
					}
				}
			} catch (JSONException e) {
				logger.writeException("ContactAccessSdk5", e);
			}
		}
		
		//Email===========
		JSONArray emails = JsonHelper.getJsonArray(contact, "emails");
		if(emails != null && emails.length() > 0){
			try {
				for(int i=0; i<emails.length(); i++){
					JSONObject email = emails.getJSONObject(i);
					String emailId = JsonHelper.getJsonString(email, "id");
					if(emailId.equals("")){
						insertEmail(ops,email,rawContactId);
					}else{
						updateEmail(ops, email, emailId);
					}
				}
			} catch (JSONException e) {
				logger.writeException("ContactAccessSdk5", e);
			}
		}
		
		//Address=========
		JSONArray addresses = JsonHelper.getJsonArray(contact,"addresses");
		if(addresses != null && addresses.length() > 0){
			try {
				for(int i=0; i<addresses.length(); i++){
					JSONObject address = addresses.getJSONObject(i);
					String addressId = JsonHelper.getJsonString(address, "id");
					if(addressId.equals("")){
						insertAddress(ops,address,rawContactId);
					}else{
						updateAddress(ops, address, addressId);
					}
				}
			} catch (JSONException e) {
				logger.writeException("ContactAccessSdk5", e);
			}
			
		}
		
		//Orgs================
		JSONArray orgs = JsonHelper.getJsonArray(contact, "orgs");
		if(orgs != null && orgs.length() > 0){
			try {
				for(int i=0; i<orgs.length();i++){
					JSONObject org = orgs.getJSONObject(i);
					String orgId = JsonHelper.getJsonString(org, "id");
					if(orgId.equals("")){
						insertOrg(ops,org,rawContactId);
					}else{
						updateOrg(ops, org, orgId);
					}
				}
			} catch (JSONException e) {
				logger.writeException("ContactAccessSdk5", e);
			}
		}
		//IM==============
		JSONArray ims = JsonHelper.getJsonArray(contact, "ims");
		if(ims != null && ims.length() > 0){
			try {
				for(int i=0;i<ims.length();i++){
					JSONObject im = ims.getJSONObject(i);
					String imId = JsonHelper.getJsonString(im, "id");
					if(imId.equals("")){
						insertIm(ops, im, rawContactId);
					}else{
						updateIm(ops, im, imId);
					}
				}
			} catch (JSONException e) {
				logger.writeException("ContactAccessSdk5", e);
			}
		}
		//Website
		JSONArray urls = JsonHelper.getJsonArray(contact, "urls");
		if(urls != null && urls.length() > 0){
			try {
				for(int i=0;i<urls.length();i++){
					JSONObject url = urls.getJSONObject(i);
					String urlId = JsonHelper.getJsonString(url, "id");
					if(urlId.equals("")){
						insertWebsite(ops, url, rawContactId);
					}else{
						updateWebsite(ops, url, urlId);
					}
				}
			} catch (JSONException e) {
				logger.writeException("ContactAccessSdk5", e);
			}
		}
		
		try {
			// The returned id is the one passed in, not read back from the provider; success here
			// only means the batch did not throw.
			activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			newId = id;
		} catch (RemoteException e) {
			logger.writeException("ContactAccessSdk5", e);
		} catch (OperationApplicationException e){
			logger.writeException("ContactAccessSdk5", e);
		}
		return newId;
	}
	
	/**
	 * Queues a Phone Data row. rawId -1 means the raw contact is created in the same batch at
	 * index 0; any other value is written directly as RAW_CONTACT_ID. The same -1 convention holds
	 * for every insert helper below. The type word goes through getPhoneType, so an unknown word
	 * is stored as TYPE_OTHER.
	 */
	private void insertPhone(ArrayList<ContentProviderOperation> ops,JSONObject phone,int rawId){
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		if(rawId == -1){
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
		}else{
			builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		}
		builder.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, JsonHelper.getJsonString(phone, "value"));
		builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, getPhoneType(JsonHelper.getJsonString(phone, "type")));
		ops.add(builder.build());
	}
	
	/**
	 * Matches on both the row _ID and the Phone mime type, so an id that belongs to a row of
	 * another kind updates nothing. Number and type are both written from the JSON entry on each
	 * call.
	 */
	private void updatePhone(ArrayList<ContentProviderOperation> ops,JSONObject phone,String id){
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
		builder.withSelection(BaseColumns._ID+"=? AND "+ContactsContract.Data.MIMETYPE+" = ? ", 
				new String[]{id,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE});
		builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, JsonHelper.getJsonString(phone, "value"));
		builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, getPhoneType(JsonHelper.getJsonString(phone, "type")));
		ops.add(builder.build());
	}
	
	/**
	 * Email rows take their type from getContactType, the helper shared with IM and website rows.
	 */
	private void insertEmail(ArrayList<ContentProviderOperation> ops,JSONObject email,int rawId){
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		if(rawId == -1){
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
		}else{
			builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		}
		builder.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
		builder.withValue(ContactsContract.CommonDataKinds.Email.DATA,JsonHelper.getJsonString(email, "value"));
		builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE,getContactType(JsonHelper.getJsonString(email, "type")));
		ops.add(builder.build());
	}

	/**
	 * Same selection rule as updatePhone: the row _ID plus the Email mime type.
	 */
	private void updateEmail(ArrayList<ContentProviderOperation> ops,JSONObject email,String id){
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
		builder.withSelection(BaseColumns._ID+"=? AND "+ContactsContract.Data.MIMETYPE+" = ? ", 
				new String[]{id,ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE});
		builder.withValue(ContactsContract.CommonDataKinds.Email.DATA,JsonHelper.getJsonString(email, "value"));
		builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE,getContactType(JsonHelper.getJsonString(email, "type")));
		ops.add(builder.build());
	}
	
	/**
	 * Writes the formatted address from value alongside the separate street, city, region,
	 * postCode and country parts; the parts are not combined with value or checked against it.
	 */
	private void insertAddress(ArrayList<ContentProviderOperation> ops,JSONObject address,int rawId){
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		if(rawId == -1){
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
		}else{
			builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		}
		builder.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
		builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,JsonHelper.getJsonString(address, "value"));
		builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,getAddressType(JsonHelper.getJsonString(address, "type")));
		builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY,JsonHelper.getJsonString(address, "city"));
		builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, JsonHelper.getJsonString(address, "country"));
		builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, JsonHelper.getJsonString(address, "postCode"));
		builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, JsonHelper.getJsonString(address, "region"));
		builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, JsonHelper.getJsonString(address, "street"));
		ops.add(builder.build());
	}
	
	/**
	 * Rewrites the address columns of the one row found by _ID and the StructuredPostal mime type.
	 */
	private void updateAddress(ArrayList<ContentProviderOperation> ops,JSONObject address,String id){
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
		builder.withSelection(BaseColumns._ID + "=? AND " + ContactsContract.Data.MIMETYPE + " = ? ",
				new String[]{id, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE});
		builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,JsonHelper.getJsonString(address, "value"));
		builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,getAddressType(JsonHelper.getJsonString(address, "type")));
		builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY,JsonHelper.getJsonString(address, "city"));
		builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, JsonHelper.getJsonString(address, "country"));
		builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, JsonHelper.getJsonString(address, "postCode"));
		builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, JsonHelper.getJsonString(address, "region"));
		builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, JsonHelper.getJsonString(address, "street"));
		ops.add(builder.build());
	}
	
	/**
	 * Queues an Organization row under the new or the given raw contact; type words go through
	 * getOrgType, which recognises work, other and custom.
	 */
	private void insertOrg(ArrayList<ContentProviderOperation> ops,JSONObject org,int rawId){
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		if(rawId == -1){
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
		}else{
			builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		}
		builder.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
		String value = JsonHelper.getJsonString(org, "value");
		// COMPANY takes value when it is non-empty and falls back to company otherwise:
		// {"value":"","company":"Acme"} stores Acme, while {"value":"Acme Ltd","company":"Acme"}
		// stores Acme Ltd.
		builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,(value.equals(""))?JsonHelper.getJsonString(org, "company"):value);
		builder.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, getOrgType(JsonHelper.getJsonString(org, "type")));
		builder.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, JsonHelper.getJsonString(org, "dept"));
		builder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, JsonHelper.getJsonString(org, "title"));
		builder.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, JsonHelper.getJsonString(org, "dept"));
		ops.add(builder.build());
	}
	
	/**
	 * Applies the same value-or-company rule as insertOrg to the row matched by _ID and the
	 * Organization mime type.
	 */
	private void updateOrg(ArrayList<ContentProviderOperation> ops,JSONObject org,String id){
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
		builder.withSelection(BaseColumns._ID+"=? AND "+ContactsContract.Data.MIMETYPE+" = ? ", 
				new String[]{id,ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE});
		String value = JsonHelper.getJsonString(org, "value");
		builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,(value.equals(""))?JsonHelper.getJsonString(org, "company"):value);
		builder.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, getOrgType(JsonHelper.getJsonString(org, "type")));
		builder.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, JsonHelper.getJsonString(org, "dept"));
		builder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, JsonHelper.getJsonString(org, "title"));
		builder.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, JsonHelper.getJsonString(org, "dept"));
		ops.add(builder.build());
	}
	
	/**
	 * IM rows store value in Im.DATA and a type from getContactType.
	 */
	private void insertIm(ArrayList<ContentProviderOperation> ops,JSONObject im,int rawId){
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		if(rawId == -1){
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
		}else{
			builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		}
		builder.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
		builder.withValue(ContactsContract.CommonDataKinds.Im.DATA,JsonHelper.getJsonString(im, "value"));
		builder.withValue(ContactsContract.CommonDataKinds.Im.TYPE,getContactType(JsonHelper.getJsonString(im, "type")));
		ops.add(builder.build());
	}
	
	private void updateIm(ArrayList<ContentProviderOperation> ops,JSONObject im,String id){
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
		builder.withSelection(BaseColumns._ID+"=? AND "+ContactsContract.Data.MIMETYPE+" = ? ", 
				new String[]{id,ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE});
		builder.withValue(ContactsContract.CommonDataKinds.Im.DATA,JsonHelper.getJsonString(im, "value"));
		builder.withValue(ContactsContract.CommonDataKinds.Im.TYPE,getContactType(JsonHelper.getJsonString(im, "type")));
		ops.add(builder.build());
	}
	
	/**
	 * Website rows follow the IM pattern: value goes into Website.DATA and the type goes through
	 * getContactType.
	 */
	private void insertWebsite(ArrayList<ContentProviderOperation> ops,JSONObject url,int rawId){
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		if(rawId == -1){
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
		}else{
			builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId);
		}
		builder.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
		builder.withValue(ContactsContract.CommonDataKinds.Website.DATA,JsonHelper.getJsonString(url, "value"));
		builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE,getContactType(JsonHelper.getJsonString(url, "type")));
		ops.add(builder.build());
	}
	
	private void updateWebsite(ArrayList<ContentProviderOperation> ops,JSONObject url,String id){
		ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
		builder.withSelection(BaseColumns._ID+"=? AND "+ContactsContract.Data.MIMETYPE+" = ? ", 
				new String[]{id,ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE});
		builder.withValue(ContactsContract.CommonDataKinds.Website.DATA,JsonHelper.getJsonString(url, "value"));
		builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE,getContactType(JsonHelper.getJsonString(url, "type")));
		ops.add(builder.build());
	}
	
	/**
	 * Returns contacts whose Data rows match the filter, paged in whole contacts by startPos and
	 * fetchSize. The selection applies to Data rows, so the cursor holds only matching rows and
	 * fetch builds each contact from those rows alone. For example, a filter on phoneNums.value
	 * alone yields contacts with id, rawId and the matched phoneNums but no displayName, because
	 * no StructuredName rows reach the cursor. JSON errors reading condKeys or condValues
	 * propagate to the caller.
	 */
	public JSONArray query(JSONArray selections,JSONObject filterArgs)throws Exception{
		HashMap<String, Boolean> fetchColumns = null;
		fetchColumns = getFetchColumns(selections);
		StringBuffer selection = new StringBuffer();
		String[] selectionArgs = null;
		
		//初始化查询参数
		int startPos = JsonHelper.getJsonInt(filterArgs, "startPos");
		int fetchSize = JsonHelper.getJsonInt(filterArgs, "fetchSize");
		JSONArray condKeys = JsonHelper.getJsonArray(filterArgs, "condKeys");
		JSONArray condValues = JsonHelper.getJsonArray(filterArgs, "condValues");
		// Both arrays must be non-empty for any filter to apply; otherwise the selection stays an
		// empty string and selectionArgs stays null, so no row condition is passed to the
		// provider.
		if(condKeys != null && condKeys.length() > 0
				&& condValues != null && condValues.length() > 0){
			ArrayList<String> args = new ArrayList<String>();
			String op = null;
			String key = null;
			// j counts clauses already written, so a join operator is emitted only between clauses
			// and the operator attached to the first valid key is dropped.
			int j = 0;
			for(int i=0; i<condKeys.length(); i++){
				key = condKeys.getString(i);
				String value = null;

				// Empty keys are skipped. condValues is read by the key's index i, not by j, so a
				// skipped key's value is ignored and the pairing of later keys and values stays
				// aligned.
				if(key == null || key.equals("")) continue;
				
				// a key may carry its join operator as "key;op"
				if(key.indexOf(";") != -1){
					// Anything after the semicolon other than OR, in any letter case, becomes AND:
					// "phoneNums.value;or" joins with OR and "phoneNums.value;xyz" with AND. The
					// operator joins this clause to the one before it.
					op = "OR".equalsIgnoreCase(key.substring(key.indexOf(";")+1).trim()) ? "OR" : "AND";
					key = key.substring(0, key.indexOf(";"));
				}else{
					op = "AND";
				}
							
				// Keys not in DB_COLS are dropped without error, together with their value.
				String column = DB_COLS.get(key); 
						
				if(column != null){
					if(j > 0 ){
						selection.append(" ");
						selection.append(op);
						selection.append(" ");
					}
					// The value is bound as a LIKE pattern exactly as given, with no wildcards
					// added, so "138" matches only a stored "138" while "138%" matches any number
					// starting with 138.
					value = condValues.getString(i);
					String mimeType = null;
					// Prefix tests decide the row kind, so "names", "names.value" and
					// "names.familyName" all get the StructuredName mime type.
					if(key.startsWith("names")){
						mimeType = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
					}else if(key.equals("nickname")){
						mimeType = ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE;
					}else if(key.startsWith("phoneNums")){
						mimeType = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
						// Type filters are matched against the stored integer code, so the word is
						// converted first; "work" becomes the string form of Phone.TYPE_WORK.
						if(key.endsWith("type")){
							value = String.valueOf(getPhoneType(value));
						}
					}else if(key.startsWith("emails")){
						mimeType = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
						if(key.endsWith("type")){
							value = String.valueOf(getContactType(value));
						}
					}else if(key.startsWith("addresses")){
						mimeType = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
						if(key.endsWith("type")){
							value = String.valueOf(getAddressType(value));
						}
					}else if(key.startsWith("ims")){
						mimeType = ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE;
					}else if(key.startsWith("orgs")){
						mimeType = ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE;
						if(key.endsWith("type")){
							value = String.valueOf(getOrgType(value));
						}
					}else if(key.equals("note")){
						mimeType = ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE;
					}else if(key.equals("birthday")){
						mimeType = ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE;
					}else if(key.startsWith("urls")){
						mimeType = ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE;
					}else if(key.startsWith("photos")){
						mimeType = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;
					}
					
					// Worked example: condKeys ["displayName","phoneNums.value;OR"] with
					// condValues ["%Li%","138%"] builds ' (DISPLAY_NAME LIKE ?  ) OR
					// (Phone.NUMBER LIKE ? AND MIMETYPE = ? )' with args ["%Li%","138%", Phone
					// mime type].
					selection.append(" (").append(column).append(" LIKE ? ");
					// Keys with no kind set above (id, displayName) test their column on rows of
					// every kind.
					if(mimeType != null){
						selection.append("AND ").append(ContactsContract.Data.MIMETYPE).append(" = ? )");
					}else{
						selection.append(" )");
					}
					// Arguments are added in placeholder order: the pattern first, then the mime
					// type when the clause has one.
					args.add(value);
					if(mimeType != null) args.add(mimeType);
					j++;
				}
			}
			selectionArgs = new String[args.size()];
			args.toArray(selectionArgs);
		}
		// Rows are sorted by display name and then contact id, which keeps all rows of one contact
		// next to each other as fetch requires; startPos and fetchSize therefore page through
		// contacts in name order.
		Cursor contactCursor = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, 
				null, 
				selection.toString(), 
				selectionArgs, 
				ContactsContract.Contacts.DISPLAY_NAME+" ASC, "+ContactsContract.Data.CONTACT_ID+" ASC");
		JSONArray contacts = fetch(contactCursor, fetchColumns, startPos, fetchSize);
		contactCursor.close();
		return contacts;
	}
	
	/**
	 * Loads every Data row of the given contact id and assembles them with startPos 0 and
	 * fetchSize 1, passing null to getFetchColumns for the field selection; returns null when no
	 * contact is built.
	 */
	public JSONObject getContractById(String id){
		Cursor cursor = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				null,
				"contact_id= ?", 
				new String[]{id}, 
				ContactsContract.Data.CONTACT_ID+" ASC ");
		
		JSONObject contact = null;
		JSONArray contacts = fetch(cursor, getFetchColumns(null), 0, 1);
		cursor.close();
		// fetch returns at most one object here, and none when the id has no rows.
		if(contacts.length() == 1){
			try {
				contact = contacts.getJSONObject(0);
			} catch (JSONException e) {
				contact = null;
			}
		}
		return contact;
	}
	
	/**
	 * Deletes the Data rows carrying this contact id and reports true when at least one row was
	 * removed; an unknown id returns false.
	 */
	public boolean delete(String id){
		return (activity.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, "contact_id = ?",new String[]{id}) > 0);
	} 
	
	/**
	 * Folds a cursor of Data rows into JSON contacts. Rows must arrive grouped by CONTACT_ID, as
	 * both callers' sort orders ensure, because a change of contact id closes the current object.
	 * startPos whole contacts are skipped first, then at most fetchSize contacts are built, with 0
	 * meaning no limit. The caller owns the cursor and closes it after this returns.
	 */
	private JSONArray fetch(Cursor cursor,
			HashMap<String, Boolean> fetchColumns,
			int startPos,
			int fetchSize){
		JSONArray contacts = new JSONArray();
		// An empty cursor returns an empty array before any column lookup.
		if(cursor.getCount() <= 0) return contacts;
		int i = 0;
		String prevCId = "";
		String curCId = null;
		// Skip phase: i counts distinct contact ids seen so far and curCId holds the last one. The
		// row-count check below compares rows, not contacts. With 5 rows over 2 contacts and
		// startPos 3, it passes, the loop runs to the cursor end, and the main loop then has no
		// rows left.
		if(startPos > 0){
			//游标定位
			if(cursor.getCount() < startPos) return contacts;
			// The loop advances one row per pass and stops either at the first row of contact
			// number startPos + 1 or at the end of the cursor.
			while(cursor.moveToNext()){
				// Trace for startPos 2 with rows A,A,B,C: A sets i=1, the second A is skipped, B
				// sets i=2, and at C i equals startPos with a new id, so the cursor steps back
				// onto B and the main loop's first moveToNext lands on C. This test cannot fire on
				// the first row, because i starts at 0 and startPos is above zero.
				if(i == startPos && !curCId.equals(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)))){
					cursor.moveToPrevious();
					break;
				}
				prevCId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
				if(curCId != null && prevCId.equals(curCId)) continue;
				i++;
				curCId = prevCId;
			}
		}
		
		// The main phase resets the trackers: prevCId null marks that no row has been seen yet,
		// and i now counts contacts already appended to the result.
		prevCId = null;
		curCId = "";
		boolean isNewGroup = true;
		JSONObject contact = new JSONObject();
		// Per-contact accumulators for multi-valued fields. They are attached to contact and
		// replaced with fresh arrays when the contact id changes, and attached once more after the
		// loop for the last contact. Empty arrays are not attached, so a contact without phone
		// rows has no phoneNums key.
		JSONArray phones = new JSONArray();//id,value,type,pref
		JSONArray orgs = new JSONArray();//id,type,pref,dept,company,title,value
		JSONArray emails = new JSONArray();//id,value,type,pref
		JSONArray addresses = new JSONArray();//id,type,value,street,city,region,postCode,country,pref
		JSONArray ims = new JSONArray();//id,value,type,pref
		JSONArray urls = new JSONArray();//type,pref,value,id
		JSONArray photos = new JSONArray();//pref,value,id,type
		i = 0;
		while(cursor.moveToNext()){
			// The limit is checked before a row is read. Once fetchSize contacts are complete the
			// loop stops, and the partly built next contact is discarded by the i < fetchSize test
			// after the loop.
			if(fetchSize > 0 && i == fetchSize) break;
			try {
				curCId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
				String rawId = cursor.getString(cursor.getColumnIndex("raw_contact_id"));
				
				if(prevCId == null){
					prevCId = curCId;
				}
				
				// A new contact id means the previous contact is complete: its non-empty lists are
				// attached, it is appended, and i grows by one.
				if(!prevCId.equals(curCId)){
					if(phones.length() > 0){
						contact.put("phoneNums", phones);
						phones = new JSONArray();
					}
					if(addresses.length() > 0){
						contact.put("addresses", addresses);
						addresses = new JSONArray();
					}
					if(emails.length() > 0){
						contact.put("emails", emails);
						emails = new JSONArray();
					}
					if(urls.length() > 0){
						contact.put("urls", urls);
						urls = new JSONArray();
					}
					if(orgs.length() > 0){
						contact.put("orgs", orgs);
						orgs = new JSONArray();
					}
					if(ims.length() > 0){
						contact.put("ims", ims);
						ims = new JSONArray();
					}
					if(photos.length() >0){
						contact.put("photos", photos);
						photos = new JSONArray();
					}
					isNewGroup = true;
					contacts.put(contact);
					contact = new JSONObject();
					i++;
				}
				
				// id and rawId come from the first row of each contact, so a contact spread over
				// several raw contacts reports only the raw_contact_id of its first row in sort
				// order.
				if(isNewGroup){
					contact.put("id",curCId);
					contact.put("rawId", rawId);
					isNewGroup = false;
				}
				
				// Each row feeds at most one field through the else-if chain below, chosen by mime
				// type and only when isFectch allows that field; rows of other kinds, or rows of
				// fields not requested, are ignored.
				String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
				// displayName is taken from any StructuredName row regardless of the fetch
				// columns, while the names object below depends on isFectch; the mime check is
				// repeated because this line sits outside the chain.
				if(mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)){
					contact.put("displayName", JsonHelper.replaceJsonString(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME))));
				}
				
				/*****************************data*********************************/
				if(mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE) && isFectch(fetchColumns, "names")){
					contact.put("names", fetchName(cursor));
				}else if(mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) && isFectch(fetchColumns, "phoneNums")){
					phones.put(fetchPhoneNums(cursor));
				}else if(mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE) && isFectch(fetchColumns, "emails")){
					emails.put(fetchEmail(cursor));
				}else if(mimeType.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE) && isFectch(fetchColumns, "addresses")){
					addresses.put(fetchAddress(cursor));
				}else if(mimeType.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE) && isFectch(fetchColumns, "orgs")){
					orgs.put(fetchOrgs(cursor));
				}else if(mimeType.equals(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE) && isFectch(fetchColumns, "ims")){
					ims.put(fetchIm(cursor));
				}else if(mimeType.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE) && isFectch(fetchColumns, "urls")){
					urls.put(fetchWebSite(cursor));
				}else if(mimeType.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE) && isFectch(fetchColumns, "photos")){
					photos.put(fetchPhoto(cursor,curCId));
				}else if(mimeType.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE) && isFectch(fetchColumns, "note")){
					contact.put("note", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE)));
				}else if(mimeType.equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE) && isFectch(fetchColumns, "nickname")){
					contact.put("nickname", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME)));
				}else if(mimeType.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE) && cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE))==ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY && isFectch(fetchColumns, "birthday")){
					// Event.TYPE is read only for Event rows, because the mime test comes first in
					// the condition; events other than birthdays are skipped.
					contact.put("birthday", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.DATA1)));
				}
				
			} catch (JSONException e) {
				// A JSON error affects only the current row, and the loop moves on to the next
				// one.
				logger.writeException("ContactAccessorSdk5", e);
			}
			prevCId = curCId;
			// Cleared after every row, so only a change of contact id, which sets it again, lets
			// the next row write id and rawId.
			isNewGroup = false;
		}
		
		try {
			
			// A fetchSize of 0 means no limit, so it is raised to i + 1 to let the final contact
			// through the test below. With fetchSize 1 and rows A,A,B, A is appended when B
			// arrives (i=1), the next pass stops, and B is dropped because 1 < 1 fails; with only
			// A rows, i stays 0 and A is appended here.
			if(fetchSize == 0) fetchSize = i + 1;
			// The id test requires the object to carry an id, which only rows processed by the
			// main loop set.
			if(i < fetchSize && !JsonHelper.getJsonString(contact, "id").equals("")){
				if(phones.length() > 0){
					contact.put("phoneNums", phones);
				}
				if(addresses.length() > 0){
					contact.put("addresses", addresses);
				}
				if(emails.length() > 0){
					contact.put("emails", emails);
				}
				if(urls.length() > 0){
					contact.put("urls", urls);
				}
				if(orgs.length() > 0){
					contact.put("orgs", orgs);
				}
				if(ims.length() > 0){
					contact.put("ims", ims);
				}
				if(photos.length() >0){
					contact.put("photos", photos);
				}
					
				contacts.put(contact);
			}
		} catch (JSONException e) {
			logger.writeException("ContactAccessorSdk5", e);
		}
		
		return contacts;
	}
	
	/**
	 * Reads the five StructuredName parts and builds value by joining prefix, given, middle,
	 * family and suffix with no separators, skipping null parts. With parts that replaceJsonString
	 * leaves as they are, prefix "Dr", given "Ann" and family "Lee" give "DrAnnLee". givenName is
	 * stored in its replaced form, while the other parts are stored as read. A JSON error is
	 * swallowed and the object built so far is returned.
	 */
	private JSONObject fetchName(Cursor cursor){
		JSONObject name = new JSONObject();
		try {
			String familyName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
			String givenName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
			String middleName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
			String prefix = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX));
			String suffix = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
			StringBuffer nameBuff = new StringBuffer("");
			if(prefix != null) nameBuff.append(prefix);
			if(givenName != null) {
				givenName = JsonHelper.replaceJsonString(givenName);
				nameBuff.append(givenName);
			}
			if(middleName != null) nameBuff.append(JsonHelper.replaceJsonString(middleName));
			if(familyName != null) nameBuff.append(JsonHelper.replaceJsonString(familyName));
			if(suffix !=  null) nameBuff.append(suffix);
			
			name.put("familyName",familyName);
			name.put("givenName",givenName);
			name.put("middleName",middleName);
			name.put("prefix",prefix);
			name.put("suffix", suffix);
			name.put("value", nameBuff);
		} catch (JSONException e) {
		}
		return name;
	}
	
	/**
	 * The type code is turned back into a word by getAddressType and pref is fixed at false. value
	 * and street pass through replaceJsonString, while city, region, postCode and country are
	 * copied as read.
	 */
	private JSONObject fetchAddress(Cursor cursor){
		JSONObject address = new JSONObject();
		//id,type,value,street,city,region,postCode,country,pref
		try {
			address.put("id", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal._ID)));
			address.put("type", getAddressType(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE))));
			address.put("value",JsonHelper.replaceJsonString(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS))));
			//TODO 中文输出格式
			address.put("street", JsonHelper.replaceJsonString(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET))));
			address.put("city", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY)));
			address.put("region", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION)));
			address.put("postCode", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE)));
			address.put("country", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY)));
			address.put("pref", false);
		} catch (JSONException e) {
		}
		return address;
	}
	
	/**
	 * id is the Data row _ID, which update later uses to rewrite this exact row. pref is written
	 * as false and the provider's primary flag is not read.
	 */
	private JSONObject fetchPhoneNums(Cursor cursor){
		JSONObject phone = new JSONObject();
		try {
			phone.put("id", cursor.getString(cursor.getColumnIndex(BaseColumns._ID)));
			phone.put("value",cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
			phone.put("type", getPhoneType(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))));
			phone.put("pref", false);
		} catch (JSONException e) {
		}
		return phone;
	}
	
	/**
	 * Same shape as a phone entry. The type code becomes a word through getContactType, so codes
	 * it does not list come back as "other".
	 */
	private JSONObject fetchEmail(Cursor cursor){
		JSONObject email = new JSONObject();
		try {
			email.put("id", cursor.getString(cursor.getColumnIndex(BaseColumns._ID)));
			email.put("value", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
			email.put("type", getContactType(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE))));
			email.put("pref", false);
		} catch (JSONException e) {
		}
		return email;
	}
	
	/**
	 * Same shape as an email entry, built from the Im columns.
	 */
	private JSONObject fetchIm(Cursor cursor){
		JSONObject im = new JSONObject();
		try {
			im.put("id", cursor.getString(cursor.getColumnIndex(BaseColumns._ID)));
			im.put("value", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA)));
			im.put("type", getContactType(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.TYPE))));
			im.put("pref", false);
		} catch (JSONException e) {
		}
		return im;
	}
	
	/**
	 * Same shape as an email entry, built from the Website columns.
	 */
	private JSONObject fetchWebSite(Cursor cursor){
		JSONObject website = new JSONObject();
		try {
			website.put("id", cursor.getString(cursor.getColumnIndex(BaseColumns._ID)));
			website.put("value",cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.DATA)));
			website.put("type", getContactType(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE))));
			website.put("pref", false);
		} catch (JSONException e) {
		}
		return website;
	}
	
	private JSONObject fetchPhoto(Cursor cursor,String contactId){
		JSONObject photo = new JSONObject();
		final String VND_CONTACT_LOCATION_TAG = "photo";
		try {
			photo.put("id", cursor.getString(cursor.getColumnIndex(BaseColumns._ID)));
			photo.put("type", "url"); //TODO 获取照片的MIME类型
			photo.put("pref", false);
			Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,new Long(contactId).longValue());
			Uri photoUri = Uri.withAppendedPath(person, VND_CONTACT_LOCATION_TAG);
			photo.put("value", photoUri.toString());
		} catch (JSONException e) {
		}
		return photo;
	}
	
	/**
	 * value and company both hold the COMPANY column, matching the value-or-company rule that
	 * insertOrg and updateOrg apply when writing.
	 */
	private JSONObject fetchOrgs(Cursor cursor){
		JSONObject org = new JSONObject();
		try {
			org.put("id", cursor.getString(cursor.getColumnIndex(BaseColumns._ID)));
			org.put("type",getOrgType(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TYPE))));
			org.put("pref", false);
			org.put("dept", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT)));
			org.put("company", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY)));
			org.put("title", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE)));
			org.put("value", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY)));
		} catch (JSONException e) {
		}
		return org;
	}
	
	/**
	 * Matching ignores case; null and unknown words give TYPE_OTHER, and "WORK" gives TYPE_WORK.
	 */
	private int getOrgType(String type){
		int ret = ContactsContract.CommonDataKinds.Organization.TYPE_OTHER;
		if(type != null){
			if("work".equals(type.toLowerCase())){
				ret = ContactsContract.CommonDataKinds.Organization.TYPE_WORK;
			}else if("other".equals(type.toLowerCase())){
				ret = ContactsContract.CommonDataKinds.Organization.TYPE_OTHER;
			}else if("custom".equals(type.toLowerCase())){
				ret = ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM;
			}
		}
		return ret;
	}
	
	/**
	 * Reverse of the string form. Any code other than custom and work, including unknown ones,
	 * gives "other".
	 */
	private String getOrgType(int type){
		String ret = "other";
		switch (type) {
		case ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM:
			ret = "custom";
			break;
		case ContactsContract.CommonDataKinds.Organization.TYPE_WORK:
			ret = "work";
			break;
		case ContactsContract.CommonDataKinds.Organization.TYPE_OTHER:
		default:
			ret = "other";
			break;
		}
		return ret;
	}
	/**
	 * Maps a phone type word to its Phone code, ignoring case, and unknown words give TYPE_OTHER.
	 * type must be non-null, because toLowerCase is called on it directly.
	 */
	private int getPhoneType(String type){
		int ret = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
		if("home".equals(type.toLowerCase())){
			ret = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
		}else if("mobile".equals(type.toLowerCase())){
			ret = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
		}else if("work".equals(type.toLowerCase())){
			ret = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
		}else if("fax_work".equals(type.toLowerCase())){
			ret = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
		}else if("fax_home".equals(type.toLowerCase())){
			ret = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
		}else if("fax".equals(type.toLowerCase())){
			ret = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
		}else if("pager".equals(type.toLowerCase())){
			ret = ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
		}else if("other".equals(type.toLowerCase())){
			ret = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
		}else if("car".equals(type.toLowerCase())){
			ret = ContactsContract.CommonDataKinds.Phone.TYPE_CAR;
		}else if("company_main".equals(type.toLowerCase())){
			ret = ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN;
		}else if("isdn".equals(type.toLowerCase())){
			ret = ContactsContract.CommonDataKinds.Phone.TYPE_ISDN;
		}else if("main".equals(type.toLowerCase())){
			ret = ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
		}else if("fax_other".equals(type.toLowerCase())){
			ret = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX;
		}else if("radio".equals(type.toLowerCase())){
			ret = ContactsContract.CommonDataKinds.Phone.TYPE_RADIO;
		}else if("telex".equals(type.toLowerCase())){
			ret = ContactsContract.CommonDataKinds.Phone.TYPE_TELEX;
		}else if("work_mobile".equals(type.toLowerCase())){
			ret = ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE;
		}else if("work_pager".equals(type.toLowerCase())){
			ret = ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER;
		}else if("assistant".equals(type.toLowerCase())){
			ret = ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT;
		}else if("mms".equals(type.toLowerCase())){
			ret = ContactsContract.CommonDataKinds.Phone.TYPE_MMS;
		}else if("callback".equals(type.toLowerCase())){
			ret = ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK;
		}else if("tty_tdd".equals(type.toLowerCase())){
			ret = ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD;
		}else if("custom".equals(type.toLowerCase())){
			ret = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
		}
		return ret;
	}
	
	/**
	 * Used by fetchPhoneNums to turn a stored code back into a word; codes without a case,
	 * including unknown ones, give "other".
	 */
	private String getPhoneType(int type){
		String ret = "other";
		switch (type) {
		case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
			ret= "home";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
			ret="mobile";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
			ret="work";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
			ret="fax_work";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
			ret="fax_home";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
			ret = "pager";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
			ret = "car";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
			ret = "company_main";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
			ret = "isdn";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
			ret = "fax_other";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
			ret = "radio";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
			ret = "telex";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
			ret = "work_mobile";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
			ret = "work_pager";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
			ret = "assistant";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
			ret = "mms";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
			ret = "callback";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
			ret = "tty_tdd";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
			ret = "custom";
			break;
		case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
		default:
			ret = "other";
			break;
		}
		return ret;
	}
	
	/**
	 * Shared by emails, IMs and websites. Matching ignores case, and null or unknown words give
	 * Email.TYPE_OTHER.
	 */
	private int getContactType(String type){
		int ret = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;//默认email地址为other 值3
		if(type != null){
			if("home".equals(type.toLowerCase())){
				ret = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
			}else if("work".equals(type.toLowerCase())){
				ret = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
			}else if("other".equals(type.toLowerCase())){
				ret = ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
			}else if("mobile".equals(type.toLowerCase())){
				ret = ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
			}else if("custom".equals(type.toLowerCase())){
				ret = ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM;
			}
		}
		return ret;
	}
	
	/**
	 * Reverse of the string form, using Email constants for the email, IM and website type columns
	 * alike; any other code yields "other".
	 */
	private String getContactType(int type){
		String ret = "other";
		switch (type) {
		case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
			ret = "custom";
			break;
		case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
			ret = "home";
			break;
		case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
			ret = "mobile";
			break;
		case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
			ret = "work";
			break;
		case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
		default:
			ret = "other";
			break;
		}
		return ret;
	}
	
	/**
	 * Maps an address type word to its code, ignoring case; null or unknown words give TYPE_OTHER.
	 */
	private int getAddressType(String type){
		int ret = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
		if(type != null){
			if("work".equals(type.toLowerCase())){
				ret = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
			}else if("other".equals(type.toLowerCase())){
				ret = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
			}else if("home".equals(type.toLowerCase())){
				ret = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
			}else if("custom".equals(type.toLowerCase())){
				ret = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM;
			}
		}
		return ret;
	}

	/**
	 * Reverse address mapping used by fetchAddress; codes it does not list give "other".
	 */
	private String getAddressType(int type){
		String ret = "other";
		switch (type) {
		case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM:
			ret = "custom";
			break;
		case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
			ret = "home";
			break;
		case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
			ret = "work";
			break;
		case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
		default:
			ret = "other";
			break;
		}
		return ret;
	}
}
