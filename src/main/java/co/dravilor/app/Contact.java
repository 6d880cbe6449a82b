package co.dravilor.app;

import java.util.ArrayList;

/**
 * Address book entry. Every constructor sets emails and numbers to empty lists, so addEmail,
 * addNumber and getEmail never see null lists unless a caller reassigns them.
 */
public class Contact {
    
	public String id = null;
	public String name = null;
	public String photo;
	public String source;
	
	public ArrayList<ContactEmail> emails = null;
    public ArrayList<ContactPhone> numbers = null;
    
    public String user = null;
    public String vanity = null;
    public User profile = null;
	
	public Contact() {
		this.id = null;
		this.name = null;
		this.user = null;
		this.vanity = null;
		this.profile = null;
		this.emails = new ArrayList<ContactEmail>();
		this.numbers = new ArrayList<ContactPhone>();
	}
	
	public Contact(String id, String name) {
		this.id = id;
		this.name = name;
		this.user = null;
		this.vanity = null;
		this.profile = null;
		this.emails = new ArrayList<ContactEmail>();
		this.numbers = new ArrayList<ContactPhone>();
	}
	
	public Contact(String id, String name, String photo) {
		this.id = id;
		this.name = name;
		this.photo = photo;
		this.user = null;
		this.vanity = null;
		this.profile = null;
		this.emails = new ArrayList<ContactEmail>();
		this.numbers = new ArrayList<ContactPhone>();
	}
	
	public Contact(String id, String name, String photo, String source) {
		this.id = id;
        this.name = name;
        this.photo = photo;
        this.source = source;
        this.user = null;
        this.vanity = null;
        this.profile = null;
        this.emails = new ArrayList<ContactEmail>();
        this.numbers = new ArrayList<ContactPhone>();
    }
	
	public void addEmail(String email, String type) {
		this.emails.add(new ContactEmail(email, type));
    }
	
	public void addNumber(String number, String type) {
		this.numbers.add(new ContactPhone(number, type));
    }
	
	/**
	 * Prefers the linked profile's email. Without a profile it falls back to the first stored
	 * address, and it returns null when none was added.
	 */
	public String getEmail() {
	    return (this.profile != null) 
	        ? this.profile.getEmail() 
	        : (this.emails.size() > 0) 
	        ? this.emails.get(0).address
	        : null;
    }
}
