// Stand-in for the PDF SDK's page iterator: a position (1-based) in the page list.
package soldebex.PDF;

public class PageIterator {
    /**
     * Holds only a page number; the SDK's iterator can also be stepped through the pages and read.
     */
    final int index;

    PageIterator(int index) {
        this.index = index;
    }
}
