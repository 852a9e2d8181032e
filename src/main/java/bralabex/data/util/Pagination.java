package bralabex.data.util;

import bralabex.core.util.ZStringUtils;

/**
 * pagination for data query
 *
 */
public abstract class Pagination {

    // page length
    protected final int length;

    /**
     * page length
     *
     * @param length
     */
    public Pagination(int length) {
        // The length is not validated, so zero or negative values are stored as given.
        this.length = length;
    }

    /*
     * state as string
     */
    @Override
    public String toString() {
        // This calls the subclass's getOffset, giving output such as "offset=40,length=20".
        return ZStringUtils.sb(30).append("offset=").append(getOffset()).append(',').append("length=").append(length).toString();
    }

    /*
     * offset of current row
     */
    public abstract long getOffset();

    /**
     * return page length
     *
     * @return
     */
    public int getLength() {
        return length;
    }

    /**
     * page index based?
     * 
     * @return
     */
    public abstract boolean isPageIndexBased();
}
