package com.appyet.data;

/**
 * A forum module of the app, as the shipped settings give it.
 */
public class Module {
    public long id;
    public String name;
    public String forumUrl;

    public Module(long id, String name, String forumUrl) {
        this.id = id;
        this.name = name;
        this.forumUrl = forumUrl;
    }

    public String getName() {
        return name;
    }
}
