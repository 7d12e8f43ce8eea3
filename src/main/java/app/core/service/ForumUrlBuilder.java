package app.core.service;

import app.core.data.forum.ForumInfo;

/**
 * The forum's XML-RPC addresses under its site address.
 */
public class ForumUrlBuilder {
    public String getForumUrl(ForumInfo forumInfo) {
        return forumInfo.forumUrl + "/xmlrpc";
    }

    public String getLoginUrl(ForumInfo forumInfo) {
        return forumInfo.forumUrl + "/xmlrpc/login";
    }
}
