package co.dravilor.app;

import java.io.Serializable;

/**
 * Text fields default to empty strings rather than null; user starts as null.
 */
public class Hub implements Serializable {
    public String id = "";
    public String name = "";
    public String avatar = "";
    public User user;
    public String owner = "";
    public String vanity = "";
    public String added = "";
    public String addedTimestamp = "";
    public String modified = "";
    public String modifiedTimestamp = "";
    public String serverTimestamp = "";
}
