/*
 * Sugar ORM record pairing a bell ID with a user-given name and the list it belongs to.
 */
package be.daltevik.quadribel.sugar;

import com.orm.SugarRecord;

public class Bell extends SugarRecord {
    public String bell;
    public String name;
    public String list;

    public Bell() { }

    public Bell(String bell, String name, String list) {
        this.bell = bell;
        this.name = name;
        this.list = list;
    }
}
