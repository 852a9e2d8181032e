package bralabex.data.util;

import bralabex.core.util.ZStringUtils;

/**
 * Page index based pagination
 *
 */
public class PageIndexBasedPagination extends Pagination {

    // page index
    private final int pageIndex;

    /**
     * page index and page size
     *
     * @param pageIndex
     * @param pageSize
     */
    public PageIndexBasedPagination(int pageIndex, int pageSize) {
        super(pageSize);
        this.pageIndex = pageIndex;
    }

    /*
     * state as string
     */
    @Override
    public String toString() {
        // The output looks like "pageIndex=2,offset=40,length=20".
        return ZStringUtils.sb().append("pageIndex=").append(pageIndex).append(',').append(super.toString()).toString();
    }

    /**
     * page offset: {@link #getPageIndex()} * {@link #getPageSize()}
     */
    @Override
    public long getOffset() {
        // The product is computed in long, so 200000 * 20000 gives 4000000000.
        return (long) pageIndex * length;
    }

    /**
     * zero based
     *
     * @return
     */
    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageSize() {
        return length;
    }

    /*
     * page index based?
     */
    @Override
    public boolean isPageIndexBased() {
        return true;
    }
}
