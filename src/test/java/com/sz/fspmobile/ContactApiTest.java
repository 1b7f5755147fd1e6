/*
 * Tests the Contact api against ContactsProviderStandIn registered under the contacts authority.
 * Contacts are saved through the bridge, read back by id, edited and saved again, then searched
 * with query's condition keys and values, start position and fetch size. Most tests add a device
 * account first, and one test shows that save fails without it. A nested provider subclass gives
 * contacts ids apart from their raw contacts and counts raw contact updates.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.net.Uri;

import com.sz.fspmobile.stubs.ContactsProviderStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactApiTest extends BridgeTestSupport {

	@Before
	public void contactsProvider() {
		// Runs after the superclass has started the host, so the provider is in place before any
		// call.
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts");
	}

	private void addAccount() {
		shadowOf(AccountManager.get(activity)).addAccount(new Account("me@example.com", "com.google"));
	}

	/**
	 * An OK save answers the contact id as its message, and saving a contact that was read back
	 * answers the same id.
	 */
	private String save(JSONObject contact) throws Exception {
		JSONObject result = call("Contact", "save", new JSONArray().put(contact).toString());
		assertEquals(result.toString(), 0, result.getInt("errorCode"));
		return result.getString("message");
	}

	/** The message of an OK answer, as JSON. */
	private JSONObject answer(String action, String args) throws Exception {
		JSONObject result = call("Contact", action, args);
		assertEquals(result.toString(), 0, result.getInt("errorCode"));
		// The message is itself a JSON string holding code and data, so it is parsed a second
		// time.
		return new JSONObject(result.getString("message"));
	}

	private String contact(String name, String phone) throws Exception {
		return save(new JSONObject().put("displayName", name)
				.put("phoneNums", new JSONArray().put(new JSONObject().put("value", phone).put("type", "mobile"))));
	}

	@Test
	public void savesReadsAndChangesAContact() throws Exception {
		addAccount();
		// org.json accepts the unquoted keys and single-quoted strings used in these literals.
		String id = save(new JSONObject("{displayName:'Ann Lee', names:{familyName:'Lee', givenName:'Ann'},"
				+ " phoneNums:[{value:'010-1111', type:'mobile'}], emails:[{value:'ann@example.com', type:'work'}],"
				+ " addresses:[{value:'1 Main St, Seoul', city:'Seoul', type:'home'}],"
				+ " orgs:[{company:'Acme', dept:'R&D', title:'Dev', type:'work'}], note:'met at work'}"));

		JSONObject read = answer("getContactById", new JSONArray().put(id).toString());
		assertEquals(0, read.getInt("code"));
		JSONObject ann = read.getJSONObject("data");
		assertEquals("Ann Lee", ann.getString("displayName"));
		// names.value comes back as the given name followed by the family name with no separator.
		assertEquals("AnnLee", ann.getJSONObject("names").getString("value"));
		assertEquals("010-1111", ann.getJSONArray("phoneNums").getJSONObject(0).getString("value"));
		assertEquals("mobile", ann.getJSONArray("phoneNums").getJSONObject(0).getString("type"));
		assertEquals("ann@example.com", ann.getJSONArray("emails").getJSONObject(0).getString("value"));
		assertEquals("Seoul", ann.getJSONArray("addresses").getJSONObject(0).getString("city"));
		assertEquals("R&D", ann.getJSONArray("orgs").getJSONObject(0).getString("dept"));
		assertEquals("met at work", ann.getString("note"));

		// The read object is edited in place and saved back. The phone keeps its id and is
		// changed, while the new email's empty id makes it an added row.
		ann.getJSONArray("phoneNums").getJSONObject(0).put("value", "010-2222");
		ann.getJSONArray("emails").put(new JSONObject().put("id", "").put("value", "ann@home.example").put("type", "home"));
		ann.put("note", "moved");
		assertEquals(id, save(ann));

		JSONObject changed = answer("getContactById", new JSONArray().put(id).toString()).getJSONObject("data");
		assertEquals("010-2222", changed.getJSONArray("phoneNums").getJSONObject(0).getString("value"));
		// There is still one phone, so an entry with an existing id is updated rather than added
		// again.
		assertEquals(1, changed.getJSONArray("phoneNums").length());
		assertEquals("ann@home.example", changed.getJSONArray("emails").getJSONObject(1).getString("value"));
		assertEquals("moved", changed.getString("note"));
	}

	/** startPos 1 over A, B, C starts at B. */
	@Test
	public void queriesByPhoneNumberFromStartPos() throws Exception {
		addAccount();
		contact("Cho", "010-3333");
		contact("Ahn", "010-1111");
		contact("Bae", "010-2222");
		contact("Dan", "02-4444");

		// The 02 number fails 010%, and the contacts were saved out of name order. Getting
		// 010-2222 shows that matches are ordered by name before startPos skips one and fetchSize
		// keeps one.
		JSONArray found = answer("query", "[[\"*\"], {condKeys:['phoneNums'], condValues:['010%'], startPos:1, fetchSize:1}]")
				.getJSONArray("data");
		assertEquals(1, found.length());
		assertEquals("010-2222", found.getJSONObject(0).getJSONArray("phoneNums").getJSONObject(0).getString("value"));
	}

	/** Keys join with AND unless they carry ";or"; an empty key is skipped; type names become codes. */
	@Test
	public void queryJoinsConditionsAndConvertsTypes() throws Exception {
		addAccount();
		contact("Ahn", "010-1111");
		contact("Bae", "010-2222");
		save(new JSONObject("{displayName:'Cho', phoneNums:[{value:'010-3333', type:'home'}]}"));

		// Traced: the empty key drops out, leaving phoneNums.type home OR displayName Ahn. One
		// contact matches by name and the third by its home phone, the second matches neither, so
		// two come back.
		JSONArray found = answer("query", "[[], {condKeys:['', 'phoneNums.type', 'displayName;or'],"
				+ " condValues:['', 'home', 'Ahn']}]").getJSONArray("data");
		assertEquals(2, found.length());
		assertEquals("Ahn", found.getJSONObject(0).getString("displayName"));
		assertEquals("010-3333", found.getJSONObject(1).getJSONArray("phoneNums").getJSONObject(0).getString("value"));
	}

	/** A contact's rows stay together though another of its name was saved between them. */
	@Test
	public void queryAnswersSameNamedContactsOnceEach() throws Exception {
		addAccount();
		String first = contact("Sam Lee", "010-1111");
		// A second contact with the same display name is saved, then a third phone is added to the
		// first contact, so that phone row is newer than the second contact's rows.
		contact("Sam Lee", "010-2222");
		JSONObject sam = answer("getContactById", new JSONArray().put(first).toString()).getJSONObject("data");
		sam.getJSONArray("phoneNums").put(new JSONObject().put("id", "").put("value", "010-3333").put("type", "home"));
		save(sam);

		JSONArray found = answer("query", "[[], {condKeys:['displayName'], condValues:['Sam Lee']}]").getJSONArray("data");
		// Two contacts come back, not three rows, because the first contact's two phones are
		// grouped under one entry.
		assertEquals(2, found.length());
		assertEquals(first, found.getJSONObject(0).getString("id"));
		assertEquals(2, found.getJSONObject(0).getJSONArray("phoneNums").length());
		assertEquals("Sam Lee", found.getJSONObject(1).getString("displayName"));
		assertEquals(1, found.getJSONObject(1).getJSONArray("phoneNums").length());
	}

	/** A key on a shared data column matches only rows of its own kind. */
	@Test
	public void queryKeysMatchOnlyTheirKind() throws Exception {
		addAccount();
		// The first note names the second contact and its url and the second email both contain
		// "example". So each key here must match only rows of its own kind to give one hit.
		String ahn = save(new JSONObject("{displayName:'Ahn', urls:[{value:'www.example.com', type:'work'}], note:'met through Bae'}"));
		String bae = save(new JSONObject("{displayName:'Bae', emails:[{value:'bae@example.com', type:'work'}]}"));

		JSONArray found = answer("query", "[[], {condKeys:['urls'], condValues:['%example%']}]").getJSONArray("data");
		assertEquals(1, found.length());
		assertEquals(ahn, found.getJSONObject(0).getString("id"));
		found = answer("query", "[[], {condKeys:['names.value'], condValues:['%Bae%']}]").getJSONArray("data");
		assertEquals(1, found.length());
		assertEquals(bae, found.getJSONObject(0).getString("id"));
	}

	@Test
	public void queriesByBirthday() throws Exception {
		addAccount();
		save(new JSONObject("{displayName:'Ahn', birthday:'1979-03-02'}"));
		String born1990 = save(new JSONObject("{displayName:'Bae', birthday:'1990-07-15'}"));

		JSONArray found = answer("query", "[[], {condKeys:['birthday'], condValues:['1990%']}]").getJSONArray("data");
		assertEquals(1, found.length());
		assertEquals(born1990, found.getJSONObject(0).getString("id"));
		assertEquals("1990-07-15", found.getJSONObject(0).getString("birthday"));
	}

	/** Contacts whose ids differ from their raw contacts' ids; counts the raw contacts updates change. */
	public static class AggregatingProvider extends ContactsProviderStandIn {
		int rawUpdated;

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			Uri row = super.insert(uri, values);
			if (uri.getPathSegments().get(0).equals("data")) {
				ContentValues join = new ContentValues();
				// Each data row's contact_id is its raw_contact_id plus 100, so raw contact 1
				// joins contact 101 and the two ids never coincide.
				join.put("contact_id", values.getAsLong("raw_contact_id") + 100);
				// Going through super keeps this write out of rawUpdated, and "_id = ?" limits it
				// to the row just inserted.
				super.update(uri, join, "_id = ?", new String[] {row.getLastPathSegment()});
			}
			return row;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			int n = super.update(uri, values, selection, selectionArgs);
			// Only updates on raw_contacts count, adding the number of rows each one changed.
			if (uri.getPathSegments().get(0).equals("raw_contacts")) {
				rawUpdated += n;
			}
			return n;
		}
	}

	/** save answers the contact id, and saving it back sets the account of its own raw contact only. */
	@Test
	public void saveAnswersTheContactIdAndChangesOnlyItsRawContact() throws Exception {
		// Registering this subclass for the same authority takes the place of the provider set up
		// in contactsProvider for this test.
		AggregatingProvider provider = Robolectric.setupContentProvider(AggregatingProvider.class, "com.android.contacts");
		addAccount();
		contact("Ahn", "010-1111");
		JSONObject bae = answer("getContactById", new JSONArray().put(contact("Bae", "010-2222")).toString());
		assertEquals(0, bae.getInt("code"));
		assertEquals("Bae", bae.getJSONObject("data").getString("displayName"));
		save(bae.getJSONObject("data"));
		// Exactly one raw contact row changed, though two contacts exist.
		assertEquals(1, provider.rawUpdated);
	}

	@Test
	public void saveWithoutAccountFailsAndUnknownIdHasNoResult() throws Exception {
		// Three failures: an error code from the bridge, an OK answer whose inner code is 1, and 5
		// for remove given an empty argument array.
		assertEquals(7, call("Contact", "save", "[{displayName:'Ann'}]").getInt("errorCode"));
		assertEquals(1, answer("getContactById", "['42']").getInt("code"));
		assertEquals(5, call("Contact", "remove", "[]").getInt("errorCode"));
	}
}
