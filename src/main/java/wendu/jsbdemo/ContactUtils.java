/*
 * Reads every phone row from the device contacts provider, sorted by display name, and builds one
 * JSON object with "fullname" and "phone" for each distinct number. Numbers count as the same when
 * they match after all whitespace is removed.
 */
package wendu.jsbdemo;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUtils {

    private static String TAG = "CONTACT";

    public static ArrayList<JSONObject> getContacts(MainActivity mainActivity) {
        ArrayList<JSONObject> contactList = new ArrayList<>();
        // Holds the whitespace-stripped numbers already emitted. With the name-ascending sort, the
        // first contact by name keeps a number that several contacts share.
        Set<String> phoneSet = new HashSet<String>();

        // The projection reads only id, name and number, and the null selection returns every
        // phone row.
        Cursor phones = mainActivity.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,},
                null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

        if (phones.getCount() > 0) {
            while (phones.moveToNext()) {
                String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                // Rows whose number is null or empty are skipped and never added to the seen set.
                if (phoneNumber != null && !phoneNumber.isEmpty()) {
                    // Duplicates are detected on the number without whitespace
                    String strippedNumber = phoneNumber.replaceAll("\\s+", "");

                    if (!phoneSet.contains(strippedNumber)) {
                        JSONObject contact = new JSONObject();
                        try {
                            contact.put("fullname", name);
                            contact.put("phone", phoneNumber);
                            contactList.add(contact);
                            // The number is marked as seen only after both puts succeed, so a row
                            // that fails with a JSONException does not block a later row with the
                            // same number.
                            phoneSet.add(strippedNumber);
                            Log.d(TAG, "phone:" + phoneNumber);
                        } catch (JSONException e) {
                            Log.e(TAG,"getContactsError: ", e);
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // The cursor is closed once every row has been read, and the list is returned. It is empty
        // when no row has a number.
        phones.close();

        return contactList;
    }
}
