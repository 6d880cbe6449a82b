package co.dravilor.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import co.dravilor.app.util.ImageLoader;
import co.dravilor.app.util.Utils;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads contacts, their numbers, emails and photo thumbnails from the device contacts provider.
 */
public class ContactFetcher {
    
	private static final String TAG = "ContactFetcher";
	private Context mContext;

    public ContactFetcher(Context c) {
        this.mContext = c;
    }

    public ArrayList<Contact> fetchAll() {
		
    	ArrayList<Contact> listContacts = new ArrayList<Contact>();
		
		Uri uri = Contacts.CONTENT_URI;
		// Skips contacts whose display name is empty or null and those outside visible groups.
		// Results follow the provider's primary sort key.
		String selection = Contacts.DISPLAY_NAME + " <> ''  AND " + Contacts.IN_VISIBLE_GROUP + " = 1 ";
		String sortOrder = Contacts.SORT_KEY_PRIMARY;
		
		ContentResolver cr = mContext.getContentResolver();
		Cursor c = cr.query(uri, null, selection, null, sortOrder);

		if (c.moveToFirst()) {
            do {
            	Contact contact = loadContactData(c);
            	listContacts.add(contact);
            }
            while (c.moveToNext());
        }
		
		c.close();
        
		return listContacts;
	}
    
    
    public ArrayList<Contact> search(String keyword) {
    	
    	ArrayList<Contact> listContacts = new ArrayList<Contact>();
		
		// The keyword is URI-encoded before it is appended, so spaces or slashes in it stay part
		// of the filter rather than becoming path segments.
		Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(keyword));
		String selection = Contacts.DISPLAY_NAME + " <> ''  AND " + Contacts.IN_VISIBLE_GROUP + " = 1 ";
		String sortOrder = Contacts.SORT_KEY_PRIMARY;
		
		ContentResolver cr = mContext.getContentResolver();
		Cursor c = cr.query(uri, null, selection, null, sortOrder);

		if (c.moveToFirst()) {
            do {
            	Contact contact = loadContactData(c);
            	listContacts.add(contact);
            } while (c.moveToNext());
        }
		
		c.close();
        
		return listContacts;
	}
    
    
    public ArrayList<Contact> fetchAllAsync() {

        ArrayList<Contact> listContacts = new ArrayList<Contact>();

        Uri uri = Contacts.CONTENT_URI;
        String selection = Contacts.DISPLAY_NAME + " <> ''  AND "
                + Contacts.IN_VISIBLE_GROUP + " = 1 ";
        String sortOrder = Contacts.SORT_KEY_PRIMARY;

        CursorLoader cursorLoader = new CursorLoader(mContext, uri, null,
                selection, null, sortOrder);

        // loadInBackground runs the query on the calling thread and blocks until it finishes, so
        // this method must be called off the main thread.
        Cursor c = cursorLoader.loadInBackground();

        if (c.moveToFirst()) {
            do {
                Contact contact = this.loadContactData(c);
                listContacts.add(contact);
            } while (c.moveToNext());
        }

        c.close();

        return listContacts;
    }

    public ArrayList<Contact> searchAsync(String keyword) {

        ArrayList<Contact> listContacts = new ArrayList<Contact>();

        Uri uri = Uri.withAppendedPath(
                ContactsContract.Contacts.CONTENT_FILTER_URI,
                Uri.encode(keyword));
        String selection = Contacts.DISPLAY_NAME + " <> ''  AND "
                + Contacts.IN_VISIBLE_GROUP + " = 1 ";
        String sortOrder = Contacts.SORT_KEY_PRIMARY;

        CursorLoader cursorLoader = new CursorLoader(mContext, uri, null,
                selection, null, sortOrder);

        // As in fetchAllAsync, this blocks the calling thread until the query returns.
        Cursor c = cursorLoader.loadInBackground();

        if (c.moveToFirst()) {
            do {
                Contact contact = this.loadContactData(c);
                listContacts.add(contact);
            } while (c.moveToNext());
        }

        c.close();

        return listContacts;
    }
    
    
    public Contact fetch(String id) {

        Contact contact = null;
        Uri uri = Contacts.CONTENT_URI;

        String selection = "_id = ?";
        String[] selectionArgs = new String[] {
            id
        };
        String sortOrder = Contacts.SORT_KEY_PRIMARY;

        CursorLoader cursorLoader = new CursorLoader(mContext, uri, null,
                selection, selectionArgs, sortOrder);

        Cursor c = cursorLoader.loadInBackground();

        // _id is unique, so at most one row matches. The loop keeps the last row, and the result
        // stays null when the id is not found.
        if (c.moveToFirst()) {
            do {
                contact = this.loadFullContactData(c);
            } while (c.moveToNext());
        }

        c.close();

        return contact;
    }
    
    
    private Contact loadContactData( Cursor c) {
    	
    	int idColumnIndex = c.getColumnIndex(Contacts._ID);
        String id = c.getString(idColumnIndex);
        
        int nameColumnIndex  = c.getColumnIndex(Contacts.DISPLAY_NAME);
        String name = c.getString(nameColumnIndex);
        
        int photoColumnIndex  = c.getColumnIndex(Contacts.PHOTO_THUMBNAIL_URI);
        String photo = c.getString(photoColumnIndex);
        
        Contact contact = new Contact(id, name, photo);
        
        int mimeColumnIndex  = c.getColumnIndex(ContactsContract.Data.MIMETYPE);
        if (mimeColumnIndex > 0) {
            String mime = c.getString(mimeColumnIndex);
            if (mime != null) {
                contact.source = mime;
            }
        }
    	
        return contact;
    }
    
    
    private Contact loadFullContactData( Cursor c) {
        
        int idColumnIndex = c.getColumnIndex(Contacts._ID);
        String id = c.getString(idColumnIndex);
        
        int nameColumnIndex  = c.getColumnIndex(Contacts.DISPLAY_NAME);
        String name = c.getString(nameColumnIndex);
        
        int photoColumnIndex  = c.getColumnIndex(Contacts.PHOTO_THUMBNAIL_URI);
        String photo = c.getString(photoColumnIndex);
        
        Contact contact = new Contact(id, name, photo);
        
        int mimeColumnIndex  = c.getColumnIndex(ContactsContract.Data.MIMETYPE);
        if (mimeColumnIndex > 0) {
            String mime = c.getString(mimeColumnIndex);
            if (mime != null) {
                contact.source = mime;
            }
        }
        
        // Numbers and emails are loaded only here, with one extra query each. List loads leave
        // both lists empty.
        this.fetchContactNumbers(contact);
        this.fetchContactEmails(contact);
        
        return contact;
    }
    
    
    public void fetchContactNumbers(Contact contact) {

        String[] projection = {
                Phone.NUMBER,
                Phone.TYPE
        };
        
        CursorLoader numbersLoader = new CursorLoader(mContext,
                Phone.CONTENT_URI,
                projection,
                Phone.CONTACT_ID + "= ?",
                new String[] {
                    String.valueOf(contact.id)
                },
                null);

        Cursor c = numbersLoader.loadInBackground();

        if (c.moveToFirst()) {
            
            int contactNumberColumnIndex = c.getColumnIndex(Phone.NUMBER);
            int contactTypeColumnIndex = c.getColumnIndex(Phone.TYPE);

            // Each row is one number. The contact's list grows in cursor order, with no
            // de-duplication.
            while (!c.isAfterLast()) {
                
                String number = c.getString(contactNumberColumnIndex);
                int typeNumber = c.getInt(contactTypeColumnIndex);
                // This is passed as the label for TYPE_CUSTOM. The row's own LABEL column is not
                // projected, so every custom type shows as Custom.
                String label = "Custom";
                
                CharSequence type = Phone.getTypeLabel(
                        mContext.getResources(), typeNumber,
                        label);

                contact.addNumber(number, type.toString());

                c.moveToNext();
            }
        }
        
        c.close();
    }
    
    
    public void fetchContactEmails(Contact contact) {

        String[] projection = {
                Email.DATA,
                Email.TYPE
        };
        
        CursorLoader emailLoader = new CursorLoader(mContext,
                Email.CONTENT_URI,
                projection,
                Email.CONTACT_ID + "= ?",
                new String[] { 
                    String.valueOf(contact.id) 
                },
                null);

        Cursor c = emailLoader.loadInBackground();

        if (c.moveToFirst()) {

            // Email.DATA holds the address itself.
            int contactEmailColumnIndex = c.getColumnIndex(Email.DATA);
            int contactTypeColumnIndex = c.getColumnIndex(Email.TYPE);

            while (!c.isAfterLast()) {
                
                String email = c.getString(contactEmailColumnIndex);
                int typeAddress = c.getInt(contactTypeColumnIndex);
                // Follows the same custom-label rule as for numbers.
                String label = "Custom";
                
                CharSequence type = Email.getTypeLabel(
                        mContext.getResources(), typeAddress,
                        label);

                contact.addEmail(email, type.toString());

                c.moveToNext();
            }
        }
        
        c.close();
    }
    
    
    public Bitmap getBitmapPhoto(String photoId, int imageSize) {
        
        AssetFileDescriptor afd = null;
        
        try {
            
            Uri thumbUri; 
            // From Honeycomb on, photoId must be a thumbnail URI string as read from
            // PHOTO_THUMBNAIL_URI. Below that, it must be a contact id.
            if(Utils.hasHoneycomb()) {
                // Android 3.0 and above have thumbnail column
                thumbUri = Uri.parse(photoId);
            } else {
                // So we build the thumbnail URI manually (below Android 3.0)
                Uri person = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, photoId);
                thumbUri = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            }
            ContentResolver cr = mContext.getContentResolver();
            afd = cr.openAssetFileDescriptor(thumbUri, "r");
            
            FileDescriptor fd = afd.getFileDescriptor();
            
            if (fd != null) {
                // Decodes with sampling so the bitmap fits within imageSize by imageSize.
                return ImageLoader.decodeSampledBitmapFromDescriptor(fd, imageSize, imageSize);
            } else {
                return null;
            }
            
        } catch (FileNotFoundException e) {
            // A missing thumbnail is expected for contacts without photos, so it is only logged at
            // debug level and null is returned.
            Log.d(TAG, "Contact photo thumbnail not found for contact " + photoId + ": " + e.toString());
            return null;
            
        } finally {
            // Closing in finally releases the descriptor on every path, including both returns
            // above.
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        }
    }
}
