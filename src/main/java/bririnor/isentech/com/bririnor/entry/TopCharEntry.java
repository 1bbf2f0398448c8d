/*
 * Holds the name and optional description of one selectable top character. The description stays
 * null when the one-argument constructor is used.
 */
package bririnor.isentech.com.bririnor.entry;

/**
 * A character that can be chosen as the top character, with an optional description.
 */
public class TopCharEntry {
    private String name;
    private String description;

    public TopCharEntry(String name) {
        this.name = name;
    }

    public TopCharEntry(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
