package com.obtevio.database;

/**
 * An element CommonUtil.quickSort can order: the key is a String (sort type 0) or a Long (type 1).
 */
public interface Sortable {

    Object getSortKey();
}
