package bralabex.data.util;

/**
 * offset based pagination
 *
 */
public class OffsetBasedPagination extends Pagination {

    // page offset
    private final long offset;

    /**
     * offset and page length
     *
     * @param offset
     * @param length
     */
    public OffsetBasedPagination(long offset, int length) {
        super(length);
        // The offset counts rows, not pages, so offset 40 with length 20 covers rows 40 to 59.
        this.offset = offset;
    }

    /**
     * page offset
     */
    @Override
    public long getOffset() {
        return offset;
    }

    /*
     * page index based?
     */
    @Override
    public boolean isPageIndexBased() {
        return false;
    }
}
