package co.dravilor.app;

/**
 * One e-mail address of a Contact, with its type label.
 */
public class ContactEmail {
    
    public String address;
    public String type;
    
    public ContactEmail(String address, String type) {
        this.address = address;
        this.type = type;
    }
}
