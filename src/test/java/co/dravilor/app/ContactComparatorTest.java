/*
 * Checks that ContactComparator orders contacts by name with uppercase before lowercase.
 */
package co.dravilor.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ContactComparatorTest {

    @Test
    public void ordersContactsByNameCaseSensitively() {
        List<Contact> contacts = new ArrayList<Contact>();
        contacts.add(new Contact("1", "bob"));
        contacts.add(new Contact("2", "Carol"));
        contacts.add(new Contact("3", "Alice"));

        Collections.sort(contacts, new ContactComparator());

        // The case-sensitive order puts capitals first, so lowercase bob sorts after Carol even
        // though b comes before c in the alphabet.
        assertEquals("Alice", contacts.get(0).name);
        assertEquals("Carol", contacts.get(1).name);
        assertEquals("bob", contacts.get(2).name);
    }
}
