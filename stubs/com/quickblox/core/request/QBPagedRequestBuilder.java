// Stand-in for the chat SDK's paged request builder, written from the app's callers (page 1, perPage = id count).
package com.quickblox.core.request;

public class QBPagedRequestBuilder {
    private int page = 1;
    private int perPage = 0;

    public QBPagedRequestBuilder() {
    }

    public QBPagedRequestBuilder setPage(int page) {
        this.page = page;
        return this;
    }

    public QBPagedRequestBuilder setPerPage(int perPage) {
        this.perPage = perPage;
        return this;
    }

    public int getPage() {
        return page;
    }

    /** 0 or less means no limit. */
    public int getPerPage() {
        return perPage;
    }
}
