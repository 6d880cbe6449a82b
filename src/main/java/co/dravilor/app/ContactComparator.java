package co.dravilor.app;

import java.util.Comparator;

public class ContactComparator implements Comparator<Contact> {

    @Override
    public int compare(Contact contact1, Contact contact2) {
        // Orders by name, case-sensitively. Both contacts must have a non-null name.
        return contact1.name.compareTo(contact2.name);
    }
}
