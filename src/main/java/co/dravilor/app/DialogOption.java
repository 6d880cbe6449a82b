package co.dravilor.app;

import java.io.Serializable;

/**
 * Fields default to empty strings and zero, so none is null at construction.
 */
public class DialogOption implements Serializable {
    public String code = "";
    public int icon = 0;
    public String name = "";
    public String counter = "";
}
