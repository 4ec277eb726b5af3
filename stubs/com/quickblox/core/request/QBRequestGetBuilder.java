// Stand-in for the chat SDK's list request builder, written from the app's callers: page limit/skip and
// one sort field (the app asks for at most 100 items sorted by date_sent, newest first).
package com.quickblox.core.request;

public class QBRequestGetBuilder {
    private int limit = 100;
    private int skip = 0;
    private String sortField;
    private boolean sortDescending;

    public QBRequestGetBuilder() {
    }

    public QBRequestGetBuilder setPagesLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public QBRequestGetBuilder setPagesSkip(int skip) {
        this.skip = skip;
        return this;
    }

    public QBRequestGetBuilder sortAsc(String field) {
        sortField = field;
        sortDescending = false;
        return this;
    }

    public QBRequestGetBuilder sortDesc(String field) {
        sortField = field;
        sortDescending = true;
        return this;
    }

    public int getPagesLimit() {
        return limit;
    }

    public int getPagesSkip() {
        return skip;
    }

    public String getSortField() {
        return sortField;
    }

    public boolean isSortDescending() {
        return sortDescending;
    }
}
